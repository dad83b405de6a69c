package com.borland.datastore.query;

/**
 * One name scope of a statement being resolved: a hash of the names visible at one nesting level,
 * the sources (by their alias or table name) and their columns (by column name, qualified by the
 * source's name). PlanBuilder keeps a head and a tail cell per level; parent links lead to the
 * enclosing scope.
 */
class Cell {
  Cell parent;
  // nesting depth of the enclosing scope, saved while this scope is open
  int level;
  // the source whose names this cell holds, and the first one assigned since it was emptied
  RowSource table;
  RowSource top;
  // the source of the node found by the last lookup
  RowSource tableRef;
  // the first source entered: the one an unqualified INTERNALROW means
  QueryNode defaultNode;

  private QueryNode[] slots;
  // the name of the source each column was entered with (a column's own qualifier may be unset)
  private final java.util.IdentityHashMap<QueryNode, Identifier> sourceNames = new java.util.IdentityHashMap<QueryNode, Identifier>();
  private int mask;
  private int count;
  // PlanBuilder makes its head cells (sources) with 4 slots and its tail cells (columns) with 32
  private final boolean holdsSources;

  /** The node of a source: its name, and the column set it hands to the scope. */
  private static final class SourceNode extends QueryNode {
    DataSetAccessor source;
    RowSource ref;

    DataSetAccessor getSource() {
      return source;
    }
  }

  Cell(int size, int mask) {
    this.slots = new QueryNode[size];
    this.mask = mask;
    this.holdsSources = size < 32;
  }

  final void clear() {
    for (int i = 0; i < slots.length; ++i)
      slots[i] = null;
    count = 0;
    sourceNames.clear();
    table = top = tableRef = null;
    defaultNode = null;
  }

  /** Enters a source and its columns; keep adds them to the names already held. */
  final void assign(RowSource source, boolean keep) {
    if (!keep)
      clear();
    table = source;
    if (top == null)
      top = source;
    if (source != null)
      // a query entered for its own binding has no output yet: it is built once the query is bound
      enterSource(source.asPlan() != null ? source.asPlan().cols : source.getAccessor(), source);
  }

  /** Takes over the names of another cell. */
  final void assign(Cell other, boolean keep) {
    if (!keep)
      clear();
    if (other == null)
      return;
    table = other.table;
    top = other.top;
    if (defaultNode == null)
      defaultNode = other.defaultNode;
    for (int i = 0; i < other.slots.length; ++i) {
      if (other.slots[i] != null)
        enter(other.slots[i]);
    }
    sourceNames.putAll(other.sourceNames);
  }

  /** Enters a column set, as the columns that a correlated subquery exposes. */
  final void assign(DataSetAccessor columns, boolean keep) {
    if (!keep)
      clear();
    enterSource(columns, columns == null ? null : columns.source);
  }

  /** Makes the names of source visible again, as after it was first assigned. */
  final void mark(RowSource source, boolean keep) {
    assign(source, keep);
  }

  private final void enterSource(DataSetAccessor columns, RowSource ref) {
    if (columns == null)
      return;
    SourceNode node = new SourceNode();
    node.name = columns.keyColumn != null ? columns.keyColumn : columns.name;
    node.source = columns;
    node.ref = ref;
    enter(node);
    if (defaultNode == null)
      defaultNode = node;
    if (columns.columns != null) {
      for (int i = 0; i < columns.columns.length; ++i) {
        if (columns.columns[i] != null) {
          enter(columns.columns[i]);
          sourceNames.put(columns.columns[i], node.name);
        }
      }
    }
  }

  /** The cursor slot of a source entered next: one past the slots (levels) of the columns held. */
  final int nextSlot() {
    int n = 0;
    for (int i = 0; i < slots.length; ++i)
      if (slots[i] instanceof SourceNode && ((SourceNode) slots[i]).source.columns != null)
        for (ColumnInfo c : ((SourceNode) slots[i]).source.columns)
          if (c != null)
            n = Math.max(n, c.level + 1);
    return n;
  }

  private final void enter(QueryNode node) {
    if (node.name == null)
      return;
    if (count + 1 > (slots.length >> 1) + (slots.length >> 2))
      grow();
    int i = node.name.hashCode() & mask;
    while (slots[i] != null) {
      if (slots[i] == node)
        return;
      i = (i + 1) & mask;
    }
    slots[i] = node;
    ++count;
    if ((node instanceof SourceNode) == holdsSources)
      node.owner = this;
  }

  private final void grow() {
    QueryNode[] old = slots;
    slots = new QueryNode[old.length * 2];
    mask = slots.length - 1;
    count = 0;
    for (int i = 0; i < old.length; ++i) {
      if (old[i] != null)
        enter(old[i]);
    }
  }

  /**
   * The source (sources true) or column named name in this scope; a column must belong to the
   * source named qualifier when that is given.
   */
  private final QueryNode search(Identifier name, Identifier qualifier, boolean sources) {
    if (name == null)
      return null;
    for (int i = name.hashCode() & mask; slots[i] != null; i = (i + 1) & mask) {
      QueryNode node = slots[i];
      if (!name.equals(node.name) || (node instanceof SourceNode) != sources)
        continue;
      if (!sources && qualifier != null && !qualifier.equals(node.qualifier) && !qualifier.equals(sourceNames.get(node)))
        continue;
      tableRef = sources ? ((SourceNode) node).ref : table;
      return node;
    }
    return null;
  }

  /** The source known by name; the schema is part of how the source itself was named. */
  final QueryNode find(Identifier name, Identifier catalog, Identifier schema) {
    return search(name, null, true);
  }

  final QueryNode lookup(Identifier name, Identifier catalog, Identifier schema) {
    return search(name, null, true);
  }

  /** The column of that name, of the source named qualifier when it is given. */
  final QueryNode findNode(Identifier name, Identifier schema, Identifier qualifier) {
    return search(name, qualifier, false);
  }

  /**
   * Looks a name up here, then in the enclosing scopes: a source in a head cell, a column (of the
   * source named qualifier, when given) in a tail cell. Each scope passed raises the reference's
   * nesting level by one.
   */
  final QueryNode resolveName(Identifier name, Identifier schema, Identifier qualifier, ColumnRefExpr ref) {
    for (Cell cell = this; cell != null; cell = cell.parent) {
      QueryNode node = holdsSources ? cell.search(name, null, true) : cell.search(name, qualifier, false);
      if (node != null) {
        tableRef = cell.tableRef;
        ref.tableExpr = cell.tableRef;
        return node;
      }
      ++ref.nestingLevel;
    }
    ref.nestingLevel = 0;
    return null;
  }
}
