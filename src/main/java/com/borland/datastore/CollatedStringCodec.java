/*
 * Converts string column values to byte keys that sort in column order, writes them into a row
 * buffer, and reads them back. Each stored value begins with a flag byte; the states 128 and 192
 * are stored as that byte alone. When super.flags bit 4 is set, the cursor's encoder supplies the
 * bytes and upperCaseInto may upper-case them; otherwise a locale CollationKeyEncoder builds
 * collation key bytes. encodeFrom and transcode end a full key with a trailer (0,0 when
 * compactLength, else 1,0,0,0), which decodeInto, sizeOf and seekTo add back when measuring. Key
 * strength and partial-key handling depend on the cursor's partialKey and partialKeyOrdinal
 * fields.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.util.Locale;

class CollatedStringCodec extends ColumnCodec {
  /**
   * Set from maxStoredLength in the constructor. Bit 1 selects the collate30 path, bit 2 selects
   * upper-casing and is passed as the second argument of setStrength, and the value 6 enables
   * quote handling in encodeFrom.
   */
  private int flags2;

  /**
   * Selects the 3-byte overhead (flag byte plus two zero bytes) instead of the 5-byte one.
   */
  private boolean compactLength;
  private Locale locale;
  /**
   * Trailer size added to maxLength for newer stores; zero otherwise.
   */
  private int extraLength;

  private CollationKeyEncoder collator;

  boolean isBlob() { return true; }

  /**
   * Unique keys clear bit 2 and non-unique keys set it, changing both upper-casing and collation
   * strength.
   */
  void setKeyed(boolean unique) {
    if (unique)
      flags2 &= ~2;
    else
      flags2 |= 2;
  }

  /**
   * With flags2 bit 1, writes a collate30 key capped at maxLength - 5 bytes, trimmed at its first
   * zero pair only for the cursor's partial-key column. Without bit 1 it writes nothing and
   * returns the character count.
   */
  private int collateKeyLength(String in, byte [] out, int offset) {
    if ((flags2 & 1) != 0) {
      collator.setStrength(false, (flags2 & 2) != 0);
      return collator.collate30(in, out, offset, maxLength - 5, ((Cursor)cursor).partialKey && ((Cursor)cursor).partialKeyOrdinal == kind);
    }
    return in.length();
  }

  Locale getLocale() {
    return locale;
  }

  boolean hasLocale() {
    return collator != null;
  }

  /**
   * A width no larger than extraLength is widened by extraLength + 1, for example 4 with
   * extraLength 5 gives 10.
   */
  void setPadding(int columnWidth) {
    if (extraLength != 0 && columnWidth <= extraLength)
      columnWidth = columnWidth + extraLength + 1;
    maxLength = columnWidth;
  }

  /**
   * The cursor's partial-key column is collated at primary strength only.
   */
  private int collateString(String str, byte [] keyBuf, int offset, int keyLength) {
    collator.setStrength(((Cursor)cursor).partialKey && ((Cursor)cursor).partialKeyOrdinal == kind, (flags2 & 2) != 0);

    return collator.collate(str, keyBuf, offset, keyLength);
  }

  /**
   * Copies up to inLen bytes from buf into at most outLen bytes of out, upper-casing single-byte
   * characters, stopping at a zero byte; returns the count written.
   */
  private int upperCaseInto(byte [] buf, int bufOff, byte [] out, int outOff, int inLen, int outLen) {
    // Positions start one slot early because every access pre-increments, so each always holds the
    // last index used.
    --bufOff;
    --outOff;
    int endRequest = outOff + outLen;
    int endAvailable = bufOff + inLen;
    // Input position at which output fills, since this section maps one byte to one byte.
    int endOut = bufOff + (endRequest - outOff);
    int endIn = (endAvailable < endOut) ? endAvailable : endOut;
    byte c;
    while (bufOff < endIn) {
      c = buf[++bufOff];
      if (c >= 'a' && c <= 'z')
        out[++outOff] = (byte)(c & ~0x20);
      else if (c == 0) {
        // End of string
        endIn = -1;
      }
      else if (c > 0)
        out[++outOff] = c; // code pts 0x0001-0x007F
      else if (c == -1) {
        // Steps back so the increment after the loop lands on the 0xFF marker.
        --bufOff;
        break; // 0xFF starts the two-byte section
      }
      else
        out[++outOff] = (byte)Character.toUpperCase((char)(c & 0xff));
    }
    if (bufOff < endIn) { // Stopped at the 0xFF marker
      if (compactLength) {
        // Each input pair yields one output byte, so the input may run two bytes per free slot: 3
        // free slots allow 6 bytes.
        int endPair = bufOff + 2 * (endRequest - outOff);
        endIn = (endAvailable < endPair) ? endAvailable : endPair;
      }
      else
        out[++outOff] = (byte)-1;
      ++bufOff;
      // Lowered by one because each pass reads two bytes.
      --endIn;
      if (!compactLength) {
        while (bufOff < endIn) {
          c = buf[++bufOff];
          byte lo = buf[++bufOff];
          char c2 = (char)(((char)c << 8) + (char)lo);
          // A zero high byte with an ASCII low byte keeps its two-byte form.
          if (c == 0 && lo >= 0) {
            if (lo >= 'a' && lo <= 'z') {
              out[++outOff] = 0;
              out[++outOff] = (byte)(lo & ~0x20);
            }
            else if (lo == 0) // End of string
              endIn = -1;
            else {
              out[++outOff] = 0;
              out[++outOff] = lo; // code pts 0x0001-0x007F
            }
          }
          else {
            c2 = (char)Packer.unpackShort(buf, bufOff - 1);
            Packer.packShort(out, outOff + 1, Character.toUpperCase(c2));
            outOff += 2;
          }
        }
      }
      else {
        // Collapses each pair to one byte, writing 0xFF for any non-ASCII character.
        while (bufOff < endIn) {
          ++bufOff;
          byte c2 = buf[bufOff++];
          c = buf[bufOff];
          if (c2 != 0)
            out[++outOff] = (byte)-1;
          else if (c >= 'a' && c <= 'z')
            out[++outOff] = (byte)(c & ~0x20);
          else if (c == 0) // End of string
            endIn = -1;
          else
            out[++outOff] = c; // code pts 0x0001-0x007F
        }
      }
    }
    // endRequest - outLen is the adjusted start position, so this is the byte count.
    return outOff - (endRequest - outLen);
  }

  /**
   * Returns the stored size: the flag byte, the key bytes found by scanForTerminator, and the
   * trailer.
   */
  int decodeInto(int offset, Variant variant) {
    int flags = (row.byteAt(offset) & 0xff);
    if (flags == 128 || flags == 192) {
      Packer.restoreNullState(variant, (int)flags);
      return 1;
    }
    int len = row.scanForTerminator(offset, compactLength, (super.flags & 2) != 0) - (int)1;
    ((Cursor)cursor).decoder.decode(((ColumnDescriptor)row).source, ((ColumnDescriptor)row).index + 1, len);
    variant.setString(((Cursor)cursor).decoder.getDecodedString());
    return len + (compactLength ? 1 + 2 : 1 + 4);
  }

  /**
   * Rewrites a value stored by sourceCodec as this codec's key. A 0x20 flag marks an inline value
   * whose length is in the low five bits (0x25 means five bytes after the flag); 0x10 marks a
   * two-byte length after the flag; anything else is read as a blob.
   */
  int transcode(ColumnCodec sourceCodec, byte [] src, int off, boolean isBlob, byte [] dst, int offset) {
    int start = offset;
    int flags = src[off] & 0xff;
    if (flags == 128 || flags == 192) {
      return writeByte(dst, offset, (byte) flags);
    }
    int ind = 0, len = 0;
    if (compactLength)
      len = maxLength - 3;
    else
      len = maxLength - (int)5;
    dst[offset++] = 0; // Index ID first/high byte
    int inLen = 0;
    if ((flags & (int)0x20) == (int)0x20) {
      ind = 1;
      inLen = flags & (int)(0x1f);
    }
    else if ((flags & (int)0x10) == (int)0x10) {
      inLen = ((int)(src[off + 1] & (int)0xff) << 8) | (int)(src[off + 2] & (int)0xff);
      ind = (int)3;
    }
    else { // Read blob into the output buffer to avoid array expansion...
      sourceCodec.skipValue(src, off);
      BlobStream bs = sourceCodec.openBlob(src, off, isBlob, 0);
      try {
        inLen = bs.read(dst, offset, len);
      }
      catch (IOException ex) {
        inLen = 0;
        DataSetException.IOException(ex);
      }
      // Later steps read the blob bytes from where they now sit in dst.
      src = dst;
      off = offset;
      ind = 0;
    }
    // Values longer than the space left after the overhead are cut to that space.
    if (inLen > len)
      inLen = len;
    if (flags2 == 0) {
      if (ind != 0) { // Copy the inline value
        System.arraycopy(src, off + ind, dst, offset, inLen);
      }
    }
    else if ((super.flags & 4) != 0) {
      if ((flags2 & (int)2) != 0)
        inLen = upperCaseInto(src, off + ind, dst, offset, inLen, len);
    }
    else { // Use unicode (String Objects) to produce collation
      ((Cursor)cursor).decoder.decode(src, off + ind, inLen);
      if (compactLength)
        inLen = collateKeyLength(((Cursor)cursor).decoder.getDecodedString(), dst, offset);
      else
        inLen = collateString(((Cursor)cursor).decoder.getDecodedString(), dst, offset, len);
    }
    offset += inLen;
    // Descending keys: the flag and key bytes go through invertBytes and a 0xFF byte follows,
    // adding one to the length.
    if ((super.flags & 2) != 0) {
      writeTerminator(dst, start, inLen);
      offset++;
      inLen++;
    }
    if (compactLength) {
      dst[offset++] = (byte)0;
      dst[offset] = (byte)0;
      return inLen + (int)3;
    }
    dst[offset++] = (byte)1;
    dst[offset++] = (byte)0;
    dst[offset++] = (byte)0;
    dst[offset] = (byte)0;
    return inLen + (int)5;
  }

  /**
   * Inverts the flag byte and inLen key bytes starting at off, then sets the next byte to 0xFF.
   */
  private final void writeTerminator(byte [] b, int off, int inLen) {
    invertBytes(b, off, inLen + (int)1);
    b[off + inLen + (int)1] = (byte)-1;
  }

  private final int writeByte(byte [] out, int off, byte val) {
    out[off] = val;
    return 1;
  }

  /**
   * Nulls and any other non-zero flag state take one byte; other strings get flag, key, optional
   * terminator and trailer.
   */
  int encodeFrom(byte [] dst, int off, Variant value) {
    int offset = off;
    if (value.isNull())
      return writeByte(dst, off, (byte)Packer.getNullFlags(value));
    dst[off] = (byte)Packer.getNullFlags(value);
    if (dst[off] != 0) // A non-zero flag byte is stored alone
      return 1;
    String str;
    int len;
    if (compactLength) {
      dst[off] = (byte)Packer.getNullFlags(value);
      str = value.getString();
      len = str.length();
      // Space after the flag byte and two trailer bytes; maxLength 35 leaves 32.
      int wrk = maxLength - 3;
      if (len > wrk) {
        str = str.substring(0, wrk);
        len = wrk;
      }
      int bufLen;
      if ((super.flags & 4) != 0) {
        boolean removeDelim = false;
        byte [] buf = dst;
        int bufOff = off + 1;
        // For flags2 6 and a quoted string, the encoded length drops by one byte and upper-casing
        // is skipped.
        if (this.flags2 == 6) {
          if (len > 0 && str.charAt(0) =='\"' && str.charAt(len - 1) == '\"') {
            --len;
            removeDelim = true;
          }
        }
        // A true result means the encoder used its own buffer, which upperCaseInto then reads.
        if (((Cursor)cursor).encoder.encode(str, dst, off + 1, wrk, false)) {
          buf = ((Cursor)cursor).encoder.getEncodeBuf();
          bufOff = 0;
        }
        bufLen = ((Cursor)cursor).encoder.available();
        if (removeDelim)
          --bufLen;
        else if ((flags2 & (int)2) != 0)
          bufLen = upperCaseInto(buf, bufOff, dst, off + 1, bufLen, wrk);
        off += bufLen;
      }
      else {
        bufLen = collateKeyLength(str, dst, off + 1);
        off += bufLen - 1;
      }
      if ((super.flags & 2) != 0) {
        writeTerminator(dst, offset, bufLen);
        off++;
        bufLen++;
      }
      // Partial keys omit the trailer and count only the flag byte and key.
      if (((Cursor)cursor).partialKey && ((Cursor)cursor).partialKeyOrdinal == kind)
        return bufLen + 1;
      dst[off + 1] = 0;
      dst[off + 2] = 0;
      return bufLen + 3;
    }
    str = value.getString();
    len = str.length();
    int bufLen;
    // Local copy so bit 2 can be cleared for flags2 6 without changing the field.
    int keyLen = flags2;
    int wrk = maxLength - (int)5;
    if ((super.flags & 4) != 0) {
      byte [] buf = dst;
      int bufOff = off + 1;
      if (this.flags2 == 6) // Don't upper case the buffer.
        keyLen &= ~2;
      if (len > wrk)
        str = str.substring(0, wrk);
      if (((Cursor)cursor).encoder.encode(str, dst, off + 1, wrk, false)) {
        buf = ((Cursor)cursor).encoder.getEncodeBuf();
        bufOff = 0;
      }
      bufLen = ((Cursor)cursor).encoder.available();
      if ((keyLen & (int)2) != 0)
        bufLen = upperCaseInto(buf, bufOff, dst, off + 1, bufLen, wrk);
    }
    else {
      bufLen = collateString(str, dst, off + (int)1, wrk);
    }
    if ((super.flags & 2) != 0) {
      writeTerminator(dst, offset, bufLen);
      bufLen++;
    }
    if (((Cursor)cursor).partialKey && ((Cursor)cursor).partialKeyOrdinal == kind)
      return bufLen + 1;
    off += bufLen + 1;
    dst[off++] = 1;
    dst[off++] = 0;
    dst[off++] = 0;
    dst[off] = 0;
    return bufLen + 5;
  }

  /**
   * Counts the flag byte and its key bytes, then adds the two or four remaining trailer bytes.
   */
  int sizeOf(byte [] data, int off) {
    int flags = (data[off] & (int)0xff);
    if (flags == 128 || flags == 192)
      return 1;
    int len = PrefixPage.countTerminatorBytes(data, off + 1, compactLength, (super.flags & 2) != 0);
    len++;
    return len + (compactLength ? 2 : 4);
  }

  /**
   * Records the position before measuring; null states occupy one byte.
   */
  int seekTo(int off) {
    position = off;
    int flags = (int)(row.byteAt(off) & (int)0xff);
    if (flags == 128 || flags == 192)
      return 1;
    int len = row.scanForTerminator(off, compactLength, (super.flags & 2) != 0);
    return len + (compactLength ? 2 : 4);
  }

  int headerLength() { return maxLength; }

  boolean isFixed() { return true; }

  CollatedStringCodec(int columnWidth, int maxStoredLength, Locale locale, int storeVersion) {
    // A width below 1 defaults to 32.
    if (columnWidth < 1)
      columnWidth = 32;
    this.locale = locale;
    maxLength = columnWidth;
    flags2 = 4;
    flags2 = maxStoredLength;
    if (!DataStore.isCompatibleLocale(locale))
      super.flags &= ~4;
    collator = null;
    // Old stores always use the short form; for example flags2 2 with bit 4 set is compact, flags2
    // 6 is not.
    compactLength = storeVersion < 14 || (super.flags & 4) != 0 && maxStoredLength != 6;
    if (storeVersion >= 458752) {
      if (compactLength)
        extraLength = 3;
      else
        extraLength = 5;
      maxLength += extraLength;
    }
    // The collator exists only on the collation path, which is what hasLocale reports.
    if ((super.flags & 4) == 0)
      collator = new CollationKeyEncoder(locale);
  }
}
