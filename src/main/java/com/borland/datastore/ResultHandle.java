/*
 * Keeps one table's lock state: row locks, and stream locks that act as table-level locks. Row
 * locks sit in 29 hash chains, with blocked requests in a wait list. Stream locks are split
 * between a granted list (streamLock) and a queue of waiters (sharedStreamLock). acquireRowLock
 * and acquireStreamLock either grant at once or queue the request and wait on the entry's monitor
 * with a timeout. While waiting, each transaction publishes what it waits for in connectionState,
 * lockState and undoState, so that findConflict and findConflictOnStream can follow wait chains
 * across handles to find deadlocks. Releases bump the transaction depth, which makes its entries
 * stale, and grant queued waiters. The object's own monitor guards the chains, the wait list and
 * both stream lists.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;

import java.io.Serializable;

class ResultHandle implements Serializable
{
  boolean changed;
  PersistentStoreDataSet ownerLock;
  BlobStreamHandle waiters;
  ThreadQueue waitQueue;
  /**
   * Recycled RowLocator entries: purgeBucket pushes stale entries here and allocRowLock pops them,
   * so entries are reused instead of reallocated.
   */
  private RowLocator freeList;
  /**
   * Blocked row requests in one singly linked list, kept so that all waiters for a row sit next to
   * each other (see insertWaiter).
   */
  private RowLocator waitList;
  /**
   * Granted row locks chained through RowLocator.next, one chain per slot; a row goes to slot row
   * % bucketCount, and the array stays null until initBuckets runs.
   */
  private RowLocator[] buckets;
  private int bucketCount;
  /**
   * Counts wake-up passes over the wait list; once it exceeds 20, the next allocRowLock purges
   * every chain and resets it to 0.
   */
  private int waitTicks;
  ResultHandle peer;
  DataStoreConnection primaryConnection;
  DataStoreConnection secondaryConnection;
  boolean open;
  private int readCount;
  private int writeCount;
  private DataStoreConnection holder;
  String tableName;
  int nodeCount;
  int flags;
  int rowCount;
  /**
   * Granted stream locks; sharedStreamLock below holds requests waiting for them.
   */
  StreamLock streamLock = new StreamLock();
  StreamLock sharedStreamLock;

  /**
   * Bit 1 of flags selects a locking open of the table; otherwise the table is opened without
   * locking.
   */
  final void applyLock(DataStoreConnection dc)
  {
    if (isLockingEnabled())
    {
      dc.owner.lockTable(dc, tableName);
    }
    else
    {
      dc.owner.openTable(dc, tableName);
    }
  }

  /**
   * The row seek always happens, but the descriptor event is skipped when flags is 1.
   */
  final void applyLockCount(DataStoreConnection dc, PersistentStoreDataSet sb, int flags)
  {
    sb.seekRow(flags);
    if (flags != 1)
    {
      sb.storeDescriptor.handleEvent(dc, flags);
    }
  }

  /**
   * An entry is live only while its depth equals its transaction's current depth; stale entries
   * left after a release are skipped, and the method returns false for them.
   */
  private final boolean printRowLock(PrintLogContext lc, RowLocator rl, boolean granted)
  {
    Tx tx = rl.tx;
    if ((tx != null) && (rl.depth == tx.depth))
    {
      lc.println(128, tableName + (rl.shared ? " SLOCK" : " XLOCK") + (granted ? " granted" : " waiting") + " lock for row:  " + rl.row + ".  " + tx.label + ".");
      return true;
    }
    return false;
  }

  /**
   * Adds one row to ds with NAME, TYPE, SHARED, GRANTED, ROW and USER columns for a live entry; a
   * stale entry adds nothing and returns false.
   */
  private final boolean recordRowLock(DataSet ds, RowLocator rl, boolean granted)
  {
    Tx tx = rl.tx;
    if ((tx != null) && (rl.depth == tx.depth))
    {
      ds.insertRow(false);
      ds.setString("NAME", tableName);
      ds.setString("TYPE", "ROW_LOCK");
      ds.setBoolean("SHARED", rl.shared);
      ds.setBoolean("GRANTED", granted);
      ds.setLong("ROW", rl.row);
      ds.setString("USER", tx.label);
      ds.post();
      return true;
    }
    return false;
  }

  /**
   * Prints both stream lists and then every live granted row lock; the wait list is printed only
   * if at least one granted row lock was printed.
   */
  final void printLocks(PrintLogContext lc)
  {
    boolean foundGranted = false;

    printStreamLock(lc, streamLock);
    printStreamLock(lc, sharedStreamLock);
    lc.println(128);
    RowLocator[] bs = buckets;
    if (bs != null)
    {
      for(int i = 0; i < bs.length; i++)
      {
        for(RowLocator rl = bs[i]; rl != null; rl = rl.next)
        {
          if (printRowLock(lc, rl, true))
          {
            foundGranted = true;
          }
        }
      }
    }
    if (foundGranted)
    {
      lc.println(128);
      for(RowLocator wl = waitList; wl != null; wl = wl.next)
      {
        printRowLock(lc, wl, false);
      }
      if (waitList != null)
      {
        lc.println(128);
      }
    }
  }

  /**
   * Same walk as printLocks, but each lock becomes a row of ds through the stream lists'
   * recordLocks and recordRowLock.
   */
  final void recordLocks(DataSet ds)
  {
    boolean foundGranted = false;

    streamLock.recordLocks(ds, tableName, true);
    sharedStreamLock.recordLocks(ds, tableName, false);
    RowLocator[] bs = buckets;
    if (bs != null)
    {
      for(int i = 0; i < bs.length; i++)
      {
        for(RowLocator rl = bs[i]; rl != null; rl = rl.next)
        {
          if (recordRowLock(ds, rl, true))
          {
            foundGranted = true;
          }
        }
      }
    }
    if (foundGranted)
    {
      for(RowLocator wl = waitList; wl != null; wl = wl.next)
      {
        recordRowLock(ds, wl, false);
      }
    }
  }

  private final void printStreamLock(PrintLogContext lc, StreamLock sl)
  {
    sl.printLocks(tableName + " Stream lock:  ", lc, sl == streamLock);
  }

  /**
   * Logs only for connections with directoryDeferred set and a log context that asks for lock
   * errors; the two monitors are held so that the full lock dump of the store is written without
   * interleaving.
   */
  private final void reportLockTimeout(DataStoreConnection dc)
  {
    if (dc.directoryDeferred)
    {
      PrintLogContext lc = dc.logContext;
      if ((lc != null) && lc.logLockErrors)
      {
        synchronized(lc.getPrintLogMultiplex())
        {
          synchronized(BufferPool.monitor)
          {
            lc.println(128);
            lc.println(128, "Lock timeout for " + DataStoreConnection.formatNameAndRemarks(dc));
            dc.dataStore.lockManager.printLocks(lc);
            lc.flush(128);
          }
        }
      }
    }
  }

  /**
   * Raising tx.depth makes every entry granted at the old depth stale at once. If the transaction
   * is committed, each waiter it blocked goes to mergeRowLock in wait-list order, and prev carries
   * the last waiter granted so that later waiters on the same row can be chained behind it.
   */
  final void releaseTxLocks(DataStoreConnection dc)
  {
    Tx tx = dc.currentTx;
    if (tx.finished)
    {
      synchronized(this)
      {
        tx.depth++;
        if (tx.committed)
        {
          waitTicks++;
          RowLocator prev = null;
          for (RowLocator rl = waitList, next; rl != null; rl = next)
          {
            // The successor is saved first because mergeRowLock may push rl onto a bucket chain,
            // which overwrites rl.next.
            next = rl.next;
            if (rl.blocker == tx)
            {
              prev = mergeRowLock(tx, prev, rl);
            }
          }
        }
      }
    }
  }

  /**
   * Grants a woken waiter, or re-blocks it behind the waiter just granted on the same row when
   * either of the two is exclusive. Example: waiters X (exclusive) then S (shared) on row 7. X is
   * granted and returned as prev; S shares row 7 with an exclusive prev, so S's blocker becomes
   * X's transaction and S keeps waiting.
   */
  final RowLocator mergeRowLock(Tx tx, RowLocator prev, RowLocator rl)
  {
    if ((prev != null) && (rl.row == prev.row))
    {
      rl.partner = null;
    }
    else
    {
      RowLocator next = rl.partner;
      rl.partner = null;
      next.partner = null;
    }
    if ((prev != null) && (rl.row == prev.row) && (!prev.shared || !rl.shared))
    {
      // still blocked by the previous waiter on the same row
      rl.blocker = prev.tx;
      rl.tx.parent = prev.tx;
      rl.partner = prev;
      if (prev.partner == null)
      {
        prev.partner = rl;
      }
    }
    else
    {
      boolean remove = false;

      synchronized(rl)
      {
        if (rl.waiting)
        {
          rl.waiting = false;
          unlinkWaiter(rl);
          rl.blocker = null;
          // A shared waiter at isolation 2 is woken but not entered in a chain, and is not
          // returned as prev, so it never blocks the waiters behind it; this matches
          // acquireRowLock returning null for such requests.
          if ((rl.isolation == 2) && rl.shared)
          {
            remove = true;
          }
          else
          {
            // Example: row 60 with 29 slots goes to chain 60 % 29 = 2.
            int bucket = (int) (rl.row % bucketCount);
            rl.tx.finished = true;
            rl.depth = rl.tx.depth;
            rl.next = buckets[bucket];
            buckets[bucket] = rl;
          }
          // Wakes the thread blocked in acquireRowLock; by then waiting is false and blocker is
          // null, which that thread reads as a grant.
          rl.notify();
        }
      }
      if (!remove)
      {
        prev = rl;
      }
    }
    return prev;
  }

  /**
   * When waitTicks exceeds 20, every non-empty chain is purged first so that stale entries reach
   * the free list; then the head of the free list is reused with its links cleared, or a new entry
   * is made.
   */
  private final RowLocator allocRowLock()
  {
    if (waitTicks > 20)
    {
      for(int i = 0; i < bucketCount; i++)
      {
        if (buckets[i] != null)
        {
          purgeBucket(i);
        }
      }
      waitTicks = 0;
    }
    if (freeList != null)
    {
      RowLocator rl = freeList;

      freeList = freeList.next;
      rl.next = null;
      rl.partner = null;
      return rl;
    }
    else
    {
      return new RowLocator();
    }
  }

  /**
   * An entry is reclaimed when its depth no longer matches its transaction's depth and no waiter
   * is partnered to it. Its tx and connection references are cleared, it moves to freeList, and
   * the walk continues from the node that replaced it.
   */
  private final void purgeBucket(int bucket)
  {
    RowLocator rl = buckets[bucket];
    RowLocator prev = null;
    int count = 0;
    while (rl != null)
    {
      count++;
      // stale entries (transaction moved on, nobody waiting) go to the free list
      if ((rl.depth != rl.tx.depth) && (rl.partner == null))
      {
        rl.tx = null;
        rl.connection = null;
        if (prev == null)
        {
          buckets[bucket] = rl.next;
          rl.next = freeList;
          freeList = rl;
          rl = buckets[bucket];
        }
        else
        {
          prev.next = rl.next;
          rl.next = freeList;
          freeList = rl;
          rl = prev.next;
        }
      }
      else
      {
        prev = rl;
        rl = rl.next;
      }
    }
  }

  /**
   * A partner link held by the row's holder moves on to the next waiter for the same row, or is
   * cleared if there is none. The entry is then removed from the wait list by a linear scan, and
   * its transaction is marked committed.
   */
  private final void unlinkWaiter(RowLocator rl)
  {
    if (rl.partner != null)
    {
      if ((rl.next != null) && (rl.next.row == rl.row))
      {
        rl.partner.partner = rl.next;
      }
      else
      {
        rl.partner.partner = null;
      }
    }
    rl.partner = null;
    if (waitList != rl)
    {
      RowLocator wl = waitList;

      while (wl.next != null)
      {
        if (wl.next == rl)
        {
          wl.next = rl.next;
          break;
        }
        wl = wl.next;
      }
    }
    else
    {
      waitList = rl.next;
    }
    rl.blocker = null;
    rl.tx.committed = true;
  }

  /**
   * Keeps waiters grouped by row. Example: list A(5), B(5), C(9) and new D(5). The walk passes A
   * because its successor is also row 5, and stops at B, so D goes between B and C. A new row 12
   * walks to C and is appended at the tail.
   */
  private final void insertWaiter(RowLocator rl)
  {
    if (waitList == null)
    {
      waitList = rl;
    }
    else
    {
      RowLocator wl = waitList;

      // append after the last waiter for the same row
      while ((wl.next != null) && ((wl.row != rl.row) || (wl.next.row == rl.row)))
      {
        wl = wl.next;
      }

      RowLocator next = wl.next;

      wl.next = rl;
      rl.next = next;
    }
  }

  /**
   * Under the monitor, findLock looks for a lock on the row. The caller's own lock is returned,
   * turned exclusive if the request is exclusive. With no conflict, a new entry goes into a chain
   * and is returned. Otherwise the request is queued (or refused when upgrade is false) and waits
   * outside the monitor, checking for deadlock before each wait round.
   */
  final RowLocator acquireRowLock(DataStoreConnection dc, StoreMatrixData smd, long row, boolean shared, boolean upgrade)
  {
    // Keeps the low 31 bits: for example, 0x100000005 becomes 5, so rows that differ only above
    // bit 30 share one key.
    int longRow = (int)(row & Integer.MAX_VALUE);
    Tx tx = dc.currentTx;

    // Checked without the lock; initBuckets is synchronized and checks again, so racing first
    // calls still create a single array.
    if (bucketCount == 0)
    {
      initBuckets();
    }

    RowLocator rl;
    RowLocator currentLock;
    synchronized(this)
    {
      currentLock = findLock(tx, longRow, shared);
      if ((currentLock != null) && (currentLock.tx == tx))
      {
        if (currentLock.shared)
        {
          currentLock.shared = shared;
        }
        return currentLock;
      }
      // At isolation 2 an unopposed shared read takes no lock at all and returns null.
      if ((currentLock == null) && (dc.txIsolation == 2) && shared)
      {
        return null;
      }
      rl = allocRowLock();
      rl.tx = tx;
      rl.isolation = dc.txIsolation;
      rl.connection = dc;
      rl.row = longRow;
      rl.shared = shared;
      rl.name = tableName;
      if (currentLock == null)
      {
        int bucket = longRow % bucketCount;

        // a shared request must not pass a queued conflicting request for the same row
        if (shared && (waitList != null))
        {
          RowLocator sameRow = null;
          for(RowLocator wl = waitList; wl != null; wl = wl.next)
          {
            if (wl.row == longRow)
            {
              sameRow = wl;
              if (!wl.shared || !shared)
              {
                currentLock = wl;
                break;
              }
            }
            else if (sameRow != null)
            {
              break;
            }
          }
        }
        if (currentLock == null)
        {
          // finished marks the transaction as holding row locks; releaseTxLocks only does work for
          // finished transactions.
          tx.finished = true;
          rl.depth = tx.depth;
          rl.next = buckets[bucket];
          buckets[bucket] = rl;
          if (smd != null)
          {
            smd.touchCount++;
          }
          return rl;
        }
      }
      if (!upgrade)
      {
        TxException.throwLogError(smd, row, shared);
      }
      Tx blockingTx = currentLock.tx;
      if (blockingTx != null)
      {
        // Flags the holder so that its releaseTxLocks walks the wait list and wakes this request.
        blockingTx.committed = true;
      }
      rl.blocker = blockingTx;
      rl.depth = tx.depth;
      rl.waiting = true;
      // The first waiter becomes the holder's partner; while a partner is set, purgeBucket and
      // findLock leave the holder's entry in place.
      if (currentLock.partner == null)
      {
        currentLock.partner = rl;
      }
      rl.partner = currentLock;
      insertWaiter(rl);
    }

    //wait until lock successful or timeout
    long lockWaitTime = dc.getLockWaitTime();
    LinkedStoreError error = null;
    long timeout;
    int loops;
    // Waits over 5000 ms are split into two rounds with a deadlock check before each. Example:
    // 12000 gives a 5000 ms wait, then a check, then a 7000 ms wait. A wait time of 0 means
    // Object.wait(0), which waits without limit.
    if (lockWaitTime > 5000)
    {
      loops = 2;
      timeout = 5000L;
    }
    else
    {
      timeout = lockWaitTime;
      loops = 1;
    }
    // Publishes what this transaction waits for, so other threads' deadlock searches can follow
    // the chain through it.
    tx.connectionState = this;
    tx.undoState = null;
    tx.lockState = rl;
    for(int i = 0; rl.waiting && (error == null) && (i < loops); i++)
    {
      // The depth bound is one more than the number of connections, which is enough for a cycle
      // through every connection; findConflict stops when it drops below zero.
      error = findConflict(false, tx, this, rl, dc.dataStore.lockManager.connectionCount + 1);
      if (error == null)
      {
        synchronized(rl)
        {
          if (rl.waiting)
          {
            try
            {
              rl.wait(timeout);
            }
            catch (Exception e)
            {
              DataSetException.throwExceptionChain(e);
            }
          }
          // After the last round, waiting is forced off so the loop ends; a blocker that is still
          // set then means a timeout.
          if (i >= loops - 1)
          {
            rl.waiting = false;
          }
          timeout = lockWaitTime - 5000;
        }
      }
    }
    tx.clearRefs();
    if (error != null)
    {
      synchronized(this)
      {
        unlinkWaiter(rl);
      }
      tx.clearRefs();
      TxException.throwWithDetail(error);
    }

    // A null blocker means mergeRowLock granted the request while it waited.
    if (rl.blocker == null)
    {
      if ((dc.txIsolation == 2) && shared)
      {
        return null;
      }
      smd.touchCount++;
      return rl;
    }
    // Checked again under the monitor because a grant can land between the wait ending and this
    // point; only a blocker that is still set is a timeout.
    synchronized(this)
    {
      if (rl.blocker == null)
      {
        if ((dc.txIsolation != 2) || !shared)
        {
          smd.touchCount++;
          return rl;
        }
        return null;
      }
      reportLockTimeout(dc);
      unlinkWaiter(rl);
    }
    tx.clearRefs();
    TxException.throwLogErrorAt(DataStoreConnection.formatNameAndRemarks(dc), tableName, DataStoreConnection.formatNameAndRemarks(currentLock.connection), smd, row, shared);
    return null;
  }

  /**
   * Lowering the old lock's depth by one makes it stale at once. Waiters partnered to it are
   * merged (granted or re-chained) and its chain is purged. A shared lock is then granted directly
   * if no lock is found, or else requested through acquireRowLock with waiting allowed.
   */
  final RowLocator upgradeRowLock(DataStoreConnection dc, StoreMatrixData smd, long row, RowLocator currentLock)
  {
    Tx tx = dc.currentTx;
    RowLocator rl;

    synchronized(this)
    {
      if (bucketCount == 0)
      {
        initBuckets();
      }
      int longRow = (int)(row & Integer.MAX_VALUE);
      int bucket = longRow % bucketCount;

      if (currentLock != null)
      {
        currentLock.depth--;
        if (currentLock.partner != null)
        {
          ++waitTicks;
          RowLocator prev = null;
          for (RowLocator tempRl = waitList, next; tempRl != null; tempRl = next)
          {
            next = tempRl.next;
            if (tempRl.partner == currentLock)
            {
              prev = mergeRowLock(tx, prev, tempRl);
            }
          }
        }
        purgeBucket(bucket);
      }
      if (findLock(dc.currentTx, longRow, true) == null)
      {
        rl = allocRowLock();
        rl.tx = tx;
        rl.isolation = dc.txIsolation;
        rl.connection = dc;
        rl.row = longRow;
        rl.shared = true;
        rl.name = tableName;
        tx.finished = true;
        rl.depth = tx.depth;
        rl.next = buckets[bucket];
        buckets[bucket] = rl;
        return rl;
      }
    }
    //conflict detected - acquire lock
    return acquireRowLock(dc, smd, row, true, true);
  }

  /**
   * Deadlock search from request rl. It looks at live granted locks on the row, then at queued
   * requests for it. For each conflicting owner, it either finds the origin transaction tx (a
   * cycle) or follows that owner's own wait through findConflictOnRow. Example: A waits on row 5,
   * held by B, while B waits on row 9, held by A; following B's lockState reaches A at row 9, and
   * the chained error is returned.
   */
  final LinkedStoreError findConflict(boolean undoTx, Tx tx, ResultHandle h, RowLocator rl, int lockLevel)
  {
    Tx tx2;
    RowLocator rl2;
    boolean reqHasHeld = false;
    LinkedStoreError error;

    if (--lockLevel < 0)
    {
      return null;
    }

  //search locks
    int bucket = (int) (rl.row % bucketCount);
    for(rl2 = buckets[bucket]; rl2 != null; rl2 = rl2.next)
    {
      if (((tx2 = rl2.tx) != null) && (rl2.row == rl.row) && (rl2.depth == tx2.depth))
      {
        if (tx2 == rl.tx)
        {
          // Reaching the request itself in the granted chain means it has already been granted, so
          // there is no deadlock.
          if (rl2 == rl)
          {
            return null;
          }
          reqHasHeld = true;
        }
        else if (rl.shared && rl2.shared)
        {
          //okay
        }
        else
        {
          if (tx2 == tx)
          {
            error = new LinkedStoreError(rl, rl2);
          }
          else
          {
            error = findConflictOnRow(undoTx, tx, h, rl, lockLevel, rl2);
          }
          if (error != null)
          {
            // The error counts only if the entry still belongs to the same transaction after the
            // recursive search; otherwise the chain has moved on and null is returned.
            if (tx2 == rl2.tx)
            {
              return error;
            }
            return null;
          }
        }
      }
    }
  //search waits
    for (rl2 = waitList; rl2 != null; rl2 = rl2.next)
    {
      if (((tx2 = rl2.tx) != null) && (rl2.row == rl.row))
      {
        if (tx2 == rl.tx)
        {
          if (rl2 == rl)
          {
            return null;
          }
        }
        else if (rl.shared && rl2.shared)
        {
          //okay
        }
        else
        {
          // Waiters on this same handle deadlock only when the requester already holds this row
          // and both requests are exclusive, as in two upgrades on one row.
          if (this == h)
          {
            if (reqHasHeld && !rl.shared && !rl2.shared)
            {
              error = new LinkedStoreError(rl, rl2);
            }
            else
            {
              error = null;
            }
          }
          else
          {
            error = findConflictOnRow(undoTx, tx, h, rl, lockLevel, rl2);
          }
          if (error != null)
          {
            if (tx2 == rl2.tx)
            {
              return error;
            }
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * Continues the chain from the owner of lockRel. A row wait is searched with findConflict;
   * otherwise a stream wait is searched on that owner's handle. Any error found is wrapped with
   * this link.
   */
  final LinkedStoreError findConflictOnRow(boolean undoTx, Tx tx, ResultHandle h, ConnectionRef lother, int lockLevel, RowLocator lockRel)
  {
    Tx tx2 = lockRel.tx;

    if (tx2 == tx)
    {
      //deadlock
      return new LinkedStoreError(lother, lockRel);
    }
    if (tx2 != null)
    {
      ResultHandle h2 = tx2.connectionState;

      if (h2 != null)
      {
        RowLocator rl2 = tx2.lockState;

        if (rl2 != null)
        {
          LinkedStoreError lse = h2.findConflict(undoTx, tx, h, rl2, lockLevel);

          if (lse != null)
          {
            return new LinkedStoreError(lother, lockRel, lse);
          }
          else
          {
            DirEntry sr = tx2.undoState;

            if (sr != null)
            {
              lse = h2.findStreamConflict(undoTx, tx, h, sr, lockLevel);
              if (lse != null)
              {
                return new LinkedStoreError(lother, lockRel, lse);
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * A stale, unpartnered entry triggers a purge and a restart from the chain head. The caller's
   * lock that covers the request (exclusive covers shared) is returned first, as is another
   * transaction's conflicting lock. Failing both, the caller's weaker shared lock is returned so
   * that acquireRowLock can upgrade it in place.
   */
  private final RowLocator findLock(Tx tx, int longRow, boolean shared)
  {
    RowLocator rl2 = null;
    int bucket = longRow % bucketCount;
    RowLocator rl = buckets[bucket];

    while (rl != null)
    {
      if ((rl.depth != rl.tx.depth) && (rl.partner == null))
      {
        purgeBucket(bucket);
        rl = buckets[bucket];
        continue;
      }
      if (rl.row == longRow)
      {
        if (tx == rl.tx)
        {
          if ((!rl.shared && shared) || (rl.shared == shared))
          {
            return rl;
          }
          rl2 = rl;
        }
        else if (!rl.shared || !shared)
        {
          return rl;
        }
      }
      rl = rl.next;
    }
    return rl2;
  }

  final synchronized void initBuckets()
  {
    if (bucketCount == 0)
    {
      buckets = new RowLocator[29];
      bucketCount = buckets.length;
    }
  }

  /**
   * The granted list is searched with undoTx forced true, then the queue with the caller's flag.
   */
  final LinkedStoreError findStreamConflict(boolean undoTx, Tx tx, ResultHandle h, DirEntry r, int lockLevel)
  {
    LinkedStoreError error = streamLock.findDeadlock(true, tx, h, r, lockLevel, this);

    if (error == null)
    {
      error = sharedStreamLock.findDeadlock(undoTx, tx, h, r, lockLevel, this);
    }
    return error;
  }

  /**
   * Reaching the origin transaction counts as a deadlock only when undoTx is set. Otherwise the
   * search follows the owner's row wait. For a stream wait with a nonzero mode, it goes on only
   * for the handle and transaction combinations tested below.
   */
  final LinkedStoreError findConflictOnStream(boolean undoTx, Tx tx, ResultHandle h, ConnectionRef lother, int lockLevel, DirEntry lockRel)
  {
    Tx tx2 = lockRel.tx;

    if (tx2 == tx)
    {
      if (undoTx)
      {
        return new LinkedStoreError(lother, lockRel);
      }
      return null;
    }
    ResultHandle h2 = tx2.connectionState;

    if (h2 != null)
    {
      RowLocator rl2 = tx2.lockState;

      if (rl2 != null)
      {
        LinkedStoreError lse = h2.findConflict(undoTx, tx, h, rl2, lockLevel);

        if (lse != null)
        {
          return new LinkedStoreError(lother, lockRel, lse);
        }
      }
      else
      {
        DirEntry sr = tx2.undoState;

        if ((sr != null) && (sr.mode != 0))
        {
          boolean search;

          if ((h2 != this) && (h2 != h) && ((this != h) || (tx == lother.tx)))
          {
            search = true;
          }
          else if ((h2 == this) && (h2 == h) && (tx == lother.tx))
          {
            search = true;
          }
          else
          {
            search = false;
          }
          if (search)
          {
            LinkedStoreError lse = h2.findStreamConflict(undoTx, tx, h, sr, lockLevel);

            if (lse != null)
            {
              return new LinkedStoreError(lother, lockRel, lse);
            }
          }
        }
      }
    }
    return null;
  }

  final boolean isLockingEnabled()
  {
    return (flags & 1) != 0;
  }

  /**
   * Identity test on flags, rowCount and a table name compared by MatrixData.identifierEquals.
   */
  final boolean matchesKey(String tn, int flags, int length)
  {
    return (this.flags == flags) && (rowCount == length) && MatrixData.identifierEquals(tableName, tn);
  }

  final boolean matchesRequest(DirEntry key)
  {
    return (flags == key.type) && (rowCount == key.streamId) && MatrixData.identifierEquals(tableName, key.name);
  }

  ResultHandle()
  {
    sharedStreamLock = new StreamLock();
    waitQueue = new ThreadQueue();
  }

  /**
   * Loops under the monitor until granted. A conflicting granted entry always blocks. The queue
   * blocks only on the first pass, since i > 0 skips it. A read-only holder with no active work is
   * committed outside the monitor on the next pass. tryOnly returns null, and a request without
   * upgrade fails. Otherwise the request is queued and waits in waitForStreamLock.
   */
  final DirEntry acquireStreamLock(DataStoreConnection dc, DirEntry dr, int mode, boolean upgrade)
  {
    DirEntry queuedEntry = null;
    ConnectionRef lock = null;
    DirEntry lockEntry = null;
    DataStoreConnection waitConnection = null;
    int i = 0;
    long start = System.currentTimeMillis();
    int oldMode = dr.mode;
    boolean removeDescriptor = false;
    Tx tx = dc.currentTx;

    // a store without transactions has no log: its locks start none
    if (dc.txLog != null)
      dc.startTransaction();
    dr.connection = dc;
    dr.tx = tx;
    try
    {
      while (true)
      {
        if (waitConnection != null)
        {
          waitConnection.commit();
          waitConnection = null;
        }
        synchronized(this)
        {
          // Each retry first takes this request's own queued entry out of the queue, so that the
          // grant check sees only the other entries.
          if (queuedEntry != null)
          {
            lockEntry = null;
            sharedStreamLock.remove(queuedEntry);
          }
          if (((streamLock.head == null) || ((lock = streamLock.findConflict(tx, mode)) == null))
              && ((sharedStreamLock.head == null) || (i > 0) || ((lockEntry = sharedStreamLock.findConflict(tx, mode)) == null) || sharedStreamLock.conflictsWith(tx, streamLock, mode)))
          {
            // At isolation 2, a request that adds none of the masked bits to the entry's current
            // mode is satisfied by the existing entry, or granted with a fixed replacement mode.
            if ((dc.txIsolation == 2) && ((mode & ~dr.mode & 0xeaea0000) == 0))
            {
              removeDescriptor = true;
              if (dr.mode != 0)
              {
                return dr;
              }
              mode = 16863055;
            }
            if (dr.mode != 0)
            {
              dr.mode = mode;
            }
            else
            {
              dr = streamLock.insert(dr, mode);
            }
            // Set on every successful return, so that the finally block leaves the granted entry
            // alone.
            removeDescriptor = true;
            return dr;
          }
          // A conflicting pass after a wait is a timeout when a holder exists, the wait time is
          // nonzero and has run out: a waiter woken by a grant that another connection passed by
          // waits again.
          if ((++i > 1) && (dc.getLockWaitTime() != 0) && (streamLock.head != null)
              && (System.currentTimeMillis() - start >= dc.getLockWaitTime()))
          {
            reportLockTimeout(dc);
            TxException.throwTableError(tx.label, dr.name, lock.tx.label);
          }
          // a read-only holder is committed on its connection and the request retried
          if ((lock != null) && (tx.readOnly || lock.tx.readOnly) && (lock.connection.activeCount == 0) && (dc.activeCount == 0))
          {
            waitConnection = lock.connection;
            continue;
          }
          if (dr.tryOnly)
          {
            return null;
          }
          if (!upgrade)
          {
            TxException.throwRowError(this, dr, mode);
          }
          if (queuedEntry == null)
          {
            // An entry that already holds a mode is copied, so the queued request is a separate
            // object from the granted one.
            if (dr.mode != 0)
            {
              dr = (DirEntry) dr.copy();
            }
            dr.waiting = true;
            sharedStreamLock.enqueue(dr, mode);
            queuedEntry = dr;
          }
          // If the conflicting queue head could now be granted against the granted list, the queue
          // is granted before this thread waits.
          if ((lockEntry != null) && (lockEntry == sharedStreamLock.head) && lockEntry.waiting && (streamLock.findConflict(lockEntry.tx, lockEntry.mode) == null))
          {
            sharedStreamLock.grantWaiters(streamLock);
          }
        }
        waitForStreamLock(dc, queuedEntry);
      }
    }
    finally
    {
      // On a null return or an exception, the queued entry is taken out of the queue.
      if (!removeDescriptor && (queuedEntry != null) && (queuedEntry.mode != 0))
      {
        synchronized(this)
        {
          sharedStreamLock.remove(queuedEntry);
        }
      }
    }
  }

  final DirEntry findStreamLock(DataStoreConnection dc, DirEntry dr)
  {
    DirEntry dr2;

    synchronized(this)
    {
      dr2 = streamLock.find(dc, dr);
      if (dr2 == null)
      {
        dr2 = sharedStreamLock.find(dc, dr);
      }
      return dr2;
    }
  }

  private final void checkStreamDeadlock(DataStoreConnection dc, DirEntry dr)
  {
    LinkedStoreError error;
    Tx tx = dc.currentTx;

    if ((error = findStreamConflict(false, tx, this, dr, dc.dataStore.lockManager.connectionCount + 1)) != null)
    {
      tx.clearRefs();
      TxException.throwWithDetail(error);
    }
  }

  private final boolean isSameTable(ResultHandle h, boolean identical)
  {
    return true;
  }

  private final boolean isAlwaysTrue()
  {
    return true;
  }

  /**
   * Checks for deadlock, publishes the wait, then waits on the entry. A timeout of 0 waits until
   * notified. Over 1000 ms, it waits one second, checks again and waits the rest (for example,
   * 4000 gives 1000 then 3000). Otherwise it waits once. A final check runs if the entry is still
   * waiting, and the finally block always clears waiting and the published references.
   */
  private final void waitForStreamLock(DataStoreConnection dc, DirEntry dr)
  {
    long timeout;
    Tx tx = dc.currentTx;

    try
    {
      synchronized(this)
      {
        checkStreamDeadlock(dc, dr);
      }
      timeout = dc.getLockWaitTime();
      tx.connectionState = this;
      tx.undoState = dr;
      tx.lockState = null;
      if (dr.waiting)
      {
        if (timeout == 0)
        {
          synchronized(dr)
          {
            if (dr.waiting)
            {
              dr.wait();
            }
          }
        }
        else if (timeout > 1000)
        {
          // recheck for deadlock after the first second
          synchronized(dr)
          {
            if (dr.waiting)
            {
              dr.wait(1000L);
            }
          }
          if (dr.waiting)
          {
            synchronized(this)
            {
              checkStreamDeadlock(dc, dr);
            }
            synchronized(dr)
            {
              if (dr.waiting)
              {
                dr.wait(timeout - 1000);
              }
            }
          }
        }
        else
        {
          synchronized(dr)
          {
            if (dr.waiting)
            {
              dr.wait(timeout);
            }
          }
        }
        if (dr.waiting)
        {
          synchronized(this)
          {
            checkStreamDeadlock(dc, dr);
          }
        }
      }
    }
    catch (Exception e)
    {
      DataSetException.throwExceptionChain(e);
    }
    finally
    {
      dr.waiting = false;
      tx.clearRefs();
    }
  }

  final DirEntry peekStreamLock(DataStoreConnection dc)
  {
    synchronized(this)
    {
      return streamLock.peek(dc);
    }
  }

  final synchronized DirEntry getStreamLock(DataStoreConnection dc)
  {
    if (streamLock != null)
    {
      return streamLock.lockFor(dc);
    }
    else
    {
      return null;
    }
  }

  /** Lets go of one stream lock entry, and wakes the waiters it held back. */
  final synchronized void releaseStreamLock(DirEntry dr)
  {
    streamLock.remove(dr);
    sharedStreamLock.grantWaiters(streamLock);
  }

  /**
   * Releases in a fixed order: row locks, then this transaction's granted stream entries
   * (unbinding the table dataset from dc), then dc's queued entries, then the connection lock.
   * Waiters are granted only if the queue is still non-empty, and that is also the return value.
   */
  final synchronized boolean releaseConnectionLocks(DataStoreConnection dc, boolean unlock)
  {
    boolean lock = false;
    Tx tx;
    tx = dc.currentTx;

    //remove row locks
    if (isLockingEnabled())
    {
      releaseTxLocks(dc);
    }

    //remove stream lock
    DirEntry dr = streamLock.head;
    while (dr != null)
    {
      if (dr.tx == tx)
      {
        if (isLockingEnabled())
        {
            if (ownerLock != null)
            {
              if (ownerLock.connection == dc)
              {
                ownerLock.setConnection((DataStoreConnection)null);
              }
            }
            else
            {
              PersistentStoreDataSet sb = dc.owner.findTable(tableName);

              if ((sb != null) && (sb.connection == dc))
              {
                sb.setConnection((DataStoreConnection)null);
              }
            }
        }
        int mode = dr.mode;
        boolean granted = dr == streamLock.head;
        // The successor is saved before remove unlinks dr.
        DirEntry next = dr.next;

        streamLock.remove(dr);
        dr = next;
      }
      else
      {
        dr = dr.next;
      }
    }
    sharedStreamLock.release(dc);
    if (sharedStreamLock.head != null)
    {
      lock = true;
    }
    if (waitQueue.getSource() == dc)
    {
      unlockConnection(dc, true);
    }
    if (lock)
    {
      sharedStreamLock.grantWaiters(streamLock);
    }
    return lock;
  }

  /**
   * Applies only while dc holds the table's stream lock. Live shared locks are dropped by lowering
   * their depth, and live exclusive locks are written to the transaction log.
   */
  final synchronized void releaseRowLocks(DataStoreConnection dc)
  {
    Tx tx = dc.currentTx;

    if (isLockingEnabled() && streamLock.holdsLock(dc, tableName))
    {
      for(int i = 0; i < buckets.length; i++)
      {
        for (RowLocator rl = buckets[i]; rl != null; rl = rl.next)
        {
          if ((rl.tx == tx) && (rl.depth == tx.depth))
          {
            if (rl.shared)
            {
              --rl.depth;
            }
            else
            {
              dc.txLog.writeRowLock(rl);
            }
          }
        }
      }
    }
  }

  final void unlockConnection(DataStoreConnection dc, boolean transaction)
  {
    if ((ownerLock != null) && (waitQueue.getSource() == dc))
    {
      // ownerLock is released on a transaction unlock, or when only one hold remains, by the
      // holder (another connection's release would unbind the holder's log).
      if (transaction || (waitQueue.getCount() == 1))
      {
        ownerLock.setConnection((DataStoreConnection)null);
      }
    }
    // The queue unlock runs whether or not ownerLock was unbound.
    waitQueue.unlock(dc, transaction);
  }

  /**
   * Sets the queue's pending flag; the connection argument is not consulted.
   */
  final void setConnectionFlag(DataStoreConnection dc, boolean flag)
  {
    waitQueue.pending = flag;
  }

  /**
   * clear takes the connection lock and marks it pending; otherwise only the current holder
   * releases it, as a non-transaction unlock.
   */
  final void endConnectionLock(DataStoreConnection dc, boolean clear)
  {
    if (clear)
    {
      lockConnection(dc);
      setConnectionFlag(dc, true);
    }
    else if (waitQueue.getSource() == dc)
    {
      setConnectionFlag(dc, false);
      unlockConnection(dc, false);
    }
  }

  /**
   * Starts a logged transaction if none is active. A non-null result from the queue lock means the
   * wait timed out and names the holder in the error. On success, an unbound table dataset is
   * bound to dc.
   */
  final void lockConnection(DataStoreConnection dc)
  {
    if (!dc.transactionActive && dc.txLog != null)
    {
      dc.startTransaction();
    }
    Object owner = waitQueue.lock(dc, dc.getLockWaitTime());
    if (owner != null)
    {
      reportLockTimeout(dc);
      TxException.throwTableError(DataStoreConnection.formatNameAndRemarks(dc), tableName, DataStoreConnection.formatNameAndRemarks((DataStoreConnection)owner));
    }
    PersistentStoreDataSet base = ownerLock;
    if ((base != null) && (base.connection == null))
    {
      base.setConnection(dc);
    }
  }

  /**
   * Looks up the granted entry owned by the current transaction for the given purpose.
   */
  final synchronized DirEntry acquireStreamLockFor(DataStoreConnection dc, int purpose)
  {
    return streamLock.findOwned(dc.currentTx, purpose);
  }
}
