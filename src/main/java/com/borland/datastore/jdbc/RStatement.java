/*
 * Backs plain, prepared and callable statements with one class over the driver's request stream.
 * Each named setter writes by the same steps: failIfClosed, a lock on streamWriter,
 * initSetParameter with the parameter and a type code, then the value write. Named getters fetch a
 * Variant through getVariantAs with a type code, and the reference-typed ones map SQL NULL to
 * null. Execution methods run the inherited driver call and return getResult cast to ResultSet.
 * newResult makes the results the base creates into RResult objects. Arrays, large objects, refs,
 * named URLs, and character and ASCII streams are unsupported.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.JdbcTypeMap;
import com.borland.datastore.driver.RDriverResult;
import com.borland.datastore.driver.RDriverStatement;
import com.borland.datastore.driver.SqlState;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Map;

public final class RStatement extends RDriverStatement implements JdsStatement, CallableStatement {
	/**
	 * Always throws: it builds a BatchUpdateException from the message, SQL state, vendor code and
	 * per-command update counts, so it never returns normally.
	 */
	public void throwBatchUpdateException(String message, String sqlState,int vendorCode,int[] updateCounts) throws SQLException{

		throw new BatchUpdateException(message, sqlState, vendorCode,updateCounts);

	}

	

	/**
	 * Returns the inherited connection field cast to the JDBC Connection type.
	 */
	public Connection getConnection() {
		return (Connection) connection;
	}

	/**
	 * Under the streamWriter lock it writes request 45 and the statement handle, then calls send()
	 * and request(). The reply is read from streamReader after the lock is released and turned
	 * into a BParameterMetaData.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {

		
		synchronized (streamWriter) {
			streamWriter.writeReq((byte) 45);
			streamWriter.writeInt(handle);

			send();
			request();
		}
		return BParameterMetaData.create(streamReader.readParameterMetaData());
	}

	

	/**
	 * Array, Clob, Blob, Ref and named URL reads go through SqlState.unsupported.
	 */
	public java.sql.Array getArray(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;

	}

	public java.sql.Clob getClob(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.Blob getBlob(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.Ref getRef(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.net.URL getURL(java.lang.String paramName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	

	/**
	 * The Calendar is ignored; the value is read exactly as the calendar-free getter reads it.
	 */
	public java.sql.Timestamp getTimestamp(java.lang.String paramName, java.util.Calendar cal)
			throws SQLException {
		return getTimestamp(paramName);
	}

	public java.sql.Time getTime(java.lang.String paramName, java.util.Calendar cal) throws SQLException {
		return getTime(paramName);
	}

	public java.sql.Date getDate(java.lang.String paramName, java.util.Calendar cal) throws SQLException {
		return getDate(paramName);
	}

	



	public java.sql.Array getArray(String parameterName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.Clob getClob(String parameterName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.Blob getBlob(String parameterName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.Ref getRef(String parameterName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	/**
	 * The type map is ignored.
	 */
	public Object getObject(String parameterName, java.util.Map map) throws SQLException {
		return getObject(parameterName);
	}

	/**
	 * Asks for the value with the same type code setBigDecimal uses and maps SQL NULL to null.
	 */
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		Variant v = getVariantAs(parameterName, 10, -1);
		return v.isNull() ? null: v.getBigDecimal();
	}

	/**
	 * A Timestamp built from milliseconds keeps only millisecond precision, so the nanos are
	 * copied from the Variant's own timestamp. If the value is 12:00:00.123456789, the millis give
	 * .123000000 and setNanos restores 123456789.
	 */
	public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException {

		Variant v = getVariantAs(parameterName, 15, -1);
		if (v.isNull())
			return null;
		java.sql.Timestamp t = new java.sql.Timestamp(v.getAsLong());
		t.setNanos(
				v.getTimestamp().getNanos());
		return t;
	}

	/**
	 * Converts the Variant's java.util.Date to java.sql.Time through its millisecond value, and
	 * maps SQL NULL to null.
	 */
	public java.sql.Time getTime(String parameterName) throws SQLException {
		Variant v = getVariantAs(parameterName, 14, -1);
		if (v.isNull())
			return null;
		java.util.Date d = v.getTime();
		return new java.sql.Time( d.getTime());

	}

	public java.sql.Date getDate(String parameterName) throws SQLException {
		Variant v = getVariantAs(parameterName, 13, -1);

		if (v.isNull())
			return null;
		java.util.Date d = v.getDate();
		return new java.sql.Date(d.getTime());

	}

	/**
	 * The Variant's byte array may be longer than its valid length from getArrayLength. With a
	 * 16-byte array and length 10, the first 10 bytes are copied into a new array. When the array
	 * is not longer, it is returned as getByteArray gave it.
	 */
	public byte[] getBytes(String parameterName) throws SQLException {
		Variant v = getVariantAs(parameterName, 18, -1);
		if (v.isNull())
			return null;
		byte[] temp = v.getByteArray();
		if (temp.length > v.getArrayLength()) {
			byte[] ret = new byte[v.getArrayLength()];
			System.arraycopy(temp, 0, ret, 0, ret.length);
			return ret;
		} else
			return temp;

	}

	/**
	 * The primitive getters have no isNull check, so for SQL NULL they return whatever the Variant
	 * accessor yields.
	 */
	public double getDouble(String parameterName) throws SQLException {
		Variant v = getVariantAs(parameterName, 7, -1);
		return v.getDouble();

	}

	public float getFloat(String parameterName) throws SQLException {
		Variant v = getVariantAs(parameterName, 6, -1);
		return v.getFloat();
	}

	public long getLong(String parameterName) throws SQLException {
		Variant v = getVariantAs(parameterName, 5, -1);
		return v.getLong();
	}

	public int getInt(String parameterName) throws SQLException {
		return getVariantAs(parameterName, 4, -1).getInt();
	}

	public short getShort(String parameterName) throws SQLException {
		return getVariantAs(parameterName, 3, -1).getShort();
	}

	public byte getByte(String parameterName) throws SQLException {
		return getVariantAs(parameterName, 2, -1).getByte();
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return getVariantAs(parameterName, 11, -1).getBoolean();
	}

	public String getString(String parameterName) throws SQLException {

		Variant v = getVariantAs(parameterName, 16, -1);
		return v.isNull() ? null: v.getString();

	}



	/**
	 * typeName is dropped, and the two-argument setNull does the work.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		setNull(parameterName, sqlType);

	}


	/**
	 * initSetParameter and the value write stay inside one streamWriter lock, so no other thread's
	 * parameter can land between a parameter's header and its value in the stream.
	 */
	public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal)
			throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,15);


			streamWriter.writeTimestamp( x, cal);
		}
	}

	public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws SQLException {
		failIfClosed();


		synchronized (streamWriter) {
			initSetParameter(parameterName,14);


			streamWriter.writeTime( x, cal);
		}

	}

	public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws SQLException {

		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,13);
			streamWriter.writeDate( x, cal);
		}

	}

	public void setCharacterStream(String parameterName, java.io.Reader reader, int length)
			throws SQLException {
		SqlState.unsupported();

	}

	/**
	 * Without a target type, -1 goes to setObjectByType. Otherwise JdbcTypeMap translates the JDBC
	 * type to the driver's type code, and the scale goes along when given.
	 */
	public void setObject(String parameterName, Object x) throws SQLException {
		setObjectByType(parameterName, x, -1, -1);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		setObjectByType(parameterName, x, JdbcTypeMap.mapTypeToVariant(targetSqlType), -1);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale)
			throws SQLException {
		setObjectByType(parameterName, x, JdbcTypeMap.mapTypeToVariant(targetSqlType), scale);
	}

	/**
	 * Only lengths below 32768 are sent inline. For example, length 32767 goes through
	 * initSetParameter with type code 12, and that path does not pass the length. Length 32768
	 * resolves the name to an index and passes index, stream and length to writeInputStream.
	 */
	public void setBinaryStream(String parameterName, java.io.InputStream x, int length)
			throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			// short streams are sent inline, longer ones are written separately
			if(length < 32768){
				initSetParameter(parameterName, 12);
				streamWriter.writeInputStream( streamReader, x);

			}else{
				writeInputStream(this.getIndexFromName(parameterName), x, length);
			}
			
		}

	}

	public void setAsciiStream(String parameterName, java.io.InputStream x, int length)
			throws SQLException {
		SqlState.unsupported();

	}

	public void setTimestamp(String parameterName, java.sql.Timestamp v) throws SQLException {
		failIfClosed();


		synchronized (streamWriter) {

			initSetParameter(parameterName,15);


			streamWriter.writeTimestamp(v,
					null);
		}
	}

	public void setTime(String parameterName, java.sql.Time v) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,14);
			streamWriter.writeTime( v,
					null);
		}
	}

	public void setDate(String parameterName, java.sql.Date v) throws SQLException {
		failIfClosed();
		synchronized (streamWriter) {
			initSetParameter(parameterName,13);
			streamWriter.writeDate(  v,
					null);
		}
	}

	/**
	 * Wraps the array as a stream and uses its length, so arrays of 32768 bytes or more take the
	 * separate stream path. A null array throws NullPointerException here and does not set SQL
	 * NULL.
	 */
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBinaryStream(parameterName,new ByteArrayInputStream(x),x.length);
		

	}

	/**
	 * Writes the string with streamReader and the true flag; the three-argument writeString is
	 * used only here.
	 */
	public void setString(String parameterName, String x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,16);
			streamWriter.writeString(streamReader,x,true);

		}

	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,10);
			streamWriter.writeBigDecimal( x);
		}

	}

	public void setDouble(String parameterName, double x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,7);
			streamWriter.writeDouble( x);
		}
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,6);
			streamWriter.writeFloat( x);
		}
	}

	public void setLong(String parameterName, long x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,5);
			streamWriter.writeLong( x);
		}
	}

	public void setInt(String parameterName, int x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,4);
			streamWriter.writeInt( x);
		}
	}

	public void setShort(String parameterName, short x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,3);
			streamWriter.writeShort( x);
		}
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,2);
			streamWriter.writeByte( x);
		}
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		failIfClosed();
		synchronized (streamWriter) {
			initSetParameter(parameterName,11);
			streamWriter.writeBoolean( x);
		}
	}


	/**
	 * sqlType is not sent: the parameter is marked with type code 1 and a null string is written
	 * as its value.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		failIfClosed();

		synchronized (streamWriter) {
			initSetParameter(parameterName,1);
			streamWriter.writeString(this.streamReader, null);
		}
	}

	public void setURL(String parameterName, java.net.URL u) throws SQLException {
		SqlState.unsupported();

	}

	public java.net.URL getURL(int parameterIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	// ----RegisterParameters-----

	public void registerOutParameter(String parameterName, int type, String typeName) throws SQLException {
		registerOutParam(parameterName, JdbcTypeMap.mapTypeToVariant(type), -1);
	}

	/**
	 * A negative scale is rejected with the localized message at Res index 0 before anything is
	 * registered; scale 0 is accepted.
	 */
	public void registerOutParameter(String parameterName, int type, int scale) throws SQLException {
		if (scale < 0)
			throw new IllegalArgumentException(Res.getString(0));
		registerOutParam(parameterName, JdbcTypeMap.mapTypeToVariant(type), scale);
	}

	public void registerOutParameter(String parameterName, int type) throws SQLException {
		registerOutParam(parameterName, JdbcTypeMap.mapTypeToVariant(type), -1);
	}

	/**
	 * Throws the unchecked UnsupportedOperationException, not an SQLException.
	 */
	public boolean getMoreResults(int current) throws SQLException {
		throw new UnsupportedOperationException();
	}


	/**
	 * Sends the URL's text as a string parameter; a null URL throws NullPointerException from
	 * toString().
	 */
	public void setURL(int parameterIndex, java.net.URL u) throws SQLException {

		this.setString(parameterIndex, u.toString());

	}


	/**
	 * typeName is dropped, and the two-argument form does the registration.
	 */
	public void registerOutParameter(int index, int type, String typeName) throws SQLException {
		this.registerOutParameter(index, type);

	}

	public void registerOutParameter(int index, int type) throws SQLException {
		registerOutParam(index, JdbcTypeMap.mapTypeToVariant(type), -1);


	}

	public void setObject(int index, Object v) throws SQLException {
		setObjectByType(index, v, -1, -1);

	}

	public void setObject(int index, Object v, int type) throws SQLException {
		setObjectByType(index, v, JdbcTypeMap.mapTypeToVariant(type), -1);

	}

	public void setObject(int index, Object v, int type, int scale) throws SQLException {
		setObjectByType(index, v, JdbcTypeMap.mapTypeToVariant(type), scale);

	}

	public Object getObject(int i, Map map) throws SQLException {
		return getObject(i);
	}
	
	
	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		setNull(paramIndex, sqlType);

	}
	
	/**
	 * The index-based calendar setters lock streamWriter and write the header and value as the
	 * named ones do, but address the parameter by index.
	 */
	public void setTimestamp(int paramIndex, java.sql.Timestamp x, java.util.Calendar cal)
			throws SQLException {
		synchronized (streamWriter) {
			initSetParameter(paramIndex,15);
			streamWriter.writeTimestamp( x, cal);
		}
	}

	public void setTime(int paramIndex, java.sql.Time x, java.util.Calendar cal) throws SQLException {


		synchronized (streamWriter) {
			initSetParameter(paramIndex,14);


			streamWriter.writeTime( x, cal);
		}

	}

	public void setDate(int paramIndex, java.sql.Date x, java.util.Calendar cal) throws SQLException {


		synchronized (streamWriter) {
			initSetParameter(paramIndex,13);
			streamWriter.writeDate( x, cal);
		}

	}

	


	/**
	 * Statement-level result metadata goes through SqlState.unsupported.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {

		SqlState.unsupported();
		return null;
	}


	/**
	 * Array, Clob, Blob, Ref and character-stream parameters set by index go through
	 * SqlState.unsupported.
	 */
	public void setArray(int i, java.sql.Array x) throws SQLException {
		SqlState.unsupported();

	}

	public void setClob(int i, java.sql.Clob x) throws SQLException {
		SqlState.unsupported();

	}

	public void setBlob(int i, java.sql.Blob x) throws SQLException {
		SqlState.unsupported();

	}

	public void setRef(int i, java.sql.Ref x) throws SQLException {
		SqlState.unsupported();

	}

	



	public void setCharacterStream(int i, Reader x, int length) throws SQLException {
		SqlState.unsupported();

	}

	/**
	 * Needs both steps: getNextResult must report another result, and getResult must hold an
	 * object. If getNextResult returns true but getResult is null, the answer is false.
	 */
	public boolean getMoreResults() throws SQLException {
		return getNextResult() && getResult()!= null;
	}

	

	
	/**
	 * Runs the query through the inherited executeDriverQuery, then returns whatever getResult
	 * holds, cast to ResultSet.
	 */
	public ResultSet executeQuery() throws SQLException {
		executeDriverQuery();
		return (ResultSet) this.getResult();

	}

	/**
	 * getDriverGeneratedKeys stores the keys as the current result, which is then returned through
	 * getResult.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {

		getDriverGeneratedKeys();
		return (ResultSet) this.getResult();

	}

	

	/**
	 * No warnings are collected: getWarnings always returns null.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}


	/**
	 * failIfClosed runs before the current result is returned.
	 */
	public ResultSet getResultSet() throws SQLException {
		failIfClosed();
		return (ResultSet) this.getResult();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		executeDriverQuery(sql);
		return (ResultSet) this.getResult();
	}
	/**
	 * Applies the same negative-scale check and message as the named form.
	 */
	public void registerOutParameter(int index, int type, int scale) throws SQLException {
		if (scale < 0)
			throw new IllegalArgumentException(Res.getString(0));
		registerOutParam(index, JdbcTypeMap.mapTypeToVariant(type), scale);



	}

	/**
	 * Factory for the base class: results it creates here are RResult objects, so they pass the
	 * ResultSet casts in this class.
	 */
	public RDriverResult newResult(){
		return new RResult();
	}

}
