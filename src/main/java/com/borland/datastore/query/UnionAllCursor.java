package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

/**
 * Appends the rows of several cursors into one result cursor.
 */
class UnionAllCursor extends Cursor {
  private Cursor[] cursors;
  private QueryContext context;
  // set while prepare makes its temporary table, which copies (and then discards) this cursor
  private boolean making;

  /**
   * Columns come from the first cursor, so at least one cursor is required; a number column takes
   * the column of a later cursor whose number type is wider (an INTEGER beside a DECIMAL, a DECIMAL
   * beside one of a smaller scale). A DECIMAL beside a number of another type, scale or precision has
   * no fixed precision, as the sum of two decimals has none, so that no digit of either is cut.
   */
  public Column[] getColumns() {
    Column[] cols = (Column[]) cursors[0].getColumns().clone();
    for (int c = 1; c < cursors.length; c++) {
      Column[] more = cursors[c].getColumns();
      for (int i = 0; i < cols.length; i++) {
        int type = cols[i].getDataType(), scale = cols[i].getScale(), precision = cols[i].getPrecision();
        if (ExprCode.isWiderNumber(type, scale, more[i].getDataType(), more[i].getScale())) {
          String name = cols[i].getColumnName();
          cols[i] = (Column) more[i].clone();
          cols[i].setColumnName(name);
        }
        if (ExprCode.isDecimalOfOtherSize(type, scale, precision, more[i].getDataType(), more[i].getScale(), more[i].getPrecision())) {
          cols[i] = (Column) cols[i].clone();
          cols[i].setPrecision(-1);
        }
      }
    }
    return cols;
  }

  public void discard() {
    if (!making) for (int i = 0; i < cursors.length; i++) cursors[i].discard();
  }
  /**
   * Rows are never read from here; they are delivered through the temporary table prepare fills.
   */
  public boolean first() { return false; }
  /**
   * A new temporary table of the cursors' rows at each call (a correlated subquery's union is read
   * again for each outer row); closed, it is dropped.
   */
  public Cursor prepare() {
    // the temporary table copies this cursor's (no) rows as it is made
    if (making)
      return this;
    making = true;
    Cursor result = context.callingState.makeTempCursor(context, this, false);
    making = false;
    for (int i = 0; i < cursors.length; i++) {
      // Each cursor is prepared, its rows appended into result in array order, then closed (a
      // union it is drops its temporary table)
      Cursor cur = cursors[i].prepare();
      ((SessionContext)context).sqlHelp.append(result, cur, null, 0, 0);
      cur.close();
    }
    return result;
  }

  public static Cursor makeSimpleUnionAllCursor(QueryContext ctx, Cursor[] cursors) {
    return new UnionAllCursor(ctx, cursors);
  }

  private UnionAllCursor(QueryContext ctx, Cursor[] cursors) {
    this.context = ctx;
    this.cursors = cursors;
  }
}
