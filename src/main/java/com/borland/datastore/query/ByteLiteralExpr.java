package com.borland.datastore.query;

/*package*/
class ByteLiteralExpr extends Expr {
  private byte value;

  void writeTo(SqlWriter writer, int flags) {
    // Written as signed decimal with no type suffix, e.g. -5 gives "-5".
    writer.appendRaw(String.valueOf(value));
  }

  String getText() {
    return String.valueOf(value);
  }

  void evaluate(QueryContext ctx) {
    ctx.current.setByte(value);
  }

  Expr prepare(PlanBuilder builder, int type) {
    builder.currentFrame().declare(2, 0);
    return this;
  }

  ByteLiteralExpr(int nodeType, byte result) {
    super(nodeType);
    value = result;
  }
}
