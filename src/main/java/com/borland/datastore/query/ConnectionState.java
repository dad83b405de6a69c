/*
 * Represents a statement naming one table or view. writeSql emits two fixed tokens, the table and
 * an optional token for flag. bind checks the table or view and the caller's access, and evaluate
 * marks the context started and passes table and flag to the model's dropView.
 */
package com.borland.datastore.query;

class ConnectionState extends SqlStatement
{
   TableRef table;
   Boolean flag;

   void writeSql(SqlWriter writer, int options)
   {
      writer.appendToken(88);
      writer.appendToken(112);
      table.writeSql(writer, 0);
      // A null flag writes no trailing token; true writes 133 and false writes 132.
      if (flag != null)
      {
         if (flag.booleanValue())
            writer.appendToken(133);
         else
            writer.appendToken(132);
      }
   }

   void evaluate(QueryContext context)
   {
      context.markStarted();
      context.model.dropView(position, context, table, flag);
   }

   Expr bind(PlanBuilder ctx, int flags)
   {
      ctx.model.checkTableOrView(table.position, ctx.context, table, true);
      checkAccessOn(ctx, table.schema, table.objectId);
      return this;
   }

   ConnectionState(int op, RowSource table2, Boolean flag)
   {
      super(op);
      table = table2.toTableRef();
      this.flag = flag;
   }
}
