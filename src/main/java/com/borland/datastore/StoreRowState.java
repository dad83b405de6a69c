/*
 * Keeps one stored table's rows in a tree of pages rooted at block storeId, with the row total,
 * the tree height and the next row-id base held in the root's header. Reads go through a cached
 * position (position, cachedKey, cachedEpoch, segmentIndex, segmentStart), which is trusted only
 * while currentGen equals generation2; resetCache and the writes that bump generation2 make it
 * stale. A write opens with beginWrite, walks the tree recursively through pageStream and
 * entryReader, and logs header changes to context.log when a context is bound. On success the
 * write clears writePending, so a finally block that still sees the flag can mark the log failed.
 * init builds the page tools and the two row cursors that open, create and the other methods rely
 * on, and closeStream drops them again.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

/**
 * Holds the decoded root header (totalRows, rowCount, baseRowId) beside the page tools built by
 * init; readHeader refills those fields from the root block, and create and truncate write them.
 */
class StoreRowState extends VersionedNode {
  int rowLimit;
  boolean longFields;
  int autoIncColumn;
  /**
   * Set for the length of a write; beginWrite and updateRow raise a catalog error if it is still
   * set, and release refuses to run while it is.
   */
  private volatile boolean writePending;
  int rowFlags;
  int storeType;
  boolean suspended;
  private boolean modified;
  /**
   * Bumped by removeRow, updateRow, applyUpdate, copyRows, addRowsAtKey, doInsert, canDelete and
   * resetPosition; the cached position counts only while currentGen equals it.
   */
  int generation2;
  /**
   * Equals generation2 while the cached fields describe the entry the reader is on; resetCache and
   * the assignments of generation2 - 1 mark them stale.
   */
  private int currentGen;
  /**
   * Offset of rowCursor's page reader when loadPosition or loadRow last rebuilt the row offsets.
   */
  private int viewStamp;
  /**
   * Generation the row offsets were built against; it starts at -1, so the first loadPosition or
   * loadRow rebuilds unless generation also reads -1.
   */
  private int storeVersion = -1;
  /**
   * Row id at position as rowIdAt reported it; seekRow and resetPosition use -1, and the
   * empty-store paths use 0, for no row.
   */
  long cachedKey;
  /**
   * entryReader.position when the cache was filled; a different reader offset later means the
   * reader moved, and the cache is not used.
   */
  int cachedEpoch;
  /**
   * Ordinal of the cached entry among all rows of the tree, counted from 0.
   */
  long position;
  int rowVersion;
  /**
   * segmentStart is the ordinal of the first row on the leaf page segmentIndex; moveTo and search
   * step from it when the target lies on that leaf.
   */
  long segmentStart;
  int segmentIndex;
  private boolean cacheable;
  private boolean insertMode;
  /**
   * Rows the current insert adds: 1 for insertRow and appendRow, the run length for insertRun,
   * count for addRowsAtKey. It is added to each count slot on the way down.
   */
  private long pendingCount;
  /**
   * When set, insertAt takes each inner page's default slot instead of searching for the key;
   * appendRow always sets it, and insertRow copies its append flag.
   */
  boolean descending;
  /**
   * Rows that deleteRecords removed in one refresh pass; removeAt takes it off the parent counts,
   * and removeAllMatching takes it off totalRows.
   */
  private long rowDelta;
  private boolean deleteMarked;
  /**
   * inUpdate lets removeAt try a second child when the first had nothing to remove. inRefresh
   * switches removeAt to bulk removal at the level above the leaves and leaves the count changes
   * to rowDelta.
   */
  private boolean inUpdate;
  private boolean inRefresh;
  int rowsAffected;
  /**
   * Tree height as stored in the root header: 0 after create and truncateStep, raised by growRoot,
   * and lowered when removeRow folds an empty root into its only child.
   */
  int rowCount;
  boolean cacheEnabled;
  /**
   * Row ids handed out by nextRowId or assignRowId but not yet added to baseRowId; addRows folds
   * them into the header.
   */
  private int pendingRows;
  /**
   * Highest row id known to be in use, or baseRowId - 1 when there is none; isNewRow treats any id
   * above it as new without a search.
   */
  long maxRowId;
  /**
   * Row-id base as stored in the root header; without auto-increment, new ids run from it plus
   * pendingRows.
   */
  long baseRowId;
  boolean isTemporary;
  /**
   * Set in init from the store type; tables with it key their rows by a packed row id.
   */
  private boolean hasRowId;
  int storeMaxIndex;
  int writeMode;
  int blockCount;      // blocks the stream holds, as the directory records it
  /**
   * Set by freeBlocks so that flush stops saving a store whose root was handed back.
   */
  private boolean dropped;
  RowCache blockTable;
  private long totalRows;
  /**
   * keyCursor carries the entry a lower level passes up during insert and remove; rowCursor holds
   * the key or row being searched for, inserted or removed.
   */
  DataStoreRowCursor keyCursor;
  DataStoreRowCursor rowCursor;
  int storeId;
  RecordEncoder entryWriter;
  PrefixPage entryReader;
  /**
   * init builds pageStream around entryReader and entryWriter, so the reader steps through the
   * records of the page pageStream has loaded.
   */
  RecordPage pageStream;
  StoreOwner owner;
  ColumnInfo columnInfo;
  /** The table data set the store serves. */
  PersistentStoreDataSet cursor;

  final boolean canAccess(DataStoreConnection connection) {
    return true;
  }

  final void resetCache() {
    // Steps currentGen one below generation2 so every currentGen == generation2 check fails until
    // a lookup refills the cache; a cache that is already stale is left alone, so repeated calls
    // do not drift.
    if (currentGen == generation2) {
      currentGen--;
    }
  }

  boolean lookup(StoreContext request) {
    // A request for this store's root id is answered with this node as its handle.
    if (request.storeId == storeId) {
      request.handle = this;
      return true;
    }
    // Otherwise the dependent blob stream reached through rowCursor, when there is one, decides.
    BlobDataStream dependent = rowCursor.blobStore;
    if (dependent != null && dependent.matches(request)) {
      return true;
    }
    return false;
  }

  final long currentPosition() {
    // -1 while the cache is stale.
    return generation2 == currentGen ? position : -1L;
  }

  final Column[] getColumns() {
    return columnInfo.getColumns();
  }

  final boolean isWritePending() {
    if (writePending) {
      return true;
    }
    // A write pending on the dependent blob stream's handle counts as pending here too.
    BlobDataStream dependent = rowCursor.blobStore;
    if (dependent != null && dependent.handle != null) {
      return dependent.handle.isWritePending();
    }
    return false;
  }

  final int getRootBlock() {
    return storeId;
  }

  final int getLevel() {
    return rowCount;
  }

  final BlobDataStream getDependent() {
    return rowCursor.blobStore;
  }

  private final void loadRoot() {
    // Seeks the root unless pageStream is both on storeId and holding the cached page for it, so
    // the header bytes written next belong to the root.
    if (pageStream.pageId != storeId || pageStream.page.cacheId != storeId) {
      pageStream.seekTo(storeId);
    }
  }

  private final void addToRowCount(int delta) {
    loadRoot();
    // The log gets the new height before the page changes.
    if (context != null) {
      context.log.writeUpdateShort(pageStream.page, rowCountOffset(longFields), (short) (rowCount + delta));
    }
    // Example: height 3 plus 1 gives a low byte of 4, written alone at offset + 1. Height 1 minus
    // 1 gives 0, and 255 plus 1 gives 256; both repack the whole short.
    int lowByte = (rowCount & 0xff) + delta;
    rowCount += delta;
    // Only the low byte changes when no carry crosses it.
    if (lowByte < 255 && lowByte > 0) {
      pageStream.data[rowCountOffset(longFields) + 1] = (byte) lowByte;
    } else {
      Packer.packShort(pageStream.data, rowCountOffset(longFields), rowCount);
    }
  }

  final void writeRowStatus(long row, int status) {
    // Does nothing on an empty store. Otherwise requireRow positions pageStream on the row,
    // raising if it is missing, before rowCursor writes the status short into that page.
    if (totalRows > 0) {
      beginWrite();
      try {
        requireRow(row);
        markDirty();
        rowCursor.writeRowShort(context, pageStream.page, (short) status);
        writePending = false;
      } finally {
        if (writePending) {
          markFailed();
        }
      }
    }
  }

  final long nextRowId() {
    // Returns the id, then counts it as pending: baseRowId 100 with 2 pending returns 102 and
    // leaves pendingRows at 3.
    return baseRowId + pendingRows++;
  }

  /**
   * Picks the id for a new row and sets it on rowCursor. Without an auto-increment column, ids run
   * from baseRowId + pendingRows and pendingRows grows by one. With one, pendingRows is reset
   * first. maxRowId is the highest id handed out (baseRowId - 1 while none is). A null value takes
   * maxRowId + 1, and a value above maxRowId raises maxRowId, both up to the new id. A value
   * below baseRowId is checked against existing rows; onDuplicateRowId is called on a hit, and the
   * value is used either way.
   */
  final long assignRowId(RowVariant[] variants, short status) {
    // Auto-increment ids do not come from pendingRows, so any count there is dropped.
    if (autoIncColumn > -1) {
      pendingRows = 0;
      long rowId;
      if (variants[autoIncColumn].isNull()) {
        // A null id takes the next id above the highest: maxRowId 10 gives 11, and maxRowId
        // becomes 11.
        rowId = ++maxRowId;
      } else {
        rowId = variants[autoIncColumn].getAsLong();
        // An id of 15 with maxRowId 10 raises maxRowId and is used without a search. With
        // baseRowId 5 and maxRowId 10, an id of 7 goes to the plain load below unchecked, while 3
        // or 10 are looked up first.
        if (rowId > maxRowId) {
          maxRowId = rowId;
        } else if (rowId < baseRowId || rowId == maxRowId) {
          // an id not above the highest may be in use (the highest would be appended unsought)
          if (findRow(rowId)) {
            columnInfo.onDuplicateRowId();
          }
          rowCursor.loadRowWithSeq(rowId, status, variants);
          return rowId;
        }
      }
      rowCursor.loadRowWithSeq(rowId, status, variants);
      return rowId;
    }
    // The row is loaded with baseRowId + pendingRows before pendingRows counts it, so the id
    // returned is the one loaded.
    rowCursor.loadRowWithSeq(baseRowId + pendingRows, status, variants);
    return baseRowId + pendingRows++;
  }

  private final void addRows(long count) {
    markDirty();
    byte[] data = pageStream.data;
    long previous = this.totalRows;
    this.totalRows += count;
    if (context != null) {
      // A single added row is logged as an increment. More rows are logged as a change of the low
      // 32 bits at totalRowsOffset, plus the high 32 bits at offset 19 when those change.
      if (count == 1) {
        context.log.writeIncRowCount(pageStream.page);
      } else {
        context.log.writeIndexOp(pageStream.page, totalRowsOffset(longFields), (int) previous, (int) this.totalRows, 10);
        if (previous >> 32 != this.totalRows >> 32) {
          context.log.writeIndexOp(pageStream.page, 19, (int) (previous >> 32), (int) (this.totalRows >> 32), 10);
        }
      }
    }
    // In memory only the lowest byte (offset + 3) is patched when nothing above it changed: 300 to
    // 301 keeps 300 >> 8 = 1 and writes 45, while 255 to 256 repacks the whole int.
    if (previous >> 8 == this.totalRows >> 8) {
      data[totalRowsOffset(longFields) + 3] = (byte) this.totalRows;
    } else {
      DbxFieldPacker.packInt(data, totalRowsOffset(longFields), (int) this.totalRows);
      if (previous >> 32 != this.totalRows >> 32) {
        DbxFieldPacker.packInt(data, 19, (int) (this.totalRows >> 32));
      }
    }
    // For row-id tables the pending ids are written to the header: baseRowId moves past them and
    // pendingRows returns to 0.
    if (hasRowId) {
      if (pendingRows > 0) {
        if (context != null) {
          if (pendingRows == 1) {
            context.log.writeIncNextRow(pageStream.page);
          } else {
            context.log.writeUpdateLong(pageStream.page, baseRowIdOffset(longFields), baseRowId + pendingRows);
          }
        }
        // Only the id's lowest byte (offset + 7) is patched when adding pendingRows cannot carry
        // out of it: base 261 (low byte 5) with 3 pending writes 8. A low byte of 0, or one near
        // 255, repacks the long.
        int lowByte = (int) baseRowId & 0xff;
        if (lowByte < 255 - pendingRows && lowByte > 0) {
          data[baseRowIdOffset(longFields) + 7] = (byte) (lowByte + pendingRows);
        } else {
          Packer.packLong(data, baseRowIdOffset(longFields), baseRowId + pendingRows);
        }
        // After this, maxRowId is at least the last id handed out, baseRowId - 1.
        baseRowId += (long) pendingRows;
        pendingRows = 0;
        if (baseRowId - 1 > maxRowId) {
          maxRowId = baseRowId - 1;
        }
      } else {
        // With no pending ids, maxRowId is raised to the id that rowCursor.rowId(0) reports when
        // that id is higher.
        long lastId = rowCursor.rowId(0L);
        if (lastId > maxRowId) {
          maxRowId = lastId;
        }
      }
    }
  }

  private final void adjustTotalRows(long delta) {
    // Zero changes nothing and loads no page; otherwise the root is loaded first so the header
    // bytes land in it. Logging and patching follow addRows: only +1 is logged as an increment,
    // and 256 to 255 repacks the int while 200 to 199 patches one byte.
    if (delta != 0) {
      loadRoot();
      long previous = this.totalRows;
      this.totalRows += delta;
      if (context != null) {
        if (delta == 1) {
          context.log.writeIncRowCount(pageStream.page);
        } else {
          context.log.writeIndexOp(pageStream.page, totalRowsOffset(longFields), (int) previous, (int) this.totalRows, 10);
          if (this.totalRows >> 32 != previous >> 32) {
            context.log.writeIndexOp(pageStream.page, 19, (int) (previous >> 32), (int) (this.totalRows >> 32), 10);
          }
        }
      }
      if (this.totalRows >> 8 == previous >> 8) {
        pageStream.data[totalRowsOffset(longFields) + 3] = (byte) (this.totalRows & 255);
      } else {
        DbxFieldPacker.packInt(pageStream.data, totalRowsOffset(longFields), (int) this.totalRows);
        if (this.totalRows >> 32 != previous >> 32) {
          DbxFieldPacker.packInt(pageStream.data, 19, (int) (this.totalRows >> 32));
        }
      }
    }
  }

  final void setTotalRows(long total) {
    // Goes through adjustTotalRows as a delta, so setting the current total logs and writes
    // nothing.
    adjustTotalRows(total - totalRows);
  }

  final long getTotalRows() {
    return totalRows;
  }

  private final void removeAllMatching() {
    // The cached position is dropped and rowDelta zeroed before the pass, so only this pass's bulk
    // removal counts.
    resetCache();
    rowsAffected = 0;
    rowDelta = 0L;
    inRefresh = true;
    try {
      removeRow();
    } finally {
      inRefresh = false;
    }
    // rowDelta rows leave totalRows only after removeRow returns normally; a throw skips this.
    adjustTotalRows(-rowDelta);
  }

  final void removeRows(RowVariant[] values, int count, boolean purge) {
    // While the log is being replayed, the bulk purge is skipped and rows go one at a time.
    if (context != null && context.log != null && context.log.replaying) {
      purge = false;
    }
    // Each purge pass repacks the values as the search key and removes a batch, repeating until a
    // pass removes no row.
    if (purge) {
      do {
        rowCursor.packRowValues(null, null, values, 0, count, false);
        deleteMarked = false;
        removeAllMatching();
      } while (rowDelta != 0);
    }
    try {
      inUpdate = true;
      // Single removals repeat while the last one changed a page. inUpdate lets removeAt try a
      // second child and is cleared even when a removal throws.
      do {
        rowCursor.packRowValues(null, null, values, 0, count, false);
        removeRow();
      } while (pageStream.dirty);
    } finally {
      inUpdate = false;
    }
  }

  final void drop() {
    // freeBlocks sets dropped first, so any flush that closeStream makes skips saving the store it
    // just let go.
    freeBlocks();
    closeStream();
  }

  final void freeBlocks() {
    BlobDataStream dependent = rowCursor.blobStore;
    // The dependent blob stream, opened if needed, frees its blocks first unless rowCursor's flag
    // 4 is set.
    if (dependent != null && (rowCursor.cursorFlags & 4) == 0) {
      dependent.ensureOpen();
      dependent.handle.freeBlocks();
    }
    pageStream.attachPage(storeId, this);
    dropped = true;
  }

  final boolean truncateStep() {
    boolean done = false;
    resetCache();
    // With at most one inner level, the whole tree goes in one step: the pages under the root are
    // handed to attachPage, the root is rebuilt empty, and height and totalRows return to 0.
    if (rowCount <= 1) {
      beginWrite();
      try {
        pageStream.seekTo(storeId);
        markDirty();
        if (context != null) {
          context.log.writeSet(pageStream.page, 9, pageStream.dataEnd - 9);
        }
        if (rowCount == 1) {
          pageStream.attachPage(pageStream.getLeadPageRef(), this);
          while (entryReader.advance()) {
            pageStream.attachPage(entryReader.readCurrentInt(), this);
          }
        }
        pageStream.initPage(storeId, true, true);
        addToRowCount(-rowCount);
        adjustTotalRows(-totalRows);
        writePending = false;
      } finally {
        if (writePending) {
          markFailed();
        }
      }
    } else {
      // A taller tree is cut from its first row: moveTo(0) loads the first leaf.
      moveTo(0L);
    }
    // While inner levels remain and the reader is off the root, the current entry becomes the key
    // and one refresh pass removes its batch; the caller calls again until true comes back.
    if (rowCount > 0 && pageStream.pageId != storeId) {
      entryReader.writeTo(rowCursor);
      deleteMarked = true;
      removeAllMatching();
      if (writeMode > 1) {
        modified = true;
      }
    } else if (rowCursor.blobStore != null && (rowCursor.cursorFlags & 4) == 0) {
      BlobDataStream dependent = rowCursor.blobStore;
      dependent.ensureOpen();
      done = dependent.handle.truncateStep();
    } else {
      done = true;
    }
    return done;
  }

  final int locate(boolean force) {
    resetCache();
    // Searches from the root for rowCursor's key, adding the rows before each chosen slot to
    // position. On an empty store, position and cachedKey go to 0 and 0 is returned.
    if (totalRows > 0) {
      position = 0L;
      int result = descendSearch(rowCursor, storeId);
      // Only an exact hit (513), a result with both 0x300 bits, or force keeps the landing as the
      // cached position; anything else leaves the cache stale.
      if (result != 513 && (result & 0x300) != 768 && !force) {
        currentGen = generation2 - 1;
      } else {
        cachedKey = rowCursor.rowIdAt(position);
        cachedEpoch = entryReader.position;
        currentGen = generation2;
      }
      return result;
    }
    cachedKey = 0L;
    position = 0L;
    return 0;
  }

  final int locateMarked(boolean mark) {
    // seekLast makes descendSearch follow getCursorKey instead of the lead page at entries with
    // both 0x300 bits; the finally turns it off even when locate throws.
    if (mark) {
      ((Cursor) rowCursor).seekLast = true;
      try {
        return locate(false);
      } finally {
        ((Cursor) rowCursor).seekLast = false;
      }
    }
    return locate(false);
  }

  final boolean isAtRow(long row) {
    return cachedKey == row && generation2 == currentGen;
  }

  private void scanForRow(int block, DataStoreRowCursor cursor, long row) {
    pageStream.seekTo(block);
    // At a leaf, pendingBytes is the hint's offset within it, so segmentStart becomes the leaf's
    // first ordinal.
    if (pageStream.detached) {
      this.segmentIndex = block;
      segmentStart = position - pageStream.pendingBytes;
      long back = pageStream.pendingBytes + 1;
      boolean checkFirst = this.hasRowId;
      // Entries are read from the leaf's start; back counts down to the hint, and the loop stops
      // two entries past it. With hint 100 and offset 10, back is 10 at the first entry (ordinal
      // 90), and the ids at ordinals 98 to 102 are compared with row.
      while (entryReader.advance() && --back > -3) {
        // For row-id tables the leaf's first id rules the leaf out when it lies above row, or when
        // row is more than twice the hint offset past it; that first id is then cached and the
        // scan stops.
        if (checkFirst) {
          checkFirst = false;
          long first = cursor.rowIdAt(position - back);
          if (first > row || first + back * 2 < row) {
            cachedEpoch = entryReader.position;
            cachedKey = first;
            position -= back;
            return;
          }
        }
        if (back < 3) {
          long rowId = cursor.rowIdAt(position - back);
          cachedEpoch = entryReader.position;
          if (rowId == row) {
            cachedKey = rowId;
            position -= back;
            return;
          }
          // If no id matches, cachedKey ends at the id of the hinted entry, which seekRow then
          // compares with row.
          if (back == 0) {
            cachedKey = rowId;
          }
        }
      }
    } else {
      // Above the leaves, checkRowLimit's result picks the child to descend into.
      scanForRow(childBlock(pageStream.checkRowLimit(cursor), pageStream, false), cursor, row);
    }
  }

  final void seekRow(long row, long hint) {
    // An empty store leaves position and cachedKey at 0.
    if (totalRows < 1) {
      position = 0L;
      cachedKey = 0L;
      return;
    }
    int block;
    // The cached entry is reused only while it is valid, on the loaded leaf, and the reader is
    // still where it was left.
    if (currentGen == generation2 && pageStream.isCurrentPage(segmentIndex) && cachedEpoch == entryReader.position) {
      if (row == cachedKey) {
        return;
      }
      if (hint > totalRows) {
        hint = totalRows;
      }
      // Ids more than 32 away from the cached id count as far, and the hint is then used from the
      // root.
      boolean far = false;
      long distance = row - cachedKey;
      if (distance < -32 || distance > 32) {
        far = true;
      }
      // A near id whose hint lies above the leaf start and below position + 32 is sought locally.
      // Example: position 50 at id 1000, row 1003, hint 52 and segmentStart 40 step forward,
      // comparing each id, for at most 32 entries.
      if (!far && hint > segmentStart && hint < position + 32) {
        if (hint >= position) {
          boolean found = false;
          for (int step = 0; step < 32; step++) {
            if (cachedKey == row) {
              found = true;
              break;
            }
            if (!pageStream.advanceToNext()) {
              break;
            }
            position += 1L;
            if (pageStream.pageId != segmentIndex) {
              segmentIndex = pageStream.pageId;
              segmentStart = position;
            }
            cachedKey = this.rowCursor.rowIdAt(position);
          }
          // Stepping moved the reader, so the cache is re-stamped on its new entry even when the
          // id was not found.
          currentGen = generation2;
          cachedEpoch = entryReader.position;
          segmentIndex = pageStream.pageId;
          if (found) {
            return;
          }
          // Not found within 32 steps: rescan from the root with the hint.
          pageStream.pendingBytes = hint;
          block = this.storeId;
        } else {
          // A hint behind position but on the cached leaf is scanned from that leaf, as an offset
          // from its first row.
          pageStream.pendingBytes = hint - segmentStart;
          block = segmentIndex;
        }
      } else {
        pageStream.pendingBytes = hint;
        block = this.storeId;
      }
    } else {
      if (hint > totalRows) {
        hint = totalRows;
      }
      pageStream.pendingBytes = hint;
      block = this.storeId;
    }
    resetCache();
    position = hint;
    // -1 marks that no entry has matched yet; scanForRow fills it in.
    cachedKey = -1L;
    this.rowCursor.segGen++;
    scanForRow(block, this.rowCursor, row);
    // If the scan missed, row-id tables search for the packed id from the root, and other tables
    // fall back to the entry at the hint ordinal.
    if (cachedKey != row) {
      position = 0L;
      if (hasRowId) {
        this.rowCursor.packRowId(row);
        locate(true);
        if (cachedKey != row) {}
      } else {
        moveTo(hint);
      }
    }
    currentGen = generation2;
  }

  final void moveTo(long target) {
    // An empty store has no entry, so position and cachedKey go to 0.
    if (totalRows < 1) {
      cachedKey = 0L;
      this.position = 0L;
      return;
    }
    if (generation2 == currentGen) {
      if (target == this.position) {
        return;
      }
      // A target from the cached leaf's start up to 31 past position is reached by stepping, from
      // position when moving forward with the reader unchanged, otherwise from the leaf's start.
      // Example: segmentStart 40, position 50, target 60 steps ten entries.
      if (target >= segmentStart && target < this.position + 32) {
        if (this.position <= target && cachedEpoch == entryReader.position && pageStream.isCurrentPage(segmentIndex)) {
          if (this.position == target) {
            return;
          }
        } else {
          resetCache();
          pageStream.seekTo(segmentIndex);
          // position starts one before the leaf, so the first advance lands on segmentStart.
          this.position = segmentStart - 1;
        }
        // Each advance is counted before the compare, so the loop ends with position equal to
        // target while entries last; a leaf change on the way updates segmentIndex and
        // segmentStart.
        while (pageStream.advanceToNext() && ++this.position < target) {
          if (pageStream.pageId != segmentIndex) {
            segmentIndex = pageStream.pageId;
            segmentStart = this.position;
          }
        }
        cachedEpoch = entryReader.position;
        cachedKey = rowCursor.rowIdAt(this.position);
        currentGen = generation2;
        return;
      }
    }
    // Any other target descends from the root, with pendingBytes carrying the target's offset
    // down.
    resetCache();
    this.position = target;
    pageStream.pendingBytes = target;
    descendTo(storeId, rowCursor);
    cachedEpoch = entryReader.position;
    cachedKey = rowCursor.rowIdAt(this.position);
    currentGen = generation2;
  }

  final void refreshPosition(long target) {
    if (target == position && generation2 == currentGen) {
      // The cache names target, but the reader has left its leaf or entry, so the cache is made
      // stale to force a descent.
      if (!pageStream.isCurrentPage(segmentIndex) || entryReader.position != cachedEpoch) {
        currentGen--;
        moveTo(target);
      }
    } else {
      moveTo(target);
    }
  }

  final boolean isNewRow(long row) {
    // Ids above maxRowId are new without a search; at or below it, findRow decides.
    if (row <= maxRowId && findRow(row)) {
      return false;
    }
    return true;
  }

  final void requireRow(long row) {
    // On success findRow has left the reader on the row; a missing row raises with its id.
    if (!findRow(row)) {
      DataStoreException.raiseLongError(row);
    }
  }

  final boolean findRow(long row) {
    // While position lies inside the store, the id is sought near the current ordinal; otherwise
    // only an exact key hit (513) from the root counts.
    if (totalRows > position) {
      seekRow(row, position);
      if (cachedKey == row) {
        return true;
      }
    } else {
      rowCursor.packRowId(row);
      if (locate(true) == 513) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds row offsets only when something they rest on moved: the position, generation, the
   * loaded leaf, or the entry offset. storeVersion and viewStamp record what they were built
   * against.
   */
  final void loadPosition(int target) {
    // The position is moved first; newGen and getRowOffsets then rebuild the offsets for the entry
    // landed on, and the two stamps are taken last.
    if (position != target || storeVersion != generation || !pageStream.isCurrentPage(segmentIndex) || viewStamp != ((PrefixPage) rowCursor.page).position) {
      refreshPosition((long) target);
      rowCursor.newGen();
      rowCursor.getRowOffsets();
      storeVersion = generation;
      viewStamp = ((PrefixPage) rowCursor.page).position;
    }
  }

  final void loadRow(long row) {
    // As in loadPosition, but keyed by row id: requireRow finds the row, raising when it is
    // missing, and the offsets follow.
    if (cachedKey != row || storeVersion != generation || !pageStream.isCurrentPage(segmentIndex) || viewStamp != ((PrefixPage) rowCursor.page).position) {
      requireRow(row);
      rowCursor.newGen();
      rowCursor.getRowOffsets();
      storeVersion = generation;
      viewStamp = ((PrefixPage) rowCursor.page).position;
    }
  }

  long search(DataStoreRowCursor cursor, long start, int options, StoreIndex matcher) {
    // Returns the ordinal of a matching row, or -1.
    if (totalRows < 1) {
      return -1L;
    }
    moveTo(start);
    // Options with a 0x44 bit search backward from start; other options search forward.
    if ((options & 0x44) != 0) {
      // Backward search: scan the current leaf up to start, then earlier leaves.
      long match = -1L;
      // The current leaf is read from its first entry through start, keeping the last match, so
      // the nearest match at or before start wins; this path leaves the cache stale.
      pageStream.seekTo(segmentIndex);
      long current = segmentStart - 1;
      currentGen = generation2 - 1;
      boolean complete = true;
      while (entryReader.advance() && ++current <= start) {
        int cmp;
        if (matcher == null) {
          cmp = cursor.matchKeyRow(entryReader.data, entryReader.recordOffset, entryReader.position);
        } else {
          cmp = matcher.compareKey(entryReader);
        }
        if (cmp == 0) {
          match = current;
          continue;
        }
        // A compare result of -2 stops the search from moving on to earlier leaves.
        if (cmp == -2) {
          complete = false;
        }
      }
      if (match != -1) {
        return match;
      }
      if (!complete) {
        return -1L;
      }
      // No match here, so the search steps to the previous leaf, whose last ordinal is segmentEnd.
      if (!pageStream.seekToBackward()) {
        return -1L;
      }
      long segmentEnd = segmentStart - 1;
      int count = 0;
      while (true) {
        if (entryReader.advance()) {
          count++;
          int cmp;
          if (matcher == null) {
            cmp = cursor.matchKeyRow(entryReader.data, entryReader.recordOffset, entryReader.position);
          } else {
            cmp = matcher.compareKey(entryReader);
          }
          if (cmp == 0) {
            match = count;
            continue;
          }
          if (cmp == -2) {
            complete = false;
          }
          continue;
        }
        if (match != -1) {
          // A match at entry 7 of 10 in a leaf ending at ordinal 39 gives 39 - (10 - 7) = 36.
          return segmentEnd - (count - match);
        }
        if (!complete) {
          return -1L;
        }
        if (!pageStream.seekToBackward()) {
          return -1L;
        }
        // Each earlier leaf ends just before the one read last.
        segmentEnd -= (long) count;
        count = 0;
      }
    }
    // Going forward, refreshPosition puts the reader back on start's entry before the first
    // compare.
    refreshPosition(this.position);
    while (true) {
      int cmp;
      if (matcher == null) {
        cmp = cursor.matchKeyRow(entryReader.data, entryReader.recordOffset, entryReader.position);
      } else {
        cmp = matcher.compareKey(entryReader);
      }
      // A match re-stamps the cache at the matching ordinal.
      if (cmp == 0) {
        this.position = start;
        cachedKey = cursor.rowIdAt(start);
        cachedEpoch = entryReader.position;
        return start;
      }
      // -2 ends the forward search with no match.
      if (cmp == -2) {
        currentGen = generation2 - 1;
        return -1L;
      }
      start += 1L;
      // At a leaf's end the next leaf is entered with start as its first ordinal; the end of the
      // store, or an empty next leaf, yields -1.
      if (!entryReader.advance()) {
        resetCache();
        if (pageStream.seekToForward()) {
          segmentIndex = pageStream.pageId;
          segmentStart = start;
          if (!entryReader.advance()) {
            currentGen = generation2 - 1;
            return -1L;
          }
          continue;
        }
        currentGen = generation2 - 1;
        return -1L;
      }
    }
  }

  final int compareRow(long row) {
    // requireRow positions entryReader on the row before its key is compared with keyCursor's.
    requireRow(row);
    return keyCursor.matchKeyRow(pageStream.data, entryReader.recordOffset, entryReader.position);
  }

  /**
   * A cached position that holds for the entry left moves on with the step, as in seekRow, so
   * prior and currentPosition stay right after next; otherwise the step marks it stale.
   */
  final boolean nextEntry() {
    boolean known = currentGen == generation2 && cachedEpoch == entryReader.position && pageStream.isCurrentPage(segmentIndex);
    // A reader at or past the page's data end will move to another page, so the cache is dropped.
    if (pageStream.cursor.position >= pageStream.dataEnd) {
      resetCache();
    }
    // The cache is made stale before the step, so a failed advance leaves it stale; the known path
    // restores it afterwards.
    currentGen = generation2 - 1;
    if (!pageStream.advanceToNext()) {
      return false;
    }
    if (known) {
      if (pageStream.pageId != segmentIndex) {
        segmentIndex = pageStream.pageId;
        segmentStart = position + 1;
      }
      cachedEpoch = entryReader.position;
      cachedKey = rowCursor.rowIdAt(++position);
      currentGen = generation2;
    }
    return true;
  }

  final int readNext() {
    // As in nextEntry, the cache is dropped at a page end; the record compareRecord reads is not
    // the cached one, so currentGen stays below generation2.
    if (pageStream.cursor.position >= pageStream.dataEnd) {
      resetCache();
    }
    rowCursor.newGen();
    currentGen = generation2 - 1;
    return pageStream.compareRecord(rowCursor);
  }

  private void descendTo(int block, DataStoreRowCursor cursor) {
    pageStream.seekTo(block);
    // At the leaf the reader advances pendingBytes entries: with 5 left it stops on the sixth
    // entry (offset 5). Any count still left when the leaf runs out is taken off position.
    if (pageStream.detached) {
      segmentIndex = pageStream.pageId;
      segmentStart = position - pageStream.pendingBytes;
      while (entryReader.advance() && pageStream.pendingBytes > 0) {
        pageStream.pendingBytes -= 1L;
      }
      cachedEpoch = entryReader.position;
      position -= pageStream.pendingBytes;
    } else {
      descendTo(childBlock(pageStream.checkRowLimit(cursor), pageStream, false), cursor);
    }
  }

  private final int descendSearch(DataStoreRowCursor cursor, int block) {
    pageStream.seekForUpdate(block);
    // searchRecord's result picks the slot, and the rows before it are added to position at each
    // level.
    int result = pageStream.searchRecord(cursor);
    if (pageStream.detached) {
      // A leaf result of 2 carries on to the forward leaf, adding the rows counted here plus one;
      // with no forward leaf, 2 is returned with position after the counted rows.
      if (result == 2) {
        int nextBlock = pageStream.getForwardPageId();
        position += pageStream.getRowCountBefore(result, cursor);
        cachedEpoch = entryReader.position;
        if (nextBlock == 0) {
          return result;
        }
        position += 1L;
        return descendSearch(cursor, nextBlock);
      }
      // Any other leaf result fixes this leaf as the cached segment, whose start is position
      // before this leaf's rows are added.
      this.segmentIndex = block;
      segmentStart = position;
      cachedEpoch = entryReader.position;
      position += pageStream.getRowCountBefore(result, cursor);
      return result;
    }
    position += pageStream.getRowCountBefore(result, cursor);
    return descendSearch(cursor, childBlock(result, pageStream, ((Cursor) cursor).seekLast));
  }

  private int descendFind(int block, DataStoreRowCursor cursor) {
    pageStream.seekForUpdate(block);
    int result = pageStream.searchRecord(cursor);
    if (pageStream.detached) {
      return result;
    }
    int childResult = descendFind(childBlock(result, pageStream, false), cursor);
    // When the child search misses and this level's result had both 0x300 bits, the block is
    // searched again and the descent is retried down the child that childBlock gives for 513
    // (getCursorKey).
    if (childResult != 513 && (childResult & 0x300) != 768 && (result & 0x300) == 768) {
      pageStream.seekForUpdate(block);
      pageStream.searchRecord(cursor);
      return descendFind(childBlock(513, pageStream, false), cursor);
    }
    return childResult;
  }

  final int seekKey(long row) {
    // a move: the field offsets found in the row before are stale (Cursor.getValue)
    rowCursor.newGen();
    rowCursor.packRowId(row);
    // Fast paths on the loaded leaf use the id that rowIdAt(0) reports as its first; an equal id
    // is an exact hit (513).
    if (entryReader.count != 0) {
      long first = rowCursor.rowIdAt(0L);
      if (first == row) {
        return 513;
      }
      if (row > first) {
        // An id less than 32 above it is searched in this leaf, but only an exact hit is taken.
        if (first + 32 > row) {
          int result = pageStream.searchRecord(rowCursor);
          if (result == 513) {
            return result;
          }
        }
      } else if (first - entryReader.count < row) {
        // An id below it but above first minus the leaf's entry count is searched over the whole
        // page, and that result is returned as it is.
        entryReader.setRange(pageStream.dataStart, pageStream.dataEnd);
        return pageStream.searchRecord(rowCursor);
      }
    }
    // Any other id is searched from the root without tracking position.
    resetCache();
    return descendFind(storeId, rowCursor);
  }

  final int find(DataStoreRowCursor cursor) {
    // Key search from the root with the given cursor's key, without tracking position; the cache
    // is dropped first.
    resetCache();
    return descendFind(storeId, cursor);
  }

  private void addToCount(int countOffset, long delta) {
    pageStream.cursor.addToValue(countOffset, delta);
  }

  private int countOffsetFor(int flags, long delta) {
    int countOffset;
    // A result with both 0x104 bits uses the header slot's count at offset 31, 0x100 alone uses
    // the previous entry's, and any other result the current entry's. A zero delta only finds the
    // offset.
    if ((flags & 0x104) == 260) {
      countOffset = 31;
    } else if ((flags & 0x100) == 256) {
      countOffset = entryReader.getPreviousPosition();
    } else {
      countOffset = entryReader.position;
    }
    if (delta != 0) {
      entryReader.addToValue(countOffset, delta);
    }
    return countOffset;
  }

  static int childBlock(int flags, RecordPage nodes, boolean seekLast) {
    // 0x104 goes to the header slot's page (getPageRef), and 0x100 to the lead page unless
    // seekLast is set with both 0x300 bits. Everything else, 513 included, goes to the entry's
    // child (getCursorKey).
    if ((flags & 0x104) == 260) {
      return nodes.getPageRef();
    }
    if ((flags & 0x100) == 256 && (!seekLast || (flags & 0x300) != 768)) {
      return nodes.getLeadPageRef();
    }
    return nodes.getCursorKey();
  }

  private final int splitKind(int flags) {
    // Gives 1 for the header slot, 3 while the page cursor is at or before dataEnd, and 2 past it;
    // removeAt passes it down as the child's mode.
    if ((flags & 0x104) == 260) {
      return 1;
    }
    if (pageStream.cursor.getPosition() <= pageStream.dataEnd) {
      return 3;
    }
    return 2;
  }

  private void removeAt(int mode, int level) {
    // At a leaf, the record matching rowCursor is updated or removed, with keyCursor receiving
    // anything passed up and mode coming from the parent's splitKind.
    if (pageStream.detached) {
      pageStream.updateRecord(rowCursor, keyCursor, mode);
    } else if (this.inRefresh && level == rowCount - 1) {
      markDirty();
      rowDelta = pageStream.deleteRecords(rowCursor, keyCursor, mode, deleteMarked);
    } else {
      int block = pageStream.pageId;
      int result = pageStream.searchRecord(rowCursor);
      int kind = splitKind(result);
      int countOffset;
      // Outside refresh, the slot's count is cut by one on the way down and put back if nothing
      // below changes; in refresh the slot is only located.
      if (this.inRefresh) {
        countOffset = countOffsetFor(result, 0L);
      } else {
        markDirty();
        countOffset = countOffsetFor(result, -1L);
      }
      pageStream.seekTo(childBlock(result, pageStream, false));
      removeAt(kind, level + 1);
      // If nothing was removed down that child during an update and the slot had both 0x300 bits,
      // the count is restored and the removal is retried down getCursorKey's child, whose count is
      // cut instead.
      if (!pageStream.dirty && inUpdate && (result & 0x300) == 768) {
        pageStream.seekTo(block);
        markDirty();
        addToCount(countOffset, 1L);
        pageStream.searchRecord(rowCursor);
        int nextChild = childBlock(513, pageStream, false);
        if (nextChild > 0) {
          countOffset = countOffsetFor(513, -1L);
          kind = splitKind(513);
          pageStream.seekTo(nextChild);
          removeAt(kind, level + 1);
        }
      }
      // A refresh batch removed below is taken off this slot's count.
      if (this.inRefresh && rowDelta != 0) {
        pageStream.seekTo(block);
        markDirty();
        addToCount(countOffset, -rowDelta);
      }
      // Something below changed, so the results passed up are written here.
      if (pageStream.dirty) {
        if (keyCursor.keyed) {
          // If keyCursor came back keyed and this is not the header slot, the slot's entry is read
          // into rowCursor and rewritten. keyCursor then takes that entry's value count and offset
          // and is inserted at the slot.
          if (kind != 1) {
            pageStream.seekTo(block);
            markDirty();
            entryReader.seekTo(countOffset);
            keyCursor.keyed = false;
            entryReader.writeCurrent(rowCursor);
            keyCursor.valueCount = rowCursor.valueCount;
            keyCursor.setOffset(rowCursor.getOffset());
            pageStream.updateRecord(rowCursor, null, 0);
            entryReader.seekTo(countOffset);
            pageStream.insertRecord(keyCursor, null, false, false);
            keyCursor.clearBuffer();
          } else if (block == this.storeId) {
            keyCursor.clearBuffer();
          }
        } else if (rowCursor.hasData()) {
          pageStream.seekTo(block);
          markDirty();
          if (!this.inRefresh) {
            addToCount(countOffset, 1L);
          }
          if (rowCursor.currentRow > 0) {
            pageStream.setValueForKey(rowCursor.startIndex, rowCursor.currentRow);
            rowCursor.currentRow = 0L;
          }
          // When keyCursor also holds data, rowCursor updates the slot and keyCursor is inserted
          // beside it; otherwise one update takes both.
          if (keyCursor.hasData()) {
            pageStream.updateRecord(rowCursor, null, 0);
            pageStream.seekTo(block);
            markDirty();
            pageStream.insertRecord(keyCursor, keyCursor, false, false);
          } else {
            pageStream.updateRecord(rowCursor, keyCursor, mode);
          }
        }
      } else if (!this.inRefresh) {
        pageStream.seekTo(block);
        markDirty();
        addToCount(countOffset, 1L);
      }
    }
  }

  final void removeRow() {
    // Removes the entry matching rowCursor's key. Buffers and markers left by an earlier operation
    // are cleared so removeAt writes none of them back.
    descending = false;
    generation2++;
    resetCache();
    keyCursor.clearBuffer();
    rowCursor.currentRow = 0L;
    keyCursor.keyed = false;
    try {
      beginWrite();
      pageStream.seekTo(storeId);
      // dirty is cleared so that afterwards it tells whether any page changed; removeRows and
      // updateRow read it.
      pageStream.dirty = false;
      removeAt(0, 0);
      // Outside refresh, one removed row leaves totalRows; refresh passes its count through
      // rowDelta.
      if (!inRefresh && pageStream.dirty) {
        adjustTotalRows(-1L);
      }
      pageStream.seekTo(storeId);
      // An inner root left without entries is replaced by its only child, unless the child's body
      // is too long for the root's longer header (a row too long for it stays in a page of its own).
      if (pageStream.dataEnd == pageStream.dataStart && !pageStream.detached) {
        pageStream.seekTo(pageStream.getPageRef());
        if (pageStream.dataEnd - pageStream.dataStart + dataOffset(longFields) <= pageStream.capacity) {
          if (context != null) {
            context.log.writeSet(pageStream.page, 9, pageStream.dataEnd - 9);
          }
          pageStream.copyToPage(storeId);
          pageStream.attachPage(pageStream.pageId, this);
          // The root now holds what was the level below, so the height drops by one.
          addToRowCount(-1);
        }
      }
      // modified is set even when nothing was removed.
      modified = true;
      writePending = false;
    } finally {
      if (writePending) {
        markFailed();
      }
    }
  }

  final void removeRowAt(long target) {
    // The entry at ordinal target becomes rowCursor's key, so the removal deletes that entry by
    // key.
    moveTo(target);
    entryReader.writeTo(rowCursor);
    removeRow();
  }

  /**
   * With auto-increment, removing an id above baseRowId moves the base to rowId + 1, and maxRowId
   * stays at least rowId.
   */
  final void removeRowId(long rowId) {
    rowCursor.packRowId(rowId);
    removeRow();
    // Example: removing id 50 with baseRowId 40 sets the base to 51 and pendingRows to 0, and
    // raises maxRowId to 50 if it was lower.
    if (autoIncColumn > -1 && rowId > baseRowId) {
      setBaseRowId(rowId + 1);
      if (rowId > maxRowId) {
        maxRowId = rowId;
      }
    }
  }

  final boolean updateRow(long row) {
    // requireRow is skipped when the loaded page is a current leaf, its cursor reads the page's
    // own data, and rowIdAt(0) is this row.
    if (!pageStream.detached || pageStream.cursor.data != pageStream.data || !pageStream.isCurrentPage(pageStream.pageId) || rowCursor.rowIdAt(0L) != row) {
      requireRow(row);
    }
    descending = false;
    try {
      // As in beginWrite, a second write while one is pending raises; the root is not reloaded
      // here.
      if (writePending) {
        DataStoreException.raiseCatalogError(name);
      }
      writePending = true;
      generation2++;
      resetCache();
      // The page takes the current generation before it is changed.
      pageStream.page.version = generation;
      // updateRow skips the in-place rewrite for pages with status bit 0x40.
      if ((pageStream.page.status & 0x40) == 0) {
        rowCursor.packRowId(row);
        if (pageStream.rewriteInPlace(rowCursor)) {
          writePending = false;
          return true;
        }
      }
      writePending = false;
    } finally {
      if (writePending) {
        markFailed();
      }
    }
    // A row that cannot be rewritten in place is removed by id, and the return tells whether a
    // page changed.
    removeRowId(row);
    return pageStream.dirty;
  }

  final void applyUpdate(RowUpdate update) {
    UpdateState state = rowCursor.update;
    try {
      // state carries the update into the page code, starting with deleted and rewrite cleared.
      state.deleted = false;
      state.update = update;
      state.rewrite = false;
      try {
        requireRow(update.row);
        this.writePending = true;
        generation2++;
        resetCache();
        pageStream.page.version = generation;
        rowCursor.packRowId(update.row);
        if (pageStream.rewriteInPlace(rowCursor)) {
          this.writePending = false;
          return;
        }
        this.writePending = false;
      } finally {
        if (this.writePending) {
          markFailed();
        }
      }
      // A row too large to rewrite is removed and, unless the removal marked state deleted,
      // inserted again with the key left in state.
      rowCursor.packRowId(update.row);
      removeRow();
      if (!state.deleted) {
        rowCursor.setKey(true, state.key, 0, state.keyLength);
        insertRow(rowCursor, false);
      }
    } finally {
      // state.update is cleared however the method ends.
      state.update = null;
    }
  }

  final void removeLastRows(int count) {
    // Each removal at ordinal first pulls the next row into it, so count passes remove the last
    // count rows: with 10 rows and count 3, ordinal 7 is removed three times.
    long first = totalRows - count;
    count++;
    if (rowCursor.update != null) {
      rowCursor.update.rewrite = true;
    }
    while (--count > 0) {
      removeRowAt(first);
    }
  }

  final void insertKey(byte[] key, int offset, int length) {
    // Inserts the given key bytes as a row with rewrite cleared; removeKey below removes them with
    // rewrite set.
    rowCursor.setKey(true, key, offset, length);
    if (rowCursor.update != null) {
      rowCursor.update.rewrite = false;
    }
    insertRow(rowCursor, false);
  }

  final void removeKey(byte[] key, int offset, int length) {
    rowCursor.setKey(true, key, offset, length);
    if (rowCursor.update != null) {
      rowCursor.update.rewrite = true;
    }
    removeRow();
  }

  private void copyRange(long start, long from, long to, long mode) {
    markDirty();
    // Above the leaves, the header slot's child holds the first getRowCount rows and is visited
    // only if from lies before them; each later entry's count then moves childStart on.
    if (!pageStream.detached) {
      int block = pageStream.pageId;
      long childStart = pageStream.getRowCount();
      long firstCount = childStart;
      pageStream.seekTo(pageStream.getPageRef());
      if (firstCount > from) {
        copyRange(start, from, to, mode);
      }
      pageStream.seekTo(block);
      markDirty();
      rowCursor.clearBuffer();
      entryReader.initRange(pageStream.dataStart, pageStream.dataEnd);
      while (entryReader.advance()) {
        markDirty();
        long childCount = entryReader.readCurrentLong();
        // Each inner entry passes through advanceSequence with the ordinal at which its child
        // starts.
        rowCursor.advanceSequence(context, pageStream, false, childStart, mode);
        childStart += childCount;
        // A child ending after from is visited, and the reader then returns to the saved entry; if
        // that entry was the page's last, the walk stops.
        if (childStart > from) {
          int current = pageStream.pageId;
          int countOffset = entryReader.position;
          pageStream.seekTo(pageStream.getCursorKey());
          copyRange(childStart - childCount, from, to, mode);
          pageStream.seekTo(current);
          if (countOffset == pageStream.dataEnd) {
            return;
          }
          entryReader.seekTo(countOffset);
        }
      }
      return;
    }
    // At a leaf, the rows from from up to to pass through advanceSequence with their ordinals;
    // rows before from are only counted.
    entryReader.initRange(pageStream.dataStart, pageStream.dataEnd);
    for (; entryReader.advance() && start < to; start += 1L) {
      if (start >= from) {
        rowCursor.advanceSequence(context, pageStream, true, start, mode);
      }
    }
  }

  final void copyRows(long from, long to, long mode) {
    // Walks the tree from the root, starting at ordinal 0, inside a write.
    generation2++;
    resetCache();
    try {
      beginWrite();
      pageStream.seekTo(storeId);
      copyRange(0L, from, to, mode);
      writePending = false;
    } finally {
      if (writePending) {
        markFailed();
      }
    }
  }

  private void addCountsAlongPath() {
    // Adds pendingCount to the slot chosen for rowCursor's key at each inner level; the leaf
    // itself is not touched.
    if (!pageStream.detached) {
      markDirty();
      int result = pageStream.searchRecord(rowCursor);
      int child = childBlock(result, pageStream, false);
      countOffsetFor(result, pendingCount);
      pageStream.seekTo(child);
      addCountsAlongPath();
    }
  }

  final void addRowsAtKey(int count) {
    generation2++;
    resetCache();
    pendingCount = count;
    // The key is the first record of the page loaded at the call, read before the root is sought.
    entryReader.initRange(pageStream.dataStart, pageStream.dataEnd);
    entryReader.advance();
    rowCursor.setKey(true, pageStream.data, entryReader.recordOffset, entryReader.recordLength);
    try {
      beginWrite();
      pageStream.seekTo(this.storeId);
      addCountsAlongPath();
      writePending = false;
      // totalRows grows by count only after writePending is cleared.
      adjustTotalRows((long) count);
    } finally {
      if (writePending) {
        markFailed();
      }
    }
  }

  /**
   * Recursive insert. On the way down pendingCount is added to each chosen slot. On the way up, a
   * split takes splitCursor.valueCount off the old slot and inserts splitCursor here, and an unchanged
   * child takes pendingCount back off. descending follows the last entry at each level. In
   * insertMode the descent stops at level rowCount - 1.
   */
  private void insertAt(DataStoreRowCursor cursor, DataStoreRowCursor splitCursor, int level) {
    if (pageStream.detached) {
      // At the leaf, when pageStream's flag 0x10 is set, the raw row bytes are logged as op 17,
      // except for temporary stores and during replay.
      if (context != null && (pageStream.flags & 0x10) != 0 && !isTemporary && !context.log.replaying) {
        context.log.writeOpBytes(17, this.storeId, ((Cursor) cursor).bytes, ((Cursor) cursor).bufferEnd);
      }
      pageStream.insertRecord(cursor, splitCursor, descending, true);
    } else {
      markDirty();
      int block = pageStream.getPageId();
      int result;
      // descending takes each page's default slot instead of searching.
      if (descending) {
        result = pageStream.getSearchDefault();
      } else {
        result = pageStream.searchRecord(cursor);
      }
      int child = childBlock(result, pageStream, false);
      int countOffset = countOffsetFor(result, pendingCount);
      pageStream.seekTo(child);
      // insertMode stops the descent at level rowCount - 1, so the page below that level is not
      // entered.
      if (!insertMode || level < rowCount - 1) {
        insertAt(cursor, splitCursor, level + 1);
      }
      if (pageStream.reinsert != null) {
        // a split below left the record out: it is counted when doInsert inserts it again
        pageStream.seekTo(block);
        markDirty();
        addToCount(countOffset, -pendingCount);
      }
      if (splitCursor.hasData()) {
        pageStream.seekTo(block);
        markDirty();
        addToCount(countOffset, -splitCursor.valueCount);
        pageStream.insertRecord(splitCursor, splitCursor, false, false);
      } else if (!pageStream.dirty) {
        pageStream.seekTo(block);
        markDirty();
        addToCount(countOffset, -pendingCount);
      }
    }
  }

  final int lastLeaf() {
    // Follows each inner page's default slot down from the root and returns the leaf reached; a
    // root with no inner level is returned itself.
    resetCache();
    pageStream.seekTo(this.storeId);
    int block;
    if (pageStream.detached) {
      block = this.storeId;
    } else {
      do {
        block = childBlock(pageStream.getSearchDefault(), pageStream, false);
        pageStream.seekTo(block);
      } while (!pageStream.detached);
    }
    return block;
  }

  private void growRoot() {
    pageStream.seekTo(storeId);
    long total;
    // Counts the rows under the root. At a leaf the entries are stepped one by one, or the data
    // length is divided by fixedSlotSize (400 bytes at 8 gives 50).
    if (pageStream.detached) {
      if (RecordPage.fixedSlotSize == 0) {
        total = 0L;
        while (entryReader.advance()) {
          total += 1L;
        }
      } else {
        total = (pageStream.dataEnd - pageStream.dataStart) / RecordPage.fixedSlotSize;
      }
    } else {
      // Above the leaves, the total is the header slot's count plus each entry's count.
      total = pageStream.getRowCount();
      while (entryReader.advance()) {
        total += entryReader.readCurrentLong();
      }
    }
    // relocateRecord gets keyCursor and the total, and then the height grows by one.
    pageStream.relocateRecord(keyCursor, total);
    addToRowCount(1);
  }

  private final boolean doInsert(DataStoreRowCursor cursor) {
    generation2++;
    resetCache();
    rowCursor.prepare();
    try {
      beginWrite();
      pageStream.seekTo(storeId);
      pageStream.dirty = false;
      // Totals and pending ids are raised before the insert, and totalRows is lowered again if no
      // page changed.
      addRows(pendingCount);
      insertAt(cursor, keyCursor, 0);
      modified = true;
      if (!pageStream.dirty) {
        adjustTotalRows(-pendingCount);
        writePending = false;
        return false;
      }
      if (keyCursor.hasData()) {
        growRoot();
        // the root took the split entry: an insert refused next must not find it still pending
        keyCursor.clearBuffer();
      }
      // a record that fitted beside neither part of the leaf it split goes in now
      while (pageStream.reinsert != null) {
        cursor.setKey(true, pageStream.reinsert, 0, pageStream.reinsert.length);
        pageStream.reinsert = null;
        pageStream.seekTo(storeId);
        insertAt(cursor, keyCursor, 0);
        if (keyCursor.hasData()) {
          growRoot();
          keyCursor.clearBuffer();
        }
      }
      writePending = false;
    } finally {
      if (writePending) {
        markFailed();
      }
    }
    return true;
  }

  /**
   * A second write while one is pending is reported as a failed previous update. Callers clear writePending on
   * success, and a finally that still sees it set calls markFailed to flag the transaction log.
   * currentBlock is forgotten unless it is the root, so later checks against it load the block
   * again.
   */
  final void beginWrite() {
    if (writePending) {
      DataStoreException.raiseCatalogError(name);
    }
    if (pageStream.pageId != storeId) {
      pageStream.pageId = -1;
    }
    writePending = true;
  }

  final void insertRun(int size, int count) {
    descending = false;
    pendingCount = count;
    // insertMode stops insertAt one level above the leaves, where the chosen slot gains
    // pendingCount and then loses either keyCursor's valueCount or pendingCount. Both equal count,
    // so that slot nets zero.
    insertMode = true;
    // rowCursor and keyCursor both take the first key of the page loaded at the call; keyCursor
    // also takes size as its offset and count as its value count.
    entryReader.initRange(pageStream.dataStart, pageStream.dataEnd);
    entryReader.advance();
    rowCursor.setKey(true, pageStream.data, entryReader.recordOffset, entryReader.recordLength);
    keyCursor.setKey(true, pageStream.data, entryReader.recordOffset, entryReader.recordLength);
    keyCursor.setOffset(size);
    keyCursor.valueCount = count;
    // writePending is cleared so doInsert's beginWrite does not raise.
    this.writePending = false;
    doInsert(rowCursor);
    // During log replay the run is logged as an append block.
    if (context != null) {
      LogReader log = context.log;
      if (log != null && log.replaying) {
        log.writeLogAppendBlock(this.storeId, count);
      }
    }
  }

  final boolean insertRow(DataStoreRowCursor cursor, boolean append) {
    // append takes the default slot at each level instead of searching; keyCursor.resetMatch runs
    // before the insert.
    this.descending = append;
    pendingCount = 1L;
    insertMode = false;
    keyCursor.resetMatch();
    return doInsert(cursor);
  }

  final boolean appendRow(DataStoreRowCursor cursor) {
    descending = true;
    pendingCount = 1L;
    insertMode = false;
    keyCursor.resetMatch();
    return doInsert(cursor);
  }

  final DataStoreRowCursor getKeyCursor() {
    return keyCursor;
  }

  final DataStoreRowCursor getRowCursor() {
    return rowCursor;
  }

  final boolean isCompatible(VersionedNode node, CacheEntry block) {
    // Any entry fits while the stream is closed; an open stream accepts entries whose flag bits 2
    // and 4 are clear.
    return pageStream == null || (block.flags & 6) == 0;
  }

  final boolean canWrite(CacheEntry block) {
    // Entries with bit 0x08 or 0x40 are refused; others are refused only while a write is pending
    // and canCommit refuses them.
    if ((block.flags & 0x48) != 0) {
      return false;
    }
    return canCommit(block) || !writePending;
  }

  final void endWrite() {
    writePending = false;
  }

  boolean inWrite() {
    return writePending;
  }

  final boolean isVisible(CacheEntry block) {
    // cacheable is false only for the /SYS/USERS table, as set in init.
    return cacheable;
  }

  /**
   * A suspended stream drops its cached position before the flush. Closed streams and read-only
   * owners always allow it, open streams with flag 0x10 refuse, and other open streams allow it.
   */
  final boolean canDelete(CacheEntry block) {
    RecordPage pageStream = this.pageStream;
    if (pageStream != null && !owner.isReadOnly()) {
      if (suspended) {
        resetCache();
        generation2++;
        return true;
      }
      if ((pageStream.flags & 0x10) != 0) {
        return false;
      }
      return true;
    }
    return true;
  }

  final boolean canCommit(CacheEntry block) {
    RecordPage pageStream = this.pageStream;
    int number = block.cacheId;
    // Refuses the entry only while it is the page loaded or the one pinBlock pinned; a closed
    // stream refuses nothing.
    return pageStream == null || number != pageStream.pageId && number != pageStream.cachedIndex;
  }

  final boolean isOpen() {
    return pageStream != null;
  }

  /**
   * Suspends the stream (its pending changes saved first) or resumes it.
   */
  final void setOpen(boolean open) {
    if (!open && pageStream != null) {
      flush(false);
    }
    suspended = !open;
  }

  /**
   * Saves the stream's pending changes before a cache entry is let go.
   */
  final void flushPending() {
    if (pageStream != null) {
      flush(false);
    }
  }

  final CacheEntry pinBlock(int number) {
    modified = true;
    // cachedIndex keeps canCommit from letting the pinned entry go until setBaseRowId resets it.
    pageStream.cachedIndex = number;
    CacheEntry block = owner.pin(number, this);
    block.markOwnerFlags();
    return block;
  }

  final void markDirty() {
    // Marks the loaded page with the owner's dirty bits and the stream as modified, so flush saves
    // it.
    modified = true;
    pageStream.page.flags |= owner.dirtyMask;
  }

  final void setModified() {
    modified = true;
  }

  final void flush(boolean cascade) {
    // When rowCursor is detached, nothing is flushed.
    if (!((Cursor) rowCursor).detached) {
      BlobDataStream dependent = rowCursor.blobStore;
      // a dependent stream that is not open has nothing to flush (opening it here would leave it open)
      if (dependent != null && cascade && dependent.handle != null) {
        dependent.flush();
      }
      // a dropped store's freed root may already be another store's (freeBlocks)
      if (!dropped && (!isTemporary || storeType == 8192) && name != null && (modified || dependent != null && dependent.handle != null && dependent.handle.modified)) {
        // a table no lock binds to a log (the open's undo of a CREATE TABLE) saves unlogged
        owner.save(context != null && context.log != null ? context : null, this);
        // The flag is cleared only after save returns, and the log is flushed after that.
        modified = false;
        if (context != null && context.log != null) {
          context.log.flush();
        }
      }
    }
  }

  void closeStream() {
    if (pageStream != null) {
      if (rowCursor != null) {
        // With rowCursor flag 4, the blob stream is flushed and the store discarded through the
        // owner; with flags 4 and 1 both clear, it is flushed with its dependent; with flag 1 set
        // and 4 clear, nothing is saved.
        if ((rowCursor.cursorFlags & 4) != 0) {
          if (rowCursor.blobStore != null && !((Cursor) rowCursor).detached) {
            rowCursor.blobStore.flush();
          }
          owner.discard(this);
        } else if ((rowCursor.cursorFlags & 1) == 0) {
          flush(true);
        }
      }
      // Once pageStream is null, a second call returns at once.
      pageStream.pageId = -1;
      pageStream = null;
      resetCache();
      if (rowCursor != null) {
        rowCursor.blobStore = null;
      }
      if (keyCursor != null) {
        keyCursor.blobStore = null;
      }
      rowCursor = null;
      keyCursor = null;
      entryReader = null;
      entryWriter = null;
      columnInfo = null;
    }
  }

  final void setPendingRows(int pendingRows) {
    this.pendingRows = pendingRows;
  }

  final int getPendingRows() {
    return pendingRows;
  }

  final long peekRowId() {
    // The id nextRowId would return, without counting it.
    return baseRowId + pendingRows;
  }

  final void setBaseRowId(long baseRowId) {
    // A write already open is joined: beginWrite is skipped, and the flag is left for that write
    // to clear.
    boolean alreadyWriting = this.writePending;
    pendingRows = 0;
    if (!alreadyWriting) {
      beginWrite();
    }
    try {
      // The root is pinned and the base written into its block; cachedIndex is reset afterwards so
      // canCommit no longer holds that entry.
      CacheEntry block = pinBlock(storeId);
      if (context != null) {
        context.log.writeUpdateLong(block, baseRowIdOffset(longFields), baseRowId);
      }
      this.baseRowId = baseRowId;
      Packer.packLong(block.data, baseRowIdOffset(longFields), baseRowId);
      pageStream.cachedIndex = -1;
      if (!alreadyWriting) {
        this.writePending = false;
      }
    } finally {
      if (!alreadyWriting && this.writePending) {
        markFailed();
      }
    }
  }

  final void walkBlocks(int number) {
    for (CacheEntry block = blockTable.bucketHead(number); block != null; block = block.next) {}
  }

  /**
   * A new row's values, one per field: each column's default, else an unassigned null.
   */
  final com.borland.dx.dataset.Variant[] getDefaultValues() {
    Column[] columns = columnInfo == null ? null : columnInfo.columns;
    com.borland.dx.dataset.Variant[] values = new com.borland.dx.dataset.Variant[rowCursor.columns.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = columns != null && i < columns.length ? columns[i].getDefaultValue() : null;
      if (values[i] == null) {
        values[i] = new com.borland.dx.dataset.Variant();
      }
    }
    return values;
  }

  final int getCursorCount() {
    return (int) rowCursor.valueCount;
  }

  protected void init(StreamProperties properties, ConnectionBinding context) throws DataStoreException {
    resetCache();
    owner = properties.owner;
    // Without transactions no context is kept, so nothing is logged.
    if (!owner.noTransactions) {
      this.context = context;
    }
    name = properties.tableName;
    writeMode = properties.writeMode;
    rowFlags = properties.keyCount;
    storeType = properties.streamType;
    hasRowId = DataStore.hasRowIds(storeType);
    longFields = owner.connection.isNewFormatStore();
    this.storeId = properties.extent;
    cacheable = true;
    if (name != null && name.equals("/SYS/USERS")) {
      cacheable = false;
    }
    ColumnCodec[] fields = properties.indexColumns;
    blockTable = owner.getBlockTable();
    storeMaxIndex = owner.getBlockLimit() - 1;
    // The key size sums the header lengths of the first numFields fields, and the row size adds
    // those of the rest.
    int keySize = 0;
    int index;
    for (index = 0; index < properties.numFields; index++) {
      keySize += fields[index].headerLength();
    }
    int rowSize = keySize;
    for (; index < fields.length; index++) {
      rowSize += fields[index].headerLength();
    }
    isTemporary = (properties.queryFlags & 8) != 0;
    // A row size above the store's limit raises before any page tool is built.
    if (rowSize > DataStore.maxRowSize(owner, isTemporary, hasRowId)) {
      DataStoreException.raiseMetaError();
    }
    if (hasRowId) {
      // a table's rows open with their row id (packRowId; maxRowSize counts it apart), which keys
      // its inner blocks: a packed long of a header byte and up to 8 bytes; a row read whole
      // (PrefixPage.fillBuffer) holds it as well, its short, and, of eight fields or more, the
      // offsets of its groups of eight after the first (Cursor.appendGroupOffsets)
      keySize += 9;
      // With 20 fields and fieldOffset 1, (20 - 1 - 1) >> 3 is 2, so the row size grows by 9 + 2 +
      // 4 = 15.
      rowSize += 9 + 2 + 2 * ((fields.length - properties.fieldOffset - 1) >> 3);
    }
    // cacheEnabled needs a table without row ids, a type other than -16379, and query flags 0x08
    // and 0x20 clear; both page tools are built with it.
    cacheEnabled = !hasRowId && storeType != -16379 && (properties.queryFlags & 0x28) == 0;
    entryReader = new PrefixPage(keySize, rowSize, cacheEnabled, longFields);
    entryWriter = new RecordEncoder(keySize, rowSize, storeType == -16377 || storeType == -16381, properties.hasRowIdColumn(), cacheEnabled, longFields);
    pageStream = new RecordPage(properties, this, entryReader, entryWriter, storeMaxIndex, 0);
    if (!isTemporary && properties.fieldHandler != null) {
      properties.fieldHandler.setContext(this);
    }
    autoIncColumn = -1;
    // For type -16377 with a column source, each field takes the source column's ordinal as its
    // kind, the last field (or last two with a row-id column) is skipped, and autoIncColumn stays
    // -1.
    if (storeType == -16377 && properties.columnSource != null) {
      int last = fields.length - 1;
      if (properties.hasRowIdColumn()) {
        last--;
      }
      for (int column = 0; column < last; column++) {
        fields[column].setKind(properties.columnSource.getColumn(properties.columns[column].getColumnName()).getOrdinal());
      }
    } else {
      // Otherwise each field's kind is its index, and an auto-increment field's index less
      // fieldOffset becomes autoIncColumn: field 3 with offset 1 gives 2, and with several such
      // fields the last wins.
      for (int column = 0; column < fields.length; column++) {
        ColumnCodec field = fields[column];
        field.setKind(column);
        if (field.isAutoIncrement()) {
          autoIncColumn = column - properties.fieldOffset;
        }
      }
    }
    StringEncoder encoder = new StringEncoder();
    StringDecoder decoder = new StringDecoder(!hasRowId);
    keyCursor = new DataStoreRowCursor(this, keySize, properties.numFields, fields, properties.width, entryReader, rowSize, properties.fieldHandler, encoder, decoder, storeType, properties.fieldOffset);
    // rowCursor is built from keyCursor and shares its page, so keyCursor must exist first.
    rowCursor = new DataStoreRowCursor(keyCursor, keyCursor.page);
    columnInfo = new ColumnInfo(name, properties.columns, autoIncColumn);
  }

  final void truncate(boolean cascade) {
    // Truncation steps run until truncateStep reports done.
    if (rowCount > 0) {
      while (!truncateStep()) {}
    }
    // Rows still counted are then cleared from the header, the base id is set to 0, and the root's
    // data is cut back to the header.
    if (totalRows > 0) {
      beginWrite();
      try {
        pageStream.seekTo(storeId);
        totalRows = 0L;
        baseRowId = 0L;
        DbxFieldPacker.packInt(pageStream.data, totalRowsOffset(longFields), 0);
        DbxFieldPacker.packInt(pageStream.data, 19, 0);
        Packer.packLong(pageStream.data, baseRowIdOffset(longFields), 0L);
        pageStream.page.flags |= owner.dirtyMask;
        pageStream.setDataEnd(headerSize(longFields));
        writePending = false;
      } finally {
        if (writePending) {
          markFailed();
        }
      }
    }
    // cascade also clears the dependent blob store.
    if (cascade && rowCursor.blobStore != null) {
      rowCursor.blobStore.clear();
    }
  }

  void create(StreamProperties properties, ConnectionBinding context) {
    modified = true;
    init(properties, context);
    // Row-id tables with auto-increment start their ids at 1 and others at 0; for row-id tables
    // maxRowId becomes one below, 0 or -1.
    if (DataStore.hasRowIds(storeType) && autoIncColumn > -1) {
      properties.timestamp = 1L;
    } else {
      properties.timestamp = 0L;
    }
    baseRowId = properties.timestamp;
    beginWrite();
    try {
      pageStream.setLink(properties.sizeHint, properties.fieldOffset);
      pageStream.initPage(storeId, true, true);
      // The header fields are logged at zero before they are written.
      if (this.context != null) {
        this.context.log.writeUpdateInt(pageStream.page, totalRowsOffset(longFields), 0);
        this.context.log.writeUpdateInt(pageStream.page, 19, 0);
        this.context.log.writeUpdateShort(pageStream.page, rowCountOffset(longFields), (short) 0);
      }
      totalRows = 0L;
      rowCount = 0;
      DbxFieldPacker.packInt(pageStream.data, totalRowsOffset(longFields), 0);
      DbxFieldPacker.packInt(pageStream.data, 19, 0);
      Packer.packShort(pageStream.data, rowCountOffset(longFields), 0);
      if (hasRowId) {
        if (this.context != null) {
          this.context.log.writeUpdateLong(pageStream.page, baseRowIdOffset(longFields), baseRowId);
        }
        Packer.packLong(pageStream.data, baseRowIdOffset(longFields), baseRowId);
        maxRowId = baseRowId - 1;
      }
      pageStream.page.initialize();
      pageStream.page.commit();
      writePending = false;
    } finally {
      if (writePending) {
        markFailed();
      }
    }
  }

  private final void markFailed() {
    // Only the log's failed flag is set; with no context or log, nothing is recorded.
    if (context != null && context.log != null) {
      context.log.failed = true;
    }
  }

  final void resetPosition() {
    // Forgets the loaded page and the cached position; generation2 is bumped after resetCache, so
    // the cache stays stale.
    if (pageStream != null) {
      pageStream.pageId = -1;
    }
    resetCache();
    generation2++;
    cachedKey = -1L;
  }

  void release(int mode) {
    // Refused while a write is pending.
    if (writePending) {
      DataStoreException.raiseCatalogError(name);
    }
    // Mode 1 saves pending changes. Modes 3 and 4 reread the header from the root, then unregister
    // the stream unless rowCursor is detached. Other modes do nothing.
    switch (mode) {
      case 1:
        if (pageStream != null) {
          flush(false);
        }
        break;
      case 3:
      case 4:
        reload(mode);
        if (!((Cursor) rowCursor).detached) {
          owner.unregister(context, this);
        }
        break;
      default:
        break;
    }
  }

  final void reload(int mode) {
    pageStream.seekTo(this.storeId);
    readHeader(pageStream.data);
    resetPosition();
    // Unsaved in-memory changes are forgotten rather than saved.
    modified = false;
    BlobDataStream dependent = rowCursor.blobStore;
    if (dependent != null && dependent.handle != null) {
      dependent.handle.release(mode);
    }
  }

  private final void readHeader(byte[] data) {
    // The low 32 bits are read unsigned, so an int of -1 gives 4294967295; the long format adds
    // the high 32 bits from offset 19.
    totalRows = DbxFieldPacker.unpackInt(data, totalRowsOffset(longFields)) & 0xffffffffL;
    if (longFields) {
      totalRows |= (long) DbxFieldPacker.unpackInt(data, 19) << 32;
    }
    rowCount = Packer.unpackShort(data, rowCountOffset(longFields));
    if (hasRowId) {
      baseRowId = Packer.unpackLong(data, baseRowIdOffset(longFields));
    }
  }

  /**
   * With auto-increment, maxRowId becomes the last row's id, never below baseRowId - 1.
   * Example: last id 41 with base 30 gives 41, and an empty table with base 30 gives 29.
   */
  void open(StreamProperties properties, ConnectionBinding context) {
    modified = false;
    init(properties, context);
    pageStream.seekTo(properties.extent);
    readHeader(pageStream.data);
    if (autoIncColumn > -1) {
      if (totalRows == 0) {
        maxRowId = baseRowId - 1;
      } else {
        moveTo(totalRows - 1);
        maxRowId = cachedKey;
        if (maxRowId < baseRowId - 1) {
          maxRowId = baseRowId - 1;
        }
      }
    }
    // setLink gets the int at offset 11 and the short at offset 15 of the root header; create
    // passes it properties.sizeHint and fieldOffset.
    pageStream.setLink(DbxFieldPacker.unpackInt(pageStream.data, 11), Packer.unpackShort(pageStream.data, 15));
  }

  StoreRowState(StreamProperties properties, ConnectionBinding context) {
    // currentGen starts below generation2's initial 0, so the cache reads as stale until a lookup
    // fills it.
    currentGen = -1;
    open(properties, context);
  }

  StoreRowState() {
    currentGen = -1;
  }

  // Sizes and offsets of the header fields kept in the root block.
  static final int pointerSize(boolean longFormat) {
    if (longFormat) {
      return 6;
    }
    return 4;
  }

  /** What a page keeps besides two merged bodies (RecordPage.tryMergeRight): the largest header. */
  static final int slotSize(boolean longFormat) {
    // 52 bytes in the long format, 50 in the short.
    return dataOffset(longFormat);
  }

  static final int countSize(boolean longFormat) {
    if (longFormat) {
      return 10;
    }
    return 8;
  }

  static final int dataOffset(boolean longFormat) {
    // One byte past the header: 52 in the long format, 50 in the short.
    return headerSize(longFormat) + 1;
  }

  static final int headerSize(boolean longFormat) {
    // The header ends after the 2-byte height: 51 bytes in the long format, 49 in the short.
    return rowCountOffset(longFormat) + 2;
  }

  static final int countOffset(boolean longFormat) {
    if (longFormat) {
      return 37;
    }
    return 35;
  }

  /**
   * In the long format the root header holds the low 32 bits of totalRows at 37, baseRowId's 8
   * bytes at 41 and the height short at 49. The short format moves each down by 2 (35, 39, 47),
   * and the high 32 bits of totalRows sit at 19.
   */
  static final int rowCountOffset(boolean longFormat) {
    if (longFormat) {
      return 49;
    }
    return 47;
  }

  static final int baseRowIdOffset(boolean longFormat) {
    if (longFormat) {
      return 41;
    }
    return 39;
  }

  static final int totalRowsOffset(boolean longFormat) {
    if (longFormat) {
      return 37;
    }
    return 35;
  }
}
