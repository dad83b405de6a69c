package com.borland.dx.dataset;

import com.borland.jb.util.EventMulticaster;

/**
 * A cursor over the rows of a StorageDataSet, in the order of its index (its sort and filter).
 * It reads the current row from the MatrixData, and edits it in a row buffer that post writes
 * back, telling the storage's edit listeners before and after.
 */
public abstract class DataSet extends ReadWriteRow {
  /**
   * Listeners to data set errors, shared by every data set (see DataSetException).
   */
  static EventMulticaster cb;

  StorageDataSet resolverDataSet;
  DirectIndex index;
  SortDescriptor sort;
  /**
   * Position of the current row in the index; it equals the row count past the last row.
   */
  long row;
  RowVariant[] editValues;
  /**
   * The values just posted, while the after-post listeners run: they tell which columns the edit
   * set.
   */
  private RowVariant[] postedValues;
  boolean editing;
  boolean inserting;

  public abstract StorageDataSet getStorageDataSet();

  public abstract boolean open();

  public abstract boolean close();

  public abstract boolean isOpen();

  public String getTableName() {
    return getStorageDataSet().getTableName();
  }

  public SortDescriptor getSort() {
    return sort;
  }

  /**
   * Orders the rows by sort; an open data set changes to that index at once.
   */
  public void setSort(SortDescriptor sort) {
    this.sort = sort;
    if (isOpen())
      openIndex();
  }

  /**
   * A data set shows all rows of its storage: it has no row filter.
   */
  public RowFilterListener getRowFilterListener() {
    return null;
  }

  final void openIndex() {
    post();
    MatrixData data = getStorageDataSet().data;
    index = data.openIndex(this, true);
    if (index == null)
      DataSetException.throwNoIndex();
    row = 0;
  }

  final void checkOpen() {
    if (index == null)
      throw new DataSetException(0, Res.bundle.getString(96));
  }

  public long getLongRowCount() {
    return index == null ? 0 : index.lastRow() + 1;
  }

  public int getRowCount() {
    return (int) getLongRowCount();
  }

  public boolean inBounds() {
    return index != null && row >= 0 && row < getLongRowCount();
  }

  public int getRow() {
    return (int) row;
  }

  public long getLongRow() {
    return row;
  }

  public boolean first() {
    return goToRow(0);
  }

  public boolean last() {
    return goToRow(getLongRowCount() - 1);
  }

  /**
   * Moves to the next row; past the last row the data set is out of bounds.
   */
  public boolean next() {
    checkOpen();
    post();
    long count = getLongRowCount();
    if (row < count)
      row++;
    return row < count;
  }

  public boolean goToRow(int position) {
    return goToRow((long) position);
  }

  final boolean goToRow(long position) {
    checkOpen();
    post();
    row = Math.max(position, 0);
    return inBounds();
  }

  /**
   * Moves to the row nearest position.
   */
  public void goToClosestRow(long position) {
    checkOpen();
    post();
    row = Math.max(Math.min(position, getLongRowCount() - 1), 0);
  }

  /**
   * The internal row number of the current row, -1 when out of bounds.
   */
  public long getInternalRow() {
    return inBounds() ? index.getInternalRow(row) : -1L;
  }

  /**
   * Moves to the row of that internal row number; false when the index does not show it.
   */
  public boolean goToInternalRow(long internalRow) {
    checkOpen();
    post();
    long position = index.findClosest(internalRow);
    if (position < 0)
      return false;
    row = position;
    return index.getInternalRow(position) == internalRow;
  }

  public void getVariant(int ordinal, Variant value) {
    if (editing)
      value.setVariant(editValues[ordinal]);
    else if (inBounds())
      getStorageDataSet().data.getVariant(index.getInternalRow(row), ordinal, value);
    else
      value.setUnassignedNull();
  }

  /**
   * Sets a value of the current row, starting an edit of it; with no current row a new row is
   * inserted.
   */
  public void setVariant(int ordinal, Variant value) {
    if (!editing) {
      if (inBounds())
        startEdit();
      else
        insertRow(false);
    }
    editValues[ordinal].setAsVariant(value);
    editValues[ordinal].changed = true;
  }

  final boolean isSet(int ordinal) {
    if (editing)
      return editValues[ordinal].changed;
    return postedValues != null && postedValues[ordinal].changed;
  }

  private final RowVariant[] newValues() {
    Column[] cols = getColumns();
    RowVariant[] values = new RowVariant[cols.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = new RowVariant(cols[i].getDataType());
      values[i].setUnassignedNull();
    }
    return values;
  }

  private final void startEdit() {
    checkOpen();
    editValues = newValues();
    getStorageDataSet().data.getRowData(index.getInternalRow(row), editValues);
    editing = true;
    inserting = false;
  }

  /**
   * Starts a new row holding the columns' defaults, which post adds.
   */
  public void insertRow(boolean before) {
    checkOpen();
    post();
    editValues = newValues();
    Column[] cols = getColumns();
    for (int i = 0; i < cols.length; i++) {
      Variant def = cols[i].getDefaultValue();
      if (def != null)
        editValues[i].setAsVariant(def);
    }
    editing = true;
    inserting = true;
  }

  /**
   * Drops the edit of the current row.
   */
  public void cancel() {
    editing = false;
    inserting = false;
    editValues = null;
  }

  /**
   * Writes the edited row to the storage and moves to it.
   */
  public void post() {
    if (!editing)
      return;
    StorageDataSet sds = getStorageDataSet();
    RowVariant[] values = editValues;
    checkPickLists(sds, values);
    checkRequired(values);
    EditAdapter[] listeners = sds.editListeners;
    long internalRow;
    if (inserting) {
      if (listeners != null) {
        for (int i = 0; i < listeners.length; i++)
          fire(listeners[i], 1, null);
      }
      internalRow = sds.data.insertRow(this, values, 4);
      editing = inserting = false;
      editValues = null;
      moveTo(internalRow);
      firePosted(listeners, 2, values);
    } else {
      internalRow = index.getInternalRow(row);
      DataRow oldRow = null;
      if (listeners != null) {
        editing = false;
        oldRow = new DataRow(this);
        sds.data.getRowData(internalRow, oldRow.values);
        editing = true;
        for (int i = 0; i < listeners.length; i++)
          fire(listeners[i], 3, oldRow);
      }
      Column[] cols = getColumns();
      Column[] changed = new Column[cols.length];
      int count = 0;
      for (int i = 0; i < cols.length; i++) {
        if (values[i].changed)
          changed[count++] = cols[i];
      }
      sds.data.updateRow(internalRow, null, values, changed, count);
      for (int i = 0; i < count; i++) {
        // a row whose clustered column changed is now the row of its new value
        if (changed[i].isClusteredOrAutoIncrement() && !values[changed[i].getOrdinal()].isNull())
          internalRow = values[changed[i].getOrdinal()].getAsLong();
      }
      editing = false;
      editValues = null;
      moveTo(internalRow);
      firePosted(listeners, 4, values);
    }
    sds.dispatchDataChange(1, internalRow);
  }

  /** Refuses a null in a required column; a row id column gets its value when added. */
  private final void checkRequired(RowVariant[] values) {
    Column[] cols = getColumns();
    for (int i = 0; i < cols.length; i++) {
      if (cols[i].isRequired() && !cols[i].isClusteredOrAutoIncrement() && values[i].isNull())
        ValidationException.requiredValue(cols[i].getColumnName());
    }
  }

  /**
   * Refuses a value that no row of its column's enforced pick list holds. A pick list over the
   * data set's own rows is left to its foreign key.
   */
  private final void checkPickLists(StorageDataSet sds, RowVariant[] values) {
    Column[] cols = getColumns();
    for (int i = 0; i < cols.length; i++) {
      PickListDescriptor pick = cols[i].pickList;
      if (pick == null || !pick.enforceIntegrity || pick.pickListDataSet == sds || values[i].isNull())
        continue;
      DataSetView list = new DataSetView();
      list.setStorageDataSet(pick.pickListDataSet);
      list.open();
      DataRow key = new DataRow(list, pick.pickListColumns);
      for (int k = 0; k < pick.pickListColumns.length; k++)
        key.setVariant(k, values[getColumn(pick.destinationColumns[k]).getOrdinal()]);
      boolean found = list.locate(key, 32);
      list.close();
      if (!found)
        ValidationException.invalidColumnValue();
    }
  }

  private final void firePosted(EditAdapter[] listeners, int event, RowVariant[] values) {
    if (listeners == null)
      return;
    postedValues = values;
    try {
      for (int i = 0; i < listeners.length; i++)
        fire(listeners[i], event, null);
    }
    finally {
      postedValues = null;
    }
  }

  /**
   * Calls listener for an edit event: 1 adding, 2 added, 3 updating, 4 updated, 5 deleting,
   * 6 deleted. An exception from an -ing event cancels the edit.
   */
  private final void fire(EditAdapter listener, int event, ReadRow oldRow) {
    try {
      switch (event) {
        case 1: listener.adding(this, this); break;
        case 2: listener.added(this); break;
        case 3: listener.updating(this, this, oldRow); break;
        case 4: listener.updated(this); break;
        case 5: listener.deleting(this); break;
        case 6: listener.deleted(this); break;
      }
    }
    catch (Exception e) {
      DataSetException.throwExceptionChain(e);
    }
  }

  /**
   * Stays on the row of internal row number internalRow, or the nearest when the index does not
   * show it.
   */
  private final void moveTo(long internalRow) {
    long position = index.findClosest(internalRow);
    long count = getLongRowCount();
    row = position < 0 || position >= count ? Math.max(count - 1, 0) : position;
  }

  /**
   * Deletes the current row, or drops the row being inserted.
   */
  public void deleteRow() {
    if (inserting) {
      cancel();
      return;
    }
    checkOpen();
    cancel();
    if (!inBounds())
      throw new DataSetException(0, Res.bundle.format(81, getTableName()));
    StorageDataSet sds = getStorageDataSet();
    EditAdapter[] listeners = sds.editListeners;
    if (listeners != null) {
      for (int i = 0; i < listeners.length; i++)
        fire(listeners[i], 5, null);
    }
    long internalRow = index.getInternalRow(row);
    sds.data.deleteRow(internalRow);
    if (row >= getLongRowCount())
      row = Math.max(getLongRowCount() - 1, 0);
    if (listeners != null) {
      for (int i = 0; i < listeners.length; i++)
        fire(listeners[i], 6, null);
    }
    sds.dispatchDataChange(2, internalRow);
  }

  public void deleteAllRows() {
    checkOpen();
    cancel();
    while (getLongRowCount() > 0) {
      row = 0;
      deleteRow();
    }
  }

  public void addRow(DataRow dataRow) {
    addRowReturnInternalRow(dataRow);
  }

  /**
   * Adds a row with the values of dataRow's columns and returns its internal row number.
   */
  public long addRowReturnInternalRow(DataRow dataRow) {
    insertRow(false);
    dataRow.copyTo(this);
    try {
      post();
    } catch (RuntimeException e) {
      // a row the storage refused (a duplicate key) is not added, nor posted again later
      cancel();
      throw e;
    }
    return getInternalRow();
  }

  /**
   * Moves to a row whose columns equal the same-named values of key; options as for
   * DirectIndex.locate. False, not moving, when none matches.
   */
  public boolean locate(ReadWriteRow key, int options) {
    checkOpen();
    post();
    Column[] keyColumns = key.getColumns();
    Column[] cols = new Column[keyColumns.length];
    RowVariant[] values = new RowVariant[getColumnCount()];
    for (int i = 0; i < keyColumns.length; i++) {
      cols[i] = getColumn(keyColumns[i].getColumnName());
      int ordinal = cols[i].getOrdinal();
      values[ordinal] = new RowVariant(cols[i].getDataType());
      key.getVariant(i, values[ordinal]);
    }
    long start;
    if ((options & 32) != 0)
      start = 0;
    else if ((options & 64) != 0)
      start = getLongRowCount() - 1;
    else if ((options & 4) != 0)
      start = row - 1;
    else
      start = row + 1;
    if (start < 0 || start >= getLongRowCount())
      return false;
    long found = index.locate(start, cols, values, options);
    if (found < 0)
      return false;
    row = found;
    return true;
  }

  /**
   * Marks the tracked changes as resolved (pending) or not.
   */
  public void applyPendingStatus(boolean pending) {
    getStorageDataSet().data.resetPendingStatus(pending);
  }
}
