/*
 * Wraps an input stream and closes it as soon as a read reaches end of stream, dropping the
 * reference. Later reads then return -1 without touching the source.
 */
package com.borland.datastore.driver;

import java.io.IOException;
import java.io.InputStream;

public class StatusLogStream extends InputStream {

  InputStream source;


  public int available()
          throws IOException
  {
    return this.source.available();
  }


  /**
   * A second call finds source null and does nothing.
   */
  public void close()
          throws IOException
  {
    if(this.source != null) {
      this.source.close();
    }

    this.source = null;
  }


  public int read(byte[] target, int offset, int length)
          throws IOException
  {
    int res;

    if(this.source == null) {
      res = -1;
    } else {
      int read = this.source.read(target, offset, length);

      if(read == -1) {
        close();
        res = -1;
      } else {
        res = read;
      }
    }
    return res;
  }


  public int read()
          throws IOException
  {
    int read;

    if(this.source == null) {
      read = -1;
    } else {
      int readVal = this.source.read();
      
      if(readVal == -1) {
        close();
        read = -1;
      } else {
        read = readVal;
      }
    }
    return read;
  }


  StatusLogStream(InputStream source)
  {
    this.source = source;
  }
}
