/*
 * A float constant in a query expression that writes and prints as String.valueOf text and
 * evaluates by storing the float in the current value.
 */
package com.borland.datastore.query;

class FloatLiteral extends Expr {

  private float value;

  void writeSql(SqlWriter writer, int flags) {
    writer.appendRaw(String.valueOf(value));
  }

  String toText() {
    return String.valueOf(value);
  }

  void evaluate(QueryContext ctx) {
    ctx.current.setFloat(value);
  }

  Expr bind(PlanBuilder pb, int want) {
    // Binding ignores want and only records type 6 on the current frame.
    pb.currentFrame().setType(6, 0);
    return this;
  }

  FloatLiteral(int position, float value) {
    super(position);
    this.value = value;
  }
}
