package com.borland.datastore.query;

/**
 * An access right a statement needs, queued while it is bound and checked each time it runs: the
 * object id (-1 always denied, -2 a right of the connection itself), the columns concerned and the
 * rights mask.
 */
class PendingEntry {
  long objectId;
  String[] name;
  int rights;

  PendingEntry(long objectId, String[] columns, int rights) {
    this.objectId = objectId;
    this.name = columns;
    this.rights = rights;
  }
}
