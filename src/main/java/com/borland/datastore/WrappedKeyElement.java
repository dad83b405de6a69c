/*
 * Thin codec that forwards each operation to the matching ColumnCodecBase method: length to
 * getEncodedLength2, writes to writeBlob, decoding to decodeValue and encoding to writeBlobValue.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class WrappedKeyElement extends ColumnCodecBase {
  int getEncodedLength() {
    return this.getEncodedLength2();
  }

  void write(byte[] buffer, int offset, int length) {
    this.writeBlob(buffer, offset, length);
  }

  int decodeInto(int position, Variant value) {
    return this.decodeValue(position, value);
  }

  int encodeFrom(byte[] buffer, int offset, Variant value) {
    return this.writeBlobValue(buffer, offset, value);
  }

  WrappedKeyElement(int size) {
    super(size);
  }
}
