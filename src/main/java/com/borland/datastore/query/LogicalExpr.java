/*
 * Three-valued OR: evaluation stops once the left side is true, and a null left side with a right
 * side that is not true gives null. For rewriting and compiling, when collectOrKeys recovers a
 * single column, the OR is replaced by a bound IN predicate on that column over the collected
 * keys.
 */
package com.borland.datastore.query;

/**
 * A <code>LogicalExpr</code> is a binary <code>OR</code> expression
 * (ternary or "three-valued" logic compliant).
 *
 */
class LogicalExpr extends BinaryExpr {
  void writeSql(SqlWriter w, int prec) {
    writeSqlLevel(w, prec, 6);
  }

  void evaluate(QueryContext ctx) {
    left.evaluate(ctx);

    boolean l = ctx.current.isNull();
    if (ctx.current.getBoolean()) return;
    right.evaluate(ctx);
    if (!ctx.current.getBoolean() && l) ctx.current.setAssignedNull();
  }

  ColumnRefExpr collectOrKeys(ColumnRefExpr other, ExprList keys) {
    // The column found on the left is passed to the right; a null from the left ends the walk with
    // null, so both sides must yield for a column to come back.
    if ((other = left.collectOrKeys(other, keys)) != null)
      other = right.collectOrKeys(other, keys);
    return other;
  }

  void accept(RewriteContext visitor) {
    SessionContext ctx = visitor.context;
    ExprList keys = ctx.newExprList();
    ColumnRefExpr other = collectOrKeys(null, keys);
    if (other != null) {
      InExpr in = new InExpr(0, other, keys);
      in.bind(visitor.context.builder, 11);
      in.accept(visitor);
    } else {
      ctx.releaseList(keys);
      super.accept(visitor);
    }
  }

  void compileWith(ExprCompiler compiler) {
    ColumnRefExpr other = null;
    ExprList keys = null;

    if (ExprCode.isIndexable(super.kind)) {
      keys = compiler.context.newExprList();
      other = collectOrKeys(other, keys);
      // Keys are gathered only for an indexable kind, and the list is released when no column
      // comes back.
      if (other == null) compiler.context.releaseList(keys);
    }

    if (other != null) {
      InExpr in = new InExpr(0, other, keys);
      in.bind(compiler.context.builder, 11);
      in.compileWith(compiler);
    } else {
      // the whole OR is one term: compiled apart, each side would be a condition of its own (AND)
      super.compileWith(compiler);
    }
  }

  Expr bind(PlanBuilder pb, int prec) {
    ExprCode lrhs = pb.currentFrame();
    left = left.bind(pb, 11);
    // The right operand binds in a pushed frame so both types can be checked; popping that frame
    // and merging merge the right side's flags into the left frame.
    ExprCode rrhs = pb.pushFrame();
    right = right.bind(pb, 11);

    if (!pb.matchesTwo(11, 11)) {
      QueryError.raiseRoutineDetailPair(position, opCode, lrhs, rrhs);
    }
    ExprCode info = pb.popFrames(1);
    info.merge(rrhs);
    info.setTypeCode(11);
    super.kind = info.flags;
    return this;
  }

  LogicalExpr(int position, Expr left, Expr right) {
    super(position, 22, left, right);
  }
}
