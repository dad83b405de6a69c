/*
 * Serves JDBC catalog queries by turning each one into a metadata request that fills an RResult.
 * Every result-set method ends in buildMetaResult, which passes a per-method request code, a reply
 * type, up to four strings and an integer mask to the inherited mkMetaResultSet. Catalog arguments
 * are never forwarded; only schema, table, procedure and column names or patterns go out, plus a
 * mask for index uniqueness, primary keys or table types. The later JDBC methods either answer
 * with fixed values, delegate to an older form, or report themselves unsupported through SqlState.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.BDatabaseMetaData;
import com.borland.datastore.driver.RDriverDatabaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class RDatabaseMetaData extends RDriverDatabaseMetaData implements DatabaseMetaData {
	
	
	/**
	 * Builds an empty RResult with its no-argument constructor and lets mkMetaResultSet fill it
	 * from the request code n, replyType, the four strings and mask. The same object is returned
	 * as the JDBC ResultSet. If mkMetaResultSet throws, the exception propagates and the partly
	 * built result is dropped.
	 */
	private ResultSet buildMetaResult(int n, int replyType, String par1, String par2, String par3, String par4, int mask)
			throws SQLException {

		RResult r = new RResult();
		mkMetaResultSet(r, n, replyType, par1, par2, par3, par4, mask);

		return r;

	}

	/**
	 * The three helpers fix the reply type and the mask: the triple form sends reply type 3, the
	 * pair form 2 and the code-only form 0, each with mask 0 and nulls in the unused string slots.
	 */
	private ResultSet buildTripleResult(int n, String par1, String par2, String par3) throws SQLException {

		return buildMetaResult(n, 3, par1, par2, par3, null, 0);

	}

	private ResultSet buildPairResult(int n, String par1, String par2) throws SQLException {

		return buildMetaResult(n, 2, par1, par2, null, null, 0);

	}

	private ResultSet buildCodeResult(int n) throws SQLException {

		return buildMetaResult(n, 0, null, null, null, null, 0);

	}

	/**
	 * Methods built on buildCodeResult ignore every argument they receive, so the pattern
	 * parameters here, in getSuperTables, getSuperTypes and getUDTs have no effect on the request.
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

	/**
	 * Only schema, table and the unique flag are sent, and approximate is ignored. For example,
	 * getIndexInfo(null, "S", "T", true, false) becomes buildMetaResult(7, 2, "S", "T", null,
	 * null, 128), while unique == false sends mask 0.
	 */
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {


		return buildMetaResult(7, 2, schema, table, null, null, unique
				? 128 : 0);

	}

	public ResultSet getTypeInfo() throws SQLException {
		return buildCodeResult(11);

	}

	/**
	 * The four names go out in the order parent schema, parent table, foreign schema, foreign
	 * table; both catalog arguments are dropped.
	 */
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return buildMetaResult(19, 4, parentSchema, parentTable, foreignSchema,
				foreignTable, 0);
	}

	/**
	 * Exported and imported keys use reply type 4 like getCrossReference, but fill only the first
	 * two string slots and leave the other two null.
	 */
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return buildMetaResult(18, 4, schema, table, null, null, 0);

	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return buildMetaResult(17, 4, schema, table, null, null, 0);

	}

	/**
	 * Primary keys go out with the fixed mask 32, where the other pair-style requests use 0.
	 */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {

		return buildMetaResult(5, 2, schema, table, null, null, 32);

	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return buildCodeResult(15);
	}

	/**
	 * The scope and nullable arguments are not part of the request, so every combination of them
	 * gives the same result.
	 */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
			boolean nullable) throws SQLException {
		return buildPairResult(2, schema, table);

	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		return buildPairResult(9, schemaPattern, tableNamePattern);

	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table,
			String columnNamePattern) throws SQLException {
		return buildTripleResult(10, schema, table, columnNamePattern);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		return buildTripleResult(3, schemaPattern, tableNamePattern, columnNamePattern);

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
	 * The table-type names are turned into the mask by BDatabaseMetaData.transformTableTypes, and
	 * only the schema and table patterns travel as strings.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
			String[] types) throws SQLException {

		

		return buildMetaResult(1, 2, schemaPattern, tableNamePattern, null, null, BDatabaseMetaData.transformTableTypes(types));

	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {

		return buildTripleResult(8, schemaPattern, procedureNamePattern,
				columnNamePattern);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException {
		return buildPairResult(4, schemaPattern, procedureNamePattern);

	}

	/**
	 * Returns the inherited driverCon field cast to the JDBC Connection type.
	 */
	public Connection getConnection() {
		return (Connection) driverCon;
	}

	/**
	 * Package-private, so only code in this package creates the object; the connection goes to the
	 * inherited init right after super().
	 */
	RDatabaseMetaData(RConnection con) {
		super();
		init(con);
	}

	/*
	** Later JDBC methods: schemas are not filtered by pattern, and functions, pseudo columns and
	** client info properties are not supported.
	*/
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return getSchemas();
	}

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
	 * Fixed answers that do not consult the connection.
	 */
	public java.sql.RowIdLifetime getRowIdLifetime() {
		return java.sql.RowIdLifetime.ROWID_UNSUPPORTED;
	}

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
	 * Returns this object when it already is an instance of iface; for any other type it calls
	 * SqlState.unsupported.
	 */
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
