/*
 * Reads a blob as an InputStream, one block at a time. Each block is a row-width slice that a
 * subclass loads through fetchBlock into a byte array. open must run first: it binds the owning
 * StoreStream, the total length and the block size. Reads then advance bufPos through the current
 * block and call loadBlock for the next block once the current one is used up. Each read compares
 * the owner's generation and page id with cachedEb and blockId, and reloads the current block when
 * either differs. Reads run under the owner's monitor, and reads, seek and available raise an
 * IOException once the owner's owner is null.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

public abstract class BlobStream
    extends InputStream
{
  /**
   * The page id and generation the loaded block was read under; read and isStale compare them with
   * the owner's handle to detect a stale buffer.
   */
  int blockId;
  int cachedEb;
  int blockStart;
  /**
   * Index in buf of the block's last valid byte, so the block holds blockEnd - blockStart bytes.
   */
  int blockEnd;
  int tailSize;
  /**
   * Index in buf of the last byte consumed. The next byte is at bufPos + 1, so blockStart sits one
   * before the block's first byte.
   */
  int bufPos;
  byte[] buf;
  /**
   * Index of the loaded block; -1 until one is loaded, which remaining treats as nothing consumed.
   */
  int blockIndex;
  private int blockSize;
  private StoreStream handle;
  /**
   * Byte count consumed at the last mark, as computed by mark.
   */
  private int markPos;
  private int length;
  StoreStream owner;

  public int getLength()
  {
    return this.length;
  }

  final void openBlock(ColumnDescriptor descriptor, int index)
  {
    this.blockIndex = index;
    this.bufPos = (descriptor.index - 1);
    this.buf = descriptor.source;
    this.blockStart = this.bufPos;
    // Starts as the bytes left from this block on, then is capped at one block. With blockSize 100
    // and length 250, block 0 gets blockStart + 100 and block 2 gets blockStart + 50.
    this.blockEnd = (getLength() - index * this.blockSize);
    if (this.blockEnd > this.blockSize)
      this.blockEnd = (this.blockStart + this.blockSize);
    else
      this.blockEnd += this.blockStart;
    this.tailSize = (descriptor.getCursor() - descriptor.index);
  }

  String decodeString(StringDecoder decoder)
  {
    try
    {
      // Loads each following block while bytes remain and passes the decoder the bytes after
      // bufPos, up to and including blockEnd.
      while ((available() > 0) && (loadBlock(this.blockIndex + 1, 0, this.blockIndex < 0)))
      {
        decoder.decode(this.buf, this.bufPos + 1, this.blockEnd - this.bufPos);
        this.bufPos = this.blockEnd;
      }
    }
    catch (IOException e)
    {
      // IOExceptions are handed to DataSetException.IOException, and the text decoded so far is
      // still returned.
      DataSetException.IOException(e);
    }
    return decoder.getDecodedString();
  }

  final void throwNotOpen() throws IOException
  {
    throw new IOException(Res.bundle.getString(126));
  }

  private final boolean isValidBlock(int block, int offset)
  {
    if (block > -1)
      return (this.blockIndex == -1) || (block == 0) || (block < this.blockIndex);
    return false;
  }

  final boolean loadBlock(int block, int offset, boolean force)
    throws IOException
  {
    if (this.owner.owner == null)
      throwNotOpen();
    // Moves on only when forced, when loading block 0, or when the current block is full. A short
    // block is the blob's last one, so false then means end of data.
    if ((block > -1) && ((force) || (block == 0) || (this.blockEnd - this.blockStart == this.blockSize)))
      try
      {
        if (fetchBlock(block))
        {
          // Places the cursor offset bytes into the fetched block, which is how seek lands
          // mid-block.
          this.bufPos += offset;
          return true;
        }
      }
      catch (DataSetException e)
      {
        throw new IOException(e.getMessage());
      }
    return false;
  }

  abstract boolean fetchBlock(int block);

  public void seek(long pos)
    throws IOException
  {
    if (this.owner.owner == null)
      throwNotOpen();
    if (pos < 0L)
      pos = 0L;
    // Drops the current block so that loadBlock is forced to fetch afresh.
    this.blockIndex = (this.bufPos = this.blockEnd = -1);
    // With blockSize 100, pos 250 gives block 2 and offset 50, so the next read returns byte 250.
    // pos 200 becomes block 1 with offset 100, leaving the cursor at that block's end.
    int offset = (int)(pos % this.blockSize);
    int block = (int)(pos / this.blockSize);
    // a position on a block boundary is the end of the previous block
    if ((offset == 0) && (pos > 0L))
    {
      block--;
      offset = this.blockSize;
    }
    synchronized (this.owner)
    {
      loadBlock(block, offset, true);
    }
  }

  final int remaining()
  {
    if (this.blockIndex < 0)
      return getLength();
    // Subtracts the full blocks before the current one and the bytes consumed in it, capped at
    // blockEnd. With blockSize 100, length 250, block 1 and 30 bytes consumed, the result is 250 -
    // 100 - 30 = 120.
    return getLength() - this.blockIndex * this.blockSize - ((this.bufPos > this.blockEnd ? this.blockEnd : this.bufPos) - this.blockStart);
  }

  public int available()
    throws IOException
  {
    if (this.owner.owner == null)
      throwNotOpen();
    return remaining();
  }

  public boolean isOpen()
  {
    return this.owner.owner != null;
  }

  private final void reloadCurrent()
    throws IOException
  {
    // Steps back so that the offset passed counts only the bytes before the current one; the
    // increment afterwards restores the position.
    this.bufPos -= 1;
    loadBlock(this.blockIndex, this.bufPos - this.blockStart, true);
    this.bufPos += 1;
  }

  public int read(byte[] dest, int off, int len)
    throws IOException
  {
    synchronized (this.owner)
    {
      if (this.owner.owner == null)
        throwNotOpen();
      int requested = len;
      while (len > 0)
      {
        if (this.bufPos + 1 > this.blockEnd)
        {
          // A stale buffer forces the load even when the current block was short.
          if (!loadBlock(this.blockIndex + 1, 0, isStale()))
            break;
        }
        else if ((this.owner.handle.generation2 != this.cachedEb) || (((StoreRowState)this.owner.handle).pageStream.pageId != this.blockId))
          reloadCurrent();
        int chunk = this.blockEnd - this.bufPos;
        if (chunk > len)
          chunk = len;
        System.arraycopy(this.buf, this.bufPos + 1, dest, off, chunk);
        off += chunk;
        len -= chunk;
        this.bufPos += chunk;
      }
      // Returns -1 only when no byte was copied of some asked for; a short count (0 for none
      // asked) is returned otherwise.
      if (requested == len && requested > 0)
        return -1;
      return requested - len;
    }
  }

  // true when the cached block no longer matches the owner's current block
  private final boolean isStale()
  {
    return (this.owner.handle.generation2 != this.cachedEb) || (((StoreRowState)this.owner.handle).pageStream.pageId != this.blockId);
  }

  public int read()
    throws IOException
  {
    synchronized (this.owner)
    {
      if (this.owner.owner == null)
        throwNotOpen();
      // Pre-increments bufPos; after a block load it is incremented again, because the load leaves
      // it one before the first byte.
      this.bufPos += 1;
      if (this.bufPos > this.blockEnd)
      {
        if (!loadBlock(this.blockIndex + 1, 0, isStale()))
          return -1;
        this.bufPos += 1;
      }
      else if ((this.owner.handle.generation2 != this.cachedEb) || (((StoreRowState)this.owner.handle).pageStream.pageId != this.blockId))
      {
        reloadCurrent();
      }
      return this.buf[this.bufPos] & 0xFF;
    }
  }

  public void mark(int readLimit)
  {
    // readLimit is ignored, so the mark holds for any distance.
    this.markPos = (getLength() - remaining());
  }

  public boolean markSupported()
  {
    return true;
  }

  public void reset()
    throws IOException
  {
    // Seeks only when there is a position to return to; a mark at 0 with no block loaded needs
    // nothing.
    if ((this.markPos != 0) || (this.blockIndex > -1))
      seek(this.markPos);
  }

  final void open(StoreStream stream, int length)
  {
    this.owner = stream;
    this.handle = stream;
    this.length = length;
    this.blockSize = stream.getRowWidth();
    // Every index starts at -1, meaning no block is loaded and the whole length remains.
    this.blockIndex = -1;
    this.blockStart = (this.bufPos = -1);
    this.blockEnd = (this.blockId = -1);
  }

  /**
   * Reads the rest of the blob as text, through the decoder of the form the string codecs write
   * (StringColumnCodec.encodeFrom: a byte a character, or after 0xFF two).
   */
  final String readString(StringDecoder decoder)
  {
    byte[] chunk = new byte[4096];
    try
    {
      int n;
      while ((n = read(chunk, 0, chunk.length)) > 0)
        decoder.decode(chunk, 0, n);
      return decoder.getDecodedString();
    }
    catch (IOException e)
    {
      com.borland.dx.dataset.DataSetException.IOException(e);
      return null;
    }
  }
}
