/*
 * Finds a substring. The result is the one-based position of needle in haystack, searched from an
 * optional start position, or 0 when needle is not found. writeSql prints the call with haystack
 * first. bind checks the argument types and sets result type code 4. evaluate computes the
 * position in ctx.current. A null haystack or needle ends evaluation early and becomes the result.
 */
package com.borland.datastore.query;

class PositionExpr extends Expr {

  private Expr startPos, needle, haystack;

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    writer.appendToken(35);
    writer.appendToken(13);
    // Printed as name(haystack, needle[, start]), although the constructor takes needle before
    // haystack.
    haystack.writeSql(writer, 0);
    writer.appendToken(11);
    needle.writeSql(writer, 0);
    if (startPos != null) {
      writer.appendToken(11);
      startPos.writeSql(writer, 0);
    }
    writer.appendToken(14);
  }

  //--------------------------------------------------------------------

  /* override */ void evaluate (QueryContext ctx) {
    haystack.evaluate(ctx);
    // A null value here returns at once, so the null in ctx.current is the result.
    if (ctx.current.isNull())
      return;
    String haystack2 = ctx.current.getString();

    needle.evaluate(ctx);
    if (ctx.current.isNull())
      return;
    String needle2 = ctx.current.getString();

    int pos = 0;
    if (startPos != null) {
      startPos.evaluate(ctx);
      // The one-based start is clamped to between 0 and the text length. A start of 0 or -5
      // searches from index 0. A start of 10 on a four-character string searches from index 4,
      // where only an empty needle is found.
      pos = ctx.current.getAsInt() - 1;

      if (pos < 0)
        pos = 0;
      else if (pos > haystack2.length())
        pos = haystack2.length();
    }

    // indexOf gives -1 when needle is absent, so adding 1 yields 0. For example, "lo" in "hello"
    // is at index 3, giving 4.
    ctx.current.setInt(1 + haystack2.indexOf(needle2, pos));
  }

  //--------------------------------------------------------------------

  /* override */ Expr bind (PlanBuilder ctx, int hint) {
    // haystack binds into the current frame, and needle and start bind into pushed frames. After
    // the type match check the extra frames are popped, their type info is merged into the
    // remaining frame, and its code is set to 4.
    ExprCode type1 = ctx.currentFrame();
    haystack = haystack.bind(ctx, 16);
    ExprCode type2 = ctx.pushFrame();
    needle = needle.bind(ctx, 16);

    ExprCode type3 = null, type = null;
    if (startPos != null) {
      type3 = ctx.pushFrame();
      startPos = startPos.bind(ctx, -2);
      if (!ctx.matchesThree(16, 16, -2))
        QueryError.raiseRoutineDetailTriple(position, 35, type1, type2, type3);

      type = ctx.popFrames(2);
    } else {
      if (!ctx.matchesTwo(16, 16))
        QueryError.raiseRoutineDetailPair(position, 35, type1, type2);

      type = ctx.popFrames(1);
    }

    type.merge(type2);
    if (type3 != null)
      type.merge(type3);

    type.setTypeCode(4);
    kind = type.typeCode;
    return this;
  }

  //--------------------------------------------------------------------

  /* override */ void collectColumns(ColumnInfo[] table) {
    haystack.collectColumns(table);
    needle.collectColumns(table);
    if (startPos != null)
      startPos.collectColumns(table);
  }

//--------------------------------------------------------------------

  /* override */ void shiftColumnRefs (int i) {
    haystack.shiftColumnRefs(i);
    needle.shiftColumnRefs(i);
    if (startPos != null)
      startPos.shiftColumnRefs(i);
  }

//--------------------------------------------------------------------

  /* override */ Expr child (int n) {
    switch (n) {
    case 0:
      return haystack;
    case 1:
      return needle;
    case 2:
      return startPos;
    default:
      return null;
    }
  }

//--------------------------------------------------------------------

  /* override */ int childCount () {
    // Always 3, even without a start position; child(2) then returns null.
    return 3;
  }

//--------------------------------------------------------------------

  PositionExpr (int position_, Expr needle_, Expr haystack_, Expr startPos_) {
    super(position_);
    haystack = haystack_;
    needle = needle_;
    startPos = startPos_;
  }
}
