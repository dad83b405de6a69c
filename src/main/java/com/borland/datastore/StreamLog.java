package com.borland.datastore;

import java.util.Vector;

/**
 * The streams' side of a logical rollback: the log hands each undone stream record here. A row
 * inserted into a table with row ids, an entry into one of its indexes, a chunk of its long
 * values, or an entry into the directory, is removed again, a deleted one goes back in and an
 * updated one gets its old bytes
 * back; a file stream's length is set back by the bytes the record added or removed. Log readers
 * that hold changed blocks of file streams register here.
 */
class StreamLog {
  private final Vector readers = new Vector();

  final synchronized void addReader(LogReader reader) {
    if (!readers.contains(reader)) {
      readers.addElement(reader);
    }
  }

  /**
   * The open table of the stream id; a table no longer open (its connection closed, as a branch
   * rolled back from another connection, or the open's undo) is opened by the directory's entry of
   * the id, or of its unique index or key (-16377), whose entry is under the table's name and
   * which the table opens with it (findIndexTable then finds it).
   */
  private final StoreRowState tableOf(DataStoreConnection con, int fileId) {
    StoreRowState table = con.owner == null ? null : con.owner.findTableStore(fileId);
    if (table == null && con.owner != null && fileId != con.owner.directory.storeId) {
      com.borland.dx.dataset.StorageDataSet dir = con.openDirectory();
      com.borland.dx.dataset.DataRow key = new com.borland.dx.dataset.DataRow(dir, "Id");
      key.setInt("Id", fileId);
      if (dir.locate(key, 32) && (dir.getShort("Type") == -32768 || dir.getShort("Type") == -16377)) {
        con.openStreamHandle(fileId, true);
        table = con.owner.findTableStore(fileId);
      }
    }
    return table;
  }

  /**
   * The open table whose long values have the stream id fileId, their stream opened (a table opens
   * it at its first use; the undo of a statement's row, newest first, opened the table).
   */
  private final StoreRowState blobTableOf(DataStoreConnection con, int fileId) {
    StoreRowState blobs = con.owner == null ? null : con.owner.findBlobTable(fileId);
    if (blobs != null) {
      blobs.rowCursor.blobStore.ensureOpen();
    }
    return blobs;
  }

  /**
   * A table writes through the log of the connection holding its connection lock (see
   * ResultHandle.lockConnection), so its undo holds that lock too, and its records go to the log,
   * an action of their own, before the lock goes (as StoreMatrixData.commitAccess does): another
   * connection's change of the same page must follow them in the log, or the open redoes it on the
   * wrong bytes.
   */
  private final ResultHandle lockTable(DataStoreConnection con, StoreRowState table) {
    ResultHandle h = con.dataStore.lockManager == null || table.cursor == null ? null
        : con.dataStore.lockManager.findLockManager(table.cursor.name, 1, 0);
    if (h != null) {
      h.lockConnection(con);
    }
    return h;
  }

  private final void unlockTable(DataStoreConnection con, ResultHandle h) {
    if (h != null) {
      con.txLog.flushPending();
      h.unlockConnection(con, false);
    }
  }

  private final void grow(DataStoreConnection con, int fileId, int bytes) {
    BlobStreamHandle node = con.owner == null ? null : con.owner.findBlobHandle(fileId);
    if (node != null) {
      node.setLength(Math.max(0, node.blobLength + bytes));
    }
  }

  final void undoInsert(DataStoreConnection con, int fileId, byte[] data, int offset, int length) {
    StoreRowState table = tableOf(con, fileId);
    if (table != null) {
      // a row of a table: the record opens with its row id, and the row is removed
      ResultHandle h = lockTable(con, table);
      try {
        table.removeRowId(com.borland.dbx.stream.DbxFieldPacker.unpackAsciiLong(data, offset));
      } finally {
        unlockTable(con, h);
      }
      return;
    }
    PersistentStoreDataSet indexed = con.owner == null ? null : con.owner.findIndexTable(fileId);
    if (indexed != null) {
      // an entry of a table's index: the record is the whole entry, its keys and the row id, and
      // that entry is removed (by its keys alone a unique index could find another row's NULL)
      ResultHandle h = lockTable(con, indexed.store);
      try {
        indexed.findIndexStore(fileId).removeKey(data, offset, length);
      } finally {
        unlockTable(con, h);
      }
      return;
    }
    StoreRowState blobs = blobTableOf(con, fileId);
    if (blobs != null) {
      // a chunk of a table's long value: the record is the whole chunk, found by its key
      ResultHandle h = lockTable(con, blobs);
      try {
        blobs.rowCursor.blobStore.handle.removeKey(data, offset, length);
      } finally {
        unlockTable(con, h);
      }
      return;
    }
    if (con.owner != null && fileId == con.owner.directory.storeId) {
      // an entry of the directory (a stream created, dropped or restructured): the record is its
      // key, which is removed again
      synchronized (con.owner.directory) {
        con.owner.directory.removeKey(data, offset, length);
      }
      return;
    }
    grow(con, fileId, -length);
  }

  final void undoDelete(DataStoreConnection con, int fileId, byte[] data, int offset, int length) {
    StoreRowState table = tableOf(con, fileId);
    if (table != null) {
      // a deleted row of a table: the record holds the whole row, which goes back in
      ResultHandle h = lockTable(con, table);
      try {
        table.insertKey(data, offset, length);
      } finally {
        unlockTable(con, h);
      }
      return;
    }
    PersistentStoreDataSet indexed = con.owner == null ? null : con.owner.findIndexTable(fileId);
    if (indexed != null) {
      // an entry of a table's index goes back in whole
      ResultHandle h = lockTable(con, indexed.store);
      try {
        indexed.findIndexStore(fileId).insertKey(data, offset, length);
      } finally {
        unlockTable(con, h);
      }
      return;
    }
    StoreRowState blobs = blobTableOf(con, fileId);
    if (blobs != null) {
      // a removed chunk of a table's long value goes back in whole
      ResultHandle h = lockTable(con, blobs);
      try {
        blobs.rowCursor.blobStore.handle.insertKey(data, offset, length);
      } finally {
        unlockTable(con, h);
      }
      return;
    }
    if (con.owner != null && fileId == con.owner.directory.storeId) {
      synchronized (con.owner.directory) {
        con.owner.directory.insertKey(data, offset, length);
      }
      return;
    }
    grow(con, fileId, length);
  }

  /**
   * A row of a table gets its old bytes back: the record's first image (newData) replaces the
   * changed range starting at streamId, the row shrinks by the bytes the update added, and a
   * second image (oldData) is the row's old trailer.
   */
  final void undoUpdate(DataStoreConnection con, PendingWrite write) {
    StoreRowState table = tableOf(con, write.fileId);
    if (table != null) {
      RowBuffer buffer = table.getRowCursor().rowBuffer;
      write.offset = write.streamId;
      write.insertBytes = write.newData;
      write.skipLength = write.length;
      write.trailer = write.oldData;
      buffer.fileInfo = write;
      ResultHandle h = lockTable(con, table);
      try {
        table.applyUpdate(new RowUpdate(write.position));
      } finally {
        buffer.fileInfo = null;
        unlockTable(con, h);
      }
      return;
    }
    grow(con, write.fileId, -write.length);
  }

  /**
   * A write of a file stream: a clear's record (data) holds the bytes the write went over, which
   * go back at their position (blockId), and the stream's length goes back to the one the write
   * found (lsnOffset); undone newest first, the first write's is the one left. A stream closed
   * since is opened again by its directory entry (as tableOf opens a table).
   */
  final void undoWrite(DataStoreConnection con, int fileId, byte[] data, int offset, int length, int blockId, int lsnOffset) {
    BlobStreamHandle node = con.owner == null ? null : con.owner.findBlobHandle(fileId);
    if (node == null && con.owner != null) {
      com.borland.dx.dataset.StorageDataSet dir = con.openDirectory();
      com.borland.dx.dataset.DataRow key = new com.borland.dx.dataset.DataRow(dir, new String[] { "Id", "Type" });
      key.setInt("Id", fileId);
      key.setShort("Type", (short) 8192);
      if (dir.locate(key, 32)) {
        con.owner.getFileStream(con, dir.getString("StoreName"));
        node = con.owner.findBlobHandle(fileId);
      }
    }
    if (node != null) {
      if (data != null) {
        node.undoWrite(con, data, offset, length, blockId);
      }
      node.setLength(lsnOffset);
    }
  }

  final void undoAppend(DataStoreConnection con, int fileId, int blocks) {
    grow(con, fileId, -blocks * con.dataStore.blockSize);
  }
}
