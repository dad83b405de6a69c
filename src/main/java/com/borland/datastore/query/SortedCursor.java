package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;

/**
 * Builds a sort cursor over another cursor when prepared, reading inColumns and producing
 * outColumns.
 */
class SortedCursor extends Cursor {
  // When set, the original cursor is used without preparing it and is
  // neither closed nor discarded by this cursor (discarded when discardsOriginal is set too).
  //
  private boolean ownsOriginal;
  // a union (CombinedSchema) is discarded when this cursor is discarded
  boolean discardsOriginal;
  private QueryContext ctx;
  private Column[] inColumns;
  private Column[] outColumns;
  private SortDescriptor sortDesc;
  private int[] columnMap;
  private int[] sortIndexes;
  private boolean flag;
  private boolean distinct;
  private boolean presorted;
  private boolean keepColumns;

  /**
   * A retained input keeps its columns in the sorted output, as a merge join reads them.
   */
  final void setRetained(boolean value) {
    keepColumns = value;
  }

  /*package*/  final void setPresorted(boolean value) {
    presorted = value;
  }

  public Cursor prepare() {
    // A prepared copy is sorted and then closed; with ownsOriginal the original is used as it is
    // and left open.
    Cursor in = ownsOriginal ? original : original.prepare();
    Cursor sorted = ((SessionContext) ctx).sqlHelp.createSortCursor(in, inColumns, outColumns, sortDesc,
        sortIndexes, columnMap, flag,
        distinct, keepColumns);
    // Presorted input skips sortData, so only the sort cursor is built.
    if (!presorted) {
      sorted = ((SessionContext) ctx).sqlHelp.sortData(sorted);
    }
    if (!ownsOriginal) {
      in.close();
    }
    return sorted;
  }


  public Column[] getColumns() {
    return outColumns;
  }

  private static int countDistinctKeys(Expr[] orList, int[] columnUsed) {
    int n = 0;
    for (int x = 0; x < orList.length; x++) {
      OrderExpr e = orList[x].asOrderExpr();
      // Ordinals are 1-based: ordinal 1 is column 0.
      int position = e.ordinal - 1;
      // Each distinct position is counted once and marked -1; keys at positions 2, 1, 2 count 2.
      if (columnUsed[position] != -1) {
        n++;
        columnUsed[position] = -1;
      }
    }
    return n;
  }

  static SortedCursor fromExprs(QueryContext ctx, Cursor original, Expr[] sortKeys, boolean allColumns, int discarding) {
    Column[] aDescriptors = original.getColumns();
    Column[] outDescriptors;
    // Discarding drops trailing columns: 5 columns with discarding 2 keeps the first 3.
    if (discarding == 0) {
      outDescriptors = aDescriptors;
    } else {
      outDescriptors = new Column[aDescriptors.length - discarding];
      System.arraycopy(aDescriptors, 0, outDescriptors, 0, outDescriptors.length);
    }

    SortDescriptor sortDescriptor;
    int[] psrtIdxs;
    int[] columnMap = new int[aDescriptors.length];
    // columnMap starts all zero and countDistinctKeys marks key positions -1; the loop below
    // treats both 0 and -1 as not yet placed.
    int keyCount = allColumns ? aDescriptors.length : countDistinctKeys(sortKeys, columnMap);
    boolean[] descending = new boolean[keyCount];
    psrtIdxs = new int[keyCount];

    int idx = -1;
    for (int x = 0; x < sortKeys.length; x++) {
      OrderExpr e = sortKeys[x].asOrderExpr();
      int position = e.ordinal - 1;
      if (columnMap[position] <= 0) {
        idx++;
        psrtIdxs[idx] = position;
        descending[idx] = e.descending;
        // 2 marks a position as placed, so a repeated key is skipped.
        columnMap[position] = 2;
      }
    }

    // With allColumns, columns not named by a key follow in column order, and every output column
    // gets bit 4.
    if (allColumns) {
      for (int x = 0; x < outDescriptors.length; x++) {
        if (columnMap[x] <= 0) {
          idx++;
          psrtIdxs[idx] = x;
          columnMap[x] |= 0;
        }
        columnMap[x] |= 4;
      }
    }

    sortDescriptor = new SortDescriptor(null, null, descending, false, allColumns, null);
    return new SortedCursor(ctx, original, aDescriptors, outDescriptors, sortDescriptor,
        psrtIdxs, columnMap, false, false, false, true);
  }

  /**
   * ownsOriginal is true, so the original is neither prepared nor closed by this cursor (nor
   * discarded, unless discardsOriginal is set).
   */
  static SortedCursor wrapUnsorted(QueryContext ctx, Cursor original, Column[] aDescriptors,
                                   Column[] outDescriptors, int[] psrtIdxs,
                                   boolean distinct, boolean keepColumns) {
    SortDescriptor sortDescriptor = new SortDescriptor(null, null, null, false, false, null);
    return new SortedCursor(ctx, original, aDescriptors, outDescriptors, sortDescriptor,
        psrtIdxs, null, true, true, distinct, keepColumns);
  }

  static SortedCursor wrapSorted(QueryContext ctx, Cursor original, Column[] aDescriptors,
                                 Column[] outDescriptors, int[] psrtIdxs,
                                 boolean descending, boolean ownsOriginal) {
    SortDescriptor sortDescriptor = new SortDescriptor(null, null, null, false, descending, null);
    return new SortedCursor(ctx, original, aDescriptors, outDescriptors, sortDescriptor,
        psrtIdxs, null, false, ownsOriginal, false, true);
  }

  /**
   * Sorts by the ORDER BY items, each a 1-based column number with its own direction. All rows are
   * sorted whatever the caller fetches of them, so refresh and limit do not change the sort.
   */
  static SortedCursor wrapOrder(QueryContext ctx, Cursor original, Expr[] order, boolean refresh, int limit) {
    Column[] columns = original.getColumns();
    int[] indexes = new int[order.length];
    String[] keys = new String[order.length];
    boolean[] descending = new boolean[order.length];
    for (int i = 0; i < order.length; i++) {
      OrderExpr item = order[i].asOrderExpr();
      indexes[i] = item.ordinal - 1;
      keys[i] = columns[indexes[i]].getColumnName();
      descending[i] = item.descending;
    }
    SortDescriptor sortDescriptor = new SortDescriptor(null, keys, descending, false, false, null);
    // the last limit columns were added for the sort only (a query's hidden ORDER BY columns)
    Column[] out = limit > 0 && limit < columns.length ? java.util.Arrays.copyOf(columns, columns.length - limit) : columns;
    // refresh: the query was DISTINCT (ScanNode hands it on here)
    return new SortedCursor(ctx, original, columns, out, sortDescriptor, indexes, null, false, false,
        refresh, true);
  }

  /**
   * Every column keeps its own order, 0 to n-1; the original is prepared, closed after sorting,
   * and discarded with this cursor.
   */
  static SortedCursor wrapIdentity(QueryContext ctx, Cursor original) {
    SortDescriptor sortDescriptor = new SortDescriptor(null, null, null, false, false, null);
    Column[] aDescriptors = original.getColumns();
    int[] psrtIdxs = new int[aDescriptors.length];
    for (int x = 0; x < psrtIdxs.length; x++)
      psrtIdxs[x] = x;
    return new SortedCursor(ctx, original, aDescriptors, aDescriptors, sortDescriptor,
        psrtIdxs, null, true, false, false, true);
  }

  /**
   * Same as wrapIdentity except that the fifth SortDescriptor argument is true.
   */
  static SortedCursor wrapIdentityDesc(QueryContext ctx, Cursor original) {
    SortDescriptor sortDescriptor = new SortDescriptor(null, null, null, false, true, null);
    Column[] aDescriptors = original.getColumns();
    int[] psrtIdxs = new int[aDescriptors.length];
    for (int x = 0; x < psrtIdxs.length; x++)
      psrtIdxs[x] = x;
    return new SortedCursor(ctx, original, aDescriptors, aDescriptors, sortDescriptor,
        psrtIdxs, null, true, false, false, true);
  }

  /**
   * The original is discarded only when this cursor prepared it itself, or owns it with
   * discardsOriginal set (a join may prepare this cursor again until it lets go of it).
   */
  public void discard() {
    if (!ownsOriginal || discardsOriginal) {
      original.discard();
    }
  }

  private SortedCursor(QueryContext ctx, Cursor original, Column[] inColumns,
                       Column[] outColumns, SortDescriptor sortDesc,
                       int[] sortIndexes, int[] columnMap, boolean flag,
                       boolean ownsOriginal, boolean distinct, boolean keepColumns) {
    this.ctx = ctx;
    this.original = original;
    this.inColumns = inColumns;
    this.outColumns = outColumns;
    this.sortDesc = sortDesc;
    this.columnMap = columnMap;
    this.sortIndexes = sortIndexes;
    this.flag = flag;
    this.ownsOriginal = ownsOriginal;
    this.distinct = distinct;
    this.keepColumns = keepColumns;
  }
}
