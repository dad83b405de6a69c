/*
 * Performs block-level I/O on one store file through separate read and write BufferedFile handles,
 * each guarded by its own monitor. Whole-block reads and writes check that a block starts and ends
 * with the same marker byte. They can also encrypt or decrypt it with a CipherKey that initCrypto
 * sets once; raw reads and writes skip both steps. Because the two handles lock separately,
 * pendingRead and pendingWrite make a read and a write aimed at one file position wait for each
 * other. Failures go through handleIOError, which either reports the error or returns so that the
 * surrounding loop retries.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.jb.util.EventMulticaster;
import com.borland.jb.util.FastStringBuffer;
import com.borland.platform.system.PlatformUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class BlockStream
{
  private BufferedFile readStream;
  private BufferedFile writeStream;
  private transient CipherKey cipher;
  /**
   * Offset of the flag byte in a block header. The bytes up to it, rounded up to a 16-byte
   * boundary, stay in clear text; 0 means the whole block is encrypted.
   */
  private transient int decryptOffset;
  private transient byte[] writeCryptBuf;
  private transient byte[] writeBlockBuf;
  private transient byte[] readCryptBuf;
  private transient byte[] readBlockBuf;
  /**
   * Bits set in the flag byte to mark a block as stored encrypted.
   */
  private transient int checksumMask;
  /**
   * When set, a block that fails the marker check is replaced by an empty marked block instead of
   * raising an error.
   */
  private boolean zeroFill;
  /**
   * Set by every write and cleared by syncFile, so a sync runs only after data was written.
   */
  private boolean dirty;
  /**
   * Index up to which writeBlocks has written blocks; requests below it are trimmed.
   */
  private transient int writtenBlocks;
  private transient boolean logEnabled;
  DatabaseEngine blobInfo;
  private FileStatusLog errorHandler;
  private FileStatusLog activeHandler;
  private EventMulticaster savedEventHandler;
  private EventMulticaster eventHandler;
  // file position of the read in progress, -1 when none
  private long pendingRead = -1L;
  // file position of the write in progress, -1 when none
  private long pendingWrite = -1L;
  String path;
  private boolean allowWrite;
  /**
   * When nonzero, a block read without decryption that fails the marker check is retried with
   * decryption if its slot field at offset 11 equals this value.
   */
  int expectedSlot;

  public static int getFileIO(String name)
  {
    // Returns 0 for any name.
    return 0;
  }

  final int getWritten()
  {
    return this.writtenBlocks;
  }

  final void setWritten(int count)
  {
    this.writtenBlocks = count;
  }

  final void initCrypto(CipherKey key, int offset, int mask, int blockSize)
  {
    // Only the first non-null key takes effect; later calls keep the existing cipher, offsets and
    // buffers.
    if ((this.cipher == null) && (key != null))
    {
      this.cipher = key;
      this.decryptOffset = offset;
      this.checksumMask = mask;
      // Each direction gets a 16-byte buffer handed to the cipher, plus a full-block buffer that
      // holds the encrypted form.
      this.writeCryptBuf = new byte[16];
      this.writeBlockBuf = new byte[blockSize];
      this.readCryptBuf = new byte[16];
      this.readBlockBuf = new byte[blockSize];
    }
  }

  final Object getWriteStream()
  {
    return this.writeStream;
  }

  // clears a pending position and wakes a thread waiting on the same position
  private synchronized void releasePending(boolean read)
  {
    // Checked before clearing: a waiter can exist only when both positions matched, and notify
    // wakes the thread blocked in waitPending.
    int waiting = (this.pendingRead == this.pendingWrite) && (this.pendingRead != -1L) ? 1 : 0;
    if (read)
      this.pendingRead = -1L;
    else
      this.pendingWrite = -1L;
    if (waiting != 0)
      notify();
  }

  // records a pending position and waits while a read and a write hit the same position
  private synchronized void waitPending(long pos, boolean read)
  {
    if (read)
      this.pendingRead = pos;
    else
      this.pendingWrite = pos;
    // wait releases only this object's monitor, not the stream lock the caller holds, so the
    // opposite operation can still clear its position.
    if ((this.pendingRead == this.pendingWrite) && (this.pendingRead != -1L))
      try
      {
        wait();
      }
      catch (Exception e)
      {
        DataSetException.throwExceptionChain(e);
      }
  }

  final void swapHandlers(boolean suspend)
  {
    // Suspending stashes both handlers and sets them to null, which makes I/O errors fail instead
    // of being offered for retry. Resuming restores the stashed pair.
    if (suspend)
    {
      this.activeHandler = this.errorHandler;
      this.errorHandler = null;
      this.savedEventHandler = this.eventHandler;
      this.eventHandler = null;
    }
    else
    {
      this.errorHandler = this.activeHandler;
      this.eventHandler = this.savedEventHandler;
    }
  }

  final void setErrorHandler(FileStatusLog handler)
  {
    this.errorHandler = handler;
    if (this.allowWrite)
      this.activeHandler = this.errorHandler;
  }

  final void setEventHandler(EventMulticaster multicaster)
  {
    this.eventHandler = multicaster;
  }

  final void closeStreams()
  {
    try
    {
      // Closes the writer first, and the finally block closes the reader even if that fails; both
      // fields end up null. An IOException is passed to DataSetException.IOException.
      try
      {
        if (this.writeStream != null)
          synchronized (this.writeStream)
          {
            this.writeStream.close();
            this.writeStream = null;
          }
      }
      finally
      {
        if (this.readStream != null)
          synchronized (this.readStream)
          {
            this.readStream.close();
            this.readStream = null;
          }
      }
    }
    catch (IOException e)
    {
      DataSetException.IOException(e);
    }
  }

  final void syncFile()
  {
    try
    {
      boolean doSync = false;
      synchronized (this.writeStream)
      {
        // dirty is tested and cleared under the write lock, but the sync runs outside it. No sync
        // happens while the monitor is present and ignoring pulses.
        boolean allowed = !((IOMonitorBridge.isMonitorAvailable()) && (isTracing()));
        if (this.dirty && allowed)
        {
          doSync = true;
          this.dirty = false;
        }
      }
      if (doSync)
      {
        this.writeStream.sync();
        if (this.logEnabled)
          IOMonitorBridge.sync(this.path);
      }
    }
    catch (IOException e)
    {
      DataSetException.IOException(e);
    }
  }

  final void writeBlocks(int block, int blockSize, int count, byte[] data)
  {
    synchronized (this.writeStream)
    {
      // Blocks below writtenBlocks are dropped from the request. With writtenBlocks 10, block 8
      // and count 5, blocks 10, 11 and 12 are written and writtenBlocks ends at 12.
      if (block < this.writtenBlocks)
      {
        count -= (this.writtenBlocks - block);
        block = this.writtenBlocks;
      }
      if (count > 0)
      {
        // The first block goes through writeBlock, which seeks and checks the markers. The rest
        // follow with no seek, relying on the file position left by the previous write.
        writeBlock(block, blockSize, data, 0, blockSize, false);
        this.writtenBlocks = block;
        long l = this.writtenBlocks * 4096L;
        while (--count > 0)
        {
          while (true)
          {
            try
            {
              this.writeStream.write(data, 0, blockSize);
              this.dirty = true;
              if (IOMonitorBridge.isMonitorAvailable())
                traceWrite(this.path, l, data, data.length);
            }
            catch (IOException e)
            {
              // After handleIOError returns, the same block write is retried.
              handleIOError(e);
              continue;
            }
            this.writtenBlocks += 1;
            break;
          }
        }
      }
    }
  }

  final long fileLength()
  {
    // Retries until the length can be read; the loop ends only by returning or by handleIOError
    // reporting the error.
    while (true)
    {
      try
      {
        synchronized (this.readStream)
        {
          return this.readStream.length();
        }
      }
      catch (IOException e)
      {
        if (this.errorHandler != null)
          this.errorHandler.fileLengthError(this.path, e);
        handleIOError(e);
      }
    }
  }

  static final boolean fileExists(String name)
  {
    return getAbsoluteFile(resolvePath(name)).exists();
  }

  final void handleIOError(IOException e)
  {
    // With no event handler the error goes straight to DataSetException.IOException. Otherwise an
    // event of type 7 is dispatched already cancelled, so a listener must clear the cancel to have
    // the caller retry.
    if (this.eventHandler == null)
      DataSetException.IOException(e);
    ResponseEvent event = new ResponseEvent(this, 7, e);
    event.cancel();
    this.eventHandler.dispatch(event);
    if (event.isCancel())
      DataSetException.IOException(e);
    if (this.errorHandler != null)
      this.errorHandler.errorRetry(this.path, e);
  }

  /**
   * Returns only when a listener answers ok and the file has since been removed; every other case
   * reports a "file exists" IOException. The constructor calls this in a loop while the file
   * exists.
   */
  final void handleExistsError(String name)
  {
    String str = resolvePath(name);
    if (this.eventHandler != null)
    {
      if (this.errorHandler != null)
        this.errorHandler.fileExistsError(str);
      ResponseEvent event = new ResponseEvent(this, 9, str);
      event.cancel();
      this.eventHandler.dispatch(event);
      if ((event.isOk()) && (!fileExists(str)))
        return;
    }
    DataSetException.IOException(new IOException(Res.bundle.format(159, str)));
  }

  final int readBlock(int block, int blockSize, byte[] data, int offset, int len, boolean decrypt)
  {
    // The long cast keeps block * blockSize from overflowing int for large files.
    long l = (long)block * blockSize;
    byte[] target = data;
    synchronized (this.readStream)
    {
      while (true)
      {
        try
        {
          seekRead(l);
          if (this.logEnabled)
            IOMonitorBridge.read(this.path, l, len);
          // When decrypting, the stored block is read into readBlockBuf and the plain text is
          // rebuilt in data.
          if (decrypt)
            target = this.readBlockBuf;
          waitPending(l, true);
          int read = this.readStream.read(target, offset, len);
          if (decrypt)
          {
            int plainLen = 0;
            if (this.decryptOffset != 0)
            {
              // the header up to the flag byte, rounded up to the cipher block, is not encrypted
              plainLen = (this.decryptOffset + 16) / 16 * 16;
              // A clear flag bit marks a block stored without encryption, and the whole buffer is
              // copied as is.
              decrypt = (this.readBlockBuf[this.decryptOffset] & this.checksumMask) != 0;
              if (decrypt)
                System.arraycopy(this.readBlockBuf, 0, data, offset, plainLen);
            }
            if (decrypt)
              this.cipher.decrypt((int)l / this.readBlockBuf.length, this.readCryptBuf, 0, this.readBlockBuf, plainLen, data, offset + plainLen, this.readBlockBuf.length - plainLen);
            else
              System.arraycopy(this.readBlockBuf, 0, data, offset, this.readBlockBuf.length);
          }
          releasePending(true);
          // a valid block starts and ends with the same 0x55 or 0xAA marker byte
          if ((read != len) || (data[0] != data[(len - 1)]) || ((data[0] != 85) && (data[0] != -86)))
          {
            if (this.zeroFill)
            {
              int length = data.length;
              int i = 0;
              // Zero fill clears every byte and then rewrites 0x55 at both ends, so the block
              // passes the marker check on later reads.
              while (++i < length)
                data[i] = 0;
              data[0] = 85;
              data[(data.length - 1)] = 85;
            }
            else
            {
              // A block whose slot matches but fails the check may be encrypted, so it is read
              // again with decryption.
              if ((this.expectedSlot != 0) && (DbxFieldPacker.unpackInt(data, 11) == this.expectedSlot) && (this.cipher != null) && (!decrypt))
                return readBlock(block, blockSize, data, offset, len, true);
              if (decrypt)
              {
                byte[] decoded = new byte[data.length];
                this.cipher.decrypt((int)l / this.readBlockBuf.length, this.readCryptBuf, 0, this.readBlockBuf, 0, decoded, offset + 0, this.readBlockBuf.length);
              }
              // The error text holds the path, position, requested and read sizes, the decrypt
              // offset, both marker bytes, a dump of the first 27 header bytes and the file
              // length.
              FastStringBuffer buffer = new FastStringBuffer();
              buffer.append(this.path);
              buffer.append(" pos:  x");
              buffer.append(Long.toHexString(l));
              buffer.append(" request:  ");
              buffer.append(Integer.toString(len));
              buffer.append(" read:  ");
              buffer.append(Integer.toString(read));
              buffer.append(" decryptOff:  ");
              buffer.append(Integer.toString(this.decryptOffset));
              buffer.append(" flip/flop:  x");
              buffer.append(Integer.toHexString(data[0] & 0xFF));
              buffer.append('/');
              buffer.append(Integer.toHexString(data[(len - 1)] & 0xFF));
              buffer.append(" decrypting:  " + decrypt);
              ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              PrintStream out = new PrintStream(bytes);
              BlockLog.dump(out, " Block Header", data, 0, 27);
              out.flush();
              buffer.append(bytes.toString());
              buffer.append(" length:  x");
              buffer.append(Long.toHexString(this.readStream.length()));
              DataStoreException.raiseUnitError(buffer.toString());
            }
          }
          // Returns the requested length rather than the count read, because a short read has
          // already been caught by the check above.
          return len;
        }
        catch (IOException e)
        {
          // The pending position is cleared before error handling so that a waiting writer is not
          // left blocked during a retry.
          releasePending(true);
          if (this.errorHandler != null)
            this.errorHandler.readError(this.path, l, offset, len, e);
          handleIOError(e);
        }
      }
    }
  }

  final void setZeroFill(boolean zeroFill)
  {
    this.zeroFill = zeroFill;
  }

  final boolean tryReadBlock(int block, int blockSize, byte[] data, int offset, int len, boolean decrypt)
  {
    // Any exception from readBlock, including a raised unit error, becomes false.
    try
    {
      if (this.logEnabled)
        IOMonitorBridge.read(this.path, (long)offset * len, len);
      readBlock(block, blockSize, data, offset, len, decrypt);
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  final int readRaw(long pos, byte[] data, int offset, int len)
  {
    // Unlike readBlock, returns the stream's own count and applies neither the marker check nor
    // decryption.
    synchronized (this.readStream)
    {
      while (true)
      {
        try
        {
          seekRead(pos);
          if (this.logEnabled)
            IOMonitorBridge.read(this.path, pos, len);
          waitPending(pos, true);
          int read = this.readStream.read(data, offset, len);
          releasePending(true);
          return read;
        }
        catch (IOException e)
        {
          releasePending(true);
          if (this.errorHandler != null)
            this.errorHandler.readError(this.path, pos, offset, len, e);
          handleIOError(e);
        }
      }
    }
  }

  final void writeBlock(int block, int blockSize, byte[] data, int offset, int len, boolean encrypt)
  {
    long l = (long)block * blockSize;
    byte[] source = data;
    synchronized (this.writeStream)
    {
      while (true)
      {
        try
        {
          data = source;
          seekWrite(l);
          byte b = data[0];
          // Refuses to write a block whose first byte is not 0x55 or 0xAA, or whose last byte
          // differs from its first.
          if (((b != 85) && (b != -86)) || (b != data[(len - 1)]))
            DataStoreException.raiseDbError(this.path);
          data[0] = b;
          data[(len - 1)] = b;
          if (this.logEnabled)
            IOMonitorBridge.write(this.path, l, len);
          waitPending(l, false);
          if (encrypt)
          {
            int plainLen = 0;
            if (this.decryptOffset != 0)
            {
              plainLen = (this.decryptOffset + 16) / 16 * 16;
              // Sets the flag bit in the caller's array so that readBlock will decrypt this block.
              // The header through that byte is then copied into writeBlockBuf unencrypted.
              data[this.decryptOffset] = ((byte)(data[this.decryptOffset] | (byte)this.checksumMask));
              System.arraycopy(data, 0, this.writeBlockBuf, 0, plainLen);
            }
            this.cipher.encrypt((int)l / this.writeBlockBuf.length, this.writeCryptBuf, 0, data, offset + plainLen, this.writeBlockBuf, plainLen, len - plainLen);
            // From here on the encrypted copy is written in place of the caller's data.
            data = this.writeBlockBuf;
          }
          this.writeStream.write(data, offset, len);
          releasePending(false);
          this.dirty = true;
          if (IOMonitorBridge.isMonitorAvailable())
            traceWrite(this.path, l, data, len);
          return;
        }
        catch (IOException e)
        {
          // writeError is called twice, before and after handleIOError; the second call means a
          // retry follows.
          releasePending(false);
          if (this.errorHandler != null)
            this.errorHandler.writeError(this.path, l, offset, len, false, e);
          handleIOError(e);
          if (this.errorHandler != null)
            this.errorHandler.writeError(this.path, l, offset, len, true, e);
        }
      }
    }
  }

  static final boolean isTracing()
  {
    if (IOMonitorBridge.isMonitorAvailable())
      return IOMonitorBridge.isPulseIgnored();
    return false;
  }

  private final void traceWrite(String name, long pos, byte[] data, int len)
    throws IOException
  {
    if (IOMonitorBridge.isMonitorAvailable())
    {
      isTracing();
      // While the monitor has writes paused, this write's path, position, length and engine
      // sequence are reported to it; the sequence is 0 without blobInfo.
      if ((IOMonitorBridge.isMonitorAvailable()) && (IOMonitorBridge.isWritesPaused()))
        IOMonitorBridge.pauseWritesFor(resolvePath(name), pos, len, this.blobInfo == null ? 0L : this.blobInfo.getSequence());
    }
  }

  final void writeRaw(long pos, byte[] data, int offset, int len)
  {
    // Writes bytes at any position with no marker check or encryption, retrying through
    // handleIOError the same way writeBlock does.
    synchronized (this.writeStream)
    {
      while (true)
      {
        try
        {
          seekWrite(pos);
          if (this.logEnabled)
            IOMonitorBridge.write(this.path, pos, len);
          waitPending(pos, false);
          this.writeStream.write(data, offset, len);
          releasePending(false);
          this.dirty = true;
          if (IOMonitorBridge.isMonitorAvailable())
            traceWrite(this.path, pos, data, len);
          return;
        }
        catch (IOException e)
        {
          releasePending(false);
          if (this.errorHandler != null)
            this.errorHandler.writeError(this.path, pos, offset, len, false, e);
          handleIOError(e);
          if (this.errorHandler != null)
            this.errorHandler.writeError(this.path, pos, offset, len, true, e);
        }
      }
    }
  }

  private final void seekRead(long pos)
    throws IOException
  {
    this.readStream.seek(pos);
    if (this.logEnabled)
      IOMonitorBridge.seek(this.path);
  }

  private final void seekWrite(long pos)
    throws IOException
  {
    this.writeStream.seek(pos);
    if (this.logEnabled)
      IOMonitorBridge.seek(this.path);
  }

  public static final File getAbsoluteFile(String name)
  {
    return new File(new File(resolvePath(name)).getAbsolutePath());
  }

  private static final String absolutePath(String name)
  {
    return new File(resolvePath(name)).getAbsolutePath();
  }

  public static final String expandDataDirectory(String context, String path)
  {
    String str = "|datadirectory|";
    // Only a leading "|datadirectory|", matched without regard to case, is expanded:
    // "|DataDirectory|a.jds" becomes the data directory, a separator and "a.jds". Other paths are
    // returned unchanged.
    if ((path.charAt(0) == '|') && (path.toLowerCase().startsWith(str)))
      path = PlatformUtil.getDataDirectory(context) + File.separator + path.substring(str.length());
    return path;
  }

  static final String resolvePath(String name)
  {
    // Uses a null context for the data directory lookup.
    return expandDataDirectory(null, name);
  }

  BlockStream(EventMulticaster multicaster, String fileName, String mode, boolean create, int bufferSize, int ioType)
  {
    this.eventHandler = multicaster;
    this.path = resolvePath(fileName);
    String absolute = absolutePath(this.path);
    this.logEnabled = false;
    this.logEnabled = IOMonitorBridge.isMonitorStreamSet();
    if (create)
      while (true)
      {
        try
        {
          while (fileExists(absolute))
            handleExistsError(absolute);
          new FileOutputStream(absolute).close();
        }
        catch (IOException e)
        {
          handleIOError(e);
          continue;
        }
        this.dirty = true;
        break;
      }
    // Retries until the handles open; after a failure both are closed before handleIOError decides
    // whether to try again.
    while (true)
      try
      {
        if (this.logEnabled)
          IOMonitorBridge.open(this.path);
        this.readStream = new JavaIOStream();
        // The reader is always a read-only JavaIOStream. A writer exists only when mode is not
        // "r", and ioType 2 selects the native implementation.
        this.readStream.open(absolute, "r", bufferSize, 3);
        if (!mode.equals("r"))
        {
          if (ioType == 2)
            this.writeStream = new NativeIOStream();
          else
            this.writeStream = new JavaIOStream();
          this.writeStream.open(absolute, mode, bufferSize, ioType);
        }
        return;
      }
      catch (IOException e)
      {
        closeStreams();
        handleIOError(e);
      }
  }
}
