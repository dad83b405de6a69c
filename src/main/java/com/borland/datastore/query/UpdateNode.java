/*
 * Performs an UPDATE by running a select over the target table. The select list holds the new
 * values followed by the id of the row to change. bind resolves the target source, checks access
 * and builds a constraint checker. evaluate opens the select cursor once, reads it directly or
 * through a temp copy, writes each row with MatrixData.updateRow, and counts the rows.
 * needsTempTable decides about the copy once per opened cursor.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class UpdateNode extends SqlStatement {
   SelectPlan select;
   Cursor resultCursor;
   /**
    * Null until needsTempTable decides for the current resultCursor; it is cleared whenever that
    * cursor is opened again.
    */
   Boolean keyMatchCache;
   Cursor altCursor;
   /**
    * Rows updated by the latest run, reported through getOffset and isAggregate.
    */
   int rowCount;
   String[] columnNames;
   Column[] columns;
   RowConstraintChecker updater;
   Expr[] exprs;
   RowSource table;

   Expr[] getSubExprs() {
      return this.exprs;
   }

   void writeSql(SqlWriter buffer, int flags) {
      QueryError.raiseError3041();
   }

   long getOffset() {
      return (long)this.rowCount;
   }

   void releaseChildren() {
      if (this.resultCursor != null) {
         this.resultCursor.close();
         this.resultCursor.discard();
      }

      this.resultCursor = null;
      super.releaseChildren();
   }

   void evaluate(QueryContext context) {
      this.rowCount = 0;
      context.markStarted();
      TableRef tableSpec = this.table.getTableSpec();
      // The target's bound source is looked up by table name in the select's first source.
      TableRef source = this.select.sources[0].findSource(tableSpec.getTableName());
      TableObj tableObj = source.tableObj;
      StorageDataSet dataSet = tableObj.getDataSet();
      // The last select column holds the row id, so it is not a value column.
      int columnCount = this.select.selectExprs.length - 1;
      context.callingState.lockTableObjects(true);
      if (this.resultCursor == null) {
         this.select.addTables(context.callingState);
         this.select.releaseRefs(-999);
         tableObj.remap(true);
         this.columns = new Column[columnCount];
         this.columnNames = new String[columnCount];

         // Each value column is found through its select expression's column index. The names are
         // kept for the key comparison in needsTempTable.
         for(int index = 0; index < columnCount; ++index) {
            int ordinal = this.select.selectExprs[index].asColumnExpr().ref.index;
            this.columns[index] = dataSet.getColumn(ordinal);
            this.columnNames[index] = this.columns[index].getColumnName();
         }

         this.keyMatchCache = null;
         this.select.setFilter(this);
         this.resultCursor = this.select.open(context, true);
      }

      context.callingState.lockTables(context, 1, tableObj.getDataSet(), 4);
      this.rowCount = 0;
      // Rows are copied to a temp table, on every run, when the update could disturb the cursor
      // that is still being read, or a subquery's; the select's cursor is kept for the next run.
      Cursor cursor = this.needsTempTable(this.resultCursor) ? ((SessionContext)context).sqlHelp.makeTempTable(this.resultCursor, false, true, false, 0, 0) : this.resultCursor.prepare();
      try {
      if (cursor.first()) {
         // One row buffer is reused for every update, and only the listed columns are set each
         // time.
         DataRow row = context.callingState.getRow(dataSet, this.columns);
         Cursor tableCursor = tableObj.cursor;

         boolean hasNext;
         do {
            for(int index = 0; index < columnCount; ++index) {
               row.setVariant(this.columns[index].getOrdinal(), cursor.getValue(index));
            }

            // the last column holds the row to update
            long rowId = cursor.getValue(columnCount).getLong();
            // Done once, before the first write, and only when bind found an edit listener on the
            // data set.
            if (super.hasListener && this.rowCount == 0) {
               context.callingState.lockTableObjects(false);
            }

            // Example: with value columns (price, qty), each cursor row writes those two values to
            // the row whose id is in select column 2.
            MatrixData.updateRow(dataSet, rowId, row, this.columns);
            ++this.rowCount;
            if (this.updater != null) {
               this.updater.checkRow(rowId);
            }

            hasNext = cursor.next();
         } while(hasNext);
      }

      } finally {
         // The read cursor is closed even when an update or the constraint check fails.
         cursor.close();
      }

      context.addEvalCounter((long)this.rowCount);
   }

   /**
    * The answer is computed once per opened cursor and then served from keyMatchCache. A temp
    * cursor never needs a copy. A cursor that reports no key columns always does, and so does a
    * statement with a subquery, which is to read the table as it was before the update: exprList
    * holds the statement's own select first, then its subqueries (and the body of a view it
    * updates through).
    */
   final boolean needsTempTable(Cursor cursor) {
      if (this.keyMatchCache != null) {
         return this.keyMatchCache.booleanValue();
      } else if (cursor.isTemp()) {
         return this.cacheResult(false);
      } else {
         String[] keyColumnNames = cursor.getKeyColumnNames();
         if (keyColumnNames == null || this.exprList.count > 1) {
            return this.cacheResult(true);
         } else {
            // updating a key column of the cursor being read needs a copy
            if (keyColumnNames.length > 0) {
               for(int column = 0; column < this.columnNames.length; ++column) {
                  for(int key = 0; key < keyColumnNames.length; ++key) {
                     if (keyColumnNames[key].equals(this.columnNames[column])) {
                        return this.cacheResult(true);
                     }
                  }
               }
            }

            // For a unique or empty indexed cursor, the filter node behind each assigned column's
            // state is disabled.
            if (cursor instanceof IndexedQueryCursor && ((IndexedQueryCursor)cursor).isUniqueOrEmpty()) {
               for(int index = 0; index < this.select.selectExprs.length - 1; ++index) {
                  ColumnState state = this.select.selectExprs[index].asColumnExpr().value.getColumnState();
                  if (state != null) {
                     FilterNode filter = state.operand.asFilterNode();
                     if (filter != null) {
                        filter.setEnabled(false);
                     }
                  }
               }
            }

            // With an edit listener, any row count other than 1 needs a copy; for example, 3 rows
            // give true.
            if (super.hasListener && cursor.getRowCount() != 1) {
               return this.cacheResult(true);
            } else {
               return this.cacheResult(false);
            }
         }
      }
   }

   private boolean cacheResult(boolean result) {
      this.keyMatchCache = result ? Boolean.TRUE : Boolean.FALSE;
      return result;
   }

   /**
    * Includes the trailing row id column, so there is one name per select expression.
    */
   String[] getColumnNames() {
      String[] names = new String[this.select.selectExprs.length];
      Object marker = null;

      for(int index = 0; index < names.length; ++index) {
         names[index] = this.select.selectExprs[index].asColumnExpr().operand.toColumnRef().baseOperand.toString();
      }

      return names;
   }

   Expr bind(PlanBuilder typeContext, int flags) {
      super.bind(typeContext, flags);
      // A missing source raises 3053. Access is checked with code 8, a checker is built when
      // binding the spec yields a constraint, and hasListener records whether the resolved table's
      // data set has an edit listener.
      typeContext.inSubquery = true;
      this.select.bindSource(typeContext, false, false, -7);
      TableRef tableSpec = this.table.getTableSpec();
      TableRef source = this.select.sources[0].findSource(tableSpec.getTableName());
      if (source == null) {
         QueryError.raiseError3053(this.position, tableSpec.name, tableSpec.alias, 84);
      }

      this.checkAccessFor(typeContext, this.table, 8);
      Expr constraint = this.select.bindSpec(source, typeContext);
      // a view's table, once the view is resolved
      TableObj tableObj = source.resolveRef().tableObj;
      if (constraint != null) {
         this.updater = new RowConstraintChecker(typeContext.context, tableSpec, this.position, tableObj.cursor, constraint);
      }

      super.hasListener = MatrixData.hasEditListener(tableObj.getDataSet());
      return this;
   }

   boolean isAggregate() {
      return this.rowCount > 0;
   }

   boolean isRowDependent() {
      return true;
   }

   boolean isDeferrable() {
      return false;
   }

   /**
    * The target is the select's only source, with the assignments as its select list and condition
    * as its filter.
    */
   UpdateNode(int position, RowSource table, ExprList assignments, Expr condition, ExprList extraKeys) {
      super(position);
      RowSource[] sources = new RowSource[]{table};
      this.select = new SelectPlan(position, false, assignments, null, (ExprList)null, condition, null, null);
      this.select.sources = sources;
      this.table = table;
   }

   /**
    * Only the same TableRef object counts as the target.
    */
   boolean isTarget(TableRef table) {
      return this.table == table;
   }

   Cursor getLockCursor() {
      return this.altCursor;
   }
}
