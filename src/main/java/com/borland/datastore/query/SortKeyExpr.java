/*
 * Statement that creates an index on a table by a sort descriptor: the constructor takes the
 * owner's table spec, bind creates the index in checked form and checks access on the spec's
 * schema and object id, and evaluate marks the context started before creating it. writeSql always
 * raises error 3041.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

class SortKeyExpr extends SqlStatement
{
  private TableRef plan;
  private SortDescriptor sortDescriptor;

  SortKeyExpr(int position, RowSource owner, SortDescriptor order)
  {
    super(position);
    plan = owner.createSpec();
    sortDescriptor = order;
  }

  void writeSql(SqlWriter buffer, int mode)
  {
    QueryError.raiseError3041();
  }

  void evaluate(QueryContext context)
  {
    context.markStarted();
    context.model.createIndex(context, plan, sortDescriptor);
  }

  Expr bind(PlanBuilder context, int mode)
  {
    context.model.createCheckedIndex(position, context.context, plan, sortDescriptor);
    checkAccessOn(context, plan.schema, plan.objectId);
    return this;
  }

  /**
   * The first schema bound sets plan.schema. A later, different schema raises an operand type
   * error.
   */
  void checkBinding(PlanBuilder context, Identifier column)
  {
    if (plan.schema != null && column.offset != plan.schema.offset)
      QueryError.raiseError3111(plan.position, (Object) plan.schema, (Object) column);

    plan.schema = column;
  }
}
