package com.borland.datastore;

import com.borland.jb.util.EventMulticaster;

/**
 * Wraps an anchor file that holds two replicas of the anchor header.
 */

class AnchorFile {
  private BlockStream stream;
  private byte[] buffer;
  /**
   * Picks the replica slot for the next writeAnchor: false is block 0, true is block 1.
   */
  private boolean slotToggle;

  public AnchorHeader anchor;

  private boolean locked;

  final void setLocked(boolean lock) {
    locked = lock;
  }

  /**
   * Must be called to close the file.
   */
  final void close() {
    if (stream != null) {
      stream.closeStreams();
      stream = null;
    }
  }

  public final void writeAnchor(AnchorHeader anchor) {
    if (stream != null) {
      boolean valid = true;
      try {
        // Reads the slot about to be written so an unchanged header costs no write; a failed read
        // forces the write.
        stream.readBlock(slotToggle ? 1 : 0,
                         buffer.length, buffer, 0, buffer.length, false);
      }
      catch (Exception ex) {
        valid = false;
      }

      // if the old data is invalid or different, write the new header out
      if (TxLogFile.packHeader(buffer, anchor) || !valid) {
        stream.writeBlock(slotToggle ? 1 : 0,
                          buffer.length, buffer, 0, buffer.length, false);
      }
      // Flips even when nothing was written, so two calls in a row cover both replicas.
      slotToggle = !slotToggle;
    }
  }

  public final void setAnchor(AnchorHeader anchor) {
    this.anchor = anchor;
  }

  public final AnchorHeader getAnchor() {
    return anchor;
  }

  private EventMulticaster responseListeners;

  public final void setResponseListeners(EventMulticaster listeners) {
    responseListeners = listeners;
  }

  public AnchorFile(EventMulticaster responder, AnchorHeader header,
                    String anchorFName, AnchorHeader defaultHeader, int pageSize) {
    // A defaultHeader whose modifiedAt is 0 asks for a new file; no replica is then read or
    // checked.
    boolean createNew = (defaultHeader.modifiedAt == 0);
    boolean exists = false;
    if (!createNew)
      exists = BlockStream.fileExists(anchorFName);
	  
	int prefSize = (pageSize == 0 ? 4096 : pageSize); 
    stream = new BlockStream(responder, anchorFName, "rw", createNew, prefSize, 0);
    anchor = new AnchorHeader();
    if (createNew) {
      buffer = RowCache.createBuffer(prefSize);
    }
    else {
      // determine the page size for the anchor header replicas
      int pSize = (int) stream.fileLength() / 2;
      if (!exists)
        pSize = prefSize; // use default page size
      // A replica must be a whole multiple of 1024; a 3000-byte file gives 1500 and is rejected.
      if ( ( (pSize % 1024) != 0) ||
          (pSize < 1024)) {
        close();
        TxException.throwIndexedError(anchorFName, pSize);
      }

      // create a buffer large enough to hold a single replica
      buffer = RowCache.createBuffer(pSize);

      if (!exists) {
        // initialize the anchor file with the default header if it's not
        // already initialized
        writeAnchor(defaultHeader);
        // The second call goes to the other slot, so both replicas start out equal.
        writeAnchor(defaultHeader);
      }
      AnchorHeader header2 = new AnchorHeader();
      header2.pageSize = anchor.pageSize;

      boolean ok0 = stream.tryReadBlock(0, pageSize,
                        buffer, 0, buffer.length, false);
      if (ok0) {
        TxLogFile.unpackHeader(buffer, anchor);
      }
      else {
        // Slot 0 unreadable: a blank header stands in and is marked dirty so it gets rewritten.
        anchor = header2;
        anchor.dirty = true;
      }

      boolean ok1 = stream.tryReadBlock(1,
                        buffer.length, buffer, 0, buffer.length, false);
      if (ok1) {
        TxLogFile.unpackHeader(buffer, header2);
      }
      else {
        // Both names now hold one object, so the lastTxId comparison below finds no difference.
        header2 = anchor;
        anchor.dirty = true;

        // neither replica could be read
        if (!ok0) {
          close();
          TxException.throwDuplicateError(anchorFName);
        }
      }

      // determine if one of the replicas is out of sync
      if (header2.lastTxId != anchor.lastTxId) {
        // The replica with the higher lastTxId wins; if slot 1 wins, the next writeAnchor goes to
        // block 1.
        if (header2.lastTxId > anchor.lastTxId) {
          slotToggle = true;
          anchor = header2;
        }
        anchor.dirty = true;
      }

      // validate page size, if it is specified (the header's pageSize is the log's block size)
      if ( (pageSize != 0) &&
          ( (pSize % pageSize) != 0)) {
        close();
        TxException.throwIndexedError(anchorFName, pSize);
      }
    }
  }
}
