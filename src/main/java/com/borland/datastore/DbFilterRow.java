/*
 * Filters rows of a StorageDataSet using values read from the DataStoreRowCursor in source, which
 * has to be set before any filtering.
 */
package com.borland.datastore;

import com.borland.dx.dataset.FilterRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

class DbFilterRow
    extends FilterRow {

  DataStoreRowCursor source;

  protected final void getFilterValue(int col, Variant v) {
    source.setColumnVariant(col, v);
  }

  protected DbFilterRow(StorageDataSet dataSet) {
    super(dataSet);
  }
}
