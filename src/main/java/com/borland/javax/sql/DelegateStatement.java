/*
 * Wraps a driver PreparedStatement or plain Statement that belongs to a DelegateConnection, and
 * forwards each JDBC call to it after checking that neither the connection nor this wrapper is
 * closed. Parameter setters and the no-argument execute methods call preparedStatement directly,
 * while Statement methods go through getDelegate, which prefers preparedStatement and falls back
 * to statement. The connection and a delegate must be supplied through the package setters before
 * any call, since checkOpen reads connection.delegate. Closing is split in two: close asks the
 * connection to unregister this wrapper, and closeDelegates closes the driver statements. Three
 * methods are reached by reflection and their Method objects are cached in fields.
 */
package com.borland.javax.sql;

import com.borland.datastore.driver.SqlState;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class DelegateStatement implements PreparedStatement
{
   /**
    * Target of every parameter setter and of execute, executeQuery, executeUpdate and getMetaData
    * without SQL text; getDelegate returns it whenever it is non-null, and closeDelegates resets
    * it to null.
    */
   private PreparedStatement preparedStatement;
   /**
    * Used by getDelegate only while preparedStatement is null.
    */
   private Statement statement;
   /**
    * Owner of this wrapper: a null connection.delegate is how checkOpen and isClosed detect a
    * closed connection, and close passes this wrapper to its unregisterStatement.
    */
   private DelegateConnection connection;
   /**
    * Null until the first call to getParameterMetaData; looked up on the runtime class of the
    * delegate at that moment and reused afterwards, like the two fields below.
    */
   private Method getParameterMetaDataMethod;
   private Method setURLMethod;
   private Method getGeneratedKeysMethod;

   String sql;

   DelegateStatement parentStatement;
   /**
    * When true, every call that runs checkOpen fails, isClosed reports true and close does
    * nothing.
    */
   boolean closed;
   int resultSetType;

   /**
    * Class object for java.net.URL, loaded on the first setURL call and kept for later lookups.
    */
   static Class urlClass;
   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
    * lookup can be written inline in an expression.
    */
   static Class classForName( String name ) { try { return Class.forName( name ); } catch( ClassNotFoundException e ) { throw new NoClassDefFoundError( e.getMessage() ); } }

   /**
    * Records only the SQL text and result set type; the connection and delegates come later
    * through the package setters.
    */
   public DelegateStatement( String sql, int resultSetType )
   {
      this.sql = sql;
      this.resultSetType = resultSetType;
   }

   final void setPreparedStatement( PreparedStatement preparedStatement )
   {
      this.preparedStatement = preparedStatement;
   }

   final void setStatement( Statement statement )
   {
      this.statement = statement;
   }

   void setConnection( DelegateConnection connection )
   {
      this.connection = connection;
   }

   /**
    * The owning connection is checked before this wrapper's own flag, and each failed check is
    * handed to SqlState for reporting.
    */
   private final void checkOpen() throws SQLException
   {
      if( connection.delegate == null )
         SqlState.connectionHasBeenClosed();

      if( closed )
         SqlState.statementHasBeenClosed();
   }

   /**
    * Like every PreparedStatement method in this class, this calls preparedStatement directly
    * instead of using getDelegate, so it relies on a prepared delegate having been set.
    */
   public void addBatch() throws SQLException
   {
      checkOpen();
      preparedStatement.addBatch();
   }

   public boolean execute() throws SQLException
   {
      checkOpen();
      return preparedStatement.execute();
   }

   public void setObject( int parameterIndex, Object x, int targetSqlType, int scale ) throws SQLException
   {
      checkOpen();
      preparedStatement.setObject( parameterIndex, x, targetSqlType, scale );
   }

   public void setObject( int parameterIndex, Object x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setObject( parameterIndex, x );
   }

   public void setObject( int parameterIndex, Object x, int targetSqlType ) throws SQLException
   {
      checkOpen();
      preparedStatement.setObject( parameterIndex, x, targetSqlType );
   }

   public void clearParameters() throws SQLException
   {
      checkOpen();
      preparedStatement.clearParameters();
   }

   public void setBinaryStream( int parameterIndex, InputStream stream, int length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBinaryStream( parameterIndex, stream, length );
   }

   public void setUnicodeStream( int parameterIndex, InputStream stream, int length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setUnicodeStream( parameterIndex, stream, length );
   }

   public void setAsciiStream( int parameterIndex, InputStream stream, int length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setAsciiStream( parameterIndex, stream, length );
   }

   public void setTimestamp( int parameterIndex, Timestamp timestamp, Calendar calendar ) throws SQLException
   {
      checkOpen();
      preparedStatement.setTimestamp( parameterIndex, timestamp, calendar );
   }

   public void setTimestamp( int parameterIndex, Timestamp timestamp ) throws SQLException
   {
      checkOpen();
      preparedStatement.setTimestamp( parameterIndex, timestamp );
   }

   public void setTime( int parameterIndex, Time time, Calendar calendar ) throws SQLException
   {
      checkOpen();
      preparedStatement.setTime( parameterIndex, time, calendar );
   }

   public void setTime( int parameterIndex, Time time ) throws SQLException
   {
      checkOpen();
      preparedStatement.setTime( parameterIndex, time );
   }

   public void setDate( int parameterIndex, Date date, Calendar calendar ) throws SQLException
   {
      checkOpen();
      preparedStatement.setDate( parameterIndex, date, calendar );
   }

   public void setDate( int parameterIndex, Date date ) throws SQLException
   {
      checkOpen();
      preparedStatement.setDate( parameterIndex, date );
   }

   public void setBytes( int parameterIndex, byte[] bytes ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBytes( parameterIndex, bytes );
   }

   public void setString( int parameterIndex, String value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setString( parameterIndex, value );
   }

   public void setBigDecimal( int parameterIndex, BigDecimal decimal ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBigDecimal( parameterIndex, decimal );
   }

   public void setDouble( int parameterIndex, double value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setDouble( parameterIndex, value );
   }

   public void setFloat( int parameterIndex, float value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setFloat( parameterIndex, value );
   }

   public void setLong( int parameterIndex, long value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setLong( parameterIndex, value );
   }

   public void setInt( int parameterIndex, int value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setInt( parameterIndex, value );
   }

   public void setShort( int parameterIndex, short value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setShort( parameterIndex, value );
   }

   public void setByte( int parameterIndex, byte value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setByte( parameterIndex, value );
   }

   public void setBoolean( int parameterIndex, boolean value ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBoolean( parameterIndex, value );
   }

   public void setNull( int paramIndex, int sqlType ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNull( paramIndex, sqlType );
   }

   public void setNull( int paramIndex, int sqlType, String typeName ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNull( paramIndex, sqlType, typeName );
   }

   /**
    * Returns the driver's update count unchanged.
    */
   public int executeUpdate() throws SQLException
   {
      checkOpen();
      return preparedStatement.executeUpdate();
   }

   /**
    * The ResultSet comes straight from the driver and is not wrapped.
    */
   public ResultSet executeQuery() throws SQLException
   {
      checkOpen();
      return preparedStatement.executeQuery();
   }

   public ResultSetMetaData getMetaData() throws SQLException
   {
      checkOpen();
      return preparedStatement.getMetaData();
   }

   public void setArray( int i, Array array ) throws SQLException
   {
      checkOpen();
      preparedStatement.setArray( i, array );
   }

   public void setClob( int i, Clob clob ) throws SQLException
   {
      checkOpen();
      preparedStatement.setClob( i, clob );
   }

   public void setBlob( int i, Blob blob ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBlob( i, blob );
   }

   public void setRef( int i, Ref ref ) throws SQLException
   {
      checkOpen();
      preparedStatement.setRef( i, ref );
   }

   public void setCharacterStream( int parameterIndex, Reader value, int length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setCharacterStream( parameterIndex, value, length );
   }

   /**
    * Runs checkOpen first, so every Statement method routed through here gets the open check; when
    * neither delegate is set it returns null.
    */
   private final Statement getDelegate() throws SQLException
   {
      checkOpen();
      if( preparedStatement != null )
        return preparedStatement;
      else
        return statement;
   }

   /**
    * Acts only while a delegate remains and the closed flag is false; otherwise it does nothing.
    * It neither closes the driver statement nor sets closed itself, but leaves both to the
    * connection's unregisterStatement.
    */
   public void close() throws SQLException
   {
      if( (preparedStatement != null || statement != null) && !closed )
      {
         // Closing a statement whose connection is already closed is reported through checkOpen
         // rather than ignored.
         checkOpen();
         connection.unregisterStatement( this );
      }
   }

   /**
    * Closes the prepared delegate first, then the plain one, and nulls each so that a second call
    * does nothing. If the first close throws, the plain statement stays open and both fields keep
    * their values.
    */
   final void closeDelegates() throws SQLException
   {
      if( preparedStatement != null )
      {
         preparedStatement.close();
         preparedStatement = null;
      }

      if( statement != null )
      {
         statement.close();
         statement = null;
      }
   }

   public int executeUpdate( String sql ) throws SQLException
   {
      checkOpen();
      // getDelegate repeats the open check done on the line above.
      return getDelegate().executeUpdate( sql );
   }

   public ResultSet executeQuery( String sql ) throws SQLException
   {
      // The open check for this method and the Statement methods after it comes from getDelegate.
      return getDelegate().executeQuery( sql );
   }

   public boolean execute( String sql ) throws SQLException
   {
      return getDelegate().execute( sql );
   }

   public void setCursorName( String name ) throws SQLException
   {
      getDelegate().setCursorName( name );
   }

   public int getMaxFieldSize() throws SQLException
   {
      return getDelegate().getMaxFieldSize();
   }

   public void setMaxFieldSize( int max ) throws SQLException
   {
      getDelegate().setMaxFieldSize( max );
   }

   public int getMaxRows() throws SQLException
   {
      return getDelegate().getMaxRows();
   }

   public void setMaxRows( int rows ) throws SQLException
   {
      getDelegate().setMaxRows( rows );
   }

   public void setEscapeProcessing( boolean opt ) throws SQLException
   {
      getDelegate().setEscapeProcessing( opt );
   }

   public void setQueryTimeout( int seconds ) throws SQLException
   {
      getDelegate().setQueryTimeout( seconds );
   }

   public int getQueryTimeout() throws SQLException
   {
      return getDelegate().getQueryTimeout();
   }

   public void cancel() throws SQLException
   {
      getDelegate().cancel();
   }

   public SQLWarning getWarnings() throws SQLException
   {
      return getDelegate().getWarnings();
   }

   public void clearWarnings() throws SQLException
   {
      getDelegate().clearWarnings();
   }

   public ResultSet getResultSet() throws SQLException
   {
      return getDelegate().getResultSet();
   }

   public int getUpdateCount() throws SQLException
   {
      return getDelegate().getUpdateCount();
   }

   public boolean getMoreResults() throws SQLException
   {
      return getDelegate().getMoreResults();
   }

   public void setFetchDirection( int direction ) throws SQLException
   {
      getDelegate().setFetchDirection( direction );
   }

   public int getFetchDirection() throws SQLException
   {
      return getDelegate().getFetchDirection();
   }

   public void setFetchSize( int rows ) throws SQLException
   {
      getDelegate().setFetchSize( rows );
   }

   public int getFetchSize() throws SQLException
   {
      return getDelegate().getFetchSize();
   }

   public int getResultSetConcurrency() throws SQLException
   {
      return getDelegate().getResultSetConcurrency();
   }

   public int getResultSetType() throws SQLException
   {
      return getDelegate().getResultSetType();
   }

   public void addBatch( String sql ) throws SQLException
   {
      getDelegate().addBatch( sql );
   }

   public void clearBatch() throws SQLException
   {
      getDelegate().clearBatch();
   }

   public int[] executeBatch() throws SQLException
   {
      return getDelegate().executeBatch();
   }

   /**
    * Returns the wrapping DelegateConnection, not the driver connection, so callers stay inside
    * the wrapper layer.
    */
   public Connection getConnection() throws SQLException
   {
      checkOpen();
      return connection;
   }

   public boolean getMoreResults( int current ) throws SQLException
   {
      return getDelegate().getMoreResults( current );
   }

   /**
    * The failure of a method called by reflection: the driver's own SQLException as is, any other
    * cause as an SQLException carrying its message and cause.
    */
   private static SQLException driverException( Exception e )
   {
      // An InvocationTargetException carries what the invoked method itself threw; any other
      // exception, such as NoSuchMethodException or IllegalAccessException, is treated as the
      // cause itself.
      Throwable cause = ( e instanceof InvocationTargetException ) ? e.getCause() : e;
      if( cause instanceof SQLException )
         return (SQLException) cause;
      return new SQLException( cause.getMessage(), cause );
   }

   /**
    * The method is looked up on the delegate's runtime class and cached after the first call. A
    * driver SQLException is rethrown as is; any other failure, including a missing method, surfaces
    * as an SQLException carrying its message and cause.
    */
   public ResultSet getGeneratedKeys() throws SQLException
   {
      try
      {
         // A null parameter-type array selects the no-argument method.
         if( getGeneratedKeysMethod == null )
            getGeneratedKeysMethod = getDelegate().getClass().getMethod( "getGeneratedKeys", null );
         // getDelegate is called again here, so the open check also runs on calls after the Method
         // object is cached.
         return (ResultSet) getGeneratedKeysMethod.invoke( getDelegate(), null );
      }
      catch( Exception ex )
      {
         throw driverException( ex );
      }
   }

   public int executeUpdate( String sql, int autoGeneratedKeys ) throws SQLException
   {
      return getDelegate().executeUpdate( sql, autoGeneratedKeys );
   }

   public int executeUpdate( String sql, int columnIndexes[] ) throws SQLException
   {
      return getDelegate().executeUpdate( sql, columnIndexes );
   }

   public int executeUpdate( String sql, String columnNames[] ) throws SQLException
   {
      return getDelegate().executeUpdate( sql, columnNames );
   }

   public boolean execute( String sql, int autoGeneratedKeys ) throws SQLException
   {
      return getDelegate().execute( sql, autoGeneratedKeys );
   }

   public boolean execute( String sql, int columnIndexes[] ) throws SQLException
   {
      return getDelegate().execute( sql, columnIndexes );
   }

   public boolean execute( String sql, String columnNames[] ) throws SQLException
   {
      return getDelegate().execute( sql, columnNames );
   }

   public int getResultSetHoldability() throws SQLException
   {
      return getDelegate().getResultSetHoldability();
   }

   public void setURL( int parameterIndex, URL x ) throws SQLException
   {
      try
      {
         // The lookup asks for setURL(int, java.net.URL) on the delegate's class, loading the URL
         // class on first use.
         if( setURLMethod == null )
            setURLMethod = getDelegate().getClass().getMethod( "setURL", new Class[]{ Integer.TYPE, (urlClass == null) ? urlClass = classForName( "java.net.URL" ) : urlClass } );
         // The int index is boxed to Integer because Method.invoke takes its arguments as an
         // Object array.
         setURLMethod.invoke( preparedStatement, new Object[]{ Integer.valueOf( parameterIndex ), x } );
      }
      catch( Exception e )
      {
         throw driverException( e );
      }
	}

   public ParameterMetaData getParameterMetaData() throws SQLException
   {
      try
      {
         // Cached on first use; the null parameter types select the no-argument form.
         if( getParameterMetaDataMethod == null )
            getParameterMetaDataMethod = getDelegate().getClass().getMethod( "getParameterMetaData", null );
         // The result is cast to ParameterMetaData; a reflection failure or a driver SQLException
         // goes through driverException.
         return (ParameterMetaData) getParameterMetaDataMethod.invoke( preparedStatement, null );
      }
      catch( Exception e )
      {
         throw driverException( e );
      }
   }

   /**
    * The JDBC 4 setters below go to preparedStatement like the others; the Statement methods go
    * through getDelegate.
    */
   public void setAsciiStream( int parameterIndex, InputStream x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setAsciiStream( parameterIndex, x );
   }

   public void setAsciiStream( int parameterIndex, InputStream x, long length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setAsciiStream( parameterIndex, x, length );
   }

   public void setBinaryStream( int parameterIndex, InputStream x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBinaryStream( parameterIndex, x );
   }

   public void setBinaryStream( int parameterIndex, InputStream x, long length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBinaryStream( parameterIndex, x, length );
   }

   public void setBlob( int parameterIndex, InputStream x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBlob( parameterIndex, x );
   }

   public void setBlob( int parameterIndex, InputStream x, long length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setBlob( parameterIndex, x, length );
   }

   public void setCharacterStream( int parameterIndex, Reader x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setCharacterStream( parameterIndex, x );
   }

   public void setCharacterStream( int parameterIndex, Reader x, long length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setCharacterStream( parameterIndex, x, length );
   }

   public void setClob( int parameterIndex, Reader x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setClob( parameterIndex, x );
   }

   public void setClob( int parameterIndex, Reader x, long length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setClob( parameterIndex, x, length );
   }

   public void setNCharacterStream( int parameterIndex, Reader x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNCharacterStream( parameterIndex, x );
   }

   public void setNCharacterStream( int parameterIndex, Reader x, long length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNCharacterStream( parameterIndex, x, length );
   }

   public void setNClob( int parameterIndex, NClob x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNClob( parameterIndex, x );
   }

   public void setNClob( int parameterIndex, Reader x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNClob( parameterIndex, x );
   }

   public void setNClob( int parameterIndex, Reader x, long length ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNClob( parameterIndex, x, length );
   }

   public void setNString( int parameterIndex, String x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setNString( parameterIndex, x );
   }

   public void setRowId( int parameterIndex, RowId x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setRowId( parameterIndex, x );
   }

   public void setSQLXML( int parameterIndex, SQLXML x ) throws SQLException
   {
      checkOpen();
      preparedStatement.setSQLXML( parameterIndex, x );
   }

   public void closeOnCompletion() throws SQLException
   {
      // closeOnCompletion and the other JDBC 4 Statement methods below go through getDelegate, so
      // they get the same open check.
      getDelegate().closeOnCompletion();
   }

   public boolean isCloseOnCompletion() throws SQLException
   {
      return getDelegate().isCloseOnCompletion();
   }

   public void setPoolable( boolean poolable ) throws SQLException
   {
      getDelegate().setPoolable( poolable );
   }

   public boolean isPoolable() throws SQLException
   {
      return getDelegate().isPoolable();
   }

   /**
    * A wrapper whose connection or itself is closed reports closed.
    */
   public boolean isClosed() throws SQLException
   {
      // Reads the two flags directly instead of calling checkOpen, so it answers true rather than
      // raising an error when closed.
      return closed || connection.delegate == null;
   }

   public <T> T unwrap( Class<T> iface ) throws SQLException
   {
      // Forwarded to the driver statement, so the answer concerns the driver's types rather than
      // DelegateStatement itself.
      return getDelegate().unwrap( iface );
   }

   public boolean isWrapperFor( Class<?> iface ) throws SQLException
   {
      return getDelegate().isWrapperFor( iface );
   }
}
