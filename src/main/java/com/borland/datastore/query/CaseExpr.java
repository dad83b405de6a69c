/*
 * Holds a CASE expression: an optional subject, parallel WHEN and THEN arrays paired by index, and
 * an optional ELSE. It binds, evaluates and writes it back as SQL. bind resolves types in two
 * passes, first the subject with the WHEN list and then the ELSE with the THEN list. Before each
 * pass it points boundList at the active list, so getChild, isComparable and adjustPair know which
 * operands resolveKinds is looking at. evaluate returns the THEN of the first WHEN that matches,
 * or else the ELSE, or else null.
 */
package com.borland.datastore.query;

class CaseExpr extends Expr {
  Expr boundList[];
  Expr subject, elseExpr, whenExprs[], thenExprs[];

  Expr bind(PlanBuilder bindCtx, int level) {
    // kind starts at 0 so the flags of the subject, ELSE and both passes can be combined into it
    // from scratch.
    kind = 0;
    ExprCode subInfo = null;
    int bindCount = 0;
    // Without a subject, an ExprCode built here goes to resolveKinds in the subject's place. With
    // a subject, the subject counts as one extra operand, so bindCount is 1.
    if (subject == null)
      subInfo = new ExprCode(kind, 11, -1);
    else {
      ExprCode info = bindCtx.currentFrame();
      this.subject = subject.bind(bindCtx, -6);
      kind = info.flags;
      bindCount = 1;
    }
    // boundList tells adjustPair whether WHEN or THEN expressions are being bound.
    boundList = whenExprs;
    int returnType = this.bindArray(whenExprs, bindCtx, -6);
    // The operand count matches getChild's indexing. For example, a subject and three WHENs give
    // 4, where getChild(0) is the subject and getChild(1) is whenExprs[0].
    this.resolveKinds(bindCtx, bindCount + whenExprs.length, subInfo);
    kind = ExprCode.combine(kind, returnType);
    // Drops one frame per WHEN expression before the THEN pass starts.
    bindCtx.popFrames(whenExprs.length);
    boundList = thenExprs;
    bindCount = 0;
    if (elseExpr != null) {
      ExprCode info = bindCtx.currentFrame();
      this.elseExpr = elseExpr.bind(bindCtx, -6);
      kind = ExprCode.combine(kind, info.flags);
      bindCount = 1;
    }

    returnType = this.bindArray(thenExprs, bindCtx, -6);
    ExprCode frame = this.resolveKinds(bindCtx, bindCount + thenExprs.length, null);
    kind = ExprCode.combine(kind, returnType);
    // The frame left after popping the THEN frames becomes the CASE's own: it takes the resolved
    // result type from frame and the combined flags.
    ExprCode info = bindCtx.popFrames(thenExprs.length);
    boundList = null;
    info.copyFrom(frame);
    info.flags = kind;
    return this;
  }

  boolean isComparable(ExprCode type, ExprCode expected) {
    // A NULL result (THEN or ELSE, as NULLIF builds) stands beside a result of any type.
    if (boundList == thenExprs && (type.isNullLiteral() || expected.isNullLiteral()))
      return true;
    return ComparisonExpr.areOperandsCompatible(27, type, expected);
  }

  void adjustPair(int level, ExprCode type, int inx, ExprCode expected) {
    // A searched CASE (no subject) reports a mismatched WHEN at that WHEN's own position. Every
    // other mismatch is reported at the CASE's position.
    if (boundList == whenExprs && subject == null && inx >= 0)
      QueryError.raiseQualifiedRoutineTypes(whenExprs[inx].position, 74, 75, expected.typeCode, 11);
    else
      QueryError.raiseRoutineTypes(super.position, 74, type.typeCode, expected.typeCode);
  }

  // resolveKinds' operands: the subject and WHEN list, or the ELSE and THEN list, as boundList says.
  Expr getChild(int i) {
    Expr first = (boundList == whenExprs) ? subject : elseExpr;
    // The post-decrement shifts later indexes by one when a first operand exists. For example,
    // with a subject, i = 2 yields whenExprs[1]; without one, i = 2 yields whenExprs[2].
    if (first != null && i-- == 0)
      return first;
    return boundList[i];
  }

  void propagateLevel(int subLevel) {
    if (subject != null)
      subject.propagateLevel(subLevel);
    if (elseExpr != null)
      elseExpr.propagateLevel(subLevel);
    // thenExprs is indexed by the WHEN index, so the two arrays must pair one to one.
    for (int ii = 0; ii < whenExprs.length; ++ii) {
      whenExprs[ii].propagateLevel(subLevel);
      thenExprs[ii].propagateLevel(subLevel);
    }
  }

  void collectColumns(ColumnInfo colRefs[]) {
    if (subject != null)
      subject.collectColumns(colRefs);
    if (elseExpr != null)
      elseExpr.collectColumns(colRefs);

    for (int ii = 0; ii < whenExprs.length; ++ii) {
      whenExprs[ii].collectColumns(colRefs);
      thenExprs[ii].collectColumns(colRefs);
    }
  }

  void evaluate(QueryContext ctx) {
    Expr resultExpr = null;
    if (subject != null) {
      subject.evaluate(ctx);
      // The subject is kept at peek(1) while each WHEN's value lands in current.
      ctx.push(); //save column value for test(s)
    }
    // The loop stops at the first match, so later WHENs are never evaluated.
    for (int ii = 0; ii < whenExprs.length && resultExpr == null; ++ii) {
      whenExprs[ii].evaluate(ctx);
      if (subject != null) {
        if (ValueComparer.compare(27, ctx.peek(1), ctx.current))
          resultExpr = thenExprs[ii];
      } else if (ctx.current.getAsBoolean())
        resultExpr = thenExprs[ii];
    }
    // Pops the saved subject whether or not a WHEN matched.
    if (subject != null)
      ctx.pop(1); //discard test val
    if (resultExpr == null)
      resultExpr = elseExpr;
    // No match and no ELSE leaves a null result.
    if (resultExpr == null)
      ctx.current.setAssignedNull();
    else
      resultExpr.evaluate(ctx);
  }

  void writeSql(SqlWriter sql, int level) {
    // Emits token 74, the optional subject, each WHEN/THEN pair between tokens 75 and 76, the
    // optional ELSE after 77, and finally 78.
    sql.appendToken(74);
    if (subject != null)
      subject.writeSql(sql, 0);
    for (int ii = 0; ii < whenExprs.length; ++ii) {
      sql.appendToken(75);
      whenExprs[ii].writeSql(sql, 0);
      sql.appendToken(76);
      thenExprs[ii].writeSql(sql, 0);
    }
    if (elseExpr != null) {
      sql.appendToken(77);
      elseExpr.writeSql(sql, 0);
    }
    sql.appendToken(78);
  }

  CaseExpr(int position, Expr subject, ExprList whenExprs, ExprList thenExprs, Expr elseExpr) {
    super(position);
    this.subject = subject;
    this.elseExpr = elseExpr;
    this.whenExprs = ExprList.toArray(whenExprs);
    this.thenExprs = ExprList.toArray(thenExprs);
  }
}
