/*
 * Implements the client side of a remote statement. Each operation writes a request code, the
 * statement handle and its arguments onto the connection's StreamWriter. Operations that need a
 * reply then flush with send and call request before parsing from streamReader. Parameter setters,
 * out-parameter registration and batch commands are written but not flushed, so they travel with
 * the next request that calls send. The execution paths (sendExecute, executeSql, getNextResult)
 * parse the reply and create an RDriverResult when the server announces a result set. Most
 * exchanges lock the shared writer, and one reusable Variant holds each fetched or converted
 * value. init must run before any other call.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;

public class RDriverStatement
   implements BStatement {

   /**
    * Row limit last sent by setMaxRows; at its default of zero, setFetchSize puts no upper bound
    * on the fetch size.
    */
   private int maxRows;

   /**
    * Value last sent by setMaxFieldSize, kept here only for getMaxFieldSize.
    */
   private int maxFieldSize;

   /**
    * Owning connection, which supplies protocolVersion, the log context and the statements list;
    * close sets it to null.
    */
   protected RDriverConnection connection;

   /**
    * Writer shared with the connection and used as the lock for request/reply exchanges; null once
    * the statement is closed, which is what failIfClosed and getWriteSync test.
    */
   protected StreamWriter streamWriter;

   /**
    * Reader for replies to this statement's own requests, created in init on the same writer.
    */
   protected StreamReader streamReader;

   /**
    * Second reader created in init and handed to every RDriverResult this statement builds; close
    * releases its buffer.
    */
   private StreamReader resultReader;

   /**
    * Current result set, or null; every execution discards it before sending, so at most one is
    * open per statement.
    */
   private RDriverResult result;

   /**
    * Server-side statement id: -1 after init until prepare or a server-prepared init assigns it,
    * -2 after close; close sends a release request only when it is zero or more.
    */
   protected int handle;

   /**
    * Count read from the last execute reply; -1 after init, and a negative value makes both
    * executeUpdate methods reject the call.
    */
   protected long updateCount;

   /**
    * Sent with every executeSql request; when true, init obtains a handle from the server
    * immediately.
    */
   boolean serverPrepared;

   /**
    * Requested result set type, sent on execution (protocol 2 and later) and passed to each new
    * result.
    */
   int resultType;

   /**
    * Compared with 1008, ResultSet.CONCUR_UPDATABLE, to produce the updatable flag sent by prepare
    * and sendExecute.
    */
   int concurrency;

   /**
    * Number of parameters reported by prepare; it sizes the out-parameter arrays and decides when
    * the name map must be reloaded. readResult resets it to zero.
    */
   private int parameterCount;

   /**
    * Value read from the prepare reply, or 2 when the connection's protocol is older than 2.
    */
   private int parameterKind;

   /**
    * Rows per fetch handed to each result; setFetchSize keeps it between 0 and a positive maxRows.
    */
   private int fetchSize;

   /**
    * One of the ResultSet FETCH_ constants, FETCH_FORWARD after init.
    */
   private int fetchDirection;

   /**
    * Lets createResult build a result only when one is required and none exists yet.
    */
   private boolean resultRequired;

   /**
    * Read from the prepare reply; executeSql maps it to 1008 or 1007 in the result's init argument
    * that readResult fills with the concurrency.
    */
   private boolean scrollable;

   /**
    * Large streams waiting to be transferred during execution; a stream's array position is the
    * number sent to the server and later named in the server's request for it.
    */
   private InputStream[] inputStreams;

   /**
    * Number of streams queued by setBinaryStream; executeSql rewinds that many before sending.
    */
   private int inputStreamCount;

   /**
    * Single holder reused by every getter and by parameter setting, so each fetch overwrites the
    * previous value and wasNull reports on the latest one.
    */
   private Variant variant;

   /**
    * Registered OUT types indexed from zero, allocated on the first registration; prepare,
    * sendExecute and sendRegisteredParameters drop them.
    */
   private int outParamTypes[];

   /**
    * Scales matching outParamTypes slot for slot.
    */
   private int outParamScales[];

   /**
    * Maps each lower-cased parameter name to its one-based position; filled by loadColumnNames.
    */
   private Hashtable columnIndexes;

   /**
    * 0 until first access, 1 once a parameter was used by name, 2 once used by position; nothing
    * in this class resets it, so the first style used is fixed for the statement's life.
    */
   private int nameLookupState;

   /**
    * Copied from the connection in init; its flags decide which steps are written to the SQL log.
    */
   protected PrintLogContext logContext;

   /**
    * Text of the last prepare, logged again by executeSql.
    */
   String sql;

   boolean keyInfoRequested;

   int reserved;

   String[] reservedNames;

   /**
    * Returns null after close, because close clears the connection.
    */
   public BConnection getBConnection() {
      return this.connection;
   }

   /**
    * Writes a registration request carrying the handle and the one-based index, without flushing
    * it. It also records type and scale so fetchVariant can convert values fetched as objects. An
    * index outside 1..parameterCount is still written but not recorded.
    */
   protected final void initRegisterParameter(int paramIndex, int sqlType, int sqlScale) throws SQLException {
      this.failIfClosed();
      this.streamWriter.writeReq((byte)31);
      this.streamWriter.writeInt(this.handle);
      this.streamWriter.writeInt(paramIndex);

      // Switches to a zero-based slot: parameter 1 goes to slot 0.
      paramIndex--;
      if (paramIndex >= 0 && paramIndex < this.parameterCount) {
         // Sized by parameterCount, so registration must follow prepare for anything to be
         // recorded.
         if (this.outParamTypes == null) {
            this.outParamTypes = new int[this.parameterCount];
            this.outParamScales = new int[this.parameterCount];
         }

         this.outParamTypes[paramIndex] = sqlType;
         this.outParamScales[paramIndex] = sqlScale;
      }
   }

   public int getParameterKind() {
      return this.parameterKind;
   }

   /**
    * Writes every recorded registration again. Nulling the fields first makes
    * initRegisterParameter allocate fresh arrays while the loop reads the old copies. Slots that
    * were never registered are written again with type 0 and scale 0.
    */
   final void sendRegisteredParameters() throws SQLException {
      if (this.outParamTypes != null) {
         int[] sqlTypes = this.outParamTypes;
         int[] sqlScales = this.outParamScales;
         this.outParamTypes = null;
         this.outParamScales = null;
         for (int i = 0; i < this.parameterCount; i++) {
            // The lock is taken per parameter, so other writers may interleave between two
            // registration requests.
            synchronized (this.streamWriter) {
               this.initRegisterParameter(i + 1, sqlTypes[i],
                                          sqlScales[i]);
            }
         }
      }
   }

   final int getHandle() {
      return this.handle;
   }

   /**
    * Resets the result's state before closing it; no-op when no result is open.
    */
   private final void discardResult() throws SQLException {
      if (this.result != null) {
         this.result.resetState();
         this.closeResult();
      }
   }

   /**
    * Separates two failures: a null writer means this statement was closed, and a closed writer
    * means the connection was closed.
    */
   protected final void failIfClosed() throws SQLException {
      if (this.streamWriter == null) {
         SqlState.statementHasBeenClosed();
      }
      if (this.streamWriter.isClosed()) {
         SqlState.connectionHasBeenClosed();
      }
   }

   /**
    * Performs one round trip for a single value. The reply is a type byte followed by the value,
    * which is read into the shared variant. The variant is converted to the requested type and
    * scale when they differ.
    */
   private final void fetchVariant(int colIndex, int sqlType, int sqlScale) throws SQLException {
      synchronized (this.streamWriter) {
         // Created on first use and then reused for every later fetch.
         if (this.variant == null) {
            this.variant = new Variant();
         }
         this.failIfClosed();

         this.streamWriter.writeReq((byte)32);
         this.streamWriter.writeInt(this.handle);
         this.streamWriter.writeInt(colIndex);

         this.send();
         this.request();
         byte typeVal = this.streamReader.read();
         this.streamReader.readFieldValue(typeVal, this.variant, null);

         // Zero-based from here on, to index the out-parameter arrays.
         colIndex--;
         if (sqlType == 17) {
            // for out params fetched as objects, apply the registered type
            if (this.outParamTypes != null) {
               // colIndex must lie within parameterCount here, because the registered arrays are
               // indexed directly.
               BResult.applyConversion(this.logContext, this.variant,
                                       this.outParamTypes[colIndex],
                                       this.outParamScales[colIndex]);
            }
         }

         // Only convert if the type or the scale differs.
         if (this.variant.getType() != sqlType ||
             !BResult.isScaleCompatible(this.variant, sqlScale)) {
            // For example, getInt asks for type code 4; a value the server sent under another code
            // is converted to 4 before getInt reads it.
            BResult.applyConversion(this.logContext, this.variant, sqlType,
                                    sqlScale);
         }
      }
   }

   /**
    * Fetch a Variant and optionally convert to the given storage type.
    *
    * @param colIndex The position of the destination parameter.
    * @param sqlType  The caller's desired conversion type.
    * @param sqlScale The desired DECIMAL scale or -1.
    * @return A Variant containing the column data.
    */
   protected final Variant getVariantAs(int colIndex, int sqlType, int sqlScale) throws
      SQLException {
      // Marks positional access, which is rejected if the statement was already used by name.
      this.failIfClosed();
      this.checkPositionalAccess(colIndex);
      this.fetchVariant(colIndex, sqlType, sqlScale);

      return this.variant;
   }

   /**
    * Fetch a Variant and optionally convert to the given storage type.
    *
    * @param columnName The name of the destination parameter.
    * @param sqlType    The caller's desired conversion type.
    * @param sqlScale   The desired DECIMAL scale or -1.
    * @return A Variant containing the column data.
    */
   protected final Variant getVariantAs(String columnName, int sqlType, int sqlScale) throws
      SQLException {
      this.failIfClosed();
      // Resolving the name may cost an extra round trip through loadColumnNames before the value
      // is fetched.
      this.fetchVariant(this.getIndexFromName(columnName), sqlType, sqlScale);

      return this.variant;
   }

   /**
    * Write the type and the value of this.variant.
    */
   public void setParameter() throws SQLException {
      // Completes a header written by initSetParameter; the caller must have filled the variant
      // returned there.
      this.streamWriter.write(this.variant.getType());
      this.streamWriter.writeVariant(this.streamReader, this.variant);
   }

   /**
    * Start the setting of a host parameter.
    *
    * @param columnName The name of the target parameter.
    * @param protocol   The desired protocol.
    */
   protected final void initSetParameter(String columnName,
                                         int protocol) throws SQLException {
      // The protocol byte is the value's type code, for example 16 from setString.
      this.initSetParameter(columnName);
      this.streamWriter.write(protocol);
   }

   /**
    * Start the setting of a host parameter.
    *
    * @param columnIndex The position of the target parameter.
    * @param protocol    The desired protocol.
    */
   protected final void initSetParameter(int columnIndex,
                                         int protocol) throws SQLException {
      this.initSetParameter(columnIndex);
      this.streamWriter.write(protocol);
   }

   /**
    * An object used for synchronization.
    *
    * @return The stream writer, or this statement once it is closed.
    */
   public Object getWriteSync() {
      // Callers still get a non-null lock object after close, when the writer field is null.
      Object result = this.streamWriter;
      if (result == null) {
         result = this;
      }
      return result;
   }

   /**
    * Start setting a host parameter by name.
    *
    * @param columnName The parameter name.
    * @return The Variant to fill with the parameter value.
    */
   public final Variant initSetParameter(String columnName) throws SQLException {

      this.failIfClosed();

      // Resolving the name before writing the header keeps any loadColumnNames round trip ahead of
      // this request on the wire.
      int index = this.getIndexFromName(columnName);
      this.streamWriter.writeReq((byte)5);
      this.streamWriter.writeInt(this.handle);
      this.streamWriter.writeInt(index);
      // The caller fills this variant and then writes it, for example through setParameter.
      if (this.variant == null) {
         this.variant = new Variant();
      }
      return this.variant;
   }

   /**
    * Start the setting of a host parameter by position.
    *
    * @param columnIndex The position of the target parameter.
    * @return The Variant to fill with the parameter value.
    */
   public final Variant initSetParameter(int columnIndex) throws SQLException {
      this.failIfClosed();
      // The index is written as given and is not checked against parameterCount here.
      this.checkPositionalAccess(columnIndex);
      this.streamWriter.writeReq((byte)5);
      this.streamWriter.writeInt(this.handle);
      this.streamWriter.writeInt(columnIndex);
      if (this.variant == null) {
         this.variant = new Variant();
      }
      return this.variant;
   }

   /**
    * Resolve the column names.
    */
   private final void loadColumnNames() throws SQLException {
      // Needs protocol 2 or later. The server returns a count followed by that many names, and the
      // name at position i is mapped to i + 1. For example, names "Id" and "NAME" map id to 1 and
      // name to 2. Existing keys are overwritten, so of two identical names the later position
      // wins.
      this.failIfClosed();
      if (this.connection.protocolVersion < 2) {
         SqlState.unsupported();
      }

      this.streamWriter.writeReq((byte)50);
      this.streamWriter.writeInt(this.handle);

      this.send();
      this.request();

      int count = this.streamReader.readInt32();

      if (this.columnIndexes == null) {
         this.columnIndexes = new Hashtable();
      }

      for (int i = 0; i < count; i++) {
         this.columnIndexes.put( (this.streamReader.readString()).toLowerCase(), new Integer(i + 1));
      }
   }

   /**
    * Access a column using the column name.
    *
    * @param columnName The column name.
    * @return int The column index.
    */
   protected final int getIndexFromName(String columnName) throws SQLException {
      // A name lookup after positional access is rejected.
      if (this.nameLookupState == 2) {
         SqlState.invalidArgument();
      }
      this.nameLookupState = 1;

      // The name map is reloaded when it is missing, empty, or holds fewer entries than
      // parameterCount. prepare and readResult empty it, which forces a reload on the next lookup.
      if (this.columnIndexes == null || this.columnIndexes.isEmpty()
          || this.parameterCount > this.columnIndexes.size()) {
         this.loadColumnNames();
      }

      // Lower-casing on both sides makes lookups case-insensitive: "ID" finds the key stored for
      // "Id".
      Object obj = this.columnIndexes.get(columnName.toLowerCase());
      if (obj == null) {
         SqlState.invalidArgumentValue(columnName);
      }

      return ( (Integer) obj).intValue();
   }

   /**
    * Only enforces the access style; colIndex itself is not checked.
    */
   private final void checkPositionalAccess(int colIndex) throws SQLException {
      if (this.nameLookupState == 1) {
         SqlState.invalidArgument();
      }
      this.nameLookupState = 2;
   }

   /**
    * Create the result to receive data of the next result set.
    *
    * @return The next result set.
    */
   protected RDriverResult createResult() {

      // Returns null when no result is required or one is already open.
      RDriverResult tempResult = null;

      if (resultRequired && getResult() == null) {
         tempResult = newResult();
      }
      return tempResult;
   }

   /**
    * Parses the rest of an execute reply: a 64-bit update count, an updatable flag, and the byte
    * count of the next packet, which is negative when no result set follows.
    */
   private void readResult() throws SQLException {

      this.updateCount = streamReader.readInt64();

      // With parameterCount zero and the map empty, the next name lookup reloads the names from
      // the server.
      this.parameterCount = 0;
      if (this.columnIndexes != null) {
         this.columnIndexes.clear();
      }

      // The flag becomes ResultSet.CONCUR_UPDATABLE (1008) or CONCUR_READ_ONLY (1007).
      int concurrency = this.streamReader.readBoolean() ? 1008 : 1007;
      int bytesInNextPacket = this.streamReader.readInt32();

      // Zero also counts as an incoming result set; only a negative size means none.
      if (bytesInNextPacket >= 0) {
         // incoming result set
         this.result = this.newResult();
         this.result.init(this, this.streamWriter, this.streamReader,
                          this.resultReader, this.handle, this.resultType,
                          concurrency, this.fetchDirection, this.fetchSize,
                          false);
      }
   }

   /**
    * Send the sql string together with the statement handle to the server
    * for execution and read the result.
    */
   private final void sendExecute(String sql) throws SQLException {

      // Runs SQL text directly in a single round trip, without a separate prepare, and then parses
      // the reply into updateCount and result.
      failIfClosed();
      synchronized (this.streamWriter) {
         // Registrations belong to the previous statement text and are dropped.
         this.outParamTypes = null;
         this.outParamScales = null;
         this.discardResult();

         // Both the prepare and the exec log entries are written, because this single request
         // covers both steps.
         if (this.logContext.logPrepare) {
            SqlLog.prepare(this.logContext, this.connection, this, sql);
         }
         if (this.logContext.logExecute) {
            SqlLog.exec(this.logContext, this.connection, this, sql);
         }

         // The server reads the fields in this order: SQL, handle, updatable flag, and then, for
         // protocol 2 and later, fetch direction and result type.
         this.streamWriter.writeReq((byte)25);
         this.writeSql(sql);
         this.streamWriter.writeInt(this.handle);
         this.streamWriter.writeBoolean(concurrency == 1008);
         if (this.connection.protocolVersion >= 2) {
            this.streamWriter.writeInt(fetchDirection);
            this.streamWriter.writeInt(resultType);
         }
         this.send();
         this.request();
      }

      // Connection state can arrive ahead of the execute result; it has to be consumed first so
      // that readResult parses the right reply.
      if (streamReader.request == 80) {
         this.readConnectionInfo();
      }
      this.readResult();

      if (this.logContext.logExecute) {
         // The row count comes from the result, or is 0 when the statement produced none.
         SqlLog.execDone(this.logContext, this.connection, this,
                         this.result == null ? 0 : this.result.rowCount,
                         this.updateCount);
      }
   }

   /**
    * This method executes an sql string which has already been prepared at
    * the server. Batched input streams are transferred during execution on
    * demand
    *
    * @return an RDriverResult or null.
    * @exception SQLException
    */
   protected final RDriverResult executeSql() throws SQLException {

      // Runs the statement already prepared under handle. Any large streams the server asks for
      // are transferred during the exchange, and the result is stored in result and also returned.
      this.failIfClosed();
      this.discardResult();

      synchronized (this.streamWriter) {
         LogController.isLogging(this.connection.logContext);

         if (this.logContext.logExecute) {
            SqlLog.exec(this.logContext, this.connection, this, this.sql);
         }

         this.streamWriter.writeReq((byte)7);
         this.streamWriter.writeInt(this.handle);
         this.streamWriter.writeBoolean(this.serverPrepared);
         if (this.connection.protocolVersion >= 2) {
            this.streamWriter.writeInt(this.fetchDirection);
            this.streamWriter.writeInt(this.resultType);
         }

         // Rewinds queued streams so a repeated execution sends them from the start; a reset
         // failure is ignored and that stream is sent from its current position.
         if (this.inputStreams != null) {
            for (int i = 0; i < this.inputStreamCount; i++) {
               try {
                  this.inputStreams[i].reset();
               }
               catch (Exception e) {
               }
            }
         }

         this.send();
         this.request();

         // the server requests the streamed parameters one by one
         while (this.streamReader.request == 78) {
            int paramNumber = this.streamReader.readInt32();
            this.streamWriter.writeStream(this.inputStreams[paramNumber]);
            this.request();
         }
      }

      if (this.streamReader.request == 80) {
         this.readConnectionInfo();
      }

      // streams now read and on the wire
      this.inputStreams = null;
      // Queued streams serve one execution only; parameters must be set again for the next one.
      this.inputStreamCount = 0;

      // The update count and the packet size follow any streaming and connection-info replies.
      this.updateCount = this.streamReader.readInt64();

      int bytesInNextPacket = this.streamReader.readInt32();
      boolean interim = false;
      int resultType = this.scrollable ? 1008 : 1007;

      if (bytesInNextPacket >= 0) {
         this.result = this.newResult();
         this.result.init(this, this.streamWriter, this.streamReader,
                          this.resultReader, this.handle, this.resultType,
                          resultType, this.fetchDirection, this.fetchSize,
                          interim);
      }

      if (this.logContext.logExecute) {
         SqlLog.execDone(this.logContext, this.connection, this,
                         this.result == null ? 0 : this.result.rowCount,
                         this.updateCount);
      }

      // Null when the server reported no result set.
      return this.result;
   }

   public int executeUpdate() throws SQLException {
      RDriverResult resultset = this.executeSql();

      // A result set, if one was produced, is closed because executeUpdate returns only the count.
      if (resultset != null) {
         resultset.close();
         resultset = null;
      }

      // A negative count marks a statement that produced a cursor instead of an update count.
      if (this.updateCount < 0) {
         SqlState.executeUpdateOnCursorStmt();
      }
      return (int) this.updateCount;
   }

   /**
    * Execute the statement asynchronously.
    */
   public synchronized void executeDriverQuery() throws SQLException {
      RDriverResult result = executeSql();

      // The result should be non-null.
      if (result == null) {
         // A statement run as a query must produce a result set.
         SqlState.queryHasNoResultSet();
      }
   }

   /**
    * This method is called when the execute response was combined with the connection information package.
    * It reads the current connection state sent by the server.
    *
    * @throws SQLException if the parsing of the information fails.
    */
   private final void readConnectionInfo() throws SQLException {

      // Updates the connection's auto-commit flag, isolation level and role name in that order,
      // then awaits the next reply, which holds the actual execute result.
      this.connection.autoCommit = this.streamReader.readBoolean();
      this.connection.transactionIsolation = this.streamReader.readInt32();
      this.connection.roleName = this.streamReader.readString();
      this.request();
   }

   /**
    * Prepares SQL at the server. The reply gives a new handle, the scrollable flag and the
    * parameter count, plus, for protocol 2 and later, the parameter kind. Prior registrations and
    * any open result are dropped first.
    */
   public void prepare(String sql, int prepareOptions) throws SQLException {

      this.failIfClosed();

      synchronized (this.streamWriter) {
         this.outParamTypes = null;
         this.outParamScales = null;
         this.discardResult();

         if (this.logContext.logPrepare) {
            SqlLog.prepare(this.logContext, this.connection, this, sql);
         }

         this.streamWriter.writeReq((byte)3);
         this.writeSql(sql);
         this.streamWriter.writeBoolean(this.concurrency == 1008);
         if (this.connection.protocolVersion >= 2) {
            this.streamWriter.writeInt(prepareOptions);
         }
         this.send();
         this.request();
      }
      this.handle = this.streamReader.readInt32();
      this.scrollable = this.streamReader.readBoolean();
      this.parameterCount = this.streamReader.readInt32();
      this.parameterKind = 2;
      if (this.connection.protocolVersion >= 2) {
         this.parameterKind = this.streamReader.readInt32();
      }
      // Clears names from any earlier statement so the first name lookup reloads them for this
      // one.
      if (this.columnIndexes != null) {
         this.columnIndexes.clear();
      }

      this.sql = sql;
   }

   public int getResultSetHoldability() throws SQLException {
      // 1 is ResultSet.HOLD_CURSORS_OVER_COMMIT.
      return 1;
   }

   public boolean execute(String sql, String[] columnNames) throws SQLException {
      throw new UnsupportedOperationException();
   }

   public boolean execute(String sql, int[] columnIndexes) throws SQLException {
      throw new UnsupportedOperationException();
   }

   public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
      return execute(sql);
   }

   public int executeUpdate(String sql, String[] columnNames) throws SQLException {
      throw new UnsupportedOperationException();
   }

   public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
      throw new UnsupportedOperationException();
   }

   public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
      return executeUpdate(sql);
   }

   /**
    * Does nothing.
    *
    * @throws SQLException
    */
   protected final void closeDriverResult() throws SQLException {
   }

   public void registerOutParam(String columnName, int sqlType,
                                int sqlScale) throws SQLException {
      // Holding the lock across lookup and registration keeps a loadColumnNames round trip from
      // interleaving with another writer's requests.
      synchronized (this.streamWriter) {
         int paramIndex = this.getIndexFromName(columnName);
         this.initRegisterParameter(paramIndex, sqlType, sqlScale);
      }
   }

   public void registerOutParam(int paramIndex, int sqlType,
                                int sqlScale) throws SQLException {
      synchronized (this.streamWriter) {
         this.checkPositionalAccess(paramIndex);
         this.initRegisterParameter(paramIndex, sqlType, sqlScale);
      }
   }

   public Object getObject(String columnName) throws SQLException {
      // Type 17 with scale -1 lets fetchVariant apply any registered OUT type before the object is
      // returned.
      this.getVariantAs(columnName, 17, -1);

      return this.variant.isNull() ? null : variant.getObject();
   }

   public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
      // The Calendar is ignored.
      return this.getTimestamp(columnIndex);
   }

   public Time getTime(int columnIndex, Calendar cal) throws SQLException {
      return this.getTime(columnIndex);
   }

   public Date getDate(int columnIndex, Calendar cal) throws SQLException {
      return this.getDate(columnIndex);
   }

   public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
      // Scale -1 means the scale is not forced.
      this.getVariantAs(columnIndex, 10, -1);

      return this.variant.isNull() ? null : this.variant.getBigDecimal();
   }

   public Object getObject(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 17, -1);

      return this.variant.isNull() ? null : this.variant.getObject();
   }

   public Timestamp getTimestamp(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 15, -1);
      if (this.variant.isNull()) {
         return null;
      }
      // Built from milliseconds first; copying the nanos restores precision below a millisecond.
      Timestamp ts = new Timestamp(this.variant.getAsLong());
      ts.setNanos(this.variant.getTimestamp().getNanos());
      return ts;
   }

   public Time getTime(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 14, -1);
      if (this.variant.isNull()) {
         return null;
      }
      // Converted to java.sql.Time by its millisecond value.
      java.util.Date dt = this.variant.getTime();

      return new Time(dt.getTime());
   }

   public Date getDate(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 13, -1);
      if (this.variant.isNull()) {
         return null;
      }
      java.util.Date dt = this.variant.getDate();

      return new Date(dt.getTime());
   }

   public byte[] getBytes(int columnIndex) throws SQLException {

      this.getVariantAs(columnIndex, 18, -1);

      if (this.variant.isNull()) {
         return null;
      } else {
         // The variant's array can be longer than its valid length; for example, a 16-byte buffer
         // holding 10 valid bytes is copied into a 10-byte array.
         byte[] b = this.variant.getByteArray();
         if (b.length > this.variant.getArrayLength()) {
            byte[] newb = new byte[this.variant.getArrayLength()];
            System.arraycopy(b, 0, newb, 0, newb.length);
            b = newb;
         }
         return b;
      }
   }

   public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
      // Passing the scale forces a conversion whenever the fetched value's scale is not compatible
      // with it.
      this.getVariantAs(columnIndex, 10, scale);

      return this.variant.isNull() ? null : this.variant.getBigDecimal();
   }

   public double getDouble(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 7, -1);

      // The primitive getters do not check for null; callers use wasNull afterwards.
      return this.variant.getDouble();
   }

   public float getFloat(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 6, -1);

      return this.variant.getFloat();
   }

   public long getLong(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 5,
                       -1);

      return this.variant.getLong();
   }

   public int getInt(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 4,
                       -1);

      return this.variant.getInt();
   }

   public short getShort(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 3,
                       -1);

      return this.variant.getShort();
   }

   public byte getByte(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 2, -1);

      return this.variant.getByte();
   }

   public boolean getBoolean(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 11, -1);

      return this.variant.getBoolean();
   }

   public String getString(int columnIndex) throws SQLException {
      this.getVariantAs(columnIndex, 16, -1);
      return this.variant.isNull() ? null : this.variant.getString();
   }

   public boolean wasNull() throws SQLException {
      // Reports on the shared variant, which setObjectByType also fills, so it reflects the latest
      // fetch or conversion; false before the variant exists.
      return (this.variant != null) ? this.variant.isNull() : false;
   }

   public void addBatch() throws SQLException {
      // Written but not flushed; it goes out with the next request that calls send.
      this.sendCommand((byte)34, null);
   }

   public boolean execute() throws SQLException {
      // True when the execution produced a result set.
      this.executeSql();
      return (this.getResult() != null);
   }

   public void setObjectByType(String paramName, Object x, int targetSqlType,
                               int scale) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            SqlLog.param(this.logContext, this.connection, this, paramName, x.toString());
         }

         // -1 sends the object as it is under type 17; any other target converts it through the
         // variant first and sends it under that type code.
         if (targetSqlType == -1) {
            this.initSetParameter(paramName, 17);
            this.streamWriter.writeObject(this.streamReader, x);
         } else {
            if (this.variant == null) {
               this.variant = new Variant();
            }
            this.variant.setObject(x);
            // The value is normalized from the object and then converted to the target type and
            // scale.
            ConvertVariant.setFromObject(this.variant);
            BResult.convertVariant(this.variant, targetSqlType, scale);
            // The header is written only after the conversion has succeeded, so a failed
            // conversion leaves nothing half written.
            this.initSetParameter(paramName, targetSqlType);

            this.streamWriter.writeVariant(this.streamReader, this.variant);
         }
      }
   }

   public void setObjectByType(int paramNumber, Object x, int targetSqlType,
                               int scale) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramNumber, x.toString());
         }

         // Same two paths as the name-based overload, addressed by position instead.
         if (targetSqlType == -1) {
            this.initSetParameter(paramNumber, 17);
            this.streamWriter.writeObject(this.streamReader, x);
         } else {
            if (this.variant == null) {
               this.variant = new Variant();
            }
            this.variant.setObject(x);
            ConvertVariant.setFromObject(this.variant);
            BResult.convertVariant(this.variant, targetSqlType, scale);
            this.initSetParameter(paramNumber, targetSqlType);

            this.streamWriter.writeVariant(this.streamReader, this.variant);
         }
      }
   }

   /**
    * Remove the statement parameters at the server and drop the pending input streams.
    * @throws SQLException
    */
   public void clearParameters() throws SQLException {
      this.failIfClosed();

      synchronized (this.streamWriter) {
         // Sent without awaiting a reply; queued streams are dropped together with the server-side
         // values.
         this.streamWriter.writeReq((byte)6);
         this.streamWriter.writeInt(this.handle);
         this.send();
        inputStreams = null;
        inputStreamCount = 0;
      }
   }

   protected final void writeInputStream(int paramIndex,
                                         InputStream inputStream, int length) throws
      SQLException {
      // Appends the stream and writes a deferred-stream header whose stream number is the new last
      // index; for example, with two streams queued, the new one gets 2.
      if (this.inputStreams == null) {
         this.inputStreams = new InputStream[1];
         this.inputStreams[0] = inputStream;
      } else {
         InputStream[] ins = new InputStream[this.inputStreams.length + 1];
         System.arraycopy(this.inputStreams, 0, ins, 0,
                          this.inputStreams.length);
         ins[this.inputStreams.length] = inputStream;
         this.inputStreams = ins;
      }
      this.streamWriter.writeReq((byte)28);
      this.streamWriter.writeInt(this.handle);
      this.streamWriter.writeInt(paramIndex);
      this.streamWriter.write(12);
      this.streamWriter.writeInt(this.inputStreams.length - 1);
   }

   public void setBinaryStream(int paramneterIndex, InputStream x,
                               int length) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            logParameter(paramneterIndex, x.toString());
         }

         // The declared length decides the path: 32767 is sent inline now, while 32768 or more is
         // queued and pulled by the server during executeSql.
         if (length < 32768) {
            this.initSetParameter(paramneterIndex, 12);
            this.streamWriter.writeInputStream(this.streamReader, x);
         } else {
            // large streams are sent on demand during execution
            if (this.inputStreams == null) {
               this.inputStreamCount = 1;
               this.inputStreams = new InputStream[this.inputStreamCount];
               this.inputStreams[0] = x;
            } else {
               // The array grows by one slot for each large stream.
               InputStream[] ins = new InputStream[this.inputStreamCount + 1];
               System.arraycopy(this.inputStreams, 0, ins, 0,
                                this.inputStreamCount);
               ins[this.inputStreamCount] = x;
               this.inputStreams = ins;
               this.inputStreamCount++;
            }
            this.streamWriter.writeReq((byte)28);
            this.streamWriter.writeInt(this.handle);
            this.streamWriter.writeInt(paramneterIndex);
            this.streamWriter.write(12);
            // The first deferred stream is 0 and the second is 1; the server sends this number
            // back when it asks for the stream.
            this.streamWriter.writeInt(this.inputStreamCount - 1);
         }
      }
   }

   /**
    * @throws SQLException Currently not supported.
    */
   public void setUnicodeStream(int paramneterIndex, InputStream x,
                                int length) throws SQLException {
      // Always reported as unsupported through SqlState.
      SqlState.unsupported();
   }

   /**
    * @throws SQLException Currently not supported.
    */
   public void setAsciiStream(int paramneterIndex, InputStream x,
                              int length) throws SQLException {
      // Always reported as unsupported through SqlState.
      SqlState.unsupported();
   }

   public void setTimestamp(int paramneterIndex,
                            Timestamp x) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, x.toString());
         }
         this.initSetParameter(paramneterIndex, 15);

         // No Calendar is used to write the value.
         this.streamWriter.writeTimestamp(x, null);
      }
   }

   public void setTime(int paramneterIndex, Time x) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, x.toString());
         }
         this.initSetParameter(paramneterIndex, 14);

         this.streamWriter.writeTime(x, null);
      }
   }

   public void setDate(int paramneterIndex, Date x) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, x.toString());
         }
         this.initSetParameter(paramneterIndex, 13);
         this.streamWriter.writeDate(x, null);
      }
   }

   public void setBytes(int paramneterIndex, byte[] x) throws SQLException {
      // Going through setBinaryStream means arrays of 32768 bytes or more are deferred until
      // execution.
      this.setBinaryStream(paramneterIndex, new ByteArrayInputStream(x),
                           x.length);
   }

   public void setString(int paramneterIndex,
                         String x) throws SQLException {
      // Checked before locking: after close the writer is null, and synchronizing on null would
      // raise a NullPointerException instead of the closed-statement error.
      this.failIfClosed();
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, x);
         }
         this.initSetParameter(paramneterIndex, 16);
         this.streamWriter.writeString(this.streamReader, x, true);
      }
   }

   public void setBigDecimal(int paramneterIndex,
                             BigDecimal x) throws java.sql.SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, x.toString());
         }
         this.initSetParameter(paramneterIndex, 10);
         this.streamWriter.writeBigDecimal(x);
      }
   }

   public void setDouble(int paramneterIndex, double x) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, Double.toString(x));
         }
         this.initSetParameter(paramneterIndex, 7);
         this.streamWriter.writeDouble(x);
      }
   }

   public void setFloat(int paramneterIndex, float x) throws SQLException {
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, Float.toString(x));
         }
         this.initSetParameter(paramneterIndex, 6);
         this.streamWriter.writeFloat(x);
      }
   }

   public void setLong(int paramneterIndex, long x) throws SQLException {
      this.failIfClosed();
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, Long.toString(x));
         }
         this.initSetParameter(paramneterIndex, 5);
         this.streamWriter.writeLong(x);
      }
   }

   /**
    * Sets the value of a parameter using an <code>int</code>.
    *
    * @param x the <code>int</code> parameter value.
    */
   public void setInt(int paramneterIndex, int x) throws SQLException {
      this.failIfClosed();
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, Integer.toString(x));
         }
         this.initSetParameter(paramneterIndex, 4);
         this.streamWriter.writeInt(x);
      }
   }

   /**
    * Sets the value of a parameter using a <code>short</code>.
    *
    * @param x the <code>short</code> parameter value.
    */
   public void setShort(int paramneterIndex, short x) throws SQLException {
      this.failIfClosed();
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, Short.toString(x));
         }
         this.initSetParameter(paramneterIndex, 3);
         this.streamWriter.writeShort(x);
      }
   }

   public void setByte(int paramneterIndex, byte x) throws SQLException {
      this.failIfClosed();
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, Integer.toString(x));
         }
         this.initSetParameter(paramneterIndex, 2);
         this.streamWriter.writeByte(x);
      }
   }

   public void setBoolean(int paramneterIndex, boolean x) throws SQLException {
      this.failIfClosed();
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, Boolean.toString(x));
         }
         this.initSetParameter(paramneterIndex, 11);
         this.streamWriter.writeBoolean(x);
      }
   }

   public void setNull(int paramneterIndex, int sqlType) throws SQLException {
      this.failIfClosed();
      synchronized (this.streamWriter) {
         if (this.logContext.logSetParameter) {
            this.logParameter(paramneterIndex, null);
         }
         // The sqlType argument is not sent; a null is written under type code 1.
         this.initSetParameter(paramneterIndex, 1);
         this.streamWriter.writeString(this.streamReader, null);
      }
   }

   private final void logParameter(int columnNumber, String value) {
      SqlLog.param(this.logContext, this.connection, this, columnNumber, value);
   }

   protected final void request() throws SQLException {
      // Every round trip pairs send with this call, and the reply is then parsed from
      // streamReader.
      this.streamReader.request();
   }

   protected final void send() throws SQLException {
      this.streamWriter.send();
   }

   private final void writeSql(String sql) throws SQLException {
      this.streamWriter.writeString(this.streamReader, sql, true);
   }

   /**
    * Asks the server for generated keys and always builds a new result. The result is forward-only
    * (1003), read-only (1007) and fetched forward, whatever this statement's own settings are.
    */
   public void getDriverGeneratedKeys() throws SQLException {
      this.failIfClosed();
      this.discardResult();

      synchronized(this.streamWriter) {
         this.streamWriter.writeReq((byte)30);
         this.streamWriter.writeInt(this.handle);
         this.send();
         this.request();
      }

      // generate a new instance
      int bytesInNextPacket = this.streamReader.readInt32();
      this.result = this.newResult();
      this.result.init(this, this.streamWriter, this.streamReader,
               this.resultReader, this.handle, 1003, 1007,
               ResultSet.FETCH_FORWARD, this.fetchSize, false);
   }

   /**
    * Execute the batched commands.
    *
    * @return An array of update counts.
    * @throws SQLException
    */
   public int[] executeBatch() throws SQLException {
      // The reply holds a count n, n update counts and a success flag; on failure the flag is
      // followed by the message, the SQL state and the native error code.
      int result[] = null;

      this.failIfClosed();
      synchronized (this.streamWriter) {
         this.streamWriter.writeReq((byte)36);
         this.streamWriter.writeInt(this.handle);

         this.send();
         this.request();
         int updateCount = this.streamReader.readInt32();
         result = new int[updateCount];

         for (int i = 0; i < updateCount; i++) {
            result[i] = this.streamReader.readInt32();
         }

         boolean success = this.streamReader.readBoolean();
         if (!success) {
            String errMessage = this.streamReader.readString();
            String sqlState = this.streamReader.readString();
            int nativeErrCode = this.streamReader.readInt32();
            // The counts read so far are handed over, but the DriverException built below does not
            // carry them.
            throwBatchUpdateException(errMessage, sqlState, nativeErrCode, result);
         }
      }
      return result;
   }

   public void throwBatchUpdateException(String errMessage, String sqlState, int nativeErrCode,
           int updateCounts[]) throws SQLException {
      throw new DriverException(errMessage, sqlState, nativeErrCode, null);
   }

   /**
    * Remove all statements from the batch list
    *
    * @throws SQLException
    */
   public void clearBatch() throws SQLException {
      // Written but not flushed; it goes out with the next request that calls send.
      this.sendCommand((byte)35, null);
   }

   public void addBatch(String sql) throws SQLException {
      // Queues the SQL at the server; the text follows the handle.
      this.sendCommand((byte)33, sql);
   }

   /**
    * Utility method to drive the works of addBatch, clearBatch.
    *
    * @param uId The action ID.
    * @param sql The statement for addBatchStmt.
    */
   private final void sendCommand(byte uId, String sql) throws SQLException {
      // Writes the command code, the handle and optionally the SQL without flushing, so the
      // command travels with the next flushed request.
      failIfClosed();

      synchronized (this.streamWriter) {
         this.streamWriter.writeReq(uId);
         this.streamWriter.writeInt(this.handle);

         if (sql != null) {
            this.writeSql(sql);
         }
      }
   }

   /**
    * @see BStatement#setGetKeyInfo(boolean)
    *
    */
   public void setGetKeyInfo(boolean getKeyInfo) {
      this.keyInfoRequested = getKeyInfo;
   }

   /**
    * @see BStatement#getResultSetType
    */
   public int getResultSetType() {
      return this.resultType;
   }

   /**
    * @see BStatement#getResultSetConcurrency
    */
   public int getResultSetConcurrency() {
      return this.concurrency;
   }

   public int getFetchSize() {
      return this.fetchSize;
   }

   /**
    * Set the fetch size. The fetchSize parameter must not be negative. If
    * maxRows is greater than zero, fetchSize must not exceed it.
    *
    * @param fetchSize The new fetch size.
    * @exception java.sql.SQLException If the fetch size is out of range.
    */
   public void setFetchSize(int fetchSize) throws
      SQLException {
      // With maxRows 100, a size of 150 is rejected and 100 is accepted; with maxRows 0, any
      // non-negative size is accepted.
      if (fetchSize < 0 ||
          (fetchSize > this.maxRows && this.maxRows > 0)) {
         SqlState.driverError();
      }
      this.fetchSize = fetchSize;
   }

   public int getFetchDirection() {
      return this.fetchDirection;
   }

   public void setFetchDirection(int fetchDirection) throws SQLException {
      switch (fetchDirection) {
         case ResultSet.FETCH_FORWARD:
         case ResultSet.FETCH_REVERSE:
         case ResultSet.FETCH_UNKNOWN:
            this.fetchDirection = fetchDirection;
            break;

         default:   
            // Any value outside the three FETCH_ constants is rejected.
            SqlState.noActiveStatement();
      }
   }

   /**
    * For protocol 2 and later, discards the current result and asks the server for the next one;
    * the reply holds a more-results flag followed by a tail that readResult parses. Older
    * protocols close the result, set the count to -1 and return false.
    */
   public boolean getNextResult() throws SQLException {
      this.failIfClosed();
      boolean moreResults = false;

      if (this.connection.protocolVersion >= 2) {
         synchronized (this.streamWriter) {
            this.discardResult();

            this.streamWriter.writeReq((byte)51);
            this.streamWriter.writeInt(this.handle);

            this.send();
            this.request();
         }
         moreResults = this.streamReader.readBoolean();
         this.readResult();
      } else {
         this.closeResult();
         this.updateCount = -1;
      }

      return moreResults;
   }

   /**
    * Access the updateCount of this Statement.
    *
    * @return The updateCount.
    */
   public int getUpdateCount() throws SQLException {
      this.failIfClosed();
      // The 64-bit count is narrowed to int.
      return (int) this.updateCount;
   }

   /**
    * @see BStatement#execute(String)
    */
   public boolean execute(String sql) throws java.sql.SQLException {
      this.sendExecute(sql);
      return (this.getResult() != null);
   }

   public void setCursorName(String name) throws SQLException {
      SqlState.unsupported();
   }

   public void clearWarnings() throws SQLException {
   }

   /**
    * This method throws a SQL exception because it is not supported.
    *
    * @exception SQLException Always.
    */
   public void cancel() throws SQLException {
      SqlState.unsupported();
   }

   /**
    * This method throws a SQL exception because it is not supported.
    *
    * @param seconds Ignored.
    * @exception SQLException Always.
    */
   public void setQueryTimeout(int seconds) throws SQLException {
      SqlState.unsupported();
   }

   public int getQueryTimeout() throws SQLException {
      return 0;
   }

   /**
    * This method does nothing because it is not supported.
    *
    * @param enable Ignored.
    */
   public void setEscapeProcessing(boolean enable) throws SQLException {
   }

   public void setMaxRows(int max) throws SQLException {
      // A negative limit is rejected before anything is written.
      if (max < 0) {
         SqlState.unsupportedFeature();
      }

      synchronized (this.streamWriter) {
         this.streamWriter.writeReq((byte)38);
         this.streamWriter.writeInt(this.handle);
         this.streamWriter.writeInt(max);
         // Sent immediately without awaiting a reply; the local value changes only after the send.
         this.streamWriter.send();
         this.maxRows = max;
      }
   }

   public int getMaxRows() throws SQLException {
      return this.maxRows;
   }

   public void setMaxFieldSize(int maxFieldSize) throws SQLException {
      if (maxFieldSize < 0) {
         SqlState.notSupportedProperty();
      }

      synchronized (this.streamWriter) {
         this.streamWriter.writeReq((byte)39);
         this.streamWriter.writeInt(this.handle);
         this.streamWriter.writeInt(maxFieldSize);
         // Sent immediately without awaiting a reply; the local value changes only after the send.
         this.streamWriter.send();
         this.maxFieldSize = maxFieldSize;
      }
   }

   public int getMaxFieldSize() throws SQLException {
      return this.maxFieldSize;
   }

   public void close() throws SQLException {
      // A local copy keeps a non-null lock even if another thread clears the field during close.
      StreamWriter writer = this.streamWriter;

      if (writer != null) {
         synchronized (writer) {
            if (writer != null) {
               this.discardResult();

               try {
                  if (this.connection.statements != null) {
                     this.connection.statements.removeElement(this);
                  }
                  // The release request is sent only for an assigned handle on a connection that
                  // is still open.
                  if (this.handle >= 0 && !this.streamWriter.isClosed()) {
                     this.streamWriter.writeReq((byte)4);
                     this.streamWriter.writeInt(this.handle);
                     this.streamWriter.send();
                     this.streamReader.releaseBuffer();
                     this.resultReader.releaseBuffer();
                  }
               } finally {
                  // Runs even when the release fails; from here on, failIfClosed reports the
                  // statement as closed and handle -2 marks it.
                  this.streamWriter = null;
                  this.handle = -2;
                  this.connection = null;
                  this.variant = null;
                  this.closeResult();
               }
            }
         }
      }
   }

   public int executeUpdate(String sql) throws SQLException {
      sendExecute(sql);
      // Any result set produced is closed, because only the count is returned.
      this.closeResult();

      if (this.updateCount < 0) {
         SqlState.executeUpdateOnCursorStmt();
      }

      return (int) this.updateCount;
   }

   public void executeDriverQuery(String sql) throws SQLException {
      sendExecute(sql);

      // The result should be non-null.
      if (this.getResult() == null) {
         // The text must produce a result set.
         SqlState.queryHasNoResultSet();
      }
   }

   public void finalize() {
      try {
         // Errors from close are swallowed during finalization.
         this.close();
      }
      catch (Exception e) {
      }
   }

   /**
    * Must precede any other call. It attaches to the connection's writer and creates two readers,
    * one for this statement's replies and one for its results. A server-prepared statement gets
    * its handle here in one round trip; otherwise the handle stays -1 until prepare. The statement
    * is added to the connection's list when that list exists.
    */
   public void init(RDriverConnection connection, boolean serverPrepared,
                    int resultType, int concurrency,
                    boolean resultRequired) throws SQLException {

      this.handle = -1;
      this.updateCount = -1;

      this.connection = connection;
      this.logContext = connection.logContext;
      this.streamWriter = connection.getStreamWriter();
      this.streamReader = new StreamReader(this.streamWriter);
      this.resultReader = new StreamReader(this.streamWriter);

      this.serverPrepared = serverPrepared;
      this.resultType = resultType;
      this.concurrency = concurrency;
      this.fetchDirection = ResultSet.FETCH_FORWARD;
      this.resultRequired = resultRequired;

      if (serverPrepared) {
         synchronized (this.streamWriter) {
            this.streamWriter.writeReq((byte)37);
            this.send();
            this.request();
         }
         this.handle = this.streamReader.readInt32();
      }

      if (this.connection.statements != null) {
         this.connection.statements.addElement(this);
      }
   }

   /**
    * Closes and forgets the current result; safe to call when none is open.
    */
   public void closeResult() throws SQLException {
      if (this.result != null) {
         this.result.close();
         this.result = null;
      }
   }

   public BResult getResult() {
      return this.result;
   }

   /**
    * Factory for every result this class builds, used by readResult, executeSql, createResult and
    * getDriverGeneratedKeys.
    */
   public RDriverResult newResult() {
      return new RDriverResult();
   }

}
