package com.borland.datastore.jdbc;

import com.borland.datastore.driver.SqlState;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver. jdbc:borland:dslocal:FILE opens the store FILE in this process (LConnection);
 * jdbc:borland:dsremote://HOST/FILE opens it through the server on HOST (RConnection). Properties
 * may follow the file name as ;name=value pairs.
 */
public class DataStoreDriver implements Driver {
  static final String LOCAL_PREFIX = "jdbc:borland:dslocal:";
  static final String REMOTE_PREFIX = "jdbc:borland:dsremote://";

  static {
    try {
      DriverManager.registerDriver(new DataStoreDriver());
    }
    catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Returns null for a URL of another driver, as DriverManager expects.
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    // The connections add the ;name=value pairs of the URL to the properties, so they get a copy.
    Properties props = new Properties();
    if (info != null)
      props.putAll(info);
    if (url.startsWith(LOCAL_PREFIX)) {
      String file = url.substring(LOCAL_PREFIX.length());
      if (file.length() == 0)
        SqlState.badURL();
      LConnection con = new LConnection();
      con.init(url, file, props);
      return con;
    }
    String rest = url.substring(REMOTE_PREFIX.length());
    int slash = rest.indexOf('/');
    if (slash <= 0 || slash == rest.length() - 1)
      SqlState.badURL();
    RConnection con = new RConnection();
    con.init(rest.substring(0, slash), rest.substring(slash + 1), props);
    return con;
  }

  public boolean acceptsURL(String url) {
    return url != null && (url.startsWith(LOCAL_PREFIX) || url.startsWith(REMOTE_PREFIX));
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    String[] names = { "user", "password", "create", "readOnlyTx" };
    DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
    for (int i = 0; i < names.length; i++)
      result[i] = new DriverPropertyInfo(names[i], info == null ? null : info.getProperty(names[i]));
    return result;
  }

  public int getMajorVersion() {
    return 8;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
