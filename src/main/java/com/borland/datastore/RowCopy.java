/*
 * A plain holder for an int off and a boolean exist, with no behaviour.
 */
package com.borland.datastore;

public class RowCopy {
  public int off;
  public boolean exist;
}
