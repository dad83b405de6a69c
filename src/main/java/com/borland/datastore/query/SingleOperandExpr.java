/*
 * Holds one operand and an opcode token for expressions with a single operand, and writes them as
 * SQL either as a prefix operator or in call form.
 */
package com.borland.datastore.query;

abstract class SingleOperandExpr extends Expr {
  Expr operand;
  int opcode;
  /**
   * Writes the opcode before the operand. Parentheses are added according to level and prec.
   */
  void emitWith(SqlWriter out, int level, int prec) {
    emitOpenParen(out, level, prec);
    out.appendToken(opcode);
    operand.writeSql(out, prec);
    emitCloseParen(out, level, prec);
  }
  /**
   * Call form: the opcode, then the operand written at precedence 0 between tokens 13 and 14.
   */
  void writeSql(SqlWriter out, int prec) {
    out.appendToken(opcode);
    out.appendToken(13);
    operand.writeSql(out, 0);
    out.appendToken(14);
  }
  void collectColumns(ColumnInfo[] refs) {
    operand.collectColumns(refs);
  }
  void shiftColumnRefs(int level) {
    operand.shiftColumnRefs(level);
  }
  Expr getChild(int index) {
    return index == 0 ? operand : null;
  }
  int childCount() {
    return 1;
  }
  SingleOperandExpr(int position, int opcode, Expr operand) {
    super(position);
    this.opcode = opcode;
    this.operand = operand;
  }
}
