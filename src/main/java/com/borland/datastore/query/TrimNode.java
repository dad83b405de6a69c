/*
 * Implements TRIM on a string, removing a single trim character, a space by default, from the
 * leading end, the trailing end or both. A null trim character or a null source yields null.
 * Binding checks that the source, and the trim character if there is one, accept type 16 in their
 * own frames. The trim character's frame is merged into the source's, and the result is typed as
 * 16.
 */
package com.borland.datastore.query;

class TrimNode extends Expr {

  private Expr source;
  private Expr trimChar;
  private boolean leading;
  private boolean trailing;

  void writeSql(SqlWriter writer, int expectedType) {
    writer.appendToken(63);
    writer.appendToken(13);
    if(leading == trailing) {
      // neither or both ends: no qualifier is written
    } else if(leading) {
      writer.appendToken(64);
    } else if(trailing) {
      writer.appendToken(65);
    }
    if(trimChar != null) {
      trimChar.writeSql(writer, 0);
    }
    // The separator token is omitted only when both ends are trimmed and no trim character is
    // given, as in TRIM(x).
    if(!leading || !trailing || trimChar != null) {
      writer.appendToken(56);
    }
    source.writeSql(writer, 0);
    writer.appendToken(14);
  }

  void evaluate(QueryContext ctx) {
    char trim = ' ';
    if(trimChar != null) {
      trimChar.evaluate(ctx);
      if(ctx.current.isNull()) {
        return;
      }
      String value = ctx.current.getString();
      // The trim value must be exactly one character long; otherwise error 3054 is raised.
      if(value.length() != 1) {
        QueryError.raiseError3054(position);
      }
      trim = value.charAt(0);
    }
    source.evaluate(ctx);
    if(ctx.current.isNull()) {
      return;
    }
    String value = ctx.current.getString();
    int begin = 0;
    int end = value.length();
    // end becomes an exclusive bound. For "  ab  " with both ends set, end moves from 5 back to 3
    // and then to 4, begin moves from 0 to 2, and the result is "ab". An all-space value gives end
    // 0 and therefore an empty string.
    if(trailing) {
      end--;
      while(end >= begin && value.charAt(end) == trim) {
        end--;
      }
      end++;
    }
    if(leading) {
      while(begin < end && value.charAt(begin) == trim) {
        begin++;
      }
    }
    ctx.current.setString(value.substring(begin, end));
  }

  Expr bind(PlanBuilder builder, int t) {
    ExprCode f1, f2;
    f1 = builder.currentFrame();
    source.bind(builder, 16);
    if(trimChar == null) {
      if(!builder.matchesOne(16)) {
        QueryError.raiseRoutineDetail(position, 63, f1);
      }
    } else {
      // The trim character binds in its own frame above the source's, so matchesTwo checks both
      // frames. The frame is then popped and merged into f1.
      f2 = builder.pushFrame();
      trimChar.bind(builder, 16);
      if(!builder.matchesTwo(16, 16)) {
        QueryError.raiseRoutineDetailPair(position, 63, f1, f2);
      }
      builder.popFrames(1);
      f1.merge(f2);
    }
    f1.setTypeCode(16);
    dataType = f1.typeCode;
    kind = f1.flags;

    return this;
  }

  void shiftColumnRefs(int i) {
    source.shiftColumnRefs(i);
    if(trimChar != null) {
      trimChar.shiftColumnRefs(i);
    }
  }

  void collectColumns(ColumnInfo[] vars) {
    source.collectColumns(vars);
    if(trimChar != null) {
      trimChar.collectColumns(vars);
    }
  }

  Expr childAt(int index) {
    switch(index) {
      case 0:
        return source;
      case 1:
        return trimChar;
      default:
        return null;
    }
  }

  /**
   * Reports two children even without a trim character, in which case childAt(1) returns null.
   */
  int childCount() {
    return 2;
  }

  TrimNode(int pos, Expr left, Expr right, boolean leading, boolean trailing) {
    super(pos);
    source = left;
    trimChar = right;
    this.leading = leading;
    this.trailing = trailing;
  }
}
