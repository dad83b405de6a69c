/*
 * Adapts a DbxStreamReader to InputStream and counts the bytes read, so that available() can
 * report what remains of a known size. setSource resets that count so one instance can be reused
 * for another stream.
 */
package com.borland.datastore.driver;

import com.borland.dbx.stream.DbxStreamReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Used to pass the streamed result of a bytestream to the application.
 */
class StreamReaderInputStream extends InputStream
{

  private DbxStreamReader source;
  private int bytesRead;

  void setSource(DbxStreamReader stream)
  {
    this.bytesRead = 0;
    this.source = stream;
  }

  public void reset() throws IOException
  {
    // Do nothing.
  }

  public int available() throws IOException
  {
    // A size of zero or less, such as the -1 of an unknown length, gives 0. For example, a size of
    // 100 with 40 bytes read gives 60.
    long size = source.size();
    if (size > 0)
    {
      return (int) (size - bytesRead);
    } else
    {
      return 0;
    }
  }

  public int read(byte[] buf, int offset, int count) throws IOException
  {
    int cnt;
    cnt = source.read(buf, offset, count);
    if (cnt > 0)
    {
      bytesRead += cnt;
    }
    return cnt;
  }

  public int read() throws IOException
  {
    // Only the array form of read is supported.
    throw new IOException();
  }

}
