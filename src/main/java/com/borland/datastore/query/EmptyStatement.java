package com.borland.datastore.query;

/**
 * COMMIT [WORK], or with no position the empty statement between two separators, which does
 * nothing.
 */
class EmptyStatement extends SqlStatement {
  private final boolean commit;

  void writeSql(SqlWriter writer, int context) {
    if (commit)
      writer.appendToken(157);
  }

  void evaluate(QueryContext ctx) {
    if (commit)
      ctx.commitIfNotAuto();
  }

  Expr bind(PlanBuilder pb, int clause) {
    return this;
  }

  boolean isDeferrable() {
    return false;
  }

  EmptyStatement(int position) {
    super(position);
    commit = true;
  }

  EmptyStatement() {
    super(0);
    commit = false;
  }
}
