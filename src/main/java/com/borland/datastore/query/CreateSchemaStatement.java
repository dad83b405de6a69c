/*
 * Creates a schema and runs the statements nested in it. bind settles the schema name and hands it
 * to every nested statement through checkBinding. evaluate creates the schema, makes it the
 * builder's default, then binds, privilege-checks and evaluates each nested statement in turn
 * under a savepoint. If any step fails, the work is rolled back and the schema dropped.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;

class CreateSchemaStatement extends SqlStatement {
  boolean created;
  SqlStatement[] statements;
  Identifier owner;
  Identifier schemaName;

  void writeSql(SqlWriter buffer, int local) {
    buffer.appendToken(83);
    buffer.appendToken(175);
    if (schemaName != null) {
      buffer.appendToken(178);
      buffer.appendKeyword(schemaName);
    }
    for (int k = 0; k < statements.length; k++)
      statements[k].writeSql(buffer, 0);
  }

  void evaluate(QueryContext ctx) {
    boolean connected = false;
    ctx.markStarted();
    SqlHelp sh = ctx.sqlHelp;
    sh.createSchema(Identifier.toString(this.schemaName), Identifier.toString(this.owner));
    // Set before the nested statements bind, so their unqualified names fall in the new schema.
    ctx.builder.defaultSchema = this.schemaName;
    int offset = this.position;
    try {
      ctx.setSavepoint(ctx.engine);
      for (int k = 0; k < statements.length; k++) {
        offset = statements[k].position;
        ctx.callingState.releaseState();
        ctx.model.clearCache();
        statements[k].bind(ctx.builder, -6);
        statements[k].privileges = ctx.builder.drainEntries();
        statements[k].checkPrivileges(ctx);
        statements[k].evaluate(ctx);
        // The finally block rolls back to the savepoint only once at least one statement has run.
        this.created = true;
      }
      connected = true;
    }
    catch (Exception e) {
      // Reports the offset of the failing nested statement, or this statement's own if the failure
      // came before the loop.
      QueryError.wrapThrowable(offset, e);
    }
    finally {
      if (!connected) {
        if (this.created) ctx.rollbackTo(ctx.engine);
        sh.dropSchema(this.schemaName.toString(), Boolean.TRUE);
      }
    }

  }

  Expr bind(PlanBuilder n, int depth) {
    DataStoreModel dsm = n.model;
    // The name is the explicit one, else the owner, else the connection's own schema.
    Identifier schema = this.schemaName == null ? this.owner : this.schemaName;
    if (schema == null) schema = dsm.schema;
    // An owner other than the connecting user's schema is allowed only with rights flag 2 set;
    // otherwise error 3110 is raised.
    if (this.owner == null || this.owner.offset == dsm.schema.offset || (dsm.con.getRights() & 2) != 0) ;
    else {
      QueryError.raiseError3110(this.position, this.owner, dsm.schema);
    }

    for (int k = 0; k < this.statements.length; k++)
      this.statements[k].checkBinding(n, schema);

    this.schemaName = schema;
    if (schema.offset == Identifier.DEFAULT_SCHEMA.offset) denyAccess(n);
    else {
      if (!n.model.isSameSchema(schema)) {
        n.addEntry(-2L, null, 256);
      }
    }
    return this;
  }

  SqlStatement[] normalizeStatements(ExprList exprlist) {
    // Foreign-key checks are split out of each table definition into a separate
    // CreateTableStatement. It is appended after every original statement, so it runs once all of
    // those have run.
    for (int k = 0, e = exprlist.count; k < e; k++) {
      CreateIndexStatement def = exprlist.items[k].asTableDefinition();
      if (def != null && def.checks != null) {
        if (def.checks.size() > 0) {
          DataStoreModel.clearForeignKeyChecks(def.checks);
          CreateTableStatement cts = new CreateTableStatement(0, def.tableRef, null, null, null, null, null, null, def.checks, null, null);
          def.checks = null;
          exprlist.add(cts);
        }
      }
    }
    return ExprList.toStatementArray(exprlist);
  }

  CreateSchemaStatement(int offset, Identifier name, Identifier owner, ExprList statements) {
    super(offset);
    schemaName = name;
    this.owner = owner;
    this.statements = normalizeStatements(statements);
  }

}
