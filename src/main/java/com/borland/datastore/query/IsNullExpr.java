/*
 * Implements IS NULL: the operand is evaluated, and context.current is overwritten with whether
 * that value was null. Binding sets the frame's type code and copies its flags into kind.
 */
package com.borland.datastore.query;

class IsNullExpr extends SingleOperandExpr
{

  void writeSql(SqlWriter dest, int outer)
  {
    emitOpenParen(dest, outer, 9);
    operand.writeSql(dest, 9);
    dest.appendToken(81);
    dest.appendToken(52);
    emitCloseParen(dest, outer, 9);
  }

  void evaluate(QueryContext qc)
  {
    operand.evaluate(qc);
    qc.current.setBoolean(qc.current.isNull());
  }

  Expr bind(PlanBuilder context, int clause)
  {
    operand.bind(context, -6);
    ExprCode top = context.currentFrame();
    top.setTypeCode(11);
    // The attribute bits are read from the frame after the operand is prepared.
    kind = top.flags;
    return this;
  }

  IsNullExpr(int level, Expr params)
  {
    super(level, 81, params);
  }

}
