package com.borland.datastore;

/**
 * A row lock held or awaited in a table's lock table, and the logged record of one: the row, the
 * transaction and connection holding it, its mode, and the chains it lies on.
 */
class RowLocator extends ConnectionRef {
  RowLocator next;     // next lock in the same bucket or wait list
  RowLocator partner;  // the lock of the same row merged behind this one
  Tx blocker;          // the transaction this waiting lock waits for
  long row;
  int rowId;
  int depth;           // savepoint depth of tx when taken
  int isolation;
  boolean shared;
  boolean outcome;
  byte[] key;
  byte[] data;
}
