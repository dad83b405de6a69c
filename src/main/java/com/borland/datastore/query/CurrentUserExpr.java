/*
 * Yields the connection's role name when useRole is set, else its user name, as the current string
 * value; the SQL written is the same single token either way.
 */
package com.borland.datastore.query;

/*package*/
class CurrentUserExpr extends Expr {
  boolean useRole;

  void writeSql(SqlWriter writer, int flags) {
    writer.appendToken(165);
  }

  void evaluate(QueryContext ctx) {
    ctx.current.setString(useRole
        ? ctx.connection.getRoleName()
        : ctx.connection.getUserName());
  }

  Expr bind(PlanBuilder builder, int type) {
    ExprCode frame = builder.currentFrame();
    frame.setTypeCode(16);
    frame.size = 0;
    return this;
  }

  CurrentUserExpr(int nodeType, boolean useRole) {
    super(nodeType);
    slot = 0;
    this.useRole = useRole;
  }
}
