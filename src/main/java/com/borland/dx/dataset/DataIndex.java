package com.borland.dx.dataset;

/**
 * Base of the indexes over a MatrixData: holds the data and the status masks, and gives the
 * defaults of an index that neither sorts, filters nor tracks pending changes.
 */
public abstract class DataIndex extends DirectIndex {
  protected MatrixData data;
  protected int visibleMask;
  protected int invisibleMask;
  /**
   * The internal row last found by getInternalRow(long).
   */
  protected long internalRow = -1;

  protected DataIndex(MatrixData data, int visibleMask, int invisibleMask) {
    this.data = data;
    this.visibleMask = visibleMask;
    this.invisibleMask = invisibleMask;
  }

  public MatrixData getData() {
    return data;
  }

  public SortDescriptor getSort() {
    return null;
  }

  public RowFilterListener getRowFilterListener() {
    return null;
  }

  public boolean hasRowFilterListener(RowFilterListener filter) {
    return filter == getRowFilterListener();
  }

  public int getVisibleMask() {
    return visibleMask;
  }

  public int getInvisibleMask() {
    return invisibleMask;
  }

  public long getInternalRow() {
    return internalRow;
  }

  public long locate(long position, Column[] columns, RowVariant[] values, int options) {
    loadSearchValues(columns, values);
    return locate(position, options);
  }

  public boolean isIndexMaintained() {
    return isMaintained();
  }

  public void prepareInsert() {
  }

  public void prepareUpdate() {
  }

  public void prepareUpdate(long row) {
  }

  public void prepareDelete() {
  }

  public boolean markForUpdate(RowVariant[] values) {
    return false;
  }

  public void uniqueCheck(long row, RowVariant[] values, boolean forInsert) {
  }

  public void setInsertPos(long position) {
  }

  /**
   * An index that keeps its own order cannot move rows: the row stays where it is.
   */
  public long moveRow(long position, long newPosition) {
    return position;
  }

  /**
   * Sets or clears the status bits of row in the data.
   */
  public void markStatus(long row, int status, boolean on) {
    int old = data.getStatus(row);
    data.setStatus(row, on ? old | status : old & ~status);
  }

  public void resetPending(boolean pending) {
  }

  public boolean resetPending(long row, boolean pending) {
    return false;
  }

  public void resetPendingDeletes(boolean pending) {
  }

  public boolean resetPendingDelete(long row, boolean pending) {
    return false;
  }

  public void sort() {
  }

  public void dropIndex() {
  }
}
