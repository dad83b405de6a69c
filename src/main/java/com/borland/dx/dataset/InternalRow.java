package com.borland.dx.dataset;

/**
 * Reads the row of one internal row number of a data set, whatever the data set's position.
 */
public class InternalRow extends ReadRow {
  private StorageDataSet dataSet;
  private long internalRow;

  public InternalRow(StorageDataSet dataSet) {
    this.dataSet = dataSet;
    columns = dataSet.getColumns();
  }

  public void setInternalRow(long internalRow) {
    this.internalRow = internalRow;
  }

  public void getVariant(int ordinal, Variant value) {
    dataSet.data.getVariant(internalRow, ordinal, value);
  }
}
