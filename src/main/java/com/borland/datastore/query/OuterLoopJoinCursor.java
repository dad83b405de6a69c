package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

/**
 * A nested loop outer join: every row of the outer cursor is paired with the inner rows that pass
 * the condition, and an outer row that meets none is returned once with the inner columns null.
 * For a left join the left cursor is outer, for a right join the right one; the columns keep the
 * left-then-right order either way.
 */
class OuterLoopJoinCursor extends FilteredCrossProductCursor {
  Cursor outer, inner;
  // the current outer row met an inner row / is being returned padded
  boolean matched, padded;

  public boolean first() {
    remap(false);
    SqlHelp.setNullValues(inner, false);
    if (!outer.first())
      return false;
    return startInner();
  }

  public boolean next() {
    if (!padded) {
      while (inner.next())
        if (pair())
          return true;
      if (!matched)
        return pad();
    }
    SqlHelp.setNullValues(inner, false);
    if (!outer.next())
      return false;
    return startInner();
  }

  private boolean startInner() {
    matched = padded = false;
    boolean ok = inner.first();
    while (ok) {
      if (pair())
        return true;
      ok = inner.next();
    }
    return pad();
  }

  /**
   * Tests the current pair, and notes a match.
   */
  boolean pair() {
    if (compute()) {
      matched = true;
      return true;
    }
    return false;
  }

  /** While a row is padded, the inner cursor's columns read null. */
  public Variant getValue(int column) {
    return (padded && (column < cursors[0].getColumnCount()) == (inner == cursors[0])) ? Variant.nullVariant
        : super.getValue(column);
  }

  private boolean pad() {
    padded = true;
    SqlHelp.setNullValues(inner, true);
    return true;
  }

  OuterLoopJoinCursor(QueryContext ctx, Cursor left, Cursor right, boolean leftOuter, Expr condition) {
    super(ctx, left, right, condition);
    outer = leftOuter ? left : right;
    inner = leftOuter ? right : left;
  }
}
