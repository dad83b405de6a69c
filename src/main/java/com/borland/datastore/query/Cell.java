package com.borland.datastore.query;

/**
 * One name scope of a statement being resolved: a hash of the nodes (tables or columns) visible
 * at one nesting level, looked up by name. PlanBuilder keeps a head cell (names of sources) and a
 * tail cell (names of columns) per level; parent links lead to the enclosing scope.
 */
class Cell {
  Cell parent;
  // nesting depth of the enclosing scope, saved while this scope is open
  int level;
  // the source whose names this cell holds, and the first one assigned since it was emptied
  TableRef2 table;
  TableRef2 top;
  // the source of the node found by the last lookup
  TableRef2 tableRef;
  // the first node entered: the one an unqualified reference to the single source means
  QueryNode defaultNode;

  private QueryNode[] slots;
  private int mask;
  private int count;

  Cell(int size, int mask) {
    this.slots = new QueryNode[size];
    this.mask = mask;
  }

  final void clear() {
    for (int i = 0; i < slots.length; ++i)
      slots[i] = null;
    count = 0;
    table = top = tableRef = null;
    defaultNode = null;
  }

  /** Enters the names of a source; keep adds them to the names already held. */
  final void assign(TableRef2 source, boolean keep) {
    if (!keep)
      clear();
    table = source;
    if (top == null)
      top = source;
    if (source != null)
      assign(source.getAccessor(), true);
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
  }

  /** Enters the columns of a column set. */
  final void assign(DataSetAccessor columns, boolean keep) {
    if (!keep)
      clear();
    if (columns == null || columns.columns == null)
      return;
    for (int i = 0; i < columns.columns.length; ++i) {
      if (columns.columns[i] != null)
        enter(columns.columns[i]);
    }
  }

  /** Makes the names of source visible again, as after it was first assigned. */
  final void mark(TableRef2 source, boolean keep) {
    assign(source, keep);
  }

  private final void enter(QueryNode node) {
    if (node.key == null)
      return;
    if (count + 1 > (slots.length >> 1) + (slots.length >> 2))
      grow();
    int i = node.key.hashCode() & mask;
    while (slots[i] != null) {
      if (slots[i] == node)
        return;
      i = (i + 1) & mask;
    }
    slots[i] = node;
    ++count;
    node.owner = this;
    if (defaultNode == null)
      defaultNode = node;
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
   * The node of that name in this scope whose owner (a column's table, a table's schema) is
   * qualifier when that is given. A schema in the middle is already part of the qualifier's own
   * name lookup, so it is not compared again here.
   */
  final QueryNode find(Identifier name, Identifier schema, Identifier qualifier) {
    if (name == null)
      return null;
    for (int i = name.hashCode() & mask; slots[i] != null; i = (i + 1) & mask) {
      QueryNode node = slots[i];
      if (name.equals(node.key)
          && (qualifier == null || qualifier.equals(node.keyColumn))) {
        tableRef = table;
        return node;
      }
    }
    return null;
  }

  final QueryNode lookup(Identifier name, Identifier schema, Identifier qualifier) {
    return find(name, schema, qualifier);
  }

  final QueryNode findNode(Identifier name, Identifier schema, Identifier qualifier) {
    return find(name, schema, qualifier);
  }

  /**
   * Looks the name up here, then in the enclosing scopes; each scope passed raises the
   * reference's nesting level by one.
   */
  final QueryNode resolveName(Identifier name, Identifier schema, Identifier qualifier, ColumnRefExpr ref) {
    for (Cell cell = this; cell != null; cell = cell.parent) {
      QueryNode node = cell.find(name, schema, qualifier);
      if (node != null) {
        tableRef = cell.table;
        ref.tableExpr = cell.table;
        return node;
      }
      ++ref.nestingLevel;
    }
    ref.nestingLevel = 0;
    return null;
  }
}
