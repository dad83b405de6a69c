/*
 * Joins an outer cursor to a SqlIndexCursor by probing the index once per outer row. The outer
 * row's key values set the index range, and rows in that range are tested against condition; the
 * first passing row is returned and later ones come from next. In an outer join, an outer row
 * without a match is returned once with the index columns set to nulls. prepare readies both
 * children and then either keeps this cursor or hands its parts and residual filter back to the
 * enclosing MultiJoinCursor.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SortCursorAccess;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlIndexCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class IndexJoinCursor extends FilteredCrossProductCursor implements SortCursorAccess
{
   private SqlIndexCursor indexCursor;
   private Cursor outerCursor;
   private Cursor sourceCursor;
   private MultiJoinCursor joinHelper;
   private boolean outerJoin;
   private boolean firstIsIndex;
   private int[] keyColumns;
   private int keyCount;
   private Variant[] rangeValues;
   private int columnCount;
   private boolean rangeNulled;
   private boolean computing;
   /**
    * Set once the current index row has passed compute; until then getValue hides the index side's
    * columns.
    */
   private boolean matched;
   private ExprList residualFilter;
   private ColumnMap columnMap;

   // SortCursorAccess:
   public int getMaxInline(int whichColumn)
   {
      return indexCursor.getMaxInline(whichColumn);
   }

   public int getLength(int whichColumn)
   {
      return indexCursor.getLength(whichColumn);
   }

   public boolean wasChopped(int whichColumn)
   {
      Column indexCol = indexCursor.getTableColumn(whichColumn);
      int prec = indexCol.getPrecision();
      // A column with no positive precision counts as chopped. Type 16 needs two bytes per
      // precision unit plus one: precision 10 needs 21, so it is chopped when at most 20 bytes are
      // kept inline.
      if (prec <= 0)
         return true;
      if (indexCol.getDataType() == 16)
         return prec*2 + 1 > indexCursor.getMaxInline(whichColumn);
      return prec > indexCursor.getMaxInline(whichColumn);
   }

   public void remap(boolean resetDest)
   {
      if (columnMap != null)
         columnMap.assignIndexes(resetDest, 0, -1);
   }

   public Variant getValue(int whichColumn)
   {
      // Outer-side columns always read through. Index-side columns, which are those below
      // columnCount exactly when firstIsIndex, read as null until a match is found, except while
      // compute evaluates the condition.
      if (computing || matched || ((whichColumn < columnCount) ^ firstIsIndex))
         return super.getValue(whichColumn);
      else
         return Variant.nullVariant;
   }

   public Variant getValue(ColumnInfo info)
   {
      return getValue(info.index);
   }

   final void applyFilter(ExprList filter, boolean exclusive)
   {
      if (filter != null)
      {
         // The filter is ANDed into condition. When exclusive, its terms are also kept in
         // residualFilter so releaseJoinParts can hand them back, and the list itself is released.
         condition = filter.conjoin(context.queryPlan, condition);
         if (exclusive)
         {
            residualFilter.addAll(filter);
            context.releaseList(filter);
         }
      }
   }

   protected final boolean compute()
   {
      if (condition != null)
      {
         context.setCurrentAgg(this);
         // computing lets getValue expose the index row's columns to the condition before the row
         // is accepted.
         computing = true;
         condition.evaluate(context);
         computing = false;
         if (context.current.getBoolean() == false)
            return false;
      }

      matched = true;
      return true;
   }

   private final boolean seekFirstMatch()
   {
      matched = false;

      // The first keyCount slots hold the lower bounds and the next keyCount the upper ones, both
      // set to the outer key, which gives an equal range. With keys a and b the array is a, b, a,
      // b.
      for (int i = 0; i < keyCount; i++)
      {
         Variant keyVal = outerCursor.getValue(keyColumns[i]);
         // A null key can match no index row, so this outer row has no match.
         if (keyVal.isNull())
            return false;
         rangeValues[i] = keyVal;
         rangeValues[keyCount + i] = keyVal;
      }
      indexCursor.setRange(rangeValues, keyCount, keyCount);
      if (indexCursor.first())
      do
      {
         if (compute())
            return true;
      }
      while (indexCursor.next());
      return false;
   }

   private final boolean seekOrNull()
   {
      if (!seekFirstMatch())
      {
         if (!outerJoin)
            return false;
         // No match in an outer join: the index side is set to nulls, and rangeNulled makes next
         // skip the index scan and move to the next outer row.
         SqlHelp.setNullValues(indexCursor, true);
         rangeNulled = true;
      }
      return true;
   }

   private final boolean findNextMatch()
   {
      do
      {
         if (seekOrNull())
            return true;
      }
      while (outerCursor.next());
      return false;
   }

   public boolean next()
   {
      if (rangeNulled)
      {
         SqlHelp.setNullValues(indexCursor, false);
         rangeNulled = false;
      }
      else
      {
         // The current outer row's range is finished before the outer cursor advances.
         while (indexCursor.next())
            if (compute())
               return true;
      }
      if (!outerCursor.next())
         return false;
      return findNextMatch();
   }

   public boolean first()
   {
      // Column indexes are reassigned before the condition is first evaluated.
      if (condition != null)
         remap(false);
      if (!outerCursor.first())
         return false;
      return findNextMatch();
   }

   public void close()
   {
      for (int i = 0; i < cursors.length; i++)
      {
         if (cursors[i] != null)
            cursors[i].close();
      }
   }

   public void discard()
   {
      for (int i = 0; i < cursors.length; i++)
      {
         if (cursors[i] != null)
            cursors[i].discard();
      }
      columnMap = context.releaseColumnMap(columnMap);
   }

   public void addJoinMap()
   {
      for (int i = 0; i < cursors.length; i++)
         cursors[i].addJoinMap();
   }

   public void addJoinPart(Cursor jc)
   {
      addJoinMap();
      joinHelper.addCursor(sourceCursor, columnMap);
   }

   public Cursor prepare()
   {
      // With no source cursor there is no enclosing join to fall back on, so this cursor is
      // returned unchanged.
      if (sourceCursor == null)
         return this;

      // Do this by hand, so both methods are called
      boolean canPrepare = true;
      canPrepare &= prepareChild(0);
      canPrepare &= prepareChild(1);

      if (canPrepare)
      {
         // The inner cursor is the child that is not the outer one, and the pair must still be
         // joinable after preparing.
         Cursor inner = firstIsIndex ? cursors[0]: cursors[1];
         canPrepare = MultiJoinCursor.canJoinCursors(outerCursor, inner);
      }
      if (!canPrepare)
         releaseJoinParts();
      return canPrepare ? this : null;
   }

   private final void releaseJoinParts()
   {
      if (joinHelper != null)
      {
         // Hand the remaining cursors and filters back to the enclosing join.
         for (int i = 0; i < cursors.length; i++)
            if (cursors[i] != null)
            {
               cursors[i].addJoinPart(joinHelper);
               cursors[i] = null;
            }
         joinHelper.addFilters(residualFilter);
      }
      // residualFilter is cleared even without a join helper, so the filters are handed back at
      // most once.
      residualFilter = null;
   }

   private final boolean prepareChild(int whichCursor)
   {
      Cursor cursor = cursors[whichCursor];
      if (cursor.prepare() == null)
      {
         // A child that fails to prepare is discarded and its slot cleared, so close, discard and
         // releaseJoinParts skip it.
         cursors[whichCursor] = null;
         cursor.discard();
         return false;
      }
      return true;
   }

   void setSourceCursor(Cursor sourceCursor)
   {
      this.sourceCursor = sourceCursor;
   }

   // The index cursor is probed once for each row of the outer cursor.

   IndexJoinCursor(QueryContext context, Cursor left, boolean isOuter,
         SqlIndexCursor indexCursor, int[] keyIndices, Expr condition)
   {
      // Here the left cursor is also the outer cursor and the index cursor is the right child, so
      // firstIsIndex is false.
      this(context, null, left, indexCursor, left, isOuter,
         indexCursor, keyIndices, condition, null, null);
   }

   IndexJoinCursor(QueryContext context, MultiJoinCursor joinCursor, Cursor left, Cursor right,
      Cursor outerCursor, boolean isOuter, SqlIndexCursor indexCursor,
      int[] keyIndices, Expr condition, ExprList residualFilter, ColumnMap columnMap)
   {
      super(context, left, right, condition);
      this.joinHelper = joinCursor;
      this.outerCursor = outerCursor;
      this.indexCursor = indexCursor;
      this.keyColumns = keyIndices;
      this.outerJoin = isOuter;
      this.columnCount = left.getColumnCount();
      this.firstIsIndex = outerCursor == right;
      this.residualFilter = residualFilter;
      this.columnMap = columnMap;
      this.keyCount = keyIndices.length;
      // One lower bound and one upper bound per key column.
      this.rangeValues = new Variant[2*keyCount];
   }
}
