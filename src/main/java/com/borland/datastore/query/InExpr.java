/*
 * Membership test of an operand against a list of expressions, or against a single subquery that
 * the quantified-predicate superclass handles. Binding may fold the predicate when the operand is
 * a local column and the list is invariant. Folding drops items that cannot match, and the
 * rewriter gets a folded predicate as a key term. buildFilter narrows the list against another
 * predicate on the same key, and evaluation follows three-valued logic.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * An expression of the form <i>expr</i> <code>IN</code> <i>list</i>.
 *
 */
class InExpr extends QuantifiedPredicate {
  private boolean folded;
  private int slot;
  private Expr[] items;

  InExpr asInExpr() { return this; }

  void writeSql(SqlWriter w, int prec) {
    emitOpenParen(w, prec, 9);
    operand.writeSql(w, 9);
    w.appendToken(62);

    w.appendToken(13);
    for (int i = 0; i < items.length; i++) {
      if (i > 0) w.appendToken(11);
      items[i].writeSql(w, 9);
    }
    w.appendToken(14);
    emitCloseParen(w, prec, 9);
  }

  void evaluate(QueryContext ctx) {
    if (subquery != null) {
      super.evaluate(ctx);
    } else {
      operand.evaluate(ctx);
      // A null operand leaves the result null without looking at the list.
      if (ctx.current.isNull()) return;

      evaluateIn(ctx);
    }
  }

  /** Compares the operand value with each item of the list. */
  private void evaluateIn(QueryContext ctx) {
    // A match gives true at once; no match gives null if any item was null, else false. For
    // example, 5 IN (1, NULL) gives null, and 5 IN (NULL, 5) gives true. The result is set only
    // after pop(1).
    Variant v = ctx.current;
    ctx.push();

    boolean unknown = false;

    for (int i = 0; i < items.length; i++) {
      items[i].evaluate(ctx);

      if (ctx.current.isNull()) {
        unknown = true;
        continue;
      }

      if (ValueComparer.compare(27, v, ctx.current)) {
        ctx.pop(1);

        ctx.current.setBoolean(true);
        return;
      }
    }

    ctx.pop(1);
    if (unknown) ctx.current.setAssignedNull();
    else ctx.current.setBoolean(false);
  }

  void propagateLevel(int diff) {
    operand.propagateLevel(diff);
    if (items != null) Expr.propagateLevel(items, diff);
  }

  boolean isConstant() { return true; }
  boolean isSimple() { return true; }

  ColumnRefExpr keyColumnRef() { return operand.toColumnRef(); }

  void setOperand(Expr operand) { this.operand = operand; }

  Expr buildFilter(QueryContext ctx, Expr other, IndexedQueryCursor ix,
              boolean inner) {
    Expr result = this;
    ExprList keys = ctx.newExprList();
    ColumnRefExpr key = other.keyColumnRef();

    // Each item in turn becomes the other predicate's operand and is kept if that predicate holds.
    // The finally block restores the key column even when evaluation throws.
    if (inner) {
      try {
        for (int i = 0; i < items.length; i++) {
          other.setOperand(items[i]);
          other.evaluate(ctx);
          if (ctx.current.getBoolean()) {
            keys.add(items[i]);
          }
        }
      } finally {
        other.setOperand(key);
      }

      if (keys.count == 0) ix.markStale();

      // A reusable kind lets the list be trimmed in place; otherwise a new predicate holds the
      // kept items.
      if (ExprCode.isReusable(kind)) {
        items = ExprList.toArray(keys);
      } else result = new InExpr(position, operand, keys);
    }

    // The result's kind combines both predicates' kinds with an extra flag, whether or not the
    // list was narrowed.
    result.kind = kind | other.kind | 0x4000000;
    return result;
  }

  boolean isDeterministic() { return true; }

  void accept(RewriteContext visitor) {
    if (!folded) super.accept(visitor);
    else visitor.addKeyTerm(this);
  }

  /**
   * Drops the list items that can never match the operand column.
   *
   * @return <code>this</code>, or <code>Expr.FALSE_EXPR</code> when
   * no item is left.
   */
  final Expr simplify(PlanBuilder pb) {
    ColumnRefExpr key = operand.toColumnRef();

    if (key != null && key.flags <= 0) {
      int dcnt = 0;
      // Kept items are packed to the front: on a drop, dcnt grows and i steps back, so the same
      // index takes the next item. For example, [a, X, b], where X coerces to false, ends as [a',
      // b'] with dcnt 1, and the array is then cut to 2.
      for (int i = 0; i < items.length - dcnt; i++) {
        Expr e = items[i+dcnt];
        Expr r = coerceToColumn(pb.context, e, 27, key);

        if (r == Expr.FALSE) {
          dcnt++;
          --i;
        } else items[i] = r;
      }

      if (dcnt == items.length) {
        Expr result = Expr.FALSE;
        result.bind(pb, -6);
        return result;
      }

      if (dcnt > 0) {
        Expr[] temp = new Expr[items.length-dcnt];
        System.arraycopy(items, 0, temp, 0, temp.length);
        items = temp;
      }
    } else folded = false;

    return this;
  }

  Expr bind(PlanBuilder pb, int prec) {
    // A single subquery item (a query or a set operation) makes this a quantified subquery
    // predicate, which the superclass binds.
    if (items.length == 1) subquery = items[0].asRowSource();
    if (subquery != null && (subquery.getQuery() != null || subquery instanceof CombinedSchema)) {
      return super.bind(pb, prec);
    }

    ExprCode info = pb.currentFrame();
    operand = operand.bind(pb, -6);
    slot = bindArray(items, pb, -6);
    resolveKinds(pb, 1+items.length, null);

    // The items' frames are popped, leaving the operand's frame. The result is then typed and its
    // flags are combined with the items' slot.
    ExprCode result = pb.popFrames(items.length);
    result.setTypeCode(11);
    result.flags = kind = ExprCode.combineFlags(info.flags, slot);

    if (!folded) {
      // Folding is decided once, only for an operand that is a column of this query's own tables
      // (not of an enclosing query) with an invariant list; later binds keep the earlier decision.
      folded = (operand.toColumnRef() != null && operand.toColumnRef().nestingLevel == 0 && ExprCode.isInvariant(slot));
      if (folded) return simplify(pb);
    }

    return this;
  }

  void adjustPair(int line, ExprCode info,
                       int mismatch, ExprCode mismatched) {

    QueryError.raiseRoutineTypes(position, 62, info.typeCode,
                                    mismatched.typeCode);
  }

  boolean isComparable(ExprCode info, ExprCode mismatched) {
    return ComparisonExpr.areOperandsCompatible(27,
                                                info, mismatched);
  }

  boolean isMultiValued() {
    return subquery == null;
  }

  Expr getChild(int i) {
    switch (i) {
      case 0: return operand;
      // Child 0 is the operand and child i is items[i-1]; with three items childCount is 4 and
      // getChild(4) returns items[2].
      default: return (i <= items.length) ? items[i-1] : null;
    }
  }
  int childCount() { return 1+items.length; }

  InExpr(int position, Expr operand, ExprList items) {
    super(position, false, 27, operand, null);
    this.items = ExprList.toArray(items);
  }
}
