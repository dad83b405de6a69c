package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * A source of rows in a FROM clause or a statement: a named table or view (TableRef), a subquery
 * (SelectPlan), a row of values (ExprArray), a join (SchemaEntry) or a set operation
 * (CombinedSchema). The defaults here suit a source that is not a single table; the subclasses
 * override what they hold.
 */
abstract class RowSource extends Expr {
  // the table this source stands for once resolved; a view's parsed body is bound to the view
  TableRef binding;
  TableRef cachedRef;
  // the target table of an updatable single-table source
  TableRef spec;
  // default schema for the names inside a parsed view
  Identifier schemaName;
  // the correlation name and column names given after the source, and whether it is a plain table
  Identifier tableName;
  Identifier[] columnNames;
  boolean isTable;
  // the columns this source hands upwards, once bound
  DataSetAccessor accessor;
  // columns of this source referenced from the query, and references from enclosing queries
  ExprList columnRefs, outerRefs;
  Expr[] orderExprs;
  // the query this source is read in, as bound
  RowSource owner;
  int mode;
  Cursor cursor;

  RowSource asRowSource() {
    return this;
  }

  DataSetAccessor getAccessor() {
    return getOutput();
  }

  DataSetAccessor getOutput() {
    return accessor;
  }

  final DataSetAccessor getResultCursor() {
    return getAccessor();
  }

  /**
   * The columns of this source that an enclosing query refers to.
   */
  final DataSetAccessor externalColumns() {
    return getAccessor();
  }

  /**
   * The name this source is known by in its query: its alias, else its table name.
   */
  Identifier getContext() {
    TableRef ref = resolveRef();
    return (ref == null) ? null : ref.getContext();
  }

  /**
   * The single table below this source, or null when it reads more than one table or none.
   */
  TableRef resolveRef() {
    if (cachedRef == null)
      cachedRef = (binding != null) ? binding : findRef();
    return cachedRef;
  }

  TableRef findRef() {
    SelectPlan plan = asPlan();
    return (plan != null && plan.sources != null && plan.sources.length == 1) ? plan.sources[0].resolveRef() : null;
  }

  /**
   * The table with the given object id among the tables this source reads, or null.
   */
  TableRef lookupRef(long id) {
    TableRef ref = resolveRef();
    return (ref != null && ref.objectId == id) ? ref : null;
  }

  /**
   * The table this source reads under the given name or alias, or null.
   */
  TableRef findSource(Identifier name) {
    TableRef ref = resolveRef();
    return (ref != null && name != null && ref.getContext() != null && ref.getContext().offset == name.offset)
        ? ref : null;
  }

  final TableRef getTableRef() {
    return resolveRef();
  }

  final TableRef getTableSpec() {
    return (spec != null) ? spec : resolveRef();
  }

  final TableRef getSpec() {
    return getTableSpec();
  }

  final TableRef createSpec() {
    if (spec == null)
      spec = resolveRef();
    return spec;
  }

  /**
   * @param required raise when this source holds no single table
   */
  final TableRef findSpec(boolean required) {
    TableRef ref = getTableSpec();
    if (ref == null && required)
      QueryError.raiseError3041();
    return ref;
  }

  final TableRef getColumnSpec(boolean required) {
    return findSpec(required);
  }

  /**
   * The table this source names; a statement that needs a table or view raises for any other
   * source.
   */
  TableRef toTableRef() {
    TableRef ref = resolveRef();
    if (ref == null)
      QueryError.raiseError3041();
    return ref;
  }

  TableRef toFlatPlan(boolean recurse) {
    return resolveRef();
  }

  /**
   * Writes the correlation name and column names given after the source.
   */
  final void emitAlias(SqlWriter writer) {
    writer.appendToken(59);
    writer.appendKeyword(tableName);
    if (columnNames != null) {
      writer.appendToken(13);
      for (int i = 0; i < columnNames.length; i++) {
        if (i > 0)
          writer.appendToken(11);
        writer.appendKeyword(columnNames[i]);
      }
      writer.appendToken(14);
    }
  }

  void setAlias(Identifier schema, Identifier alias, Identifier[] columns) {
    tableName = alias;
    columnNames = columns;
  }

  /**
   * True for a query that carries a statement of its own: SELECT ... INTO variables.
   */
  final boolean hasStatement() {
    SelectPlan plan = asPlan();
    return plan != null && plan.sortExprs != null;
  }

  /**
   * The statement that assigns the query's row to its INTO variables.
   */
  final SqlStatement innerStatement() {
    SelectPlan plan = asPlan();
    return new SetVariablesNode(position, plan, ExprList.from(plan.sortExprs));
  }

  SelectPlan getQuery() {
    return asPlan();
  }

  // ------------------------------ binding

  /**
   * Enters the output of a query read in a FROM clause in the enclosing scope under its name, its
   * columns read in the next cursor slot, as TableRef.bind enters a table's.
   */
  final void enterOutput(PlanBuilder pb) {
    DataSetAccessor out = getOutput();
    out.keyColumn = tableName;
    owner = pb.stateAt(pb.topIndex());
    int slot = pb.head.nextSlot();
    // its columns hold the values of its rows: no grouping of this query checks them
    for (int i = 0; i < out.columns.length; i++) {
      out.columns[i].level = slot;
      out.columns[i].grouped = true;
    }
    pb.head.assign(this, true);
    pb.tail.assign(this, true);
  }

  /**
   * Binds this source where it stands. A source with a scope of its own (a subquery) binds through
   * bindExpr, which opens that scope around bindQuery.
   */
  Expr bind(PlanBuilder pb, int clause) {
    return bindExpr(pb, clause);
  }

  Expr bindExpr(PlanBuilder pb, int clause) {
    pb.pushState(this, clause);
    bindQuery(pb, clause);
    pb.popState(this, clause);
    return this;
  }

  void bindQuery(PlanBuilder pb, int clause) {
  }

  RowSource bindSource(PlanBuilder pb, boolean keepHaving, boolean allowKeys, int clause) {
    Expr bound = bind(pb, clause);
    return (bound == null) ? this : bound.asRowSource();
  }

  final RowSource resolveQuery(PlanBuilder pb, boolean keepHaving, boolean allowKeys, int clause) {
    return bindSource(pb, keepHaving, allowKeys, clause);
  }

  final RowSource prepareSubquery(PlanBuilder pb, boolean keepHaving, boolean allowKeys, int clause) {
    return bindSource(pb, keepHaving, allowKeys, clause);
  }

  /**
   * The check constraint of the target table, bound for this source, or null.
   */
  Expr bindSpec(TableRef target, PlanBuilder pb) {
    return null;
  }

  void addColumnRef(ColumnRefExpr column) {
    if (columnRefs == null)
      columnRefs = ExprList.create();
    columnRefs.add(column);
    noteRef(column);
  }

  /**
   * Told of each column of this source a query refers to; a query checks its grouping here. A
   * source read in a query (it has an owner) tells that query, as detach hands it an aggregate.
   */
  void noteRef(ColumnRefExpr column) {
    if (owner != null && owner != this)
      owner.noteRef(column);
  }

  void addOuterRef(ColumnRefExpr column) {
    if (outerRefs == null)
      outerRefs = ExprList.create();
    outerRefs.add(column);
  }

  /**
   * The tables of the enclosing query whose columns this query reads (its references one level
   * up, noted on its sources or on the tables of a join among them), as the attribute bits of a
   * term over them.
   */
  final int outerTables() {
    int tables = 0;
    SelectPlan plan = asPlan();
    for (int i = 0; plan != null && i < plan.sources.length; i++)
      tables = ExprCode.combine(tables, plan.sources[i].refTables());
    return tables;
  }

  /** The enclosing tables read by the references noted on this source, or on each side of a join. */
  private int refTables() {
    SchemaEntry join = asSchemaEntry();
    if (join != null)
      return ExprCode.combine(join.left.refTables(), join.right.refTables());
    int tables = 0;
    for (int k = 0; outerRefs != null && k < outerRefs.count; k++) {
      ColumnRefExpr ref = outerRefs.items[k].toColumnRef();
      if (ref.nestingLevel == 1)
        tables = ExprCode.combine(tables, ExprCode.forIndex(ref.column.level));
    }
    return tables;
  }

  /**
   * True when no column of an enclosing query is referenced, so the source can run once.
   */
  boolean isUncorrelated() {
    return outerRefs == null || outerRefs.count == 0;
  }

  /**
   * Takes an aggregate whose function has been bound over this source: a query keeps it as one of
   * its terms, and a table hands it to the query it is read in.
   */
  void detach(FunctionExpr function) {
    SelectPlan plan = asPlan();
    // a query read in a FROM clause (it has an owner) hands an aggregate of its output on too
    if (plan != null && owner == null)
      plan.addTerm(function);
    else if (owner != null && owner != this)
      owner.detach(function);
  }

  boolean needsRewrite() {
    return false;
  }

  /** The ORDER BY items: a query resolves them against its output (its correlations). */
  final void setSortExprs(Expr[] exprs) {
    orderExprs = exprs;
    SelectPlan plan = asPlan();
    if (plan != null && exprs != null)
      plan.setCorrelations(exprs);
  }

  /** Called before the cursor opens, as releaseRefs: the output columns are all kept. */
  final void setSortLimit(int low) {
    releaseRefs(low);
  }

  /** Called before an INSERT opens its row source: every output column goes to the table. */
  void setMode(int mode) {
    this.mode = mode;
    releaseRefs(mode);
  }

  // ------------------------------ running

  /**
   * Hands a query's condition and its sources to the compiler: source i goes to slot i with its
   * cursor opened, for the builders to filter and join.
   */
  void prepare(ExprCompiler comp) {
    SelectPlan plan = asPlan();
    if (plan == null)
      return;
    if (plan.havingExpr != null)
      plan.havingExpr.compileWith(comp);
    else if (comp.used == 0)
      comp.builderFor(null);
    int n = plan.sources.length;
    if (comp.tables.length < n) {
      comp.tables = new RowSource[n];
      comp.cursors = new Cursor[n];
    }
    for (int i = 0; i < n; i++) {
      comp.tables[i] = plan.sources[i];
      comp.cursors[i] = plan.sources[i].openCursor(comp.context, true);
    }
    comp.cursorCount = n;
  }

  /**
   * A source yields rows through a cursor, not a value.
   */
  void evaluate(QueryContext ctx) {
    QueryError.raiseError3041();
  }

  Cursor open(QueryContext ctx, boolean allowReuse) {
    QueryError.raiseError3041();
    return null;
  }

  Cursor openCursor(QueryContext ctx, boolean allowReuse) {
    return open(ctx, allowReuse);
  }

  final Cursor toCursor(QueryContext ctx, boolean allowReuse) {
    return openCursor(ctx, allowReuse);
  }

  void finish() {
    cursor = null;
  }

  void resetState() {
    cachedRef = null;
    cursor = null;
  }

  /**
   * Registers the tables this source reads with the state that runs the statement, so it locks
   * them.
   */
  void addTables(State state) {
    TableRef ref = resolveRef();
    if (ref != null && ref.tableObj != null)
      state.addTable(ref.tableObj);
    SelectPlan plan = asPlan();
    if (plan != null && plan.sources != null)
      for (int i = 0; i < plan.sources.length; i++)
        plan.sources[i].addTables(state);
  }

  static void releaseSources(RowSource[] sources) {
    if (sources == null)
      return;
    for (int i = 0; i < sources.length; i++)
      if (sources[i] != null)
        sources[i].resetState();
  }

  RowSource(int position) {
    super(position);
  }
}
