/*
 * Maps each JDBC metadata request to a cursor kind and a filter mask, then fills a new
 * JdbcResultSet through the inherited mkMetaResultSet or mkForeignKeyMetaCursor. Schema, table and
 * column arguments go to the cursor builder, and whether they act as patterns is decided there.
 * Requests without names go through buildCodeResult, and foreign key requests go through
 * buildKeyResult. The later JDBC additions at the end answer with fixed values or
 * SqlState.unsupported.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.BDatabaseMetaData;
import com.borland.datastore.driver.LDriverDatabaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Local metadata: each call builds a meta cursor over the store of the connection. The cursor kind
 * numbers are the ones RDatabaseMetaData sends to the server. Catalog arguments are not used.
 */
public final class LDatabaseMetaData extends LDriverDatabaseMetaData implements DatabaseMetaData {

	/**
	 * Every call but the foreign key ones ends here, with a fresh result set.
	 */
	private ResultSet buildMetaResult(int n, String schema, String name, String column, int mask)
			throws SQLException {
		JdbcResultSet r = new JdbcResultSet();
		// The third argument is always 0 and the seventh always null here. Only the kind, the
		// names and the mask vary between callers.
		mkMetaResultSet(r, n, 0, schema, name, column, null, mask);
		return r;
	}

	/**
	 * This serves kinds that take no names or mask: getTypeInfo, for example, passes 11 with all
	 * names null and mask 0.
	 */
	private ResultSet buildCodeResult(int n) throws SQLException {
		return buildMetaResult(n, null, null, null, 0);
	}

	/**
	 * Foreign key kinds take two table pairs, the primary side first and the foreign side second.
	 * The exported and imported forms leave the foreign pair null.
	 */
	private ResultSet buildKeyResult(int n, String schema, String table, String foreignSchema,
			String foreignTable) throws SQLException {
		JdbcResultSet r = new JdbcResultSet();
		mkForeignKeyMetaCursor(r, n, schema, table, foreignSchema, foreignTable);
		return r;
	}

	/**
	 * The object-type requests (attributes, super tables, super types, UDTs) pass only their kind,
	 * and every pattern and the types array are dropped.
	 */
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
			String attributeNamePattern) throws SQLException {
		return buildCodeResult(22);
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		return buildCodeResult(21);
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
			throws SQLException {
		return buildCodeResult(20);
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
			throws SQLException {
		return buildCodeResult(13);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {
		// The mask is 128 only when unique is true; the approximate flag is not used.
		return buildMetaResult(7, schema, table, null, unique ? 128 : 0);
	}

	/**
	 * Type info and the other code-only kinds return the same rows whatever the store holds in
	 * names.
	 */
	public ResultSet getTypeInfo() throws SQLException {
		return buildCodeResult(11);
	}

	/**
	 * Kind 19 sends both pairs, so the rows can be narrowed to keys between the two given tables.
	 */
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return buildKeyResult(19, parentSchema, parentTable, foreignSchema, foreignTable);
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return buildKeyResult(18, schema, table, null, null);
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return buildKeyResult(17, schema, table, null, null);
	}

	/**
	 * This is the only caller with a fixed nonzero mask, 32.
	 */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return buildMetaResult(5, schema, table, null, 32);
	}

	/**
	 * Version columns pass only the kind; the schema and table given here are not passed on.
	 */
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return buildCodeResult(15);
	}

	/**
	 * scope and nullable are not passed on, so the result depends only on schema and table.
	 */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
			boolean nullable) throws SQLException {
		return buildMetaResult(2, schema, table, null, 0);
	}

	/**
	 * Privileges use the same builder as columns: kind 9 passes schema and table, and kind 10 adds
	 * a column pattern.
	 */
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		return buildMetaResult(9, schemaPattern, tableNamePattern, null, 0);
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table,
			String columnNamePattern) throws SQLException {
		return buildMetaResult(10, schema, table, columnNamePattern, 0);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		return buildMetaResult(3, schemaPattern, tableNamePattern, columnNamePattern, 0);
	}

	public ResultSet getTableTypes() throws SQLException {
		return buildCodeResult(12);
	}

	public ResultSet getCatalogs() throws SQLException {
		return buildCodeResult(14);
	}

	public ResultSet getSchemas() throws SQLException {
		return buildCodeResult(0);
	}

	/**
	 * BDatabaseMetaData.transformTableTypes folds the types array into the mask, so the table type
	 * filter travels in the same int as the other masks.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
			String[] types) throws SQLException {
		return buildMetaResult(1, schemaPattern, tableNamePattern, null,
				BDatabaseMetaData.transformTableTypes(types));
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		return buildMetaResult(8, schemaPattern, procedureNamePattern, columnNamePattern, 0);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException {
		// Procedures take a schema and name pattern but no column, unlike kind 8 above.
		return buildMetaResult(4, schemaPattern, procedureNamePattern, null, 0);
	}

	/**
	 * The URL is rebuilt from the store's file name with the local prefix, the same form
	 * DataStoreDriver accepts for an in-process store.
	 */
	public String getURL() throws SQLException {
		return "jdbc:borland:dslocal:" + getFileName();
	}

	public Connection getConnection() {
		// driverCon is the LConnection given to the constructor.
		return (Connection) driverCon;
	}

	/**
	 * init ties this metadata to con, and only code in this package can construct it.
	 */
	LDatabaseMetaData(LConnection con) {
		init(con);
	}

	/*
	** Later JDBC methods: schemas are not filtered by pattern, and functions, pseudo columns and
	** client info properties are not supported.
	*/
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		// Both catalog and schemaPattern are dropped, so the answer is the full schema list from
		// kind 0.
		return getSchemas();
	}

	/**
	 * Function metadata is refused, both for functions and for their columns.
	 */
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException {
		com.borland.datastore.driver.SqlState.unsupported();
		return null;
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
			String columnNamePattern) throws SQLException {
		com.borland.datastore.driver.SqlState.unsupported();
		return null;
	}

	/**
	 * Pseudo columns and client info properties are refused the same way.
	 */
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		com.borland.datastore.driver.SqlState.unsupported();
		return null;
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		com.borland.datastore.driver.SqlState.unsupported();
		return null;
	}

	/**
	 * Row ids are reported as unsupported, which matches JdsStatement refusing getRowId and
	 * setRowId.
	 */
	public java.sql.RowIdLifetime getRowIdLifetime() {
		return java.sql.RowIdLifetime.ROWID_UNSUPPORTED;
	}

	/**
	 * Each of these capability questions answers false.
	 */
	public boolean supportsStoredFunctionsUsingCallSyntax() {
		return false;
	}

	public boolean autoCommitFailureClosesAllResultSets() {
		return false;
	}

	public boolean generatedKeyAlwaysReturned() {
		return false;
	}

	/**
	 * Only this object itself unwraps, and any other interface goes to SqlState.unsupported.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		com.borland.datastore.driver.SqlState.unsupported();
		return null;
	}

	/**
	 * This returns true for exactly the types that unwrap accepts.
	 */
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
