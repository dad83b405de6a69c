/*
 * A binary comparison node of the query tree: evaluate compares the two operand values, bind
 * merges their types and sizes into commonType and maxSize, and the planning hooks turn
 * comparisons into join conditions, key terms, locate keys or range filters. bind must run before
 * splitComparison, visitRef or fillFilter, because those read kind, commonType, maxSize and
 * needsRewrite as bind left them. A column compared with a constant is normalised so the column
 * sits on the left, which getLocateKey and fillFilter rely on.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class ComparisonExpr extends BinaryExpr
{
   /**
    * Larger of the two operand sizes, set by bind.
    */
   int maxSize;
   int commonType;
   /**
    * Set by bind when one side is a column reference and the other a constant; visitRef then hands
    * this node over as a key term.
    */
   boolean needsRewrite;
   boolean ignoreNulls;

   ComparisonExpr asEqualityOrNull()
   {
      // Only opCode 27 qualifies, the op that fillFilter turns into equal low and high bounds.
      return opCode == 27 ? this : null;
   }

   ComparisonExpr asComparison()
   {
      return this;
   }

   void writeSql(SqlWriter writer, int options)
   {
      writeSqlLevel(writer, options, 9);
   }

   boolean isLowerBoundOp()
   {
      return opCode == 27 || opCode == 26;
   }

   boolean isUpperBoundOp()
   {
      return opCode == 27 || opCode == 28;
   }

   void evaluate(QueryContext context)
   {
      Variant operand = context.current;
      super.left.evaluate(context);
      // A null left value stays in context.current as the result, so the right side is never
      // evaluated.
      if (operand.isNull())
         return;

      // The right side gets its own pushed slot; popping it returns the slot that then receives
      // the null or boolean result.
      Variant rightOperand = context.push();
      super.right.evaluate(context);
      if (rightOperand.isNull())
      {
         context.pop(1).setUnassignedNull();
         return;
      }

      boolean result = ValueComparer.compare(opCode, operand, rightOperand);
      context.pop(1).setBoolean(result);
   }

   Expr bind(PlanBuilder ctx, int flags)
   {
      ExprCode code = ctx.currentFrame();
      super.left = super.left.bind(ctx, -6);
      ExprCode rightCode = ctx.pushFrame();
      super.right = super.right.bind(ctx, -6);
      resolveKinds(ctx, 2, null);
      kind = ExprCode.combine(code.flags, rightCode.flags);
      commonType = ExprCode.mergeDataTypes(code.typeCode, rightCode.typeCode);
      // Sizes combine by maximum: operand sizes 10 and 40 give maxSize 40. wrapAsColumn later
      // casts each side to this size and commonType.
      maxSize = Math.max(code.size, rightCode.size);
      ExprCode resultCode = ctx.popFrames(1);
      // The comparison itself yields type code 11, whatever its operands' types.
      resultCode.setTypeCode(11);
      resultCode.flags = kind;

      // A combined type of 0 needs no rewrite: the planner splits it into added columns
      // (RewriteContext.addJoinCondition).
      if (kind == 0)
         return this;

      // needsRewrite is recomputed unless it is already set for a non-deferred kind. A column
      // compared with a constant, on either side, triggers tryRewriteNegated.
      if (!needsRewrite || ExprCode.isDeferred(kind))
      {
         needsRewrite = (super.left.toColumnRef() != null && rightCode.isConstant()) ||
            (super.right.toColumnRef() != null && ExprCode.isConstant(code.flags));
         if (needsRewrite)
            return tryRewriteNegated(ctx);
      }

      return this;
   }

   void adjustPair(int pos, ExprCode lcode, int op, ExprCode rcode)
   {
      QueryError.raiseRoutineDetailPair(position, opCode, lcode, rcode);
   }

   boolean isComparable(ExprCode code, ExprCode tmp)
   {
      return areOperandsCompatible(opCode, code, tmp);
   }

   static boolean areOperandsCompatible(int opCode, ExprCode code, ExprCode tmp)
   {
      // Two null literals always match. Differing data types fail unless both are numbers or one
      // side is untyped, in which case the other side's type decides the check below.
      if (code.isNullLiteral() && tmp.isNullLiteral())
         return true;
      if (code.typeCode != tmp.typeCode && !(code.isNumeric() && tmp.isNumeric())
            && !code.isUntyped() && !tmp.isUntyped())
         return false;
      // Ops 27 and 24 accept any pair that passed the type test. Other ops refuse type codes 11,
      // 12, 17 and 18, taken from the typed side when one side is untyped; for example, an untyped
      // value against type 12 under op 26 returns false.
      if (opCode == 27 || opCode == 24)
         return true;
      switch (code.isUntyped() ? tmp.typeCode : code.typeCode)
      {
         case 11:
         case 12:
         case 17:
         case 18:
            return false;
         default:
            return true;
      }
   }

   /**
    * Turns one side into a column reference for a split join condition. A cast to commonType and
    * maxSize is added unless the side already is a column of exactly that type and size. The
    * result is then aliased and registered with the rewrite context through addRef, and a fresh
    * column reference to that entry is returned. A side that is no column gets COLUMN_SENTINEL as
    * its base operand.
    */
   private final Expr wrapAsColumn(RewriteContext b2, Expr expr)
   {
      ColumnRefExpr colExpr = expr.toColumnRef();
      Identifier baseOp = colExpr == null ? Identifier.COLUMN_SENTINEL: colExpr.baseOperand;
      int kind = ExprCode.columnKind(expr.kind);
      if (colExpr == null || colExpr.column.type.typeCode != commonType
            || colExpr.column.type.size != maxSize)
         expr = b2.context.queryPlan.newCast(0, expr, new TypedRefExpr(0,
            commonType, null, 0, 0, maxSize));
      ColumnAliasNode node = b2.context.queryPlan.newAlias(0, expr, (Identifier) null).asSelf();
      node.info = new ExprCode(expr.kind, commonType, maxSize);
      ColumnInfo colInfo = ColumnInfo.forExpr(kind, node, baseOp, node.info);
      b2.addRef(colInfo);
      colExpr = b2.context.queryPlan.newColumnRef(0, null, null, null, null, 0).toColumnRef();
      colExpr.column = colInfo;
      colExpr.kind = expr.kind;
      return colExpr;
   }

   /**
    * The new node always uses op 27, whatever this node's op is, and keeps this node's kind.
    */
   final ComparisonExpr splitComparison(RewriteContext b2)
   {
      Expr left = wrapAsColumn(b2, super.left);
      Expr right = wrapAsColumn(b2, super.right);
      ComparisonExpr expr = b2.context.queryPlan.newBinary(0, 27, left, right).asComparison();
      expr.kind = kind;
      return expr;
   }

   void visitNode(RewriteContext b2)
   {
      // a row id is no column a join can sort its side by: that comparison filters the joined rows
      if (opCode == 27 && !isRowId(super.left) && !isRowId(super.right))
      {
         if (ExprCode.isSimple(super.left.getKind()) && ExprCode.isSimple(super.right.getKind()))
         {
            ColumnRefExpr lexpr = super.left.toColumnRef();
            ColumnRefExpr rexpr = super.right.toColumnRef();
            boolean nsafe = lexpr != null && rexpr != null &&
               lexpr.column.type.typeCode ==
               rexpr.column.type.typeCode;
            // For type code 10 columns an equal type code is not enough: both precisions must
            // match too, and a missing Column counts as precision -1.
            if (nsafe && lexpr.column.type.typeCode == 10)
            {
               Column lcol = lexpr.column.column;
               Column rcol = rexpr.column.column;
               int lprec = lcol == null ? -1 : lcol.getPrecision();
               int rprec = rcol == null ? -1 : rcol.getPrecision();
               nsafe = lprec == rprec;
            }
            // nsafe tells the rewrite context whether both sides are columns whose types line up
            // as checked above.
            b2.addJoinCondition(this, nsafe);
         }
         else
            super.visitNode(b2);
      }
      else
         super.visitNode(b2);
   }

   private static boolean isRowId(Expr expr)
   {
      ColumnRefExpr ref = expr.toColumnRef();
      return ref != null && ref.column != null && ((QueryNode) ref.column).name == Identifier.INTERNAL_ROW;
   }

   /**
    * Gathers keys for OR'ed equalities. It returns the column side of an op-27 comparison whose
    * other side is constant and appends that constant to filters. When column is given, only that
    * same ColumnInfo matches. The left side is tried first, so both x = 5 and 5 = x yield x.
    */
   ColumnRefExpr collectOrKeys(ColumnRefExpr column, ExprList filters)
   {
      if (opCode != 27)
         return null;
      ColumnRefExpr lexpr = super.left.toColumnRef();
      ColumnRefExpr rexpr = super.right.toColumnRef();
      if (lexpr != null)
      {
         if (column == null || lexpr.column == column.column)
         {
            if (ExprCode.isConstant(super.right.kind))
            {
               filters.add(super.right);
               return lexpr;
            }
         }
      }
      if (rexpr != null)
      {
         if (column == null || rexpr.column == column.column)
         {
            if (ExprCode.isConstant(super.left.kind))
            {
               filters.add(super.left);
               return rexpr;
            }
         }
      }
      return null;
   }

   void visitRef(RewriteContext b2)
   {
      // Op 24 takes the default visit even when needsRewrite is set.
      if (needsRewrite && opCode != 24)
         b2.addKeyTerm(this);
      else
         super.visitRef(b2);
   }

   Expr buildFilter(QueryContext context, Expr source, IndexedQueryCursor left, boolean forLeft)
   {
      // A fresh FilterExpr receives this comparison's bounds, so the range logic stays in
      // FilterExpr.buildFilter.
      FilterExpr between = new FilterExpr(position, null, null, null);
      fillFilter(context, between);
      return between.buildFilter(context, source, left, forLeft);
   }

   void setLeft(Expr newLeft)
   {
      super.left = newLeft;
   }

   Expr getLocateKey()
   {
      // Only the right side is checked, because tryRewriteNegated has moved the column reference
      // to the left.
      return opCode == 27 && ExprCode.isConstant(super.right.kind) ? super.right : null;
   }

   ColumnRefExpr getLeftSide()
   {
      return super.left.toColumnRef();
   }

   Expr fillFilter(QueryContext context, FilterExpr between)
   {
      between.position = position;
      between.value = super.left;
      // The left side is the filtered value. Op 27 sets both bounds to the same value. Ops 25 and
      // 26 set only the high bound, and ops 28 and 29 only the low bound, each recording its op.
      switch (opCode)
      {
         case 25:
         case 26:
            between.highBound = super.right;
            between.highOp = opCode;
            break;
         case 27:
            between.lowBound = between.highBound = super.right;
            break;
         case 28:
         case 29:
            between.lowBound = super.right;
            between.lowOp = opCode;
            break;
      }
      // The filter's kind is this node's kind with the 0x4000000 bit added.
      between.kind = kind | 0x4000000;
      return null;
   }

   final Expr tryRewriteNegated(PlanBuilder ctx)
   {
      ColumnRefExpr lr = super.left.toColumnRef();
      // The left side must be a column reference at nesting level 0; otherwise the sides are
      // swapped, and if neither side qualifies the rewrite is dropped.
      if (lr == null || lr.nestingLevel > 0)
      {
         swapOperands();
         lr = super.left.toColumnRef();
      }
      if (lr == null || lr.nestingLevel > 0)
      {
         needsRewrite = false;
         return this;
      }
      Expr tmp = coerceToColumn(ctx.context,
         super.right, opCode, lr);
      // coerceToColumn can fold the comparison to the constant TRUE or FALSE, which is bound and
      // then replaces this node.
      if (tmp == Expr.FALSE || tmp == Expr.TRUE)
      {
         tmp.bind(ctx, -6);
         return tmp;
      }
      super.right = tmp;
      return this;
   }

   void swapOperands()
   {
      Expr tmp = super.left;
      super.left = super.right;
      super.right = tmp;
      if (opCode != 24)
         opCode = 27 - (opCode - 27);
   }

   void setIgnoreNulls(boolean ignoreNulls)
   {
      this.ignoreNulls = ignoreNulls;
   }

   boolean isNullSafe()
   {
      return !ignoreNulls;
   }

   ComparisonExpr(int pos, int op, Expr left, Expr right)
   {
      super(pos, op, left, right);
   }
}
