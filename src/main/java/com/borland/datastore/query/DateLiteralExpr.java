/*
 * Date literal node holding either parsed text or, when built with null text, today's date. bind
 * parses the text once into an encoded int; for today, evaluate re-encodes from the context time
 * whenever that time changes and reuses the cached encoding otherwise.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/*package*/
class DateLiteralExpr extends Expr {
  private long cachedDate;
  private boolean useToday;
  private int encodedDate;
  private String text;
  private Variant value;

  void writeSql(SqlWriter writer, int flags) {
    if (text == null) {
      writer.appendToken(71);
    } else {
      writer.appendToken(47);
      writer.appendQuoted(text);
    }
  }

  String toText() {
    return (text == null) ? "today" : text;
  }

  void evaluate(QueryContext ctx) {
    // A context time of 0 never counts as cached, so it is re-encoded on every call.
    if (useToday && (ctx.getTime() != cachedDate || cachedDate == 0)) {
      cachedDate = ctx.getTime();
      value.setDate(cachedDate);
      encodedDate = value.getAsInt();
    }
    ctx.current.setEncodedDate(encodedDate);
  }

  Expr bind(PlanBuilder builder, int type) {
    builder.currentFrame().setType(13, 0);
    if (encodedDate < 0) {
      value = new Variant();
      if (text != null)
        try {
          value.setFromString(13, text);
        } catch (IllegalArgumentException ex) {
          QueryError.raiseError3060(position, "yyyy-mm-dd");
        }
      encodedDate = value.getAsInt();
    }
    return this;
  }

  DateLiteralExpr(int nodeType, String text) {
    super(nodeType);
    this.text = text;
    if (text == null) {
      useToday = true;
    }
    // -1 makes bind parse the text; the int constructor skips parsing when given a nonnegative
    // value.
    encodedDate = -1;
  }

  /*package*/  DateLiteralExpr(int encoded) {
    super(0);
    encodedDate = encoded;
  }
}
