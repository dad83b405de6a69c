/*
 * Reads and writes a two-byte short column through Packer, and reports a fixed width of 2 for both
 * the value and its header.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Decoder for fixed size shorts
 */
class ShortFieldCodec
    extends ColumnCodec {
  int decodeInto(int offset, Variant destination) {

    row.expandPrefix(offset, 2);
    destination.setShort(
        Packer.unpackShort(row.source, row.index));
    return 2;
  }

  int sizeOf(byte source[], int pos) {
    return 2;
  }

  int encodeFrom(byte destination[], int pos, Variant source) {
    Packer.packShort(destination, pos, source.getShort());
    return 2;
  }

  int headerLength() {
    return 2;
  }

  final boolean isVariableTail() {
    return true;
  }

  int peekHeader(byte source[], int pos) {
    return 144;
  }

  final void readHeaderAt(byte source[], int index, int offset) {

    // The header is taken as fixed rather than read from the bytes: the tag is always 144,
    // valueStart is the given index, and valueEnd is the width 2.
    this.tag = 144;
    this.valueStart = index;
    this.valueEnd = 2;
  }
}
