package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

class IndexedRowStore extends AbstractStore {
  Column[] columns;
  int columnCount;
  private IndexedRowStoreIndex index;

  void detach() {
    // The index is closed and cleared before the store detaches, so createIndex builds a new one
    // afterwards.
    if (index != null) {
      index.close();
      index = null;
    }
    super.detach();
  }

  public void updateProperties(StorageDataSet dataSet) {}

  public boolean openPersistentIndexes() {
    return false;
  }

  /**
   * Reads the row at rowNumber into the cursor's variants
   */
  final RowVariant[] fetchRow(long rowNumber) {
    // Row numbers pass through an int, so they must fit in an int.
    store.moveTo( (long) (int) rowNumber);
    cursor.getRow( ( (Cursor) cursor).variants);
    // The cursor's shared variants are returned, and the next fetch overwrites them.
    return ( (Cursor) cursor).variants;
  }

  final void positionAt(long rowNumber) {
    store.moveTo( (int) rowNumber);
  }

  public final void restoreStoreRow(long rowNumber) {}

  public void updateStoreRow(long rowNumber, RowVariant[] rowv, Column[] changed, int what) {
    // An update deletes the current row and reinserts it, so rowNumber is not used. Only the first
    // columnCount values are written here; insertRow then writes all of rowv.
    cursor.packValues(rowv, 0, columnCount);
    store.removeRow();
    insertRow(null, rowv, 2); // just write out a record
  }

  public void emptyStoreRow(long rowNumber) {}

  /**
   *  Always deletes the requested rowNumber
   */
  public void deleteStoreRow(long rowNumber) {
    store.removeRowAt(rowNumber);
  }

  /**
   *  Copies the row values into the cursor and inserts the cursor into
   *  the store.
   * @param rowData not used
   * @param what not used
   * @return -1 if the row was inserted
   */
  public long insertRow(ReadRow rowData, RowVariant[] rowv, int what) {
    cursor.packValues(rowv, 0, rowv.length);
    // A rejected insert raises the key bound error. 0 is returned only if that call returns.
    if (store.insertRow(cursor, false)) {
      return -1L;
    }
    DataStoreException.raiseKeyboundError();
    return 0L;
  }

  /**
   *  Returns the single IndexedRowStoreIndex of this store, creating it on first use.
   * @param cacheSize passed to the IndexedRowStoreIndex
   * @param verify passed to the IndexedRowStoreIndex
   * @return IndexedRowStoreIndex
   */
  public DirectIndex createIndex(StorageDataSet dataSet,
                                 SortDescriptor sort, RowFilterListener filter,
                                 DataRow cursor,
                                 RowVariant[] rowv, int cacheSize, int verify) {
    // The same index is returned on every call, and later cacheSize and verify values are ignored.
    if (index == null) {
      index = new IndexedRowStoreIndex(this, cacheSize, verify);
    }
    return index;
  }

  public void openData(StorageDataSet dataSet, boolean utilityTable) {}

  IndexedRowStore(StoreOwner owner, Object connection, Column[] columnTable, int columnCount, String freeStoreName, StoreRowState freeStoreInfo) {
    super(owner, freeStoreName, connection);
    this.columnCount = columnCount;
    columns = columnTable;

    attach2(freeStoreInfo);
    initCursor(columns);
  }
}
