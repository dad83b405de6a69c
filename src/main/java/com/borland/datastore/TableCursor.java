/*
 * Collects rows for the wrapped table cursor in a BlockWriter. Each row is packed into the
 * writer's current buffer at rowOffset, add reserves the bytes the row used and starts an empty
 * row, and close finishes the writer before closing the table.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;

/**
 * Cursor over the current wrapped table
 */

class TableCursor extends Cursor {
  private DataStoreRowCursor table;
  private BlockWriter rowBuffer;
  int rowOffset;
  long readKey() {
    return DbxFieldPacker.unpackAsciiLong(rowData, rowOffset);
  }

  final int getTableSize() {
    return table.estimateRowCost();
  }

  final void copyRowFrom(DataStoreRowCursor rcSrc) {
    int rowLen = rcSrc.page.getEndOffset();
    rcSrc.page.expandPrefix(0, rowLen);
    putBytes(rowOffset, rcSrc.page.source, rcSrc.page.index, rowLen);
    add();
  }

  public final void close() {
    rowBuffer.finish();
    table.close();
  }

  public void add() {
    // rowEnd - rowOffset is the length of the row just written; resetRow then starts the next row
    // empty at the writer's new buffer offset.
    rowBuffer.reserve(rowEnd - rowOffset);
    resetRow();
  }

  private final void resetRow() {
    rowBuffer.selectBuffer();
    rowData = rowBuffer.activeBuffer;
    rowOffset = rowBuffer.bufferOffset;
    rowEnd = rowOffset;
  }

  public void allocateRow(int rowLen) {
    packValues(table.storeTable.getDefaultValues(), rowOffset, rowLen);
  }

  TableCursor(DataStoreRowCursor storeCursor) {
    initFrom(storeCursor, storeCursor.page);
    table = storeCursor;
    rowBuffer = new BlockWriter();
    rowBuffer.open(table.storeTable,
                           ((StoreRowState) table.storeTable).storeId);
    resetRow();
  }
}
