package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads up to a fixed number of bytes of a stream ahead, so a caller can learn whether a value
 * fits before it decides where to write it; reset rewinds to the first byte read ahead, and
 * reading goes on into the rest of the stream.
 */
public class ReadAheadInputStream extends InputStream {
  private final byte[] ahead;
  private int count;
  private int pos;
  private InputStream in;

  public ReadAheadInputStream(int capacity) {
    ahead = new byte[capacity];
  }

  /**
   * Reads ahead from in; the number of bytes read ahead, -1 for an empty stream.
   */
  public int setInputStream(InputStream in) throws IOException {
    this.in = in;
    count = 0;
    pos = 0;
    int n;
    while (count < ahead.length && (n = in.read(ahead, count, ahead.length - count)) > 0)
      count += n;
    return count == 0 ? -1 : count;
  }

  public void reset() {
    pos = 0;
  }

  public boolean markSupported() {
    return false;
  }

  public int read() throws IOException {
    if (pos < count)
      return ahead[pos++] & 0xFF;
    return in == null ? -1 : in.read();
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    int done = 0;
    if (pos < count) {
      done = Math.min(len, count - pos);
      System.arraycopy(ahead, pos, buf, off, done);
      pos += done;
    }
    if (done < len && in != null) {
      int n = in.read(buf, off + done, len - done);
      if (n > 0)
        done += n;
    }
    return done == 0 ? -1 : done;
  }

  public int available() throws IOException {
    return count - pos + (in == null ? 0 : in.available());
  }
}
