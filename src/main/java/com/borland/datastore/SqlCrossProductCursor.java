/*
 * Walks every combination of rows across its source cursors, like an odometer in which the last
 * source turns fastest. init joins all sources' codecs, variants and Column objects side by side,
 * in source order, and keeps the first source's string encoder and decoder. Close, row offsets and
 * field-byte requests go to every source, and a column's value comes from the source that holds
 * it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class SqlCrossProductCursor extends Cursor {

  protected Column[] columns;
  public Cursor[] cursors;
  protected int cursorCount;

  public long getThisInternalRow(int index) {
    return cursors[index].getThisInternalRow(0);
  }

  public void close() {
    for (int i = 0; i < cursorCount; ++i) {
      cursors[i].close();
    }
  }

  protected void getRowOffsets(int row) {
    for (int i = 0; i < cursorCount; ++i) {
      cursors[i].getRowOffsets();
    }
  }

  public void provideFieldBytes(int syncIndex, int column) {
    for (int i = 0; i < cursorCount; ++i) {
      cursors[i].provideFieldBytes(syncIndex, column);
    }
  }

  public Column[] getColumns() {
    return columns;
  }

  /** The source cursor that holds the column gives its value (Cursor.valueIn). */
  public Variant getValue(int column) {
    return valueIn(cursors, column);
  }

  /**
   * The last source that can still step forward moves, and every source after it is rewound with
   * first. E.g. two sources of 2 rows each give (1,1), (1,2), (2,1), (2,2); once no source can
   * advance, the result is false.
   */
  public boolean next() {
    int i = cursorCount;
    for (; --i >= 0; ) {
      if (cursors[i].next()) {
        break;
      }
    }
    if (i < 0) {
      return false;
    }
    for (; ++i < cursorCount; ) {
      cursors[i].first();
    }
    return true;
  }

  /**
   * Stops at the first source with no rows, because the product is then empty; sources before it
   * stay positioned on their first row.
   */
  public boolean first() {
    for (int i = 0; i < cursorCount; ++i) {
      if (!cursors[i].first()) {
        return false;
      }
    }
    return true;
  }

  /**
   * sourceCursors must hold at least one cursor, since the encoder and decoder are taken from
   * element 0.
   */
  public void init(Cursor[] sourceCursors) {
    int count = 0;
    int length = sourceCursors.length;
    for (int i = 0; i < length; ++i) {
      Cursor ecursor = sourceCursors[i];
      count += ecursor.getColumnCount();
    }
    ColumnCodec[] codecs = new ColumnCodec[count];
    RowVariant[] dvars = new RowVariant[count];
    columns = new Column[count];
    int offset = 0;
    for (int i = 0; i < length; ++i) {
      Cursor ecursor = sourceCursors[i];
      int count2 = ecursor.getColumnCount();

      for (int j = 0; j < count2; ++j) {
        codecs[offset + j] = ecursor.getKeyElement(j);
        dvars[offset + j] = ecursor.getRowVariant(j);
      }
      Column[] columns2 = ecursor.getColumns();
      System.arraycopy(columns2, 0, columns, offset, columns2.length);
      offset += count2;
    }
    setup(codecs, dvars,
                    sourceCursors[0].encoder, sourceCursors[0].decoder);

    cursors = sourceCursors;
    cursorCount = length;
  }

  public SqlCrossProductCursor(Cursor[] sourceCursors) {
    init(sourceCursors);
  }

  /**
   * Leaves cursors unset, so init must run before any other call.
   */
  public SqlCrossProductCursor() {
  }

}
