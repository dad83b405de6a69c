/*
 * Codec for short columns, also used for byte columns, stored in DbxFieldPacker's ASCII short
 * form, where the low five bits of the header byte count the bytes after it. Encoding picks the
 * packing mode from flag bit 1 and adds encodeRun when bit 2 is also set. transcode repacks an
 * already encoded value, and decodeInto unpacks it into a short or a byte.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class ShortElement extends ColumnCodec {
  /**
   * A byteFlag of 1 makes this a byte column: decoding sets a byte.
   */
  private int byteFlag;

  int encodeFrom(byte[] buffer, int offset, Variant value) {
    if(value.isNull()) {
      return this.encodeNull(buffer, offset, value);
    } else if((this.flags & 1) != 0) {
      int written = DbxFieldPacker.packAsciiShort(buffer, offset, value.getShort(), false);
      return (this.flags & 2) != 0?this.encodeRun(buffer, offset, written):written;
    } else {
      return DbxFieldPacker.packAsciiShort(buffer, offset, value.getShort(), true);
    }
  }

  int sizeOf(byte[] buffer, int offset) {
    // For example, a header byte whose low five bits equal 2 gives a size of 3: the header plus
    // two bytes.
    return (buffer[offset] & 31) + 1;
  }

  int headerLength() {
    // the longest value: its header and two bytes
    return 3;
  }

  int transcode(ColumnCodec source, byte[] input, int inputOffset, boolean keyOrder, byte[] output, int outputOffset) {
    byte header = input[inputOffset];
    int written;
    // A header with its top bit set is copied alone as a one-byte entry, with no value bytes to
    // repack.
    if((header & 128) == 128) {
      output[outputOffset] = header;
      written = 1;
    } else {
      written = DbxFieldPacker.packAsciiShort(output, outputOffset, DbxFieldPacker.unpackAsciiShort(input, inputOffset), false);
    }

    return (this.flags & 2) != 0?this.encodeRun(output, outputOffset, written):written;
  }

  ShortElement(int byteFlag) {
    this.byteFlag = byteFlag;
  }

  int decodeInto(int position, Variant value) {
    if(this.readHeader(position, value)) {
      this.row.expandPrefix(position, this.dataLength + 1);
      short number = DbxFieldPacker.unpackAsciiShort(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index);
      // With byteFlag 1, the unpacked short is narrowed to a byte, so only its low eight bits are
      // kept.
      if(this.byteFlag == 1) {
        value.setByte((byte)number);
      } else {
        value.setShort(number);
      }
    }

    return this.dataLength + 1;
  }
}
