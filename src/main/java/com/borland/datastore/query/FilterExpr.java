/*
 * Represents a range test that compares one value against an optional low bound and an optional
 * high bound, each with its own comparison operator. Binding types the three operands and folds
 * constant bounds against a column. Evaluation then yields true, false or null. Two such ranges on
 * the same value can be merged by narrowing one range's bounds with the other's. A merge that
 * leaves the range empty makes the index cursor stale. All evaluation goes through the shared
 * QueryContext value stack: push() reserves a slot, evaluate() writes into ctx.current, and each
 * push is matched by pop(1).
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class FilterExpr extends Expr {
  boolean folded;
  int highOp;
  Expr highBound;
  int lowOp;
  Expr lowBound;
  Expr value;
  FilterExpr asBetween() {
    return this;
  }
  /**
   * The value and the high bound are written at precedence 9 and the low bound at 0, so only the
   * value and the high bound get parentheses when they bind more loosely.
   */
  void writeSql(SqlWriter out, int prec) {
    emitOpenParen(out, prec, 9);
    value.writeSql(out, 9);
    out.appendToken(91);
    lowBound.writeSql(out, 0);
    out.appendToken(23);
    highBound.writeSql(out, 9);
    emitCloseParen(out, prec, 9);
  }
  void evaluate(QueryContext ctx) {
    Variant result = ctx.current;
    value.evaluate(ctx);
    // A null value leaves the null in result and skips both bound checks, so the test yields null
    // rather than false.
    if (result.isNull()) {
      return;
    }
    boolean matches = false;
    if (lowBound != null) {
      // The bound is evaluated into a fresh stack slot so it does not overwrite the value already
      // held in result.
      Variant variant = ctx.push();
      lowBound.evaluate(ctx);
      // A null bound makes the whole test null, and the slot is popped first so the stack stays
      // balanced.
      if (variant.isNull()) {
        ctx.pop(1);
        result.setUnassignedNull();
        return;
      }
      ctx.pop(1);
      matches = ValueComparer.compare(lowOp, result, variant);
      // A failed low check ends the evaluation at once, so the high bound is never evaluated.
      if (!matches) {
        result.setBoolean(false);
        return;
      }
    }
    if (highBound != null) {
      // t.value BETWEEN lowbound AND highbound
      Variant variant = ctx.push();
      highBound.evaluate(ctx); // push highbound on stack
      if (variant.isNull()) {
        ctx.pop(1);
        result.setUnassignedNull();
        return;
      }
      ctx.pop(1);
      matches = ValueComparer.compare(highOp, result, variant);
    }
    // With no bounds at all, matches stays false, so such a range never matches a non-null value.
    result.setBoolean(matches);
  }
  /**
   * Narrows this range's low bound by another's and leaves the chosen bound's value in
   * ctx.current. A missing own bound always takes the other one. Otherwise the other is taken when
   * it is higher, or when it is equal and its operator is 29. For example, own 5 and other 7 give
   * 7, while own 7 and other 5 keep 7. If the other has no low bound, neither the bound nor
   * ctx.current changes.
   */
  private final void tightenLow(QueryContext ctx, FilterExpr other) {
    Variant result = ctx.current; // result
    if (lowBound != null) {
      lowBound.evaluate(ctx); // result.lowBound
    }
    Variant variant = ctx.push(); // push
    if (other.lowBound != null) {
      other.lowBound.evaluate(ctx); // other.lowBound
      int unusedFlag = 0;
      int takeOther;
      if (lowBound == null) {
        takeOther = 1;
      }
      else {
        int compareTo = variant.compareTo(result); // (other.lowBound).compareTo(lowBound)
        takeOther = (compareTo <= 0) && ((compareTo != 0) || (other.lowOp != 29)) ? 0 : 1;
      }
      if (takeOther != 0) {
        lowBound = other.lowBound;
        lowOp = other.lowOp;
        result.setVariant(variant);
      }
    }
    ctx.pop(1); // pop
  }
  /**
   * Mirror of tightenLow for the upper end: it keeps the lower of the two high bounds. When both
   * are equal, the other's bound is taken only if its operator is 25.
   */
  private final void tightenHigh(QueryContext ctx, FilterExpr other) {
    Variant result = ctx.current; // result
    if (highBound != null) {
      highBound.evaluate(ctx); // result.highbound
    }
    Variant variant = ctx.push(); // push
    if (other.highBound != null) {
      other.highBound.evaluate(ctx); // other.highbound
      int unusedFlag = 0;
      int takeOther;
      if (highBound == null) {
        takeOther = 1;
      }
      else {
        int compareTo = variant.compareTo(result); // other.highbound.compareTo(highBound)
        takeOther = (compareTo >= 0) && ((compareTo != 0) || (other.highOp != 25)) ? 0 : 1;
      }
      if (takeOther != 0) {
        highBound = other.highBound;
        highOp = other.highOp;
        result.setVariant(variant);
      }
    }
    ctx.pop(1); // pop
  }
  /**
   * The `other` range is narrowed in place. It returns false only when both bounds exist and the
   * narrowed range is empty.
   */
  boolean mergeable(QueryContext ctx, FilterExpr other) {
    Variant result = ctx.current;
    other.tightenLow(ctx, this); // result = other.lowbound, raised to this.lowbound where that is higher
    Variant variant = ctx.push();
    other.tightenHigh(ctx, this); // variant = other.highbound, lowered to this.highbound where that is lower
    ctx.pop(1); // result = other.lowbound
    other.kind = 0x4000000 | ExprCode.combine(super.kind, other.kind);
    if ((other.highBound != null) && (other.lowBound != null)) {
      // For example, low 5 and high 3 compare below zero, which gives an empty range. Bounds that
      // are equal are only empty when either operator is 29 or 25.
      int compareTo = variant.compareTo(result); // (other.highbound).compareTo(other.lowbound)
      if (compareTo < 0) {
        return false;
      }
      if ((compareTo == 0) && ((other.lowOp == 29) || (other.highOp == 25))) {
        return false;
      }
    }
    return true;
  }
  /**
   * A non-range expr is handed back to its own buildFilter with the two operands swapped, so each
   * pair of kinds is handled in one place.
   */
  Expr buildFilter(QueryContext ctx, Expr expr, IndexedQueryCursor nb, boolean merge) {
    if (expr.asFilterExpr() == null) {
      return expr.buildFilter(ctx, this, nb, merge);
    }
    FilterExpr filter = this;
    Object unused = null;
    // An unfolded range is copied before its kind is rewritten, so this node keeps its own kind.
    if (!ExprCode.isFolded(super.kind)) {
      filter = new FilterExpr(position, null, null, null);
      fillFilter(ctx, filter);
    }
    filter.kind = super.kind | expr.kind | 0x4000000;
    if (merge) {
      FilterExpr other = expr.asFilterExpr();
      if (other == null) {
        other = new FilterExpr(position, null, null, null);
        nb.addWhere(expr.fillFilter(ctx, other));
      }
      // The filter is narrowed by expr's bounds. If the resulting range is empty, the index cursor
      // is marked stale.
      if (!other.mergeable(ctx, filter)) {
        nb.markStale();
      }
    }
    return filter;
  }
  /**
   * Copies every range field into target and sets its kind with bit 0x4000000, then returns null.
   */
  Expr fillFilter(QueryContext ctx, FilterExpr target) {
    target.position = position;
    target.value = value;
    target.lowBound = lowBound;
    target.highBound = highBound;
    target.lowOp = lowOp;
    target.highOp = highOp;
    target.kind = super.kind | 0x4000000;
    return null;
  }
  void setLeft(Expr value) {
    this.value = value;
  }
  ColumnRefExpr getColumnSource() {
    return value.asColumnSource();
  }
  /**
   * A folded range is visited as a single node; an unfolded one uses Expr's visit.
   */
  void visit(ExprVisitor visitor) {
    if (folded) {
      visitor.visit(this);
    }
    else {
      super.visit(visitor);
    }
  }
  /**
   * coerceToColumn reduces each bound to TRUE, FALSE or a coerced expression. FALSE from either
   * bound makes the whole range FALSE. TRUE from one bound turns the range into a single-bound
   * filter on the other bound, with that bound's operator.
   */
  Expr foldConstants(PlanBuilder typeCtx) {
    ColumnRefExpr src = value.asColumnSource();
    Expr expr = coerceToColumn(typeCtx.context, highBound, highOp, src);
    Expr lowExpr = coerceToColumn(typeCtx.context, lowBound, lowOp, src);
    if ((expr == FALSE) || (lowExpr == FALSE)) {
      FALSE.bind(typeCtx, -6);
      return FALSE;
    }
    if ((expr == TRUE) && (lowExpr == TRUE)) {
      TRUE.bind(typeCtx, -6);
      return TRUE;
    }
    if (expr == TRUE) {
      return typeCtx.factory.newFilter(position, lowOp, value, lowExpr);
    }
    if (lowExpr == TRUE) {
      return typeCtx.factory.newFilter(position, highOp, value, expr);
    }
    highBound = expr;
    lowBound = lowExpr;
    return this;
  }
  /**
   * Each operand is bound in its own frame: the value in the current one and each bound after a
   * pushFrame. Frames are therefore popped after the type check, not before.
   */
  Expr bind(PlanBuilder typeCtx, int level) {
    ExprCode info = typeCtx.currentFrame();
    value = value.bind(typeCtx, -6);
    ExprCode info2 = typeCtx.pushFrame();
    lowBound = lowBound.bind(typeCtx, -6);
    ExprCode info3 = typeCtx.pushFrame();
    highBound = highBound.bind(typeCtx, -6);
    typeCtx.pushFrame();
    int unusedFlag = 0;
    boolean typesMatch;
    // When any operand's frame state is -1, coerceOperands rebinds those operands to a type taken
    // from the others before checking.
    if (info2.state != -1 && info3.state != -1 && info.state != -1) {
      typesMatch = checkTypes(info2, info, info3);
    }
    else {
      typesMatch = coerceOperands(typeCtx, info2, info, info3);
    }
    if (!typesMatch) {
      QueryError.raiseRoutineDetailTriple(position, 91, info2, info, info3);
    }
    ExprCode info7 = typeCtx.popFrames(0x00000003);
    info7.merge(info2);
    info7.merge(info3);
    info7.setTypeCode(11);
    super.kind = info7.flags;
    if (!folded) {
      // Folding needs a column on the left and constant bounds on both ends. The folded flag makes
      // a later bind skip the fold.
      folded = (value.asColumnSource() != null) && info2.isConstant() && info3.isConstant();
      if (folded) {
        return foldConstants(typeCtx);
      }
    }
    return this;
  }
  boolean checkTypes(ExprCode lowInfo, ExprCode valueInfo, ExprCode highInfo) {
    // Three operands of null type are accepted without further checks.
    if (lowInfo.isNullType() && highInfo.isNullType() && valueInfo.isNullType()) {
      return true;
    }
    // The common type comes from the first non-literal among value, low and high. Every
    // non-literal operand must match it (numbers match any number, as a comparison takes them),
    // and type codes 11, 12, 17 and 18 are rejected.
    int commonType = !valueInfo.isUntyped() ? valueInfo.typeCode : !lowInfo.isUntyped() ? lowInfo.typeCode : highInfo.typeCode;
    boolean numeric = ExprCode.isNumericType(commonType);
    if (((valueInfo.isUntyped() || (valueInfo.typeCode == commonType) || (numeric && valueInfo.isNumeric())) && (lowInfo.isUntyped() || (lowInfo.typeCode == commonType) || (numeric && lowInfo.isNumeric())) && ((highInfo.isUntyped() ||
        (highInfo.typeCode == commonType) || (numeric && highInfo.isNumeric())))) == false) {
      return false;
    }
    switch (commonType) {
      case 11:
      case 12:
      case 17:
      case 18:
        return false;
      default:
        break;
    }
    return true;
  }
  /**
   * Unlike checkTypes, the common type is picked in the order low, value, high. It comes from the
   * first operand whose state is not -1.
   */
  private boolean coerceOperands(PlanBuilder typeCtx, ExprCode lowInfo, ExprCode valueInfo, ExprCode highInfo) {
    // When no operand has a settled type, all three are rebound with -4.
    if ((lowInfo.state == -1) && (valueInfo.state == -1) && (highInfo.state == -1)) {
      lowBound = lowBound.bind(typeCtx, -4);
      highBound = highBound.bind(typeCtx, -4);
      value = value.bind(typeCtx, -4);
      return true;
    }
    ExprCode commonInfo = lowInfo;
    if (commonInfo.state == -1) {
      commonInfo = valueInfo;
    }
    if (commonInfo.state == -1) {
      commonInfo = highInfo;
    }
    if (lowInfo.state == -1) {
      // A rebound operand takes the common type code, or -4 if the common operand is untyped. Its
      // info is then replaced so the final check compares against the common type.
      lowBound = lowBound.bind(typeCtx, commonInfo.isUntyped() ? -4 : commonInfo.typeCode);
      lowInfo = commonInfo;
    }
    if (valueInfo.state == -1) {
      value = value.bind(typeCtx, commonInfo.isUntyped() ? -4 : commonInfo.typeCode);
      valueInfo = commonInfo;
    }
    if (highInfo.state == -1) {
      highBound = highBound.bind(typeCtx, commonInfo.isUntyped() ? -4 : commonInfo.typeCode);
      highInfo = commonInfo;
    }
    return checkTypes(lowInfo, valueInfo, highInfo);
  }
  void collectColumns(ColumnInfo[] refs) {
    value.collectColumns(refs);
    lowBound.collectColumns(refs);
    highBound.collectColumns(refs);
  }
  void shiftColumnRefs(int level) {
    value.shiftColumnRefs(level);
    lowBound.shiftColumnRefs(level);
    highBound.shiftColumnRefs(level);
  }
  /**
   * True while the high operator is still the constructor's default 26.
   */
  boolean isHighDefault() {
    return highOp == 26;
  }
  /**
   * True while the low operator is still the constructor's default 28.
   */
  boolean isLowDefault() {
    return lowOp == 28;
  }
  /**
   * Children are ordered value, low bound, high bound. Any other index returns null.
   */
  Expr getChild(int index) {
    switch (index) {
      case 0:
        return value;
      case 1:
        return lowBound;
      case 2:
        return highBound;
    }
    return null;
  }
  int childCount() {
    return 3;
  }
  FilterExpr(int position, Expr value, Expr lowBound, Expr highBound) {
    super(position);
    this.value = value;
    this.lowBound = lowBound;
    this.highBound = highBound;
    // A new range starts with the default operators that isLowDefault and isHighDefault test for.
    this.lowOp = 28;
    this.highOp = 26;
  }
}
