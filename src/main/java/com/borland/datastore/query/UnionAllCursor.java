package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

/**
 * Appends the rows of several cursors into one result cursor.
 */
class UnionAllCursor extends Cursor {
  private Cursor result;
  private Cursor[] cursors;
  private QueryContext context;

  /**
   * Columns come from the first cursor, so at least one cursor is required; a number column takes
   * the column of a later cursor whose number type is wider (an INTEGER beside a DECIMAL).
   */
  public Column[] getColumns() {
    Column[] cols = (Column[]) cursors[0].getColumns().clone();
    for (int c = 1; c < cursors.length; c++) {
      Column[] more = cursors[c].getColumns();
      for (int i = 0; i < cols.length; i++) {
        if (ExprCode.isWiderNumber(cols[i].getDataType(), more[i].getDataType())) {
          String name = cols[i].getColumnName();
          cols[i] = (Column) more[i].clone();
          cols[i].setColumnName(name);
        }
      }
    }
    return cols;
  }

  /** The constructor's temporary table discards this cursor before its cursors are read: they stay. */
  public void discard() {
    if (result != null) for (int i = 0; i < cursors.length; i++) cursors[i].discard();
  }
  /**
   * Rows are never read from here; they are delivered through result, which prepare fills.
   */
  public boolean first() { return false; }
  public Cursor prepare() {
    // the constructor's temporary table copies this cursor's (no) rows before result is set
    if (result == null)
      return this;
    for (int i = 0; i < cursors.length; i++) {
      // Each cursor is prepared, its rows appended into result in array order, then closed, and
      // the cursor lets go of what it read (a union it is drops its temporary table)
      Cursor cur = cursors[i].prepare();
      ((SessionContext)context).sqlHelp.append(result, cur, null, 0, 0);
      cur.close();
      cursors[i].discard();
    }
    return this;
  }

  public static Cursor makeSimpleUnionAllCursor(QueryContext ctx, Cursor[] cursors) {
    // The factory returns the filled result cursor, not the UnionAllCursor itself.
    UnionAllCursor union = new UnionAllCursor(ctx, cursors);
    union.prepare();
    return union.result;
  }

  private UnionAllCursor(QueryContext ctx, Cursor[] cursors) {
    this.context = ctx;
    this.cursors = cursors;
    this.result = ctx.callingState.makeTempCursor(ctx, this, false);
  }
}
