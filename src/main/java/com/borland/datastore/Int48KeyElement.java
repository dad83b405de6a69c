/*
 * Fixed-width codec for long values stored in six bytes by Packer's six-byte routines. Every size
 * query answers 6, and the header peek always returns tag 144 without reading the buffer. Each
 * read calls expandPrefix first so the six bytes are available at the row's source and index
 * before unpacking.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class Int48KeyElement extends ColumnCodec {
  final boolean isVariableTail() {
    return true;
  }

  /**
   * There is no stored header: the tag is fixed at 144, the value starts at start, and valueEnd is
   * set to the width of 6.
   */
  final void readHeaderAt(byte[] buffer, int start, int length) {
    this.tag = 144;
    this.valueStart = start;
    this.valueEnd = 6;
  }

  int peekHeader(byte[] buffer, int offset) {
    return 144;
  }

  int sizeOf(byte[] buffer, int offset) {
    return 6;
  }

  int encodeFrom(byte[] buffer, int offset, Variant value) {
    Packer.packSixByteLong(buffer, offset, value.getLong());
    return 6;
  }

  int headerLength() {
    return 6;
  }

  long decodeLong(int position) {
    this.row.expandPrefix(position, 6);
    return Packer.unpackSixByteLong(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index);
  }

  int encodeLong(byte[] buffer, int offset, long value) {
    Packer.packSixByteLong(buffer, offset, value);
    return 6;
  }

  int decodeInto(int position, Variant value) {
    this.row.expandPrefix(position, 6);
    value.setLong(Packer.unpackSixByteLong(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index));
    return 6;
  }
}
