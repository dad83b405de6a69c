package com.borland.datastore.query;

/**
 * Walks an expression tree; Expr.visit hands every folded range test it reaches to visit.
 */
abstract class ExprVisitor {
  abstract void visit(FilterExpr range);
}
