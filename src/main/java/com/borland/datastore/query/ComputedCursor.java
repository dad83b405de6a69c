/*
 * Wraps a base cursor (original) and yields rows that pass an optional filter, with output columns
 * given by expressions. prepare must run before first or next. It prepares the base into cursor
 * and maps each expression to a base column or aggregate slot. A negative entry means the value is
 * computed through calc. The first prepare builds the map and later ones only refresh it. Each row
 * passes through passesFilter, which makes this cursor the context's aggregate source before
 * evaluating the filter and computing the unmapped columns.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.LockCursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlCombineCursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class ComputedCursor extends SqlCalcCursor implements RowValueSource {
  private QueryContext context;
  private Expr filter;
  private ColumnMap remapper;
  private Expr[] exprs;
  private int unmappedCount;
  private int[] columnMap;
  private Column[] columns;
  private boolean keepColumns;

  public void discard() {
    original.discard();
  }

  public Column[] getColumns() {
    // Builds the output columns once and caches them. A source Column is reused only when its name
    // matches and its ordinal rises above the last one reused. For example, with source ordinals 2
    // then 1, the second expression gets a fresh Column.
    if (this.columns == null && exprs != null) {
      columns = new Column[exprs.length];
      int lastOrdinal = -1;
      for (int ii = 0; ii < exprs.length; ++ii) {
        AbstractColumnExpr col = exprs[ii].self();
        String colName = col.getColumnName(ii);
        Column source = col.getColumn();
        int ordinal;
        if (source != null && ((ordinal = source.getOrdinal()) > lastOrdinal && source.getColumnName().equals(colName))) {
          lastOrdinal = ordinal;
          columns[ii] = source;
        } else {
          ExprCode info = col.getInfo();
          this.columns[ii] = new Column(colName, null, info.typeCode);
          // Without a source column, precision falls back to -1 and max inline to 0.
          columns[ii].setPrecision((source == null) ? -1 : source.getPrecision());
          columns[ii].setMaxInline((source == null) ? 0 : source.getMaxInline());
          columns[ii].setScale(info.scale);
        }
      }
    }
    return this.columns;
  }

  public void initLockCursor(LockCursor lc) {
    cursor.initLockCursor(lc);
    // The lock cursor is first set up by the base and then pointed back at this cursor.
    lc.delegateCursor = this;
  }

  public String[] getKeyColumnNames() {
    return original.getKeyColumnNames();
  }

  public void remap(boolean keepOrder) {
    if (remapper != null)
      remapper.assignIndexes(keepOrder, 0, -1);
    else
      super.remap(keepOrder);
  }

  ComputedCursor(QueryContext connection, Cursor base, Expr[] tblExprs, Expr filterExpr, ColumnMap _remapper, DataSetAccessor _tableObj, boolean _keepColumns) {
    context = connection;
    original = base;
    exprs = tblExprs;
    keepColumns = _keepColumns;
    filter = filterExpr;
    remapper = _remapper;
    // -1 marks that no column map exists yet, which makes prepare call initMapping.
    unmappedCount = -1;
    tableObj = _tableObj;
  }

  // Returns the base cursor column for a pass-through expression, -1 without a cursor, -2 if it must be computed.
  private int lookupColumnIndex(Expr expr) {
    if (cursor == null)
      return -1;
    Expr valueExpr = expr.self().getValueExpr();
    ColumnRefExpr col = valueExpr.toColumnRef();

    // Reads straight from the base only for a plain column with a valid index inside the base's
    // column count, and never through an outer join.
    if (col != null)
      return (col.column.index >= 0 && col.column.expr == null && indexIn(col.column) < cursor.getColumns().length
          && !readsOuterJoin(cursor))
          ? indexIn(col.column) : -2;
    FunctionExpr agg = valueExpr.asFunctionExpr();
    // An aggregate maps to its slot; anything else is -2 and is computed.
    return (agg != null) ? agg.slot : -2;
  }

  private void remapColumns() {
    for (int ii = 0; ii < columnMap.length; ++ii) {
      // Entries already at -2 stay computed; entries of -1 or higher are looked up again against
      // the new cursor.
      if (columnMap[ii] >= -1)
        columnMap[ii] = lookupColumnIndex(exprs[ii]);
    }
    redoMappings(cursor, columnMap);
  }

  private void initMapping() {
    Column cols[] = getColumns();
    columnMap = new int[exprs.length];
    unmappedCount = 0;
    for (int ii = 0; ii < exprs.length; ++ii) {
      columnMap[ii] = lookupColumnIndex(exprs[ii]);
      // Every negative entry, -1 as well as -2, counts toward unmappedCount, which tells
      // passesFilter to run calc.
      if (columnMap[ii] < 0)
        ++unmappedCount;
    }
    init(context.connection, ((SessionContext)context).sqlHelp, cursor, columnMap, unmappedCount, cols, keepColumns);
  }

  public Variant getAggValue(int columnIdx) {
    return cursor.getValue(columnIdx);
  }

  public long getThisInternalRow(int refIdx) {
    return original.getThisInternalRow(refIdx);
  }

  /**
   * A join lays its tables' columns side by side, a grouping its keys: their remap puts a column's
   * place there in altIndex.
   */
  private int indexIn(ColumnInfo ref) {
    // altIndex is used for the listed join, aggregate and combine cursors; all other cursors use
    // index.
    return (original instanceof MultiJoinCursor || original instanceof JoinStrategyCursor || original instanceof AggregateCursor
        || original instanceof CombineCursor) ? ref.altIndex : ref.index;
  }

  /**
   * An outer join's padded nulls are read through its getValue, not through its columns' codecs,
   * also where a join over it (a table of the join) gives its columns.
   */
  private static boolean readsOuterJoin(Cursor c) {
    if (c instanceof OuterLoopJoinCursor || c instanceof OuterJoinCursor)
      return true;
    // Recurses through a cross product's or combine's cursors, or else through the original chain.
    // A null original ends the chain.
    Cursor[] parts = c instanceof SqlCrossProductCursor ? ((SqlCrossProductCursor) c).cursors
        : c instanceof SqlCombineCursor ? ((SqlCombineCursor) c).cursors : new Cursor[] {c.original};
    for (int i = 0; parts != null && i < parts.length; i++)
      if (parts[i] != null && readsOuterJoin(parts[i]))
        return true;
    return false;
  }

  /**
   * A column of the cursor read: a join's or a table's cursor finds it by its place there; a query
   * read in a FROM clause (a ComputedCursor) gives its own output column at that index.
   */
  public Variant getValue(ColumnInfo ref) {
    int columnIndex = ref.index;
    if (columnIndex >= 0) {
      if (ref.expr == null)
        return (cursor instanceof RowValueSource && !(cursor instanceof ComputedCursor)) ? ((RowValueSource) cursor).getValue(ref)
            : cursor.getValue(indexIn(ref));
      ref.expr.evaluate(context);
      return context.current;
    }
    // A negative index selects a table's internal row id, with table = -(1 + index). For example,
    // -1 reads table 0 and -3 reads table 2.
    context.current.setLong(cursor.getThisInternalRow(-(1 + columnIndex)));
    return context.current;
  }

  public long getRowCount() {
    if (cursor == null)
      return 0;
    long base = cursor.getRowCount();
    // With a filter the count is unknown (-1) unless the base is empty.
    return (filter == null) ? base : ((base == 0) ? 0 : -1);
  }

  public void close() {
    super.close();
    original.close();
  }

  public long getEstimatedRowCount() {
    return (cursor == null) ? 0 : cursor.getEstimatedRowCount();
  }

  public void calc(int baseRowIndex, Variant setVal) {
    // With no expressions, or no expression at this index, the column holds table 0's internal row
    // id.
    if (exprs == null)
      setVal.setLong(cursor.getThisInternalRow(0));
    else {
      Expr colExpr = exprs[baseRowIndex];
      if (colExpr == null)
        setVal.setLong(cursor.getThisInternalRow(0));
      else {
        colExpr.evaluate(context);
        // A set type of 0, or one equal to the result's type, skips the checked conversion.
        if (setVal.getSetType() != 0 && setVal.getSetType() != context.current.getType())
          ValueComparer.convertChecked(context.current, setVal.getSetType(), -1, colExpr.position);
        setVal.setVariant(context.current);
      }
    }
  }

  private final boolean passesFilter() {
    // Set before the filter runs, so aggregate references in it read through getAggValue.
    context.setCurrentAgg(this);
    if (filter != null) {
      filter.evaluate(context);
      if (!context.current.getBoolean())
        return false;
    }
    if (this.unmappedCount > 0)
      calc();
    return true;
  }

  public boolean next() {
    do {
      if (!cursor.next())
        return false;
    } while (!passesFilter());
    return true;
  }

  public boolean first() {
    if (cursor == null)
      return false;
    if (!cursor.first())
      return false;
    // When the first row fails the filter, the scan continues with next.
    return passesFilter() ? true : next();
  }

  public Cursor prepare() {
    cursor = original.prepare();
    // With no prepared cursor, nothing is mapped; first, getRowCount and getEstimatedRowCount then
    // treat the cursor as empty.
    if (cursor != null) {
      original.remap(false);
      if (unmappedCount < 0)
        initMapping();
      else
        remapColumns();
      ((SessionContext)context).sqlHelp.setBlobUser(this);
    }
    return this;
  }
}
