/*
 * Reads and writes one database file through RandomAccessFile, optionally holding a second handle
 * on the same path whose "d" mode writes content through synchronously. open chooses the handle,
 * and seek, read, write and length go through whichever one activeFile holds. enableBuffering
 * swaps the handles and carries the file position across. sync forces the primary handle to disk,
 * retries on failure and reports each failure through logSyncFailure.
 */
package com.borland.datastore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

public class JavaIOStream
    extends BufferedFile
{
  //-------------------------------------------------------------------------
  // private implementation

  private RandomAccessFile primaryFile;
  /**
   * Opened only when open sees rwhints 1 or 2, in the given mode plus "d", so "rw" becomes "rwd".
   */
  private RandomAccessFile shadowFile;
  private RandomAccessFile activeFile;

  //-------------------------------------------------------------------------
  // private implementation

  private final void logSyncFailure(FileDescriptor fd, SyncFailedException ex, int loopCount)
      throws IOException
  {
    StringBuffer msg = new StringBuffer();
    // start with loop count
    msg.append(loopCount + " sync failure for:  " + path);
    msg.append("\nFileDescriptor.sync():  " + ex.getMessage());
    msg.append("\nFile.exists():  " + new File(path).exists());
    try {
      msg.append("\nFileDescriptor.valid():  " + fd.valid());
    }
    catch (Exception fdException) {
      msg.append("\nFileDescriptor.valid() failed:  " + fdException.getMessage());
    }
    // see if we can read the file
    try {
      activeFile.seek(0);
      msg.append("\nRead first byte:  " + activeFile.read());
    }
    catch (Exception ex2) {
      msg.append("\nRead first byte failed:  " + ex2.getMessage());
    }

    // loopCount starts at 0, so the eleventh failure runs the space test and throws the report,
    // which ends sync's retries. Earlier failures only print the report, so sync tries again.
    if (loopCount == 10) {
      // see if it is a space issue - try to allocate 4MB of space in a file
      // whose directory is the same as used by this BufferedFile
      String spaceFile = new File(path).getParent() + File.separator + "TestSyncFailureLog";
      try {
        new File(spaceFile).delete(); // no such file for sure
        // ensure the file exists
        new FileOutputStream(spaceFile).close();
        RandomAccessFile raf = new RandomAccessFile(spaceFile, "rw");
        try {
          // 1000 writes of a 4096-byte buffer at consecutive offsets should grow the file to
          // 4,096,000 bytes.
          int writeBufferSize = 4096;
          int iterations = 1000;
          byte[] writeBuffer = new byte[writeBufferSize];
          for (int i = 0; i < iterations; i++) {
            raf.seek(i * writeBuffer.length);
            raf.write(writeBuffer);
          }
        } finally {
          raf.close();
        }
        msg.append("\nwrote " + spaceFile + " to size of " + new File(spaceFile).length());
        new File(spaceFile).delete();
      } catch (Exception ex2) {
        msg.append("\nSpace allocation test on " + spaceFile + " failed:  " + ex2.getMessage());
        new File(spaceFile).delete();
      }
      msg.append('\n');
      throw new IOException(msg.toString());
    }
    else {
      System.out.println(msg.toString());
      System.out.flush();
    }
  }

  //-------------------------------------------------------------------------
  // BufferedFile implementation

  public void close()
      throws IOException
  {
    if (primaryFile != null) primaryFile.close();
    if (shadowFile != null) shadowFile.close();
  }

  long length()
      throws IOException
  {
    return activeFile.length();
  }

  public void sync()
      throws IOException
  {
    // The shadow handle is not synced here because its "d" mode already writes content through.
    if (activeFile == primaryFile) {
      FileDescriptor fd = activeFile.getFD();
      // There are at most 11 attempts: the loop ends on success or on the IOException thrown at
      // loopCount 10.
      for (int loopCount = 0; true; loopCount++) {
        try {
          fd.sync();
          break;
        }
        catch (SyncFailedException fileException) {
          logSyncFailure(fd, fileException, loopCount);
        }
      }
    }
    onRead();
  }

  public void seek(long pos)
      throws IOException
  {
    activeFile.seek(pos);
  }

  int read(byte[] b, int off, int len)
      throws IOException
  {
    return activeFile.read(b, off, len);
  }

  public void write(byte[] b, int off, int len)
      throws IOException
  {
    onWrite();

    activeFile.write(b, off, len);
  }

  void enableBuffering(boolean distinctReadStream)
      throws IOException
  {
    // Needs shadowFile, so open must have seen rwhints 1 or 2. The new handle takes the old one's
    // pointer, such as 8192, so I/O continues at the same offset.
    if (distinctReadStream) {
      activeFile = primaryFile;
      activeFile.seek(shadowFile.getFilePointer());
    }
    else {
      activeFile = shadowFile;
      activeFile.seek(primaryFile.getFilePointer());
    }
  }

  //-------------------------------------------------------------------------
  // public implementation

  public void open(String path, String mode, int share, int rwhints)
      throws IOException
  {
    // Any hint other than 1 or 2 uses the primary handle alone.
    boolean writeBuffered = rwhints == 2 || rwhints == 1;
    this.configure(path, writeBuffered);

    primaryFile = new RandomAccessFile(path, mode);

    if (writeBuffered) {
      shadowFile = new RandomAccessFile(path, mode+"d");
      activeFile = shadowFile;
    }
    else {
      activeFile = primaryFile;
    }
  }
}
