/*
 * Appends encoded records to a chain of store pages through the handle's page stream. open() (or
 * begin(), which also creates the RecordEncoder) seeks to a page, begins a write and sets
 * pageOffset to the page's data end. write() and reserve() then place each record at pageOffset
 * and count it in pendingCount. When a record does not fit, two things can happen: on the tail
 * page the record is inserted as a row through the key cursor and the writer reopens at the last
 * leaf; otherwise switchPage() links a fresh page. finish() must close the sequence: it commits a
 * chained run, or flushes the records still pending on an unchained one.
 */
package com.borland.datastore;

/**
 * BlockWriter appends records to the pages of a stream and moves on
 * to a new page when the current one is full.
 */

class BlockWriter {
  /**
   * Bytes written before each record, chosen in open(): 3 when the key cursor's descriptor has a
   * prefix, otherwise 2 on variable-width pages and 0 with fixed slots.
   */
  private int headerSize;
  private StoreRowState handle;
  private DataStoreRowCursor table;
  private RecordPage pager;
  private byte buffer[];
  private byte pageBuffer[]; // cached page buffer
  /**
   * Where the caller should write in activeBuffer; selectBuffer() sets it.
   */
  int bufferOffset;
  private int pageSize;

  private int currentPage; // current page id
  private int pendingCount; // number of records not yet recorded
  /**
   * pageSize minus the key cursor's largest row length. Once pageOffset reaches it, selectBuffer()
   * stops offering the page buffer for writing in place.
   */
  private int limit;
  private int pageOffset;
  /**
   * The handle's storeId. While the current page is this one, overflow goes through a row insert
   * instead of chaining a new page.
   */
  private int tailPage;
  private RecordEncoder writer;
  /**
   * Set once switchPage() has chained a page. It makes finish() and overflow commit the run
   * instead of flushing pending records.
   */
  private boolean started;

  byte activeBuffer[];

  private final void switchPage() {
    // The new page is allocated before any linking, so its id can be stored as the forward link of
    // the current page.
    int newPageId = handle.owner.allocatePage(handle, handle.context, false);

    // With a run already open, commitRun() ends the write on the finished page, and a new write
    // then reopens that page to link it forward.
    if (started) {
      commitRun(currentPage);
      handle.beginWrite();
      pager.seekTo(currentPage);
      handle.setModified();
      pager.setForwardPageId(newPageId);
    }
    else {
      // the write open() began, if no insert ended it since, is ended first
      handle.endWrite();
      handle.beginWrite();
      pager.seekTo(currentPage);
    }

    started = true;

    handle.setModified();
    pager.setForwardPageId(newPageId);
    pager.initPage(newPageId, true, false);
    pager.setBackwardPageId(currentPage); // point back to the previous page
    currentPage = newPageId;
    pageBuffer = pager.data;

    // The count starts at 1 because every caller writes the overflowing record onto the new page
    // right after this returns.
    pendingCount = 1;
    pager.page.markDirty();
  }

  private final void commitRun(int pageId) {
    handle.setModified();
    // releaseUnused() must come before setDataEnd(), because it measures the logged span from the
    // old dataEnd.
    releaseUnused();
    pager.setDataEnd(pageOffset);
    handle.insertRun(pageId, pendingCount);
    handle.endWrite();
  }

  private final void releaseUnused() {

    // Only the span from the old dataEnd to the write offset is logged, as an insert, and only
    // when there is a context.
    if (handle.context != null && pageOffset > pager.dataEnd)
      handle.context.log.writeInsert(pager.page, pager.dataEnd, pageOffset - pager.dataEnd);
  }

  final void finish() {
    if (started) {
      // A forward id of 0 marks the last page of the chain.
      pager.setForwardPageId(0);
      commitRun(currentPage); // update last page
    }
    else if (writer != null)
      flushPending();
    handle.endWrite();
  }

  final void write(byte temp[], int pos, int length, int limit) {
    int metaSpace = 0, rowLength = 0;
    boolean variableWidth = RecordPage.fixedSlotSize == 0;

    if (variableWidth){
      metaSpace = 3;
      // A variable-width row takes length minus limit, plus 3 metadata bytes, plus 9. For example,
      // length 40 with limit 0 needs 52 bytes.
      rowLength = length - limit + metaSpace + 9;
    }
    else
      rowLength = pager.getEntrySize(0);

    if (rowLength >= pageSize - pageOffset) {
      // An unchained run first hands its pending records to the table, before the tail insert or
      // the new page.
      if (!started)
        flushPending();

      if (currentPage == tailPage) {
        table.setKey(false, temp, pos, length);
        handle.endWrite();
        handle.insertRow(table, true);
        open(handle, handle.lastLeaf());
      }
      else {
        switchPage();
        // Records on a freshly chained page start at offset 27, and on this page the encoder
        // appends with a limit of 0.
        pageOffset = 27;

        if (variableWidth){
          writer.reset(pageBuffer, pageOffset);
          writer.appendRecord(temp, pos, length, 0);
          pageOffset = writer.getWritePos();
        }
        else {
          RecordEncoder.writeOptionalPrefixed(RecordPage.fixedSlotSize, temp, pos, length, pageBuffer, pageOffset);
          pageOffset += rowLength;
        }
      }
    }
    else {
      // The first record of a run marks the handle modified.
      if (pendingCount < 1)
        handle.setModified();
      if (variableWidth){
        writer.appendRecord(temp, pos, length, limit);
        pageOffset = writer.getWritePos();
      }
      else {
        RecordEncoder.writeOptionalPrefixed(RecordPage.fixedSlotSize, temp, pos, length, pageBuffer, pageOffset);
        pageOffset += rowLength;
      }
      pendingCount++;
    }
  }

  /**
   * Transfers unwritten records to the tableStream.
   */

  private final void flushPending() {
    // Does nothing when no records are pending. Otherwise it reopens a write on the current page,
    // logs and records the new data end, ends the write, and only then adds the pending rows at
    // the key.
    if (pendingCount > 0) {
      handle.endWrite();
      handle.beginWrite();

      pager.seekTo(currentPage);
      handle.setModified();
      releaseUnused();
      pager.setDataEnd(pageOffset);
      handle.endWrite();
      handle.addRowsAtKey(pendingCount);
      pendingCount = 0;
    }
  }

  final void reserve(int size) {

    if (size + headerSize > pageSize - pageOffset) {
      if (currentPage == tailPage) {
        table.setKey(false, buffer, 0, size);
        // the insert is a write of its own, as in write()
        handle.endWrite();
        handle.insertRow(table, true);
        open(handle, handle.lastLeaf());
      }
      else {
        switchPage();
        // The record goes right at offset 27, with pageOffset moved past it and its header.
        pageOffset = 27 + size + headerSize;
        RecordEncoder.writeOptionalPrefixed(RecordPage.fixedSlotSize, buffer, 0, size, pageBuffer, 27);
      }
    }
    else {
      if (started) {
        // The size is stored as two bytes, high byte first. For example, 300 is written as 0x01
        // then 0x2C.
        pageBuffer[pageOffset] = (byte)(size >> 8);
        pageBuffer[pageOffset + 1] = (byte)size;
        // If the caller wrote into the page buffer through selectBuffer(), the bytes are already
        // in place and no copy is made.
        if (activeBuffer == buffer) // Copy if buffered
          System.arraycopy(buffer, 0, pageBuffer, pageOffset + headerSize, size);
        pageOffset += size + headerSize;
        ++pendingCount;
      }
      else {
        // Before any page has been chained, the record is inserted as a row, and writing resumes
        // at the page's data end.
        table.setKey(false, buffer, 0, size);
        handle.endWrite();
        handle.insertRow(table, true);
        pageOffset = pager.dataEnd;
      }
    }
  }

  final void selectBuffer() {
    // select page or table buffer on size
    if (!started || pageOffset >= limit) {
      activeBuffer = buffer;
      bufferOffset = 0;
    }
    else {
      activeBuffer = pageBuffer;
      bufferOffset = pageOffset + headerSize;
    }
  }

  final void begin(StoreRowState handle, int rowId) {
    // open() alone keeps the current writer, so reopening after a row insert keeps encoding with
    // it.
    writer = new RecordEncoder(null, handle.entryWriter, handle.longFields);
    open(handle, rowId);
  }

  final void open(StoreRowState handle, int rowId) {
    this.handle = handle;
    currentPage = rowId;

    pager = handle.pageStream;
    handle.beginWrite();
    pager.seekTo(rowId);
    pageSize = pager.capacity;
    pageOffset = pager.dataEnd;
    pageBuffer = pager.data;
    if (writer != null)
      writer.reset(pageBuffer, pageOffset);

    tailPage = handle.storeId;
    table = handle.getKeyCursor();
    limit = pageSize - table.getMaxRowLength();
    // Sized to the key cursor's row bytes, so any single record can be staged here.
    buffer = new byte[table.bytes.length];
    started = false;

    if ((((ColumnDescriptor)((Cursor)table).descriptor).hasPrefix))
      headerSize = 3;
    else
      headerSize = (RecordPage.fixedSlotSize == 0) ? 2 : 0;
    pendingCount = 0;
  }
}
