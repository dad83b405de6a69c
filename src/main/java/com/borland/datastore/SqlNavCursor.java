package com.borland.datastore;

/**
 * Common state of sql cursors that navigate an index.
 * These cursors may be cached.
 */
public abstract class SqlNavCursor extends Cursor
{
  public boolean isUnique, isIR, isEmpty, share;
  public Object candidates;
  public int[] exprIndexes;

  public SqlLocateCursor sqlLocateCursor()
  {
    return null;
  }

  public SqlIndexCursor sqlIndexCursor()
  {
    return null;
  }

  public final void closeCached()
  {
    // Bit 8 of cacheFlags marks the cursor as cached; it is cleared before close() runs.
    cacheFlags &= ~8;
    close();
  }

  public final void cache(boolean share) {
    cacheFlags |= 8;
  }
}
