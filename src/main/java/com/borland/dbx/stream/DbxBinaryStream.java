/*
 * Reads a run of packed fields from a byte array, one field per call, each field starting with a
 * header byte in the layout that DbxFieldPacker writes. Each read or skipField call moves off past
 * the whole field and adds one to currentOrdinal, so fields must be read in stored order, each
 * with the reader that matches its type. The typed reads leave the byte decoding to DbxFieldPacker
 * and only move the offset. The decimal read leaves its result in shared fields that the
 * getBigDecimal methods expose until the next decimal read.
 */
package com.borland.dbx.stream;

public class DbxBinaryStream
{
  // bytes buffer
  protected byte[] buf;
  /**
   * Kept equal to buf.length by growbuf and setMinBufferSize; growbuf copies this many old bytes
   * into the new array.
   */
  protected int bufLength;

  /**
   * Position of the next field's header byte.
   */
  protected int off;
  /**
   * Count of fields consumed by the typed reads and skipField; skip(int) moves off without
   * changing it.
   */
  protected int currentOrdinal;
  /**
   * Selects the terminator skipNullTermString scans for: two zero bytes when true, three
   * otherwise.
   */
  protected boolean twoByteStringTerminator;

  //Used by big decimal
  protected int bigDecimalSignum;
  protected int bigDecimalScale;

  /**
   * Out-parameters filled by DbxFieldPacker.unpackBigDecimal: the value bytes, and in element 0
   * their count, held in an array so the static unpacker can write it back.
   */
  protected byte[] bigDecimalBuffer;
  protected int[] bigDecimalLength;

  public final int getCurrentOrdinal()
  {
    return currentOrdinal;
  }

  public final int getBigDecimalScale()
  {
    return bigDecimalScale;
  }

  public final int getBigDecimalSignum()
  {
    return bigDecimalSignum;
  }

  public final int getBigDecimalLength()
  {
    return bigDecimalLength[0];
  }

  public final long getBigDecimalBufferAsInt64()
  {
    int count;
    if (bigDecimalLength[0] < 8) // -(2^63) is the smallest value that will fit into a Long, its
                                 // size is 8 bytes and its MSB is 0x80, currently not checking upper
                                 // range, keeping it simple
      count = bigDecimalLength[0];
    else
      count = 8;
    // Big-endian fold: bytes {0x01, 0x02} with length 2 give 0x0102 = 258, and bytes past the
    // eighth are ignored.
    long value = 0L;
    for (int k = 0; k < count; k++)
    {
      value <<= 8;
      value |= bigDecimalBuffer[k] & 0xFF;
    }
    return value;
  }

  public final boolean BigDecimalFitsInInt64()
  {
    // Eight bytes fit only while the top bit is clear, because the fold fills a signed long; 0x80
    // followed by seven zero bytes would come back negative.
    return bigDecimalLength[0] <
        8 || (bigDecimalLength[0] == 8 && (bigDecimalBuffer[0] & 0x80) == 0);
  }

  public final byte[] getBigDecimalBuffer()
  {
    return bigDecimalBuffer;
  }

  public final void readBigDecimalBuffer()
  {
    byte head = buf[off];
    // The low five header bits count the scale byte plus the value bytes, so bytes is the value
    // length and the field spans 1 + bytes + 1 bytes.
    int bytes = (head & 0x1F) - 1;

    // The scale byte's high bit is a format flag read by the unpacker, so it is masked off the
    // scale.
    bigDecimalScale = buf[off + 1] & 0x7F;
    if ((head & 0x40) == 0)
    {
      bigDecimalSignum = -1; // False, sign bit set
    }
    else
    {
      if (bytes > 0) // 0 Int64 is truly signum 0
        bigDecimalSignum = 1;
      else
        bigDecimalSignum = 0;
    }
    // The unpacker parses the header again from the same off, so off must not move before this
    // call.
    DbxFieldPacker.unpackBigDecimal(buf,off,bigDecimalBuffer,bigDecimalLength);
    off += 1+bytes+1;
    currentOrdinal++;
  }

  /**
   * Set by readTimestamp and reset to 0 on each call, so read it through readTimestampNanos before
   * the next timestamp.
   */
  private int timestampNanos;

  public final int readTimestampNanos()
  {
    return timestampNanos;
  }

  public final long readTimestamp()
  {
    int offStart = off;
    // The outer header's low five bits give the length of everything after it: the nested date
    // field plus optional nanos.
    int bytesToRead = (buf[off++] & 0x1F);
    int dateBytes = (buf[off] & 0x1F);
    long dateTime = DbxFieldPacker.unpackAsciiLong(buf,off);
    off += 1+dateBytes;
    timestampNanos = 0;
    // Check for nanos
    if (offStart + bytesToRead > off)
    {
      // Leftover bytes are a raw four-byte big-endian int. E.g. an outer length of 9 with a 4-byte
      // date: the date ends at offStart+6, below offStart+9, so nanos are read and off ends at
      // offStart+10.
      timestampNanos = DbxFieldPacker.unpackInt(buf,off);
      off += 4;
    }
    currentOrdinal++;
    return dateTime;
  }

  public final double readDouble()
  {
    // Like the other typed readers, this takes the payload length from the header's low five bits
    // and steps over header plus payload.
    int bytes = buf[off] & 0x1F;
    double dblVal = DbxFieldPacker.unpackDouble(buf,off);
    off += 1+bytes;
    currentOrdinal++;
    return dblVal;
  }

  public final long readDoubleAsInt64()
  {
    int bytes = buf[off] & 0x1F;
    long iVal = DbxFieldPacker.unpackDoubleAsInt64(buf,off);
    off += 1+bytes;
    currentOrdinal++;
    return iVal;
  }

  public final float readSingle()
  {
    int bytes = buf[off] & 0x1F;
    float fltVal = DbxFieldPacker.unpackFloat(buf,off);
    off += 1+bytes;
    currentOrdinal++;
    return fltVal;
  }

  public final long readInt64()
  {
    int bytes = buf[off] & 0x1F;
    long dbVal = DbxFieldPacker.unpackAsciiLong(buf,off);
    off += 1+bytes;
    currentOrdinal++;
    return dbVal;
  }

  public final short readInt16()
  {
    int bytes = buf[off] & 0x1F;
    short dbVal = DbxFieldPacker.unpackAsciiShort(buf,off);
    off += 1+bytes;
    currentOrdinal++;
    return dbVal;
  }

  public final int readInt32()
  {
    int bytes = buf[off] & 0x1F;
    int dbVal = DbxFieldPacker.unpackAsciiInt(buf,off);
    off += 1+bytes;
    currentOrdinal++;
    return dbVal;
  }

  public final byte readByte()
  {
    int bytes = buf[off] & 0x1F;
    short iVal = DbxFieldPacker.unpackAsciiShort(buf,off);
    off += 1+bytes;
    currentOrdinal++;
    // Decoded as a short and narrowed, so only its low eight bits survive.
    return (byte)iVal;
  }

  public final boolean readBoolean()
  {
    // A boolean is a lone header byte whose 0x40 bit carries the value.
    boolean boolVal = (buf[off++] & 0x40) != 0;
    currentOrdinal++;
    return boolVal;
  }

  protected final void skipField()
  {
    int bytesToSkip;
    byte head = buf[off];
    // A set 0x80 bit marks null and is tested first, so the other bits of a null header are
    // ignored and only the header byte is skipped.
    if ((head & 0x80) != 0)
      bytesToSkip = 1;
    else if ((head & 0x20) == 0x20)
    {
      bytesToSkip = (head & 0x1F) + 1;
    }
    else if ((head & 0x10) == 0x10)
    {
      // Big fields store a 16-bit big-endian length after the header; the 3 covers the header plus
      // these two bytes.
      int bytes = ((buf[off + 1] & 0xFF) << 8) | (buf[off + 2] & 0xFF);
      bytesToSkip = 3 + bytes;
    }
    else if ((head & 0x8) == 0x8)
      bytesToSkip = DbxFieldPacker.getBlobHeaderLength(buf,off);
    else if (head == 0x0)
      bytesToSkip = skipNullTermString();
    else
      bytesToSkip = 0;

    // A header that matches no case skips nothing but still counts as a field.
    off += bytesToSkip;
    currentOrdinal++;
  }

  public final int skip(int bytesToSkip)
  {
    // Moves off only; currentOrdinal stays as it was.
    off += bytesToSkip;
    return bytesToSkip;
  }

  protected final int skipNullTermString()
  {
    // Scanning starts after the header byte. E.g. two-byte mode with the header at off=10, a byte
    // at 11 and zeros at 12 and 13: the loop stops with winOff=13 and the result 4 covers header,
    // byte and terminator. A zero followed by a nonzero byte does not end the scan.
    int winOff = off;
    if (twoByteStringTerminator)
    {
      while (buf[++winOff] != 0 || buf[++winOff] != 0);
    }
    else
    {
      while (buf[++winOff] != 0 || buf[++winOff] != 0 || buf[++winOff] != 0);
    }
    winOff++; // Account for terminator; winOff is one position *before* the end of the string at
              // this point.
    return (winOff - off);
  }

  public final int getBufferOffset()
  {
    return off;
  }

  public final byte[] getBuffer()
  {
    return buf;
  }

  public final void growbuf(int dif)
  {
    // Keeps the first bufLength bytes and leaves off as it was; the dif added bytes start as zero.
    byte oldBuf[] = buf;
    buf = new byte[bufLength + dif];
    DbxPlatform.copyByteArray(oldBuf, 0, buf, 0, bufLength);

    bufLength = buf.length;
  }

  public final void setMinBufferSize(int minBuffSize)
  {
    // Replaces the buffer without copying, so its contents are lost; a buffer already large enough
    // is kept.
    if (bufLength < minBuffSize)
    {
      buf = new byte[minBuffSize];
      bufLength = minBuffSize;
    }
  }

  public DbxBinaryStream()
  {
    // One 32-byte decimal buffer, reused by every readBigDecimalBuffer call.
    bigDecimalBuffer = new byte[32];
    bigDecimalLength  = new int[1];
  }

  public void destroy()
  {
    // Afterwards, calls that touch these arrays throw NullPointerException.
    bigDecimalBuffer = null;
    bigDecimalLength = null;
    buf = null;
  }

}
