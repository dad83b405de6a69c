/*
 * Drops the index called name from the target table. bind runs the model's table-or-view check on
 * the target and checks that the caller owns its schema. evaluate marks the statement started and
 * hands the drop to the model. The statement cannot be written back as SQL; writeSql raises an
 * internal error.
 */
package com.borland.datastore.query;

class DropStatement extends SqlStatement {

  private Identifier name;
  private TableRef target;

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    QueryError.raiseError3041();
  }

  //--------------------------------------------------------------------

  /* override */ void evaluate (QueryContext ctx) {
    ctx.markStarted();
    ctx.model.dropIndex(position, ctx, name, target);
  }

  //--------------------------------------------------------------------

  Expr bind (PlanBuilder ctx, int mode) {
    ctx.model.checkTableOrView(position, ctx.context, target, false);
    checkSchemaOwner(ctx, target.schema);
    return this;
  }

  //--------------------------------------------------------------------

  DropStatement (int position_, RowSource id, Identifier name_) {
    super(position_);
    target = id.toTableRef();
    name = name_;
  }
}
