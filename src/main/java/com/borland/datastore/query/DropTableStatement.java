package com.borland.datastore.query;

class DropTableStatement extends Statement2
{
  void writeSql(SqlWriter dest, int depth)
  {
    // Has no SQL text form and always raises.
    QueryError.raiseNoCursor();
  }

  void evaluate(QueryContext context)
  {
    context.markStarted();
    context.model.dropTable(context, table, cascade);
  }

  // -------------------------------------------------------------------------


  private TableRef table;
  private Boolean cascade;

  Expr prepareFor(PlanBuilder pb, int clause)
  {
    // Drop permission and schema/catalog access are checked at prepare time, before evaluate runs.
    pb.model.checkDrop(origin, pb.context, table, false);
    checkTableAccess(pb, table.schema, table.catalog);
    return this;
  }

  DropTableStatement(int linkage, TableRef2 ref, Boolean cascade)
  {
    super(linkage);
    this.table = ref.toTableRef();
    this.cascade = cascade;
  }
}
