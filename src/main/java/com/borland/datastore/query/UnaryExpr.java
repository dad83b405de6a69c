package com.borland.datastore.query;

/**
 * A <code>UnaryExpr</code> implements a unary expression, that is,
 * an operator with one operand immediately following the operator.
 *
 */
class UnaryExpr extends SingleOperandExpr {
  void writeSql(SqlWriter w, int level) {
    emitOpenParen(w, level, 12);

    w.appendToken(opcode);
    operand.writeSql(w, 12);

    emitCloseParen(w, level, 12);
  }

  void evaluate(QueryContext ctx) {
    operand.evaluate(ctx);
    // Only opcode 31 changes the value; any other opcode passes the operand value through.
    if (opcode == 31) ValueComparer.negate(ctx.current);
  }

  Expr bind(PlanBuilder pb, int prec) {
    operand = operand.bind(pb, -4);
    ExprCode info = pb.currentFrame();
    // The operand's frame must match the -4 type class requested when binding it.
    if (!pb.matchesOne(-4)) {
      QueryError.raiseRoutineDetail(position, opcode,  info);
    }
    super.kind = info.flags;
    return this;
  }

  UnaryExpr(int position, int opcode, Expr operand) {
    super(position, opcode, operand);
  }
}
