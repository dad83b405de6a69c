/*
 * Adds calculated columns to rows read through another cursor, without random access. Calls go in
 * a fixed order: init allocates one codec and variant slot per output column and borrows the
 * source cursor's string encoder and decoder; initKey fills pass-through slots from the source
 * cursor; initCalcKey makes a codec for each calculated slot; initCalcs then lays those codecs out
 * in a private row buffer. For each row, calc has the subclass compute every calculated value and
 * encodes it into that buffer. Field bytes and row offsets come from the wrapped original cursor.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public abstract class SqlCalcAndProjectCursor extends Cursor {

  private DataStoreConnection connection;
  private int keyCount;
  private int[] calcIndexes;
  private boolean[] calcFlags;
  private SqlHelp helper;

  public boolean isRandomAccess() {
    return false;
  }

  /**
   * Starts a new generation, then, in slot order, has the subclass fill each calculated column's
   * variant and encodes it right after the previous one; e.g. two calc columns encoding to 4 and 9
   * bytes land at offsets 0 and 4. Each codec's mark and length take segGen after newGen, and its
   * index is set to the column count.
   */
  public void calc() {
    newGen();
    int offset = 0;

    for (int i = 0; i < keyCount; ++i) {
      int x = calcIndexes[i];
      if (x >= 0) {
        RowVariant v = rowVariants[x];
        calc(x, v);
        ColumnCodec codec = columnCodecs[x];
        codec.position = offset;
        codec.mark = codec.length = segGen;
        codec.index = columnCodecs.length;
        offset += codec.encodeFrom(rowBuffer, offset, v);
      }
    }
  }

  protected abstract void calc(int x, Variant value);

  final int fastRowCount() {
    // delegate to the wrapped cursor when it has at least as many codecs
    Cursor cr;
    return (columnCodecs != null && original != null && original.columnCodecs != null
            && columnCodecs.length <= (cr = original).columnCodecs.length) ? cr.fastRowCount() : -1;
  }

  public void provideFieldBytes(int syncIndex, int column) {
    original.provideFieldBytes(syncIndex, column);
  }

  protected void getRowOffsets(int row) {
    original.getRowOffsets();
  }

  /**
   * Does nothing unless initCalcKey has run at least once, because calcFlags is created there. It
   * must come after every initCalcKey call: calcIndexes is sized from keyCount and headerSize is
   * summed over the flagged columns before initBuffers.
   */
  public void initCalcs(Column[] columns) {
    if (calcFlags != null) {
      connection.owner.initCodecs(4096, columnCodecs,
                                  columns, null);
      calcIndexes = new int[keyCount];
      // setup codecs
      int probe = -1;
      headerSize = 0;
      for (int ix = 0; ix < columnCodecs.length; ++ix) {
        if (calcFlags[ix]) {
          ColumnCodec codec = columnCodecs[ix];

          headerSize += codec.headerLength();
          // probe starts at -1 so the first flagged column goes to slot 0, and slots follow column
          // order.
          calcIndexes[++probe] = ix;
        }
      }

      initBuffers();

      ((IntArrayCursor)page).
          initialize(rowBuffer, 0, new int[1], 1);
    }
  }

  /**
   * Marks column x as calculated. The first call allocates the flags, one per codec slot (so init
   * must have run), and the shared IntArrayCursor page that every calc codec is bound to as its
   * row.
   */
  public void initCalcKey(Cursor e, int x, Column column) {
    if (calcFlags == null) {
      calcFlags = new boolean[columnCodecs.length];
      page = new IntArrayCursor();
    }
    calcFlags[x] = true;
    ++keyCount;

    DataStoreConnection cx = connection;
    ColumnCodec codec = StoreOwner.createCodec(column, false, false, 0,
                                                  false, false, null,
                                                  connection.dataStore.getLocale(), null,
                                                  connection.dataStore.codecFlags,
                                                  connection.dataStore.codecOptions, false,
                                                  false);
    if (codec.isBlob()) {
      helper.setBlobUserIfNeeded(this, codec);
    }

    rowVariants[x] = new RowVariant(column.getDataType());
    columnCodecs[x] = codec;
    codec.setKind(x);
    codec.bind(this);
    codec.row = page;
  }

  /**
   * Copies a pass-through column from ecursor's key elements, shifted by its keyOffset. A negative
   * source gets a fresh RowVariant of type 5 instead of a shared one.
   */
  public void initKey(Cursor ecursor, int target, int source) {
    columnCodecs[target] = ecursor.columnCodecs[ecursor.keyOffset + source];
    if (source < 0) {
      rowVariants[target] = new RowVariant(5);
    } else {
      rowVariants[target] = ecursor.rowVariants[source];
    }
  }

  /**
   * Must run before the other init methods, since it allocates the count codec and variant slots
   * they fill.
   */
  public void init(SqlHelp helper, DataStoreConnection conn, Cursor ecursor,
                   int count) {
    this.connection = conn;
    this.helper = helper;
    setup(new ColumnCodec[count],
                    new RowVariant[count], ecursor.encoder, ecursor.decoder);
  }

}
