package com.borland.datastore.query;

/**
 * A scalar subquery that may be merged into its outer select as a grouped source. Once applied,
 * the subquery is read through the value column (baseOperand) of the merged source
 * (indexOperand), at index sourceIndex of the outer plan's sources.
 */
class PushdownRef {
  SelectPlan outerPlan;
  int sourceIndex = -1;
  boolean applied;
  Identifier baseOperand;
  Identifier indexOperand;

  /**
   * Only references to the one outer source, one level out, keep the pushdown possible.
   */
  boolean accepts(ColumnRefExpr ref) {
    return ref.nestingLevel <= 1;
  }

  /** Binds the reference to the merged source's value column in place of the subquery. */
  Expr bindExpr(PlanBuilder pb, int want) {
    return new ColumnRefExpr(0, baseOperand, indexOperand, null, null, 0).bind(pb, want);
  }
}
