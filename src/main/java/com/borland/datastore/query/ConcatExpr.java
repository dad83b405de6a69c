/*
 * Concatenates two operands as text. evaluate reads the left result from the context's current
 * slot and evaluates the right operand in a pushed slot. It then writes the joined string, or
 * null, into the Variant that pop(1) returns. bind types both sides as strings and adds their
 * sizes.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * String concatenation, written as || (token 34). Non-string operands are taken as their text; a
 * null operand gives null.
 */
class ConcatExpr extends BinaryExpr {

  void writeSql(SqlWriter writer, int level) {
    writeSqlLevel(writer, level, 11);
  }

  void evaluate(QueryContext ctx) {
    Variant l = ctx.current;
    left.evaluate(ctx);
    // A null left operand leaves its null in the current slot as the result, and the right operand
    // is never evaluated.
    if (l.isNull())
      return;
    String text = l.toString();
    Variant r = ctx.push();
    right.evaluate(ctx);
    if (r.isNull()) {
      ctx.pop(1).setAssignedNull();
      return;
    }
    String tail = r.toString();
    ctx.pop(1).setString(text.concat(tail));
  }

  Expr bind(PlanBuilder pb, int want) {
    ExprCode lcode = pb.currentFrame();
    left = left.bind(pb, Variant.STRING);
    ExprCode rcode = pb.pushFrame();
    right = right.bind(pb, Variant.STRING);
    if (!pb.matchesTwo(Variant.STRING, Variant.STRING))
      QueryError.raiseRoutineDetailPair(position, opCode, lcode, rcode);
    // Sizes add only when both are known: 10 and 5 give 15, while 0 on either side gives 0.
    int size = lcode.size > 0 && rcode.size > 0 ? lcode.size + rcode.size : 0;
    ExprCode info = pb.popFrames(1);
    info.merge(rcode);
    info.setTypeCode(Variant.STRING);
    info.size = size;
    kind = info.flags;
    return this;
  }

  ConcatExpr(int position, Expr left, Expr right) {
    super(position, 34, left, right);
  }
}
