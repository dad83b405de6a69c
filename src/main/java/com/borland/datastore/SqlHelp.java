package com.borland.datastore;

import com.borland.datastore.driver.ServerConnection;
import com.borland.datastore.query.Expr;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.driver.MetaCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The storage engine's services for the SQL engine, the driver and the server. The static
 * methods work on a given connection; an instance serves one query session's connection.
 */
public class SqlHelp {
  DataStoreConnection con;
  public SqlExecLog execLog;
  /** The user and role a routine call runs under, kept to restore them afterwards. */
  private int pushedUser;
  private long lastGeneratedId;
  private String lastGeneratedTable;
  private int tempCount;

  public SqlHelp(DataStoreConnection con) {
    this.con = con;
  }

  // ---------------------------------------------------------------- licence

  /**
   * True when the licence in force is a desktop licence. Without a licence this raises the
   * licence error naming the directories searched.
   */
  public static boolean isDesktop() {
    return LicenseInfo.getInstance().isDesktop();
  }

  public static DataSet getLicense(StorageDataSet ds, boolean all) {
    LicenseInfo.getInstance().describe(ds, all);
    return ds;
  }

  public static DataSet getLicenseSearchDirs(StorageDataSet ds) {
    LicenseInfo.getInstance().describeFiles(ds);
    return ds;
  }

  // ---------------------------------------------------------------- connection settings

  public static PrintLogContext getPrintLogContext(DataStoreConnection con) {
    return con.logContext;
  }

  public static void adminRequired(DataStoreConnection con) {
    Internals.adminRequired(con);
  }

  public static StorageDataSet createTempTable(DataStoreConnection con) {
    return con.newStorageDataSet();
  }

  public static StreamProperties createStreamProperties() {
    return new StreamProperties();
  }

  /**
   * Counts a running statement or an open result on the connection up (1) or down (-1); another
   * connection's lock request does not commit a connection whose count is nonzero.
   */
  public static void countActive(DataStoreConnection con, int count) {
    if (con != null) {
      synchronized (con) {
        con.activeCount += count;
      }
    }
  }

  public static void purgeDeleted(DataStoreConnection con) {
    con.purgeDeleted();
  }

  public static int getSessionGen(DataStoreConnection con) {
    return con.stateVersion;
  }

  public final void incSessionGen() {
    con.stateVersion++;
  }

  public static Object getServerId(DataStoreConnection con) {
    return con.pendingObject;
  }

  public static void setServerId(DataStoreConnection con, ServerConnection server) {
    con.pendingObject = server;
  }

  public static int getConId(DataStoreConnection con) {
    return con.connectionId;
  }

  public static long getBirthTimeMillis(DataStoreConnection con) {
    return con.createdAt;
  }

  public static int getStoreVersion(DataStoreConnection con) {
    return con.getVersion();
  }

  /**
   * Sets whether commits are ignored, as while a routine runs; returns the previous setting.
   */
  public static boolean ignoreCommit(DataStoreConnection con, boolean ignore) {
    return con.swapClosingFlag(ignore);
  }

  public static void resetTransaction(DataStoreConnection con) {
    con.resetCurrentTx();
  }

  public static void setPlatform(DataStoreConnection con, int platform) {
    con.platform = platform;
  }

  public static int getPlatform(DataStoreConnection con) {
    return con.platform;
  }

  /**
   * Makes the DataStore that created a database its internal opener (connection kind 3), which
   * holds no ordinary connection count.
   */
  public static void setOpener(DataStore store) {
    store.connectionKind = 3;
    store.releaseSharedCounter();
  }

  /** Installs the manager as TxStoreLink.reopenStore applies settings: the store is shut down and opened again with it. */
  public static void setTxManager(DataStoreConnection con, TxManager manager) {
    DataStore store = con.getDataStore();
    store.shutdown();
    store.setTxManager(manager);
    store.open();
  }

  public static void setTxRequired(DataStoreConnection con) {
    con.setProperShutdownRequired(true);
  }

  public static void setTriggerFactory(DataStoreConnection con, QueryEngine engine) {
    con.triggerFactory = engine;
  }

  public static void setConProps(DataStoreConnection con, int noInstantSync, int purpose, boolean commitOnClose) {
    con.mirrorLevel = noInstantSync;
    con.connectMode = purpose;
    con.commitOnClose = commitOnClose;
  }

  public static void setHeuristicCompletion(DataStoreConnection con, int completion) {
    // the heuristic outcome (1 commit, 2 rollback, 3 none) that a prepare record keeps
    con.sessionState = completion;
  }

  public static void setDiagWriter(DataStoreConnection con, PrintWriter writer) {
    con.logWriter = writer;
  }

  public static void setExtendedMetaData(DataStoreConnection con, boolean extended) {
    con.flagged = extended;
  }

  public static boolean isExtendedMetaData(DataStoreConnection con) {
    return con.flagged;
  }

  public static boolean isPrivateDefaultSchema(DataStoreConnection con, String schema) {
    return con.isDefaultSchemaName(schema);
  }

  public static String getResourceName(DataStoreConnection con) {
    return con.getFileName();
  }

  public static boolean mirrorCanClose(DataStoreConnection con) {
    DataStore store = con.getDataStore();
    return store.mirrorManager == null || !store.mirrorManager.isActive();
  }

  public static DataSet getDatabaseStatus(DataStoreConnection con) {
    StorageDataSet ds = createTempTable(con);
    ds.addColumn("STATUS", 16);
    ds.open();
    StringBuffer status = new StringBuffer();
    con.getDataStore().appendStatus(status);
    ds.insertRow(false);
    ds.setString("STATUS", status.toString());
    ds.post();
    return ds;
  }

  /**
   * Fills the database table with one row of the database's settings.
   */
  public static DataSet getDatabaseProps(DataStoreConnection con, DataSet ds) {
    DataStore store = con.getDataStore();
    TxManager tm = store.getTxManager();
    ds.insertRow(false);
    ds.setInt("STORE_VERSION", store.formatVersion);
    ds.setInt("BLOCK_SIZE", con.getBlockSize());
    ds.setString("DEFAULT_SCHEMA_NAME", store.isSchemaUsed() ? "DEFAULT_SCHEMA" : "");
    if (tm != null) {
      ds.setBoolean("LOG_ENABLED", tm.isEnabled());
      ds.setString("A_LOG_DIR", tm.getALogDir());
      ds.setInt("LOG_BLOCK_SIZE", tm.getLogBlockSize());
      ds.setInt("LOG_PREALLOCATE_COUNT", tm.getPreallocateCount());
      ds.setInt("MAX_LOG_SIZE", tm.getMaxLogSize());
      ds.setInt("MAX_OPEN_LOGS", tm.getMaxOpenLogs());
      ds.setBoolean("RECORD_STATUS", tm.isRecordStatus());
      ds.setBoolean("SOFT_COMMIT", tm.isSoftCommit());
      ds.setInt("CHECKPOINT_FREQUENCY", tm.getCheckFrequency());
    }
    ds.post();
    return ds;
  }

  // ---------------------------------------------------------------- transactions

  public final void setSavepoint(Savepoint point) {
    con.recordSavepoint(point);
  }

  public final boolean rollback(Savepoint point) {
    return con.rollback(point);
  }

  public final Object getSqlMonitor() {
    return con.getSyncLock();
  }

  public final int getSortMemory() {
    return con.dataStore.getMaxSortBuffer();
  }

  public final int getViewGeneration() {
    return con.dataStore.viewGeneration;
  }

  public final void invalidateChildViews(String name) {
    con.dataStore.viewGeneration++;
  }

  public final void setGeneratedID(long id, String table) {
    lastGeneratedId = id;
    lastGeneratedTable = table;
  }

  // ---------------------------------------------------------------- locks

  public final void lock(StorageDataSet ds, int mode) {
    StoreMatrixData data = (StoreMatrixData) MatrixData.getData(ds);
    data.lockManager.lockConnection(con);
    data.bindConnection(con);
    data.setLockMode(con.lockMaskFor(mode));
    data.lockManager.unlockConnection(con, false);
  }

  /**
   * Waits for the lock a statement was refused, then lets the statement run again.
   */
  public final void lock(TxException refused) {
    if (refused.owner != null) {
      // what the refused statement still holds of the table is let go first: the holder of the lock
      // waited for may need the table to go on to its commit
      refused.owner.unlockConnection(con, true);
      if (refused.table != null) {
        // a stream lock refused at once (throwRowError): it is waited for, up to the lock wait time
        refused.owner.acquireStreamLock(con, refused.table, refused.errorOffset, true);
      }
      refused.owner.lockConnection(con);
      refused.owner.unlockConnection(con, false);
    }
  }

  public final void lockRow(TxException refused) {
    lock(refused);
  }

  public final void lockRow(Cursor cursor, boolean shared) {
    DataStoreRowCursor table = cursor.asStoreCursor();
    StoreMatrixData data = (StoreMatrixData) table.storeTable.owner.findTable(table.name()).cursor;
    data.acquireRowLock(con, cursor.getThisInternalRow(0), shared, true);
  }

  public final void lockDataSet(StorageDataSet ds, boolean lock) {
    StoreMatrixData data = (StoreMatrixData) MatrixData.getData(ds);
    if (lock) {
      if (StoreMatrixData.lockFor(ds, con) == null) {
        // another connection closed the table's data set: the statement runs again, prepared anew
        TxException.throwRowError(null, null, 0);
      }
    } else if (data != null) {
      data.lockManager.unlockConnection(con, false);
    }
  }

  // ---------------------------------------------------------------- tables and views

  public static boolean exists(DataStoreConnection con, String name, int type) {
    return con.streamExists(name, type);
  }

  public static StreamProperties getStreamProperties(DataStoreConnection con, String name, short type) {
    return con.owner.getStreamProperties(con, name, type);
  }

  public static boolean parseProperties(DataStoreConnection con, StreamProperties properties, String name, String text, short type) {
    properties.tableName = name;
    properties.text = text;
    properties.streamType = type;
    return con.owner.loadProperties(properties, type, con.workspaceLink);
  }

  /**
   * True when the table or view exists; fills info with its object id, columns and view text.
   */
  public final boolean existsTableOrView(String name, SqlObjInfo info) {
    info.viewDef = null;
    info.objectId = -1;
    info.columns = null;
    if (!con.streamExists(name, -32768)) {
      return false;
    }
    StreamProperties p = con.getStreamProperties(name, true);
    info.objectId = p.getObjectId();
    info.viewDef = p.getViewDefinition();
    Column[] columns = p.getColumns();
    if (columns != null) {
      info.columns = new String[columns.length];
      for (int i = 0; i < columns.length; i++) {
        info.columns[i] = columns[i].getColumnName();
      }
    }
    return true;
  }

  public final long getObjectId(int kind, String name) {
    if (!con.streamExists(name, -32768)) {
      return -1;
    }
    return con.getStreamProperties(name, true).getObjectId();
  }

  public final String getSchemaOwner(String schema) {
    return con.owner.schemaOf(schema);
  }

  public static boolean canSee(DataStoreConnection con, long objectId, String column) {
    return (con.getRights() & 0x1) != 0 || con.owner.security.rightsFor(con, con.getUserId()) != 0;
  }

  /**
   * Refuses the statement unless the user holds the rights on the object (or on its columns).
   */
  public final void check(long objectId, String[] columns, int rights) {
    if (!con.owner.security.holdsRights(con, objectId, columns, rights)) {
      DataStoreException.insufficientPrivileges();
    }
  }

  public final void createView(String name, Column[] columns, String definition, String remarks, String[] keys,
                               boolean updatable, String[] dependencies, boolean checkOption, boolean replace) {
    if (replace) {
      con.owner.dropStream(con, name);
    }
    con.owner.createView(con, name, columns, definition);
    con.dataStore.viewGeneration++;
  }

  public final void dropView(String name, Boolean ifExists) {
    dropTable(name, ifExists);
  }

  public final void dropTable(String name, Boolean ifExists) {
    if (!con.streamExists(name, -32768)) {
      if (ifExists == null || !ifExists.booleanValue()) {
        DataStoreException.raisePairMessageError(con.getFileName(), name);
      }
      return;
    }
    con.owner.renameForeignKeys(con, name, null);
    con.owner.dropStream(con, name);
    con.dataStore.viewGeneration++;
  }

  public final void createSchema(String schema, String owner) {
    con.owner.createSchemaEntry(con, schema, createStreamProperties());
  }

  public final void dropSchema(String schema, Boolean cascade) {
    con.dataStore.methodRegistry.dropSchema(con, schema, cascade);
    // the schema's tables and views go with it under CASCADE, and otherwise refuse the drop as a
    // routine does; the directory is read afresh and walked before any drop changes it
    Vector names = new Vector();
    con.closeDirectory();
    StorageDataSet dir = con.openDirectory();
    for (dir.first(); dir.inBounds(); dir.next()) {
      short type = dir.getShort("Type");
      if (dir.getShort("State") == 1 && (type == -32768 || type == -32760)
          && dir.getString("StoreName").startsWith("/" + schema + "/")) {
        names.addElement(dir.getString("StoreName"));
      }
    }
    if (names.size() > 0 && cascade != Boolean.TRUE) {
      DataStoreException.raiseConnectionWarning(con, (String) names.elementAt(0));
    }
    for (int i = 0, refused = 0; i < names.size(); i++) {
      String name = (String) names.elementAt(i);
      con.closeStream(name, true);
      try {
        dropTable(name, null);
        refused = 0;
      } catch (DataStoreException e) {
        // a table that another table still references (2059) is dropped after it, unless a whole
        // round of the rest drops none
        if (e.getErrorCode() != 2059 || ++refused > names.size() - i) {
          throw e;
        }
        names.addElement(name);
      }
    }
    con.owner.removeSchema(con, schema);
  }

  public static void createIndex(DataStoreConnection con, TableDataSet table, SortDescriptor sort) {
    con.refuseDuplicates = true;
    try {
      table.setSort(sort);
    } finally {
      con.refuseDuplicates = false;
    }
  }

  /**
   * The directory positioned on the named index of the table, or null.
   */
  private static StorageDataSet findIndexRow(DataStoreConnection con, String table, String index) {
    // the directory data set is kept until closed: it is read again to see this connection's own
    // new and dropped indexes; a dropped one stays there in state 4 until it is purged
    con.closeDirectory();
    StorageDataSet dir = con.openDirectory();
    for (dir.first(); dir.inBounds(); dir.next()) {
      // an index that another connection's DDL is writing or dropping may have no properties
      StreamProperties p = dir.getShort("State") == 1 && table.equalsIgnoreCase(dir.getString("StoreName"))
          ? con.getStreamProperties(dir) : null;
      if (p != null && index.equalsIgnoreCase(p.getIndexName())) {
        return dir;
      }
    }
    return null;
  }

  public static boolean dropIndex(DataStoreConnection con, String table, String index) {
    // the table's open data sets close, so the next statements open it without the index; the
    // index is looked for once other connections' DDL on the table has ended
    con.closeStream(table, true);
    StorageDataSet row = findIndexRow(con, table, index);
    if (row == null) {
      return false;
    }
    boolean dropped = con.dropIndexStream(row);
    // and again: another connection's statement may have opened the table, with the index, before
    // it was dropped (a CREATE INDEX of that name then found it there, and inserts kept it up)
    con.closeStream(table, true);
    return dropped;
  }

  /**
   * Drops the table's UNIQUE or PRIMARY KEY constraint of that name, its unique index, as dropIndex
   * does; false when the table has no such index. One whose columns a foreign key references is
   * refused.
   */
  public static boolean dropKey(DataStoreConnection con, String table, String index) {
    StorageDataSet row = findIndexRow(con, table, index);
    if (row == null || (con.getStreamProperties(row).getSortOptions() & SortDescriptor.UNIQUE) == 0) {
      return false;
    }
    Column[] keys = con.getStreamProperties(row).getColumns();
    // the keys of the tables that reference this one, mirrored: their referencing columns are ours
    ForeignKeyDescriptor[] referencing = getStreamProperties(con, table, (short) -32768).getReferencingForeignKeys();
    for (int i = 0; referencing != null && i < referencing.length; i++) {
      String[] columns = referencing[i].referencingColumns;
      int k = 0;
      for (int j = 0; columns != null && columns.length == keys.length - 1 && j < keys.length - 1; j++) {
        for (int c = 0; c < columns.length; c++) {
          if (keys[j].getColumnName().equalsIgnoreCase(columns[c])) {
            k++;
          }
        }
      }
      if (columns != null && k == columns.length) {
        DataSetException.throwFormatted(index, referencing[i].name);
      }
    }
    return dropIndex(con, table, index);
  }

  /**
   * Refuses to drop or rename a column of the table that a foreign key uses, one the table declares
   * or one of another table that references it, as the drop of the table is refused.
   */
  public static void checkKeyColumn(DataStoreConnection con, String table, String column) {
    StreamProperties p = getStreamProperties(con, table, (short) -32768);
    for (int side = 0; p != null && side < 2; side++) {
      // the keys that reference the table are kept mirrored: their referencing columns are its own
      ForeignKeyDescriptor[] keys = side == 0 ? p.referencedForeignKeys : p.referencingForeignKeys;
      for (int i = 0; keys != null && i < keys.length; i++) {
        for (int k = 0; keys[i].referencingColumns != null && k < keys[i].referencingColumns.length; k++) {
          if (keys[i].referencingColumns[k].equalsIgnoreCase(column)) {
            DataStoreException.raiseTripleConnectionError(con, table, side == 0 ? table : keys[i].referencedTableName,
                                                          side == 0 ? keys[i].referencedTableName : table);
          }
        }
      }
    }
  }

  public static boolean indexExists(DataStoreConnection con, String table, String index) {
    return findIndexRow(con, table, index) != null;
  }

  // ---------------------------------------------------------------- users and rights

  public final void createUserOrRole(String name, String password, boolean role) {
    if (role) {
      con.addUserQuiet(name, null, true);
    } else {
      con.addUserQuiet(name, password, false);
    }
  }

  public final void dropUserOrRole(String name, boolean role, Boolean cascade) {
    // DROP ROLE drops a role only, DROP USER a user only
    int id = con.dataStore.findUserId(name);
    if (role != DataStore.isRoleId(id) && id != 0) {
      DataStoreException.raiseCodedError(role ? 139 : 147, name);
    }
    con.removeUser(con.password, name);
  }

  public final void setUserPassword(String user, String password) {
    con.dataStore.setUserPassword(con, user, null, password == null ? null : password.toCharArray());
  }

  public final void setRole(String role) {
    con.setRoleName(role);
  }

  public final int getCurrentUserId() {
    return con.getUserId();
  }

  public final int getCurrentRoleId() {
    return con.getRoleId();
  }

  /**
   * Runs as the given user (the definer of a routine) until restoreUserState.
   */
  public final void pushUser(int user) {
    pushedUser = con.getUserId();
    con.loadUserFromId(user);
  }

  public final void restoreUserState(int userId, String user, int rights, int roleId, String role, int flags) {
    con.loadUserFromId(userId);
    con.swapRights(rights);
    if (role != null) {
      con.setRoleName(role);
    }
  }

  public final void grant(Boolean grantOption, int privilege, String[] objects, boolean cascade, int kind,
                          String grantor, String grantee, String[] columns, String[] users, String[] roles, String[] other) {
    con.owner.security.grantRights(con, grantOption, privilege, objects, cascade, kind, grantor, grantee, columns, users, roles, other);
  }

  public final void revoke(Boolean grantOption, int privilege, String[] objects, boolean cascade, int kind,
                           String grantor, String grantee, String[] columns, String[] users, String[] roles, String[] other,
                           Boolean restrict) {
    con.owner.security.revokeRights(con, grantOption, privilege, objects, cascade, kind, grantor, grantee, columns, users, roles, other, restrict);
  }

  public final Enumeration tablePrivilegeEnumeration(Enumeration previous, String name, long objectId) {
    GrantCursor grants = previous instanceof GrantCursor ? (GrantCursor) previous : new GrantCursor(con);
    return grants.locateGrantAny(name, objectId);
  }

  public final Enumeration columnPrivilegeEnumeration(Enumeration previous, String name, long objectId, String column) {
    GrantCursor grants = previous instanceof GrantCursor ? (GrantCursor) previous : new GrantCursor(con);
    return grants.locateGrant(name, objectId, column);
  }

  public final void closePrivilegeEnumeration(Enumeration grants) {
    if (grants instanceof GrantCursor) {
      ((GrantCursor) grants).reset();
    }
  }

  public static StorageDataSet openUserTable(DataStoreConnection con) {
    UserTable users = new UserTable(con);
    users.loadUsers();
    return users.userSet;
  }

  // ---------------------------------------------------------------- methods

  public static StorageDataSet openMethodTable(DataStoreConnection con) {
    StorageDataSet ds = new StorageDataSet();
    ds.setColumns(new Column[] {
      new Column("SCHEMA", "SCHEMA", 16), new Column("NAME", "NAME", 16),
      new Column("DEFINITION", "DEFINITION", 16), new Column("IS_CLASS", "IS_CLASS", 11),
      new Column("OBJECT_ID", "OBJECT_ID", 5), new Column("AUTHORIZATION", "AUTHORIZATION", 4)
    });
    ds.setStoreName("/SYS/METHODS");
    ds.setStore(con);
    ds.open();
    return ds;
  }

  public static void addMethod(DataStoreConnection con, String schema, String name, String classDesc, boolean isClass, String auth) {
    con.dataStore.methodRegistry.createMethod(con, schema, name, classDesc, isClass, auth);
  }

  public static void dropMethod(DataStoreConnection con, String schema, String name, boolean isClass) {
    con.dataStore.methodRegistry.removeMethod(con, schema, name, isClass, null);
  }

  /** Reads the method's object id into info; a method that isn't there is refused. */
  public final boolean existsMethod(DataStoreConnection con, String schema, String name, boolean isClass, SqlObjInfo info) {
    con.dataStore.methodRegistry.removeMethod(con, schema, name, isClass, info);
    return true;
  }

  public final Method getMethod(DataStoreConnection con, String defaultSchema, String schema, String pkg, String name,
                                boolean isConstructor, byte[] subtypes, SqlObjInfo info) {
    return con.dataStore.methodRegistry.resolveMethod(con, schema == null ? defaultSchema : schema, schema, pkg,
                                                      name, isConstructor, subtypes, info);
  }

  public static void getMethodSignatures(DataStoreConnection con, String schema, String sysObject, String name, SqlMethodsInfo methods) {
    con.dataStore.methodRegistry.lookupMethods(con, schema, sysObject, name, methods);
  }

  public final Vector getClassSignatures(DataStoreConnection con, String schema, String name) {
    return con.dataStore.methodRegistry.getMethodNames(con, schema, name);
  }

  // ---------------------------------------------------------------- cursors

  public static Cursor openCursor(DataStoreConnection con, String name) {
    return con.openStreamCursor(name);
  }

  public static Cursor openCursor(DataStoreConnection con, String name, Cursor reused) {
    if (reused != null && !reused.isClosed()) {
      reused.resetPosition();
      return reused;
    }
    return con.openStreamCursor(name);
  }

  /**
   * A cursor of its own on the table, for a statement that reads the table again (a self-join, a
   * subquery): the table's stream read through a row state of its own, so its position is apart
   * from that of the table's cursor.
   */
  public static Cursor openOwnCursor(DataStoreConnection con, String name) {
    DataStoreRowCursor table = con.openStreamCursor(name);
    StoreRowState store = new StoreRowState(table.storeTable.pageStream.properties, table.storeTable.context);
    store.cursor = table.storeTable.cursor;
    DataStoreRowCursor cursor = store.getRowCursor();
    cursor.rowVariants = AbstractStore.createRowVariants(table.getColumns());
    return cursor;
  }

  /**
   * A cursor of its own taken up again by a later statement reads the table's header anew: the
   * rows written since went through the table's own row state.
   */
  public static void reloadOwnCursor(Cursor cursor) {
    StoreRowState store = cursor instanceof DataStoreRowCursor ? ((DataStoreRowCursor) cursor).storeTable : null;
    if (store != null && store.cursor != null && store.cursor.store != store && store.isOpen()) {
      store.reload(0);
    }
  }

  /** Starts a statement's prepare; what endPrepare is given back. */
  public static int beginPrepare(DataStoreConnection con) {
    if (con.preparing == null) {
      con.preparing = new Vector();
    }
    return con.preparing.size();
  }

  /** Lets go of the tables the prepare begun at mark held (StoreOwner.holdWhilePreparing, awaitDdl). */
  public static void endPrepare(DataStoreConnection con, int mark) {
    while (con.preparing.size() > mark) {
      Object held = con.preparing.remove(con.preparing.size() - 1);
      if (held instanceof DirEntry) {
        DirEntry read = (DirEntry) held;
        con.dataStore.lockManager.findLockManager(read.name, read.type, read.streamId).releaseStreamLock(read);
      } else {
        ((StoreMatrixData) held).lockManager.unlockConnection(con, false);
      }
    }
    if (mark == 0) {
      con.preparing = null;
    }
  }

  /**
   * Waits for another connection's DDL on the table (its lock, DataStoreConnection.closeStream)
   * to end before the table's entry is read, and holds the table's read lock until the prepare
   * ends, so that no DDL begins on it meanwhile.
   */
  public static void awaitDdl(DataStoreConnection con, String table) {
    if (con.workspaceLink != null && !con.owner.hasMode(2)) {
      DirEntry read = new DirEntry(table, 1);
      ResultHandle h = con.dataStore.lockManager.acquire(con, read, con.lockMaskRead);
      if (con.preparing != null) {
        con.preparing.addElement(read);
      } else {
        h.releaseStreamLock(read);
      }
    }
  }

  /** Within a prepare, holds con's open data set of the table until the prepare ends; false when it has none. */
  public static boolean holdWhilePreparing(DataStoreConnection con, String table) {
    return con.owner.holdWhilePreparing(con, table);
  }

  /** Closes the table's data sets for DDL, under its exclusive lock (DataStoreConnection.closeStream). */
  public static void closeForDdl(DataStoreConnection con, String table) {
    con.closeStream(table, true);
  }

  public static void close(DataStoreConnection con, Cursor cursor, StorageDataSet aux) {
    if (cursor != null) {
      cursor.close();
    }
    if (aux != null) {
      close(con, aux);
    }
  }

  /**
   * A table's data set, which the statements of every connection share, is closed under the
   * table's lock taken for con, unless other connections read the table too.
   */
  public static void close(DataStoreConnection con, StorageDataSet ds) {
    if (con.owner.isShared(con, ds)) {
      return;
    }
    StoreMatrixData data = lockToClose(con, ds);
    try {
      ds.close();
    } finally {
      if (data != null) {
        data.lockManager.unlockConnection(con, false);
      }
    }
  }

  /**
   * Takes the table's lock for con with the stream lock that closing needs, which is waited for
   * outside the table's lock, as a refused statement waits: null when ds is no table's open data set.
   */
  static StoreMatrixData lockToClose(DataStoreConnection con, StorageDataSet ds) {
    while (true) {
      StoreMatrixData data = StoreMatrixData.lockFor(ds, con);
      try {
        if (data != null) {
          data.setLockMode(data.currentLockMode());
        }
        return data;
      } catch (TxException refused) {
        if (refused.owner == null) {
          throw refused;
        }
        new SqlHelp(con).lock(refused);
      }
    }
  }

  public static StorageDataSet getDataSet(Cursor cursor) {
    DataStoreRowCursor table = cursor.asStoreCursor();
    if (table != null && table.dataSet == null && table.storeTable.cursor != null) {
      // a table's own cursor: the data set that opened the table
      return table.storeTable.cursor.storeDescriptor.getDataSet();
    }
    return table == null ? null : table.dataSet;
  }

  public static StorageDataSet getDataSetOf(Cursor cursor) {
    return getDataSet(cursor);
  }

  public static int getMaxRowSize(Cursor cursor) {
    return cursor.getMaxRowLength();
  }

  public final int getMaxColumnWidth(Cursor cursor, int column) {
    return cursor.getKeyElement(column).headerLength() + cursor.getMaxRowLength();
  }

  public static InputStream getBlob(Cursor cursor, int column, byte[] buffer, int offset) {
    Variant value = new Variant();
    cursor.getStreamValue(column, value);
    return value.getInputStream();
  }

  /**
   * Sets (or clears) the null flag of every column of the cursor's row, for an outer join row
   * without a match.
   */
  public static void setNullValues(Cursor cursor, boolean toNull) {
    RowVariant[] values = cursor.getRowValues();
    for (int i = 0; i < values.length; i++) {
      if (toNull) {
        values[i].setAssignedNull();
      } else {
        values[i].changed = false;
      }
    }
  }

  public final boolean isNullIncluded(Cursor cursor) {
    if (!cursor.first()) {
      return false;
    }
    return cursor.getValue(0).isNull();
  }

  /**
   * The position of value among the cursor's sorted non-null values of the column, or -1 minus the
   * position where it would go.
   */
  public final long findSortedValue(Variant value, Cursor cursor, int column, byte[] buffer) {
    long rank = 0;
    for (boolean more = cursor.first(); more; more = cursor.next()) {
      // the nulls that lead the sorted values take no position
      if (cursor.getValue(column).isNull()) {
        continue;
      }
      int cmp = cursor.getValue(column).compareTo(value);
      if (cmp == 0) {
        return rank;
      }
      if (cmp > 0) {
        return -rank - 1;
      }
      rank++;
    }
    return -rank - 1;
  }

  public static Cursor getGeneratedKeysCursor(DataStoreConnection con, Cursor previous, Cursor table, long rowId) {
    if (table != null) {
      table.goToInternalRow(rowId);
      return table;
    }
    // the statement's last inserted row id (an autoincrement column's value), in a table of one
    // INTERNALROW column that the statement keeps and refills
    DataStoreRowCursor keys = previous != null ? previous.asStoreCursor()
        : new SqlHelp(con).newTempTable(new Column[] { new Column("INTERNALROW", null, Variant.LONG) }).asStoreCursor();
    keys.storeTable.removeLastRows((int) keys.getRowCount());
    if (rowId >= 0) {
      keys.getRowVariant(0).setLong(rowId);
      keys.add(keys.getRowValues());
    }
    keys.first();
    return keys;
  }

  /** A statement without a result cursor (DDL, updates) owns no blobs. */
  public final void setBlobOwner(Cursor cursor) {
    if (cursor != null) cursor.allocatesBlobIds = true;
  }

  public final void setBlobOwner(MetaCursor cursor) {
    ((Cursor) cursor).allocatesBlobIds = true;
  }

  /** A cursor whose blob stream was closed (its owner dropped) takes a new work stream. */
  public final void setBlobUser(Cursor cursor) {
    cursor.inlineBlobs = false;
    if (cursor.blobStore != null && cursor.blobStore.owner == null) {
      cursor.blobStore = newWorkBlobs();
    }
  }

  /** A cursor that computes long values (a blob codec's) keeps them in a work stream of its own. */
  public final void setBlobUserIfNeeded(SqlCalcCursor cursor, ColumnCodec codec) {
    if (cursor.blobStore == null) {
      cursor.blobStore = newWorkBlobs();
    }
  }

  public final void setBlobUserIfNeeded(SqlCalcAndProjectCursor cursor, ColumnCodec codec) {
    if (cursor.blobStore == null) {
      cursor.blobStore = newWorkBlobs();
    }
  }

  /**
   * A new blob stream of no name that the directory does not list and the log does not record,
   * as a query's temporary tables (StoreOwner.newStream).
   */
  private final BlobDataStream newWorkBlobs() {
    return con.owner.newBlobStream(null, null, false);
  }

  public final void mkBlob() {
    con.startTransaction();
  }

  public final SqlIndexCursor mkJoinCursor(Cursor table, Expr[] equis) {
    SqlIndexCursor cursor = new SqlIndexCursor();
    DataStoreRowCursor rows = table.asStoreCursor();
    cursor.initCursor(con, rows, rows, true, 0L, true, Long.MAX_VALUE, false, false);
    cursor.equis = equis;
    cursor.isIR = true;
    return cursor;
  }

  public final SqlIndexCursor mkJoinCursor(Cursor table, Expr[] equis, DirectIndex index, boolean unique) {
    SqlIndexCursor cursor = new SqlIndexCursor();
    DataStoreRowCursor rows = table.asStoreCursor();
    cursor.initCursor(con, rows, ((StoreIndex) index).lowerBound, true, 0L, true, Long.MAX_VALUE, false, unique);
    cursor.equis = equis;
    return cursor;
  }

  public final SqlLocateCursor createLocateCursor(Cursor table, int[] ordinals, RowVariant[] values) {
    return new SqlLocateCursor(con, table.asStoreCursor(), ordinals, values);
  }

  /**
   * Makes cursor a copy of the planner's best index cursor over the table.
   */
  public final void mkIndexCursor(SqlIndexCursor cursor, Cursor table, SqlIndexCursor best) {
    cursor.copyFrom(con, table.asStoreCursor(), best);
  }

  public final void resetIndexCursor(SqlIndexCursor cursor) {
    if (cursor != null) {
      cursor.resetRange(0);
    }
  }

  /**
   * Sets cursor to the range of internal rows between the bounds (an internal-row range).
   */
  public final void setIRCursor(SqlIndexCursor cursor, Cursor table, Variant[] bounds, int keyCount, int low, int high, boolean descending) {
    DataStoreRowCursor rows = table.asStoreCursor();
    cursor.initCursor(con, rows, rows, low != 0, 0L, high != 0, Long.MAX_VALUE, descending, false);
    cursor.isIR = true;
    cursor.resetRange(1);
    cursor.setRange(bounds, keyCount, keyCount);
  }

  /**
   * Sets cursor to the index range between the low bounds and the high bounds at highOffset.
   */
  public final void setIndexCursor(SqlIndexCursor cursor, DirectIndex index, Variant[] bounds, int keyCount, int highOffset, int low, int high) {
    cursor.initCursor(con, cursor.dataCursor, ((StoreIndex) index).lowerBound, low != 0, 0L, high != 0, Long.MAX_VALUE, false, false);
    cursor.resetRange(1);
    cursor.setRange(bounds, highOffset, keyCount);
  }

  public final void setUniqueCursor(SqlIndexCursor cursor, DirectIndex index, Variant[] bounds, int keyCount) {
    cursor.initCursor(con, cursor.dataCursor, ((StoreIndex) index).lowerBound, true, 0L, true, Long.MAX_VALUE, true, true);
    cursor.resetRange(1);
    cursor.setRange(bounds, keyCount, keyCount);
  }

  /**
   * The rows of in copied into a temporary table in the order of the sort: by the columns at
   * sortIndexes, each ascending or descending as the sort says, nulls first.
   */
  public final Cursor createSortCursor(Cursor in, Column[] inColumns, Column[] outColumns, SortDescriptor sort,
                                       int[] sortIndexes, int[] columnMap, boolean flag, boolean distinct, boolean keep) {
    Cursor copy = makeTempTable(in, distinct, keep, flag, 0, 0);
    if (sortIndexes == null || sortIndexes.length == 0) {
      return copy;
    }
    int width = copy.getColumns().length;
    java.util.List<Variant[]> rows = new java.util.ArrayList<Variant[]>();
    for (boolean more = copy.first(); more; more = copy.next()) {
      Variant[] row = new Variant[width];
      for (int i = 0; i < width; i++) {
        row[i] = new Variant();
        row[i].setVariant(copy.getValue(i));
      }
      rows.add(row);
    }
    rows.sort((a, b) -> {
      for (int k = 0; k < sortIndexes.length; k++) {
        int c = a[sortIndexes[k]].compareTo(b[sortIndexes[k]]);
        if (c != 0) {
          // isDescending(k) is false for each key when all descend
          return sort != null && (sort.isDescending() || sort.isDescending(k)) ? -c : c;
        }
      }
      return 0;
    });
    // the sorted rows keep the output columns, each read from the input column it names (the
    // leading ones when it names none); a distinct (unique) sort keeps one of each run of equal rows
    Column[] kept = outColumns != null && outColumns.length < width ? outColumns : copy.getColumns();
    java.util.List<Column> named = java.util.Arrays.asList(inColumns != null ? inColumns : kept);
    int[] from = new int[kept.length];
    for (int i = 0; i < kept.length; i++) {
      from[i] = named.indexOf(kept[i]);
      if (from[i] < 0) {
        from[i] = i;
      }
    }
    boolean unique = distinct || sort != null && sort.isUnique();
    Cursor out = newTempTable(kept);
    DataStoreRowCursor table = out.asStoreCursor();
    Variant[] previous = null;
    for (Variant[] all : rows) {
      Variant[] row = new Variant[kept.length];
      for (int i = 0; i < kept.length; i++) {
        row[i] = all[from[i]];
      }
      if (unique && previous != null && sameValues(previous, row, kept.length)) {
        continue;
      }
      previous = row;
      for (int i = 0; i < kept.length; i++) {
        table.getRowVariant(i).setVariant(row[i]);
      }
      table.add(table.getRowValues());
    }
    // the rows are written (a long value is read from the copy's blob stream as it is written):
    // the copy is dropped (StoreOwner.closeDataSet)
    copy.close();
    out.first();
    return out;
  }

  private static boolean sameValues(Variant[] a, Variant[] b, int count) {
    for (int i = 0; i < count; i++) {
      if (a[i].compareTo(b[i]) != 0) {
        return false;
      }
    }
    return true;
  }

  public final Cursor sortData(Cursor sorted) {
    sorted.first();
    return sorted;
  }

  public final Cursor makeTempTable(Cursor in, int rowLimit, int fieldLimit) {
    return makeTempTable(in, false, false, false, rowLimit, fieldLimit);
  }

  /**
   * Copies the cursor's rows into a new temporary table and returns a cursor on it.
   */
  public final Cursor makeTempTable(Cursor in, boolean distinct, boolean keep, boolean sorted, int rowLimit, int fieldLimit) {
    Cursor out = newTempTable(in.getColumns());
    append(out, in, null, rowLimit, fieldLimit);
    if (!keep) {
      // the rows are copied: the source lets go of them and closes (a temporary table it is or
      // reads is dropped), but a table it reads stays open
      in.discard();
      in.close();
    }
    out.first();
    return out;
  }

  /** A new temporary table of copies of the columns, and the cursor on it. */
  private final Cursor newTempTable(Column[] columns) {
    // unique across runs too: the file keeps the entries of earlier runs' temporary tables
    String name = "/TEMP/" + Long.toHexString(System.nanoTime()) + "_" + (++tempCount);
    Column[] copies = new Column[columns.length];
    for (int i = 0; i < columns.length; i++) {
      copies[i] = (Column) columns[i].clone();
      // a column of the null literal (SELECT NULL AS ...) holds only nulls: a string column keeps them
      if (copies[i].getDataType() == Variant.ASSIGNED_NULL)
        copies[i].setDataType(Variant.STRING);
    }
    StorageDataSet ds = new StorageDataSet();
    ds.setColumns(copies);
    ds.setStoreName(name);
    ds.setStore(con);
    // kept open: the table is a work store that lives among the open tables only
    ds.open();
    // its cursor closes the table, and the table is dropped as it closes (StoreOwner.closeDataSet)
    DataStoreRowCursor cursor = con.openStreamCursor(name);
    cursor.dataSet = ds;
    return cursor;
  }

  public final void replaceTemp(Cursor reused, Cursor original, int rowLimit, int fieldLimit) {
    reused.discard();
    append(reused, original, null, rowLimit, fieldLimit);
  }

  public final void copyTemp(Cursor target, Cursor source, int[] ordinals, boolean keys, boolean all, int rowLimit, int fieldLimit) {
    append(target, source, ordinals, rowLimit, fieldLimit);
  }

  /**
   * Adds each row of source to the table under target; ordinals picks source's columns (all when
   * null), at most rowLimit rows with strings cut to fieldLimit characters (0: no limit). Returns
   * the number of rows added.
   */
  public final long append(Cursor target, Cursor source, int[] ordinals, int rowLimit, int fieldLimit) {
    long count = 0;
    DataStoreRowCursor table = target.asStoreCursor();
    Cursor given = source;
    source = source.prepare();
    int columns = ordinals != null ? ordinals.length : source == null ? 0 : source.getColumns().length;
    for (boolean more = source != null && source.first(); more && (rowLimit == 0 || count < rowLimit); more = source.next(), count++) {
      for (int i = 0; i < columns; i++) {
        Variant value = source.getValue(ordinals == null ? i : ordinals[i]);
        table.getRowVariant(i).setVariant(value);
        if (fieldLimit > 0 && value.getType() == Variant.STRING && value.getString().length() > fieldLimit)
          table.getRowVariant(i).setString(value.getString().substring(0, fieldLimit));
      }
      table.add(table.getRowValues());
    }
    DataStoreRowCursor copied = source == given || source == null ? null : source.asStoreCursor();
    if (copied != null && copied.dataSet != null) {
      // the source prepared into a temporary table of its own (a sort's result): copied, it is dropped
      copied.close();
    }
    return count;
  }

  /**
   * INSERT ... SELECT: adds each row of source, whose columns are in the table's order, to the
   * table called name through its data set (so its indexes are kept). Returns the number of rows
   * added.
   */
  public final long append(String name, Cursor source, Cursor keys) {
    StorageDataSet table = getDataSet(con.openStreamCursor(name));
    DataRow row = new DataRow(table);
    long count = 0;
    int columns = source.getColumns().length;
    for (boolean more = source.first(); more; more = source.next(), count++) {
      for (int i = 0; i < columns; i++)
        row.setVariant(i, source.getValue(i));
      table.addRow(row);
    }
    return count;
  }
}
