package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

/**
 * Returns the rows of the first cursor padded with nulls, followed by
 * the rows of the second cursor padded with nulls, as used for outer joins.
 */
class OuterJoinCursor extends FilteredCrossProductCursor {
  boolean padding;
  int columnCount;
  Cursor inner, outer;

  public Variant getValue(int index) {
    // While padding, only the outer cursor's columns (index < columnCount) are real; afterwards
    // only the inner cursor's are.
    boolean left = padding ? index < columnCount : index >= columnCount;
    return left ? super.getValue(index) : Variant.nullVariant;
  }

  public boolean next() {
    if (padding) {
      if (outer.next()) return true;

      // Switching phases: the inner cursor stops being nulled and the outer cursor is nulled
      // before the first inner row is returned.
      SqlHelp.setNullValues(inner, false);
      padding = false;
      if (inner.first()) {
        SqlHelp.setNullValues(outer, true);
        return true;
      } else return false;
    }

    if (inner.next()) return true;

    SqlHelp.setNullValues(outer, false);
    return false;
  }

  public boolean first() {
    padding = true;
    SqlHelp.setNullValues(inner, true);
    // An empty outer cursor falls straight through to the inner phase via next.
    return (outer.first() ? true : next());
  }

  OuterJoinCursor(Cursor outer, Cursor inner) {
    super(null, outer, inner, null);
    this.outer = outer;
    this.inner = inner;

    columnCount = outer.getColumnCount();
  }
}
