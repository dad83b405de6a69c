package com.borland.datastore;

import java.text.Collator;
import java.util.Locale;

class CollationKeyEncoder {

  private int strength;

  private Collator collator;

  CollationKeyEncoder(Locale locale) {
    collator = Collator.getInstance(locale);
  }

  /**
   * Returns the key bytes that precede the first pair of zero bytes.
   */
  private byte [] trimTerminator(byte [] key) {
    int offset = 0;
    // Find end with terminators...
    while (offset < key.length - 1 && ((key[offset++] != 0) | (key[offset++] != 0))) {
      continue;
    }
    // Example: 41 00 00 00 stops at offset 4 and returns 41 00. When the first pair is zero, the
    // whole key is returned.
    if (offset > 2) {
      byte [] shrink = new byte[offset - 2];
      System.arraycopy(key, 0, shrink, 0, offset - 2);
      return shrink;
    }
    return key;
  }

  /**
   * Copies the byte pairs up to the first pair of zero bytes, and from there on
   * only the second byte of each pair.
   */
  private byte [] removeNullPairs(byte [] key) {
    boolean nullFound = false;
    int fill = 0;
    // Compacts the pairs in place before copying into the shorter array.
    for (int i = 0; i < key.length - 1; i = i + 2) {
      if (key[i] == 0 && key[i + 1] == 0)
        nullFound = true;
      if (!nullFound)
        key[fill++] = key[i];
      key[fill++] = key[i + 1];
    }
    byte [] shrink = new byte[fill];
    System.arraycopy(key, 0, shrink, 0, fill);
    return shrink;
  }

  public int collate30(String str, byte []keyBuf, int offset, int keyLength, boolean trimTerm) {
    byte [] key = collator.getCollationKey(str).toByteArray();
    byte [] output = null;
    // Partial keys keep only the bytes before the first zero pair.
    if (trimTerm)
      output = trimTerminator(key);
    else
      output = removeNullPairs(key);
    int len = (output.length < keyLength) ? output.length : keyLength;
    System.arraycopy(output, 0, keyBuf, offset, len);
    return len;
  }

  public int collate(String str, byte []keyBuf, int offset, int keyLength) {
    // guaranteed storage in bytes for Unicode
    int maxStringLength = keyLength / ((strength < 2) ? 2 : 3);

    // an embedded NUL character ends the string
    int nullByteIndex = str.indexOf(0);
    if( nullByteIndex >= 0 && nullByteIndex < maxStringLength) {
      maxStringLength = nullByteIndex;
    }
    if (maxStringLength < str.length()) {
      str = str.substring(0, maxStringLength);
    }
    byte [] key = this.collator.getCollationKey(str).toByteArray();

    --offset;
    byte b;
    int start = -1;
    int end = start + key.length;
    int endRequest = offset + keyLength;
    // One pass for each strength level up to the current strength.
    for (int level = 0; level <= strength; level++) {
      int endPair = start + 2 * (endRequest - offset);
      int endOut = end < endPair ? end : endPair;

      // Copy the low byte of each pair while the high byte is zero
      while (start < endOut) {
        if (key[++start] != 0) {
          --start;
          break;
        }
        b = key[++start];
        // A low byte of 0xFF switches to pair mode. Back up so the pair is copied whole.
        if (b == -1) {
          start -= 2;
          break;
        }
        if (b != 0) {
          keyBuf[++offset] = b;
          continue;
        }
        // A zero pair is written as 1 and ends the single-byte run for this level.
        keyBuf[++offset] = 1;
        endOut = -1;
      }
      if (start < endOut) {
        keyBuf[++offset] = -1;
        int endAvailable = start + (endRequest - offset) - 1;
        int endIn = end < endAvailable ? end : endAvailable;
        while (start < endIn) {
          b = keyBuf[++offset] = key[++start];
          if ((byte)(b | (keyBuf[++offset] = key[++start])) == 0) {
            // A zero pair becomes 00 01 and ends the pair run.
            keyBuf[offset] = (byte)0x01;
            endIn = -1;
          }
        }
      }
    }
    // Returns the number of bytes written into keyBuf.
    return offset - (endRequest - keyLength);
  }

  void setStrength(boolean primary, boolean identical) {
    // The values 0, 1 and 2 are Collator.PRIMARY, SECONDARY and TERTIARY.
    strength = primary ? 0 : identical ? 1 : 2;
    collator.setStrength(strength);
  }
}
