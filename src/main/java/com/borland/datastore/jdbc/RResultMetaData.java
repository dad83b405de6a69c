/*
 * Wraps a driver result as JDBC ResultSetMetaData: the constructor passes the result to the
 * inherited init, and unwrap or isWrapperFor accept only types this object already is.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.RDriverResult;
import com.borland.datastore.driver.RDriverResultMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RResultMetaData extends RDriverResultMetaData implements ResultSetMetaData {

	

	RResultMetaData(RDriverResult r) throws SQLException {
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
