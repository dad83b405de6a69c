/*
 * Wraps a source cursor and adds calculated columns next to its columns. init maps each output
 * slot either to a source column (oldIndexes entry of 0 or more), sharing that column's variant
 * and codec, or to a new calculated column with its own codec. The calculated codecs first get
 * their own row buffer and offsets page; a final setup installs the full per-slot arrays. calc,
 * run by the caller for each row, has the subclass supply every calculated value, and field access
 * is split between the source cursor and this cursor's own buffer.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public abstract class SqlCalcCursor extends Cursor {

  protected Cursor cursor;
  private ColumnCodec[] keys;
  private int[] calcIndexes;
  private int calcCount;
  private boolean deferred;

  public void close() {
    if (cursor != null) {
      cursor.close();
    }
    cursor = null;
    // Only an unnamed blob store that still has an owner is dropped; ensureOpen comes first so the
    // handle calls act on an open store.
    if (blobStore != null && blobStore.owner != null && blobStore.name == null) {
      // its work blob stream (SqlHelp.newWorkBlobs) is dropped; prepared again, it takes a new one
      blobStore.ensureOpen();
      blobStore.handle.truncate(true);
      blobStore.handle.drop();
      blobStore.close(true);
    }
    super.close();
  }

  /**
   * Hands the wrapped cursor over only when it is temporary and has as many codecs as this one.
   * The reference is then cleared, so a later close here leaves that cursor open; otherwise null
   * is returned and ownership stays here.
   */
  DataStoreRowCursor detachTempCursor() {
    DataStoreRowCursor result;

    if (cursor != null && cursor.isTemp() && cursor.columnCodecs.length == columnCodecs.length) {
      result = (DataStoreRowCursor)cursor;
      cursor = null;
      return result;
    }

    return null;
  }

  /**
   * The wrapped cursor serves source columns whenever some columns are not calculated, and this
   * cursor's own buffer serves calculated ones whenever any exist; a cursor with both kinds calls
   * both.
   */
  public void provideFieldBytes(int syncIndex, int column) {
    if (calcCount < columnCodecs.length) {
      cursor.provideFieldBytes(syncIndex, column);
    }
    if (calcCount > 0) {
      super.provideFieldBytes(syncIndex, column);
    }
  }

  /**
   * When every column is calculated there is nothing in the wrapped cursor to position.
   */
  protected void getRowOffsets(int row) {
    if (calcCount < columnCodecs.length)
      cursor.getRowOffsets();
  }

  public boolean isCalc() {
    return true;
  }

  /**
   * Same encoding pass as the projecting calc cursor, except that in deferred mode positions are
   * set but nothing is encoded, so every calc column keeps offset 0.
   */
  public void calc() {
    newGen();
    int offset = 0;

    for (int i = 0; i < calcCount; ++i) {
      int x = calcIndexes[i];
      if (x >= 0) {
        RowVariant v = rowVariants[x];
        calc(x, v);
        ColumnCodec codec = columnCodecs[x];
        codec.position = offset;
        codec.mark = codec.length = segGen;
        codec.index = columnCodecs.length;
        if (!deferred) {
          offset += codec.encodeFrom(rowBuffer, offset, v);
        }
      }
    }
  }

  protected abstract void calc(int x, Variant value);

  final int fastRowCount() {
    // delegate to the wrapped cursor when it has at least as many codecs
    Cursor cr;
    return (columnCodecs != null && cursor != null && cursor.columnCodecs != null &&
            columnCodecs.length <= (cr = cursor).columnCodecs.length) ? cr.fastRowCount() : -1;
  }

  /**
   * Re-points each source slot (index 0 or more) at old's matching variant and key element;
   * calculated slots (negative index) keep their own.
   */
  public void redoMappings(Cursor old, int[] oldIndexes) {
    for (int i = 0; i < oldIndexes.length; ++i) {
      if (oldIndexes[i] >= 0) {
        rowVariants[i] = old.getRowVariant(oldIndexes[i]);
        columnCodecs[i] = old.getKeyElement(oldIndexes[i]);
      }
    }
  }

  public void init(DataStoreConnection conn, SqlHelp help, Cursor ecursor,
                   int[] oldIndexes, int calcCount, Column[] columns,
                   boolean isMSB) {
    this.calcCount = calcCount;
    this.cursor = ecursor;
    this.deferred = isMSB;

    int count = oldIndexes.length;
    ColumnCodec[] codecs = new ColumnCodec[count];
    ColumnCodec[] calcs = new ColumnCodec[calcCount];
    RowVariant[] dvars = new RowVariant[count];
    this.calcIndexes = new int[calcCount];

    int probe = -1;
    for (int ix = 0; ix < count; ++ix) {
      if (oldIndexes[ix] >= 0) {
        dvars[ix] = ecursor.getRowVariant(oldIndexes[ix]);
        codecs[ix] = ecursor.getKeyElement(oldIndexes[ix]);
      } else {
        // calcIndexes[k] records the output slot of the k-th calculated column, in column order.
        calcIndexes[++probe] = ix;
        dvars[ix] = new RowVariant(
            columns[ix].getDataType());
        Column colx = columns[ix];
        // Type codes of 1 or less are coded as type 4 on a cloned column, so the caller's Column
        // is not altered.
        if (colx.getDataType() <= 1) {
          colx = colx.cloneColumn();
          colx.setDataType(4);
        }
        ColumnCodec codec = StoreOwner.createCodec(colx, false,
                                                      false, 0, false, false,
                                                      null,
                                                      conn.dataStore.getLocale(), null,
                                                      conn.dataStore.codecFlags,
                                                      conn.dataStore.codecOptions, false,
                                                      false);
        codec.setKind(ix);
        if (codec.isBlob()) {
          help.setBlobUserIfNeeded(this, codec);
        }
        calcs[probe] = codec;
        codecs[ix] = codec;
      }
    }

    if (calcCount > 0) {
      // Deferred mode sets up the calc codecs with no offsets page, blob store or string coders,
      // and calc later leaves them unencoded.
      if (isMSB) {
        setup(0, calcCount, calcs, -1, null, headerSize,
                          null, null, null, 4096, 0);
      } else {
        int calcLen = 0;

        IntArrayCursor offsets = new IntArrayCursor();
        StringEncoder encoder = new StringEncoder();
        StringDecoder decoder = new StringDecoder(false);

        // The calc buffer size is the sum of the calc codecs' header lengths; e.g. headers of 8
        // and 12 give calcLen 20, which is passed to setup twice.
        for (int i = 0; i < calcCount; ++i) {
          ColumnCodec codec = calcs[i];
          calcLen += codec.headerLength();
        }

        setup(calcLen, calcCount, calcs, -1, offsets, calcLen,
                          blobStore, encoder, decoder,
                          4096, 0);

        initBuffers();

        offsets.
                initialize(rowBuffer, 0, new int[1], 1);
      }
      // Re-reads the calc codecs that setup left in columnCodecs and puts them in their
      // slots. This must run before setup below replaces columnCodecs with the full array.
      for (int j = 0; j < calcCount; ++j) {
        calcs[j] = columnCodecs[j];
        codecs[calcIndexes[j]] = calcs[j];
      }
    }

    // The final setup installs all count slots and reuses the wrapped cursor's encoder and decoder
    // when there is one.
    StringEncoder encoder;
    StringDecoder decoder;
    if (ecursor != null) {
      encoder = ecursor.encoder;
      decoder = ecursor.decoder;
    } else {
      encoder = new StringEncoder();
      decoder = new StringDecoder(false);
    }
    setup(codecs, dvars, encoder, decoder);
    keys = calcs;
  }

}
