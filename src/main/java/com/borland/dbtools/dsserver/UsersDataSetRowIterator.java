/*
 * Reads and writes the columns of the current row of the connected users data set, by column name,
 * through the data set given to bind. bind must run before any other method. insertRow starts a
 * new row, the setters fill it, and post writes it to the storage.
 */
package com.borland.dbtools.dsserver;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.sql.Timestamp;

/**
 * Typed access to the current row of the connected users data set (see ServerDataModule): one
 * row per server connection.
 */
public class UsersDataSetRowIterator {
  DataSet dataSet;

  /**
   * Fails with a DataSetException when the data set lacks one of the columns.
   */
  public void bind(DataSet dataSet) throws DataSetException {
    String[] names = { ServerDataModule.userName, ServerDataModule.ipName, ServerDataModule.hostName,
        ServerDataModule.databaseName, ServerDataModule.connectTimeName,
        ServerDataModule.remotePortName, ServerDataModule.serverConnectionName };
    // findOrdinal is called only so that a missing column fails the bind; its result is dropped.
    for (int i = 0; i < names.length; i++)
      dataSet.findOrdinal(names[i]);
    // Kept only after every column is found, so a failed bind leaves the earlier data set in
    // place.
    this.dataSet = dataSet;
  }

  public void setUser(String user) {
    dataSet.setString(ServerDataModule.userName, user);
  }

  public void setIp(String ip) {
    dataSet.setString(ServerDataModule.ipName, ip);
  }

  public void setHost(String host) {
    dataSet.setString(ServerDataModule.hostName, host);
  }

  public void setDatabase(String database) {
    dataSet.setString(ServerDataModule.databaseName, database);
  }

  public void setConnectTime(Timestamp connectTime) {
    dataSet.setTimestamp(ServerDataModule.connectTimeName, connectTime);
  }

  public void setRemotePort(int remotePort) {
    dataSet.setInt(ServerDataModule.remotePortName, remotePort);
  }

  public Object getServerConnection() {
    Variant value = new Variant();
    dataSet.getVariant(dataSet.findOrdinal(ServerDataModule.serverConnectionName), value);
    // A null stored value gives null rather than the Variant's object.
    return value.isNull() ? null : value.getObject();
  }

  public void setServerConnection(Object serverConnection) {
    dataSet.setObject(ServerDataModule.serverConnectionName, serverConnection);
  }

  public void insertRow() {
    // The new row holds the columns' defaults until post adds it.
    dataSet.insertRow(false);
  }

  public void post() {
    dataSet.post();
  }

  public void deleteRow() {
    dataSet.deleteRow();
  }
}
