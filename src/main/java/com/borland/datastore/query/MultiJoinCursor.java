/*
 * Joins several table cursors under a set of join predicates, merging them until ideally one
 * cursor remains, which prepare returns. prepare first checks a constant condition, then
 * initialize sizes the slot arrays to the table count and passes this cursor to each table
 * cursor's addJoinPart; addCursor and markCursorPosition fill the slots. executeJoin runs three
 * phases that consume pendingFilters: runJoinLoop merges groups with sorted multi-way joins,
 * greedyJoin makes index joins into base tables, and joinAllPairs sort-merges the remaining pairs.
 * If several cursors survive, buildFinalCursor nests them in a loop join filtered by whatever
 * predicates are left.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SortCursorAccess;
import com.borland.datastore.SqlIndexCursor;

class MultiJoinCursor extends Cursor {
  private QueryContext context;
  private IndexedQueryCursor[] tableCursors;
  private Cursor[] cursors;
  /**
   * Column map per cursor slot, parallel to cursors; a merge moves a slot's columns into the
   * surviving slot.
   */
  private ColumnMap[] rowBuffers;
  /**
   * Join predicates not yet used; a used entry is set to null and the list is compacted
   * afterwards.
   */
  private ExprList pendingFilters;
  private ExprList postFilters;
  private ExprList initialFilters;
  private Expr constantCondition;
  private Cursor resultCursor;
  private Cursor auxCursor;
  private int cursorCount;
  /**
   * Maps a table number taken from an expression kind to its current cursor slot; merges and
   * compaction rewrite entries so merged tables point at the surviving slot.
   */
  private int[] cursorIndexMap;
  /**
   * Per-slot counters that exist only during runJoinLoop; limit holds an estimated sort size in
   * bytes.
   */
  private RowCounter[] joinStates;

  /**
   * An index join into inner is allowed only for a simple, non-temporary base-table cursor with
   * more estimated rows than one sixteenth of the other side's: an outer of 1600 rows gives 100,
   * so inner needs more than 100.
   */
  static boolean canJoinCursors(Cursor right, Cursor inner) {
    if (! (inner instanceof IndexedQueryCursor)) {
      return false;
    }

    IndexedQueryCursor iqcInner = (IndexedQueryCursor) inner;
    if (iqcInner.isSimple() && iqcInner.original.isTable() &&
        !iqcInner.original.isTemp() &&
        right.getEstimatedRowCount() >> 4 < iqcInner.original.getEstimatedRowCount()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Appends source's columns to remain and frees the source slot. With release, the old source map
   * is refilled with the combined columns and returned as a separate output map; otherwise it goes
   * back to the context and null is returned.
   */
  private final ColumnMap mergeRows(int remain, int source, boolean release) {
    rowBuffers[remain].addAll(rowBuffers[source]);
    ColumnMap version = rowBuffers[source];
    rowBuffers[source] = null;

    if (release) {
      version.clear();
      version.addAll(rowBuffers[remain]);
      return version;
    }
    else {
      context.releaseColumnMap(version);
    }

    return null;
  }

  private final void replaceCursorIndex(int fromIndex, int toIndex) {
    // Repoints every table mapped to slot toIndex at slot fromIndex.
    for (int i = 0; i < cursorIndexMap.length; i++) {
      if (cursorIndexMap[i] == toIndex) {
        cursorIndexMap[i] = fromIndex;
      }
    }
  }

  // Cursors array can have holes after merging; compacts it and returns the new index of base.
  private final int compactCursors(int base) {
    // Fills each hole at i by moving the last live entry into it with its row buffer and
    // join-state limit, and repoints the table map. Example: [A, null, C] with base 2 moves C to
    // slot 1, sets cursorCount to 2 and returns 1.
    int stop = cursorCount;
    for (int i = 0; i < stop; i++) {
      if (cursors[i] == null) {
        while (cursors[--stop] == null) { // remove dead entries at end.
          replaceCursorIndex(base, stop);
        }

        // The scan has passed the last live entry, so the remaining holes are all trailing and
        // stop + 1 is the live count.
        if (i > stop) {
          stop++;
          break;
        }

        // Tables that pointed at the hole go to base, then the moved entry's tables follow it from
        // stop to i.
        replaceCursorIndex(base, i);
        cursors[i] = cursors[stop];
        cursors[stop] = null;
        replaceCursorIndex(i, stop);

        ColumnMap buff = rowBuffers[i];
        rowBuffers[i] = rowBuffers[stop];
        rowBuffers[stop] = buff;

        if (joinStates != null) {
          joinStates[i].limit = joinStates[stop].limit;
        }

        if (stop == base)
          base = i; // track base
      }
    }

    cursorCount = stop;
    return base;
  }

  /**
   * Wraps each comparison whose commonType is 12, 16, 17 or 18 in a SortCheckExpr bound to the
   * sort cursor and to its position in the list; other comparisons are skipped, and null is
   * returned when none match.
   */
  static final ExprList buildSortFilters(QueryContext context, SortCursorAccess cursor, ExprList exprlist) {
    ExprList expressions = null;
    if (exprlist != null) {
      for (int i = 0; i < exprlist.count; i++) {
        ComparisonExpr cmp = exprlist.items[i].asComparison();
        if (cmp != null) {
          switch (cmp.commonType) {

            case 12:
            case 16:
            case 17:
            case 18:
              if (expressions == null) {
                expressions = context.newExprList();
              }
              expressions.add(new SortCheckExpr(cmp, cursor, i));
            default:
              break;
          }
        }
      }
    }

    return expressions;
  }

  /**
   * Moves into expressions, created on demand, every pending filter linking slots leftId and
   * rightId in either direction and nulls its pending entry; with single only simple joins
   * qualify. Passing one slot twice collects predicates whose two tables now share a merged slot.
   */
  private final ExprList extractJoinFilters(ExprList expressions, int leftId, int rightId, boolean single) {
    for (int i = 0; i < pendingFilters.count; i++) {
      Expr expression = pendingFilters.items[i];
      if (expression != null) {
        if (!single || ExprCode.isSimpleJoin(expression.kind)) {
          int leftCursorId = cursorIndexMap[ExprCode.leftTable(expression.kind)];
          int rightCursorId = cursorIndexMap[ExprCode.rightTable(expression.kind)];

          if (leftCursorId == leftId && rightCursorId == rightId ||
              rightCursorId == leftId && leftCursorId == rightId) {
            if (expressions == null) {
              expressions = context.newExprList();
            }
            expressions.add(expression);
            pendingFilters.items[i] = null;
          }

        }
      }
    }
    return expressions;
  }

  /**
   * Each round takes the first pending filter, gathers every filter between its two slots, sorts
   * both sides on the join columns and joins them into a temporary cursor in the left slot; the
   * first filter is always among those removed, so the loop ends.
   */
  private final void joinAllPairs() {
    while (pendingFilters.count > 0) {
      Expr expression = pendingFilters.items[0];
      int leftId = cursorIndexMap[ExprCode.leftTable(expression.kind)];
      int rightId = cursorIndexMap[ExprCode.rightTable(expression.kind)];

      ExprList checks = extractJoinFilters(null, leftId, rightId, false);
      Cursor mergeL = cursors[leftId];
      Cursor mergeR = cursors[rightId];
      mergeL.remap(false);
      mergeR.remap(false);

      int[] lcols = new int[checks.count];
      int[] rcols = new int[checks.count];
      collectJoinColumns(checks, 0, cursorIndexMap, leftId, 0, lcols, 0, rcols);

      SortedCursor mapL = SortedCursor.wrapUnsorted(context, mergeL, mergeL.getColumns(),
                                                    mergeL.getColumns(), lcols, true, true);
      SortedCursor mapR = SortedCursor.wrapUnsorted(context, mergeR, mergeR.getColumns(),
                                                    mergeR.getColumns(), rcols, true, true);

      ColumnMap output = mergeRows(leftId, rightId, true);
      NestedLoopJoinCursor mergeCursor = new NestedLoopJoinCursor(context, this, mapL, mapR, checks.count,
                                          false, false, null, checks, output);
      // With only these two cursors left, the post filters apply to this join too.
      if (cursorCount == 2) {
        mergeCursor.applyJoinKeys(postFilters, false);
      }

      mergeCursor.applyJoinKeys(buildSortFilters(context, mergeCursor, checks), false);
      Cursor cursor = context.callingState.makeTempCursor(context, mergeCursor, false);
      cursors[leftId] = cursor.prepare();
      cursors[rightId] = null;

      // After compaction, filters whose two tables now share the merged slot become residual
      // conditions of this join.
      leftId = compactCursors(leftId);
      checks = extractJoinFilters(null, leftId, leftId, false);
      mergeCursor.applyJoinKeys(checks, true);

      mergeCursor.remap(false);
      pendingFilters.compact();
      mergeCursor.setJoinCursor(cursor);
    }
  }

  /**
   * Index join: the right slot must hold an IndexedQueryCursor. Its residual plus the planner's
   * join expression form the post condition, and the filters listed in info.keyColumns move out of
   * pendingFilters into checks.
   */
  private void joinWithTable(IndexInfo info, int leftId, int rightId) {
    Cursor leftCursor = cursors[leftId];
    IndexedQueryCursor rightCursor = (IndexedQueryCursor) cursors[rightId];

    Expr post = rightCursor.getResidual();
    Expr join = info.buildExpr(context, pendingFilters);
    if (join != null) {
      post = (post == null) ? join : context.queryPlan.makeBinary(0, post, join);
    }

    SqlIndexCursor indexCursor = null;
    // With no chosen index, the join cursor is made from the table and an empty expression array.
    if (info.index == null) {
      indexCursor = ((SessionContext)context).sqlHelp.mkJoinCursor(rightCursor.original, new Expr[0]);
    }
    else {
      indexCursor = ((SessionContext)context).sqlHelp.mkJoinCursor(rightCursor.original,
                                                                    null,
                                                                    info.index,
                                                                    false);
    }

    ColumnMap output = mergeRows(leftId, rightId, true);
    ExprList checks = context.newExprList();
    for (int i = 0; i < info.keyCount; i++) {
      checks.add(pendingFilters.items[info.keyColumns[i]]);
      pendingFilters.items[info.keyColumns[i]] = null;
    }

    IndexJoinCursor recs = new IndexJoinCursor(context, this, leftCursor, rightCursor,
                                               leftCursor, false, indexCursor,
                                               info.sortCols, post, checks, output);
    Cursor cursor = context.callingState.makeTempCursor(context, recs, false);
    cursors[leftId] = cursor;
    cursors[rightId] = null;
    leftId = compactCursors(leftId);

    recs.applyFilter(buildSortFilters(context, recs, checks), false);
    recs.applyFilter(extractJoinFilters(null, leftId, leftId, false), true);

    // When this was the last pair, the post filters apply here.
    if (cursorCount == 1) {
      recs.applyFilter(postFilters, false);
    }

    pendingFilters.compact();
    cursors[leftId] = cursor.prepare();
    recs.setSourceCursor(cursor);
  }

  /**
   * Returns null unless inner passes canJoinCursors; otherwise returns the index planner's plan
   * for inner's table over the pending filters between the two slots, which the caller must
   * release.
   */
  private IndexInfo planJoin(int mergeId, int joinId) {
    Cursor cursor = cursors[mergeId];
    Cursor inner = cursors[joinId];

    if (! canJoinCursors(cursor, inner))
      return null;

    cursor.remap(false);
    IndexInfo join = context.indexPlanner.plan(
                         inner.original, pendingFilters, cursorIndexMap, mergeId, joinId);
    return join;
  }

  private final void greedyJoin() {
    boolean stop = true;
    // After a successful index join the scan restarts at 0, since the filter list was compacted;
    // it ends when a full pass finds no pair to index-join.
    for (int iter = 0; pendingFilters.count > iter; iter = (stop) ? 0 : (iter + 1)) {
      Expr expression = pendingFilters.items[iter];
      int leftId = cursorIndexMap[ExprCode.leftTable(expression.kind)];
      int rightId = cursorIndexMap[ExprCode.rightTable(expression.kind)];

      IndexInfo leftPlan = planJoin(leftId, rightId);
      IndexInfo rightPlan = planJoin(rightId, leftId);
      
      // When both directions are possible, the index join goes into the slot with more estimated
      // rows.
      boolean swap = cursors[rightId].getEstimatedRowCount() > cursors[leftId].getEstimatedRowCount();

      stop = true;

      if (leftPlan != null && (rightPlan == null || swap)) {
        joinWithTable(leftPlan, leftId, rightId);
      }
      else if (rightPlan != null)
        joinWithTable(rightPlan, rightId, leftId);
      else
        stop = false;

      // Both plans go back to the context whether or not they were used.
      context.releaseIndexInfo(leftPlan);
      context.releaseIndexInfo(rightPlan);
    }
  }

  /**
   * For each binary filter from start, writes the column index on slot groupset's side into alc
   * and the other side's into arc, beginning at lstart and rstart, and returns how many were
   * written; the side is decided by the left operand's table. Example: t1.c3 = t2.c5 with groupset
   * as t1's slot writes 3 to alc and 5 to arc.
   */
  static final int collectJoinColumns(ExprList exprlist, int start, int[] cidMap, int groupset,
                                      int lstart, int[] alc, int rstart, int[] arc) {

    lstart--;
    rstart--;

    for (int i = start; i < exprlist.count; i++) {
      BinaryExpr cmp = exprlist.items[i].asBinary();
      int lcol = cmp.left.toColumnRef().column.index;
      int rcol = cmp.right.toColumnRef().column.index;
      int base = ExprCode.tableOf(((Expr) cmp.left).kind);
      if (cidMap != null) {
        base = cidMap[base];
      }

      if (base == groupset) {
        alc[++lstart] = lcol;
        arc[++rstart] = rcol;
      }
      else {
        alc[++lstart] = rcol;
        arc[++rstart] = lcol;
      }
    }

    return exprlist.count - start;
  }

  /**
   * Joins base with every slot marked in its counter in one multi-way join: each partner's filters
   * are extracted, the base-side columns go to cols and the partner-side columns to a per-partner
   * key array, and the partner is sorted on its keys and removed from the slot list.
   */
  private final void mergeGroup(int base) {
    Cursor mergeBase = cursors[base];
    mergeBase.remap(false);
    int count = rowBuffers[base].count;
    RowCounter counter = joinStates[base];
    // tables[0] is reserved for base and the partners take slots 1 to hits.
    Cursor[] tables = new Cursor[1 + counter.hits];
    ExprList join = null;

    int off = 0;
    int[] cols = new int[counter.rows];

    int n = 0;
    int p = 0;
    // Per-partner key counts are built only when counter.rows, which also sizes cols, exceeds the
    // partner count.
    int[] lengths = (counter.rows > counter.hits) ? new int[1 + counter.hits] : null;

    for (int i = 0; i < cursorCount; i++) {
      if (counter.isSet(i)) {

        Cursor cursor = cursors[i];
        cursor.remap(false);

        join = extractJoinFilters(join, base, i, true);
        int[] next = new int[join.count - p];
        off += collectJoinColumns(join, p, cursorIndexMap, base, off, cols, 0, next);
        n++;

        // kept open by the sort: the join prepared again sorts it again (a derived table's copy
        // is dropped as it closes)
        tables[n] = SortedCursor.wrapUnsorted(context, cursor, cursor.getColumns(),
                                              cursor.getColumns(), next, true, true);
        if (lengths != null)
          lengths[n] = join.count - p;

        cursors[i] = null;
        mergeRows(base, i, false);
        p = join.count;
      }
    }
    tables[0] = mergeBase;

    ColumnMap output = context.newColumnMap();
    output.addAll(rowBuffers[base]);

    MultiWayJoinCursor mergeCursor = new MultiWayJoinCursor(context, this, tables, cols, lengths,
																													 0, false, join, output);
    base = compactCursors(base);
    mergeCursor.addConditions(buildSortFilters(context, mergeCursor, join), false);
    mergeCursor.addConditions(extractJoinFilters(null, base, base, false), true);
    if (cursorCount == 1) {
    	mergeCursor.addConditions(postFilters, false);
    }
    pendingFilters.compact();

    // If the multi-way join cannot run, the base buffer is cut back to its earlier column count,
    // each extracted filter gets bit 0x1000000 in its kind, and the join is released.
    if (!mergeCursor.canExecute()) {
      rowBuffers[base].truncate(count);
      for (int i = 0; i < join.count; i++) {
        ((Expr) join.items[i]).kind |= 0x1000000;
      }
      tables[0] = null;
      mergeCursor.release();
    }
    else {
      // With other slots left, the result is copied into a prepared temporary cursor and its
      // sort-size estimate refreshed for the next pickNextGroup; a sole remaining cursor is
      // prepared directly.
      if (cursorCount > 1) {
      	mergeCursor.setSourceCursor(null);
        // the copy reads the joined rows now: their columns take their places in them first
        mergeCursor.remap(false);
        Cursor cursor = context.callingState.makeTempCursor(context, mergeCursor, false);
        cursors[base] = cursor.prepare();
        mergeCursor.setSourceCursor(cursor);
        joinStates[base].limit = estimateSortBytes(cursor);
      }
      else {
        cursors[base] = mergeCursor.prepare();
      }
    }
  }

  /**
   * Resets each counter to the slot count and records every simple join on both of its slots'
   * counters with the partner's limit and the sort memory. Returns the slot with the most hits,
   * ties going to the larger limit, or -1 when no slot has any.
   */
  private final int pickNextGroup() {
    for (int i = 0; i < cursorCount; i++) {
      joinStates[i].clearAndResize(cursorCount);
    }

    int max = ((SessionContext)context).sqlHelp.getSortMemory();
    for (int i = 0; i < pendingFilters.count; i++) {
      Expr expression = pendingFilters.items[i];
      if (ExprCode.isSimpleJoin(expression.kind)) {

        int leftCursorId = cursorIndexMap[ExprCode.leftTable(expression.kind)];
        int rightCursorId = cursorIndexMap[ExprCode.rightTable(expression.kind)];

        joinStates[leftCursorId].recordRun(rightCursorId, joinStates[rightCursorId].limit, max);
        joinStates[rightCursorId].recordRun(leftCursorId, joinStates[leftCursorId].limit, max);
      }
    }

    int idx = -1;
    int hits = 0;

    for (int i = 0; i < cursorCount; i++) {
      if (joinStates[i].hits > hits ||
          joinStates[i].hits == hits && idx >= 0 &&
          joinStates[i].limit > joinStates[idx].limit) {

        hits = joinStates[i].hits;
        idx = i;
      }
    }

    return idx;
  }

  /**
   * Rows times row size, clamped to Integer.MAX_VALUE when a factor or the product exceeds it or
   * the row estimate is negative: 1,000,000 rows of 4,096 bytes gives 4,096,000,000, which is
   * clamped.
   */
  static final int estimateSortBytes(Cursor cursor) {
    long count = cursor.getEstimatedRowCount();
    long width = cursor.getEstimatedRowSize();
    long size = count * width;

    if (count > Integer.MAX_VALUE || width > Integer.MAX_VALUE ||
        size > Integer.MAX_VALUE || count < 0) {
      size = Integer.MAX_VALUE;
    }

    return (int) size;
  }

  private final void initJoinStates() {
    joinStates = context.newRowCounters(cursorCount);
    for (int i = 0; i < cursorCount; i++) {
      joinStates[i].setLimit(estimateSortBytes(cursors[i]));
    }
  }

  private final void runJoinLoop() {
    initJoinStates();
    // Merges groups until no slot has a simple join left, then returns the counters to the
    // context.
    for (int base = pickNextGroup(); base >= 0; base = pickNextGroup()) {
      mergeGroup(base);
    }
    context.releaseRowCounters(joinStates);
    joinStates = null;
  }

  final void addFilters(ExprList expressions) {
    if (pendingFilters == null)
      pendingFilters = context.newExprList();
    pendingFilters.addAll(expressions);
  }

  /**
   * Puts a cursor and its output columns in the next slot; during runJoinLoop its size estimate is
   * recorded too.
   */
  final void addCursor(Cursor cursor, ColumnMap output) {
    context.newColumnMap();
    if (joinStates != null) {
      joinStates[cursorCount].limit = estimateSortBytes(cursor);
    }

    cursors[cursorCount] = cursor;
    rowBuffers[cursorCount++] = output;
  }

  final void markCursorPosition(int cursorId) {
    // Maps a table number to the slot the next addCursor will fill.
    cursorIndexMap[cursorId] = cursorCount;
  }

  private final void releaseRows() {
    // Returns the remaining buffers to the context; buildFinalCursor sets cursorCount to zero
    // first, so the buffer it hands over is not released.
    for (int i = 0; i < cursorCount; i++) {
      rowBuffers[i] = context.releaseColumnMap(rowBuffers[i]);
      cursors[i] = null;
    }
    cursorCount = 0;
  }

  private final void initialize() {
    // Fresh pending filters are copied from the initial list on each initialize, since the join
    // phases consume them.
    if (initialFilters != null) {
      pendingFilters = context.newExprList();
      pendingFilters.addAll(initialFilters);
    }

    cursorCount = 0;
    cursorIndexMap = new int[tableCursors.length];
    cursors = new Cursor[tableCursors.length];
    rowBuffers = new ColumnMap[tableCursors.length];

    for (int i = 0; i < tableCursors.length; i++) {
      tableCursors[i].prepare();
      tableCursors[i].addJoinPart(this);
    }
  }

  private final boolean anyTableEmpty() {
    for (int i = 0; i < tableCursors.length; i++) {
      // A table whose first() fails means the join runs no further and yields no cursor.
      if (!tableCursors[i].first())
        return true;
    }
    return false;
  }

  /**
   * Returns null for an empty table or when more than one cursor survives the three phases;
   * prepare then builds the final nested-loop cursor.
   */
  private final Cursor executeJoin() {
    if (anyTableEmpty()) {
      return null;
    }

    runJoinLoop();
    greedyJoin();
    joinAllPairs();

    if (cursorCount == 1) {
      return cursors[0];
    }
    else {
      return null;
    }
  }

  /**
   * Combines every remaining slot's columns into slot 0 and nests the cursors in a loop join
   * filtered by the unused pending filters plus the post filters.
   */
  private Cursor buildFinalCursor() {
    for (int i = 0; i < cursorCount; i++) {
      cursors[i].remap(false);
    }

    Cursor[] array = cursors;
    if (cursorCount < cursors.length) {
      array = new Cursor[cursorCount];
      for (int i = 0; i < cursorCount; i++) {
        array[i] = cursors[i];
      }
    }

    for (int i = 1; i < cursorCount; i++) {
      mergeRows(0, i, false);
    }

    ExprList post = pendingFilters;
    if (pendingFilters == null)
      post = postFilters;
    else if (postFilters != null)
      post.addAll(postFilters);


    // NestedLoopMultiJoinCursor takes ownership of the merged buffer; the slot is nulled and the count zeroed so
    // releaseRows leaves it alone.
    Cursor cursor = new NestedLoopMultiJoinCursor(context, this, array, cursorIndexMap,
                                    post, rowBuffers[0]);
    pendingFilters = null;
    rowBuffers[0] = null;
    cursorCount = 0;

    return cursor.prepare();
  }

  /**
   * Constant false filter built once; when the condition has an outer reference its kind is set to
   * Integer.MIN_VALUE.
   */
  private Expr falseExpr;
  /**
   * Evaluates the constant condition; when it is false, every table cursor gets the false filter
   * and true is returned so prepare yields null. A condition without outer references is evaluated
   * only once.
   */
  private boolean evaluateConstant() {
    if (falseExpr == null) {
      falseExpr = context.queryPlan.makeConstant(0, false);
      if (ExprCode.hasOuterRef(((Expr) constantCondition).kind)) {
        ((Expr) falseExpr).kind = Integer.MIN_VALUE;
      }
    }

    constantCondition.evaluate(context);
    boolean value = !context.current.getBoolean();

    Expr filter = value ? falseExpr : null;
    for (int i = 0; i < tableCursors.length; i++) {
      tableCursors[i].setConstantFilter(filter);
    }

    if (!ExprCode.hasOuterRef(((Expr) constantCondition).kind)) {
      constantCondition = null;
    }

    return value;
  }

  public void close() {
    for (int i = 0; i < tableCursors.length; i++) {
      tableCursors[i].close();
    }
  }

  public void remap(boolean time) {
    if (resultCursor != null) {
      resultCursor.remap(time);
    }
  }

  public void discard() {
    if (resultCursor != null) {
      resultCursor.discard();
    }
    // the join result read the table cursors but does not discard them (a UNION derived table's
    // rows are dropped as its cursor is discarded)
    for (int i = 0; i < tableCursors.length; i++) {
      tableCursors[i].discard();
    }
  }

  /**
   * On re-prepare, a result cursor that prepares to null is discarded and rebuilt; with join
   * filters pending executeJoin runs, and if several cursors remain buildFinalCursor combines
   * them.
   */
  public Cursor prepare() {
    if (constantCondition != null && evaluateConstant()) {
      return null;
    }

    if (resultCursor == null) {
      initialize();
    }
    else {
      if (resultCursor.prepare() == null) {
        resultCursor.discard();
        resultCursor = null;
      }
    }

    if (pendingFilters != null && pendingFilters.count > 0) {
      resultCursor = executeJoin();
    }

    if (cursorCount > 1) {
      resultCursor = buildFinalCursor();
    }
    releaseRows();

    if (resultCursor != null) {
      resultCursor.remap(false);
    }
    return resultCursor;
  }

  MultiJoinCursor(QueryContext context, IndexedQueryCursor[] children, ExprList join,
                  ExprList post, Expr condition) {
    this.context = context;
    tableCursors = children;
    initialFilters = join;
    postFilters = post;
    constantCondition = condition;
  }
}
