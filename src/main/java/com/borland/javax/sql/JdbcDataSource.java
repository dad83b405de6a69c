/*
 * Hands out plain driver connections from DriverManager using the URL and properties kept by
 * DataSourceProperties. Both getConnection variants load the driver, record the credentials,
 * connect and then apply the driver print log; the variant without arguments reuses the stored
 * user and password. Both are synchronized, so credentials for one call cannot mix with another's.
 * getReference lets the data source be bound in JNDI.
 */
package com.borland.javax.sql;

import com.borland.datastore.driver.BConnection;
import com.borland.dx.dataset.Designable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.DataSource;

public class JdbcDataSource extends DataSourceProperties implements Designable, Referenceable, DataSource
{
  private static final long serialVersionUID = 1L;

  public Reference getReference() throws javax.naming.NamingException
  {
    return new JdbcDataSourceObject().createReference(this);
  }

  public final synchronized Connection getConnection( String user, String password ) throws SQLException
  {
    loadDriver();
    updateCredentials( user, password );

    Connection c = DriverManager.getConnection( makeUrl(), properties );
    applyDriverPrintLog( c );
    return c;
  }

  public final synchronized Connection getConnection() throws SQLException
  {
    loadDriver();
    updateCredentials( user, password );

    Connection c = DriverManager.getConnection( makeUrl(), properties );
    applyDriverPrintLog( c );
    return c;
  }

  /**
   * Acts only when no explicit url is set and a log is present; the cast to BConnection means that
   * path relies on the driver returning one.
   */
  private final void applyDriverPrintLog( Connection c )
  {
    if(url == null && log != null)
      ((BConnection)c).setDriverPrintLog( log );
  }

  /**
   * This data source wraps nothing, so it unwraps only to the types it is itself.
   */
  public <T> T unwrap( Class<T> iface ) throws SQLException
  {
    if( iface.isInstance( this ) )
      return iface.cast( this );
    throw new SQLException( getClass().getName() + " does not wrap " + iface.getName() );
  }

  /**
   * Unlike unwrap, this never throws; it simply reports whether this object is an instance of the
   * type.
   */
  public boolean isWrapperFor( Class<?> iface )
  {
    return iface.isInstance( this );
  }
}
