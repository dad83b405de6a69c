package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 * Provides a unified interface for row decoding. Depending on the column kind,
 * attributes and field index, or the current page format, addresses single row
 * format fields.
 */
abstract class ColumnCodec implements Cloneable {
  static final int TYPE_LONG   = 6;
  static final int TYPE_SHORT  = 2;
  static final int TYPE_BYTE   = 1;
  static final int TYPE_NULL   = 0;
  static final int TYPE_STRING = 3;
  static final int TYPE_BLOB   = 4;
  static final int TYPE_SHORT_ALT = 2;
  static final int TYPE_BYTE_ALT = 1;

  boolean modified;
  boolean isModified() {
    return modified;
  }

  void setModified(boolean changed) {
    modified = changed;
  }

  ColumnDescriptor row;
  int maxLength;
  int index = -1;
  int length;
  int mark;
  Cursor cursor;
  int dataLength;
  int valueStart;
  int valueEnd;
  int headerByte;

  {
    // Runs before any constructor; flags 4 leaves bits 1 and 2 clear, so run encoding and the
    // two-byte null form stay off until flags are set.
    kind = -99;
    flags = 4;
  }

  int tag;
  int flags;
  int kind;

  int position;
  byte[] buffer;

  boolean isVariableLength() {
    return false;
  }

  void copyValue(byte[] dst, int dstOfs, int length) {
    System.arraycopy(row.source, row.index, dst, dstOfs, length);
  }

  abstract int headerLength();

  int readLength() {
    return sizeOf(row.source, row.index);
  }

  final int encodeRun(byte[] buf, int ofs, int length) {
    // Turns the value just packed at ofs into a fixed field of headerLength() bytes: the payload
    // is inverted and moved to the end, and the gap after the header becomes 0xFF.
    int value0 = buf[ofs];
    if ( (value0 & 0x80) == 0x80) {
      // null header
      buf[ofs + 1] = (byte) ~ buf[ofs];
      buf[ofs] = 0x21;
      // A null becomes 0x21 plus the inverted null byte, which sizeOf reads as a 2-byte field.
      return 2;
    }
    // With headerLength() 5 and a 3-byte input, the two payload bytes land inverted at ofs+3 and
    // ofs+4, ofs+1 and ofs+2 become 0xFF, and the header is 0x24.
    int encLen = headerLength();
    int shift = encLen - length;
    int valLength = length - ( (0 != (value0 & 0x10)) ? 3 : 1) + 1;

    int max = ofs + length;
    // Copies from the end so the rightward move by shift never overwrites bytes still to be read.
    while (--valLength > 0) {
      max--;
      buf[max + shift] = (byte) ~buf[max];
    }
    int minOfs = max + shift;

    // Fields over 32 bytes need the three-byte long header, which stores encLen - 3.
    if (encLen > 0x20) {
      int encLen3 = encLen - 3;
      buf[ofs] = 0x10;
      // 0x40 ends up opposite to the source header, matching the inverted payload.
      if ( (value0 & 0x40) == 0)
        buf[ofs] |= 0x40;
      ofs++;
      buf[ofs] = (byte) (encLen3 >> 8);
      ofs++;
      buf[ofs] = (byte) (encLen3 & 0xFF);
    }
    else {
      buf[ofs] = (byte) (0x20 | (encLen - 1)); // no need of explicit 0x80
      if ( (value0 & 0x40) == 0)
        buf[ofs] |= 0x40;
    }
    for (int ii = ofs + 1; ii < minOfs; ++ii) {
      buf[ii] = (byte) 0xFF;
    }
    return encLen;
  }

  static final void invertBytes(byte[] buf, int ofs, int length) {
    int max = ofs + length;
    for (int ii = ofs; ii < max; ++ii) {
      buf[ii] = (byte) (buf[ii] ^ 0xFF);
    }
  }

  void setKeyed(boolean keyed) {}

  Locale getLocale() {
    return null;
  }

  boolean hasLocale() {
    return false;
  }

  final int encodeNull(byte[] pageData, int ofs, Variant value) {
    if (value.isAssignedNull())
      pageData[ofs] = (byte) 0xC0;
    else
      pageData[ofs] = (byte) 0x80;

    // With flag bits 1 and 2 both set, a null takes the same two-byte form as encodeRun produces.
    if ( (flags & 3) == 3) {
      pageData[ofs + 1] = (byte) ~pageData[ofs];
      pageData[ofs] = 0x21;
      return 2;
    }
    return 1;
  }

  /**
   * Store the specified column kind.
   */
  final void setKind(int columnKind) {
    kind = columnKind;
  }

  /**
   * Read the column value header
   *
   * @param ofs    int
   * @param v    Variant
   * @return  boolean
   */
  final boolean readHeader(int ofs, Variant v) {
    // 0xC0 means null, 0x80 means unassigned, others means normal
    headerByte = row.byteAt(ofs);
    if ( (headerByte & 0x80) != 0) {
      // 0xC0 is an assigned null, plain 0x80 an unassigned one; both leave dataLength 0.
      if ( (headerByte & 0xC0) == 0xC0)
        v.setAssignedNull();
      else
        v.setUnassignedNull();
      dataLength = 0;
      return false;
    }
    dataLength = headerByte & 0x1F;
    return true;
  }

  /**
   * Read the column value for the specified row into the temporary variant,
   * corresponding to the column's kind/type.
   *
   * @param ofs int
   * @param v   Variant
   * @return int
   */
  int decodeValue(int ofs, Variant v) {
    return 0;
  }

  /**
   * Retrieve stored blob data to a byte array (allocating as needed), and
   * return a corresponding InputStream.
   *
   * @param varData byte[]
   * @param valOfs int
   * @param append boolean
   * @param bytesWanted int
   * @return BlobStream
   */
  BlobStream openBlob(byte[] varData, int valOfs, boolean append,
                      int bytesWanted) {
    return null;
  }

  void skipValue(byte[] varData, int ofs) {
  }

  final int lengthAt(int pos) {
    // Relies on decodeAt setting dataLength; the variant passed is null, so overrides must not
    // dereference it here.
    decodeAt(pos, null);
    return dataLength;
  }

  /**
   * Read the column value for the specified row into the specified variant.
   *
   * @param ofs int
   * @param v          Variant
   * @return int
   */
  int decodeAt(int ofs, Variant v) {
    return -1;
  }

  /**
   * Converts a source field value to the current column type and writes it at
   * the requested location. The source value is identified by an access length,
   * the source encoding, an attribute set and the column kind. Other attributes
   * used, if any, are also passed explicitly.
   *
   * @param srcCodec  ColumnCodec
   * @param varData  byte[]
   * @param valOfs  int
   * @param allowTextOrDate  boolean
   * @param pageData  byte[]
   * @param ofs int
   * @return  int
   */
  int transcode(ColumnCodec srcCodec, byte[] varData, int valOfs,
                boolean allowTextOrDate, byte[] pageData, int ofs) {
    return 0;
  }

  int encodeLong(byte[] pageData, int ofs, long longVal) {
    return 0;
  }

  long decodeLong(int ofs) {
    return 0;
  }

  protected Object clone() {
    try {
      // Cannot throw, as the class implements Cloneable; the copy is shallow and shares row,
      // cursor and buffer.
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  int peekHeader(byte[] dataPage, int ofs) {
    return dataPage[ofs];
  }

  int sizeOf(byte[] dataPage, int ofs) {
    // Sizes include the header: a null is 1 byte, 0x25 is 6, 0x10 0x01 0x00 is 256 + 3 = 259; any
    // other tag is a blob header.
    if ( (dataPage[ofs] & 0x80) != 0)
      return 1;
    if ( (dataPage[ofs] & 0x20) == 0x20)
      return (dataPage[ofs] & 0x1F) + 1;
    if ( (dataPage[ofs] & 0x10) == 0x10)
      return ( (dataPage[ofs + 1] & 0xFF) << 8 | (dataPage[ofs + 2] & 0xFF)) + 3;
    return DbxFieldPacker.getBlobHeaderLength(dataPage, ofs);
  }

  int seekTo(int valOfs) {
    position = valOfs;
    row.expandPrefix(valOfs, 14);
    return sizeOf(row.source, row.index);
  }

  int getPosition() {
    return position;
  }

  void setPosition(int value) {
    position = value;
  }

  boolean isCompressed() {
    return false;
  }

  boolean isFixed() {
    return false;
  }

  boolean isNullAt(byte[] varData, int valOfs) {
    return false;
  }

  boolean isVariableTail() {
    return false;
  }

  void readHeaderAt(byte[] buf, int ofs, int rowEnd) {
    tag = buf[ofs];
    // 0x10 marks the three-byte long header; other tags have a one-byte header.
    if (tag == 0x10) {
      valueStart = ofs + 3;
      valueEnd = rowEnd - 3;
    }
    else {
      valueStart = ofs + 1;
      valueEnd = rowEnd - 1;
    }
  }

  int encodeVariant(byte[] pageData, int ofs, Variant v) {
    buffer = pageData;
    // Encodes first, then reads back the header just written so valueStart and valueEnd match it.
    int rowEnd = encodeFrom(pageData, ofs, v);
    readHeaderAt(pageData, ofs, rowEnd);
    return rowEnd;
  }

  abstract int decodeInto(int ofs, Variant v);

  abstract int encodeFrom(byte[] pageData, int startOfs, Variant v);

  /**
   * Bind the ColumnCodec to a row cursor for reading (and reusing between
   * rows).
   *
   * @param c Cursor
   */
  final void bind(com.borland.datastore.Cursor c) {
    cursor = c;
    // The page is fetched only here, at bind time.
    row = c.getPage();
  }

  int getEncodedLength() {
    return headerLength();
  }

  void setPadding(int value) {
  }

  boolean isBlob() {
    return false;
  }

  /**
   * Whether the field at pos holds a blob (header 8, or 12 for a reference) rather than its value.
   */
  final boolean isBlob(byte[] data, int pos) {
    int header = data[pos];
    return (header & 0x80) == 0 && (header & 0x78) == 8;
  }

  boolean inverted;
  boolean autoIncrement;  // the column's values are assigned from the row id

  final boolean isAutoIncrement() {
    return autoIncrement;
  }

  /**
   * A key column of a descending sort keeps its encoded bytes inverted.
   */
  final boolean isInverted() {
    return inverted;
  }

  final void setInverted(boolean inverted) {
    this.inverted = inverted;
  }

  /**
   * The width of the column in a key row.
   */
  int getLength() {
    return headerLength();
  }

  int getCapacity() {
    return maxLength;
  }

}
