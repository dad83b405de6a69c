package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

/**
 * The index of a read-only store: its rows in the order the store holds them, so a position is
 * also the internal row. Searches compare the search values column by column.
 */
class ReadOnlyIndex extends StoreIndex {
  private final ReadOnlyStore source;

  public long getInternalRow(long position) {
    internalRow = position;
    return position;
  }

  /**
   * The first row from position on whose searched columns equal the search values, -1 if none.
   */
  public long locate(long position, int options) {
    long last = lastRow();
    for (long row = position < 0 ? 0 : position; row <= last; row++) {
      RowVariant[] values = source.fetchRow(row);
      boolean match = true;
      for (int i = 0; match && order != null && i < order.length; i++) {
        match = values[order[i]].compareTo(searchRows[i]) == 0;
      }
      if (match) {
        internalRow = row;
        return row;
      }
    }
    return -1L;
  }

  ReadOnlyIndex(ReadOnlyStore source) {
    super(source, 0, 0);
    this.source = source;
  }
}
