package com.borland.dx.dataset;

/**
 * The answer of a row filter: a row is kept unless ignore() is called.
 */
public class RowFilterResponse {
  private boolean add = true;

  public void ignore() {
    add = false;
  }

  public boolean canAdd() {
    return add;
  }
}
