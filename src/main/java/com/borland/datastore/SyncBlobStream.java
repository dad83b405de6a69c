/*
 * Blob input stream in which every read, reset, skip, available and close call runs under the
 * connection's monitor with a stream lock held. flushBlob takes the lock, creating the directory
 * entry on first use and acquiring or upgrading the lock when the connection's read mask adds
 * bits, and then locks the connection on the handle. releaseBlob unlocks it in a finally block, so
 * the unlock happens even when the inherited call throws.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

class SyncBlobStream extends BlobStreamBase {
  private DirEntry cursorBlob;
  private ResultHandle blobTarget;

  /**
   * The first call builds the DirEntry from the owning stream's name, and later calls reuse it.
   */
  private final void flushBlob() throws IOException {
    if(this.cursorBlob == null) {
      this.cursorBlob = new DirEntry(((StoreStream)this.owner).name, 1);
    }

    int flags = this.cursorBlob.flags;
    // only the upper 16 bits of the lock mask decide whether a new lock is needed
    if(((((DataStoreConnection)this.connection).lockMaskRead | flags) & -65536) != (flags & -65536)) {
      // For example, entry flags 0x00010000 with read mask 0x00030000 differ in the upper half, so
      // a lock is taken; a mask of 0x00010000 would skip this block.
      try {
        // The first lock comes from the data store's lock manager; later ones go through the held
        // handle, which may return a replacement entry.
        if(this.blobTarget == null) {
          this.blobTarget = this.connection.dataStore.lockManager.acquire(this.connection, this.cursorBlob, ((DataStoreConnection)this.connection).lockMaskRead);
        } else {
          this.cursorBlob = this.blobTarget.acquireStreamLock(this.connection, this.cursorBlob, ((DataStoreConnection)this.connection).lockMaskRead, true);
        }
      } catch (DataSetException e) {
        // DataSetException is converted here, so stream callers see only IOException.
        throw new IOException(e.getMessage());
      }
    }

    // The connection is locked on the handle on every call, whether or not a lock was acquired
    // above.
    this.blobTarget.lockConnection(this.connection);
  }

  public SyncBlobStream(ConnectionBinding binding) {
    this.connection = binding.log.connection;
  }

  private final void releaseBlob() {
    this.blobTarget.unlockConnection(this.connection, false);
  }

  public int read() throws IOException {
    // Holding the connection's monitor keeps the lock, read and unlock of one call from
    // interleaving with another thread using the same connection.
    synchronized(this.connection) {
      this.flushBlob();
      try {
        return super.read();
      } finally {
        this.releaseBlob();
      }
    }
  }

  public int read(byte[] buffer) throws IOException {
    synchronized(this.connection) {
      this.flushBlob();
      try {
        return super.read(buffer);
      } finally {
        this.releaseBlob();
      }
    }
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    synchronized(this.connection) {
      this.flushBlob();
      try {
        return super.read(buffer, offset, length);
      } finally {
        this.releaseBlob();
      }
    }
  }

  public void reset() throws IOException {
    synchronized(this.connection) {
      this.flushBlob();
      try {
        super.reset();
      } finally {
        this.releaseBlob();
      }
    }
  }

  public long skip(long count) throws IOException {
    synchronized(this.connection) {
      this.flushBlob();
      try {
        return super.skip(count);
      } finally {
        this.releaseBlob();
      }
    }
  }

  public int available() throws IOException {
    synchronized(this.connection) {
      this.flushBlob();
      try {
        return super.available();
      } finally {
        this.releaseBlob();
      }
    }
  }

  public void close() throws IOException {
    synchronized(this.connection) {
      this.flushBlob();
      try {
        super.close();
      } finally {
        this.releaseBlob();
      }
    }
  }

  void attach(BlobDataStream cache, long offset, int kind, int length) {
    super.attach(cache, offset, kind, length);
  }
}
