package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

/**
 * A set operation over two queries with the same column count. Without ALL the rows of the result
 * are made distinct.
 */
class CombinedSchema extends TableRef2 {
  int kind;
  boolean all;
  TableRef2 left, right;

  void writeSql(SqlWriter writer, int context) {
    left.writeSql(writer, context);
    writer.appendToken(kind);
    if (all)
      writer.appendToken(79);
    right.writeSql(writer, context);
  }

  /**
   * The output takes the left query's columns.
   */
  Expr bind(PlanBuilder pb, int clause) {
    left = left.bindSource(pb, false, false, clause);
    right = right.bindSource(pb, false, false, clause);
    if (left.getAccessor().columns.length != right.getAccessor().columns.length)
      QueryError.raiseError3041();
    accessor = new DataSetAccessor(null, this, 0, left.getAccessor().columns);
    return this;
  }

  Cursor open(QueryContext ctx, boolean allowReuse) {
    Cursor union = UnionAllCursor.makeSimpleUnionAllCursor(ctx,
        new Cursor[] {left.open(ctx, allowReuse), right.open(ctx, allowReuse)});
    if (all)
      return union;
    Column[] cols = union.getColumns();
    int[] order = new int[cols.length];
    for (int i = 0; i < order.length; i++)
      order[i] = i;
    return SortedCursor.wrapUnsorted(ctx, union, cols, cols, order, true, true);
  }

  void addTables(State state) {
    left.addTables(state);
    right.addTables(state);
  }

  void resetState() {
    super.resetState();
    left.resetState();
    right.resetState();
  }

  CombinedSchema(int position, int kind, boolean all, TableRef2 left, TableRef2 right) {
    super(position);
    this.kind = kind;
    this.all = all;
    this.left = left;
    this.right = right;
  }
}
