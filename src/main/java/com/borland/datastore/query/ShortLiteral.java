/*
 * Small integer constant: it writes its decimal digits and loads itself as a short into the
 * context. When bound, it sets its frame's type.
 */
package com.borland.datastore.query;

/**
 * A constant small integer expression.
 *
 */
class ShortLiteral extends Expr {
  private short value;

  void writeSql(SqlWriter w, int prec) { w.appendRaw(String.valueOf(value)); }
  String toText() { return String.valueOf(value); }
  void evaluate(QueryContext ctx) { ctx.current.setShort(value); }
  Expr bind(PlanBuilder pb, int prec) {
    pb.currentFrame().setType(3, 0);
    return this;
  }

  ShortLiteral(int position, short value) {
    super(position);
    this.value = value;
  }
}
