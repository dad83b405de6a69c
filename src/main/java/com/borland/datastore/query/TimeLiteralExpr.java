/*
 * A time literal in one of three forms: a text literal parsed once at bind, "now" (null text)
 * taking the execution's time, or an already encoded int. Every form leaves the encoded time on
 * the context in evaluate.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class TimeLiteralExpr extends Expr {
  private Variant variant;
  private boolean isNow;
  private long lastTime;
  private int encodedTime;
  private String literal;

  void writeSql(SqlWriter buffer, int position) {
    // Null text is written as token 72, other text as token 48 followed by the quoted literal.
    if (this.literal == null) buffer.appendToken(72);
    else {
      buffer.appendToken(48);
      buffer.appendQuoted(this.literal);
    }
  }

  String toText() {
    return this.literal == null ? "now" : this.literal;
  }

  void evaluate(QueryContext ctx) {
    if (this.isNow) {
      long time = ctx.getTime();
      // getTime() stays fixed within an execution, so every "now" in it shares one value.
      // Re-encoding happens only on the first call or when the time changes.
      if (time != this.lastTime || this.lastTime == 0L) {
        this.lastTime = ctx.getTime();
        this.variant.setTime(this.lastTime);
        this.encodedTime = this.variant.getAsInt();
      }
    }
    ctx.current.setEncodedTime(this.encodedTime);
  }

  Expr bind(PlanBuilder n, int type) {
    ExprCode node = n.currentFrame();
    node.setType(14, 0);
    // Only the text forms start at -1; an int given to the second constructor is used as is.
    if (this.encodedTime < 0) {
      this.variant = new Variant();
      if (this.literal != null) {
        try {
          this.variant.setFromString(14, this.literal);
        }
        catch (IllegalArgumentException e) {
          // Text that is not a valid time raises error 3060 with the expected format.
          QueryError.raiseError3060(this.position, "hh:mm:ss");
        }
      }
      this.encodedTime = this.variant.getAsInt();
    }
    return this;
  }

  TimeLiteralExpr(int offset, String literal) {
    super(offset);
    this.literal = literal;
    if (literal == null) this.isNow = true;
    this.encodedTime = -1;
  }

  TimeLiteralExpr(int time) {
    super(0);
    this.encodedTime = time;
  }

}
