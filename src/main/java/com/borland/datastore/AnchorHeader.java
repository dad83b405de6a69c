package com.borland.datastore;

/**
 * Setters mark dirty only on a real change; -1 or 0 (see intChanged and intChangedNonZero) means
 * not given and changes nothing.
 */
class AnchorHeader implements Cloneable
{
  long endOffset;
  long checksumOffset;
  long baseOffset;

  /**
   * The value used to check valid files
   */
  int magic;
  long cursorId;
  /**
   * The original timestamp
   */
  long createdAt;

  /**
   * If this header is dirty, then some field values have changed
   */
  boolean dirty;

  boolean closed;

  boolean valid;

  /**
   * The lock state; 1 when locked.
   */
  int lockState;

  /**
   * The sync mode, 0 or 1
   */
  int syncMode;

  /**
   * Stores the locking mode
   */
  int mode;

  /**
   * The size of the row cache
   */
  int cacheSize;

  /**
   * The size of the row alloc / expansion block
   */
  int blockSize;

  /**
   * The page size of the underlying file
   */
  int pageSize;

  /**
   * The last reported thread count
   */
  int threadCount;

  /**
   * The log size
   */
  int logSize;

  /**
   * The last transaction Id
   */
  long lastTxId;
  /**
   * Transaction Id of the last known snapshot
   */
  long snapshotId;
  /**
   * The last modification time
   */
  long modifiedAt;
  /**
   * The owner name
   */
  String ownerName;
  /**
   * The user name
   */
  String userName;
  long checkpoint;

  private static final String formatTimestamp(long timestamp)
  {
    return DateTimeUtil.formatTimestamp(timestamp);
  }

  final String getCreatedText()
  {
    return formatTimestamp(createdAt);
  }

  final String getModifiedText()
  {
    return formatTimestamp(modifiedAt);
  }

  final void setUserName(String txt)
  {
    // A null name is ignored once one is set; a change only in letter case is not stored.
    if (textChanged(userName, txt))
      if (userName == null || !userName.equalsIgnoreCase(txt)) {
        userName = txt;
        dirty = true;
      }
  }

  final void setOwnerName(String txt)
  {
    if (textChanged(ownerName, txt))
      if (ownerName == null || !ownerName.equalsIgnoreCase(txt)) {
        ownerName = txt;
        dirty = true;
      }
  }

  private final boolean textChanged(String org, String txt)
  {
    // Reference comparison only; equal text in another String still reaches the caller's
    // case-insensitive check.
    if (org == null)
      return true;
    if (txt == null)
      return false;
    return org != txt;
  }

  final void setSyncMode(int mode)
  {
    if (intChanged(syncMode, mode)) {
      // Any nonzero mode is stored as 1.
      if (mode == 0)
        syncMode = 0;
      else
        syncMode = 1;
      dirty = true;
    }
  }

  final boolean isLocked()
  {
    // The unset -1 reads as unlocked.
    return lockState == 1;
  }

  final void setLockState(int state)
  {
    if (intChanged(lockState, state)) {
      if (state == 0) {
        lockState = 0;
      }
      else {
        lockState = 1;

      }
      dirty = true;
    }
  }

  final void setMode(int mode)
  {
    if (intChanged(this.mode, mode)) {
      if (mode == 1)
        this.mode = 1;
      else
        this.mode = 0;
      dirty = true;
    }
  }

  private final boolean intChanged(int org, int txt)
  {
    // -1 means unset: a stored -1 accepts any value, a passed -1 changes nothing.
    if (org == -1)
      return true;
    if (txt == -1)
      return false;
    return org != txt;
  }

  final void setCacheSize(int size)
  {
    if (intChangedNonZero(cacheSize, size)) {
      // Values outside 0..128 are stored as 0; passing 0 changes nothing.
      if (size < 0 || size > 128)
        cacheSize = 0;
      else
        cacheSize = size;
      dirty = true;
    }
  }

  final void setBlockSize(int size)
  {
    if (intChangedNonZero(blockSize, size)) {
      // Sizes below 8192 fall back to 0xC00000 (12582912).
      if (size < 8192 || size > Integer.MAX_VALUE)
        blockSize = 0xC00000;
      else
        blockSize = size;
      dirty = true;
    }
  }

  /**
   * Sets the page size; sizes outside the valid range (see isValidPageSize)
   * become 4096.
   */
  final void setPageSize(int pageSize)
  {
    if (intChangedNonZero(this.pageSize, pageSize)) {
      if (isValidPageSize(pageSize))
        this.pageSize = pageSize;
      else
        this.pageSize = 4096;
      dirty = true;
    }
  }

  /**
   * Returns whether the size lies between 4096 and 16384.
   * @param size int
   */
  static final boolean isValidPageSize(int size)
  {
    return size >= 4096 && size <= 16384;
  }

  final void setThreadCount(int count)
  {
    if (intChangedNonZero(threadCount, count)) {
      // Counts outside 2..16 become 2.
      if (count < 2 || count > 16)
        threadCount = 2;
      else
        threadCount = count;
      dirty = true;
    }
  }

  final void setLogSize(int size)
  {
    if (intChangedNonZero(logSize, size)) {
      // Sizes under 131072 (128 * 1024) use TxManager.defaultMaxLogSize().
      if (size < 128 * 1024)
        logSize = TxManager.defaultMaxLogSize();
      else
        logSize = size;
      dirty = true;
    }
  }

  private final boolean intChangedNonZero(int org, int txt)
  {
    // 0 means unset here, as -1 does in intChanged.
    if (org == 0)
      return true;
    if (txt == 0)
      return false;
    return org != txt;
  }

  /**
   * Takes the kept settings that ALTER_DATABASE changes where this header leaves them unset (a
   * TxManager's syncMode and cacheSize start at -1), and tells whether it sets one of its own that
   * differs from the kept one.
   */
  final boolean takeKept(AnchorHeader kept)
  {
    if (lockState == -1)
      lockState = kept.lockState;
    if (mode == -1)
      mode = kept.mode;
    if (syncMode == -1)
      syncMode = kept.syncMode;
    if (cacheSize == -1)
      cacheSize = kept.cacheSize;
    if (pageSize == 0)
      pageSize = kept.pageSize;
    if (ownerName == null)
      ownerName = kept.ownerName;
    if (blockSize == 0)
      blockSize = kept.blockSize;
    if (threadCount == 0)
      threadCount = kept.threadCount;
    if (logSize == 0)
      logSize = kept.logSize;
    return lockState != kept.lockState || mode != kept.mode || cacheSize != kept.cacheSize
        || blockSize != kept.blockSize || threadCount != kept.threadCount || logSize != kept.logSize
        || syncMode != kept.syncMode || pageSize != kept.pageSize
        || !java.util.Objects.equals(ownerName, kept.ownerName);
  }

  final long getCommitId()
  {
    // Returns the larger of lastTxId and snapshotId.
    long id = lastTxId;
    if (snapshotId > id)
      return snapshotId;
    return id;
  }
  final AnchorHeader copy()
  {
    try {
      // Shallow copy; the name strings are shared.
      return (AnchorHeader) super.clone();
    }
    catch (CloneNotSupportedException ex) {
    }
    return null;
  }

  final boolean isMagicValid()
  {
    return magic == 67 && baseOffset == 0;
  }

  final long adjustOffset(long off)
  {
    // With pageSize 4096, offset 4105 leaves 9 and becomes 4095 when it is at least snapshotId and
    // above baseOffset.
    if (pageSize > 0 && (off % pageSize) == 9 &&
        off >= snapshotId && off > this.baseOffset) {
      return off - 10;
    }
    return off;
  }

  final void rollBackCommit()
  {
    // snapshotId and baseOffset step back with lastTxId only when they equalled its old value.
    long old = lastTxId;
    lastTxId -= 10;
    if (snapshotId == old)
      snapshotId = lastTxId;
    if (baseOffset == old)
      baseOffset = lastTxId;
  }

  AnchorHeader()
  {
    // mode and lockState start at -1 so their first setter call always stores and marks dirty;
    // syncMode starts at 0, so setSyncMode(0) changes nothing.
    mode = -1;
    syncMode = 0;
    lockState = -1;
  }

}
