/*
 * Wraps a DataStoreConnection as a driver connection: it opens the store from connection
 * properties (or creates it when allowed), builds a DataStoreModel, and lazily builds a
 * QueryEngine that parses and executes statements. init calls openConnection, which reads every
 * property, configures and opens the store, and falls back to createDatabase on one error code
 * when "create" is set. After that, init sets up the model and engine. The con field is read and
 * swapped under a private lock, while execute, parse and transaction calls synchronize on the
 * instance itself. The no-argument close shuts the store only when openConnection created it.
 */
package com.borland.datastore.driver;

import com.borland.datastore.BlockStream;
import com.borland.datastore.Cursor;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.Internals;
import com.borland.datastore.PrintLog;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxManager;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.SqlLog;
import com.borland.datastore.query.State;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

public class LDriverConnection extends BConnection {
  /**
   * Set only by openConnection; the public constructor leaves it false, so close() then leaves the
   * wrapped store open.
   */
  private boolean ownsConnection;
  /**
   * Copied into each statement's callingState by initStatement; null until setCallingStatement is
   * called.
   */
  private State callingStatement;
  protected DataStoreModel model;
  protected QueryEngine engine;
  protected DataStoreConnection con;

  /**
   * Separate from the instance monitor, so getCon and isOpen are not held up while a synchronized
   * execute or parse runs on this object.
   */
  private Object lock = new Object();

  public void setDriverPrintLog(PrintLog driverPrintLog) {
    // logContext is the inherited field, filled from this same print log context in openConnection
    // or the constructor.
    if (SqlHelp.getPrintLogContext(con) != null) {
      logContext.setDriverPrintLog(driverPrintLog);
    }
  }

  /**
   * Returns the previous value so close can detach the store in one step; any later close then
   * gets null and does nothing.
   */
  protected DataStoreConnection setCon(DataStoreConnection newCon) {
    synchronized (lock) {
      DataStoreConnection c = con;
      con = newCon;
      return c;
    }
  }

  public final DataStoreConnection getCon() {
    synchronized (lock) {
      return con;
    }
  }
  public final boolean isOpen() {
    synchronized (lock) {
      // False both after close (con is null) and when the store itself has been closed underneath.
      return con != null && con.isOpen();
    }
  }

  public final boolean isClosed() {
    return !isOpen();
  }

  public static Cursor getCursorFromResultSet(DataStoreConnection con,
                                              DataStoreModel model,
                                              SqlHelp sqlHelp,
                                              Object rs) {
    // Accepts three forms: a Cursor is returned as is, a DataSet is wrapped in a DataSetCursor,
    // and anything DriverClassFactory can view as an LDriverResult gives up its cursor; any other
    // object, or null, yields null.
    if (rs != null) {
      if (rs instanceof Cursor)
        return (Cursor)rs;
      else {
        if (rs instanceof DataSet)
          return new DataSetCursor(con, model, sqlHelp, (DataSet) rs);
        else {
          LDriverResult r = DriverClassFactory.getAsLDriverResult(rs);
          if (r != null) {
            // The cursor is taken from the result first, and the statement's own result cursor is
            // stolen before the statement is closed.
            Cursor ret = r.stealCursor();
            try {
              LDriverStatement stmt = r.getLDriverStatement();
              if (stmt != null) {
                stmt.stealResultCursor();
                stmt.close();
              }
            }
            catch (SQLException se) {
              /// ignore errors closing statement
            }
            return ret;
          }
        }
      }
    }
    return null;
  }

  /**
   * The cast requires every BStatement passed here to be a State, otherwise a ClassCastException
   * is thrown.
   */
  public void initStatement(BStatement stmt) {
    ((State)stmt).callingState = callingStatement;
  }

  public void setCallingStatement(State st) {
    callingStatement = st;
  }

  /**
   * Load the rows of a meta cursor and initialize a forward-only,
   * read-only result set on it.
   * @param result The result set.
   * @param rs The MetaCursor to use in the result set.
   */
  final void initMetaResult(LDriverResult result, MetaCursor rs)
      throws SQLException {
    failIfClosed();
    try {
      rs.loadRows();
      result.init(logContext, null, rs,
                  1003,
                  1007,
                  1000,
                  0);
    } catch (DataSetException ex) {
      SqlState.genericError(logContext, ex);
    }

  }

  /**
   * countActive is raised before execution and lowered in finally, so the active count on con
   * returns to its prior value even when execution throws. The result cursor is freed only after a
   * successful execute with freeCursor true.
   */
  final synchronized void executeStatement(LDriverStatement stmt, boolean freeCursor)
      throws SQLException {
    SqlHelp.countActive(con, 1);
    try {
      engine.execute(stmt);
      if (freeCursor)
        stmt.closeResultCursor(true);
    }
    catch (Exception e) {
      // A closed connection is checked first, so it is reported ahead of the generic runtime error
      // built from e.
      if (isClosed())
        SqlState.connectionHasBeenClosed();
      SqlState.runtimeError(logContext, e);
    }
    finally {
      SqlHelp.countActive(con, -1);
    }
  }

  final synchronized int parseStatement(LDriverStatement stmt)
      throws SQLException {
    if (logContext.logPrepare)
      SqlLog.prepare(logContext, con, stmt, stmt.sql);
    // a statement being prepared counts as running, as in executeStatement
    SqlHelp.countActive(con, 1);
    try {
      // Called for its checks: it reports a closed store and creates the engine on first use, so
      // engine is non-null on the next line.
      getParser();
      return engine.parse(stmt);
    }
    catch (Exception e) {
      SqlState.syntaxError(logContext, e);
    }
    finally {
      SqlHelp.countActive(con, -1);
    }
    // Reached only if syntaxError returns without throwing.
    return 0;
  }

  final void commitOrRollback(boolean doCommit)
      throws SQLException {
    // No-op when the engine is null, as it is after close.
    if (engine != null) {
      if (doCommit)
        engine.autoCommit();
      else
        engine.autoRollback();
    }
  }

    public QueryEngine getParser() throws SQLException {
      // A null con means close already ran; an open check follows for a store closed underneath.
      if (con == null)
        SqlState.connectionHasBeenClosed();

        // A store that closed on its own is detached through close() first, so the model is
        // released and the engine dropped before the error is raised.
        if (!isOpen()) {
          close();
          SqlState.connectionHasBeenClosed();
        }

        // Built once from model and reused; close sets it to null, and the con check above then
        // stops a rebuild.
        if (engine == null) {
            try {
                engine = new QueryEngine(model);
            } catch (DataSetException e) {
                SqlState.genericError(logContext, e);
            }
        }
        return engine;
    }

    public synchronized int getTransactionIsolation()
        throws SQLException {
      failIfClosed();
      return con.getTxIsolation();
    }

    public synchronized void setTransactionIsolation(int level)
        throws SQLException {
      failIfClosed();
      con.setTxIsolation(level);
    }

    //----------------------------------------------------------------------
    // Read only ?
    //----------------------------------------------------------------------

    public synchronized boolean isReadOnly()
        throws SQLException {
      failIfClosed();
      // readOnly is set in init from the opened store; the result is true if either the store or
      // the current transaction is read-only.
      return readOnly || con.isReadOnlyTx();
    }

    public synchronized void setReadOnly(boolean b)
        throws SQLException {
      // On a read-only store the call returns at once, even before the closed check, so it never
      // fails there.
      if (readOnly) return;
      failIfClosed();
      try {
        con.setReadOnlyTx(b);
      }
      catch (DataSetException e) {
        SqlState.connectionError(logContext, e);
      }
    }


    //----------------------------------------------------------------------
    // Error checking
    //----------------------------------------------------------------------

    protected final void failIfClosed()
        throws SQLException {
      if (!isOpen())
        SqlState.connectionHasBeenClosed();
    }


  public void close(boolean normalClose) throws SQLException {
      // Only the caller that gets a non-null store back does the shutdown, so concurrent or
      // repeated closes close the store once. Logging uses curCon because con is already null.
      DataStoreConnection curCon = setCon(null);
      if (curCon != null) {
        synchronized (this) {
          if (logContext.logConnect)
            SqlLog.close(logContext, curCon, curCon.getFileName());
          if (model != null) {
            model.close();
          }
          engine = null;
          try {
            curCon.close(normalClose);
          }
          catch (DataSetException e) { SqlState.genericError(logContext, e); }
        }
      }
  }


  public void close() throws SQLException {
    // Does nothing for a connection built around an existing store; close(true) still closes it.
    if (ownsConnection)
      close(true);
  }


  public synchronized void rollback() throws SQLException {
      // Silent when the engine is gone, whereas commit reports a closed connection.
      if (engine != null) engine.rollback(null);
  }

  public synchronized void commit() throws SQLException {
      if (engine == null)
        SqlState.connectionHasBeenClosed();
      engine.commit();
  }

  public boolean getAutoCommit() throws SQLException {
      return engine.isAutoCommit();
  }

  public synchronized void setAutoCommit(boolean autoCommit)
      throws SQLException {
      failIfClosed();
      engine.setAutoCommit(autoCommit);
  }

  public void prepareCall(LDriverStatement stmt, String sql,
                          int resultType, int resultSetConcurrency,
                          boolean metaData) throws SQLException {

    // The false flag differs from the true passed by createDriverStatement.
    stmt.init(this, false, resultType,
              resultSetConcurrency, metaData);

    // endExecution runs on both paths: on success with (false, true); on any Throwable with (true,
    // false) before rethrowing. prepared is set only when prepare returns normally.
    boolean okay = false;
    boolean forceResultFree;
    try {
      stmt.prepare(sql, 1);
      stmt.prepared = true;
      okay = true;
      forceResultFree = !okay;
    }
    catch (Throwable eb) {
      forceResultFree = !okay;
      stmt.endExecution(forceResultFree, okay);
      throw eb;
    }
    stmt.endExecution(forceResultFree, okay);
  }

  /**
   * Same steps as prepareCall, but synchronized on this connection.
   */
  public synchronized void prepareStatement(LDriverStatement stmt, String sql,
                                            int resultType,
                                            int resultSetConcurrency,
                                            boolean metaData) throws SQLException {

    stmt.init(this, false, resultType, resultSetConcurrency, metaData);

    boolean okay = false;
    boolean forceResultFree;
    try {
      stmt.prepare(sql, 1);
      stmt.prepared = true;
      okay = true;
      forceResultFree = !okay;
    }
    catch (Throwable eb) {
      forceResultFree = !okay;
      stmt.endExecution(forceResultFree, okay);
      throw eb;
    }
    stmt.endExecution(forceResultFree, okay);
  }


  //---------------------------------------------------------------------------
  // Store opener
  //---------------------------------------------------------------------------

    public final void init(String url, String urlBackup, Properties info)
        throws SQLException {
      try {
        // urlBackup is the URL used to open the store and is also the one logged on connect.
        setCon(openConnection(info, urlBackup));
        // Must follow setCon, since it reads the newly opened store.
        readOnly = con.isReadOnly();
        model = new DataStoreModel(con);
        getParser();
        // A read-only store starts with autocommit off; any other starts with it on.
        engine.setAutoCommit(!readOnly);
        if (logContext.logConnect)
          SqlLog.connect(logContext, con, urlBackup);
      }
      catch (DataSetException ex) {
        // Error code 6020 is reported as a rejected connection; every other DataSetException as a
        // connection error.
        if (ex.getErrorCode() == 6020)
          SqlState.connectionRejected();
        else
          SqlState.connectionError(logContext, ex);
      }
  }



  //---------------------------------------------------------------------------

  private static final void createDatabase(String fileName,
                                           String user, String password,
                                           Properties info,
                                           int minCacheSize) {

    // The order of steps decides precedence: reflective setters for keys prefixed "DatStore." and
    // "TxManager." run first, and "Database." header keys run afterwards. For example, if info
    // holds both "TxManager.setMaxLogSize" and "Database.MAX_LOG_SIZE", the second value is the
    // one left in place.
    DataStore store = new DataStore();
    TxManager txManager = new TxManager();
    store.setMinCacheSize(minCacheSize);
    store.setFileName(fileName);
    store.setUserName(user);
    store.setPassword(password);

    applySetters(store, "DatStore.", info);
    applySetters(txManager, "TxManager.", info);
    applyStoreProperties(store, txManager, info);

    String prop = info.getProperty("TXMANAGER_BIRTHSTAMP");
    // When a birth stamp is given, TXMANAGER_FILE_ID must also be present and numeric, or parseInt
    // throws.
    if (prop != null) {
      TxManager.setBirthStamp(txManager, Long.parseLong(prop),
                  Integer.parseInt(info.getProperty("TXMANAGER_FILE_ID")));
    }
    store.setTxManager(txManager);
    store.create();
    SqlHelp.setOpener(store);
  }


  /**
   * Absent keys leave defaults untouched. Numeric values go through Integer.parseInt, so
   * non-numeric text throws NumberFormatException. Boolean.valueOf gives true only for "true" in
   * any case, and false for any other text.
   */
  private static final void applyStoreProperties(DataStore store,
                                                 TxManager txManager,
                                                 Properties databaseHeader) {
    Object val;

    if ((val = getDatabaseProperty(databaseHeader, "A_LOG_DIR")) != null)
      txManager.setALogDir((String) val);

    if ((val = getDatabaseProperty(databaseHeader, "BLOCK_SIZE")) != null)
      store.setBlockSize(Integer.parseInt((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "CHECKPOINT_FREQUENCY")) != null)
      txManager.setCheckFrequency(Integer.parseInt((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "LOG_BLOCK_SIZE")) != null)
      txManager.setLogBlockSize(Integer.parseInt((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "LOG_ENABLED")) != null)
      txManager.setEnabled(Boolean.valueOf((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "LOG_PREALLOCATE_COUNT")) != null)
      txManager.setPreallocateCount(Integer.parseInt((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "MAX_LOG_SIZE")) != null)
      txManager.setMaxLogSize(Integer.parseInt((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "MAX_OPEN_LOGS")) != null)
      txManager.setMaxOpenLogs(Integer.parseInt((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "RECORD_STATUS")) != null)
      txManager.setRecordStatus(Boolean.valueOf((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "SOFT_COMMIT")) != null)
      txManager.setSoftCommit(Boolean.valueOf((String) val));

    if ((val = getDatabaseProperty(databaseHeader, "STORE_VERSION")) != null)
      store.setVersion(Integer.parseInt((String) val));

  }

  private static final String getDatabaseProperty(Properties info, String prop) {
    // For example, "BLOCK_SIZE" is looked up as "Database.BLOCK_SIZE".
    return info.getProperty("Database." + prop);
  }

  // Invokes every one-argument setter whose name, prefixed by root, is a key in info.
  private static final void applySetters(Object obj, String root,
                                         Properties info) {

    // getMethods includes inherited public methods, so setters of superclasses are matched too.
    Method[] meth = obj.getClass().getMethods();

    try {
      for (int i = 0; i < meth.length; i++) {
        if (meth[i].getName().startsWith("set")) {
          Class[] parms = meth[i].getParameterTypes();
          if (parms.length == 1) {
            String var = meth[i].getName();
            String propName = root + var;
            // For example, root "TxManager." and method setMaxLogSize give the key
            // "TxManager.setMaxLogSize". A non-String value under that key throws
            // ClassCastException.
            String val = (String) info.get(propName);
            if (val != null) {
              String parmName = parms[0].getName();
              Object[] parm = new Object[1];
              // Only String, boolean, int and long are converted; for any other parameter type
              // parm[0] stays null when invoked.
              if (parmName.equals("java.lang.String"))
                parm[0] = val;
              else if (parmName.equals("boolean"))
                parm[0] = Boolean.valueOf(val);
              else if (parmName.equals("int"))
                parm[0] = Integer.valueOf(val);
              else if (parmName.equals("long"))
                parm[0] = Long.valueOf(val);

              meth[i].invoke(obj, parm);
            }
          }
        }
      }
    }
    catch (Exception e) {
      // The first failure ends the loop, and setters already invoked keep their values.
      DataSetException.throwExceptionChain(e);
    }

  }

  public boolean isVersion7() { return false; }

  public BStatement createDriverStatement()
      throws SQLException {
    LDriverStatement s = new LDriverStatement();
    // Uses the same numeric options that initMetaResult passes to its result, and the true flag
    // that prepareStatement does not pass.
    s.init(this, true, 1003, 1007,
           false);
    initStatement(s);
    return s;
  }

  //----------------------------------------------------------------------

  final DataStoreConnection openConnection(Properties info, String url) throws SQLException {

    DataStoreConnection con = new DataStoreConnection();
    SqlHelp.setPlatform(con, 1);
    // Set before the open is tried, so ownership holds even if this method later throws.
    ownsConnection = true;

    // Assigned early so the close logging and filter setup below share the store's context.
    logContext = SqlHelp.getPrintLogContext(con);

    String fileName = parseConnectionString(url, info);

    String user = getProperty("user", info, "");
    String password = getProperty("password", info, "");
    String priorName = getProperty("priorFileName", info, null);
    int lockWaitTime = getIntProperty("lockWaitTime", info, 0);
    int readOnlyTxDelay = getIntProperty("readOnlyTxDelay", info, -1);
    boolean readOnlyTx = getBooleanProperty("readOnlyTx", info, false);
    int minCacheSize = Internals.getSystemIntProperty("minCacheSize");
    int maxSortBuffer = Internals.getSystemIntProperty("maxSortBuffer");
    boolean readOnly = getBooleanProperty("readonly", info, false);
    PrintWriter diagWriter = (PrintWriter)info.get("diagWriter");
    String tableLockTables = getProperty("tableLockTables", info, null);
    String driverLogFilters = getProperty("logFilters", info, null);
    int maxRowLocks = getIntProperty("maxRowLocks", info, -1);
    boolean autocreate = getBooleanProperty("create", info, false);
    String heuristicCompletion = getProperty("heuristicCompletion", info, "");
    String tempDir = Internals.getSystemStringProperty("tempDir");
    String remarks = getProperty("remarks", info, null);
    int fileIO = BlockStream.getFileIO(getProperty("fileio", info, null));
    boolean extendedMetaData = getBooleanProperty("extendedMetaData", info,
      false);
    // Stays 0 unless heuristicCompletion is "commit" (1), "rollback" (2) or "none" (3); any other
    // text makes no call to setHeuristicCompletion.
    int heurComp = 0;
    int noInstantSync = getIntProperty("nO_instantsyncH$", info, 0);
    int conPurpose = getIntProperty("$CON_PURPOSE$", info, 0);
    boolean commitOnClose = getBooleanProperty("commitOnClose", info, true);
    String expandTo = getProperty("clientDataDirectory", info, null);
    boolean properShutdownRequired = getBooleanProperty("properShutdownRequired", info, false);

    SqlHelp.setConProps(con, noInstantSync, conPurpose, commitOnClose);
    if (heuristicCompletion.length() > 0) {
      if (heuristicCompletion.equals("commit"))
        heurComp = 1;
      else if (heuristicCompletion.equals("rollback"))
        heurComp = 2;
      else if (heuristicCompletion.equals("none"))
        heurComp = 3;
    }
    // The data directory rewrite must happen before setFileName below.
    if (expandTo != null)
      fileName = BlockStream.expandDataDirectory(expandTo, fileName);

    if (tempDir != null && tempDir.length() > 0)
      con.setTempDirName(tempDir);

    if (remarks != null)
      con.setRemarks(remarks);

    con.setReadOnly(readOnly);
    con.setFileName(fileName);
    con.setUserName(user);
    con.setPassword(password);
    con.setTableLockTables(tableLockTables);
    con.setPriorFileName(priorName);
    // lockWaitTime and maxRowLocks are applied only when positive, and readOnlyTxDelay only when
    // not -1, so the defaults read above keep the store's own settings.
    if (maxRowLocks > 0)
      con.setMaxRowLocks(maxRowLocks);
    if (lockWaitTime > 0)
      con.setLockWaitTime(lockWaitTime);
    if (readOnlyTxDelay != -1)
      con.setReadOnlyTxDelay(readOnlyTxDelay);
    con.setReadOnlyTx(readOnlyTx);
    if (heurComp != 0)
      SqlHelp.setHeuristicCompletion(con, heurComp);
    SqlHelp.setTxRequired(con);
    SqlHelp.setExtendedMetaData(con, extendedMetaData);
    if (minCacheSize > 0)
      con.setMinCacheSize(minCacheSize);
    if (fileIO != 0)
      con.setFileIO(fileIO);
    con.setProperShutdownRequired(properShutdownRequired);

    boolean initialized = false;
    try {
      con.open();
      // A store that opens while info carries TXMANAGER_BIRTHSTAMP is closed and rejected with
      // error 2066; that property is accepted only on the create path below.
      if (info.getProperty("TXMANAGER_BIRTHSTAMP") != null) {
        con.close();
        throw new DataStoreException(2066,
                                     Res.bundle.format(21,
                                                       con.getFileName()));
      }
      initialized = true;
    }
    catch (DataStoreException e) {
      // With "create" true, error 2011 leads to createDatabase and a second open; any other error
      // is rethrown as a chain.
      if (autocreate && e.getErrorCode() == 2011) {
        createDatabase(fileName, user, password, info, minCacheSize);
        con.open();
        initialized = true;
      }
      else
        DataSetException.throwExceptionChain(e);
    }
    finally {
      // Closes the store on every exit where opening did not complete, including a failed create
      // or reopen.
      if (!initialized)
        con.close();
    }
    LogController.isLogging(logContext);
    // A system-wide logFilters property takes precedence over the connection's logFilters.
    String systemLogFilters = Internals.getSystemStringProperty("logFilters");
    if (systemLogFilters != null)
      SqlLog.setDriverLogFilters(logContext, systemLogFilters);
    else if (driverLogFilters != null)
      SqlLog.setDriverLogFilters(logContext, driverLogFilters);
    if (maxSortBuffer > 0)
      con.getDataStore().setMaxSortBuffer(maxSortBuffer);

    SqlHelp.setDiagWriter(con, diagWriter);
    // The opened store must match the requested mode. If read-only was requested but the store is
    // writable, the result is serverUnavailable; if writable was requested but the store is
    // read-only, serverRejected. The store is closed in both cases.
    if (con.isReadOnly() != readOnly) {
      con.close();
      if (readOnly)
        SqlState.serverUnavailable();
      else
        SqlState.serverRejected();
    }
    return con;
  }

  //----------------------------------------------------------------------

  public LDriverConnection(DataStoreConnection con,
                           QueryEngine engine,
                           DataStoreModel model) {
    // The store is not owned here, so close() without an argument leaves it open.
    this.con = con;
    this.engine = engine;
    this.model = model;
    LogController.initSystemLog();
    this.logContext = SqlHelp.getPrintLogContext(con);
  }

  /**
   * Leaves every field unset; init then opens the store and fills con, model and engine.
   */
  protected LDriverConnection() {
  }

}
