/*
 * Supplies the default answers for a JDBC DatabaseMetaData implementation, mostly as fixed
 * capability flags. A few answers are derived instead: transaction support depends on the readOnly
 * field of the connection returned by getDriverConnection, version numbers are cut from the
 * getDatabaseProductVersion string, and the schema term depends on getStoreVersion. Subclasses
 * provide those hooks and the remaining abstract queries. A static helper turns JDBC table-type
 * names into a bit mask.
 */
package com.borland.datastore.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public abstract class BDatabaseMetaData {

  /**
   * Returns 0 for a null array; otherwise starts from 8 and ORs in 1 for "TABLE", 2 for "VIEW" and
   * 4 for "SYSTEM TABLE". For example, {"TABLE", "VIEW"} gives 8|1|2 = 11, and an empty array
   * gives 8. Matching is exact and case-sensitive, unknown names are ignored, and repeated names
   * change nothing.
   */
  public static int transformTableTypes(final String[] types) {

    int tableTypes = 0;

    if (types != null) {

      tableTypes = 8;

      for (int i = 0; i < types.length; i++) {

        if ("TABLE".equals(types[i]))
          tableTypes |= 1;

        // 4 is system tables
        if ("SYSTEM TABLE".equals(types[i]))
          tableTypes |= 4;

        if ("VIEW".equals(types[i]))
          tableTypes |= 2;
      }
    }

    return tableTypes;
  }

  public boolean supportsStatementPooling() {
    return false;
  }

  public boolean locatorsUpdateCopy() {
    return false;
  }

  abstract BConnection getDriverConnection();

  public int getSQLStateType() throws SQLException {
    return 0;
  }

  public int getJDBCMinorVersion() {
    return 0;
  }

  /**
   * Together with getJDBCMinorVersion returning 0, this reports JDBC 3.0.
   */
  public int getJDBCMajorVersion() {
    return 3;
  }

  /**
   * Reads the single character at index 4 of the product version string, so "008.5" gives 5. A
   * null string, a string shorter than five characters, or a non-digit there makes the parse
   * throw, and the method then returns 999.
   */
  public int getDatabaseMinorVersion() throws SQLException {

    final String sVer = getDatabaseProductVersion();

    try {
      return Integer.parseInt(sVer.substring(4, 5));
    }
    catch (final Exception e) {
    }

    return 999;
  }

  /**
   * Parses the first three characters, so "008.5" gives 8. Any failure returns 999, as in
   * getDatabaseMinorVersion.
   */
  public int getDatabaseMajorVersion() throws SQLException {

    final String sVer = getDatabaseProductVersion();

    try {
      return Integer.parseInt(sVer.substring(0, 3));
    }
    catch (final Exception e) {
    }

    return 999;
  }

  public int getResultSetHoldability() throws SQLException {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public boolean supportsResultSetHoldability(final int i) throws SQLException {
    return false;
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return true;
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return false;
  }

  public boolean supportsNamedParameters() throws SQLException {
    return false;
  }

  public boolean supportsSavepoints() {
    return true;
  }

  public boolean supportsBatchUpdates() {
    return true;
  }

  public boolean insertsAreDetected(final int type) {
    return false;
  }

  public boolean deletesAreDetected(final int type) {
    return false;
  }

  public boolean updatesAreDetected(final int type) {
    return false;
  }

  public boolean othersInsertsAreVisible(final int type) {
    return false;
  }

  public boolean othersDeletesAreVisible(final int type) {
    return false;
  }

  public boolean othersUpdatesAreVisible(final int type) {
    return false;
  }

  public boolean ownInsertsAreVisible(final int type) {
    return false;
  }

  public boolean ownDeletesAreVisible(final int type) {
    return false;
  }

  public boolean ownUpdatesAreVisible(final int type) {
    return false;
  }

  /**
   * Only forward-only, read-only result sets qualify. A scroll-insensitive type is accepted by
   * supportsResultSetType but reports false here under every concurrency.
   */
  public boolean supportsResultSetConcurrency(final int type, final int concurrency) {
    return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  public boolean supportsResultSetType(final int type) {
    return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
  }

  public boolean dataDefinitionIgnoredInTransactions() {
    return false;
  }

  public boolean dataDefinitionCausesTransactionCommit() {
    return false;
  }

  public boolean supportsDataManipulationTransactionsOnly() {
    return false;
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() {
    // This call, supportsTransactions and supportsTransactionIsolationLevel all require
    // getDriverConnection to return a non-null connection.
    return !getDriverConnection().readOnly;
  }

  /**
   * True only for the four standard levels on a writable connection, so TRANSACTION_NONE or any
   * other value gives false.
   */
  public boolean supportsTransactionIsolationLevel(final int level) {
    if (!getDriverConnection().readOnly) {
      switch (level) {

        case Connection.TRANSACTION_READ_UNCOMMITTED:
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
          return true;

        default:
          return false;
      }
    }

    return false;
  }

  public boolean supportsTransactions() {
    return !getDriverConnection().readOnly;
  }

  public int getDefaultTransactionIsolation() {
    return Connection.TRANSACTION_READ_COMMITTED;
  }

  /**
   * Under the JDBC convention, 0 from these limit getters means no limit or unknown.
   * getMaxTableNameLength and getMaxColumnNameLength return actual numbers instead.
   */
  public int getMaxUserNameLength() {
    return 0;
  }

  public int getMaxTablesInSelect() {
    return 0;
  }

  public int getMaxTableNameLength() {
    return 188;
  }

  public int getMaxStatements() {
    return 0;
  }

  public int getMaxStatementLength() {
    return 0;
  }

  public boolean doesMaxRowSizeIncludeBlobs() {
    return false;
  }

  public abstract int getMaxRowSize() throws SQLException;

  public int getMaxCatalogNameLength() {
    return 0;
  }

  public int getMaxProcedureNameLength() {
    return 0;
  }

  public int getMaxSchemaNameLength() {
    return 0;
  }

  public int getMaxIndexLength() {
    return 0;
  }

  public int getMaxCursorNameLength() {
    return 0;
  }

  public int getMaxColumnsInTable() {
    return 0;
  }

  public int getMaxColumnsInSelect() {
    return 0;
  }

  public int getMaxColumnsInOrderBy() {
    return 0;
  }

  public int getMaxColumnsInIndex() {
    return 0;
  }

  public int getMaxColumnsInGroupBy() {
    return 0;
  }

  public int getMaxColumnNameLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxCharLiteralLength() {
    return 0;
  }

  public int getMaxBinaryLiteralLength() {
    return 0;
  }

  /**
   * Statements survive both commit and rollback, and cursors survive rollback, but cursors are
   * reported as not surviving commit.
   */
  public boolean supportsOpenStatementsAcrossRollback() {
    return true;
  }

  public boolean supportsOpenStatementsAcrossCommit() {
    return true;
  }

  public boolean supportsOpenCursorsAcrossRollback() {
    return true;
  }

  public boolean supportsOpenCursorsAcrossCommit() {
    return false;
  }

  public boolean supportsUnionAll() {
    return true;
  }

  public boolean supportsUnion() {
    return true;
  }

  public boolean supportsCorrelatedSubqueries() {
    return true;
  }

  public boolean supportsSubqueriesInQuantifieds() {
    return true;
  }

  public boolean supportsSubqueriesInIns() {
    return true;
  }

  public boolean supportsSubqueriesInExists() {
    return true;
  }

  public boolean supportsSubqueriesInComparisons() {
    return true;
  }

  public boolean supportsStoredProcedures() {
    return true;
  }

  public boolean supportsSelectForUpdate() {
    return true;
  }

  public boolean supportsPositionedUpdate() {
    return true;
  }

  public boolean supportsPositionedDelete() {
    return true;
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInIndexDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInProcedureCalls() {
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() {
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() {
    return true;
  }

  public boolean supportsSchemasInIndexDefinitions() {
    return true;
  }

  public boolean supportsSchemasInTableDefinitions() {
    return true;
  }

  public boolean supportsSchemasInProcedureCalls() {
    return true;
  }

  public boolean supportsSchemasInDataManipulation() {
    return true;
  }

  public String getCatalogSeparator() {
    return null;
  }

  public boolean isCatalogAtStart() {
    return true;
  }

  public String getCatalogTerm() {
    return null;
  }

  public String getProcedureTerm() {
    return "JAVA_METHOD";
  }

  public String getSchemaTerm() throws SQLException {

    // Stores below this version report no schema term at all (null) rather than "SCHEMA".
    if (getStoreVersion() >= 786432)
      return "SCHEMA";

    return null;
  }

  public boolean supportsLimitedOuterJoins() {
    return true;
  }

  public boolean supportsFullOuterJoins() {
    return true;
  }

  public boolean supportsOuterJoins() {
    return true;
  }

  public boolean supportsIntegrityEnhancementFacility() {
    return false;
  }

  public boolean supportsANSI92FullSQL() {
    return false;
  }

  public boolean supportsANSI92IntermediateSQL() {
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() {
    return true;
  }

  public boolean supportsExtendedSQLGrammar() {
    return true;
  }

  public boolean supportsCoreSQLGrammar() {
    return true;
  }

  public boolean supportsMinimumSQLGrammar() {
    return true;
  }

  public boolean supportsNonNullableColumns() {
    return true;
  }

  public boolean supportsMultipleTransactions() {
    return true;
  }

  public boolean supportsMultipleResultSets() {
    return false;
  }

  public boolean supportsLikeEscapeClause() {
    return true;
  }

  public boolean supportsGroupByBeyondSelect() {
    return false;
  }

  public boolean supportsGroupByUnrelated() {
    return false;
  }

  public boolean supportsGroupBy() {
    return true;
  }

  public boolean supportsOrderByUnrelated() {
    return true;
  }

  public boolean supportsExpressionsInOrderBy() {
    return true;
  }

  public boolean supportsDifferentTableCorrelationNames() {
    return false;
  }

  public boolean supportsTableCorrelationNames() {
    return true;
  }

  /**
   * Answers depend first on the target type. Numeric and BIT targets accept numeric, character or
   * BIT sources. Binary types convert only among themselves. Character targets accept every source
   * here except binary. Any target not listed, such as BLOB, returns false.
   */
  public boolean supportsConvert(final int fromType, final int toType) {
    switch (toType) {

      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
      case Types.BIT:
        return isNumericType(fromType) || isCharType(fromType) || fromType == Types.BIT;

      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return fromType == Types.BINARY || fromType == Types.VARBINARY || fromType == Types.LONGVARBINARY;

      case Types.DATE:
      case Types.TIME:
        // DATE and TIME accept character, TIMESTAMP or the same type only. For example,
        // supportsConvert(Types.DATE, Types.TIME) fails all three tests and returns false, while
        // the reverse direction into TIMESTAMP succeeds.
        return isCharType(fromType) || fromType == Types.TIMESTAMP || fromType == toType;

      case Types.TIMESTAMP:
        return isCharType(fromType) || fromType == Types.TIMESTAMP || fromType == Types.DATE || fromType == Types.TIME;

      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return isNumericType(fromType) || isCharType(fromType) || fromType == Types.BIT || fromType == Types.DATE
            || fromType == Types.TIME || fromType == Types.TIMESTAMP;

    }

    return false;
  }

  /**
   * BIT is left out here, so callers that accept BIT check for it separately.
   */
  private boolean isNumericType(final int type) {
    switch (type) {

      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
        return true;

      default:
        return false;
    }
  }

  private boolean isCharType(final int type) {
    switch (type) {

      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return true;

      default:
        return false;
    }
  }

  public boolean supportsConvert() {
    return true;
  }

  public boolean nullPlusNonNullIsNull() {
    return true;
  }

  public boolean supportsColumnAliasing() {
    return true;
  }

  public boolean supportsAlterTableWithDropColumn() {
    return true;
  }

  public boolean supportsAlterTableWithAddColumn() {
    return true;
  }

  public abstract String getExtraNameCharacters() throws SQLException;

  public abstract String getSearchStringEscape() throws SQLException;

  public abstract String getTimeDateFunctions() throws SQLException;

  public abstract String getSystemFunctions() throws SQLException;

  public abstract String getStringFunctions() throws SQLException;

  public abstract String getNumericFunctions() throws SQLException;

  public abstract String getSQLKeywords() throws SQLException;

  /**
   * Double quotes delimit identifiers. Going by the flags below, unquoted names are stored in
   * upper case, while quoted names are case-sensitive.
   */
  public String getIdentifierQuoteString() {
    return "\"";
  }

  public boolean storesMixedCaseQuotedIdentifiers() {
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() {
    return false;
  }

  public boolean storesUpperCaseQuotedIdentifiers() {
    return false;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() {
    return true;
  }

  public boolean storesMixedCaseIdentifiers() {
    return false;
  }

  public boolean storesLowerCaseIdentifiers() {
    return false;
  }

  public boolean storesUpperCaseIdentifiers() {
    return true;
  }

  public boolean supportsMixedCaseIdentifiers() {
    return false;
  }

  public boolean usesLocalFilePerTable() {
    return false;
  }

  public boolean usesLocalFiles() {
    return true;
  }

  public int getDriverMinorVersion() {
    return 0;
  }

  /**
   * Keep this, getDriverMinorVersion and getDriverVersion consistent: 8 and 0 correspond to "8.0".
   */
  public int getDriverMajorVersion() {
    return 8;
  }

  public String getDriverVersion() {
    return "8.0";
  }

  public String getDriverName() {
    return "BlackfishSQL";
  }

  /**
   * Compared against a fixed threshold by getSchemaTerm.
   */
  public abstract int getStoreVersion() throws SQLException;

  /**
   * Parsed by position in getDatabaseMajorVersion and getDatabaseMinorVersion, so its layout
   * determines their results.
   */
  public abstract String getDatabaseProductVersion() throws SQLException;

  public abstract String getDatabaseProductName() throws SQLException;

  public boolean nullsAreSortedAtEnd() {
    return false;
  }

  public boolean nullsAreSortedAtStart() {
    return false;
  }

  public boolean nullsAreSortedLow() {
    return false;
  }

  /**
   * Of the four null-ordering flags, only this one reports true.
   */
  public boolean nullsAreSortedHigh() {
    return true;
  }

  public abstract boolean isReadOnly() throws SQLException;

  public abstract String getUserName() throws SQLException;

  public boolean allTablesAreSelectable() {
    return true;
  }

  public boolean allProceduresAreCallable() {
    return true;
  }
}
