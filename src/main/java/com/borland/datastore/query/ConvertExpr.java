package com.borland.datastore.query;

/**
 * CONVERT(value, type): the function form of CAST, with the same conversion and null handling.
 */
class ConvertExpr extends CastExpr {

  void writeSql(SqlWriter writer, int flags) {
    writer.appendToken(222);
    writer.appendToken(13);
    operand.writeSql(writer, 0);
    writer.appendToken(11);
    typeRef.writeSql(writer, 0);
    writer.appendToken(14);
  }

  ConvertExpr(int position, Expr operand, TypedRefExpr type) {
    super(position, operand, type);
  }
}
