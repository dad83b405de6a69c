/*
 * Keeps the rows of a data set without a store as arrays of RowVariant in a list, with a parallel
 * list of status values, and keeps the data set's indexes in step on insert, update and empty.
 * Column changes rebuild each live row's array and then drop all indexes, since a MemoryIndex
 * holds the key ordinals it took when it was built. Removed slots stay null, so size() and
 * getRowCount() differ once a row is removed.
 */
package com.borland.dx.dataset;

import java.util.ArrayList;

/**
 * The rows of a StorageDataSet that has no store, kept in memory. A row's internal number is its
 * place in the list; a deleted row leaves a null there, so numbers are never reused.
 */
class MemoryData extends IndexData {
  /**
   * Set by setColumns; insertRow sizes each new row from it, so it must be set before the first
   * insert.
   */
  private Column[] columns = new Column[0];
  private final ArrayList<RowVariant[]> rows = new ArrayList<RowVariant[]>();
  /**
   * Holds each row's status at the same position as rows; a removed row keeps its status entry,
   * and only insertRow adds to either list, so the two lists always have the same length.
   */
  private final ArrayList<Integer> status = new ArrayList<Integer>();
  /**
   * Counts the non-null slots: insertRow raises it, and remove lowers it only when the slot was
   * still live.
   */
  private int liveRows;

  final boolean isLive(long row) {
    // False for a number out of range or for a removed row; MemoryIndex uses this to skip removed
    // slots when it is built.
    return row >= 0 && row < rows.size() && rows.get((int) row) != null;
  }

  final int size() {
    // Counts removed slots as well, so it is the bound for internal row numbers, not the row
    // count.
    return rows.size();
  }

  public long getRowCount() {
    return liveRows;
  }

  public void getVariant(long row, int ordinal, Variant value) {
    // The row must be live: a removed row's slot is null, and indexing it throws
    // NullPointerException.
    value.setVariant(rows.get((int) row)[ordinal]);
  }

  public void getRowData(long row, Variant[] values) {
    // Fills values in the order of the caller's array, which must be no longer than the stored
    // row.
    RowVariant[] stored = rows.get((int) row);
    for (int i = 0; i < values.length; i++)
      values[i].setVariant(stored[i]);
  }

  public MatrixData setColumns(StorageDataSet ds, Column[] columns) {
    this.columns = columns;
    return this;
  }

  /**
   * Keeps the rows: a closed data set without a store finds them again when it reopens.
   */
  public MatrixData closeDataSet(StorageDataSet ds, int options, AggManager aggManager,
                                 StorageDataSet tempDataSet, int tempColumnCount, boolean deleting) {
    // Only the indexes are closed here; rows, status and liveRows stay as they are.
    closeIndexes();
    super.closeDataSet(ds, options, aggManager, tempDataSet, tempColumnCount, deleting);
    return this;
  }

  public int getStatus(long row) {
    return status.get((int) row).intValue();
  }

  public void setStatus(long row, int value) {
    status.set((int) row, Integer.valueOf(value));
  }

  /**
   * An auto-increment column left null gets one more than the largest value it holds.
   */
  public long insertRow(ReadRow row, RowVariant[] values, int rowStatus) {
    // Each value goes into a new RowVariant of its column's data type.
    RowVariant[] stored = new RowVariant[columns.length];
    for (int i = 0; i < stored.length; i++) {
      stored[i] = new RowVariant(columns[i].getDataType());
      stored[i].setVariant(values[i]);
      if (columns[i].isAutoIncrement() && stored[i].isNull())
        stored[i].setAsVariant(nextAutoIncrement(i));
    }
    // The new number is the list size before the add, so numbers rise with each insert; e.g. after
    // rows 0 to 4 with row 2 removed, the next row is 5.
    long internalRow = rows.size();
    rows.add(stored);
    status.add(Integer.valueOf(rowStatus));
    liveRows++;
    // Each index gets the row only after it is in rows, because addStore reads its values to
    // compare it.
    for (int i = 0; i < indexesLength; i++) {
      indexes[i].prepareInsert();
      indexes[i].addStore(internalRow);
    }
    return internalRow;
  }

  private final Variant nextAutoIncrement(int ordinal) {
    // Starting at 0 makes the first value 1 and keeps negatives out; e.g. live values 3, 7 and
    // null give 8. Removed rows are skipped, so removing the row with the largest value lets that
    // value be given again.
    long max = 0;
    for (int i = 0; i < rows.size(); i++) {
      RowVariant[] r = rows.get(i);
      if (r != null && !r[ordinal].isNull())
        max = Math.max(max, r[ordinal].getAsLong());
    }
    Variant next = new Variant();
    next.setLong(max + 1);
    return next;
  }

  public void updateStoreRow(long row, RowVariant[] values, Column[] changed, int length) {
    RowVariant[] stored = rows.get((int) row);
    for (int i = 0; i < stored.length; i++) {
      // Only values flagged changed are copied; the rest keep what is stored.
      if (values[i].changed)
        stored[i].setVariant(values[i]);
    }
    saveRow(getStatus(row));
    if (saveOriginal)
      setStatus(row, getStatus(row) | 2);
    if (indexUpdateCount > 0)
      indexUpdate(row);
  }

  public void deleteStoreRow(long row) {
    remove(row);
  }

  public void emptyStoreRow(long row) {
    // Unlike deleteStoreRow, this also takes the row out of the indexes.
    remove(row);
    indexDelete(row);
  }

  private final void remove(long row) {
    // set returns the slot's old array, so removing a row twice lowers liveRows only once.
    if (rows.set((int) row, null) != null)
      liveRows--;
  }

  /**
   * Memory keeps no original values, so a row stays as it is.
   */
  public void restoreStoreRow(long row) {
  }

  public DirectIndex createIndex(StorageDataSet ds, SortDescriptor sort, RowFilterListener filter,
                                 DataRow row, RowVariant[] values, int indexType, int mode) {
    // The filter and the other arguments are not used; the index covers every live row in the
    // sort's order.
    return new MemoryIndex(this, ds, sort);
  }

  public void addColumn(Column column) {
    for (int i = 0; i < rows.size(); i++) {
      RowVariant[] r = rows.get(i);
      if (r != null) {
        RowVariant[] grown = new RowVariant[r.length + 1];
        System.arraycopy(r, 0, grown, 0, r.length);
        // The new value goes at the end of each row, so the added column takes the highest
        // ordinal.
        grown[r.length] = new RowVariant(column.getDataType());
        Variant def = column.getDefaultValue();
        if (def != null)
          grown[r.length].setAsVariant(def);
        else
          grown[r.length].setUnassignedNull();
        rows.set(i, grown);
      }
    }
    dropAllIndexes();
  }

  public void dropColumn(int ordinal) {
    for (int i = 0; i < rows.size(); i++) {
      RowVariant[] r = rows.get(i);
      if (r != null) {
        RowVariant[] rest = new RowVariant[r.length - 1];
        // Example: dropping ordinal 1 of a, b, c, d copies a, then c and d, giving a, c, d.
        System.arraycopy(r, 0, rest, 0, ordinal);
        System.arraycopy(r, ordinal + 1, rest, ordinal, rest.length - ordinal);
        rows.set(i, rest);
      }
    }
    dropAllIndexes();
  }

  public void moveColumn(int from, int to) {
    for (int i = 0; i < rows.size(); i++) {
      RowVariant[] r = rows.get(i);
      if (r != null) {
        // Example: from 1 to 3 turns a, b, c, d into a, c, d, b; from 3 to 1 turns it into a, d,
        // b, c.
        RowVariant moved = r[from];
        if (from < to)
          System.arraycopy(r, from + 1, r, from, to - from);
        else
          System.arraycopy(r, to, r, to + 1, from - to);
        r[to] = moved;
      }
    }
    dropAllIndexes();
  }

  /**
   * The values are converted to the new column's type.
   */
  public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
    for (int i = 0; i < rows.size(); i++) {
      RowVariant[] r = rows.get(i);
      if (r != null) {
        // A fresh value replaces the old one, so the slot's set type becomes the new column's.
        RowVariant value = new RowVariant(newColumn.getDataType());
        value.setAsVariant(r[ordinal]);
        r[ordinal] = value;
      }
    }
    dropAllIndexes();
  }
}
