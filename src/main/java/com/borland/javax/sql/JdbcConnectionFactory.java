/*
 * Opens driver connections through DriverManager, using the URL and properties kept by
 * DataSourceProperties, and wraps each one in a JdbcPooledConnection that gets this factory and
 * its per-connection statement limit. Every XA and pooled getter leads to the synchronized
 * openXAConnection, which loads the driver, records the credentials, logs the request and then
 * connects. The variants without arguments reuse the stored user and password. getReference lets
 * the factory be bound in JNDI.
 */
package com.borland.javax.sql;

import com.borland.dx.dataset.Designable;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class JdbcConnectionFactory extends DataSourceProperties implements Referenceable, Designable, XADataSource, ConnectionPoolDataSource
{
  private static final long serialVersionUID = 1L;

  /**
   * Limit handed to each new JdbcPooledConnection; 50 unless changed.
   */
  private int maxConStatements = 50;

  public Reference getReference() throws javax.naming.NamingException
  {
    return new JdbcConnectionFactoryObject().createReference( this );
  }

  public final int getMaxConStatements()
  {
    return maxConStatements;
  }

  public final void setMaxConStatements( int maxStatements )
  {
    maxConStatements = maxStatements;
  }

  /**
   * Prefixes the message with this object's hash string and the class name. It prints to this
   * object's logWriter when one is set and always passes the message to DriverManager.println.
   */
  final void log( String s )
  {
    s = DataSourceProperties.hashString(this) + ":JdbcConnectionFactory." + s;
    if( logWriter != null )
      logWriter.println( s );

    DriverManager.println( s );
  }

  public XAConnection getXAConnection( String user, String password ) throws SQLException
  {
    return openXAConnection( user, password );
  }

  private synchronized XAConnection openXAConnection( String user, String password ) throws SQLException
  {
    loadDriver();

    updateCredentials( user, password );

    // The message is built only when some log writer exists, and the password is masked as ***
    // rather than printed.
    if( logWriter != null || DriverManager.getLogWriter() != null )
      log( new StringBuffer( "getXAConnection(" ).append( user ).append( ",***)" ).toString() );

    // The driver connection is opened with the properties updated just above, so credentials given
    // to this call take effect.
    return new JdbcPooledConnection( DriverManager.getConnection( makeUrl(), properties ), this, maxConStatements );
  }

  public XAConnection getXAConnection() throws SQLException
  {
    return openXAConnection( user, password );
  }

  /**
   * Synchronized on this factory, the same lock openXAConnection takes, so the nested call does
   * not block.
   */
  public final synchronized PooledConnection getPooledConnection( String user, String password ) throws SQLException
  {
    return getXAConnection( user, password );
  }

  public final PooledConnection getPooledConnection() throws SQLException
  {
    return getXAConnection();
  }
}
