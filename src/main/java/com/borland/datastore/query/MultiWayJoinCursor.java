package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SortCursorAccess;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * Joins several cursors on the join conditions the planner hands it: every combination of their
 * rows that passes the join conditions and the added filters is a row of the join. The columns are
 * those of the cursors in order. Without join conditions the join is not usable, and the planner
 * takes another strategy.
 */
class MultiWayJoinCursor extends SqlCrossProductCursor implements RowValueSource, SortCursorAccess {
  private QueryContext context;
  private MultiJoinCursor owner;
  private Cursor[] sources;
  private ExprList join;
  private ColumnMap output;
  private Expr condition;
  private Cursor parentCursor, sourceCursor;

  /**
   * Adds the filters to the condition rows must pass. When exclusive, the list is handed back to
   * the context.
   */
  final void addConditions(ExprList filters, boolean exclusive) {
    if (filters == null)
      return;
    condition = filters.conjoin(context.queryPlan, condition);
    if (exclusive)
      context.releaseList(filters);
  }

  final void applyFilter(ExprList filters, boolean exclusive) {
    addConditions(filters, exclusive);
  }

  final boolean isUsable() {
    return join != null && join.count > 0;
  }

  /**
   * True when every cursor to join is there.
   */
  final boolean canExecute() {
    for (int i = 0; i < sources.length; i++)
      if (sources[i] == null)
        return false;
    return isUsable();
  }

  final void release() {
    sources = null;
    condition = null;
    owner = null;
  }

  final void setParentCursor(Cursor cursor) {
    parentCursor = cursor;
  }

  final void setSourceCursor(Cursor cursor) {
    sourceCursor = cursor;
  }

  /**
   * The columns of the cursors in order, also before the join is prepared.
   */
  public Column[] getColumns() {
    if (columns != null || sources == null)
      return columns;
    int n = 0;
    for (int i = 0; i < sources.length; i++)
      n += sources[i].getColumns().length;
    Column[] all = new Column[n];
    n = 0;
    for (int i = 0; i < sources.length; i++) {
      Column[] part = sources[i].getColumns();
      System.arraycopy(part, 0, all, n, part.length);
      n += part.length;
    }
    return all;
  }

  public Cursor prepare() {
    Cursor[] prepared = new Cursor[sources.length];
    for (int i = 0; i < sources.length; i++) {
      // prepared again (a sort over the join prepares it twice): the last run's sorted copy is dropped
      if (cursors != null && cursors[i] != sources[i])
        cursors[i].close();
      prepared[i] = sources[i].prepare();
    }
    init(prepared);
    if (join != null)
      condition = join.conjoin(context.queryPlan, condition);
    join = null;
    return this;
  }

  private boolean passes() {
    if (condition == null)
      return true;
    context.setCurrentAgg(this);
    condition.evaluate(context);
    return context.current.getBoolean();
  }

  public boolean first() {
    if (!super.first())
      return false;
    return passes() || next();
  }

  public boolean next() {
    do {
      if (!super.next())
        return false;
    } while (!passes());
    return true;
  }

  /**
   * The columns take their places in the joined row (altIndex), also when asked for index: that
   * stays their place in their own cursor, which the next prepare reads (a sort for the join).
   */
  public void remap(boolean keepOrder) {
    if (output != null)
      output.assignIndexes(false, 0, -1);
  }

  public Variant getValue(ColumnInfo ref) {
    return getValue(ref.altIndex);
  }

  public Variant getAggValue(int index) {
    QueryError.raiseError3041();
    return null;
  }

  // SortCursorAccess: the column of the joined row, in the cursor that holds it

  private Column columnAt(int column) {
    return getColumns()[column];
  }

  public int getMaxInline(int column) {
    return columnAt(column).getMaxInline();
  }

  public int getLength(int column) {
    Variant v = getValue(column);
    return v.isNull() ? 0 : v.toString().length();
  }

  public boolean wasChopped(int column) {
    Column col = columnAt(column);
    int prec = col.getPrecision();
    if (prec <= 0)
      return true;
    return (col.getDataType() == 16 ? prec * 2 + 1 : prec) > col.getMaxInline();
  }

  /**
   * @param keyColumns the key columns of the first cursor, and groups their split among the
   *                   others; the join conditions say the same and are what is evaluated
   */
  MultiWayJoinCursor(QueryContext context, MultiJoinCursor owner, Cursor[] cursors, int[] keyColumns,
                     int[] groups, int side, boolean acceptRight, ExprList join, ColumnMap output) {
    this.context = context;
    this.owner = owner;
    this.sources = cursors;
    this.join = join;
    this.output = output;
  }
}
