package com.borland.datastore.query;

/**
 * DROP USER or DROP ROLE, with an optional CASCADE (true) or RESTRICT (false).
 */
class RoleStatement extends SqlStatement {
  Identifier name;
  boolean isRole;
  Boolean cascade;

  void writeSql(SqlWriter writer, int context) {
    writer.appendToken(88);
    writer.appendToken(isRole ? 193 : 165);
    writer.appendKeyword(name);
    if (cascade != null)
      writer.appendToken(cascade.booleanValue() ? 133 : 132);
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    ((SessionContext) ctx).sqlHelp.dropUserOrRole(name.toString(), isRole, cascade);
  }

  /**
   * Dropping a user or a role needs the administrator.
   */
  Expr bind(PlanBuilder pb, int clause) {
    denyAccess(pb);
    return this;
  }

  RoleStatement(int position, Identifier name, boolean isRole, Boolean cascade) {
    super(position);
    this.name = name;
    this.isRole = isRole;
    this.cascade = cascade;
  }
}
