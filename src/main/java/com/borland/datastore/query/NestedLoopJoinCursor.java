/*
 * Joins two retained sorted cursors through its merge outer join base. Each joined row is filtered
 * by evaluating whereExpr in the QueryContext, with this cursor as the value source. A supplied
 * ColumnMap defines the result columns and their remapping; otherwise the base class does. With
 * joinCursor set, prepare first prepares each side, and if either side yields nothing the join is
 * given up: the sides and the registered join keys go to the MultiJoinCursor builder and prepare
 * returns null.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlMergeOuterJoinCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class NestedLoopJoinCursor extends SqlMergeOuterJoinCursor implements RowValueSource {
   private ExprList joinKeys;
   private ColumnMap columnMap;
   private Expr whereExpr;
   private Cursor joinCursor;
   private MultiJoinCursor joinBuilder;
   private QueryContext context;
   private Column[] columnArray;

   public void remap(boolean force) {
      if (this.columnMap != null) {
         this.columnMap.assignIndexes(force, 0, -1);
      } else {
         super.remap(force);
      }

   }

   /**
    * A new array is built on every call, one column per map entry.
    */
   public Column[] getColumns() {
      if (this.columnMap == null) {
         return super.getColumns();
      } else {
         this.columnArray = new Column[this.columnMap.count];

         for(int index = 0; index < this.columnMap.count; ++index) {
            this.columnArray[index] = this.columnMap.refs[index].makeColumn();
         }

         return this.columnArray;
      }
   }

   /**
    * A join row offers no aggregate values, so error 3041 is raised.
    */
   public Variant getAggValue(int index) {
      QueryError.raiseError3041();
      return null;
   }

   public Variant getValue(ColumnInfo ref) {
      return this.getValue(ref.index);
   }

   /**
    * Registering this cursor lets column references in whereExpr read the joined row through
    * getValue; the result is then read back from context.current.
    */
   protected boolean calcWhereClause() {
      if (this.whereExpr == null) {
         return true;
      } else {
         this.context.setCurrentAgg(this);
         this.whereExpr.evaluate(this.context);
         return this.context.current.getBoolean();
      }
   }

   /**
    * Column indexes are assigned without forcing before the first row is tested against whereExpr.
    */
   public boolean first() {
      if (this.whereExpr != null) {
         this.remap(false);
      }

      return super.first();
   }

   /**
    * Discards each side's underlying cursor, drops both sides, and keeps whatever releaseColumnMap
    * returns for the column map.
    */
   public void discard() {
      if (super.original != null) {
         super.original.original.discard();
      }

      if (super.originalB != null) {
         super.originalB.original.discard();
      }

      super.original = null;
      super.originalB = null;
      this.columnMap = this.context.releaseColumnMap(this.columnMap);
   }

   /**
    * Merges the keys into whereExpr. With register set, the keys are also added to joinKeys and
    * queued on the context; this needs the joinKeys list that only the builder constructor
    * supplies.
    */
   final void applyJoinKeys(ExprList keys, boolean register) {
      if (keys != null) {
         this.whereExpr = keys.conjoin(this.context.queryPlan, this.whereExpr);
         if (register) {
            this.joinKeys.addAll(keys);
            this.context.addPendingKeys(keys);
         }
      }

   }

   public void addJoinMap() {
      super.original.original.addJoinMap();
      super.originalB.original.addJoinMap();
   }

   public void addJoinPart(Cursor cursor) {
      this.addJoinMap();
      this.joinBuilder.addCursor(this.joinCursor, this.columnMap);
   }

   public Cursor prepare() {
      if (this.joinCursor != null) {
         super.original = this.prepareOrDrop(super.original);
         super.originalB = this.prepareOrDrop(super.originalB);
         // If either side drops out there is nothing left to join, so the surviving side is handed
         // to the builder instead.
         if (super.original == null || super.originalB == null) {
            return this.abandonJoin();
         }
      }

      return super.prepare();
   }

   private final Cursor abandonJoin() {
      if (this.joinBuilder != null) {
         super.original = this.attachJoinPart(super.original);
         super.originalB = this.attachJoinPart(super.originalB);
         this.joinBuilder.addFilters(this.joinKeys);
      }

      this.joinKeys = null;
      return null;
   }

   /**
    * Always returns null, so assigning its result clears the side it passed on.
    */
   private Cursor attachJoinPart(Cursor cursor) {
      if (cursor != null) {
         cursor.original.addJoinPart(this.joinBuilder);
         cursor.original.discard();
      }

      return null;
   }

   /**
    * If the underlying cursor's prepare yields null, that cursor is discarded and null is
    * returned; otherwise the side itself is returned.
    */
   private Cursor prepareOrDrop(Cursor cursor) {
      Cursor original = cursor.original;
      if (original.prepare() == null) {
         original.discard();
         cursor = null;
      }

      return cursor;
   }

   public void dump(Cursor cursor) {
      RewriteContext.traceCursorX(cursor);
   }

   void setJoinCursor(Cursor joinCursor) {
      this.joinCursor = joinCursor;
   }

   NestedLoopJoinCursor(QueryContext context, SortedCursor left, SortedCursor right, int joinType, boolean leftOuter, boolean rightOuter, boolean fullOuter, boolean unique, int[] leftKeys, int[] rightKeys, Expr whereExpr) {
      super(left, right, joinType, leftOuter, rightOuter, fullOuter, unique, leftKeys, rightKeys);
      this.context = context;
      this.whereExpr = whereExpr;
      left.setRetained(true);
      right.setRetained(true);
   }

   NestedLoopJoinCursor(QueryContext context, MultiJoinCursor joinBuilder, SortedCursor left, SortedCursor right, int joinType, boolean leftOuter, boolean rightOuter, Expr whereExpr, ExprList joinKeys, ColumnMap columnMap) {
      super(((SessionContext)context).sqlHelp, left, right, joinType, leftOuter, rightOuter);
      this.context = context;
      this.joinBuilder = joinBuilder;
      this.whereExpr = whereExpr;
      this.joinKeys = joinKeys;
      this.columnMap = columnMap;
      left.setRetained(true);
      right.setRetained(true);
   }
}
