/*
 * Exposes an LDriverResult's column descriptions as java.sql.ResultSetMetaData. The constructor
 * hands the result to the inherited init, and the wrapper methods answer only for types this
 * object already is.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.LDriverResult;
import com.borland.datastore.driver.LDriverResultMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class JdbcResultSetMetaData extends LDriverResultMetaData implements ResultSetMetaData {

	public JdbcResultSetMetaData(LDriverResult r) throws SQLException {
		init(r);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		com.borland.datastore.driver.SqlState.unsupported();
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
