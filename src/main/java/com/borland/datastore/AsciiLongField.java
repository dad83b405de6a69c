/*
 * Decodes and encodes a long column value in DbxFieldPacker's packed ASCII form. Decoding expands
 * the row prefix, then unpacks from the row's source at its index. Encoding packs the Variant's
 * long, and transcode copies an encoded value between buffers.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class AsciiLongField extends ColumnCodec {
  int encodedLength;

  int decodeInto(int position, Variant value) {
    if (readHeader(position, value))
      value.setLong(decodeLong(position));
    return dataLength + 1;
  }

  long decodeLong(int position) {
    row.expandPrefix(position, dataLength + 1);
    return DbxFieldPacker.unpackAsciiLong(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index);
  }

  int transcode(ColumnCodec from, byte[] data, int start, boolean le, byte[] dest, int offset) {
    byte b0 = data[start];
    int length;

    // A first byte with its top bit set is copied as a one-byte value; otherwise the value is
    // unpacked and repacked into dest.
    if ((b0 & 0x80) == 128) {
      dest[offset] = (byte) b0;
      length = 1;
    }
    else {
      long value = DbxFieldPacker.unpackAsciiLong(data, start);
      length = DbxFieldPacker.packAsciiLong(dest, offset, value, false);
    }

    if ((flags & 2) != 0)
      return encodeRun(dest, offset, length);
    else
      return length;
  }

  int encodeFrom(byte[] dest, int offset, Variant value) {
    if (value.isNull())
      return encodeNull(dest, offset, value);
    if ((flags & 1) != 0) {
      dataLength = DbxFieldPacker.packAsciiLong(dest, offset, value.getLong(), false);
      if ((flags & 2) != 0)
        return encodeRun(dest, offset, dataLength);
      return dataLength;
    }
    return DbxFieldPacker.packAsciiLong(dest, offset, value.getAsLong(), true);
  }

  int sizeOf(byte[] data, int index) {
    byte header = data[index];
    // The low five bits of the header count the bytes after it, so header 0x05 gives a size of 6.
    int length = 1 + (header & 31);
    return length;
  }

  int headerLength() {
    return 9;
  }

}
