/*
 * Joins several cursors by nested loops, visiting the cursors in a chosen order and testing each
 * join predicate at the first level where all the cursors it names are positioned. prepare() sets
 * up the join once. first() and next() then position the cursors through iterate(), which
 * backtracks to an outer level when an inner cursor runs out. Filters read row values back through
 * getValue. The cursor registers itself as the row source, and every result passes through the
 * shared context.current.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCombineCursor;
import com.borland.dx.dataset.Variant;

class NestedLoopMultiJoinCursor extends SqlCombineCursor implements RowValueSource {
  private Expr finalFilter;
  private Expr[] levelFilters;
  private int cursorCount;
  private ColumnMap joinContext;
  private int[] order;
  private int[] remapIndex;
  private ExprList joinInfo;
  private MultiJoinCursor joinPart;
  private QueryContext context;
  /**
   * Orders the cursors by how many join predicates name each one, most first, so that the
   * most-connected cursors are placed in the outer loops. For example, counts [1,2,1] produce the
   * order [1,0,2].
   */
  private final int[] computeOrder(int n) {
    int[] counts = new int[n];
    countRefs(counts, joinInfo);
    int[] result = new int[n];
    for (int x = 0; x < n; x++) {
      result[x] = x;
    }
    for (int x = 0; x < n; x++) {
      for (int y = x + 1; y < n; y++) {
        if (counts[x] < counts[y]) {
          int tmp = counts[x];
          counts[x] = counts[y];
          counts[y] = tmp;
          int tmpIdx = result[x];
          result[x] = result[y];
          result[y] = tmpIdx;
        }
      }
    }
    return result;
  }
  private final void countRefs(int[] counts, ExprList keys) {
    for (int i = 0; i < keys.count; i++) {
      Expr expr = keys.items[i];
      if (ExprCode.isJoin(expr.kind)) {
        int leftIdx = remapCursor(ExprCode.leftOf(expr.kind));
        int rightIdx = remapCursor(ExprCode.rightOf(expr.kind));
        ++counts[leftIdx];
        ++counts[rightIdx];
      }
    }
  }
  /**
   * Without a remap table, a cursor slot is used as the index directly.
   */
  private final int remapCursor(int i) {
    return remapIndex != null ? remapIndex[i] : i;
  }
  private final void addLevelFilter(int level, Expr expr) {
    if (levelFilters[level] == null) {
      levelFilters[level] = expr;
    }
    else {
      // A second filter on the same level is joined to the first one with queryPlan.combine, so
      // each level holds one expression.
      levelFilters[level] = context.queryPlan.combine(0, levelFilters[level], expr);
    }
  }
  public void remap(boolean flag) {
    joinContext.assignIndexes(flag, 0, -1);
  }
  private final void initJoin() {
    cursorCount = cursors.length;
    order = null;
    int length = cursors.length;
    ExprList keys = joinInfo;
    if (keys != null && keys.count > 0) {
      // With two cursors or fewer, every predicate goes into one filter, which is checked only at
      // the last level.
      if (length <= 2) {
        finalFilter = keys.build(context.queryPlan);
      }
      else {
        order = computeOrder(length);
        int[] levelOf = new int[length];
        for (int l = 0; l < length; l++) {
          levelOf[order[l]] = l;
        }
        levelFilters = new Expr[length];
        for (int i = 0; i < keys.count; i++) {
          Expr expr = keys.items[i];
          // Predicates that are not joins are tested at the last level. A join is tested at the
          // deeper of its two cursors' levels. For example, with the order [1,0,2], a join of
          // cursors 0 and 2 lands on level 2.
          int level = length - 1;
          if (ExprCode.isJoin(expr.kind)) {
            level = Math.max(levelOf[remapCursor(ExprCode.leftOf(expr.kind))], levelOf[remapCursor(ExprCode.rightOf(expr.kind))]);
          }
          addLevelFilter(level, expr);
        }
      }
    }
    if (order == null) {
      order = new int[length];
      for (int i = 0; i < length; i++) {
        order[i] = i;
      }
    }
  }
  /**
   * Steps through the cursors in array order, like an odometer, without any filter. The last
   * cursor moves first. When it runs out, the nearest earlier cursor that can advance moves, and
   * every cursor after it is reset with first().
   */
  public boolean o_next() {
    int count = cursorCount;
    boolean result = cursors[--count].next();
    while (true) {
      if (result) {
        return true;
      }
      while (--count >= 0 && !cursors[count].next()) {
        ;
      }
      if (count < 0) {
        return false;
      }
      while (true) {
        count++;
        if (count >= cursorCount) {
          break;
        }
        cursors[count].first();
      }
      result = true;
    }
  }
  public Variant getAggValue(int i) {
    return null;
  }
  /**
   * A non-negative altIndex reads a column or evaluates ref.expr. Otherwise the result is the
   * internal row number of the slot's cursor. All these results share context.current, so a caller
   * must read the value before the next evaluation.
   */
  public Variant getValue(ColumnInfo ref) {
    int tableIndex = ref.altIndex;
    if (tableIndex >= 0) {
      if (ref.expr == null) {
        return getValue(tableIndex);
      }
      ref.expr.evaluate(context);
      return context.current;
    }
    tableIndex = remapCursor(ref.slot);
    context.current.setLong(cursors[tableIndex].getThisInternalRow(0));
    return context.current;
  }
  private final boolean checkFilter(int index) {
    Ast filter = null;
    // Without per-level filters, only the last level has a filter to check.
    if (levelFilters != null) {
      filter = levelFilters[index];
    }
    else {
      if (index == cursorCount - 1) {
        filter = finalFilter;
      }
    }
    if (filter == null) {
      return true;
    }
    context.setCurrentAgg(this);
    filter.evaluate(context);
    return context.current.getBoolean();
  }
  /**
   * Advances the cursor at the given level. While the filters pass, it descends, resetting each
   * deeper cursor with first(); a filter that fails loops back to advance the same level again. An
   * exhausted cursor moves back one level. The method returns true once all levels are positioned,
   * and false when level 0 runs out or a deeper cursor is empty.
   */
  private final boolean iterate(int level) {
    int cursorIdx = order[level];
    while (level >= 0 && level < cursorCount) {
      if (!cursors[cursorIdx].next()) {
        if (--level < 0) {
          return false;
        }
        cursorIdx = order[level];
        continue;
      }
      // descend into the following levels while the filters hold
      while (checkFilter(level)) {
        level++;
        if (level >= cursorCount) {
          break;
        }
        cursorIdx = order[level];
        if (!cursors[cursorIdx].first()) {
          return false;
        }
      }
    }
    return true;
  }
  public boolean next() {
    return iterate(cursorCount - 1);
  }
  /**
   * Positions each cursor in join order. The first level whose filter fails is handed to iterate,
   * which advances from there.
   */
  public boolean first() {
    remap(false);
    for (int i = 0; i < cursorCount; i++) {
      int cursorIdx = order[i];
      if (!cursors[cursorIdx].first()) {
        return false;
      }
      if (!checkFilter(i)) {
        return iterate(i);
      }
    }
    return true;
  }
  public void close() {
    for (int i = 0; i < cursors.length; i++) {
      if (cursors[i] != null) {
        cursors[i].close();
      }
    }
  }
  public void discard() {
    for (int i = 0; i < cursors.length; i++) {
      if (cursors[i] != null) {
        cursors[i].discard();
        cursors[i] = null;
      }
    }
    context.releaseColumnMap(joinContext);
  }
  /**
   * A negative count (set by the second constructor) means the join is not set up yet, so initJoin
   * runs once before the superclass prepares.
   */
  public Cursor prepare() {
    if (cursorCount < 0) {
      initJoin();
      return super.prepare();
    }
    boolean allPrepared = true;
    for (int i = 0; i < cursorCount; i++) {
      // The non-short-circuit &= prepares every cursor even after one has failed.
      allPrepared &= prepareCursor(i);
    }
    if (!allPrepared) {
      // prepareCursor has already discarded and cleared the failed cursors, so only the prepared
      // ones are handed to joinPart.
      transferCursors();
    }
    return allPrepared ? this : null;
  }
  private final void transferCursors() {
    for (int i = 0; i < cursors.length; i++) {
      if (cursors[i] != null) {
        cursors[i].addJoinPart(joinPart);
        cursors[i] = null;
      }
    }
  }
  private final boolean prepareCursor(int i) {
    Cursor cursor = cursors[i];
    if (cursor.prepare() != null) {
      return true;
    }
    cursors[i] = null;
    cursor.discard();
    return false;
  }
  NestedLoopMultiJoinCursor(QueryContext context, Cursor[] cursors, Expr finalFilter) {
    super(cursors);
    this.context = context;
    this.finalFilter = finalFilter;
  }
  NestedLoopMultiJoinCursor(QueryContext context, MultiJoinCursor joinPart, Cursor[] cursors, int[] remapIndex, ExprList joinInfo,
              ColumnMap joinContext) {
    super(cursors);
    this.context = context;
    this.joinPart = joinPart;
    this.joinInfo = joinInfo;
    this.remapIndex = remapIndex;
    this.joinContext = joinContext;
    this.cursorCount = -1;
  }
}
