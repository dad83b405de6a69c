/*
 * Serves as the shared base for a driver connection. Subclasses supply opening, closing,
 * transaction and read-only handling. This class reads connection settings through typed
 * Properties helpers that log each lookup via logContext, and splits a delimited connection string
 * into such properties. logContext must be assigned before any property helper runs, because
 * getProperty reads it unconditionally.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLog;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.SqlLog;

import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class BConnection {
  public PrintLogContext logContext;
  /**
   * Read directly by BDatabaseMetaData, where true makes every transaction-support query report
   * false.
   */
  protected boolean readOnly;

  static final byte typeFlags[] = { 0, 0, 4, 6, 11, 20, 13, 22, 0, 0, -1, 5, -1, 10, 8, 19, -1, -1, -1 };

  public abstract void init(final String url, final String userName, final Properties props) throws SQLException;

  public abstract boolean isVersion7();

  public abstract void setDriverPrintLog(final PrintLog log);

  public abstract BStatement createDriverStatement() throws SQLException;

  boolean getBooleanProperty(final String key, final Properties props, final boolean bDefault) {

    final String prop = getProperty(key, props, null);

    // Any value other than a case-insensitive "true", such as "yes" or "1", yields false; only an
    // absent key falls back to bDefault.
    if (prop != null)
      return prop.equalsIgnoreCase("true");

    return bDefault;
  }

  int getIntProperty(final String key, final Properties props, final int iDefault) {

    int iRet = iDefault;

    // A value Integer.parseInt rejects, such as "12x", is swallowed and iRet keeps iDefault.
    try {
      final String prop = getProperty(key, props, null);

      if (prop != null)
        iRet = Integer.parseInt(prop);
    }
    catch (final Exception e) {
    }

    return iRet;
  }

  String getProperty(final String key, final Properties props, final String sDefault) {

    // Whatever value is resolved, including null, is the one passed to SqlLog.
    final String prop = props.getProperty(key, sDefault);

    if (logContext.logConnect)
      SqlLog.prop(logContext, key, prop);

    return prop;
  }

  /**
   * Closes the connection when it is garbage collected, discarding any exception close throws.
   */
  public void finalize() {
    try {
      close();
    }
    catch (final Exception e) {
    }
  }

  public int getHoldability() throws SQLException {
    SqlState.unsupported();
    return 0;
  }

  public void setHoldability(final int i) throws SQLException {
    SqlState.unsupported();
  }

  public abstract void setTransactionIsolation(int level) throws SQLException;

  public abstract int getTransactionIsolation() throws SQLException;

  public String getCatalog() {
    return null;
  }

  public void setCatalog(final String catalog) {
  }

  public abstract boolean isReadOnly() throws SQLException;

  public abstract void setReadOnly(boolean b) throws SQLException;

  public abstract boolean isClosed() throws SQLException;

  abstract void close(boolean bNotify) throws SQLException;

  public abstract void close() throws SQLException;

  public abstract void rollback() throws SQLException;

  public abstract void commit() throws SQLException;

  public abstract boolean getAutoCommit() throws SQLException;

  public abstract void setAutoCommit(boolean b) throws SQLException;

  public String nativeSQL(final String sql) {
    return sql;
  }

  // parse foo=bar;baz=zap
  String parseConnectionString(final String connection, final Properties props) {

    if (connection == null)
      return connection;

    String param = null;
    String prop = null;
    // Both '=' and ';' split tokens, so the first token is returned and the rest pair up as key
    // then value: "db;user=sa" returns "db" and stores user=sa. A trailing key without a value is
    // dropped.
    final StringTokenizer parser = new StringTokenizer(connection, "=;");

    param = parser.nextToken();

    while (parser.hasMoreTokens()) {

      prop = parser.nextToken();

      if (parser.hasMoreTokens())
        props.put(prop, parser.nextToken());
    }

    return param;
  }
}
