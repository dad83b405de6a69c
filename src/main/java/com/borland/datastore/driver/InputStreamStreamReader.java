package com.borland.datastore.driver;

import com.borland.dbx.stream.DbxStreamReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * DbxStreamReader that reads its data from an InputStream.
 */
class InputStreamStreamReader extends DbxStreamReader
{
  
  boolean endOfStream;
  InputStream input;
  
  public final long size()
  {
    // -1 marks the length as unknown, for which StreamReaderInputStream.available reports 0.
    return -1;
  }

  public final boolean eos()
  {
    return endOfStream;
  }

  public int read(byte[] data, int offset, int length)
  {
    try
    {
      int read = input.read(data, offset, length);
      // A stream may return fewer bytes before its end: read on until length or the end.
      for (int more; read > 0 && read < length; read += more)
      {
        more = input.read(data, offset + read, length - read);
        if (more < 1)
          break;
      }
      // Any read shorter than requested, -1 included, sets end of stream.
      if (read < length)
      {
        endOfStream = true;
      }
      return read;
    }
    catch (IOException ex)
    {
      throw new DbxException(1, "Read error", ex);
    }
  }
}
