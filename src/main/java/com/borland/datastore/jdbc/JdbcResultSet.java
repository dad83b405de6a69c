/*
 * Adapts the driver's LDriverResult to java.sql.ResultSet. Row movement, column lookup and the
 * basic getters and updaters are inherited, and this class adds the rest of the JDBC interface.
 * Newer methods forward to older forms: national strings use the plain string methods, and
 * long-length stream updates use the int-length ones. URL and typed getObject reads are built from
 * getString and getObject. Array, ref, large-object, row id and XML access is refused, with
 * getters calling SqlState.unsupported() and updaters throwing UnsupportedOperationException.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.driver.LDriverResult;
import com.borland.datastore.driver.LDriverStatement;
import com.borland.datastore.driver.SqlState;
import com.borland.sql.SQLAdapter;

import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;

/**
 * Generic implementation of the ResultSet interface.
 */
class JdbcResultSet extends LDriverResult implements SQLAdapter, ResultSet {

	/**
	 * Builds the object without calling init, unlike the seven-argument constructor.
	 */
	JdbcResultSet() {
	}

	/**
	 * Passes all seven arguments unchanged and in the same order to the inherited init.
	 */
	JdbcResultSet(PrintLogContext ctxt, LDriverStatement s, Cursor c, int t, int cc, int fd, int fs) {
		init(ctxt, s, c, t, cc, fd, fs);
	}

	/**
	 * Returns the inherited statement field cast to java.sql.Statement, so that object must also
	 * implement Statement or the cast throws ClassCastException.
	 */
	public Statement getStatement() {
		return (Statement)statement;
	}

	/*
	** Array
	*/
	public void updateArray(String columnName, Array x) throws SQLException {
		// Array, clob, blob and ref updates throw the unchecked UnsupportedOperationException, not
		// an SQLException, so a caller that catches only SQLException will not catch it.
		throw new UnsupportedOperationException();
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/*
	** Clob
	*/
	public void updateClob(String columnName, Clob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/*
	** Blob
	*/
	public void updateBlob(String columnName, Blob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/*
	** Ref
	*/
	public void updateRef(String columnName, Ref x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/*
	** Methods return URL object-entity
	*/
	public URL getURL(String columnName) throws SQLException {
		// Resolves the name with findColumn, then follows the index form.
		return getURL(findColumn(columnName));
	}

	public URL getURL(int columnIndex) throws SQLException {
		// The URL is parsed from the column's string value, so any column whose value getString
		// can return can be read this way.
		String s = getString(columnIndex);
		// SQL NULL, seen as a null string, gives a null URL rather than an exception.
		if (s == null)
			return null;
		try {
			// For example, a value of abc has no protocol, so new URL throws
			// MalformedURLException, which is rethrown below as an SQLException carrying only its
			// message.
			return new URL(s);
		} catch (MalformedURLException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/*
	** Helper methods for mapping
	*/
	public Object getObject(String columnName, Map<String,Class<?>> map) throws SQLException {
		// Looks up the index by name; the map is passed on, but the index form does not use it.
		return getObject(findColumn(columnName), map);
	}

	public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException {
		// The type map is not consulted, and the value is whatever the plain getObject returns for
		// the column.
		return getObject(columnIndex);
	}

	/*
	** Array, Clob, Blob and Ref getters
	*/
	public Array getArray(String colName) throws SQLException {
		// Array, clob, blob and ref reads all call SqlState.unsupported(), and null is what the
		// method returns once that call completes normally.
		SqlState.unsupported();
		return null;
	}

	public Clob getClob(String columnLabel) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public Ref getRef(String colName) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	public Array getArray(int columnIndex) throws SQLException {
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
	
	/*
	** Stream engine methods
	 * @see java.sql.ResultSet#updateCharacterStream(java.lang.String, java.io.Reader, int)
	 */
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		// Character-stream updates with an int length end in SqlState.unsupported(), and every
		// long-length, no-length and national character-stream update in this class forwards to
		// this method or the index form below.
		SqlState.unsupported();
	}

	
	public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
		SqlState.unsupported();
	}

	
	/**
	 * Character-stream reads are unsupported, and getNCharacterStream forwards to these two
	 * methods.
	 */
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		SqlState.unsupported();
		return null;
	}
	
	/* Character stream methods (non-Javadoc)
	 * @see java.sql.ResultSet#getCharacterStream(int)
	 */
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		SqlState.unsupported();
		return null;
	}

	
	

	/* (non-Javadoc)
	 * @see java.sql.ResultSet#clearWarnings()
	 */
	public void clearWarnings() {
		// no warnings are kept
	}

	public SQLWarning getWarnings() {
		return null;// warnings are not tracked
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// A new metadata object is built over this result set on each call.
		return new JdbcResultSetMetaData(this);
	}

	/*
	** Later JDBC methods: the national character forms use the plain ones, a long length is
	** passed on as the int length, and row ids, XML and large objects are not supported.
	*/
	public boolean isClosed() throws SQLException {
		// Closed is judged only by the inherited cursor being null, and no other state is checked.
		return cursor == null;
	}

	public int getHoldability() throws SQLException {
		// Fixed value, the same one the statements report.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Class.cast passes null through, so SQL NULL gives null. A value of another type, such as
		// an Integer read with String.class, throws ClassCastException rather than being
		// converted.
		return type.cast(getObject(columnIndex));
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		// Same as the index form, with the name lookup done by the inherited getObject(String).
		return type.cast(getObject(columnLabel));
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; any interface it does not implement goes to
		// SqlState.unsupported().
		if (iface.isInstance(this))
			return iface.cast(this);
		SqlState.unsupported();
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Agrees with unwrap: returns true exactly when unwrap would return this.
		return iface.isInstance(this);
	}

	public String getNString(int columnIndex) throws SQLException {
		// National strings are read and written with the plain string methods, with no separate
		// national handling.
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

	public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
		// The long length is narrowed with an int cast, so a length above Integer.MAX_VALUE wraps;
		// for example, 2147483648 becomes -2147483648.
		updateCharacterStream(columnIndex, x, (int) length);
	}

	public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
		updateCharacterStream(columnLabel, x, (int) length);
	}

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
		// The same int narrowing is applied before forwarding to the inherited int-length ascii
		// stream update.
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
		// Forwards to the inherited int-length binary stream update after the same narrowing.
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

	public java.sql.RowId getRowId(int columnIndex) throws SQLException {
		// Row id, national clob and SQL XML reads call SqlState.unsupported(), like the other
		// large-object getters.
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

	public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
		// Row id, national clob, SQL XML and stream-based blob and clob updates throw
		// UnsupportedOperationException without looking at their arguments.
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

	public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		// The stream and length are ignored, and nothing is read from the stream before the
		// exception.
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
