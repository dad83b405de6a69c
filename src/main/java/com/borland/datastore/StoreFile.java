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

  StoreFile(String fileName, int version, int blockSize, boolean readOnly, Directory directory) {
    this.fileName = fileName;
    this.fileLimit = version;
    this.readOnly = readOnly;
    this.freeList = directory;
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
}
