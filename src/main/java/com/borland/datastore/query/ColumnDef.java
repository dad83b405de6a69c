/*
 * Holds one column definition from a table definition, following the grammar below: name, data
 * type, optional DEFAULT expression, requiredness and auto-increment flag. writeSql prints the
 * definition back as text. bind binds the data type and checks that the default fits it. toColumn
 * turns the definition into a dataset Column. Evaluating it directly raises an error.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

class ColumnDef extends Expr {

// ColumnDef
//
// tableColumn ::=
//   name type [ DEFAULT expression ] [ NOT? NULL ] [ AUTOINC ]

  int columnNumber;
  Identifier name, columnType;
  TypedRefExpr dataType;
  Expr defaultValue;
  boolean nullable;
  /**
   * These are boxed so that null means the clause was absent; writeSql and toColumn act only on a
   * non-null value.
   */
  Boolean required, autoIncrement;
  /**
   * A one-based preferred position; 0 or less leaves the ordinal unset.
   */
  int ordinal;

  //--------------------------------------------------------------------

  ColumnDef self () {
    return this;
  }

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    writer.appendKeyword(name);
    dataType.writeSql(writer, 0);

    if (defaultValue != null) {
      writer.appendToken(108);
      defaultValue.writeSql(writer, 0);
    }

    // Only a requiredness that was given is written: TRUE writes token 58 before token 52, and
    // FALSE writes token 52 alone.
    if (required != null) {
      if (required == Boolean.TRUE)
        writer.appendToken(58);
      writer.appendToken(52);
    }

    if (autoIncrement == Boolean.TRUE)
      writer.appendToken(148);
  }

  //--------------------------------------------------------------------

  void evaluate (QueryContext ctx) { QueryError.raiseError3041(); }

  //--------------------------------------------------------------------

  final Column toColumn () {
    Column col = DataStoreModel.newColumn(name.toString(), dataType);
    // The default is stored as its literal text, because Column.setDefault takes a string.
    String defaultStr = defaultValue == null ? null : defaultValue.toText();

    // Any DataSetException from these setters is dropped, so the column is returned with whatever
    // settings were applied before the failure.
    try {
      if (required == Boolean.TRUE)
        col.setRequired(true);
      if (autoIncrement == Boolean.TRUE)
        col.setAutoIncrement(true);
      if (defaultStr != null)
        col.setDefault(defaultStr);
      // Converts the one-based ordinal to zero-based, so an ordinal of 3 becomes preferred ordinal
      // 2.
      if (ordinal > 0)
        col.setPreferredOrdinal(ordinal - 1);
    } catch (DataSetException ignore) {} // ignored
    return col;
  }

  //--------------------------------------------------------------------

  Expr bind (PlanBuilder ctx, int hint) {
    dataType.bind(ctx, -6);
    if (defaultValue != null) {
      // type1 is the frame holding the bound data type. The default binds into a new frame, type2,
      // using type1's code as the hint. The two are compared, then the extra frame is popped so
      // the caller's frame depth is unchanged.
      ExprCode type1 = ctx.currentFrame();
      ExprCode type2 = ctx.pushFrame();
      defaultValue.bind(ctx, type1.typeCode);

// check for operand type compatibility.
      if (!type1.accepts(type2))
        QueryError.raiseError3014(position, type1.describe(), type2.describe());

      ctx.popFrames(1);
    }
    return this;
  }

  //--------------------------------------------------------------------

  ColumnDef (int position, Identifier name, TypedRefExpr type, Expr defaultValue,
      boolean nullable, Boolean required, Boolean autoIncrement, Identifier columnType, int ordinal) {
    super(position);
    this.name = name;
    this.dataType = type;
    this.defaultValue = defaultValue;
    this.nullable = nullable;
    this.required = required;
    this.autoIncrement = autoIncrement;
    this.columnType = columnType;
    this.ordinal = ordinal;
  }
}
