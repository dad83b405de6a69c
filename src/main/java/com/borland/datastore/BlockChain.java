/*
 * Keeps a singly linked list of log entries, headed by head and looked up by table id and row id,
 * with lastFound caching the most recent find() hit. Both removal methods clear lastFound when its
 * key matches the entry being removed, so the cache does not keep an entry that has been unlinked.
 * clear() resets the list, the cache and version together.
 */
package com.borland.datastore;

class BlockChain {
  LogEntry head;
  long version;
  LogEntry lastFound;

  final void removeByKey(int tableId, int rowId) {
    LogEntry ptr = head;
    LogEntry cur = head;

    if (lastFound != null && lastFound.tableId == tableId && lastFound.rowId == rowId)
      lastFound = null;

    while (cur != null) {
      if (cur.tableId == tableId && cur.rowId == rowId)
        break;
      ptr = cur;
      cur = cur.next;
    }

    // ptr and cur both start at head, so they are equal only when the match is the head entry, and
    // then head moves past it. On a non-empty list with no match, cur ends up null and the list is
    // left unchanged.
    if (cur == ptr)
      head = cur.next;
    else if (cur != null)
      ptr.next = cur.next;
  }

  final void removeNode(LogEntry node) {
    if (lastFound != null && lastFound.tableId == node.tableId && lastFound.rowId == node.rowId)
      lastFound = null;

    LogEntry ptr = head;
    LogEntry cur = head;
    while (cur != null && cur != node) {
      ptr = cur;
      cur = cur.next;
    }
    if (cur == ptr)
      head = cur.next;
    else if (cur != null)
      ptr.next = cur.next;
  }

  final void addFirst(LogEntry entry) {
    LogEntry cur = head;
    while (cur != null) {
      // At most one earlier entry of the same table whose savedLsn is 0 is dropped, since the loop
      // breaks after the first one it finds; removal goes through its key.
      if (cur.tableId == entry.tableId && cur.savedLsn == 0) {
        removeByKey(cur.tableId, cur.rowId);
        break;
      }
      cur = cur.next;
    }

    // The new entry becomes the head, so scans from head meet the newest entries first.
    entry.next = head;
    head = entry;
  }

  final LogEntry findDuplicate(LogEntry entry) {
    byte[] xid1 = entry.xidBytes;
    for (LogEntry cur = head; cur != null; cur = cur.next) {
      // Entries are skipped when they are the entry itself, have no xid, or have an xid of a
      // different length. The inner loop then compares byte by byte, and reaching the full length
      // means the xids are equal.
      if (cur == entry || cur.xidBytes == null || (cur.xidBytes.length != xid1.length))
        continue;

      byte[] xid2 = cur.xidBytes;
      int idx;
      int xidLength = xid2.length;
      for (idx = 0; idx < xidLength && xid2[idx] == xid1[idx]; idx++)
        ;
      if (idx == xidLength)
        return cur;
    }
    return null;
  }

  final LogEntry find(int tableId, int rowId) {
    if (lastFound != null && lastFound.tableId == tableId && lastFound.rowId == rowId)
      return lastFound;

    for (LogEntry cur = head; cur != null; cur = cur.next)
      if (tableId == cur.tableId && rowId == cur.rowId)
        return (lastFound = cur);

    return null;
  }

  final void clear() {
    head = null;
    lastFound = null;
    version = 0;
  }
}
