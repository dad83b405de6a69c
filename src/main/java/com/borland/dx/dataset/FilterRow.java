package com.borland.dx.dataset;

/**
 * A row with a data set's columns whose values a subclass reads from elsewhere, such as the cursor
 * that a filter is tested on.
 */
public abstract class FilterRow extends ReadRow {

  protected FilterRow(StorageDataSet dataSet) {
    columns = dataSet.getColumns();
  }

  protected abstract void getFilterValue(int ordinal, Variant value);

  public void getVariant(int ordinal, Variant value) {
    getFilterValue(ordinal, value);
  }
}
