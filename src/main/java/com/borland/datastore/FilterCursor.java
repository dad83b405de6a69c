package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Enumerates rows and gives access to their column values.
 */
public abstract class FilterCursor {

  /**
   * Moves the cursor to the first row.
   *
   * @return true if there is a row at this location; false if there is not.
   */
  public abstract boolean first();

  /**
   * Moves the cursor to the next row.
   *
   * @return true if there is a row at this location; false if there is not.
   */
  public abstract boolean next();

  /**
   * Return the column value at the current cursor location.
   *
   * @param index The column number to retrieve
   * @return the column value.
   */
  public abstract Variant getValue(int index);

}
