package com.borland.datastore;

import com.borland.datastore.javax.sql.XAList;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * A database file. The DataStore is itself the file's first connection (the opener); every
 * other DataStoreConnection to the file shares it. It owns the file's StoreOwner, lock table, log
 * manager, users and settings.
 */
public class DataStore extends DataStoreConnection {

  /** Ordinary connections open on all databases in this process. */
  static int sharedCount;

  static boolean designerEnabled;

  /** How often the shutdown daemon looks at an open database. */
  private static final long IDLE_CHECK_MILLIS = 10000L;

  StoreOwner storeOwner;
  StoreFile storeFile;
  LockTable lockManager;
  TxManager logManager;
  MirrorManagerStub mirrorManager;
  final Object mirrorLock = new Object();
  MethodRegistry methodRegistry = new MethodRegistry();
  DatabaseEngine accessor;
  BufferPool bufferPool = new BufferPool();
  CacheMonitor cacheMonitor;
  FileStatusLog operationListener;
  ConnectionBinding context;
  Locale locale;

  int formatVersion = 786432;
  int versionLevel = 786432;
  int blockSize = 4096;
  int blockBytes = 4096;
  int codecFlags = 786432;
  int codecOptions = 3;
  /** Connections open in read-only transaction mode; while any is, no writer may open. */
  int openCount;
  int viewGeneration;
  boolean active;
  boolean allowUpgrade;
  boolean shutdownPending;
  private boolean autoShutdown = true;
  /** When the last connection other than the opener closed (or the store opened). */
  private long idleSince;
  private boolean flushed;
  /** The key of an encrypted file, which its blocks and its log's go through; null when it is not encrypted. */
  CipherKey cipher;
  /** The secret the key is made from, which block 0 keeps for each user who starts the database up. */
  private char[] secret;
  private int maxSortBuffer = 1 << 20;
  private int cacheSize;
  private char openMode = 'A';
  TxManager txManager;
  private Vector connections = new Vector();
  private Object xaTransactions;
  /** Users and roles by id, loaded from /SYS/USERS (again after a rollback of a change to it). */
  Hashtable users;

  public DataStore() {
    dataStore = this;
  }

  // ---------------------------------------------------------------- opening and closing

  /**
   * Creates a new database file and leaves this DataStore open on it.
   */
  public void create() {
    if (BlockStream.getAbsoluteFile(getFileName()).exists()) {
      throw new DataStoreException(2036, Res.bundle.format(79, getFileName()));
    }
    directoryDeferred = false;
    ensureConnectionReady();
    // the users table is there from the start, empty until a first user, so that DB_ADMIN's user,
    // role and schema listings answer
    systemAccess = true;
    UserTable users = new UserTable(this);
    users.loadUsers();
    users.close();
    // the system schemas' rows (id -3), which the schema listings read beside the created ones
    storeSchema(this, "DEFAULT_SCHEMA", -3, false);
    storeSchema(this, "SYS", -3, false);
    systemAccess = false;
    // the new file's directory is the opener's first transaction, committed as an opener's is;
    // without transactions its blocks go to the file at once
    if (txManager != null) {
      commit();
    } else {
      storeOwner.checkpoint(0L);
    }
  }

  final boolean isStoreOpen() {
    return storeOwner != null && storeOwner.open;
  }

  /**
   * Attaches a connection to the database, opening the file on the first one.
   */
  final synchronized StoreOwner connect(DataStoreConnection con, DataSet users, char[] password) {
    // Set before the store joins the shared cache, whose shutdown daemon reads it at once.
    idleSince = System.currentTimeMillis();
    if (storeOwner == null || !storeOwner.open) {
      secret = StoreFile.openKey(getFileName(), blockSize, con.getUserName(), digest(password));
      cipher = secret == null ? null : new CipherKey(secret);
      storeOwner = new StoreOwner(this);
      if (txManager == null && hasLog()) {
        // a file made transactional when it was created: its log is opened (and recovered) again
        setTxManager(new TxManager());
      }
      boolean recover = txManager != null && !txManager.isOpen() && !readOnly && hasLog();
      if (txManager != null && !txManager.isOpen()) {
        TxStoreLink.runTransaction(this, txManager, cipher);
      }
      // transaction logging turned off (kept in the anchor): the file opens read only, as
      // DB_ADMIN.ALTER_DATABASE reopens it, and no recovery runs; not while it is created
      boolean logOff = txManager != null && !txManager.isEnabled() && !isConsistent();
      // The directory binds to the opener's log while it opens.
      attachLog(con);
      storeOwner.openStore(con, readOnly || logOff);
      if (recover && !logOff) {
        // the log's recovery pass: redo what the file lacks, then undo transactions that never committed
        con.owner = storeOwner;
        // no checkpoint is taken while the recovery's own commits run
        txManager.recovering = true;
        try {
          con.txLog.recoverFrom(null, con.txLog.log.header.checkpoint, con.txLog.log.findLastLsn(con.txLog));
          // undone newest first: an older one's undo by page offsets would run over the changes a
          // later one made on the same pages (the snapshot lists them oldest first)
          recoveredTxs = new BlockChain();
          for (LogEntry entry = con.txLog.snapshotTxs().head, next; entry != null; entry = next) {
            next = entry.next;
            entry.next = recoveredTxs.head;
            recoveredTxs.head = entry;
          }
          con.txLog.commitTxs(recoveredTxs);
          con.txLog.flushUpTo(con.txLog.restartLsn, true);
        } finally {
          txManager.recovering = false;
        }
      }
      // Registered with the shared cache, so later connections to the file find this DataStore
      // and the shutdown daemon can close it once idle.
      Internals internals = (Internals) getStoreInternals();
      internals.store = this;
      storeOwner.blocks.addEntry(internals, IDLE_CHECK_MILLIS);
      if (lockManager == null) {
        lockManager = new LockTable();
      }
    }
    attachLog(con);
    if (!connections.contains(con)) {
      connections.addElement(con);
      if (lockManager != null) {
        lockManager.connectionCount = connections.size();
      }
    }
    con.acquireSharedCounter();
    return storeOwner;
  }

  private int lastConnectionId;
  /** The prepared XA branches that the log's recovery left, made branches again once the opener is open. */
  BlockChain recoveredTxs;

  /** A log is kept beside the file: its first log file, or the anchor once a checkpoint dropped that. */
  private boolean hasLog() {
    return BlockStream.getAbsoluteFile(DatabaseEngine.fileName(getFileName(), 0)).exists()
        || BlockStream.getAbsoluteFile(getFileName() + "_ANCHOR.jds").exists();
  }

  /** Each connection of a transactional store writes through its own reader of the shared log. */
  private void attachLog(DataStoreConnection con) {
    if (txManager != null && con.txLog == null) {
      // the log tells transactions apart by connection id and sequence
      con.connectionId = ++lastConnectionId;
      con.attachTxLog(new LogReader(con, storeOwner, txManager.logStore, null, blockSize, getFileName(), con.usesExtendedLocks(), con.isNewFormatStore()));
    }
  }

  final synchronized void disconnect(DataStoreConnection con) {
    if (connections.removeElement(con)) {
      idleSince = System.currentTimeMillis();
      if (lockManager != null) {
        lockManager.releaseConnection(con);
        lockManager.connectionCount = connections.size();
      }
    }
  }

  public final synchronized Vector getOpenConnections(DataStoreConnection con) {
    return (Vector) connections.clone();
  }

  /**
   * The connection whose transaction the XA branches run in: the opener itself.
   */
  final DataStoreConnection getTxConnection() {
    return this;
  }

  final DataStore primaryStore() {
    return this;
  }

  final StoreOwner findOwner(long sequence) {
    return storeOwner;
  }

  /**
   * Closes every connection and then the file.
   */
  public final void shutdown() {
    synchronized (DataStoreConnection.connectionLock) {
      synchronized (this) {
        shutdown(false, false);
      }
    }
  }

  final void shutdown(boolean wait, boolean auto) {
    if (shutdownPending) {
      return;
    }
    shutdownPending = true;
    try {
      if (storeOwner != null && storeOwner.directory != null) {
        // the background purge ends first: its connection closes below
        storeOwner.directory.setClosing(true);
      }
      Vector open = getOpenConnections(this);
      for (int i = 0; i < open.size(); i++) {
        DataStoreConnection con = (DataStoreConnection) open.elementAt(i);
        if (con != this) {
          con.close(!auto);
        }
      }
      if (mirrorManager != null) {
        mirrorManager.prepareShutdown(false);
      }
      close(!auto);
      if (storeOwner != null && txManager == null && storeOwner.open) {
        // a store without transactions keeps its work here: the open file streams' lengths go to
        // their entries, as at a commit, and every cached block to the file (saveFreeBlocks below)
        storeOwner.notifyTx(this, 1);
      }
      if (storeOwner != null) {
        storeOwner.blocks.removeEntry((Internals) getStoreInternals());
        storeOwner.closeOwnerStreams();
        storeOwner.saveFreeBlocks();
        storeOwner = null;
      }
      if (txManager != null) {
        txManager.shutDown(0L, false);
      }
      connections.removeAllElements();
      openCount = 0;
    } finally {
      shutdownPending = false;
    }
  }

  final boolean isAutoShutdown() {
    // the opener and the internal connections (kind 3: the directory's free-streams one) keep no store open
    int open = 0;
    for (int i = 0; i < connections.size(); i++) {
      DataStoreConnection con = (DataStoreConnection) connections.elementAt(i);
      if (con != this && con.connectionKind != 3) {
        open++;
      }
    }
    return autoShutdown && open == 0;
  }

  /**
   * Called by the shutdown daemon at its interval: shuts down a database that has had no
   * connection but its opener for a whole interval.
   */
  final void wake() {
    if (isAutoShutdown() && !shutdownPending && isStoreOpen()
        && System.currentTimeMillis() - idleSince >= IDLE_CHECK_MILLIS) {
      synchronized (DataStoreConnection.connectionLock) {
        synchronized (this) {
          if (!shutdownPending && isStoreOpen()) {
            shutdown(false, true);
          }
        }
      }
    }
  }

  final void logChange() {
    if (logContext != null) {
      logContext.initFilters();
    }
  }

  final char getOpenMode() {
    return openMode;
  }

  /** True while the database's log is still to be made: the file is not written yet. */
  final boolean isConsistent() {
    return !flushed && !BlockStream.getAbsoluteFile(getFileName()).exists();
  }

  final void setFlushed(boolean flushed) {
    this.flushed = flushed;
  }

  public final void setVersion(int version) {
    checkNotOpen();
    formatVersion = version;
  }

  public final void setBlockSize(int bytes) {
    checkNotOpen();
    blockSize = bytes;
    blockBytes = bytes;
  }

  final int getBufferSize() {
    return blockSize;
  }

  final void setCacheSize(int size) {
    cacheSize = size;
  }

  public final int getMaxSortBuffer() {
    return maxSortBuffer;
  }

  public final void setMaxSortBuffer(int size) {
    maxSortBuffer = size;
  }

  public final boolean isEncrypted() {
    return cipher != null;
  }

  /**
   * Encrypts the file's blocks, and its log's, under a key made from a new secret, and opens the
   * file again through it: from then on the database starts up for each user with the STARTUP
   * right with the user's own password (writeKeys). The user name and password DB_ADMIN.ENCRYPT
   * passes are the opener's own, with which the caller's connection opens again.
   */
  final void encryptStore(DataStore store, char[] user, String password) {
    checkAdminAccess(store);
    if (cipher != null) {
      throw new DataStoreException(2036, Res.bundle.getString(59));
    }
    if (!new String(user).equalsIgnoreCase(getUserName()) || !password.equals(this.password == null ? "" : this.password)) {
      throw new DataStoreException(2051, Res.bundle.getString(90));
    }
    // writeKeys reads the users after the shutdown
    loadUsers();
    // the log files are named after the database, in the A log directory when one is set
    String logName = txManager == null ? getFileName() : txManager.getLogName();
    shutdown();
    secret = String.format("%032x", new java.math.BigInteger(128, new java.security.SecureRandom())).toCharArray();
    StoreFile.encryptFile(getFileName(), logName, blockSize, new CipherKey(secret));
    writeKeys();
    open();
  }

  // ---------------------------------------------------------------- log and transactions

  public final TxManager getTxManager() {
    return txManager;
  }

  public final void setTxManager(TxManager manager) {
    txManager = manager;
    logManager = manager;
    if (manager != null && lockManager == null) {
      lockManager = new LockTable();
    }
  }

  /**
   * Takes a checkpoint for the log's checkpoint thread: the first lsn recovery still needs is found
   * first, the cached blocks then go to the file, which is forced to the disk, and that lsn is kept
   * as the anchor's snapshotId, where the next open starts its redo.
   */
  final void attachTxManager(TxManager manager) {
    long lsn = appendStatus(null);
    // the log is on the disk up to that lsn before the anchor names it
    if (accessor.recoveryRegion != null) {
      accessor.flushTo(accessor.recoveryRegion, lsn, false);
    }
    storeOwner.checkpoint(lsn);
    synchronized (manager) {
      manager.settings.snapshotId = manager.openSettings.snapshotId = accessor.anchor.snapshotId = lsn;
      manager.writeAnchor();
    }
  }

  final void setTxLog(LogReader log) {
    context = new ConnectionBinding();
    context.connection = this;
    context.log = log;
  }

  final void resetLog() {
    context = null;
  }

  final synchronized Object getXATransactions() {
    if (xaTransactions == null) {
      xaTransactions = new XAList();
    }
    return xaTransactions;
  }

  /**
   * The first lsn that recovery still needs: the log's end, or the first record of a transaction
   * or XA branch not yet ended, whichever comes first. A buffer gets the store's status.
   */
  final long appendStatus(StringBuffer buffer) {
    Vector open = getOpenConnections(this);
    XAList branches = (XAList) getXATransactions();
    long first = 0L;
    if (accessor != null) {
      synchronized (accessor) {
        first = accessor.getCurrentLsn();
        for (int i = 0; i < open.size(); i++) {
          DataStoreConnection con = (DataStoreConnection) open.elementAt(i);
          // prevLsn is 0 until the transaction writes its first record, txLsn
          if (con.transactionActive && con.txLog != null && con.txLog.prevLsn != 0L && con.txLog.txLsn < first) {
            first = con.txLog.txLsn;
          }
        }
        first = branches.minLsn(first);
      }
    }
    if (buffer != null) {
      buffer.append(getFileName()).append(" connections: ").append(connections.size())
            .append(" open: ").append(isStoreOpen()).append('\n');
    }
    return first;
  }

  // ---------------------------------------------------------------- mirrors

  final boolean isMirrored() {
    return mirrorManager != null && mirrorManager.isActive();
  }

  final MirrorManagerStub getMirrorManager(DataStoreConnection con) {
    synchronized (mirrorLock) {
      if (mirrorManager == null) {
        mirrorManager = MirrorManagerStub.createManager(con);
      }
      return mirrorManager;
    }
  }

  final void syncMirrors() {
    if (mirrorManager != null) {
      mirrorManager.flushMirrors(this);
    }
  }

  // ---------------------------------------------------------------- stream rules

  static final boolean hasRowIds(int streamType) {
    // Tables (0x8000 without 0x4000) keep row ids; index, blob, file and system streams do not.
    return (streamType & 0xC000) == 0x8000;
  }

  static final boolean hasStreamBlocks(int streamType) {
    return streamType != 8192;
  }

  /**
   * The largest row a block can hold: a block keeps its 24 byte header, and a row needs its length
   * prefix and, where kept, its row id.
   */
  static final int maxRowSize(StoreOwner owner, boolean temporary, boolean hasRowId) {
    int size = owner.getBlockUnit() - 24 - 4;
    if (hasRowId) {
      size -= 8;
    }
    if (!temporary) {
      size -= 4;
    }
    return size;
  }

  static final int maxRowLength(StoreOwner owner, boolean temporary, boolean hasRowId) {
    return maxRowSize(owner, temporary, hasRowId);
  }

  static final boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  static final boolean supportsLocale(Locale locale) {
    return locale != null && java.text.Collator.getInstance(locale) != null;
  }

  static final boolean isCompatibleLocale(Locale locale) {
    return locale == null || supportsLocale(locale);
  }

  public static final int getMaxConnections() {
    return LicenseInfo.getInstance().getConnectionLimit();
  }

  final boolean canWriteStream(DataStoreConnection con, String name) {
    return !con.isReadOnly() && !readOnly;
  }

  static final void checkAdminAccess(DataStoreConnection con) {
    // Rights bit 2 is ADMINISTRATOR.
    if ((con.getRights() & 2) == 0) {
      DataStoreException.insufficientPrivileges();
    }
  }

  // ---------------------------------------------------------------- users and roles

  /**
   * The columns of /SYS/USERS.
   */
  final Column[] getUserColumns() {
    return new Column[] {
      new Column("NAME", "NAME", 16),
      new Column("ID", "ID", 4),
      new Column("PASSWORD", "PASSWORD", 16),
      new Column("RIGHTS", "RIGHTS", 4),
      new Column("SCHEMA_OWNER", "SCHEMA_OWNER", 4)
    };
  }

  /** Role ids are -20 and below (DB_ADMIN.GET_ROLES), user ids 1 and up. */
  static final boolean isRoleId(int id) {
    return id <= -20;
  }

  static final boolean isRole(int id) {
    return isRoleId(id);
  }

  private final synchronized Hashtable loadUsers() {
    // read into a map of its own: a rollback of another connection may drop the field meanwhile
    Hashtable users = this.users;
    if (users == null) {
      this.users = users = new Hashtable();
      if (storeOwner != null && storeOwner.streamExists(this, "/SYS/USERS", -32768)) {
        UserTable table = new UserTable(this);
        table.loadUsers();
        StorageDataSet ds = table.userSet;
        try {
          for (ds.first(); ds.inBounds(); ds.next()) {
            UserEntry e = new UserEntry();
            e.name = ds.getString("NAME");
            e.id = ds.getInt("ID");
            e.password = ds.getString("PASSWORD");
            e.rights = ds.getInt("RIGHTS");
            e.schemaId = ds.getInt("SCHEMA_OWNER");
            // a schema's row (storeSchema) names no user
            if (e.id != -4 && e.id != -3) {
              users.put(new Integer(e.id), e);
            }
          }
        } finally {
          table.close();
          // the opener's transaction ends here, so it keeps no lock on /SYS/USERS
          if (txManager != null) {
            commit();
          }
        }
      }
    }
    return users;
  }

  final boolean hasUsers() {
    return loadUsers().size() > 0;
  }

  /** Schemas came with format version 720896; an older file keeps its names unqualified. */
  public boolean isSchemaUsed() {
    return formatVersion >= 720896;
  }

  final boolean isSecured() {
    return hasUsers() && formatVersion >= 720896;
  }

  final UserEntry getUserEntry(int id) {
    return (UserEntry) loadUsers().get(new Integer(id));
  }

  private final UserEntry findUser(String name) {
    for (java.util.Enumeration e = loadUsers().elements(); e.hasMoreElements(); ) {
      UserEntry u = (UserEntry) e.nextElement();
      if (u.name.equalsIgnoreCase(name)) {
        return u;
      }
    }
    return null;
  }

  /**
   * The id of the user or role, 0 when unknown.
   */
  final int findUserId(String name) {
    UserEntry u = name == null ? null : findUser(name);
    return u == null ? 0 : u.id;
  }

  final int lookupId(String name) {
    return findUserId(name);
  }

  final int rightsOf(UserEntry entry) {
    return entry == null ? 0 : entry.rights;
  }

  private static final String digest(char[] password) {
    if (password == null) {
      return "";
    }
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(new String(password).getBytes(StandardCharsets.UTF_8));
      StringBuffer hex = new StringBuffer();
      for (int i = 0; i < d.length; i++) {
        hex.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
      }
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  final void verifyPassword(String name, char[] password) {
    UserEntry u = name == null ? null : findUser(name);
    if (u == null || !u.password.equals(digest(password))) {
      DataStoreException.insufficientPrivileges();
    }
  }

  final UserEntry login(String name, String password) {
    verifyPassword(name, password == null ? null : password.toCharArray());
    return findUser(name);
  }

  final void updateLogin(DataStoreConnection con, char[] password) {
    verifyPassword(con.getUserName(), password);
  }

  final void applyCredentials(DataStoreConnection con, String name, char[] password) {
    if (hasUsers()) {
      UserEntry u = login(name, password == null ? null : new String(password));
      con.loadUserFromId(u.id);
    }
  }

  /**
   * Writes the user's row to /SYS/USERS and returns its id. A new user gets the next free id from 1
   * up, a new role (addUserQuiet's extend) the next from -20 down; a name already taken is refused
   * unless only its schema is set.
   */
  final synchronized int storeUser(DataStoreConnection con, char[] password, String name, char[] newPassword,
                                   int rights, boolean role, boolean schemaOnly, String schema) {
    UserEntry u = findUser(name);
    if (u != null && !schemaOnly) {
      throw new DataStoreException(2036, Res.bundle.getString(role ? 168 : 51));
    }
    if (u == null) {
      u = new UserEntry();
      u.name = name;
      int id = role ? -20 : 1;
      for (java.util.Enumeration e = loadUsers().elements(); e.hasMoreElements(); ) {
        int other = ((UserEntry) e.nextElement()).id;
        id = role ? Math.min(id, other - 1) : Math.max(id, other + 1);
      }
      u.id = id;
      u.password = digest(newPassword);
      u.schemaId = 0;
    }
    if (!schemaOnly) {
      u.rights = rights;
      if (newPassword != null) {
        u.password = digest(newPassword);
      }
    }
    if (schema != null) {
      UserEntry owner = findUser(schema);
      u.schemaId = owner == null ? u.id : owner.id;
    }
    loadUsers().put(new Integer(u.id), u);
    writeUser(con, u, false);
    return u.id;
  }

  /**
   * Writes (or deletes) a schema's row in /SYS/USERS, where the schema listings read it: id -4 for
   * a created schema, -3 for a system one, the creating user's id as its owner. It is no user:
   * loadUsers leaves it out.
   */
  final synchronized void storeSchema(DataStoreConnection con, String schema, int id, boolean delete) {
    UserEntry s = new UserEntry();
    s.name = schema;
    s.id = id;
    s.password = "";
    s.schemaId = con.getUserId();
    writeUser(con, s, delete);
  }

  /**
   * Changes a user: kind 0 removes it when remove is TRUE, kind 1 marks it as a role's default
   * user, kind 2 clears its private default schema.
   */
  final synchronized void updateUser(DataStoreConnection con, String admin, char[] password, String name,
                                     int kind, Boolean remove) {
    if (hasUsers()) {
      verifyPassword(admin, password);
    }
    UserEntry u = findUser(name);
    if (u == null) {
      DataStoreException.raisePairMessageError(getFileName(), name);
    }
    if (kind == 0 && Boolean.TRUE.equals(remove)) {
      // the last user with the ADMINISTRATOR and STARTUP rights stays, and so does a connected one
      boolean kept = (u.rights & 3) != 3;
      for (java.util.Enumeration e = loadUsers().elements(); e.hasMoreElements() && !kept; ) {
        UserEntry other = (UserEntry) e.nextElement();
        kept = other != u && (other.rights & 3) == 3;
      }
      if (!kept) {
        DataStoreException.raiseResourceError(129);
      }
      Vector open = getOpenConnections(con);
      for (int i = 0; i < open.size(); i++) {
        if (((DataStoreConnection) open.elementAt(i)).getUserId() == u.id) {
          DataStoreException.raiseCodedError(128, u.name);
        }
      }
      loadUsers().remove(new Integer(u.id));
      writeUser(con, u, true);
      con.owner.security.dropGrantee(con, u.id);
      return;
    }
    if (kind == 2) {
      u.schemaId = 0;
    } else if (kind == 1) {
      u.id |= 0;
    }
    writeUser(con, u, false);
  }

  final synchronized void changeUserRights(DataStoreConnection con, String admin, char[] password, String name,
                                           char[] newPassword, int rights) {
    verifyPassword(admin, password);
    UserEntry u = findUser(name);
    if (u == null) {
      DataStoreException.raisePairMessageError(getFileName(), name);
    }
    u.rights = rights;
    if (newPassword != null) {
      u.password = digest(newPassword);
    }
    writeUser(con, u, false);
  }

  final void setUserPassword(DataStoreConnection con, String name, char[] oldPassword, char[] newPassword) {
    if (oldPassword != null) {
      verifyPassword(name, oldPassword);
    }
    UserEntry u = findUser(name);
    if (u == null) {
      DataStoreException.raisePairMessageError(getFileName(), name);
    }
    u.password = digest(newPassword);
    writeUser(con, u, false);
  }

  final void copyUsersTo(DataStoreConnection source, DataStoreConnection dest, String admin, char[] password,
                         boolean allPrivileges, boolean changePermission) {
    verifyPassword(admin, password);
    DataStore target = dest.getDataStore();
    for (java.util.Enumeration e = loadUsers().elements(); e.hasMoreElements(); ) {
      UserEntry u = (UserEntry) e.nextElement();
      UserEntry copy = new UserEntry();
      copy.name = u.name;
      copy.id = u.id;
      copy.password = u.password;
      copy.rights = allPrivileges ? u.rights : u.rights & ~2;
      copy.schemaId = u.schemaId;
      target.loadUsers().put(new Integer(copy.id), copy);
      target.writeUser(dest, copy, false);
    }
  }

  /**
   * Stores (or deletes) the user's row in /SYS/USERS.
   */
  private final void writeUser(DataStoreConnection con, UserEntry u, boolean delete) {
    boolean access = con.systemAccess;
    con.systemAccess = true;
    try {
      writeUserRow(con, u, delete);
    } finally {
      con.systemAccess = access;
    }
    // security work of the transaction (AuthorizationCursor.endTransaction)
    con.pendingTxFlags |= 2;
    if (secret != null) {
      writeKeys();
    }
  }

  /**
   * Keeps in block 0 of the encrypted file its secret for each user with the STARTUP right (bit 1)
   * under the user's password, or while there are no users for the opener.
   */
  private void writeKeys() {
    Vector names = new Vector();
    Vector digests = new Vector();
    for (java.util.Enumeration e = loadUsers().elements(); e.hasMoreElements(); ) {
      UserEntry u = (UserEntry) e.nextElement();
      if ((u.rights & 1) != 0) {
        names.addElement(u.name);
        digests.addElement(u.password);
      }
    }
    if (names.isEmpty()) {
      names.addElement(getUserName());
      digests.addElement(digest(password == null ? null : password.toCharArray()));
    }
    StoreFile.writeKeys(getFileName(), blockSize, secret, names, digests);
  }

  private final void writeUserRow(DataStoreConnection con, UserEntry u, boolean delete) {
    StorageDataSet ds = new StorageDataSet();
    ds.setStoreName("/SYS/USERS");
    ds.setStore(con);
    ds.setColumns(getUserColumns());
    ds.open();
    try {
      // schema rows share their id: their name tells them apart
      DataRow key = new DataRow(ds, new String[] { "ID", "NAME" });
      key.setInt("ID", u.id);
      key.setString("NAME", u.name);
      boolean found = ds.locate(key, 32);
      if (delete) {
        if (found) {
          ds.deleteRow();
        }
        return;
      }
      if (!found) {
        ds.insertRow(false);
      }
      ds.setString("NAME", u.name);
      ds.setInt("ID", u.id);
      ds.setString("PASSWORD", u.password);
      ds.setInt("RIGHTS", u.rights);
      ds.setInt("SCHEMA_OWNER", u.schemaId);
      ds.post();
    } finally {
      ds.close();
    }
  }

  // ---------------------------------------------------------------- H3: file stream log
  /** Takes back rolled-back file stream changes. */
  final StreamLog streamLog = new StreamLog();

  /**
   * A connection of the user to this database that takes over a recovered transaction: the
   * logged connection id (the log reader loads the transaction id, txId, itself).
   */
  final DataStoreConnection getConnection(String user, String password, int connectionId, int txId) {
    DataStoreConnection con = new DataStoreConnection();
    con.setFileName(getFileName());
    con.setUserName(user);
    con.setPassword(password);
    con.open();
    con.connectionId = connectionId;
    return con;
  }
}
