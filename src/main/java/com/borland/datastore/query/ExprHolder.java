/*
 * Wraps one inserted value and converts the operand's result to a target type after it is
 * evaluated. The target comes from bind, when the wanted type differs from the operand's resolved
 * type, or from applyColumn, which takes the column's type and scale and overrides any earlier
 * choice.
 */
package com.borland.datastore.query;

/**
 * A value given for an inserted column (or the column's default): the operand's value converted
 * to the target column's type.
 */
class ExprHolder extends Expr {
  Expr operand;
  // the target type, -1 while no conversion is needed
  private int targetType = -1;
  private int targetScale;

  ExprHolder asExprHolder() {
    return this;
  }

  void writeSql(SqlWriter writer, int level) {
    operand.writeSql(writer, level);
  }

  void evaluate(QueryContext ctx) {
    operand.evaluate(ctx);
    // A null result and a targetType of -1 both skip conversion.
    if (targetType >= 0 && !ctx.current.isNull())
      ValueComparer.convertChecked(ctx.current, targetType, targetScale, position);
  }

  void applyColumn(ColumnInfo column, boolean pushDown) {
    targetType = column.type.typeCode;
    targetScale = column.type.scale;
    operand.applyColumn(column, pushDown);
  }

  Expr bind(PlanBuilder pb, int want) {
    ExprCode frame = pb.currentFrame();
    operand = operand.bind(pb, want);
    // A negative want, such as -6, records no target, and neither does an untyped or null operand.
    if (want >= 0 && !frame.isUntyped() && !frame.isNullType() && frame.typeCode != want) {
      if (!ExprCode.isCompatible(frame.typeCode, want))
        QueryError.raiseError3015(position, frame.typeCode, want);
      targetType = want;
      // The frame is retyped so the caller sees the converted type; setTypeCode zeroes the scale
      // unless the type is decimal.
      frame.setTypeCode(want);
    }
    kind = frame.flags;
    return this;
  }

  void collectColumns(ColumnInfo[] cols) {
    operand.collectColumns(cols);
  }

  void shiftColumnRefs(int delta) {
    operand.shiftColumnRefs(delta);
  }

  Expr getChild(int i) {
    return i == 0 ? operand : null;
  }

  int childCount() {
    return 1;
  }

  ExprHolder(int position, Expr operand) {
    super(position);
    this.operand = operand;
  }
}
