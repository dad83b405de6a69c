/*
 * Collects the expressions passed to it as a rewrite context into two lists. A sort, key or filter
 * term goes to primaryList when its level differs from kind or it carries the 0x40000000 flag, and
 * to secondaryList otherwise. Conditions and join conditions always go to primaryList. Each list
 * is created from the query context on first use and handed back by clearLists.
 */
package com.borland.datastore.query;

class ExprCollector extends RewriteContext {

  /**
   * The level each sort, key or filter term is compared against to choose its list.
   */
  private int kind;
  ExprList primaryList, secondaryList;

  //--------------------------------------------------------------------

  void clearLists () {
    // Both lists go back to the context and are then set to null, so the next term starts a fresh
    // list. releaseList is called even when a list is still null.
    context.releaseList(primaryList);
    context.releaseList(secondaryList);
    primaryList = null;
    secondaryList = null;
  }

  //--------------------------------------------------------------------

  private final ExprList appendTo (ExprList list, Expr expr) {
    // Creates the list lazily, so the caller must store the returned list.
    if (list == null)
      list = context.newExprList();
    list.add(expr);
    return list;
  }

  //--------------------------------------------------------------------

  final /* override */ void addKeyTerm (Expr expr) {
    addSortTerm(expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addSortTerm (Expr expr) {
    if (ExprCode.levelOf(expr.kind) != kind
        || (expr.kind & 0x40000000) != 0)
      primaryList = appendTo(primaryList, expr);
    else
      secondaryList = appendTo(secondaryList, expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addFilterTerm (Expr expr) {
    addSortTerm(expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addCondition (Expr expr) {
    primaryList = appendTo(primaryList, expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addJoinCondition (ComparisonExpr comparison, boolean fallsInClosure_) {
    primaryList = appendTo(primaryList, comparison);
  }

  //--------------------------------------------------------------------

  ExprCollector (QueryContext ctx, int kind_) {
    super(ctx, null);
    kind = kind_;
  }
}
