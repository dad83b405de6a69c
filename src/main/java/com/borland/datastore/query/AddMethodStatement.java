/*
 * Registers a method on a table: evaluate computes the body, reads it as a string and passes it to
 * SqlHelp.addMethod. The call also takes the table's schema and name, the static flag and the
 * signature. bind must run first, since it binds the body and settles the schema.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;

class AddMethodStatement extends SqlStatement {
  Identifier signature;
  boolean isStatic;
  Expr body;
  TableRef target;

  void writeSql(SqlWriter buf, int state) {
    buf.appendToken(83);
    if (isStatic) buf.appendToken(205);
    else buf.appendToken(204);
    target.writeSql(buf, 0);
    buf.appendToken(59);
    body.writeSql(buf, 0);
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    body.evaluate(ctx);
    SqlHelp sh = ctx.sqlHelp;
    String serverImpl = ctx.current.getString();
    sh.addMethod(ctx.connection, Identifier.toString(target.schema), Identifier.toString(target.name), serverImpl, this.isStatic, Identifier.toString(signature));
  }

  /**
   * Inside a schema-creating statement the target may name only the enclosing schema, and any
   * other raises error 3111. An unqualified target takes that schema.
   */
  void checkBinding(PlanBuilder n, Identifier schema) {
    if (target.schema != null && schema.offset != target.schema.offset)
      QueryError.raiseError3111(target.position, (Object) target.schema, (Object) schema);
    target.schema = schema;
  }

  Expr bind(PlanBuilder n, int type) {
    super.bind(n, type);
    body = body.bind(n, -6);
    n.matchesOne(16);
    checkSchemaOwner(n, target.schema);
    return this;
  }

  AddMethodStatement(int offset, RowSource table, Expr text, boolean isStatic, Identifier name) {
    super(offset);
    this.target = table.toTableRef();
    this.body = text;
    this.isStatic = isStatic;
    this.signature = name;
  }

}
