package com.borland.datastore.query;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

/**
 * Per-session state below QueryContext: the storage helper, the two index cursors that index
 * planning compares, the key bounds they are positioned with, and pools of the short-lived lists,
 * maps and plans that planning and execution take and give back.
 */
abstract class SessionContext {
  SqlHelp sqlHelp;
  DataStoreConnection con;
  PlanBuilder compileContext;
  // the best index cursor found so far and the one being tried against it
  IndexCursor bestCursor, candidateCursor;
  Variant[] bounds;
  int xHappensBefore;

  private ExprList[] lists = new ExprList[8];
  private int listCount;
  private ColumnMap[] maps = new ColumnMap[8];
  private int mapCount;
  private IndexInfo[] infos = new IndexInfo[8];
  private int infoCount;

  /**
   * Lists come back cleared from releaseList, so a pooled list is always empty.
   */
  final ExprList newExprList() {
    return (listCount > 0) ? lists[--listCount] : new ExprList();
  }

  final void releaseList(ExprList list) {
    if (list == null)
      return;
    list.clear();
    if (listCount == lists.length) {
      ExprList[] grown = new ExprList[listCount * 2];
      System.arraycopy(lists, 0, grown, 0, listCount);
      lists = grown;
    }
    lists[listCount++] = list;
  }

  final ColumnMap newColumnMap() {
    if (mapCount > 0) {
      ColumnMap map = maps[--mapCount];
      map.count = 0;
      map.parent = null;
      return map;
    }
    return new ColumnMap(5);
  }

  /**
   * @return null, so a caller can clear its reference in the same statement
   */
  final ColumnMap releaseColumnMap(ColumnMap map) {
    if (map != null && mapCount < maps.length) {
      for (int i = 0; i < map.count; i++)
        map.refs[i] = null;
      maps[mapCount++] = map;
    }
    return null;
  }

  final IndexInfo allocIndexInfo() {
    return (infoCount > 0) ? infos[--infoCount] : new IndexInfo();
  }

  final void releaseIndexInfo(IndexInfo info) {
    // The shared EMPTY plan is never pooled.
    if (info == null || info == IndexInfo.EMPTY || infoCount == infos.length)
      return;
    info.parent = null;
    info.index = null;
    info.keyCount = 0;
    infos[infoCount++] = info;
  }

  /**
   * Makes room for count low bounds followed by count high bounds.
   */
  final void prepareBounds(int count) {
    if (bounds == null || bounds.length < 2 * count) {
      Variant[] grown = new Variant[2 * count];
      int have = (bounds == null) ? 0 : bounds.length;
      if (have > 0)
        System.arraycopy(bounds, 0, grown, 0, have);
      for (int i = have; i < grown.length; i++)
        grown[i] = new Variant();
      bounds = grown;
    }
  }

  final void setBound(int index, Variant value) {
    bounds[index].setVariant(value);
  }

  final void swapIndexCursors() {
    IndexCursor best = bestCursor;
    bestCursor = candidateCursor;
    candidateCursor = best;
  }

  final RowCounter[] newRowCounters(int count) {
    RowCounter[] counters = new RowCounter[count];
    for (int i = 0; i < count; i++) {
      counters[i] = new RowCounter();
      counters[i].clearAndResize(count);
    }
    return counters;
  }

  final void releaseRowCounters(RowCounter[] counters) {
    for (int i = 0; i < counters.length; i++)
      counters[i] = null;
  }

  /**
   * Hands back a compiler made by newUpdateContext: its builders and cursors are dropped.
   */
  final void release(ExprCompiler compiler) {
    compiler.reset();
  }

  /**
   * The list's expressions replace the pending ones that the context invalidates after a run.
   */
  final void setPendingExprs(ExprList list) {
    QueryContext ctx = (QueryContext) this;
    ctx.clearPending();
    addPendingKeys(list);
  }

  final void addPendingKeys(ExprList keys) {
    QueryContext ctx = (QueryContext) this;
    for (int i = 0; i < keys.count; i++)
      ctx.addPending(keys.items[i]);
  }

  SessionContext(DataStoreConnection con) {
    this.con = con;
    bestCursor = new IndexCursor();
    candidateCursor = new IndexCursor();
  }
}
