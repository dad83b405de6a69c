/*
 * Type reference for casts, conversions and column definitions: writes the type name plus, for
 * some type codes and only when index is nonnegative, a delimited list of index and scale, index
 * and optional size, or class name and optional size. It cannot be evaluated; bind sets the frame
 * type and takes the frame size as slot.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/*package*/
class TypedRefExpr extends Expr {
  String className;
  int typeCode;
  int index;
  int size;
  int scale;

  void writeSql(SqlWriter writer, int flags) {
    writer.appendRaw(Variant.typeName(typeCode));

    switch (typeCode) {

      case 10:
        if (index >= 0) {
          writer.appendToken(13);
          writer.appendRaw(String.valueOf(index));
          writer.appendToken(11);
          writer.appendRaw(String.valueOf(scale));
          writer.appendToken(14);
        }
        break;

      case 12:
      case 16:
        if (index >= 0) {
          writer.appendToken(13);
          writer.appendRaw(String.valueOf(index));
          if (size >= 0) {
            writer.appendToken(11);
            writer.appendRaw(String.valueOf(size));
          }
          writer.appendToken(14);
        }
        break;

      case 17:
        if (index >= 0) {
          writer.appendToken(13);
          writer.appendRaw(className);
          if (size >= 0) {
            writer.appendToken(11);
            writer.appendRaw(String.valueOf(size));
          }
          writer.appendToken(14);
        }
        break;
    }
  }

  void evaluate(QueryContext ctx) {
    QueryError.raiseError3041();
  }

  Expr bind(PlanBuilder builder, int type) {
    // A negative scale becomes 0 here, e.g. -1 becomes 0; writeSql before bind prints the stored
    // value.
    if (scale < 0) {
      scale = 0;
    }
    ExprCode frame = builder.currentFrame();
    frame.setType(typeCode, 0, scale);
    slot = frame.size;
    return this;
  }

  TypedRefExpr(int nodeType, int type, String className, int size, int offset, int scale) {
    super(nodeType);
    this.typeCode = type;
    this.className = className;
    // The offset argument is stored as index, the first number written in the list.
    this.index = offset;
    this.scale = scale;
    this.size = size;
  }
}
