package com.borland.datastore.query;

/**
 * Builds the condition a cursor filters its rows with: the AND of a condition and a list of terms.
 */
class FilterBuilder {

  /**
   * @param keepTerms the terms stay with the caller; the list is only read
   * @return the AND of condition and the non-null terms, either of which may be null
   */
  static Expr buildFilter(QueryContext ctx, boolean keepTerms, Expr condition, ExprList terms) {
    return (terms == null) ? condition : terms.conjoin(ctx.queryPlan, condition);
  }

  static Expr build(QueryContext ctx, boolean keepTerms, Expr condition, ExprList terms) {
    return buildFilter(ctx, keepTerms, condition, terms);
  }
}
