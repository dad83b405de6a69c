package com.borland.datastore.query;

/**
 * ROLLBACK [WORK]: undoes the open transaction; in autocommit mode there is none.
 */
class NullStatement extends SqlStatement {

  void writeSql(SqlWriter writer, int context) {
    writer.appendToken(158);
  }

  void evaluate(QueryContext ctx) {
    ctx.undoTo(null);
  }

  Expr bind(PlanBuilder pb, int clause) {
    return this;
  }

  boolean isDeferrable() {
    return false;
  }

  NullStatement(int position) {
    super(position);
  }
}
