/*
 * Byte literal node: writes and prints its value as decimal text, stores it as the current byte
 * when evaluated, and sets the frame type when bound.
 */
package com.borland.datastore.query;

/*package*/
class ByteLiteralExpr extends Expr {
  private byte value;

  void writeSql(SqlWriter writer, int flags) {
    writer.appendRaw(String.valueOf(value));
  }

  String toText() {
    return String.valueOf(value);
  }

  void evaluate(QueryContext ctx) {
    ctx.current.setByte(value);
  }

  Expr bind(PlanBuilder builder, int type) {
    builder.currentFrame().setType(2, 0);
    return this;
  }

  ByteLiteralExpr(int nodeType, byte result) {
    super(nodeType);
    value = result;
  }
}
