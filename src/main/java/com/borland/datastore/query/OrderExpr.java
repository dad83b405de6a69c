/*
 * ORDER BY item given either as an expression or as a bare ordinal. Only the expression form binds
 * or evaluates, and the item is named after its ordinal.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * An element of an <code>ORDER BY</code> clause.
 *
 */
class OrderExpr extends AbstractColumnExpr {
  ExprCode info;
  boolean descending;
  int ordinal;
  Expr expr;

  OrderExpr asOrderExpr() { return this; }

  void writeSql(SqlWriter w, int prec) {
    if (expr != null) expr.writeSql(w, 0);
    else w.appendRaw(String.valueOf(ordinal));

    if (descending) w.appendToken(90);
  }

  void evaluate(QueryContext ctx) {
    if (expr == null) QueryError.raiseError3041();
    expr.evaluate(ctx);
  }

  Expr bind(PlanBuilder pb, int prec) {
    if (expr != null) {
      // hasOuter is true only while a column reference binds, and it is reset right after.
      pb.hasOuter = (expr.toColumnRef() != null);
      ExprCode info1 = pb.currentFrame();

      expr = expr.bind(pb, -6);

      pb.hasOuter = false;

      // The item's own info copies the frame's type after binding.
      info.copyFrom(info1);
      super.kind = info1.flags;
    }

    return this;
  }

  Column getColumn() { return null; }
  ExprCode getInfo() { return info; }
  String getColumnName(int rno) {
    // Ordinal 2 gives the name $$oRdEr$$2.
    return "$$oRdEr$$".concat(String.valueOf(ordinal));
  }
  Expr getValueExpr() { return expr; }

  OrderExpr(int pos, Expr expr, int ordinal, boolean descending) {
    super(pos);
    this.expr = expr;
    this.ordinal = ordinal;
    this.descending = descending;
    info = new ExprCode();
  }
}
