package com.borland.datastore.query;

/**
 * A parenthesized list of values, (a, b, ...), as a row value. A list of one value stands for
 * that value.
 */
class ColumnListExpr extends Expr {
  Expr[] items;

  ColumnListExpr asColumnListExpr() {
    return this;
  }

  void writeSql(SqlWriter writer, int level) {
    writer.appendToken(13);
    for (int i = 0; i < items.length; ++i) {
      if (i > 0)
        writer.appendToken(11);
      items[i].writeSql(writer, 0);
    }
    writer.appendToken(14);
  }

  void evaluate(QueryContext ctx) {
    // only a single value has a scalar value; a row is compared item by item by its user
    if (items.length != 1)
      QueryError.raiseError3041();
    items[0].evaluate(ctx);
  }

  Expr bind(PlanBuilder pb, int want) {
    bindAll(items, pb, want);
    ExprCode frame = pb.currentFrame();
    kind = frame.flags;
    return items.length == 1 ? items[0] : this;
  }

  void collectColumns(ColumnInfo[] cols) {
    for (int i = 0; i < items.length; ++i)
      items[i].collectColumns(cols);
  }

  void shiftColumnRefs(int delta) {
    shiftAll(items, delta);
  }

  Expr getChild(int i) {
    return i < items.length ? items[i] : null;
  }

  int childCount() {
    return items.length;
  }

  ColumnListExpr(int position, ExprList list) {
    super(position);
    items = ExprList.toArray(list);
  }
}
