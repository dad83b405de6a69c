/*
 * A fixed true or false expression node: it writes and prints its value as "true" or "false",
 * stores it in the context's current value on evaluation, and binds by setting the current frame's
 * type to a fixed code.
 */
package com.borland.datastore.query;

class BooleanConstant extends Expr {
   boolean value;

   BooleanConstant asConstant() {
      return this;
   }

   void writeSql(SqlWriter buffer, int flags) {
      buffer.appendRaw(String.valueOf(this.value));
   }

   String toText() {
      return String.valueOf(this.value);
   }

   void evaluate(QueryContext context) {
      context.current.setBoolean(this.value);
   }

   Expr bind(PlanBuilder typeContext, int flags) {
      typeContext.currentFrame().setType(11, 0);
      return this;
   }

   boolean isFalse() {
      return !this.value;
   }

   boolean isTrue() {
      return this.value;
   }

   BooleanConstant(int position, boolean value) {
      super(position);
      this.value = value;
   }
}
