/*
 * Deletes rows from one target table. The constructor wraps the table in a SelectPlan that carries
 * the search condition as havingExpr. bind resolves that plan, records a delete-access check (4)
 * and notes whether the dataset has edit listeners. evaluate deletes every row outright when there
 * is no condition. Otherwise it opens the plan's cursor once, keeps it in cursor for later runs,
 * and deletes each row id read from column 0. The deleted count goes to rowCount, getOffset and
 * the evaluation counter. releaseChildren closes the kept cursor.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class DeleteNode extends SqlStatement {
  Expr subExprs[];
  Cursor cursor;
  long rowCount;
  SelectPlan tableSource;
  RowSource tableRef;

  DeleteNode(int position, RowSource _tableRef, Expr searchCond, ExprList gridSpecList) {
    super(position);
    ExprList.ensureInitialized();
    tableSource = new SelectPlan(position,
                                     false, /* isRowDependent*/
                                     null,  /* orderNode*/
                                     null,  /* windowSpecList*/
                                     null,  /* tempOrder*/
                                     searchCond, /* havingExpr*/
                                     null,  /* groupList*/
                                     null   /* exprList*/
                                     );
    tableSource.sources = new RowSource[]{_tableRef};
    tableSource.selectExprs = new Expr[0];
    this.tableRef = _tableRef;
  }

  Expr[] getSubExprs() {
    return subExprs;
  }

  void writeSql(SqlWriter expr, int level) {
    QueryError.raiseError3041();
  }

  boolean isDeferrable() {
    return false;
  }

  boolean isRowDependent() {
    return true;
  }

  long getOffset() {
    // Reports the number of rows counted by the last evaluate.
    return (int) this.rowCount;
  }

  void releaseChildren() {
    if (cursor != null) {
      cursor.close();
      cursor.discard();
    }
    cursor = null;
    super.releaseChildren();
  }

  boolean isTarget(TableRef table) {
    return tableRef == table;
  }

  Expr bind(PlanBuilder bld, int level) {
    super.bind(bld, level);
    ExprCode info = bld.currentFrame();
    bld.inSubquery = true;

    tableSource.bindSource(bld, false, false, -9);
    kind = info.flags;

    TableRef ref = tableRef.resolveRef();
    // The local tableRef shadows the field; it is the target as found among the bound source's
    // tables by id.
    TableRef tableRef = tableSource.sources[0].lookupRef(ref.getId());

    if (tableRef == null)
      QueryError.raiseError3105(this.position, ref.name, ref.schema);

    checkAccessFor(bld, this.tableRef, 4);
    tableSource.addHiddenAndResolve(tableRef, bld);
    super.hasListener = MatrixData.hasEditListener(tableRef.resolveRef().tableObj.getDataSet());
    return this;
  }

  // Collects up to results.length row ids; returns -1 if more rows remain.
  private int collectRowIds(Cursor c, long[] results) {
    int cnt = 0;
    do {
      results[cnt++] = c.getValue(0).getLong();
    } while (cnt < results.length && c.next());
    if (cnt == results.length && c.next())
      return -1;
    return cnt;
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    TableRef ref = tableRef.resolveRef();
    TableObj obj = tableSource.sources[0].lookupRef(ref.getId()).tableObj;
    StorageDataSet ds = obj.getDataSet();

    if (tableSource.havingExpr == null) {
      // Without a condition, the whole dataset is cleared, and rowCount is its row count taken
      // beforehand.
      ctx.callingState.lockTableObjects(!super.hasListener);
      this.rowCount = ds.getLongRowCount();
      if (ds.isResolvable())
        ds.deleteAllRows();
      else
        ds.deleteAllRows();
    } else { //with a search condition
      ctx.callingState.lockTableObjects(true);
      this.rowCount = 0;

      // The plan cursor is built only on the first run and reused afterwards.
      if (cursor == null) {
        this.tableSource.addTables(ctx.callingState);
        tableSource.releaseRefs(-999);
        cursor = tableSource.open(ctx, true);
      }

      ctx.callingState.lockTables(ctx, 1, obj.getDataSet(), 3);
      Cursor table = cursor.prepare();

      if (table.first()) {
        // For a non-table result, up to ten ids are buffered and the cursor is closed before any
        // row is deleted.
        if (!table.isTable()) {
          long rows[] = new long[10];
          int count = collectRowIds(table, rows);
          if (count == -1) {
            //fall back to a temp table of the prepared rows; the kept cursor serves the next run
            Cursor copy = ((SessionContext) ctx).sqlHelp.makeTempTable(table, false, true, false, 0, 0);
            table.close();
            table = copy;
          } else {
            table.close();
            table = null;
            // With edit listeners, the lock is taken again with false just before rows are
            // deleted.
            if (super.hasListener)
              ctx.callingState.lockTableObjects(false);
            for (int ii = 0; ii < count; ++ii) {
              MatrixData.deleteRow(ds, rows[ii]);
              ++this.rowCount;
            }
          }
        }
        if (table != null) {
          // Here the count comes from the estimated row count of the table or temp copy, not from
          // counting deletions.
          this.rowCount = table.getEstimatedRowCount();
          if (super.hasListener)
            ctx.callingState.lockTableObjects(false);

          do {
            MatrixData.deleteRow(ds, table.getValue(0).getLong());
          } while(table.next());

          table.close();
        }
      } else {
        // none match: the prepared rows close all the same
        table.close();
      }
    }
    // Adds the deleted count to the context's evaluation counter, including the row count taken on
    // the delete-all path.
    ctx.addEvalCounter(this.rowCount);
  }
}
