/*
 * Decimal constant that writes itself as text and loads its value into the context's current
 * value. On binding it records its type with the literal's own scale.
 */
package com.borland.datastore.query;

import java.math.BigDecimal;

/**
 * An expression that evaluates to a decimal number.
 *
 */
class DecimalLiteral extends Expr {
  private BigDecimal value;

  void writeSql(SqlWriter w, int prec) { w.appendRaw(value.toString()); }
  String toText() { return value.toString(); }
  void evaluate(QueryContext ctx) { ctx.current.setBigDecimal(value); }
  Expr bind(PlanBuilder pb, int prec) {
    pb.currentFrame().setType(10, 0, value.scale());
    return this;
  }

  DecimalLiteral(int position, BigDecimal value) {
    super(position);
    this.value = value;
  }
}
