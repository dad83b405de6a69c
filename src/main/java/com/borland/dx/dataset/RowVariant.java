package com.borland.dx.dataset;

/**
 * The value of one column in a row buffer: a Variant whose set type is the column's data type,
 * flagged when an edit changes it.
 */
public class RowVariant extends Variant {
  /** Set when an edit of the row gives this column a new value; cleared once the row is written. */
  public boolean changed;
  /**
   * Set once the row buffer holds this column's value, read or assigned. An unassigned null that
   * is not set is a value not read yet, not a value left unassigned.
   */
  boolean set;

  /** A value that takes any type. */
  public RowVariant() {
  }

  /** A value of a column of the given Variant data type. */
  public RowVariant(int dataType) {
    setType = dataType;
  }

  public final boolean isSet() {
    return set;
  }
}
