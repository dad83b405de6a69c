/*
 * Serves one table's row data to a connection by passing each data-set call to the delegate store
 * inside a lock bracket. Most calls first make sure the stream lock entry lockState holds a mask,
 * then take the connection lock through lockManager, call the delegate, and release with
 * endAccess, or with commitAccess, which first flushes the connection's pending transaction log.
 * Writes also mark lockState and may lock single rows. Once a transaction touches more rows than
 * the connection's limit, the stream lock is widened instead. Restructure calls take a fixed
 * stronger stream mask and make the current transaction read-only.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class StoreMatrixData extends MatrixData {
  /**
   * Handed out by getIndexData; setLockMode points its cursor at this object only while row
   * locking applies.
   */
  PersistentStoreDataSet indexes;
  DataStoreConnection connection;
  AbstractStore delegate;
  /**
   * Set once in the constructor from the connection's table-lock list; when true, needsLocking
   * always answers false.
   */
  private boolean isTableLock;
  /**
   * When set, updateLockState requests no stream lock and currentLockMode may return its fixed
   * mask.
   */
  private boolean locked;
  private boolean closed;
  private InternalRow internalRow;
  /**
   * Stream lock entry for this data set; a flags value of zero means no mask has been requested
   * yet.
   */
  private DirEntry lockState;
  /**
   * transaction and transactionId name the transaction and depth that touchCount belongs to;
   * acquireRowLock restarts the count when either changes.
   */
  private int transactionId;
  private Tx transaction;
  ResultHandle lockManager;
  /**
   * Compared with the connection's maxRowLocks to decide when row locks give way to a wider stream
   * lock.
   */
  int touchCount;
  BufferPool buffers;

  public int[] getRequiredOrdinals() {
    return indexes.getRequiredOrdinals();
  }

  final int verifyStream(StreamVerifier verifier) {
    beginAccess();
    int errors = verifier.runVerify();
    endAccess();
    return errors;
  }

  public final void getOriginalVariant(long rowNumber, int columnNumber,
      Variant value) {
    synchronized (connection) {
      beginAccess();
      delegate.getOriginalVariant(rowNumber, columnNumber, value);
    }
  }

  public void updateProperties(StorageDataSet ds) {
    delegate.updateProperties(ds);
  }

  public MatrixData getData() {
    return delegate;
  }

  public final void removeDataSet(DataSet ds) {
    lockManager.lockConnection(connection);
    indexes.addDataSet(ds);
    endAccess();
  }

  public final void addDataSet(DataSet ds) {
    beginAccess();
    indexes.addDataSet(ds);
    endAccess();
  }

  public IndexData getIndexData() {
    return indexes;
  }

  public boolean isEmpty() {
    beginAccess();
    boolean empty = delegate.isEmpty();
    commitAccess();
    return empty;
  }

  public void setCalcNames(String calcFieldsName, String calcAggFieldsName) {
    delegate.setCalcNames(calcFieldsName, calcAggFieldsName);
  }

  public String getCalcAggFieldsName() {
    return delegate.getCalcAggFieldsName();
  }

  public String getCalcFieldsName() {
    return delegate.getCalcFieldsName();
  }

  public void notifyRecalc(StorageDataSet table) {
    beginAccess();
    delegate.notifyRecalc(table);
    commitAccess();
  }

  public boolean needsRecalc(StorageDataSet dataSet) {
    return delegate.needsRecalc(dataSet);
  }

  public DirectIndex openIndex(DataSet ds, boolean force) {
    lockManager.lockConnection(connection);

    DirectIndex index = null;
    // The first attempt passes false for force; only when it yields nothing is the stream lock
    // raised and the call retried with the caller's force value.
    delegate.close();
    index = delegate.openIndex(ds, false);
    if (index == null) {
      try {
        // The connection lock is let go while waiting for the stronger stream lock: that lock's
        // holder may be waiting for this connection lock.
        lockManager.unlockConnection(connection, false);
        try {
          updateLockState(134758721, true);
        }
        finally {
          // Retaken even if the stream lock request throws, so the outer finally always starts
          // with the connection lock held.
          lockManager.lockConnection(connection);
        }
        lockState.marked = true;
        connection.currentTx.readOnly = true;
        index = delegate.openIndex(ds, force);
      }
      finally {
        // A null result releases the connection lock here, so returning null leaves it released
        // just as commitAccess does on success.
        if (index == null)
          lockManager.unlockConnection(connection, false);
      }
    }

    if (index == null)
      return null;
    LockedDirectIndex lockedIndex = new LockedDirectIndex(connection, this, indexes, delegate, index,
        lockState);
    commitAccess();
    return lockedIndex;
  }

  public void dropIndex(DataSet ds) {
    // lockForRestructure already holds the connection lock when tryAcquireLocks runs.
    lockForRestructure();
    connection.tryAcquireLocks();
    delegate.dropIndex(ds);
    commitAccess();
  }

  public void dropAllIndexes() {
    lockForRestructure();
    connection.tryAcquireLocks();
    delegate.dropAllIndexes();
    commitAccess();
  }

  public void addIndex(DirectIndex index, int indexId) {
    lockForRestructure();
    delegate.addIndex(index, indexId);
    commitAccess();
  }

  public void deleteRow(long rowNumber) {
    // Requests the connection's mask for this mode only if no stream lock is held yet.
    acquireLock(3);

    // The row lock is taken before the connection lock, as in insertRow and lockRow.
    if (needsLocking())
      acquireRowLock(connection, rowNumber, false, true);

    lockManager.lockConnection(connection);
    lockState.marked = true;

    delegate.deleteRow(rowNumber);
    commitAccess();
  }

  public long insertRow(ReadRow row, RowVariant[] rowVariants, int length) {
    acquireLock(2); // modifies

    boolean locking = needsLocking();
    // With more rows touched than the connection allows, the stream lock is widened and this
    // insert takes no row lock.
    if (locking && touchCount > connection.maxRowLocks) {
      applyLockMode(false);
      locking = false;
    }

    lockManager.lockConnection(connection);
    lockState.marked = true; // then updates
    long row1 = delegate.insertRow(row, rowVariants, length);

    // The new row number is known only after the delegate inserts, so its row lock follows; a
    // negative result takes no lock.
    if (locking && row1 >= 0)
      acquireRowLock(connection, row1, false, true);

    commitAccess();
    return row1;
  }

  public void updateRow(long rowNumber, Variant[] values, RowVariant[] rowVariants,
      Column[] columns, int length) {
    lockRow(rowNumber);

    // When an auto-increment column carries a non-null value that differs from rowNumber, that row
    // is locked too: updating row 5 with value 8 locks rows 5 and 8.
    int ai = indexes.autoIncrementOrdinal;
    if (ai > -1) {
      Variant value = rowVariants[ai];
      if (!value.isNull()) {
        long rn2 = value.getAsLong();
        if (rowNumber != rn2 && needsLocking())
          acquireRowLock(connection, rn2, false, true);
      }
    }

    lockState.marked = true;
    delegate.updateRow(rowNumber, values, rowVariants, columns, length);
    commitAccess();
  }

  public void emptyRow(long rowNumber) {
    beginAccess();
    delegate.emptyRow(rowNumber);
    commitAccess();
  }

  public long replaceLoadedRow(long rowNumber, ReadWriteRow loadRow, RowVariant[] rowVariants,
      int rowStatus) {
    beginAccess();
    long rn = delegate.replaceLoadedRow(rowNumber, loadRow, rowVariants, rowStatus);
    commitAccess();
    return rn;
  }

  public void resetPendingStatus(boolean pending) {
    beginAccess();
    delegate.resetPendingStatus(pending);
    commitAccess();
  }

  public void resetPendingStatus(long rownum, boolean pending) {
    beginAccess();
    delegate.resetPendingStatus(rownum, pending);
    commitAccess();
  }

  public void recalc(StorageDataSet table, AggManager aggMgr) {
    beginAccess();
    delegate.recalc(table, aggMgr);
    commitAccess();
  }

  public InternalRow getInternalReadRow(StorageDataSet table) {
    // Built from the table given on the first call; later calls return the same row whatever table
    // they pass.
    if (internalRow == null)
      internalRow = new InternalRow(table);
    return internalRow;
  }

  public void clearInternalReadRow() {
    beginAccess();
    delegate.clearInternalReadRow();
    endAccess();
  }

  public void getUpdatedRows(StorageDataSet al, DataSetView dsv) {
    beginAccess();
    delegate.getUpdatedRows(al, dsv);
    commitAccess();
  }

  public void getDeletedRows(StorageDataSet al, DataSetView dsv) {
    beginAccess();
    delegate.getDeletedRows(al, dsv);
    commitAccess();
  }

  public void getInsertedRows(StorageDataSet al, DataSetView dsv) {
    beginAccess();
    delegate.getInsertedRows(al, dsv);
    commitAccess();
  }

  public long getUpdatedRowCount() {
    beginAccess();
    long count = delegate.getUpdatedRowCount();
    commitAccess();
    return count;
  }

  public long getDeletedRowCount() {
    beginAccess();
    long count = delegate.getDeletedRowCount();
    commitAccess();
    return count;
  }

  public long getInsertedRowCount() {
    beginAccess();
    long count = delegate.getInsertedRowCount();
    commitAccess();
    return count;
  }

  public void freeFetchIndex() {
    beginAccess();
    delegate.freeFetchIndex();
    commitAccess();
  }

  public DirectIndex[] getIndices() {
    return delegate.getIndices();
  }

  public boolean indexExists(SortDescriptor sd, RowFilterListener rfl) {
    beginAccess();
    boolean result = delegate.indexExists(sd, rfl);
    commitAccess();
    return result;
  }

  public boolean dropIndex(SortDescriptor sd, Locale loc, RowFilterListener rfl, int p3, int p4) {
    // Unlike dropIndex(DataSet), this takes only the ordinary access lock before tryAcquireLocks.
    beginAccess();
    connection.tryAcquireLocks();
    boolean result = delegate.dropIndex(sd, loc, rfl, p3, p4);
    commitAccess();
    return result;
  }

  public boolean canCalc() {
    return delegate.canCalc();
  }

  public void setLoadCancel(StorageDataSet table, LoadCancel loadCancel) {
    beginAccess();
    delegate.setLoadCancel(table, loadCancel);
    endAccess();
  }

  public void cancelOperation() {
    beginAccess();
    delegate.cancelOperation();
    commitAccess();
  }

  /**
   * The connection is also the monitor that the synchronized blocks in this class lock on.
   */
  public Object getDataMonitor() {
    return connection;
  }

  public com.borland.dx.dataset.Store getWorkingStore() {
    return connection;
  }

  public final MatrixData setColumns(StorageDataSet table, Column[] columns) {
    beginAccess();
    MatrixData result = delegate.setColumns(table, columns);
    commitAccess();
    return result;
  }

  public MatrixData closeDataSet(StorageDataSet table, int p2, AggManager aggMgr, StorageDataSet tempTable,
      int p5, boolean p6) {
    MatrixData result = null;
    // lockManager.open marks a close already in progress. This connection's nested calls go
    // straight to the delegate without locking again, and the finally clears the mark only at the
    // outer level; another connection's close waits for the lock.
    if (!lockManager.open || lockManager.waitQueue.getSource() != connection) {
      try {
        lockManager.lockConnection(connection);
        // open is set only while both the connection lock and the delegate owner's monitor are
        // held.
        synchronized (delegate.owner) {
          lockManager.open = true;
          result = delegate.closeDataSet(table, p2, aggMgr, tempTable, p5, p6);
        }
        commitAccess();
      }
      finally {
        lockManager.open = false;
      }
    }
    else
      result = delegate.closeDataSet(table, p2, aggMgr, tempTable, p5, p6);

    return result;
  }

  public boolean getNeedsRestructure() {
    beginAccess();
    boolean result = delegate.getNeedsRestructure();
    endAccess();
    return result;
  }

  public void commitRestructure(StorageDataSet table) {
    lockForRestructure();
    delegate.commitRestructure(table);
    commitAccess();
  }

  public void prepareRestructure(StorageDataSet table) {
    DataSetChain descriptor = ((PersistentStoreDataSet) indexes).storeDescriptor;
    // Other data sets on this table are closed before the restructure lock is requested.
    descriptor.closeOthers(table, 7, true);

    lockForRestructure();
    connection.tryAcquireLocks();
    delegate.prepareRestructure(table);
    commitAccess();
  }

  public void moveColumn(int p1, int p2) {
    beginAccess();
    delegate.moveColumn(p1, p2);
    commitAccess();
  }

  public void changeColumn(int p1, Column p2, Column p3) {
    beginAccess();
    delegate.changeColumn(p1, p2, p3);
    commitAccess();
  }

  public void dropColumn(int ordinal) {
    beginAccess();
    delegate.dropColumn(ordinal);
    commitAccess();
  }

  public void addColumn(Column column) {
    beginAccess();
    delegate.addColumn(column);
    commitAccess();
  }

  public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener cfl, CalcAggFieldsListener cafl) {
    lockForRestructure();
    MatrixData result = delegate.restructure(dataSet, cfl, cafl);
    commitAccess();
    return result;
  }

  public final boolean validColumnType(Column column) {
    return delegate.validColumnType(column);
  }

  public final boolean copyStreams() {
    return false;
  }

  public void setStatus(long rowNumber, int status) {
    beginAccess();
    delegate.setStatus(rowNumber, status);
    commitAccess();
  }

  public int getStatus(long rowNumber) {
    // Synchronizing on the connection keeps this read apart from other threads' blocks that
    // synchronize on the same connection.
    synchronized (connection) {
      beginAccess();
      int status = delegate.getStatus(rowNumber);
      endAccess();
      return status;
    }
  }

  public void setResolved(long rowNumber, boolean resetBefore) {
    beginAccess();
    delegate.setResolved(rowNumber, resetBefore);
    commitAccess();
  }

  public void getOriginalRow(long rowNumber, Variant[] values) {
    synchronized (connection) {
      beginAccess();
      delegate.getOriginalRow(rowNumber, values);
      endAccess();
    }
  }

  public void getModifiedRows(DataSet dataSet, DataSet original, DataSet status) {
    beginAccess();
    delegate.getModifiedRows(dataSet, original, status);
    commitAccess();
  }

  public final long getRowCount() { // thread-safe
    synchronized (connection) {
      beginAccess();
      long count = delegate.getRowCount();
      endAccess();
      return count;
    }
  }

  public void getDeletedRows(DataSet dataSet) {
    beginAccess();
    delegate.getDeletedRows(dataSet);
    commitAccess();
  }

  public void getRowData(long rowNumber, Variant[] values) {
    synchronized (connection) {
      // A read asks for a shared row lock (readOnly true) and ends with endAccess, so no pending
      // log is flushed.
      acquireLock(1);

      if (needsLocking())
        acquireRowLock(connection, rowNumber, true, true);

      lockManager.lockConnection(connection);
      delegate.getRowData(rowNumber, values);
      endAccess();
    }
  }

  public final void getVariant(long rowNumber, int columnOrdinal, Variant value) {
    synchronized (connection) {
      beginAccess();
      delegate.getVariant(rowNumber, columnOrdinal, value);
      endAccess();
    }
  }

  public void openData(StorageDataSet dataSet, boolean async) {
    beginAccess();
    delegate.openData(dataSet, async);
    endAccess();
  }

  public void updateStoreRow(long rowNumber, RowVariant[] rowVariants, Column[] columns, int length) {
    // Ends with endAccess rather than commitAccess, so unlike updateRow the transaction log is not
    // flushed here.
    lockRow(rowNumber);
    delegate.updateStoreRow(rowNumber, rowVariants, columns, length);
    endAccess();
  }

  /**
   * Shared start of updateRow and updateStoreRow: a stream mask for mode 4 if none is held, an
   * exclusive row lock unless the connection defers its directory or locking is off, then the
   * connection lock, which the caller must release.
   */
  final void lockRow(long rowNumber) {
    acquireLock(4);

    if (!connection.directoryDeferred && needsLocking())
      acquireRowLock(connection, rowNumber, false, true);

    lockManager.lockConnection(connection);
  }

  /**
   * SQL statements of every connection write through the table's one data set: the connection
   * that took the table's connection lock works through it, under a stream lock entry of its own.
   */
  final void bindConnection(DataStoreConnection con) {
    if (connection != con) {
      connection = con;
      // The new connection gets its own entry with the same name and type; the old connection's
      // entry is left as it was.
      lockState = new DirEntry(lockState.name, lockState.type);
    }
  }

  /**
   * Takes the table's lock for con and binds the data set to it. Null, and no lock held, when ds
   * is not a table's open data set (another connection may close it during the wait).
   */
  static StoreMatrixData lockFor(StorageDataSet ds, DataStoreConnection con) {
    MatrixData data = MatrixData.getData(ds);
    if (!(data instanceof StoreMatrixData)) {
      return null;
    }
    StoreMatrixData table = (StoreMatrixData) data;
    table.lockManager.lockConnection(con);
    if (!ds.isOpen()) {
      table.lockManager.unlockConnection(con, false);
      return null;
    }
    table.bindConnection(con);
    return table;
  }

  /** Lets go of the stream lock that opening the data set took. */
  final void releaseOpenLock() {
    if (lockManager != null) {
      lockManager.releaseStreamLock(lockState);
    }
  }

  /**
   * Pending log entries are flushed while the connection lock is still held; only then is the lock
   * released.
   */
  final void commitAccess() {
    if (connection.txLog != null) {
      connection.txLog.flushPending();
    }
    endAccess();
  }

  final void endAccess() {
    lockManager.unlockConnection(connection, false);
  }

  /**
   * Only the first access picks a mask from the connection; once any stream mask is held, the mode
   * passed here is ignored.
   */
  private final void acquireLock(int lockMode) {
    if (lockState.flags == 0) {
      int flags = connection.lockMaskFor(lockMode);
      updateLockState(flags, true);
    }
  }

  /**
   * Unlike acquireLock, always merges the given mask through updateLockState, then takes the
   * connection lock for the caller to release.
   */
  final void applyLock(int lockMode) {
    updateLockState(lockMode, true);
    lockManager.lockConnection(connection);
  }

  /**
   * With no stream mask yet, asks for currentLockMode's mask. The connection lock is taken in
   * every case, and callers release it with endAccess or commitAccess.
   */
  final void beginAccess() {
    if (lockState.flags == 0) {
      int flags = currentLockMode();
      updateLockState(flags, true);
    }

    lockManager.lockConnection(connection);
  }

  /**
   * Used when the row-lock limit is passed: requests one of two fixed masks chosen by locked, with
   * forStream false; writeLock does not affect the choice.
   */
  private final void applyLockMode(boolean writeLock) {
    if (locked)
      updateLockState(84231493, false);
    else
      updateLockState(572670016, false);
  }

  final RowLocator acquireRowLock(DataStoreConnection connection, long rowNumber, boolean readOnly,
      boolean tablePresent) {
    // A row lock is skipped only under isolation 1 for reads or while locked; for example, a read
    // under isolation 1 returns null at once.
    if (!locked && !readOnly || connection.txIsolation != 1) {
      // touchCount is per transaction: a different transaction object or depth restarts it at
      // zero.
      if (transaction != connection.currentTx || transactionId != connection.currentTx.depth) {
        touchCount = 0;
        transaction = connection.currentTx;
        transactionId = transaction.depth;
      }

      // Past the limit, the stream lock is widened and null is returned, so the caller goes on
      // without a row lock.
      if (touchCount > connection.maxRowLocks) {
        applyLockMode(tablePresent);
        return null;
      }

      return lockManager.acquireRowLock(connection, this, rowNumber, readOnly, tablePresent);
    }
    return null;
  }

  final void setLockMode(int flags) {
    synchronized (connection) {
      updateLockState(flags, false);
      // The index data's cursor points here only while needsLocking holds, and is cleared
      // otherwise.
      if (needsLocking())
        indexes.cursor = this;
      else
        indexes.cursor = null;
    }
  }

  final boolean needsLocking() {
    if (!isTableLock) {
      int flags = lockState.flags;
      // Two fixed flag patterns turn row locking off; every other flag set needs row locks.
      if ((flags & 0x22220000) == 572653568)
        return false;
      else if (flags == 84213760)
        return false;
      else
        return true;
    }
    return false;
  }

  private final void updateLockState(int newMask, boolean forStream) {

    // While locked, nothing is requested from lockManager.
    if (locked)
      currentLockMode();
    else {
      int oldMask = lockState.flags;

      // The first request sends newMask unchanged.
      if (oldMask == 0)
        lockState = lockManager.acquireStreamLock(connection, lockState, newMask, forStream);
      else if (((oldMask | newMask) & ~0xffff) != (oldMask & ~0xffff)) {
        // keep the union of the high bits and the intersection of the low 16 bits
        oldMask = (oldMask | newMask) & ~0xffff | oldMask
            & newMask
            & 0xffff;
        lockState = lockManager.acquireStreamLock(connection, lockState, oldMask, forStream);
      }
    }
  }

  private final void lockForRestructure() {
    // The restructure mask is merged first, so beginAccess then finds flags set and only takes the
    // connection lock; callers finish with commitAccess.
    updateLockState(572670016, true);
    connection.currentTx.readOnly = true;
    lockState.marked = true;
    beginAccess();
  }

  final int currentLockMode() {
    // The fixed mask is used only when both locked and isTableLock are true; otherwise the
    // connection's read mask is used.
    if (locked && isTableLock)
      return 84231493;
    else
      return connection.lockMaskRead;
  }

  StoreMatrixData(DataStoreConnection connection, PersistentStoreDataSet index, AbstractStore store,
      ResultHandle lockManager, DirEntry lockState) {
    this.connection = connection;
    delegate = store;
    indexes = index;
    this.lockManager = lockManager;
    this.lockState = lockState;
    buffers = connection.dataStore.bufferPool;
    // isTableLock is private and set only here, from the store's name, so it stays fixed for this
    // object's life.
    isTableLock = connection.isTableLockTable(((AbstractStore) index).name);
  }

}
