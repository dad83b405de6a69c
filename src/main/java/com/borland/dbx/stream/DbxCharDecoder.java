/*
 * Turns stored string bytes into chars in decodeBuf, possibly over several decode calls that
 * continue where the last one stopped. initDecoder resets the state for a new value. decode then
 * stores one char per byte until a 0xFF byte. From there on, each byte pair, in this call and
 * later ones, forms one big-endian char. decodeOff marks the last char written, and the buffer
 * doubles on demand unless growth is prevented.
 */
package com.borland.dbx.stream;

// Decodes one-byte characters into a char buffer, switching to
// two-byte characters once a 0xFF marker byte is met.
public abstract class DbxCharDecoder
{
  protected char decodeBuf[];
  protected int decodeOff;
  protected int decodeLength;
  protected boolean nullTerminated;
  protected boolean addQuotes;

  /**
   * Set when the 0xFF marker is met and kept until initDecoder, so later chunks decode as two-byte
   * chars.
   */
  protected boolean hitChar;
  /**
   * A chunk's lone trailing byte in two-byte mode, kept as the high byte of the next char.
   */
  protected boolean hasHalfChar;
  protected byte halfChar;
  /**
   * When true, any growth attempt throws instead of reallocating.
   */
  private boolean preventGrowth;

  public void destroy()
  {
    decodeBuf = null;
  }

  public final void setPreventGrowth(boolean prevent)
  {
    preventGrowth = prevent;
  }

  public final char[] getDecodeBuf()
  {
    return decodeBuf;
  }

  public final int getDecodeOff()
  {
    return decodeOff;
  }

  public final void addNullChar()
  {
    // Grows by one slot only, enough for the terminator.
    if(++decodeOff>=decodeLength)
    {
      growDecodeBufTo(decodeLength+1);
    }
    decodeBuf[decodeOff] = 0;
  }

  private boolean decodeTwoByteChars(byte[] buf,int off,int twoByteEnd)
  {
    // Both bounds are pulled back so the pre-increments land on the right bytes, and off ==
    // twoByteEnd after the loop means one byte is left over. E.g. off 0, end 5: pairs 0-1 and 2-3
    // are read and byte 4 becomes halfChar.
    off--;
    twoByteEnd -= 2;
    char chr;
    if (hasHalfChar)
    {
      // Sign extension of a negative halfChar is dropped by the char cast, which keeps only 16
      // bits.
      int iChar = halfChar << 8;
      off++;
      iChar |= (buf[off] & 0xFF);
      chr = (char)iChar;
      if (chr == 0 && nullTerminated)
      {
        hasHalfChar = false;
        return true;
      }
      if(++decodeOff>=decodeLength)
      {
        if(!growDecodeBufTo(decodeLength*2))
        {
          return false;
        }
      }
      decodeBuf[decodeOff] = chr;
      hasHalfChar = false;
    }
    while (off < twoByteEnd)
    {
      off++;
      int iChar = (buf[off] & 0xFF) << 8;
      off++;
      iChar |= (buf[off] & 0xFF);
      chr = (char)iChar;
      if (chr == 0 && nullTerminated)
        return true;
      if(++decodeOff>=decodeLength)
      {
        if(!growDecodeBufTo(decodeLength*2))
        {
          return false;
        }
      }
      decodeBuf[decodeOff] = chr;
    }
    if (off == twoByteEnd)
    {
      hasHalfChar = true;
      off++;
      halfChar = buf[off];
    }
    return true;
  }

  public boolean decode(byte[] buf, int off, int len)
  {
    int max = off+len;
    if(hitChar)
    {
      return decodeTwoByteChars(buf,off,max);
    }
    off--;
    while (++off < max)
    {
      int b = buf[off];
      // With nullTerminated, a zero byte ends the value and the rest of the chunk is ignored.
      if (b == 0 && nullTerminated)
        return true;
      else if (b == -1)
      {
        // 0xFF reads as -1 in a signed byte, and the marker itself is not stored.
        hitChar = true;
        off++;
        return decodeTwoByteChars(buf,off,max);
      }
      if (++decodeOff >= decodeLength)
      {
        if (!growDecodeBufTo(decodeLength * 2))
        {
          return false;
        }
      }
      decodeBuf[decodeOff] = (char) (b & 0xff);
    }
    return true;
  }

  public final boolean growDecodeBufTo(int newLen)
  {
    if(preventGrowth)
    {
       throw new RuntimeException("Unexpected growth");
    }
    // Doubling a zero length gives zero, so lengths below 1 fall back to 16.
    if(newLen<1)
      newLen = 16;

    if (decodeLength < newLen)
    {
      decodeLength = newLen;
      char tChars[] = new char[decodeLength];
      if(decodeBuf!=null)
      {
        // decodeOff already points at the slot about to be written, so copying decodeOff chars
        // keeps exactly the chars written so far.
        DbxPlatform.copyChars(decodeBuf, 0, tChars, 0, decodeOff);
      }
      decodeBuf = tChars;
    }
    return true;
  }

  public final void initDecoder()
  {
    // Starts before slot 0 because every write pre-increments.
    decodeOff = -1;
    hitChar = false;
    hasHalfChar = false;
    addQuotes = false;
  }

}
