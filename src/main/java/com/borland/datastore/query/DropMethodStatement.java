package com.borland.datastore.query;

/**
 * Drops a method by schema and object name. ifExists is set by DROP METHOD, which drops a class;
 * it goes to checkMethod at resolve time and to the engine at run time.
 */
class DropMethodStatement extends SqlStatement {

  boolean ifExists;
  TableRef target;

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    writer.appendToken(88);
    writer.appendToken(204);
    target.writeSql(writer, 0);
  }

  //--------------------------------------------------------------------

  /* override */ void evaluate (QueryContext ctx) {
    // markStarted is called before the engine drops anything.
    ctx.markStarted();
    ((SessionContext)ctx).sqlHelp.dropMethod(ctx.connection, Identifier.toString(target.schema), Identifier.toString(target.name), ifExists);
  }

  //--------------------------------------------------------------------

  /* override */ Expr bind (PlanBuilder ctx, int hint) {
    ctx.model.checkMethod(position, ctx.context, target, ifExists);
    checkSchemaOwner(ctx, target.schema);
    return this;
  }

  //--------------------------------------------------------------------

  DropMethodStatement (int position_, RowSource id, boolean ifExists_) {
    super(position_);
    target = id.toTableRef();
    ifExists = ifExists_;
  }
}
