/*
 * Base repository that resolves data sources through JNDI and leaves the type and registration
 * methods to subclasses; removeDataSource, close and open do nothing here.
 */
package com.borland.dx.util;

import com.borland.dx.dataset.DataSetException;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public abstract class JndiDataSourceRepository implements DataSourceRepository {
  public JndiDataSourceRepository() {
  }
  public abstract DataSourceRepositoryProperties getDataSourceProperties(String name);
  public abstract void addDataSource(String name, DataSourceRepositoryProperties props);

  public abstract Hashtable getDataSourceTypes();
  public abstract DataSourceType getDataSourceType(String name);
  public abstract void addDataSourceType(String name, DataSourceType type);
  public abstract void removeDataSourceType(String name);
  public abstract Hashtable getDataSources();


  public void removeDataSource(String name) {
  }

  public void addDataSource(String name, DataSource source) {
  }

  public void close() {
  }

  public void open() {
  }

  /**
   * Opens a fresh InitialContext on each call, looks the argument up as a JNDI name and casts the
   * result.
   */
  public DataSource getDataSource(String url) {

    DataSource result = null;
    InitialContext ctx = null;
    try {
      ctx = new InitialContext();
      result = (DataSource)ctx.lookup(url);
    }
    catch (Exception ex) {
      // A failed lookup and a non-DataSource result, which raises ClassCastException, both go to
      // the exception chain helper.
      DataSetException.throwExceptionChain(ex);
    }
    finally {
      // Runs on success and failure alike; an error from close is swallowed so it cannot hide the
      // lookup outcome.
      if (ctx != null) {
        try {
          ctx.close();
        }
        catch (Exception ex) {
        }
      }
    }
    return result;
  }
}
