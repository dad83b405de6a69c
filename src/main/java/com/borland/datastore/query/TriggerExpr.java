/*
 * Registers a trigger on a table: bind checks access to the table's schema and object, evaluate
 * marks the context started and adds the trigger to its model, and writeSql emits two fixed
 * tokens.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.TriggerDescriptor;

class TriggerExpr extends SqlStatement {

  TriggerDescriptor trigger;
  TableRef tableInfo;

  void writeSql(SqlWriter writer, int kwMode) {
    writer.appendToken(88);
    writer.appendToken(252);
  }

  void evaluate(QueryContext context) {
    context.markStarted();
    context.model.addTrigger(context, tableInfo, trigger);
  }

  Expr bind(PlanBuilder context, int cdlevel) {
    checkAccessOn(context, tableInfo.schema, tableInfo.objectId);
    return this;
  }

  TriggerExpr(int mode, RowSource info, TriggerDescriptor triggerDesc) {
    super(mode);
    this.trigger = triggerDesc;
    this.tableInfo = info.getTableRef();
  }
}
