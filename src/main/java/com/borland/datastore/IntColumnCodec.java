/*
 * Encodes and decodes int column values as packed ASCII fields, where the low five bits of the
 * header byte give the value length and a set high bit marks a null. encodeFrom and transcode
 * write a field, and decodeInto and decodeLong read one back through the bound row. Flag bit 2
 * passes each non-null write through the base class's encodeRun.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

/*
 * A column codec for storing ascii integer values.
 */
class IntColumnCodec extends ColumnCodec
{
  long decodeLong(int ofs)
  {
    int len = row.byteAt(ofs) & 0x1F;
    row.expandPrefix(ofs, len + 1);
    return DbxFieldPacker.unpackAsciiInt(row.source, row.index);
  }

  int decodeInto(int ofs, Variant v) {
    if (readHeader(ofs, v)) {
      row.expandPrefix(ofs, this.dataLength + 1);
      v.setInt(DbxFieldPacker.unpackAsciiInt(row.source, row.index));
    }
    // A null header leaves dataLength at 0, so the field always uses dataLength + 1 bytes; for
    // example, header 0x23 gives 3 + 1 = 4.
    return this.dataLength + 1;
  }

  int transcode(ColumnCodec srcCodec, byte[] varData, int valOfs,
                boolean allowTextOrDate, byte[] pageData, int ofs)
  {
    int value0 = varData[valOfs];
    int encLen;
    if ( (value0 & 0x80) == 0x80) {
      pageData[ofs] = (byte) value0;
      encLen = 1;
    }
    else
      encLen = DbxFieldPacker.packAsciiInt(pageData, ofs,
                          DbxFieldPacker.unpackAsciiInt(varData, valOfs), false);

    if ( (flags & 2) != 0)
      encLen = encodeRun(pageData, ofs, encLen);
    return encLen;
  }

  int encodeFrom(byte[] pageData, int ofs, Variant v)
  {
    if (v.isNull()) {
      return encodeNull(pageData, ofs, v);
    }
    else if ( (flags & 1) != 0) {
      int encLen = DbxFieldPacker.packAsciiInt(pageData, ofs, v.getInt(), false);
      if ( (flags & 2) != 0)
        encLen = encodeRun(pageData, ofs, encLen);
      return encLen;
    }
    else {
      return DbxFieldPacker.packAsciiInt(pageData, ofs, v.getInt(), true);

    }
  }

  int sizeOf(byte[] dataPage, int ofs)
  {
    return (dataPage[ofs] & 0x1F) + 1;
  }

  int headerLength()
  {
    return 5;
  }

}
