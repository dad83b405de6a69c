/*
 * Static encoders and decoders for single fields in the packed format. Most fields are a header
 * byte, whose low five bits count the bytes that follow, then a big-endian payload; the 0x40 bit
 * records a non-negative sign and 0x80 a null. Integer packers drop leading zero bytes, and the
 * float and double packers drop trailing zero bytes of the IEEE bits; the matching unpackers
 * restore them. The int-returning pack methods give the bytes written, or -1 on decimal overflow,
 * while packStringHeader returns the next offset.
 */
package com.borland.dbx.stream;

public class DbxFieldPacker
{

  public static final byte[] unpackBigDecimal(byte[] inBuf, int off, byte[] outBuf,int[] unpackedLength)
  {
    byte head = inBuf[off++];
    // bytes leaves out the scale byte that follows the header.
    int bytes = (head & 0x1F) - 1;

    // A set high bit in the scale byte flags a full-width two's-complement payload, the form
    // packBigDecimal writes when signed is false.
    boolean pos = (inBuf[off++] & 0x80) == 0;
    int signum;
    if ((head & 0x40) == 0)
    {
      signum = -1; // False, sign bit set
    }
    else
    {
      if (bytes > 0) // 0 Int64 is truly signum 0
        signum = 1;
      else
        signum = 0;
    }
    if(!pos)
    {
      // carry is the padding byte to strip: 0x00 for non-negative values, 0xFF for negative ones.
      int carry = 0;
      if(signum<0)
      {
        carry = -1;
      }
      // Remove leading sign bytes, but keep at least 1 byte and, when negative, a set sign bit.
      while (bytes > 1 && inBuf[off] == carry && (carry == 0 || inBuf[off + 1] < 0))
      {
        ++off;
        --bytes;
      }
    }

    // With no output array, a right-sized one is allocated and unpackedLength is left untouched;
    // otherwise the caller's array must hold bytes bytes.
    if (outBuf == null)
    {
      byte[] newbuf = new byte[bytes];
      outBuf = newbuf;
    }
    else
    {
      unpackedLength[0] = bytes;
    }
    DbxPlatform.copyByteArray(inBuf, off, outBuf, 0, bytes);
    if (pos || signum >= 0)
    {
      return outBuf;
    }
    // Negates in place to the magnitude. E.g. head 0x24, scale byte 0x82, bytes FF FF 85: both FFs
    // are stripped because the next byte is still negative, then 0x85 complements to 0x7B = 123,
    // giving -1.23.
    complementIntValue(outBuf, bytes);

    return outBuf;
  }

  public static final int packBigDecimal(byte[] buf, int off, byte[] buffer,int scale, int signum, int expectedPrec,int endOff,boolean signed)
  {

    // bytes is the payload width used both for the overflow check and for padding.
    int bytes = expectedPrec-2;
    // Save off so we can return what we advanced.
    int startOff = off;
    // Remove leading zeros
    int offset = 0;
    int memBufLen = buffer.length;
    // At most one leading zero byte is dropped.
    if (memBufLen > 0 && buffer[0] == 0)
      offset++;
    int size = memBufLen - offset;
    // Unsigned non-zero values are written at full width with the 0x80 scale flag, and a negative
    // buffer is two's-complemented in place, changing the caller's array.
    if(!signed && signum!=0)
    {
      size = bytes;
      // Set positive sign bit
      scale += 0x80;
      if (signum < 0)
        complementIntValue(buffer);
    }
    int sign = 0;
    if (signum >= 0)
      sign = 0x40;

    if (memBufLen - offset > bytes)
    {
      // Number too large for fixed point
      return -1;
    }
    // The header length counts the scale byte, hence size + 1. E.g. signed, buffer {0x00, 0x30,
    // 0x39}, scale 2, signum 1, expectedPrec 10: offset 1, size 2, header 0x63, then 0x02, 0x30,
    // 0x39, returning 4.
    buf[off++] = (byte) (0x20 + sign + size + 1);
    buf[off++] = (byte) scale;
    if(!signed)
    {
      // Pads with 0xFF for negative or 0x00 for positive values so the payload is exactly bytes
      // long; zero gets no padding.
      if(signum<0)
      {
        for (int x = memBufLen - offset; x < bytes; x++)
        {
          buf[off++] = -1;
        }
      }
      else if(signum>0)
      {
        for (int x = memBufLen - offset; x < bytes; x++)
        {
          buf[off++] = 0;
        }
      }
    }
    for (int x = offset; x < memBufLen; x++)
    {
      buf[off++] = buffer[x];
    }

    return off - startOff;
  }

  protected static final void complementIntValue(byte[] buf)
  {
    // Two's-complement negation of the whole array read as a big-endian integer.
    complementIntValue(buf, buf.length);
  }

  /** The same over the first len1 bytes only. */
  protected static final void complementIntValue(byte[] buf, int len1)
  {
    int coff;
    coff = len1;
    int dig = 0;
    boolean isone = true;
    // Walks from the last, least significant byte: each byte is inverted, and the +1 carry moves
    // left only while the sum wraps to zero. E.g. {0x01, 0x00} becomes {0xFF, 0x00}, which is 256
    // negated.
    for (; coff > 0; coff--)
    {
      dig = buf[coff - 1] ^ 0xFFFFFFFF;
      if (isone)
      {
        dig += (int) 1L;
        isone = false;
        if (dig == 0)
        {
          isone = true;
        }
      }
      buf[coff - 1] = (byte) dig;
    }

  }

  public static final int getBlobLength(byte[] buf,int off)
  {
    // Four-byte big-endian length right after the header byte; its first byte keeps its sign.
    return (buf[off + 1] << 24) |
        ((buf[off + 2] & 0xFF) << 16) |
        ((buf[off + 3] & 0xFF) << 8) |
        (buf[off + 4] & 0xFF);
  }

  public static final int getBlobHeaderLength(byte[] buf,int off)
  {
    int headerLength;
    // A plain blob header is followed only by the four-byte length. Any other header also has a
    // nested tiny field at off + 5, whose header and payload are counted.
    if (buf[off] == DbxFieldHeader.BlobHeader)
    {
      headerLength = DbxFieldHeader.SmallBlobHeaderLength;
    }
    else
    {
      byte iFldType = buf[off + 5];
      headerLength = DbxFieldHeader.SmallBlobHeaderLength + 1 +
          ((iFldType & DbxFieldHeader.TinyHeaderLengthMask));
    }
    return headerLength;
  }

  public static final long unpackAsciiLong(byte[] fldInput,int off)
  {
    // The header's low five bits give the number of big-endian payload bytes; a count of zero
    // yields 0.
    long iVal = 0;
    byte bhead = fldInput[off];
    int bytes = bhead & DbxFieldHeader.TinyHeaderLengthMask;
    while (bytes > 0)
    {
      iVal <<= 8;
      off++;
      iVal |= (fldInput[off] & 0xFF);
      bytes--;
    }

    // Only a positive magnitude is negated, so a payload that already reads back negative is kept.
    // E.g. header 0x21 with byte 0x05 gives -5.
    if ((bhead & DbxFieldHeader.Positive) == 0 && iVal>0)
    {
      iVal = -iVal;
    }
    return (long) iVal;
  }

  public static final int unpackAsciiInt(byte[] fldInput,int off)
  {
    int iVal = 0;
    byte bhead = fldInput[off];
    int bytes = bhead & DbxFieldHeader.TinyHeaderLengthMask;
    while (bytes > 0)
    {
      iVal <<= 8;
      off++;
      iVal |= (fldInput[off] & 0xFF);
      bytes--;
    }

    // E.g. header 0x24 with FF FF FF FB reads as the int -5 and is kept, while header 0x21 with
    // 0x05 is negated to -5.
    if ((bhead & DbxFieldHeader.Positive) == 0 && iVal>0)
    {
      iVal = -iVal;
    }
    return (int) iVal;
  }

  public static final short unpackAsciiShort(byte[] fldInput,int off)
  {
    short iVal = 0;
    byte bhead = fldInput[off];
    int bytes = bhead & DbxFieldHeader.TinyHeaderLengthMask;
    while (bytes > 0)
    {
      // The compound shift narrows to short at each step, so only the last two payload bytes shape
      // the result.
      iVal <<= 8;
      off++;
      iVal |= (fldInput[off] & 0xFF);
      bytes--;
    }

    if ((bhead & DbxFieldHeader.Positive) == 0 && iVal>0)
    {
      iVal = (short) -iVal;
    }
    return iVal;
  }

  public static final int packStringHeader(byte[] dbBuf,int off,int strLen)
  {
    byte fldType;

    // Lengths up to 31 fit the tiny header's five bits; longer ones get a big header with a 16-bit
    // big-endian length.
    if (DbxFieldHeader.TinyHeaderLengthMask >= strLen)
    {
      fldType = DbxFieldHeader.TinyField;
      dbBuf[off++] = (byte) (fldType + strLen);
    }
    else
    {
      fldType = DbxFieldHeader.BigField; // Set length to next two bytes;
      dbBuf[off++] = fldType;
      dbBuf[off++] = (byte) (((strLen >> 8) & 0xFF));
      dbBuf[off++] = (byte) (strLen & 0xFF);

    }
    return off;
  }

  public static final int packAsciiLong(byte[] dbBuf,int off,long iVal, boolean complement)
  {
    int beg = off;
    byte fldType;
    if (iVal < 0)
    {
      fldType = 0x20; // Set sign bit, not Positive
      dbBuf[off] = fldType;
      // With complement, the magnitude is written and the missing Positive bit restores the sign
      // on unpack; without it, the two's-complement bits are written, which fills all eight bytes.
      if (complement)
        iVal = -iVal;
    }
    else
      dbBuf[off] = (byte) (0x20 | 0x40); // Set sign bit, and Positive

    // Zero writes only the header, with length 0, as a one-byte field.
    if (iVal != 0)
     {
        // Leading zero bytes are skipped; once any byte is written (off > beg), every later byte
        // is kept, zeros included.
        int aVal = (int) (iVal >> 32);
     // High int
        if (aVal != 0)
        {
          int abVal = aVal >> 24;
          if (abVal != 0)
            dbBuf[++off] = (byte) abVal;
          abVal = aVal >> 16;
          if ((abVal != 0) || off > beg)
            dbBuf[++off] = (byte) abVal;
          abVal = aVal >> 8 & 0xFF;
          if ((abVal != 0) || off > beg)
            dbBuf[++off] = (byte) abVal;
          dbBuf[++off] = (byte) aVal;
        }

        aVal = (int) (iVal & 0xFFFFFFFFL);
     // Low int
        int abVal = aVal >> 24;
     // Do this 3 times, leaving last one to be inserted below.
        if ((abVal != 0) || off > beg)
          dbBuf[++off] = (byte) abVal;

        abVal = aVal >> 16;
        if ((abVal != 0) || off > beg)
          dbBuf[++off] = (byte) abVal;
        abVal = aVal >> 8;
        if ((abVal != 0) || off > beg)
          dbBuf[++off] = (byte) abVal;
        dbBuf[++off] = (byte) aVal;
        // The byte count goes into the header's low five bits. E.g. 300 (0x12C) writes 0x01, 0x2C
        // under header 0x62 and returns 3.
        dbBuf[beg] |= (byte) (off - beg);
      }
    return off - beg + 1;
  }

  public static final int packAsciiInt(byte[] dbBuf,int off,int iVal, boolean complement)
  {
    int beg = off;
    byte fldType;
    if (iVal < 0)
    {
      fldType = 0x20; // Set sign bit, not Positive
      dbBuf[off] = fldType;
      if (complement)
        iVal = -iVal;
    }
    else
      dbBuf[off] = (byte) (0x20 | 0x40); // Set sign bit, and Positive

    if (iVal != 0)
    {
            // Same leading-zero trimming as packAsciiLong over four bytes; e.g. -5 with complement
            // writes header 0x21 and 0x05.
            byte abVal = (byte) (iVal >> 24);
      // Do this 3 times, leaving last one to be inserted below.
      if (abVal != 0)
        dbBuf[++off] = abVal;
            abVal = (byte) (iVal >> 16);
      if ((abVal != 0) || off > beg)
        dbBuf[++off] = abVal;
            abVal = (byte) (iVal >> 8);
      if ((abVal != 0) || off > beg)
        dbBuf[++off] = abVal;
      dbBuf[++off] = (byte) (iVal);
      dbBuf[beg] |= (byte) (off - beg);
    }
    return off - beg + 1;
  }

  public static final int packAsciiShort(byte[] dbBuf,int off,int iVal, boolean complement)
  {
    int beg = off;
    byte fldType;
    if (iVal < 0)
    {
      fldType = 0x20; // Set sign bit, not Positive
      dbBuf[off] = fldType;
      if (complement)
        iVal = -iVal;
    }
    else
      dbBuf[off] = (byte) (0x20 | 0x40); // Set sign bit, and Positive

    if (iVal != 0)
    {
      // Only the high byte can be dropped; a negative value without complement keeps both bytes,
      // since its high byte is 0xFF.
      byte abVal = (byte) (iVal >> 8);
      // Leave the last byte to be inserted below.
      if ((abVal != 0))
        dbBuf[++off] = abVal;
      dbBuf[++off] = (byte) (iVal);
      dbBuf[beg] |= (byte) (off - beg);
    }
    return off - beg + 1;
  }

  public static final int packFloat(byte[] dbBuf,int off,float fVal, boolean repack)
  {
    int iVal = DbxPlatform.toFloatBits(fVal);
    // The header's sign follows the IEEE sign bit. The raw bits are then written high byte first
    // until only zero bits remain, so trailing zero bytes are dropped. E.g. 1.0f (0x3F800000)
    // writes 0x3F, 0x80 under header 0x62.
    if (iVal < 0)
    {
      dbBuf[off] = 0x20;
    }
    else
    {
      dbBuf[off] = (byte) (0x20 | 0x40);
    }
    int rc = off;
    while (iVal != 0)
    {
      dbBuf[++off] = (byte) (iVal >> 24);
      iVal <<= 8;
    }
    dbBuf[rc] |= (byte) (off - rc);
    // With repack, the field is rewritten in place at full four-byte width and 5 is returned.
    if (!repack)
    {
      off = off - rc + 1;
    }
    else
    {
      off = repackRealForIndex(dbBuf,rc,dbBuf,rc,4);
    }
    return off;
  }

  public static final float unpackFloat(byte[] fldInput,int off)
  {
    int iVal = 0;
    byte bhead = fldInput[off];
    int bytes = bhead & DbxFieldHeader.TinyHeaderLengthMask;
    int idx = 0;
    while (idx < bytes)
    {
      off++;
      idx++;
      iVal = (iVal << 8) | (fldInput[off] & 0xFF);
    }
    // Shifts in zeros for the bytes the packer dropped.
    while (idx < 4)
    {
      iVal = (iVal << 8);
      idx++;
    }
    // Raw negative bits still have the sign bit set and are used as they are. A negative header
    // with a clear sign bit means repackRealForIndex inverted the bytes, so every bit is flipped
    // back.
    if ((bhead & DbxFieldHeader.Positive) == 0 && iVal>=0)
    {
      iVal ^= 0xFFFFFFFF;
    }

    return DbxPlatform.fromFloatBits(iVal);
  }

  public static final int packDouble(byte[] dbBuf,int off,double dVal, boolean repack)
  {
    long lVal = DbxPlatform.toDoubleBits(dVal);
    int iVal1 = (int) (lVal >> 32);
    int iVal2 = (int) lVal;
    if (iVal1 < 0)
    {
      dbBuf[off] = 0x20;
    }
    else
    {
      dbBuf[off] = (byte) (0x20 | 0x40);
    }
    int rc = off;
    // E.g. 1.0 (0x3FF0000000000000) writes 0x3F, 0xF0 under header 0x62, and 0.0 writes only
    // header 0x60.
    if (iVal2 == 0)
    {
      // Low int is zero: write only the significant bytes of the high int
      while (iVal1 != 0)
      {
        dbBuf[++off] = (byte) (iVal1 >> 24);
        iVal1 <<= 8;
      }
    }
    else
    {
      // Requires 8 or 9 bytes total
      dbBuf[++off] = (byte) (iVal1 >> 24);
      dbBuf[++off] = (byte) (iVal1 >> 16);
      dbBuf[++off] = (byte) (iVal1 >> 8);
      dbBuf[++off] = (byte) (iVal1);
      while (iVal2 != 0)
      {
        dbBuf[++off] = (byte) (iVal2 >> 24);
        iVal2 <<= 8;
      }
    }
    dbBuf[rc] |= (byte) (off - rc);
    if (!repack)
    {
      off = off - rc + 1;
    }
    else
    {
      off = repackRealForIndex(dbBuf,rc,dbBuf,rc,8);
    }
    return (int) off;
  }

  public static final double unpackDouble(byte[] fldInput,int off)
  {
    return DbxPlatform.fromDoubleBits(unpackDoubleAsInt64(fldInput,off));
  }

  public static final long unpackDoubleAsInt64(byte[] fldInput,int off)
  {
    long iVal = 0;
    byte bhead = fldInput[off];
    int bytes = bhead & DbxFieldHeader.TinyHeaderLengthMask;
    int idx = 0;
    while (idx < bytes)
    {
      iVal <<= 8;
      off++;
      idx++;
      iVal |= (fldInput[off] & 0xFF);
    }
    // Missing low bytes are zeros, restored by shifting.
    while (idx < 8)
    {
      iVal = (iVal << 8);
      idx++;
    }
    // As in unpackFloat, only inverted negative payloads, whose top bit is clear, are flipped
    // back.
    if ((bhead & DbxFieldHeader.Positive) == 0 && iVal>= 0)
    {
      iVal ^= 0xFFFFFFFFFFFFFFFFL;
    }

    return iVal;
  }

  public static final int repackRealForIndex(byte[] indxParam,int off,byte[] repackedParam,int repackedOff,int max)
  {
    byte bhead = indxParam[off];
    int bytes = bhead & DbxFieldHeader.TinyHeaderLengthMask;
    // A null field keeps only its header and takes one byte.
    if((bhead & DbxFieldHeader.NullValue) != 0)
    {
      repackedParam[repackedOff] = (byte) (bhead); // set the null value bit
      return 1;
    }
    // Widens the stored length to max. Non-negative payloads are padded with zero bytes; negative
    // ones have each byte inverted and are padded with 0xFF, which the unpackers flip back to
    // zero. The same array and offset may be passed for both sides, since each byte is read before
    // its slot is written.
    repackedParam[repackedOff] = (byte) (bhead + (max-bytes));
    if ((bhead & DbxFieldHeader.Positive) != 0)
    {
      int idx = 0;
      while (idx < bytes)
      {
        repackedParam[++repackedOff] = indxParam[++off];
        idx++;
      }
      while (idx < max)
      {
        repackedParam[++repackedOff] = (byte) 0;
        idx++;
      }
    }
    else
    {
      int idx = 0;
      while (idx < bytes)
      {
        repackedParam[++repackedOff] = (byte) ~indxParam[++off];
        idx++;
      }

      while (idx < max)
      {
        repackedParam[++repackedOff] = (byte) 0xFF;
        idx++;
      }
    }
    // A non-null field always takes 1 + max bytes, whatever its original length.
    return 1 + max;
  }

  public static final void packInt(byte[] buffer,int bufOff,int aint)
  {
    // Fixed four-byte big-endian int with no header; DbxBinaryStream reads timestamp nanos in this
    // form through unpackInt.
    buffer[bufOff] = (byte) (aint >> 24);
    buffer[++bufOff] = (byte) (aint >> 16);
    buffer[++bufOff] = (byte) (aint >> 8);
    buffer[++bufOff] = (byte) aint;
  }

  public static final int unpackInt(byte[]  pInBuf,int off)
  {
    int pOutInt = 0;

    // The first byte keeps its sign, but the later shifts push the sign-extension bits out, so the
    // result equals the plain big-endian value.
    pOutInt = pInBuf[off++];
    pOutInt <<= 8;
    pOutInt |= pInBuf[off++] & 0xff;
    pOutInt <<= 8;
    pOutInt |= pInBuf[off++] & 0xff;
    pOutInt <<= 8;
    pOutInt |= pInBuf[off++] & 0xff;
    return pOutInt;

  }

}
