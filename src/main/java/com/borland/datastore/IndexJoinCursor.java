/*
 * Joins an outer cursor to an inner index cursor. For each outer row, the key columns' values fill
 * both halves of the range given to the inner cursor. next() first moves within the current inner
 * range, and when that is exhausted it advances the outer cursor until some row yields an inner
 * row. Outer rows that have a null in any key column never match.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class IndexJoinCursor
    extends SqlCrossProductCursor {

  private SqlIndexCursor indexCursor;
  private Cursor outerCursor;
  private int keyColumns[];
  private Variant keyValues[];
  private int keyCount;

  IndexJoinCursor(Cursor outerCursor, SqlIndexCursor innerCursor, int keyColumns[]) {
    super(new Cursor[]{innerCursor, outerCursor});

    this.outerCursor = outerCursor;
    this.indexCursor = innerCursor;
    this.keyColumns = keyColumns;
    keyCount = keyColumns.length;
    // Both halves hold the same outer values: the first keyCount entries and the last keyCount
    // entries.
    keyValues = new Variant[2 * keyCount];
  }

  private final boolean matchInner() {

    boolean nulls = false;
    for (int i = 0; i < keyCount; i++) {
      Variant v = outerCursor.getValue(keyColumns[i]);
      nulls = v.isNull();
      // One null key column is enough to rule out a match, so the range is not even set.
      if (nulls) break;
      keyValues[i] = v;
      keyValues[i + keyCount] = v;
    }

    if (nulls)
      return false;

    indexCursor.setRange(keyValues, keyCount, keyCount);
    return indexCursor.first();
  }

  private final boolean advanceToMatch() {
    // Each outer row that yields no inner row is skipped. Running out of outer rows ends the join.
    while (!matchInner())
      if (!outerCursor.next())
        return false;

    return true;

  }

  public boolean next() {

    if (indexCursor.next()) {
      return true;
    }
    else {
      if (!outerCursor.next())
        return false;
      else
        return advanceToMatch();
    }
  }

  public boolean first() {

    if (!outerCursor.first())
      return false;
    else
      return advanceToMatch();
  }
}
