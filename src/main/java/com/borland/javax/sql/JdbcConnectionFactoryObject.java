package com.borland.javax.sql;

/**
 * JNDI object factory for JdbcConnectionFactory: stores its properties, with the statement limit,
 * in a Reference and makes a JdbcConnectionFactory back from one.
 */
public class JdbcConnectionFactoryObject extends DataSourcePropertiesObject {

  private static final String maxConStatementsKey = "maxConStatements";

  final javax.naming.Reference createReference(JdbcConnectionFactory factory) throws javax.naming.NamingException {
    reference = new javax.naming.Reference(JdbcConnectionFactory.class.getName(), getClass().getName(), null);
    populateReference(factory);
    addRefAddr(maxConStatementsKey, Integer.toString(factory.getMaxConStatements()));
    return reference;
  }

  /** Returns null for anything but a Reference to a JdbcConnectionFactory. */
  public Object getObjectInstance(Object obj, javax.naming.Name name,
                                  javax.naming.Context ctx, java.util.Hashtable env)
      throws Exception {
    if (!acceptReference(obj) || !JdbcConnectionFactory.class.getName().equals(reference.getClassName()))
      return null;
    JdbcConnectionFactory factory = new JdbcConnectionFactory();
    populateDataSource(factory);
    String max = getString(maxConStatementsKey);
    if (max != null)
      factory.setMaxConStatements(Integer.parseInt(max));
    return factory;
  }
}
