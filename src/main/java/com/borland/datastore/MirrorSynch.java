package com.borland.datastore;

import com.borland.datastore.driver.RDriverConnection;
import com.borland.datastore.driver.SqlState;
import com.borland.datastore.mirror.Res;
import com.borland.dx.dataset.DataSetException;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Maintains communication with a mirror or directory.
 */
public class MirrorSynch extends Thread {
  /**
   * Guards the queue: head, tail, free list, pendingCount, waiterCount and sequence.
   * allocateObject waits on it when the queue is full, and the command loop notifies it.
   */
  boolean closing;
  /** the anchor last read from the mirror by the command loop */
  AnchorHeader replayAnchor;
  long dbStamp;
  /** the last log position forced on the mirror */
  long forcedLogPosition;
  /** the last write position sent to the mirror */
  private long writtenPosition;
  /** the mirror file anchor header */
  AnchorHeader mirrorAnchor;
  long lastPosition;
  /** the connection used for mirror communications */
  private RDriverConnection connection;
  /** true if directory mode */
  private boolean directoryMode;
  private boolean active;
  boolean mirrorOpen;
  /** true after the file status has been attached on the mirror */
  private boolean attached;
  /**
   * True after the mirror has been brought into synchronization with the local file.
   */
  boolean synched;
  MirrorStatus remoteStatus;
  MirrorStatus mirrorConfig;
  MirrorStatus fileStatus;
  boolean restarting;
  private Properties connectProperties;
  private Properties readOnlyProperties;
  MirrorManager manager;
  PrintLogContext logContext;
  Throwable lastError;
  Throwable pendingError;
  Throwable failure;
  MirrorSynch peer;

  private Object queueLock;
  private int waiterCount;
  private boolean waiting;
  private boolean loopWaiting;
  /** If true, the command loop is blocked waiting for more input. */
  private boolean idleWaiting;
  private boolean finished;
  /** Set true when a stop is requested. */
  private boolean stopRequested;
  private int maxPending;
  private int pendingCount;
  /**
   * Incremented each time the command loop removes an entry. waitForSynch compares it before and
   * after a wait to see whether commands completed.
   */
  private int sequence;
  private MirrorSynchObject queueTail;
  private MirrorSynchObject queueHead;
  private MirrorSynchObject freeList;
  int pageMask = 4095;
  int lastCount;
  int lastSize;
  private Object stateLock;

  final boolean isConnected() {
    return connection != null;
  }

  final void initProperties(Properties p) {
    // The caller's properties are cloned, so later changes to them do not reach mirror
    // connections. The read-only set is cloned from the connect set and so carries the same
    // purpose entry.
    connectProperties = (Properties)p.clone();
    connectProperties.put("$CON_PURPOSE$",
                          Boolean.toString(true));
    readOnlyProperties = (Properties)connectProperties.clone();
    readOnlyProperties.put("readOnlyTx", Boolean.TRUE.toString());
  }

  final Properties getConnectProperties() {
    return connectProperties;
  }

  /**
   * Opens a new connection to the mirror.
   * @return A RDriverConnection.
   */
  final RDriverConnection openConnection() throws SQLException {
    return MirrorManager.openConnection(connectProperties, false);
  }

  /**
   * Unregisters from the manager and, if attached, detaches the file status on the mirror
   * through a separate connection.
   */
  private final void detachAndClose() {
    // Unregistering first clears synched, so isReady turns false and forced queue requests are
    // refused while the detach runs.
    unregisterSynch();
    if (connection != null) {
      try {
        // The detach goes through a fresh connection, which is closed whether or not the detach
        // succeeds.
        RDriverConnection rc = openConnection();
        try {
          if (attached) {
            // The flag is cleared before the detach call, so a failed detach is not attempted
            // again on a later close.
            setAttached(false);
            rc.detach(fileStatus);
          }
        }
        finally {
          rc.close();
        }
      }
      catch (SQLException sqx) {
        // Detach failures are only logged, never rethrown. Nothing is logged when logContext is
        // null.
        if (logContext != null) {
          MirrorManager.logError(logContext, fileStatus.fileName, sqx,
                                     Res.bundle.format(37, mirrorConfig.name));
        }
      }
    }
  }

  private final void unregisterSynch() {
    manager.removeSynch(this);
    setSynched(false);
  }

  /**
   * Resets all state for this MirrorSynch.
   */
  final void resetState() {
    setActive(false);
    synchronized(this) {
      setSynched(false);
    }
    clearQueue();
  }

  /**
   * Clears the queue of commands for posting to the mirror.
   */
  private final void clearQueue() {
    synchronized(queueLock) {
      // Dropped entries are not returned to the free list.
      queueHead = queueTail = null;
      pendingCount = 0;
    }
  }

  /**
   * Deactivates all mirroring for this mirror.
   */
  final void deactivate() {
    setActive(false);
    clearQueue();
  }

  /**
   * Closes the mirror.
   * Detaches, closes the connection and resets the state.
   */
  private final void closeConnection() {
    if (connection != null) {
      detachAndClose();
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Throwable th) {
        }
        // Cleared even when close throws, so isConnected and isReady report false afterwards.
        connection = null;
      }
    }
    resetState();
  }

  /**
   * Queue a command.
   * @param opcode
   * @param force if true, the command is only queued while the mirror is ready
   */
  boolean queueCommand(int opcode, boolean force) {
    MirrorSynchObject obj;
    synchronized(queueLock) {
      // Returns null only when force is set and the mirror is not ready. Otherwise an entry is
      // queued, possibly after waiting for room.
      obj = allocateObject(force);
      if (obj == null) {
        return false;
      }
      else {
        obj.opcode = opcode;
      }
    }
    // Called after queueLock is released. The command loop takes queueLock while holding this
    // object's monitor, so taking them in the opposite order here could deadlock.
    wakeWaiter();
    return true;
  }

  /**
   * Waits until the command queue is empty and the command loop is idle.
   * Each wait lasts 5 seconds; the number of waits is extended while commands are being processed.
   * The caller must hold the lock on this object.
   * @return true if the queue is empty and the command loop is idle
   */
  private boolean waitForSynch() {
    int count = 0;
    int loops;
    // Runs until the queue is empty and the command loop is idle. A wait that sees the sequence
    // advance gives its pass back, so waiting continues while commands keep completing.
    for (loops = Integer.MAX_VALUE; --loops > 0 && (queueHead != null || !loopWaiting);) {
      try {
        int seq = sequence;
        waiting = true;
        // Releases this monitor so the command loop can set loopWaiting. The waiting flag tells
        // the loop to notify.
        wait(5 * 1000);
        if (isReady()) {
          if (seq != sequence) {
            ++loops;
          }
        }
        else {
          // Gives up as soon as the mirror leaves the ready state, for example after a failure
          // closed the connection.
          return false;
        }
        count++;
      }
      catch (InterruptedException ix) {
        DataSetException.throwExceptionChain(ix);
      }
      finally {
        waiting = false;
      }
    }
    if (queueHead == null && loopWaiting) {
      return true;
    }
    return false;
  }

  /**
   * Ensures that the mirror is synched before continuing.
   *
   * @return true if the mirror is known to be synched
   */
  final boolean ensureReady() {
    // Checked before taking the monitor to avoid blocking when not ready. It is checked again
    // inside because the state may change meanwhile.
    if (isReady() == false) {
      return false;
    }
    synchronized(this) {
      if (isReady() == false) {
        return false;
      }
      if (!waitForSynch()) {
        return false;
      }
    }
    // The mirror can fail while the queue drains, so readiness is checked once more.
    if (isReady() == false) {
      return false;
    }
    return true;
  }

  /**
   * Fetches the anchor directly from the mirror.
   * @return the <code>AnchorHeader</code> object representing the header
   */
  final AnchorHeader fetchAnchor() {
    // Cleared first so that an anchor from an earlier read is never returned.
    replayAnchor = null;
    if (connection == null) {
      return null;
    }
    else {
      // When requests are already queued, no read is added. The call then only waits for the queue
      // to drain, and the result stays null unless a queued read sets it.
      if (queueHead == null) {
        synchronized(queueLock) {
          // Not forced: the read is queued even when the mirror is not synched.
          MirrorSynchObject obj = allocateObject(false);
          if (obj == null) {
            return null;
          }
          obj.opcode = 10;
        }
        wakeWaiter();
      }
      synchronized(this) {
        waitForSynch();
      }
      return replayAnchor;
    }
  }


  /**
   * Queues a forced log write if the position is beyond the last forced position.
   * @param logFileId
   * @param logPosition
   * @return false if the mirror is not ready
   */
  final boolean queueForceLog(long logFileId, long logPosition) {
    boolean ok = true;
    synchronized(queueLock) {
      // Positions at or below the last forced one are skipped. That position advances only after
      // the command loop completes a force.
      if (forcedLogPosition < logPosition) {
        MirrorSynchObject obj = allocateObject(true);
        if (obj == null) {
          return false;
        }
        else {
          obj.opcode = 4;
          obj.logFileId = logFileId;
          obj.logPosition = logPosition;
        }
      }
    }
    wakeWaiter();
    return ok;
  }

  /**
   * Handles mirroring of a block write.
   * @param id
   * @param pageNo
   * @param data
   * @param length
   * @param symbol true for a synchronous write
   * @return false if the mirror is not ready
   */
  boolean queueWriteBlock(int id, int pageNo, byte[] data, int length, boolean symbol) {
    boolean ok = true;
    // Block writes are not sent in directory mode.
    if (!directoryMode) {
      synchronized(queueLock) {
        MirrorSynchObject obj = allocateObject(true);
        if (obj == null) {
          return false;
        }
        else {
          obj.opcode = 6;
          // Recycled entries keep their buffer. It is reallocated only when its length differs.
          if (obj.data == null || obj.data.length != data.length) {
            obj.data = new byte[data.length];
          }
          obj.blockFileId = id;
          obj.blockOffset = pageNo;
          obj.synchronous = symbol;
          obj.blockSize = length;
          // The block is copied, so the caller may reuse its buffer once this returns.
          System.arraycopy(data, 0, obj.data, 0, data.length);
        }
      }
      wakeWaiter();
    }
    return ok;
  }

  /**
   * @return the active flag
   */
  final boolean isActive() {
    return active;
  }

  /**
   * @return true if connected, synched and active, false otherwise
   */
  final boolean isReady() {
    return (connection != null && synched && active);
  }

  /**
   * Sets the attached flag.
   * @param attached
   */
  final void setAttached(boolean attached) {
    synchronized(this) {
      this.attached = attached;
    }
  }

  /**
   * Sets the synched flag.
   *
   * @param synched
   */
  final void setSynched(boolean synched) {
    synchronized(this) {
      this.synched = synched;
    }
  }

  /**
   * Sets the active flag while holding the state lock.
   * @param active
   */
  final void setActive(boolean active) {
    // active is guarded by stateLock. attached and synched use this object's monitor instead.
    synchronized(stateLock) {
      this.active = active;
    }
  }

  final Object getStateLock() {
    return stateLock;
  }



  /**
   * Places a object on the end of the queue.
   * Waits up to four times for room in the queue before adding the object anyway.
   * <p>Caution: queueLock must be held while calling allocateObject.
   * @param waitFlag If true, nothing is allocated unless the mirror is ready.
   * @return If null, waitFlag was set and the mirror is not ready.
   */
  private MirrorSynchObject allocateObject(boolean waitFlag) {
    int loops = 0;
    for(;;) {
      // Checked on every pass, so a forced request is dropped if the mirror fails while waiting
      // for room.
      if (waitFlag && !isReady()) {
        return null;
      }
      // With maxPending 32, a caller that finds 32 pending waits up to 4 times 5 seconds and then
      // queues anyway. The queue can therefore grow past the limit.
      if (pendingCount < maxPending || ++loops > 4) {
        break;
      }
      try {
        waiterCount++;
        queueLock.wait(5 * 1000);
        waiterCount--;
        // A connection closed during the wait ends it with an exception instead of queueing.
        if (connection == null) {
          throw MirrorManager.createException(null, Res.bundle.getString(82));
        }
      }
      catch (InterruptedException ix) {
        // Kept balanced on interruption, so the command loop only notifies when someone really
        // waits.
        waiterCount--;
        DataSetException.throwExceptionChain(ix);
      }
    }
    // get an object
    MirrorSynchObject obj;
    if (freeList != null) {
      obj = freeList;
      freeList = freeList.next;
      // next is cleared because the entry becomes the new tail.
      obj.next = null;
    }
    else {
      obj = new MirrorSynchObject();
    }
    if (queueTail == null) {
      queueHead = queueTail = obj;
    }
    else {
      queueTail.next = obj;
      queueTail = obj;
    }
    pendingCount++;
    return obj;
  }

  /**
   * Sets the stop flag in the MirrorSynch and notifies the thread.
   * @param wait unused
   */
  void requestStop(boolean wait) {
    synchronized(this) {
      stopRequested = true;
      // Wakes the command loop and any connectWithRetry pause, which both wait on this object.
      notifyAll();
    }
    unregisterSynch();
  }

  private void logStackTrace(Throwable thrown) {
    if (logContext.logMirror) {
      MirrorManager.printStackTraceEx(logContext, fileStatus.fileName, thrown);
    }
  }

  final boolean hasAnchorError() {
    synchronized(fileStatus) {
      return (failure != null && mirrorAnchor != null);
    }
  }

  final boolean awaitSynch(long timeoutMs) {
    synchronized(fileStatus) {
      // Waits at most once. A timeout of zero or less returns the current flag immediately.
      if (!synched && timeoutMs > 0) {
        try {
          fileStatus.wait(timeoutMs);
        }
        catch (InterruptedException ix) {

        }
      }
      return synched;
    }
  }

  /**
   * Repeatedly tries to connect to the mirror, at most once every 5 seconds,
   * until a connection is made or a stop is requested.
   * Waiters on the file status are notified when the loop ends.
   */
  private final void connectWithRetry() throws SQLException {
    int errCount = 0;
    long t0;
    try {
      // Cleared so that callers of hasAnchorError do not see an anchor from an earlier connection.
      mirrorAnchor = null;
      while (connection == null && !stopRequested) {
        t0 = System.currentTimeMillis();
        try {
          connect(10, false);
          lastError = null;
          if (errCount > 0 && logContext.logMirror) {
            MirrorManager.logMessage(logContext, fileStatus.fileName,
                                       Res.bundle.format(66, mirrorConfig.name,
                                                         Integer.toString(errCount)));
          }
        }
        catch (Exception ex) {
          lastError = ex;
          int code = 0;
          if (ex instanceof SqlState) {
            code = ((SqlState)ex).getErrorCode();
          }
          // Only failures without a connection, or with error code 3057, are counted and logged
          // here. Others go through closeConnection, which also detaches and resets the state.
          if (connection != null && code != 3057) {
            closeConnection();
          }
          else {
            if (connection != null) {
              try { connection.close(); }
              catch (Exception ignore) { }
              connection = null;
            }
            // log only the first three failures
            if (++errCount <= 3 && logContext.logMirror) {
              synchronized(logContext) {
                MirrorManager.logError(logContext, fileStatus.fileName, ex,
                                           (getName() + "->"
                                            + Res.bundle.format(80, mirrorConfig)));
                MirrorManager.logMessage(logContext, fileStatus.fileName,
                                           Res.bundle.getString(22));
              }
            }
          }
          // might have been stopped during connection open
          if (stopRequested) {
            break;
          }
          // don't loop too fast
          long elapsed = System.currentTimeMillis() - t0;
          // An attempt that failed after 1200 ms pauses 3800 ms more, so attempts start at most
          // every 5 seconds.
          if (elapsed < 5000) {
            // wake at 5 secs, stop request or notification by another thread
            synchronized(this) {
              try {
                wait(5000 - elapsed);
              }
              catch (InterruptedException ix) {
                // assume stop requested
                stopRequested = true;
              }
            }
          }
        }
      }
    }
    finally {
      // Notified in finally, so awaitSynch callers wake on success, stop or exception.
      synchronized(fileStatus) {
        fileStatus.notifyAll();
      }
    }
  }


  /**
   * Opens the mirror connection if needed, attaches the file status and marks this mirror as synched.
   *
   * @param lockMode the attach mode passed to the mirror.
   * @param notify if true, a waiter on the file status is notified when done.
   */
  private final void connect(int lockMode, boolean notify) throws SQLException {
    try {
      if (connection == null) {
        mirrorAnchor = null;
        remoteStatus = null;
        connection = MirrorManager.openConnection(readOnlyProperties, false);
        // The anchor is read on the read-only connection. The status comes from a second,
        // short-lived connection.
        mirrorAnchor = MirrorManager.parseAnchor(connection.readAnchor());
        RDriverConnection rc = openConnection();
        try {
          remoteStatus = rc.getMirrorStatus();
        }
        finally {
          rc.close();
        }
      }
      if (!attached) {
        attachStatus(lockMode);
      }
      if (mirrorConfig.type.equals("DIRECTORY")) {
        directoryMode = true;
      }
      // A stop requested while connecting undoes the attach instead of marking this mirror
      // synched.
      if (stopRequested) {
        detachAndClose();
      }
      else if (!this.synched) {
        // Registered with the manager before synched is set. The failure is cleared only once
        // synched.
        manager.addSynch(this);
        setSynched(true);
        failure = null;
      }
    }
    finally {
      if (notify) {
        synchronized(fileStatus) {
          fileStatus.notify();
        }
      }
    }
  }

  /**
   * Attaches the file status of this process on the mirror.
   * @param lockMode the attach mode passed to the mirror.
   */
  private final void attachStatus(int lockMode) throws SQLException {
    DatabaseEngine e = manager.engine;
    if (e != null) {
      connection.attach(lockMode, fileStatus, mirrorConfig, e.getAttachId());
      setAttached(true);
    }
    else {
      throw MirrorManager.createException(null, Res.bundle.format(29, fileStatus));
    }
  }

  boolean hasPendingRequests() {
    return queueHead != null;
  }


  /**
   * Peeks at the head of the pending queue without removing entries.
   * @return the first queued request, or null if the queue is empty
   */
  private MirrorSynchObject peekRequest() {
    synchronized(queueLock) {
      return queueHead;
    }
  }

  /**
   * Records the failure, closes the connection and queues a reconnect unless a stop was requested.
   */
  final void handleFailure(Throwable thrown, PrintLogContext logContext) {
    failure = thrown;
    closeConnection();
    if (!stopRequested) {
      // Queued unforced because closeConnection has just cleared active and synched.
      queueCommand(9, false);
    }
    if (logContext != null && logContext.logMirror) {
      MirrorManager.logError(logContext, fileStatus.fileName, thrown,
                                 Res.bundle.format(82, mirrorConfig));
      // Holding the log context keeps the trace together against other output logged under the
      // same lock.
      synchronized(logContext) {
        MirrorManager.printStackTraceEx(logContext, fileStatus.fileName, thrown);
      }
    }
  }

  /**
   * This method is the body of the thread which processes the queued commands for the mirror.
   */
  public void run() {
    MirrorSynchObject req;
    int opcode;
    try {
      try {
        for (; !stopRequested;) {
          // notify a caller waiting in waitForSynch that the loop is idle
          synchronized(this) {
            loopWaiting = true;
            if (waiting) {
              notify();
            }
          }
          // loop until a request is queued or stop is requested
          synchronized(this) {
            while (peekRequest() == null && !stopRequested) {
              idleWaiting = true;
              try {
                // Wakes every 10 seconds to recheck the stop flag, besides wakeWaiter and
                // requestStop notifications.
                wait(10000);
              }
              catch (InterruptedException ix) {
                stopRequested = true;
              }
              idleWaiting = false;
            }
            loopWaiting = false;
          }
          if (stopRequested) {
            // exit the run loop (finally will clean up)
            break;
          }
          // Entries stay at the head until they finish. waitForSynch therefore sees the queue as
          // non-empty while a command runs.
          while ((req = peekRequest()) != null && !stopRequested) {
            try {
              if (req != null) {
                opcode = req.opcode;
                // Cleared before running. After a failure the same entry is seen again with opcode
                // 0 and is only removed, not retried.
                req.opcode = 0;
                switch (opcode) {
                  case 1:
                    // inner try/finally insures fileStatus is notified
                    connect(9, true);
                    break;

                  case 2:
                    connect(10, true);
                    break;

                  case 9:
                    // retry until connected
                    connectWithRetry();
                    break;

                  case 6:
                    // write a block to the mirror
                    connection.writeBlock(req.blockFileId, req.blockOffset, req.data, req.blockSize,
                                                    6
                                                    | (req.synchronous ? 1 : 0));
                    // Position is the file id in the high 32 bits plus the block's byte offset
                    // plus the short at offset 7 of the data. Example: id 2, page 3, block size
                    // 4096, short 100 gives 8589934592 + 12288 + 100 = 8589946980.
                    writtenPosition = ((long)req.blockFileId << 32)
                                    + req.blockOffset * manager.engine.header.blockSize
                                    + Packer.unpackShort(req.data, 7);
                    break;

                  case 10:
                    // read the mirror anchor
                    replayAnchor = MirrorManager.parseAnchor(connection.readAnchor());
                    break;

                  case 4:
                    // force the log on the mirror
                    connection.forceLog(req.logFileId, req.logPosition);
                    // Advanced only after the force succeeds, so a failed force is queued again by
                    // queueForceLog.
                    forcedLogPosition = req.logPosition;
                    break;
                }
              }
            }
            catch (Throwable t) {
              if (!stopRequested) {
                handleFailure(t, logContext);
                // The loop goes back without removing the entry. The next pass removes it because
                // its opcode is now 0.
                continue;
              }
            }
            synchronized(queueLock) {
              if ((req = queueHead) != null) {
                queueHead = queueHead.next;
                if (queueHead == null) {
                  queueTail = null;
                }
                // An entry is recycled only while fewer than maxPending are pending; otherwise it
                // is dropped.
                if (pendingCount < maxPending) {
                  req.next = freeList;
                  freeList = req;
                }
                sequence++;
                --pendingCount;
              }
              // Wakes callers blocked in allocateObject waiting for room.
              if (waiterCount > 0) {
                queueLock.notifyAll();
              }
            }
          }
        }
      }
      finally {
        try {
          // Runs on every exit from the loop, including stop and unexpected errors.
          detachAndClose();
        }
        finally {
          synchronized(this) {
            // Wakes all waiters on this object, including waitForSynch callers, after the thread
            // is done.
            finished = true;
            notifyAll();
          }
          if (connection != null) {
            try {
              connection.close();
            }
            catch (Exception e) {
            }
            finally {
              connection = null;
            }
          }
        }
      }
    }
    catch (Throwable thrown) {
      // the thread ends quietly
    }
  }

  /**
   * Notify waiting loop if any.
   */
  private final void wakeWaiter() {
    synchronized(this) {
      // The loop checks the queue under this monitor before waiting, so a wakeup is not lost when
      // it is busy.
      if (idleWaiting) {
        notify();
      }
    }
  }

  /**
   * Constructs a <code>MirrorSynch</code> object for the specified host and file on the given port.
   *
   * @param host
   * @param fileName
   * @param port
   */
  MirrorSynch(String host, String fileName, int port) {
    super("MST:" + host + ":" + fileName + ":" + port);
    queueLock = new Object();
    stateLock = new Object();

    // maximum number of pending commands before queueing waits
    maxPending = 32;
  }
}
