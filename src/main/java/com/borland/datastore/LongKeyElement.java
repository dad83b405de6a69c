/*
 * Fixed-width codec for long values stored in eight bytes by Packer. Every size query answers 8,
 * and the header peek is always tag 144. decodeInto calls expandPrefix so all eight bytes are
 * readable before unpacking.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongKeyElement extends ColumnCodec {
  final boolean isVariableTail() {
    return true;
  }

  final void readHeaderAt(byte[] buffer, int start, int length) {
    this.tag = 144;
    this.valueStart = start;
    this.valueEnd = 8;
  }

  int peekHeader(byte[] buffer, int offset) {
    return 144;
  }

  int sizeOf(byte[] buffer, int offset) {
    return 8;
  }

  int encodeFrom(byte[] buffer, int offset, Variant value) {
    Packer.packLong(buffer, offset, value.getLong());
    return 8;
  }

  int headerLength() {
    return 8;
  }

  int decodeInto(int position, Variant value) {
    this.row.expandPrefix(position, 8);
    value.setLong(Packer.unpackLong(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index));
    return 8;
  }
}
