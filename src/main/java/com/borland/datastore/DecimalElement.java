/*
 * Encodes and decodes BigDecimal column values in a packed form through PackerExt. The constructor
 * clamps the three sizing fields. encodeFrom rescales each value to fixedScale before packing it,
 * transcode repacks an already encoded value under this element's sizing, and decodeInto unpacks
 * the value from the row buffer. Flag bit 1 selects the packing mode handed to PackerExt, and when
 * it is set, flag bit 2 also passes the result through encodeRun.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

class DecimalElement extends ColumnCodec {
  int scale;
  int fixedScale;
  int precision;

  /**
   * PackerExt signals a value it cannot fit by returning a negative byte count; this raises that
   * error with scale as its argument.
   */
  private final void throwOverflow() {
    DataStoreException.raiseIntValueError(this.scale);
  }

  int encodeFrom(byte[] buffer, int offset, Variant value) {
    if(value.isNull()) {
      return this.encodeNull(buffer, offset, value);
    } else {
      BigDecimal decimal = value.getBigDecimal();
      if(decimal.scale() != this.fixedScale) {
        // Rounding mode 1 is BigDecimal.ROUND_DOWN, so extra fraction digits are cut toward zero;
        // for example, 1.239 at fixedScale 2 becomes 1.23.
        decimal = decimal.setScale(this.fixedScale, 1);
      }

      int written;
      if((this.flags & 1) != 0) {
        written = PackerExt.packBigDecimal(buffer, offset, decimal, this.precision, this.scale, this.fixedScale, false);
        if(written < 0) {
          this.throwOverflow();
        }

        return (this.flags & 2) != 0?this.encodeRun(buffer, offset, written):written;
      } else {
        written = PackerExt.packBigDecimal(buffer, offset, decimal, this.precision, this.scale, this.fixedScale, true);
        if(written < 0) {
          this.throwOverflow();
        }

        return written;
      }
    }
  }

  int transcode(ColumnCodec source, byte[] input, int inputOffset, boolean keyOrder, byte[] output, int outputOffset) {
    byte header = input[inputOffset];
    int written;
    // A header with its top bit set is copied on its own as a one-byte entry; any other entry is
    // unpacked and repacked.
    if((header & 128) == 128) {
      output[outputOffset] = header;
      written = 1;
    } else {
      written = PackerExt.packBigDecimal(output, outputOffset, PackerExt.unpackBigDecimal(input, inputOffset), this.precision, this.scale, this.fixedScale, false);
      if(written < 0) {
        this.throwOverflow();
      }
    }

    return (this.flags & 2) != 0?this.encodeRun(output, outputOffset, written):written;
  }

  int decodeInto(int position, Variant value) {
    if(this.readHeader(position, value)) {
      // Makes the header byte and the dataLength value bytes readable at the row's source and
      // index before unpacking from there.
      this.row.expandPrefix(position, this.dataLength + 1);
      value.setBigDecimal(PackerExt.unpackBigDecimal(((ColumnDescriptor)this.row).source, ((ColumnDescriptor)this.row).index));
    }

    return this.dataLength + 1;
  }

  int headerLength() {
    return this.precision;
  }

  DecimalElement(int scale, int fixedScale, int precision) {
    // scale is capped at 72, and a negative scale also becomes 72.
    if(scale < 0 || scale > 72) {
      scale = 72;
    }

    // byte length needed for the digit count, plus header bytes
    int digits = scale * 100 / 241;
    // A caller precision from 3 up to digits + 2 is kept, and scale is recomputed from it;
    // otherwise precision becomes digits + 3. For example, scale 72 gives digits 7200 / 241 = 29
    // and precision 32, while scale 72 with precision 10 keeps 10 and sets scale to 8 * 24 / 10 =
    // 19.
    if(precision >= 3 && precision < digits + 1 + 2) {
      scale = (precision - 2) * 24 / 10;
    } else {
      precision = digits + 1 + 2;
    }

    // A negative fixedScale defaults to 2, and fixedScale is capped at 127.
    if(fixedScale < 0) {
      fixedScale = 2;
    } else if(fixedScale > 127) {
      fixedScale = 127;
    }

    this.scale = scale;
    this.fixedScale = fixedScale;
    this.precision = precision;
  }
}
