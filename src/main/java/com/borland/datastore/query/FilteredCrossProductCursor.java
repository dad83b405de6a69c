package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Variant;

/**
 * Subclass of a SqlCrossProductCursor with predicate.
 */
class FilteredCrossProductCursor extends SqlCrossProductCursor
    implements RowValueSource {

  QueryContext context;
  Expr condition;
  // the first column of a join read in a FROM clause (SchemaEntry.open): its columns are numbered
  // at their places in the row of the join enclosing it, which this row starts at
  ColumnInfo first;

  /**
   * No aggregate values exist on a cross product; asking raises an error.
   */
  public Variant getAggValue(int id) { QueryError.raiseError3041(); return null; }

  public Variant getValue(ColumnInfo ref) { return getValue(first == null ? ref.index : ref.index - first.index); }

  /**
   * A null condition accepts every row; otherwise this cursor becomes the value source before the
   * condition is evaluated.
   */
  protected boolean compute() {
    if (condition != null) {
      context.setCurrentAgg(this);
      condition.evaluate(context);
      return context.current.getBoolean();
    }
    return true;
  }

  public boolean next() {
    // Skips rows until one passes the condition or the underlying product is exhausted.
    do {
      if (!super.next()) return false;
    } while (!compute());
    return true;
  }

  public boolean first() {
    // Remapped before positioning, then the first passing row is sought.
    remap(false);
    if (!super.first()) return false;
    return compute() ? true : next();
  }

  public void close() {
    cursors[0].close();
    cursors[1].close();
  }

  public void discard() {
    cursors[0].discard();
    cursors[1].discard();
  }

  public Cursor prepare() {
    cursors[0].prepare();
    cursors[1].prepare();
    return this;
  }

  FilteredCrossProductCursor(QueryContext ctx,
                             Cursor cursor1, Cursor cursor2,
                             Expr condition) {
    // Exactly two cursors; close, discard and prepare act on both.
    super(new Cursor[] { cursor1, cursor2 });

    this.condition = condition;
    context = ctx;
  }
}
