/*
 * Lowercases the operand's string with the context's locale, and a null stays null. bind requires
 * type code 16 and reports it.
 */
package com.borland.datastore.query;

import com.borland.platform.system.PlatformUtil;

class LowerCaseExpr extends SingleOperandExpr {
  void evaluate(QueryContext ctx) {
    operand.evaluate(ctx);
    if (!ctx.current.isNull())
      ctx.current.setString(PlatformUtil.toLowerCase(ctx.current.getString(), ctx.locale));
  }

  Expr bind(PlanBuilder n, int operand2) {
    ExprCode info = n.currentFrame();
    this.operand = this.operand.bind(n, 16);
    // Any operand type other than 16 raises an error.
    if (!n.matchesOne(16)) QueryError.raiseRoutineDetail(this.position, this.opcode, info);
    info.setTypeCode(16);
    this.kind = info.flags;
    return this;
  }

  LowerCaseExpr(int offset, Expr operand) {
    super(offset, 67, operand);
  }

}
