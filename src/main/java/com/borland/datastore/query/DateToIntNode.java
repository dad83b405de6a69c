/*
 * Extracts one integer field, chosen by the stored field code, from a date, time or timestamp
 * operand. Binding requires the operand to accept type -5 and marks the result as type 4. SQL
 * output is the routine's token, the field token and the operand, wrapped in delimiter tokens.
 */
package com.borland.datastore.query;

import java.util.Date;

class DateToIntNode extends Expr {
  private Expr operand;
  private int field;

  void writeSql(SqlWriter writer, int varType) {
    writer.appendToken(113);
    writer.appendToken(13);
    writer.appendToken(field);
    writer.appendToken(56);
    operand.writeSql(writer, 0);
    writer.appendToken(14);
  }

  void evaluate(QueryContext ctx) {
    operand.evaluate(ctx);
    if (ctx.current.isNull()) {
      // a null operand yields null
      return;
    }
    Date date = null;
    // Value types 13, 14 and 15 are read through the matching date, time or timestamp getter; any
    // other type raises error 3041.
    switch (ctx.current.getType()) {
      case 13:
        date = ctx.current.getDate();
        break;
      case 14:
        date = ctx.current.getTime();
        break;
      case 15:
        date = ctx.current.getTimestamp();
        break;
      default:
        QueryError.raiseError3041();
    }
    int result = VariantMathHelper.getDateField(date, field);
    // A negative result from getDateField is treated as a failure and raises the same error.
    if (result < 0) {
      QueryError.raiseError3041();
    }
    // The integer replaces the operand's value in the shared current slot.
    ctx.current.setInt(result);
  }

  Expr bind(PlanBuilder builder, int t) {
    ExprCode f = builder.currentFrame();
    operand = operand.bind(builder, -5);
    if (!builder.matchesOne(-5)) {
      QueryError.raiseRoutineDetail(position, 113, f);
    }
    // The frame is set to type 4 whatever the operand's own type was.
    f.setTypeCode(4);
    dataType = f.typeCode;
    return this;
  }

  void shiftColumnRefs(int i) {
    operand.shiftColumnRefs(i);
  }

  void collectColumns(ColumnInfo[] vars) {
    operand.collectColumns(vars);
  }

  Expr childAt(int index) {
    switch(index) {
      case 0:
        return operand;
      default:
        return null;
    }
  }

  int childCount() {
    return 1;
  }

  DateToIntNode(int pos, int toWhat, Expr expr) {
    super(pos);
    field = toWhat;
    operand = expr;
  }
}
