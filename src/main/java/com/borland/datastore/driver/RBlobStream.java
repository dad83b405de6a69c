/*
 * Reads a blob's bytes from a remote server as an InputStream, one chunk at a time, over a writer
 * shared with the rest of the result. setData loads a short packed header, from which the total
 * length is decoded. The first fetchChunk sends that header with the start offset and the row
 * stamp; later fetches send only the handle and blob id. read, skip and decodeBlob drain the
 * reader's buffered chunk and call fetchChunk when it runs dry. Every network exchange holds the
 * writer's lock, and close releases the server side only once a chunk has been requested.
 */
package com.borland.datastore.driver;

import com.borland.datastore.StringDecoder;
import com.borland.dbx.stream.DbxFieldPacker;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class RBlobStream extends InputStream {

   private RDriverResult result;
   private StreamWriter writer;
   private StreamReader reader;
   private boolean closed;
   private int handle;
   private int startOffset;
   /**
    * Row stamp taken from result.currentRow in setData; close sets it to -1.
    */
   private long resultVersion;
   /**
    * Set by the first fetchChunk and cleared by close. It decides whether a fetch sends the header
    * and whether close sends a release.
    */
   private boolean requested;
   /**
    * Packed field header copied in by setData. It is resent with the first request, and the blob
    * length is decoded from it.
    */
   private byte[] buffer;
   private int blobId;
   private int length;
   /**
    * Counts bytes received from the server, including those still buffered in reader and not yet
    * consumed.
    */
   private int bytesRead;
   private int chunkLength;

   /**
    * Passes each received chunk to the decoder and fetches the next one until all length bytes
    * have arrived, then decodes the last chunk. The finally block resets the decoder even when a
    * fetch throws.
    */
   final String decodeBlob(StringDecoder decoder)
           throws IOException {
      try {
         while (this.bytesRead < this.length) {
            this.reader.decodeRemaining(decoder);
            this.fetchChunk();
         }
         this.reader.decodeRemaining(decoder);
         String decodedString = decoder.getDecodedString();
         return decodedString;
      } finally {
         decoder.initDecoder();
      }
   }

   public int getLength() {
      return this.length;
   }

   private final void sendRequest()
           throws IOException {
      try {
         this.reader.request();
      } catch (SQLException e) {
         throw new IOException(e.getMessage());
      }
      // reply code 66 carries an error message from the server
      if (this.reader.request == 66) {
         try {
            throw new IOException(this.reader.readString());
         } catch (SQLException e) {
            throw new IOException(e.getMessage());
         }
      }
   }

   private final void fetchChunk()
           throws IOException {
      try {
         synchronized (this.writer) {
            if (this.result.dataStreamReader == null) {
               throw new IOException(Res.getMessage(17));
            }
            // The result has moved to another row since setData. Closing marks the stream closed
            // if a chunk was already requested, so ensureOpen then throws instead of reading stale
            // data.
            if (this.result.currentRow != this.resultVersion) {
               this.close();
               this.ensureOpen();
            }
            this.writer.writeReq((byte) 20);
            this.writer.writeInt(this.handle);
            this.writer.writeInt(this.blobId);
            this.writer.writeBoolean(this.requested);
            // Only the first request carries the start offset, the stamp minus one and the header
            // bytes.
            if (!this.requested) {
               this.writer.writeInt(this.startOffset);
               this.writer.writeLong(this.resultVersion - 1L);
               this.writer.write(this.buffer, 0, this.chunkLength);
            }
            this.writer.send();
            this.sendRequest();
         }
         this.requested = true;
         // bytesRead grows by the size of the chunk now buffered in reader.
         this.bytesRead += this.reader.remaining();
      } catch (SQLException e) {
         throw new IOException(e.getMessage());
      }
   }

   public void close()
           throws IOException {
      try {
         synchronized (this.writer) {
            if (this.requested) {
               if (this.result.dataStreamReader != null) {
                  this.writer.writeReq((byte) 21);
                  this.writer.writeInt(this.handle);
                  this.writer.writeInt(this.blobId);
                  this.writer.send();
               }
               // With the stamp at -1, a later fetchChunk sees a mismatch with the current row
               // (unless it is -1) and fails through ensureOpen.
               this.resultVersion = -1L;
               this.requested = false;
               this.closed = true;
            }
         }
      } catch (SQLException e) {
         throw new IOException(e.getMessage());
      }
   }

   public int available()
           throws IOException {
      // Unfetched bytes plus buffered bytes. For example, length 100, bytesRead 60 and 10 still
      // buffered gives 50.
      return this.length - this.bytesRead + this.reader.remaining();
   }

   /**
    * Consumes whole buffered chunks while n covers them, fetching more as needed, then skips the
    * rest inside the current chunk. Example: length 100, 40 fetched and buffered, skip(150). After
    * the chunk, n is 110 and 60 bytes are unfetched, so the excess is 50; bytesRead jumps to 100
    * and the call returns 100.
    */
   public long skip(long n)
           throws IOException {
      this.ensureOpen();
      long requestedCount = n;
      for (int buffered = this.reader.remaining(); n >= (long) buffered; buffered = this.reader.remaining()) {
         n -= (long) buffered;
         this.reader.skip(buffered);
         int unfetched = this.length - this.bytesRead;
         if (n > (long) unfetched) {
            long excess = n - (long) unfetched;
            this.bytesRead = this.length;
            return requestedCount - excess;
         }
         if (n == 0L) {
            return requestedCount;
         }
         this.fetchChunk();
      }
      if (n > 0L) {
         this.reader.skip((int) n);
      }
      return requestedCount;
   }

   public int read(byte[] bytes, int offset, int count)
           throws IOException {
      // A request larger than what is left is clamped. It returns -1 only when nothing remains.
      if (count > this.available()) {
         count = this.available();
         if (count == 0) {
            return -1;
         }
      }
      if (count == 0) {
         return 0;
      }
      int start = offset;
      int end = offset + count;
      // Copies each whole buffered chunk and fetches the next until the current chunk can finish
      // the request. Example: count 50 with 20 buffered copies 20, fetches, then copies 30.
      while (this.reader.remaining() < end - offset) {
         offset += this.reader.read(bytes, offset, this.reader.remaining());
         this.fetchChunk();
      }
      if (offset < end) {
         offset += this.reader.read(bytes, offset, end - offset);
      }
      // end - offset is 0 here, so this returns the clamped count.
      return count - (end - offset);
   }

   private final void ensureOpen()
           throws IOException {
      if (this.closed) {
         throw new IOException(Res.bundle.getString(0));
      }
   }

   public int read()
           throws IOException {
      this.ensureOpen();
      if (this.reader.remaining() == 0) {
         if (this.available() == 0) {
            return -1;
         }
         this.fetchChunk();
      }
      // The mask returns the byte as 0–255, keeping -1 free for end of stream.
      return this.reader.read() & 255;
   }

   final void setOffset(int offset)
           throws IOException {
      // Releases the server side first so the next fetch sends the new start offset.
      if (this.requested) {
         this.close();
      }
      this.startOffset = offset;
   }

   /**
    * The reader and the 14-byte header buffer are created on first use, so count must fit in 14
    * bytes. Each call takes a fresh blob id by incrementing the result's pendingRowCount and
    * resets the read position.
    */
   final void setData(byte[] data, int offset, int count)
           throws IOException {
      if (this.reader == null) {
         this.buffer = new byte[14];
         this.reader = new StreamReader(this.writer);
      }
      if (this.requested) {
         this.close();
      }
      System.arraycopy(data, offset, this.buffer, 0, count);
      this.resultVersion = this.result.currentRow;
      this.blobId = ++this.result.pendingRowCount;
      this.chunkLength = count;
      this.length = DbxFieldPacker.getBlobLength(this.buffer, 0);
      this.bytesRead = 0;
      this.closed = false;
   }

   /**
    * Shares the result, writer, handle and start offset. The reader and buffer stay null until
    * setData runs.
    */
   RBlobStream(RBlobStream stream) {
      super();
      this.result = stream.result;
      this.writer = stream.writer;
      this.handle = stream.handle;
      this.startOffset = stream.startOffset;
   }

   RBlobStream(RDriverResult result, StreamWriter writer, int handle) {
      super();
      this.result = result;
      this.writer = writer;
      this.handle = handle;
   }
}
