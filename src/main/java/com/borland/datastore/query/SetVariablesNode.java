/*
 * Assigns the single row of a subquery to variable targets, which are held as filter nodes in the
 * subquery's sortExprs in select-list order. bind checks that the two counts match and sets each
 * target's output type. evaluate opens the subquery cursor once, reuses it on later runs, and
 * assigns one value per target.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.StorageDataSet;

class SetVariablesNode extends SqlStatement {
   SelectPlan subquery;
   Cursor cursor;
   Expr[] exprs;

   Expr[] getSubExprs() {
      return this.exprs;
   }

   void writeSql(SqlWriter buffer, int flags) {
      this.subquery.writeSql(buffer, flags);
   }

   private void executeInternal(QueryContext context) {
      context.markStarted();
      Object marker = null;
      context.callingState.lockTableObjects(true);
      // Opened on the first run only and reused afterwards.
      if (this.cursor == null) {
         this.subquery.addTables(context.callingState);
         this.subquery.releaseRefs(-999);
         this.cursor = this.subquery.open(context, true);
      }

      context.callingState.lockTables(context, 1, (StorageDataSet)null, 0);
      Cursor result = this.cursor.prepare();
      // When there is no row, every target is set to an assigned null.
      if (!result.first()) {
         for(int index = 0; index < this.subquery.sortExprs.length; ++index) {
            this.subquery.sortExprs[index].asFilterNode().value.setAssignedNull();
         }
      } else {
         for(int index = 0; index < this.subquery.sortExprs.length; ++index) {
            this.subquery.sortExprs[index].asFilterNode().setValue(result.getValue(index));
         }

         // more than one row may not be assigned
         if (result.next()) {
            // The cursor is closed before error 3094 is raised.
            result.close();
            QueryError.raiseError3094(this.position);
         }
      }

      result.close();
   }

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
      this.subquery.bindSource(typeContext, false, false, -7);
      if (this.subquery.selectExprs.length != this.subquery.sortExprs.length) {
         QueryError.raiseError3067(this.position, this.subquery.selectExprs.length, this.subquery.sortExprs.length);
      }

      for(int index = 0; index < this.subquery.sortExprs.length; ++index) {
         // Each target takes the type code of the select column at the same position.
         this.subquery.sortExprs[index].asFilterNode().setOutMode(this.subquery.selectExprs[index].asColumnAliasNode().info.typeCode, false);
      }

      return this;
   }

   SetVariablesNode(int position, SelectPlan subquery, ExprList targets) {
      super(position);
      this.subquery = subquery;
   }
}
