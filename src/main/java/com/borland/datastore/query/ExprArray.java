/*
 * A row source made of a list of expressions, one row per expression. It is written back as a
 * parenthesised, comma-separated list in which null entries become a separate token. A cursor
 * exists only when a result column was supplied; instances built from an ExprList have none, so
 * openCursor returns null for them.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

class ExprArray extends RowSource
{
  Column column;
  Expr[] exprs;

  ExprArray asExprArray()
  {
    return this;
  }

  Identifier getName()
  {
    return null;
  }

  DataSetAccessor getAccessor()
  {
    return null;
  }

  Cursor openCursor(QueryContext cont, boolean lock)
  {
    return (column == null) ? null : new ExprArrayCursor(cont, column, exprs);
  }

  void writeSql(SqlWriter dest, int level)
  {
    dest.appendToken(109);
    dest.appendToken(13);
    for (int i = 0; i < exprs.length; i++)
    {
      if (i > 0)
        dest.appendToken(11);
      if (exprs[i] == null)
        dest.appendToken(108);
      else
        exprs[i].writeSql(dest, 0);
    }
    dest.appendToken(14);
  }

  int getToken()
  {
    // The same token that writeSql emits first.
    return 109;
  }

  void bindQuery(PlanBuilder context, int clause)
  {
    QueryError.raiseError3041();
  }

  void propagateLevel(int level)
  {
    for (int i = 0; i < exprs.length; i++)
      exprs[i].propagateLevel(level);
  }

  ExprArray(int linkage, Column col, Expr[] result)
  {
    super(linkage);
    this.column = col;
    this.exprs = result;
  }

  ExprArray(int linkage, ExprList list)
  {
    super(linkage);
    exprs = ExprList.toArray(list);
  }
}
