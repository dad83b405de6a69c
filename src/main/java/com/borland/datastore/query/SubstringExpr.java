/*
 * Takes part of a string. The result starts at a one-based position and runs for an optional
 * length, or to the end of the text when no length is given. bind checks the argument types, each
 * in its own frame, and sets result type code 16. evaluate computes the substring in ctx.current.
 * A null text, start or length ends evaluation early and becomes the result.
 */
package com.borland.datastore.query;

class SubstringExpr extends Expr {

  private Expr text, start, length;

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    writer.appendToken(60);
    writer.appendToken(13);
    text.writeSql(writer, 0);
    writer.appendToken(11);
    start.writeSql(writer, 0);
    if (length != null) {
      writer.appendToken(11);
      length.writeSql(writer, 0);
    }
    writer.appendToken(14);
  }

  //--------------------------------------------------------------------

  void evaluate (QueryContext ctx) {
    text.evaluate(ctx);
    if (ctx.current.isNull())
      return;
    String text2 = ctx.current.getString();

    start.evaluate(ctx);
    if (ctx.current.isNull())
      return;
    // The one-based start is clamped to between 0 and the text length. A start of 0 or less begins
    // at the first character, and a start past the end gives an empty string.
    int pos = ctx.current.getAsInt() - 1;

    if (pos < 0)
      pos = 0;
    else if (pos > text2.length())
      pos = text2.length();

    String result;
    if (length == null)
      result = text2.substring(pos);

    else {
      length.evaluate(ctx);
      if (ctx.current.isNull())
        return;
      int len = ctx.current.getAsInt();
      // A negative length raises an error rather than giving an empty string.
      if (len < 0)
        QueryError.raiseError3071(position);

      // A length that runs past the end is cut short. For example, with "hello", start 4 and
      // length 10: pos is 3, len becomes 2, and the result is "lo".
      if (pos + len > text2.length())
        len = text2.length() - pos;

      result = text2.substring(pos, pos + len);
    }

    ctx.current.setString(result);
  }


  //--------------------------------------------------------------------

  /* override */ Expr bind (PlanBuilder ctx, int hint) {
    // text binds into the current frame, and start and length bind into pushed frames. With a
    // length, one extra frame is popped inside the branch, so the final pop leaves the caller's
    // frame in both cases.
    ExprCode type1 = ctx.currentFrame();
    text = text.bind(ctx, 16);
    ExprCode type2 = ctx.pushFrame();
    start = start.bind(ctx, -2);

    ExprCode type3 = null;
    if (length == null) {
      if (!ctx.matchesTwo(16, -2))
        QueryError.raiseRoutineDetailPair(position, 60, type1, type2);

    } else {
      type3 = ctx.pushFrame();
      length = length.bind(ctx, -2);
      if (!ctx.matchesThree(16, -2, -2))
        QueryError.raiseRoutineDetailTriple(position, 60, type1, type2, type3);

      ctx.popFrames(1);
    }

    ExprCode type = ctx.popFrames(1);
    type.merge(type2);
    if (type3 != null)
      type.merge(type3);

    type.setTypeCode(16);
    kind = type.typeCode;
    return this;
  }

  //--------------------------------------------------------------------

  /* override */ void collectColumns(ColumnInfo[] table) {
    text.collectColumns(table);
    start.collectColumns(table);
    if (length != null)
      length.collectColumns(table);
  }

//--------------------------------------------------------------------

  /* override */ void shiftColumnRefs (int i) {
    text.shiftColumnRefs(i);
    start.shiftColumnRefs(i);
    if (length != null)
      length.shiftColumnRefs(i);
  }

//--------------------------------------------------------------------

  /* override */ Expr child (int n) {
    switch (n) {
    case 0:
      return text;
    case 1:
      return start;
    case 2:
      return length;
    default:
      return null;
    }
  }

//--------------------------------------------------------------------

  /* override */ int childCount () {
    // Always 3; child(2) is null when no length was given.
    return 3;
  }

//--------------------------------------------------------------------

  SubstringExpr (int position_, Expr text_, Expr start_, Expr length_) {
    super(position_);
    text = text_;
    start = start_;
    length = length_;
  }
}
