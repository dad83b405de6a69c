package com.borland.datastore;

/**
 * A cursor that joins a master cursor with detail cursors, seeking each
 * detail level with key values taken from the current master row.
 */
public class SqlMasterCursor extends SqlCrossProductCursor implements SortCursorAccess {
  private int masterIndex;
  private boolean nullDetailPending;

  private boolean hasCurrent;

  private boolean outerJoin;
  /**
   * The number of master columns whose row offsets are loaded for each row.
   */
  private int rowOffsetCount;
  /**
   * The active depth index of the master search loop.
   */
  private int level;
  /**
   * Number of key columns for each level, or null when each level has one.
   */
  private int[] levelSizes;
  private int levelCount;
  private int[] keyLengths;
  private int[] levelPositions;
  private int[] ordinals;
  private IndexCursor[] levelCursors;
  public Cursor[] details;
  private Cursor masterCursor;
  private byte[] keyBuffer;

  public int getMaxInline(int level) {
    return findKeyElement(level).getEncodedLength();
  }

  public int getLength(int level) {
    ColumnCodec ele = findKeyElement(level);
    return ele.lengthAt(ele.cursor.offsetOf(ele.kind));
  }

  public boolean wasChopped(int level) {
    return findKeyElement(level).isVariableLength();
  }

  /**
   * Return the key element for the given key column across the detail levels.
   */
  private ColumnCodec findKeyElement(int level) {
    // Level here is a key column index across all detail levels, and level 0 is the master. With
    // levelSizes {0,2,1}, key columns 0 and 1 belong to levelCursors[1] and 2 to levelCursors[2].
    // Past the end, null is returned.
    for (int col = 1; col < levelCursors.length; ++col) {
      Cursor lcj = levelCursors[col];
      int wid = levelSizes == null ? 1 : levelSizes[col];
      if (level < wid)
        return lcj.keyElements[level];
      level -= wid;
    }
    return null;
  }

  /**
   * Return the maximum master ordinal.
   * @return the maximum ordinal
   */
  private final int maxOrdinal() {
    int max = 0;
    for (int i = 0; i < ordinals.length; ++i) {
      int z = ordinals[i];
      if (z > max)
        max = z;
    }
    return max;
  }

  /**
   * Return the maximum key length for all levels
   */
  private final int maxKeyLength() {
    int max = 0, ele = -1;
    for (int i = 1; i < levelCursors.length; ++i) {
      Cursor lcj = levelCursors[i];
      int wid = levelSizes == null ? 1 : levelSizes[i], w = 0;
      for (int j = 0; j < wid; ++j)
        w += lcj.keyElements[j].headerLength();
      if (w > max)
        max = w;
    }
    return max;
  }

  /**
   * Re-arrange the detail levels so that levels without duplicates are
   * moved behind levels with duplicates.
   * @return the number of levels iterated by next()
   */
  private final int reorderLevels() {
    int levelCount = levelCursors.length;
    int[] ordinalOrder = null;
    for (int i = 1; i < levelCount; ++i) {
      if (!levelCursors[i].hasDuplicates()) {
        // A level without duplicates is swapped with the last level that has them, shrinking the
        // iterated levels. Levels from the returned count on are positioned once by fetchLevelKeys
        // and never stepped.
        for (--levelCount; levelCount > i && !levelCursors[levelCount].hasDuplicates(); --levelCount)
          ;
        if (levelCount > i) {
          int lend = levelOffset(levelCount);
          int segSize = levelSizes == null ? 1 : levelSizes[levelCount];
          int lbeg = levelOffset(i);
          int segSize2 = levelSizes == null ? 1 : levelSizes[i];
          if (ordinalOrder == null)
            ordinalOrder = new int[ordinals.length];
          // The two levels' ordinal segments trade places and the middle stays. With one ordinal
          // per level, {a,b,c} swapping levels 1 and 3 gives {c,b,a}.
          System.arraycopy(ordinals, 0, ordinalOrder, 0, lbeg);
          System.arraycopy(ordinals, lend, ordinalOrder, lbeg, segSize);
          System.arraycopy(ordinals, lbeg + segSize2, ordinalOrder, lbeg + segSize, lend - lbeg - segSize2);
          System.arraycopy(ordinals, lbeg, ordinalOrder, lend - segSize2 + segSize, segSize2);
          System.arraycopy(ordinals, lend + segSize, ordinalOrder, lend + segSize, ordinals.length - lend - segSize);
          System.arraycopy(ordinalOrder, 0, ordinals, 0, ordinalOrder.length);
          IndexCursor lcq = levelCursors[levelCount];
          levelCursors[levelCount] = levelCursors[i];
          levelCursors[i] = lcq;
          if (levelSizes != null) {
            segSize2 = levelSizes[levelCount];
            levelSizes[levelCount] = levelSizes[i];
            levelSizes[i] = segSize2;
          }
        }
      }
    }
    return levelCount;
  }

  /**
   * Return the offset in ordinals of the first ordinal for level lx.
   */
  private final int levelOffset(int lx) {
    if (levelSizes == null)
      return lx - 1;
    int loff = 0;
    // levelSizes[0] is summed too, so it must be 0 to agree with fetchLevelKeys, which starts
    // level 1 at ordinal 0.
    for (int j = 0; j < lx; ++j)
      loff += levelSizes[j];
    return loff;
  }

  /**
   * Read in all of the key locate values for the current master row and seek each detail
   * level to them.
   * @return false if a key value is null or a detail level has no match; otherwise true.
   */
  private final boolean fetchLevelKeys() {
    // A failed return leaves level at 0, so next() goes on to the next master row.
    level = 0;
    masterCursor.getRowOffsets(rowOffsetCount);
    int masterOrdinalIndex = -1;
    for (int j = 1; j < levelCursors.length; ++j) {
      IndexCursor qd = levelCursors[j];
      int levelWidth = levelSizes == null ? 1 : levelSizes[j];
      int levelOffset = 0;
      for (int k = 0; k < levelWidth; ++k) {
        int kx = ordinals[++masterOrdinalIndex];
        ColumnCodec mele = qd.keyElements[k];
        ColumnCodec mele2 = masterCursor.getKeyElement(kx);
        masterCursor.provideFieldBytes(mele2.position, keyBuffer.length);
        // If a null value is found, fail the chain
        if ((((ColumnDescriptor) mele2.row).source[((ColumnDescriptor) mele2.row).index] & 0x80) != 0)
          return false;
        // Encode the master column value into the key buffer
        levelOffset += mele.transcode(mele2, ((ColumnDescriptor) mele2.row).source, ((ColumnDescriptor) mele2.row).index, false, keyBuffer, levelOffset);
      }
      if (!qd.seek(keyBuffer, 0, levelOffset))
        return false;
      // Saved so that next() can reset deeper levels to their first match after an earlier level
      // advances.
      levelPositions[j] = qd.pageCursor.getPosition();
      keyLengths[j] = levelOffset;
    }
    level = levelCount;
    return true;
  }

  /**
   * Close the master and detail cursors.
   */
  public void close() {
    masterCursor.close();
    for (int i = 1; i < levelCursors.length; ++i) {
      IndexCursor lcj = levelCursors[i];
      lcj.close();
    }
  }

  public void init() {
    masterCursor = cursors[0];
    for (int i = 1; i < levelCursors.length; ++i)
      levelCursors[i] = (IndexCursor) cursors[i];
    levelCount = reorderLevels();
    int nBytes = maxKeyLength();
    if (keyBuffer == null || keyBuffer.length < nBytes)
      keyBuffer = new byte[nBytes];
    // The master moves into its masterIndex slot, and that slot's cursor moves to slot 0.
    if (masterIndex != 0) {
      cursors[masterIndex] = masterCursor;
      cursors[0] = levelCursors[masterIndex];
    }
    super.init(cursors);
  }

  /**
   * Advance to the next combination of master and detail rows for which compute() succeeds.
   */
  public boolean next() {
    // Undo the nulls of the outer-join row returned by the previous call.
    if (nullDetailPending) {
      SqlHelp.setNullValues(levelCursors[1], false);
      nullDetailPending = false;
    }
    for (;;) {
      if (level > 1) {
        // Step the deepest level that has another duplicate for the same key bytes.
        if (levelCursors[--level].nextDuplicate(keyLengths[level])) {
          while (++level < levelCount)
            levelCursors[level].moveTo(levelPositions[level]);
          if (compute()) {
            hasCurrent = true;
            return true;
          }
        }
      }
      else {// Initial or reset call
        do {
          // With an outer join, a master row that produced no row is returned once with the first
          // detail level set to null.
          if (outerJoin && !hasCurrent) {
            SqlHelp.setNullValues(levelCursors[1], true);
            nullDetailPending = true;
            hasCurrent = true;
            return true;
          }
          else if (!masterCursor.next())
            return false;
          hasCurrent = false;
        } while (!fetchLevelKeys()); // If no match, then restart chain
        if (compute()) {
          hasCurrent = true;
          return true;
        }
      }
    }
  }

  /**
   * Set the master cursor to its first row, and get the detail keys data for it.
   */
  public boolean first() {
    remap(false);
    hasCurrent = false;
    if (!masterCursor.first())
      return false;
    else if (fetchLevelKeys() && compute()) {
      hasCurrent = true;
      return true;
    }
    else
      return next(); // Look for a compute() that works
  }

  /**
   * Perform the composite SQL operations on the current row.
   * @return true if the values are to be used
   */
  protected boolean compute() {
    return true;
  }

  SqlMasterCursor(Cursor[] cursors, int[] ordinals, int[] levelSizes) {
    this.cursors = cursors;
    levelCursors = new IndexCursor[cursors.length];
    this.ordinals = ordinals;
    this.levelSizes = levelSizes;
    levelPositions = new int[cursors.length];
    keyLengths = new int[cursors.length];
    // Row offsets are loaded for master ordinals 0 through the largest one used.
    rowOffsetCount = 1 + maxOrdinal();
    init();
  }

  public SqlMasterCursor(Cursor masterCursor, Cursor[] details, int[] ordinals, int[] levelSizes, int masterIndex, boolean outerJoin) {
    this.details = details;
    cursors = new Cursor[this.details.length];
    levelCursors = new IndexCursor[this.details.length];
    this.ordinals = ordinals;
    this.levelSizes = levelSizes;
    levelPositions = new int[this.details.length];
    keyLengths = new int[this.details.length];
    rowOffsetCount = 1 + maxOrdinal();
    this.outerJoin = outerJoin;
    this.masterIndex = masterIndex;
  }
}
