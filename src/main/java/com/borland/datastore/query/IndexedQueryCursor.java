/*
 * Narrows a base cursor's rows by join key conditions, reading through one delegate kept in
 * active: an index cursor from a planned index, a locate cursor keyed on the single-valued
 * conditions, or the base itself. ensureState plans once (merge, classify and sort conditions,
 * then plan an index), later re-derives bounds and the delegate, and rebuilds when a refresh
 * cannot settle. acceptRow filters each row, computes calculated columns and may lock it. Nonzero
 * flags make the cursor report no rows; bounds and the best and candidate index cursors live in
 * the shared SessionContext.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.LockCursor;
import com.borland.datastore.SqlCalcAndProjectCursor;
import com.borland.datastore.SqlLocateCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

// Server side QueryCursor implementation that utilizes indices
//
class IndexedQueryCursor extends SqlCalcAndProjectCursor implements RowValueSource
{
  /**
   * Set by prepare when the join map holds an expression column; acceptRow then runs calc for each
   * accepted row, and isSimple turns false.
   */
  private boolean calcPending;
  private Column[] columns;

  private final static String[] noKeyColumns = new String[0];

  @Override
  public void initLockCursor(LockCursor lock)
  {
    // Points the lock at the current delegate and clears lockFlag, so acceptRow stops locking rows
    // itself.
    lock.tableCursor = active;
    lockFlag = null;
    active.initLockCursor(lock);
  }

  /**
   * Bit 1 marks a problem a later refresh may clear (refreshCursor drops it), bit 2 one that
   * stays; ensureState does nothing while flags is exactly 2, and next, first and getRowCount
   * report no rows while any bit is set.
   */
  private int flags; // flags informing us of problems
  /**
   * Equal to context.queryMode when the conditions already match it; refreshConditions then only
   * restores savedFlags.
   */
  private int savedVersion; // last queryMode we refreshed against
  private int savedFlags; // problem flags on last call to refreshConditions
  Expr getResidual() { return residualExpr; }

  private Expr residualExpr; // currently active where clause, including filter not yet in conditions
  private IndexCursor indexCursor; // cached index cursor
  private Cursor active; // delegate cursor we are currently using
  private SqlLocateCursor locateCursor; // cached locate cursor
  private ColumnMap joinMap;
  private Expr pendingFilter; // current join filter

  private MultiJoinCursor joinCursor;
  private int joinIndex;
  private Boolean lockFlag; // if set, accepted table rows get locked
  private boolean prepared;
  private Cursor base; // the cursor given, while original is the one it prepared into

  private QueryContext context;

  // join filtering
  boolean isSimple() { return indexCursor==null && !calcPending; }

  /**
   * The next ensureState goes through refreshCursor, which clears this bit and, with no index
   * cursor, returns false so the state is rebuilt; with one, its range is recomputed.
   */
  final void markStale()
  {
    flags |= 1;
  }

  // conditions support
  private ExprList orderedConditions; // filter conditions before we get an index for the query
  /**
   * After loadIndexPlan, slots below usableCount hold single-valued usable conditions sorted by
   * column, slots up to containsCount the multi-valued ones, and the rest everything else.
   */
  private ExprList conditions; // filter conditions collected during this query
  private Expr whereExpr;
  private int containsCount;
  private int usableCount;
  private IndexInfo indexPlan; // cache index plan computed during this query
  private boolean needsFilter; // set if merged conditions must be refreshed

  private Expr extraFilter; // filter held outside of orderedConditions
  private Expr filter; // cached residual conditions + where + extra filter
  private long rowThreshold;

  private String indexName;
  private int indexSlot;

  // moves usable conditions to the front; single valued ones come first
  private final void classifyConditions(ExprList keys)
  {
    // Partitions keys in place: a condition with a locate key or several values is usable and
    // moves forward, single-valued ahead of multi-valued. E.g. [A multi, B single]: A stays at 0
    // (containsCount 1); B targets 0, items[1] gets itself then A, items[0] gets B, giving [B, A]
    // with usableCount 1 and containsCount 2.
    usableCount = 0;
    containsCount = 0;
    if (keys != null)
    {
      for (int i = 0; i < keys.count; i++)
      {
        Expr expr = keys.items[i];
        if (expr.getLocateKey() != null || expr.isMultiValued())
        {
          int target = expr.isMultiValued() ? containsCount : usableCount;
          if (target < i)
          {
            keys.items[i] = keys.items[containsCount];
            if (target < containsCount)
              keys.items[containsCount] = keys.items[target];
            keys.items[target] = expr;
          }
          containsCount++;
          if (!expr.isMultiValued())
            usableCount++;
        }
      }
    }
  }

  private final void invalidateFilter()
  {
    filter = null;
  }

  /**
   * A constant condition found false hands every table a false filter; null takes it away.
   */
  final void setConstantFilter(Expr constant)
  {
    extraFilter = constant;
    invalidateFilter();
  }

  private final void resetWhere()
  {
    // The cache is dropped only when a where expression existed, since rebuildFilter includes it.
    if (whereExpr != null)
      invalidateFilter();
    whereExpr = null;
  }

  void addWhere(Expr filter)
  {
    if (filter != null)
    {
      // The first filter replaces whereExpr and clears the cache; later ones are combined with the
      // existing one through newNode(0, ...).
      if (whereExpr == null)
      {
        whereExpr = filter;
        this.filter = null;
      } else
        whereExpr = context.queryPlan.newNode(0, whereExpr, filter);
    }
  }

  private final void refreshConditions()
  {
    // While context.queryMode matches savedVersion only the flags from that run are restored.
    // Otherwise each condition from usableCount on that needs a refresh, or depends on the filter
    // when a where expression existed, is rebuilt from every ordered condition on the same column
    // index: a FilterExpr slot is filled by the first match, its result joining the where
    // expression, and further matches merge through buildFilter with allow true.
    if (savedVersion == context.queryMode)
      flags = savedFlags;
    else
    {
      boolean hasWhere = whereExpr != null;
      resetWhere();
      for (int i = usableCount; i < conditions.count; i++)
      {
        Expr expr = conditions.items[i];
        if (ExprCode.needsRefresh(expr.kind) ||
          hasWhere && ExprCode.isFilterDependent(expr.kind))
        {
          invalidateFilter();
          Expr merge = null;
          int ord = expr.getColumnSource().column.index;
          // Taken before the inner loop, which reuses expr for each ordered condition.
          FilterExpr existing = expr.asFilterExpr();
          for (int j = 0; j < orderedConditions.count; j++)
          {
            expr = orderedConditions.items[j];
            if (expr.getColumnSource().column.index == ord)
            {
              if (merge == null)
              {
                if (existing != null)
                {
                  addWhere(expr.fillFilter(context, existing));
                  merge = existing;
                } else
                  merge = expr;
              } else
                merge = merge.buildFilter(context, expr, this, true);
            }
          }
          conditions.items[i] = merge;
        }
      }
      savedFlags = flags;
      savedVersion = context.queryMode;
    }
  }

  private final void buildConditions(boolean allowAll)
  {
    // Reuses the list; conditions on the same Column object merge into one slot, so
    // conditions.count is at most orderedConditions.count. Merging is allowed when allowAll is
    // true or neither side is restricted, and a variable merged result sets needsFilter so later
    // refreshes run refreshConditions.
    if (conditions != null)
      conditions.clear();
    else
      conditions = context.newExprList();
    resetWhere();
    needsFilter = false;
    for (int i = 0; i < orderedConditions.count; i++)
    {
      Expr expr = orderedConditions.items[i];
      int j;
      for (j = 0; j < conditions.count; j++)
        if (expr.getColumnSource().column == conditions.items[j].getColumnSource().column)
        {
          boolean allow = allowAll || (!ExprCode.isRestricted(expr.kind) && !ExprCode.isRestricted(conditions.items[j].kind));
          conditions.items[j] = conditions.items[j].buildFilter(context, expr, this, allow);
          if (ExprCode.isVariable(conditions.items[j].kind))
            needsFilter = true;
          break;
        }
      if (j == conditions.count)
        conditions.add(expr);
    }
    savedFlags = flags;
    savedVersion = context.queryMode;
  }

  /**
   * The low bound of key id goes to slot id and the high bound to slot length+id. E.g. length 3
   * and id 1 use slots 1 and 4. A null bound sets flag 1 if variable, else 2. When compareValues
   * returns 0 or more the value becomes an unassigned null, and 0 also sets flag 1.
   */
  private final void applyRangeBound(ColumnRefExpr column, Expr expr, int id, int length, boolean descending, IndexInfo plan)
  {
    // A binary or single-value condition evaluates its right side (or itself, as operator 27) and
    // fills slots by operator: 25 or 26 put null low and the value high, 27 puts it in both, 28 or
    // 29 put it low and null high, any other raises an error. Any other condition is read as a
    // range filter whose low and high bounds fill the two slots.
    context.prepareBounds(length);
    BinaryExpr bexr = expr.asBinary();
    FilterExpr fex = expr.asFilterExpr();
    if (bexr != null || ExprCode.isSingleValue(expr.kind))
    {
      int op = 27;
      if (bexr != null)
      {
        op = bexr.opCode;
        expr = bexr.right;
      }
      expr.evaluate(context);
      if (context.current.isNull())
      {
        flags |= ExprCode.isVariable(expr.kind) ? 1 : 2;
      }
      if (ExprCode.isVariable(expr.kind) && ExprCode.isConvertible(context.current.getType()))
      {
        int adjust = ValueComparer.compareValues(context.current, op-27, column.column.type.typeCode, column.column.type.scale, column.position);
        if (adjust >= 0)
        {
          context.current.setUnassignedNull();
          if (adjust == 0)
            flags |= 1;
        }
      }
      switch (op)
      {
        case 25:
        case 26:
          context.setBound(id, Variant.nullVariant);
          context.setBound(length+id, context.current);
          break;
        case 27:
          context.setBound(id, context.current);
          // With descending set, operator 27 fills only the low slot, the one useLocateCursor
          // reads.
          if (!descending)
            context.setBound(length+id, context.current);
          break;
        case 28:
        case 29:
          context.setBound(id, context.current);
          context.setBound(length+id, Variant.nullVariant);
          break;
        default: QueryError.raiseError3041(); break;
      }
    } else
    {
      if (fex == null)
      {
        // fillFilter fills a new range node and its result joins the where expression.
        fex = context.queryPlan.newRangeNode(0, (Expr) null, (Expr) null, (Expr) null).asFilterExpr();
        addWhere(expr.fillFilter(context, fex));
      }
      fex.lowBound.evaluate(context);
      if (context.current.isNull())
      {
        flags |= ExprCode.isVariable(((Expr) fex.lowBound).kind) ? 1 : 2;
      }
      if (ExprCode.isVariable(((Expr) fex.lowBound).kind) && ExprCode.isConvertible(context.current.getType()))
      {
        int adjust = ValueComparer.compareValues(context.current, fex.lowOp-27, column.column.type.typeCode, column.column.type.scale, fex.position);
        if (adjust >= 0)
        {
          context.current.setUnassignedNull();
          if (adjust == 0)
            flags |= 1;
        }
      }
      context.setBound(id, context.current);
      fex.highBound.evaluate(context);
      if (context.current.isNull())
      {
        flags |= ExprCode.isVariable(((Expr) fex.highBound).kind) ? 1 : 2;
      }
      if (ExprCode.isVariable(((Expr) fex.highBound).kind) && ExprCode.isConvertible(context.current.getType()))
      {
        int adjust = ValueComparer.compareValues(context.current, fex.highOp-27, column.column.type.typeCode, column.column.type.scale, fex.position);
        if (adjust >= 0)
        {
          context.current.setUnassignedNull();
          if (adjust == 0)
            flags |= 1;
        }
      }
      context.setBound(length+id, context.current);
    }
  }

  private boolean buildIndex()
  {
    // Tries indexPlan and then each parent plan on the shared candidate cursor, keeping the one
    // with fewer rows in bestCursor. Returns false with no plan or when no candidate set
    // bestCursor.indexInfo; otherwise bestCursor is copied into the reused indexCursor.
    if (indexPlan == null)
      return false;
    ((SessionContext)context).bestCursor.indexInfo = null;
    IndexInfo adjusted = indexPlan;
    while (adjusted != null)
    {
      evaluateIndex(adjusted);
      adjusted = adjusted.parent;
    }
    if (((SessionContext)context).bestCursor.indexInfo == null)
      return false;

    long size = ((SessionContext)context).bestCursor.getRowCount();
    // With a parent plan, a best count above rowThreshold raises it: under 10 rows it becomes 10,
    // else it gains 2 plus half the gap. E.g. threshold 10 and 30 rows give 10+2+10 = 22.
    // refreshCursor rebuilds whenever the count passes this threshold.
    if (size > rowThreshold && indexPlan != null && indexPlan.parent != null)
    {
      if (size < 10)
        rowThreshold = 10;
      else
        rowThreshold += 2 + (size - rowThreshold)/2;
    }
    if (indexCursor == null)
      indexCursor = new IndexCursor();
    ((SessionContext)context).sqlHelp.mkIndexCursor(indexCursor, original, ((SessionContext)context).bestCursor);
    indexCursor.indexInfo = ((SessionContext)context).bestCursor.indexInfo;
    return true;
  }

// recursively bind the range bounds of each index key
  private final void setIndexRange(IndexCursor cursor, int depth)
  {
    // Fills bounds slot depth for each key and recurses; a multi-valued key recurses once per
    // value operand (from operand 1 until null), so the cursor setter runs once per combination.
    // E.g. two values on key 0 and three on key 1 give 6 calls, the product estimateRangeCount
    // predicts. With no index the first key's bound modes apply, a descending plan gets a unique
    // cursor, otherwise the last key's modes apply.
    IndexInfo plan = cursor.indexInfo;
    if (depth < plan.keyCount)
    {
      Expr expr = conditions.items[plan.keyColumns[depth]];
      if (!expr.isMultiValued()) // single value
      {
        applyRangeBound(expr.getColumnSource(), expr, depth, plan.keyCount, plan.descending, plan);
        setIndexRange(cursor, depth+1);
      } else
      {
        ColumnRefExpr column = expr.getColumnSource();
        int before = 1;
        for (Expr bound = expr.getOperand(before); bound != null; bound = expr.getOperand(before))
        {
          applyRangeBound(column, bound, depth, plan.keyCount, plan.descending, plan);
          setIndexRange(cursor, depth+1);
          before++;
        }
      }
    } else if (plan.index == null)
    {
      Expr expr = conditions.items[plan.keyColumns[0]];
      ((SessionContext)context).sqlHelp.setIRCursor(cursor, original, ((SessionContext)context).bounds, plan.keyCount, expr.lowBoundMode(), expr.highBoundMode(), plan.descending);
    } else if (plan.descending)
      ((SessionContext)context).sqlHelp.setUniqueCursor(cursor, plan.index, ((SessionContext)context).bounds, plan.keyCount);
    else
    {
      Expr last = conditions.items[plan.keyColumns[plan.keyCount-1]];
      ((SessionContext)context).sqlHelp.setIndexCursor(cursor, plan.index, ((SessionContext)context).bounds, plan.keyCount, plan.keyCount, last.lowBoundMode(), last.highBoundMode());
    }
  }

  private final int estimateRangeCount(IndexInfo plan)
  {
    // Multiplies arity minus 1 over the multi-valued keys, the number of value combinations; -1
    // means too many: above 300, or more than one when 15 times the count exceeds the base's rows.
    // E.g. arities 4 and 3 give 6; with 80 rows 90 > 80, so -1.
    int size = 1;
    for (int i = 0; i < plan.keyCount; i++)
    {
      Expr have = conditions.items[plan.keyColumns[i]];
      if (have.isMultiValued())
      {
        size *= have.getArity()-1;
        if (size > 300)
          return -1;
      }
    }
    long rows = original.getRowCount();
    if (size > 1 && rows > 0 && 15*size > rows)
      size = -1;
    return size;
  }

  private final void resetIndexRange(IndexCursor index)
  {
    // Bounds are set only for a positive count.
    int size = estimateRangeCount(index.indexInfo);
    index.resetRange(size);
    if (size > 0)
      setIndexRange(index, 0);
  }

  private void evaluateIndex(IndexInfo adjusted)
  {
    ((SessionContext)context).candidateCursor.indexInfo = adjusted;
    resetIndexRange(((SessionContext)context).candidateCursor);
    if (((SessionContext)context).bestCursor.getRowCount() > ((SessionContext)context).candidateCursor.getRowCount())
      context.swapIndexCursors();
  }


//========================================
// Locate cursor support for unindexed conditions
//========================================
  private final Cursor useLocateCursor()
  {
    // Created once; each call refills the values from each usable condition's low slot. Without an
    // index cursor it claims neither unique nor empty and estimates a tenth of the base's rows, at
    // least 20: 1000 rows give 100, 50 give 20.
    if (locateCursor == null)
      createLocateCursor();
    RowVariant[] values = locateCursor.locateValues;
    int[] indices = locateCursor.locateOrdinals;
    for (int i = 0; i < usableCount; i++)
    {
      Expr expr = conditions.items[i];
      applyRangeBound(expr.getColumnSource(), expr, i, usableCount, true, null);
      values[i].setVariant(((SessionContext)context).bounds[i]);
    }
    if (indexCursor != null)
    {
      locateCursor.isUnique = ((SessionContext)context).bestCursor.isUnique;
      locateCursor.isEmpty = ((SessionContext)context).bestCursor.isEmpty;
    } else
    {
      long original_count = original.getRowCount();
      locateCursor.isUnique = false;
      locateCursor.isEmpty = false;
      locateCursor.setEstimatedRowCount(Math.max(original_count/10, 20L));
    }
    return locateCursor;
  }

  private static final int getColumnOrdinal(Expr expr)
  {
    return expr.getColumnSource().column.index;
  }

  private final void sortConditions()
  {
    // Orders the first usableCount conditions by column index, ascending, by swapping in place;
    // createLocateCursor takes its ordinals in this order.
    for (int i = 0; i < usableCount; i++)
    {
      int needed = getColumnOrdinal(conditions.items[i]);
      for (int k = i+1; k < usableCount; k++)
        if (needed > getColumnOrdinal(conditions.items[k]))
        {
          Expr expr = conditions.items[i];
          conditions.items[i] = conditions.items[k];
          conditions.items[k] = expr;
          needed = getColumnOrdinal(conditions.items[i]);
        }
    }
  }

  private final void createLocateCursor()
  {
    RowVariant[] values = new RowVariant[usableCount];
    int[] offsets = new int[usableCount];
    for (int i = 0; i < usableCount; i++)
    {
      offsets[i] = conditions.items[i].getColumnSource().column.index;
      values[i] = new RowVariant();
    }
    locateCursor = ((SessionContext)context).sqlHelp.createLocateCursor(original, offsets, values);
    locateCursor.init();
  }

  private final void rebuildFilter()
  {
    // The locate cursor already matches the first usableCount conditions, so only the rest join
    // the where and extra filters; the result stays cached until invalidateFilter.
    Expr total = null;
    int depth = 0;
    if (locateCursor != null) // pass only conditions not in locate
      depth = usableCount;
    if (conditions != null && depth < conditions.count)
    {
      for (int i = depth; i < conditions.count; i++)
        total = total == null ? conditions.items[i] : context.queryPlan.newNode(0, total, conditions.items[i]);
    }
    if (whereExpr != null)
      total = total == null ? whereExpr : context.queryPlan.newNode(0, total, whereExpr);
    if (extraFilter != null)
      total = total == null ? extraFilter : context.queryPlan.newNode(0, total, extraFilter);
    filter = total;
    return;
  }


  private final Expr currentFilter()
  {
    // With the index active the residual comes from the plan's buildExpr and is rebuilt on every
    // call, not cached.
    if (active == indexCursor)
    {
      Expr residual = indexCursor.indexInfo.buildExpr(context, conditions);
      if (whereExpr != null)
        residual = residual == null ? whereExpr : context.queryPlan.newNode(0, residual, whereExpr);
      if (extraFilter != null)
        residual = residual == null ? extraFilter : context.queryPlan.newNode(0, residual, extraFilter);
      return residual;
    }
    if (filter == null)
      rebuildFilter();
    return filter;
  }

  private final long updateEstimate()
  {
    // A negative row count falls back to the base's estimate. Otherwise an index cursor's count is
    // used; usable conditions with no index divide the count by 4, a residual filter alone by 2,
    // never below 1. E.g. 1000 rows with usable conditions give 250; an index count of 40 with a
    // residual gives 20.
    long estimate = original.getRowCount();
    if (estimate < 0)
      estimate = original.getEstimatedRowCount();
    else
    {
      int score = 0;
      if (indexCursor != null)
        estimate = indexCursor.getRowCount();
      else if (usableCount > 0)
        score = 2;
      // a residual filter also reduces the estimate
      if (score == 0 && residualExpr != null)
        score = 1;
      if (estimate > 0 && score > 0)
        estimate = Math.max(estimate>>score, 1L);
    }
    setEstimatedRowCount(estimate);
    return estimate;
  }

  private final boolean preferIndexCursor()
  {
    // True means the index is passed over: isIR is false and the base has fewer than 7 times its
    // rows. E.g. 100 base rows and an index count of 20: 100 < 140. A negative index count counts
    // as 0, making this false.
    long scount = original.getRowCount();
    long icount = indexCursor.getRowCount();
    if (icount < 0)
      icount = 0;
    return !indexCursor.isIR && scount < 7*icount;
  }

  private final void resetState()
  {
    flags = 0;
    active = null;
    residualExpr = null;
    ((SessionContext)context).sqlHelp.resetIndexCursor(((SessionContext)context).bestCursor);
    ((SessionContext)context).sqlHelp.resetIndexCursor(((SessionContext)context).candidateCursor);
  }

  void setPendingFilter(Expr weight)
  {
    pendingFilter = weight;
  }

  private boolean rejectsRow()
  {
    // A false result overwrites flags with 1 or 2, which empties the cursor and makes ensureState
    // skip refreshing and rebuilding.
    context.setCurrentAgg(this);
    pendingFilter.evaluate(context);
    boolean reject = context.current.getBoolean() == false;
    if (reject)
      flags = ExprCode.isVariable(pendingFilter.kind) ? 1 : 2;
    return reject;
  }

  private final void rebuildState()
  {
    // resetState clears flags and the shared index cursors first so bounds computed afterwards set
    // fresh problem bits; the delegate is chosen before currentFilter, whose result depends on it.
    resetState();
    if (indexPlan == IndexInfo.EMPTY)
      loadIndexPlan(true);
    else if (needsFilter)
      refreshConditions(); // rebuilding cursor

    if (!buildIndex() || preferIndexCursor()) // don't use index if it doesn't help!
    {
      if (usableCount > 0 && original.isTable()) // don't locate non-columns!
        active = useLocateCursor();
      else
        active = original;
    } else
      active = indexCursor;
    residualExpr = currentFilter(); // capture the current filter expr
    updateEstimate();
  }

  private final void loadIndexPlan(boolean allowAll)
  {
    // Plans only while indexPlan is EMPTY; with no ordered conditions the plan stays null.
    // indexSlot below 0 plans over ranges, a named index is planned by slot and name, else no
    // index.
    if (indexPlan == IndexInfo.EMPTY)
    {
      indexPlan = null;
      if (orderedConditions != null && orderedConditions.count > 0)
      {
        buildConditions(allowAll);
        classifyConditions(conditions);
        sortConditions();
        if (indexSlot < 0)
          indexPlan = context.indexPlanner.planWithRange(original, conditions, usableCount, containsCount);
        else if (indexName != null)
          indexPlan = context.indexPlanner.planNamedIndex(original, indexSlot, indexName, conditions, usableCount, containsCount);
        else
          indexPlan = null;
      }
    }
  }

  final int computeFlags(boolean lockMode)
  {
    // The local flags shadows the field. Returns 224 when problem flags are set, 160 for a
    // descending plan, 128 for any plan or multi-valued conditions, else 0; each nonzero result
    // has bit 0x80, which stores lockMode in lockFlag so acceptRow locks accepted table rows.
    if (indexPlan == IndexInfo.EMPTY)
      loadIndexPlan(false);
    int flags = 0;
    if (this.flags != 0)
      flags = 224;
    else if (indexPlan != null && indexPlan.descending)
      flags = 160;
    else if (indexPlan != null || containsCount > 0)
      flags = 128;
    if ((flags&0x80) != 0)
      lockFlag = lockMode ? Boolean.TRUE : Boolean.FALSE;
    return flags;
  }

  private final boolean refreshCursor()
  {
    // Returns true when state is settled, false to ask for a rebuild. Any bit left after clearing
    // bit 1 means no rows and no further work. A flagged state with no index cursor is rebuilt, as
    // is a parent-plan index whose count passes rowThreshold; otherwise the range and delegate are
    // redone, or the locate values refreshed.
    boolean old = flags != 0;
    flags &= ~1;
    if (needsFilter)
      refreshConditions();
    if (flags != 0)
      return true;
    if (indexCursor == null && old)
      return false;
    if (indexCursor != null)
    {
      resetIndexRange(indexCursor);
      long size = indexCursor.getRowCount();
      if (indexPlan != null && indexPlan.parent != null && (size > rowThreshold))
        return false;
      if (preferIndexCursor())
        active = usableCount > 0 && original.isTable() ? useLocateCursor() : original;
      else
        active = indexCursor;
    } else if (locateCursor != null)
      useLocateCursor();
    residualExpr = currentFilter();
    updateEstimate();
    return true;
  }

  IndexedQueryCursor(QueryContext context, Cursor base_Cursor, ExprList join_Keys, Expr indexCondition, ColumnMap join_Map, Expr pending_Expr, int join_Index$)
  {
    // EMPTY marks the plan as not yet computed, and indexSlot -1 selects planWithRange in
    // loadIndexPlan.
    this.context = context;
    original = base_Cursor;
    orderedConditions = join_Keys;
    extraFilter = indexCondition;
    indexPlan = IndexInfo.EMPTY;
    indexSlot = -1;
    joinMap = join_Map;
    pendingFilter = pending_Expr;
    joinIndex = join_Index$;
  }

  public String[] getKeyColumnNames()
  {
    // Empty when flags are set, the index keys when the index is active, else the locate keys if a
    // locate cursor exists, else null.
    ensureState();
    if (flags != 0)
      return noKeyColumns;
    if (indexCursor != null && active == indexCursor)
      return indexCursor.getKeyColumnNames();
    if (locateCursor != null)
      return locateCursor.getKeyColumnNames();
    return null;
  }

  final boolean isUniqueOrEmpty()
  {
    return flags != 0 || indexCursor!=null && indexCursor.isUnique;
  }


  public void remap(boolean test)
  {
    if (joinMap != null)
      joinMap.assignIndexes(test, 0, -1);
    else
      original.remap(test);
  }

  public void discard()
  {
    (base != null ? base : original).discard();
    if (indexPlan != IndexInfo.EMPTY)
      context.releaseIndexInfo(indexPlan);
    context.releaseList(orderedConditions);
    context.releaseList(conditions);
    orderedConditions = null;
    conditions = null;
    indexPlan = IndexInfo.EMPTY;
  }



  public void addJoinMap()
  {
    joinCursor.markCursorPosition(joinIndex);
  }


  public void addJoinPart(Cursor join)
  {
    joinCursor = (MultiJoinCursor)join;
    ColumnMap copy = context.newColumnMap();
    copy.addAll(joinMap);
    joinCursor.markCursorPosition(joinIndex);
    joinCursor.addCursor(this, copy);
  }

  private void ensureState()
  {
    // Skips all work when flags equals 2 or a pending filter rejects the current row; otherwise an
    // existing delegate is refreshed, and the state is rebuilt when there is none or the refresh
    // returns false.
    if (flags != 2 &&
      (pendingFilter == null || !rejectsRow()) &&
      (active == null || !refreshCursor()))
      rebuildState();
  }

  /**
   * A base cursor that prepares into a different one (a sort, into a temporary table of its rows)
   * is read through that one, which close drops: prepared again (a correlated subquery, for each
   * outer row, or a sort over this one), the base is prepared again and the keys read its new rows,
   * as they read the new row values of an original that prepares into itself (a join beneath it
   * reads new sorted copies). Calculated column setup runs once; ensureState runs on every call.
   */
  public Cursor prepare()
  {
    Cursor sub = original.prepare();
    // The locate cursor and delegate were built on the previous cursor, so both are dropped.
    if (sub != original)
    {
      base = original;
      original = sub;
      locateCursor = null;
      active = null;
    }
    // Runs only on later calls, re-initialising pass-through keys against the possibly new
    // original.
    for (int i = 0; prepared && i < (joinMap == null ? original.getColumnCount() : joinMap.count); i++)
      if (joinMap == null || joinMap.refs[i].expr == null)
        initKey(original, i, joinMap == null ? i : joinMap.refs[i].index);
    original.remap(true);
    // init our own value source for calculated columns
    if (!prepared)
    {
      prepared = true;
      calcPending = false;

      if (joinMap == null)
      {
        // without a mapping every column of the original passes through
        int count = original.getColumnCount();
        init(((SessionContext)context).sqlHelp, context.connection, this.original, count);
        for (int i = 0; i < count; i++)
          initKey(original, i, i);
      }
      else
      {
        init(((SessionContext)context).sqlHelp, context.connection, this.original, joinMap.count);
        for (int i = 0; i < joinMap.count; i++)
        {
          ColumnInfo column = joinMap.refs[i];
          if (column.expr == null)
            initKey(original, i, column.index);
          else
          {
            if (columns == null) // lazily build our column set
              getColumns();
            initCalcKey(original, i, columns[i]);
            calcPending = true;
          }
        }
        if (calcPending)
          initCalcs(columns);
      }
    }
    ensureState();
    return this;
  }

  final ColumnMap getJoinMap()
  {
    return joinMap;
  }

//========================================
// Cursor methods
//========================================
  public long getThisInternalRow(int id)
  {
    return original.getThisInternalRow(id);
  }

  public Variant getAggValue(int id)
  {
    throw new RuntimeException("check this out");
  }

  /**
   * A column passed through is read from the original (an outer join reads null for the side it
   * pads); a calculated one from this cursor.
   */
  public Variant getValue(int column)
  {
    ColumnInfo ref = joinMap == null ? null : joinMap.refs[column];
    if (ref != null && ref.expr != null)
      return super.getValue(column);
    return original.getValue(ref == null ? column : ref.index);
  }

  public Variant getValue(ColumnInfo index)
  {
    // A non-negative index reads the active delegate, an expression is evaluated in the context,
    // and otherwise the value is the delegate's internal row number for id 0.
    if (index.index >= 0)
      return active.getValue(index.index);
    if (index.expr != null)
    {
      index.expr.evaluate(context);
      return context.current;
    } else
    {
      context.current.setLong(active.getThisInternalRow(0));
      return context.current;
    }
  }

  public void calc(int id, Variant value)
  {
    ColumnInfo index = joinMap.refs[id];
    index.expr.evaluate(context);
    value.setVariant(context.current);
  }

  public void close()
  {
    original.close();
    if (base != null)
      original = base;
  }

  private final boolean acceptRow()
  {
    // Filtering comes first, so rejected rows are neither calculated nor locked.
    context.setCurrentAgg(this);
    if (residualExpr != null)
    {
      residualExpr.evaluate(context);
      if (context.current.getBoolean() == false)
          return false;
    }
    if (calcPending)
      calc();
    if (lockFlag != null && original.isTable())
      ((SessionContext)context).sqlHelp.lockRow(original, lockFlag.booleanValue());
    return true;
  }

  public boolean next()
  {
    if (flags != 0)
      return false;
    while (active.next())
    {
      if (acceptRow())
        return true;
    }
    return false;
  }

  public boolean first()
  {
    if (flags != 0)
      return false;
    // A rejected first row continues with next.
    if (!active.first())
      return false;
    if (acceptRow())
      return true;
    else
      return next();
  }

  public long getRowCount()
  {
    if (flags != 0)
      return 0;
    long rows = active.getRowCount();
    if (rows <= 0)
      return rows;
    return residualExpr != null ? -1 : rows; // unknown count with a residual filter
  }

  public Column[] getColumns()
  {
    // Built once: the base's columns pass through, or one column per join map entry.
    if (columns == null)
    {
      if (joinMap == null)
        columns = original.getColumns();
      else
      {
        columns = new Column[joinMap.count];
        for (int i = 0; i < joinMap.count; i++)
          columns[i] = joinMap.refs[i].makeColumn();
      }
    }
    return columns;
  }
}
