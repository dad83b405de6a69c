/*
 * Upper-cases the operand's string with the context locale, leaving a null unchanged; bind asks
 * the operand for type code 16 and reports a routine error when it does not match.
 */
package com.borland.datastore.query;

import com.borland.platform.system.PlatformUtil;

/*package*/
class UpperCaseExpr extends SingleOperandExpr {
  void evaluate(QueryContext ctx) {
    operand.evaluate(ctx);
    if (!ctx.current.isNull()) {
      ctx.current.setString(PlatformUtil.toUpperCase(ctx.current.getString(), ctx.locale));
    }
  }

  Expr bind(PlanBuilder builder, int type) {
    ExprCode frame = builder.currentFrame();
    operand = operand.bind(builder, 16);
    if (!builder.matchesOne(16)) {
      QueryError.raiseRoutineDetail(position, opcode, frame);
    }
    frame.setTypeCode(16);
    this.kind = frame.flags;
    super.slot = frame.size;
    return this;
  }

  UpperCaseExpr(int nodeType, Expr operand) {
    super(nodeType, 69, operand);
  }
}
