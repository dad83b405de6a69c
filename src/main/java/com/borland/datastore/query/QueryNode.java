package com.borland.datastore.query;

import com.borland.datastore.SqlObj;

/**
 * Superclass of query objects.
 *
 */
abstract class QueryNode extends SqlObj {
  QueryNode child, first, parent;
  Cell owner;
  Identifier key, keyColumn, column;
  // the node's name, the table that qualifies it, and the alias it is known by
  Identifier name, qualifier, alias;

  public void remap(boolean partial) {}

  /**
   * A node with no parent never references a column; a null column counts as referenced by any
   * nested node.
   */
  final boolean referencesColumn(Identifier column) {
    if (parent == null) return false;
    if (column == null) return true;

    // look for the column among the enclosing nodes
    for (QueryNode n = parent; n != null; n = n.parent) {
      // Columns are matched by offset against the key columns of every enclosing node.
      if (n.keyColumn != null && column.offset == n.keyColumn.offset)
        return true;
    }

    return false;
  }

  ColumnInfo getColumnRef() { return null; }
  DataSetAccessor getSource() { return null; }
  TableObj getTable() { return null; }
}
