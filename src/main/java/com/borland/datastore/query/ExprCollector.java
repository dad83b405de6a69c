package com.borland.datastore.query;

/**
 * Splits expressions passed in by the plan builder between primaryList and secondaryList.
 */
class ExprCollector extends PlanBuilder2 {

  private int kind;
  ExprList primaryList, secondaryList;

  //--------------------------------------------------------------------

  void clearLists () {
    context.releaseList(primaryList);
    context.releaseList(secondaryList);
    primaryList = null;
    secondaryList = null;
  }

  //--------------------------------------------------------------------

  private final ExprList appendTo (ExprList list, Expr expr) {
    // Lists are created on first use, so either may be null. clearLists hands both back to
    // context.
    if (list == null)
      list = context.newList();
    list.add(expr);
    return list;
  }

  //--------------------------------------------------------------------

  final /* override */ void addPredicate (Expr expr) {
    addExpr(expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addExpr (Expr expr) {
    // Only an expression at level kind with bit 0x40000000 clear goes to secondaryList; all others
    // go to primaryList.
    if (TypeInfo.levelOf(expr.resultType) != kind
        || (expr.resultType & 0x40000000) != 0)
      primaryList = appendTo(primaryList, expr);
    else
      secondaryList = appendTo(secondaryList, expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addOperand (Expr expr) {
    addExpr(expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addOther (Expr expr) {
    // Other expressions and comparison conditions always go to primaryList.
    primaryList = appendTo(primaryList, expr);
  }

  //--------------------------------------------------------------------

  final /* override */ void addCondition (ComparisonExpr comparison, boolean fallsInClosure_) {
    primaryList = appendTo(primaryList, comparison);
  }

  //--------------------------------------------------------------------

  ExprCollector (QueryContext ctx, int kind_) {
    super(ctx, null);
    kind = kind_;
  }
}
