/*
 * Codec for timestamps stored as one outer header byte, then the milliseconds as an ASCII-packed
 * long with its own header, then optionally four bytes of nanoseconds. The low five bits of the
 * outer header hold the length after it. decodeInto and transcode compare that length with the
 * inner header's length to tell whether nanoseconds follow.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

import java.sql.Timestamp;

class TimestampElement extends AsciiLongField {
  int encodeFrom(byte[] buffer, int offset, Variant value) {
    if(value.isNull()) {
      return this.encodeNull(buffer, offset, value);
    } else {
      int start = offset;
      // One byte is reserved for the outer header, which is filled in once the total length is
      // known.
      ++offset;
      Timestamp timestamp = value.getTimestamp();
      long millis = DateTimeUtil.getTimestampAsLong(timestamp, this.encodedLength, null);
      int nanos = timestamp.getNanos();
      offset += DbxFieldPacker.packAsciiLong(buffer, offset, millis, (this.flags & 1) == 0);
      // Nanoseconds are left out when they are zero, unless flag bit 1 is set, in which case they
      // are always written.
      if(nanos != 0 || (this.flags & 1) != 0) {
        DbxFieldPacker.packInt(buffer, offset, nanos);
        offset += 4;
      }

      // header byte carries the length of everything written after it
      buffer[start] = (byte)(32 | buffer[start + 1] & 64 | offset - start - 1);
      // The run encoding applies only when flag bits 1 and 2 are both set.
      return (this.flags & 3) == 3?this.encodeRun(buffer, start, offset - start):offset - start;
    }
  }

  int transcode(ColumnCodec source, byte[] input, int inputOffset, boolean keyOrder, byte[] output, int outputOffset) {
    byte header = input[inputOffset];
    int start = outputOffset;
    int written;
    if((header & 128) == 128) {
      output[outputOffset] = header;
      written = 1;
    } else {
      int totalLength = input[inputOffset] & 31;
      output[outputOffset] = header;
      ++outputOffset;
      ++inputOffset;
      int secondsLength = input[inputOffset] & 31;
      // For example, an outer length of 12 with a seconds length of 7 leaves 12 - 7 - 1 = 4, so
      // nanoseconds follow; an outer length of exactly secondsLength + 1 means there are none.
      int nanosLength = totalLength - secondsLength - 1;
      int position = outputOffset + DbxFieldPacker.packAsciiLong(output, outputOffset, DbxFieldPacker.unpackAsciiLong(input, inputOffset), false);
      int nanosAt = inputOffset + (secondsLength + 1);
      int nanos = 0;
      if(nanosLength == 4) {
        nanos = DbxFieldPacker.unpackInt(input, nanosAt);
      }

      // the transcoded form always stores the nanoseconds
      DbxFieldPacker.packInt(output, position, nanos);
      position += 4;
      output[start] = (byte)(32 | output[start + 1] & 64 | position - start - 1);
      written = position - start;
    }

    return (this.flags & 2) != 0?this.encodeRun(output, start, written):written;
  }

  int decodeInto(int position, Variant value) {
    if(this.readHeader(position, value)) {
      int totalLength = this.dataLength;
      ++position;
      // Reads the header again at the inner position, so dataLength now holds the length of the
      // seconds field.
      this.readHeader(position, value);
      int secondsLength = this.dataLength;
      long millis = this.decodeLong(position);
      int nanosAt = position + (this.dataLength + 1);
      int nanosLength = totalLength - secondsLength - 1;
      int nanos = 0;
      if(nanosLength == 4) {
        this.row.expandPrefix(nanosAt, nanosLength);
        nanos = DbxFieldPacker.unpackInt(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index);
      }

      DateTimeUtil.setAsTimestamp(value, millis, nanos, this.encodedLength, null);
      // Consumes the outer header plus everything it counts; when readHeader reports no value,
      // only the one header byte is consumed.
      return totalLength + 1;
    } else {
      return 1;
    }
  }

  int headerLength() {
    return 15;
  }

  TimestampElement(int encodedLength) {
    this.encodedLength = encodedLength;
  }
}
