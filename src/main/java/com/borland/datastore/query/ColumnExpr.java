/*
 * Assignment of a value expression to a target column. Binding resolves the target from the
 * operand's column reference, supplies a default value when none is given, and casts the value to
 * the column's type; evaluation leaves only the value in the context.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * A <code>ColumnExpr</code> represents an assignment of an expression
 * to a column.
 *
 */
class ColumnExpr extends AbstractColumnExpr {
  ColumnInfo ref;
  Expr value;
  Expr operand;

  ColumnExpr asColumnExpr() { return this; }
  void writeSql(SqlWriter w, int prec) {
    operand.writeSql(w, 0);
    w.appendToken(27);
    value.writeSql(w, 0);
  }

  void evaluate(QueryContext ctx) {
    value.evaluate(ctx);
  }

  void collectColumns(ColumnInfo[] cols) {
    operand.collectColumns(cols);
    value.collectColumns(cols);

    // Only a target resolved earlier is refreshed from the operand after the columns are
    // collected.
    if (ref != null) ref = operand.toColumnRef().column;
  }

  Expr bind(PlanBuilder pb, int prec) {
    operand = operand.bind(pb, -6);

    if (ref == null) {
      ColumnRefExpr xref = operand.toColumnRef();
      ref = xref.column;
      if (xref.isVariantRef()) QueryError.raiseError3017(xref.position);
    }

    // With no value given, a default expression for the column is built and bound to the column's
    // type code.
    if (value == null) {
      value = Expr.defaultExpr(pb.context, ref);
      value = value.bind(pb, ref.type.typeCode);
    } else {
      // The current frame holds the column's type, and the value binds in a pushed frame so the
      // two types can be compared; that frame is popped after the cast.
      ExprCode info = pb.currentFrame();
      ExprCode vinfo = pb.pushFrame();
      value = value.bind(pb, info.typeCode);
      if (!info.accepts(vinfo)) {
        QueryError.raiseRoutineDetailPair(position, 27, info, vinfo);
      }
      value = value.castIfNeeded(pb, vinfo, info);

      pb.popFrames(1);
    }

    return this;
  }

  Column getColumn() { return ref.column; }
  ExprCode getInfo() { return ref.type; }
  String getColumnName(int row) {
    return ref.column.getColumnName();
  }
  Expr getValueExpr() { return value; }

  ColumnExpr(int position, Expr operand, Expr value) {
    super(position);
    this.operand = operand;
    this.value = value;
  }
}
