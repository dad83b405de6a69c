/*
 * Removes a trigger from a table. Binding runs the base statement's binding and then checks access
 * on the table's schema and object id. Evaluation asks the model to remove the trigger described
 * by the stored descriptor. SQL output is only the two statement tokens, 83 and 252.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.TriggerDescriptor;

class TriggerNode extends SqlStatement {

  TableRef triggerInfo;
  TriggerDescriptor descriptor;

  void writeSql(SqlWriter writer, int varType) {
    writer.appendToken(83);
    writer.appendToken(252);
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    ctx.model.removeTrigger(ctx, triggerInfo, descriptor);
  }

  /**
   * An explicit schema must be the same interned identifier as the bound name, compared by offset,
   * or error 3111 is raised. The bound name then replaces the schema, so an unqualified reference
   * is filled in.
   */
  void checkBinding(PlanBuilder context, Identifier boundName) {
    if(triggerInfo.schema != null && boundName.offset != triggerInfo.schema.offset) {
      QueryError.raiseError3111(triggerInfo.position,
                                   (Object)triggerInfo.schema,
                                   (Object)boundName);
    }
    triggerInfo.schema = boundName;
  }

  boolean isRowDependent() {
    return true;
  }

  Expr bind(PlanBuilder builder, int flags) {
    super.bind(builder, flags);
    builder.matchesOne(16);
    checkAccessOn(builder, triggerInfo.schema, triggerInfo.objectId);
    return this;
  }

  TriggerNode(int pos, RowSource tableRef, TriggerDescriptor descriptor) {
    super(pos);
    // Only the table reference is kept from the row source passed in.
    triggerInfo = tableRef.getTableRef();
    this.descriptor = descriptor;
  }
}
