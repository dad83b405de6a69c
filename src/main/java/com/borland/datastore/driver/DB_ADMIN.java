/*
 * Administrative and metadata routines that a driver connection calls, each taking the caller's
 * LDriverConnection. Metadata lookups build a DatabaseMetaCursor or ForeignKeyCursor and load its
 * rows. The cursor is then wrapped in a SqlProjectionCursor, set up from the parallel index and
 * name arrays declared beside each method. User, role, schema and grant listings instead run SQL
 * text through a driver statement. The copy, encrypt, database-alter, connection-closing and
 * mirror-changing routines first pass the session connection through getAdminConnection. Status,
 * license, property and connection results are built in temp tables that are created fresh for
 * each call.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.Internals;
import com.borland.datastore.MirrorManager;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlProjectionCursor;
import com.borland.datastore.StreamVerifier;
import com.borland.datastore.TempTable;
import com.borland.datastore.TxManager;
import com.borland.datastore.query.ReservedWordEnumerator;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;
import com.borland.platform.system.PlatformUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Metadata and administration routines called through a driver connection.
 **/
public class DB_ADMIN {

  /**
   * Copies streams from the caller's store into another store opened with the given file name and
   * credentials. The destination is opened before the try block, so a failed open leaves nothing
   * to close. Once it is open, the finally block always closes it and passes closedSuccessful,
   * which is true only if copyStreams returned normally.
   */
  public static final void COPY_STREAMS(LDriverConnection con,
                                        String destination,
                                        String username, String password,
                                        boolean includeDirectory,
                                        boolean includeUsers) {
    DataStoreConnection src = getAdminConnection(con);
    DataStoreConnection dest = new DataStoreConnection();
    dest.setFileName(destination);
    dest.setUserName(username);
    dest.setPassword(password);

    dest.open();

    // Option bits: includeDirectory sets 1 and includeUsers sets 4. Both true gives flags 5, only
    // includeUsers gives 4, and both false gives 0.
    int flags = 0;
    if (includeDirectory)
      flags |= 1;

    if (includeUsers)
      flags |= 4;

    boolean closedSuccessful = false;

    try {
      src.copyStreams(null, null, dest, null, flags, null);
      closedSuccessful = true;
    }
    finally {
      dest.close(closedSuccessful);
    }
  }

  /**
   * Copies user accounts into another store, opened with the given file name, user and password.
   * The same password is also handed to copyUsers. The outcome is settled here: a normal return
   * commits the destination, an exception rolls it back, and the destination is closed in both
   * cases before any exception propagates.
   */
  public static final void COPY_USERS(LDriverConnection con,
                                      String destination,
                                      String username, String password,
                                      boolean includeRoles,
                                      boolean includePrivileges) {
    DataStoreConnection src = getAdminConnection(con);
    DataStoreConnection dest = new DataStoreConnection();
    dest.setFileName(destination);
    dest.setUserName(username);
    dest.setPassword(password);

    dest.open();

    boolean success = false;

    try {
      src.copyUsers(dest, password, includeRoles, includePrivileges);
      success = true;
    }
    finally {
      if (success)
        dest.commit();
      else
        dest.rollback();
      dest.close();
    }
  }

  /**
   * Encrypts the caller's store under the given user and password, after resetting the session
   * transaction. On failure, a connection that is no longer open is reopened, while an open one
   * with a started transaction is rolled back; the original exception still propagates. On success
   * the finally block does nothing.
   */
  public static final void ENCRYPT(LDriverConnection con,
                                   String username, String password) {
    DataStoreConnection cur = getAdminConnection(con);
    SqlHelp.resetTransaction(cur);
    boolean success = false;
    try {
      cur.encrypt(username, password, 0);
      success = true;
    }
    finally {
      if (!success) {
        if (!cur.isOpen())
          cur.open();
        else if (cur.transactionStarted())
          cur.rollback();
      }
    }
  }

  /**
   * The admin check runs before the store is asked whether it is encrypted.
   */
  public static final boolean IS_ENCRYPTED(LDriverConnection con) {
    return getAdminConnection(con).getDataStore().isEncrypted();
  }

  /**
   * Fills the connection's keyword table with each word from ReservedWordEnumerator, one row per
   * word, and returns it. The keyword column's name is read from the table's first column rather
   * than written out. The sort on that column is set before the table is opened.
   */
  public static final DataSet GET_KEYWORDS(LDriverConnection con) {
    DataSet dataSet = con.getCon().getKeywordTable();
    String k = dataSet.getColumns()[0].getColumnName(); // k for keyword
    dataSet.setSort(new SortDescriptor(k, new String[]{k}, null, false, false, null));
    dataSet.open();

    ReservedWordEnumerator e = new ReservedWordEnumerator();
    // One DataRow is reused: each word overwrites column 0, and addRow adds the row's current
    // values as a new row.
    DataRow row = new DataRow(dataSet);
    while (e.hasMoreElements()) {
      row.setString(0, e.nextElement().toString());
      dataSet.addRow(row);
    }

    return dataSet;
  }

  /**
   * Runs query text through a new driver statement and returns that statement's result.
   * GET_SCHEMAS, GET_ROLES, GET_USERS and the three grant listings all come through here, and an
   * SQLException from execution passes on to their callers.
   */
  private static final BResult runQuery(
      LDriverConnection con, String query) throws SQLException {
    BStatement stat = con.createDriverStatement();
    stat.executeDriverQuery(query);
    return stat.getResult();
  }

  /**
   * Goes straight to the session connection, without the admin check that getAdminConnection adds.
   */
  public static final void CHANGE_PASSWORD(LDriverConnection con,
                                           String username, String password) {
    DataStoreConnection cur = con.getCon();
    cur.changePassword(username, password);
  }

  /**
   * Picks one of three meta-cursor types from which arguments are null, then fills the five string
   * slots of openMetaCursor. With other_fks null the type stays 17. With other_fks and pkt both
   * set the type is 19, using the same slots. With other_fks set but pkt null the type is 18 and
   * the slots are refilled.
   */
  public static final Cursor GET_FOREIGN_KEY_COLUMNS(LDriverConnection con,
      String pkc, String pks, String pkt,
      String fkc, String fks, String fkt,
      String other_fks, String other_fkt) {

    // Slot mapping as assigned: pks goes to the first slot, pkt to the second, fkt to the third,
    // other_fks to the fourth and fkc to the fifth. For example, pks "APP" and pkt "ORDERS" with
    // every other argument null open type 17 on schema APP and table ORDERS.
    String catalog = fkc;
    String schema = pks;
    String table = pkt;
    String pksArg = fkt;
    String pktArg = other_fks;
    int typeArg = 17;

    if (other_fks != null) {
      if (table != null) {
        typeArg = 19;
      }
      else {
        // swap the primary and foreign sides
        typeArg = 18;
        // Example: pkt null, fkt "APP" and other_fks "LINES" give type 18, with APP and LINES in
        // the first two slots. The caller's pks and pkt (null here) move to the third and fourth
        // slots.
        schema = fkt;
        table = other_fks;
        pksArg = pks;
        pktArg = pkt;
      }
    }
    return openMetaCursor(con, typeArg, schema, table, pksArg, pktArg, catalog,
                          foreignKeyColumnIndexes, foreignKeyColumnNames);
  }


  /**
   * Parallel to foreignKeyColumnNames; both hold 11 entries. Each position pairs a meta-cursor
   * column index with the name given in the result; for example, position 0 pairs 4 with
   * CatalogName. Change both arrays together.
   */
  private final static int[] foreignKeyColumnIndexes = {4, 5, 6, 11, 7, 0, 1, 2, 12, 3, 8};
  private final static String[] foreignKeyColumnNames = {"CatalogName", "SchemaName", "TableName", "ForeignKeyName",
      "ColumnName", "PrimaryCatalogName", "PrimarySchemaName", "PrimaryTableName", "PrimaryKeyName", "PrimaryColumnName",
      "Ordinal"};

  /**
   * Type 16 with only schema and table; null indexes go with the four names in foreignKeyNames.
   */
  public static final Cursor GET_FOREIGN_KEYS(LDriverConnection con,
                                              String catalog, String schema,
                                              String table) {
    return openMetaCursor(con, 16, schema, table, null, null, null,
                          null, foreignKeyNames);
  }

  private final static String[] foreignKeyNames = {"CatalogName", "SchemaName", "TableName", "ForeignKeyName"};


  /**
   * Type 10 with caller flags 0, so only the 0x600 that openMetaCursorWithFlags adds is set. No
   * projection arrays are passed.
   */
  public static final Cursor GET_COLUMN_PRIVILEGES(LDriverConnection con,
                                                   String catalog, String schema, String table, String columnPattern) {
    return openMetaCursorWithFlags(con, 10, 0, schema, table, columnPattern, null, null, null);
  }

  /**
   * Type 9 for table privileges, with the same flags and null projection as the column-privilege
   * lookup.
   */
  public static final Cursor GET_TABLE_PRIVILEGES(LDriverConnection con,
                                                  String catalog, String schema, String table) {
    return openMetaCursorWithFlags(con, 9, 0, schema, table, null,
                                   null, null, null);
  }

  /**
   * Lists schema names from SYS.USERS. AND binds tighter than OR, so the condition reads ID = -4
   * OR ID = -3 OR (ID >= 1 AND SCHEMA_OWNER = ID): the two fixed IDs, plus users who own their
   * schema. CatalogName is always null.
   */
  public static final BResult GET_SCHEMAS(LDriverConnection con,
      String catalog) throws SQLException {
    return runQuery(con, "SELECT NULL AS \"CatalogName\", " +
                    "NAME AS \"SchemaName\" FROM SYS.USERS " +
                    "WHERE ID = -4 OR ID = -3 OR " +
                    "ID >= 1 AND SCHEMA_OWNER = ID");
  }

  /**
   * Roles are rows with ID at or below -20. GET_USERS takes IDs of 1 and up, so the two lists
   * cannot overlap.
   */
  public static final BResult GET_ROLES(LDriverConnection con)
      throws SQLException {
    return runQuery(con, "SELECT NAME \"RoleName\" FROM SYS.USERS WHERE ID <= -20");
  }

  public static final BResult GET_USERS(LDriverConnection con)
      throws SQLException {
    return runQuery(con, "SELECT NAME \"UserName\" FROM SYS.USERS WHERE ID >= 1");
  }

  /**
   * A fixed string; nothing is read from the open store.
   */
  public static final String GET_DATABASE_PRODUCT_VERSION() {
    return "008.003.018.000 Java";
  }

  public static final String GET_DATABASE_PRODUCT_NAME() {
    return "BlackfishSQL";
  }

  /**
   * Type 23 with flags 256; tableNamePattern fills the third string slot and no projection arrays
   * are passed.
   */
  public static final Cursor GET_TRIGGERS(LDriverConnection con,
                                          String catalog, String schema, String table,
                                          String tableNamePattern) {
    return openMetaCursorWithFlags(con, 23, 0, schema, table, tableNamePattern, null, null, null);
  }

  /**
   * Type 8 with flags 256. The procedure name goes in the second slot and the parameter pattern in
   * the third, and columns are renamed through the procedure-parameter arrays.
   */
  public static final Cursor GET_PROCEDURE_COLUMNS(LDriverConnection con,
                                                   String catalog, String schema, String procedure, String pattern) {

    return openMetaCursorWithFlags(con, 8, 256, schema, procedure, pattern, procedureParameterIndexes,
                                   procedureParameterIndexes, procedureParameterNames);
  }

  /**
   * Parallel to procedureParameterNames, with 10 entries each; edit both arrays together.
   */
  private static final int[] procedureParameterIndexes = {0, 1, 2, 3, 14, 6, 7, 9, 13, 11};
  private static final String[] procedureParameterNames = {"CatalogName", "SchemaName", "ProcedureName", "ParameterName",
      "ParameterMode", "TypeName", "Precision", "Scale", "Ordinal", "IsNullable"};

  /**
   * Type 3 with flags 256; the column pattern fills the third slot.
   */
  public static final Cursor GET_COLUMNS(LDriverConnection con, String catalog, String schema, String table, String pattern) {
    return openMetaCursorWithFlags(con, 3, 256, schema, table, pattern, columnIndexes,
                                   columnIndexes, columnNames);
  }

  /**
   * Parallel to columnNames, with 12 entries each; for example, Ordinal is paired with index 16.
   */
  private static final int[] columnIndexes = {0, 1, 2, 3, 5, 6, 8, 16, 12, 10, 23, 22};
  private static final String[] columnNames = {"CatalogName", "SchemaName", "TableName", "ColumnName", "TypeName",
      "Precision", "Scale", "Ordinal", "DefaultValue", "IsNullable", "IsAutoIncrement", "MaxInline"};

  /**
   * Type 11 with flags 256 and no name strings, so every data type is listed.
   */
  public static final Cursor GET_DATATYPES(LDriverConnection con) {
    return openMetaCursorWithFlags(con, 11, 256, null, null, null, dataTypeIndexes,
                                   dataTypeIndexes, dataTypeNames);
  }

  /**
   * Parallel to dataTypeNames, with 25 entries each; keep the order matched when adding a column.
   */
  private static final int[] dataTypeIndexes = {0, 1, 18, 20, 5, 12, 11, 22, 7, 23, 10, 24, 6, 29, 21, 9, 19, 13, 25, 28, 27, 26, 3, 4, 30};
  private static final String[] dataTypeNames = {"TypeName", "ProviderDbType", "ColumnSize", "CreateFormat", "CreateParameters",
      "DataType", "IsAutoIncrementable", "IsBestMatch", "IsCaseSensitive", "IsFixedLength", "IsFixedPrecisionScale",
      "IsLong", "IsNullable", "IsSearchable", "IsSearchableWithLike", "IsUnsigned", "MaximumScale",
      "MinimumScale", "IsConcurrencyType", "MaximumVersion", "MinimumVersion", "IsLiteralSupported", "LiteralPrefix",
      "LiteralSuffix", "IsUnicode"};

  private static final int[] reservedIndexes = {0, 1, 2, 3, 4, 6, 8, 9, 10, 11, 13, 14};

  /**
   * Parallel to procedureColumnNames, with 6 entries each.
   */
  private final static int[] procedureIndexes = {0, 1, 2, 8, 9, 10};
  private final static String[] procedureColumnNames={"CatalogName", "SchemaName", "ProcedureName", "ProcedureType", "Definition", "ExternalDefinition"};

  /**
   * Only a null type, or the exact case-sensitive string PROCEDURE, keeps the caller's schema and
   * pattern. Any other value, including lowercase procedure, is redirected below.
   */
  public static final Cursor GET_PROCEDURES(LDriverConnection con,
                                            String catalog, String schema, String pattern,
                                            String procedureType) {
    String name = pattern;

    if (procedureType != null  && !procedureType.equals("PROCEDURE")) { // not procedure, match nothing
      schema = "SYS";
      name = "@#$%^~NONEXIST";
    }

    // Type 4 with flags 256; the name or pattern fills the second slot.
    return openMetaCursorWithFlags(con, 4, 256, schema, name, null, procedureIndexes,
                                   procedureIndexes, procedureColumnNames);
  }

  /**
   * Parallel to indexColumnNames, with 7 entries each.
   */
  private final static int[] indexColumnIndexes = {0, 1, 2, 5, 8, 7, 16};
  private final static String[] indexColumnNames={"CatalogName", "SchemaName", "TableName", "IndexName", "ColumnName", "Ordinal", "IsAscending"};

  public static final Cursor GET_INDEX_COLUMNS(LDriverConnection con,
      String catalog, String schema, String table, String pattern) {
    return openMetaCursorWithFlags(con, 7, 256, schema, table, pattern, indexColumnIndexes, indexColumnIndexes,
                                   indexColumnNames);
  }

  /**
   * Eight names used with null index arrays by GET_INDEXES.
   */
  private final static String[] indexNames = {"CatalogName", "SchemaName", "TableName", "IndexName", "ConstraintName", "IsPrimary",
      "IsUnique", "IsAscending"};

  public static final Cursor GET_INDEXES(LDriverConnection con,
                                         String catalog, String schema, String table) {
    return openMetaCursorWithFlags(con, 6, 256, schema, table, null, null, null, indexNames);
  }

  private static final int[] viewIndexes = {0, 1, 2, 10};
  private static final String[] viewNames = {"CatalogName", "SchemaName", "ViewName", "Definition"};

  /**
   * Views use type 1, like tables, but with fixed flags 258 instead of table-type flags; after the
   * 0x600 is ORed in, the cursor gets 1794.
   */
  public static final Cursor GET_VIEWS(LDriverConnection con,
                                       String catalog, String schema, String viewNamePattern) {
    return openMetaCursorWithFlags(con, 1, 258,
                                   schema, viewNamePattern, null, viewIndexes, viewIndexes, viewNames);
  }

  private final static int[] tableIndexes = {0, 1, 2, 3};
  private final static String[] tableNames = {"CatalogName", "SchemaName", "TableName", "TableType"};

  /**
   * Accepts up to three table types. When tableType is set, it joins str2 and str3 in a
   * three-element array, nulls included, that BDatabaseMetaData.transformTableTypes turns into the
   * meta flags. When tableType is null, null is passed and str2 and str3 are not read.
   */
  public static final Cursor GET_TABLES_EXT(LDriverConnection con,
                                            String catalog, String schema, String pattern,
                                            String tableType, String str2, String str3,
                                            String str4, String str5) {

    String[] types = null;
    if (tableType != null) {
      types = new String[] {tableType, str2, str3};
    }
    return openMetaCursorWithFlags(con, 1, BDatabaseMetaData.transformTableTypes(types), schema, pattern, null,
                                   tableIndexes, tableIndexes, tableNames);
  }

  /**
   * Single-type form: the array holds only tableType, or is null when no type is given.
   */
  public static final Cursor GET_TABLES(LDriverConnection con,
                                        String catalog, String schema, String pattern,
                                        String tableType) {
    String[] tableTypes = null;
    if (tableType != null) {
      tableTypes = new String[] {tableType};
    }
    return openMetaCursorWithFlags(con, 1, BDatabaseMetaData.transformTableTypes(tableTypes), schema, pattern, null,
                                   tableIndexes, tableIndexes, tableNames);
  }

  /**
   * Builds a ForeignKeyCursor over the connection's model with the type and five strings, and
   * loads all its rows before returning. It then wraps the cursor in a SqlProjectionCursor on the
   * connection, set up with the index and name arrays. Only the two foreign-key methods come
   * through here.
   */
  private static Cursor openMetaCursor(LDriverConnection con, int type, String str1, String str2, String str3, String str4, String str5,
                                       int[] includeProjectionIndexes, String[] includeProjectionNames) {

    MetaCursor metaCursor = new ForeignKeyCursor(con.model, type,
        str1, str2, str3, str4, str5);
    metaCursor.loadRows();

    SqlProjectionCursor cursor = new SqlProjectionCursor();
    cursor.init(null, con.con, metaCursor, includeProjectionIndexes, includeProjectionNames);

    return cursor;
  }

  /**
   * Returns a list of the license search directories.
   */
  public static DataSet GET_LICENSE_SEARCH_DIRS(LDriverConnection con) {
    // Each license call builds its result on its own new temp table.
    StorageDataSet tempCon = SqlHelp.createTempTable(con.getCon());
    return SqlHelp.getLicenseSearchDirs(TempTable.makeLicenseSearchDirsTable(tempCon));
  }

  /**
   * Returns a list of all the licenses.
   */
  public static DataSet GET_ALL_LICENSES(LDriverConnection con) {
    StorageDataSet tempCon = SqlHelp.createTempTable(con.getCon());
    return SqlHelp.getLicense(TempTable.makeLicenseTable(tempCon), true);
  }

  /**
   * Returns the license list.
   */
  public static DataSet GET_LICENSE(LDriverConnection con) {
    StorageDataSet tempCon = SqlHelp.createTempTable(con.getCon());
    return SqlHelp.getLicense(TempTable.makeLicenseTable(tempCon), false);
  }

  /**
   * Same pattern as openMetaCursor, with a DatabaseMetaCursor taking three strings. 0x600 is ORed
   * into each caller's flags: 256 becomes 1792 and 258 becomes 1794. The projection is set up from
   * includeProjectionIndexes2. Every caller here passes the same array, or null, in both index
   * slots.
   */
  private static Cursor openMetaCursorWithFlags(LDriverConnection con, int type, int metaflags, String str1,
                                                String str2, String str3, int[] includeProjectionIndexes,
                                                int[] includeProjectionIndexes2, String[] includeProjectionNames) {
    MetaCursor metaCursor = new DatabaseMetaCursor(con.model, type,
        metaflags | 0x600, str1, str2, str3);

    metaCursor.loadRows();

    SqlProjectionCursor cursor = new SqlProjectionCursor();
    cursor.init(null, con.con, metaCursor, includeProjectionIndexes2, includeProjectionNames);

    return cursor;
  }

  /**
   * Admin check first, then SqlHelp builds the status dataset from the session connection.
   */
  public static DataSet GET_DATABASE_STATUS(LDriverConnection con) {
    DataStoreConnection cur = getAdminConnection(con);
    return SqlHelp.getDatabaseStatus(cur);
  }

  /**
   * Helper to alter DATABASE properties
   */
  public static final void ALTER_DATABASE(LDriverConnection con,
                                          String propertyList) {
    // Rewrites database properties from a name and value list. The current properties are read,
    // copied into a new temp row, overwritten by applyPropertyString, posted and committed. The
    // log settings are then reloaded, but only if STORE_VERSION, BLOCK_SIZE and
    // DEFAULT_SCHEMA_NAME came out unchanged. If any of those changed, the commit still stands but
    // nothing is reloaded here.
    DataStoreConnection destinationCon = getAdminConnection(con);
    destinationCon.getDataStore();
    // A new TxManager. Each log setting below is copied in only when its column is non-null, so a
    // null column leaves the manager's own value.
    TxManager mgr = new TxManager();
    // Holds the properties as they were before the change; the edited copy is compared against it
    // after the commit.
    ReadRow row = GET_DATABASE_PROPS(con);

    // temporary database table that we can apply the new values to
    DataSet dataSet = createDatabaseTable(destinationCon);
    dataSet.insertRow(false);

    // copy existing properties to the temp table row
    row.copyTo(dataSet);
    // A name with no value, or one that is not a column, throws here before post. The commit below
    // is then never reached for that call.
    applyPropertyString(propertyList, dataSet);
    dataSet.post();

    // commit properties to database
    SqlHelp.ignoreCommit(destinationCon, false);
    // Runs right after ignoreCommit(destinationCon, false) on the same connection; keep that order
    // when moving either line.
    destinationCon.commit();

    // load changes into current database instance
    if (dataSet.getInt("STORE_VERSION") == row.getInt("STORE_VERSION") &&
        dataSet.getInt("BLOCK_SIZE") == row.getInt("BLOCK_SIZE") &&
        dataSet.getString("DEFAULT_SCHEMA_NAME").equals(row.getString("DEFAULT_SCHEMA_NAME"))) {
      // Example: a list of just MAX_OPEN_LOGS=4 leaves the three compared fields alone, so this
      // branch runs. setMaxOpenLogs(4) is applied along with every other non-null log column that
      // copyTo brought over from the old row.
      if (!dataSet.isNull("LOG_BLOCK_SIZE"))
        mgr.setLogBlockSize(dataSet.getInt("LOG_BLOCK_SIZE"));
      if (!dataSet.isNull("A_LOG_DIR"))
        mgr.setALogDir(dataSet.getString("A_LOG_DIR"));
      if (!dataSet.isNull("LOG_ENABLED"))
        mgr.setEnabled(dataSet.getBoolean("LOG_ENABLED"));
      if (!dataSet.isNull("LOG_PREALLOCATE_COUNT"))
        mgr.setPreallocateCount(dataSet.getInt("LOG_PREALLOCATE_COUNT"));
      if (!dataSet.isNull("MAX_LOG_SIZE"))
        mgr.setMaxLogSize(dataSet.getInt("MAX_LOG_SIZE"));
      if (!dataSet.isNull("MAX_OPEN_LOGS"))
        mgr.setMaxOpenLogs(dataSet.getInt("MAX_OPEN_LOGS"));
      if (!dataSet.isNull("RECORD_STATUS"))
        mgr.setRecordStatus(dataSet.getBoolean("RECORD_STATUS"));
      if (!dataSet.isNull("SOFT_COMMIT"))
        mgr.setSoftCommit(dataSet.getBoolean("SOFT_COMMIT"));
      if (!dataSet.isNull("CHECKPOINT_FREQUENCY"))
        mgr.setCheckFrequency(dataSet.getInt("CHECKPOINT_FREQUENCY"));
      // The store is shut down and opened again with the new manager, so it picks up the new log
      // settings; the open reopens the caller's connection, which the shutdown closed.
      SqlHelp.setTxManager(destinationCon, mgr);
      destinationCon.open();

      if (!mgr.isEnabled()) {
        // transaction logging turned off: shut down and reopen read only
        destinationCon.getDataStore().shutdown();
        destinationCon.setReadOnly(!mgr.isEnabled());
        destinationCon.setReadOnly(true);
        destinationCon.open();
      }
    }
  }

  /**
   * Helper to obtain DATABASE row.
   */
  public static DataSet GET_DATABASE_PROPS(LDriverConnection con) {
    // Uses the session connection without the admin check. ALTER_DATABASE reads its before-values
    // through here.
    DataStoreConnection sessionCon = con.getCon();
    DataSet dataSet = createDatabaseTable(sessionCon);
    return SqlHelp.getDatabaseProps(sessionCon, dataSet);
  }

  /**
   * Shared by GET_DATABASE_PROPS and ALTER_DATABASE, which both need an empty, already open table.
   */
  private static DataSet createDatabaseTable(DataStoreConnection sessionCon) {
    DataSet dataSet;
    // Each call builds a new temp table. The table is opened here so
    // callers can insert into it or fill it at once.
    StorageDataSet truckConnection = SqlHelp.createTempTable(sessionCon);
    dataSet = TempTable.makeDatabaseTable(truckConnection);
    dataSet.open();
    return dataSet;
  }

  /**
   * Reads tokens as name and value pairs and writes each value into the same-named column,
   * converted by the column's type. '=', ',' and newline are interchangeable delimiters, so
   * "A=1,B=2" and "A,1\nB,2" split alike. Spaces are not delimiters and stay inside tokens. An
   * empty list changes nothing.
   */
  private static void applyPropertyString(String propertyList, ReadWriteRow dataRow) {
    // apply new property value(s) to row
    StringTokenizer st = new StringTokenizer(propertyList, "=,\n");
    while (st.hasMoreTokens()) {
      String propertyName = st.nextToken();
      String propertyValue = st.hasMoreTokens() ? st.nextToken() : null;
      // A trailing name with no value, as in "A=1,B", throws here; pairs before it are already
      // written to the row.
      if (propertyValue == null) {
        throw new DataStoreException(2070, Res.bundle.format(48, propertyName));
      }
      Column col = dataRow.hasColumn(propertyName);
      // A name that matches no column throws before any conversion.
      if (col == null)
        throw new DataStoreException(2070, Res.bundle.format(8, propertyName));

      switch (col.getDataType()) {
        case Variant.INT:
          // A non-numeric value throws NumberFormatException from the parse; the LONG case below
          // does the same.
          dataRow.setInt(propertyName, Integer.parseInt(propertyValue));
          break;

        case Variant.LONG:
          dataRow.setLong(propertyName, Long.parseLong(propertyValue));
          break;

        case Variant.BOOLEAN:
          // Boolean.valueOf yields true only for "true", ignoring case; any other text, such as
          // "yes" or "1", sets false.
          dataRow.setBoolean(propertyName, Boolean.valueOf(propertyValue).booleanValue());
          break;

        case Variant.STRING:
          dataRow.setString(propertyName, propertyValue);
          break;
        // Columns of other types accept the pair without error but are left unchanged.
        default:
          break;
      }
    }
  }


  /**
   * Helper to obtain LOCKS.
   */
  public static final DataSet GET_LOCKS(LDriverConnection con) {
    return con.getCon().dumpLocks();
  }

  /**
   * Helper to obtain STATUS_LOGS.
   */
  public static final DataSet GET_STATUS_LOGS(LDriverConnection con) {
    // Lists status log files in a new temp table, one row per log id, with name, modification time
    // and length. If the store has no TxManager, the table comes back open and empty.
    DataStoreConnection cur = con.getCon();
    StorageDataSet dataSet = TempTable.makeStatusLogTable(
        SqlHelp.createTempTable(cur));
    dataSet.open();
    if (cur.getDataStore().getTxManager() != null) {
      int min = cur.getNewestLogId();
      int max = cur.getOldestLogId();
      // Ids run from getNewestLogId up to getOldestLogId inclusive. For example, values 3 and 5
      // give rows for 3, 4 and 5, and a first value above the second gives no rows.
      for (int i = min; i <= max; i++) {
        dataSet.insertRow(false);
        String name = cur.makeStatusLogName(i);
        // The File is used only for its metadata. A missing file still gets a row, and
        // File.length() reports 0 for it.
        File f = new File(name);
        dataSet.setString("ID", Integer.toString(i));
        dataSet.setString("NAME", name);
        dataSet.setTimestamp("LAST_MODIFIED", PlatformUtil.lastModified(f));
        dataSet.setLong("LENGTH", f.length());
        dataSet.post();
      }
    }
    return dataSet;
  }

  /**
   * Return a requested STATUS_LOG in the form of an InputStream.
   */
  public static final InputStream GET_STATUS_LOG(LDriverConnection con,
                                                 int logId, long offset) {
    // Opens the log file for logId, wraps it in a StatusLogStream, and skips offset bytes before
    // handing it back; the caller is left to close the stream.
    String name = con.getCon().makeStatusLogName(logId);

    try {
      InputStream stream = new StatusLogStream(new FileInputStream(name));
      stream.skip(offset);
      return stream;
    }
    catch (IOException ex) {
      // The IOException is handed to DataSetException.IOException; null is returned only if that
      // call returns normally.
      DataSetException.IOException(ex);
      return null;
    }
  }

  /**
   * Returns the newest status log ID.
   * @return the newest status log ID.
   */
  public static final int GET_NEWEST_STATUS_LOG_ID(LDriverConnection con) {
    return con.getCon().getNewestLogId();
  }

  /**
   * Returns the oldest status log ID.
   * @return the oldest status log ID.
   */
  public static final int GET_OLDEST_STATUS_LOG_ID(LDriverConnection con) {
    return con.getCon().getOldestLogId();
  }

  /**
   * Gets the database status messages filter.
   * @return the database status message filter
   */
  public static final int GET_DATABASE_STATUS_LOG_FILTER(LDriverConnection con) {
    return con.getCon().getDatabaseStatusLogFilter();
  }

  /**
   * Sets the database status messages filter.
   * @param filter the database status messages filter
   */
  public static final void SET_DATABASE_STATUS_LOG_FILTER(LDriverConnection con, int filter) {
    // Both filter setters, like the getters around them, go straight to the session connection
    // without the admin check.
    con.getCon().setDatabaseStatusLogFilter(filter);
  }

  /**
   * Gets the status messages filter.
   * @return the status message filter
   */
  public static final int GET_STATUS_LOG_FILTER(LDriverConnection con) {
    return con.getCon().getStatusLogFilter();
  }

  /**
   * Sets the status messages filter.
   * @param filter the status messages filter
   */
  public static final void SET_STATUS_LOG_FILTER(LDriverConnection con, int filter) {
    con.getCon().setStatusLogFilter(filter);
  }

  /**
   * Gets a result set of the role grants.
   */
  public static final BResult GET_ROLE_GRANTS(LDriverConnection con, boolean defined) throws SQLException {
    // Builds the query by appending fragments. StringBuffer adds no separators, so each fragment
    // starts with spaces to keep words apart, as with "WHERE" followed by "  P.OBJECT_ID = -1
    // AND". The last AND is completed by the grantee condition appended after it.
    DataStoreConnection cur = con.getCon();
    StringBuffer qry = new StringBuffer();
    // Stores whose getVersion is below 720896 get the fallback query instead.
    if (cur.getVersion() >= 720896) {
      // get the grants
      qry.append("SELECT");
      qry.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.ROLE)    AS ROLE_NAME,");
      qry.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      qry.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      qry.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      qry.append("FROM SYS.\"PRIVILEGES\" P ");
      qry.append("WHERE");
      qry.append("  P.OBJECT_ID = -1 AND");
      qry.append("  P.COLUMN_NAME IS NULL AND");
      qry.append("  P.PRIVILEGE = 10 AND");
      // defined true keeps grantees with ID -20 or lower, the range GET_ROLES lists; false keeps
      // IDs of 1 and up, the range GET_USERS lists.
      if (defined)
        qry.append("  P.GRANTEE<=-20");
      else
        qry.append("  P.GRANTEE>=1");
    }
    else {
      // older versions: an empty result
      qry.append("SELECT");
      // ''||NULL gives a null of string type, so the fallback still has a character column under
      // the expected name.
      qry.append("  ''||NULL AS ROLE_NAME ");
      qry.append("FROM \"/SYS/USERS\" ");
      qry.append("WHERE");
      qry.append("  ID<0");
    }

    return runQuery(con, qry.toString());
  }

  /**
   * Gets a result set of the database privileges.
   */
  public static final BResult GET_DATABASE_PRIVILEGES(LDriverConnection con, boolean defined) throws SQLException {
    // Same shape and version gate as GET_ROLE_GRANTS, but over rows with OBJECT_ID -2 and ROLE 0,
    // with the PRIVILEGE code turned into a name.
    DataStoreConnection cur = con.getCon();
    StringBuffer qry = new StringBuffer();
    if (cur.getVersion() >= 720896) {
      // get the grants
      qry.append("SELECT");
      qry.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      qry.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      qry.append("  (CASE P.PRIVILEGE");
      // Codes 0 and 2 both read STARTUP; a code not listed, such as 9, reads '?'.
      qry.append("    WHEN 0 THEN 'STARTUP'");
      qry.append("    WHEN 2 THEN 'STARTUP'");
      qry.append("    WHEN 1 THEN 'ADMINISTRATOR'");
      qry.append("    WHEN 3 THEN 'WRITE'");
      qry.append("    WHEN 4 THEN 'CREATE'");
      qry.append("    WHEN 5 THEN 'DROP'");
      qry.append("    WHEN 6 THEN 'RENAME'");
      qry.append("    WHEN 7 THEN 'CREATE_ROLES'");
      qry.append("    WHEN 8 THEN 'CREATE_SCHEMAS'");
      qry.append("    ELSE '?' END) AS PRIVILEGE,");
      qry.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      qry.append("FROM SYS.\"PRIVILEGES\" P ");
      qry.append("WHERE");
      qry.append("  P.OBJECT_ID = -2 AND");
      qry.append("  P.COLUMN_NAME IS NULL AND");
      qry.append("  P.ROLE = 0 AND");
      // defined chooses the same grantee ranges as in GET_ROLE_GRANTS.
      if (defined)
        qry.append("  P.GRANTEE<=-20");
      else
        qry.append("  P.GRANTEE>=1");
    }
    else {
      // older versions: an empty result
      qry.append("SELECT");
      qry.append("  ''||NULL AS GRANTOR ");
      qry.append("FROM \"/SYS/USERS\" ");
      qry.append("WHERE");
      qry.append("  ID<0");
    }

    return runQuery(con, qry.toString());
  }

  /**
   * Gets a result set of the routine grants.
   */
  public static final BResult GET_PROCEDURE_PRIVILEGES(LDriverConnection con) throws SQLException {
    // Lists EXECUTE grants (PRIVILEGE 9) by joining each privilege row to SYS.OBJECT_ID on
    // INTERNALROW, and skips rows whose GRANTOR is -1. Unlike the other two grant listings, it has
    // no defined filter.
    DataStoreConnection cur = con.getCon();
    StringBuffer qry = new StringBuffer();
    if (cur.getVersion() >= 720896) {
      // get the grants
      qry.append("SELECT");
      qry.append("  ''||NULL AS PROCEDURE_CAT,");
      // Schema and name are cut from STORENAME. For a value shaped like /APP/PROC, SUBSTRING from
      // 3 is PP/PROC, whose first slash is at 3, so the schema is the 3 characters from position
      // 2: APP. On the next line, LOCATE finds the slash at or after position 2 at 5, so the name
      // starts at 6: PROC.
      qry.append("  SUBSTRING(O.STORENAME FROM 2 FOR POSITION('/' IN SUBSTRING(O.STORENAME FROM 3))) AS PROCEDURE_SCHEM,");
      qry.append("  SUBSTRING(O.STORENAME FROM 1 + {fn LOCATE('/',O.STORENAME,2)}) AS PROCEDURE_NAME,");
      qry.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      qry.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      qry.append("  'EXECUTE' AS PRIVILEGE,");
      qry.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      qry.append("FROM SYS.\"PRIVILEGES\" P, SYS.OBJECT_ID O ");
      qry.append("WHERE");
      qry.append("  P.OBJECT_ID = O.INTERNALROW AND");
      qry.append("  P.PRIVILEGE=9 AND");
      qry.append("  P.GRANTOR<>-1");
    }
    else {
      // older versions: an empty result
      qry.append("SELECT");
      qry.append("  ''||NULL AS PROCEDURE_CAT ");
      qry.append("FROM \"/SYS/USERS\" ");
      qry.append("WHERE");
      qry.append("  ID<0");
    }

    return runQuery(con, qry.toString());
  }

  /**
   * Verifies each directory stream whose StoreName matches pattern, where % stands for any run of
   * characters and _ for one. Results come back through the caller's arrays: returnData[0] gets
   * the error total and returnBuffer[0] the verifier's log text. Both arrays need at least one
   * slot.
   */
  public static final void VERIFY(LDriverConnection con,
                                  String pattern, int flags,
                                  int errorLimit, int[] returnData,
                                  String[] returnBuffer) {

    int error = 0;
    PatternMatch pm = new PatternMatch();
    pm.setPattern(pattern);
    pm.setMultiChar('%');
    pm.setSingleChar('_');
    // The pattern is validated before the directory is opened or walked.
    pm.validate();

    DataStoreConnection cur = con.getCon();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    PrintStream logStream = new PrintStream(stream);
    StorageDataSet directory = cur.openDirectory();
    directory.first();
    try {
      while (directory.inBounds()) {
        if (pm.match(directory.getString("StoreName"))) {
          // StreamVerifier.verify writes its findings to logStream and returns an error count,
          // which is added to the total.
          error += StreamVerifier.verify(cur, directory, logStream, flags, errorLimit);
          errorLimit -= error;
        }
        directory.next();
      }
    }
    catch (DataSetException ex) {
      // A DataSetException ends the walk at the current stream and counts as one extra error. Its
      // stack trace goes into the returned text instead of propagating.
      error++;
      ex.printStackTrace(logStream);
    }
    returnData[0] = error;
    int len = stream.toByteArray().length;
    // PrintStream wrote with the platform default charset, and this String constructor decodes
    // with the same one.
    returnBuffer[0] = new String(stream.toByteArray(), 0, len);
    logStream.close();
  }


  /**
   * Builds the pattern /prefix/suffix and delegates. A null prefix or suffix becomes %, so ("APP",
   * null) gives /APP/% and both null give /%/%.
   */
  public static final void VERIFY(LDriverConnection con,
                                  String setName, String streamPrefix,
                                  String streamSuffix, int flags,
                                  int errorLimit, int[] returnData,
                                  String[] returnBuffer) {
    if (streamPrefix == null)
      streamPrefix = "%";
    if (streamSuffix == null)
      streamSuffix = "%";
    StringBuffer pattern = new StringBuffer();
    pattern.append("/");
    pattern.append(streamPrefix);
    pattern.append("/");
    pattern.append(streamSuffix);
    VERIFY(con, pattern.toString(), flags, errorLimit, returnData, returnBuffer);
  }

  /**
   * Close all of the connections to the database server from the calling
   * connection.
   * @param con the calling connection
   */
  public static final void CLOSE_OTHER_CONNECTIONS(LDriverConnection con) {
    // Admin check first. A null DataStore means nothing is closed.
    DataStoreConnection cur = getAdminConnection(con);
    DataStore ds = cur.getDataStore();
    if (ds != null) {
      Vector connections = ds.getOpenConnections(cur);
      for (int i = 0; i < connections.size(); i++) {
        DataStoreConnection otherCon = (DataStoreConnection) connections.elementAt(i);
        // The caller's own connection is skipped by identity. Connections with a server id are
        // closed through their ServerConnection, with the caller passed along; the rest are closed
        // directly.
        if (otherCon != cur) {
          if (SqlHelp.getServerId(otherCon) != null)
            ((ServerConnection) SqlHelp.getServerId(otherCon)).forceClose(cur);
          else
            otherCon.close();
        }
      }
    }
  }

  /**
   * Closes a server connection.
   * @param con the calling connection
   * @param id the connection id
   * @param birth the connection birth time
   * @return true if connection closes okay; false if not
   */
  public static final boolean CLOSE_CONNECTION(LDriverConnection con, int id, long birth) {
    // Only a caller that has a server id can close by id and birth; any other caller gets false
    // and nothing is tried. GET_CONNECTIONS rows carry both ID and BIRTH for the target.
    DataStoreConnection csc = getAdminConnection(con);
    Object o = SqlHelp.getServerId(csc);
    // this can only work with server connections
    return (o == null) ? false : ((ServerConnection) o).closeConnection(id, birth);
  }

  /**
   * Returns a dataset containing all current connections for this
   * data store.
   */
  public static final DataSet GET_CONNECTIONS(LDriverConnection con) {
    // No admin check here. A caller without a server id gets a new temp table; a server caller
    // gets its ServerConnection's connections dataset. In both cases a row is then appended for
    // each open connection on the store that has no server id.
    Object o = SqlHelp.getServerId(con.getCon());
    DataStoreConnection cur = con.getCon();
    DataSet dataSet;
    // if not a server connection then we make a temp table for the connection data
    if (o == null) {
      StorageDataSet truckConnection = SqlHelp.createTempTable(cur);
      dataSet = TempTable.makeConnectionsTable(truckConnection);
      dataSet.open();
    }
    else
      dataSet = ((ServerConnection) o).getConnections();

    dataSet.open();

    Vector connections = cur.getDataStore().getOpenConnections(cur);
    Variant v = new Variant();
    // Moves to the end of the dataset before the inserts.
    dataSet.last();
    for (int i = 0; i < connections.size(); i++) {
      DataStoreConnection otherCon = (DataStoreConnection) connections.elementAt(i);
      if (SqlHelp.getServerId(otherCon) == null) {
        dataSet.insertRow(false);
        dataSet.setInt("ID", SqlHelp.getConId(otherCon));
        dataSet.setString("USER", DataStoreConnection.formatName(otherCon));
        dataSet.setString("FILE_NAME", otherCon.getFileName());
        dataSet.setString("REMARKS", otherCon.getRemarks());
        // The birth time in milliseconds is set on one reused Variant as a timestamp, then written
        // to the row from it.
        v.setTimestamp(SqlHelp.getBirthTimeMillis(otherCon));
        dataSet.setVariant("BIRTH", v);
        dataSet.post();
      }
    }

    return dataSet;
  }

  /**
   * Alter a mirror schedule.
   * @param scheduleId the schedule id
   * @param remark the schedule remark
   */
  public static final void ALTER_MIRROR_SCHEDULE(LDriverConnection con,
                                                 long scheduleId,
                                                 String remark) {
    // Java evaluates the receiver before the arguments, so the required mirror manager is looked
    // up before getAdminConnection runs its admin check. The same order holds in the other mirror
    // routines written this way.
    getRequiredMirrorManager(con).adminAlterMirrorSchedule(
        getAdminConnection(con), scheduleId, remark);
  }

  /**
   * Drop a mirror schedule.
   * @param scheduleId the schedule id.
   */
  public static final void DROP_MIRROR_SCHEDULE(LDriverConnection con,
                                                long scheduleId) {
    getRequiredMirrorManager(con).adminDropMirrorSchedule(
        getAdminConnection(con), scheduleId);
  }

  /**
   * Creates a mirror schedule.
   * @param name the schedule name
   * @param remark any remarks for the schedule
   * @return the id for the mirror schedule
   */
  public static final long CREATE_MIRROR_SCHEDULE(LDriverConnection con,
                                                  String name, String remark)
      throws SQLException {
    return getRequiredMirrorManager(con).adminCreateMirrorSchedule(
        getAdminConnection(con), name, remark, true);
  }

  /**
   * Alter mirror on primary.
   * @param mirrorName the name for the mirror
   * @param remark the remarks to be associated with the mirror
   */
  public static final void ALTER_MIRROR(LDriverConnection con,
                                        String mirrorName, String remark) {
    getRequiredMirrorManager(con).adminAlterMirror(getAdminConnection(con),
        mirrorName, remark);
  }

  /**
   * Drop mirror on primary.
   * @param mirrorName the name for the mirror
   */
  public static final void DROP_MIRROR(LDriverConnection con, String mirrorName) {
    getRequiredMirrorManager(con).adminDropMirror(getAdminConnection(con),
        mirrorName);
  }

  /**
   * Creates a mirror.
   * @param mirrorName the mirror name
   */
  public static final long CREATE_MIRROR(LDriverConnection con,
                                         String mirrorName) throws SQLException {
    // Uses getMirrorManager rather than the required lookup, as GET_THIS_MIRROR and GET_MIRRORS
    // do.
    return getMirrorManager(con).adminCreateMirror(getAdminConnection(con),
        mirrorName);
  }

  /**
   * Sets the primary mirror.
   * @param mirrorId the mirror id
   */
  public static final void SET_PRIMARY_MIRROR(LDriverConnection con,
                                              long mirrorId, boolean force,
                                              boolean restart)
      throws SQLException {
    // Here the admin check runs first, before the mirror manager is looked up.
    DataStoreConnection cur = getAdminConnection(con);
    getRequiredMirrorManager(con).adminSetPrimaryMirror(cur, mirrorId, force, restart);
  }

  /**
   * Validates the primary mirror.
   */
  public static final void VALIDATE_PRIMARY_MIRROR(LDriverConnection con) {
    DataStoreConnection cur = getAdminConnection(con);
    getRequiredMirrorManager(con).adminValidatePrimaryMirror(cur);
  }

  /**
   * Returns the calling connection mirror id.
   * @param con the calling connection
   * @return the mirror id
   */
  public static final long GET_MIRROR_ID(LDriverConnection con) {
    // Reads the mirror id from the session connection without the admin check.
    return MirrorManager.getMirrorId(con.getCon());
  }

  /**
   * Force a mirror synch on primary.
   * @param mirrorName the name of the mirror to synch
   */
  public static final void SYNCH_MIRROR(LDriverConnection con,
                                        String mirrorName)
      throws SQLException {
    getRequiredMirrorManager(con).adminSynchMirror(getAdminConnection(con), mirrorName);
  }

  /**
   * Get the status of the current mirror.
   * @param con the calling connection
   * @return a dataset containing the mirror status
   */
  public static final DataSet GET_THIS_MIRROR(LDriverConnection con,
                                              boolean extended) {
    // Passes a null restriction and false; GET_MIRRORS passes the caller's restriction and true.
    // Both pass extended on unchanged.
    return getMirrorManager(con).getMirrorStatus(con.getCon(), null, false, extended);
  }

  /**
   * Get mirrors for this server.
   * @param con the calling connection
   * @param restriction the mirror restriction
   * @return a dataset containing the registered mirrors
   */
  public static final DataSet GET_MIRRORS(LDriverConnection con,
                                          String restriction, boolean extended) {
    return getMirrorManager(con).getMirrorStatus(con.getCon(), restriction, true, extended);
  }

  private static MirrorManager getMirrorManager(LDriverConnection con) {
    // Passes true as the second argument, unlike getRequiredMirrorManager, which calls a separate
    // MirrorManager method.
    return MirrorManager.getMirrorManager(con.getCon(), true);
  }

  private static MirrorManager getRequiredMirrorManager(LDriverConnection con) {
    return MirrorManager.getRequiredMirrorManager(con.getCon());
  }

  /**
   * Each routine that goes through here runs Internals.adminRequired on the session connection
   * before using it. It gets back the same connection object, not a new one.
   */
  private static final DataStoreConnection getAdminConnection(LDriverConnection con) {
    DataStoreConnection cur = con.getCon();
    Internals.adminRequired(cur);
    return cur;
  }
}
