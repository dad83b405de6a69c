package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

class SelectPlan extends RowSource {
  UpdateNode filter;
  Expr[] sortExprs;
  RowSource[] sources;
  Expr whereExpr;
  Expr havingExpr;
  Expr[] groupKeys;
  boolean distinct;
  Expr[] selectExprs;

  SelectPlan(int pos, boolean dist, ExprList sel, ExprList sort,
             ExprList from, Expr where, ExprList groupby, Expr having)
  {
    super(pos);
    distinct = dist;
    selectExprs = ExprList.toArray(sel);
    sortExprs = ExprList.toArray(sort);
    sources = ExprList.toSources(from);
    whereExpr = where;
    groupKeys = ExprList.toArray(groupby);
    havingExpr = having;
    tableName = Identifier.TABLE_SENTINEL;
  }

  SelectPlan asPlan() { return this; }
  Identifier getContext() { return null; }

  void writeSql (SqlWriter cb, int flags) {
    cb.appendToken(55);
    if (distinct) cb.appendToken(80);
    for (int i = 0; i < selectExprs.length; i++) {
      if (i > 0) cb.appendToken(11);
      selectExprs[i].writeSql(cb, 0);
    }
    if (sortExprs != null) {
      cb.appendToken(104);
      for (int i = 0; i < sortExprs.length; i++) {
        if (i > 0) cb.appendToken(11);
        sortExprs[i].writeSql(cb, 0);
      }
    }
    cb.appendToken(56);
    for (int i = 0; i < sources.length; i++) {
      if (i > 0) cb.appendToken(11);
      sources[i].writeSql(cb, 0);
    }
    if (havingExpr != null) {
      cb.appendToken(57);
      havingExpr.writeSql(cb, 0);
    }
    if (groupKeys != null) {
      cb.appendToken(92);
      cb.appendToken(93);
      for (int i = 0; i < groupKeys.length; i++) {
        if (i > 0) cb.appendToken(11);
        groupKeys[i].writeSql(cb, 0);
      }
    }
    if (whereExpr != null) {
      cb.appendToken(94);
      whereExpr.writeSql(cb, 0);
    }
    if (tableName != null && tableName != Identifier.TABLE_SENTINEL)
      emitAlias(cb);
  }

  int getNodeType() { return 55; }

  int phase;
  private static final int REF_MARKER = 0;
  private static final int REF_OUTER = 1;
  private static final int REF_FILTER = 2;
  private static final int REF_TERM = 3;
  private static final int REF_VIA_GROUP = 4;
  int refMode;
  ColumnRefExpr outerRef;
  boolean forceRebuild;
  int level;
  SelectPlan mergeSource;
  PushdownRef pushdown;
  DataSetAccessor cols;
  ColumnInfo orderKey;
  int correlatedCount;
  int addedCount;
  ExprList pendingTerms;
  Expr[] correlations;
  boolean preserveOrder;
  boolean indexBuilt;
  FunctionExpr[] setTerms;

  /**
   * Keeps null entries and columns with refCount > 0, and leaves selectExprs and cols.columns
   * parallel. Each surviving column's index is renumbered to its new position.
   */
  private void compactColumns() {
    int keep = 0;
    for (int i = 0; i < cols.columns.length; i++)
      if (cols.columns[i] == null || cols.columns[i].useCount > 0) keep++;
    if (keep < cols.columns.length) {
      Expr[] newExprs = new Expr[keep];
      ColumnInfo[] newInfos = new ColumnInfo[keep];
      for (int k = -1, i = 0; i < cols.columns.length; i++) {
        if (cols.columns[i] == null || cols.columns[i].useCount > 0) {
          newExprs[++k] = selectExprs[i];
          newInfos[k] = cols.columns[i];
          if (newInfos[k] != null)
            newInfos[k].index = k;
        }
      }
      selectExprs = newExprs;
      cols.columns = newInfos;
    }
  }

  /**
   * The filter only applies when there is exactly one set; with zero or several sets every row
   * passes.
   */
  private boolean passesFilter (Cursor c, int nsets) {
    return (nsets != 1 || filter == null || !filter.needsTempTable(c));
  }

  /**
   * Unreferenced output columns are dropped before compiling so the cursor only evaluates what is
   * used.
   */
  private Cursor openCursor (QueryContext ctx) {
    Cursor cursor = null, cur;
    Cursor[] mysets;
    if (cols != null)
      compactColumns();
    ExprCompiler comp = ctx.newUpdateContext(level, true);
    try {
      // mark as derived while the sources are compiled
      kind |= 0x4000000;
      int slot = ctx.compileContext.setCounter(-1);
      prepare(comp);
      comp.finish();
      ctx.compileContext.setCounter(slot);
    }
    finally {
      kind &= 0xfbffffff;
    }
    mysets = null;
    // With no sets the having condition is handed to the compiler directly. With several sets,
    // each gets its own SelectCursor and the results are concatenated by a union-all cursor.
    if (comp.used == 0) {
      comp.builderFor(havingExpr);
    }
    else if (comp.used > 1) {
      comp.combineJoins();
      mysets = new Cursor[comp.used];
    }
    for (int i = 0; i < comp.used; i++) {
      RewriteContext combiner = comp.builders[i];
      if (combiner.needsCopy)
        cur = null;
      else if (combiner.columnCount() == 1)
        cur = combiner.createCursorOrSelf(0, sources[0]);
      else {
        int n2 = combiner.columnCount();
        IndexedQueryCursor[] srcs = new IndexedQueryCursor[n2];
        for (int k2 = 0; k2 < n2; k2++)
          srcs[k2] = combiner.createTableCursor(k2, sources);
        cur = combiner.createJoin(srcs);
      }
      cursor = new ComputedCursor(ctx, cur, selectExprs, null, null,
                                      cols, !passesFilter(cur, comp.used));
      if (comp.used > 1)
        mysets[i] = cursor;
    }
    if (comp.used > 1)
      cursor = UnionAllCursor.makeSimpleUnionAllCursor(ctx, mysets);
    ctx.release(comp);
    return cursor;
  }

  void prepare(ExprCompiler comp) {
    // In the derived case index use is disabled for the whole compile. When there is no having
    // condition and no set exists yet, a null condition is added.
    if (ExprCode.isDerived(this.kind))
    {
      if (havingExpr != null)
        havingExpr.compileWith(comp);
      else if (comp.used == 0)
        comp.builderFor((Expr) null);
      comp.splitKeys = false;
      for (int i = 0; i < sources.length; i++) {
        sources[i].compileWith(comp);
      }
    }
    else super.prepare(comp);
  }

  /**
   * A query read in a FROM clause: as a table, its rows take the compiler's next cursor slot (its
   * output columns and aggregates kept, as a scan's query).
   */
  void compileWith(ExprCompiler comp) {
    setSortLimit(-999);
    TableRef.register(comp, this);
  }

  /**
   * The aggregate path. Row data is first pulled through a helper select whose list is the group
   * fields followed by the set term operands. That rowset is then sorted and aggregated, either by
   * one AggregateCursor or by several cursors merged through a CombineCursor.
   */
  private final Cursor openSplit (QueryContext ctx) {
    Cursor tmp = null, c0 = null;
    ExprList fields = ctx.newExprList();
    int h1;
    int morder;
    int slot[];
    int activeSplits, totalSets, nonSplit, distinctSplits;
    FunctionExpr xf;
    Cursor clist[];
    FunctionExpr keeplist[];
    Column droplist[];
    boolean singleKeep = false;

    h1 = (groupKeys != null) ? groupKeys.length : 0;
    ColumnMap groupMap = (groupKeys != null) ? ctx.newColumnMap() : null;
    morder = h1;
    activeSplits = totalSets = setTerms.length;
    nonSplit = 0;
    slot = null;

//  move unused terms and terms without operand to the end,
//  terms with a modifier to the front
    for (int j = 0; j < activeSplits; j++) {
      xf = setTerms[j];
      if (xf.useCount == 0) {
        totalSets--;
        activeSplits--;
        if (totalSets != j) {
          setTerms[j] = setTerms[activeSplits];
          setTerms[activeSplits] = setTerms[totalSets];
          setTerms[totalSets] = xf;
          j--;
        }
        continue;
      }
      if (xf.operand == null) {
        activeSplits--;
        if (activeSplits != j) {
          setTerms[j] = setTerms[activeSplits];
          setTerms[activeSplits] = xf;
          j--;
        }
      }
      else if (xf.hasModifier) {
        if (morder == h1) morder++;
        int y2 = nonSplit++;
        if (y2 < j) {
          setTerms[j] = setTerms[y2];
          setTerms[y2] = xf;
        }
      }
    }
    // Only with two or more modifier terms do the first nonSplit-1 of them get their own sorted
    // pass. The last modifier term shares the pass of the plain terms.
    distinctSplits = nonSplit > 1 ? nonSplit-1 : 0;
    // morder is h1 plus one when any modifier term exists, so slot[h1] has room for that term's
    // operand as an extra sort key.
    slot = (morder > 0) ? new int[morder] : null;

//  push group fields
    for (int j1 = 0; j1 < h1; j1++) {
      OrderExpr ov1 = groupKeys[j1].asOrderExpr();
      ColumnRefExpr v2 = (ov1.expr != null) ?
                   ov1.expr.toColumnRef() : null;
      ColumnInfo clx1;
      ColumnAliasNode caxx = null;
      caxx = ctx.queryPlan.makeAlias(0, null, null).asColumnAliasNode();
      if (v2 != null) {
        caxx.expr = v2;
        caxx.info.copyFrom(v2.column.type);
        clx1 = v2.column;
      }
      else if (ov1.expr != null) {
        caxx.expr = ov1.expr;
        caxx.info.copyFrom(ov1.info);
        clx1 = new ColumnInfo(null, -1);
      }
      else {
        ColumnAliasNode src = selectExprs[ov1.ordinal -1].asColumnAliasNode();
        ColumnRefExpr fx1 = ctx.queryPlan.makeColumnRef(0, src.name, null,
                               null, null, 0).toColumnRef();
        clx1 = fx1.column = new ColumnInfo(src.name, src.info, null, -1, -1);
        caxx.expr = fx1;
        caxx.info.copyFrom(src.info);
        caxx.name = fx1.baseOperand;
        selectExprs[ov1.ordinal -1] = caxx;
        caxx = src;
      }
      slot[j1] = fields.count;
      fields.add(caxx);
      groupMap.add(clx1);
    }
//  push set term operands
    for (int j = 0; j < activeSplits; j++) {
      xf = setTerms[j];
      ColumnAliasNode tn1 = ctx.queryPlan.makeAlias(0, xf.operand, null).asColumnAliasNode();
      tn1.info.setType(xf.savedStackA, 0, xf.savedStackB);
      fields.add(tn1);
      // Worked example: h1=2, four terms, nonSplit=2 (so distinctSplits=1), activeSplits=3. Term 0
      // gets slot 7 (its own pass repeats the two keys at 5 and 6), terms 1 and 2 get slots 2 and
      // 3, and the tail term 3 gets slot 4. The separately aggregated terms therefore follow all
      // the others.
      if (j < distinctSplits)
        xf.slot = h1 + setTerms.length - distinctSplits + j * (h1 + 1) + h1;
      else
        xf.slot = j - distinctSplits + h1;
    }
//  push remaining sets
    for (int j = activeSplits; j < setTerms.length; j++)
      setTerms[j].slot = j - distinctSplits + h1;
//  create preliminary cursor to pull total rowset

    SelectPlan rowPlan = ctx.queryPlan.makeSelect(0, false, fields, null, null,
                         havingExpr, null, null).asPlan();
    rowPlan.sources = sources;
    rowPlan.level = level;
    rowPlan.preserveOrder = preserveOrder;
    if (rowPlan.selectExprs == null)
      rowPlan.selectExprs = new Expr[0];
    tmp = rowPlan.openCursor(ctx);

    if (nonSplit <= 1) {
      if (slot != null) {
        if (nonSplit > 0) slot[h1] = h1;
        Column[] defs = tmp.getColumns();
        tmp = SortedCursor.wrapSorted(ctx, tmp, defs, defs,
                                           slot, false, false);
      }
//    process potentially distinct terms
      c0 = new AggregateCursor(ctx, tmp, activeSplits,
           h1, groupMap, setTerms, nonSplit > 0, false);
    }
    else {
      // Here morder is h1+1, so slot[h1] exists. The rowset is materialised once so every distinct
      // pass can re-sort it, and clist[0] is reserved for the plain terms.
      clist = new Cursor[nonSplit];
//    wrap all potentials sets
      Cursor c1 = ((SessionContext)ctx).sqlHelp.makeTempTable(tmp, 0, 0);
      Column[] defs = c1.getColumns();
      for (int j = 0; j < distinctSplits; j++) {
//    bind sorted flag to distinct field
        FunctionExpr[] split = new FunctionExpr[]{setTerms[j]};
        Column[] dstab = new Column[h1+1];
        System.arraycopy(defs, 0, dstab, 0, h1);
        dstab[h1] = defs[h1+j];
//    recompute sort order
        int[] order = new int[slot.length];
        for (int k = 0; k < h1; k++)
          order[k] = slot[k];
        order[h1] = h1 + j;
        SortedCursor c2 = SortedCursor.wrapSorted(ctx, c1,
                 defs, dstab, order, true, true);
//    make cursor for search
        AggregateCursor setCursor = new AggregateCursor(ctx, c2,
                 1, h1, null, split, true, true);
        clist[j+1] = ((SessionContext)ctx).sqlHelp.makeTempTable(setCursor, 0, 0);
      }
//    make cursor for nondistinct terms
      int defsize = totalSets - distinctSplits;
      int defsiz2 = activeSplits - distinctSplits;
      keeplist = new FunctionExpr[defsize];
      droplist = new Column[h1+defsiz2];
      System.arraycopy(setTerms, distinctSplits, keeplist, 0, defsize);
      System.arraycopy(defs, 0, droplist, 0, h1);
      System.arraycopy(defs, h1+distinctSplits, droplist, h1, defsiz2);
      // The shared pass sorts by the group keys plus the last modifier term's operand, which sits
      // at column h1+distinctSplits: the aggregate skips its repeats (extraKey), and a sort that
      // keeps one row of each only serves when that term is the pass's only one.
      slot[h1] = h1+distinctSplits;
      singleKeep = keeplist.length == 1;
      SortedCursor c2 = SortedCursor.wrapSorted(ctx, c1, defs, droplist,
                               slot, singleKeep, true);
      clist[0] = new AggregateCursor(ctx, c2,
               defsiz2, h1, null, keeplist, true, false);
//    fetch data from group and merge-in sets
      c0 = new CombineCursor(ctx, c1, clist, groupMap);
    }
    return new ComputedCursor(ctx, c0, selectExprs,
        whereExpr, null, cols, false);
  }

  /**
   * A subquery read as a value: the first column of its first row, null without a row. The cursor
   * is opened once (its columns kept, as a scan does) and prepared again for each value.
   */
  void evaluate (QueryContext ctx) {
    ctx.pushAggregate();
    if (cursor == null) {
      setSortLimit(-999);
      cursor = openCursor(ctx, true);
    }
    Cursor rows = cursor.prepare();
    boolean found = rows != null && rows.first();
    if (found)
      ctx.current.setVariant(rows.getValue(0));
    if (rows != null)
      rows.close();
    ctx.popAggregate();
    if (!found)
      ctx.current.setAssignedNull();
  }

  void releaseChildren() {
    if (cursor != null)
      cursor.discard();
    cursor = null;
  }

  Cursor open (QueryContext ctx, boolean allowReuse) {
    Cursor cx = null;
    if (setTerms != null)
      cx = openSplit(ctx);
    else
      cx = openCursor(ctx);
    // Distinct is applied after the rows are produced and only when there is at least one output
    // column.
    if (distinct && selectExprs.length > 0) {
      cx = SortedCursor.wrapIdentityDesc(ctx, cx);
      cx.tableObj = this.cols;
    }
    return cx;
  }

  void releaseTo (int low) {
    Expr.releaseList (groupKeys, low);
    // every set term is computed, also one whose select column is gone (EXISTS empties the list)
    Expr.releaseList (setTerms, low);
    if (havingExpr != null)
      havingExpr.releaseRefs(low);
    if (whereExpr != null)
      whereExpr.releaseRefs(low);
    if (low == -999)
      RowSource.releaseSources(sources);
    else
      Expr.releaseList(this.sources, low);
  }

  /**
   * A low of -999 makes releaseTo release the sources through releaseSources. A distinct select
   * releases every output column, because distinctness depends on all of them.
   */
  void releaseAll() {
    final int low = -999;
    if (distinct) releaseRefs(low);
    else {
      if (selectExprs != null)
        for (int i = 0; i < cols.columns.length; i++) {
          if (cols.columns[i] == null || cols.columns[i].useCount > 0)
            selectExprs[i].releaseRefs(low);
        }
      releaseTo(low);
    }
  }

  /**
   * Bumping every output column's refCount keeps them all through compactColumns.
   */
  void releaseRefs (int low) {
    // bump the reference counts of the output columns
    if (cols != null)
      for (int i = 0; i < cols.columns.length; i++)
        if (cols.columns[i] != null)
          cols.columns[i].useCount++;
    Expr.releaseList(selectExprs, low);
    releaseTo(low);
  }

  void resetState() {
    for (int i = 0; i < sources.length; i++) {
      sources[i].resetState();
    }
    // Clearing useCount lets the next openSplit sort the terms again from scratch.
    if (setTerms != null)
      for (int i = 0; i < setTerms.length; i++)
        setTerms[i].useCount = 0;
  }

  void buildOutput (PlanBuilder sp) {
    // Columns appended by resolveCorrelations (addedCount) sit at the tail and are not part of the
    // visible output.
    final ColumnInfo[] outinfos = new ColumnInfo[selectExprs.length-addedCount];
    int tview = (sp != null) ? sp.currentToken() : -1;
    Identifier tw1 = (schemaName != null) ? schemaName :
                    (sp != null) ? sp.defaultSchema : null;
    for (int i = 0; i < outinfos.length; i++) {
      ColumnAliasNode pn = selectExprs[i].asColumnAliasNode();
      ColumnRefExpr rn = pn.expr.toColumnRef();
      if (rn != null && rn.column != null) {
        ColumnInfo outx = new ColumnInfo(rn.column);
        // the column is found under its output name: the view's column list, or its alias
        ((QueryNode) outx).name = ((QueryNode) outx).column = (columnNames != null) ? columnNames[i] : pn.name;
        outx.index = i;
        outx.level = tview;
        outx.keyColumn = tableName;
        outx.key = schemaName;
        outinfos[i] = outx;
      }
      else {
        ColumnInfo outx = new ColumnInfo(pn.getName(), pn.info, null,i, tview);
        outx.keyColumn = tableName;
        outx.key = schemaName;
        ((QueryNode) outx).column = (columnNames != null) ? columnNames[i] : pn.getName();
        outinfos[i] = outx;
      }
    }
    cols = new DataSetAccessor(tableName, this, tview, outinfos);
    cols.keyColumn = tw1;
  }

  DataSetAccessor getOutput () {
    if (cols == null)
      buildOutput(null);
    return cols;
  }

  private void checkColumnCount() {
    // The supplied column names must match the visible column count exactly.
    if (columnNames.length != selectExprs.length - addedCount)
      QueryError.raiseError3066(position, 55);
    for (int i = 0; i < columnNames.length; i++) {
      ColumnAliasNode pn = selectExprs[i].asColumnAliasNode();
      if (pn != null)
        pn.setName(columnNames[i]);
    }
  }

  /**
   * Order matters here. Sources are bound first so their outputs exist, and the having condition
   * is bound before refMode is set up by analyzeRefs. The select list is bound after that, so
   * noteRef and addTerm see the grouping mode. Wildcards are expanded last, then the output names
   * are registered and the ORDER BY items bound, and only then (an aggregate there is a term too)
   * are pending terms collected and where merged into having.
   */
  void bindQuery (PlanBuilder ps, int bias) {
    refMode = REF_MARKER;
    int tlv0 = ps.setCounter(-1);
    for (int i = 0; i < sources.length; i++) {
      // a query in the FROM clause (a set operation too) is bound in a scope of its own, as a
      // view's body is (-6), and then its output is known under its name
      RowSource derived = (sources[i].asPlan() != null || sources[i] instanceof CombinedSchema)
          ? sources[i] : null;
      sources[i] = sources[i].bindSource(ps, false, false, derived != null ? -6 : -11);
      if (derived != null && ps.head != null)
        derived.enterOutput(ps);
    }
    if (ps.matched) {
      ps.matched = false;
    }
    preserveOrder = ps.inSubquery;

    bindWhere(ps);
    analyzeRefs(ps);
    bindExprs(ps);
    if (whereExpr != null)
    whereExpr = bindChecked(whereExpr, ps, 11, 94, 11);
    // a join's ON condition that reads an enclosing query's row makes the query read it too (it
    // was bound with the sources, in the frame the select list has retyped since), a row two or
    // more levels up as well (the binder's depth)
    if (outerTables() != 0 || ps.hasDepth())
      ps.currentFrame().flags |= 0x40000000;
    // When bias is -9 the select list is emptied instead of expanded.
    buildSortKeys(ps, bias == -9);
    if (columnNames != null) checkColumnCount();
    fillLookup(ps);
    if (correlations != null) resolveCorrelations(ps);
    flattenDerived(ps);
    // level is one past the counter reached while binding, and the outer counter is restored.
    level = ps.setCounter(tlv0) + 1;
    if (!mergeChild(ps))
      ps.nextToken();
    if (cols == null || ps.ordered) {
      if (ps.hasMultipleStacked())
        buildOutput(ps);
    }
  }

  // registers the output aliases once
  private final void fillLookup(PlanBuilder sp) {
    if (!indexBuilt) {
      indexBuilt = true;
      final int count = selectExprs.length - addedCount;
      NameAllocator ag = new NameAllocator(count);
      for (int i = 0; i < count; i++) {
        ColumnAliasNode an = selectExprs[i].asColumnAliasNode();
        if (an != null)
          ag.assignName(an);
      }
    }
  }

  /**
   * Entries with position 0 are resolved to a 1-based select position, matched by name when
   * unbound or by column identity otherwise. An unmatched unbound name raises an error. Other
   * unmatched entries are dropped when the frame is empty, or else appended as extra trailing
   * columns counted in addedCount.
   */
  private final void resolveCorrelations(PlanBuilder sp) {
    ExprList list = null;
    for (int i = 0; i < correlations.length; i++) {
      Expr e = correlations[i];
      OrderExpr ov = (e != null) ? e.asOrderExpr() : null;
      if (ov != null && ov.ordinal == 0) {
        ExprCode frame = sp.frameAt(0);
        Expr e2 = ov.bind(sp, -6);
        ov = e2.asOrderExpr();
        ColumnRefExpr sr = ov.expr.toColumnRef();
        if (sr != null) {
          for (int x = 0; x < selectExprs.length && ov.ordinal == 0; x++) {
            ColumnAliasNode cn = selectExprs[x].asColumnAliasNode();
            if (sr.column == null) {
              if (sr.baseOperand.equals(cn.name))
                ov.ordinal = x+1;
            }
            else {
              ColumnRefExpr r2 = cn.expr.toColumnRef();
              if (r2 != null && r2.column == sr.column)
                ov.ordinal = x+1;
            }
          }
        }
        if (ov.ordinal == 0) {
          if (sr != null && sr.column == null)
            QueryError.raiseError3046(ov.position, sr.baseOperand);
          if (frame.isEmpty()) correlations[i] = null;
          else {
            if (list == null)
              list = ExprList.from(selectExprs);
            list.add(ov);
            ov.ordinal = list.count;
            addedCount++;
          }
        }
      }
    }
    if (list != null)
      selectExprs = ExprList.toArray(list);
  }

  /**
   * Matches by name offset and returns a 1-based position, or -1 when absent.
   */
  private final int indexOfColumn (Identifier cn) {
    for (int x = 0; x < selectExprs.length; x++) {
      if (cn.offset == selectExprs[x].asColumnAliasNode().name.offset)
        return x+1;
    }
    return -1;
  }

  private final void flattenDerived(PlanBuilder bind) {
    if (pendingTerms != null) {
      setTerms = ExprList.toFunctions(pendingTerms);
      pendingTerms = null;
    }
    // Without set terms, group keys or a where condition make the select distinct, and where is
    // folded into having with an AND of both flag modes.
    if (setTerms == null) {
      if (groupKeys != null || whereExpr != null)
        distinct = true;
    }
    if (setTerms == null && whereExpr != null) {
      if (havingExpr == null) havingExpr = whereExpr;
      else {
        int cmode = ExprCode.combine (havingExpr.getKind(),
                             whereExpr.getKind());
        havingExpr = bind.factory.makeAnd(0, havingExpr, whereExpr);
        havingExpr.setKind(cmode);
      }
      whereExpr = null;
    }
  }

  /**
   * Returns the number of columns added, excluding hidden ones and one fewer when addfilter is
   * set. Worked example: with sources of 3 and 2 columns, totcols goes -1 → 2 → 4, and the second
   * source starts at index 3.
   */
  private int addColumns(PlanBuilder ctx, Identifier barename, DataSetAccessor colset,
      ExprList list, int totalcols, boolean addfilter) {
    int maxcols = colset.columns.length;
    int realcols = maxcols - (addfilter ? 1 : 0);
    // ignore hidden columns
    for (int i = 0; i < maxcols; i++) {
      ColumnInfo ci = colset.columns[i];
      if (ci.column != null && ci.column.isHidden())
        realcols--;
    }
    list.reserve(totalcols, realcols);
    for (int y = 0; y < maxcols; y++) {
      ColumnInfo ci = colset.columns[y];
      if (ci.column == null || !ci.column.isHidden()) {
        Identifier n1 = barename != null ? barename : ci.keyColumn;
        Identifier n2 = ((QueryNode) ci).column;
        Expr nref = ctx.factory.makeColumnRef(0, n2, n1, null, null, 0);
        Expr minref = ctx.factory.makeAlias(0, nref, n2);
        ColumnRefExpr refobj = nref.toColumnRef();
        refobj.column = ci;
        refobj.tableExpr = this;
        Expr mexpx = minref.bind(ctx, -6);
        list.items[totalcols++] = mexpx;
        noteRef(refobj);
      }
    }
    return realcols;
  }

  /**
   * Inserts the row column just before the appended correlation columns and returns its index.
   * Order positions past that point shift by one. A phase-2 child source gets the same column
   * appended to its own output.
   */
  private final int addHiddenColumn (TableRef hidden) {
    ColumnRefExpr ln1 = new ColumnRefExpr(0, KeywordTable.identifier(251),
                       null, null, null, 251);
    ln1.column = hidden.tableObj.rowColumn();
    ColumnAliasNode pn2 = new ColumnAliasNode(0, ln1,
                    Identifier.INTERNAL_ROW_SENTINEL);
    pn2.info = ln1.column.type;
    ExprList q2 = ExprList.from(selectExprs);
    int colsUsed = selectExprs.length - addedCount;
    q2.insert(colsUsed, pn2);
    selectExprs = ExprList.toArray(q2);
    if (addedCount > 0) {
      for (int r2 = colsUsed+1; r2 < selectExprs.length; r2++) {
        OrderExpr or3 = selectExprs[r2].asOrderExpr();
        if (or3.ordinal > colsUsed)
          or3.ordinal++;
      }
    }
    SelectPlan insource = sources[0].asPlan();
    if (insource != null && insource.phase == 2) {
      insource.addHiddenColumn(hidden);
      ColumnInfo[] pp = new ColumnInfo[insource.cols.columns.length+1];
      System.arraycopy(insource.cols.columns, 0, pp, 0, pp.length-1);
      insource.cols.columns = pp;
      pp[pp.length-1] = hidden.tableObj.rowColumn();
    }
    return colsUsed;
  }

  /** An updating statement's source: the target's row column joins the output (see RowSource). */
  Expr bindSpec (TableRef target, PlanBuilder bind) {
    return addHiddenAndResolve(target, bind);
  }

  Expr addHiddenAndResolve (TableRef hidden, PlanBuilder bind) {
    Expr hasok = this.resolve (bind, false, true);
    addHiddenColumn(hidden.resolveRef());
    return hasok;
  }

  /**
   * Only runs once (see indexBuilt). An empty list expands to every column of every source;
   * otherwise each wildcard item is expanded in place, and x skips past the inserted columns.
   */
  private final void buildSortKeys(PlanBuilder ctx, boolean countonly) {
    int totcols = -1;
    if (!indexBuilt) {
      if (countonly) {
        if (selectExprs.length != 0)
          selectExprs = new Expr[0];
      }
      else {
        ExprList list = ExprList.create();
        if (selectExprs.length == 0) {
          for (int i = 0; i < sources.length; i++) {
            RowSource ref = sources[i];
            DataSetAccessor colset = ref.getOutput();
            totcols += addColumns(ctx, ref.getContext(), colset, list, totcols+1, false);
          }
        }
        else {
          list.addAll(selectExprs);
          for (int x = 0; x < list.count; x++) {
            ColumnRefExpr coltest = list.items[x].getValueExpr().toColumnRef();
            if (coltest != null && coltest.isWildcard()) {
              QueryNode cf = ctx.head.lookup(
                  coltest.indexOperand, null, coltest.valueOperand);
              if (cf == null)
                QueryError.raiseError3053(coltest.position,
                             coltest.indexOperand,
                             coltest.valueOperand, 84);
              DataSetAccessor colset = cf.getSource();
              x += addColumns(ctx, coltest.indexOperand, colset, list, x, true);
            }
          }
        }
        selectExprs = ExprList.toArray(list);
      }
    }
  }

  /**
   * While group keys are bound, refMode is REF_VIA_GROUP, so noteRef accepts ungrouped columns and
   * addTerm rejects set terms. An unresolved name becomes a 1-based select position. A position
   * outside 1..visible columns raises an error.
   */
  private final void analyzeRefs(PlanBuilder sp) {
    if (groupKeys == null) {
      refMode = REF_FILTER;
      outerRef = null;
    }
    else {
      refMode = REF_VIA_GROUP;
      outerRef = null;
      // the keys are typed in the frame of the where condition: it keeps that condition's reading
      // of an enclosing query's row for bindExprs
      int outer = sp.currentFrame().flags & 0x40000000;
      bindAll (groupKeys, sp, -6);
      sp.currentFrame().flags |= outer;
      // remap names to columns
      for (int v = 0; v < groupKeys.length; v++) {
        OrderExpr ov2 = groupKeys[v].asOrderExpr();
        ColumnRefExpr rv2 = (ov2.expr != null) ? ov2.expr.toColumnRef() : null;
        if (rv2 != null) {
          ColumnInfo ci3 = rv2.column;
          if (ci3 != null)
            ci3.grouped = true;
          else {
            ov2.expr = null;
            ov2.ordinal = findColumnIndex(rv2);
          }
        }
        else if (ov2.expr == null &&
                (ov2.ordinal <= 0
              || ov2.ordinal > selectExprs.length-addedCount)) {
          QueryError.raiseError3010(ov2.position,
                      ov2.ordinal, 92);
        }
      }
      // From here on, any column reference that is not grouped raises an error in noteRef.
      refMode = REF_TERM;
    }
  }

  private Expr bindChecked (Expr expr, PlanBuilder ps,
                int bias, int errToken, int errOffset) {
    if (expr == null) return null;
    // the condition is typed in a frame of its own: the query's frame keeps its select list's type
    // (a subquery's value), and only learns that the condition reads an enclosing query's row
    ExprCode cond = ps.pushFrame();
    Expr e2 = expr.bind(ps, bias);
    if (!ps.matchesOne(errOffset))
      QueryError.raiseRoutineDetail(position, errToken, ps.frameAt(0));
    ps.popFrames(1).flags |= cond.flags & 0x40000000;
    return e2;
  }

  private final void bindExprs(PlanBuilder ctx) {
    if (selectExprs != null) {
      ExprCode plist = ctx.currentFrame();
      // a condition that reads an enclosing query's row (bound just before, in this frame) makes
      // the query read it too
      int newMode = (havingExpr != null) ? plist.flags & 0x40000000 : 0;
      int oldMode = 0;
      ColumnRefExpr oldRef = null;
      for (int v = 0; v < selectExprs.length; v++) {
        Expr colx = selectExprs[v];
        // Row markers are bound with REF_MARKER. The previous mode and outer reference are
        // restored afterwards.
        if (colx.isRowMarker()) {
          oldMode = refMode;
          oldRef = outerRef;
          refMode = REF_MARKER;
        }
        selectExprs[v] = colx.bind(ctx, -6);
        if (colx.isRowMarker()) {
          refMode = oldMode;
          outerRef = oldRef;
        }
        newMode = ExprCode.combine(newMode, plist.flags);
      }
      plist.flags = newMode;
    }
  }

  final void bindWhere(PlanBuilder ps) {
    if (havingExpr != null) {
      ExprCode ptp = ps.frameAt(0);
      havingExpr = havingExpr.bind(ps, 11);
      if (!ps.matchesOne(11))
        QueryError.raiseRoutineDetail(position, 57, ptp);
      // A having condition with mode 0 is folded, and a constant true is dropped altogether.
      if (ptp.flags == 0) {
        havingExpr = havingExpr.simplify(ps);
        BooleanConstant cf = havingExpr.asConstant();
        if (cf != null && cf.value)
          havingExpr = null;
      }
    }
  }

  void setFilter(UpdateNode node) {
    filter = node;
  }

  boolean isCacheable() {
    return true;
  }

  boolean isDistinct () {
    return distinct;
  }

  boolean hasSortKeys() {
    return (sortExprs != null);
  }

  /**
   * Merges a child select that is not phase 2 into this one. Column references are remapped onto
   * the child's outputs, the child's source is taken over, and the two having conditions are
   * ANDed. An applied pushdown keeps having in the returned condition.
   */
  final Expr resolve (PlanBuilder bind, boolean keepHaving, boolean allowKeys) {
    Expr otherCond = null;
    if (!keepHaving && pushdown != null &&
        pushdown.applied == true)
      keepHaving = true;
    // a view written through: its query takes its place, and then its table
    TableRef view = sources[0].asTableRef();
    if (view != null && view.tableObj == null)
      sources[0] = view.writtenPlan(position);
    SelectPlan sel0 = sources[0].asPlan();
    if (sel0 != null && sel0.phase != 2) {
      if (allowKeys || sel0.pushdown == null) {
        otherCond = sel0.resolve (bind, keepHaving, allowKeys);
        // WITH CHECK OPTION: a row written must meet the view's condition
        if (view != null && view.checkOption)
          otherCond = sel0.havingExpr;
        ColumnInfo[] colsx = sel0.getOutput().columns;
        for (int r = 0; r < sel0.selectExprs.length; r++)
          colsx[r] = columnOf(sel0.selectExprs[r]).column;
        for (int r = 0; r < selectExprs.length; r++)
          selectExprs[r].collectColumns(colsx);
        if (havingExpr != null)
          havingExpr.collectColumns(colsx);
        sources[0] = sel0.sources[0];
        if (sel0.havingExpr != null) {
          if (havingExpr == null)
            havingExpr = sel0.havingExpr;
          else {
            int cmode = ExprCode.combine (havingExpr.kind,
                                sel0.havingExpr.kind);
            havingExpr = bind.factory.makeAnd(0, havingExpr, sel0.havingExpr);
            havingExpr.kind = cmode;
          }
        }
      }
      this.pushdown = sel0.pushdown;
    }
    if (view != null)
      view.cachedRef = sources[0].asTableRef();
    if (keepHaving) otherCond = this.havingExpr;
    return otherCond;
  }

  static ColumnRefExpr columnOf (Expr x) {
    return x.getValueExpr().toColumnRef();
  }

  /**
   * Marks the matched alias as aliased and returns a 1-based position. An unmatched name raises an
   * error.
   */
  private final int findColumnIndex(ColumnRefExpr refCol) {
    for (int i = 0; i < selectExprs.length; i++) {
      ColumnAliasNode en =
              selectExprs[i].asColumnAliasNode();
      if (refCol.baseOperand.offset == en.name.offset) {
        en.aliased = true;
        return i+1;
      }
    }
    QueryError.raiseError3046(refCol.position, refCol.baseOperand);
    return 0;
  }

  TableRef toFlatPlan(boolean recurse) {
    final RowSource src = sources[0];
    int maxcols;
    // Phase 1 allows one correlated reference while phase 0 allows none. Phase 2 delegates to its
    // second source only for a grouped two-source plan.
    switch (phase) {
    case 0:
      if (!distinct
       && correlatedCount <= 0
       && sources.length == 1
       && refMode != REF_TERM)
        break;
      else return null;
    case 1:
      if (!recurse
       && !distinct
       && correlatedCount <= 1
       && sources.length == 1
       && refMode != REF_TERM)
        break;
      else return null;
    case 2:
      if (!recurse
       && !distinct
       && correlatedCount <= 0
       && sources.length == 2
       && refMode == REF_TERM)
        return sources[1].toFlatPlan(recurse);
      else return null;
    }

    maxcols = selectExprs.length - addedCount;
    DataSetAccessor srcCols = sources[0].getOutput();
    final int mdefs = srcCols.columns.length;
    srcCols.remap(true);
    // Every visible column must be a plain column reference, and each source column may appear at
    // most once; otherwise there is no flat plan.
    byte[] coluse = new byte[mdefs];
    for (int z = 0; z < maxcols; z++) {
      ColumnRefExpr ref = columnOf(selectExprs[z]);
      if (ref == null)
//      expression (function call)
        return null;
      else if (!ref.isVariantRef()) {
        if (ref.column.index < 0)
          return null;
        else if (coluse[ref.column.index] != 0)
          return null;
        else
          coluse[ref.column.index] = 1;
      }
    }
    return (src != null) ? src.toFlatPlan(recurse) : null;
  }

  void setCorrelations(Expr[] list) {
    correlations = list;
  }

  Expr bind(PlanBuilder ds, int bias) {
    // released by the statement as it closes (a subquery read as a value keeps its cursor)
    ds.parent.addChild(ds.context, this);
    // The counter is reset while binding and restored afterwards so the nested select does not
    // disturb the outer numbering.
    final int tlv0 = ds.setCounter(-1);
    final Expr outx = (pushdown != null && pushdown.applied)
             ? pushdown.bindExpr(ds, bias) : super.bindExpr (ds, bias);
    ds.setCounter (tlv0);
    // a correlated query is read again for each row of the enclosing tables it reads a column of,
    // not of its own tables
    ExprCode code = ds.currentFrame();
    if ((code.flags & 0x40000000) != 0)
      code.flags = ExprCode.combine(0x40000000, outerTables()) | 0x8000000;
    // kept in kind too, so that no subquery is folded into a constant as it is prepared
    kind = code.flags;
    return outx;
  }

  private final boolean mergeChild (PlanBuilder ctxr) {
    // A pushdown survives only for a single-column, ungrouped select with set terms and an outer
    // plan, and none of its terms may have opCode 99.
    if (pushdown != null) {
      if (pushdown.outerPlan == null || refMode != REF_TERM ||
          selectExprs == null || selectExprs.length != 1 ||
          groupKeys != null) {
        pushdown = null;
      }
      else {
        if (setTerms != null)
          for (int v = 0; v < setTerms.length; v++) {
            if (setTerms[v].opCode == 99)
              pushdown = null;
          }
        if (pushdown != null)
          pushdown.outerPlan.setChildPlan(this);
      }
    }
    if (forceRebuild)
      mergeSource = null;
    if (mergeSource == null) return false;
    // rebuild the child select as a grouped source of this select
    PushdownRef s2 = mergeSource.pushdown;
    TableRef rx = sources[s2.sourceIndex].asTableRef();
    rx.tableObj.open();
    releaseRefs(0);
    ColumnMap mgp = new ColumnMap(10);
    rx.tableObj.collectKeys(mgp);
    boolean mvHasTail = false;
    if (mgp.count > 0 && rx.tableObj.isTrailing(mgp.refs[mgp.count-1]))
      mvHasTail = true;
    SelectPlan merged = new SelectPlan(mergeSource.position, false, null, null, null, null, null, null);
    merged.selectExprs = new Expr[mgp.count + 1];
    merged.groupKeys = new Expr[mgp.count + 1 - (mvHasTail ? 1 : 0)];
    for (int d = 0; d < mgp.count; d++) {
      QueryNode cx3 = mgp.refs[d];
      ColumnRefExpr cf6 = new ColumnRefExpr(0, cx3.column, rx.getContext(), null, null,
                       (mvHasTail && d == mgp.count-1) ? 251 : 0);
      merged.selectExprs[d] = new ColumnAliasNode(0, cf6, cf6.baseOperand);
      merged.groupKeys[d] = new OrderExpr(0, cf6, 0, false);
    }
    Identifier gvName = Identifier.COLUMN_SENTINEL;
    ColumnAliasNode an = mergeSource.selectExprs[0].asColumnAliasNode();
    an.name = gvName;
    merged.selectExprs[mgp.count] = an;
    merged.tableName = rx.getContext();
    s2.baseOperand = gvName;
    s2.indexOperand = merged.tableName;
    QueryNode lastColDef = rx.tableObj.rowColumn();
    ColumnRefExpr cf6 = new ColumnRefExpr(0, lastColDef.column, rx.getContext(), null, null,
                     251);
    merged.groupKeys[mgp.count - (mvHasTail ? 1 : 0)] = new OrderExpr(0, cf6, 0, false);
    merged.sources = new RowSource[mergeSource.sources.length + 1];
    for (int d = 0; d < mergeSource.sources.length; d++)
      merged.sources[d] = mergeSource.sources[d];
    merged.sources[mergeSource.sources.length] = rx;
    merged.havingExpr = mergeSource.havingExpr;
    // Having parts that belong to the merged source move into the merged select's having; the rest
    // stays here.
    if (havingExpr != null) {
      ExprCollector havecollect = new ExprCollector(ctxr.context, s2.sourceIndex);
      havingExpr.accept(havecollect);
      if (havecollect.secondaryList != null) {
        havecollect.secondaryList.add(merged.havingExpr);
        merged.havingExpr = havecollect.secondaryList.build(ctxr.factory);
        havingExpr = (havecollect.primaryList != null)
                    ? havecollect.primaryList.build(ctxr.factory) : null;
      }
      havecollect.clearLists();
    }
    sources[s2.sourceIndex] = merged;
    mergeSource = null;
    s2.applied = true;
    // The merged child becomes phase 2 and this plan phase 1. It is rebound in ordered mode, and
    // the finally always restores that mode.
    merged.phase = 2;
    phase = 1;
    ctxr.setOrdered(true);
    ctxr.head.mark(ctxr.head.top, true);
    ctxr.tail.mark(ctxr.tail.top, true);
    try {
      bind(ctxr, -7);
    }
    finally {
      ctxr.setOrdered(false);
    }
    return true;
  }

  /**
   * Only the first child is kept; later candidates lose their pushdown.
   */
  void setChildPlan (SelectPlan pl) {
    if (mergeSource == null)
      mergeSource = pl;
    else pl.pushdown = null;
  }

  void restrictPushdown (ColumnRefExpr rx) {
    if (pushdown != null && !pushdown.accepts(rx))
      pushdown = null;
  }

  void initPushdown () {
    pushdown = new PushdownRef();
  }

  void noteRef (ColumnRefExpr rx) {
    super.noteRef(rx);
    if (rx.nestingLevel > 0)
      correlatedCount++;
    // a query read in another's FROM clause (it has an owner) is also told of the references that
    // query makes to the sources beside it: they are no columns of its own groups (super.noteRef
    // hands them on to that query)
    if (owner != null && owner != this)
      return;
    // Ungrouped references are rejected after set terms were seen. The first one is recorded so a
    // later addTerm can report it.
    if (!rx.column.grouped && refMode != REF_VIA_GROUP) {
      if (refMode == REF_TERM)
        QueryError.raiseError3073(rx.getPosition(),
                rx.baseOperand);
      if (outerRef == null) {
        refMode = REF_OUTER;
        outerRef = rx;
      }
    }
  }

  /**
   * Set terms are rejected inside row markers and group keys, and after an ungrouped column
   * reference.
   */
  void addTerm (FunctionExpr tp) {
    if (refMode == REF_MARKER || refMode == REF_VIA_GROUP)
      QueryError.raiseError3002(tp.getPosition());
    if (refMode == REF_OUTER)
      QueryError.raiseError3073(outerRef.getPosition(),
                 outerRef.baseOperand);
    refMode = REF_TERM;
    if (pendingTerms == null)
      pendingTerms = ExprList.create();
    pendingTerms.add(tp);
  }

}
