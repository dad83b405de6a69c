/*
 * Runs a trigger given as a "class.method" string by calling that static method through reflection
 * with one TriggerContext. init stores the name, builds the context and row accessors, and
 * resolves the Method; invoke resolves again if needed and then calls it. Each copy made by
 * cloneMethod gets its own context and accessors, which point back at that copy.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.lang.reflect.Method;
import java.sql.Connection;

public class TriggerMethod extends com.borland.dx.dataset.TriggerMethod implements Cloneable
  {
  private String className;
  private Class contextType;
  private Method method;
  TriggerContext context;
  private TriggerContext[] contexts;
  private TriggerReadWriteRow newRowAccess;
  private TriggerReadRow oldRowAccess;
  private Connection connection;
  private QueryEngine queryEngine;
  static Class triggerContextClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked error.
   */
  static Class loadClass(String name)
  {
  try {
    return Class.forName(name);
  }
  catch (ClassNotFoundException ex) {
    throw new NoClassDefFoundError(ex.getMessage());
  }
}

/**
 * clone copies fields, so without initRows the copy's context and accessors would still point at
 * the original.
 */
public final com.borland.dx.dataset.TriggerMethod cloneMethod()
  {
  try {
    TriggerMethod tm = (TriggerMethod) clone();
    tm.initRows();
    return tm;
  }
  catch (CloneNotSupportedException ex) {
    return null;
  }
}

/**
 * The target is a static method taking one TriggerContext. Fired by a statement, the trigger's
 * SQL belongs to that statement: commits are ignored while it runs, as while a routine runs.
 */
public final void invoke() throws Exception
  {
  resolveMethod();
  // Commits are only suspended when a query engine was set; the value ignoreCommit returns is put
  // back in the finally block.
  DataStoreConnection con = queryEngine == null ? null : ((LDriverConnection) getConnection()).getCon();
  boolean savedCommit = con != null && SqlHelp.ignoreCommit(con, true);
  try {
    method.invoke(null, contexts);
  }
  finally {
    if (con != null) SqlHelp.ignoreCommit(con, savedCommit);
  }
}

/**
 * Cached after the first call; setQueryEngine must come first.
 */
public Connection getConnection()
  {
  if (connection == null) {
    connection = (Connection) queryEngine.getEncapsulatedConnection();
  }
  return connection;
}

/**
 * Null while the inherited row is null.
 */
final TriggerReadWriteRow getNewRowAccess()
  {
  return row == null ? null : newRowAccess;
}

// get the old row access

final TriggerReadRow getOldRowAccess()
  {
  return oldRow == null ? null : oldRowAccess;
}

public void setQueryEngine(QueryEngine qe) { queryEngine = qe; }

private final void resolveMethod()
  {
  if (method == null) {
    // lop off the method name

    String cls = className.substring(0, className.lastIndexOf('.'));
    String mth = className.substring(cls.length() + 1, className.length());

    try {
      method = Class.forName(cls).getMethod(mth, contextType);
    }
    catch (Exception ex) {
      DataSetException.throwExceptionChain(ex);
    }
  }
}

private void initRows()
  {
  contexts = new TriggerContext[1];
  context = new TriggerContext();
  context.triggerMethod = this;
  getValue = new Variant();
  contexts[0] = context;
  oldRowAccess = new TriggerReadRow();
  oldRowAccess.isOldRow = true;
  oldRowAccess.method = this;
  newRowAccess = new TriggerReadWriteRow();
  newRowAccess.method = this;
}

public final void init(String trigClass)
  {
  className = trigClass;
  // The TriggerContext class is loaded once and kept in a static field.
  contextType = triggerContextClass == null ? (triggerContextClass = loadClass("com.borland.datastore.driver.TriggerContext")) : triggerContextClass; // cached
  initRows();
  resolveMethod();
}
}
