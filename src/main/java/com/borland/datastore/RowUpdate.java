package com.borland.datastore;

/**
 * A change to one row of a stream, applied by StoreRowState.applyUpdate.
 */
class RowUpdate {
  long row;

  RowUpdate(long row) {
    this.row = row;
  }
}
