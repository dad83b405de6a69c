/*
 * Repository filled once, at construction, when NativeMetaData.getOdbcInfo stores entries into a
 * Hashtable; getDataSources and both getDataSource overloads read that table.
 */
package com.borland.dx.util;

import com.borland.dx.sql.metadata.NativeMetaData;

import java.util.Hashtable;

import javax.sql.DataSource;

public class OdbcDataSourceRepository implements DataSourceRepository {
  Hashtable dataSources = new Hashtable();
  /**
   * Package-private, so only code in this package can create one.
   */
  OdbcDataSourceRepository() {
    dataSources = new Hashtable();
    NativeMetaData metaData = new NativeMetaData();
    metaData.getOdbcInfo(dataSources);
  }

  public void removeDataSourceType(String name) {
  }

  public void addDataSourceType(String name, DataSourceType type) {
  }

  public DataSourceType getDataSourceType(String name) {
    return null;
  }

  public Hashtable getDataSourceTypes() {
    return null;
  }

  /**
   * Returns the live table, not a copy, so changes made by callers reach this repository.
   */
  public Hashtable getDataSources() {
    return dataSources;
  }

  public void removeDataSource(String name) {
  }

  public void addDataSource(String name, DataSourceRepositoryProperties props) {
  }

  public DataSourceRepositoryProperties getDataSourceProperties(String name) {
    return null;
  }

  /**
   * Uses the properties' name as the key; a missing key gives null, and a null name makes
   * Hashtable.get throw.
   */
  public DataSource getDataSource(DataSourceRepositoryProperties props) {
    return (DataSource)dataSources.get(props.getName());
  }

  /**
   * The cast throws ClassCastException if the stored value is not a DataSource.
   */
  public DataSource getDataSource(String dataSourceName) {
    return (DataSource)dataSources.get(dataSourceName);
  }

  public void close() {
  }

  public void open() {
  }

}
