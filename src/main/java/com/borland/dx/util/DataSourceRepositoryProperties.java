/*
 * Carries the settings for one repository entry: a name, two class names, an always-present
 * general Properties set, and optional URL and extended Properties sets created on first write.
 * Package-private helpers read and write single URL or extended keys and tolerate absent sets,
 * while public accessors expose whole sets.
 */
package com.borland.dx.util;

import java.util.Properties;

public class DataSourceRepositoryProperties {
  /**
   * Null until setUrlProperties or setUrlProperty supplies one; the same holds for
   * extendedProperties.
   */
  Properties urlProperties;
  Properties extendedProperties;
  Object platformProperties;
  /**
   * Created eagerly, so the general accessors never meet a null set.
   */
  Properties properties = new Properties();
  String dataSourceClassName;
  String repositoryClassName;
  String name;
  public void setPlatformProperties(Object platformProperties) {
    this.platformProperties = platformProperties;
  }
  public Object getPlatformProperties() {
    return platformProperties;
  }
  public Properties getUrlProperties() {
    return urlProperties;
  }
  public Properties getExtendedProperties() {
    return extendedProperties;
  }
  /**
   * Returns the held object itself, so changes made through it show up here.
   */
  public Properties getProperties() {
    return properties;
  }
  void setUrlProperties(Properties properties) {
    this.urlProperties = properties;
  }
  void setExtendedProperties(Properties properties) {
    this.extendedProperties = properties;
  }
  /**
   * Returns null when no URL set exists yet, rather than failing.
   */
  String getUrlProperty(String name) {
    if (urlProperties == null) {
      return null;
    }
    return urlProperties.getProperty(name);
  }
  /**
   * Creates the set on first use; a null name or value throws, because Properties rejects nulls.
   */
  void setUrlProperty(String name,String value) {
    if (urlProperties == null)  {
      urlProperties = new Properties();
    }
    urlProperties.setProperty(name,value);
  }
  String getExtendedProperty(String name) {
    if (extendedProperties == null) {
      return null;
    }
    return extendedProperties.getProperty(name);
  }
  void setExtendedProperty(String name,String value) {
    if (extendedProperties == null)  {
      extendedProperties = new Properties();
    }
    extendedProperties.setProperty(name,value);
  }

  public void setRepositoryClassName(String repositoryClassName) {
    this.repositoryClassName = repositoryClassName;
  }

  public String getRepositoryClassName() {
    return repositoryClassName;
  }

  public void setDataSourceClassName(String dataSourceClassName) {
    this.dataSourceClassName = dataSourceClassName;
  }

  public String getDataSourceClassName() {
    return dataSourceClassName;
  }

  /**
   * Removing an absent name does nothing.
   */
  public void removeProperty(String name) {
    properties.remove(name);
  }

  public String getProperty(String name) {
    return properties.getProperty(name);
  }

  public void setProperty(String name,String value) {
    properties.setProperty(name,value);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
