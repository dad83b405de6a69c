/*
 * Aggregate function node: bind binds the operand, checks its type against the opcode and fixes
 * the result type and nesting level, and evaluate reads the value stored for that slot and level.
 * bindType keeps the first column reference's level and rejects a different one.
 */
package com.borland.datastore.query;

class FunctionExpr extends Expr
{
  Expr operand;
  int useCount;
  int stackExtra;
  int stackDepth;
  int slot;
  boolean hasModifier;
  int opCode;
  int resultType;

  int savedStackA;
  int savedStackB;

  RowSource source;

  FunctionExpr asFunctionExpr() { return this; }

  void writeSql(SqlWriter buffer, int mMode)
  {
    // Emits opCode, token 13, token 80 when hasModifier, the operand or token 32 when there is
    // none, then token 14.
    buffer.appendToken(opCode);
    buffer.appendToken(13);
    if (hasModifier)
      buffer.appendToken(80);
    if (operand == null)
      buffer.appendToken(32);
    else
      operand.writeSql(buffer, 0);
    buffer.appendToken(14);
  }


  void evaluate(QueryContext context)
  {
    context.current.setVariant(context.getAggValue2( slot, resultType));
  }


  Expr bind(PlanBuilder context, int stackOffset) // resolve operand and result types
  {
    ExprCode frame = context.currentFrame();
    // Reset before the operand binds; afterwards the frame holds the operand's type, which
    // savedStackA and savedStackB keep before the switch may overwrite it.
    frame.setType(1, 0, 0);
    resultType = -1;
    context.setOwner(this);
    if (operand != null)
    {
      // Opcode 99 binds its operand at level -6 instead of stackOffset.
      int level = opCode == 99 ? -6 : stackOffset;
      operand = operand.bind(context, level);
      savedStackA = frame.typeCode;
      savedStackB = frame.scale;
    }
    // Still -1 means bindType set no level.
    if (resultType < 0)
    {
      resultType = 0; // constant aggregate expression
      source = context.tail.table;
    }
    context.release();
    boolean temp = true;
    // AVG and SUM take numbers, MAX and MIN any type whose values can be ordered
    switch (opCode)
    {
      // Only numeric input passes; 95 then resets the type to code 7, scale 0, while 96 keeps the
      // operand's.
      case 95:
        temp = frame.isNumeric();
        if (temp)
        {
          frame.typeCode = 7;
          frame.scale = 0;
        }
        break;
      case 96:
        temp = frame.isNumeric();
        break;
      case 97:
      case 98:
        temp = frame.isComparable();
        // Clearing hasModifier drops token 80 from writeSql for these opcodes.
        hasModifier = false;
        break;
      case 99:
        frame.typeCode = 5;
        frame.scale = 0;
        break;
      default: break;
    }
    if (!temp)
      QueryError.raiseRoutineDetail(position, opCode, frame);
    // The marked flags and the final type and scale are copied into kind, stackDepth and
    // stackExtra.
    frame.flags |= 0x20000000;
    stackDepth = frame.typeCode;
    stackExtra = frame.scale;
    kind = frame.flags;
    return this;
  }

  void bindType(ColumnRefExpr ref)
  {
    if (resultType < 0)
    {
      resultType = ref.nestingLevel;
      source = ref.tableExpr;
    } else if (resultType != ref.nestingLevel)
      QueryError.raiseError3042(position);
  }



  void markUsedAt(int stackOffset)
  {
    useCount++;
    if (operand != null)
      operand.markUsedAt(stackOffset);
  }

  FunctionExpr(int position, int op, boolean modifier, Expr expr)
  {
    super(position);
    opCode = op;
    hasModifier = modifier;
    operand = expr;
  }

  Expr getOperand(int index)
  {
    return index == 0 ? operand : null;
  }

  int getArity()
  {
    return 1;
  }

}
