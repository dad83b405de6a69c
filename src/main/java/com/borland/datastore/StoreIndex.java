/*
 * Base index over a StoreRowState, taken from the owning AbstractStore at construction together
 * with its key and row cursors. The maintenance hooks addStore, deleteStore, loadStore,
 * updateStore and delete do nothing here, and isMaintained reports false. A search starts with
 * loadSearchValues, which records the search columns and pairs each column ordinal with its
 * RowVariant, sorted by ordinal. close closes the stream and sets store to null, so later calls
 * that use store fail.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataIndex;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

abstract class StoreIndex extends DataIndex {
  DataStoreRowCursor lowerBound;
  DataStoreRowCursor upperBound;
  DataStoreConnection connection;
  StoreRowState store;
  String keyName;
  RowVariant[] searchRows;
  int[] order;
  SortDescriptor descriptor;
  RowFilterListener rowFilterListener;
  Column[] locateColumns;        // the columns of the last search
  int locateColumnCount;
  int locatePartialIndex = -1;   // the column searched by a partial value, -1 for none
  boolean locateCaseInsensitive;

  public SortDescriptor getSort() {
    return descriptor;
  }

  public RowFilterListener getRowFilterListener() {
    return rowFilterListener;
  }

  public void note(int event) {
    this.store.release(event);
  }

  /**
   * Insertion sort on order that moves searchRows in step, so each variant stays with its ordinal;
   * for example, ordinals {5, 2, 7} become {2, 5, 7}, and their variants are reordered the same
   * way.
   */
  final void sortSearchValues() {
    for(int i = 1; i < this.order.length; ++i) {
      for(int j = i; j > 0 && this.order[j] < this.order[j - 1]; --j) {
        int ordinal = this.order[j];
        this.order[j] = this.order[j - 1];
        this.order[j - 1] = ordinal;
        RowVariant variant = this.searchRows[j];
        this.searchRows[j] = this.searchRows[j - 1];
        this.searchRows[j - 1] = variant;
      }
    }

  }

  final void storeSearchValues(Column[] columns, RowVariant[] variants) {
    // The two arrays are reused while the column count stays the same and are reallocated only
    // when it changes.
    if(this.order == null || this.order.length != columns.length) {
      this.order = new int[columns.length];
      this.searchRows = new RowVariant[columns.length];
    }

    for(int i = 0; i < columns.length; ++i) {
      this.order[i] = columns[i].getOrdinal();
      // variants is indexed by column ordinal, so it must be longer than the highest ordinal
      // searched.
      this.searchRows[i] = variants[this.order[i]];
    }

  }

  public void loadSearchValues(Column[] columns, RowVariant[] variants) {
    this.locateColumns = columns;
    this.locateColumnCount = columns.length;
    this.storeSearchValues(columns, variants);
    this.sortSearchValues();
  }

  public boolean addStore(long row) {
    return false;
  }

  public void deleteStore(long row) {
    ;
  }

  public boolean isMaintained() {
    return false;
  }

  /**
   * Zero-based index of the last row, which is -1 when the store has no rows.
   */
  public final long lastRow() {
    return (long)(this.store.getTotalRows() - 1);
  }

  /**
   * Returns the given row through an int cast; the two-argument form ignores limit and returns the
   * same value.
   */
  public long findClosest(long row) {
    return (long)((int)row);
  }

  public long findClosest(long row, long limit) {
    return this.findClosest(row);
  }

  public void close() {
    this.store.closeStream();
    this.store = null;
  }

  public void loadStore(long row) {
    ;
  }

  public void updateStore(long row) {
    ;
  }

  StoreIndex(AbstractStore owner, int kind, int flags) {
    super(owner, kind, flags);
    this.store = owner.store;
    this.upperBound = this.store.getKeyCursor();
    this.lowerBound = this.store.getRowCursor();
  }

  public void delete(long row) {
    ;
  }

  int compareKey(PrefixPage page) {
    return -1;
  }
}
