package com.borland.datastore.query;

class IsNullExpr extends UnaryExpr2
{

  void writeSql(SqlWriter dest, int outer)
  {
    openParens(dest, outer, 9);
    operand.writeSql(dest, 9);
    dest.appendToken(81);
    dest.appendToken(52);
    closeParens(dest, outer, 9);
  }

  void evaluate(QueryContext qc)
  {
    operand.evaluate(qc);
    // Replaces the operand's value with whether it was null.
    qc.current.setBoolean(qc.current.isNull());
  }

  Expr prepareFor(PlanBuilder context, int clause)
  {
    operand.prepareFor(context, -6);
    TypeInfo top = context.currentFrame();
    top.setDataType(11);
    // The level is read from the frame after the operand is prepared.
    this.level = top.level;
    return this;
  }

  IsNullExpr(int level, Expr params)
  {
    super(level, 81, params);
  }

}
