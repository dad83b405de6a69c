/*
 * Wraps one select-list expression together with an optional output name. Binding resolves the
 * inner expression. When no name was given, binding takes one from a plain column reference or
 * from a routine call's method name. If the bound type frame needs conversion, binding wraps the
 * expression in a cast. Evaluation and column application pass straight through to the wrapped
 * expression. An unnamed entry reports a generated name built from its position in the list.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class ColumnAliasNode extends AbstractColumnExpr {

  boolean aliased;
  Expr expr;
  ExprCode info;
  Identifier name;

  ColumnAliasNode asColumnAliasNode() {
    return this;
  }

  void writeSql(SqlWriter writer, int expectedType) {
    expr.writeSql(writer, 0);
    if (name != null) {
      writer.appendKeyword(name);
    }
  }

  void evaluate(QueryContext ctx) {
    expr.evaluate(ctx);
  }

  Expr bind(PlanBuilder builder, int flags) {
    ColumnRefExpr col = expr.toColumnRef();
    RoutineCall call = expr.asRoutineCall();
    if ( (col != null)
        && (col.baseOperand != null)
        && (col.baseOperand.offset ==
        KeywordTable.keyword(32).offset)) {
      // a column named by keyword 32 is returned unresolved
      return this;
    }
    // Captured before the child binds, so this frame holds the child's resulting type; info copies
    // it afterwards.
    ExprCode f = builder.currentFrame();
    expr = expr.bind(builder, -6);
    info.copyFrom(f);
    if (col != null) {
      if (name == null) {
        name = col.baseOperand;
      }
    } else {
      if ( (call != null) && (name == null)) {
        name = call.methodName;
      }
      // A cast is added only when the frame needs conversion and the expression is not already a
      // cast. For non-routine expressions, codes below 4 are widened to 4 and code 6 becomes 7;
      // for example, a bound code of 2 yields a cast to 4.
      if (f.needsConversion() &&
          (expr.asCast() == null)) {
        int cd = f.typeCode;
        if (call == null) {
          if (cd < 4) {
            cd = 4;
          } else if (cd == 6) {
            cd = 7;
          }
        }
        expr =
            builder.factory.createCast(expr.getPosition(),
                                       expr,
                                       new TypedRefExpr(
                                           0,
                                           cd,
                                           null,
                                           0,
                                           0,
                                           f.scale));
        // Both the stored info and the shared frame take the cast's code, so callers reading the
        // frame see the converted type.
        info.typeCode = cd;
        f.typeCode = cd;
      }
    }
    dataType = f.typeCode;
    return this;
  }

  void applyColumn(ColumnInfo ref, boolean resetBase) {
    expr.applyColumn(ref, resetBase);
  }

  Column getColumn() {
    ColumnRefExpr col = expr.toColumnRef();
    if (col != null && col.column != null) {
      return col.column.column;
    }
    return null;
  }

  String getColumnName(int index) {
    if (name != null) {
      return name.toString();
    }
    // An unnamed entry at index 3 is reported as "$$$generatedName$$$3".
    return "$$$generatedName$$$"+index;
  }

  Identifier getName() {
    return name;
  }

  Expr getChild(int i) {
    return expr;
  }

  int childCount() {
    return 1;
  }

  void setName(Identifier value) {
    name = value;
  }

  Expr getValueExpr() {
    return expr;
  }

  boolean isAliased() {
    return aliased;
  }

  ExprCode getInfo() {
    return info;
  }

  ColumnAliasNode(int pos, Expr left, Identifier right) {
    super(pos);
    expr = left;
    name = right;
    info = new ExprCode();
  }
}
