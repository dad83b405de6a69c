package com.borland.dx.dataset;

import java.util.Locale;

/**
 * MatrixData that keeps its indexes in step with its rows. Subclasses write the rows (the *StoreRow
 * methods and insertRow) and build indexes (createIndex); this class finds, registers and drops
 * the indexes and routes updates and deletes. The indexes of type 1, 2 and 4 track deleted,
 * updated and inserted rows for resolving.
 */
public abstract class IndexData extends MatrixData {
  public DirectIndex[] indexes = new DirectIndex[4];
  public int indexesLength;
  public DirectIndex insertIndex;
  public DirectIndex updateIndex;
  public DirectIndex deleteIndex;
  /**
   * Number of indexes whose keys the pending update changes, as markIndexesForUpdate found.
   */
  public int indexUpdateCount;
  private boolean[] indexMarked = new boolean[4];
  /**
   * Whether changes are tracked for resolving, and whether the row being updated keeps its
   * original values (set by saveRow).
   */
  public boolean resolvable = true;
  public boolean saveOriginal;
  public int autoIncrementOrdinal = -1;

  public abstract DirectIndex createIndex(StorageDataSet ds, SortDescriptor sort, RowFilterListener filter,
                                          DataRow row, RowVariant[] values, int indexType, int mode);

  public abstract void updateStoreRow(long row, RowVariant[] values, Column[] columns, int length);

  /**
   * Marks the row deleted, keeping it for resolving when resolvable.
   */
  public abstract void deleteStoreRow(long row);

  public abstract void emptyStoreRow(long row);

  /**
   * Puts back the row's original values.
   */
  public abstract void restoreStoreRow(long row);

  public IndexData getIndexData() {
    return this;
  }

  public DirectIndex openIndex(DataSet ds, boolean force) {
    StorageDataSet sds = ds.getStorageDataSet();
    SortDescriptor sort = ds.getSort();
    RowFilterListener filter = ds.getRowFilterListener();
    DirectIndex index = findIndex(sort, sds.getLocale(), filter, 0, 0);
    if (index == null && (force || (sort == null && filter == null))) {
      index = createIndex(sds, sort, filter, null, null, 0, 0);
      if (index != null && index.isMaintained())
        addIndex(index, 0);
    }
    return index;
  }

  /**
   * A maintained index with the same sort and filter, or null.
   */
  public DirectIndex findIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int mode) {
    switch (indexType) {
      case 1:
        return deleteIndex;
      case 2:
        return updateIndex;
      case 4:
        return insertIndex;
    }
    for (int i = 0; i < indexesLength; i++) {
      if (sameSort(indexes[i].getSort(), sort) && indexes[i].hasRowFilterListener(filter))
        return indexes[i];
    }
    return null;
  }

  static final boolean sameSort(SortDescriptor a, SortDescriptor b) {
    if (a == null || b == null)
      return a == b;
    String[] ka = a.getKeys();
    String[] kb = b.getKeys();
    if (ka.length != kb.length || a.getOptions() != b.getOptions())
      return false;
    for (int i = 0; i < ka.length; i++) {
      if (!ka[i].equalsIgnoreCase(kb[i]) || a.isDescending(i) != b.isDescending(i))
        return false;
    }
    return a.isDescending() == b.isDescending();
  }

  /**
   * Type 1, 2 and 4 set the delete, update and insert index; any other adds a maintained index.
   */
  public void addIndex(DirectIndex index, int indexType) {
    switch (indexType) {
      case 1:
        deleteIndex = index;
        return;
      case 2:
        updateIndex = index;
        return;
      case 4:
        insertIndex = index;
        return;
    }
    for (int i = 0; i < indexesLength; i++) {
      if (indexes[i] == index)
        return;
    }
    if (indexesLength == indexes.length) {
      DirectIndex[] grown = new DirectIndex[indexesLength * 2];
      System.arraycopy(indexes, 0, grown, 0, indexesLength);
      indexes = grown;
      indexMarked = new boolean[grown.length];
    }
    indexes[indexesLength++] = index;
  }

  public DirectIndex[] getIndices() {
    DirectIndex[] list = new DirectIndex[indexesLength];
    System.arraycopy(indexes, 0, list, 0, indexesLength);
    return list;
  }

  public boolean indexExists(SortDescriptor sort, RowFilterListener filter) {
    return findIndex(sort, null, filter, 0, 0) != null;
  }

  private final void removeIndex(int i) {
    DirectIndex index = indexes[i];
    System.arraycopy(indexes, i + 1, indexes, i, indexesLength - i - 1);
    indexes[--indexesLength] = null;
    index.dropIndex();
    index.close();
  }

  public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int indexType, int mode) {
    for (int i = 0; i < indexesLength; i++) {
      if (sameSort(indexes[i].getSort(), sort) && indexes[i].hasRowFilterListener(filter)) {
        removeIndex(i);
        return true;
      }
    }
    return false;
  }

  public void dropIndex(DataSet ds) {
    dropIndex(ds.getSort(), null, ds.getRowFilterListener(), 0, 0);
  }

  public void dropAllIndexes() {
    while (indexesLength > 0)
      removeIndex(indexesLength - 1);
  }

  /**
   * Closes every index, the delete, update and insert ones too, and forgets them.
   */
  public void closeIndexes() {
    for (int i = 0; i < indexesLength; i++) {
      indexes[i].close();
      indexes[i] = null;
    }
    indexesLength = 0;
    if (insertIndex != null)
      insertIndex.close();
    if (updateIndex != null)
      updateIndex.close();
    if (deleteIndex != null)
      deleteIndex.close();
    insertIndex = updateIndex = deleteIndex = null;
  }

  /**
   * Marks the indexes whose keys values change and counts them in indexUpdateCount.
   */
  public void markIndexesForUpdate(RowVariant[] values) {
    indexUpdateCount = 0;
    for (int i = 0; i < indexesLength; i++) {
      indexMarked[i] = indexes[i].markForUpdate(values);
      if (indexMarked[i])
        indexUpdateCount++;
    }
  }

  /**
   * Moves row within each index that markIndexesForUpdate marked.
   */
  public void indexUpdate(long row) {
    for (int i = 0; i < indexesLength; i++) {
      if (indexMarked[i]) {
        indexMarked[i] = false;
        indexes[i].updateStore(row);
      }
    }
    indexUpdateCount = 0;
  }

  public void indexDelete(long row) {
    for (int i = 0; i < indexesLength; i++)
      indexes[i].deleteStore(row);
  }

  /**
   * Decides for a row about to be updated, from its status, whether its original values are kept:
   * only a resolvable row that was not inserted keeps them. Returns the status to write.
   */
  public int saveRow(int status) {
    saveOriginal = resolvable && (status & 4) == 0;
    return status;
  }

  public void updateRow(long row, Variant[] values, RowVariant[] rowVariants, Column[] columns, int length) {
    markIndexesForUpdate(rowVariants);
    updateStoreRow(row, rowVariants, columns, length);
  }

  public void deleteRow(long row) {
    for (int i = 0; i < indexesLength; i++)
      indexes[i].prepareDelete();
    deleteStoreRow(row);
    indexDelete(row);
  }

  public void emptyRow(long row) {
    emptyStoreRow(row);
  }

  /**
   * Ends resolving: the tracked rows lose their pending status, and with pending false the
   * updated and deleted ones get their original values back.
   */
  public void resetPendingStatus(boolean pending) {
    if (insertIndex != null)
      insertIndex.resetPending(pending);
    if (updateIndex != null)
      updateIndex.resetPending(pending);
    if (deleteIndex != null)
      deleteIndex.resetPendingDeletes(pending);
  }

  public void resetPendingStatus(long row, boolean pending) {
    if (insertIndex != null && insertIndex.resetPending(row, pending))
      return;
    if (updateIndex != null && updateIndex.resetPending(row, pending))
      return;
    if (deleteIndex != null)
      deleteIndex.resetPendingDelete(row, pending);
  }
}
