/*
 * Holds, for one scope, a reusable pool of RewriteContext builders plus cursor and table slots.
 * builderFor hands out builders in order and counts them in used; combineJoins, finish and
 * detachLast then work over the builders handed out so far. clear resets those builders for reuse,
 * while reset also empties the cursor slots, releases builder resources and marks the compiler
 * dirty.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * Per-scope pool of plan builders and cursors.
 */
class ExprCompiler
{
  ExprCompiler     parent;

  boolean          dirty;

  boolean          cacheable;

  /**
   * Builder allocation counter.
   */
  int               used;

  /**
   * Builder pool.
   */
  RewriteContext[]     builders;

  /**
   * The number of cursors in use.
   */
  int               cursorCount;

  /**
   * The tables used within this scope.
   */
  RowSource[]       tables;

  /**
   * Cursor slots.
   */
  Cursor[]        cursors;

  QueryContext     context;

  /**
   * Cleared when index use is off for the compile: key and filter terms then share one list.
   */
  boolean          splitKeys = true;

  final void resetAll()
  {
    for (int i = 0; i < used; i++)
      builders[i].reset();
  }

  final RewriteContext builderFor(Expr joinExpr)
  {
    // A full pool grows by five slots. Builder objects already made are kept and reused, and a new
    // one is created only the first time its slot is used.
    if (used == builders.length)
    {
      RewriteContext[] pbs = new RewriteContext[builders.length + 5];
      for (int i = 0; i < builders.length; i++)
        pbs[i] = builders[i];
      builders = pbs;
    }
    RewriteContext pb = builders[used];
    if (pb == null)
      pb = builders[used] = new RewriteContext(context, this);
    ++used;
    pb.joinExpr = joinExpr;
    return pb;
  }

  final void detachLast(Expr[] sargs)
  {
    for (int i = 0; i < sargs.length; i++)
      sargs[i].propagateLevel(0);
    // Acts on the most recently handed-out builder, so at least one must be in use.
    RewriteContext pb = builders[used - 1];
    if (pb.mainRef != null)
      pb.mainRef.setLevel(0);
    if (pb.sortRef != null)
      pb.sortRef.setLevel(0);
  }

  final void combineJoins()
  {
    Expr priorExpr = null;
    int priorLevel = 0;
    for (int ix = 0; ix < used; ix++)
    {
      if (priorExpr != null)
      {
        // Each builder after the first receives an alias built on the AND of every earlier
        // builder's join expression, at the merged level. With joins j0 and j1 set, builder 2 gets
        // one built on j0 AND j1.
        Expr joinAlias = context.queryPlan.makeAlias(0, context.queryPlan.makeUnary(0, priorExpr, 53));
        joinAlias.level = priorLevel;
        joinAlias.accept(builders[ix]);
      }
      Expr curJoinExpr = builders[ix].joinExpr;
      if (curJoinExpr != null)
      {
        priorExpr = (priorExpr == null ? curJoinExpr
                                   : context.queryPlan.makeAnd(0, priorExpr, curJoinExpr));
        priorLevel = ExprCode.mergeLevels(priorLevel, curJoinExpr.level);
      }
    }
  }

  /**
   * Ends the compile: each builder copies filters across its join equalities.
   */
  final void finish()
  {
    for (int i = 0; i < used; i++)
      builders[i].rewriteConditions();
  }

  final void clear()
  {
    for (int i = 0; i < used; i++)
      (builders[i]).reset();
    used = 0;
  }

  final void reset()
  {
    int cursorSize = cursorCount;
    for (int i = 0; i < cursorSize; i++)
      cursors[i] = null;
    for (int i = 0; i < used; i++)
      (builders[i]).releaseResources();
    cursorCount = 0;
    used = 0;
    dirty = true;
  }

  final boolean isSmall()
  {
    return cursors.length == 5 && builders.length == 5;
  }

  ExprCompiler(QueryContext context, int num, boolean cacheable)
  {
    // Cursor and table slots never start below five, and cursorCount starts at num rather than
    // zero.
    int allocate = Math.max(num, 5);
    this.context = context;
    this.cacheable = cacheable;
    this.cursors = new Cursor[allocate];
    this.tables = new RowSource[allocate];
    this.builders = new RewriteContext[5];
    this.cursorCount = num;
    this.dirty = true;
  }
}
