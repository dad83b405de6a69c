package com.borland.datastore;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreClassFactory;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TriggerFactory;
import com.borland.jb.util.EventMulticaster;
import com.borland.jb.util.FastStringBuffer;

import java.beans.Beans;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A connection to a datastore file.
 */
public class DataStoreConnection implements Store {

  /**
   * While true, commit and rollback return false and do nothing.
   */
  private transient boolean closing;

  transient long createdAt;

  transient String statusText;

  transient long lastRecordId;

  transient boolean properShutdownRequired;

  /**
   * Whether pending changes are committed when the connection is closed.
   */
  transient boolean commitOnClose;

  transient int connectMode;

  private transient int pendingFlags;

  transient TriggerFactory triggerFactory;

  transient int mirrorLevel;

  transient PrintLogContext logContext;

  transient int stateVersion;

  transient boolean skipVersionCheck;

  private transient Calendar calendar;

  transient Object lockObject;

  transient int sessionState;

  private transient Hashtable hashtable;

  /**
   * True if this connection has been added to the shared connection count.
   */
  private transient boolean counted;

  transient boolean flagged;

  /**
   * While set, this connection may write /SYS/USERS (set only around the engine's own writes).
   */
  transient boolean systemAccess;

  /**
   * While set (SqlHelp.createIndex, SQL's new index or key), a unique index sorted over repeated
   * keys is refused instead of moving the repeats to the table's $DUPS$ table.
   */
  transient boolean refuseDuplicates;

  /**
   * Filled by openStreamHandle and dropped by closeStreamHandles, together with streamsById.
   */
  transient Hashtable streamsByName;

  transient Hashtable streamsById;

  int maxRowLocks;

  /**
   * Set by setTxIsolation together with the other lock mask fields.
   */
  transient int lockMask;

  transient int lockMaskRead;

  transient int lockMaskSerialAlt;

  transient int lockMaskWrite;

  transient int lockMaskSerial;

  transient int lockMaskDefault;

  transient int lockMaskDefaultAlt;

  transient int lockMaskFallback;

  transient int lockMaskCurrent;

  transient Object pendingObject;

  transient int pendingTxFlags;

  /**
   * While a statement is prepared (SqlHelp.beginPrepare), the tables it reads whose connection lock
   * or read lock (SqlHelp.awaitDdl) it holds until the prepare ends; null otherwise.
   */
  transient Vector preparing;

  transient Tx baseTx;

  /**
   * The active transaction in use.
   */
  transient Tx currentTx;

  /**
   * A lock shared by all connections, taken before any connection's own lock.
   */
  static Object connectionLock = new DataStoreConnection[0];

  transient PrintWriter logWriter;

  /**
   * null means no table-lock tables; an empty array means every table.
   */
  private String[] tableLockTables;

  private String[] roleNames;

  transient String password;

  /**
   * Nonzero when the user has a private default schema, and then holds that schema id.
   */
  private transient int defaultSchemaFlag;

  private transient int rights;

  private transient String roleName;

  private transient int roleId;

  private transient int userId;

  EventMulticaster responseListeners;

  int txIsolation;

  private Hashtable storeClassFactories;

  private DirEntry streamLock;

  int connectionKind;
  /** the client's platform (1: a JDBC driver), apart from the connection's kind */
  int platform;

  ConXADispatch xaDispatch;

  DataStoreConnection parentConnection;

  StoreOwner owner;

  boolean schemaRequired;

  boolean logEnabled;

  boolean directoryDeferred;

  private boolean exclusiveLocking;

  boolean transactionActive;

  ConnectionBinding workspaceLink;

  LogReader txLog;

  StorageDataSet directoryDataSet;

  /**
   * Incremented for each transaction; savepoints record it.
   */
  int txSequence;

  /**
   * Savepoints of the transaction are numbered as they are recorded; a rollback to one marks those
   * recorded after it as ended.
   */
  private int savepointCount;
  private final java.util.BitSet endedSavepoints = new java.util.BitSet();

  int connectionId;

  DataStore dataStore;

  boolean readOnly;

  String tempDirName;

  long lockWaitTime;

  long lastRefreshTime;

  /**
   * Minimum time between refreshes in owner mode 2; with 0, every commit refreshes.
   */
  long readOnlyTxDelay = 5000L;

  boolean readOnlyTx;

  boolean opened;

  DataStoreConnection priorConnection;

  String priorFileName;
  String fileName;

  Internals storeInternals;

  private EventMulticaster accessMulticaster;

  /**
   * Upper-case copy of the user name, computed on demand.
   */
  private String upperUserName;

  private String remarks;

  private String userName;

  int minCacheSize;

  boolean sharedCache;

  boolean cacheSizeLimited;

  int fileIoMode;

  public static final int COPY_USERS = 8;
  public static final int COPY_IGNORE_ERRORS = 4;
  public static final int COPY_CASE_SENSITIVE = 2;
  public static final int COPY_OVERWRITE = 1;

  private static String cachedText;

  public final void setProperShutdownRequired(boolean b) {
    properShutdownRequired = b;
  }

  public final boolean isProperShutdownRequired() {
    return properShutdownRequired;
  }

  public final static String formatName(DataStoreConnection con) {
    if (con == null) return null;
    return Integer.toHexString(con.hashCode()) + ":" + con.getUserName();
  }

  public final static String formatNameAndRemarks(DataStoreConnection con) {
    return formatName(con) + ":" + con.getRemarks();
  }

  /**
   * Returns a new data set with a single KEYWORD column.
   */
  public DataSet getKeywordTable() {
    StorageDataSet ds = newStorageDataSet();
    ds.addColumn("KEYWORD", 16);
    return ds;
  }

  final StorageDataSet newStorageDataSet() {
    return new StorageDataSet();
  }

  final int getPendingFlags() {
    return pendingFlags;
  }

  final void setPendingFlags(int pendingFlags) {
    this.pendingFlags = pendingFlags;
  }

  public final void setDatabaseStatusLogFilter(int level) {
    logContext.getParentContext().setStatusLogFilter(level);
  }

  public final void setStatusLogFilter(int level) {
    logContext.setStatusLogFilter(level);
  }

  public final int getDatabaseStatusLogFilter() {
    return this.logContext.getParentContext().getStatusLogFilters();
  }

  public final int getStatusLogFilter() {
    return this.logContext.getStatusLogFilters();
  }

  public final String makeStatusLogName(int generation) {
    return dataStore.logManager.makeStatusLogName(generation);
  }

  public final int getNewestLogId() {
    // Without a workspace, checkStoreReady throws unless the store file is read-only.
    if (workspaceLink == null) {
      checkStoreReady();
    }
    return dataStore.logManager.getNewestLogId();
  }

  public final int getOldestLogId() {
    return dataStore.logManager.getOldestLogId();
  }

  final boolean checkStreamRight(String name) {
    // Connections that could write must also pass canWriteStream. All others are allowed without a
    // check.
    if ((getRights() & 0xa) != 0 && !owner.isReadOnly()) {
      return dataStore.canWriteStream(this, name);
    }
    return true;
  }

  /**
   * Sets the monitor of the datastore cache.
   * @param monitor the cache monitor
   */
  public void setCacheMonitor(CacheMonitor monitor) {
    this.checkOpen();
    dataStore.cacheMonitor = monitor;
    if (dataStore.txManager != null && dataStore.txManager.logStore != null) {
      dataStore.txManager.logStore.setCacheMonitor(monitor);
    }
  }

  /**
   * For user BOB, "/BOB/T1" matches but "/BOBBY/T1" does not, because the character after the name
   * must be '/'. The comparison is case-sensitive.
   */
  final boolean isSchemaQualified(String storeName) {
    return storeName != null
           && storeName.charAt(0) == '/'
           && userName != null
           && storeName.regionMatches(1, userName, 0, userName.length())
           && storeName.charAt(userName.length() + 1) == '/';
  }

  public String getSchemaNameOf(String defaultSchemaName, String storeName) {
    // Returns "" when schemas are unused. "/APP/T1" gives "APP". An unqualified name takes the
    // given default, else the user name when the user has a private default schema, else
    // DEFAULT_SCHEMA.
    if (!isSchemaUsed()) return "";
    String schema;
    if (storeName.charAt(0) == '/') {
      int lastPart = storeName.indexOf('/', 1);
      schema = storeName.substring(1, lastPart);
    } else {
      schema = defaultSchemaName;
      if (schema == null) {
        if (hasPrivateDefaultSchema()) {
          schema = getUserName();
        } else {
          schema = "DEFAULT_SCHEMA";
        }
      }
    }
    return schema;
  }

  public String getSchemaStoreName(String schema, String name) {
    // Names starting with '/' are returned unchanged, and so is every name when schemas are
    // unused. Schema APP with name T1 gives "/APP/T1". With no schema, T1 gives "/<user>/T1" under
    // a private default schema, else "/DEFAULT_SCHEMA/T1".
    if (!isSchemaUsed() || name.length() > 0 && name.charAt(0) == '/') {
      return name;
    }
    FastStringBuffer buf = new FastStringBuffer();
    buf.append('/');
    if (schema != null) buf.append(schema);
    else if (defaultSchemaFlag != 0) buf.append(getUserName());
    else buf.append("DEFAULT_SCHEMA");
    buf.append('/');
    buf.append(name);
    return buf.toString();

  }

  public String getSchemaStoreName(String name) {
    return getSchemaStoreName(null, name);
  }

  boolean isDefaultSchemaName(String sname) {
    if (!hasPrivateDefaultSchema() || userName == null) {
      return false;
    }
    // Every method that changes userName resets the cached upper-case copy to null, so it is
    // recomputed here.
    if (upperUserName == null) {
      upperUserName = userName.toUpperCase();
    }
    return upperUserName.equals(sname);
  }

  public boolean hasPrivateDefaultSchema() {
    checkOpen();
    return defaultSchemaFlag != 0;
  }

  boolean isTxLogActive() {
    checkOpen();
    return txLog != null && owner.isMultiUser();
  }

  public boolean isSchemaUsed() {
    checkOpen();
    return dataStore.isSchemaUsed();
  }

  public final void setFileIO(int io) {
    fileIoMode = io;
  }

  /**
   * Flushes the transaction log up to its restart position and ends the
   * transaction.
   * @return the transaction log position before the flush.
   */
  final long flushTxLog() {
    // Returns txLsn as it was before the flush.
    long end = 0;
    long needsSync = txLog.restartLsn;
    if ((end = txLog.txLsn) < needsSync) {
      txLog.flushUpTo(needsSync, true);
    }
    txLog.releaseCache(owner.hasMode(2));
    transactionActive = false;
    return end;
  }

  /**
   * If this connection is the datastore's transaction connection, its open transaction is rolled
   * back before dispatch. A transaction that is still active afterwards is handed to the
   * transaction connection. That call happens outside this connection's lock, so the two
   * connection locks are never held together.
   */
  final void dispatchTx(ConXADispatch xader, int requestType) {
    boolean closed = false;
    synchronized (this) {
      if (transactionActive) {
        DataStoreConnection wsc = dataStore.getTxConnection();
        if (this == wsc) {
          wsc.rollback();
        }
      }
      if (!transactionActive) {
        closed = true;
        xader.dispatch(this, requestType);
      }
    }
    if (!closed) {
      dataStore.getTxConnection().dispatchTx(xader, requestType);
    }
  }

  /**
   * Acts only while a child transaction set by attachTx is current; otherwise it returns null. If
   * log work is pending, an auxiliary record is written and flushed and its log positions are
   * returned in the entry. If there is nothing to log, a plain commit record is written instead;
   * in owner mode 2 neither is written. In every case the base transaction is restored and the
   * transaction ended.
   */
  final LogEntry prepareTxRecord(byte[] btw) {
    LogEntry e = null;
    if (this.baseTx != currentTx) {
      xaDispatch = null;
      if (!owner.hasMode(2) && transactionActive && !canSkipTxLog()) {
        txLog.writeAuxRecord(btw, 40);
        txLog.flush();
        e = new LogEntry();
        e.savedLsn = txLog.restartLsn;
        e.lsn = txLog.txLsn;
        e.undoLsn = txLog.prevLsn;
        e.tableId = this.connectionId;
        e.rowId = txSequence;
        e.compressed = !this.usesExtendedLocks();
      } else if (!owner.hasMode(2) && transactionActive) {
        txLog.writeCommit();
      }
      currentTx = baseTx;
      txLog.registerReader();
      txLog.releaseCache(owner.hasMode(2));
      transactionActive = false;
    }
    return e;

  }

  final void notifyOwnerDone() {
    if (sessionState == 3) {
      owner.connectionDone(this);
    }
  }

  final void attachTx(Tx child) {
    child.label = baseTx.label;
    child.needsSync = true;
    currentTx = child;
  }

  final void resetCurrentTx() {
    currentTx = baseTx;
  }

  /**
   * Frees deleted files of the datastore.
   */
  public final synchronized boolean freeDeletedFiles(int scan) {
    // A transaction is started first. A log with skipCheck set refuses the call.
    startTransaction();
    if (txLog.skipCheck) {
      TxException.throwNotReady();
    }
    return dataStore.storeFile.freeList.freeStreams(this, scan);
  }

  final void flushPending() {
    if (this.txLog != null) {
      this.txLog.writeActionComplete();
    }
  }

  /**
   * Returns the cached accessor for the id if there is one. Ids 2 and 3 first close every cached
   * handle and then get an accessor on the directory. Other ids are looked up in the directory and
   * give null when not found. Locks are taken only when the owner has no local access.
   */
  final StoreAccessor openStreamHandle(int id, boolean loadTable) {

    Integer key = new Integer(id);
    boolean remote = this.owner.localAccess == null;
    if (id == 2 || id == 3) {
      closeStreamHandles();
    }
    if (streamsById == null) {
      this.streamsById = new Hashtable();
      this.streamsByName = new Hashtable();
    } else {
      Object h = streamsById.get(key);
      if (h != null) return (StoreAccessor) h;
    }
    if (id != 2 && id != 3) {
      DataSet dir = this.findDirectoryRow(id, loadTable);
      if (dir != null) {
        String fileKey = dir.getString("StoreName");
        StoreAccessor sh;
        // Type 8192 is a file stream, as in fileExists.
        if (dir.getShort("Type") == 8192) {
          sh = new StoreAccessor();
          sh.indexHandler = owner.findBlobHandle(fileKey);
          if (sh.indexHandler == null) {
            sh.fileStream = this.openFileStream(fileKey);
            sh.indexHandler = sh.fileStream.blobNode;
            if (owner.isMultiUser()) {
              lockFileStream(fileKey);
            }
          }
          if (remote) {
            sh.handler = dataStore.lockManager.lockByName(this, fileKey, 8, 0);
          }
        } else {
          // Table accessors are shared by store name, so two ids naming one table get the same
          // accessor.
          Object h = this.streamsByName.get(fileKey);
          if (h == null) {
            sh = new StoreAccessor();
            sh.persistentDataSet = owner.findTableIndex(fileKey);
            if (sh.persistentDataSet == null) {
              StorageDataSet ds = new StorageDataSet();
              ds.setStore(this);
              ds.setStoreName(fileKey);

              if (remote) {
                sh.handler = dataStore.lockManager.lockByName(this, fileKey, 1, 0);

                if (sh.handler == null) {
                  this.lockTableStream(fileKey);
                }

              }
              ds.open();
              sh.dataSet = ds;
              sh.persistentDataSet = owner.findTableIndex(fileKey);
            }
            if (remote) {
              sh.handler = dataStore.lockManager.lockByName(this, fileKey, 1, 0);
            }

            streamsByName.put(fileKey, sh);
          } else {
            sh = (StoreAccessor) h;
          }
        }
        streamsById.put(key, sh);
        return sh;
      } else {
        return null;
      }
    }
    if (remote) {
      tryAcquireLocks();
    }
    StoreAccessor sh = new StoreAccessor();
    sh.directory = owner.directory;
    if (remote) {
      sh.handler = dataStore.lockManager.lockByName(this, ((ConnectionRef) streamLock).name,
                                                    streamLock.type, 0);
    }
    this.streamsByName.put(key, sh);
    return sh;
  }

  /**
   * Looks up the row by Id first. Failing that, it scans for a row whose Type has the sign bit set
   * (tables use -32768, as in tableExists) and whose stream block count equals the id. A match
   * leaves the directory positioned on that row.
   */
  private final DataSet findDirectoryRow(int id, boolean loadTable) {

    StorageDataSet set = this.openDirectory();
    ReadWriteRow bo = new DataRow(set, "Id");

    bo.setInt("Id", id);
    if (set.locate(bo, 32)) {
      return set;
    }
    set.first();
    while (set.inBounds()) {
      if ((set.getShort("Type") & ~0x7fff) != 0
          && this.getStreamProperties(set).blockCount == id) {
        return set;
      }
      set.next();
    }
    return null;
  }

  final void closeStreamHandles() {
    if (this.streamsById != null) {
      Enumeration h = this.streamsById.elements();
      for (int i = 0; i < this.streamsById.size(); i++) {
        StoreAccessor sh = (StoreAccessor) h.nextElement();
        sh.close();
      }
      streamsByName = null;
      streamsById = null;
    }
  }

  final static boolean isNewFormatVersion(int dbVersion) {
    return dbVersion >= 786432;
  }

  final boolean isNewFormatStore() {
    return isNewFormatVersion(dataStore.formatVersion);
  }

  final boolean usesExtendedLocks() {
    switch (connectionKind) {
      case 0:
      case 3:
        return dataStore.formatVersion >= 524288;
    }
    return false;
  }

  public final int getMaxRowLocks() {
    return this.maxRowLocks;
  }

  public final void setMaxRowLocks(int maxLocks) {
    this.maxRowLocks = maxLocks;
  }

  /**
   * Copies users of this datastore to the datastore of another connection.
   * Does nothing if this datastore has no users.
   * @param dest the destination connection
   */
  public final void copyUsers(DataStoreConnection dest, String password, boolean allPrivileges, boolean
                       changePermission) {
    if (isProtected()) {
      char[] pwdLit = (password != null) ? password.toCharArray() : null;
      dest.ensureOpenAndReady();
      getDataStore().copyUsersTo(this, dest, userName, pwdLit,
                             allPrivileges, changePermission);
    }
  }

  final void applyDirectoryLock(StorageDataSet directory, boolean release) {
    if (dataStore.lockManager != null && owner.isMultiUser()) {
      ((StoreMatrixData) MatrixData.getData(directory)).
          lockManager.endConnectionLock(this, release);
    }
  }

  final void applyDirectoryLockMode(StorageDataSet directory, int mode) {
    if (dataStore.lockManager != null) {
      ((StoreMatrixData) MatrixData.getData(directory)).setLockMode(lockMaskFor(mode));
    }
  }

  /**
   * Bit 0x80 of mode selects the isolation-dependent masks, and bits 0 to 3 pick one of them.
   * Under isolation 8, with bit 0x40 set or bit 0x20 clear, fixed masks replace them. At isolation
   * 2, mode 0x82 gives lockMaskSerial and mode 0x02 gives lockMaskCurrent. Low values outside 1 to
   * 5 act like 2.
   */
  final int lockMaskFor(int mode) {
    int mask;
    if ((mode & 0x80) != 0) {
      if (txIsolation == 8
          && ((mode & 0x40) != 0 ||
              (mode & 0x20) == 0)) {
        switch (mode & 0xf) {
          case 1:
            mask = 83969359;
            break;
          default:
            mask = 570572867;
        }
      } else {
        switch (mode & 0xf) {
          case 1:
            mask = lockMaskRead;
            break;
          case 2:
            mask = lockMaskSerial;
            break;
          case 3:
            mask = lockMaskSerialAlt;
            break;
          case 4:
            mask = lockMaskWrite;
            break;
          case 5:
            mask = 572670016;
            break;
          default:
            mask = lockMaskSerial;
        }
      }

    } else {
      switch (mode & 0xf) {
        case 1:
          mask = this.lockMaskDefault;
          break;
        case 2:
          mask = lockMaskCurrent;
          break;
        case 3:
          mask = this.lockMaskDefaultAlt;
          break;
        case 4:
          mask = this.lockMaskFallback;
          break;
        case 5:
          mask = 572670016;
          break;
        default:
          mask = lockMaskCurrent;
      }
    }

    return mask;

  }

  /**
   * Encrypts the datastore file. The datastore is shut down, encrypted
   * through a new DataStore and reopened.
   * @param newPassphrase the passphrase
   * @param algorithm the encryption algorithm name
   * @param passCount not used
   */
  public final void encrypt(String newPassphrase, String algorithm, int passCount) {
    open();
    // closing is cleared while the encryption runs and restored afterwards, because commit and
    // rollback return false while it is set.
    boolean closing = swapClosingFlag(false);
    try {
      dataStore.shutdown();
      DataStore db = new DataStore();
      db.setFileName(this.getFileName());
      db.setUserName(this.getUserName());
      db.setPassword(password);
      db.open();
      try {
        db.ensureOpenAndReady();
        db.encryptStore(db, newPassphrase.toCharArray(), algorithm);
      } finally {
        db.shutdown();
      }
      open();
    } finally {
      swapClosingFlag(closing);
    }

  }

  /**
   * Changes the password of a user. Requires the right bit 2 unless the
   * user is the current user.
   */
  final void changeUserPassword(final String userName, final String
                                newPassword) {
    this.ensureOpenAndReady();
    if (!hasFlag(rights, 2) && !this.userName.equals(userName)) {
      DataStoreException.insufficientPrivileges();
    }
    dataStore.setUserPassword(this, userName, null, newPassword.toCharArray());
  }

  /**
   * Change the password of the current user.
   * @param password the current password
   * @param newPassword the new password
   */
  public final void changePassword(String password, String newPassword) {
    // Every bit of 123 is required. Without them, a second connection with the same user is opened
    // and given those bits, and this connection commits first. In that case both connections are
    // closed afterwards, even on failure, and this one reopens so it logs in with the new
    // password.
    this.ensureOpenAndReady();
    DataStoreConnection changeCon = this;
    try {
      int requiredRights = 123;
      if ((this.rights & requiredRights) != requiredRights) {
        changeCon = new DataStoreConnection();
        changeCon.setFileName(this.getFileName());
        changeCon.setUserName(this.getUserName());
        changeCon.setPassword(this.password);
        changeCon.open();
        changeCon.rights |= requiredRights;
        this.commit();
      }

      dataStore.setUserPassword(changeCon,
                                this.userName,
                                password.toCharArray(),
                                newPassword.toCharArray());
      this.password = newPassword;
    } finally {
      if (changeCon != this) {
        // Reopen to pick up the changed password.
        changeCon.close();
        this.close();
        this.open();
      }
    }
  }

  final void reapplyCredentials() {
    dataStore.applyCredentials(this, userName,
                              password == null
            ? null : password.toCharArray());
  }

  public final void revoke(final String userName, final int userRights, final boolean noUnset,
                    final boolean onlyGrantOption) {

    checkOpen();
    // Needs version 720896 or later. Without a workspace the security transaction ends at once.
    if (dataStore.getVersion() < 720896) DataStoreException.raiseTableError(this.fileName);
    this.owner.security.revokeRights(this, Boolean.TRUE,
                             userRights, null, noUnset, 0,
                             null,
                             null,
                             null, null, null, new String[] {userName},
                             new Boolean(onlyGrantOption));
    if (this.workspaceLink == null) {
      this.owner.security.endTransaction(this, true,
                               false);
    }

  }

  public final void grant(final String userName, final int userRights, final boolean grantOption) {
    checkOpen();
    // Needs version 720896 or later, the same rule as revoke.
    if (dataStore.getVersion() < 720896) {
      DataStoreException.raiseTableError(fileName);
    }

    owner.security.grantRights(this, Boolean.TRUE,
        userRights, null, grantOption, 0, null, null, null, null, null,
        new String[] {userName});
    if (workspaceLink == null) {
      owner.security.endTransaction(this, true, false);
    }

  }

  /**
   * Changes the rights of a user. Not supported by datastores of version
   * 720896 or later.
   */
  public final void changeRights(final String password, final String user, final String newPassword, int
                          userRights) {
    this.ensureOpenAndReady();
    // Only datastores older than 720896 accept this call.
    if (dataStore.getVersion() >= 720896) {
      DataStoreException.raiseSchemaError(this.fileName);
    }
    dataStore.changeUserRights(this, userName,
                              password.toCharArray(), user, newPassword == null ? null : newPassword.toCharArray(), userRights);
  }

  final void setUserPrivilege(String userName, Boolean updateChildren) {
    dataStore.updateUser(this, this.userName, this.password.toCharArray(),
                           userName,
                           2,
                           updateChildren);

    // Changing your own privilege drops the private default schema.
    if (userName.equals(this.userName)) {
      defaultSchemaFlag = 0;
    }
  }

  /**
   * Sets the default schema of a user; a null schema name uses the current
   * user's name.
   */
  final void setUserSchema(String userName, String schemaName) {
    if (schemaName == null) schemaName = this.userName;
    dataStore.storeUser(this, this.password.toCharArray(), userName, null, 0, false, true, schemaName);
    // Setting your own schema marks it as private with your user id.
    if (userName.equals(this.userName)) {
      defaultSchemaFlag = this.userId;
    }

  }

  void setUserRole(String username, boolean
                   defaultUser, Boolean grant) {
    ensureOpenAndReady();
    String pwd = this.password;
    int roleFlag = defaultUser ? 1 : 0;
    // An unknown user is rejected with 147.
    if (dataStore.findUserId(username) == 0) DataStoreException.raiseCodedError(
      147, username);
    dataStore.updateUser(this, this.userName,
                              pwd == null ?
                              null : pwd.toCharArray(), username,
                              roleFlag, grant);

  }

  /**
   * Returns the id storeUser gives the user. When the datastore has no users yet, onlyNew is an
   * error, and the new user becomes this connection's identity with all rights 507 and no password
   * check.
   */
  private int addOrUpdateUser(String currentPassword, String newUserName, String newPassword,
                              boolean onlyNew, int rightBits, boolean mustPrivate) {
    int retValue = 0;
    ensureOpenAndReady();
    Boolean adminData = Boolean.TRUE;
    // Rights are masked by format version. On an older format, 0x1FF & 123 gives 123.
    int mask = dataStore.formatVersion >= 720896 ? 507 : 123;
    if (!dataStore.hasUsers()) {
      if (onlyNew) {
        DataStoreException.raiseResourceError(164);
      }
      this.userName = newUserName;
      this.upperUserName = null;
      this.password = newPassword;
      currentPassword = newPassword;

      rightBits = 507;
      this.roleId = -1;
      adminData = Boolean.FALSE;
    }
    char[] oldPassword = currentPassword == null ? null : currentPassword.toCharArray();
    char[] newPwd = newPassword == null ? null : newPassword.toCharArray();

    if (adminData == Boolean.TRUE && mustPrivate) {
      dataStore.verifyPassword(this.userName, oldPassword);
    }

    rightBits &= mask;
    boolean nextLevel = (rightBits & 2) != 0;

    retValue = dataStore.storeUser(this, oldPassword, newUserName,
                              newPwd, rightBits, onlyNew, false, null);

    // Records whether pending bit 2 was set before grantRights. If it was not, it is cleared
    // again, so granting rights to the new user leaves no security work pending.
    boolean flagSet = (this.pendingTxFlags & 2) != 0;
    if (dataStore.isSecured()) {
      owner.security.grantRights(this, adminData, rightBits,
                               null, nextLevel, 0, null,
                               null, null, null, null, new String[] {newUserName});
    }
    if (!flagSet) {
      this.pendingTxFlags &= ~2;
    }

    // The connection's identity changes only in the no-users case.
    if (adminData != Boolean.TRUE) {
      this.roleId = 0;
      this.userId = retValue;
      this.userName = newUserName;
      this.upperUserName = null;
      this.password = newPassword;
    }
    return retValue;
  }

  /**
   * Resolves a user or role name to the stored name.
   * @return the stored name, or null if unknown
   */
  String resolveUserName(String name) {
    this.checkOpen();
    int xId = dataStore.lookupId(name);
    // The connection's own id is answered from userName without a lookup. Id 0 means the name is
    // unknown.
    if (xId == userId) {
      return userName;
    } else if (xId == 0) return null;
    UserEntry entry = dataStore.getUserEntry(xId);
    return entry != null ? entry.name : null;
  }

  void addUserQuiet(String newUser, String fullPassword, boolean extend) {
    // extend makes the call add-only with no rights. Otherwise the user gets rights 505.
    int rightBits = extend ? 0 : 505;
    addOrUpdateUser(password, newUser, fullPassword,
                    extend, rightBits, false);

  }

  /**
   * Removes a user from this datastore.
   * @param password the password of the current user
   * @param user the user to remove
   */
  public final void removeUser(String password,
                               String user) {
    checkOpen();
    // The password is checked only when the datastore has users.
    if (dataStore.hasUsers()) {
      dataStore.verifyPassword(this.userName, password.toCharArray());
    }
    this.ensureOpenAndReady();
    dataStore.updateUser(this, this.userName,
                              password.toCharArray(), user, 0, Boolean.TRUE);

  }

  /**
   * Adds a user to this datastore.
   * @param password the password of the current user
   * @param user the user to add
   * @param userPassword the password of the new user
   * @param rightsBitMask the rights of the new user
   */
  public final void addUser(String password, String user, String userPassword, int rightsBitMask) {
    addOrUpdateUser(password, user, userPassword, false,
                    rightsBitMask, true);
  }

  final void ensureOpenAndReady() {
    this.open();
    tryAcquireLocks();
  }

  /**
   * Return if the datastore contains users.
   */
  public final boolean isProtected() {
    return dataStore.hasUsers();
  }

  public final int getCacheSize() {
    return RowCache.getCapacity();
  }

  /**
   * Returns the current datastore size in bytes.
   */
  public final synchronized long fileLength() {
    this.open();
    // With a limited cache, 100 blocks of 4096 bytes give 409600.
    return cacheSizeLimited ?
        dataStore.storeFile.blockCount * dataStore.blockBytes
        : dataStore.storeFile.getLength();
  }

  boolean isCacheSizeLimited() {
    return cacheSizeLimited;
  }

  void setCacheSizeLimited(boolean limited) {
    this.checkNotOpen();
    this.cacheSizeLimited = limited;
    // A minimum cache of 96 is set only if none was set. fileLength then counts blocks instead of
    // asking the file.
    if (limited && this.minCacheSize == 0) {
      this.minCacheSize = 96;
    }
  }

  public final int getMinCacheSize() {
    return minCacheSize;
  }

  public final void setMinCacheSize(int size) {
    this.checkNotOpen();
    minCacheSize = size;
  }

  final synchronized void flushLockState() {
    if (owner.hasMode(2)) {
      lastRefreshTime = 0; // H4: the next commit refreshes the read-only view, unthrottled
    }
  }

  final void addAccessListener(AccessListener listener) {
     accessMulticaster = EventMulticaster.add(accessMulticaster, listener);
  }

  /**
   * Returns the StoreClassFactory for the specified class name, creating
   * and caching it on first use.
   * @param className name of class implementing StoreClassFactory.
   */
  final StoreClassFactory getStoreClassFactory(String className) {
    // Factories are cached per connection by class name, and the cache is dropped when the
    // connection closes.
    if (storeClassFactories == null) {
      storeClassFactories = new Hashtable();
    }
    StoreClassFactory factory = (StoreClassFactory)storeClassFactories.get(
        className);
    if (factory == null) {
      try {
        factory = (StoreClassFactory)Class.forName(className).newInstance();
      } catch (Exception ex) {
        DataSetException.throwExceptionChain(ex);
      }
      storeClassFactories.put(className, factory);
    }
    return factory;
  }

  /**
   * Locks the directory.
   * @param writeLock stored on the lock entry
   * @param retain true to create a new lock entry
   * @param wait true to wait for the lock
   */
  final synchronized boolean acquireLocks(boolean writeLock, boolean retain, boolean wait) {
    this.checkOpen();
    this.checkWritable();

    if (dataStore.lockManager != null) {
      // retain forces a fresh entry; otherwise the entry from the previous call is reused.
      if (retain || streamLock == null) {
        streamLock = new DirEntry(owner.directory);
      }
      if (streamLock.flags == 0) {
        streamLock.marked = true;
        streamLock.changed = writeLock;
        if (wait) {
          return dataStore.lockManager.acquire(this, this.streamLock);
        } else {
          // Without wait, success means tryAcquire returned an entry.
          return dataStore.lockManager.tryAcquire(this, this.streamLock, 572670016) != null;
        }
      }
    }
    return true;
  }

  final boolean tryAcquireLocks() {
    return acquireLocks(false, false, false);
  }

  final boolean acquireLocksBlocking() {
    return acquireLocks(false, false, true);
  }

  /**
   * Opens the data set and writes the current locks into it.
   */
  public final synchronized void dumpLocks(DataSet ds) {
    this.checkOpen();
    ds.open();

    if (dataStore.lockManager != null) {
      dataStore.lockManager.dumpLocks(ds);
    }
  }

  /**
   * Returns the current locks as a data set.
   */
  public final synchronized DataSet dumpLocks() {
    if (workspaceLink == null) {
      checkStoreReady();
    }
    DataSet lockView = TempTable.makeLockTable(newStorageDataSet());
    lockView.open();
    dumpLocks(lockView);
    return lockView;
  }

  /**
   * Dump the locks to a stream.
   * @param ps The stream to receive the lock table output.
   */
  public final synchronized void dumpLocks(PrintStream ps) {
    this.checkOpen();
    PrintStreamLog plog = new PrintStreamLog(ps, null);
    PrintLogMultiplex plm = new PrintLogMultiplex();
    plm.setGlobalDriverLog(plog);
    PrintLogContext plc = new PrintLogContext(plm);
    dataStore.lockManager.printLocks(plc);
  }

  public final synchronized void dumpTxLog(PrintStream ps, long lsn) {
    this.checkOpen();
    this.txLog.dumpLog(ps, lsn);
  }

  final synchronized void deferDirectoryOpen() {
    checkNotOpen();
    this.directoryDeferred = true;
  }

  final DataStore getDataStoreRef() {
    return dataStore.primaryStore();
  }

  /**
   * Return whether a transaction has started and not completed.
   */
  public final boolean transactionStarted() {
    return this.transactionActive;
  }

  public final void copyStreams(String oldMask, String newMask,
                         DataStoreConnection other, String oldRights, int logFlags,
                         PrintStream logWriter) {
    copyStreams(oldMask, newMask, null, other, oldRights, logFlags, logWriter);
  }

  public final void copyStreams(String storeName, String
                         targetBase, String targetFragment, DataStoreConnection other, String
                         otherPassword, int copyFlags, PrintStream logWriter) {
    // The first copy pass collects linked stream pairs into this vector. The second pass below
    // runs without it. Lock order is the datastore, then this connection.
    Vector copiedIndexLinks = new Vector();
    open();
    synchronized (dataStore) {
      synchronized (this) {
        other.ensureOpenAndReady();
        owner.directory.copyStreams(copiedIndexLinks, this, storeName, targetBase,
                                    targetFragment, other, otherPassword, copyFlags, logWriter);
      }
    }
    // Release and close the streams linked by the copy before the final pass.
    for (int i = 0; i < copiedIndexLinks.size(); i++) {
      DataSetRefs links = (DataSetRefs) copiedIndexLinks.
                                 elementAt(i);
      // Client owners release only the other connection's side.
      if (!owner.isClient()) {
        this.openStreamAccess(links.detailName, null,
                              links.ready ? 1 : 8,
                              Integer.MIN_VALUE, 0);

      }
      other.openStreamAccess(links.masterName, null,
                             links.ready ? 1 : 8, Integer.MIN_VALUE, 0);

    }
    for (int i = 0; i < copiedIndexLinks.size(); i++) {
      DataSetRefs links = (DataSetRefs) copiedIndexLinks.
                                 elementAt(i);
      if (!owner.isClient()) {
        this.closeStream(links.detailName);
      }
      other.closeStream(links.masterName);
    }
    synchronized (dataStore) {
      synchronized (this) {
        owner.directory.copyStreams(null, this, storeName, targetBase,
                                    targetFragment, other, otherPassword, copyFlags, logWriter);
      }
    }
  }

  public final long getLockWaitTime() {
    return lockWaitTime;
  }

  public final void setLockWaitTime(long lockTimeout) {
    lockWaitTime = lockTimeout;
  }

  public final long getReadOnlyTxDelay() {
    return readOnlyTxDelay;
  }

  public final void setReadOnlyTxDelay(long minTxTime) {
    readOnlyTxDelay = minTxTime;
  }

  public final boolean isReadOnlyTx() {
    return readOnlyTx;
  }

  /**
   * Switches the connection to or from read-only transactions. An open
   * connection is closed and reopened, and its open data sets are reopened.
   */
  public final void setReadOnlyTx(boolean readOnlyTx) {
    // Setting the same value does nothing.
    if (this.readOnlyTx == readOnlyTx) return;
    // On a closed connection or a read-only file only the flag is recorded, and it takes effect at
    // the next open.
    if (opened && !dataStore.storeFile.isReadOnly())  {
      // In open mode 'C' an ordinary connection cannot leave read-only transaction mode, so the
      // request is ignored.
      if (dataStore.getOpenMode() == 'C' && !readOnlyTx && connectionKind == 0) return;
      synchronized (connectionLock) {
        synchronized (this) {
          if (transactionActive) {
            this.confirmCommit();
            this.commit();
          }
          // lastRefreshTime is reset so the next refresh commit is not throttled.
          lastRefreshTime = 0;
          Vector txDs = new Vector();
          Object olock = owner.monitor;
          if (olock != null) {
            synchronized (olock) {
              owner.closeDataSets(this, false, txDs);
              closeIfOpen(true, true);
            }
          } else {
            owner.closeDataSets(this, false, txDs);
            closeIfOpen(true, true);
          }

          // The flag changes only after the close, so the reopen uses the new mode.
          this.readOnlyTx = readOnlyTx;
          this.ensureConnectionReady();
          openDataSets(txDs);
        }
      }
      // Mirrors are configured outside connectionLock.
      this.applyMirrorConfig();
    } else {
      this.readOnlyTx = readOnlyTx;
    }
  }

  final void registerDesignerDataSet(StorageDataSet ds) {
    if (DataStore.designerEnabled) {
      DesignerHelp.register(ds);
    }
  }

  /**
   * Returns a calendar for the datastore locale, or for the default locale
   * if the datastore has none.
   */
  public Calendar getCalendar() {
    if (calendar == null) {
      synchronized (this) {
        Locale locale = dataStore.locale != null ?
                        dataStore.locale : Locale.getDefault();
        calendar = Calendar.getInstance(locale);
      }
    }
    return calendar;
  }

  public Locale getLocale() {
    return dataStore.locale;
  }

  boolean hasPendingWrites() {

    return false;
  }

  /**
   * Rolls back to the savepoint, or the whole transaction if the
   * savepoint is null.
   * @param point savepoint to rollback to
   * @return true if the rollback succeeded
   */
  public final boolean rollback(Savepoint point) {
    // A connection that is closing reports false and rolls nothing back. encrypt clears this flag
    // for its own duration.
    if (closing) return false;

    if (!opened) {
      checkOpen();
    }
    // Without a workspace there is no log to roll back. checkStoreReady returns true for a
    // read-only store file and throws otherwise.
    if (workspaceLink == null) {
      return checkStoreReady();
    }

    synchronized (getSyncLock()) {
      synchronized (this) {
        if (transactionActive) {
          if (owner.isReadOnly()) {
            return false;
          }
          // A savepoint is valid only on the connection and in the transaction that recorded it.
          // After a commit, txSequence has moved on, so an older savepoint is rejected, as is one
          // recorded after a savepoint that was rolled back to since.
          if (point != null && (point._con != this || point._conId != this.connectionId || point._sequence != this.txSequence
                                || endedSavepoints.get(point._number))) {

            DataStoreException.raisePathError(point._name);
          }
          xaDispatch = null;
          owner.notifyTx(this, 2);
          currentTx.rollbackTo(this.txLog, point);
          if (point != null) {
            endedSavepoints.set(point._number + 1, savepointCount + 1);
          }
          if (pendingTxFlags != 0) {
            owner.security.endTransaction(this, false, point != null);
          }
          currentTx.reopenTables(this);
          if (streamsById != null) {
            closeStreamHandles();
          }
          owner.notifyTx(this, 3);
          // Rolling back to a savepoint keeps the transaction active. Only a full rollback ends it
          // below.
          if (point != null) {
            return true;
          }

          currentTx.end2(this);
          transactionActive = false;

          if (!canSkipTxLog()) {
            txLog.flush();
            long lastLsn = txLog.prevLsn;
          }
          txLog.registerReader();

          owner.endTx(this, false);
        } else {
          return false;
        }
      }
    }

    // The log cache is released outside both locks, after the transaction has ended.
    txLog.releaseCache(owner.hasMode(2));

    return true;

  }

  /**
   * Roll back all updates made in the current transaction.
   * @return true if the rollback succeeded.
   */
  public final boolean rollback() {
    return rollback(null);
  }

  /**
   * Starts a transaction and records the current log position in the savepoint.
   */
  final synchronized void recordSavepoint(Savepoint point) {
    // A transaction is started first, so the savepoint captures the current txSequence and log
    // position.
    startTransaction();
    point._con = this;
    point._conId = this.connectionId;
    point._sequence = this.txSequence;
    point._lsn = this.txLog.prevLsn;
    point._number = ++savepointCount;
  }

  public final Savepoint setSavepoint(String name) {
    Savepoint point = new Savepoint(name);
    recordSavepoint(point);
    return point;
  }

  /**
   * True when the listener belongs to a connection on this same database file.
   */
  final boolean hasListener(ChangeListener listener) {
    return listener instanceof Internals && fileName != null
           && fileName.equals(((Internals) listener).connection.getFileName());
  }

  final Object getSyncLock() {
    return this;
  }

  /**
   * Commits the current transaction. In read-only refresh mode the
   * connection is reopened instead, at most once per readOnlyTxDelay.
   */
  private final boolean commitInternal(boolean finishResponseEvent) {
    if (closing) return false;

    if (!opened) {
      this.checkOpen();
    }

    // In owner mode 2 a commit writes no log. It closes the transaction, reopens the connection so
    // it sees newer data, and reopens the data sets that were open. With readOnlyTxDelay 5000 and
    // lastRefreshTime 10000, a commit at 12000 returns true and does nothing, while one at 15000
    // refreshes.
    if (owner.hasMode(2)) {
      if (opened) {
        if (this.readOnlyTxDelay != 0) {
          long now = System.currentTimeMillis();
          if (now < lastRefreshTime + this.readOnlyTxDelay) return true;
          lastRefreshTime = now;
        }
        Vector txDs = new Vector();
        // Lock order is connectionLock, then this connection, then the owner's monitor. This is
        // the same order setReadOnlyTx and closeTx use.
        synchronized (connectionLock) {
          synchronized (this) {
            synchronized (owner.monitor) {
              closeTx(false, false, true, false, txDs);
              this.open();
            }
          }
        }

        // Data sets are reopened outside connectionLock. The owner's monitor is taken only while
        // still in mode 2.
        if (owner.hasMode(2)) {
          synchronized (this) {
            synchronized (owner.monitor) {
              openDataSets(txDs);
            }
          }
        } else {
          openDataSets(txDs);
        }
        return true;
      } else {
        return false;
      }
    }

    synchronized (this) {
      if (transactionActive) {
        xaDispatch = null;
        // If nothing was written to the log since the transaction began and no child transaction
        // needs a sync, the commit only ends the transaction. No commit record is written.
        if ((canSkipTxLog()) && (!currentTx.needsSync)) {
          transactionActive = false;
          owner.endTx(this, finishResponseEvent);
          return true;
        }
        if (pendingTxFlags != 0) {
          owner.security.endTransaction(this, true, false);
        }
        if (dataStore.mirrorManager != null) {
          dataStore.mirrorManager.makeAttachedMirrorsReady(this, true);
        }
        owner.notifyTx(this, 1);
        currentTx.begin(this);
        txLog.writeCommit();

        // restartLsn is read before the transaction is marked ended. The log is flushed up to it
        // only when txLsn lags behind, so a commit that is already durable costs no flush.
        long needsSync = txLog.restartLsn;
        transactionActive = false;

        if (txLog.txLsn < needsSync) {
          txLog.registerReader();
        }

        owner.endTx(this, finishResponseEvent);

        // Connections of kind 2 never flush here.
        if (txLog.txLsn < needsSync && this.connectionKind != 2) {
          if (dataStore.mirrorManager != null) {
            try {
              txLog.flushUpTo(needsSync, true);
            } catch (DataStoreException ex) {
              // Retry the flush once the mirrors are ready again.
              if (ex.getErrorCode() == 2066) {
                dataStore.mirrorManager.makeAttachedMirrorsReady(this, true);
                txLog.flushUpTo(needsSync, true);
              } else {
                DataSetException.throwExceptionChain(ex);
              }
            }
          } else {
            txLog.flushUpTo(needsSync, true);
          }
        }
        txLog.releaseCache(owner.hasMode(2));
        return true;
      } else {
        return false;
      }
    }
  }

  final boolean swapClosingFlag(boolean closingFlag) {
    boolean previous = closing;
    closing = closingFlag;
    return previous;
  }

  /**
   * True when no transaction is active, or when the log reader is at its end and nothing was
   * written past txLsn.
   */
  final boolean canSkipTxLog() {
    return ((!transactionActive) || (this.txLog.atEnd() && txLog.prevLsn <= txLog.txLsn));
  }

  /**
   * Opens each StorageDataSet of the vector.
   */
  static final void openDataSets(Vector dss) {
    try {
      if (dss != null) {
        int dsCount = dss.size();
        for (int i = 0; i < dsCount; i++) {
          ((StorageDataSet) dss.elementAt(i)).open();
        }
      }
    } catch (Throwable ex) {
      DataSetException.throwExceptionChain(ex);
    }
  }

  public final boolean commit() {
    boolean committed = commitInternal(false);
    // the log's checkpoint thread starts once the log grew CHECKPOINT_FREQUENCY past the last one
    if (committed && dataStore != null && dataStore.txManager != null) {
      dataStore.txManager.checkpointIfDue();
    }
    return committed;
  }

  /**
   * Frees in the background the streams that a committed SQL statement left deleted (a dropped
   * table or index); a stream deleted through deleteStream waits for freeDeletedFiles, and may be
   * undeleted until then.
   */
  final void purgeDeleted() {
    if (dataStore != null && dataStore.storeFile != null && dataStore.storeFile.freeList != null) {
      dataStore.storeFile.freeList.purgeDeleted();
    }
  }

  final boolean checkStoreReady() {
    DataStore ds = this.dataStore;
    if (ds != null && ds.storeFile.isReadOnly()) {
      return true;
    }
    TxException.throwMissingError(fileName);
    return false;
  }

  /**
   * Commits through the XA dispatcher if there is one; otherwise asks the
   * response listeners of the datastore whether to commit or roll back.
   */
  private final void confirmCommit() {
    if (this.xaDispatch != null) {
      this.xaDispatch.commitOnResponse(this);
    } else if (((DataStoreConnection) dataStore).responseListeners == null) {
      this.commitInternal(true);
    } else {
      ResponseEvent returnEvent = new ResponseEvent(this,
          12, Res.bundle.
          format(18, userName));
      returnEvent.ok();
      ((DataStoreConnection) dataStore).responseListeners.dispatch(returnEvent);
      if (returnEvent.isOk()) {
        this.commitInternal(true);
      } else {
        this.rollback();
      }
    }
  }

  final void beginTransaction() {
    transactionActive = true;
  }

  /**
   * Does nothing when a transaction is already active. Each new transaction increments txSequence,
   * which makes savepoints from earlier transactions invalid.
   */
  final void startTransaction() {
    if (!transactionActive) {
      currentTx.readOnly = false;
      currentTx.startLists();

      if (!opened) {
        checkOpen();
      }
      if (txLog == null) {
        TxException.throwNameError(fileName, userName);
      }
      // An empty table-lock list, set by "*", turns skipCheck off. Otherwise skipCheck is only
      // ever switched on here.
      if (this.tableLockTables != null && this.tableLockTables.length == 0) {
        txLog.skipCheck = false;
      } else if (!txLog.skipCheck) {
        txLog.skipCheck = this.usesExtendedLocks();
      }
      // A transaction undone by page offsets here (skipCheck off) is marked so in its header (op
      // 37), and so undone at the open too; the others are undone by their keys (completeTxs), but
      // for an action that a halt cut off (commitTxs).
      txLog.skipPhysUndo = txLog.skipCheck;
      txLog.writeTxHeader(++txSequence, connectionId);
      savepointCount = 0;
      endedSavepoints.clear();
      transactionActive = true;
    }
  }

  final synchronized void checkpointTxLog() {
    if (!opened) {
      checkOpen();
    }
    txLog.getTxLsn();
    txLog.writeTxHeader(++txSequence, connectionId);
    txLog.flush();
  }

  /**
   * Renames a stream of the datastore.
   */
  public final synchronized void renameStream(String oldName, String newName) {
    if (oldName == null || oldName.length() == 0) {
      DataSetException.invalidStoreName(oldName);
    }
    if (newName == null || newName.length() == 0) {
      DataSetException.invalidStoreName(newName);
    }
    oldName = this.getSchemaStoreName(oldName);
    newName = this.getSchemaStoreName(newName);
    this.ensureOpenAndReady();
    this.owner.renameStream(this, oldName, newName);
  }

  final boolean streamExists(String fileName, int type) {
    fileName = this.getSchemaStoreName(fileName);
    return this.owner.streamExists(this, fileName,
                               type);
  }

  public final boolean tableExists(String tableName) {
    return streamExists(tableName, -32768);
  }

  public final boolean fileExists(String fileName) {
    return streamExists(fileName, 8192);
  }

  /**
   * Returns the DataStore object associated with the connection.
   */
  public final DataStore getDataStore() {
    checkOpen();
    // Both rights bits 1 and 2 are needed; rights 2 alone fails with 157.
    if (!hasFlag(rights, 3)) DataStoreException.raiseResourceError(157);

    return dataStore;
  }

  /**
   * Returns true if all bits of the mask are set in the rights.
   * @param testRights int rights mask
   * @param mask mask with one or more bits turned on.
   */
  private final boolean hasFlag(int testRights, int mask) {
    return (testRights & mask) == mask;
  }

  public final synchronized boolean dropIndexStream(ReadRow idx) {
    this.ensureOpenAndReady();
    return this.owner.dropIndexStream(this, idx);
  }

  public final synchronized StreamProperties getStreamProperties(String fileName, boolean isTable) {
    this.open();
    return owner.getStreamProperties(this,
        this.getSchemaStoreName(fileName), isTable ? (short) -32768 : (short) 8192);
  }

  public final synchronized StreamProperties getStreamProperties(ReadRow idx) {
    this.open();
    return owner.getIndexStreamProperties(this, idx);
  }

  public void sortTable(String fileName, String tmpName, SortDescriptor
                        expr) {
    this.open();
    owner.sortTable(this, fileName, tmpName, expr);
  }

  public final StoreInternals getStoreInternals() {
    if (storeInternals == null) {
      storeInternals = new Internals(this);
    }
    return storeInternals;
  }

   public final synchronized boolean undeleteStream(ReadRow b) {
     this.ensureOpenAndReady();
     return owner.undeleteStream(this, b);
   }

  public final synchronized Object readObject(String fileName) throws IOException,
      ClassNotFoundException {
    this.open();
    fileName = this.getSchemaStoreName(fileName);
    return this.owner.readObject(this, fileName);
  }

  public final synchronized void writeObject(String fileName, Object value) throws
      IOException {
    this.ensureOpenAndReady();
    fileName = this.getSchemaStoreName(fileName);
    this.owner.writeObject(this, fileName, value);
  }

  public final synchronized void deleteStream(String fileName) {
    this.ensureOpenAndReady();
    fileName = this.getSchemaStoreName(fileName);
    this.owner.deleteStream(this, fileName, Boolean.TRUE);
  }

  public final synchronized FileStream createFileStream(String fileName) {
    this.ensureOpenAndReady();
    fileName = this.getSchemaStoreName(fileName);
    DirEntry f = new DirEntry(fileName, 8);
    f.marked = true;
    this.openStreamAccess(fileName, f, 8, 134758721, 0);

    return owner.createFileStream(this, fileName,
                         this.workspaceLink);
  }

  public final synchronized void lockFileStream(String fileName) {
    fileName = this.getSchemaStoreName(fileName);
    this.openStreamAccess(fileName, null, 8, 572670016, 0);
  }

  public final synchronized void lockTableStream(String fileName) {
    fileName = this.getSchemaStoreName(fileName);
    this.openStreamAccess(fileName, null, 1, 572670016, 0);
  }

  public final synchronized FileStream openFileStream(String fileName) {
    this.open();
    fileName = this.getSchemaStoreName(fileName);
    this.openStreamAccess(fileName, null, 8, lockMask, 0);
    return this.owner.getFileStream(this, fileName);
  }

  final synchronized ResultHandle openStreamAccess(String fileName,
      DirEntry file, int baseType, int lock, int retention) {

    // Without a workspace, or in owner mode 2, nothing is locked and null is returned. Otherwise a
    // transaction is started before the lock is tried.
    if (workspaceLink == null || owner.hasMode(2)) {
      return null;
    }
    startTransaction();

    if (file == null) {
      file = new DirEntry(fileName, baseType);
    }
    file.refs = retention;

    return dataStore.lockManager.tryAcquire(this, file, lock);
  }

  /**
   * Releases the locks of a stream and closes its open data sets and blob streams.
   * @param fileName the stream name
   */
  public final void closeStream(String fileName) {
    closeStream(fileName, false);
  }

  /**
   * With exclusive (DDL), the table's exclusive lock is then taken for the transaction: the other
   * connections' transactions on it end before their data sets close, and their next statements
   * wait for this transaction's end.
   */
  final void closeStream(String fileName, boolean exclusive) {
    // Releases both the table lock (type 1) and the file lock (type 8) by passing
    // Integer.MIN_VALUE. Without a workspace no lock is touched. Data sets and blob streams are
    // closed outside this connection's lock.
    fileName = this.getSchemaStoreName(fileName);
    openStreamAccess(fileName, null, 1, Integer.MIN_VALUE, 0);
    openStreamAccess(fileName, null, 8, Integer.MIN_VALUE, 0);
    if (exclusive && workspaceLink != null && !owner.hasMode(2)) {
      dataStore.lockManager.acquire(this, new DirEntry(fileName, 1));
    }
    DataSetChain dh;
    synchronized (this) {
      this.open();
      dh = owner.findDataSetChain(fileName);
    }
    if (dh != null) {
      dh.closeAll(exclusive ? this : null);
    }
    if (exclusive) {
      // a data set that another connection was opening meanwhile (not open yet, so not closed)
      // keeps its table, read before this DDL: the next opens of the name read the table anew
      owner.forgetTable(fileName);
    }
    BlobStreamHandle blobHandle;
    synchronized (this) {
      this.open();
      blobHandle = owner.findBlobHandle(fileName);
    }
    if (blobHandle != null) {
      blobHandle.closeStreams((DataStoreConnection) null);
    }
  }

  public final synchronized void closeDirectory() {
    this.checkOpen();
    if (directoryDataSet != null) {
      directoryDataSet.close();
      directoryDataSet = null;
    }
  }

  /**
   * Opens and returns the directory data set of the datastore.
   */
  public final StorageDataSet openDirectory() {
    synchronized (this) {
      this.open();
      // Each call reads the directory as it stands, so streams made since an earlier call show
      synchronized (this.getSyncLock()) {
        directoryDataSet = owner.openDirectory(this);
      }
    }
    directoryDataSet.open();
    return directoryDataSet;
  }

  final DataStoreRowCursor openCursor(String name,
      Column[] shape, int typeFlags) {
    return owner.openCursor(this, name, shape, typeFlags);
  }

  final DataStoreRowCursor openCursorWithColumns(String name,
      Column[] cols) {

    StoreRowState result = this.owner.createRowState(null, null, null, null, null,
                                  null, null, null, null, 0, 0, -32752, 1, cols, 0, null, this, null);

    ((Cursor) result.keyCursor).rowVariants = AbstractStore.createRowVariants(cols);
    return result.keyCursor;
  }

  final DataStoreRowCursor openStreamCursor(String streamName) {
    return owner.openStreamCursor(this, streamName);
  }

  /**
   * Decrement the shared connection count if this connection was counted.
   */
  final void releaseSharedCounter() {

    // The shared count never drops below zero.
    if (this.counted == true) {
      DataStore.sharedCount--;
      if (DataStore.sharedCount < 0) {
        DataStore.sharedCount = 0;
      }
    }

  }

  final void acquireSharedCounter() {
    // Only ordinary connections (kind 0) are counted.
    if (connectionKind == 0) {
      counted = true;
      DataStore.sharedCount++;

    }
  }

  /**
   * Mark this as no longer open.
   */
  final void markClosed() {
    opened = false;
    releaseSharedCounter();
  }

  /**
   * Ends the transaction, commits it or rolls it back, and releases the
   * transaction log and directory of this connection.
   */
  private final synchronized void closeTxInternal(boolean keepPosting,
      boolean lockDirty, boolean lockTransaction, boolean finishResponseEvent,
      Vector txDs) {
    if (!opened) {
      return;
    }
    if (accessMulticaster != null) {
      accessMulticaster.dispatch(
          new AccessEvent(this, 2, 1));
    }

    StoreOwner mon = this.owner;
    if (mon != null) {
      mon.closeDataSets(this, keepPosting, txDs);
    }
    try {
      if (transactionActive) {
        // With finishResponseEvent set, and either lockDirty clear or design time, pending work is
        // committed. If confirmCommit throws, the transaction is rolled back before the exception
        // propagates. In every other case an active transaction is rolled back.
        if (finishResponseEvent && (!lockDirty || Beans.isDesignTime())) {
          boolean committed = false;
          try {
            this.confirmCommit();
            committed = true;
          } finally {
            if (!committed) {
              this.rollback();
            }
          }
        } else {
          this.rollback();
        }
      }
    } finally {
      // These finally blocks run even when the commit or rollback fails. The directory is closed,
      // the connection is removed from its owner and the connection is marked closed either way.
      closeDirectory();

      try {
        // In owner mode 2 the log is left open.
        if (txLog != null && !this.owner.hasMode(2)) {
          txLog.close();
        }
        // txLog and workspaceLink are cleared under the datastore lock, the same lock
        // openConnection holds while connecting.
        synchronized (dataStore) {
          txLog = null;
          workspaceLink = null;
          if (this.owner != null) {
            this.owner.removeConnection(this, keepPosting, lockDirty, lockTransaction);
          }
        }
      } finally {
        storeClassFactories = null;
        markClosed();
      }
    }

  }

  /**
   * Closes the transaction, synchronizing on the owner's monitor if there is one.
   */
  final void closeTx(boolean keepPosting, boolean keepCaches,
                     boolean lockTransaction, boolean finishResponseEvent,
                     Vector txDs) {
    // The lock order is this connection, then the owner's monitor.
    Object olock = owner != null ? owner.monitor : null;
    if (olock == null) {
      closeTxInternal(keepPosting, keepCaches, lockTransaction,
                      finishResponseEvent, txDs);
    } else {
      synchronized (this) {
        synchronized (olock) {
          closeTxInternal(keepPosting, keepCaches, lockTransaction,
                          finishResponseEvent, txDs);
        }
      }
    }
  }

  void closeIfOpen(boolean
                    finishResponseEvent, boolean retain) {
    synchronized (connectionLock) {
      // opened is tested again under the connection's own lock, so two threads closing at the same
      // moment close it only once.
      if (opened) {
        synchronized (this.getSyncLock()) {
          if (opened) {
            closeTx(false, false, retain, finishResponseEvent, null);
          }
        }
      }
    }
  }

   /**
    * Closes the connection; pending changes are committed only if both
    * the argument and commitOnClose are true.
    */
   public void close(boolean finishResponseEvent) {
     DataStore ds = dataStore;
     // Mirrors are verified before the connection closes.
     if (ds != null && ds.mirrorManager != null) {
       MirrorManagerStub dup = ds.mirrorManager;
       if (dup != null) {
         dup.verifyMirrors(this);
       }
     }
     // finishResponseEvent counts only when commitOnClose is true. Otherwise closing rolls back
     // any active transaction.
     closeIfOpen(commitOnClose ?
                 finishResponseEvent : false, false);
   }

  /**
   * Closes the connection.
   */
  public void close() {
    close(true);
  }

  /**
   * A non-null workspaceLink is what enables locking in openStreamAccess and a log rollback in
   * rollback.
   */
  final void attachTxLog(LogReader txLog) {
    this.txLog = txLog;
    this.workspaceLink = new ConnectionBinding();
    this.workspaceLink.log = txLog;
    this.workspaceLink.connection = this;
  }

  private final void openConnection() {
    // Once the datastore is open, every other connection needs a user name.
    if (this != dataStore && dataStore.isStoreOpen() && (this.userName == null || this.userName.length() < 1)) {
      TxException.throwSchemaError(this.userName);
    }

    synchronized (dataStore) {
      // This local flag tracks whether this method succeeded and hides the field of the same name.
      // On any failure the connection is closed and the exception rethrown as a chain.
      boolean opened = false;
      try {
        owner = this.dataStore.connect(this, (DataSet) null,
            password == null ? (char[]) null : (char[]) password.toCharArray());
        if (!this.opened) {
          this.opened = true;
          this.loadRights();
        }
        // Only connections not in read-only transaction mode register as writers.
        if (!readOnlyTx) owner.addWriter(this);
        // Isolation is reapplied because the lock masks depend on the format version, which is
        // known only after connecting.
        setTxIsolation(txIsolation);

        if (dataStore == this && txLog != null) {
          dataStore.resetLog();
          dataStore.setTxLog(txLog);
        }
        if (dataStore == this && dataStore.recoveredTxs != null) {
          BlockChain txs = dataStore.recoveredTxs;
          dataStore.recoveredTxs = null;
          // the unfinished transactions the open's undo left (past an action a halt cut off, not
          // undone by page offsets: other work may have changed their pages since), undone by
          // their keys as a rollback here is
          txLog.completeTxs(txs);
          txLog.completeTxs(txs, dataStore);
        }
        if ((this.userName == null || userName.length() < 1) && (this.isSchemaUsed())) {
          TxException.throwSchemaError(this.userName);
        }

        opened = true;
      } catch (Exception xex) {
        DataSetException.throwExceptionChain(xex);
      } finally {
        if (!opened) {
          this.close();
        }
      }
    }
  }

  /**
   * Recompute the rights from the cached user entry.
   */
  final void refreshRights() {
    rights = 0;
    if (connectionKind == 0) {
      // The role's entry is used when no user id is set.
      int xId = (userId != 0) ? userId : roleId;
      UserEntry xUser = dataStore.getUserEntry(xId);
      defaultSchemaFlag = ((xUser.schemaId == xUser.id)) ? xUser.schemaId : 0;
      rights = dataStore.rightsOf(xUser);
    }
  }

  /**
   * Logs in the user and loads the rights of the connection.
   */
  final void loadRights() {

    if ((userName == null || userName.length() == 0) && this.isSchemaUsed()) {
      TxException.throwSchemaError(this.userName);
    }

    // Only kind 0 connections load rights here; other kinds keep their rights unchanged. Without
    // users every connection gets all rights 507.
    if (connectionKind == 0) {
      rights = 0;
      synchronized (dataStore) {
        if (dataStore.hasUsers()) {
          UserEntry xUser = dataStore.login(userName,
              password);
          userId = xUser.id;
          defaultSchemaFlag = ((xUser.schemaId == xUser.id)) ? xUser.schemaId : 0;
          rights = dataStore.rightsOf(xUser);
        } else {
          rights = 507;
        }
      }
    }
  }

  /**
   * Checks whether the store file exists. A missing file is an error unless
   * the cache size is limited or at design time without a deferred directory.
   * @return true if the file exists
   */
  final boolean checkFileExists() {
    if (!BlockStream.getAbsoluteFile(this.fileName).exists()) {
      // A limited cache, or design time without a deferred directory, tolerates a missing file.
      if (cacheSizeLimited || !directoryDeferred && Beans.isDesignTime()) {
        return false;
      }
      DataStoreException.raiseMaskError(this.fileName);
    }
    return true;
  }

  final void failIfClosed() {
    if (!dataStore.isStoreOpen()) {
      this.close();
      TxException.throwStreamError(this.fileName);
    }
  }

  final void setTxLabel() {
    // Exclusive-locking and read-only-transaction connections check that the datastore is still
    // open. If it is closed, this connection is closed and an error is raised.
    if (((this.exclusiveLocking || this.readOnlyTx) && (!dataStore.storeFile.isReadOnly() || this.readOnlyTx))) {
          failIfClosed();
    }
    final String label = formatNameAndRemarks(this);
    this.currentTx.label = label;
  }

  /**
   * Attaches to an already open datastore of the same file, or opens a new one.
   */
  private final void openStore() {
    // Lock order is connectionLock, then this connection, matching closeIfOpen and setReadOnlyTx.
    synchronized (DataStoreConnection.connectionLock) {
      synchronized (this) {
        // Connection state is cleared first so that a failed open never keeps the log of an
        // earlier open.
        workspaceLink = null;
        txLog = null;
        transactionActive = false;

        RowCache rowCache = RowCache.getInstance();
        if (fileName == null) {
          DataStoreException.raiseMaskError(this.fileName);
        }

        Internals internals = (Internals) this.getStoreInternals();
        if (rowCache != null) {
          // Another connection to the same file is found through the row cache by this
          // connection's Internals. Its datastore is then shared, and this log context becomes a
          // child of the datastore's context.
          Internals info = (Internals) rowCache.getEntry(internals);
          if (info != null) {
            dataStore = info.connection.dataStore;
            if (((DataStoreConnection) dataStore).logContext !=
                logContext.getParentContext()) {
              logContext.setParentContext(((DataStoreConnection) dataStore).logContext);
              logContext.setMultiplex(new PrintLogMultiplex());
              logContext.getPrintLogMultiplex().setChangeListener(((DataStoreConnection) dataStore).storeInternals);
            }

            if (dataStore != null) {
              openConnection();
              setTxLabel();
              if (directoryDeferred) getDataStoreRef();
              // Response listeners set on this connection are merged into the datastore's
              // listeners, which confirmCommit dispatches to.
              if (this.responseListeners != null) {
                ((DataStoreConnection) dataStore).responseListeners = EventMulticaster.
                    merge(((DataStoreConnection) dataStore).responseListeners,
                          this.responseListeners);
              }
              return;
            }
          }
        }

        // A new DataStore is created as the opener unless this connection is itself the datastore.
        // A datastore in read-only transaction mode without file access 1 also gets one.
        if (dataStore != this || this.readOnlyTx && !dataStore.storeFile.hasAccess(1)) {
          checkFileExists();
          dataStore = new DataStore();

          dataStore.setFileName(this.fileName);
          dataStore.setUserName(this.userName);
          dataStore.setPassword(this.password);
          dataStore.setFileIO(fileIoMode);
          dataStore.setMinCacheSize(this.minCacheSize);
          // Kind 3 marks the internal opener. usesExtendedLocks treats it like kind 0.
          dataStore.connectionKind = 3;

          dataStore.setRemarks("Opener");

          dataStore.setCacheSizeLimited(this.cacheSizeLimited);
          ((DataStoreConnection) dataStore).sharedCache = this.sharedCache;
          ((DataStoreConnection) dataStore).readOnly = this.readOnly;
          dataStore.tempDirName = this.tempDirName;
          ((DataStoreConnection) dataStore).priorConnection = this.priorConnection;
          ((DataStoreConnection) dataStore).properShutdownRequired = properShutdownRequired;
          if (cacheSizeLimited && exclusiveLocking) dataStore.setTxManager(new TxManager());

          dataStore.ensureConnectionReady();

          // The opener's own rights are cleared to 0.
          dataStore.releaseSharedCounter();
          ((DataStoreConnection) dataStore).rights = 0;
          if (dataStore.txManager != null) {
            dataStore.commit();
          }
        }
        // The log context is wired to the datastore before connecting, so messages from the
        // connect go to the datastore's log.
        logContext.setMultiplex(new PrintLogMultiplex());
        logContext.getPrintLogMultiplex().setChangeListener(((DataStoreConnection) dataStore).storeInternals);
        logContext.setParentContext(((DataStoreConnection) dataStore).logContext);
        openConnection();
      }
      setTxLabel();
      if (directoryDeferred) getDataStoreRef();
    }
  }

  final void ensureConnectionReady() {
    if (!opened) {
      // A read-only-transaction connection first opens once in normal mode and closes again, then
      // opens read-only. The finally restores readOnlyTx even if that first open fails.
      if (readOnlyTx && (this.dataStore == null || !opened)) {
        try {
          readOnlyTx = false;
          openStore();
          closeIfOpen(true, true);
        } finally {
          readOnlyTx = true;
        }
      }
      openStore();
      if (readOnlyTx) this.owner.addReader(this);
      else {
        // The open is refused if the datastore already has opens and this would be an ordinary
        // single-user connection. The connection is closed before the error so the failed open
        // leaves nothing behind.
        if (dataStore.openCount > 0 && isSingleUserMode()) {
          close();
          throw new DataStoreException(2066,
              Res.bundle.format(113, fileName));
        } else if (dataStore.getOpenMode() > 'A' && this.connectionKind == 0 &&
                   (dataStore.getOpenMode() != 'B')
                   && !skipVersionCheck &&
                   this.connectMode != 1) {
          close();
          throw new DataStoreException(2066,
              Res.bundle.format(113, fileName));
        }
      }

      // Rights bit 4 asks for a login update. It runs with lock wait 500 and full rights 507, then
      // bit 4 is cleared and bit 1 set: rights 7 become 3. On an Exception the previous wait time
      // and rights come back unchanged, including bit 4.
      if (hasFlag(rights, 4)) {
        long savedLockTimeout = this.lockWaitTime;
        int savedRights = this.rights;
        try {
          this.lockWaitTime = 500;
          this.rights = 507;
          this.dataStore.updateLogin(this, this.password.
                                         toCharArray());
          if (this.workspaceLink != null) {
            this.commit();
          }
        } catch (Exception ex) {
          lockWaitTime = savedLockTimeout;
          this.rights = savedRights;
          return;
        } catch (Throwable ex) {
          lockWaitTime = savedLockTimeout;
          this.rights = savedRights;
          throw ex;
        }
        savedRights = savedRights & ~4 | 1;
        lockWaitTime = savedLockTimeout;
        this.rights = savedRights;
      }
    }
  }

    /**
     * True for an ordinary connection that is not in read-only transaction mode.
     */
    final boolean isSingleUserMode() {
      if (this.connectionKind == 0 && this.connectMode == 0 && !this.isReadOnlyTx()) {
        return true;
      } else {
        return false;
      }
    }

    private final void applyMirrorConfig() {

        if (!(dataStore.logManager == null || this.connectionKind != 0)) {
          int mirrorConfig = this.dataStore.logManager.getSettings().magic;
          if ((mirrorConfig == 'C' || mirrorConfig == 'A' || mirrorConfig == 'B') && (dataStore.mirrorManager == null || (this.mirrorLevel == 0 && (this.connectMode != 1) && (this.connectMode != 2)))) {
            boolean mirrored = false;
            synchronized (dataStore.mirrorLock) {
              if (dataStore.mirrorManager == null || !this.readOnlyTx) {
                this.checkOpen();
                MirrorManagerStub dup = dataStore.getMirrorManager(this);
                if (mirrorConfig == 'B') {
                  dup.initMirrorConfig(this);
                } else {
                  boolean acquired = dup.attachMirrors(this, true);
                  if (acquired) dup.attachMirrors(this, true);
                  mirrored = true;
                }
              }
            }
            // Mirrors are synced after mirrorLock is released.
            if (mirrored) dataStore.syncMirrors();
          }

        }
    }

    private final boolean waitForWorkspace() {
      synchronized (dataStore) {
          LogReader ref = ((DataStoreConnection) dataStore).txLog;
          if (ref != null) {
            synchronized (ref) {}
          }
      } return true;
    }

  /**
   * Opens the connection with the user name and password set by
   * <code>setUserName()</code> and <code>setPassword()</code>.
   */
  public final void open() {
    if (!opened) {

        // With a prior file name, a second connection with the same user opens that file first. It
        // is kept only if its rights include bit 1, and it is closed in every case once this
        // connection is ready.
        if (this.priorFileName != null) {
          priorConnection = new DataStoreConnection();
          priorConnection.setUser(this);
          priorConnection.setFileName(priorFileName);
          priorConnection.open();
          if (!((DataStoreConnection) this.priorConnection).hasFlag(((DataStoreConnection) this.priorConnection).rights, 1)) {
            priorConnection.close();
            priorConnection = null;
          }
        }
        try {
          this.ensureConnectionReady();
        } finally {
          if (priorConnection != null) {
            priorConnection.close();
            priorConnection = null;
          }
        }
        // Mirrors are configured only after the connection is ready.
        this.applyMirrorConfig();
      }

  }

  /**
   * Return whether this connection is open.
   */
  public final boolean isOpen() {
    return opened;
  }

   public final int getTxIsolation(){
     return txIsolation;
   }

  /**
   * Sets the transaction isolation and the lock masks derived from it.
   * Values other than 1, 2, 4 and 8 are ignored.
   * @param isolation the level of isolation
   */
  public final void setTxIsolation(int isolation) {
    // Other values are ignored and leave every mask unchanged. stateVersion changes on every
    // accepted call, even when the level is the same.
    if (isolation == 8 || isolation == 1 || isolation == 2 || isolation == 4) {
      this.txIsolation = isolation;
      stateVersion++;
      if (isolation == 1) {
        lockMask = 16863055;
      } else {
        lockMask = 84231493;
      }
      // Stores of format 524288 or later get masks per level. Older stores set four masks by level
      // and copy them into the other four.
      if (dataStore != null && dataStore.formatVersion >= 524288) {
        switch (isolation) {
        case 2:
        case 4:
          lockMaskSerial = 33702723;
          lockMaskSerialAlt = 33702723;
          lockMaskRead = 16863055;
          lockMaskWrite = 16928579;
          lockMaskCurrent = lockMaskSerial;
          lockMaskDefault = 84231493;
          lockMaskDefaultAlt = 572670016;
          lockMaskFallback = 572670016;
          break;
        case 8:
          lockMaskSerial = 33702723;
          lockMaskSerialAlt = 33702723;
          lockMaskRead = 16863055;
          lockMaskWrite = 16928579;
          lockMaskCurrent = 572670016;
          lockMaskDefault = 84231493;
          lockMaskDefaultAlt = 572670016;
          lockMaskFallback = 572670016;
          break;
        default:
          lockMaskCurrent = 1077964655;
          lockMaskDefaultAlt = 1077964655;
          lockMaskDefault = 1077964655;
          lockMaskFallback = 1077964655;
          lockMaskSerial = lockMaskCurrent;
          lockMaskSerialAlt = lockMaskDefaultAlt;
          lockMaskRead = lockMaskDefault;
          lockMaskWrite = lockMaskFallback;
          break;
        }
      } else {
        switch (getTxIsolation()) {
        case 1:
          lockMaskCurrent = 134758721;
          lockMaskDefaultAlt = 134758721;
          lockMaskDefault = 16863055;
          lockMaskFallback = 134758721;
          break;
        default:
          lockMaskCurrent = 572670016;
          lockMaskDefaultAlt = 572670016;
          lockMaskDefault = 84231493;
          lockMaskFallback = 572670016;
          break;
        }
        lockMaskSerial = lockMaskCurrent;
        lockMaskSerialAlt = lockMaskDefaultAlt;
        lockMaskRead = lockMaskDefault;
        lockMaskWrite = lockMaskFallback;
      }
    }
  }

  /**
   * Returns the version of the open datastore.
   */
  public final synchronized int getVersion() {
    checkOpen();
    int version = dataStore.formatVersion;
    // A version with bits 16 to 23 all clear gets 0x20000 added: 5 becomes 131077 (0x20005).
    if ((version & 0x00FF0000) == 0) {
      return 0x20000 | version;
    }
    return version;
  }

  public Hashtable getHashtable() {
    if (this.hashtable == null) {
      this.hashtable = new Hashtable();
    }
    return this.hashtable;
  }

  public int getMaxRowLength() {
    checkOpen();
    int max = 0;
    if (dataStore != null) {
       int pagesize = DataStore.maxRowLength(((DataStoreConnection) dataStore).owner,
                              false, true);
      return pagesize;
    }
    return max;
  }

  /**
   * Returns the block size of the datastore.
   */
  public final int getBlockSize() {
    if (dataStore != null) {
       return dataStore.blockSize;
    } else checkOpen();
    return 0;
  }

  public static final String getProductVersion() {
    return "008.003.018.000 Java";

  }

  public final void setReadOnly(boolean readOnly) {
    checkNotOpen();
    this.readOnly = readOnly;
    if (dataStore != null) {
      ((DataStoreConnection) dataStore).readOnly = readOnly;

    }
  }

  /**
   * Return whether the connection is read-only.
   */
  public final boolean isReadOnly() {
    if (dataStore != null) {
     return ((DataStoreConnection) dataStore).readOnly;
    }
    return readOnly;
  }

  public final void setDriverLogFilter(int level) {
    logContext.setDriverLogFilter(level);
  }

  public final void setTempDirName(String directory) {
    if (dataStore != null) {
      dataStore.tempDirName = directory;
    }
    tempDirName = directory;
  }

  public final String getTempDirName() {
    if (dataStore != null) {
      return dataStore.tempDirName;
    } else {
      return tempDirName;
    }
  }

  /**
   * Sets the datastore file name. Surrounding double quotes are removed and
   * ".jds" is appended if missing.
   */
  public final synchronized void setFileName(String fileName) {
    // Allowed only while closed. '"orders"' becomes "orders.jds", while "Orders.JDS" is kept as it
    // is. A null or empty name is stored unchanged.
    this.checkNotOpen();
    if (fileName != null) {
      int fnSize = fileName.length();
      if (fnSize > 0) {
        if (fileName.charAt(0) == '\"' && fnSize > 1 && fileName.charAt(fnSize - 1) == '\"') {
          fileName = fileName.substring(1, fnSize - 1);
        }
        String lowerName = fileName.toLowerCase();
        if (!lowerName.endsWith(".jds")) {
          fileName = fileName + ".jds";
        }
      }
    }
    this.fileName = fileName;
  }

  public final String getFileName() {
    return fileName;
  }

  /**
   * Sets the name of a datastore that is opened with the same user while
   * this connection opens.
   */
  public final synchronized void setPriorFileName(String priorFileName) {
    this.priorFileName = priorFileName;
  }

  /**
   * Returns the login name of the connected user.
   */
  public final String getUserName() {
    return userName;
  }

  final void checkWritable() {
    if (canWrite() == false) {
      owner.reportReadOnly(this, dataStore.fileName);
      DataStoreException.raiseValueError(dataStore.fileName);
    }
  }

  public final boolean canWrite() {
    // Rights bit 2 or 8 (0xa) on a writable owner permits writing. The datastore's own connection
    // may also write when its open mode is 'A' (65) or lower.
    if ((rights & 0xa) != 0 && !owner.isReadOnly()) {
      return true;
    }
    if ((this.dataStore == this) && (this.dataStore.getOpenMode() <= 65)) {
      return true;
    }
    return false;
  }

  /**
   * Joins an array of strings with ';'.
   * @param names
   * @return joined string
   */
  private final String joinNames(String[] names) {

    if (names != null) {
      FastStringBuffer ssb = new FastStringBuffer();
      for (int i = 0; i < names.length; i++) {
        ssb.append(names[i]);
        if ((i + 1) < names.length) {
          ssb.append(';');
        }
      }
      return ssb.toString();
    }
    return null;
  }

  /**
   * Splits a string separated by ',' or ';'. A leading '*' gives an empty array.
   * @param joined
   * @return the names
   */
  private final String[] splitNames(String joined) {

    // "A, B;C" gives "A", " B" and "C", with spaces kept. Any string starting with '*' gives the
    // empty array. A null or empty string gives null.
    if (joined != null && joined.length() > 0) {
      if (joined.charAt(0) == '*') {
        return new String[0];
      }
      StringTokenizer st = new StringTokenizer(joined, ",;");
      int countTokens = 0;
      while (st.hasMoreTokens()) {
        countTokens++;
        st.nextToken();
      }
      String[] names = new String[countTokens];
      StringTokenizer st2 = new StringTokenizer(joined, ",;");
      int i = -1;
      while (st2.hasMoreTokens()) {
        names[++i] = st2.nextToken();
      }
      return names;
    }
    return null;
  }

  /**
   * An empty list contains every name.
   */
  private final boolean containsName(String[] nameList, String name) {
    // A null list matches no name.
    if (nameList != null) {
      if (nameList.length == 0) return true;
      for (int i = 0; i < nameList.length; i++) {
        if (nameList[i].equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isTableLockTable(String fileName) {
    String schemaName = this.getSchemaStoreName(fileName);
    return containsName(this.tableLockTables, schemaName);
  }

  public final String getTableLockTables() {
    return joinNames(this.tableLockTables);
  }

  /**
   * Sets the tables used as table locks. Not allowed while a transaction is active.
   * @param names table names separated by ',' or ';', or "*" for all tables
   */
  public final void setTableLockTables(String names) {
    if (this.transactionActive) {
      TxException.transactionStarted(this.fileName, this.userName);
    }
    this.tableLockTables = splitNames(names);
  }

  /**
   * Loads the user or role name and the rights for the id.
   */
  final void loadUserFromId(int accessId) {
    // All identity fields are reset first, so an unknown id leaves no user, no role and no rights.
    userId = 0;
    userName = null;
    upperUserName = null;
    roleId = 0;
    roleName = null;
    UserEntry xEntry;

    rights = 0;
    xEntry = dataStore.getUserEntry(accessId);
    if (xEntry != null) {
      if (DataStore.isRoleId(accessId)) {
        roleId = accessId;
        roleName = xEntry.name;
      } else {
        userId = accessId;
        userName = xEntry.name;
      }
      rights = dataStore.rightsOf(xEntry);

    }
  }

  final void setRoleName(String roleName) {

    // A null name clears the role. A name that is unknown (139) or is not a role is rejected
    // before any state changes.
    int accessId = roleName == null ? 0 :
        dataStore.findUserId(roleName);
    if (roleName != null && accessId == 0) {
      DataStoreException.raiseCodedError(139,
                                  roleName);
    }
    if (roleName != null && !DataStore.isRoleId(accessId)) {
      DataStoreException.raiseRangeError(roleName, 0, 1);
    }
    if (accessId != 0) {
      owner.security.enableRole(this,
                              accessId, true);
    }
    this.roleName = roleName;
    roleId = accessId;
    stateVersion++;

  }

  public final String getRoleName() {
    return roleName;
  }

  final void setCredentials(int uId, String name,
                            int privileges,
                            int roleId, String roleName, int version) {
    this.userId = uId;
    this.userName = name;
    this.upperUserName = null;
    this.rights = privileges;
    this.roleId = roleId;
    this.roleName = roleName;
  }

  final int getRoleId() {
    return roleId;
  }

  final int getUserId() {
    return userId;
  }

  final int swapRights(int newRights) {
    int old = rights;
    rights = newRights;
    return old;
  }

  final int lookupRights(int userId) {
    if (dataStore.formatVersion <= 655360) {
      UserEntry xEntry = dataStore.getUserEntry(userId);
      return dataStore.rightsOf(xEntry);
    } else {
      return ((DataStoreConnection) dataStore).owner.security.rightsFor(this, userId);
    }
  }

  public final int getRights() {
    return rights;
  }

  /**
   * Always returns a masked value.
   */
  public final String getPassword() {
    return "*******";
  }

  /**
   * Specifies the user password for this connection.
   * @param password the password.
   */
  public final void setPassword(String password) {
    this.checkNotOpen();
    this.password = password;
  }

  /**
   * Returns the remarks of the connection, or "No remarks" if none were set.
   */
  public final String getRemarks() {
    return remarks == null ? "No remarks" : remarks;
  }

  public final void setRemarks(String remarks) {
    this.remarks = remarks;
  }

  /**
   * Sets the user name. An open connection is closed and reopened.
   */
  public final void setUserName(String userName) {
    // An open connection is closed, committing through the response event path, before the name
    // changes.
    boolean reopen = isOpen();
    if (reopen) {
      closeTx(true, false, false, true, null);
    }
    this.userName = userName;
    upperUserName = null;
    if (reopen) {
      this.open();
    }
  }

  final void loginDefaultUser() {
    String name = userName;
    String pwd = this.password;
    // For any other name, the administrator is created first, then this user with all rights 507,
    // whose id becomes userId.
    if (name.equalsIgnoreCase("SYSDBA")) {
      addOrUpdateUser(null, "SYSDBA", pwd, false, 507, false);
    } else {
      addOrUpdateUser(null, "SYSDBA", defaultAdminPassword(), false, 507, false);
      userId = addOrUpdateUser(null, name, pwd, false, 507, false);
    }
  }

  /** The administrator's default password: the setting adminPassword, else masterkey. */
  private static String defaultAdminPassword() {
    String pwd = Internals.getSystemStringProperty("adminPassword");
    return pwd != null ? pwd : "masterkey";
  }

  final void fillDefaultCredentials() {
    // An empty user name gets the default administrator name and its password. A user without a
    // password gets the administrator's default password if it is the administrator, and otherwise
    // the user name.
    if (userName == null || userName.length() == 0) {
      userName = "SYSDBA";
      password = defaultAdminPassword();
    } else if (password == null || password.length() == 0) {
      if (userName.equalsIgnoreCase("SYSDBA")) {
        password = defaultAdminPassword();
      } else {
        password = userName;
      }
    }
  }

  /**
   * Copies the user name and password of another connection.
   * @param con the connection to copy from
   */
  public final void setUser(DataStoreConnection con) {
    setUserName(con.userName);
    setPassword(con.password);
  }

  /**
   * Checks that the connection is open.
   */
  final void checkOpen() {
    if (!opened) {
      DataStoreException.raisePairFormatError(fileName, userName);
    }
  }

  /**
   * Checks that the connection is not open.
   */
  final void checkNotOpen() {
    if (opened) {
      DataStoreException.raiseNodeError(fileName);
    }
  }

  public DataStoreConnection() {
    this.lockWaitTime = 30000;
    this.maxRowLocks = 50;
    txIsolation = 2;
    // currentTx and baseTx start as the same Tx. attachTx swaps in a child, and resetCurrentTx or
    // prepareTxRecord swaps it back.
    this.currentTx = new Tx();
    baseTx = currentTx;
    this.currentTx.dirty = Beans.isDesignTime();
    this.sessionState = 1;
    // The file I/O mode comes from the JDATASTORE_FILEIO system property.
    this.fileIoMode = BlockStream.getFileIO(System.getProperty("JDATASTORE_FILEIO"));
    this.logContext = new PrintLogContext(null);
    this.commitOnClose = true;
    this.lastRecordId = -1;
    this.createdAt = System.currentTimeMillis();
  }


  // ---------------------------------------------------------------- members the engine reads

  /** Writes not yet flushed by this connection; the tables flush after each change while non-zero. */
  int pendingWrites;
  /** Statements and cursors active on this connection. */
  int activeCount;
  /** Purging of deleted streams runs in the background when set. */
  boolean purgeEnabled = true;
  /** Schema names in messages are quoted when set. */
  boolean quoteSchemaNames;
  /** The connection's transaction is detached from its log chain (an XA branch ended, not yet resolved). */
  boolean detached;

  final boolean isDetached() {
    return detached;
  }

  /** The id of the store this connection's session owns, or -1. */
  final int getCurrentStoreId() {
    return owner == null || owner.keyIndex == null ? -1 : owner.keyIndex.storeId;
  }

  final boolean usesLocking() {
    return dataStore.lockManager != null;
  }

  /** The date coding of the file's format. */
  final int getDateParams() {
    return DateTimeUtil.dateModeFor(dataStore.formatVersion);
  }

  final void attachDataSet(StorageDataSet ds) {
    ds.setStore(this);
  }

  /** Records that the store takes part in the connection's transaction. */
  final void enlistStore(StorageDataSet ds, boolean reopen) {
    if (currentTx != null && currentTx.tables != null && !currentTx.tables.contains(ds)) {
      currentTx.tables.addElement(ds);
    }
  }

  final void refreshTx() {
    if (currentTx == null) {
      startTransaction();
    }
  }

  /** A copy target starts with no transaction of its own in progress. */
  final void prepareCopy() {
    if (transactionActive) {
      commit();
    }
  }
}
