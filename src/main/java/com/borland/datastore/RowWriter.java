package com.borland.datastore;

/**
 * Takes the encoded bytes of a row, as DataStoreRowCursor.writeTo hands them over.
 */
interface RowWriter {
  void write(byte[] row, int length);
}
