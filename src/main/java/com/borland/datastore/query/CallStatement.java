package com.borland.datastore.query;

/**
 * LOCK TABLE t1, t2, ...: takes a write lock on each table for the rest of the transaction.
 */
class CallStatement extends SqlStatement {
  TableRef[] tables;

  void writeSql(SqlWriter writer, int context) {
    writer.appendToken(145);
    for (int i = 0; i < tables.length; i++) {
      if (i > 0)
        writer.appendToken(11);
      tables[i].writeSql(writer, 0);
    }
  }

  Expr bind(PlanBuilder pb, int clause) {
    for (int i = 0; i < tables.length; i++) {
      pb.model.checkTableOrView(position, pb.context, tables[i], false);
      checkAccess(pb, tables[i].objectId, tables[i].schema, 8);
    }
    return this;
  }

  /**
   * The tables are opened in the calling state, so the locks are its table locks.
   */
  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    for (int i = 0; i < tables.length; i++) {
      TableObj table = ctx.model.openTableObj(ctx.builder, position, tables[i]).asTableObj();
      ((SessionContext) ctx).sqlHelp.lock(table.getDataSet(), 4);
    }
  }

  boolean isDeferrable() {
    return false;
  }

  CallStatement(int position, ExprList list) {
    super(position);
    tables = new TableRef[list.count];
    for (int i = 0; i < tables.length; i++)
      tables[i] = ((RowSource) list.items[i]).toTableRef();
  }
}
