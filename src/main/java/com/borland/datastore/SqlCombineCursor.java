/*
 * Joins the columns of several source cursors side by side, with each source's columns following
 * those of the sources before it. init sizes the slot arrays once, and prepare fills them from the
 * sources' current key elements, variants and Column objects. Row movement is not overridden here.
 * Close, row offsets and field-byte requests go to every source, and a column's value comes from
 * the source that holds it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class SqlCombineCursor extends Cursor {

  public Cursor[] cursors;
  private Column[] columnArray;

  /**
   * index picks the source cursor, and that source is always asked with argument 0.
   */
  public long getThisInternalRow(int index) {
    return cursors[index].getThisInternalRow(0);
  }

  /**
   * Closes every source; there is no super.close call, so this cursor's own state is left as it
   * is.
   */
  public void close() {
    for (int i = 0; i < cursors.length; ++i) {
      cursors[i].close();
    }
  }

  protected void getRowOffsets(int row) {
    for (int i = 0; i < cursors.length; ++i) {
      cursors[i].getRowOffsets();
    }
  }

  public void provideFieldBytes(int syncIndex, int column) {
    for (int i = 0; i < cursors.length; ++i) {
      cursors[i].provideFieldBytes(syncIndex, column);
    }
  }

  public Column[] getColumns() {
    return columnArray;
  }

  /** The source cursor that holds the column gives its value (Cursor.valueIn). */
  public Variant getValue(int column) {
    return valueIn(cursors, column);
  }

  /**
   * Runs only while columnCodecs is null: sizes the codec, variant and column arrays to the sum of
   * the sources' column counts (sources of 3 and 2 columns give 5 slots) and takes the first
   * source's encoder and decoder.
   */
  public void init() {
    if (columnCodecs == null) {
      int count = 0;
      for (int i = 0; i < cursors.length; ++i) {
        Cursor ecursor = cursors[i];
        count += ecursor.getColumnCount();
      }
      setup(new ColumnCodec[count],
                      new RowVariant[count], cursors[0].encoder, cursors[0].decoder);

      columnArray = new Column[count];
    }
  }

  /**
   * Can be called again: each call refreshes every slot from the sources, placing source i's
   * columns after all earlier sources' columns, and returns this cursor.
   */
  public Cursor prepare() {

    if (columnCodecs == null) {
      init();
    }

    int offset = 0;
    for (int i = 0; i < cursors.length; ++i) {
      Cursor ecursor = cursors[i];
      int count = ecursor.getColumnCount();

      for (int j = 0; j < count; ++j) {
        columnCodecs[offset + j] = ecursor.getKeyElement(j);
        rowVariants[offset + j] = ecursor.getRowVariant(j);
      }
      // take the encoder and decoder of the first constituent cursor if none is set
      if (encoder == null) {
        encoder = ecursor.encoder;
        decoder = ecursor.decoder;
      }
      Column[] columns = ecursor.getColumns();
      // The Column objects are placed at the same offset as their codecs, so slot and column
      // indexes match.
      System.arraycopy(columns, 0, columnArray, offset, columns.length);
      offset += count;
    }
    return this;
  }

  public SqlCombineCursor(Cursor[] sourceCursors) {
    this.cursors = sourceCursors;
  }

}
