/*
 * Codec for time values stored as an ASCII-packed long. DateTimeUtil converts the Variant to a
 * long using encodedLength and converts it back when decoding. Flag bit 1 selects the packing
 * mode, with encodeRun added when bit 2 is also set, and nulls go through encodeNull.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class TimeElement extends AsciiLongField {
  int encodeFrom(byte[] buffer, int offset, Variant value) {
    if(value.isNull()) {
      return this.encodeNull(buffer, offset, value);
    } else {
      long time = DateTimeUtil.getTimeAsLong(value, this.encodedLength);
      if((this.flags & 1) != 0) {
        int written = DbxFieldPacker.packAsciiLong(buffer, offset, time, false);
        return (this.flags & 2) != 0?this.encodeRun(buffer, offset, written):written;
      } else {
        return DbxFieldPacker.packAsciiLong(buffer, offset, time, true);
      }
    }
  }

  int decodeInto(int position, Variant value) {
    if(this.readHeader(position, value)) {
      DateTimeUtil.setAsTime(value, this.decodeLong(position), this.encodedLength, null);
    }

    return this.dataLength + 1;
  }

  TimeElement(int encodedLength) {
    this.encodedLength = encodedLength;
  }
}
