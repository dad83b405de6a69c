/*
 * Records how an index fits a predicate: the count of matched leading keys, their column numbers
 * and which were used. isBetterThan prefers more matched keys, then fewer sort keys in the index;
 * when either side lacks an index, this side wins only if it has none.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DirectIndex;

class IndexInfo {
  static IndexInfo EMPTY = new IndexInfo();

  IndexInfo parent;
  boolean unique;
  boolean descending;
  int keyCount;
  boolean[] usedKeys;
  int[] sortCols;
  int[] keyColumns;
  int rank;

  DirectIndex index;

  final boolean isBetterThan(IndexInfo other) {
    if (keyCount > other.keyCount)
      return true;
    if (keyCount < other.keyCount)
      return false;
    if (index != null && other.index != null)
      return (index.getSort().getKeys().length < other.index.getSort().getKeys().length) ? true : false;
    else
      return (index == null) ? true : false;
  }

  final boolean sameKeysAs(IndexInfo other) {
    // Only the shorter prefix is compared, so keys {1,2} and {1,2,5} match.
    int range = Math.min(keyCount, other.keyCount);
    for (int x = 0; x < range; x++) {
      if (keyColumns[x] != other.keyColumns[x]) {
        return false;
      }
    }
    return true;
  }

  final Expr buildExpr(QueryContext ctx, ExprList predicate) {
    ExprList newList = ExprList.copyOf(predicate);
    for (int x = 0; x < keyCount; x++) {
      int k = keyColumns[x];
      if (usedKeys == null || !usedKeys[x]) {
        newList.items[k] = null;
      }
    }
    return newList.build(ctx.queryPlan);
  }

  final void markUsed(int flag) {
    if (usedKeys == null) {
      usedKeys = new boolean[keyColumns.length];
    }
    usedKeys[flag] = true;
  }

  /**
   * A too-short array is replaced without copying the old entries.
   */
  final void ensureKeys(int sz) {
    if (keyColumns == null || keyColumns.length < sz) {
      keyColumns = new int[sz];
    }
  }

  final void clearUsed() {
    usedKeys = null;
  }
}
