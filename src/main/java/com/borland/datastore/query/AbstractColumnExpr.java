/*
 * Base for expressions that stand for one result column: subclasses supply the column, its type
 * info, its name and its value expression. Column collection and level propagation are passed on
 * to that value expression.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * An <code>AbstractColumnExpr</code> is an expression that supplies
 * a result column.
 *
 */
abstract class AbstractColumnExpr extends Expr {
  AbstractColumnExpr asAbstractColumnExpr() { return this; }
  void collectColumns(ColumnInfo[] cols) { getValueExpr().collectColumns(cols); }
  void propagateLevel(int level) {
    Expr expr = getValueExpr();
    if (expr != null) expr.propagateLevel(level);
  }

  abstract Column getColumn();
  abstract ExprCode getInfo();
  abstract String getColumnName(int rno);
  abstract Expr getValueExpr();

  AbstractColumnExpr(int position) { super(position); }
}
