package com.borland.datastore;

import com.borland.dx.dataset.DataSet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A database's lock table: one ResultHandle per locked table or file stream, found by name, type
 * and stream id, which holds that stream's stream and row locks.
 */
class LockTable {
  Hashtable handles = new Hashtable();

  /**
   * Connections open on the database; bounds the deadlock search.
   */
  int connectionCount;

  private static final String keyOf(String name, int type, int streamId) {
    return name.toUpperCase() + '\0' + type + '\0' + streamId;
  }

  /**
   * The handle of the stream, made on first use.
   */
  final synchronized ResultHandle getLockManager(DataStoreConnection dc, String name, int type, int streamId) {
    String key = keyOf(name, type, streamId);
    ResultHandle h = (ResultHandle) handles.get(key);
    if (h == null) {
      h = new ResultHandle();
      h.tableName = name;
      h.flags = type;
      h.rowCount = streamId;
      h.initBuckets();
      handles.put(key, h);
    }
    return h;
  }

  final synchronized ResultHandle findLockManager(String name, int type, int streamId) {
    return (ResultHandle) handles.get(keyOf(name, type, streamId));
  }

  final synchronized void removeLockManager(DataStoreConnection dc, String name, int type, int streamId) {
    String key = keyOf(name, type, streamId);
    ResultHandle h = (ResultHandle) handles.get(key);
    if (h != null && h.streamLock.head == null && h.sharedStreamLock.head == null) {
      handles.remove(key);
    }
  }

  final ResultHandle lockByName(DataStoreConnection dc, String name, int type, int streamId) {
    return getLockManager(dc, name, type, streamId);
  }

  /**
   * Takes the stream lock in the given mode, waiting for it unless the entry is a delete lock.
   * Returns the stream's handle, or null when a delete lock could not be had at once. A delete
   * lock does not commit a read-only holder either, as other requests do: the deleter holds the
   * owner, which that commit takes.
   */
  final ResultHandle acquire(DataStoreConnection dc, DirEntry dr, int mode) {
    ResultHandle h = getLockManager(dc, dr.name, dr.type, dr.streamId);
    dr.tryOnly = dr.deleteLock;
    if (dr.deleteLock) {
      synchronized (h) {
        if (h.streamLock.findConflict(dc.currentTx, mode) != null) {
          return null;
        }
      }
    }
    return registered(dc, dr, mode, h, h.acquireStreamLock(dc, dr, mode, true), false);
  }

  /**
   * The handle the granted lock (or null) was taken on, while the table still holds it. Another
   * connection may have removed it, still empty, between its lookup and the lock: the lock is
   * then given back and taken again on the handle the table holds now.
   */
  private ResultHandle registered(DataStoreConnection dc, DirEntry dr, int mode, ResultHandle h, DirEntry granted, boolean tryOnly) {
    if (granted == null) {
      return null;
    }
    if (findLockManager(dr.name, dr.type, dr.streamId) == h) {
      return h;
    }
    h.releaseStreamLock(granted);
    return tryOnly ? tryAcquire(dc, dr, mode) : acquire(dc, dr, mode);
  }

  final boolean acquire(DataStoreConnection dc, DirEntry dr) {
    return acquire(dc, dr, 572670016) != null;
  }

  /**
   * Like acquire, but returns null instead of waiting when the lock is held elsewhere.
   */
  final ResultHandle tryAcquire(DataStoreConnection dc, DirEntry dr, int mode) {
    if (mode == Integer.MIN_VALUE) {
      // the mode that releases the connection's lock on the stream (DataStoreConnection.closeStream)
      release(dc, dr.name, dr.type, dr.streamId);
      return findLockManager(dr.name, dr.type, dr.streamId);
    }
    ResultHandle h = getLockManager(dc, dr.name, dr.type, dr.streamId);
    dr.tryOnly = true;
    try {
      return registered(dc, dr, mode, h, h.acquireStreamLock(dc, dr, mode, true), true);
    } finally {
      dr.tryOnly = false;
    }
  }

  /**
   * Drops the connection's stream lock on the stream and wakes the waiters it blocked.
   */
  final void release(DataStoreConnection dc, String name, int type, int streamId) {
    ResultHandle h = findLockManager(name, type, streamId);
    if (h != null) {
      synchronized (h) {
        DirEntry dr;
        while ((dr = h.streamLock.find(dc, null)) != null) {
          h.streamLock.remove(dr);
        }
        h.sharedStreamLock.grantWaiters(h.streamLock);
      }
    }
  }

  /**
   * Releases every lock of the connection's transaction, as at its end.
   */
  final void releaseConnection(DataStoreConnection dc) {
    ResultHandle[] all;
    synchronized (this) {
      all = new ResultHandle[handles.size()];
      handles.values().toArray(all);
    }
    for (int i = 0; i < all.length; i++) {
      all[i].releaseConnectionLocks(dc, true);
    }
  }

  final synchronized void printLocks(PrintLogContext lc) {
    for (Enumeration e = handles.elements(); e.hasMoreElements(); ) {
      ((ResultHandle) e.nextElement()).printLocks(lc);
    }
  }

  final synchronized void dumpLocks(DataSet ds) {
    for (Enumeration e = handles.elements(); e.hasMoreElements(); ) {
      ((ResultHandle) e.nextElement()).recordLocks(ds);
    }
  }
}
