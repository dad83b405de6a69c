/*
 * On first evaluation, decides from the sort cursor access whether the wrapped check is needed and
 * caches that in state. State 0 always yields true; state 1 yields true when the stored length is
 * below the inline maximum, and otherwise evaluates the wrapped expression.
 */
package com.borland.datastore.query;

import com.borland.datastore.SortCursorAccess;

/*package*/
class SortCheckExpr extends Expr {
  Expr expr;
  SortCursorAccess cursorAccess;
  int index;
  int state;

  void writeSql(SqlWriter writer, int flags) {
    expr.writeSql(writer, flags);
  }

  void evaluate(QueryContext ctx) {
    switch (state) {
    case -1:
      if (cursorAccess == null || cursorAccess.wasChopped(index)) {
        state = 1;
      } else {
        state = 0;
      }
      // Runs once more with the state just chosen, now 0 or 1.
      evaluate(ctx);
      break;
    case 0:
      md1IsTrue(ctx);
      break;
    case 1:
      if (cursorAccess != null && cursorAccess.getLength(index) < cursorAccess.getMaxInline(index)) {
        ctx.current.setBoolean(true);
      } else {
        expr.evaluate(ctx);
      }
      break;
    }
  }

  private static void md1IsTrue(QueryContext ctx) {
    ctx.current.setBoolean(true);
  }

  Expr bind(PlanBuilder builder, int type) {
    return this;
  }

  SortCheckExpr(Expr expr, SortCursorAccess cursorAccess, int index) {
    super(expr.position);
    this.expr = expr;
    this.cursorAccess = cursorAccess;
    this.index = index;
    this.state = -1;
  }
}
