/*
 * Keeps one page of a doubly linked chain of pages loaded at a time, and searches, inserts,
 * removes and rebalances the entries on it. loadPage sets data, dataStart, dataEnd and detached
 * from the page header: flag byte at 9, link id and slot at 11 and 15, used length at 17, backward
 * and forward ids at 19 and 23, and on non-detached pages a header page ref at 27 and a row count
 * at 31. Inserts into a full page go through splitRecord, and removals that leave less than half
 * capacity try tryRebalanceAt. Each page change is also written to pageSpace.context's log when
 * that context is non-null.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;

class RecordPage {

  /**
   * When non-null, updateRecord calls record.updateBlobRefs before removing an entry from a
   * detached page.
   */
  BlobDataStream rowFormat;
  /** The record a split left out, for StoreRowState.doInsert to insert again; null when none. */
  byte[] reinsert;
  /**
   * Remaining row amount for checkRowLimit, which subtracts each row count it passes and stops at
   * the first count larger than what is left.
   */
  long pendingBytes;
  /**
   * Set to true by the methods that change entries on a page; it is not cleared here.
   */
  boolean dirty;
  /**
   * Builds the bytes of prefix-compressed entries (appendRecord) and of non-detached entries
   * (writeKey); its totalLength is the entry size getEntrySize reports for non-detached pages.
   */
  RecordEncoder compressor;
  /**
   * Entry cursor bound to whichever page loadPage last loaded. Here position is the start of the
   * current entry and getCursor() (or the cursor field) is its end, so each seekTo moves it off
   * the previous page.
   */
  PrefixPage cursor;
  /**
   * Allocates, fetches and frees pages.
   */
  private StoreOwner owner;
  /**
   * Supplies the log context, the longFields setting passed to the header-size helpers, pinBlock
   * for neighbor pages, and setModified.
   */
  StoreRowState pageSpace;
  /**
   * Mirrors bit 0x40 of the loaded page's flag byte. Detached pages have no header page ref or row
   * count, so getPageRef and getRowCount return 0 for them.
   */
  boolean detached;
  /**
   * Cache entry of the loaded page; its hash and rowId fields hold the last position and row total
   * computed by getRowCountBefore.
   */
  CacheEntry page;
  /**
   * Alias of page.data, the loaded page's bytes.
   */
  byte[] data;
  /**
   * pageId is the loaded page (-1 before the first load), and dataEnd is the end of its used
   * bytes, kept equal to the length at 17 by setDataEnd. cachedIndex holds another page's number
   * while that page's bytes are still read or the page is being freed, and goes back to -1
   * afterwards.
   */
  int cachedIndex, pageId, dataEnd;

  /**
   * Zero means detached entries vary in length and must be walked. A positive value is the size of
   * every detached entry, which lets searchRecord binary-search and countRows divide. Being
   * static, it is shared by all instances.
   */
  static int fixedSlotSize = 0;
  /**
   * capacity is the byte offset entries may not pass, and halfCapacity is its half, used as the
   * split and rebalance threshold. dataStart is where entries begin after the header. linkId and
   * linkSlot are written at 11 and 15 by writeLinks, and flags is the base of the flag byte
   * writeHeader builds.
   */
  int halfCapacity, capacity, dataStart, linkSlot, linkId, flags;
  StreamProperties properties;
  /** The store class a table was saved with, and its class stream (-1: none). */
  static final class ClassInfo {
    int classStreamId = -1;
    String className;
  }
  ClassInfo classInfo = new ClassInfo();

  final int getPageId() {
    return pageId;
  }

  /**
   * Stored end of the used bytes; setDataEnd writes it high byte first at 17 and 18.
   */
  final int getLength() {
    return Packer.unpackShort(this.data, 17);
  }

  /**
   * Zero means there is no forward neighbor; seekToForward only follows positive ids.
   */
  final int getForwardPageId() {
    return DbxFieldPacker.unpackInt(this.data, 23);
  }

  /**
   * Page id stored at 19; seekToBackward only follows positive ids.
   */
  final int getBackwardPageId() {
    return DbxFieldPacker.unpackInt(this.data, 19);
  }

  /**
   * Written through the cursor at offset 31; getRowCount reads it back with readLong6.
   */
  final void setRowCount(long rowCount) {
    cursor.writeLongAt(31, rowCount);
  }

  /**
   * Detached pages have no header row count, so they report 0.
   */
  final long getRowCount() {
    if (detached) {
      return 0;
    }
    return cursor.readLong6(31);
  }

  /**
   * Logged before the bytes change, as with the other single-field setters.
   */
  final void setPageRef(int ref) {
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateInt(page, 27, ref);
    }
    DbxFieldPacker.packInt(this.data, 27, ref);
  }

  /**
   * Detached pages have no header ref and report 0.
   */
  final int getPageRef() {
    return detached ? 0 : DbxFieldPacker.unpackInt(this.data, 27);
  }

  final int getCursorKey() {
    return cursor.readCurrentInt();
  }

  /**
   * Page ref of the entry before the cursor, or the header ref when readPrevious returns 0 because
   * there is none. deleteRecords uses it as the page to the left of the removed range.
   */
  final int getLeadPageRef() {
    int p = cursor.readPrevious();
    return p == 0 ? getPageRef() : p;
  }

  /**
   * Logged int write into a pinned page other than the loaded one, used for neighbor links.
   */
  private final void writeInt(CacheEntry entry, int offset, int value) {
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateInt(entry, offset, value);
    }
    DbxFieldPacker.packInt(entry.data, offset, value);
  }

  /**
   * Writes value into the links that point at this page: the forward id (23) of the backward
   * neighbor and the backward id (19) of the forward neighbor. relocateRecord passes 0 to unlink
   * this page, or the new page's number to put that page in its place.
   */
  private final void clearNeighborLinks(int value) {
    int backward = getBackwardPageId();
    if (backward != 0) {
      writeInt(pageSpace.pinBlock(backward), 23, value);
    }
    int forward = getForwardPageId();
    if (forward != 0) {
      writeInt(pageSpace.pinBlock(forward), 19, value);
    }
    cachedIndex = -1;
  }

  /**
   * Copies this page's header bytes and entries to target, with the entries moved to start after
   * the longer header used when bit 4 is set, and sets that bit there. The target's old bytes from
   * 9 are logged as cleared first, and the new ones are logged as set afterwards.
   */
  final void copyToPage(int target) {
    int headerEnd = computeHeaderSize(this.detached, true, pageSpace.longFields);
    CacheEntry entry = pageSpace.pinBlock(target);
    byte[] bytes = entry.data;
    if (pageSpace.context != null) {
      pageSpace.context.log.writeClear(entry, 9, Packer.unpackShort(bytes, 17) - 9);
    }
    System.arraycopy(this.data, 9, bytes, 9, dataStart - 9);
    System.arraycopy(this.data, dataStart, bytes, headerEnd, dataEnd - dataStart);
    // Entries shift by headerEnd - dataStart. With dataStart 27, headerEnd 35 and dataEnd 100, the
    // new length is 100 - (27 - 35) = 108.
    int newLength = dataEnd - (dataStart - headerEnd);
    Packer.packShort(bytes, 17, newLength);
    bytes[9] |= 4;
    if (pageSpace.context != null) {
      pageSpace.context.log.writeSet(entry, 9, newLength - 9);
    }
    cachedIndex = -1;
  }

  final void relocateRecord(DataStoreRowCursor record, long rowCount) {
    // Moves the whole body to a new page. This page becomes non-detached with a single entry, and
    // its header ref points at the new page. An empty body (a record too long for this page's
    // longer header went alone to a page of its own) moves nowhere: the record's page becomes the
    // header ref, with no entry.
    if (dataEnd == dataStart) {
      clearNeighborLinks(0);
      initPage(pageId, false, true);
      setPageRef(record.getOffset());
      setRowCount(record.valueCount);
      return;
    }
    // The new page takes the current body; its header size is computed for the current kind
    // without bit 4.
    int target = pageSpace.owner.allocatePage(pageSpace, pageSpace.context, false);
    int newHeaderEnd = computeHeaderSize(this.detached, false, pageSpace.longFields);
    CacheEntry entry = pageSpace.pinBlock(target);
    byte[] bytes = entry.data;
    // Header bytes from 9 to the new header end are copied first, and the entries are placed right
    // after them.
    System.arraycopy(this.data, 9, bytes, 9, newHeaderEnd - 9);
    System.arraycopy(this.data, dataStart, bytes, newHeaderEnd, dataEnd - dataStart);
    int newLength = dataEnd - (dataStart - newHeaderEnd);
    Packer.packShort(bytes, 17, newLength);
    // Clears bit 4 on the new page, matching the shorter header its entries start after.
    bytes[9] = (byte) (bytes[9] & 0xfb);
    if (pageSpace.context != null) {
      pageSpace.context.log.writeSet(entry, 9, newLength - 9);
    }
    // The link id and slot come from setLink, not from this page.
    writeLinks(entry);
    pageSpace.setModified();
    if (pageSpace.context != null) {
      // This page's whole body is logged as cleared before its flag byte is rewritten and the page
      // is rebuilt.
      pageSpace.context.log.writeClear(this.page, 9, this.dataEnd - 9);
    }
    // Clears 0x40 and 0x02 and sets 4, so this page becomes non-detached with the longer header;
    // for example, 0x52 becomes 0x14.
    int newFlagByte = this.data[9] & ~0x42 | 4;
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateByte(this.page, 9, (byte) newFlagByte);
    }
    this.data[9] = (byte) newFlagByte;

    // The neighbors now point at target, so target takes this page's place in the chain.
    clearNeighborLinks(target);
    entry.clearLocked();

    cachedIndex = -1;
    // initPage reloads this page empty. The relocated record becomes its one entry, with target as
    // header ref and rowCount as header row count.
    initPage(pageId, false, true);
    insertRecord(record, null, false, false);
    setPageRef(target);
    setRowCount(rowCount);
  }

  /**
   * Leaves end loaded; the walk over start's entries only moves the cursor before end replaces the
   * page.
   */
  void seekRange(int start, int end) {
    seekTo(start);
    while (cursor.advance()) {}
    seekTo(end);
  }

  /**
   * Splits the loaded page. It allocates newPage, links it after this page, moves the entries from
   * splitPos on to it and truncates this page, then inserts record on the chosen side: backward
   * true sends it to the new page. extra then receives the new page's lowest key and row count for
   * the level above. startOffset is where record would go, and newSize is its encoded size.
   */
  private final void splitRecord(DataStoreRowCursor record, DataStoreRowCursor extra, int startOffset, int newSize, boolean isAppend, boolean addToEnd, boolean isLastNode) {
    int newPage = owner.allocatePage(pageSpace, pageSpace.context, false);
    int forward = getForwardPageId();
    if (forward != 0) {
      writeInt(pageSpace.pinBlock(forward), 19, newPage);
    }
    int headerEnd = computeHeaderSize(this.detached, false, pageSpace.longFields);
    CacheEntry entry = pageSpace.pinBlock(newPage);
    int id = pageId;
    // The new page's header and its neighbor ids at 19 and 23 are written without a log record
    // each, because writeSet later logs the new page's bytes from 9 to its end.
    writeHeader(entry, false);
    DbxFieldPacker.packInt(entry.data, 19, pageId);
    DbxFieldPacker.packInt(entry.data, 23, forward);
    writeInt(page, 23, newPage);
    cursor.initRange(dataStart, dataEnd);
    boolean backward;
    int splitPos;
    // A scan for the split point runs unless a detached page is being appended to at its end
    // (addToEnd, or isAppend on the last page of the chain). In that case the split falls at
    // dataEnd, which leaves this page full and sends the record alone to the empty new page.
    if ((!this.detached || !addToEnd) && (!this.detached || !isAppend || forward != 0)) {
      for (;;) {
        // An empty page splits at the cursor start, and the record goes to the new page.
        if (!cursor.advance()) {
          backward = true;
        }
        else if (cursor.cursor == dataEnd) {
          if (startOffset >= cursor.position) {
            backward = true;
          }
          else {
            int savedPos = cursor.position;
            cursor.initRange(dataStart, dataEnd);
            while ( (cursor.advance()) && (cursor.cursor != savedPos)) {}
            backward = false;
          }
        }
        else {
          // Entries that end at or before halfCapacity stay on this page.
          if (cursor.cursor <= halfCapacity) {
            continue;
          }

          // The first entry past the middle starts after it, so the split goes there. The record
          // goes to the new page if its insertion point is at or after that start.
          if (cursor.position > halfCapacity) {
            backward = startOffset >= cursor.position;
          }
          else {
            // The entry straddles the middle. Scanning goes on unless the record goes at or before
            // it and would push it past halfCapacity; then the split is here and the record stays.
            // Example: halfCapacity 2000, entry at 1990, startOffset 1500, newSize 40 gives 1990 +
            // 40 = 2030 > 2000, so the split is at 1990.
            if ((startOffset > cursor.position) || (cursor.position + newSize <= halfCapacity)) {
              continue;
            }
            backward = false;
          }
        }
        splitPos = cursor.position;
        break;
      }
    }
    else {
      addToEnd = true;
      backward = true;
      splitPos = dataEnd;
    }

    int entrySize = 0;
    boolean inclusive = true;
    // A record too long for the side chosen splits the page where it goes instead: it ends this
    // page or opens the new one, whichever it fits, and fitting beside neither it is inserted
    // again once the split is in (reinsert).
    if (this.detached && (backward ? dataEnd - splitPos + newSize > capacity - headerEnd : splitPos + newSize > capacity)) {
      splitPos = startOffset;
      cursor.initRange(dataStart, dataEnd);
      while (cursor.advance() && cursor.position < splitPos) {}
      if (splitPos == dataEnd) {
        addToEnd = true;
        backward = true;
      } else if (splitPos + newSize <= capacity) {
        backward = false;
      } else if (dataEnd - splitPos + newSize <= capacity - headerEnd) {
        backward = true;
      } else {
        inclusive = false;
        // the record's cursor takes the new page's entry for the level above
        reinsert = java.util.Arrays.copyOf(record.bytes, record.getEndOffset());
      }
    }
    int copyLength;
    if (dataEnd > dataStart) {
      int start = cursor.position;
      // On non-detached pages, the new page's header ref and row count at 27 and 31 come from the
      // entry at the split point, which is therefore not copied. When the record itself goes
      // exactly there, it supplies them and is not inserted (inclusive false).
      if (!this.detached) {
        int recordOffset;
        long recordValue;
        if (startOffset == splitPos) {
          recordOffset = record.getOffset();
          recordValue = record.valueCount;
          inclusive = false;
        } else {
          recordOffset = cursor.readCurrentInt();
          recordValue = cursor.readCurrentLong();
          if (!cursor.advance()) {
            start = dataEnd;
          } else {
            start = cursor.position;
          }
        }
        DbxFieldPacker.packInt(entry.data, 27, recordOffset);
        cursor.writeValue(entry, entry.data, 31, recordValue, false);
      }
      // With addToEnd the new page starts empty.
      if (addToEnd) {
        entrySize = copyLength = 0;
      } else if (this.detached && compressor.compact) {
        compressor.setWritePos( 0);
        entrySize = compressor.appendRecord(cursor.fillBuffer(), 0, cursor.getEndOffset(), 0);
        System.arraycopy(compressor.getBuffer(), 0, entry.data, headerEnd, compressor.getWritePos());
        copyLength = cursor.advance() ? (dataEnd - cursor.position) : 0;
      } else {
        copyLength = dataEnd - start;
        entrySize = 0;
      }
    } else {
      copyLength = dataEnd - cursor.position;
    }

    // Copies from the start of the cursor's current entry to after the new header and any
    // re-encoded entry.
    System.arraycopy(this.data, cursor.position, entry.data, headerEnd + entrySize, copyLength);
    int newEnd = headerEnd + copyLength + entrySize;
    Packer.packShort(entry.data, 17, newEnd);
    // The new page is logged as set from byte 9, and the moved range is logged as deleted from
    // this page.
    if (pageSpace.context != null) {
      pageSpace.context.log.writeSet(entry, 9, newEnd - 9);
      if (dataEnd != splitPos) {
        pageSpace.context.log.writeDelete(this.page, splitPos, dataEnd - splitPos);
      }
    }
    setDataEnd(splitPos);

    // With the split in place, insertRecord searches again on the chosen page.
    if (inclusive) {
      if (backward) {
        seekTo(newPage);
        insertRecord(record, null, false, isLastNode);
      } else {
        insertRecord(record, null, false, isLastNode);
      }
    }
    // extra takes the new page's lowest key and row count, descending through header refs when the
    // new page is non-detached.
    assignRecordPosition(extra, newPage);
    entry.clearLocked();
    cachedIndex = -1;
  }

  /**
   * Frees pageNo through owner.freePage. During the call cachedIndex holds pageNo, unless pageNo
   * is the loaded page or is already held. In that case the finally block restores -1, even if
   * freePage throws.
   */
  final void attachPage(int pageNo, StoreRowState state) {
    boolean flag;
    if (flag = (pageNo != pageId) && (pageNo != cachedIndex)) {
      cachedIndex = pageNo;
    }
    try {
      owner.freePage(pageNo, state, state.context);
    }
    finally {
      if (flag) {
        cachedIndex = -1;
      }
    }
  }

  /**
   * Shifts entries from the longer right page to the end of the left one. On non-detached pages
   * the right page's header ref is first appended to the left page as an entry. If that fails, or
   * the right page has fewer than three entries, false is returned with the append undone. On
   * success, record gets the left page's row count and number (currentRow, startIndex), and the
   * right page is rebuilt around a new first entry described by extra.
   */
  boolean tryRedistributeLeft(DataStoreRowCursor record, DataStoreRowCursor extra, int leftPage, int rightPage, int copy1, int copy2) {
    if (!detached) {
      if (!tryAppend(record, rightPage, leftPage)) {
        return false;
      }
      seekTo(rightPage);
    }
    int index = 0;
    cursor.initRange(dataStart, this.dataEnd);
    while (cursor.advance()) {
      ++index;
    }

    // Two entries are held back from the count, so a right page with fewer than three entries
    // returns false.
    index -= 2;

    if (index < 1) {
      if (!detached) {
        seekTo(leftPage);
        if (pageSpace.context != null) {
          pageSpace.context.log.writeDelete(this.page, copy1, this.dataEnd - copy1);
        }
        setDataEnd(copy1);
      }
      return false;
    }
    cursor.initRange(dataStart, dataEnd);
    pageSpace.setModified();
    int indices = 0;
    cursor.initRange(dataStart, dataEnd);
    cursor.advance();
    // record takes the right page's first entry, which insertRecord re-encodes onto the left page;
    // the bytes after it are copied raw.
    cursor.writeCurrent(record);
    int copyStart = cursor.getCursor();
    // a detached right page's first entry must fit on the left page (copy1 is where its entries
    // end)
    if (detached && copyStart - dataStart > capacity - copy1) {
      record.clearBuffer();
      return false;
    }
    seekAndCommit(leftPage);
    insertRecord(record, null, false, false);
    int copyEnd = (copy2 - copyStart - (dataEnd - dataStart)) / 2;
    if (copyEnd < 0) {
      copyEnd = copyStart + 1;
    }
    else {
      copyEnd += copyStart;
    }
    seekTo(rightPage);
    cursor.initRange(dataStart, dataEnd);
    while (cursor.advance() && (cursor.getCursor() <= copyEnd) && (index-- > 0)) {}
    copyEnd = cursor.position;
    CacheEntry sourcePage = this.page;
    // The right page's bytes are read through sourcePage after the left page is loaded, and
    // cachedIndex keeps its number until the copy ends.
    this.cachedIndex = pageId;
    // On a non-detached right page, the entry at the new split point becomes its header ref and
    // row count instead of staying an entry.
    if (!detached) {
      setPageRef(cursor.readCurrentInt());
      setRowCount(cursor.readCurrentLong());
      cursor.advance();
    }
    cursor.writeWithValue(extra);
    int copyStart2 = cursor.getCursor();
    seekTo(leftPage);
    if (pageSpace.context != null) {
      // The moved range, from dataStart to the end of the entry taken into extra, is logged as
      // deleted from the right page.
      pageSpace.context.log.writeDelete(sourcePage, dataStart, copyStart2 - dataStart);
    }
    int copyEnd2 = copyEnd - copyStart;
    if (copyEnd2 > 0) {
      System.arraycopy(sourcePage.data, copyStart, this.data, this.dataEnd, copyEnd2);
      if (pageSpace.context != null) {
        pageSpace.context.log.writeInsert(this.page, this.dataEnd, copyEnd2);
      }
      setDataEnd(this.dataEnd + copyEnd2);
    }
    cachedIndex = -1;
    record.currentRow = countRowsFrom(leftPage);
    record.startIndex = leftPage;
    seekTo(rightPage);
    // The right page is rebuilt: it is emptied, extra is inserted as its first entry, and the kept
    // bytes after it are appended raw.
    int oldEnd = this.dataEnd;
    setDataEnd(dataStart);
    insertRecord(extra, null, false, false);
    copyEnd2 = oldEnd - copyStart2;
    System.arraycopy(this.data, copyStart2, this.data, this.dataEnd, copyEnd2);
    setDataEnd(this.dataEnd + copyEnd2);
    assignRecordPosition(extra, rightPage);
    return true;
  }

  /**
   * Moves the left page's last entry to the front of the right page. On detached pages, record
   * first takes the right page's current first entry. On non-detached pages, the right page's
   * header ref is appended to it as an entry, and the left page's last entry becomes its new
   * header ref and row count. A detached left page that would keep fewer than two entries, or
   * whose last entry would not fit on the right page, returns false with record's buffer cleared.
   */
  boolean tryRedistributeRight(DataStoreRowCursor record, DataStoreRowCursor extra, int leftPage, int rightPage, int copy1, int copy2) {
    if (detached) {
      if (dataEnd > dataStart) {
        cursor.initRange(dataStart, dataEnd);
        cursor.advance();
        cursor.writeCurrent(record);
      }
    }
    else if (!tryAppend(record, rightPage, rightPage)) {
      return false;
    }
    seekTo(leftPage);
    cursor.initRange(dataStart, dataEnd);
    int index = 0;
    // Counts the entries before the last one and stops with the cursor on the last.
    while ( (cursor.advance()) && (cursor.getCursor() != dataEnd)) {
      ++index;
    }

    // A detached left page keeps at least two entries, and its last one must fit on the right page
    // (copy2 is where that page's entries end).
    if ((detached) && (index < 2 || cursor.getCursor() - cursor.position > capacity - copy2)) {
      record.clearBuffer();
      return false;
    }

    pageSpace.setModified();
    if (pageSpace.context != null) {
      // The last entry is logged as deleted before the left page is cut back to its start.
      pageSpace.context.log.writeDelete(this.page, cursor.position, dataEnd - cursor.position);
    }
    if (detached) {
      cursor.writeTo(extra);
      setDataEnd(cursor.position);
      record.currentRow = countRowsFrom(leftPage);
      record.startIndex = leftPage;
      seekAndCommit(rightPage);
      insertRecord(extra, null, false, false);
      extra.setOffset(rightPage);
      // extra takes the right page's number and row count.
      extra.valueCount = countRowsFrom(rightPage);
    } else {
      int pageRef = cursor.readCurrentInt();
      long rowCount = cursor.readCurrentLong();
      setDataEnd(cursor.position);
      record.currentRow = countRowsFrom(leftPage);
      record.startIndex = leftPage;
      seekAndCommit(rightPage);
      setPageRef(pageRef);
      setRowCount(rowCount);
      assignRecordPosition(extra, rightPage);
    }
    return true;
  }

  /**
   * Merges the right page into the left one, then frees it. A non-detached right page's header ref
   * is first appended to the left page. The right page's first entry goes through insertRecord and
   * the rest are copied raw, and the left page takes over the right page's forward link. If the
   * merged size plus one slot would pass capacity and the left page grew, the appended entry is
   * removed and false is returned.
   */
  boolean tryMergeRight(DataStoreRowCursor record, int leftPage, int rightPage, int leftEnd, int rightEnd) {
    if (!detached)
      if (!tryAppend(record, rightPage, leftPage)) {
        return false;
      }
    seekTo(leftPage);
    if ( (dataEnd - dataStart) + (rightEnd - dataStart) + StoreRowState.slotSize(pageSpace.longFields) > capacity
        && dataEnd > leftEnd) {
      if (pageSpace.context != null) {
        pageSpace.setModified();
        pageSpace.context.log.writeDelete(this.page, leftEnd, dataEnd - leftEnd);
      }
      setDataEnd(leftEnd);
      return false;
    }
    seekTo(rightPage);
    int nextPage = getForwardPageId();
    pageSpace.setModified();
    if (dataEnd > dataStart) {
      cursor.initRange(dataStart, dataEnd);
      cursor.advance();
      cursor.writeCurrent(record);
      int startCursor = cursor.getCursor();
      CacheEntry sourcePage = this.page;
      // As in the redistribution, cachedIndex holds the right page while its bytes are copied from
      // sourcePage.
      cachedIndex = pageId;
      seekTo(leftPage);
      pageSpace.setModified();
      insertRecord(record, null, false, false);
      int copyLength = rightEnd - startCursor;
      System.arraycopy(sourcePage.data, startCursor, this.data, this.dataEnd, copyLength);
      if (pageSpace.context != null && copyLength > 0) {
        pageSpace.context.log.writeInsert(this.page, this.dataEnd, copyLength);
      }
      cachedIndex = -1;
      setDataEnd(this.dataEnd + copyLength);
    }
    else {
      seekTo(leftPage);
      pageSpace.setModified();
    }
    record.currentRow = countRowsFrom(leftPage);
    record.startIndex = leftPage;
    // The left page is linked past the removed right page in both directions before that page is
    // freed.
    setForwardPageId(nextPage);
    if (nextPage != 0) {
      writeInt(pageSpace.pinBlock(nextPage), 19, leftPage);
      cachedIndex = -1;
    }
    attachPage(rightPage, pageSpace);
    return true;
  }

  /**
   * record takes the lowest key and row count under sourcePage's header ref. It is then inserted
   * into targetPage if its entry size fits in the free bytes, capacity - dataEnd; if it does not
   * fit, false is returned and nothing is inserted. For example, with capacity 4000 and dataEnd
   * 3990 a 12-byte entry does not fit.
   */
  boolean tryAppend(DataStoreRowCursor record, int sourcePage, int targetPage) {
    seekTo(sourcePage);
    assignRecordPosition(record, getPageRef());
    seekTo(targetPage);
    if (getEntrySize(record.getEndOffset()) > capacity - dataEnd) {
      return false;
    }
    insertRecord(record, null, false, false);
    return true;
  }

  private boolean tryRebalance(DataStoreRowCursor record, DataStoreRowCursor extra, int leftPage, int rightPage) {
    // A 0 on either side means there is no neighbor there.
    if ( (leftPage == 0) || (rightPage == 0)) {
      return false;
    }
    seekTo(leftPage);
    int leftEnd = dataEnd;
    seekTo(rightPage);
    int rightEnd = dataEnd;
    // Merge first when possible (always into or from an empty leaf, which must not stay in the
    // tree); otherwise move entries from the longer page to the shorter one. Equal lengths do
    // nothing.
    if ( (leftEnd - dataStart + rightEnd - dataStart) <=
        (capacity - StoreRowState.slotSize(pageSpace.longFields))
        || detached && (leftEnd == dataStart || rightEnd == dataStart)) {
      if (tryMergeRight(record, leftPage, rightPage, leftEnd, rightEnd)) {
        return true;
      }
    }
    // tryMergeRight may return false with the left page loaded.
    if (pageId != rightPage) {
      seekTo(rightPage);
    }
    if (rightEnd > leftEnd) {
      return tryRedistributeLeft(record, extra, leftPage, rightPage, leftEnd, rightEnd);
    }
    else if (rightEnd < leftEnd) {
      return tryRedistributeRight(record, extra, leftPage, rightPage, leftEnd, rightEnd);
    }
    return false;
  }

  /**
   * MODE_FIRST (1) gives no backward partner and MODE_LAST (3) gives no forward one; a 0 partner
   * makes tryRebalance fail at once. The forward pair is tried first, then the backward pair.
   */
  private final boolean tryRebalanceAt(DataStoreRowCursor record, DataStoreRowCursor record2, int modeIndex) {
    int centerIndex = pageId;

    int prev = (modeIndex == 1) ? 0 : getBackwardPageId();
    int next = (modeIndex == 3) ? 0 : getForwardPageId();
    boolean result = tryRebalance(record, record2, centerIndex, next);
    if (!result) {
      result = tryRebalance(record, record2, prev, centerIndex);
    }
    return result;
  }

  /**
   * Drops entries from the search position on, together with the child pages they refer to, and
   * returns the sum of their row counts, or 0 when nothing matched. An entry is dropped only when
   * the entry after it still matches, or when all is set. The loop therefore ends holding
   * rightPage and endOffset for the first entry kept. Bytes from startOffset to endOffset are
   * removed, and leftPage and rightPage are then linked to each other across the freed pages.
   */
  final long deleteRecords(DataStoreRowCursor record, DataStoreRowCursor record2, int nodeType, boolean all) {
    int bAll = searchRecord(record);
    // The removal runs only when all is set or the search state's 0x300 bits equal 768.
    if (all || ( (bAll & 0x300) == 768)) {
      int n1 = -1, n2 = -1;
      boolean found = false;
      long rowChange = 0L;
      int startOffset = cursor.position;
      int leftPage = getLeadPageRef();
      int rightPage = 0;
      int endOffset = 0;
      do {
        rightPage = cursor.readCurrentInt();
        long rowCountDelta = cursor.readCurrentLong();
        endOffset = cursor.position;
        if (!cursor.advance()) {
          break;
        }
        // With all set, every following entry counts as a match (513).
        int result = all ? 513 : record.compareRange(cursor.lastKeyByte, this.data, cursor.recordOffset, cursor.recordLength);
        if ( (result == 513) || ( (result & 0x300) == 768)) {
          rowChange += rowCountDelta;
          found = true;
          attachPage(rightPage, pageSpace);
        }
        else {
          break;
        }
      }
      while (true);

      if (found) {
        if (pageSpace.context != null) {
          pageSpace.context.log.writeDelete(this.page, startOffset, endOffset - startOffset);
        }
        System.arraycopy(this.data, endOffset, this.data, startOffset, dataEnd - endOffset);
        setDataEnd(dataEnd - (endOffset - startOffset));
        boolean result = false;
        // Rebalancing runs only for pages left under half capacity with a nodeType other than
        // MODE_NONE.
        if ( (dataEnd < halfCapacity) && (nodeType != 0)) {
          result = tryRebalanceAt(record, record2, nodeType);
        }
        if (!result) {
          record.clearBuffer();
        }
        dirty = true;
        seekTo(leftPage);
        pageSpace.setModified();
        setForwardPageId(rightPage);

        seekTo(rightPage);
        pageSpace.setModified();
        setBackwardPageId(leftPage);
        return rowChange;
      }
    }
    return 0L;
  }

  /**
   * Removes the entry searchRecord finds for record. On a detached page it needs a 513 or 768
   * state, or nothing changes. On prefix-compressed pages, the entry after the removed one is
   * decoded into record, the tail is cut at the removed entry's start, record is inserted again
   * there, and the remaining bytes are copied back after it. Other pages close the gap by moving
   * the tail down. A page left under half capacity is rebalanced when extra and nodeType allow,
   * and record's buffer is cleared unless that succeeded.
   */
  void updateRecord(DataStoreRowCursor record, DataStoreRowCursor extra, int nodeType) {
    int matchFlag = searchRecord(record);
    boolean flag2 = (matchFlag & 0x300) == 768;
    LogReader logWriter = pageSpace.context == null ? null : pageSpace.context.log;
    if ((detached) && (matchFlag != 513) && (!flag2)) {
      return;
    }
    if ( (detached) && (record.rowBuffer != null) && (record.rowBuffer.locked)) {
      record.rowBuffer.index.release();
    }
    if (detached) {
      if ( (logWriter != null) && ( (flags & 0x10) != 0) &&
          (!logWriter.skipCheck)) {
        // With flag 0x10 set and the log not in skipCheck mode, the existing key is logged as
        // operation 18 before removal.
        logWriter.writeOpBytes(18, pageSpace.storeId,
                               cursor.fillBuffer(), cursor.getEndOffset());
      }
      if (rowFormat != null) {
        record.updateBlobRefs();
      }
    }
    dirty = true;
    pageSpace.setModified();
    int oldOffset, newOffset;
    // A 0x100 state without the 768 pattern removes the entry before the current one, from the
    // previous position up to position. Otherwise the current entry itself is removed.
    if ( (!flag2) && ( (matchFlag & 0x100) == 256)) {
      oldOffset = cursor.position;
      newOffset = cursor.getPreviousPosition();
    }
    else {
      oldOffset = cursor.getCursor();
      newOffset = cursor.position;
      if (logWriter != null && cursor.hasPrefix
          && logWriter.skipCheck && detached) {
        logWriter.writePrefix(cursor.getBuffer(), cursor.getBufferPos());
      }
      cursor.advance();
    }

    // Entries follow the removed one.
    if (oldOffset < dataEnd) {
      int endOffset = dataEnd;
      int recordEnd = cursor.getCursor();

      cursor.writeWithValue(record);

      if (cursor.hasPrefix) {
        if (logWriter != null) {
          logWriter.writeDelete(this.page, newOffset, recordEnd - newOffset);
          if (logWriter.skipCheck && detached) {
            logWriter.writeLogDelete(cursor.hasPrefix, pageSpace.storeId);
          }
        }

        setDataEnd(newOffset);
        insertRecord(record, null, false, false);
        if (recordEnd < endOffset) {
          int copyLength = endOffset - recordEnd;
          System.arraycopy(data, recordEnd, data, dataEnd, copyLength);
          setDataEnd(dataEnd + copyLength);
        }
      }
      else {
        int copyLength = oldOffset - newOffset;
        if (logWriter != null) {
          logWriter.writeDelete(this.page, newOffset, copyLength);
          if (logWriter.skipCheck && detached) {
            logWriter.writeLogDelete(cursor.hasPrefix, pageSpace.storeId);
          }
        }
        // Example: removing a 12-byte entry at 100 from a page ending at 300 moves bytes 112 to
        // 299 down to 100 and sets dataEnd to 288.
        System.arraycopy(data, oldOffset, data, newOffset, this.dataEnd - oldOffset);
        setDataEnd(this.dataEnd - copyLength);
      }
    }
    else {
      if (logWriter != null) {
        logWriter.writeDelete(this.page, newOffset, oldOffset - newOffset);
        if (logWriter.skipCheck && detached) {
          logWriter.writeLogDelete(cursor.hasPrefix, pageSpace.storeId);
        }
      }

      // The removed entry was the last one on the page.
      if (cursor.position == dataStart) {
        cursor.initRange(dataStart, dataEnd);
        cursor.advance();
        cursor.writeCurrent(record);
        setDataEnd(cursor.position);
      }
      else {
        setDataEnd(cursor.position);
      }
    }

    boolean overflowFlag = false;
    if ( (extra != null) && (nodeType != 0)) {
      if (dataEnd < halfCapacity) {
        overflowFlag = tryRebalanceAt(record, extra, nodeType);
      }
      else if ( (newOffset == dataStart) && (dataEnd > dataStart)) {
        extra.keyed = true;
        assignRecordPosition(extra, pageId);
      }
    }

    if (!overflowFlag) {
      record.clearBuffer();
    }
  }

  /**
   * Writes record's changed row bytes over its current entry on the page, moving later entries
   * when the size changes. It returns false without changing the page when the row buffer is dirty
   * after packing, or when the growth does not fit the free bytes. On success the row buffer is
   * marked pinned.
   */
  final boolean rewriteInPlace(DataStoreRowCursor record) {
    LogReader logWriter = pageSpace.context == null ? null : pageSpace.context.log;
    RowBuffer rowBuffer = record.rowBuffer;
    cursor.stamp = 0;
    if (rowBuffer.fileInfo != null) {
      record.copyRowBytes(data, cursor.recordOffset);
    }
    else if (!rowBuffer.loaded) {
      rowBuffer.index.prepare();
      record.packRowBuffer();
      rowBuffer.loaded = true;
    }
    if (rowBuffer.dirty) {
      return false;
    }
    int delta = cursor.getCursor() - cursor.position;

    // Growth in bytes: a row buffer of 120 bytes over an entry of 100 bytes needs 20 free bytes,
    // and shrinking always passes this check.
    int updateSize = rowBuffer.dataLength - cursor.recordLength;
    if ( (updateSize > 0) && (capacity - dataEnd < updateSize)) {
      return false;
    }

    int length = 0;
    int offset = 0;
    int offset2 = 0;
    if (rowBuffer.trailerOffset != 0) {
      // Two bytes for each key column after the first, so three key columns give 4 bytes.
      length = ( ( (Cursor) record).keyColumns.length - 1) * 2;
    }
    // For a deleted row, the two bytes after the entry header are rewritten with columnCount, high
    // byte first, only when they differ from it.
    if (rowBuffer.deleted) {
      offset = cursor.getHeaderLength() + cursor.index;
      if ( (this.data[offset] & 0xff) != ( (rowBuffer.columnCount >> 8) & 0xff) || ( (this.data[offset + 1] & 0xff) != (rowBuffer.columnCount & 0xff))) {
        offset2 = offset;
      }
    }
    // The row bytes are rewritten only when flagBits differs from version.
    if (rowBuffer.flagBits != rowBuffer.version) {
      pageSpace.setModified();
      if (logWriter != null) {
        if (rowBuffer.trailerOffset != 0) {
          logWriter.writeDelete(this.page, cursor.recordOffset + rowBuffer.trailerOffset, length);
        }
        logWriter.writeDelete(this.page, cursor.recordOffset + rowBuffer.flagBits, rowBuffer.version - rowBuffer.flagBits);
        if (updateSize != 0) {
          logWriter.writeUpdateShort(this.page, cursor.position, (short) rowBuffer.dataLength);
        }
      }
      if (updateSize != 0) {
        // The tail from the end of the changed range moves by updateSize, down or up.
        int moveLength = cursor.recordOffset + rowBuffer.version;
        System.arraycopy(this.data, moveLength, this.data, moveLength + updateSize, dataEnd - moveLength);
        dataEnd += updateSize;
        setDataEnd(dataEnd);
      }
      RecordEncoder.writeLengthPrefixed(rowBuffer.data, rowBuffer.flagBits, rowBuffer.version + updateSize,
                                        rowBuffer.dataLength, this.data, cursor.position);
      if (rowBuffer.trailerOffset != 0) {
        System.arraycopy(rowBuffer.data, rowBuffer.dataLength - length, this.data, cursor.recordOffset + rowBuffer.trailerOffset + updateSize, length);
      }
      if (logWriter != null) {
        logWriter.writeInsert(this.page, cursor.recordOffset + rowBuffer.flagBits, rowBuffer.version - rowBuffer.flagBits + updateSize);
        if (rowBuffer.trailerOffset != 0) {
          logWriter.writeInsert(this.page, cursor.recordOffset + rowBuffer.trailerOffset + updateSize, length);
        }
        if (logWriter.skipCheck) {
          logWriter.writeLogUpdate(pageSpace.storeId, rowBuffer.flagBits, updateSize != 0, rowBuffer.trailerOffset != 0, offset2 != 0, ( (Cursor) record).bytes);
        }
      }
    }
    if (offset2 != 0) {
      if (logWriter != null) {
        logWriter.writeClear(this.page, offset2, 2);
      }
      Packer.packShort(this.data, offset2, rowBuffer.columnCount);
    }
    rowBuffer.pinned = true;
    return true;
  }

  /**
   * Sets record's row count to the rows under pageRef. It then follows header refs down to a
   * detached page and writes that page's first entry into record, with pageRef and the count.
   */
  private void assignRecordPosition(DataStoreRowCursor record, int pageRef) {
    record.valueCount = countRowsFrom(pageRef);
    if (record.valueCount < 0 || record.valueCount > pageSpace.getTotalRows()) {
      countRowsFrom(pageRef);
    }
    // Each non-detached page is left through its header ref until a detached page is loaded.
    while (!detached) {
      seekTo(getPageRef());
    }
    cursor.initRange(dataStart, dataEnd);
    cursor.advance();
    cursor.writeAt(record, pageRef, record.valueCount);
  }

  /**
   * Counts from the cursor's current place, which seekTo leaves at the page start. On fixed-size
   * detached pages, 120 bytes of 12-byte slots give 10. Non-detached pages add each entry's row
   * count to the header row count.
   */
  private long countRows() {
    long count;
    if (detached) {
      if (fixedSlotSize == 0) {
        count = 0L;
        while (cursor.advance()) {
          ++count;
        }
      }
      else {
        count = (dataEnd - dataStart) / fixedSlotSize;
      }
    }
    else {
      count = getRowCount();
      while (cursor.advance()) {
        count += cursor.readCurrentLong();
      }
    }
    return count;
  }

  long countRowsFrom(int pageId) {
    seekTo(pageId);
    return countRows();
  }

  /**
   * A variable detached entry takes a two-byte length plus the key, so a 10-byte key takes 12
   * bytes.
   */
  final int getEntrySize(int keySize) {
    return detached ? (fixedSlotSize > 0 ? fixedSlotSize : 2 + keySize) : compressor.totalLength;
  }

  /**
   * Inserts record into the loaded page at the place searchRecord reports (or getSearchDefault,
   * for appends), splitting the page when the entry does not fit. A 513 state means the key is
   * already present, and nothing is inserted. extra is handed to splitRecord on a split; otherwise
   * its buffer is cleared.
   */
  final void insertRecord(DataStoreRowCursor record, DataStoreRowCursor extra, boolean isAppend, boolean isLastNode) {
    LogReader logWriter = pageSpace.context == null ? null : pageSpace.context.log;
    int search;
    if (isAppend) {
      // Appends to a detached page without prefix compression write straight at dataEnd when the
      // entry leaves at least one byte free; otherwise the normal path runs.
      if (detached && !cursor.hasPrefix) {
        int keySize = record.getEndOffset(),
            recordSize = getEntrySize(record.getEndOffset());
        if (dataEnd + recordSize < capacity) {
          pageSpace.setModified();
          RecordEncoder.writeOptionalPrefixed(fixedSlotSize, ( ( Cursor) record).bytes, 0, keySize, this.data, dataEnd);
          dirty = true;
          if (logWriter != null) {
            logWriter.writeInsert(this.page, dataEnd, keySize + 2);
            if (logWriter.skipCheck) {
              logWriter.writeLogInsert(pageSpace.storeId);
            }
          }
          setDataEnd(dataEnd + recordSize);
          if (extra != null) {
            extra.clearBuffer();
          }
          return;
        }
      }
      search = getSearchDefault();
    }
    else {
      search = searchRecord(record);
    }
    int startOffset, matchOffset, entryDelta, oldPrefix = 0;
    boolean isLastPage = false;
    // Both 0x104 bits set: insert before every entry.
    if ( (search & 0x104) == 0x104) {
      startOffset = dataStart;
      matchOffset = 0;
      entryDelta = record.matchPos;
    }
    else if (search == 513) {
      return;
    }
    else if ( (search & 0x100) == 256) {
      startOffset = cursor.position;
      matchOffset = record.savedOffset;
      entryDelta = record.matchPos;
    }
    else {
      // Otherwise the entry goes at the current entry's end, and no following entry is re-encoded.
      isLastPage = true;
      startOffset = cursor.getCursor();
      matchOffset = record.matchPos;
      entryDelta = 0;
    }

    pageSpace.setModified();
    dirty = true;
    // The new entry is encoded against the match offset, then the entry it displaces is re-encoded
    // against it with entryDelta; newSize is the page's net growth.
    if (detached && cursor.hasPrefix) {

      compressor.setWritePos(0);
      int newSize = compressor.appendRecord(record.bytes, 0,
                                            record.getEndOffset(), matchOffset);
      if (isLastPage) {
        oldPrefix = 0;
      }
      else {
        oldPrefix = cursor.getCursor() - startOffset;
        newSize = compressor.appendRecord(cursor.fillBuffer(), 0,
                                          cursor.getEndOffset(), entryDelta) - oldPrefix;
      }

      if (capacity - dataEnd < newSize) {
        splitRecord(record, extra, startOffset, newSize, isLastPage,
                    isAppend, isLastNode);
      }
      else {
        if (!isLastPage) {
          if (logWriter != null) {
            logWriter.writeDelete(this.page, startOffset, oldPrefix);
          }
          // Example: a 14-byte new entry, with a following 12-byte entry re-encoded to 8, fills a
          // 22-byte buffer, and newSize is 22 - 12 = 10. The tail moves 10 bytes right, and the 22
          // bytes are written from startOffset.
          System.arraycopy(this.data, startOffset, this.data,
                           startOffset + newSize, dataEnd - startOffset);
        }
        System.arraycopy(compressor.getBuffer(), 0, this.data,
                         startOffset, newSize + oldPrefix);
        if (logWriter != null) {
          logWriter.writeInsert(this.page, startOffset, newSize + oldPrefix);
          if (logWriter.skipCheck && isLastNode) {
            logWriter.writeLogPrefixInsert(pageSpace.storeId, record.bytes,
                                           this.page.data[startOffset + 2] & 0xff);
          }
        }
        setDataEnd(dataEnd + newSize);
        if (extra != null) {
          extra.clearBuffer();
        }
      }
    }
    else {
      int newSize = getEntrySize(record.getEndOffset());
      if (capacity - dataEnd < newSize) {
        splitRecord(record, extra, startOffset, newSize, isLastPage,
                    isAppend, isLastNode);
      }
      else {
        // Uncompressed entries move whole to open newSize bytes at startOffset.
        if (!isLastPage) {
          System.arraycopy(this.data, startOffset,
                           this.data, startOffset + newSize,
                           dataEnd - startOffset);
        }
        if (detached) {
          RecordEncoder.writeOptionalPrefixed(fixedSlotSize, record.bytes, 0,
                                            record.getEndOffset(),
                                            this.data, startOffset);
        }
        else {
          compressor.writeKey(record.bytes, record.getOffset(), record.valueCount,
                              this.data, startOffset, pageSpace.longFields);
        }

        if (logWriter != null) {
          logWriter.writeInsert(this.page, startOffset, newSize);
          if (logWriter.skipCheck && isLastNode) {
            logWriter.writeLogInsert(pageSpace.storeId);
          }
        }
        setDataEnd(dataEnd + newSize);
        if (extra != null) {
          extra.clearBuffer();
        }
      }
    }
  }

  /**
   * Writes value as the row count belonging to key. That is the header count at 31 when key is the
   * header ref, otherwise the first entry whose page ref equals key; with no match nothing is
   * written.
   */
  final void setValueForKey(int key, long value) {
    cursor.initRange(dataStart, dataEnd);
    if (getPageRef() == key) {
      cursor.writeLongAt(31, value);
    }
    else {
      while (cursor.advance()) {
        if (cursor.readCurrentInt() == key) {
          cursor.writeLongAt(cursor.getPosition(), value);
          return;
        }
      }
    }
  }

  /**
   * Moves to the neighbor only when its id is positive; otherwise the loaded page stays.
   */
  final boolean seekToBackward() {
    int backward = getBackwardPageId();
    if (backward > 0) {
      seekTo(backward);
      return true;
    }
    return false;
  }

  final boolean seekToForward() {
    int forward = getForwardPageId();
    if (forward > 0) {
      seekTo(forward);
      return true;
    }
    return false;
  }

  /**
   * Steps to the next entry, crossing to forward pages as needed, with one recursive call for each
   * empty page crossed. Returns false at the end of the chain.
   */
  final boolean advanceToNext() {
    if (cursor.advance()) {
      return true;
    }
    if (seekToForward()) {
      return advanceToNext();
    }
    return false;
  }

  /**
   * Compares record with the next entry, which may be on a following page; returns 0 when the
   * chain has no more entries.
   */
  int compareRecord(DataStoreRowCursor record) {
    if (advanceToNext()) {
      return record.compareRange(cursor.lastKeyByte,
                                 this.data,
                                 cursor.recordOffset,
                                 cursor.recordLength);
    }
    return 0;
  }

  /**
   * Positions the cursor for record on the loaded page and returns the comparison state.
   * Fixed-size slots (non-detached pages, or detached ones with fixedSlotSize set) are
   * binary-searched. Variable detached entries are decoded in order by the cursor, resuming from
   * its last place when stamp and count allow. A partial key moves to the last of a run of equal
   * results, and a 0x100 result at the first entry adds 0x104, which insertRecord and
   * getRowCountBefore treat as before every entry.
   */
  final int searchRecord(DataStoreRowCursor record) {
    int state;
    boolean partial = ( (Cursor) record).partialKey;
    record.resetMatch();
    if (!detached || fixedSlotSize > 0) {
      int minValue = 0;
      int mid = 0;
      int prevResult = -1;
      int lastResult = -1;
      int recordStart, sizeSlots, sizeSearch;
      // Detached slots are compared over all fixedSlotSize bytes. Non-detached entries are
      // compared past the cursor's headerSize, over recordLength bytes of each pageSize slot.
      if (detached) {
        recordStart = dataStart;
        sizeSlots = fixedSlotSize;
        sizeSearch = fixedSlotSize;
      }
      else {
        recordStart = dataStart + cursor.headerSize;
        sizeSlots = cursor.pageSize;
        sizeSearch = cursor.recordLength;
      }

      int slotCount = (dataEnd - dataStart) / sizeSlots;
      int maxValue = slotCount - 1;
      if (maxValue < 0) {
        // Empty page. A non-detached one leads to its header ref.
        cursor.initRange(dataStart, dataEnd);
        return detached ? 2 : 0x104;
      }
      // Trace for slots 10, 20, 30 and key 15: mid 1 gives a result other than 2, so maxValue
      // becomes 0 and prevResult holds that result. mid 0 then gives 2 with one slot left, so mid
      // steps to 1 with prevResult, and the cursor sits at 20.
      do {
        mid = (minValue + maxValue) / 2;
        state = record.compareRange(0, this.data, recordStart + mid * sizeSlots, sizeSearch);
        // A match narrows to the leftmost equal slot, or for a partial key keeps moving right
        // toward the last one.
        if ( (state == 513) || (partial && (state == 768))) {
          if (!partial) {
            if (maxValue != mid) {
              maxValue = mid;
              continue;
            }
          }
          else if (minValue == mid) {
            if (minValue == maxValue) {
              break;
            }
            state = record.compareRange(0, this.data, recordStart + maxValue * sizeSlots, sizeSearch);
            if (state == 513) {
              mid = maxValue;
            }
            else {
              state = 513;
            }
          }
          else {
            minValue = mid;
            continue;
          }
          break;
        }
        // State 2 moves the search right; at the last slot examined, it steps one slot further if
        // there is one.
        if (state == 2) {
          if (minValue < maxValue) {
            minValue = mid + 1;
          }
          else {
            if (maxValue < slotCount - 1) {
              mid++;
              state = prevResult;
            }
            break;
          }
        }
        else {
          if (maxValue > minValue) {
            maxValue = mid - 1;
            prevResult = state;
          }
          else {
            break;
          }
        }
      }
      while (true);
      cursor.seekTo(dataStart + mid * sizeSlots);
      if (detached) {
        // count is the 1-based slot number, which getRowCountBefore turns into rows before.
        cursor.count = mid + 1;
      }
    }
    else {
      // A fresh cursor (stamp 0), or one with no counted entry, scans from the page start.
      if ( (cursor.stamp == 0) || (cursor.count <= 0)) {
        if (cursor.stamp == 0) {
          cursor.initRange(dataStart, dataEnd);
        }
        else if (cursor.position != dataStart) {
          cursor.open(dataStart, dataEnd);
        }
        state = cursor.decodeInto(record);
      }
      else {
        if (cursor.lastKeyByte > 0) {
          state = record.compareRange(0, cursor.fillBuffer(), 0, cursor.getEndOffset());
        }
        else {
          state = record.compareRange(cursor.lastKeyByte, this.data, cursor.recordOffset, cursor.recordLength);
        }

        // On a 513 result the cursor is kept only when record is keyed or at its last key column.
        // Results with 0x100 set, or 2, reopen from the page start; the others continue from the
        // current entry.
        if (state == 513) {
          if ( (record.keyed) || ( ( (Cursor) record).columnIndex >= record.keyCount - 1)) {
            cursor.count++;
          }
          else {
            cursor.open(dataStart, this.dataEnd);
            state = cursor.decodeInto(record);
          }
        }
        else if ( (state & 0x100) == 256 || state == 2) {
          cursor.open(dataStart, this.dataEnd);
          state = cursor.decodeInto(record);
        }
        else {
          state = cursor.decodeInto(record);
        }
      }

      // Advances past following entries while they give the same result, then restores the cursor
      // to the last one that did.
      if ( (partial) && ( (state == 513) || (state == 768))) {
        int matchCount = state;
        int position1 = cursor.position,
            position2 = cursor.cursor,
            position3 = cursor.getPreviousPosition(),
            entryCount = cursor.count,
            entryPos = cursor.lastKeyByte;

        while (cursor.advance()) {
          // An entry is compared only when record's matched length reaches its lastKeyByte;
          // otherwise the previous state is kept.
          if (record.matchPos >= cursor.lastKeyByte) {
            state = record.compareRange(cursor.lastKeyByte, this.data,
                                        cursor.recordOffset,
                                        cursor.recordLength);
          }
          if (state != matchCount) {
            break;
          }
          position1 = cursor.position;
          position2 = cursor.cursor;
          position3 = cursor.getPreviousPosition();
          entryCount = cursor.count;
          entryPos = cursor.lastKeyByte;
        }

        state = matchCount;
        if (position1 != cursor.position) {
          cursor.restoreState(pageId, position3, position1, position2, entryCount,
                              entryPos);
        }
      }
    }

    // The partial 768 case on non-detached pages is left without 0x104.
    if ( (cursor.position == dataStart) && ( (state & 0x100) != 0)) {
      if ( (!partial) || (detached) || (state != 768)) {
        state = state | 0x104;
      }
    }
    return state;
  }

  /**
   * insertRecord uses this state for appends instead of searching; with the cursor reset, 2 places
   * the entry at the cursor's current end.
   */
  int getSearchDefault() {
    cursor.reset();
    // A non-detached page without entries leads to its header ref.
    return detached || dataEnd > dataStart ? 2 : 0x104;
  }

  /**
   * Returns the rows before the cursor's entry. Detached pages use the slot number. Non-detached
   * pages add the header row count and the counts of entries before the position, continuing from
   * the position and total cached in page.hash and page.rowId when the new position is at or after
   * it. Example: hash 80, rowId 500 and position 120 start at 80 with 500 and add the counts of
   * entries starting before 120.
   */
  final long getRowCountBefore(int state, DataStoreRowCursor record) {
    if ( (state & 0x104) == 0x104) {
      return 0L;
    }

    if (detached) {
      return cursor.count - 1;
    }

    boolean isMatch = ( (state & 0x100) == 256) &&
        ( (!detached && !( (Cursor) record).partialKey) || ( (state & 0x300) != 768));
    // For a match before the current entry, counting stops at the previous entry, and the cursor
    // is advanced back afterwards.
    int currentPos = isMatch ? cursor.getPreviousPosition() : cursor.position;
    long rowPos;
    if (page.hash > 0 && page.hash <= currentPos) {
      rowPos = page.rowId;
      if (page.hash == currentPos) {
        return rowPos;
      }
      cursor.initRange(page.hash, dataEnd);
    } else {
      cursor.initRange(dataStart, dataEnd);
      rowPos = getRowCount();
    }
    while (cursor.advance() && (cursor.position < currentPos)) {
      rowPos += cursor.readCurrentLong();
    }

    page.hash = currentPos;
    page.rowId = rowPos;
    if (isMatch) {
      cursor.advance();
    }
    return rowPos;
  }

  /**
   * Walks the header row count and then each entry's count, taking each from pendingBytes, and
   * stops on the entry whose count exceeds what is left. Returns 260 (0x104) when the header count
   * already does. Example: pendingBytes 10 with header 4 and entries 3 and 5 gives 10 - 4 = 6 and
   * 6 - 3 = 3; then 5 > 3 stops on the third entry with 3 left.
   */
  final int checkRowLimit(DataStoreRowCursor record) {
    record.resetMatch();
    cursor.initRange(dataStart, dataEnd);
    long keySize = cursor.readLong6(31);
    if (keySize > pendingBytes) {
      return 260;
    }
    pendingBytes -= keySize;
    while (cursor.advance()) {
      long rowCount = cursor.readCurrentLong();
      if (rowCount > pendingBytes) {
        return 2;
      }
      pendingBytes -= rowCount;
    }
    // Every count fit: pendingBytes is raised by one, and the cursor has passed the last entry.
    ++pendingBytes;
    return 2;
  }

  /**
   * Both link setters log the change before writing it; 0 means no neighbor.
   */
  void setForwardPageId(int ref) {
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateInt(this.page, 23, ref);
    }
    DbxFieldPacker.packInt(this.data, 23, ref);
  }

  void setBackwardPageId(int ref) {
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateInt(this.page, 19, ref);
    }
    DbxFieldPacker.packInt(this.data, 19, ref);
  }

  /**
   * Updates the field and the stored length at 17 and 18 without logging; callers log the byte
   * ranges they change.
   */
  void setDataEnd(int offset) {
    dataEnd = offset;
    data[17] = (byte) (offset >> 8);
    data[18] = (byte) offset;
  }

  /**
   * Empties the page as the given kind. detached is set before writeHeader, which takes bit 0x40
   * from it. The logged length, the neighbor ids and, on non-detached pages, the header ref are
   * reset, and the closing seekTo reloads the cursor from the rewritten header.
   */
  final void initPage(int pageNo, boolean detached, boolean fixedSize) {
    seekTo(pageNo);
    pageSpace.setModified();
    if (detached) {
      this.detached = true;
    }
    else {
      this.detached = false;
      setPageRef(0);
    }
    dataStart = computeHeaderSize(detached, fixedSize, pageSpace.longFields);
    writeHeader(this.page, fixedSize);
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateShort(this.page, 17, (short) dataStart);
    }
    setDataEnd(dataStart);
    setBackwardPageId(0);
    setForwardPageId(0);
    seekTo(pageNo);
  }

  /**
   * True only while the loaded page number matches and its cache entry still holds that page.
   */
  final boolean isCurrentPage(int pageNo) {
    return (pageId == pageNo) && (page.cacheId == pageId);
  }

  /**
   * Logged writes of the link id at 11 and the slot at 15, both set by setLink.
   */
  private final void writeLinks(CacheEntry entry) {
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateInt(entry, 11, linkId);
      pageSpace.context.log.writeUpdateShort(entry, 15, (short) linkSlot);
    }
    DbxFieldPacker.packInt(entry.data, 11, linkId);
    Packer.packShort(entry.data, 15, linkSlot);
  }

  /**
   * Builds the flag byte from flags: detached pages add 0x40, plus 2 when the cursor has prefixes,
   * and extra adds 4. For example, flags 0x10 on a detached page with prefixes and extra gives
   * 0x56.
   */
  private final void writeHeader(CacheEntry entry, boolean extra) {
    int flag;
    if (detached) {
      flag = cursor.hasPrefix ? ( (byte) (this.flags | 2 | 0x40)) : ( (byte) (this.flags | 0x40));
    }
    else {
      flag = (byte) this.flags;
    }
    if (extra) {
      flag |= (byte) 4;
    }
    if (pageSpace.context != null) {
      pageSpace.context.log.writeUpdateByte(entry, 9, (byte) flag);
    }
    entry.data[9] = (byte) flag;
    writeLinks(entry);
  }

  private final void seekAndCommit(int pageNo) {
    seekTo(pageNo);
    pageSpace.setModified();
  }

  /**
   * With extra (bit 4) the header is the longer dataOffset one. Otherwise detached pages use 27
   * bytes, ending after the forward id at 23 to 26, and non-detached ones use headerSize.
   */
  static final int computeHeaderSize(boolean detached, boolean extra, boolean useFixed) {
    if (extra) {
      return StoreRowState.dataOffset(useFixed);
    }
    return detached ? 27 : StoreRowState.headerSize(useFixed);
  }

  /**
   * A page already loaded and still held by its cache entry is reused, with only its version
   * refreshed, unless its dirtyFlag is set; otherwise it is fetched and dataEnd is re-read from
   * 17. detached and dataStart are always re-derived from the flag byte. update binds the cursor,
   * while a plain load attaches it and drops page.hash, the cached row position.
   */
  final void loadPage(int pageNo, boolean update) {
    boolean match = false;
    if ( (pageId == pageNo) && (page.cacheId == pageNo)) {
      page.version = pageSpace.generation;
      match = !page.dirtyFlag;
    }
    if (!match) {
      pageId = pageNo;
      page = owner.getPage(pageNo, pageSpace);
      data = page.data;
      dataEnd = getLength();
    }
    int bFlag = data[9] & 0xFF;
    detached = (bFlag & 0x40) != 0;
    dataStart = computeHeaderSize(detached, (bFlag & 4) != 0, pageSpace.longFields);
    if (update) {
      cursor.bind(this, dataStart);
    }
    else {
      page.hash = 0;
      cursor.attach(this, dataStart);
    }
  }

  /**
   * seekTo attaches the cursor and drops the cached row position; seekForUpdate binds the cursor
   * instead.
   */
  final void seekTo(int pageNo) {
    loadPage(pageNo, false);
  }

  final void seekForUpdate(int pageNo) {
    loadPage(pageNo, true);
  }

  int getCapacity() {
    return capacity;
  }

  /**
   * Only stored here; writeLinks puts them in the headers written afterwards.
   */
  final void setLink(int linkId, int linkSlot) {
    this.linkId = linkId;
    this.linkSlot = linkSlot;
  }


  /**
   * flags, the field handler and owner are taken from properties. halfCapacity is half of
   * capacity, so 4096 gives 2048. pageId -1 makes the first loadPage fetch for any page number
   * other than -1, before page is touched.
   */
  RecordPage(StreamProperties properties, StoreRowState pageSpace, PrefixPage cursor, RecordEncoder compressor, int capacity, int flags) {
    this.flags = properties.queryFlags;
    this.rowFormat = properties.fieldHandler;
    this.owner = properties.owner;
    this.pageSpace = pageSpace;
    this.cursor = cursor;
    this.compressor = compressor;
    pageId = -1;
    cachedIndex = -1;
    this.capacity = capacity;
    halfCapacity = capacity / 2;
    this.properties = properties;
  }

  /**
   * Passed as nodeType to deleteRecords and updateRecord. MODE_FIRST drops the backward rebalance
   * partner, MODE_LAST drops the forward one, and MODE_NONE skips rebalancing.
   */
  static final int MODE_LAST = 3;
  static final int MODE_MIDDLE = 2;
  static final int MODE_FIRST = 1;
  static final int MODE_NONE = 0;
}
