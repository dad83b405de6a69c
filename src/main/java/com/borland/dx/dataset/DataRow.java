package com.borland.dx.dataset;

/**
 * A free-standing row with some or all columns of a data set, holding its own values. It serves as
 * a search key, a row to add and a copy of a row.
 */
public class DataRow extends ReadWriteRow {
  RowVariant[] values;
  /**
   * The columns an update assigns, when set through MatrixData.setSetColumns; null means all.
   */
  Column[] setColumns;

  public DataRow(DataSet dataSet) {
    this(dataSet, (String[]) null);
  }

  public DataRow(DataSet dataSet, String columnName) {
    this(dataSet, new String[] {columnName});
  }

  /**
   * A null list takes every column of the data set.
   */
  public DataRow(DataSet dataSet, String[] columnNames) {
    Column[] all = dataSet.getColumns();
    if (columnNames == null) {
      columns = all;
    } else {
      columns = new Column[columnNames.length];
      for (int i = 0; i < columnNames.length; i++)
        columns[i] = dataSet.getColumn(columnNames[i]);
    }
    values = new RowVariant[columns.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = new RowVariant(columns[i].getDataType());
      values[i].setUnassignedNull();
    }
  }

  public void getVariant(int ordinal, Variant value) {
    value.setVariant(values[ordinal]);
  }

  public void setVariant(int ordinal, Variant value) {
    values[ordinal].setAsVariant(value);
    values[ordinal].changed = true;
  }
}
