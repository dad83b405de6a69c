package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * A table or view named in a statement, as catalog.schema.name with an optional alias. Binding
 * looks the object up and keeps its table object, or for a view its parsed body.
 */
class TableRef extends RowSource {
  Identifier name;
  Identifier schema;
  Identifier catalog;
  Identifier alias;
  // id of the stored object once checked; -1 until then
  long objectId = -1;
  // 84 for a table, 112 for a view
  int objectKind = 84;
  TableObj tableObj;
  // column names of the stored object, and a view's check option, as the model reads them
  String[] columns;
  boolean checkOption;

  TableRef asTableRef() {
    return this;
  }

  TableRef findRef() {
    return this;
  }

  TableRef toTableRef() {
    return this;
  }

  /** A view: the one table its query reads by plain columns (SelectPlan.toFlatPlan), or null. */
  TableRef toFlatPlan(boolean recurse) {
    return (tableObj != null || accessor == null) ? this : accessor.source.toFlatPlan(recurse);
  }

  /** The query of a view written through; a view toFlatPlan finds no table under is refused. */
  final SelectPlan writtenPlan(int pos) {
    if (toFlatPlan(false) == null)
      QueryError.raiseError3105(pos, name, schema);
    return accessor.source.asPlan();
  }

  /**
   * The name the rows of this table are qualified with: the alias when given.
   */
  Identifier getContext() {
    return (alias != null) ? alias : name;
  }

  void setAlias(Identifier schema, Identifier alias, Identifier[] columns) {
    super.setAlias(schema, alias, columns);
    this.alias = alias;
  }

  final Identifier getTableName() {
    return name;
  }

  final long getId() {
    return objectId;
  }

  /**
   * The name the store keeps the object under: schema-qualified, with the builder's default schema
   * for an unqualified name.
   */
  final String getStoreName(QueryContext ctx) {
    Identifier defaultSchema = (ctx.builder != null) ? ctx.builder.defaultSchema : null;
    return ctx.model.qualifiedName(this, defaultSchema != null ? defaultSchema : ctx.model.getDefaultSchema());
  }

  void writeSql(SqlWriter writer, int context) {
    if (catalog != null) {
      writer.appendKeyword(catalog);
      writer.appendToken(10);
    }
    if (schema != null) {
      writer.appendKeyword(schema);
      writer.appendToken(10);
    }
    writer.appendKeyword(name);
    if (alias != null)
      writer.appendKeyword(alias);
  }

  /**
   * Opens the table (or parses the view), takes its columns as this source's output and makes
   * them visible by name in the scope being bound.
   */
  Expr bind(PlanBuilder pb, int clause) {
    owner = pb.stateAt(pb.topIndex());
    accessor = pb.model.openTableObj(pb, position, this);
    tableObj = accessor.asTableObj();
    if (tableObj != null) {
      // a table the statement reads needs SELECT; the table an INSERT (-10), DELETE or UPDATE
      // writes is checked by that statement
      objectId = tableObj.cursor.getObjectId();
      if (pb.parent != null && clause != -10 && !pb.parent.isTarget(this))
        pb.parent.checkAccess(pb, objectId, schema, 2);
    }
    if (tableObj == null) {
      objectKind = 112;
      binding = this;
      if (accessor.source != null) {
        // a view the statement reads needs SELECT on the view; its body's tables are covered by
        // its owner's rights (checked as he created it), so the body records no rights
        if (pb.parent != null && clause != -10 && !pb.parent.isTarget(this))
          pb.parent.checkAccess(pb, objectId, schema, 2);
        boolean locked = pb.locked;
        pb.locked = true;
        // the view's body is bound in a scope of its own, as a subquery is (-6): its names stay
        // there, and the query sees the view's columns only
        try {
          accessor.source = accessor.source.bindSource(pb, false, false, -6);
        } finally {
          pb.locked = locked;
        }
        if (accessor.columns == null && accessor.source.getAccessor() != null)
          accessor.columns = accessor.source.getAccessor().columns;
      }
    }
    accessor.keyColumn = getContext();
    if (pb.head != null) {
      // a column's level is the slot of its table's cursor (ColumnRefExpr.bind's ExprCode.forIndex),
      // its index its place in the table (a join of an earlier statement may have renumbered it);
      // none is grouped yet (an earlier statement's GROUP BY may have marked it)
      int slot = pb.head.nextSlot();
      for (int i = 0; accessor.columns != null && i < accessor.columns.length; i++)
        if (accessor.columns[i] != null) {
          accessor.columns[i].level = slot;
          accessor.columns[i].grouped = false;
          if (tableObj != null)
            accessor.columns[i].index = i;
        }
      pb.head.assign(this, true);
      pb.tail.assign(this, true);
    }
    return this;
  }

  /** A table read in a query: its rows take the compiler's next cursor slot. */
  void compileWith(ExprCompiler comp) {
    register(comp, this);
  }

  /** Gives the source the compiler's next cursor slot and opens its cursor there. */
  static void register(ExprCompiler comp, RowSource source) {
    int index = comp.cursorCount++;
    if (comp.tables.length <= index) {
      comp.tables = java.util.Arrays.copyOf(comp.tables, index + 5);
      comp.cursors = java.util.Arrays.copyOf(comp.cursors, index + 5);
    }
    comp.tables[index] = source;
    comp.cursors[index] = source.openCursor(comp.context, true);
  }

  Cursor open(QueryContext ctx, boolean allowReuse) {
    if (tableObj != null)
      return tableObj.attachCursor(ctx);
    // a view's query keeps its output columns (and its aggregates), as a scan's query does
    accessor.source.setSortLimit(-999);
    return accessor.source.open(ctx, allowReuse);
  }

  void resetState() {
    super.resetState();
    cachedRef = this;
  }

  public String toString() {
    return (schema != null ? schema + "." : "") + name;
  }

  TableRef(int position, Identifier name, Identifier schema, Identifier catalog) {
    super(position);
    this.name = name;
    this.schema = schema;
    this.catalog = catalog;
  }
}
