package com.borland.datastore.query;

/**
 * A growable list of expression nodes, used while a statement is parsed and planned. Free lists
 * are chained through next by the session that pools them.
 */
class ExprList {
  private static final Expr[] EMPTY = new Expr[0];

  Expr[] items;
  int count;
  ExprList next;

  ExprList() {
    items = EMPTY;
  }

  static ExprList create() {
    return new ExprList();
  }

  /** Loads this class ahead of the first list; the lists need no other setup. */
  static void ensureInitialized() {
  }

  static ExprList from(Expr[] exprs) {
    ExprList list = new ExprList();
    if (exprs != null)
      list.addAll(exprs);
    return list;
  }

  static ExprList copyOf(ExprList other) {
    ExprList list = new ExprList();
    if (other != null)
      list.addAll(other);
    return list;
  }

  /** The items as an array of their exact length, or null for a null list. */
  static Expr[] toArray(ExprList list) {
    if (list == null)
      return null;
    Expr[] arr = new Expr[list.count];
    System.arraycopy(list.items, 0, arr, 0, list.count);
    return arr;
  }

  static RowSource[] toSources(ExprList list) {
    if (list == null)
      return null;
    RowSource[] arr = new RowSource[list.count];
    for (int i = 0; i < arr.length; ++i)
      arr[i] = (RowSource) list.items[i];
    return arr;
  }

  static FunctionExpr[] toFunctions(ExprList list) {
    if (list == null)
      return null;
    FunctionExpr[] arr = new FunctionExpr[list.count];
    for (int i = 0; i < arr.length; ++i)
      arr[i] = (FunctionExpr) list.items[i];
    return arr;
  }

  static ColumnDef[] toColumnDefs(ExprList list) {
    if (list == null)
      return null;
    ColumnDef[] arr = new ColumnDef[list.count];
    for (int i = 0; i < arr.length; ++i)
      arr[i] = (ColumnDef) list.items[i];
    return arr;
  }

  static SqlStatement[] toStatementArray(ExprList list) {
    if (list == null)
      return null;
    SqlStatement[] arr = new SqlStatement[list.count];
    for (int i = 0; i < arr.length; ++i)
      arr[i] = (SqlStatement) list.items[i];
    return arr;
  }

  private void grow(int needed) {
    if (needed > items.length) {
      Expr[] arr = new Expr[Math.max(needed, items.length * 2 + 4)];
      System.arraycopy(items, 0, arr, 0, count);
      items = arr;
    }
  }

  /**
   * Makes room for n items at index at: the items from there on move n places up.
   */
  final void reserve(int at, int n) {
    grow(count + n);
    System.arraycopy(items, at, items, at + n, count - at);
    count += n;
  }

  final void add(Expr expr) {
    grow(count + 1);
    items[count++] = expr;
  }

  final void addAll(ExprList other) {
    grow(count + other.count);
    System.arraycopy(other.items, 0, items, count, other.count);
    count += other.count;
  }

  final void addAll(Expr[] exprs) {
    grow(count + exprs.length);
    System.arraycopy(exprs, 0, items, count, exprs.length);
    count += exprs.length;
  }

  final void insert(int index, Expr expr) {
    moveRange(index, 1);
    items[index] = expr;
  }

  /** Opens a gap of n null slots at index, moving the items from there on up. */
  final void moveRange(int index, int n) {
    grow(count + n);
    System.arraycopy(items, index, items, index + n, count - index);
    for (int i = index; i < index + n; ++i)
      items[i] = null;
    count += n;
  }

  /** Drops the null slots, keeping the order of the others. */
  final void compact() {
    int j = 0;
    for (int i = 0; i < count; ++i) {
      if (items[i] != null)
        items[j++] = items[i];
    }
    for (int i = j; i < count; ++i)
      items[i] = null;
    count = j;
  }

  final void clear() {
    for (int i = 0; i < count; ++i)
      items[i] = null;
    count = 0;
  }

  /** The AND of the non-null items, or null when there is none. */
  final Expr build(Environment env) {
    return conjoin(env, null);
  }

  /** The AND of the given condition, when not null, and the non-null items. */
  final Expr conjoin(Environment env, Expr condition) {
    for (int i = 0; i < count; ++i) {
      if (items[i] != null)
        condition = condition == null ? items[i] : env.makeAnd(0, condition, items[i]);
    }
    return condition;
  }

  /** Sets the nesting level of every item. */
  final void setLevel(int level) {
    for (int i = 0; i < count; ++i) {
      if (items[i] != null)
        items[i].propagateLevel(level);
    }
  }

  final void prepareAll() {
    for (int i = 0; i < count; ++i)
      items[i].initialize();
  }
}
