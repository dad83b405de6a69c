/*
 * Tests a boolean operand and leaves a boolean on the context. Operator 53 keeps the operand's
 * value, 54 yields true only for a non-null false, and 82 yields true exactly when the operand is
 * null.
 */
package com.borland.datastore.query;

class BooleanTestExpr extends Expr {
  private int operator;
  private Expr operand;

  void writeSql(SqlWriter buffer, int position) {
    this.emitOpenParen(buffer, position, 8);
    this.operand.writeSql(buffer, 8);
    buffer.appendToken(81);
    buffer.appendToken(this.operator);
    this.emitCloseParen(buffer, position, 8);
  }

  void evaluate(QueryContext n) {
    this.operand.evaluate(n);
    // Any other operator value leaves the operand's value in place.
    switch (this.operator) {
      case 53:
        n.current.setBoolean(n.current.getBoolean());
        break;
      case 54:
        n.current.setBoolean(!n.current.isNull() && !n.current.getBoolean());
        break;
      case 82:
        n.current.setBoolean(n.current.isNull());
    }
  }

  /**
   * The operand must bind to type code 11, or an error naming the operator is raised; the node
   * then takes the frame's flags.
   */
  Expr bind(PlanBuilder n, int operand) {
    this.operand = this.operand.bind(n, -6);
    ExprCode node = n.currentFrame();
    if (!n.matchesOne(11)) {
      QueryError.raiseQualifiedRoutineDetail(this.position, 81, this.operator, node);
    }
    this.kind = node.flags;
    return this;
  }

  void collectColumns(ColumnInfo[] columns) {
    this.operand.collectColumns(columns);
  }

  void shiftColumnRefs(int shift) {
    this.operand.shiftColumnRefs(shift);
  }

  Expr getChild(int index) {
    return index == 0 ? this.operand : null;
  }

  int childCount() {
    return 1;
  }

  BooleanTestExpr(int offset, Expr operand, int operator) {
    super(offset);
    this.operand = operand;
    this.operator = operator;
  }

}
