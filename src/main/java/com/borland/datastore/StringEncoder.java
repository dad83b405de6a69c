/*
 * Hands out the bytes encoded between readOff and encodeOff through read calls, moving readOff
 * forward as they are consumed.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxStringEncoder;

import java.io.IOException;
import java.io.InputStream;

public final class StringEncoder extends DbxStringEncoder {
  private EncoderInputStream inputStream;

  public final int read(byte[] buffer, int offset, int length) {
    // Copies at most the unread bytes; when none are unread, or the length is below 1, it returns
    // -1.
    if (length > this.encodeOff - this.readOff) {
      length = this.encodeOff - this.readOff;
    }

    if (length < 1) {
      return -1;
    } else {
      System.arraycopy(this.encodeBuf, this.readOff, buffer, offset, length);
      this.readOff += length;
      return length;
    }
  }

  public final int read() throws IOException {
    // The mask gives 0..255, so a stored byte is never mistaken for -1.
    return this.readOff >= this.encodeOff ? -1 : this.encodeBuf[this.readOff++] & 0xFF;
  }

  public final int available() {
    return this.encodeOff - this.readOff;
  }

  public final InputStream getInputStream() {
    // Created on first use and reused afterwards.
    if (this.inputStream == null) {
      this.inputStream = new EncoderInputStream(this);
    }
    return this.inputStream;
  }
}
