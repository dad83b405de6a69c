/*
 * Picks and builds a concrete join cursor for a join type when prepare is called. For each type it
 * tries strategies in a fixed order: a sort-merge join, an index join, a nested join over sorted
 * sides, and finally a plain loop, full or cross-product cursor. An optional condition is
 * evaluated first; when it is false, the join switches to type 142 and constant-false pending
 * filters go on the affected sides. The built cursor is cached per condition outcome, re-prepared
 * on later calls and rebuilt when that fails. After each prepare, the column indexes of both sides
 * and of joinInfo are reassigned.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlIndexCursor;
import com.borland.dx.dataset.Column;

class JoinStrategyCursor extends Cursor
{
   /**
    * Holds the cursor built when evaluateCondition returned true, which happens when the condition
    * evaluated false. conditionFalseCursor holds the cursor built otherwise, or when there is no
    * condition.
    */
   private Cursor conditionTrueCursor;
   private Cursor conditionFalseCursor;
   private IndexedQueryCursor leftCursor;
   private IndexedQueryCursor rightCursor;
   private Expr condition;
   private Expr residual;
   private ExprList joinKeys;
   private ExprList filter;
   private QueryContext context;
   DataSetAccessor joinInfo;
   /**
    * Set once a sort-merge join could not be made usable, so later prepares skip that strategy.
    */
   private boolean sortFailed;

   private Cursor parentCursor;
   private int originalType;
   private int currentType;
   private Column[] columns;
   private Expr nullConstant;

   public void remap(boolean resetDest)
   {
      // Left columns are numbered from 0 and the right side continues after them: with 3 left
      // columns, the right side starts at index 3.
      int len = leftCursor.getJoinMap().assignIndexes(resetDest, 0, -1);
      rightCursor.getJoinMap().assignIndexes(resetDest, 0, len);

      if (joinInfo != null)
      {
         ColumnInfo[] cols = ((DataSetAccessor) joinInfo).columns;
         for (int i = 0; i < cols.length; i++)
         {
            // Each joinInfo column copies its index, or its altIndex when resetDest, from the
            // ColumnInfo it links to through next.
            if (resetDest)
               cols[i].altIndex = cols[i].next.altIndex;
            else
               cols[i].index = cols[i].next.index;
         }
      }
   }

   /**
    * Builds a nested loop join over both sides sorted on the join keys, with the filter list as an
    * extra condition, and returns null without join keys. collectJoinColumns fills leftRefs and
    * rightRefs with one key column position per key.
    */
   private final Cursor createNestedJoin(
         IndexedQueryCursor left, IndexedQueryCursor right,
         int whichSide, boolean leftOuter, boolean rightOuter)
   {
      if (joinKeys == null || joinKeys.count == 0)
         return null;

      // Filter applied by the nested join in addition to the key match.
      Expr joinFilter = FilterBuilder.buildFilter(context, true, null, filter);

      left.remap(false);
      right.remap(false);

      int[] leftRefs = new int[joinKeys.count];
      int[] rightRefs = new int[joinKeys.count];
      MultiJoinCursor.collectJoinColumns(joinKeys, 0, null, whichSide, 0, leftRefs, 0, rightRefs);

      ExprList leftImportant = null;
      ColumnMap rightImportant = null;
      SortedCursor sortedLeft = SortedCursor.wrapUnsorted(context, left, left.getColumns(),
         left.getColumns(), leftRefs, true, true);
      SortedCursor sortedRight = SortedCursor.wrapUnsorted(context, right, right.getColumns(),
         right.getColumns(), rightRefs, true, true);
      NestedLoopJoinCursor join = new NestedLoopJoinCursor(context, null, sortedLeft, sortedRight, joinKeys.count,
         leftOuter, rightOuter, joinFilter, leftImportant, rightImportant);

      // The key equalities become filters before prepare, and the parent cursor is linked
      // afterwards.
      join.applyJoinKeys(MultiJoinCursor.buildSortFilters(context, join, joinKeys), false);
      join.prepare();
      join.setJoinCursor(parentCursor);
      return join;
   }

   private final Cursor createSortMergeJoin(
         IndexedQueryCursor left, IndexedQueryCursor right, int whichSide,
         int destSide, boolean acceptRight)
   {
      if (joinKeys == null || joinKeys.count == 0 || sortFailed)
         return null;

      // The session's sort memory is the budget for sorting the right side.
      int sortMemory = ((SessionContext) context).sqlHelp.getSortMemory();
      int rightSortMemory = MultiJoinCursor.estimateSortBytes(right);
      // When acceptRight is false, the cheaper side becomes the sorted right side. For example,
      // left at 1000 bytes and right at 5000 swap the sides and flip whichSide and destSide,
      // leaving 1000 to check against the budget.
      if (!acceptRight)
      {
         // Sort whichever side is cheaper to sort.
         int leftSortMemory = MultiJoinCursor.estimateSortBytes(left);
         if (leftSortMemory < rightSortMemory)
         {
            IndexedQueryCursor swap = left;
            left = right;
            right = swap;

            whichSide = destSide;
            destSide = destSide == 1 ? 0 : 1;
            rightSortMemory = leftSortMemory;
         }
      }

      // A sort too large for the budget returns null without setting sortFailed, so a later
      // prepare may try again.
      if (rightSortMemory >= sortMemory)
         return null;

      left.remap(false);
      right.remap(false);

      int[] leftRefs = new int[joinKeys.count];
      int[] rightRefs = new int[joinKeys.count];

      // With several keys, one group spans all of them.
      int[] cols = null;
      // With 3 keys, cols is 0, 3: a single group covering every key. With one key, cols stays
      // null.
      if (joinKeys.count > 1)
      {
         cols = new int[2];
         cols[1] = joinKeys.count;
      }

      MultiJoinCursor.collectJoinColumns(joinKeys, 0, null, whichSide, 0, leftRefs, 0, rightRefs);

      // Only the right side is sorted; the left side is read in its own order.
      SortedCursor sortedRight = SortedCursor.wrapUnsorted(context, right, right.getColumns(),
         right.getColumns(), rightRefs, true, false);
      Cursor[] arr = new Cursor[2];
      arr[0] = left;
      arr[1] = sortedRight;
      MultiWayJoinCursor mwjc = new MultiWayJoinCursor(context, null, arr,
         leftRefs, cols, whichSide, acceptRight, null, null);
      mwjc.original = this;
      mwjc.applyFilter(filter, false);
      mwjc.applyFilter(MultiJoinCursor.buildSortFilters(context, mwjc, joinKeys), false);
      mwjc.setParentCursor(parentCursor);
      if (mwjc.isUsable())
         return mwjc;

      // The sort merge join could not be built; don't try it again.
      sortFailed = true;
      return null;
   }

   /**
    * Builds an IndexJoinCursor with left as its outer cursor, probing right's table through
    * indexInfo; a null index gives a join cursor made from an empty expression array. ignoreFilter
    * is passed as the join's outer flag, so createIndexedJoin yields an outer index join and
    * createBestIndexJoin an inner one.
    */
   private Cursor createIndexJoin(IndexedQueryCursor left,
         IndexedQueryCursor right, IndexInfo indexInfo,
         int indexSide, int destSide, boolean ignoreFilter)
   {
      left.remap(false);

      ExprList sortList = context.newExprList();
      // The join keys the index covers, in index key order, become extra sort filters.
      for (int i = 0; i < indexInfo.keyCount; i++)
         sortList.add(joinKeys.items[indexInfo.keyColumns[i]]);

      Expr keyFilter = indexInfo.buildExpr(context, joinKeys);
      Expr fullFilter = FilterBuilder.buildFilter(context, true, keyFilter, filter);

      SqlIndexCursor sqlCursor = indexInfo.index == null ?
         ((SessionContext) context).sqlHelp.mkJoinCursor(right.original, new Expr[0]):
         ((SessionContext) context).sqlHelp.mkJoinCursor(right.original, null, indexInfo.index, false);

      IndexJoinCursor join = new IndexJoinCursor(context, null, leftCursor, rightCursor, left,
         ignoreFilter, sqlCursor, indexInfo.sortCols, fullFilter, null, null);
      join.applyFilter(MultiJoinCursor.buildSortFilters(
         context, join, sortList), false);
      join.setSourceCursor(parentCursor);

      return join;
   }

   /**
    * Returns null when the two cursors cannot be joined. Otherwise it remaps left so its column
    * positions are current and asks the index planner for an index on right's table for the join
    * keys.
    */
   private IndexInfo chooseIndex(IndexedQueryCursor left,
         IndexedQueryCursor right, int leftPos, int rightPos)
   {
      if (!MultiJoinCursor.canJoinCursors(left, right))
         return null;
      left.remap(false);
      return context.indexPlanner.plan(right.original,
         joinKeys, null, leftPos, rightPos);
   }

   private Cursor createBestIndexJoin()
   {
      if (joinKeys == null || joinKeys.count == 0)
         return null;

      // Index plans are made in both directions, and both are released after the join is built.
      IndexInfo leftInfo = chooseIndex(leftCursor, rightCursor, 0, 1);
      IndexInfo rightInfo = chooseIndex(rightCursor, leftCursor, 1, 0);
      boolean chooseRight = false;

      // Prefer probing an index on the larger table.
      if (rightCursor.getEstimatedRowCount() > leftCursor.getEstimatedRowCount())
      {
         chooseRight = true;
      }

      Cursor crs = null;
      // The left plan, which probes the right table, wins when it is the only plan or when the
      // right table's row estimate is higher; otherwise the right plan probes the left table.
      if (leftInfo != null && (rightInfo == null || chooseRight))
         crs = createIndexJoin(leftCursor, rightCursor, leftInfo, 0, 1, false);
      else if (rightInfo != null)
         crs = createIndexJoin(rightCursor, leftCursor, rightInfo, 1, 0, false);

      context.releaseIndexInfo(leftInfo);
      context.releaseIndexInfo(rightInfo);
      return crs;
   }

   private Cursor createIndexedJoin(IndexedQueryCursor left,
         IndexedQueryCursor right, int leftPos, int rightPos)
   {
      if (joinKeys == null || joinKeys.count == 0)
         return null;

      Cursor crs = null;
      IndexInfo indexInfo = chooseIndex(left, right, leftPos, rightPos);
      if (indexInfo != null)
         crs = createIndexJoin(left, right, indexInfo,
            leftPos, rightPos, true);
      context.releaseIndexInfo(indexInfo);
      return crs;
   }

   private Cursor createCrossJoin()
   {
      return new OuterJoinCursor(leftCursor, rightCursor);
   }

   private Cursor createOuterJoin()
   {
      return new FullJoinCursor(context, leftCursor, rightCursor, residual);
   }

   private Cursor createNestedLoopJoin(boolean isLeftOuter)
   {
      return new OuterLoopJoinCursor(context,
         leftCursor, rightCursor, isLeftOuter, residual);
   }

   private Cursor createFullJoin()
   {
      return new FilteredCrossProductCursor(context, leftCursor, rightCursor, residual);
   }

   private Cursor createCursor()
   {
      Cursor cursor = null;
      // Strategies are tried in order until one returns non-null. 137 tries a sort-merge with the
      // right side sorted, an indexed join from left, a nested join with rightOuter set, then a
      // loop join. 138 mirrors this with the sides swapped and leftOuter set. 139 tries a nested
      // join outer on both sides, then a full join cursor. 140 tries a sort-merge on the cheaper
      // side, the best index join, an inner nested join, then a filtered cross product. 142 goes
      // straight to a cross join, and any other type raises an error.
      switch (currentType)
      {
         case 137:
            cursor = createSortMergeJoin(leftCursor, rightCursor, 0, 1, true);
            if (cursor == null)
               cursor = createIndexedJoin(leftCursor, rightCursor, 0, 1);
            if (cursor == null)
               cursor = createNestedJoin(leftCursor, rightCursor, 0, false, true);
            if (cursor == null)
               cursor = createNestedLoopJoin(false);
            break;

         case 138:
            cursor = createSortMergeJoin(rightCursor, leftCursor, 1, 0, true);
            if (cursor == null)
               cursor = createIndexedJoin(rightCursor, leftCursor, 1, 0);
            if (cursor == null)
               cursor = createNestedJoin(leftCursor, rightCursor, 0, true, false);
            if (cursor == null)
               cursor = createNestedLoopJoin(true);
            break;

         case 139:
            cursor = createNestedJoin(leftCursor, rightCursor, 0, true, true);
            if (cursor == null)
               cursor = createOuterJoin();
            break;

         case 140:
            cursor = createSortMergeJoin(leftCursor, rightCursor, 0, 1, false);
            if (cursor == null)
               cursor = createBestIndexJoin();
            if (cursor == null)
               cursor = createNestedJoin(leftCursor, rightCursor, 0, false, false);
            if (cursor == null)
               cursor = createFullJoin();
            break;

         case 142:
            cursor = createCrossJoin();
            break;

         default:
            QueryError.raiseError3041();
      }

      return cursor;
   }

   private boolean evaluateCondition()
   {
      condition.evaluate(context);
      boolean result = context.current.getBoolean();
      if (result == true)
      {
         currentType = originalType;
         leftCursor.setPendingFilter(null);
         rightCursor.setPendingFilter(null);
      }
      else
      {
         // nullConstant belongs to this instance; it is created from the plan of its own context
         // when first needed.
         if (nullConstant == null)
            nullConstant = context.queryPlan.newConstant(0, false);
         if (ExprCode.isDynamic(((Expr) condition).kind))
            ((Expr) nullConstant).kind = Integer.MIN_VALUE;
         // While the condition is false, the join becomes type 142. The constant-false pending
         // filter goes on both sides for 140, only the right for 137 and only the left for 138.
         currentType = 142;
         switch (originalType)
         {
            case 140:
               leftCursor.setPendingFilter(nullConstant);
               rightCursor.setPendingFilter(nullConstant);
               break;

            case 137:
               rightCursor.setPendingFilter(nullConstant);
               break;

            case 138:
               leftCursor.setPendingFilter(nullConstant);
               break;
         }
      }

      // A condition whose value cannot change is evaluated only once.
      if (!ExprCode.isDynamic(((Expr) condition).kind))
         condition = null;
      // Returns true when the condition evaluated false.
      return result == false;
   }

   public Column[] getColumns()
   {
      // Built once: with 3 left and 2 right columns the array has 5 entries, with the right ones
      // at 3 and 4.
      if (columns == null)
      {
         Column[] leftColumns = leftCursor.getColumns();
         Column[] rightColumns = rightCursor.getColumns();
         columns = new Column[leftColumns.length + rightColumns.length];
         for (int i = 0; i < leftColumns.length; i++)
            columns[i] = leftColumns[i];
         for (int i = 0; i < rightColumns.length; i++)
            columns[i + leftColumns.length] = rightColumns[i];
      }

      return columns;
   }

   public void discard()
   {
      if (conditionTrueCursor != null)
         conditionTrueCursor.discard();
      if (conditionFalseCursor != null)
         conditionFalseCursor.discard();
      conditionTrueCursor = null;
      conditionFalseCursor = null;
      leftCursor.discard();
      rightCursor.discard();
      // The key and filter lists belong to this cursor and are released back to the context.
      context.releaseList(joinKeys);
      context.releaseList(filter);
      joinKeys = null;
      filter = null;
   }

   public Cursor prepare()
   {
      Cursor cursor;
      // Without a condition the result counts as false, so conditionFalseCursor is used.
      boolean conditionResult = (condition != null) ? evaluateCondition(): false;
      cursor = conditionResult ? conditionTrueCursor : conditionFalseCursor;
      if (cursor != null)
      {
         // A cached cursor is re-prepared; if that fails, a new one is built for the current type.
         cursor = cursor.prepare();
         if (cursor == null)
            cursor = createCursor();
      }
      else
      {
         // Both sides are prepared before the first build, and their results are not checked.
         leftCursor.prepare();
         rightCursor.prepare();
         cursor = createCursor();
      }

      if (conditionResult)
         conditionTrueCursor = cursor;
      else
         conditionFalseCursor = cursor;
      // Reassigns indexes so the join maps and joinInfo follow the layout of the left columns
      // followed by the right ones.
      remap(false);
      return cursor;
   }

   final void setParentCursor(Cursor parentCursor)
   {
      this.parentCursor = parentCursor;
   }

   JoinStrategyCursor(QueryContext context, int joinType,
         IndexedQueryCursor left, IndexedQueryCursor right,
         Expr residual, ExprList keys, ExprList filter, Expr condition)
   {
      this.context = context;
      originalType = joinType;
      this.currentType = joinType;
      leftCursor = left;
      rightCursor = right;
      this.residual = residual;
      joinKeys = keys;
      this.filter = filter;
      this.condition = condition;
   }
}
