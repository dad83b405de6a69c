/*
 * Statement node that runs a routine call and either passes the result through a filter or, with
 * no filter and a result of type code 17, turns the returned object into a Cursor. getResultCursor
 * lends that cursor, getCursor hands it over for good, and releaseChildren closes and discards it.
 * evaluate also stores in fetched how far the context's evaluation counter moved.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.driver.LDriverConnection;

class CursorFetchExpr extends SqlStatement {
  RoutineCall source;
  FilterNode filter;
  Cursor cursor;
  long fetched;

  /*package*/  Expr[] getSubExprs() {
    return params;
  }

  Expr[] params;

  void writeSql(SqlWriter writer, int flags) {
    // The filter, when present, is written first and followed by a token, then the routine call is
    // written.
    if (filter != null) {
      filter.writeSql(writer, 0);
      writer.appendToken(27);
    }
    writer.appendToken(171);
    source.writeSql(writer, 0);
  }

  String describe() {
    // With schema and package both null only the quoted method name is returned; with both set the
    // result is schema.package.method, each part quoted.
    StringBuffer buffer = new StringBuffer();
    if (source.schema != null) {
      source.schema.appendQuoted(buffer);
      buffer.append('.');
    }
    if (source.pkg != null) {
      source.pkg.appendQuoted(buffer);
      buffer.append('.');
    }
    source.methodName.appendQuoted(buffer);
    return buffer.toString();
  }

  Cursor getCursor() {
    // Hand the cursor over to the caller and forget it here.
    Cursor c = cursor;
    cursor = null;
    return c;
  }

  long getOffset() {
    return fetched;
  }

  Cursor getResultCursor() {
    return cursor;
  }

  void releaseChildren() {
    if (cursor != null) {
      cursor.close();
      cursor.discard();
    }
    cursor = null;
    super.releaseChildren();
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    // The counter is read before the routine runs: 10 here and 14 after gives fetched 4.
    long n = ctx.getEvalCounter();
    source.evaluate(ctx);
    if (filter != null) {
      filter.apply(ctx.current);
    } else if (ctx.current.getType() == 17) {
      // Convert the retrieved resultSet value to a cursor
      cursor = LDriverConnection.getCursorFromResultSet(ctx.connection, ctx.model,
          ((SessionContext) ctx).sqlHelp,
          ctx.current.getObject());
      // Drop the value's own reference to the result set.
      ctx.current.setObject(null);
    }
    fetched = ctx.getEvalCounter() - n;
  }

  Expr bind(PlanBuilder builder, int type) {
    super.bind(builder, type);
    source.setEnabled(filter != null);
    ExprCode frame = builder.currentFrame();
    source.bind(builder, -6);
    if (filter != null) {
      filter.setOutMode(frame.typeCode, false);
    }
    // Only kinds 0 and 2 can change to 3, and only with static routine arguments, no filter
    // condition and exactly one statement.
    switch (builder.state.parameterKind) {
    case 0:
    case 2:
      if (source.isStaticArgs() && (filter == null || filter.condition == null)
          && builder.state.stmts.count == 1) {
        builder.state.parameterKind = 3;
      }
    }
    return this;
  }

  CursorFetchExpr(int nodeType, RoutineCall routine, FilterNode filter,
                  ExprList params) {
    super(nodeType);
    source = routine;
    this.filter = filter;
  }
}
