/*
 * Represents DROP TABLE. bind checks that the target exists as a table or view, that the caller
 * owns its schema and that the caller has access on the object; evaluate then passes the table and
 * cascade flag to the model. Writing it as SQL raises an error.
 */
package com.borland.datastore.query;

class DropTableStatement extends SqlStatement
{
  void writeSql(SqlWriter dest, int depth)
  {
    QueryError.raiseError3041();
  }

  void evaluate(QueryContext context)
  {
    context.markStarted();
    context.model.dropTable(context, table, cascade);
  }

  // -------------------------------------------------------------------------


  private TableRef table;
  private Boolean cascade;

  Expr bind(PlanBuilder pb, int clause)
  {
    pb.model.checkTableOrView(position, pb.context, table, false);
    checkSchemaOwner(pb, table.schema);
    // the right to drop it, as DROP VIEW asks (its creator holds it)
    checkAccessOn(pb, table.schema, table.objectId);
    return this;
  }

  DropTableStatement(int linkage, RowSource ref, Boolean cascade)
  {
    super(linkage);
    this.table = ref.toTableRef();
    this.cascade = cascade;
  }
}
