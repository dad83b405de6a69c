/*
 * Computes an absolute value: evaluate runs the operand and negates a negative non-null result,
 * and bind binds the operand under class -4 and raises a routine error when the frame does not
 * match it.
 */
package com.borland.datastore.query;

class UnaryOpExpr extends SingleOperandExpr
{
   void evaluate(QueryContext context)
   {
      // ABS rewrites the operand's result in place in context.current.
      super.operand.evaluate(context);
      // A null result stays null, and the sign test reads the value as a double.
      if (!context.current.isNull() && context.current.getAsDouble() < 0)
         ValueComparer.negate(context.current);
   }

   Expr bind(PlanBuilder ctx, int flags)
   {
      ExprCode code = ctx.currentFrame();
      super.operand = super.operand.bind(ctx, -4);
      if (!ctx.matchesOne(-4))
         QueryError.raiseRoutineDetail(position, opcode, code);
      kind = code.flags;
      return this;
   }

   UnaryOpExpr(int pos, Expr expr)
   {
      super(pos, 151, expr);
   }
}
