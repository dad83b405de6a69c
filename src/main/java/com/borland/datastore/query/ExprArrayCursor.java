/*
 * Cursor over an expression array with a single computed column. Each row is the value of the next
 * expression, evaluated in the shared query context and copied out of context.current.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class ExprArrayCursor extends SqlCalcCursor
{
  private QueryContext context;
  private Expr[]      exprs;
  private int         position;
  private Column      column;

// ------------------------- Cursor implementation --------------------------

  public void calc(int column, Variant dest)
  {
    exprs[position].evaluate(context);
    dest.setVariant(context.current);
  }

  public boolean next()
  {
    // first sets position to -1, so the first next evaluates expression 0. Once past the last
    // expression, next returns false.
    ++position;
    if (exprs.length <= position)
      return false;
    calc();
    return true;
  }

  public boolean first()
  {
    position = -1;
    return next();
  }

  public Column[] getColumns()
  {
    return new Column[]{column};
  }


// --------------------------------- Constructor ------------------------------

  ExprArrayCursor(QueryContext context, Column col, Expr[] exprs)
  {
    this.context = context;
    this.column = col;
    this.exprs = exprs;
    init(context.connection, ((SessionContext) context).sqlHelp,
         null, new int[]{-1}, 1, new Column[]{col}, false);
    ((SessionContext) context).sqlHelp.setBlobUser(this);
  }
}
