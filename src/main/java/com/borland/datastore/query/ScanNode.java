/*
 * Runs a query that reads a row source, optionally ordered, and hands the resulting cursor to the
 * caller. bind flattens and binds the table, decides whether rows can be updated, builds a
 * constraint checker, and then turns ORDER BY items into column ordinals. evaluate builds the
 * cursor, locks tables and prepares it. getCursor passes ownership of the result out, while
 * releaseChildren closes the base cursor the node still holds.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.StorageDataSet;

class ScanNode extends SqlStatement {
   RowSource table;
   Cursor baseCursor;
   Cursor currentCursor;
   Expr[] sortExprs;
   Expr[] exprs;
   /**
    * Taken from the select plan's addedCount and passed on when the sort wrapper is built.
    */
   int fetchLimit;
   boolean updateable;
   boolean readOnly;
   /**
    * Set when a DISTINCT is moved from the plan into the sorted cursor.
    */
   boolean needsRefresh;
   RowConstraintChecker updater;

   ScanNode asScanNode() {
      return this;
   }

   Expr[] getSubExprs() {
      return this.exprs;
   }

   DataSetAccessor getDescriptor() {
      return this.table.getAccessor();
   }

   boolean isDeferrable() {
      return this.readOnly;
   }

   /**
    * Token codes are SqlWriter's. The table is written first; when sorting, a two-token prefix
    * follows, then the sort items separated by token 11; two more tokens are added when the scan
    * is not read-only.
    */
   void writeSql(SqlWriter buffer, int flags) {
      this.table.writeSql(buffer, flags);
      if (this.sortExprs != null) {
         buffer.appendToken(102);
         buffer.appendToken(93);

         for(int index = 0; index < this.sortExprs.length; ++index) {
            if (index > 0) {
               buffer.appendToken(11);
            }

            this.sortExprs[index].writeSql(buffer, 0);
         }
      }

      if (!this.readOnly) {
         buffer.appendToken(61);
         buffer.appendToken(105);
      }

   }

   /**
    * Valid ordinals run from 1 to the number of select expressions, or to the number of accessor
    * columns when there is no plan. An item naming a column with no value or index operand is
    * replaced by its 1-based position, so a column at index 2 becomes ordinal 3. A name that finds
    * no column raises 3046, a non-column expression raises 3041, and an out-of-range ordinal
    * raises 3010. Null items are dropped, and an empty result leaves sortExprs null.
    */
   private final void resolveSortExprs(PlanBuilder typeContext) {
      DataSetAccessor accessor = this.table.getAccessor();
      SelectPlan plan = this.table.asPlan();
      int offset = 0;
      int length;
      if (plan != null) {
         length = plan.selectExprs.length;
         this.fetchLimit = plan.addedCount;
      } else {
         accessor = this.table.getAccessor();
         length = accessor.columns.length;
      }

      ExprList resolved = ExprList.create();

      for(int index = 0; index < this.sortExprs.length; ++index) {
         Expr expr = this.sortExprs[index];
         if (expr != null) {
            OrderExpr order = expr.asOrderExpr();
            if (order.expr != null && order.ordinal == 0) {
               ColumnRefExpr source = order.expr.toColumnRef();
               if (source == null) {
                  QueryError.raiseError3041();
               }

               // an unqualified column name is replaced by its column number
               if (source.valueOperand == null && source.indexOperand == null) {
                  int columnNumber = 1 + accessor.columnIndex(source.baseOperand);
                  if (columnNumber > 0) {
                     order.expr = null;
                     order.ordinal = columnNumber;
                  }
               }

               if (order.ordinal == 0) {
                  QueryError.raiseError3046(order.position, source.baseOperand);
               }
            } else if (order.ordinal < 1 || order.ordinal > length) {
               QueryError.raiseError3010(order.position, order.ordinal, 102);
            }

            resolved.add(order);
         }
      }

      // The DISTINCT is carried to the sort step through needsRefresh, and the plan no longer
      // applies it.
      if (plan != null && plan.distinct) {
         this.needsRefresh = true;
         plan.distinct = false;
      }

      this.sortExprs = resolved.count > 0 ? ExprList.toArray(resolved) : null;
   }

   boolean isUpdateable() {
      return this.updateable;
   }

   long getOffset() {
      return -1L;
   }

   /**
    * Clearing baseCursor when it is the cursor handed out keeps releaseChildren from closing a
    * cursor the caller now owns.
    */
   Cursor getCursor() {
      Cursor cursor = this.currentCursor;
      if (this.currentCursor == this.baseCursor) {
         this.baseCursor = null;
      }

      this.currentCursor = null;
      return cursor;
   }

   Cursor getLockCursor() {
      return this.baseCursor;
   }

   Cursor getResultCursor() {
      return this.currentCursor;
   }

   void releaseChildren() {
      if (this.baseCursor != null) {
         this.baseCursor.close();
         this.baseCursor.discard();
      }

      this.baseCursor = null;
      super.releaseChildren();
   }

   /**
    * The cursor is built for each run. Only a sorted scan in state type 1003 skips conversion to
    * a table cursor, unless the state limits its rows or fields.
    */
   private void executeInternal(QueryContext context) {
      State state = context.callingState;
      context.markStarted();
      state.lockTableObjects(true);
      ((SessionContext)context).sqlHelp.mkBlob();
      // the result is a copy (a temporary table) of the rows of the run that made it: each run,
      // with its own parameters, copies again
      this.baseCursor = null;
      if (this.baseCursor == null) {
         this.table.addTables(state);
         this.table.setSortLimit(-999);
         Cursor cursor = this.table.toCursor(context, true);
         if (this.sortExprs != null) {
            // needsRefresh and fetchLimit, set by resolveSortExprs, go to the sorting wrapper.
            cursor = SortedCursor.wrapOrder(context, cursor, this.sortExprs, this.needsRefresh, this.fetchLimit);
         }

         if (this.sortExprs == null || state.type != 1003 || state.rowLimit > 0 || state.fieldLimit > 0) {
            cursor = state.toTableCursor(context, cursor);
         }

         this.baseCursor = cursor;
      }

      // Read-only scans and updating scans lock with different modes.
      context.callingState.lockTables(context, this.readOnly ? 1 : 4, (StorageDataSet)null, 0);
      this.currentCursor = this.baseCursor.prepare();
   }

   /**
    * When the session has a SQL monitor, runs that share it do not interleave.
    */
   void evaluate(QueryContext context) {
      Object monitor = context.callingState.currentSqlMonitor();
      if (monitor != null) {
         synchronized(monitor) {
            this.executeInternal(context);
         }
      } else {
         this.executeInternal(context);
      }

   }

   Expr bind(PlanBuilder typeContext, int flags) {
      super.bind(typeContext, flags);
      typeContext.matched = true;
      if (this.table.needsRewrite()) {
         this.table = this.table.toFlatPlan(false);
      }

      // Sort items reach the table before it is bound, and are resolved only after binding, once
      // its accessor and plan are final.
      this.table.setSortExprs(this.sortExprs);
      this.table = this.table.bindSource(typeContext, false, false, -7);
      this.setupUpdater(typeContext);
      if (this.sortExprs != null) {
         this.resolveSortExprs(typeContext);
      }

      return this;
   }

   /**
    * Rows are updateable only when the table spec has a table object. A checker is built only when
    * the state asks for updateable results and binding the spec yields a constraint; for a plan,
    * the first source's spec is passed along with it.
    */
   private void setupUpdater(PlanBuilder typeContext) {
      TableRef tableSpec = this.table.getColumnSpec(false);
      this.updateable = tableSpec != null && tableSpec.tableObj != null;
      if (this.updateable && typeContext.state.mkUpdateable) {
         this.table.getAccessor();
         TableRef sourceSpec = null;
         SelectPlan plan = this.table.asPlan();
         if (plan != null) {
            sourceSpec = ((RowSource)plan.sources[0]).spec;
         }

         Expr constraint = this.table.bindSpec(tableSpec, typeContext);
         if (constraint != null) {
            this.updater = new RowConstraintChecker(typeContext.context, sourceSpec, this.position, tableSpec.tableObj.cursor, constraint);
         }
      }

   }

   ScanNode(int position, RowSource table, ExprList orderBy, int mode, ExprList extraKeys) {
      super(position);
      this.table = table;
      this.sortExprs = ExprList.toArray(orderBy);
      // Mode 0 makes the scan read-only.
      this.readOnly = mode == 0;
   }
}
