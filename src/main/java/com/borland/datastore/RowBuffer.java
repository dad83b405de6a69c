package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

class RowBuffer {
  PendingWrite fileInfo;
  int trailerOffset;
  int version;
  int dataLength;
  int flagBits;
  int sequence;
  boolean dirty;
  boolean loaded;
  boolean pinned;
  boolean deleted;
  boolean locked;
  /** Set while a write must reach every index, even one whose key did not change. */
  boolean forceIndexUpdate;
  byte[] data;
  RowVariant[] variants;
  PersistentStoreDataSet index;
  short columnCount;
  short rowState;

  public RowBuffer(DataStoreRowCursor row, int variantCount, PersistentStoreDataSet index) {
    // Registers itself as the cursor's row buffer before allocating. data is sized to the cursor's
    // current buffer length.
    row.rowBuffer = this;
    data = new byte[row.bytes.length];

    this.index = index;
  }
}
