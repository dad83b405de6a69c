/*
 * Collapses runs of consecutive rows of the wrapped cursor that share the same encoded bytes in
 * its first keyColumnCount columns into one output row each. For each group, loadFirstKey stores
 * the key bytes in keyData, resetAccumulators runs once, accumulate runs once per member row, and
 * calc encodes the results. The check compares bytes only, so rows with equal keys must be
 * adjacent to fall into one group. An optional extra key column does not split groups but sets
 * sameColumnData when its bytes repeat those of the row before, and next resumes on the wrapped
 * cursor's first row of the following group.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

public abstract class SqlGroupCursor extends SqlCalcCursor {

  public boolean sameColumnData;
  private int keyColumnCount;
  private byte[] keyData;
  private int keyLength;
  private int keyEnd;
  private boolean hasExtraKey;
  private boolean exhausted;
  private boolean noValueLoad;

  /**
   * Compares only the last singleColumnOff bytes of a compareLen-byte span at keyOff in the page
   * with the end of keyData. E.g. keyOff 10, compareLen 6, singleColumnOff 2: jx is 4, page bytes
   * 15 and 14 are checked against keyData 5 and 4, and compareLen reaching 4 means a match.
   * Passing singleColumnOff equal to compareLen checks the whole span.
   */
  private final boolean matchKey(int keyOff, int compareLen,
                                 int singleColumnOff) {
    ColumnDescriptor pgBaseB = cursor.page;

    byte[] dataA = pgBaseB.source;
    byte[] dataB = keyData;

    // compare backwards from the end of the key
    int ix = keyOff + compareLen;
    int jx = compareLen - singleColumnOff;
    while (compareLen > jx && dataA[--ix] == dataB[compareLen - 1]) {
      --compareLen;
    }
    return compareLen == jx;
  }

  private final boolean checkSameKey() {
    sameColumnData = false;
    ColumnDescriptor pgBaseB = cursor.page;

    int a;
    ColumnCodec[] keys = cursor.columnCodecs;

    int cmpLen = 0;
    int cmpOff = -1;

    // The grouping columns are read as one span that starts where the first lies. Each seekTo
    // returns a column's length, and the total must equal keyLength before any bytes are compared.
    if (keyColumnCount > 0) {
      cmpLen = keys[0].seekTo(cursor.fieldStart());
      cmpOff = pgBaseB.index;
      for (a = 1; a < keyColumnCount; ++a) {
        ColumnCodec colx = keys[a];
        int len = colx.seekTo(cursor.fieldStart() + cmpLen);
        // track length
        cmpLen += len;
      }
      if (keyLength != cmpLen || !matchKey(cmpOff, keyLength,
                                           keyLength)) {
        return false;
      }
    }
    // Without an extra column a matching key is all that is needed, and sameColumnData stays
    // false.
    if (!hasExtraKey) {
      return true;
    }
    ColumnCodec colx = keys[keyColumnCount];
    int len = colx.seekTo(cursor.fieldStart() + cmpLen);

    if (keyColumnCount == 0) {
      cmpOff = pgBaseB.index;
    }
    cmpLen += len;
    // True only when the key plus the extra column has the stored length keyEnd and the extra
    // column's bytes (the last keyEnd minus keyLength of them) are unchanged.
    sameColumnData = keyEnd == cmpLen
        && matchKey(cmpOff, keyEnd, keyEnd - keyLength);
    if (!sameColumnData) {
      // extend the stored key with encoding of the extra column
      System.arraycopy(pgBaseB.source, pgBaseB.index, keyData,
                       keyLength, cmpLen - keyLength);
      // keyEnd now marks the end of the newly stored extra bytes, so the next row is checked
      // against them.
      keyEnd = cmpLen;
    }
    return true;
  }

  /**
   * Records the first row of a group: keyLength covers just the grouping columns and keyEnd adds
   * the extra column, e.g. 6 key bytes plus 3 extra bytes give keyLength 6 and keyEnd 9.
   */
  private final void loadFirstKey() {
    ColumnDescriptor pgBaseB = cursor.page;

    int len;
    int a;
    ColumnCodec[] keys = cursor.columnCodecs;

    int cmpLen = 0;
    int cmpOff = -1;

    if (keyColumnCount > 0) {
      ColumnCodec colx = keys[0];
      cmpLen = colx.seekTo(cursor.fieldStart());
      cmpOff = pgBaseB.index;
      for (a = 1; a < keyColumnCount; ++a) {
        colx = keys[a];
        len = colx.seekTo(cursor.fieldStart() + cmpLen);
        // track length
        cmpLen += len;
      }
    }

    keyLength = cmpLen;
    keyEnd = cmpLen;
    if (hasExtraKey) {
      ColumnCodec colx = keys[keyColumnCount];
      len = colx.seekTo(cursor.fieldStart() + cmpLen);
      keyEnd += len;
      // With no grouping columns the copied span starts at the extra column.
      if (keyColumnCount == 0) {
        cmpOff = pgBaseB.index;
      }
    }

    // copy to start of keyData
    if (keyEnd > 0) {
      System.arraycopy(pgBaseB.source, cmpOff, keyData, 0, keyEnd);
    }

    // In lazy mode the grouping values are not copied into this cursor's first variants; only
    // their bytes are kept.
    if (!noValueLoad) {
      for (a = 0; a < keyColumnCount; ++a) {
        Variant v = ((Cursor)this).rowVariants[a];
        v.setVariant(cursor.getValue(a));
      }
    }
  }

  protected abstract void accumulate();

  protected abstract void resetAccumulators();

  /**
   * Rows are consumed until the wrapped cursor ends or a key differs. The differing row is not
   * accumulated here but starts the next group, and exhausted records whether the source ran out.
   */
  private final void processGroup() {
    loadFirstKey();
    resetAccumulators();

    while (true) {
      accumulate();
      if (!cursor.next()) {
        exhausted = true;
        break;
      }
      exhausted = false;
      if (!checkSameKey()) {
        break;
      }
    }
    calc();
  }

  /**
   * Returns false once the last group has been produced; otherwise builds the group that starts at
   * the wrapped cursor's current row.
   */
  public boolean next() {
    if (exhausted) {
      return false;
    }
    processGroup();
    return true;
  }

  /**
   * Rewinds the wrapped cursor, so an empty source yields no groups.
   */
  public boolean first() {
    if (!cursor.first()) {
      return false;
    }
    processGroup();
    return true;
  }

  public void init(DataStoreConnection conn, SqlHelp help, Cursor e,
                   int keyColumnCount, int[] colIndx1, int option,
                   Column[] columns, boolean extraKey, boolean lazyMode) {
    this.keyColumnCount = keyColumnCount;
    hasExtraKey = extraKey;
    sameColumnData = false;
    noValueLoad = lazyMode;

    // keyData is sized to the header lengths of the grouping columns plus the extra one; e.g.
    // headers of 8 and 4 with an extra column of 2 give 14 bytes.
    int totalLength = 0;
    for (int i = 0; i < keyColumnCount; ++i) {
      totalLength += (e.columnCodecs[i]).headerLength();
    }
    if (extraKey) {
      totalLength += (e.columnCodecs[keyColumnCount]).headerLength();
    }
    // SqlCalcCursor setup gets columns.length as the calc count, with encoding not deferred.
    super.init(conn, help, e, colIndx1, columns.length, columns, false);
    keyData = new byte[totalLength];
  }

}
