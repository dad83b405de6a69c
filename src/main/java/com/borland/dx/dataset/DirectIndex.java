package com.borland.dx.dataset;

/**
 * An order of the rows of a MatrixData, seen by a data set: position n of the index holds the
 * internal row getInternalRow(n). Rows whose status has bits of the invisible mask are left out.
 * The store and prepare methods keep the index in step as the data changes rows.
 */
public abstract class DirectIndex {

  public abstract MatrixData getData();

  public abstract SortDescriptor getSort();

  public abstract RowFilterListener getRowFilterListener();

  public abstract boolean hasRowFilterListener(RowFilterListener filter);

  public abstract int getVisibleMask();

  public abstract int getInvisibleMask();

  /**
   * Position of the last row, -1 when empty.
   */
  public abstract long lastRow();

  /**
   * The internal row at position, which getInternalRow() then returns too.
   */
  public abstract long getInternalRow(long position);

  public abstract long getInternalRow();

  /**
   * The position of internal row, or of the row nearest it when it is not in the index.
   */
  public abstract long findClosest(long internalRow);

  public abstract long findClosest(long internalRow, long near);

  public abstract void loadSearchValues(Column[] columns, RowVariant[] values);

  /**
   * Searches from position for the values loadSearchValues loaded and returns the position found,
   * or -1. Options: 32 first, 64 last, 2 next, 4 prior, 1 partial match of the last value.
   */
  public abstract long locate(long position, int options);

  public abstract long locate(long position, Column[] columns, RowVariant[] values, int options);

  public abstract boolean isMaintained();

  public abstract boolean isIndexMaintained();

  public abstract void prepareInsert();

  public abstract void prepareUpdate();

  public abstract void prepareUpdate(long row);

  public abstract void prepareDelete();

  public abstract boolean addStore(long row);

  public abstract void updateStore(long row);

  public abstract void deleteStore(long row);

  public abstract void loadStore(long row);

  public abstract void delete(long row);

  /**
   * True when values change this index's keys, so an update must move the row.
   */
  public abstract boolean markForUpdate(RowVariant[] values);

  public abstract void uniqueCheck(long row, RowVariant[] values, boolean forInsert);

  public abstract void setInsertPos(long position);

  public abstract long moveRow(long position, long newPosition);

  public abstract void markStatus(long row, int status, boolean on);

  public abstract void resetPending(boolean pending);

  public abstract boolean resetPending(long row, boolean pending);

  public abstract void resetPendingDeletes(boolean pending);

  public abstract boolean resetPendingDelete(long row, boolean pending);

  public abstract void sort();

  public abstract void note(int event);

  public abstract void dropIndex();

  public abstract void close();

  /**
   * The number of rows of ds whose columns equal the same-named values of key.
   */
  public int countRows(DataSet ds, ReadRow key) {
    Column[] keyColumns = key.getColumns();
    Column[] columns = new Column[keyColumns.length];
    RowVariant[] values = new RowVariant[ds.getColumnCount()];
    for (int i = 0; i < keyColumns.length; i++) {
      columns[i] = ds.getColumn(keyColumns[i].getColumnName());
      int ordinal = columns[i].getOrdinal();
      values[ordinal] = new RowVariant(columns[i].getDataType());
      key.getVariant(i, values[ordinal]);
    }
    int count = 0;
    // as DataSet.locate, a search starts only inside the rows; and a key of a clustered column finds
    // its one row from any position, so the count ends at a row already counted
    long last = lastRow();
    long p = last < 0 ? -1 : locate(0, columns, values, 32);
    while (p >= 0) {
      count++;
      long next = p < last ? locate(p + 1, 2) : -1;
      p = next > p ? next : -1;
    }
    return count;
  }
}
