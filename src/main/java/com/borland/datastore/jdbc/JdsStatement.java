/*
 * Each default here either forwards to another method of the same interface or calls
 * SqlState.unsupported, so an implementing class gets these without code of its own and may still
 * override any of them. The forwarding defaults depend on the implementor's getConnection,
 * getObject, getString and int-length stream setters, so those methods decide what the defaults
 * return or throw. Defaults that return a value return null after calling SqlState.unsupported.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.SqlState;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * The statement type that both the local (LStatement) and the remote (RStatement) statements
 * present: a JDBC callable statement. The later JDBC methods are given here once for both: the
 * national character forms use the plain ones, a long length is passed on as the int length, and
 * row ids, XML and large objects are not supported.
 */
public interface JdsStatement extends CallableStatement {

  /** A closed statement has dropped its connection. */
  default boolean isClosed() throws SQLException {
    // The check goes through getConnection, so the result is only as accurate as the implementor's
    // handling of its connection on close.
    return getConnection() == null;
  }

  /** Pooling is only a hint, and statements are not pooled. */
  default void setPoolable(boolean poolable) throws SQLException {
  }

  /**
   * The answer is false whatever was passed to setPoolable.
   */
  default boolean isPoolable() throws SQLException {
    return false;
  }

  /**
   * Closing on completion is refused, and isCloseOnCompletion stays false to match.
   */
  default void closeOnCompletion() throws SQLException {
    SqlState.unsupported();
  }

  default boolean isCloseOnCompletion() throws SQLException {
    return false;
  }

  /**
   * Only the statement itself unwraps, and any other interface goes to SqlState.unsupported.
   */
  default <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this))
      return iface.cast(this);
    SqlState.unsupported();
    return null;
  }

  /**
   * This returns true for exactly the types that unwrap accepts.
   */
  default boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * No conversion is done: the getObject value is only cast, so a class the value is not an
   * instance of raises ClassCastException, and a null value casts to null.
   */
  default <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    return type.cast(getObject(parameterIndex));
  }

  /**
   * This is the same cast-only lookup, by parameter name.
   */
  default <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    return type.cast(getObject(parameterName));
  }

  /**
   * National strings are read through getString, so they get the same conversion as plain strings.
   */
  default String getNString(int parameterIndex) throws SQLException {
    return getString(parameterIndex);
  }

  default String getNString(String parameterName) throws SQLException {
    return getString(parameterName);
  }

  /**
   * National strings are stored through setString.
   */
  default void setNString(int parameterIndex, String value) throws SQLException {
    setString(parameterIndex, value);
  }

  default void setNString(String parameterName, String value) throws SQLException {
    setString(parameterName, value);
  }

  /**
   * The narrowing cast keeps only the low 32 bits. A length up to Integer.MAX_VALUE passes
   * unchanged, 3000000000 becomes -1294967296, and 4294967297 becomes 1.
   */
  default void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    setAsciiStream(parameterIndex, x, (int) length);
  }

  default void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    setAsciiStream(parameterName, x, (int) length);
  }

  /**
   * Binary lengths are narrowed the same way.
   */
  default void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    setBinaryStream(parameterIndex, x, (int) length);
  }

  default void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    setBinaryStream(parameterName, x, (int) length);
  }

  /**
   * Character stream lengths are narrowed the same way.
   */
  default void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterIndex, reader, (int) length);
  }

  default void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterName, reader, (int) length);
  }

  /**
   * The national stream goes to the plain setCharacterStream, so both kinds of stream are stored
   * alike.
   */
  default void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    setCharacterStream(parameterIndex, value, (int) length);
  }

  default void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
    setCharacterStream(parameterName, value, (int) length);
  }

  // Streams without a length are not supported: the remote statement needs the length.

  default void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    SqlState.unsupported();
  }

  default void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    SqlState.unsupported();
  }

  default void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    SqlState.unsupported();
  }

  default void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    SqlState.unsupported();
  }

  default void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    SqlState.unsupported();
  }

  default void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * The national forms without a length are refused like the plain ones.
   */
  default void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    SqlState.unsupported();
  }

  default void setNCharacterStream(String parameterName, Reader value) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Reading a parameter back as a character stream is refused in both the plain and the national
   * form.
   */
  default Reader getCharacterStream(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default Reader getCharacterStream(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default Reader getNCharacterStream(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default Reader getNCharacterStream(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  /**
   * Row ids are refused both by index and by name.
   */
  default RowId getRowId(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default RowId getRowId(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default void setRowId(int parameterIndex, RowId x) throws SQLException {
    SqlState.unsupported();
  }

  default void setRowId(String parameterName, RowId x) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Reading a national large object is refused.
   */
  default NClob getNClob(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default NClob getNClob(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default void setNClob(int parameterIndex, NClob value) throws SQLException {
    SqlState.unsupported();
  }

  default void setNClob(String parameterName, NClob value) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Unlike setNCharacterStream, a national large object is not forwarded to a plain setter. Every
   * setNClob form is refused, with or without a length.
   */
  default void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    SqlState.unsupported();
  }

  default void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    SqlState.unsupported();
  }

  default void setNClob(int parameterIndex, Reader reader) throws SQLException {
    SqlState.unsupported();
  }

  default void setNClob(String parameterName, Reader reader) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * XML values are refused for both reading and writing.
   */
  default SQLXML getSQLXML(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default SQLXML getSQLXML(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  default void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    SqlState.unsupported();
  }

  default void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Only the by-name Blob and Clob setters are given here. The by-index forms that take a Blob or
   * Clob object are left to the implementing class.
   */
  default void setBlob(String parameterName, Blob x) throws SQLException {
    SqlState.unsupported();
  }

  default void setClob(String parameterName, Clob x) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Large objects from a stream are refused whether or not a length is given.
   */
  default void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    SqlState.unsupported();
  }

  default void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
    SqlState.unsupported();
  }

  default void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    SqlState.unsupported();
  }

  default void setBlob(String parameterName, InputStream inputStream) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Clob values from a Reader are refused in every form.
   */
  default void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    SqlState.unsupported();
  }

  default void setClob(String parameterName, Reader reader, long length) throws SQLException {
    SqlState.unsupported();
  }

  default void setClob(int parameterIndex, Reader reader) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * The by-name Reader form without a length is refused as well.
   */
  default void setClob(String parameterName, Reader reader) throws SQLException {
    SqlState.unsupported();
  }
}
