package com.borland.dx.dataset;

import java.util.Locale;

/**
 * The rows of a StorageDataSet, addressed by internal row number, and the indexes that order
 * them. A store supplies its own; a data set without a store keeps its rows in memory. The
 * defaults here serve data that keeps no change status and no calculated columns.
 */
public abstract class MatrixData {
  LoadCancel loadCancel;
  private String calcFieldsName;
  private String calcAggFieldsName;

  public abstract long getRowCount();

  public abstract void getVariant(long row, int ordinal, Variant value);

  public abstract void getRowData(long row, Variant[] values);

  /**
   * Adds a row with the given status bits (4 inserted) and returns its internal row number.
   */
  public abstract long insertRow(ReadRow row, RowVariant[] values, int status);

  /**
   * Writes the changed values of an existing row.
   */
  public abstract void updateRow(long row, Variant[] values, RowVariant[] rowVariants, Column[] columns, int length);

  public abstract void deleteRow(long row);

  /**
   * Removes the row for good, leaving no trace of it to resolve.
   */
  public abstract void emptyRow(long row);

  /**
   * The index that orders the rows for ds by its sort and filter, opening or building it; without
   * force only an index that needs no building is opened, else null.
   */
  public abstract DirectIndex openIndex(DataSet ds, boolean force);

  public void openData(StorageDataSet ds, boolean create) {
  }

  /**
   * Gives the data the data set's columns.
   */
  public MatrixData setColumns(StorageDataSet ds, Column[] columns) {
    return this;
  }

  /**
   * Closes the data for ds and returns what the data set keeps, or null.
   */
  public MatrixData closeDataSet(StorageDataSet ds, int options, AggManager aggManager,
                                 StorageDataSet tempDataSet, int tempColumnCount, boolean deleting) {
    if (aggManager != null)
      aggManager.close();
    return null;
  }

  public MatrixData getData() {
    return this;
  }





  /**
   * Ordinals that the store requires beyond the columns' own flags, or null.
   */
  public int[] getRequiredOrdinals() {
    return null;
  }



  public boolean copyStreams() {
    return false;
  }

  public boolean isEmpty() {
    return getRowCount() == 0;
  }

  public int getStatus(long row) {
    return 0;
  }

  public void setStatus(long row, int status) {
  }



  public void updateProperties(StorageDataSet ds) {
  }

  /**
   * The store the data works through now (a table's data serves the statements of one connection
   * after another), or null.
   */
  public Store getWorkingStore() {
    return null;
  }

  public void addDataSet(DataSet ds) {
  }

  public void removeDataSet(DataSet ds) {
  }



  /**
   * Writes a loaded row over row, or adds it when row is -1.
   */
  public long replaceLoadedRow(long row, ReadWriteRow loadRow, RowVariant[] values, int status) {
    if (row == -1L)
      return insertRow(loadRow, values, status);
    updateRow(row, null, values, null, 0);
    setStatus(row, status);
    return row;
  }

  public void resetPendingStatus(boolean pending) {
  }

  public void resetPendingStatus(long row, boolean pending) {
  }









  public void getUpdatedRows(StorageDataSet ds, DataSetView view) {
  }

  public void getDeletedRows(StorageDataSet ds, DataSetView view) {
  }

  public void getInsertedRows(StorageDataSet ds, DataSetView view) {
  }

  public long getUpdatedRowCount() {
    return 0;
  }

  public long getDeletedRowCount() {
    return 0;
  }

  public long getInsertedRowCount() {
    return 0;
  }



  public void clearInternalReadRow() {
  }

  public void setCalcNames(String calcFieldsName, String calcAggFieldsName) {
    this.calcFieldsName = calcFieldsName;
    this.calcAggFieldsName = calcAggFieldsName;
  }

  public String getCalcFieldsName() {
    return calcFieldsName;
  }

  public String getCalcAggFieldsName() {
    return calcAggFieldsName;
  }

  public boolean canCalc() {
    return true;
  }

  public boolean needsRecalc(StorageDataSet ds) {
    return false;
  }

  public void notifyRecalc(StorageDataSet ds) {
  }

  public void recalc(StorageDataSet ds, AggManager aggManager) {
  }

  public void setLoadCancel(StorageDataSet ds, LoadCancel loadCancel) {
    this.loadCancel = loadCancel;
  }

  public void cancelOperation() {
    LoadCancel cancel = loadCancel;
    if (cancel != null)
      cancel.cancelLoad();
  }

  public void freeFetchIndex() {
  }

  public DirectIndex[] getIndices() {
    return new DirectIndex[0];
  }

  public boolean indexExists(SortDescriptor sort, RowFilterListener filter) {
    return false;
  }

  public void addIndex(DirectIndex index, int indexType) {
  }

  public void dropIndex(DataSet ds) {
  }

  public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int mode) {
    return false;
  }

  public void dropAllIndexes() {
  }

  public boolean getNeedsRestructure() {
    return false;
  }

  public void prepareRestructure(StorageDataSet ds) {
  }

  public void commitRestructure(StorageDataSet ds) {
  }

  public void addColumn(Column column) {
  }

  public void dropColumn(int ordinal) {
  }

  public void moveColumn(int from, int to) {
  }

  public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
  }

  /**
   * Returns the data rebuilt for the data set's new columns, or null when this data already fits.
   */
  public MatrixData restructure(StorageDataSet ds, CalcFieldsListener calcListener, CalcAggFieldsListener aggListener) {
    return null;
  }

  // Helpers through which the engine reaches a data set's internals.

  public static final MatrixData getData(StorageDataSet ds) {
    return ds.data;
  }

  /**
   * Identifiers are compared as they are stored; two nulls are equal.
   */
  public static final boolean identifierEquals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static final boolean hasEditListener(StorageDataSet ds) {
    return ds.editListeners != null;
  }

  public static final void closeStorage(StorageDataSet ds, int options, boolean noReset) {
    ds.closeStorage(options);
  }

  /**
   * A positive state makes ds resolvable, any other not.
   */
  public static final void setResolvable(TableDataSet ds, int state) {
    ds.setResolvable(state > 0);
  }

  public static final void setNeverOpen(TableDataSet ds) {
    ds.neverOpen = true;
  }

  public static final void setAutoIncConstraint(TableDataSet ds, String indexName, boolean on) {
    ds.autoIncConstraint = on ? indexName : null;
  }

  /**
   * Names the constraint that a sort on ds enforces, for its duplicate key errors.
   */
  public static final void setConstraintName(StorageDataSet ds, SortDescriptor sort) {
    ds.constraintName = sort == null ? null : sort.getIndexName();
  }

  public static final void setTableName(StorageDataSet ds, String schemaName, String tableName) {
    ds.schemaName = schemaName;
    ds.tableName = tableName;
  }

  public static final void setStorageDataSet(DataSetView view, StorageDataSet ds) {
    view.setStorageDataSet(ds);
  }

  public static final void setClustered(Column column, boolean clustered) {
    column.clustered = clustered;
  }

  public static final void setPrimaryKey(Column column, boolean primaryKey) {
    column.primaryKey = primaryKey;
  }

  /**
   * Deletes the row with that internal row number, with the data set's edit events.
   */
  public static final void deleteRow(StorageDataSet ds, long internalRow) {
    ds.goToInternalRow(internalRow);
    ds.deleteRow();
  }

  /**
   * Sets the given columns of the row with that internal row number from row and posts it.
   */
  public static final void updateRow(StorageDataSet ds, long internalRow, DataRow row, Column[] columns) {
    ds.goToInternalRow(internalRow);
    Variant v = new Variant();
    for (int i = 0; i < columns.length; i++) {
      row.getVariant(row.findOrdinal(columns[i].getColumnName()), v);
      ds.setVariant(ds.findOrdinal(columns[i].getColumnName()), v);
    }
    try {
      ds.post();
    } catch (RuntimeException e) {
      // a change the storage refused (a duplicate key) is dropped, not posted again later
      ds.cancel();
      throw e;
    }
  }

  public static final void setSetColumns(DataRow row, Column[] columns) {
    row.setColumns = columns;
  }

  public static final void resetSetColumns(DataRow row) {
    for (int i = 0; i < row.values.length; i++)
      row.values[i].changed = false;
  }

  /**
   * The column at ordinal when the current edit of row set it, else null. A row that tracks no
   * edit counts every column as set.
   */
  public static final Column getSetColumn(ReadRow row, int ordinal) {
    Column column = row.getColumn(ordinal);
    if (row instanceof DataRow) {
      DataRow dataRow = (DataRow) row;
      if (dataRow.setColumns != null) {
        for (int i = 0; i < dataRow.setColumns.length; i++) {
          if (dataRow.setColumns[i].getColumnName().equalsIgnoreCase(column.getColumnName()))
            return column;
        }
        return null;
      }
      return dataRow.values[ordinal].changed ? column : null;
    }
    if (row instanceof DataSet)
      return ((DataSet) row).isSet(ordinal) ? column : null;
    return column;
  }

  /**
   * The key columns of fk's referenced table: its primary key, the columns so marked or else the
   * keys of its primary index.
   */
  public static final String[] createReferencedColumns(StorageDataSet referenced, ForeignKeyDescriptor fk) {
    DirectIndex[] indices = referenced.data.getIndices();
    for (int i = 0; i < indices.length; i++) {
      SortDescriptor sort = indices[i].getSort();
      if (sort != null && sort.isPrimary())
        return sort.getKeys();
    }
    Column[] columns = referenced.getColumns();
    int count = 0;
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].isPrimaryKey())
        count++;
    }
    String[] names = new String[count];
    count = 0;
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].isPrimaryKey())
        names[count++] = columns[i].getColumnName();
    }
    return names;
  }

  /**
   * Drops the foreign key of that name from ds; a name that none has is refused.
   */
  public static final void dropConstraint(TableDataSet ds, String name) {
    ForeignKeyDescriptor[] keys = ds.getForeignKeys();
    for (int i = 0; keys != null && i < keys.length; i++) {
      if (identifierEquals(keys[i].name, name)) {
        ForeignKeyDescriptor[] rest = new ForeignKeyDescriptor[keys.length - 1];
        System.arraycopy(keys, 0, rest, 0, i);
        System.arraycopy(keys, i + 1, rest, i, rest.length - i);
        ds.setForeignKeys(rest.length == 0 ? null : rest);
        return;
      }
    }
    DataSetException.throwBadValue(name);
  }

  /**
   * Another connection changed the data: ds rereads its rows and tells its listeners.
   */
  public static final void processDataChanged(StorageDataSet ds) {
    ds.dataChanged();
  }
}
