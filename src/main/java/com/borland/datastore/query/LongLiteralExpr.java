/*
 * Long literal node: writes its decimal text, evaluates by setting the long into context.current,
 * and binds by setting the frame type to 5 with scale 0.
 */
package com.borland.datastore.query;

class LongLiteralExpr extends Expr // long literal value
{
  private long value;

  void writeSql(SqlWriter buffer, int mode)
  {
    buffer.appendRaw(String.valueOf(value));
  }

  String toText()
  {
    return String.valueOf(value);
  }


  void evaluate(QueryContext context)
  {
    context.current.setLong( value);
  }

  Expr bind(PlanBuilder context, int stackOffset)
  {
    context.currentFrame().setType(5, 0);
    return this;
  }


  LongLiteralExpr(int position, long name$)
  {
    super(position);
    value = name$;
  }
}
