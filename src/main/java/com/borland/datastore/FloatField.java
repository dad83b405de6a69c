/*
 * Float column codec for row and index byte buffers, built on DbxFieldPacker. transcode repacks a
 * 4-byte real from another buffer into index form. encodeFrom writes nulls through encodeNull,
 * otherwise packs the float with flag bit 1 as the packing switch. Bit 2 applies encodeRun, but in
 * encodeFrom only when bit 1 is also set.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class FloatField extends IntColumnCodec {
  int transcode(ColumnCodec column, byte[] old, int oldOffset, boolean endian,
                byte[] dest, int offset) {
    int len = DbxFieldPacker.repackRealForIndex(old, oldOffset, dest, offset,
                                                4);
    if ( (flags & 2) != 0) {
      return encodeRun(dest, offset, len);
    } else {
      return len;
    }
  }

  int decodeInto(int pos, Variant v) {
    // The return value of dataLength + 1 is the consumed length even when readHeader reports no
    // value to unpack.
    if (readHeader(pos, v)) {
      row.expandPrefix(pos, dataLength + 1);
      v.setFloat(DbxFieldPacker.unpackFloat(row.source, row.index));
    }
    return dataLength + 1;
  }

  int encodeFrom(byte[] dest, int offset, Variant v) {
    if (v.isNull()) {
      return encodeNull(dest, offset, v);
    }

    int ret;
    if ( (flags & 1) != 0) {
      ret = DbxFieldPacker.packFloat(dest, offset, v.getFloat(), true);
      if ( (flags & 2) != 0) {
        ret = encodeRun(dest, offset, ret);
      }
    } else {
      ret = DbxFieldPacker.packFloat(dest, offset, v.getFloat(), false);
    }
    return ret;

  }
}
