package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A set operation over two queries with the same column count: UNION (142), EXCEPT (163) or
 * INTERSECT (164). Without ALL the rows of the result are made distinct.
 */
class CombinedSchema extends RowSource {
  int kind;
  boolean all;
  RowSource left, right;

  void writeSql(SqlWriter writer, int context) {
    left.writeSql(writer, context);
    writer.appendToken(kind);
    if (all)
      writer.appendToken(79);
    right.writeSql(writer, context);
  }

  /**
   * The output takes the left query's columns; a number column takes the right query's type when
   * that is the wider (an INTEGER beside a DECIMAL, a DECIMAL beside one of a smaller scale), as
   * UnionAllCursor's columns do.
   */
  Expr bind(PlanBuilder pb, int clause) {
    // under EXISTS (-9) a query keeps no column, but EXCEPT and INTERSECT compare the rows' values
    if (kind != 142 && clause == -9)
      clause = -6;
    left = left.bindSource(pb, false, false, clause);
    // the right query sets the frame anew: a left query that reads an enclosing query's row keeps
    // the set operation correlated (read again for each of those rows)
    int leftFlags = pb.currentFrame().flags;
    right = right.bindSource(pb, false, false, clause);
    ExprCode code = pb.currentFrame();
    if ((leftFlags & 0x40000000) != 0)
      code.flags = (code.flags & 0x40000000) != 0 ? ExprCode.combine(code.flags, leftFlags) : leftFlags;
    ColumnInfo[] cols = left.getAccessor().columns, more = right.getAccessor().columns;
    if (cols.length != more.length)
      QueryError.raiseError3041();
    cols = (ColumnInfo[]) cols.clone();
    for (int i = 0; i < cols.length; i++) {
      ExprCode type = cols[i].type, other = more[i].type;
      if (kind == 142 && ExprCode.isWiderNumber(type.typeCode, type.scale, other.typeCode, other.scale)) {
        cols[i] = new ColumnInfo(cols[i]);
        cols[i].type = new ExprCode(type.flags, other.typeCode, other.scale);
        cols[i].type.size = other.size;
      }
      // a decimal beside a number of another type, scale or precision: no source column, whose
      // precision (the left one's) would cut the right one's integer digits
      if (kind == 142 && ExprCode.isDecimalOfOtherSize(type.typeCode, type.scale, precisionOf(cols[i]), other.typeCode, other.scale, precisionOf(more[i]))) {
        cols[i] = new ColumnInfo(cols[i]);
        cols[i].column = null;
      }
    }
    accessor = new DataSetAccessor(null, this, 0, cols);
    return this;
  }

  private static int precisionOf(ColumnInfo info) {
    return info.column == null ? -1 : info.column.getPrecision();
  }

  Cursor open(QueryContext ctx, boolean allowReuse) {
    Cursor l = left.open(ctx, allowReuse), r = right.open(ctx, allowReuse);
    Cursor result = (kind == 142)
        ? UnionAllCursor.makeSimpleUnionAllCursor(ctx, new Cursor[] {l, r})
        : new SetFilterCursor(l, r, kind == 164, all);
    if (all)
      return result;
    Column[] cols = result.getColumns();
    int[] order = new int[cols.length];
    for (int i = 0; i < order.length; i++)
      order[i] = i;
    SortedCursor sorted = SortedCursor.wrapUnsorted(ctx, result, cols, cols, order, true, true);
    // the union is read by the sorted cursor only: it lets go of its queries with it
    sorted.discardsOriginal = kind == 142;
    return sorted;
  }

  /**
   * The rows of the left cursor that are (INTERSECT) or are not (EXCEPT) among the rows of the
   * right one; under ALL each right row matches one left row only (1, 1, 2 EXCEPT ALL 1 gives 1, 2).
   */
  private static final class SetFilterCursor extends SqlCrossProductCursor {
    private Cursor leftSource, rightSource, right;
    private final boolean keepMatches, all;
    // the right rows, each with its count of copies no left row has matched yet
    private TreeMap rows;

    public Column[] getColumns() {
      return (columns != null) ? columns : leftSource.getColumns();
    }

    public Cursor prepare() {
      init(new Cursor[] {leftSource.prepare()});
      right = rightSource.prepare();
      return this;
    }

    /** A copy of the current row's values. */
    private static Variant[] rowKey(Cursor c) {
      Variant[] key = new Variant[c.getColumnCount()];
      for (int i = 0; i < key.length; i++) {
        key[i] = new Variant();
        key[i].setVariant(c.getValue(i));
      }
      return key;
    }

    /** Rows compare by their values as = does (Variant.compareTo): 1 equals 1.00, a null a null. */
    private static final Comparator ROW_ORDER = new Comparator() {
      public int compare(Object a, Object b) {
        Variant[] x = (Variant[]) a, y = (Variant[]) b;
        int c = 0;
        for (int i = 0; c == 0 && i < x.length; i++)
          c = x[i].compareTo(y[i]);
        return c;
      }
    };

    private boolean passes() {
      int[] count = (int[]) rows.get(rowKey(this));
      boolean found = count != null && count[0] > 0;
      if (found && all)
        count[0]--;
      return found == keepMatches;
    }

    public boolean first() {
      rows = new TreeMap(ROW_ORDER);
      for (boolean ok = right.first(); ok; ok = right.next()) {
        Variant[] key = rowKey(right);
        int[] count = (int[]) rows.get(key);
        if (count == null)
          rows.put(key, count = new int[1]);
        count[0]++;
      }
      if (!super.first())
        return false;
      return passes() || next();
    }

    public boolean next() {
      do {
        if (!super.next())
          return false;
      } while (!passes());
      return true;
    }

    SetFilterCursor(Cursor left, Cursor right, boolean keepMatches, boolean all) {
      this.leftSource = left;
      this.rightSource = right;
      this.keepMatches = keepMatches;
      this.all = all;
    }
  }

  /** Read in a FROM clause as a query is: its rows take the compiler's next cursor slot. */
  void compileWith(ExprCompiler comp) {
    setSortLimit(-999);
    TableRef.register(comp, this);
  }

  /** Both queries give every output column: the set operation reads them all. */
  void releaseRefs(int low) {
    left.releaseRefs(low);
    right.releaseRefs(low);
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

  CombinedSchema(int position, int kind, boolean all, RowSource left, RowSource right) {
    super(position);
    this.kind = kind;
    this.all = all;
    this.left = left;
    this.right = right;
  }
}
