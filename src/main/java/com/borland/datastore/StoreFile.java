package com.borland.datastore;

import java.io.File;
import java.util.Vector;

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

  /** Forces the blocks written to the file to the disk. */
  final synchronized void sync() {
    try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(BlockStream.getAbsoluteFile(fileName), "rw")) {
      file.getFD().sync();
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
   * The secret whose key the blocks of an encrypted file go through, for the user who opens it;
   * null when the file is not encrypted. Block 0, which holds no stream, keeps the secret once for
   * each user who may start the database up (writeKeys), with the user's name, through a key made
   * from the user's password digest; another password, or another user, is refused.
   */
  static final char[] openKey(String fileName, int blockSize, String user, String digest) {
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
    CipherKey key = new CipherKey(digest.toCharArray());
    for (int i = 0, at = PLAIN_LENGTH + 2; user != null && i < Packer.unpackShort(block, PLAIN_LENGTH); i++) {
      int length = Packer.unpackShort(block, at) & 0xFFFF;
      key.decrypt(i, new byte[16], 0, block, at + 2, block, at + 2, length);
      String entry = new String(block, at + 2, length, java.nio.charset.StandardCharsets.UTF_8);
      if (entry.regionMatches(true, 0, user + "\n", 0, user.length() + 1) && entry.substring(user.length() + 1).matches("[0-9a-f]{32}")) {
        return entry.substring(user.length() + 1).toCharArray();
      }
      at += 2 + length;
    }
    throw new DataStoreException(2051, Res.bundle.getString(90));
  }

  /** Writes block 0 of an encrypted file: the secret under each user's password digest. */
  static final void writeKeys(String fileName, int blockSize, char[] secret, Vector names, Vector digests) {
    byte[] block = new byte[blockSize];
    block[0] = 1;
    Packer.packShort(block, PLAIN_LENGTH, names.size());
    for (int i = 0, at = PLAIN_LENGTH + 2; i < names.size(); i++) {
      byte[] entry = (names.elementAt(i) + "\n" + new String(secret)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
      Packer.packShort(block, at, entry.length);
      new CipherKey(((String) digests.elementAt(i)).toCharArray()).encrypt(i, new byte[16], 0, entry, 0, block, at + 2, entry.length);
      at += 2 + entry.length;
    }
    try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(BlockStream.getAbsoluteFile(fileName), "rw")) {
      file.write(block);
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
  }

  /**
   * Writes every block of the closed file but block 0 (writeKeys) again through the cipher, and
   * then its log's blocks (the files named after logName), whole, as TxLogFile's streams read them
   * with the key.
   */
  static final void encryptFile(String fileName, String logName, int blockSize, CipherKey key) {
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
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
    // the log's block size, DatabaseEngine's default, which its settings keep
    int logBlockSize = 4096;
    byte[] logBlock = new byte[logBlockSize];
    for (int number = 0; ; number++) {
      String log = DatabaseEngine.fileName(logName, number);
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
