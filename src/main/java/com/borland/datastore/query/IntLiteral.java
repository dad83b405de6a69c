/*
 * An integer literal. writeSql and toText give its decimal text, and evaluate puts the value into
 * ctx.current. bind sets the caller's current frame to type code 4 and pushes no frame.
 */
package com.borland.datastore.query;

class IntLiteral extends Expr {

  private int value;

  //--------------------------------------------------------------------

  int getValue () {
    return value;
  }

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    writer.appendRaw(String.valueOf(value));
  }

  //--------------------------------------------------------------------

  /* override */ String toText () {
    return String.valueOf(value);
  }

  //--------------------------------------------------------------------

  void evaluate (QueryContext ctx) {
    ctx.current.setInt(value);
  }

  //--------------------------------------------------------------------

  /* override */ Expr bind (PlanBuilder ctx, int hint) {
    // The literal has no children, so binding only types the caller's current frame and returns
    // the same node.
    ctx.currentFrame().setType(4, 0);
    return this;
  }

  //--------------------------------------------------------------------

  IntLiteral (int position_, int value_) {
    super(position_);
    value = value_;
  }
}
