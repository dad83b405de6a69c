package com.borland.javax.sql;

/**
 * JNDI object factory for JdbcDataSource: stores its properties in a Reference and makes a
 * JdbcDataSource back from one.
 */
public class JdbcDataSourceObject extends DataSourcePropertiesObject {

  final javax.naming.Reference createReference(JdbcDataSource ds) throws javax.naming.NamingException {
    reference = new javax.naming.Reference(JdbcDataSource.class.getName(), getClass().getName(), null);
    populateReference(ds);
    return reference;
  }

  /** Returns null for anything but a Reference to a JdbcDataSource. */
  public Object getObjectInstance(Object obj, javax.naming.Name name,
                                  javax.naming.Context ctx, java.util.Hashtable env)
      throws Exception {
    if (!acceptReference(obj) || !JdbcDataSource.class.getName().equals(reference.getClassName()))
      return null;
    JdbcDataSource ds = new JdbcDataSource();
    populateDataSource(ds);
    return ds;
  }
}
