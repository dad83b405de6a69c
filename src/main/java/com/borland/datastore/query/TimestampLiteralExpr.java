/*
 * Binding parses the literal text once into a Timestamp and sets the frame's type; evaluation then
 * copies that value into the context's current value. A literal built from a Timestamp carries its
 * value already, so it is never parsed.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.sql.Timestamp;

/**
 * A TIMESTAMP literal, or CURRENT_TIMESTAMP when it has no text. The current timestamp is the
 * context's statement time, so every use in one statement sees the same value.
 */
class TimestampLiteralExpr extends Expr {
  private String literal;
  private boolean isNow;
  private Timestamp value;

  void writeSql(SqlWriter writer, int flags) {
    if (isNow)
      writer.appendToken(73);
    else {
      writer.appendToken(49);
      writer.appendQuoted(literal != null ? literal : value.toString());
    }
  }

  String toText() {
    return isNow ? "now" : literal != null ? literal : value.toString();
  }

  void evaluate(QueryContext ctx) {
    if (isNow) {
      long time = ctx.getTime();
      // The cached Timestamp is replaced only when the statement time changes, so rows of one
      // statement share one object.
      if (value == null || value.getTime() != time)
        value = new Timestamp(time);
    }
    ctx.current.setTimestamp(value);
  }

  Expr bind(PlanBuilder pb, int want) {
    pb.currentFrame().setType(Variant.TIMESTAMP, 0);
    // A value already parsed by an earlier bind, or given to the constructor, is not parsed again.
    if (!isNow && value == null) {
      try {
        Variant parsed = new Variant();
        parsed.setFromString(Variant.TIMESTAMP, literal.trim());
        value = parsed.getTimestamp();
      }
      catch (IllegalArgumentException e) {
        // Text that the parse rejects raises an error quoting the expected format.
        QueryError.raiseError3060(position, "yyyy-mm-dd hh:mm:ss.fffffffff");
      }
    }
    return this;
  }

  TimestampLiteralExpr(int position, String literal) {
    super(position);
    this.literal = literal;
    isNow = literal == null;
  }

  /**
   * isNow stays false here, so writeSql and toText use the value's own text.
   */
  TimestampLiteralExpr(Timestamp value) {
    super(0);
    this.value = value;
  }
}
