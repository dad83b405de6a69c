package com.borland.datastore.query;

/**
 * Drops a method by schema and object name. ifExists goes to checkMethod at resolve time and to
 * the engine at run time.
 */
class DropMethodStatement extends EncodingStream {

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
    ((SessionContext)ctx).engine.dropMethod(ctx.connection, Identifier.toString(target.schemaName), Identifier.toString(target.objectName), ifExists);
  }

  //--------------------------------------------------------------------

  /* override */ Expr resolve (PlanBuilder ctx, int hint) {
    ctx.model.checkMethod(position, ctx.context, target, ifExists);
    bindTarget(ctx, target.schemaName, target.objectKind);
    return this;
  }

  //--------------------------------------------------------------------

  DropMethodStatement (int position_, TableRef2 id, boolean ifExists_) {
    super(position_);
    target = id.toTableRef();
    ifExists = ifExists_;
  }
}
