package com.borland.datastore.query;

import com.borland.dx.dataset.TriggerDescriptor;

/**
 * Statement node that drops a trigger from the table it refers to.
 */
class TriggerNode extends EncodingStream {

  TableRef triggerInfo;
  TriggerDescriptor descriptor;

  void emit(SqlWriter writer, int varType) {
    writer.appendToken(83);
    writer.appendToken(252);
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    ctx.model.removeTrigger(ctx, triggerInfo, descriptor);
  }

  /**
   * A table ref may be bound to only one name. Rebinding it to the same interned name is allowed;
   * a different name raises.
   */
  void checkBinding(PlanBuilder context, Identifier boundName) {
    if(triggerInfo.boundName != null && boundName.offset != triggerInfo.boundName.offset) {
      QueryError.raiseOperandTypes(triggerInfo.position,
                                   (Object)triggerInfo.boundName,
                                   (Object)boundName);
    }
    triggerInfo.boundName = boundName;
  }

  boolean isRowDependent() {
    return true;
  }

  Expr resolve(PlanBuilder builder, int flags) {
    super.resolve(builder, flags);
    builder.matchesOne(16);
    checkAccessOn(builder, triggerInfo.boundName, triggerInfo.accessId);
    return this;
  }

  TriggerNode(int pos, TableRef2 tableRef, TriggerDescriptor descriptor) {
    super(pos);
    triggerInfo = tableRef.getTableRef();
    this.descriptor = descriptor;
  }
}
