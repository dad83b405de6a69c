/*
 * Fixed-width codec for int values stored in four bytes by DbxFieldPacker. Every size query
 * answers 4, and the header peek always returns tag 144 without reading the buffer. Each read
 * calls expandPrefix first so the four bytes are available at the row's source and index before
 * unpacking.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class IntKeyElement extends ColumnCodec {
  final boolean isVariableTail() {
    return true;
  }

  /**
   * No header is stored: the tag is fixed at 144, the value starts at start, and valueEnd is set
   * to the width of 4.
   */
  final void readHeaderAt(byte[] buffer, int start, int length) {
    this.tag = 144;
    this.valueStart = start;
    this.valueEnd = 4;
  }

  int peekHeader(byte[] buffer, int offset) {
    return 144;
  }

  int sizeOf(byte[] buffer, int offset) {
    return 4;
  }

  int encodeFrom(byte[] buffer, int offset, Variant value) {
    DbxFieldPacker.packInt(buffer, offset, value.getInt());
    return 4;
  }

  int headerLength() {
    return 4;
  }

  int readInt(int position) {
    this.row.expandPrefix(position, 4);
    return DbxFieldPacker.unpackInt(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index);
  }

  int encodeInt(byte[] buffer, int offset, int value) {
    DbxFieldPacker.packInt(buffer, offset, value);
    return 4;
  }

  int decodeInto(int position, Variant value) {
    this.row.expandPrefix(position, 4);
    value.setInt(DbxFieldPacker.unpackInt(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index));
    return 4;
  }
}
