/*
 * Walks a delegate cursor and takes a row lock on each row it lands on. init must run after
 * tableAccessor and delegateCursor are set, because it pulls the lock manager, row state, wait
 * queue and row values from them. next and first share move. When a wait queue exists, move holds
 * the queue's monitor while it refreshes connection locks, steps the delegate and locks the new
 * row according to cursorMode.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class LockCursor extends FilterCursor {

  //-------------------------------------------------------------------------
  // public implementation

  RowLocator currentLocator;
  long currentInternalRow;
  public Cursor tableCursor;
  public Cursor delegateCursor; // caution with this name semantic

  int cursorMode;

  /**
   * columnIndex is offset by firstColumn into the row values that init took from the delegate.
   */
  public Variant getValue(int columnIndex) {
    return this.rowValues[columnIndex - firstColumn];
  }

  /**
   * Ends this connection's locks for both flag values.
   */
  private final void refreshLocks() {
    lockManager.endConnectionLock(connection, true);
    lockManager.endConnectionLock(connection, false);
  }

  private final boolean move(boolean useNext) {
    // Without a wait queue there is no mode check, and the row is locked by indexes.cachedKey
    // rather than by the delegate's internal row.
    if (this.lockQueue != null) {
      synchronized (this.lockQueue) {
        if (this.lockQueue.source != null) {
          this.refreshLocks();
        }
        boolean result = useNext ? this.delegateCursor.next() : this.delegateCursor.first();
        if (result) {
          long currentKey = this.delegateCursor.getThisInternalRow(0);
          // Mode 1, set by init, upgrades the lock through the lock manager and keeps the returned
          // locator for the next upgrade. Mode 2 acquires the row lock directly, and any other
          // mode takes no lock.
          if (this.cursorMode == 1) {
            this.currentLocator = this.lockManager.upgradeRowLock(this.connection,
                tableAccessor, currentKey, this.currentLocator);
          }
          else if (this.cursorMode == 2) {
            this.tableAccessor.acquireRowLock(this.connection,
                currentKey, true, true);
          }
          // Set only when a row was found, so after a failed move it still names the last row
          // reached.
          this.currentInternalRow = currentKey;
        }
        RowVariant[] crv = this.rowValues;
        for (int i = 0, colCount = this.columnCount; i < colCount; i++) {
          this.delegateCursor.getValue(i);
        }
        return result;
      }
    }
    else {
      boolean result = useNext ? this.delegateCursor.next() : this.delegateCursor.first();
      if (result) {
        this.tableAccessor.acquireRowLock(this.connection, indexes.cachedKey, true, true);
      }
      return result;
    }
  }

  public boolean next() {
    return this.move(true);
  }

  public boolean first() {
    return this.move(false);
  }

  public final void init() {
    this.lockManager = this.tableAccessor.lockManager;
    this.indexes = ((AbstractStore) this.tableAccessor.delegate).store;
    this.lockQueue = this.tableAccessor.lockManager.waitQueue;
    this.cursorMode = 1;
    this.rowValues = this.delegateCursor.getRowValues();
    this.columnCount = this.rowValues.length;
  }

  public StoreRowState indexTree;

  private RowVariant[] rowValues;
  private int columnCount;
  private int firstColumn;

  DataStoreConnection connection;
  StoreMatrixData tableAccessor;
  ResultHandle lockManager;
  StoreRowState indexes;
  ThreadQueue lockQueue;
}
