/*
 * Wraps a source cursor to project, compute and filter its rows. Each output column either passes
 * a source column through by position or is computed, from an expression or as the source's
 * internal row id. first and next advance the source until a row passes the optional filter, then
 * compute the columns. Through getValue the cursor also serves values to expressions by resolving
 * a ColumnInfo to a source position, using context.current as the shared scratch value.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class StatementCursor extends SqlCalcCursor implements RowValueSource
{
  /**
   * Our source cursor, which we wrap with a CALC definition.
   */
  Cursor               source;

  /**
   * The query context used for evaluation.
   */
  QueryContext         context;

  /**
   * Mapping from output values to input values.
   */
  private int[]       indexes;
  private Column[]    columns;
  
  /**
   * List of expressions to compute -- null if each value passed in straight.
   */
  private Expr[]      exprs;

  /**
   * The number of computed expressions.  If all values are pass-through
   * we don't bother engaging the calculations.
   */
  private int         tempCount;

  /**
   * Additional row filter.
   */
  private Expr        filter;

  /**
   * Whether the fields are direct references to the source ColumnInfos
   * (in which case we use column.altIndex) or we are building a new
   * ColumnInfo list for the result row (in which case we use column.index).
   */
  boolean             useAltIndex;

  /**
   * True only for the same source object and when the projection and filter pass through plainly.
   * Once true, the answer is cached in ready.
   */
  final boolean matches(Cursor cursor)
  {
    if (cursor != source)
      return false;
    if (!ready)
      ready = isPassThrough();
    return ready;
  }

  private boolean ready;

  private final boolean filterSafe(Expr filt)
  {
    // Accepts a comparison when each side is at level zero or is a column reference, and accepts
    // an AND of acceptable parts; any other filter shape is refused.
    BinaryExpr work = filt.asComparison();
    if (work != null)
    {
      if ((work.left.level != 0) && (work.left.toColumnRef() == null))
        return false;
      if ((work.right.level != 0) && (work.right.toColumnRef() == null))
        return false;
      return true;
    }
    if ((work = filt.asConjunction()) != null)
      return filterSafe(work.left) && filterSafe(work.right);
    return false;
  }

  private final boolean isPassThrough()
  {
    // When computed columns are present, every expression must be a column reference with no
    // expression of its own, or else sit at a simple level.
    if (tempCount > 0)
    {
      if (exprs == null)
        return false;
      for (int ix = 0; ix < exprs.length; ix++)
      {
        if (exprs[ix] == null)
          return false;
        Expr work = exprs[ix].self().getValueExpr();
        ColumnRefExpr cref = work.toColumnRef();
        if ((cref != null) && (cref.column.expr == null))
          continue;
        if (!ExprCode.isSimpleLevel(work.level))
          return false;
      }
    }
    return (filter == null) || filterSafe(filter);
  }

  // ------------------------- Cursor implementation --------------------------

  public String name()
  {
    return source.name();
  }

  public void dump() {}

  // ------------------------------ Methods -----------------------------------

  final boolean isPlainColumn(int colNo)
  {
    if (colNo < 0)
      return false;
    return exprs == null || exprs[colNo] == null;
  }


  final void setFilter(Expr exists)
  {
    this.filter = exists;
  }

  final Expr getFilter()
  {
    return filter;
  }

  final void extendWith(Cursor source, int newCols)
  {
    // New columns map past the old source's unmapped ones. With six source columns and four
    // mapped, deltaFrom is 2, so two new columns map to 6 and 7. The columns are then rebuilt and
    // the cursor is initialised again.
    int deltaFrom = this.source.getColumnCount() - columnIndexes.length;
    int[] tempIndexes = new int[columnIndexes.length + newCols];
    System.arraycopy(columnIndexes, 0, tempIndexes, 0, columnIndexes.length);
    for (int ix = columnIndexes.length; ix < tempIndexes.length; ix++)
      tempIndexes[ix] = ix + deltaFrom;
    this.source = source;
    this.columnIndexes = tempIndexes;
    this.columns = null;
    getColumns();
    init(context.connection, ((SessionContext) context).sqlHelp, source, columnIndexes, this.tempCount, this.columns, false);
  }

  final Cursor getSource()
  {
    return source;
  }


  /**
   * The column indexes
   */
  private int[] columnIndexes;

  /**
   * Output position where the shifted columns begin; it is read only when shift is positive.
   */
  private int shiftFrom;

  private int shift;

  public Variant getAggValue(int colNo)
  {
    return source.getValue(colNo);
  }

  public Variant getValue(ColumnInfo ci)
  {
    int index = useAltIndex ? ci.altIndex : ci.index;
    // Positions at or beyond shiftFrom move by shift minus shiftFrom, so with shiftFrom 3 and
    // shift 5, position 4 becomes 6. Lower positions fall back to ci.index.
    if (shift > 0)
      index = ((index >= shiftFrom) ? (index + (shift - shiftFrom)) : ci.index);
    if (index >= 0)
    {
      if (ci.expr != null)
      {
        ci.expr.evaluate(context);
        return context.current;
      }
      else
        return source.getValue(index);
    }
    else
    {
      // Negative positions name internal rows: -1 reads internal row 0 and -3 reads row 2.
      index = -(1 + index);
      context.current.setLong(source.getThisInternalRow(index));
      return context.current;
    }
  }

  public long getRowCount()
  {
    // Reports -1 instead of a count when the source has rows, and 0 otherwise.
    return (source != null && source.getRowCount() != 0) ? -1 : 0;
  }

  public void close()
  {
    super.close();
    // matches may set ready as a side effect; the source reference is kept only while it still
    // matches.
    if (!matches(source))
      source = null;
  }

  public long getEstimatedRowCount()
  {
    long spr = (source == null) ? 0 : source.getEstimatedRowCount();
    // A filter halves the estimate, for example from 10 to 5; estimates of 0 and 1 are left alone.
    if (filter != null && spr > 1)
      spr >>= 1;
    return spr;
  }

  public Column[] getColumns()
  {
    if (columns == null)
    {
      if (exprs != null)
      {
        columns = new Column[exprs.length];
        int lastOrdinal = -1;
        for (int ix = 0; ix < exprs.length; ix++)
        {
          AbstractColumnExpr ae = exprs[ix].self();
          String nm = ae.getColumnName(ix);
          Column column = ae.getColumn();
          int ordinal;
          // A source column is reused only when its name equals the output name and its ordinal
          // rises above the last reused one. Ordinals 2 then 5 are reused, but a later 4 gets a
          // fresh column typed from the expression.
          if (column != null && ((ordinal = column.getOrdinal()) > lastOrdinal)
            && column.getColumnName().equals(nm))
          {
            lastOrdinal = ordinal;
            columns[ix] = column;
          }
          else
          {
            ExprCode ti = ae.getInfo();
            columns[ix] = new Column(nm, null, ti.typeCode);
            columns[ix].setPrecision(column == null ? -1 : column.getPrecision());
            columns[ix].setMaxInline(column == null ? 0 : column.getMaxInline());
            columns[ix].setScale(ti.scale);
          }
        }
      }
      else
      {
        // Negative or out-of-range map entries become internal-row columns. Each such entry is
        // overwritten with -1 in the array passed in and counted as computed.
        tempCount = 0;
        Column[] cols = source.getColumns();
        columns = new Column[columnIndexes.length];
        for (int i = 0; i < columnIndexes.length; i++)
        {
          int colNo = columnIndexes[i];
          if (colNo >= 0 && colNo < cols.length)
            columns[i] = cols[colNo];
          else
          {
            columns[i] = new Column(Identifier.INTERNAL_ROW.toString(), null, 5);
            columnIndexes[i] = -1;
            tempCount++;
          }
        }
      }
    }
    return columns;
  }

  public void calc(int ix, Variant dest)
  {
    // With no expressions, or with none at this position, the computed value is the source's
    // internal row id at 0.
    if (exprs == null)
      dest.setLong(source.getThisInternalRow(0));
    else
    {
      Ast work = exprs[ix];
      if (work == null)
        dest.setLong(source.getThisInternalRow(0));
      else
      {
        work.evaluate(context);
        dest.setVariant(context.current);
      }
    }
  }

  /**
   * This is called with the source in the current position.
   */
  private final boolean accept()
  {
    // The context is pointed at this cursor before any filter or computed column is evaluated.
    context.setCurrentAgg(this);
    if (filter != null)
    {
      filter.evaluate(context);
      if (!context.current.getBoolean())
        return false;
    }
    if (tempCount > 0)
      calc();
    return true;
  }

  public boolean next()
  {
    while (source.next())
      if (accept())
        return true;
    return false;
  }

  public boolean first()
  {
    if (source == null || !source.first())
      return false;
    // A rejected first row falls through to next, which keeps scanning.
    return accept() ? true : next();
  }


// -----------------------------------------------------------------------------
//                                 Constructors
// -----------------------------------------------------------------------------

  StatementCursor(Cursor source, QueryContext context, int[] map, Expr filter, boolean altName)
  {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.columnIndexes = map;
    this.useAltIndex = altName;
    // getColumns must run before init, since it fixes tempCount and marks unmapped positions -1.
    getColumns();
    init(context.connection, ((SessionContext) context).sqlHelp, source, map, tempCount, columns, false);
  }

  /**
   * Materialize optimized internal-row field, or simple cursor projection. Up
   * to 'count' source columns are copied one-for-one.
   */
  private final void copyColumns(int index1, int count, int index2)
  {
    Column[] cols = source.getColumns();
    for (int i = 0; i < count; i++)
    {
      indexes[i + index1] = i + index2;
      columns[i + index1] = cols[i + index2];
    }
  }

  /**
   *  Build a materialized list of output columns.
   */
  private final void mapColumns(int index, ColumnMap cmap, int srcIndex)
  {
    int cnt = cmap.count;
    Column[] cols = source.getColumns();
    for (int i = 0; i < cnt; i++)
    {
      ColumnInfo ci = cmap.refs[i];
      if (ci.index >= 0)
        columns[i + index] = cols[ci.index + srcIndex];
      else
      {
        ++tempCount;
        columns[i + index] = new Column(Identifier.INTERNAL_ROW.toString(), null, 5);
      }
      // Source positions are offset by srcIndex. Entries with a negative index become internal-row
      // columns and are counted as computed.
      indexes[i + index] = ci.index + srcIndex;
    }
  }

  private final void initColumns(ColumnMap cmap)
  {
    int cnt = cmap.count;
    Column[] cols = source.getColumns();
    for (int i = 0; i < cnt; i++)
    {
      ColumnInfo ci = cmap.refs[i];
      if (ci.expr == null)
      {
        if (ci.index >= 0)
          columns[i] = cols[ci.index];
        else
        {
          ++tempCount;
          columns[i] = new Column(Identifier.INTERNAL_ROW.toString(), null, 5);
        }
        indexes[i] = ci.index;
      }
      else
      {
        // Expression columns get map entry -1 and a temporary column whose type and scale come
        // from the expression.
        indexes[i] = -1;
        ++tempCount;
        exprs[i] = ci.expr;
        ExprCode ti = ci.expr.self().getInfo();
        columns[i] = new Column("LTEMP", null, ti.typeCode);
        columns[i].setScale(ti.scale);
      }
    }
  }

  private final void allocate(int size)
  {
    columns = new Column[size];
    exprs = new Expr[size];
    indexes = new int[size];
    tempCount = 0;
  }

  StatementCursor(Cursor source, final QueryContext context, ColumnMap cmap, int ordColCount,
    int keyColCount, Expr filter, boolean altName, boolean shift)
  {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = altName;
    // Key columns come first, copied one-for-one from source position 0 onward, followed by the
    // map's columns offset by keyColCount.
    allocate(cmap.count + keyColCount);
    copyColumns(0, keyColCount, 0);
    mapColumns(keyColCount, cmap, keyColCount);
    init(context.connection, ((SessionContext) context).sqlHelp, source, indexes, tempCount, columns, false);
    // The map is only needed by init and is dropped afterwards.
    indexes = null;
  }

  StatementCursor(Cursor source, final QueryContext context, ColumnMap cmap, int shift,
    int shiftFrom, Expr filter)
  {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = true;
    // The field records the map size, while the parameter shiftFrom counts the extra columns. Map
    // columns come first, then shiftFrom source columns starting at position shift. With a map of
    // 3 and shift 5, output 4 reads source 6, which matches getValue.
    this.shiftFrom = cmap.count;
    this.shift = shift;
    allocate(cmap.count + shiftFrom);
    initColumns(cmap);
    copyColumns(cmap.count, shiftFrom, shift);
    init(context.connection, ((SessionContext) context).sqlHelp, source, indexes, tempCount, columns, false);
    indexes = null;
  }

  StatementCursor(Cursor source, QueryContext context, ColumnMap cmap, Expr filter, boolean altName)
  {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = altName;
    allocate(cmap.count);
    initColumns(cmap);
    init(context.connection, ((SessionContext) context).sqlHelp, source, indexes, tempCount, columns, false);
    indexes = null;
  }

  /**
   * This is where we materialize an expression projection.
   */
  StatementCursor(final Cursor source, QueryContext context, Expr[] nodes,
    Expr filter, boolean altName, boolean left)
  {

    this.source = source;
    this.exprs = nodes;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = altName;
    Column[] scols = getColumns();

    int[] intmap = new int[nodes.length];
    int cnt = 0;

    for (int ix = 0; ix < nodes.length; ix++)
    {
      Expr work = exprs[ix].self().getValueExpr();
      ColumnRefExpr cref = work.toColumnRef();
      FunctionExpr fref = work.asFunctionExpr();
      int ci;
      if (cref != null && source != null)
      {
        ColumnInfo ri = cref.column;
        // A column reference with a non-negative position and no expression of its own passes
        // straight through; otherwise it is computed and marked -888. Function results map to
        // their slot, and any other expression is computed and marked -1.
        if (((ci = useAltIndex ? ri.altIndex : ri.index) >= 0) &&
            (ri.expr == null))
          intmap[ix] = ci;
        else
        {
          ++cnt;
          intmap[ix] = -888;
        }
      }
      else if (fref != null)
        intmap[ix] = fref.slot;
      else
      {
        ++cnt;
        intmap[ix] = -1;
      }
    }
    tempCount = cnt;

    init(context.connection, ((SessionContext) context).sqlHelp, source, intmap, cnt, scols, left);
    ((SessionContext) context).sqlHelp.setBlobUser(this);
  }

  /**
   * Rebinds an existing cursor to a new source and context without rebuilding its columns.
   */
  final void attach(Cursor source, QueryContext context)
  {
    this.source = source;
    this.context = context;
    ((SessionContext) context).sqlHelp.setBlobUser(this);
  }

}
