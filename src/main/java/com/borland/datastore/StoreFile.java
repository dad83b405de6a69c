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
  /** The key the blocks go through once the database is encrypted, null while it is not. */
  private final CipherKey cipher;
  private final byte[] iv = new byte[16];

  /**
   * Like BlockStream's, an encrypted block keeps its header below byte 16 as is, with its flag
   * (byte 0, which a block leaves 0) set, and the rest goes through the cipher. A block without
   * the flag is read as stored.
   */
  private static final int PLAIN_LENGTH = 16;

  StoreFile(String fileName, int version, int blockSize, boolean readOnly, Directory directory, CipherKey cipher) {
    this.fileName = fileName;
    this.cipher = cipher;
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
      int length = Math.min(entry.data.length, rootNode);
      file.write(cipher == null ? entry.data : encode(cipher, iv, entry.cacheId, entry.data, length), 0, length);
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
      int length = (int) Math.min(Math.min(entry.data.length, rootNode), f.length() - at);
      file.read(entry.data, 0, length);
      if (cipher != null && entry.data[0] != 0) {
        cipher.decrypt(entry.cacheId, iv, 0, entry.data, PLAIN_LENGTH, entry.data, PLAIN_LENGTH, length - PLAIN_LENGTH);
      }
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
  }

  /** The block as it is written through the cipher: its header as is with the flag set, the rest encrypted. */
  private static byte[] encode(CipherKey cipher, byte[] iv, int block, byte[] data, int length) {
    byte[] stored = new byte[length];
    System.arraycopy(data, 0, stored, 0, PLAIN_LENGTH);
    stored[0] = 1;
    cipher.encrypt(block, iv, 0, data, PLAIN_LENGTH, stored, PLAIN_LENGTH, length - PLAIN_LENGTH);
    return stored;
  }

  /**
   * The key of an encrypted file for the user who opens it, null when the file is not encrypted.
   * Block 0, which holds no stream, keeps through the cipher the name of the user who starts the
   * database up; a key made from another password, or another user, is refused.
   */
  static final CipherKey openKey(String fileName, int blockSize, String user, char[] password) {
    File f = BlockStream.getAbsoluteFile(fileName);
    if (f.length() < blockSize) {
      return null;
    }
    byte[] block = new byte[blockSize];
    try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(f, "r")) {
      file.readFully(block);
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
    if (block[0] == 0) {
      return null;
    }
    CipherKey key = new CipherKey(password == null ? new char[0] : password);
    key.decrypt(0, new byte[16], 0, block, PLAIN_LENGTH, block, PLAIN_LENGTH, blockSize - PLAIN_LENGTH);
    int length = Packer.unpackShort(block, PLAIN_LENGTH) & 0xFFFF;
    if (user == null || length > blockSize - PLAIN_LENGTH - 2
        || !new String(block, PLAIN_LENGTH + 2, length, java.nio.charset.StandardCharsets.UTF_8).equalsIgnoreCase(user)) {
      throw new DataStoreException(2051, Res.bundle.getString(90));
    }
    return key;
  }

  /**
   * Writes every block of the closed file again through the cipher, block 0 with the user who
   * starts the database up, and then its log's blocks, whole, as TxLogFile's streams read them
   * with the key.
   */
  static final void encryptFile(String fileName, int blockSize, String user, CipherKey key) {
    File f = BlockStream.getAbsoluteFile(fileName);
    byte[] iv = new byte[16];
    byte[] block = new byte[blockSize];
    try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(f, "rw")) {
      for (int id = 1; id < file.length() / blockSize; id++) {
        file.seek((long) id * blockSize);
        file.readFully(block);
        file.seek((long) id * blockSize);
        file.write(encode(key, iv, id, block, blockSize));
      }
      java.util.Arrays.fill(block, (byte) 0);
      byte[] name = user.getBytes(java.nio.charset.StandardCharsets.UTF_8);
      Packer.packShort(block, PLAIN_LENGTH, name.length);
      System.arraycopy(name, 0, block, PLAIN_LENGTH + 2, name.length);
      file.seek(0L);
      file.write(encode(key, iv, 0, block, blockSize));
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
    // the log's block size, DatabaseEngine's default, which its settings keep
    int logBlockSize = 4096;
    byte[] logBlock = new byte[logBlockSize];
    for (int number = 0; ; number++) {
      String log = fileName + "_LOG_" + Integer.toString(1000000 + number).substring(1) + ".jds";
      if (!BlockStream.fileExists(log)) {
        break;
      }
      BlockStream stream = new BlockStream(null, log, "rw", false, logBlockSize, 0);
      stream.initCrypto(key, 0, 0, logBlockSize);
      try {
        for (int id = 0; id < stream.fileLength() / logBlockSize; id++) {
          // a block never written (no markers) stays as it is
          if (stream.tryReadBlock(id, logBlockSize, logBlock, 0, logBlockSize, false)) {
            stream.writeBlock(id, logBlockSize, logBlock, 0, logBlockSize, true);
          }
        }
      } finally {
        stream.closeStreams();
      }
    }
  }
}
