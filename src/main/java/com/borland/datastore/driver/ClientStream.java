package com.borland.datastore.driver;

import java.io.IOException;
import java.io.InputStream;

/**
 * On the server, a streamed parameter whose bytes are still on the client. The first read asks
 * the client for segment seg (request 78); the client answers with packets of request 22 and raw
 * bytes, ending with an empty one, which StreamWriter.readClientStream turns into reads.
 */
class ClientStream extends InputStream {
  boolean requested;
  boolean endOfStream;
  private final StreamWriter writer;
  private final StreamReader reader;
  private final int seg;

  ClientStream(StreamWriter writer, StreamReader reader, int seg) {
    this.writer = writer;
    this.reader = reader;
    this.seg = seg;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (endOfStream)
      return -1;
    if (len == 0)
      return 0;
    int n = writer.readClientStream(reader, seg, buf, off, len, this);
    return n == 0 && endOfStream ? -1 : n;
  }

  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
  }

  /**
   * Bytes the client already sent are read to the end, so none is taken for the next request.
   */
  public void close() throws IOException {
    if (requested) {
      byte[] skip = new byte[4096];
      while (read(skip, 0, skip.length) >= 0) {
      }
    }
  }
}
