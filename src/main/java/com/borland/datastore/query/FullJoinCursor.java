package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

import java.util.HashSet;

/**
 * A full outer join: the left outer join of the two cursors, followed by the right rows that met
 * no left row, with the left columns null.
 */
class FullJoinCursor extends OuterLoopJoinCursor {
  // internal row ids of the right rows that met a left row
  private HashSet matchedRows = new HashSet();
  // set while the unmatched right rows are returned
  private boolean rightPhase;

  public boolean first() {
    matchedRows.clear();
    rightPhase = false;
    SqlHelp.setNullValues(outer, false);
    if (super.first())
      return true;
    return startRight(inner.first());
  }

  public boolean next() {
    if (!rightPhase) {
      if (super.next())
        return true;
      SqlHelp.setNullValues(inner, false);
      return startRight(inner.first());
    }
    return skipMatched(inner.next());
  }

  boolean pair() {
    if (super.pair()) {
      matchedRows.add(Long.valueOf(inner.getThisInternalRow(0)));
      return true;
    }
    return false;
  }

  /** While the unmatched right rows are returned, the left columns read null. */
  public Variant getValue(int column) {
    return rightPhase && column < outer.getColumnCount() ? Variant.nullVariant : super.getValue(column);
  }

  private boolean startRight(boolean ok) {
    rightPhase = true;
    padded = false;
    SqlHelp.setNullValues(outer, true);
    return skipMatched(ok);
  }

  private boolean skipMatched(boolean ok) {
    while (ok && matchedRows.contains(Long.valueOf(inner.getThisInternalRow(0))))
      ok = inner.next();
    if (!ok)
      SqlHelp.setNullValues(outer, false);
    return ok;
  }

  FullJoinCursor(QueryContext ctx, Cursor left, Cursor right, Expr condition) {
    super(ctx, left, right, true, condition);
  }
}
