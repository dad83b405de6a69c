package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

class SortKeyExpr extends EncodingStream
{
  private ColumnSpec plan;
  private SortDescriptor sortDescriptor;

  SortKeyExpr(int position, Schema owner, SortDescriptor order)
  {
    super(position);
    plan = owner.createSpec();
    sortDescriptor = order;
  }

  /**
   * Always raises, so a sort key never renders as SQL.
   */
  void writeSql(CodeBuffer buffer, int mode)
  {
    QueryError.raiseNoCursor();
  }

  void evaluate(QueryContext context)
  {
    context.markStarted();
    context.model.evaluateSortKey(context, plan, sortDescriptor);
  }

  Expr compile(TypeContext context, int mode)
  {
    context.model.addSortKey(position, context.context, plan, sortDescriptor);
    checkAccessOn(context, plan.binding, plan.level);
    return this;
  }

  /**
   * The first column sets plan.binding. A later column with a different owner raises an operand
   * type error.
   */
  void checkBinding(TypeContext context, Identifier column)
  {
    if (plan.binding != null && column.owner != plan.binding.owner)
      QueryError.raiseOperandTypes(plan.position, (Object) plan.binding, (Object) column);

    plan.binding = column;
  }
}
