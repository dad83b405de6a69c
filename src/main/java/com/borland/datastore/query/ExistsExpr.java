package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class ExistsExpr extends Expr {
  private boolean exists;
  private boolean evaluated;
  private boolean correlated;
  private Cursor cursor;
  RowSource subquery;

  void writeSql(SqlWriter buffer, int position) {
    buffer.appendToken(156);
    buffer.appendToken(13);
    subquery.writeSql(buffer, 0);
    buffer.appendToken(14);
  }

  void releaseCursor() {
    if (cursor != null) {
      cursor.discard();
      cursor = null;
    }
  }

  /** The statement that closes releases its subqueries (it added this one as its child in bind). */
  void releaseChildren() {
    releaseCursor();
  }

  void invalidate() {
    evaluated = false;
  }

  void evaluate(QueryContext ctx) {
    // Uncorrelated results are cached until invalidate(), while correlated ones are recomputed on
    // every call.
    if (correlated || !evaluated) {
      // Saves the outer aggregate source, which popAggregate restores after the subquery runs.
      ctx.pushAggregate();
      // as a scan does, the subquery marks what it reads (its set terms too) before it opens
      if (cursor == null) {
        subquery.setSortLimit(-999);
        cursor = subquery.openCursor(ctx, true);
      }
      Cursor cursor2 = cursor.prepare();
      exists = cursor2.first();
      evaluated = true;
      cursor2.close();
      ctx.popAggregate();
      // Registered so that clearPending() resets the cached result.
      if (!correlated) ctx.addPending(this);
    }
    ctx.current.setBoolean(exists);
  }

  Expr bind(PlanBuilder n, int type) {
    n.parent.addChild(n.context, this);
    ExprCode code = n.currentFrame();
    // The counter is -1 while the subquery is prepared and is restored afterwards.
    int cookie = n.setCounter(-1);
    subquery = subquery.prepareSubquery(n, true, false, -9);
    n.setCounter(cookie);
    // The frame's 0x40000000 bit marks correlation. It is dropped from this node's flags, and
    // correlated nodes get 0x8000000 instead; it stays when the subquery reads a row beyond this
    // query (hasDepth), which this query then reads too.
    correlated = (code.flags & 0x40000000) != 0;
    kind = code.flags & (n.hasDepth() ? ~0 : 0xbfffffff);
    // a correlated subquery is read again for each row of the tables it reads a column of
    if (correlated) kind = ExprCode.combine(kind, subquery.outerTables()) | 0x8000000;
    evaluated = false;
    code.setTypeCode(11);
    code.flags = this.kind;
    return this;
  }

  /** The subquery is read when the statement runs: nothing is folded while it binds. */
  Expr simplify(PlanBuilder pb) {
    return this;
  }

  void collectColumns(ColumnInfo[] list) {
    // empty
  }

  void shiftColumnRefs(int shift) {
    subquery.shiftColumnRefs(++shift);
  }

  Expr getChild(int i) {
    return i == 0 ? subquery : null;
  }

  int childCount() {
    return 1;
  }

  ExistsExpr(int offset, RowSource subquery) {
    super(offset);
    this.subquery = subquery;
  }

}
