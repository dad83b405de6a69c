/*
 * Executes a statement that creates either a user or a role. Binding checks that any password
 * expression accepts type 16, then applies access handling. Users go through denyAccess, while
 * roles record a pending access entry. Evaluation produces the password, or null, and hands the
 * name, password and role flag to the session's helper.
 */
package com.borland.datastore.query;

class CreateUserOrRoleNode extends SqlStatement {

  Identifier userName;
  Expr passwordExpr;
  boolean isRole;
  Expr[] children;

  void writeSql(SqlWriter writer, int varType) {
    QueryError.raiseError3041();
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    if(passwordExpr != null) {
      passwordExpr.evaluate(ctx);
    } else {
      // With no password expression the current value is set to null, so the check below yields a
      // null password.
      ctx.current.setAssignedNull();
    }
    String password;
    if(ctx.current.isNull()) {
      password = null;
    } else {
      password = ctx.current.getString();
    }
    ((SessionContext)ctx).sqlHelp.createUserOrRole(userName.toString(), password, isRole);
  }

  Expr bind(PlanBuilder builder, int flags) {
    if(passwordExpr != null) {
      passwordExpr.bind(builder, 16);
      if(!builder.matchesOne(16)) {
        QueryError.raiseQualifiedRoutineTypes(
            position, 83, 165, builder.currentFrame().typeCode, 16);
      }
    }
    // For a role, a pending entry with id -2 and access 128 is queued. It is later collected by
    // PlanBuilder.drainEntries, unless the builder is locked.
    if(!isRole) {
      denyAccess(builder);
    } else {
      builder.addEntry(-2L, null, 128);
    }
    return this;
  }

  Expr[] getSubExprs() {
    return children;
  }

  CreateUserOrRoleNode(int pos, Identifier name, Expr password, boolean isRole, ExprList keys) {
    super(pos);
    userName = name;
    passwordExpr = password;
    this.isRole = isRole;
  }
}
