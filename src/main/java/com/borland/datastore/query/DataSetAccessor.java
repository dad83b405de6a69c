package com.borland.datastore.query;

/**
 * The columns that a source hands to the query above it: a table's columns for a TableObj, a
 * subquery's select list, a view's parsed body. It also keeps the key states of the rows read
 * through it and the access flags that the planner sets on it.
 */
public class DataSetAccessor {
  Identifier name;
  // qualifier that names these columns in the enclosing scope
  Identifier keyColumn;
  RowSource source;
  QueryContext scope;
  ColumnInfo[] columns;
  KeyInfo[] keys;
  ColumnMap mapping;
  int mode;
  private int accessFlags;
  private int rowIndex;

  TableObj asTableObj() {
    return null;
  }

  /**
   * The table below these columns: the accessor itself for a table, else the table of a
   * single-table source.
   */
  TableObj getTable() {
    if (source == null)
      return asTableObj();
    TableRef ref = source.resolveRef();
    return (ref != null && ref.tableObj != null) ? ref.tableObj : asTableObj();
  }

  /**
   * The position of the column of the given name, or -1.
   */
  final int columnIndex(Identifier columnName) {
    for (int i = 0; i < columns.length; i++)
      if (columns[i] != null && ((QueryNode) columns[i]).name != null
          && ((QueryNode) columns[i]).name.offset == columnName.offset)
        return i;
    return -1;
  }

  final ColumnInfo firstColumn() {
    return (columns != null && columns.length > 0) ? columns[0] : null;
  }

  /**
   * The internal row column of the rows read through here, qualified by this accessor's name.
   */
  final ColumnInfo rowColumn() {
    return new ColumnInfo(keyColumn != null ? keyColumn : name, columns.length);
  }

  /**
   * Adds the column nodes the keys are positioned by, in key order.
   */
  final void collectKeys(ColumnMap map) {
    for (int i = 0; i < keys.length; i++)
      if (keys[i] instanceof KeyBase && ((KeyBase) keys[i]).keyNode instanceof ColumnInfo)
        map.add((ColumnInfo) ((KeyBase) keys[i]).keyNode);
  }

  /**
   * True when the node is the internal row column, which ends a key.
   */
  final boolean isTrailing(QueryNode node) {
    return node.name == Identifier.INTERNAL_ROW;
  }

  /**
   * Ready for reading: the key positions start again.
   */
  final void open() {
    setRowIndex(0);
  }

  final int getFlags() {
    return accessFlags;
  }

  final void setFlags(int flags) {
    accessFlags = flags;
  }

  final void setMapping(ColumnMap map) {
    mapping = map;
  }

  /**
   * Numbers the columns by position again, for example after columns were added or removed.
   */
  public void remap(boolean partial) {
    if (columns == null)
      return;
    for (int i = 0; i < columns.length; i++)
      if (columns[i] != null && (!partial || columns[i].index < 0))
        columns[i].index = i;
  }

  /**
   * Records that rows are read through the key node of the given index; every key's kind follows.
   */
  void updateKey(int type, QueryNode index, QueryNode key, QueryNode[] others) {
    for (int i = 0; i < keys.length; i++) {
      keys[i].type = type;
      if (keys[i] instanceof KeyBase) {
        ((KeyBase) keys[i]).indexNode = index;
        ((KeyBase) keys[i]).keyNode = (others != null && i < others.length) ? others[i] : key;
      }
    }
  }

  /**
   * Restarts the range of key i.
   */
  int resetKeyRange(int i) {
    if (i < 0 || i >= keys.length)
      return -1;
    keys[i].rangeStart = -(keys[i].type + 1);
    keys[i].rangeEnd = -2;
    return keys[i].rangeStart;
  }

  /**
   * Hands every key used since the counters were last reset to the collector.
   */
  void registerKey(KeyCollector collector) {
    for (int i = 0; i < keys.length; i++)
      if (keys[i].useCount > 0)
        collector.add(keys[i]);
  }

  void setRowIndex(int index) {
    rowIndex = index;
    for (int i = 0; i < keys.length; i++) {
      keys[i].rowIndex = index;
      keys[i].cachedKey = null;
    }
  }

  DataSetAccessor(Identifier name, RowSource source, int mode, ColumnInfo[] columns) {
    this.name = name;
    this.source = source;
    this.mode = mode;
    this.columns = columns;
    this.keys = new KeyInfo[0];
  }
}
