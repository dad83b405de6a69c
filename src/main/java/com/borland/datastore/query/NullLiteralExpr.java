package com.borland.datastore.query;

/**
 * The NULL literal. Its type is the null type until a context gives it another one.
 */
class NullLiteralExpr extends Expr {

  void writeSql(SqlWriter writer, int flags) {
    writer.appendToken(52);
  }

  void evaluate(QueryContext ctx) {
    ctx.current.setAssignedNull();
  }

  Expr bind(PlanBuilder pb, int want) {
    pb.currentFrame().setType(com.borland.dx.dataset.Variant.ASSIGNED_NULL, 0);
    return this;
  }

  NullLiteralExpr(int position) {
    super(position);
  }
}
