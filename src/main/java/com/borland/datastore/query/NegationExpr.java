package com.borland.datastore.query;

/**
 * NOT: true and false swap, and an unknown (null) operand stays unknown.
 */
class NegationExpr extends SingleOperandExpr {

  void writeSql(SqlWriter writer, int level) {
    emitOpenParen(writer, level, 7);
    writer.appendToken(58);
    operand.writeSql(writer, 7);
    emitCloseParen(writer, level, 7);
  }

  void evaluate(QueryContext ctx) {
    operand.evaluate(ctx);
    if (!ctx.current.isNull())
      ctx.current.setBoolean(!ctx.current.getBoolean());
  }

  /** NOT folds what its operand folds (NOT EXISTS of a subquery keeps the subquery). */
  Expr simplify(PlanBuilder pb) {
    operand = operand.simplify(pb);
    return this;
  }

  Expr bind(PlanBuilder pb, int want) {
    ExprCode info = pb.currentFrame();
    operand = operand.bind(pb, 11);
    if (!pb.matchesOne(11))
      QueryError.raiseRoutineDetail(position, opcode, info);
    info.setTypeCode(11);
    kind = info.flags;
    return this;
  }

  NegationExpr(int position, Expr operand) {
    super(position, 58, operand);
  }
}
