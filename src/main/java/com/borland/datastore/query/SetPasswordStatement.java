/*
 * Sets a user's password: evaluate reads the optional password expression as a string and passes
 * it to SqlHelp.setUserPassword. When there is no expression, it passes null.
 */
package com.borland.datastore.query;

class SetPasswordStatement extends SqlStatement {
  Expr[] args;
  Expr passwordExpr;
  Identifier userName;

  void writeSql(SqlWriter buffer, int state) {
    QueryError.raiseError3041();
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    String password = null;
    if (this.passwordExpr != null) {
      this.passwordExpr.evaluate(ctx);
      password = ctx.peek(0).getString();
    }
    ctx.sqlHelp.setUserPassword(this.userName.toString(), password);
  }

  Expr bind(PlanBuilder n, int type) {
    // A given password must bind to type code 16, or a type error is raised; checkAccess then runs
    // for the user name.
    if (passwordExpr != null) {
      this.passwordExpr.bind(n, 16);
      if (!n.matchesOne(16))
        QueryError.raiseQualifiedRoutineTypes(this.position, 128, 165, n.currentFrame().typeCode, 16);
    }
    checkAccess(n, -1L, this.userName, Integer.MAX_VALUE);
    return this;
  }

  Expr[] getSubExprs() {
    return this.args;
  }

  SetPasswordStatement(int offset, Identifier username, Expr password, ExprList exprList) {
    super(offset);
    this.userName = username;
    this.passwordExpr = password;
  }

}
