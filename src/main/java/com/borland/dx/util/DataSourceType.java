/*
 * Plain public-field record for one data source type; dataSourcePropertyTypes starts as an empty
 * table, not null.
 */
package com.borland.dx.util;

import java.util.Hashtable;

public class DataSourceType {
  public String name;
  public String driverClassName;
  public String urlPattern;
  public String repositoryClassName;
  public String dataSourceClassName;
  public Hashtable dataSourcePropertyTypes = new Hashtable();
}
