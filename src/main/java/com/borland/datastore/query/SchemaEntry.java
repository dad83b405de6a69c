package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * A join of two sources: kind 140 inner (and cross), 137 left, 138 right and 139 full outer, 142
 * a union join. A natural join or a USING list is turned into its equality condition when bound.
 */
class SchemaEntry extends RowSource {
  boolean natural;
  int kind;
  RowSource left, right;
  ExprList using;
  Expr condition;
  // the columns of both sides in joined-row order
  ColumnMap joined;

  SchemaEntry asSchemaEntry() {
    return this;
  }

  TableRef lookupRef(long id) {
    TableRef ref = left.lookupRef(id);
    return (ref != null) ? ref : right.lookupRef(id);
  }

  TableRef findSource(Identifier name) {
    TableRef ref = left.findSource(name);
    return (ref != null) ? ref : right.findSource(name);
  }

  void writeSql(SqlWriter writer, int context) {
    left.writeSql(writer, context);
    if (natural)
      writer.appendToken(143);
    writer.appendToken(kind);
    writer.appendToken(136);
    right.writeSql(writer, context);
    if (condition != null && using == null && !natural) {
      writer.appendToken(87);
      condition.writeSql(writer, 0);
    } else if (using != null) {
      writer.appendToken(144);
      writer.appendToken(13);
      for (int i = 0; i < using.count; i++) {
        if (i > 0)
          writer.appendToken(11);
        using.items[i].writeSql(writer, 0);
      }
      writer.appendToken(14);
    }
  }

  /**
   * Binds both sides, then the join condition over their columns. The output is the left columns
   * followed by the right ones.
   */
  Expr bind(PlanBuilder pb, int clause) {
    owner = pb.stateAt(pb.topIndex());
    int slot = (pb.head != null) ? pb.head.nextSlot() : 0;
    left = bindSide(pb, left, clause);
    right = bindSide(pb, right, clause);
    ColumnInfo[] lc = columnsOf(left), rc = columnsOf(right);
    // the join is read through one cursor: the columns of both sides take its slot
    for (int i = 0; i < lc.length + rc.length; i++)
      (i < lc.length ? lc[i] : rc[i - lc.length]).level = slot;
    if (natural || using != null)
      condition = buildEquality(pb, lc, rc);
    if (condition != null)
      condition = condition.bind(pb, clause);
    ColumnInfo[] all = new ColumnInfo[lc.length + rc.length];
    System.arraycopy(lc, 0, all, 0, lc.length);
    System.arraycopy(rc, 0, all, lc.length, rc.length);
    accessor = new DataSetAccessor(null, this, 0, all);
    joined = new ColumnMap(all);
    return this;
  }

  /**
   * A query on a side (a derived table) is bound in a scope of its own and its output entered
   * under its name, as SelectPlan.bindQuery binds one in the FROM clause.
   */
  private static RowSource bindSide(PlanBuilder pb, RowSource side, int clause) {
    boolean derived = side.asPlan() != null || side instanceof CombinedSchema;
    RowSource bound = side.bindSource(pb, false, false, derived ? -6 : clause);
    if (derived && pb.head != null)
      side.enterOutput(pb);
    return bound;
  }

  private static ColumnInfo[] columnsOf(RowSource source) {
    DataSetAccessor columns = source.getAccessor();
    return (columns == null || columns.columns == null) ? new ColumnInfo[0] : columns.columns;
  }

  /**
   * ANDs left.c = right.c for each column c named in USING, or for a natural join each column name
   * the two sides share.
   */
  private Expr buildEquality(PlanBuilder pb, ColumnInfo[] lc, ColumnInfo[] rc) {
    Expr result = null;
    for (int i = 0; i < lc.length; i++) {
      Identifier n = ((QueryNode) lc[i]).name;
      if (using != null && !inUsing(n))
        continue;
      for (int j = 0; j < rc.length; j++) {
        if (((QueryNode) rc[j]).name.offset != n.offset)
          continue;
        Expr eq = pb.factory.newBinary(position, 27,
            pb.factory.makeColumnRef(position, n, left.getContext(), null, null, 0),
            pb.factory.makeColumnRef(position, n, right.getContext(), null, null, 0));
        result = (result == null) ? eq : pb.factory.makeAnd(position, result, eq);
      }
    }
    return result;
  }

  private boolean inUsing(Identifier n) {
    for (int i = 0; i < using.count; i++) {
      ColumnRefExpr ref = using.items[i].toColumnRef();
      if (ref != null && ref.baseOperand.offset == n.offset)
        return true;
    }
    return false;
  }

  /**
   * The columns read through the join take their joined-row positions first, left then right, as
   * the planner's join cursors number them when they remap.
   */
  Cursor open(QueryContext ctx, boolean allowReuse) {
    // a query or set operation on a side keeps its output columns (and its aggregates), as a
    // view's query does
    if (left.asPlan() != null || left instanceof CombinedSchema)
      left.setSortLimit(-999);
    if (right.asPlan() != null || right instanceof CombinedSchema)
      right.setSortLimit(-999);
    Cursor l = left.open(ctx, allowReuse), r = right.open(ctx, allowReuse);
    // prepared before the join takes their columns: a view's cursor has none until then, and a
    // DISTINCT query's sort prepares to a copy of its rows
    l = l.prepare();
    r = r.prepare();
    if (joined != null)
      joined.assignIndexes(true, 0, -1);
    FilteredCrossProductCursor join;
    switch (kind) {
      case 137:
        join = new OuterLoopJoinCursor(ctx, l, r, true, condition);
        break;
      case 138:
        join = new OuterLoopJoinCursor(ctx, l, r, false, condition);
        break;
      case 139:
        join = new FullJoinCursor(ctx, l, r, condition);
        break;
      case 142:
        return new OuterJoinCursor(l, r);
      default:
        join = new FilteredCrossProductCursor(ctx, l, r, condition);
    }
    // a join enclosing this one numbers the columns again at their places in its row: this join
    // reads its condition's columns from its first column's place
    if (joined != null)
      join.first = joined.refs[0];
    return join;
  }

  void compileWith(ExprCompiler comp) {
    TableRef.register(comp, this);
  }

  void addTables(State state) {
    left.addTables(state);
    right.addTables(state);
  }

  void resetState() {
    super.resetState();
    left.resetState();
    right.resetState();
  }

  SchemaEntry(int position, boolean natural, int kind, RowSource left, RowSource right, ExprList using,
              Expr condition) {
    super(position);
    this.natural = natural;
    this.kind = kind;
    this.left = left;
    this.right = right;
    this.using = using;
    this.condition = condition;
  }
}
