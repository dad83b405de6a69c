/*
 * Exposes a driver-level result as a JDBC ResultSet; cursor movement, reading and most updates
 * come from RDriverResult, and this class adds the adapters JDBC asks for. Column names resolve
 * through findColumn and then use the index form. URL reads parse the column's string value, typed
 * getObject casts the plain value, the national-character forms reuse the plain ones, and
 * long-length stream updates narrow to the int forms. Arrays, large objects, refs, row ids, XML
 * and character streams are not supported. Reads of these go through SqlState.unsupported, and
 * updates throw UnsupportedOperationException. A result is built either fully through the
 * ten-argument constructor or empty through the no-argument one, to be filled by other driver
 * code.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.RDriverResult;
import com.borland.datastore.driver.RDriverStatement;
import com.borland.datastore.driver.SqlState;
import com.borland.datastore.driver.StreamReader;
import com.borland.datastore.driver.StreamWriter;
import com.borland.sql.SQLAdapter;

import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Also implements SQLAdapter, so the same object can be handed to code that expects that
 * interface.
 */
public final class RResult extends RDriverResult implements SQLAdapter, ResultSet {
	/**
	 * Returns the inherited statement field cast to the JDBC Statement type.
	 */
	public Statement getStatement() {
		return (Statement) statement;
	}

	/**
	 * These updates throw the unchecked UnsupportedOperationException, not an SQLException, so
	 * callers that catch only SQLException do not catch them.
	 */
	public void updateArray(String columnName, java.sql.Array x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(String columnName, java.sql.Clob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(java.lang.String columnName, java.sql.Blob blob) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(int columnIndex, java.sql.Blob blob) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRef(java.lang.String columnName, java.sql.Ref ref) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRef(int columnIndex, java.sql.Ref ref) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The name is resolved with findColumn first, so an unknown name fails there before any value
	 * is read.
	 */
	public java.net.URL getURL(java.lang.String columnName) throws SQLException {
		return this.getURL(this.findColumn(columnName));
	}

	/**
	 * Reads the column as a string and parses it. SQL NULL gives null. Text that java.net.URL
	 * rejects, such as "abc" with no protocol, raises MalformedURLException, which is rethrown as
	 * an SQLException carrying only its message.
	 */
	public java.net.URL getURL(int columnIndex) throws SQLException {

		String s = getString(columnIndex);
		if (s == null)
			return null;
		try {
			return new java.net.URL(s);

		} catch (MalformedURLException e) {
			throw new SQLException(e.getMessage());
		}

	}

	public Object getObject(java.lang.String columnName, java.util.Map map) throws SQLException {
		return this.getObject(this.findColumn(columnName), map);
	}

	/**
	 * The type map is ignored and the plain getObject value is returned.
	 */
	public Object getObject(int columnIndex, java.util.Map map) throws SQLException {
		return getObject(columnIndex);
	}


	/**
	 * Array, Clob, Blob and Ref reads by name or index all go through SqlState.unsupported.
	 */
	public java.sql.Array getArray(java.lang.String columnName) throws SQLException {
		SqlState.unsupported();
		return null;

	}

	public java.sql.Clob getClob(java.lang.String columnName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.Blob getBlob(java.lang.String columnName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.Ref getRef(java.lang.String columnName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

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



	/**
	 * Character-stream updates and reads are unsupported here. Every N-form and long-length form
	 * below that forwards to them therefore ends in the same call.
	 */
	public void updateCharacterStream(java.lang.String columnName, java.io.Reader x, int length)
			throws SQLException {
		SqlState.unsupported();

	}

	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length)
			throws SQLException {
		SqlState.unsupported();

	}

	public java.io.Reader getCharacterStream(java.lang.String arg0) throws SQLException {
		SqlState.unsupported();
		return null;

	}

	public java.io.Reader getCharacterStream(int arg0) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	/**
	 * No warnings are kept: clearing does nothing and getWarnings always returns null.
	 */
	public void clearWarnings() {
	}

	public SQLWarning getWarnings() {
		return null;
	}

	/**
	 * Each call wraps this result in a new RResultMetaData, whose constructor reads from the
	 * result through init.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return (new RResultMetaData(this));

	}

	/**
	 * Used for statement results: the stream writer and readers, cursor type, concurrency,
	 * holdability, fetch direction, fetch size and the gk flag all go unchanged to the inherited
	 * init.
	 */
	RResult(RDriverStatement stmt, StreamWriter streamWriter, StreamReader streamReader,
			StreamReader outputStreamReader, int resultSetType, int resultSetConcurrency, int resultSetHoldability,
			int fetchDirection, int fetchSize, boolean gk) {
		super();
		init(stmt, streamWriter, streamReader, outputStreamReader, resultSetType, resultSetConcurrency,
				resultSetHoldability, fetchDirection, fetchSize, gk);
	}

	/**
	 * Leaves the object uninitialized; RDatabaseMetaData fills it through mkMetaResultSet, and
	 * RStatement.newResult hands it to the driver statement.
	 */
	RResult() {
		super();
	}

	/*
	** Later JDBC methods: the national character forms use the plain ones, a long length is
	** passed on as the int length, and row ids, XML and large objects are not supported.
	*/
	public boolean isClosed() throws SQLException {
		// The result counts as closed exactly when the inherited streamWriter is null; no other
		// state is checked.
		return streamWriter == null;
	}

	public int getHoldability() throws SQLException {
		// Fixed value, the same one the statements report.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * No conversion takes place: if the column's object is an Integer and type is Long.class,
	 * Class.cast throws ClassCastException rather than an SQLException. SQL NULL casts to null for
	 * any type.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return type.cast(getObject(columnIndex));
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return type.cast(getObject(columnLabel));
	}

	/**
	 * Unwraps only to types this object already is; for any other type it calls
	 * SqlState.unsupported.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		SqlState.unsupported();
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * The national-character forms reuse the plain string and stream methods, so they get exactly
	 * the same values and errors.
	 */
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return getString(columnLabel);
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		updateString(columnIndex, x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		updateString(columnLabel, x);
	}

	public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(columnLabel);
	}

	/**
	 * The long length is narrowed with an int cast, which keeps the low 32 bits: 4294967301 (2^32
	 * + 5) becomes 5, and 2147483648 becomes -2147483648.
	 */
	public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
		updateCharacterStream(columnLabel, x, (int) length);
	}

	/**
	 * The no-length forms pass -1 as the length.
	 */
	public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
		updateCharacterStream(columnIndex, x, -1);
	}

	public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
		updateCharacterStream(columnLabel, x, -1);
	}

	public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
		updateCharacterStream(columnLabel, x, (int) length);
	}

	public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
		updateCharacterStream(columnIndex, x, -1);
	}

	public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
		updateCharacterStream(columnLabel, x, -1);
	}

	// The stream updates do not use the length, so the forms without one pass -1.

	public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		updateAsciiStream(columnIndex, x, (int) length);
	}

	public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		updateAsciiStream(columnLabel, x, (int) length);
	}

	public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
		updateAsciiStream(columnIndex, x, -1);
	}

	public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
		updateAsciiStream(columnLabel, x, -1);
	}

	public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		updateBinaryStream(columnIndex, x, (int) length);
	}

	public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		updateBinaryStream(columnLabel, x, (int) length);
	}

	public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
		updateBinaryStream(columnIndex, x, -1);
	}

	public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
		updateBinaryStream(columnLabel, x, -1);
	}

	/**
	 * Row id, NClob and SQLXML reads, by index or label, go through SqlState.unsupported.
	 */
	public java.sql.RowId getRowId(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.RowId getRowId(String columnLabel) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.NClob getNClob(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.NClob getNClob(String columnLabel) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	/**
	 * Row id, NClob and SQLXML updates throw UnsupportedOperationException in every form, with or
	 * without a reader or a length.
	 */
	public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(String columnLabel, java.io.Reader x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The stream-based Blob and Clob updates throw UnsupportedOperationException just as the
	 * object-based forms above do.
	 */
	public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(String columnLabel, java.io.InputStream x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(int columnIndex, java.io.Reader x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(String columnLabel, java.io.Reader x) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
