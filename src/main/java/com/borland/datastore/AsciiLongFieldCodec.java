/*
 * Reads and writes a long column that is stored as ASCII text, and hands the packing and unpacking
 * to DbxFieldPacker.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

/**
 * Codec for long values stored as ASCII.
 */
class AsciiLongFieldCodec
    extends ColumnCodec {

  /**
   * The stored length is the low five bits of the first byte plus 2, so a first byte of 0x05 gives
   * 7 bytes.
   */
  int sizeOf(byte source[], int pos) {
    return (source[pos] & 0x1F) + 2;
  }

  long decodeLong(int pos) {

    // Only variable-width pages, where fixedSlotSize is 0, are decoded. Otherwise 0 is returned
    // and the row is not read.
    if (RecordPage.fixedSlotSize == 0) {
      row.expandPrefix(pos, 0);
      return DbxFieldPacker.unpackAsciiLong(row.source, row.index);
    }
    return 0;
  }

  int decodeInto(int pos, Variant destination) {

    destination.setLong(decodeLong(pos));
    return 0;
  }

  int headerLength() {
    return 10;
  }

  int encodeFrom(byte destination[], int pos, Variant source) {
    return DbxFieldPacker.packAsciiLong(destination, pos, source.getLong(), true);
  }
}
