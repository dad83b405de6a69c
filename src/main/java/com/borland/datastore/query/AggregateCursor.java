package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlGroupCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

/**
 * Computes aggregates over a source sorted by its group keys. The source holds the keys followed
 * by one operand column per aggregate; each output row holds the keys followed by one result per
 * aggregate. With extraKey the column after the keys is the sorted operand of a DISTINCT
 * aggregate, and repeats of it within a group are skipped.
 */
class AggregateCursor extends SqlGroupCursor implements RowValueSource {
  private QueryContext context;
  private FunctionExpr[] terms;
  private int termCount, keyCount;
  private ColumnMap groupMap;
  private boolean extraKey, lazy;
  private Column[] columns;
  // per aggregate: rows counted, and the running sum (long, double or decimal) or best value
  private long[] counts, longSums;
  private double[] doubleSums;
  private BigDecimal[] decimalSums;
  private int[] sumKinds;
  private Variant[] best;
  // the group's key values, taken from its first row
  private Variant[] keys;
  // the one row of an empty source without group keys is current
  private boolean emptyRow;

  /**
   * The keys then one result per aggregate: COUNT a long, AVG a double, SUM the widest of long,
   * double and decimal, MAX and MIN the type of their operand.
   */
  public Column[] getColumns() {
    if (columns == null)
      columns = buildColumns(original.getColumns());
    return columns;
  }

  private Column[] buildColumns(Column[] in) {
    Column[] out = new Column[keyCount + terms.length];
    for (int i = 0; i < keyCount; i++)
      out[i] = in[i];
    for (int j = 0; j < terms.length; j++) {
      FunctionExpr term = terms[j];
      int type;
      switch (term.opCode) {
        case 99: type = 5; break;
        case 95: type = 7; break;
        case 96:
          type = in[keyCount + j].getDataType();
          type = (type == 10) ? 10 : (type == 6 || type == 7) ? 7 : 5;
          break;
        default: type = in[keyCount + j].getDataType();
      }
      out[keyCount + j] = new Column(KeywordTable.tokenName(term.opCode), null, type);
      // a DECIMAL result (SUM, MIN, MAX) keeps its operand's scale; a sum may pass its precision
      if (type == 10)
        out[keyCount + j].setScale(in[keyCount + j].getScale());
    }
    return out;
  }

  public Variant getValue(ColumnInfo ref) {
    return rowVariants[ref.altIndex];
  }

  /**
   * The key columns read here take their places among the keys (altIndex), as a join's do, also
   * when asked for index: that stays their place in the source, which the next prepare reads.
   */
  public void remap(boolean flag) {
    if (groupMap != null)
      groupMap.assignIndexes(false, 0, -1);
  }

  public Variant getAggValue(int index) {
    return rowVariants[index];
  }

  public void discard() {
    original.discard();
  }

  public Cursor prepare() {
    Cursor read = cursor;
    cursor = original.prepare();
    // prepared again: the source read before (a sort's temporary table) is closed
    if (read != null && read != cursor)
      read.close();
    if (cursor == null)
      return null;
    // prepared again (a join copies the query it reads): the groups are read from the new source
    // into the same row variants, which the cursors over this one took when it was first prepared
    if (keys != null)
      return this;
    columns = buildColumns(cursor.getColumns());
    // every column is calculated (SqlGroupCursor counts them all): the keys from the group's first row
    int[] map = new int[keyCount + terms.length];
    java.util.Arrays.fill(map, -1);
    keys = new Variant[keyCount];
    for (int i = 0; i < keyCount; i++)
      keys[i] = new Variant();
    init(context.connection, ((SessionContext) context).sqlHelp, cursor, keyCount, map, map.length, columns,
         extraKey, lazy);
    return this;
  }

  /** Without group keys an empty source still gives one row: COUNT 0, the other results null. */
  public boolean first() {
    emptyRow = false;
    if (super.first())
      return true;
    if (keyCount > 0)
      return false;
    resetAccumulators();
    calc();
    return emptyRow = true;
  }

  public boolean next() {
    return !emptyRow && super.next();
  }

  protected void resetAccumulators() {
    for (int i = 0; i < keyCount; i++)
      keys[i].setVariant(cursor.getValue(i));
    for (int j = 0; j < terms.length; j++) {
      counts[j] = longSums[j] = 0;
      doubleSums[j] = 0;
      decimalSums[j] = null;
      sumKinds[j] = 0;
      best[j].setUnassignedNull();
    }
  }

  protected void accumulate() {
    for (int j = 0; j < terms.length; j++) {
      FunctionExpr term = terms[j];
      if (term.operand == null) {
        counts[j]++;
        continue;
      }
      Variant v = cursor.getValue(keyCount + j);
      if (v.isNull() || (term.hasModifier && extraKey && sameColumnData))
        continue;
      counts[j]++;
      switch (term.opCode) {
        case 95:
        case 96:
          add(j, v);
          break;
        case 97:
          if (best[j].isNull() || v.compareTo(best[j]) > 0)
            best[j].setVariant(v);
          break;
        case 98:
          if (best[j].isNull() || v.compareTo(best[j]) < 0)
            best[j].setVariant(v);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sums in the widest kind seen so far: long, then double, then decimal.
   */
  private void add(int j, Variant v) {
    int type = v.getType();
    int kind = (type == 10) ? 2 : (type == 6 || type == 7) ? 1 : 0;
    if (kind == 2 || sumKinds[j] == 2) {
      if (decimalSums[j] == null)
        decimalSums[j] = (sumKinds[j] == 1) ? new BigDecimal(doubleSums[j]) : BigDecimal.valueOf(longSums[j]);
      decimalSums[j] = decimalSums[j].add(kind == 2 ? v.getBigDecimal() : BigDecimal.valueOf(v.getAsDouble()));
      sumKinds[j] = 2;
    } else if (kind == 1 || sumKinds[j] == 1) {
      if (sumKinds[j] == 0)
        doubleSums[j] = longSums[j];
      doubleSums[j] += v.getAsDouble();
      sumKinds[j] = 1;
    } else
      longSums[j] += v.getAsLong();
  }

  protected void calc(int x, Variant value) {
    if (x < keyCount) {
      value.setVariant(keys[x]);
      return;
    }
    int j = x - keyCount;
    FunctionExpr term = terms[j];
    if (term.opCode == 99) {
      value.setLong(counts[j]);
      return;
    }
    if (counts[j] == 0) {
      value.setAssignedNull();
      return;
    }
    switch (term.opCode) {
      case 95:
        double sum = (sumKinds[j] == 2) ? decimalSums[j].doubleValue()
                     : (sumKinds[j] == 1) ? doubleSums[j] : longSums[j];
        value.setDouble(sum / counts[j]);
        break;
      case 96:
        if (sumKinds[j] == 2)
          value.setBigDecimal(decimalSums[j]);
        else if (sumKinds[j] == 1)
          value.setDouble(doubleSums[j]);
        else
          value.setLong(longSums[j]);
        break;
      default:
        value.setVariant(best[j]);
    }
  }

  /**
   * @param termCount the aggregates with an operand column in the source: the first termCount of
   *                  terms; the others (COUNT(*)) only count rows, and every term gives a result
   * @param keyCount  the group keys leading the source's columns
   * @param groupMap  the output columns of the keys, or null
   */
  AggregateCursor(QueryContext ctx, Cursor source, int termCount, int keyCount, ColumnMap groupMap,
                  FunctionExpr[] terms, boolean extraKey, boolean lazy) {
    this.context = ctx;
    this.original = source;
    this.termCount = termCount;
    this.keyCount = keyCount;
    this.groupMap = groupMap;
    this.terms = terms;
    this.extraKey = extraKey;
    this.lazy = lazy;
    counts = new long[terms.length];
    longSums = new long[terms.length];
    doubleSums = new double[terms.length];
    decimalSums = new BigDecimal[terms.length];
    sumKinds = new int[terms.length];
    best = new Variant[terms.length];
    for (int j = 0; j < terms.length; j++)
      best[j] = new Variant();
  }
}
