/*
 * Represents a COALESCE call over a list of argument expressions. writeSql prints it as
 * COALESCE(a, b, ...). evaluate leaves in ctx.current the first argument value that is not null.
 * bind types all arguments together and stores the merged type in the caller's frame. isComparable
 * gives the pairwise rule for argument types, and adjustPair raises error 181 with both type
 * codes. collectColumns and shiftColumnRefs are passed on to every argument.
 */
package com.borland.datastore.query;

class CoalesceExpr extends Expr {

  Expr[] args;

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    writer.appendRaw("COALESCE");
    writer.appendToken(13);
    // SqlWriter.tokenText writes tokens 13, 11 and 14 as "(", "," and ")". The comma goes only
    // between arguments, so three arguments print as COALESCE(a, b, c).
    for (int argIndex = 0; argIndex < args.length; ++argIndex) {
      if (argIndex > 0)
        writer.appendToken(11);
      args[argIndex].writeSql(writer, 0);
    }
    writer.appendToken(14);
  }

  //--------------------------------------------------------------------

  /* override */ void evaluate (QueryContext ctx) {
    // With no arguments the result is null.
    if (args.length == 0) {
      ctx.current.setAssignedNull();
    } else {
      // Each argument overwrites ctx.current in turn, and the loop stops at the first non-null
      // value, so later arguments are never evaluated. If every argument is null, ctx.current
      // keeps the last one's null.
      for (int argIndex = 0; argIndex < args.length; ++argIndex) {
        args[argIndex].evaluate(ctx);

        if (!ctx.current.isNull())
          break;
      }
    }
  }

  //--------------------------------------------------------------------

  /* override */ Expr bind (PlanBuilder ctx, int hint) {
    // bindArray binds every argument and its result becomes kind. resolveKinds then merges the
    // args.length argument frames into one type fragment.
    kind = bindArray(args, ctx, -6);

    ExprCode fragment = resolveKinds(ctx, args.length, null);
    // A merged type code of 1 or lower is replaced by 4, so the result never keeps such a code.
    if (fragment.typeCode <= 1)
      fragment.typeCode = 4;

    // Popping the args.length argument frames leaves the caller's frame, which receives the merged
    // type.
    ctx.popFrames(args.length).copyFrom(fragment);
    return this;
  }

  //--------------------------------------------------------------------

  /* override */ void adjustPair(int position_, ExprCode arg1, int operator, ExprCode arg2) {
    QueryError.raiseRoutineTypes(position, 181, arg1.typeCode, arg2.typeCode);
  }

//--------------------------------------------------------------------

  /* override */ void collectColumns(ColumnInfo[] table) {
    for (int argIndex = 0; argIndex < args.length; ++argIndex)
      args[argIndex].collectColumns(table);
  }

//--------------------------------------------------------------------

  /* override */ void shiftColumnRefs (int i) {
    for (int argIndex = 0; argIndex < args.length; ++argIndex)
      args[argIndex].shiftColumnRefs(i);
  }

//--------------------------------------------------------------------

  /* override */ boolean isComparable (ExprCode left, ExprCode right) {
    // Arguments must be pairwise compatible under comparison code 27; a NULL argument fits any.
    return left.isNullLiteral() || right.isNullLiteral() || ComparisonExpr.areOperandsCompatible(27, left, right);
  }

//--------------------------------------------------------------------

  /* override */ Expr getChild (int n) {
    // An index at or past the end gives null instead of throwing.
    return n < args.length ? args[n] : null;
  }

//--------------------------------------------------------------------

  /* override */ int childCount () {
    return args.length;
  }

//--------------------------------------------------------------------

  CoalesceExpr (int position_, ExprList arg) {
    super(position_);
    args = ExprList.toArray(arg);
  }
}
