package com.borland.datastore;

import java.util.Vector;

/**
 * A database's transaction log: a run of log files named after the database, each one a TxLogFile.
 * A log sequence number (LSN) holds the file number in its high 32 bits and the offset in the file
 * in its low 32 bits. LogReaders write and read records through it.
 */
class DatabaseEngine {
  /** The log's settings, as kept in the anchor. */
  AnchorHeader anchor = new AnchorHeader();
  /** The same header, read for the end (endOffset) and checkpoint positions. */
  AnchorHeader header = anchor;
  /** The reader whose restart position the log files keep up to date. */
  LogReader recoveryRegion;
  /** The store's mirror manager, which gets a copy of each log block written; null without mirrors. */
  MirrorManagerStub mirrorLog;

  /** Taken before the engine itself by work that flushes the cache through the log. */
  final Object lock = new Object();
  byte[] blockCopy;
  int blockNumber;
  boolean blockSwitched;
  boolean inThisLog;
  long syncLsn;
  boolean useAltBlock;
  boolean writePending;

  private TxManager manager;
  private FileStatusLog statusLog;
  /** Open log files, index 0 holding file number firstFile. */
  private Vector files = new Vector();
  private int firstFile;
  private Vector readers = new Vector();

  final void setTxManager(TxManager manager) {
    this.manager = manager;
    if (statusLog != null) {
      setStatusLog(statusLog);
    }
  }

  /**
   * Starts writing status entries to the newest status log file.
   */
  final void setStatusLog(FileStatusLog log) {
    statusLog = log;
    if (log != null && manager != null) {
      log.setFileName(manager.makeStatusLogName(manager.getNewestLogId()));
      log.open();
    }
  }

  final FileStatusLog getStatusLog() {
    return statusLog;
  }

  private final String fileName(int number) {
    return fileName(manager == null ? "log" : manager.getLogName(), number);
  }

  /** The name of log file number of the database whose file is named base. */
  static final String fileName(String base, int number) {
    return base + "_LOG_" + Integer.toString(1000000 + number).substring(1) + ".jds";
  }

  /**
   * Moves the log files named after from, the first kept (number or one before it) to the newest,
   * to the names after to.
   */
  static final void moveLogs(String from, String to, int number) {
    while (number > 0 && BlockStream.getAbsoluteFile(fileName(from, number - 1)).exists()) {
      number--;
    }
    try {
      for (; BlockStream.getAbsoluteFile(fileName(from, number)).exists(); number++) {
        java.nio.file.Files.move(BlockStream.getAbsoluteFile(fileName(from, number)).toPath(),
            BlockStream.getAbsoluteFile(fileName(to, number)).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
  }

  private final TxLogFile openFile(int number, boolean create) {
    TxLogFile file = new TxLogFile(manager == null ? null : manager.getLogFileSet(), 0);
    file.setBlockSize(blockSize());
    file.setFileId(number);
    file.setName(fileName(number));
    file.setBaseName("rw");
    file.setOwner(this);
    file.monitor = monitor;
    if (create) {
      file.reopen();
      file.setSink(statusLog);
      // A new log file starts one block long, so its header has a block to go in.
      file.extendLog(0, blockSize(), false);
      file.writeFileHeaders();
    } else {
      file.openStreams();
      file.setSink(statusLog);
    }
    noteLogFile(file);
    return file;
  }

  /**
   * Opens the log files from the first one kept to the newest, or creates the first one.
   */
  final synchronized void start(boolean create) {
    // recovery starts at the last checkpoint (the anchor's snapshotId), or at a new log's first
    // record, after the link record at 9
    anchor.snapshotId = manager == null ? 0L : manager.openSettings.snapshotId;
    anchor.checkpoint = anchor.snapshotId > 0L ? anchor.snapshotId : 22L;
    int number = (int) (anchor.snapshotId >> 32);
    while (number > 0 && exists(number - 1)) {
      number--;
    }
    if (create || !exists(number)) {
      firstFile = 0;
      TxLogFile file = openFile(0, true);
      files.addElement(file);
      // Lsn 9 is a fresh file's first data byte: the append cursor starts there.
      anchor.endOffset = file.appendRecord(9L, 0L, true, false);
      return;
    }
    firstFile = number;
    for (;; number++) {
      TxLogFile file = openFile(number, false);
      files.addElement(file);
      // The append cursor goes after the last good block's records (recoverTail finds them, from
      // the checkpoint in its file); appendRecord places it there, keeping the tail. An older
      // file's cursor marks its end.
      long from = anchor.snapshotId > 0L && number == anchor.snapshotId >> 32 ? anchor.snapshotId : 9L;
      anchor.endOffset = file.appendRecord(file.recoverTail(from, false), 0L, false, true);
      if (!exists(number + 1)) {
        return;
      }
    }
  }

  private final boolean exists(int number) {
    return BlockStream.getAbsoluteFile(fileName(number)).exists();
  }

  private final TxLogFile current() {
    return (TxLogFile) files.lastElement();
  }

  private final TxLogFile fileFor(long lsn) {
    int index = (int) (lsn >> 32) - firstFile;
    if (index < 0 || index >= files.size()) {
      return null;
    }
    return (TxLogFile) files.elementAt(index);
  }

  final int getFirstFile() {
    return firstFile;
  }

  final int getFirstLogNumber() {
    return firstFile;
  }

  final long getCurrentLsn() {
    return anchor.endOffset;
  }

  final long getLastLsn() {
    return anchor.endOffset;
  }

  /** The LSN of the last record written, which a block written to the file carries. */
  long lastRecordLsn;

  final long getSyncedLsn() {
    return syncLsn;
  }

  /**
   * The first LSN at or after lsn that the log still holds.
   */
  final long findLsn(long lsn) {
    long first = (long) firstFile << 32;
    return lsn < first ? first : lsn;
  }

  final int getCacheSize() {
    return anchor.cacheSize;
  }

  final long getSequence() {
    return anchor.lastTxId;
  }

  final int getAttachId() {
    return (int) anchor.cursorId;
  }

  /**
   * Records the position that recovery restarts from: the end of what is written.
   */
  final void recordLsn(long lsn) {
    if (lsn > anchor.endOffset) {
      anchor.endOffset = lsn;
    }
  }

  final synchronized void register(LogReader reader) {
    if (!readers.contains(reader)) {
      readers.addElement(reader);
    }
    recoveryRegion = reader;
  }

  /**
   * Drops a reader's hold on the log's cached blocks.
   */
  final synchronized void release(ReaderControl control) {
    control.log = null;
  }

  /**
   * Appends a record and advances the end of the log past it.
   */
  final synchronized void writeRecord(LogReader reader, byte[] data, int length) {
    if (recoveryRegion == null) {
      recoveryRegion = reader;
    }
    // A file that the record would take past MAX_LOG_SIZE is flushed and left; the log goes on in
    // the next file, whose link record points back at this file's last record.
    if (manager != null && (int) anchor.endOffset > 22 && (int) anchor.endOffset + length > manager.getMaxLogSize()) {
      flushTo(reader, anchor.endOffset, true);
      TxLogFile file = openFile(firstFile + files.size(), true);
      files.addElement(file);
      anchor.endOffset = file.appendRecord(9L, lastRecordLsn, true, false);
    }
    current().appendData(data, length, this, reader);
    lastRecordLsn = reader.prevLsn;
    anchor.endOffset = reader.restartLsn;
  }

  /**
   * Reads the record at lsn into the reader; returns the LSN after it, or 0 at the end of the log.
   */
  final synchronized long readRecord(LogReader reader, long lsn) {
    TxLogFile file = fileFor(lsn);
    if (file == null) {
      return 0L;
    }
    int next = file.readRecord(reader, lsn, true);
    if (next <= 0) {
      // The end of this file: go on with the next one, if any.
      if (fileFor(((lsn >> 32) + 1) << 32) != null) {
        // its first record, after the link record at 9
        return readRecord(reader, ((lsn >> 32) + 1) << 32 | 22L);
      }
      return 0L;
    }
    return (lsn & ~0xFFFFFFFFL) | (next & 0xFFFFFFFFL);
  }

  /**
   * At open, before the redo: the log ends after its last whole record. A record that a crash cut
   * off (the cache wrote its first blocks early, its end never reached the file) is cut from the
   * log with what follows it, so the redo stops before it and new records take its place; the
   * zeros zeroFrom leaves after the cut end the log there at a later open, too. When the last
   * whole record ends the file before the newest (the newest was begun, and no whole record, or
   * not even its link record, reached it), the newest keeps only its link record, back to that
   * record, and the redo stops at the end of that record. Returns where the redo stops.
   */
  final synchronized long findLastLsn(LogReader reader) {
    long last = 0L, lsn = anchor.checkpoint;
    for (long next; lsn < anchor.endOffset && (next = readRecord(reader, lsn)) > 0L; last = lsn, lsn = next) {
    }
    if (lsn < anchor.endOffset && lsn >> 32 == anchor.endOffset >> 32) {
      current().zeroFrom(lsn);
      anchor.endOffset = lsn;
    } else if (lsn < anchor.endOffset) {
      current().zeroFrom(anchor.endOffset >> 32 << 32 | 9L);
      anchor.endOffset = current().appendRecord(9L, last, true, false);
      return lsn;
    }
    return anchor.endOffset;
  }

  /**
   * Positions on the record that precedes lsn and returns its LSN.
   */
  final synchronized long seekRecord(LogReader reader, long lsn) {
    TxLogFile file = fileFor(lsn);
    if (file == null) {
      return 0L;
    }
    return file.findPreviousRecord(reader, lsn, true);
  }

  final synchronized void flushTo(LogReader reader, long lsn, boolean force) {
    // an lsn of an earlier file (flushed when the log went on to the next) counts as the current
    // file's start
    lsn = Math.max(lsn, (long) (firstFile + files.size() - 1) << 32);
    if (files.size() > 0 && (force || lsn > syncLsn)) {
      if (blockCopy == null) {
        blockCopy = new byte[blockSize()];
      }
      // the partial append block is copied, the blocks before it written, then the copy
      current().prepareBlockForWrite(lsn, this, force);
      current().syncAfterRead(this, reader);
      current().flushAll();
    }
  }

  /**
   * Writes the log up to its end, when that is not on the disk yet (flushAll alone would mark the
   * end synced with the append block still unwritten).
   */
  final synchronized void flush() {
    if (recoveryRegion != null) {
      flushTo(recoveryRegion, anchor.endOffset, false);
    }
  }

  final synchronized void close(long lsn, boolean force) {
    if (force) {
      flush();
    }
    for (int i = 0; i < files.size(); i++) {
      ((TxLogFile) files.elementAt(i)).close(this);
    }
    files.removeAllElements();
    readers.removeAllElements();
  }

  /**
   * Closes the log files wholly before lsn and removes them from the disk; the current file is
   * always kept. A file is closed outside this engine's monitor: its close takes the shared cache,
   * whose flush takes this engine (flushTo) while it holds the cache.
   */
  final void dropLogsBefore(long lsn) {
    int keep = (int) (lsn >> 32);
    while (true) {
      TxLogFile file;
      int number;
      synchronized (this) {
        if (files.size() <= 1 || firstFile >= keep)
          return;
        file = (TxLogFile) files.elementAt(0);
        files.removeElementAt(0);
        number = firstFile++;
      }
      file.close(this);
      BlockStream.getAbsoluteFile(fileName(number)).delete();
    }
  }

  private final int blockSize() {
    return anchor.pageSize > 0 ? anchor.pageSize : 4096;
  }

  /**
   * One block of log file number fileId, as a mirror asks for it.
   */
  final byte[] readLogBlock(int fileId, int block) {
    int size = blockSize();
    byte[] data = new byte[size];
    BlockStream stream = new BlockStream(null, fileName(fileId), "r", false, size, 0);
    try {
      stream.readBlock(block, size, data, 0, size, false);
    } finally {
      stream.closeStreams();
    }
    return data;
  }

  /**
   * Stores a block of a log file that the primary sent to this mirror.
   */
  final void writeLogBlock(int fileId, int block, byte[] data, int offset, int length) {
    int size = blockSize();
    BlockStream stream = new BlockStream(null, fileName(fileId), "rw", !BlockStream.getAbsoluteFile(fileName(fileId)).exists(), size, 0);
    try {
      stream.writeBlock(block, size, data, offset, length, false);
    } finally {
      stream.closeStreams();
    }
  }

  final void reportCorruption() {
    if (statusLog != null) {
      statusLog.operationFailed(fileName(firstFile), new java.io.IOException("log corrupt"));
    }
    DataStoreException.raiseDbError(fileName(firstFile));
  }

  // Called by the log files as blocks are written.

  final void noteLogFile(TxLogFile file) {
    inThisLog = true;
  }

  final void blockFilled(long lsn) {
    blockSwitched = true;
  }

  final void beforeBlockWrite(TxLogFile file, int block) {
    blockNumber = block;
  }

  final void afterBlockSync(LogReader reader) {
    writePending = false;
  }

  final void afterFlush() {
    syncLsn = anchor.endOffset;
  }

  final void onLogClosed() {
    inThisLog = false;
  }

  // H4: the cache monitor that each log file reports its block transfers to.
  private CacheMonitor monitor;

  final void setCacheMonitor(CacheMonitor monitor) {
    this.monitor = monitor;
    for (int i = 0; i < files.size(); i++) ((TxLogFile) files.elementAt(i)).monitor = monitor;
  }
}
