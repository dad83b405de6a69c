package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds up to limit bytes in buffer, then streams pages of rowWidth bytes through writer; writePos
 * is the index of the last byte written, -1 when empty.
 */
class CursorOutputStream extends OutputStream {
  private Cursor cursor;
  private BlobDataStream writer;
  private int limit;
  private int writePos;
  private boolean streaming;
  byte[] buffer;
  long immutableRef;
  int immutableRowId;
  private int totalWritten;
  private int pageSize;
  private int pageStart;
  private int pageEnd;
  private int blockIndex;
  private byte[] pageBuffer;

  private void flushPage() throws IOException {
    try {
      // Zero on the first call after open, which only opens the first page window but still writes
      // ref record 0.
      int pageUsed = writePos - pageStart;
      totalWritten += pageUsed;
      if (pageUsed > 0) {
        writer.flushBlob(pageUsed);
      }
      writer.writeRefRecord(this, ++blockIndex);
      pageStart = writePos;
      pageEnd = writePos + pageSize;
    }
    catch (DataSetException ex) {
      // Only the message carries over to the IOException.
      throw new IOException(ex.getMessage());
    }
  }

  void attachBuffer(byte[] buf, int startAt) {
    // writePos points at the last byte written, so startAt is the next slot filled.
    writePos = startAt - 1;
    pageBuffer = buf;
    // writer must be a StoreStream; its rowWidth sets the page size.
    pageSize = ((StoreStream) writer).rowWidth;
  }


  int size() {
    return streaming ? totalWritten : writePos + 1;
  }

  public void close() throws IOException {
    // Flushes only a partial streamed page; buffered bytes stay in buffer.
    if (streaming && writePos > pageStart)
      flushPage();
  }

  public void flush() {
  }

  /**
   * Writes len bytes from the specified byte array starting at offset to
   * this output stream. Bytes are buffered until the limit is reached and
   * streamed page by page afterwards.
   * @param b byte[] the data.
   * @param offset int the start offset in the data.
   * @param len int the number of bytes to write.
   */
  public void write(byte[] b, int offset, int len) throws IOException {
    if (streaming) {
      int avail = pageEnd - writePos;
      // A full page, or the -1 window left by open, is flushed before copying.
      if (avail == 0) {
        flushPage();
        avail = pageEnd - writePos;
      }
      // Fills each page completely and flushes it before copying the rest.
      while (len > avail) {
        System.arraycopy(b, offset, pageBuffer, writePos + 1, avail);
        len -= avail; offset += avail;
        writePos = pageEnd;
        flushPage();
        avail = pageEnd - writePos;
      }
      if (len < 20) {
        // Short copies go through a loop with the same result as the arraycopy branch.
        --offset; ++len;
        while (--len > 0) {
          pageBuffer[++writePos] = b[++offset];
        }
      }
      else {
        System.arraycopy(b, offset, pageBuffer, writePos + 1, len);
        writePos += len;
      }
    }
    else {
      // Switches once the write would pass the last buffer slot: limit 100, writePos 89, len 10
      // still fits at index 99.
      if (writePos + len >= limit) {
        switchToStreaming();
        write(b, offset, len);
      }
      else {
        System.arraycopy(b, offset, buffer, writePos + 1, len);
        writePos += len;
      }
    }
  }

  /**
   * Reopens the stream in streaming mode and writes the buffered bytes out.
   */
  private void switchToStreaming() throws IOException {
    // Taken before open resets writePos to -1.
    int blobSize = writePos + 1;
    if (cursor.allocatesBlobIds) {
      try {
        immutableRef = writer.nextBlobId();
      }
      catch (DataSetException ex) {
        throw new IOException(ex.getMessage());
      }
      // If the id request fails, the IOException reaches the caller.
      immutableRowId = -1;
    }
    open(cursor, writer, immutableRef, immutableRowId);
    // Must follow open, which sets streaming back to false when limit is at least 1.
    streaming = true;
    // Replays the buffered bytes through the streaming path before the pending write.
    write(buffer, 0, blobSize);
  }

  public void write(int b) throws IOException {
    if (streaming) {
      if (writePos >= pageEnd)
        flushPage();
      pageBuffer[++writePos] = (byte) b;
    }
    else {
      if (writePos + 1 >= limit) {
        switchToStreaming();
        write(b);
      }
      else {
        buffer[++writePos] = (byte) b;
      }
    }
  }

  final void open(Cursor cursor, BlobDataStream writer, long firstRef, int rowRef) {
    this.cursor = cursor;
    this.writer = writer;
    immutableRef = firstRef;
    immutableRowId = rowRef;
    blockIndex = -1;
    writePos = pageEnd = pageStart = -1;
    totalWritten = 0;
    // A limit below 1 streams from the start; the constructor allocates no buffer then.
    if (limit < 1)
      streaming = true;
    else
      streaming = false;
  }

  CursorOutputStream(int size) {
    limit = size;
    if (size > 0)
      buffer = new byte[size];
  }
}
