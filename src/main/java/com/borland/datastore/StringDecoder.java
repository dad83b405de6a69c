/*
 * Decodes characters into a buffer that starts at 64 chars and returns them as a String,
 * optionally wrapped in double quotes; each getDecodedString resets the decoder for the next
 * value.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxCharDecoder;

public class StringDecoder extends DbxCharDecoder {

  public StringDecoder(boolean nullTerminated) {
    this.nullTerminated = nullTerminated;
    this.initDecoder();
    this.allocateBuffer();
  }

  /**
   * A size below 1 falls back to defaultSize, and 0 is returned when both are unset; otherwise the
   * result is twice the size plus one, so 10 gives 21.
   */
  static int computeBufferSize(int size, int defaultSize) {
    if (size < 1) {
      if (defaultSize == 0) {
        return 0;
      }

      size = defaultSize;
    }

    return size * 2 + 1;
  }

  private void allocateBuffer() {
    this.decodeLength = 64;
    this.decodeBuf = new char[this.decodeLength];
  }

  public final String getDecodedString() {
    if (this.addQuotes) {
      ++this.decodeOff;
      if (this.decodeOff >= this.decodeLength) {
        this.growDecodeBufTo(this.decodeLength + 1);
      }

      this.decodeBuf[this.decodeOff] = '"';
    }

    // decodeOff indexes the last written char, so the string has decodeOff + 1 chars.
    String decoded = new String(this.decodeBuf, 0, this.decodeOff + 1);
    this.initDecoder();
    return decoded;
  }

  void startQuotedString() {
    this.initDecoder();
    this.addQuotes = true;
    // The opening quote goes in the first slot after the reset, so decoded text follows it.
    ++this.decodeOff;
    this.decodeBuf[this.decodeOff] = '"';
  }
}
