/*
 * Implements the JDBC statement and callable-statement calls on top of the driver statement it
 * extends, turning each call into work on the inherited variant, connection and result machinery.
 * Every parameter setter follows one fixed sequence: initSetParameter selects the parameter by
 * index or name, a variant setter loads the value into the shared variant, and setParameter stores
 * it, so the three calls must stay in that order. Getters run the reverse path: getVariantAs loads
 * a parameter into that same variant, converted to a type code, and a typed accessor reads it
 * back. Calendar and type-name arguments are accepted but never used.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.driver.JdbcTypeMap;
import com.borland.datastore.driver.LDriverStatement;
import com.borland.datastore.driver.SqlState;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * One class answers both the by-index and the by-name parameter calls. The by-name forms pass -1
 * as the index and the by-index forms pass null as the name to the same inherited helpers.
 * Features the driver lacks are reported through SqlState.unsupported or an
 * UnsupportedOperationException.
 */
public class LStatement extends LDriverStatement implements JdsStatement, CallableStatement {

  /**
   * The inherited connection field is cast to java.sql.Connection. When the field is null, which
   * getResultSet treats as a closed statement, null is returned.
   */
  public java.sql.Connection getConnection() {
    return (Connection) connection;
  }

  /**
   * True only when the driver advances to another result and that result has a cursor. The &&
   * skips the cursor check when there is no further result, and a result without a cursor yields
   * false.
   */
  public boolean getMoreResults() throws java.sql.SQLException {
    return getNextResult() && getResultCursor() != null;
  }

  public ResultSet getResultSet() throws SQLException {
    // A null connection marks a closed statement here, so the closed state is reported through
    // SqlState before getResult is reached.
    if (connection == null)
      SqlState.statementHasBeenClosed();
    // The cast assumes the current result is a ResultSet; newResult at the end of the class
    // creates JdbcResultSet objects.
    return (ResultSet) getResult();
  }

  public URL getURL(String parameterName) throws SQLException {
    // Reported as unsupported through SqlState; the null return is reached only if that call
    // returns normally.
    SqlState.unsupported();
    return null;
  }

  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    // The Calendar is not consulted; the value comes back exactly as the by-name getTimestamp
    // without a Calendar returns it.
    return getTimestamp(parameterName);
  }

  public Time getTime(String parameterName, Calendar cal) throws SQLException {
    // Calendar ignored, as with getTimestamp above.
    return getTime(parameterName);
  }

  public Date getDate(String parameterName, Calendar cal) throws SQLException {
    // Calendar ignored, as with getTimestamp above.
    return getDate(parameterName);
  }

  public Array getArray(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Clob getClob(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Blob getBlob(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }
  
  public Ref getRef(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Object getObject(String parameterName, Map map) throws SQLException {
    // The type map is ignored and the plain by-name getObject handles the call.
    return getObject(parameterName);
  }

  /**
   * Passes -1 as the index so the parameter is found by name. The trailing -1 leaves the scale
   * unset, which is the value the scale-checking registerOutParameter overloads never let a caller
   * pass.
   */
  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    // loads the parameter into variant, converted to the given variant type code
    getVariantAs(-1, parameterName, 10, -1);
    // Like the by-index form, a SQL NULL gives null.
    return (variant.isNull() ? null : variant.getBigDecimal());
  }

  public Timestamp getTimestamp(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 15, -1);
    if (variant.isNull())
      return null;

    // The Timestamp is built from the variant's millisecond value, then setNanos replaces the
    // fraction of a second with the variant's own nanoseconds, so digits below a millisecond
    // survive. For example, 1,000,250 ms with 250,000,789 nanos yields seconds 1000 and nanos
    // 250,000,789, rather than the 250,000,000 the constructor alone would give.
    Timestamp tst = new Timestamp(variant.getAsLong());
    tst.setNanos(variant.getTimestamp().getNanos()); // no casting!
    return tst;
  }

  public Time getTime(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 14, -1);
    if (variant.isNull())
      return null;

    // The java.util.Date from the variant is rewrapped as a java.sql.Time with the same
    // millisecond value.
    java.util.Date udate = variant.getTime();
    return new Time(udate.getTime());
  }

  public Date getDate(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 13, -1);
    if (variant.isNull())
      return null;

    // Same rewrapping as getTime, yielding a java.sql.Date with the variant's milliseconds.
    java.util.Date udate = variant.getDate();
    return new Date(udate.getTime());
  }

  public byte[] getBytes(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 18, -1);
    // As with the other reference-type getters, a SQL NULL becomes null before the byte array is
    // read.
    return (variant.isNull() ? null : variant.getByteArray());
  }

  public double getDouble(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 7, -1);
    // Primitive getters read the variant without an isNull check, so the returned number alone
    // does not reveal a SQL NULL; callers check wasNull afterwards.
    return variant.getDouble();
  }

  public float getFloat(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 6, -1);
    return variant.getFloat();
  }

  public long getLong(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 5, -1);
    return variant.getLong();
  }

  public int getInt(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 4, -1);
    return variant.getInt();
  }

  public short getShort(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 3, -1);
    return variant.getShort();
  }

  public byte getByte(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 2, -1);
    return variant.getByte();
  }

  public boolean getBoolean(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 11, -1);
    return variant.getBoolean();
  }

  public String getString(String parameterName) throws SQLException {
    getVariantAs(-1, parameterName, 16, -1);
    return (variant.isNull() ? null : variant.getString());
  }

  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    // typeName is dropped; the two-argument form stores a plain assigned null.
    setNull(parameterName, sqlType);
  }
    
  public void setTimestamp(String parameterName, Timestamp tst, Calendar cal) throws SQLException {
    initSetParameter(parameterName);
    // Only the milliseconds and nanoseconds are stored and cal plays no part. tst is dereferenced
    // directly, so it must not be null.
    long ms = tst.getTime();
    variant.setTimestamp(ms, tst.getNanos());
    setParameter();
  }

  public void setTime(String parameterName, Time time, Calendar cal) throws SQLException {
    initSetParameter(parameterName);
    // cal is not used; only the millisecond value reaches the variant.
    long ms = time.getTime();
    variant.setTime(ms);
    setParameter();
  }

  public void setDate(String parameterName, Date date, Calendar cal) throws SQLException {
    initSetParameter(parameterName);
    // cal is not used; only the millisecond value reaches the variant.
    long ms = date.getTime();
    variant.setDate(ms);
    setParameter();
  }

  public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException {
    SqlState.unsupported();
  }

  public void setObject(String parameterName, Object obj) throws SQLException {
    // Passes -1 for both the variant type and the scale, the same marker the other overloads use
    // when a value is not given.
    setObjectByType(parameterName, obj, -1, -1);
  }

  public void setObject(String parameterName, Object obj, int targetSqlType) throws SQLException {
    // convert targetSqlType to variant type
    setObjectByType(parameterName, obj, JdbcTypeMap.mapTypeToVariant(targetSqlType), -1);
  }

  public void setObject(String parameterName, Object obj, int targetSqlType, int scale) throws SQLException {
    // The scale passes through unchecked, unlike registerOutParameter, which rejects a negative
    // one before mapping.
    setObjectByType(parameterName, obj, JdbcTypeMap.mapTypeToVariant(targetSqlType), scale);
  }

  public void setBinaryStream(String parameterName, java.io.InputStream stream, int length) throws SQLException {
    // The stream is handed to the variant as is; length is not used.
    initSetParameter(parameterName);
    variant.setInputStream(stream);
    setParameter();
  }

  /**
   * The stream's ASCII text, as a string (a text column takes no stream).
   */
  private void setAsciiText(java.io.InputStream stream) throws SQLException {
    try {
      // readAllBytes pulls the whole stream into memory, and ISO-8859-1 maps each byte to the
      // character with the same code. So bytes 0x41 0x42 become "AB" and 0xE9 becomes é, while a
      // null stream stores a null string.
      variant.setString(stream == null ? null : new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
    } catch (java.io.IOException ex) {
      // An IOException during reading becomes a driver error tagged with the statement's log
      // context; setString is never reached in that case.
      SqlState.runtimeError(logContext, ex);
    }
  }

  public void setAsciiStream(String parameterName, java.io.InputStream stream, int length) throws SQLException {
    // length is ignored; setAsciiText reads the stream to its end between the usual select and
    // store steps.
    initSetParameter(parameterName);
    setAsciiText(stream);
    setParameter();
  }

  public void setTimestamp(String parameterName, Timestamp tst) throws SQLException {
    initSetParameter(parameterName);
    variant.setTimestamp(tst);
    setParameter();
  }

  public void setTime(String parameterName, Time time) throws SQLException {
    initSetParameter(parameterName);
    variant.setTime(time);
    setParameter();
  }

  public void setDate(String parameterName, Date date) throws SQLException {
    initSetParameter(parameterName);
    variant.setDate(date);
    setParameter();
  }

  public void setBytes(String parameterName, byte[] src) throws SQLException {
    initSetParameter(parameterName);
    // src.length is read directly, so src must not be null.
    variant.setByteArray(src, src.length);
    setParameter();
  }

  public void setString(String parameterName, String str) throws SQLException {
    initSetParameter(parameterName);
    variant.setString(str);
    setParameter();
  }

  public void setBigDecimal(String parameterName, BigDecimal bd) throws SQLException {
    initSetParameter(parameterName);
    variant.setBigDecimal(bd);
    setParameter();
  }

  public void setDouble(String parameterName, double d) throws SQLException {
    initSetParameter(parameterName);
    variant.setDouble(d);
    setParameter();
  }

  public void setFloat(String parameterName, float f) throws SQLException {
    initSetParameter(parameterName);
    variant.setFloat(f);
    setParameter();
  }

  public void setLong(String parameterName, long l) throws SQLException {
    initSetParameter(parameterName);
    variant.setLong(l);
    setParameter();
  }

  public void setInt(String parameterName, int i) throws SQLException {
    initSetParameter(parameterName);
    variant.setInt(i);
    setParameter();
  }

  public void setShort(String parameterName, short s) throws SQLException {
    initSetParameter(parameterName);
    variant.setShort(s);
    setParameter();
  }

  public void setByte(String parameterName, byte b) throws SQLException {
    initSetParameter(parameterName);
    variant.setByte(b);
    setParameter();
  }

  public void setBoolean(String parameterName, boolean b) throws SQLException {
    initSetParameter(parameterName);
    variant.setBoolean(b);
    setParameter();
  }

  public void setNull(String parameterName, int sqlType) throws SQLException {
    // The SQL type is not used; every null is stored the same way, through setAssignedNull.
    initSetParameter(parameterName);
    variant.setAssignedNull();
    setParameter();
  }

  public void setURL(String parameterName, URL url) throws SQLException {
    SqlState.unsupported();
  }

  public URL getURL(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Object getObject(int parameterIndex, Map map) throws SQLException {
    return getObject(parameterIndex);
  }

  public Array getArray(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }
  
  public Clob getClob(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Blob getBlob(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Ref getRef(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
    // typeName is ignored; only the mapped SQL type is registered.
    registerOutParameter(parameterName, sqlType);
  }

  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
    // A negative scale is rejected with the message from Res before any mapping. A scale of 2
    // passes straight to registerOutParam along with sqlType translated to a variant type code.
    if (scale < 0)
      throw new IllegalArgumentException(Res.getString(0));
    registerOutParam(parameterName, JdbcTypeMap.mapTypeToVariant(sqlType), scale);
  }

  public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
    // Uses -1 as the scale, the no-scale value the checked overloads never accept from a caller.
    registerOutParam(parameterName, JdbcTypeMap.mapTypeToVariant(sqlType), -1);
  }

  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    if (scale < 0)
      throw new IllegalArgumentException(Res.getString(0));
    registerOutParam(parameterIndex, JdbcTypeMap.mapTypeToVariant(sqlType), scale);
  }

  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    registerOutParam(parameterIndex, JdbcTypeMap.mapTypeToVariant(sqlType), -1);
  }

  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
    registerOutParameter(parameterIndex, sqlType);
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    // The driver statement's parameter descriptions are wrapped by BParameterMetaData.create.
    return BParameterMetaData.create(getParameterInfo());
  }

  public void setURL(int parameterIndex, URL url) throws SQLException {
    // By index, a URL is stored as its string form through setString, while the by-name form
    // reports unsupported. url must not be null, since toString is called on it.
    setString(parameterIndex, url.toString());
  }

  public int getResultSetHoldability() throws SQLException {
    // The same holdability is reported whatever options the statement was created with.
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    // Throws the unchecked UnsupportedOperationException rather than reporting through SqlState,
    // so a caller catching only SQLException will not catch it.
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    return execute(sql);
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    return executeUpdate(sql);
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    // Asks the driver for a generated-keys cursor on the underlying connection. It wraps that
    // cursor in a forward-only, read-only result set that shares this statement's log context and
    // fetch size.
    Cursor cursor = getGeneratedKeysCursor(connection.getCon());
    return new JdbcResultSet(logContext, this, cursor, ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY, ResultSet.FETCH_FORWARD, fetchSize);
  }

  public boolean getMoreResults(int current) throws SQLException {
    // Unchecked exception, as with the column-list execute forms.
    throw new UnsupportedOperationException();
  }

  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    setNull(parameterIndex, sqlType);
  }
    
  public void setTimestamp(int parameterIndex, Timestamp tst, Calendar cal) throws SQLException {
    // Same storage as the by-name form: milliseconds plus nanoseconds, with cal unused.
    initSetParameter(parameterIndex);
    long ms = tst.getTime();
    variant.setTimestamp(ms, tst.getNanos());
    setParameter();
  }
    
  public void setTime(int parameterIndex, Time time, Calendar cal) throws SQLException {
    initSetParameter(parameterIndex);
    long ms = time.getTime();
    variant.setTime(ms);
    setParameter();
  }
    
  public void setDate(int parameterIndex, Date date, Calendar cal) throws SQLException {
    initSetParameter(parameterIndex);
    long ms = date.getTime();
    variant.setDate(ms);
    setParameter();
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    // Result metadata before execution is reported as unsupported.
    SqlState.unsupported();
    return null;
  }

  public void setArray(int i, Array x) throws SQLException {
    SqlState.unsupported();
  }

  public void setClob(int i, Clob x) throws SQLException {
    SqlState.unsupported();
  }

  public void setBlob(int i, Blob x) throws SQLException {
    SqlState.unsupported();
  }

  public void setRef(int i, Ref ref) throws SQLException {
    SqlState.unsupported();
  }

  public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
    SqlState.unsupported();
  }
  
  public ResultSet executeQuery() throws SQLException {
    // Runs the prepared query through the driver, then returns the result that execution left
    // current, cast to ResultSet.
    executeDriverQuery();
    return (ResultSet) getResult();
  }

  public void clearWarnings() throws SQLException {
    // SUPPORTED: because there are no warnings to clear
  }

  public SQLWarning getWarnings() throws SQLException {
    // Always null, consistent with clearWarnings having nothing to clear.
    return null;
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    // Same path as executeQuery(), with the SQL text given here.
    executeDriverQuery(sql);
    return (ResultSet) getResult();
  }

  public void setObject(int parameterIndex, Object obj, int targetSqlType, int scale) throws SQLException {
    // convert targetSqlType to variant type
    setObjectByType(parameterIndex, obj, JdbcTypeMap.mapTypeToVariant(targetSqlType), scale);
  }
    
  public void setObject(int parameterIndex, Object obj) throws SQLException {
    // -1 for type and scale, as in the by-name form.
    setObjectByType(parameterIndex, obj, -1, -1);
  }

  public void setObject(int parameterIndex, Object obj, int targetSqlType) throws SQLException {
    setObjectByType(parameterIndex, obj, JdbcTypeMap.mapTypeToVariant(targetSqlType), -1);
  }

  public void setBinaryStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setInputStream(stream);
    setParameter();
  }

  public void setUnicodeStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException {
    // The stream goes to the variant unchanged, as in setBinaryStream, with no decoding of its
    // characters.
    initSetParameter(parameterIndex);
    variant.setInputStream(stream);
    setParameter();
  }

  public void setAsciiStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException {
    // length is ignored; the whole stream is read as ISO-8859-1 text by setAsciiText.
    initSetParameter(parameterIndex);
    setAsciiText(stream);
    setParameter();
  }


  public void setTimestamp(int parameterIndex, Timestamp tst) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setTimestamp(tst);
    setParameter();
  }

  public void setTime(int parameterIndex, Time time) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setTime(time);
    setParameter();
  }

  public void setDate(int parameterIndex, Date date) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setDate(date);
    setParameter();
  }

  public void setBytes(int parameterIndex, byte[] src) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setByteArray(src, src.length);
    setParameter();
  }

  public void setString(int parameterIndex, String str) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setString(str);
    setParameter();
  }

  public void setBigDecimal(int parameterIndex, BigDecimal bd) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setBigDecimal(bd);
    setParameter();
  }

  public void setDouble(int parameterIndex, double d) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setDouble(d);
    setParameter();
  }

  public void setFloat(int parameterIndex, float f) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setFloat(f);
    setParameter();
  }

  public void setLong(int parameterIndex, long l) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setLong(l);
    setParameter();
  }

  public void setInt(int parameterIndex, int i) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setInt(i);
    setParameter();
  }

  public void setShort(int parameterIndex, short s) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setShort(s);
    setParameter();
  }

  public void setByte(int parameterIndex, byte b) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setByte(b);
    setParameter();
  }

  public void setBoolean(int parameterIndex, boolean b) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setBoolean(b);
    setParameter();
  }
    
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    initSetParameter(parameterIndex);
    variant.setAssignedNull();
    setParameter();
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    // Calendar ignored; the plain by-index getter supplies the value.
    return getTimestamp(columnIndex);
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    return getTime(columnIndex);
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    return getDate(columnIndex);
  }
  
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    // A null name makes getVariantAs find the parameter by index; the scale stays at -1.
    getVariantAs(columnIndex, null, 10, -1);
    return (variant.isNull() ? null : variant.getBigDecimal());
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 15, -1);
    if (variant.isNull())
      return null;

    // Same construction as the by-name getTimestamp: milliseconds first, then the full nanoseconds
    // replace the fraction.
    Timestamp tst = new Timestamp(variant.getAsLong());
    tst.setNanos(variant.getTimestamp().getNanos()); // no casting!
    return tst;
  }

  public Time getTime(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 14, -1);
    if (variant.isNull())
      return null;

    java.util.Date udate = variant.getTime();
    return new Time(udate.getTime());
  }

  public Date getDate(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 13, -1);
    if (variant.isNull())
      return null;

    java.util.Date udate = variant.getDate();
    return new Date(udate.getTime());
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 18, -1);
    return (variant.isNull() ? null : variant.getByteArray());
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    // Unlike the other getters, this one passes the caller's scale to getVariantAs. A scale of -1
    // makes the call identical to the one-argument getBigDecimal.
    getVariantAs(columnIndex, null, 10, scale);
    return (variant.isNull() ? null : variant.getBigDecimal());
  }

  public double getDouble(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 7, -1);
    // No isNull check for primitives; wasNull distinguishes a SQL NULL.
    return variant.getDouble();
  }

  public float getFloat(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 6, -1);
    return variant.getFloat();
  }

  public long getLong(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 5, -1);
    return variant.getLong();
  }

  public int getInt(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 4, -1);
    return variant.getInt();
  }

  public short getShort(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 3, -1);
    return variant.getShort();
  }

  public byte getByte(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 2, -1);
    return variant.getByte();
  }
  
  public boolean getBoolean(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 11, -1);
    return variant.getBoolean();
  }
  
  public String getString(int columnIndex) throws SQLException {
    getVariantAs(columnIndex, null, 16, -1);
    return (variant.isNull() ? null : variant.getString());
  }

  public boolean wasNull() throws SQLException {
    // Reports on whatever the shared variant holds now, which after a getter is the value just
    // read; with no variant yet it returns false. Any setter call in between reloads the variant,
    // so wasNull must directly follow the getter it refers to.
    return (variant != null ? variant.isNull() : false);
  }

  protected com.borland.datastore.driver.LDriverResult newResult() {
    // Supplies JdbcResultSet objects, a ResultSet implementation, which the casts in getResultSet
    // and executeQuery rely on.
    return new JdbcResultSet();
  }
}
