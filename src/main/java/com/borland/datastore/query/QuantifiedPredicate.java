package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * Compares an operand with every value of a one-column subquery. The subquery is put in a sorted
 * cursor and the operand's rank in it decides the result.
 */
class QuantifiedPredicate extends Expr {

// QuantifiedPredicate
//
// expression ::=
//   expression (>|>=|=|<|<=|<>) (ALL|ANY|SOME) (subquery)

  private byte[] valueBuffer;
  /**
   * sourceCursor is built once and kept until release(). cursor is re-prepared from it and closed
   * by reset().
   */
  private Cursor cursor, sourceCursor;
  int columnIndex, columnOffset;
  private boolean negated, materialize;
  private int comparison;
  Expr operand;
  RowSource subquery;

  //--------------------------------------------------------------------

  /* override */ void writeSql (SqlWriter writer, int context) {
    emitOpenParen(writer, context, 9);
    operand.writeSql(writer, 9);
    writer.appendToken(comparison);
    writer.appendToken(negated ? 79 : 167);
    writer.appendToken(13);
    subquery.writeSql(writer, 0);
    writer.appendToken(14);
    emitCloseParen(writer, context, 9);
  }

  //--------------------------------------------------------------------

  /* override */ void release () {
    reset();
    if (sourceCursor != null) {
      sourceCursor.discard();
      sourceCursor = null;
    }
  }

  /** The statement that closes releases its subqueries (it added this one as its child in bind). */
  void releaseChildren() {
    release();
  }

  //--------------------------------------------------------------------

  /* override */ void reset () {
    closeCursor();
    valueBuffer = null;
  }

  //--------------------------------------------------------------------

  /* override */ void collectColumns(ColumnInfo[] table) {
    operand.collectColumns(table);
  }

  //--------------------------------------------------------------------

  /* override */ void shiftColumnRefs (int level) {
    operand.shiftColumnRefs(level);
    subquery.shiftColumnRefs(level + 1);
  }

  //--------------------------------------------------------------------

  /** A new run of the statement reads the subquery again (its parameters may have changed). */
  void invalidate () {
    closeCursor();
  }

  //--------------------------------------------------------------------

  private void closeCursor () {
    if (cursor != null) {
      cursor.discard();
      cursor.close();
      cursor = null;
    }
  }

  //--------------------------------------------------------------------

  /* override */ void evaluate (QueryContext ctx) {
    operand.evaluate(ctx);
    boolean cursorValid = cursor != null && !cursor.isClosed();

    //--------------------------------------------------------------------
    // Open a new cursor whenever
    // a) result must be materialized into memory, or
    // b) the current cursor is no longer valid

    if (materialize || !cursorValid) {
      ctx.push();
      openCursor(ctx);
      ctx.pop(1);
    }

    // Codes are shifted by 3 unless negated: 24 becomes 27, and 28 becomes 25.
    int pred = negated ? comparison
      : (comparison >= 27 ? comparison - 3 : comparison + 3);
    // cmp stays -2 unless quickCompare runs, which sends the ranked lookup below to non-indexed
    // column types. pred reads 'operand pred value' and quickCompare 'value op operand', so it
    // gets the mode of pred turned around: 24 passes -3, 27 passes 0, and 26 (<=) passes 1 (>=).
    int cmp = -2;

    // A null operand is left as it is (a conversion would make it 0) for the null test below.
    if (ctx.current.isNull())
      cmp = -2;
    else if (ExprCode.isIndexed(columnIndex))
      cmp = ValueComparer.compareValues(ctx.current,
        pred == 24 || pred == 27 ? pred - 27 : 27 - pred, columnIndex, columnOffset, 0);
    else
      ValueComparer.convertChecked(ctx.current,
        columnIndex, -1, 0);

    // When nulls are included, one counted row is taken as the null and left out of rows.
    boolean hasNulls = ((SessionContext)ctx).sqlHelp.isNullIncluded(cursor);

    boolean val = false;
    long records = cursor.getEstimatedRowCount();
    // Five estimated rows with a null gives rows = 4.
    long rows = hasNulls ? records - 1 : records;

    // With no non-null rows, or after quickCompare, val is just cmp == 0. That is false while cmp
    // is still -2.
    if (rows != 0 && cmp < 0) {

      if (ctx.current.isNull()) {
        if (materialize)
          closeCursor();
        return;   // a null operand gives null
      }

      long rank = ((SessionContext)ctx).sqlHelp.findSortedValue(ctx.current,
        cursor, 0, valueBuffer);

      switch (pred) {
      case 24:
        val = rank >= 0;
        break;
      case 25:
        val = rank != -1;
        break;
      case 26:
        val = rank != 0 && rank != -1;
        break;
      case 27:
        val = !(rank == 0 && rows <= 1);
        break;
      case 28:
        val = rank != rows - 1 && rank >= -rows;
        break;
      case 29:
        val = rank >= -rows;
        break;
      default:
        break;
      }

    } else
      val = cmp == 0;

    //--------------------------------------------------------------------
    // any/all condition matched:
    //   if subquery is negated: match -> false
    //   if subquery is positive: match -> true
    // none of the subquery's conditions matched:
    //   if nulls included : match result is unknown
    //   if nulls excluded : match -> false if subquery is positive

    if (val)
      ctx.current.setBoolean(!negated);

    else if (hasNulls)
      ctx.current.setAssignedNull();

    else
      ctx.current.setBoolean(negated);

    // A materialized cursor lives for one evaluation only. Other cursors stay open and are handed
    // to addPending in openCursor.
    if (materialize)
      closeCursor();
  }

  //--------------------------------------------------------------------
  // Open a new cursor for the child, reusing sub-components which do not
  // depend on the runtime values.

  private final void openCursor (QueryContext ctx) {
    // The aggregate scope wraps both opening the subquery and preparing the cursor.
    ctx.pushAggregate();

    // The sorted source, keyed on column 0 of the subquery and keeping that column, is built once;
    // each open only calls prepare().
    if (sourceCursor == null) {
      // as a scan does, the subquery keeps its output columns before it opens
      subquery.setSortLimit(-999);
      Cursor source = subquery.openCursor(ctx, true);
      Expr keyExpr = ctx.queryPlan.newOrdinalRef(0, null, 1, false);
      sourceCursor = SortedCursor.fromExprs(ctx, source, new Expr[]{keyExpr}, true, 0);
    }

    cursor = sourceCursor.prepare();
    ctx.popAggregate();

    int rowCount = cursor.compact();
    // A negative count or more than 102400 rows moves the cursor into a temp table.
    if (rowCount < 0 || rowCount > 102400) {
      cursor = ((SessionContext)ctx).sqlHelp.makeTempTable(cursor, true, true, true, 0, 0);
    }

    if (!materialize)
      ctx.addPending(this);

    // Sized to the widest value of column 0 and allocated once, until reset() drops it.
    if (valueBuffer == null)
      valueBuffer = new byte[((SessionContext)ctx).sqlHelp.getMaxColumnWidth(cursor, 0)];
  }

  //--------------------------------------------------------------------

  /** The subquery is read when the statement runs: nothing is folded while it binds. */
  Expr simplify(PlanBuilder pb) {
    return this;
  }

  /* override */ Expr bind (PlanBuilder ctx, int hint) {
    ctx.parent.addChild(ctx.context, this);
    ExprCode type1 = ctx.currentFrame();
    operand = operand.bind(ctx, -6);

    ExprCode type2 = ctx.pushFrame();
    // The counter is set to -1 while the subquery resolves and restored afterwards.
    int counter = ctx.setCounter(-1);
    subquery = subquery.resolveQuery(ctx, true, true, -6);
    ctx.setCounter(counter);
    resolveKinds(ctx, 2, null);

    // a collection-typed subquery is re-opened on every evaluation
    materialize = (type2.flags & 0x40000000) != 0;
    // Bit 0x40000000 is stripped before merging. 0x8000000 flags a materialized result.
    kind = ExprCode.combine(type2.flags & 0xbfffffff, type1.flags);
    if (materialize)
      kind |= 0x8000000;

    // The subquery column's dataType and scale drive the comparison in evaluate.
    columnIndex = type2.typeCode;
    columnOffset = type2.scale;

    ExprCode type = ctx.popFrames(1);
    type.setTypeCode(11);
    type.flags = kind;
    return this;
  }

  //--------------------------------------------------------------------

  /* override */ void adjustPair(int position_, ExprCode type1, int anyOp, ExprCode type2) {
    QueryError.raiseRoutineDetailPair(position, comparison, type1, type2);
  }

  //--------------------------------------------------------------------

  /* override */ boolean isComparable (ExprCode type1, ExprCode type2) {
    return ComparisonExpr.areOperandsCompatible(comparison, type1, type2);
  }

  //--------------------------------------------------------------------

  QuantifiedPredicate (int position_, boolean negated_, int op, Expr operand_, RowSource query) {
    super(position_);
    negated = negated_;
    comparison = op;
    operand = operand_;
    subquery = query;
  }
}
