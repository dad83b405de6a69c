/*
 * Serves one remote client session. Each request arrives through a StreamReader and processRequest
 * dispatches it on its request code, runs it against a DataStoreConnection through a QueryEngine,
 * and answers through the StreamWriter, or through a JSON writer when one is set. Prepared
 * statements and their result cursors live in a growable array of State slots, and the client
 * refers to each by its slot number; open blob streams hang off each State as a linked list. A
 * session starts with attachMultiplex, then a connect request that opens the store and sends
 * mirror information, and ends through shutdown, which closes every slot, the model and the
 * connection and unregisters from the server. Mirror requests pass replication work to
 * MirrorManager and reply with its results.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.MirrorManager;
import com.borland.datastore.MirrorStatus;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TempTable;
import com.borland.datastore.TxException;
import com.borland.datastore.javax.sql.JXAServer;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.PData;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.RowBlob;
import com.borland.datastore.query.SqlLog;
import com.borland.datastore.query.State;
import com.borland.dbx.stream.DbxJSonStreamReader;
import com.borland.dbx.stream.DbxJSonStreamWriter;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ExceptionChain;
import com.borland.platform.system.PlatformUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Properties;

public class ServerConnection extends LDriverConnection
{
  /**
   * Client's minor protocol level. It starts at 1 and is replaced from the $MINOR_PROTOCOL$
   * property on connect. At 2 or more, several requests carry extra SQL type, fetch direction and
   * result type fields, and the connect reply uses code 81 instead of 65.
   */
  private int minorProtocol;
  /**
   * When set during an execute, executeServerEvent runs it while the query engine lock is still
   * held and then clears it.
   */
  public ServerExecuteEvent serverExecuteEvent;
  private String hostName;
  /**
   * Read from $CON_PURPOSE$ on connect and handed over once to the first mirror attach request,
   * which resets it to false.
   */
  private boolean mirrorSynchInit;
  private int mirrorProtocol;
  /**
   * Stays -1 until a mirror attach request stores the attaching mirror's id; later log-force and
   * block-write requests pass this id to MirrorManager.
   */
  private long mirrorId = -1L;
  /**
   * Set by closeConnection or forceClose; the next request on this session then reports a
   * connection error and shuts the session down.
   */
  boolean closing;
  /**
   * Set once disposeConnection has run so that it never runs twice; later requests only get a
   * connection error reply.
   */
  boolean removed;
  Properties connectionProperties;
  String cachedName;
  String storeName;
  /**
   * Sent to the client in the register reply and stamped into the writer state at the start of
   * every request.
   */
  int requestId;
  StreamReader reader;
  private StreamWriter writer;
  private DbxJSonStreamWriter jsonWriter;
  private DbxJSonStreamReader jsonReader;
  public JXAServer xaServer;
  /**
   * Reused across block writes from a mirror; it is replaced only when a request needs more bytes
   * than it holds.
   */
  private byte[] blockBuffer;
  /**
   * Taken from the store after a successful connect; each request switches the writer to this
   * version when the two differ.
   */
  int storeVersion;
  ServerSocketMultiplex multiplex;
  DataStoreServer server;
  /**
   * Lowest index that may hold a free slot. allocateState scans upward from here, and closeStateAt
   * lowers it when an earlier slot is freed.
   */
  private int firstFreeState;
  /**
   * Indexed by the slot numbers the client sends back in later requests. A null entry or one whose
   * model is null counts as free; the array starts empty and grows in steps of 8.
   */
  private State[] states;
  private DataStoreModel dataStoreModel;
  private QueryEngine queryEngine;
  private static final int PROTOCOL_LEVEL = 1;
  /**
   * Temporary table built on the first getConnections call and emptied on each later call.
   */
  private StorageDataSet connectionsTable;
  long connectTime;

  public ServerConnection() {
    this.minorProtocol = 1;
  }
  final QueryEngine getQueryEngine() { return this.queryEngine; }
  
  /**
   * No bounds check is done; the index must come from allocateState or from a slot the client was
   * given.
   */
  final State getState(int stateIndex) {
    return this.states[stateIndex];
  }
  
  public void setDbxStreamWriter(DbxJSonStreamWriter streamWriter) { this.jsonWriter = streamWriter; }
  public void setDbxStreamReader(DbxJSonStreamReader streamReader) {
    this.jsonReader = streamReader;
  }
  public final boolean isMirrorSynchInit() { return this.mirrorSynchInit; }
  public final boolean isServerShutdown() { return this.server.serverSocket == null; }

  /**
   * Removes the entry whose id and outParam flag both match and closes its stream; nothing happens
   * when no entry matches. The head is handled on its own because removing it must update
   * state.rowBlob itself.
   */
  final void closeRowBlob(State state, int blobId, boolean outParam)
    throws IOException
  {
    if (state.rowBlob != null) {
      Object blob = null;
      if ((state.rowBlob.id == blobId) && (state.rowBlob.outParam == outParam)) {
        blob = state.rowBlob.blob;
        state.rowBlob = state.rowBlob.next;
      } else {
        RowBlob current = state.rowBlob;
        RowBlob previous = current;
        for (; current != null; current = current.next)
        {
          if ((current.id == blobId) && (current.outParam == outParam)) {
            blob = current.blob;
            previous.next = current.next;
          }
          previous = current;
        }
      }
      if (blob != null)
        ((InputStream)blob).close();
    }
  }
  /**
   * Each call removes the current head, because the head always matches its own id and flag, so
   * the loop ends once the list is empty.
   */
  final void closeAllRowBlobs(State state) throws IOException {
    while (state.rowBlob != null)
      closeRowBlob(state, state.rowBlob.id, state.rowBlob.outParam);
  }
  /**
   * One State keeps blobs for a single row only. Asking for a blob on another row first closes
   * every open blob, e.g. open blobs of row 5 are closed when a blob of row 6 is added. The new
   * entry goes to the head of the list.
   */
  final RowBlob addRowBlob(State state, int blobId, long row, InputStream blob) throws IOException
  {
    if ((state.rowBlob != null) && (state.rowBlob.row != row)) {
      closeAllRowBlobs(state);
    }
    RowBlob rowBlob = new RowBlob();
    rowBlob.id = blobId;
    rowBlob.blob = blob;
    rowBlob.row = row;
    rowBlob.next = state.rowBlob;
    state.rowBlob = rowBlob;
    return rowBlob;
  }
  /**
   * Output-parameter blobs skip the row check and leave row at its default. The outParam flag
   * keeps them apart from row blobs with the same id in findRowBlob and closeRowBlob.
   */
  final RowBlob addOutParamBlob(State state, int blobId, InputStream blob) {
    RowBlob rowBlob = new RowBlob();
    rowBlob.outParam = true;
    rowBlob.id = blobId;
    rowBlob.blob = blob;
    rowBlob.next = state.rowBlob;
    state.rowBlob = rowBlob;
    return rowBlob;
  }
  /**
   * Searches from the head, so when two entries share an id and flag, the newer one is found.
   */
  final RowBlob findRowBlob(State state, int blobId, boolean outParam) {
    for (RowBlob rowBlob = state.rowBlob; rowBlob != null; rowBlob = rowBlob.next)
      if ((rowBlob.id == blobId) && (rowBlob.outParam == outParam))
        return rowBlob;
    return null;
  }
  /**
   * Looks up another session by id and birth time. It marks that session as closing, so its next
   * request shuts it down, and closes its store connection now. Returns false when no such session
   * is registered.
   */
  public final boolean closeConnection(int conId, long birth) {
    ServerConnection target = this.server.findServerConnection(conId, birth);
    if (target != null) {
      target.closing = true;
      DataStoreConnection targetCon = target.getCon();
      if (targetCon != null) {
        targetCon.close();
      }
      return true;
    }
    return false;
  }
  public final void forceClose(DataStoreConnection callerCon) {
    // The caller's own connection must have admin rights; SqlHelp.adminRequired does the check
    // before anything is closed.
    SqlHelp.adminRequired(callerCon);
    this.closing = true;
    DataStoreConnection connection = getCon();
    if (connection != null) {
      connection.close();
    }
  }
  public final int getServerPort() { return this.server.getPort(); }
  /**
   * The server fills the table with one row per session and returns it as the result.
   */
  public final DataSet getConnections() {
    if (this.connectionsTable != null) this.connectionsTable.empty();
    else this.connectionsTable = TempTable.makeConnectionsTable(SqlHelp.createTempTable(this.con));
    this.connectionsTable.open();
    return this.server.fillConnectionsDataSet(this.con, this.connectionsTable);
  }
  final boolean openConnection() throws SQLException {
    if (SqlHelp.isDesktop()) {
      String host = getHostName();
      if (host != null) {
        host = host.toLowerCase();
        if ((!host.equals("localhost")) && (host.indexOf("127.0.0.1") < 0))
          DataStoreException.invalidHost(getHostName());
      }
    }
    // Clears the connection first so that a failed open leaves no earlier connection attached to
    // this session.
    setCon(null);
    try {
      DataStoreConnection connection = openConnection(this.connectionProperties, this.storeName);
      // A purpose value of 1 raises the handling thread to Thread.MAX_PRIORITY.
      if (getIntProperty("$CON_PURPOSE$", this.connectionProperties, 0) == 1)
      {
        Thread.currentThread().setPriority(10);
      }
      setCon(connection);
      this.logContext = SqlHelp.getPrintLogContext(this.con);
      this.mirrorProtocol = getIntProperty("$MIRROR_PROTOCOL$", this.connectionProperties, 0);
      this.minorProtocol = getIntProperty("$MINOR_PROTOCOL$", this.connectionProperties, 1);
      SqlHelp.setPlatform(this.con, getIntProperty("$PLATFORM$", this.connectionProperties, 1));
      // The same $CON_PURPOSE$ property is read again as a boolean to decide whether the next
      // mirror attach starts an initial synch.
      this.mirrorSynchInit = getBooleanProperty("$CON_PURPOSE$", this.connectionProperties, false);
    } finally {
      // a shutdown request ends the handshake; only a local client gets the plain "shutdownServer" signal
      if (getBooleanProperty("shutdownServer", this.connectionProperties, false)) {
        // The finally block runs even when the open failed, so a shutdown request wins over any
        // open error; remote clients get a formatted message that carries their address.
        if (getInetAddress().getHostAddress().equals("127.0.0.1")) {
          throw new RuntimeException("shutdownServer");
        }
        throw new RuntimeException(Res.bundle.format(47, getInetAddress().getHostAddress()));
      }
    }
    // Everything after the finally block runs only when the open succeeded and no shutdown was
    // asked for.
    SqlHelp.setServerId(this.con, this);
    ensureQueryEngine();
    // Auto-commit starts on for writable stores and off for read-only ones.
    this.queryEngine.setAutoCommit(!this.con.isReadOnly());
    ensureDataStoreModel();
    // The server records the session only after the engine and model exist, so later server-side
    // listings can use them.
    this.server.recordConnect(this);
    if (this.logContext.logConnect) {
      SqlLog.connect(this.logContext, this.con, this.storeName);
    }
    this.connectTime = System.currentTimeMillis();
    return true;
  }
  
  /**
   * Created lazily and shared by the query engine and every State slot.
   */
  private final void ensureDataStoreModel() {
    if (this.dataStoreModel == null) {
      this.dataStoreModel = new DataStoreModel(this.con);
    }
  }
  
  /**
   * The engine is built on the model, so the model is ensured first.
   */
  private final void ensureQueryEngine() {
    if (this.queryEngine == null) {
      ensureDataStoreModel();
      this.queryEngine = new QueryEngine(this.dataStoreModel);
    }
  }

  /**
   * Logs the error when logging is configured, then replies. The JSON path uses error code 5
   * unless the error is a DbxException, whose own code and message take over. Its error name is
   * the simple class name: class.toString gives "class java.sql.SQLException", and the text after
   * the last dot is "SQLException". The binary path writes reply code 66 with the message, the SQL
   * state and the error code.
   */
  private final void logAndSendError(String sqlState, String message, int errorCode, Throwable error)
    throws SQLException
  {
    if ((error != null) && (this.logContext != null)) {
      // The server-side stack trace is added to the text the client sees only when error logging
      // is on.
      if (this.logContext.logErrors)
        message = message + "\nServer Exception:\n" + PlatformUtil.stackTraceToString(error);
      // Error code 2066 goes to the mirror trace when mirror logging is on; otherwise the error
      // goes to the multiplex log when there is one.
      if ((errorCode == 2066) && (this.logContext.logMirror))
      {
        MirrorManager.printStackTraceEx(this.logContext, this.storeName, error);
      } else if (this.logContext.getPrintLogMultiplex() != null)
        SqlState.log(this.logContext, error);
    }
    if (this.jsonWriter != null) {
      int i = 5;
      if ((error instanceof DbxException)) {
        DbxException dbxException = (DbxException)error;
        i = dbxException.getErrorCode();
        message = dbxException.getMessage();
      }
      String errorName = null;
      // A null error, as from reportErrorMessage, gives the name "error(null)".
      if (error == null) { errorName = "error(null)";
      } else {
        errorName = error.getClass().toString();
        int j = errorName.lastIndexOf('.');
        if (j > -1) errorName = errorName.substring(j + 1);
      }
      // The SQL state and the store's own error code travel as extra name-value pairs next to the
      // RPC error.
      this.jsonWriter.writeRpcError(errorName, i, message, new String[] { "sqlstate", sqlState, "datastore_error", Integer.toString(errorCode) });
      this.jsonWriter.flush();
    } else {
      this.writer.rewindAndWriteReq((byte)66);
      this.writer.writeStringNoEx(this.reader, message);
      this.writer.writeStringNoEx(this.reader, sqlState);
      this.writer.writeInt(errorCode);
      this.writer.send();
    }
  }
  /**
   * Prints the trace at level 64 only when a throwable is given and the message is null or
   * contains "check ". It returns true every time.
   */
  private final boolean logStackTrace(String message, Throwable error) {
    if ((error != null) && ((message == null) || (message.indexOf("check ") >= 0)) && (this.logContext != null)) {
      this.logContext.printStackTraceEx(64, error);
    }
    return true;
  }
  /**
   * A SQLException supplies its own state, message and code. Any other error gets a message built
   * from the resource id and its text. A DataSetException also swaps in its own error code and a
   * SQL state derived from that code.
   */
  private void reportError(String sqlState, int messageResId, int errorCode, Throwable error) throws SQLException {
    if ((error instanceof SQLException)) {
      SQLException sqlException = (SQLException)error;
      logAndSendError(sqlException.getSQLState(), sqlException.getMessage(), sqlException.getErrorCode(), error);
    }
    else {
      String message = SqlState.formatSingle(messageResId, error.getMessage());
      if ((error instanceof DataSetException)) {
        errorCode = ((DataSetException)error).getErrorCode();
        sqlState = SqlStateUtil.sqlStateFor(error, errorCode, sqlState);
      }
      logAndSendError(sqlState, message, errorCode, error);
    }
  }
  /**
   * With no throwable, nothing is logged and only the formatted message reaches the client.
   */
  private void reportErrorMessage(String sqlState, int messageResId, int errorCode, String detail) throws SQLException
  {
    logAndSendError(sqlState, SqlState.formatSingle(messageResId, detail), errorCode, null);
  }
  
  private void reportErrorCode(String sqlState, int messageResId, int errorCode)
    throws SQLException
  {
    reportException(sqlState, messageResId, errorCode, null, false);
  }
  private void reportException(String sqlState, int messageResId, int errorCode, Exception exception, boolean useOriginalMessage) throws SQLException {
    // Uses the message from the exception chain only when asked to and when an exception is given;
    // otherwise it uses the resource string for messageResId.
    String message = useOriginalMessage && exception != null ? ExceptionChain.getOriginalMessage(exception) : Res.bundle.getString(messageResId);
    if ((exception != null) && ((exception instanceof DataSetException))) {
      errorCode = ((DataSetException)exception).getErrorCode();
      sqlState = SqlStateUtil.sqlStateFor(exception, errorCode, sqlState);
    }
    logAndSendError(sqlState, message, errorCode, exception);
  }

  /**
   * This and the helpers below each pair a fixed SQL state, resource message id and error code.
   * The client receives them unchanged unless a DataSetException supplies its own code.
   */
  void rejectConnection()
    throws SQLException
  {
    reportErrorCode("08004", 43, 3080);
  }
  private void reportInvalidParameter() throws SQLException {
    reportErrorCode("HZ309", 30, 3058);
  }
  private void reportDriverError(String detail) throws SQLException {
    reportErrorMessage("IM000", 1, 3103, detail);
  }
  void reportInvalidParamValue(int parameterNumber) throws SQLException {
    reportErrorCode("22023", 49, 3077);
  }
  /**
   * With a null exception, as on a closed or removed session, the message comes from resource 41.
   */
  public void connectionError(Exception exception) throws SQLException {
    reportException("08006", 41, 3023, exception, true);
  }
  public void runtimeError(Throwable error) throws SQLException {
    reportError("22000", 22, 3114, error);
  }
  void reportSyntaxError(Exception exception) throws SQLException {
    reportError("42000", 37, 3113, exception);
  }
  /**
   * Rolls back the automatic transaction and returns true every time, so callers that test it
   * always go on to report the error.
   */
  final boolean rollbackAutoCommit() throws SQLException {
    this.queryEngine.autoRollback();
    return true;
  }
  /**
   * Raises the closed-connection SQL error when there is no connection or it is no longer open.
   */
  void checkConnectionOpen() throws SQLException {
    DataStoreConnection connection = getCon();
    if ((connection == null) || (!connection.isOpen())) SqlState.connectionHasBeenClosed();
  }
  /**
   * Acts only when the slot has an open result cursor. A failing close is ignored so the request
   * can go on, and the slot's blobs are closed afterwards in every such case.
   */
  final void closeResultCursor2(int stateIndex, boolean inRelease) throws IOException {
    State state = this.states[stateIndex];
    Cursor cursor = state.getResultCursor();
    if (cursor != null) {
      try {
        cursor.close();
        state.closeResultCursor(inRelease);
      } catch (Exception ignored) {}
      closeAllRowBlobs(this.states[stateIndex]);
    }
  }
  /**
   * The body is empty, so the calls to it in processRequest do not change the slot.
   */
  final void releaseStateSlot(int stateIndex) {}
  
  /**
   * A failure at any step skips the remaining steps, so the slot can stay non-null. firstFreeState
   * is still lowered so allocateState looks here again.
   */
  final void closeStateAt(int stateIndex)
  {
    try {
      closeAllRowBlobs(this.states[stateIndex]);
      this.states[stateIndex].closeResultCursor(false);
      this.states[stateIndex].closeState();
      this.states[stateIndex] = null;
    } catch (Exception ignored) {}
    releaseStateSlot(stateIndex);
    if (stateIndex < this.firstFreeState) this.firstFreeState = stateIndex;
  }
  /**
   * Scans from firstFreeState: a null slot gets a new State, and a slot whose model is null is
   * initialised with the shared model and returned. When none is found, the array grows by 8 and
   * the search runs again from the old length. For example, with 3 busy slots the array becomes 11
   * long and slot 3 is returned.
   */
  final int allocateState() {
    int i = this.states.length;
    while (this.firstFreeState < i) {
      if (this.states[this.firstFreeState] == null) {
        this.states[this.firstFreeState] = new State();
      }
      if (this.states[this.firstFreeState].model == null) {
        ensureDataStoreModel();
        this.states[this.firstFreeState].init(this.dataStoreModel);
        return this.firstFreeState;
      }
      this.firstFreeState += 1;
    }
    // no free slot left: grow the table and search again
    State[] grown = new State[i + 8];
    System.arraycopy(this.states, 0, grown, 0, i);
    this.states = grown;
    return allocateState();
  }
  /**
   * Loads every row up front, places the cursor in a new slot and answers as a result set from
   * that slot.
   */
  private final void sendMetaCursor(MetaCursor metaCursor) throws SQLException {
    metaCursor.loadRows();
    int i = allocateState();
    this.states[i].setGenResultCursor(metaCursor);
    sendResultInfo(i);
  }
  /**
   * Reads four strings in order from the request and passes them to a ForeignKeyCursor of the
   * given kind.
   */
  private final void sendCatalogCursor(int cursorType) throws SQLException {
    String str1 = this.reader.readString();
    String str2 = this.reader.readString();
    String str3 = this.reader.readString();
    String str4 = this.reader.readString();
    sendMetaCursor(new ForeignKeyCursor(this.dataStoreModel, cursorType, str1, str2, str3, str4, null));
  }
  private final void sendTableMetaCursor(int cursorType, int options, String schemaPattern, String namePattern, String column) throws SQLException {
    sendMetaCursor(new DatabaseMetaCursor(this.dataStoreModel, cursorType, options, schemaPattern, namePattern, column));
  }
  /**
   * Reads a sub-code and its arguments in the order the client wrote them, calls MirrorManager,
   * and replies with code 65 plus data or with a bare acknowledge. An unknown sub-code sends no
   * reply. Any exception is traced at level 512 when mirror logging is on and is then returned as
   * a runtime error.
   */
  private final void handleMirrorRequest() throws SQLException {
    Object closeWhenDone = null;
    int i = this.reader.readInt32();
    try {
      switch (i) {
      case 11: 
        MirrorStatus detachStatus = new MirrorStatus(this.reader.readString());
        MirrorManager.getRequiredMirrorManager(this.con).serverDetach(this.con, detachStatus);
        acknowledge();
        break;
      case 9: 
      case 10: 
        // The boolean read next is discarded but must still be consumed to keep the stream in
        // step.
        String attachStatusText = this.reader.readString();
        MirrorStatus attachStatus = new MirrorStatus(attachStatusText);
        this.reader.readBoolean();
        MirrorStatus replyStatus = new MirrorStatus();
        long l3 = this.reader.readInt64();
        MirrorManager attachManager = MirrorManager.getRequiredMirrorManager(this.con);
        this.mirrorId = attachStatus.id;
        // The synch flag is handed over once and cleared, so only the first attach on this session
        // can start an initial synch.
        boolean synchInit = this.mirrorSynchInit;
        this.mirrorSynchInit = false;
        attachManager.serverAttach(this.con, attachStatus, replyStatus, l3, synchInit);
        this.writer.writeReq((byte)65);
        this.writer.writeString(this.reader, replyStatus.toString());
        // The second status string sent back is always a freshly built, unfilled MirrorStatus.
        replyStatus = new MirrorStatus();
        this.writer.writeString(this.reader, replyStatus.toString());
        this.writer.send();
        break;
      case 18: 
        // Reads the record's position, an int passed through to the check, then a length and that
        // many bytes; the reply is a single boolean.
        long recordLsn = this.reader.readInt64();
        int j = this.reader.readInt32();
        int k = this.reader.readInt32();
        byte[] recordData = new byte[k];
        this.reader.read(recordData, 0, k);
        MirrorManager logRecordManager = MirrorManager.getRequiredMirrorManager(this.con);
        this.writer.writeReq((byte)65);
        this.writer.writeBoolean(logRecordManager.serverHasLogRecord(this.con, recordLsn, recordData, j));
        this.writer.send();
        break;
      case 19: 
        // Both ints go to serverReadLogBlock; the reply is the block's length followed by its
        // bytes.
        int m = this.reader.readInt32();
        int n = this.reader.readInt32();
        MirrorManager logBlockManager = MirrorManager.getRequiredMirrorManager(this.con);
        this.writer.writeReq((byte)65);
        byte[] logBlock = logBlockManager.serverReadLogBlock(this.con, m, n);
        this.writer.writeInt(logBlock.length);
        this.writer.write(logBlock, 0, logBlock.length);
        this.writer.send();
        break;
      case 6: 
        // Six values are read in a fixed order and passed straight through to
        // serverCommitSetPrimary.
        long primaryId = this.reader.readInt64();
        boolean force = this.reader.readBoolean();
        boolean restart = this.reader.readBoolean();
        long commitStamp = this.reader.readInt64();
        boolean validate = this.reader.readBoolean();
        boolean wait = this.reader.readBoolean();
        MirrorManager commitManager = MirrorManager.getRequiredMirrorManager(this.con);
        commitManager.serverCommitSetPrimary(this.con, primaryId, force, restart, commitStamp, validate, wait);
        acknowledge();
        break;
      case 1: 
        // The reply carries the log position at which synch starts for the mirror id stored at
        // attach.
        long startLsn = MirrorManager.getRequiredMirrorManager(this.con).serverStartMirrorSynch(this.con, this.mirrorId);
        this.writer.writeReq((byte)65);
        this.writer.writeLong(startLsn);
        this.writer.send();
        break;
      case 2: 
        long endLsn = this.reader.readInt64();
        long redoLsn = MirrorManager.getRequiredMirrorManager(this.con).serverEndMirrorSynch(this.con, endLsn, false, true);
        this.writer.writeReq((byte)65);
        this.writer.writeLong(redoLsn);
        this.writer.send();
        break;
      case 3: 
        // Java evaluates arguments left to right, so the five values are read in the order the
        // client wrote them. This is the one case that asks for the manager with true instead of
        // requiring an existing one.
        MirrorManager.getMirrorManager(this.con, true).serverMirrorCreate(this.con, this.reader.readInt32(), this.reader.readInt64(), this.reader.readInt32(), this.reader.readInt64(), this.reader.readInt64());
        acknowledge();
        break;
      case 20: 
        long l8 = this.reader.readInt64();
        long l9 = this.reader.readInt64();
        MirrorManager.getRequiredMirrorManager(this.con).serverSetLastKnownReplay(this.con, l8, l9);
        acknowledge();
        break;
      case 12: 
        long logFileId = this.reader.readInt64();
        long logPosition = this.reader.readInt64();
        MirrorManager.getRequiredMirrorManager(this.con).serverForceLog(this.con, this.mirrorId, logFileId, logPosition);
        acknowledge();
        break;
      case 7: 
        // The reply is the forced log position, then the anchor's length and bytes.
        byte[] anchor = MirrorManager.serverReadAnchor(this.con);
        MirrorManager anchorManager = MirrorManager.getRequiredMirrorManager(this.con);
        this.writer.writeReq((byte)65);
        this.writer.writeLong(anchorManager.getForcedLsn(this.con));
        this.writer.writeInt(anchor.length);
        this.writer.write(anchor, 0, anchor.length);
        this.writer.send();
        break;
      case 15: 
        MirrorManager failOverManager = MirrorManager.getRequiredMirrorManager(this.con);
        int i1 = this.reader.readInt32();
        // After failover, the full mirror information is written into the same reply as a connect
        // reply would carry it.
        failOverManager.failOver(this.con, i1, true);
        this.writer.writeReq((byte)65);
        sendMirrorInfo(this.con);
        this.writer.send();
        break;
      case 21: 
        long copyFrom = this.reader.readInt64();
        long copyTo = this.reader.readInt64();
        int copyLength = this.reader.readInt32();
        MirrorManager.getRequiredMirrorManager(this.con).serverCopyBlocks(this.con, copyFrom, copyTo, copyLength);
        acknowledge();
        break;
      case 16: 
        MirrorStatus currentStatus = new MirrorStatus();
        MirrorManager.getRequiredMirrorManager(this.con).getMirrorStatus(this.con, currentStatus);
        this.writer.writeReq((byte)65);
        this.writer.writeString(this.reader, currentStatus.toString());
        this.writer.send();
        break;
      case 17: 
        MirrorManager.getRequiredMirrorManager(this.con);
        MirrorStatus[] mirrors = MirrorManager.getMirrors(this.con);
        this.writer.writeReq((byte)65);
        // With no mirrors the count 0 is sent and no status strings follow.
        if (mirrors == null) {
          MirrorManager.getMirrors(this.con);
          this.writer.writeInt(0);
        } else {
          this.writer.writeInt(mirrors.length);
          for (int mirrorIndex = 0; mirrorIndex < mirrors.length; mirrorIndex++)
          {
            String statusText = mirrors[mirrorIndex].toString();
            this.writer.writeString(this.reader, statusText);
          }
        }
        this.writer.send();
        break;
      case 23: 
        MirrorStatus truncateStatus = new MirrorStatus(this.reader.readString());
        int i6 = this.reader.readInt32();
        MirrorManager.getRequiredMirrorManager(this.con).serverTruncateReadOnlyTo(this.con, truncateStatus, i6);
        acknowledge();
        break;
      case 22: 
        // The reply is an empty code 65 once checkLog returns without error.
        long firstLsn = this.reader.readInt64();
        long lastLsn = this.reader.readInt64();
        MirrorManager.getRequiredMirrorManager(this.con).checkLog(this.con, firstLsn, lastLsn);
        this.writer.writeReq((byte)65);
        this.writer.send();
        break;
      case 24: 
        MirrorManager primaryCheckManager = MirrorManager.getRequiredMirrorManager(this.con);
        this.writer.writeReq((byte)65);
        this.writer.writeBoolean(primaryCheckManager.isVerifiedPrimary(this.con));
        this.writer.send();
        break;
      default: 
        break;
      } } catch (Exception e) { PrintLogContext mirrorLogContext = SqlHelp.getPrintLogContext(this.con);
      if ((mirrorLogContext != null) && 
        (mirrorLogContext.logMirror)) mirrorLogContext.printStackTraceEx(512, e);
      runtimeError(e);
    }
    if (closeWhenDone != null) close();
  }
  /**
   * Reads an info code byte and an int that is passed as options to metadata cursors. Fixed
   * answers are plain strings or values; the other codes open a metadata result set. An unknown
   * code is reported as an invalid parameter.
   */
  private final void handleInfoRequest() throws SQLException {
    byte b = this.reader.read();
    int i = this.reader.readInt32();
    switch (b) {
    case 10: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "!");
      this.writer.send();
      break;
    case 6: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE");
      this.writer.send();
      break;
    case 7: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE");
      this.writer.send();
      break;
    case 3: 
      this.writer.writeReq((byte)72);
      this.writer.writeBoolean(this.con.isReadOnly());
      this.writer.send();
      break;
    case 9: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR");
      this.writer.send();
      break;
    case 8: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "IFNULL,USER");
      this.writer.send();
      break;
    case 31: 
      // Codes that open metadata cursors read zero, two or three pattern strings after the header,
      // depending on the kind; the count must match what the client wrote.
      sendTableMetaCursor(20, i, null, null, null);
      break;
    case 15: 
      sendTableMetaCursor(3, i, this.reader.readString(), this.reader.readString(), this.reader.readString());
      break;
    case 21: 
      sendTableMetaCursor(4, i, this.reader.readString(), this.reader.readString(), null);
      break;
    case 25: 
      sendTableMetaCursor(10, i, this.reader.readString(), this.reader.readString(), this.reader.readString());
      break;
    case 17: 
      sendTableMetaCursor(5, i, this.reader.readString(), this.reader.readString(), null);
      break;
    case 19: 
      sendTableMetaCursor(7, i, this.reader.readString(), this.reader.readString(), null);
      break;
    case 27: 
      sendTableMetaCursor(15, i, null, null, null);
      break;
    case 12: 
      this.writer.writeReq((byte)72);
      this.writer.writeInt(this.con.getMaxRowLength());
      this.writer.send();
      break;
    case 24: 
      sendTableMetaCursor(14, i, null, null, null);
      break;
    case 33: 
      sendTableMetaCursor(22, i, null, null, null);
      break;
    case 22: 
      sendTableMetaCursor(8, i, this.reader.readString(), this.reader.readString(), this.reader.readString());
      break;
    case 18: 
      sendTableMetaCursor(11, i, null, null, null);
      break;
    case 32: 
      sendTableMetaCursor(21, i, null, null, null);
      break;
    case 28: 
      // These catalog codes read four strings from the request inside sendCatalogCursor.
      sendCatalogCursor(17);
      break;
    case 30: 
      sendCatalogCursor(19);
      break;
    case 29: 
      sendCatalogCursor(18);
      break;
    case 14: 
      sendTableMetaCursor(12, i, null, null, null);
      break;
    case 20: 
      sendTableMetaCursor(13, i, null, null, null);
      break;
    case 13: 
      sendTableMetaCursor(1, i, this.reader.readString(), this.reader.readString(), null);
      break;
    case 16: 
      sendTableMetaCursor(2, i, this.reader.readString(), this.reader.readString(), null);
      break;
    case 23: 
      sendTableMetaCursor(0, i, null, null, null);
      break;
    case 26: 
      sendTableMetaCursor(9, i, this.reader.readString(), this.reader.readString(), null);
      break;
    case 4: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, DataStoreConnection.getProductVersion());
      this.writer.send();
      break;
    case 5: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "BOOLEAN");
      this.writer.send();
      break;
    case 34: 
      this.writer.writeReq((byte)72);
      this.writer.writeInt(this.con.getVersion());
      this.writer.send();
      break;
    case 1: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, this.con.getFileName());
      this.writer.send();
      break;
    case 11: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "");
      this.writer.send();
      break;
    case 35: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, "BlackfishSQL");
      this.writer.send();
      break;
    case 2: 
      this.writer.writeReq((byte)72);
      this.writer.writeString(this.reader, this.con.getUserName());
      this.writer.send();
      break;
    default: 
      reportInvalidParameter();
    }
  }
  /**
   * Opens the reply with code 72 and puts the result description and the first rows of the slot's
   * cursor into it.
   */
  private final void sendResultInfo(int stateIndex) throws SQLException { this.writer.writeReq((byte)72);
    sendColumnInfo(stateIndex);
    this.writer.send();
  }
  /**
   * Sends the update count list, with 0 for none, then a flag that is true on success. On failure,
   * the message, SQL state and error code follow.
   */
  private final void sendBatchResult(int stateIndex, int[] updateCounts, BatchUpdateException batchException) throws SQLException, IOException
  {
    this.writer.writeReq((byte)79);
    if (updateCounts == null) {
      this.writer.writeInt(0);
    } else {
      this.writer.writeInt(updateCounts.length);
      for (int i = 0; i < updateCounts.length; i++) this.writer.writeInt(updateCounts[i]);
    }
    this.writer.writeBoolean(batchException == null);
    if (batchException != null) {
      this.writer.writeString(this.reader, batchException.getMessage());
      this.writer.writeString(this.reader, batchException.getSQLState());
      this.writer.writeInt(batchException.getErrorCode());
    }
    this.writer.send();
  }
  /**
   * Positions the cursor first: 0 means the first row, and a positive position on a random-access
   * cursor means that row. Any other start, including a positive one on a forward-only cursor,
   * goes on from the current row. Rows are then copied straight into the output buffer.
   */
  final void sendRows(Cursor cursor, long startPosition, int maxRows, boolean backward)
  {
    boolean hasRow = true;
    if (startPosition == 0L) {
      hasRow = cursor.first();
    } else if ((startPosition > 0L) && (cursor.isRandomAccess())) {
      hasRow = cursor.findPosition(startPosition);
    }
    if (this.jsonWriter != null) {
      this.jsonWriter.writeDataObjectStart();
      if (!hasRow) {
        this.jsonWriter.writeInt(0);
        this.jsonWriter.writeArrayEnd();
        this.jsonWriter.writeObjectEnd();
        return;
      }
    }
    else if (!hasRow) { this.writer.packShort((short)0);
      return;
    }
    int i = 0;
    int[] ordinals = cursor.getOrdinals(true, cursor.getColumnCount());
    byte[] buffer;
    int j;
    int k;
    int m;
    int n;
    if (this.jsonWriter != null) {
      // The JSON path makes sure at least 128 bytes are free, then keeps 12 bytes after the
      // current position for the data length. Row data starts after those 12 bytes and 2 bytes are
      // held back at the end.
      buffer = this.jsonWriter.getBuffer();
      j = this.jsonWriter.getBufferPosition();
      if (buffer.length - j < 128) {
        this.jsonWriter.flush();
        buffer = this.jsonWriter.getBuffer();
        j = this.jsonWriter.getBufferPosition();
      }
      k = 12;
      m = j + k;
      n = buffer.length - m - 2;
    } else {
      // The binary path reserves 2 bytes for the row count; m is where the row data starts and n
      // is the space left after it.
      buffer = this.writer.getBuffer();
      k = 2;
      j = this.writer.reserveBytes(k);
      m = this.writer.reserveBytes(0);
      n = buffer.length - m;
    }
    // rows are copied straight into the output buffer until it is full or the count is reached
    for (; (hasRow) && (i < maxRows); hasRow = backward ? cursor.prior() : cursor.next()) {
      // A negative length ends the batch with the cursor still on the row that did not fit, so
      // hasRow stays true and the next fetch can resume there.
      int rowLength = cursor.copyRow(ordinals, buffer, m, n);
      if (rowLength < 0) break;
      i++;
      n -= rowLength;m += rowLength;
    }
    if (this.jsonWriter != null) {
      int dataLength = m - (j + k);
      // The sign tells the client whether rows remain: 300 bytes with more rows to come are sent
      // as 300, and 300 bytes that end the cursor as -300.
      this.jsonWriter.writeInt(hasRow ? dataLength : -dataLength);
      int countEnd = this.jsonWriter.getBufferPosition();
      int padStart = countEnd - j + 2;
      // Spaces fill out the reserved 12-byte field, and skip then steps over the row bytes that
      // are already in the buffer.
      for (int pad = padStart; pad < k; pad++) this.jsonWriter.writeSpace();
      this.jsonWriter.writeValueSeparator();
      this.jsonWriter.skip(dataLength);
      this.jsonWriter.writeArrayEnd();
      this.jsonWriter.writeObjectEnd();
    } else {
      // The count is negated when a non-table cursor has run out, e.g. the last 40 rows are sent
      // as -40. It is written into the 2 reserved bytes, and the writer then moves past the copied
      // rows.
      if ((!hasRow) && (!cursor.isTable())) i = -i;
      this.writer.packShortAt((short)i, j);
      this.writer.advance(m - (j + k));
    }
  }
  /**
   * Writes the slot index; a negative index means there is no result set and nothing else follows.
   * Otherwise it sends the estimated row count (-1 for non-table cursors), the maximum row size,
   * the column count, one type byte per column and then up to 10000 rows.
   */
  private final void sendColumnInfo(int stateIndex) throws SQLException
  {
    this.writer.writeInt(stateIndex);
    if (stateIndex >= 0) {
      Cursor cursor = this.states[stateIndex].getResultCursor();
      Column[] columns = cursor.getColumns();
      int i = SqlHelp.getMaxRowSize(cursor);
      // The buffer is sized so that at least one row of maximum size fits before sendRows starts
      // copying.
      this.writer.ensureCapacity(i + 1);
      this.writer.writeLong(cursor.isTable() ? cursor.getEstimatedRowCount() : -1L);
      this.writer.writeInt(i);
      this.writer.writeInt(columns.length);
      for (int j = 0; j < columns.length; j++) {
        this.writer.write(columns[j].getDataType());
      }
      sendRows(cursor, 0L, 10000, false);
    }
  }
  /**
   * Sends the parameter count, 0 when there is no parameter info. Each parameter then has its
   * type, mode, precision, scale and object type name.
   */
  private final void sendParameterInfo(int stateIndex) throws SQLException {
    PData parameterData = this.states[stateIndex].getParameterInfo();
    this.writer.writeReq((byte)72);
    if (parameterData == null) {
      this.writer.writeInt(0);
    } else {
      this.writer.writeInt(parameterData.types.length);
      for (int i = 0; i < parameterData.types.length; i++) {
        this.writer.write(parameterData.types[i]);
        this.writer.write(parameterData.modes[i]);
        this.writer.writeInt(parameterData.precision[i]);
        this.writer.writeInt(parameterData.scales[i]);
        this.writer.writeString(this.reader, parameterData.objectTypenames[i]);
      }
    }
    this.writer.send();
  }
  private final void sendMirrorInfo(DataStoreConnection connection) throws SQLException {
    // A session on a store with mirror support must speak mirror protocol 3; any other value
    // raises the mismatch error before anything is written.
    if ((MirrorManager.getMirrorManagerStub(connection) != null) && (this.mirrorProtocol != 3))
    {
      SqlState.mirrorProtocolMismatch();
    }
    MirrorStatus[] mirrors = MirrorManager.getMirrors(connection);
    // With no mirrors, only the count 0 is written.
    if ((mirrors == null) || (mirrors.length < 1)) {
      this.writer.writeInt(0);
      return;
    }
    MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(connection);
    mirrorManager.registerServer(this.server);
    long l = MirrorManager.getMirrorId(connection);
    this.writer.writeInt(mirrors.length);
    // The server-wide counter goes up on each call and drives round-robin redirection. With
    // counter 7 and 3 read-only mirrors, 7 % 3 = 1 picks the second READONLY entry.
    int i = ++this.server.reserved;
    int j = -1;
    int k = -1;
    int m = -1;
    int n = 0;
    for (int index = 0; index < mirrors.length; index++) {
      MirrorStatus status = mirrors[index];
      if (status.id == l) j = index;
      if (status.type.equals("READONLY")) {
        if (k == -1) k = index;
        n++;
      } else if (status.type.equals("PRIMARY"))
        m = index;
      mirrors[index] = status;
    }
    String noRedirect = this.connectionProperties.getProperty("nO_redirecT$");
    int redirectIndex = -1;
    // When this store's own id is not in the list, the primary's entry is used as its own status.
    if ((j == -1) && (m != -1)) j = m;
    MirrorStatus ownStatus = mirrors[j];
    // Clients are redirected only when this store is a DIRECTORY entry and the nO_redirecT$
    // property is absent or starts with "f".
    if ((ownStatus.type.equals("DIRECTORY")) && ((noRedirect == null) || (noRedirect.startsWith("f"))))
    {
      Object unused = null;
      // read-only transactions are spread round-robin over the read-only mirrors
      if ((connection.isReadOnlyTx()) && (k > -1)) {
        int readOnlyPick = i % n;
        int readOnlyOrdinal = -1;
        for (int index = 0; index < mirrors.length; index++) {
          if (mirrors[index].type.equals("READONLY")) {
            readOnlyOrdinal++;
            if (readOnlyOrdinal == readOnlyPick) {
              redirectIndex = index;
              break;
            }
          }
        }
      } else if (m > -1)
      {
        // Other transactions, or read-only ones when no read-only mirror exists, are sent to the
        // primary.
        redirectIndex = m;
      }
    }
    // The redirect index is -1 when the client should stay on this server.
    this.writer.writeInt(redirectIndex);
    this.writer.writeLong(l);
    for (int index = 0; index < mirrors.length; index++) {
      MirrorStatus status = mirrors[index];
      // Only the entry for this store gets its extended status copied in before it is turned into
      // text.
      if (status.id == l)
        MirrorManager.getMirrorManager(connection, false).copyExtendedMirrorStatus(connection, status);
      String statusText = status.toString();
      this.writer.writeString(this.reader, statusText);
    }
  }
  /**
   * Sends the auto-commit flag, isolation level and role name under code 80. It has no send of its
   * own; callers follow it with the execute reply and a single send.
   */
  private final void sendTransactionState() throws SQLException {
    String roleName = this.con.getRoleName();
    this.writer.writeReq((byte)80);
    this.writer.writeBoolean(this.queryEngine.isAutoCommit());
    this.writer.writeInt(this.con.getTxIsolation());
    this.writer.writeString(this.reader, roleName);
  }

  void executeServerEvent()
    throws SQLException
  {
    try
    {
      // The event runs while the caller still holds the query engine lock.
      this.serverExecuteEvent.processExecuteEvent(this.con);
    } finally {
      // Clearing in finally makes sure a failed event is not run again by a later execute.
      this.serverExecuteEvent = null;
    }
  }
  
  /**
   * A negative stateIndex allocates a new slot, and that slot is closed again when parsing fails.
   * On failure the syntax error has already been sent to the client and -1 is returned.
   */
  int prepareStatement2(int stateIndex, String sql, boolean updateable, int sqlType)
    throws SQLException
  {
    checkConnectionOpen();
    int i = stateIndex < 0 ? allocateState() : stateIndex;
    try {
      // Parsing and auto-commit run under the engine lock, which every execute path also takes.
      synchronized (this.queryEngine) {
        State state = this.states[i];
        state.sql = sql;
        state.mkUpdateable = updateable;
        state.sqlType = sqlType;
        this.queryEngine.parse(state);
        this.queryEngine.autoCommit();
        state.prepared = true;
        state.isUpdateable();
      }
    } catch (Exception e) {
      if (stateIndex < 0) { closeStateAt(i);
      }
      if (rollbackAutoCommit()) reportSyntaxError(e);
      i = -1;
    }
    return i;
  }
  
  /**
   * Synchronized on this session, so its requests run one at a time and never overlap
   * releaseResources, which takes the same lock. The reader and writer are taken from each
   * incoming request.
   */
  final synchronized void processRequest(StreamReader streamReader) throws IOException, SQLException
  {
    this.writer = streamReader.writer;
    this.writer.setState(this.requestId);
    this.reader = streamReader;
    if (this.closing) {
      // A session marked closing answers with a connection error and is then shut down;
      // keepMultiplex 1 leaves the socket multiplex open.
      connectionError(null);shutdown(1, false);return;
    }
    if (this.removed) {
      connectionError(null);return;
    }
    if (this.storeVersion != this.writer.serverVersion)
      this.writer.setServerVersion(this.storeVersion);
    int i;
    // The cases in this outer switch catch their own errors; the default branch runs every other
    // request inside one catch that returns any exception as a runtime error.
    switch (this.reader.request) {
    case 1: 
      // Registration replies with the session's request id; when the server refuses the session, a
      // connection error is sent instead.
      this.writer.multiplex.prepareConnect();
      if (this.server.registerConnection(this)) {
        this.writer.writeReq((byte)65);
        this.writer.writeFixedInt(this.requestId);
        this.writer.send();
        this.writer.setState(this.requestId);
      } else {
        connectionError(null); }
      break;
    case 3: {
      int sqlType = 1;
      String sql = this.reader.readString();
      boolean updateable = this.reader.readBoolean();
      if (this.minorProtocol >= 2) {
        sqlType = this.reader.readInt32();
      }
      // On failure prepareStatement2 has already sent the error reply, so nothing more is written
      // here.
      int stateIndex = prepareStatement2(-1, sql, updateable, sqlType);
      if (stateIndex >= 0) {
        State state = this.states[stateIndex];
        this.writer.writeReq((byte)67);
        this.writer.writeInt(stateIndex);
        this.writer.writeBoolean(updateable);
        this.writer.writeInt(state.getParameterCount());
        if (this.minorProtocol >= 2) {
          this.writer.writeInt(state.getParameterKind());
        }
        this.writer.send();
      }
      break;
    }
    case 5: 
      i = this.reader.readInt32();
      try {
        // Parameter numbers arrive 1-based and are stored 0-based. A failure is kept in paramEx
        // without a reply and is raised by the next execute on that slot.
        int paramIndex = this.reader.readInt32() - 1;
        byte b2 = this.reader.read();
        Variant value = QueryEngine.getParameterValue(this.states[i], paramIndex, false);
        if (value == null) {
          reportInvalidParamValue(paramIndex + 1);
        } else {
          // Types 12 and 18 are read as streams into the value; every other type is read as a
          // single field value.
          if ((b2 == 12) || (b2 == 18)) this.reader.readInputStream(value, b2, true); else
            this.reader.readFieldValue(b2, value, null);
          QueryEngine.setParameter(this.states[i], paramIndex, value);
        }
      } catch (Exception e) { this.states[i].paramEx = e; }
      break;
    case 7: {
      int stateIndex = -1;
      boolean serverPrepared = false;
      try {
        stateIndex = this.reader.readInt32();
        serverPrepared = this.reader.readBoolean();
        State state = this.states[stateIndex];
        if (this.minorProtocol >= 2) {
          state.fetchDirection = this.reader.readInt32();
          state.type = this.reader.readInt32();
        } else {
          state.fetchDirection = 0;
          state.type = 0;
        }
        // A stored parameter error is cleared and thrown only for statements that were not
        // prepared on the server.
        Exception parameterError = state.paramEx;
        if (parameterError != null) {
          state.paramEx = null;
          if (!serverPrepared) throw parameterError;
        }
        checkConnectionOpen();
        closeResultCursor2(stateIndex, true);
        // When the session generation changes during execution, the transaction state is sent
        // ahead of the execute reply.
        int sessionGen = SqlHelp.getSessionGen(this.con);
        synchronized (this.queryEngine) {
          this.queryEngine.execute(state);
          if (this.serverExecuteEvent != null) executeServerEvent();
        }
        if (serverPrepared) releaseStateSlot(stateIndex);
        // The update count is followed by the result description, or by -1 when the statement
        // produced no cursor.
        int resultStateIndex = state.getResultCursor() != null ? stateIndex : -1;
        this.queryEngine.autoCommit();
        if (sessionGen != SqlHelp.getSessionGen(this.con))
          sendTransactionState();
        this.writer.writeReq((byte)67);
        this.writer.writeLong(state.getStmtUpdateCount());
        sendColumnInfo(resultStateIndex);
        this.writer.send();
      } catch (Throwable e) {
        if (serverPrepared) releaseStateSlot(stateIndex);
        if (rollbackAutoCommit()) { runtimeError(e);
        }
      }
      break;
    }
    // Runs SQL directly on an existing slot. The result is sent only when the parsed statement
    // reports at least one result; otherwise no reply is written.
    case 25: 
      try {
        String sql = this.reader.readString();
        int j = this.reader.readInt32();
        boolean updateable = this.reader.readBoolean();
        int fetchDirection;
        int resultType;
        if (this.minorProtocol >= 2) {
          fetchDirection = this.reader.readInt32();
          resultType = this.reader.readInt32();
        } else {
          fetchDirection = 0;
          resultType = 0;
        }
        checkConnectionOpen();
        synchronized (this.queryEngine) {
          closeResultCursor2(j, true);
          releaseStateSlot(j);
          State state = this.states[j];
          state.fetchDirection = fetchDirection;
          state.type = resultType;
          state.sql = sql;
          state.mkUpdateable = updateable;
          try { this.queryEngine.parse(state);
          } catch (Exception e) {
            if (rollbackAutoCommit()) {
              reportSyntaxError(e);
              // After a parse error has been reported, this break leaves the whole request switch,
              // so the statement is not executed.
              break;
            }
          }
          if (state.getResultCount() > 0)
          {
            int sessionGen = SqlHelp.getSessionGen(this.con);
            this.queryEngine.execute(state);
            if (this.serverExecuteEvent != null) executeServerEvent();
            long updateCount = state.getStmtUpdateCount();
            int resultStateIndex = state.getResultCursor() != null ? j : -1;
            this.queryEngine.autoCommit();
            if (sessionGen != SqlHelp.getSessionGen(this.con))
              sendTransactionState();
            this.writer.writeReq((byte)67);
            this.writer.writeLong(updateCount);
            this.writer.writeBoolean(state.isUpdateable());
            sendColumnInfo(resultStateIndex);
            this.writer.send();
          }
        } } catch (Throwable e) {
        if (rollbackAutoCommit()) runtimeError(e);
      }
      break;
    case 28: 
      i = this.reader.readInt32();
      try {
        int paramIndex = this.reader.readInt32() - 1;
        this.reader.read();
        int streamIndex = this.reader.readInt32();
        Variant value = QueryEngine.getParameterValue(this.states[i], paramIndex, false);
        if (value == null) {
          reportInvalidParamValue(paramIndex + 1);
        } else {
          // The value's input stream is a ClientStream tied to this session's writer and reader
          // and to the client's stream number.
          ClientStream clientStream = new ClientStream(this.writer, this.reader, streamIndex);
          value.setInputStream(clientStream);
          QueryEngine.setParameter(this.states[i], paramIndex, value);
        }
      } catch (Exception e) { this.states[i].paramEx = e; }
      break;
    case 30: {
      int stateIndex = this.reader.readInt32();
      checkConnectionOpen();
      // A negative slot skips the generated-keys cursor, and only the -1 marker is sent.
      State state = stateIndex >= 0 ? this.states[stateIndex] : null;
      if (stateIndex >= 0) {
        synchronized (this.queryEngine) {
          closeResultCursor2(stateIndex, true);
        }
        state.setGenResultCursor(state.getGeneratedKeysCursor(this.con));
      }
      this.writer.writeReq((byte)67);
      sendColumnInfo(stateIndex);
      this.writer.send();
      break;
    }
    case 47: {
      boolean connected = false;
      try {
        // The connect request carries the store name, then a count and that many key-value string
        // pairs that become the connection properties.
        this.storeName = this.reader.readString();
        int k = this.reader.readInt32();
        this.connectionProperties = new Properties();
        for (; k > 0; k--) {
          this.connectionProperties.put(this.reader.readString(), this.reader.readString());
        }
        if (openConnection()) {
          this.storeVersion = SqlHelp.getStoreVersion(this.con);
          // Older clients get code 65 with the store version; minor level 2 and above get code 81
          // with the version and the value 2.
          if (this.minorProtocol <= 1) {
            this.writer.writeReq((byte)65);
            this.writer.writeInt(this.storeVersion);
          } else {
            this.writer.writeReq((byte)81);
            this.writer.writeInt(this.storeVersion);
            this.writer.writeInt(2);
          }
          sendMirrorInfo(this.con);
          this.writer.send();
          connected = true;
        }
      } catch (TxException e) {
        switch (e.getErrorCode()) {
        default: 
          connectionError(e); break;
        // Error 6020 is answered as a rejected connection; any other transaction error is answered
        // as a connection error.
        case 6020: 
          rejectConnection();
        }
      }catch (Exception e) {
        if (e.getMessage() == "shutdownServer") {
          // The shutdown signal from openConnection is rethrown to the caller instead of being
          // answered.
          throw ((RuntimeException)e);
        }
        DataStoreConnection connection = getCon();
        if ((connection != null) && (connection.isOpen())) {}
        // a session refused (as by the licence check) is a connect error of the server's status log
        this.server.handleError(2, this, this, e);
        connectionError(e);
      } finally {
        // When the connect did not finish, this session's use of the multiplex is given up. The
        // multiplex is closed when no users remain, and the session's resources are released.
        if (!connected) {
          if (this.multiplex.decrementUsers() < 1) { this.multiplex.close(); this.multiplex.deactivateThreads(); }
          releaseResources(false);
        }
      }
      break;
    }
    case 50: 
      i = this.reader.readInt32();
      try {
        synchronized (this.queryEngine) {
          State state = this.states[i];
          // The reply lists the statement's parameter names, or the count 0 when it has none.
          String[] parameterNames = this.queryEngine.getParameterNames(state);
          this.writer.writeReq((byte)65);
          if (parameterNames == null) {
            this.writer.writeInt(0);
          } else {
            this.writer.writeInt(parameterNames.length);
            for (int nameIndex = 0; nameIndex < parameterNames.length; nameIndex++)
              this.writer.writeString(this.reader, parameterNames[nameIndex]);
          }
          this.writer.send();
        }
      } catch (Exception e) {
        runtimeError(e);
      }
      break;
    case 51: 
      try {
        i = this.reader.readInt32();
        checkConnectionOpen();
        closeResultCursor2(i, true);
        State state = this.states[i];
        // Moves to the statement's next result. The reply carries the more-results flag, the
        // update count, the updatable flag and the result description.
        boolean moreResults = state.getNextStmtResult();
        int resultStateIndex = state.getResultCursor() != null ? i : -1;
        this.writer.writeReq((byte)67);
        this.writer.writeBoolean(moreResults);
        this.writer.writeLong(state.getStmtUpdateCount());
        this.writer.writeBoolean(state.isUpdateable());
        sendColumnInfo(resultStateIndex);
        this.writer.send();
      } catch (Throwable e) {
        runtimeError(e);
      }
      break;
    default: 
      try {
        switch (this.reader.request) {
        case 2: 
          i = this.reader.readInt32();
          // The session is shut down keeping the multiplex; an argument below 1 then also shuts
          // the multiplex down.
          shutdown(1, true);
          if (i < 1) this.multiplex.shutdown();
          break;
        case 4: 
          closeStateAt(this.reader.readInt32());
          break;
        case 6: 
          i = this.reader.readInt32();
          QueryEngine.setParameter(this.states[i], 0, null);
          // Clearing the stored parameter error means it is not raised by the next execute.
          this.states[i].paramEx = null;
          break;
        case 9: {
          int n = this.reader.readInt32();
          long startPosition = this.reader.readInt64();
          // The row count is a single signed byte, so one fetch returns at most 127 rows, and a
          // negative count returns none.
          byte b3 = this.reader.read();
          boolean backward = this.reader.readBoolean();
          this.writer.writeReq((byte)69);
          sendRows(this.states[n].getResultCursor(), startPosition, b3, backward);
          this.writer.send();
          break;
        }
        case 10: 
          i = this.reader.readInt32();
          // A slot with no results left is closed entirely; otherwise only its current cursor is
          // closed.
          if (this.states[i].getResultCount() <= 0) closeStateAt(i); else
            closeResultCursor2(i, true);
          break;
        case 11: {
          i = this.reader.readInt32();
          // The string in this request is read and discarded; the reply names every column of the
          // slot's cursor.
          this.reader.readString();
          Column[] columns = this.states[i].getResultCursor().getColumns();
          this.writer.writeReq((byte)70);
          this.writer.writeInt(columns.length);
          for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
            this.writer.writeString(this.reader, columns[columnIndex].getColumnName());
          }
          this.writer.send();
          break;
        }
        case 12: {
          i = this.reader.readInt32();
          Column[] columns = this.states[i].getResultCursor().getColumns();
          this.writer.writeReq((byte)71);
          this.writer.writeInt(columns.length);
          for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
            Column column = columns[columnIndex];
            int dataType = column.getDataType();
            // Each column entry is length-prefixed: two bytes are reserved before its fields and
            // patched once they are written. Type 17 adds the column's Java class name.
            int lengthMark = this.writer.reserveBytes(2);
            this.writer.writeString(this.reader, column.getColumnName());
            this.writer.writeInt(dataType);
            this.writer.writeInt(column.getPrecision());
            this.writer.writeInt(column.getScale());
            this.writer.writeInt(State.getColumnFlags(this.states[i], columnIndex, dataType));
            if (dataType == 17) {
              this.writer.writeString(this.reader, column.getJavaClass());
            } else {
              this.writer.writeString(this.reader, null);
            }
            this.writer.patchLength(lengthMark);
          }
          this.writer.send();
          break;
        }
        case 13: 
          handleInfoRequest();
          break;
        case 14: {
          boolean autoCommit = this.reader.readBoolean();
          // No reply is sent for setting auto-commit.
          this.queryEngine.setAutoCommit(autoCommit);
          break;
        }
        case 15: 
          this.writer.writeReq((byte)73);
          this.writer.writeBoolean(this.queryEngine.isAutoCommit());
          this.writer.send();
          break;
        case 16: {
          boolean readOnlyTx = this.reader.readBoolean();
          this.con.setReadOnlyTx(readOnlyTx);
          acknowledge();
          break;
        }
        case 17: 
          this.writer.writeReq((byte)74);
          this.writer.writeBoolean(this.con.isReadOnlyTx());
          this.writer.send();
          break;
        case 18: 
          this.queryEngine.commit();
          acknowledge();
          break;
        case 19: 
          try {
            this.queryEngine.rollback(null);
          } finally {
            // When the rollback left the connection closed, the session is disposed, but the
            // acknowledge is still sent.
            DataStoreConnection connection = this.con;
            if ((connection != null) && (!connection.isOpen())) {
              disposeConnection(0);
            }
          }
          acknowledge();
          break;
        case 20: {
          i = this.reader.readInt32();
          int blobId = this.reader.readInt32();
          RowBlob rowBlob;
          // A true flag reads more of an already open blob, found by id. Otherwise the column, row
          // and raw field value locate a new blob in the slot's cursor.
          if (this.reader.readBoolean()) {
            rowBlob = findRowBlob(this.states[i], blobId, false);
            if (rowBlob == null) throw new IOException(Res.bundle.getString(15)); 
          }
          else
          {
            int column = this.reader.readInt32();
            long row = this.reader.readInt64();
            Cursor cursor = this.states[i].getResultCursor();
            byte[] buffer = this.reader.getBuffer();
            int bufferOffset = this.reader.getBufferOffset();
            // When the raw value's first byte is 8, the cursor is moved to the given row before
            // the blob is taken.
            if (buffer[bufferOffset] == 8) {
              cursor.findPosition(row);
            }
            InputStream blob = SqlHelp.getBlob(cursor, column, buffer, bufferOffset);
            rowBlob = addRowBlob(this.states[i], blobId, row, blob);
          }
          // The rest of the request is skipped so the reply can be built from the blob stream.
          this.reader.seekToLimit();
          this.writer.writeReq((byte)65);
          this.writer.readFromStream(rowBlob.blob);
          this.writer.send();
          break;
        }
        case 21: {
          i = this.reader.readInt32();
          int blobId = this.reader.readInt32();
          if (this.states[i] != null) closeRowBlob(this.states[i], blobId, false);
          break;
        }
        case 23: {
          // The isolation level is set without a reply.
          int k = this.reader.readInt32();
          this.con.setTxIsolation(k);
          break;
        }
        case 24: 
          this.writer.writeReq((byte)75);
          this.writer.writeInt(this.con.getTxIsolation());
          this.writer.send();
          break;
        case 26: 
          JXAServer.handleRequest(this, this.writer, this.reader);
          break;
        case 27: 
          this.writer.writeString(this.reader, this.con.getFileName());
          this.writer.send();
          break;
        case 31: {
          i = this.reader.readInt32();
          int parameterNumber = this.reader.readInt32();
          ensureQueryEngine();
          try {
            // The pre-decrement turns the 1-based parameter number into a 0-based index; a failed
            // check is kept in paramEx for the next execute.
            QueryEngine.checkOutputParameter(this.states[i], --parameterNumber);
          } catch (Exception e) {
            this.states[i].paramEx = e;
          }
          break;
        }
        case 32: {
          i = this.reader.readInt32();
          int parameterNumber = this.reader.readInt32();
          ensureQueryEngine();
          // The reply is the value's type byte followed by the value.
          Variant value = QueryEngine.getParameterValue(this.states[i], --parameterNumber, true);
          this.writer.writeReq((byte)65);
          this.writer.write(value.getType());
          this.writer.writeVariant(this.reader, value);
          this.writer.send();
          break;
        }
        case 33: 
          this.states[this.reader.readInt32()].addBatch(this.reader.readString());
          break;
        case 34: 
          this.states[this.reader.readInt32()].addBatch(this.queryEngine);
          break;
        case 35: 
          this.states[this.reader.readInt32()].clearBatch();
          break;
        case 36: 
          i = this.reader.readInt32();
          try {
            // A BatchUpdateException still produces a batch reply, with the counts that were
            // reached and the error details.
            sendBatchResult(i, this.states[i].executeBatch(this.queryEngine), null);
          } catch (BatchUpdateException e) { sendBatchResult(i, e.getUpdateCounts(), e); }
          break;
        case 37: 
          this.writer.writeReq((byte)65);
          // The reply is a new empty slot that the client can use in later requests.
          this.writer.writeInt(allocateState());
          this.writer.send();
          break;
        case 38: 
          i = this.reader.readInt32();
          // Row and field limits are stored on the slot without a reply.
          this.states[i].rowLimit = this.reader.readInt32();
          break;
        case 39: 
          i = this.reader.readInt32();
          this.states[i].fieldLimit = this.reader.readInt32();
          break;
        case 40: {
          i = this.reader.readInt32();
          State state = this.states[i];
          Variant[] values = readVariants();
          state.insert(this.queryEngine, values);
          acknowledge();
          break;
        }
        case 41: {
          i = this.reader.readInt32();
          State state = this.states[i];
          Variant[] values = readVariants();
          state.update(this.queryEngine, values);
          acknowledge();
          break;
        }
        case 42: 
          i = this.reader.readInt32();
          this.states[i].delete(this.queryEngine, this.reader.readInt64());
          acknowledge();
          break;
        case 43: {
          // The new savepoint is sent back as connection id, sequence and log position; a later
          // rollback request rebuilds it from these three values.
          Savepoint savepoint = BSavepoint.create(null);
          this.queryEngine.setSavepoint(savepoint);
          this.writer.writeReq((byte)65);
          this.writer.writeInt(savepoint.getConId());
          this.writer.writeInt(savepoint.getSequence());
          this.writer.writeLong(savepoint.getLsn());
          this.writer.send();
          break;
        }
        case 44: {
          int m = this.reader.readInt32();
          int n = this.reader.readInt32();
          long lsn = this.reader.readInt64();
          BSavepoint savepoint = new BSavepoint(null, m, n, lsn);
          this.queryEngine.rollback(savepoint);
          acknowledge();
          break;
        }
        case 45: 
          sendParameterInfo(this.reader.readInt32());
          break;
        case 46: {
          // Reads a stream from the client into a throwaway value. When a reply length is given,
          // it streams back that many zero bytes.
          Variant value = new Variant();
          int replyLength = this.reader.readInt32();
          this.reader.readInputStream(value, 12, true);
          if (replyLength > 0) {
            this.writer.writeReq((byte)65);
            this.writer.writeInputStream(this.reader, new ByteArrayInputStream(new byte[replyLength]));
            this.writer.send();
          }
          break;
        }
        case 48: 
          try {
            int fileId = this.reader.readInt32();
            int block = this.reader.readInt32();
            int offset = this.reader.readInt32();
            int length = this.reader.readInt32();
            int flags = this.reader.readInt32();
            // Flag bit 0x4 selects a log block write; without it the bytes are written as a data
            // block.
            boolean isLogBlock = (flags & 0x4) != 0;
            if ((this.blockBuffer == null) || (this.blockBuffer.length < length))
              this.blockBuffer = new byte[length];
            this.reader.read(this.blockBuffer, offset, length);
            this.con.getDataStore();
            MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
            if (isLogBlock) {
              mirrorManager.writeLogBlock(this.con, this.mirrorId, this.blockBuffer, offset, length, fileId, block, flags);
            } else {
              mirrorManager.writeBlock(this.con, this.mirrorId, this.blockBuffer, block, length);
            }
          }
          catch (Throwable e) {
            // Errors from block writes are only traced when mirror logging is on; the client gets
            // no reply either way.
            if (this.logContext.logMirror) MirrorManager.printStackTraceEx(this.logContext, this.storeName, e);
          }
          break;
        case 49: 
          handleMirrorRequest();
          break;
        case 52: {
          i = this.reader.readInt32();
          State state = this.states[i];
          Column[] columns = this.states[i].getResultCursor().getColumns();
          this.writer.writeReq((byte)71);
          // The reply gives the schema and table name of the first source, then one base column
          // name per result column.
          this.writer.writeString(this.reader, state != null ? state.getSchemaName(0) : null);
          this.writer.writeString(this.reader, state != null ? state.getTableName(0) : null);
          for (int columnIndex = 0; columnIndex < columns.length; columnIndex++)
          {
            this.writer.writeString(this.reader, state != null ? state.getBaseColumnName(columnIndex) : null);
          }
          this.writer.send();
          break;
        }
        default: 
          reportInvalidParameter();
        }
      } catch (Exception e) {
        runtimeError(e);
      }
      break;
    }
  }
  /**
   * Reads a count and then, for each value, a type byte. A 0 type means null: one more byte is
   * consumed and the Variant is left unset.
   */
  private final Variant[] readVariants() throws SQLException {
    int i = this.reader.readInt32();
    Variant[] values = new Variant[i];
    for (int j = 0; j < i; j++)
    {
      values[j] = new Variant();
      byte b = this.reader.read();
      if (b == 0) {
        this.reader.read();
      } else {
        this.reader.readFieldValue(b, values[j], null);
      }
    }
    return values;
  }
  public final void acknowledge() throws SQLException {
    this.writer.writeReq((byte)65);
    this.writer.send();
  }

  /**
   * The session is disposed at once, including closing the multiplex. The ConnectionCloser thread
   * is then given this session and started.
   */
  public final void closeWithSeparateThread()
  {
    disposeConnection(0);
    ConnectionCloser closer = new ConnectionCloser();
    closer.connection = this;
    closer.start();
  }
  
  /**
   * Shuts down with keepMultiplex 0, so the multiplex is closed as well.
   */
  public final void close(boolean finishResponseEvent) {
    shutdown(0, finishResponseEvent);
  }
  
  public final void close() {
    close(false);
  }
  
  /**
   * Swaps out the connection. Only when one was held does it close every slot, close the model,
   * drop the engine and close the connection, ignoring any failure. Unregistering from the server
   * happens in every case.
   */
  final void releaseResources(boolean finishResponseEvent)
  {
    DataStoreConnection connection = setCon(null);
    if (connection != null)
    {
      synchronized (this) {
        try {
          try {
            for (int i = 0; i < this.states.length; i++)
              if (this.states[i] != null) closeStateAt(i);
            if (this.dataStoreModel != null) this.dataStoreModel.close();
          }
          finally
          {
            this.queryEngine = null;
            if (this.logContext.logConnect)
              SqlLog.close(this.logContext, connection, connection.getFileName());
          }
        }
        catch (Exception ignored) {}
      }
      if (connection != null) this.logContext = null;
      try {
        if (connection != null) connection.close(finishResponseEvent);
      } catch (Exception ignored) {}
    }
    synchronized (this) {
      try {
        if (this.server != null) this.server.unregisterConnection(this);
      }
      catch (Exception ignored) {}
    }
  }
  
  final void disposeConnection(int keepMultiplex)
  {
    // Runs once per session. removed is set in finally, so a failing multiplex close does not lead
    // to a second dispose.
    if (!this.removed) {
      this.server.removing(this);
      try {
        this.multiplex.decrementUsers();
        if (keepMultiplex < 1) this.multiplex.close(); 
      }
      finally { this.removed = true; }
    }
  }
  
  /**
   * Disposal comes first so that the server stops counting the session before its resources are
   * released.
   */
  final void shutdown(int keepMultiplex, boolean finishResponseEvent) {
    disposeConnection(keepMultiplex);
    releaseResources(finishResponseEvent);
  }
  
  public final int getPort() {
    return this.multiplex.getPort();
  }
  public final InetAddress getInetAddress() { return this.multiplex.getInetAddress(); }
  
  public final String getFileName() {
    DataStoreConnection connection = getCon();
    if (connection == null) return null;
    return connection.getFileName();
  }
  public final String getHostName() {
    // The looked-up name is cached. When the lookup fails, the exception message is cached in its
    // place, and null is returned while there is no multiplex.
    if (this.hostName == null) {
      if (this.multiplex == null) return null;
      try {
        this.hostName = getInetAddress().getHostName();
      } catch (Exception e) {
        this.hostName = e.getMessage();
      }
    }
    return this.hostName;
  }
  
  public final String getName() {
    // The hex hash of the connection is cached once known; while there is no connection, null is
    // returned and nothing is cached.
    if (this.cachedName == null) {
      DataStoreConnection connection = getCon();
      if (connection == null) return null;
      if (connection == null)
        this.cachedName = "<closed>";
      else
        this.cachedName = Integer.toHexString(connection.hashCode());
    }
    return this.cachedName;
  }
  
  public final String getUserName() {
    DataStoreConnection connection = getCon();
    if (connection == null) return null;
    return connection.getUserName();
  }
  
  /**
   * Must be called before any request is handled, since it sets the server, the multiplex and the
   * empty slot array.
   */
  void attachMultiplex(ServerSocketMultiplex socketMultiplex) {
    this.server = socketMultiplex.server;
    this.multiplex = socketMultiplex;
    this.states = new State[0];
  }
}
