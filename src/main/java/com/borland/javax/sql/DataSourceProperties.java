package com.borland.javax.sql;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.Hex;

/**
 * Holds the connection properties shared by the data source implementations.
 */

public class DataSourceProperties implements java.io.Serializable {
  private boolean enabled;
  private String serverName;
  private int portNumber;
  private String networkProtocol;
  private String dataSourceName;
  private String databaseName;
  private String driver =
    "com.borland.datastore.jdbc.DataStoreDriver";
  private String description;
  String url;
  String password;
  String user;
  private boolean strict;
  private java.util.Properties urlProperties;
  /**
   * Created on first write. After updateCredentials it also holds the user and password entries.
   */
  java.util.Properties properties;
  private int loginTimeout;

  transient com.borland.datastore.PrintLog log;
  transient java.io.PrintWriter logWriter;

  // non serializable fields
  private transient String cachedPassword;
  private transient String cachedUser;
  private transient boolean credentialsChanged;
  transient boolean driverLoaded;

  private final void putProperty(String key, String value) {
    if (properties == null)
      properties = new java.util.Properties();
    properties.put(key, value);
  }

  private String getProperty(String key) {
    return properties == null ? null : properties.getProperty(key);
  }

  /**
   * The default is returned but never stored, so getProperties shows only values that were set
   * explicitly.
   */
  private final String getPropertyOrDefault(String key, String defval) {
    String value = getProperty(key);
    return value == null ? defval : value; // don't save default
  }

  private final void setProperty(String key, String value) {
    putProperty(key, value);
  }

  /**
   * A stored value that is not a number makes Long.parseLong throw NumberFormatException.
   */
  private final long getLongProperty(String key, long defval) {
    String value = getProperty(key);
    return value == null ? defval : Long.parseLong(value);
  }

  private final void setLongProperty(String key, long value) {
    putProperty(key, Long.toString(value));
  }

  /**
   * A stored value that is not a number makes Integer.parseInt throw NumberFormatException.
   */
  private final int getIntProperty(String key, int defval) {
    String value = getProperty(key);
    return value == null ? defval : Integer.parseInt(value);
  }

  private final void setIntProperty(String key, int value) {
    putProperty(key, Integer.toString(value));
  }

  /**
   * Any stored value other than "true", in any case, reads as false.
   */
  private final boolean getBooleanProperty(String key, boolean defval) {
    String value = getProperty(key);
    return value == null ? defval : Boolean.valueOf(value).booleanValue();
  }

  private final void setBooleanProperty(String key, boolean value) {
    putProperty(key, Boolean.toString(value));
  }

  // dataSource methods

  public void setCreate(boolean value) {
    setBooleanProperty("create", value);
  }

  public boolean isCreate() {
    return getBooleanProperty("create", false);
  }

  public void setServerName(String value) {
    serverName = value;
  }

  public String getServerName() {
    return serverName;
  }

  public void setPortNumber(int value) {
    portNumber = value;
  }

  public int getPortNumber() {
    return portNumber;
  }
  public void setNetworkProtocol(String value) {
    networkProtocol = value;
  }

  public String getNetworkProtocol() {
    return networkProtocol;
  }

  public void setDataSourceName(String value) {
    dataSourceName = value;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDatabaseName(String value) {
    databaseName = value;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public final String makeUrl() throws java.sql.SQLException {

    // For data store:
    // jdbc:borland:dsremote://host/database[;port=n]
    // jdbc:borland:dslocal:database[;port=n]
    String urlString = url;
    if (url == null) {
      if (databaseName == null) {
        throw new java.sql.SQLException(Res.getMessage(2));
      }
      com.borland.jb.util.FastStringBuffer fsb = new com.borland.jb.util.FastStringBuffer("jdbc:borland:");
      // Only the exact, case-sensitive value "tcp" selects the remote form. Null or any other
      // protocol gives "jdbc:borland:dslocal:" followed by the database name.
      if (networkProtocol != null && networkProtocol.equals("tcp")) {
        fsb.append("dsremote://");
        if (serverName != null && serverName.length() > 0) {
          fsb.append(serverName);
        }
        else
          fsb.append("localhost");
        fsb.append('/');
        fsb.append(databaseName);
      }
      else {
        fsb.append("dslocal:");
        fsb.append(databaseName);
      }
      urlString = fsb.toString();
      // A port of zero or less adds no ";port=" suffix.
      if (portNumber > 0) {
        urlString += (";port=" + portNumber);
      }
    }
    else {
      java.util.Properties urlProps = getUrlProperties();
      // Without url properties the explicit url is returned unchanged, % signs included.
      if (urlProps != null) {
        // replace each %name% placeholder with the matching url property
        int base = 0;
        int next;
        com.borland.jb.util.FastStringBuffer fsb = new com.borland.jb.util.FastStringBuffer();
        // Text between each pair of % signs is replaced by that url property. For example,
        // "jdbc:x:%db%;a" with db=foo gives "jdbc:x:foo;a". A single unmatched % is dropped and
        // the text after it is kept.
        while ( (next = url.indexOf('%', base)) > -1) {
          fsb.append(url.substring(base, next));
          base = next + 1;
          if ( (next = url.indexOf('%', base)) > -1) {
            fsb.append(urlProps.getProperty(url.substring(base, next)));
            base = next + 1;
          }
          else
            break;
        }
        fsb.append(url.substring(base, url.length()));
        return fsb.toString();
      }
    }
    return urlString;
  }

  /**
   * Formats obj.hashCode() as 10 characters: eight hex digits in brackets. Leading zero bytes show
   * as two spaces each, so 0x00012345 gives "[  012345]". A zero byte after a nonzero one still
   * prints as "00", and a hash of 0 is all spaces.
   */
  public static final String hashString(Object obj) {
    int x = obj.hashCode();
    char[] c = new char[10];
    boolean zero = true;
    c[0]='[';
    c[9]=']';
    for (int i = 0; i < 4; ++i) {
      int xi = ( (x >> ( (3 - i) * 8)) & 0xff);
      if (xi == 0 && zero) {
        c[1 + i * 2] = ' ';
        c[1 + i * 2 + 1] = ' ';
      }
      else {
        zero = false;
        c[1 + i * 2] = Hex.chars[xi >> 4];
        c[1 + i * 2 + 1] = Hex.chars[xi & 0x0f];
      }
    }
    return new String(c);
  }

  /**
   * Runs once per instance. driverLoaded is set only after success, so a failed attempt is retried
   * on the next call. Because the flag is transient, it also starts false again after
   * deserialization.
   */
  final void loadDriver() throws java.sql.SQLException {
    if (! driverLoaded) {
      try {
        // Makes sure properties exists before updateCredentials writes user and password into it.
        if (properties == null)
          properties = new java.util.Properties();
        // The class loader can be null for classes on the bootstrap path. Class.forName is used in
        // that case.
        java.lang.ClassLoader loader = getClass().getClassLoader();
        Class driverclass =
            loader == null ? Class.forName(driver) : loader.loadClass(driver);
        // only instantiate the driver if no instance is registered yet
        java.util.Enumeration drivers = java.sql.DriverManager.getDrivers();
        boolean found = false;
        while (drivers.hasMoreElements()) {
          if (driverclass.isInstance(drivers.nextElement())) {
            found = true;
            break;
          }
        }
        // A new driver instance is made only when DriverManager lists no instance of the class.
        if (! found)
          driverclass.newInstance();
        driverLoaded = true;
      }
      catch (Exception e) {
        throw new java.sql.SQLException(e.getMessage());
      }
    }
  }

  /**
   * Copies the user and password into properties only when they differ from the last copy. Expects
   * properties to be non-null, as loadDriver leaves it.
   */
  final void updateCredentials(String myuser, String mypassword) {
    // A null user selects both defaults, so a password passed along with a null user is ignored.
    if (myuser == null) {
      // If we have no arguments, use default user and password properties.
      myuser = user;
      mypassword = password;
    }

    // The comparison is by reference, so an equal but distinct string still rewrites the entries.
    // credentialsChanged forces a rewrite into a properties object replaced by setProperties.
    if (credentialsChanged || (myuser != cachedUser) || (mypassword != cachedPassword)) {
      // Properties rejects null values, so a null credential removes its key instead.
      if (myuser != null)
        properties.put("user", myuser);
      else
        properties.remove("user");
      cachedUser = myuser;
      if (mypassword != null)
        properties.put("password", mypassword);
      else
        properties.remove("password");
      cachedPassword = mypassword;
      credentialsChanged = false;

    }
  }

  /**
   * Return the description for the data source.
   * @return The description.
   */
  public final String getDescription() {
    return description;
  }

  /**
   * Set the description for the data source.
   * @param description The new description.
   */
  public final void setDescription(String description) {
    this.description = description;
  }

  /**
   * Return the driver to use to connect to the data store.
   * @return The driver class name.
   */
  public final String getDriver() {
    return driver;
  }

  /**
   * Set the driver to use to connect to the data store.
   * @param driver The driver class name.
   */
  public final void setDriver(String driver) {
    this.driver = driver;
  }

  /**
   * Return the fully qualified JDBC url. This url may contain
   * %name% placeholders filled from the url properties.
   * @return The url.
   */
  public final String getUrl() {
    return url;
  }

  /**
   * Set the fully qualified JDBC url.
   * @param url The url.
   */
  public final void setUrl(String url) {
    this.url = url;
  }

  /**
   * Return the default password for the data store.
   * @return The password.
   */
  public final String getPassword() {
    return password;
  }

  /**
   * Set the default password for the data store.
   * @param password The new password.
   */
  public final void setPassword(String password) {
    this.password = password;
  }

  /**
   * Return the default user name for the data store.
   * @return The user name.
   */
  public final String getUser() {
    return user;
  }

  /**
   * Set the default user name for the data store.
   * @param user The new user name.
   */
  public final void setUser(String user) {
    this.user = user;
  }

  /**
   * Return the read only property for the data store.
   * @return true to set the default transaction to read only.
   */
  public final boolean isReadOnly() {
    return getBooleanProperty("readOnlyTx", false);
  }

  /**
   * Set the read only property for the data store.
   * @param readOnly true to set the default transaction to read only.
   */
  public final void setReadOnly(boolean readOnly) {
    setBooleanProperty("readOnlyTx", readOnly);
  }

  public final java.util.Properties getUrlProperties() {
    return urlProperties;
  }

  /**
   * Set the properties used to instantiate parameterized placeholders in the connection url.
   * @param urlProperties The new properties.
   */
  public final void setUrlProperties(java.util.Properties urlProperties) {
    this.urlProperties = urlProperties;
  }

  /**
   * Return the properties passed to the data store.
   * @return The properties.
   */
  public final java.util.Properties getProperties() {
    return properties;
  }

  /**
   * Set the properties passed to the data store.
   * The user and password entries are refreshed on the next update of the credentials.
   * @param properties The new properties.
   */
  public final void setProperties(java.util.Properties properties) {
    this.properties = properties;
    credentialsChanged = true;
  }

  /**
   * Joins the entries as "key=value" separated by commas, in Hashtable enumeration order. Returns
   * null when there are no properties.
   */
  public final String getStringProperties() {
    if (properties != null) {
      StringBuffer sb = new StringBuffer(64);
      java.util.Enumeration keys = properties.keys();
      while(keys.hasMoreElements()) {
        String key = keys.nextElement().toString();
        sb.append(key);
        sb.append('=');
        sb.append(properties.getProperty(key));
        if (keys.hasMoreElements())
          sb.append(',');
      }
      return sb.toString();
    }
    return null;
  }

  /**
   * Loads into the existing properties without clearing them first, so earlier keys stay. Null
   * discards all properties.
   */
  public final void setStringProperties(String value) {
    if (value != null) {
      if (properties == null)
        properties = new java.util.Properties();
      try {
        properties.load(new java.io.ByteArrayInputStream(value.getBytes()));
      }
      catch (java.io.IOException e) {
        DataSetException.IOException(e);
      }
    }
    else
      properties = null;
  }

  /**
   * Returns the timeout value, which serves as the default login timeout for
   * the driver.
   * @return the login timeout value, which serves as the default login timeout for the driver. A value of 0 means the default system timeout period is used.
   * @throws SQLException if a database access error occurs.
   */
  public final int getLoginTimeout() throws java.sql.SQLException {
    return loginTimeout;
  }

  /**
   * Sets the timeout value, which serves as the default login timeout for the
   * driver.
   * @param timeout the login timeout value to be used, which serves as the default login timeout for the driver. A value of 0 means the default system timeout period is used.
   * @throws SQLException if a database access error occurs.
   */
  public final void setLoginTimeout(int timeout) throws java.sql.SQLException {
    this.loginTimeout = timeout;
  }

  /**
   * Sets the log writer for this data source to the given
   * <code>java.io.PrintWriter</code> object.
   *
   * @param out the new log writer; to disable logging, set to null
   */
  public void setLogWriter(java.io.PrintWriter out) {
    // log wraps the same writer, and null clears both. Both fields are transient, so logging is
    // not kept through serialization.
    logWriter = out;
    if (out == null) {
      log = null;
    }
    else {
      log = new com.borland.datastore.PrintWriterLog(out);
    }
  }

  /**
   * Gets the log writer for this data source.
   *
   * @return a <code>java.io.PrintWriter</code> object, which is the log writer for this
   *         data source; null if none exists
   */
  public java.io.PrintWriter getLogWriter() {
    return logWriter;
  }

  /**
   * Logging goes to the log writer, not to java.util.logging.
   */
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException();
  }



}
