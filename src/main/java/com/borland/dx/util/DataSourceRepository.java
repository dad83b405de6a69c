/*
 * Contract for a registry of named data sources and data source types, with lookup, add and remove
 * for each, plus open and close hooks.
 */
package com.borland.dx.util;

import java.util.Hashtable;

import javax.sql.DataSource;

public interface DataSourceRepository {
  public abstract DataSource getDataSource(String name);
  public abstract void removeDataSourceType(String name);
  public abstract void addDataSourceType(String name,DataSourceType type);
  public abstract DataSourceType getDataSourceType(String name);
  /**
   * Both maps are raw Hashtables, so callers cast the values they read.
   */
  public abstract Hashtable getDataSourceTypes();
  public abstract Hashtable getDataSources();
  public abstract void removeDataSource(String name);
  /**
   * Registration takes a properties object, while getDataSource hands back a DataSource.
   */
  public abstract void addDataSource(String name,DataSourceRepositoryProperties props);
  public abstract DataSourceRepositoryProperties getDataSourceProperties(String name);
  public abstract void close();
  public abstract void open();
}
