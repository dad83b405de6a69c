package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

/**
 * Iterates the rows of a series of Cursor objects one after another.
 */
class ConcatenatedCursor extends Cursor {
  private Cursor [] cursors;
  private Cursor current;
  private int index;

  /**
   * Close all cursors on which this cursor depends.
   */
  public void close() {
    for (int i = 0; i < cursors.length; i++)
      cursors[i].close();
  }

  /**
   * Ignored until first() has selected a cursor.
   */
  public void provideFieldBytes(int codec, int offset) {
    if (current != null)
      current.provideFieldBytes(codec, offset);
  }

  protected void getRowOffsets(int rowIndex) {
    if (current != null)
      current.getRowOffsets(rowIndex);
  }

  private final void openNext() {
    // Copies the codecs and row variants of the next cursor so that field reads on this cursor go
    // to it.
    current = cursors[index++];
    RowVariant [] rvs;
    int cnt = current.getColumnCount();
    ColumnCodec [] codecs = new ColumnCodec[cnt];
    rvs = new RowVariant[cnt];
    for (int i = 0; i < cnt; i++) {
      rvs[i] = current.getRowVariant(i);
      codecs[i] = current.getKeyElement(i);
    }
    setup(codecs, rvs, ((Cursor)current).encoder, ((Cursor)current).decoder);
  }

  private final boolean nextNonEmpty() {
    // Skips empty cursors. Returns false once every cursor is used, leaving current at the last
    // one.
    for (; ; ) {
      if (index >= cursors.length)
        return false;
      openNext();
      if (current.first())
        return true;
    }
  }

  /**
   * Return the column metadata of the first cursor.
   *
   * @return Column [] column metadata
   */
  public Column[] getColumns() {
    // Assumes every cursor shares the first cursor's columns. An empty array throws.
    return cursors[0].getColumns();
  }

  /**
   * Move the cursor forward one row, continuing with the next cursor that has rows.
   *
   * @return true if a row could be advanced to.
   */
  public boolean next() {
    // first() must run before this, because current is null until then.
    if (current.next())
      return true;
    return nextNonEmpty();
  }

  /**
   * Reset the cursor to the first row of the first cursor that has rows.
   *
   * @return true if such a row exists.
   */
  public boolean first() {
    index = (int)0;
    return nextNonEmpty();
  }

  ConcatenatedCursor(Cursor [] cursors) {
    this.cursors = cursors;
  }
}
