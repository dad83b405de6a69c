package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCombineCursor;

/*package*/
class CombineCursor extends SqlCombineCursor {
  private ColumnMap tempTable;
  private QueryContext ctx;

  /**
   * Stops at the first sub-cursor that cannot move; later ones are not advanced, so the cursors
   * can be left out of step.
   */
  public boolean next() {
    for (int x = 0; x < cursors.length; x++) {
      if (!cursors[x].next()) {
        return false;
      }
    }
    return true;
  }

  public boolean first() {
    for (int x = 0; x < cursors.length; x++) {
      if (!cursors[x].first()) {
        return false;
      }
    }
    return true;
  }

  public void discard() {
    original.discard();
    if (tempTable != null) {
      // The field takes whatever releaseMapping returns.
      tempTable = ctx.releaseColumnMap(tempTable);
    }
    for (int x = 0; x < cursors.length; x++) {
      cursors[x].discard();
    }
  }

  /** The original (the rows each sort reads, a temporary table) is closed with this cursor. */
  public void close() {
    super.close();
    original.close();
  }

  public Cursor prepare() {
    // The original's prepared cursor stays open: a new prepare sorts its rows again.
    original.prepare();
    for (int x = 0; x < cursors.length; x++) {
      cursors[x].prepare();
    }
    Cursor result = super.prepare();
    if (tempTable != null) {
      tempTable.assignOffset(0);
    }
    return result;
  }

  CombineCursor(QueryContext ctx, Cursor original, Cursor[] subCursors, ColumnMap tempTable) {
    super(subCursors);
    this.ctx = ctx;
    this.original = original;
    this.tempTable = tempTable;
  }
}
