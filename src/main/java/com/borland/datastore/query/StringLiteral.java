/*
 * A string literal. writeSql prints it in single quotes, and toText and evaluate give the text
 * unchanged. bind sets the caller's current frame to type code 16 and pushes no frame.
 */
package com.borland.datastore.query;

class StringLiteral extends Expr {

  private String text;

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    writer.appendQuoted(text);
  }

  //--------------------------------------------------------------------

  /* override */ String toText () {
    return text;
  }

  //--------------------------------------------------------------------

  void evaluate (QueryContext ctx) {
    ctx.current.setString(text);
  }

  //--------------------------------------------------------------------

  /* override */ Expr bind (PlanBuilder ctx, int hint) {
    ctx.currentFrame().setType(16, 0);
    return this;
  }

  //--------------------------------------------------------------------

  StringLiteral (int position_, String val) {
    super(position_);
    text = val;
  }
}
