package com.borland.dbtools.dsserver;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;

/**
 * Typed access to the current row of the open databases data set (see ServerDataModule): the
 * database file name and the count of connections using it.
 */
public class DatabasesDataSetRowIterator {
  DataSet dataSet;

  /**
   * Fails with a DataSetException when the data set lacks one of the columns.
   */
  public void bind(DataSet dataSet) throws DataSetException {
    dataSet.findOrdinal(ServerDataModule.databaseName);
    dataSet.findOrdinal(ServerDataModule.useCountName);
    this.dataSet = dataSet;
  }

  public String getDatabase() {
    return dataSet.getString(ServerDataModule.databaseName);
  }

  public void setDatabase(String database) {
    dataSet.setString(ServerDataModule.databaseName, database);
  }

  public int getUseCount() {
    return dataSet.getInt(ServerDataModule.useCountName);
  }

  public void setUseCount(int useCount) {
    dataSet.setInt(ServerDataModule.useCountName, useCount);
  }

  public void insertRow() {
    dataSet.insertRow(false);
  }

  public void post() {
    dataSet.post();
  }

  public void deleteRow() {
    dataSet.deleteRow();
  }
}
