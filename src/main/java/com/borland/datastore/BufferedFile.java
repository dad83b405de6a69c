package com.borland.datastore;

import java.io.IOException;

/**
 * An abstract class to access data in a file.  Classes that need to do random access to a file
 * extend this class.  Standard random access methods (read, write, seek, etc) are provided as well
 * as callbacks that count reads and writes and switch buffering on or off accordingly.
 */

abstract class BufferedFile {
  String path;
  boolean buffering;
  private boolean buffered;
  private int readCount;
  private int writeCount;

  void configure(String path, boolean buffering) {
    this.path = path;
    this.buffering = buffering;
  }

  /**
   * While buffered, more than 3 reads with fewer than 32 writes turn buffering off. While
   * unbuffered, every read resets the write count. Nothing is counted when buffering is false.
   */
  void onRead() throws IOException {
    if (buffering) {
      if (buffered) {
        if (readCount == 0) {
          // The first read after buffering is switched on restarts the write count.
          writeCount = 0;
        }
        ++readCount;
        if (readCount > 3 && writeCount < 32) {
          buffered = false;
          enableBuffering(false);
        }
      }
      else {
        writeCount = 0;
      }
    }
  }

  void onWrite() throws IOException {
    if (buffering) {
      ++writeCount;
      // More than 32 writes since the last unbuffered read switch buffering on.
      if (writeCount > 32 && !buffered) {
        buffered = true;
        enableBuffering(true);
      }

    }
  }

  abstract int read(byte buffer[], int pos, int len) throws IOException;

  abstract void write(byte buffer[], int pos, int len) throws IOException;

  abstract void seek(long position) throws IOException;

  abstract long length() throws IOException;

  abstract void sync() throws IOException;

  abstract void close() throws IOException;

  abstract void open(String name, String text, int offset, int length) throws IOException;

  abstract void enableBuffering(boolean state) throws IOException;
}
