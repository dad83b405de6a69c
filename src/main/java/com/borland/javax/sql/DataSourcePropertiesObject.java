/*
 * Copies data source settings into and out of a JNDI Reference as string address entries, for use
 * by concrete object factories. acceptReference stores the Reference that getObjectInstance
 * receives, populateReference writes a DataSourceProperties into the reference field, and
 * populateDataSource reads the entries back into one. Every method works on the shared reference
 * field, so it must hold a Reference before any populate or get call.
 */
package com.borland.javax.sql;

public abstract class DataSourcePropertiesObject implements javax.naming.spi.ObjectFactory {
  /**
   * Package-private so subclasses can set it directly as well as through acceptReference.
   */
  javax.naming.Reference reference;

  private static final String createKey = "create";
  private static final String portKey = "port";
  private static final String serverKey = "server";
  private static final String networkProtocolKey = "networkProtocol";
  private static final String dataSourceNameKey = "dataSourceName";
  private static final String databaseNameKey = "databaseName";

  private static final String falseValue = "false";
  private static final String trueValue = "true";

  private static final String userKey = "user";
  private static final String urlKey = "url";
  private static final String readOnlyKey = "readOnly";
  private static final String stringPropertiesKey = "stringProperties";
  private static final String propertiesKey = "properties";
  private static final String passwordKey = "password";
  static final String loginTimeoutKey = "loginTimeout";
  private static final String driverKey = "driver";
  private static final String descriptionKey = "description";

  public abstract Object getObjectInstance(Object obj, javax.naming.Name name,
                                           javax.naming.Context ctx, java.util.Hashtable env)
      throws Exception;

  /**
   * Null values are skipped by addRefAddr, so unset string settings leave no entry. The
   * SQLException that getLoginTimeout may declare is rethrown as a NamingException.
   */
  final void populateReference(DataSourceProperties ds) throws javax.naming.NamingException {
    try {
      addRefAddr(descriptionKey, ds.getDescription());
      addRefAddr(driverKey, ds.getDriver());
      addRefAddr(loginTimeoutKey, String.valueOf(ds.getLoginTimeout()));
      addRefAddr(passwordKey, ds.getPassword());
      java.util.Properties props = ds.getProperties();
      if (props != null) {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.PrintStream ps = new java.io.PrintStream(baos);
        // Writes the properties in the standard key=value text format, which populateDataSource
        // parses back with Properties.load.
        props.save(ps, null);
        ps.flush();
        addRefAddr(propertiesKey, new String(baos.toByteArray()));
      }
      addRefAddr(stringPropertiesKey, "");
      addRefAddr(readOnlyKey, ds.isReadOnly() ? trueValue : falseValue);
      addRefAddr(urlKey, ds.getUrl());
      addRefAddr(userKey, ds.getUser());
      addRefAddr(databaseNameKey, ds.getDatabaseName());
      addRefAddr(dataSourceNameKey, ds.getDataSourceName());
      addRefAddr(networkProtocolKey, ds.getNetworkProtocol());
      addRefAddr(serverKey, ds.getServerName());
      addRefAddr(portKey, Integer.toString(ds.getPortNumber()));
      // The create entry is written only when true; when it is absent, the restored object keeps
      // isCreate's default of false.
      if (ds.isCreate())
        addRefAddr(createKey, trueValue);
    }
    catch (java.sql.SQLException sqe) {
      throw new javax.naming.NamingException(sqe.getMessage());
    }
  }

  final void addRefAddr(String key, String value) {
    if (value != null)
      reference.add(new javax.naming.StringRefAddr(key ,value));
  }

  final void populateDataSource(DataSourceProperties ds) throws javax.naming.NamingException {
    try {
      // An entry missing from the reference makes the matching setter receive null.
      ds.setDescription(getString(descriptionKey));
      ds.setDriver(getString(driverKey));
      // The loginTimeout entry must be present and numeric, or Integer.parseInt throws a
      // NumberFormatException that is not caught here. populateReference always writes it, for
      // example "0".
      ds.setLoginTimeout(Integer.parseInt(getString(loginTimeoutKey)));
      ds.setPassword(getString(passwordKey));
      String props = getString(propertiesKey);
      if (props != null) {
        java.util.Properties jprops = new java.util.Properties();
        jprops.load(new java.io.ByteArrayInputStream(props.getBytes()));
        // setProperties replaces the whole map and marks the user and password entries for
        // refreshing.
        ds.setProperties(jprops);
      }

      // Applied only when present; any value other than "true", such as "TRUE", sets read only to
      // false.
      if (getString(readOnlyKey) != null)
        ds.setReadOnly(getString(readOnlyKey).equals(trueValue));

      ds.setUrl(getString(urlKey));
      ds.setUser(getString(userKey));
      ds.setDatabaseName(getString(databaseNameKey));
      ds.setDataSourceName(getString(dataSourceNameKey));
      ds.setNetworkProtocol(getString(networkProtocolKey));
      ds.setServerName(getString(serverKey));

      // populateReference always writes the port, for example "0" when no port was set, so this
      // normally parses.
      String port = getString(portKey);
      if (port != null)
        ds.setPortNumber(Integer.parseInt(port));
      String create = getString(createKey);
      if (create != null)
        ds.setCreate(create.equals(trueValue));
    }
    catch (java.sql.SQLException sqe) {
      throw new javax.naming.NamingException(sqe.getMessage());
    }
    catch (java.io.IOException ioe) {
      throw new javax.naming.NamingException(ioe.getMessage());
    }
  }

  final javax.naming.Reference getReference(String key) {
    // The cast assumes this entry's content is a Reference, otherwise a ClassCastException is
    // thrown.
    javax.naming.RefAddr addr = reference.get(key);
    if (addr != null)
      return (javax.naming.Reference) addr.getContent();
    return null;
  }

  final String getString(String key) {
    // Entries written by addRefAddr are StringRefAddr objects, whose content is the stored string.
    javax.naming.RefAddr addr = reference.get(key);
    if (addr != null)
      return (String) addr.getContent();
    return null;
  }

  final boolean acceptReference(Object obj) {
    // For null or any non-Reference object, this returns false and the previous reference stays in
    // place.
    if (obj instanceof javax.naming.Reference) {
      reference = (javax.naming.Reference) obj;
      return true;
    }
    return false;
  }
}
