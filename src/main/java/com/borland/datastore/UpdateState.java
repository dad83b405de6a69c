package com.borland.datastore;

/**
 * What a row cursor knows while an update is applied: the update, whether the row was deleted or
 * must be rewritten, and the key it is inserted again under.
 */
class UpdateState {
  RowUpdate update;
  boolean deleted;
  boolean rewrite;
  byte[] key;
  int keyLength;
}
