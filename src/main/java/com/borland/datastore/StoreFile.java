package com.borland.datastore;

import java.io.File;

/**
 * The database file as its owner opened it: its name, format version, size in blocks and the
 * directory that frees the space of deleted streams.
 */
class StoreFile {
  private final String fileName;
  /** The format version the file was written with. */
  int fileLimit;
  int blockCount;
  Directory freeList;
  private final boolean readOnly;
  /** The block size the file is laid out in. */
  int rootNode;
  /** The backup log that keeps old block images, when one runs. */
  Object backupLog;
  /** Writes the cache's blocks to the file. */
  StoreFile blockWriter = this;

  StoreFile(String fileName, int version, int blockSize, boolean readOnly, Directory directory) {
    this.fileName = fileName;
    this.fileLimit = version;
    this.readOnly = readOnly;
    this.freeList = directory;
    this.rootNode = blockSize;
    this.blockCount = (int) (BlockStream.getAbsoluteFile(fileName).length() / blockSize);
  }

  final String getFileName() {
    return fileName;
  }

  /**
   * The file's length in bytes now.
   */
  final long getLength() {
    return BlockStream.getAbsoluteFile(fileName).length();
  }

  final boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Whether the file may be used in the mode: 1 asks for writing, anything else for reading.
   */
  final boolean hasAccess(int mode) {
    File file = BlockStream.getAbsoluteFile(fileName);
    return mode == 1 ? !readOnly && (!file.exists() || file.canWrite()) : file.canRead();
  }

  final int getVersion() {
    return fileLimit;
  }

  /**
   * Writes the block of the cache entry at its place (cacheId times the block size) in the file.
   */
  final synchronized void writeBlock(CacheEntry entry) {
    try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(BlockStream.getAbsoluteFile(fileName), "rw")) {
      file.seek((long) entry.cacheId * rootNode);
      file.write(entry.data, 0, Math.min(entry.data.length, rootNode));
      if (entry.cacheId >= blockCount) {
        blockCount = entry.cacheId + 1;
      }
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
  }

  /**
   * Fills the cache entry with its block from the file; a block past the file's end reads as zeros.
   */
  final synchronized void readBlock(CacheEntry entry) {
    java.util.Arrays.fill(entry.data, (byte) 0);
    File f = BlockStream.getAbsoluteFile(fileName);
    long at = (long) entry.cacheId * rootNode;
    if (at >= f.length()) {
      return;
    }
    try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(f, "r")) {
      file.seek(at);
      file.read(entry.data, 0, (int) Math.min(Math.min(entry.data.length, rootNode), f.length() - at));
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
  }
}
