package com.borland.datastore.query;

/**
 * A binary <code>AND</code> (token 23) in three-valued logic: false wins over unknown, unknown over
 * true.
 */
class AndExpr extends BinaryExpr {

  BinaryExpr asConjunction() {
    return this;
  }

  void writeSql(SqlWriter w, int prec) {
    writeSqlLevel(w, prec, 7);
  }

  void evaluate(QueryContext ctx) {
    left.evaluate(ctx);
    // A false left short-circuits; a null left is remembered before the right overwrites it.
    boolean l = ctx.current.isNull();
    if (!l && !ctx.current.getBoolean()) return;
    right.evaluate(ctx);
    if (ctx.current.isNull() || !ctx.current.getBoolean()) return;
    if (l) ctx.current.setAssignedNull();
  }

  void accept(RewriteContext visitor) {
    // each conjunct is a condition of its own
    left.accept(visitor);
    right.accept(visitor);
  }

  Expr bind(PlanBuilder pb, int prec) {
    ExprCode lrhs = pb.currentFrame();
    left = left.bind(pb, 11);
    ExprCode rrhs = pb.pushFrame();
    right = right.bind(pb, 11);
    if (!pb.matchesTwo(11, 11)) {
      QueryError.raiseRoutineDetailPair(position, opCode, lrhs, rrhs);
    }
    ExprCode info = pb.popFrames(1);
    info.merge(rrhs);
    info.setTypeCode(11);
    kind = info.flags;
    return this;
  }

  AndExpr(int position, Expr left, Expr right) {
    super(position, 23, left, right);
  }
}
