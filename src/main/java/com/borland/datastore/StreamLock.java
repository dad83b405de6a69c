package com.borland.datastore;

import com.borland.dx.dataset.DataSet;

/**
 * A list of stream (table or file) locks, oldest at head: a table's granted locks, or the queue
 * of requests waiting for them. A lock mode holds its lock bits in the high 16 bits and the lock
 * bits it tolerates from other transactions in the low 16 bits.
 */
class StreamLock {
  DirEntry head;
  private DirEntry tail;

  /**
   * Two modes are compatible when each one's lock bits are tolerated by the other.
   */
  static final boolean compatible(int held, int requested) {
    return ((requested >>> 16) & ~held & 0xffff) == 0 && ((held >>> 16) & ~requested & 0xffff) == 0;
  }

  private final void append(DirEntry dr, int mode) {
    dr.mode = mode;
    dr.next = null;
    dr.prev = tail;
    if (tail == null) {
      head = dr;
    } else {
      tail.next = dr;
    }
    tail = dr;
  }

  final DirEntry insert(DirEntry dr, int mode) {
    append(dr, mode);
    return dr;
  }

  final void enqueue(DirEntry dr, int mode) {
    append(dr, mode);
  }

  /**
   * Unlinks the entry, which then holds no lock.
   */
  final void remove(DirEntry dr) {
    for (DirEntry e = head; e != null; e = e.next) {
      if (e == dr) {
        if (dr.prev == null) head = dr.next; else dr.prev.next = dr.next;
        if (dr.next == null) tail = dr.prev; else dr.next.prev = dr.prev;
        break;
      }
    }
    dr.next = null;
    dr.prev = null;
    dr.mode = 0;
  }

  /**
   * The entry of the connection's transaction, or null.
   */
  final DirEntry find(DataStoreConnection dc, DirEntry dr) {
    for (DirEntry e = head; e != null; e = e.next) {
      if (e == dr || (e.tx == dc.currentTx && e.connection == dc)) {
        return e;
      }
    }
    return null;
  }

  final DirEntry lockFor(DataStoreConnection dc) {
    return find(dc, null);
  }

  /**
   * The connection's entry when it is the oldest one, else null.
   */
  final DirEntry peek(DataStoreConnection dc) {
    return (head != null && head.connection == dc) ? head : null;
  }

  /**
   * The first entry of another transaction whose mode conflicts with the requested one.
   */
  final DirEntry findConflict(Tx tx, int mode) {
    for (DirEntry e = head; e != null; e = e.next) {
      if (e.tx != tx && !compatible(e.mode, mode)) {
        return e;
      }
    }
    return null;
  }

  /**
   * The transaction's entry whose mode holds all the purpose bits, or null.
   */
  final DirEntry findOwned(Tx tx, int purpose) {
    for (DirEntry e = head; e != null; e = e.next) {
      if (e.tx == tx && (e.mode & purpose) == purpose) {
        return e;
      }
    }
    return null;
  }

  /**
   * True when the transaction already holds a lock in held, so its request need not queue behind
   * this list's waiters (which could be waiting for it).
   */
  final boolean conflictsWith(Tx tx, StreamLock held, int mode) {
    return held.findOwned(tx, 0) != null;
  }

  final boolean holdsLock(DataStoreConnection dc, String name) {
    for (DirEntry e = head; e != null; e = e.next) {
      if (e.connection == dc && e.tx == dc.currentTx) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes every entry of the connection.
   */
  final void release(DataStoreConnection dc) {
    DirEntry next;
    for (DirEntry e = head; e != null; e = next) {
      next = e.next;
      if (e.connection == dc) {
        remove(e);
      }
    }
  }

  /**
   * Wakes the waiters, oldest first, that no longer conflict with the held locks nor with an older
   * waiter, which is woken first; stops at the first that still does.
   */
  final void grantWaiters(StreamLock held) {
    for (DirEntry e = head; e != null; e = e.next) {
      if (held.findConflict(e.tx, e.mode) != null || conflictsBefore(e)) {
        break;
      }
      if (e.waiting) {
        synchronized (e) {
          e.waiting = false;
          e.notifyAll();
        }
      }
    }
  }

  private final boolean conflictsBefore(DirEntry e) {
    for (DirEntry older = head; older != e; older = older.next) {
      if (older.tx != e.tx && !compatible(older.mode, e.mode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Follows the wait-for chain from each entry that blocks r, at most lockLevel hops.
   */
  final LinkedStoreError findDeadlock(boolean undoTx, Tx tx, ResultHandle h, DirEntry r, int lockLevel, ResultHandle owner) {
    if (--lockLevel < 0) {
      return null;
    }
    for (DirEntry e = head; e != null; e = e.next) {
      Tx tx2 = e.tx;
      if (e == r || tx2 == null || tx2 == r.tx || compatible(e.mode, r.mode)) {
        continue;
      }
      LinkedStoreError error = owner.findConflictOnStream(undoTx, tx, h, r, lockLevel, e);
      if (error != null && tx2 == e.tx) {
        return error;
      }
    }
    return null;
  }

  final void printLocks(String label, PrintLogContext lc, boolean granted) {
    for (DirEntry e = head; e != null; e = e.next) {
      lc.println(128, label + (granted ? " granted " : " waiting ") + e.toString() + ".  "
                 + (e.tx == null ? "" : e.tx.label) + ".");
    }
  }

  final void recordLocks(DataSet ds, String name, boolean granted) {
    for (DirEntry e = head; e != null; e = e.next) {
      ds.insertRow(false);
      ds.setString("NAME", name);
      ds.setString("TYPE", e.getTypeString());
      ds.setBoolean("GRANTED", granted);
      ds.setBoolean("SHARED", compatible(e.mode, e.mode));
      ds.setString("USER", e.tx == null ? "" : e.tx.label);
      ds.setInt("COMP_MASK", e.mode & 0xffff);
      ds.setInt("LOCK_MASK", e.mode >>> 16);
      ds.post();
    }
  }
}
