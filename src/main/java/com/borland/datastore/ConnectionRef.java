package com.borland.datastore;

/**
 * A lock held or awaited by a connection's transaction on a named table, stream or row.
 */
class ConnectionRef implements Cloneable {
  String name;
  Tx tx;
  DataStoreConnection connection;
  boolean waiting;

  /**
   * A shallow copy, so later changes to this lock do not alter the copy.
   */
  ConnectionRef copy() {
    try {
      return (ConnectionRef) clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }
}
