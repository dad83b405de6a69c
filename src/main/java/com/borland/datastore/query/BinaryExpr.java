/*
 * Shared base for operators with a left and a right operand. It keeps the operator code, writes
 * the pair as infix or prefix SQL, walks both children, and lets subclasses fold an operand that
 * is a neutral or absorbing element.
 */
package com.borland.datastore.query;

/**
 * A <code>BinaryExpr</code> implements the common properties and
 * functions for a binary operator, that is, an operator with two operands.
 *
 */
abstract class BinaryExpr extends Expr {
  Expr right;
  Expr left;
  int opCode;

  BinaryExpr asBinary() {
    return this;
  }

  /**
   * With exactly one operand at level zero, a neutral element there leaves the other operand, and
   * an absorbing one stands for the whole expression. The base checks return false, so nothing is
   * dropped unless a subclass overrides them.
   */
  Expr simplifyWith(PlanBuilder pb, int prl, int prr) {
    if (prl != 0 && prr != 0) return this;
    // both operands at zero: fold the whole expression
    if (prl == 0 && prr == 0) return bindOrSelf(pb);

    if (prl == 0) {
      if (isNeutralElement(left)) return right;
      else if (isAbsorbingElement(left)) return left;
    } else if (prr == 0) {
      if (isNeutralElement(right)) return left;
      else if (isAbsorbingElement(right)) return right;
    }

    return this;
  }

  boolean isAbsorbingElement(Expr e) { return false; }
  boolean isNeutralElement(Expr e) { return false; }

  void writeSqlLevel(SqlWriter w, int prec, int prl) {
    emitOpenParen(w, prec, prl);
    left.writeSql(w, prl);
    w.appendToken(opCode);
    right.writeSql(w, prl);
    emitCloseParen(w, prec, prl);
  }

  /**
   * Prefix form: the operator token, then both operands at level 0 between separator tokens,
   * whatever prec is.
   */
  void writeSql(SqlWriter w, int prec) {
    w.appendToken(opCode);
    w.appendToken(13);
    left.writeSql(w, 0);
    w.appendToken(11);
    right.writeSql(w, 0);
    w.appendToken(14);
  }

  void collectColumns(ColumnInfo[] cols) {
    left.collectColumns(cols);
    right.collectColumns(cols);
  }

  void propagateLevel(int level) {
    left.propagateLevel(level);
    right.propagateLevel(level);
  }

  Expr getChild(int i) {
    switch (i) {
      case 0: return left;
      case 1: return right;
      default: return null;
    }
  }
  int childCount() { return 2; }

  BinaryExpr(int position, int opCode, Expr left, Expr right) {
    super(position);
    this.opCode = opCode;
    this.left = left;
    this.right = right;
  }
}
