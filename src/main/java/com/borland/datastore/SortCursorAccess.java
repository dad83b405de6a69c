/*
 * Declares three queries: per-column inline maximum, per-row length, per-row chopped flag.
 */
package com.borland.datastore;

public interface SortCursorAccess {
  public int getMaxInline(int column);
  public int getLength(int row);
  public boolean wasChopped(int row);
}
