/*
 * Serves one client session over a JSON-style request stream and routes each request to a handler
 * that reads its parameters and answers with a result object. dispatchRequest reads the request
 * code and picks the handler: connect, prepare, execute, execute-next, row fetch, savepoint set
 * and rollback, blob read, info, or closing and releasing statement state. Each handler reads its
 * fields from streamReader in a fixed order, works through ServerConnection and its QueryEngine
 * and State objects, then writes its reply through streamWriter and flushes. rowBuffer is created
 * by a successful connect and is then shared by parameter decoding and out-parameter encoding.
 * Type codes are translated between column or variant types, protocol types (base type in the low
 * 16 bits, subtype in the high 16 bits) and the codes that readParameters switches on.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.query.PData;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.RowBlob;
import com.borland.datastore.query.State;
import com.borland.dbx.stream.DbxJSonStreamReader;
import com.borland.dbx.stream.DbxJSonStreamWriter;
import com.borland.dbx.stream.DbxRowBuffer;
import com.borland.dbx.stream.DbxStringEncoder;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * dispatchRequest is synchronized, so requests on one instance run one at a time and the handlers
 * can share the reader, writer, row buffer and savepoint fields without further locking.
 */
public class DbxServerConnection {
   private ServerConnection serverConnection;
   private DbxJSonStreamWriter streamWriter;
   private DbxJSonStreamReader streamReader;
   private DbxRowBuffer rowBuffer;
   /**
    * Savepoint stack whose size is the current savepoint level; index 0 holds a null marker for
    * the transaction opened by the first set-savepoint request, and later entries hold real
    * savepoints.
    */
   private Vector savepoints;
   /**
    * savedReadOnlyTx, savedTxIsolation and savedAutoCommit are captured when the first savepoint
    * level opens and restored when handleRollbackSavepoint brings the level back to zero.
    */
   private boolean savedReadOnlyTx;
   private int savedTxIsolation;
   private boolean savedAutoCommit;
   /**
    * Returned as is when a get-info request asks for "DriverDataTypes".
    */
   final static String dataTypesDescriptor = "{26,0},{5,0},{6,0},{18,0},{7,0},{8,0},{4,0},{3,23},{3,32},{2,0},{10,0},{24,0}";

   /**
    * build a session description object -- sent after an execute when the session generation has changed
    * (the user role may change during an execute).
    */
   private final void sendSessionInfo() throws SQLException {
      // A null role is sent as an empty string, so the session object always has three values.
      String roleName = serverConnection.getCon().getRoleName ();
      if (roleName == null) {
         roleName = "";
      }
      // mandatory separator between the table list and the session part
      streamWriter.writeValueSeparator ();
      // The session object carries the auto-commit flag, the isolation code from
      // getTxIsolationCode and the role name, in that order, closed like the other objects with an
      // array end and then an object end.
      streamWriter.writeSessionObjectStart ();
      streamWriter.writeBoolean (serverConnection.getQueryEngine().isAutoCommit ());
      streamWriter.writeValueSeparator ();
      streamWriter.writeInt (getTxIsolationCode (serverConnection.getCon()));
      streamWriter.writeValueSeparator ();
      streamWriter.writeString (roleName);
      streamWriter.writeArrayEnd ();
      streamWriter.writeObjectEnd ();
   }

   //------------------------------------------------
   /**
    * map an isolation code sent by the client to a JDBC isolation level; -1 requests a read-only transaction
    */
   private int toProtocolIsolation (int sqlIsolation) {
      // Client codes 0 to 4 map to isolation levels, and 4 asks for a read-only transaction; for
      // example, code 3 becomes level 8, and getTxIsolationCode turns 8 back into 3, so the two
      // methods undo each other for these levels.
      switch (sqlIsolation) {
         case 0: return 2;
         case 1: return 4;
         case 2: return 1;
         case 3: return 8;
         case 4: return -1;
      }
      // Unknown codes fall back to level 2, the same result as code 0.
      return 2;
   }

   /**
    * get a code which indicates the connection's Transaction Isolation Level
    */
   private int getTxIsolationCode (DataStoreConnection connection) {
      // Read-only is checked first and reported as 4 whatever the isolation level is.
      if (connection.isReadOnlyTx ()) {
         return 4;
      }
      switch (connection.getTxIsolation ()) {
         // Levels 0 and 1 both report code 2, so a connection at level 0 comes back as level 1 if
         // the client sends that code back through toProtocolIsolation.
         case 0:
         case 1:
            return 2;
         case 2:
            return 0;
         case 4:
            return 1;
         case 8:
            return 3;
       }
      // Any other level reports 0.
      return 0;
   }

   //------------------------------------------------

   /**
    * write the table description for the statement having stateId.
    */
   private final void sendTableDescription(int stateId) {
      // Needs a state with a result cursor; both callers check getResultCursor for null before
      // they call this.
      State state = serverConnection.getState(stateId);
      Column[] columns = state.getResultCursor().getColumns();

      streamWriter.writeTableObjectStart();                  // start table object
      // value part of table object
      streamWriter.writeFieldsObjectStart ();
      streamWriter.writeInt (stateId);
      streamWriter.writeValueSeparator ();
      streamWriter.writeBoolean (state.isUpdateable());
      streamWriter.writeValueSeparator ();
      streamWriter.writeArrayEnd ();
      streamWriter.writeObjectEnd ();
      streamWriter.writeValueSeparator();
      // columns part of table object
      streamWriter.writeColumnsObjectStart();
      // The column count comes first, then one array per column with name, base type, subtype,
      // precision, scale, size and flags.
      streamWriter.writeInt(columns.length);
      int columnCount = columns.length;
      if (columnCount > 0) {
         streamWriter.writeValueSeparator();
         // The index is advanced inside the body, so a separator is written between columns and
         // none after the last one.
         for (int columnIndex = 0; columnIndex < columnCount; ) {
            Column column = columns[columnIndex];
            int dataType = column.getDataType();
            // Precision is passed on because it decides the protocol type for string and binary
            // columns.
            int protocolType = toProtocolType(dataType, column.getPrecision());
            streamWriter.writeArrayStart();
            // name: ident
            streamWriter.writeString(column.getColumnName());
            streamWriter.writeValueSeparator();
            // data type  = 16 bits
            streamWriter.writeInt(protocolType & 0xFFFF);
            streamWriter.writeValueSeparator();
            // sub type = 16 bits
            streamWriter.writeInt(protocolType >> 16);
            streamWriter.writeValueSeparator();
            // declared column length
            streamWriter.writeInt (column.getPrecision());
            streamWriter.writeValueSeparator();
            // column scale
            streamWriter.writeInt(column.getScale());
            streamWriter.writeValueSeparator();
            // column size
            streamWriter.writeInt(getColumnSize(column));
            streamWriter.writeValueSeparator();
            // column flags
            streamWriter.writeInt(State.getColumnFlags(serverConnection.getState(stateId),columnIndex,column.getDataType()));
            streamWriter.writeArrayEnd();
            columnIndex++;
            if (columnIndex < columnCount) {
               streamWriter.writeValueSeparator();
            }
         }
      }
      streamWriter.writeArrayEnd();
      streamWriter.writeObjectEnd();    // close columns object
      streamWriter.writeArrayEnd();
      streamWriter.writeObjectEnd();    // close table object
   }

   /**
    * Byte size reported for each column type; strings add one to their precision, so precision 20
    * gives 21, while a negative precision and any unlisted type give -1.
    */
   private final int getColumnSize(Column c) {
      switch(c.getDataType()) {
      case 2:     // byte
         return 1;
      case 3:     // short
         return 2;
      case 4:     // int
         return 4;
      case 5:     // long
         return 8;
      case 6:     // float
         return 8;
      case 7:     // double
         return 8;
      case 10:    // big decimal
         return 34;
      case 11:    // boolean
         return 1;
      case 12:
      case 17:
      case 18:
         // Types 12, 17 and 18 report their precision as the size.
         return c.getPrecision();
      case 13:    // date
         return 4;
      case 14:    // time
         return 4;
      case 15:    // timestamp
         return 16;
      case 16:    // string
         return (c.getPrecision() < 0) ? -1 : c.getPrecision()+1;
      default:
         return -1;
      }
   }

   /**
    * Maps a protocol type to the type codes used by readParameters, mostly the reverse of
    * toProtocolType.
    */
   private final int toSqlType(int protoType) throws SQLException {
      // type of data value (low 16 bits) and a sub-type for some data values (high 16 bits).
      int subtype = (int)(protoType >> 16);      // subtype is high short
      switch(protoType & 0xFFFF) {       // base type is low short
      case 0:     return 0;
      case 1:     return 16;
      case 2:     return 13;
      case 3:
         // Base 3 with subtype 32 or 22 maps to 16; any other subtype maps to 12.
         return (subtype != 32 && subtype != 22) ? 12 : 16;
      case 4:     return 11;
      case 5:     return 3;
      case 6:     return 4;
      case 7:
         if (subtype == 27) {
            return 6;
         } else {
            return 7;
         }
      case 8:     return 10;
      case 9:
      case 15:    return 12;
      case 10:    return 14;
      case 18:    return 5;
      case 24:    return 15;
      case 26:    return 16;
      }
      // An unknown base type is reported through SqlState.invalidColumnIndex; return 0 is reached
      // only if that call returns normally.
      SqlState.invalidColumnIndex(protoType);
      return 0;
   }

   /**
    * Byte (2) and short (3) both become protocol type 5, so a byte column comes back from
    * toSqlType as 3; the other listed types come back as they went in.
    */
   private final int toProtocolType(int type, int precision) {
      // java variant type to protocol type (sub type in the high 16 bits)
      switch (type) {
      case 2:  return 5;
      case 3:  return 5;
      case 4:  return 6;
      case 5:  return 18;
      case 6:  return (27 << 16) | 7;
      case 7:  return 7;
      case 10: return 8;
      case 11: return 4;
      case 12:
      case 17:
      // A negative precision selects base 3 with subtype 23, which toSqlType maps to 12; otherwise
      // protocol type 9 is used.
      case 18: return (precision < 0) ? (23 << 16) | 3 : 9;
      case 13: return 2;
      case 14: return 10;
      case 15: return 24;
      // Strings with a negative precision use base 3 with subtype 32, and other strings use 26;
      // toSqlType maps both back to 16.
      case 16: return (precision < 0) ? (32 << 16) | 3 : 26;
      }
      // Unlisted types map to 0, which toSqlType maps back to 0.
      return 0;
   }
   //------------------------------------------

   /**
    * prepare a statement
    */
   private final void handlePrepare () throws SQLException {
      DbxJSonStreamReader oldReader = streamReader;
      int stateId = -1;
      int userStateId = -1;
      boolean rowsCallback = false;
      String sqlText = null;
      String commandKind = null;
      int types[] = null;
      // The fields must arrive in this order: user state id, rows-callback flag, command kind, SQL
      // text.
      oldReader.readParams();
      userStateId = streamReader.readInt ();
      // mandatory separator between value and key
      streamReader.nextValueSeparator ();
      rowsCallback = streamReader.readBoolean ();
      streamReader.nextValueSeparator ();
      commandKind = streamReader.readString ();
      // mandatory separator between value and key
      streamReader.nextValueSeparator ();
      sqlText = streamReader.readString ();
      // Skips the rest of the request object so the next request starts at its own object.
      oldReader.skipToEndOfObject ();
      // The command type is 1 unless the kind is exactly "Dbx.StoredProcedure", which gives 2.
      int commandType = 1;

      if (commandKind.equals("Dbx.StoredProcedure")) {
         commandType = 2;
      }
      stateId = serverConnection.prepareStatement2(userStateId,sqlText,rowsCallback,commandType);
      // When prepareStatement2 returns a negative id, nothing is written or flushed for this
      // request.
      if (stateId > -1) {
      // send the statement description object
      State state = serverConnection.getState(stateId);
      state.setDbxClientParameterTypes(types);
      streamWriter.writeResultObjectStart();
      // see if the user needs the server ID (if it's not provided)
      if (userStateId < 0) {
         streamWriter.writeHandleObject(stateId);
         streamWriter.writeValueSeparator();
      }
      streamWriter.writeFieldsObjectStart();
      // The fields part holds the parameter kind and then the updateable flag.
      streamWriter.writeInt(state.getParameterKind());
      streamWriter.writeValueSeparator();
      streamWriter.writeBoolean(state.isUpdateable());
      streamWriter.writeArrayEnd();
      streamWriter.writeObjectEnd();
      // see if an out parameter array is needed
      boolean hasOutParams = false;
      PData params = state.getParameterInfo();
      int paramCount;
      // The parameters object is written only when there is at least one parameter, with a
      // separator before it.
      if (params != null && params.types.length > 0) {
         paramCount = params.types.length;
         streamWriter.writeValueSeparator();
         streamWriter.writeParametersObjectStart(paramCount);
         int outCount = 0;
         for (int i = 0; i < paramCount; i++) {
            // find out if this really is an out parameter
            byte mode = params.modes[i];
            // Modes 2 and 4 count as out parameters; toParameterMode maps them to 3 and 2.
            switch (mode) {
            case 2:
            case 4:
               outCount++;
               break;
            }
            String typename = params.objectTypenames[i];
            // A null object type name is sent as an empty string.
            if (typename == null) {
               typename = "";
            }
            // write parameter: data type (low 16 bits), sub type (high 16 bits), mode,
            // precision, scale, object type name and two unused values
            int protoType = toProtocolType(params.types[i], params.precision[i]);
            streamWriter.writeParameter(protoType & 0xFFFF,
                                        protoType >> 16,
                                        toParameterMode(mode),
                                        params.precision[i],
                                        params.scales[i],
                                        typename,
                                        0,
                                        0);
         }  // end of parameter loop
         // Stored on the state so handleExecute knows whether to call writeOutParameters.
         hasOutParams = (outCount > 0);
         streamWriter.writeArrayEnd ();  // end of parameters
         streamWriter.writeObjectEnd ();
      }
      state.setDbxHasOutParameters(hasOutParams);
      streamWriter.writeArrayEnd ();     // end of fields
      streamWriter.writeObjectEnd();     // end of result object
      streamWriter.flush ();
      }
   }

   /**
    * Maps mode 1 to 1, 2 to 3 and 4 to 2; any other mode gives 0.
    */
   private final int toParameterMode(int protocolMode) {
      switch (protocolMode) {
      case 1: return 1;
      case 2: return 3;
      case 4: return 2;
      }
      return 0;
   }

   private final void handleExecuteNext() throws SQLException, IOException {
      DbxJSonStreamReader oldReader = streamReader;
      // Reads only the state id, then closes that state's current result cursor before moving on
      // to the next statement result.
      streamReader.readParams();
      int stateId = streamReader.readInt();
      oldReader.skipToEndOfObject();
      serverConnection.checkConnectionOpen();
      serverConnection.closeResultCursor2(stateId, true);
      State state = serverConnection.getState(stateId);
      boolean more = state.getNextStmtResult();
      // A state id of -1 in the reply tells the client that no table description or rows follow.
      stateId = state.getResultCursor() != null ? stateId : -1;
      streamWriter.writeResultObjectStart();
      // The reply holds the more-results flag, the update count, the updateable flag and the state
      // id, in that order.
      streamWriter.writeBoolean(more);
      streamWriter.writeValueSeparator();
      streamWriter.writeLong(state.getStmtUpdateCount());
      streamWriter.writeValueSeparator();
      streamWriter.writeBoolean(state.isUpdateable());
      streamWriter.writeValueSeparator();
      streamWriter.writeInt(stateId);
      streamWriter.writeArrayEnd();
      streamWriter.writeObjectEnd();
      // The table description and then every row from offset 0 follow the result object, with
      // Integer.MAX_VALUE as the row limit.
      if (stateId > -1) {
         sendTableDescription(stateId);
         serverConnection.sendRows(serverConnection.getState(stateId).getResultCursor(),
                       0L, Integer.MAX_VALUE, false);
      }
      streamWriter.flush();
   }

   /**
    * execute statement.
    * the statement is identified by the state ID returned from an earlier prepare/execute
    * or given with SQL text; a new state id is returned when none was provided.
    */
   private final void handleExecute() throws SQLException, IOException {
      // stid stays -1 unless the request names a state, and that decides below whether a temporary
      // state is allocated.
      int stid = -1;
      String sqlText = null;
      boolean hasParams = false;
      int paramCount = 0;
      int strID = 0;
      int[] types = null;
      streamReader.readParams();
      // Each pass reads one keyed field and branches on its string code: 17 is a bare state id, 18
      // a state id with SQL text, 15 parameter data and 19 client parameter types; the loop
      // repeats while next() returns 13.
      do {
      streamReader.next(2);
      streamReader.next(10);
      strID = streamReader.readStringCode();
      streamReader.next(12);
      streamReader.next(4);
      switch (strID) {
      case 17:
         stid = streamReader.readInt ();
         break;
      case 18:
         stid = streamReader.readInt ();
         streamReader.nextValueSeparator ();
         // The rows-callback flag and the command kind are read only to move the reader past them.
         streamReader.readBoolean ();
         streamReader.nextValueSeparator ();
         streamReader.readString ();  // command kind ---unused
         streamReader.nextValueSeparator ();
         sqlText = streamReader.readString ();
         break;
      case 15:
         // Parameter data is only buffered here; it is decoded after the loop, so types sent in a
         // later field can still be used.
         rowBuffer.readDataBytes ();
         hasParams = true;
         break;
      case 19:
         // parameter types (sent from DBX client)
         paramCount = streamReader.readInt ();
         // A negative count is rejected before any array is allocated.
         if (paramCount < 0) {
            throw new DbxException(1, "invalid parameter count", null);
         }
         // the array grows with the entries actually read
         types = new int[Math.min(paramCount, 16)];
         for (int i = 0; i < paramCount; i++) {
            int type;
            streamReader.next(13);
            streamReader.next(4);
            type = streamReader.readInt ();
            streamReader.next(13);
            // The second value is the subtype, shifted into the high 16 bits to rebuild the
            // combined type that toProtocolType produces.
            type |= streamReader.readInt () << 16;
            if (i == types.length) {
               types = Arrays.copyOf(types, (int)Math.min((long)paramCount, 2L * types.length));
            }
            // Stored as the codes that readParameters switches on.
            types[i] = toSqlType(type);
            // skip remainder of field (array)
            streamReader.skipToEndOfArray ();
         }
         break;
      }
      streamReader.skipToEndOfObject ();
      } while (streamReader.next() == 13);
      // Closes the enclosing params object after the last field.
      streamReader.skipToEndOfObject ();
      if (hasParams) {
         // Parameter values are applied to the state named in the request before any temporary
         // state is allocated below.
         State state = serverConnection.getState(stid);
         // Client-sent types replace the declared ones only when a types field was present.
         if (types != null) state.setDbxClientParameterTypes(types);
         //    read the parameter data & set up the parameter arrays in the State object
         readParameters(state);
      }
      serverConnection.checkConnectionOpen();
      boolean doAutoCommit = true;
      // Parse, execute, auto-commit and the reply are done while holding the query engine's lock,
      // so other threads synchronizing on the same engine wait.
      synchronized (serverConnection.getQueryEngine()) {
         int stateId;
         if (stid < 0) {
            // A temporary state is used when the client named none, and its id is returned in a
            // handle object below.
            stateId = serverConnection.allocateState();      // allocate temporary statement state id
         } else {
            stateId = stid;
         }
         // Any open cursor is closed and the slot released before the state is reused for this
         // execution.
         serverConnection.closeResultCursor2(stateId, true);
         serverConnection.releaseStateSlot(stateId);
         State state = serverConnection.getState(stateId);
         if (sqlText != null) {
            state.sql = sqlText;
         }
         // Only requests that carry SQL text are parsed; a state named by id alone runs its
         // existing statement.
         if (sqlText != null) {    // parse if Execute with SQL text was requested
            try {
               serverConnection.getQueryEngine().parse(state);
            }
            catch (Exception e) {
               // A temporary state that fails to parse is closed; the error is reported and the
               // method returns only when rollbackAutoCommit returns true, otherwise execution
               // continues below.
               if (stid < 0 && stateId > -1) {
                  serverConnection.closeStateAt(stateId);
               }
               doAutoCommit = serverConnection.rollbackAutoCommit();
               if (doAutoCommit) {
                  serverConnection.reportSyntaxError(e);
                  return;
               }
            }
         }
         // The session generation is taken before execute; if it differs afterward, a session
         // object is appended to the reply.
         int gen = SqlHelp.getSessionGen(serverConnection.getCon());
         try {
            serverConnection.getQueryEngine().execute(state);
         }
         catch (Exception e) {
            // Execution errors follow the same rule: report and return only when
            // rollbackAutoCommit returns true.
            doAutoCommit = serverConnection.rollbackAutoCommit();
            if (doAutoCommit) {
               serverConnection.runtimeError(e);
               return;
            }
         }
         if (serverConnection.serverExecuteEvent != null) {
            serverConnection.executeServerEvent();
         }
         streamWriter.writeResultObjectStart();
         // see if out parameter data is needed
         if (state.isDbxHasOutParameters()) {
            writeOutParameters(state);
            streamWriter.writeValueSeparator();
         }
         long rowCount = 0;
         int saveSid = -1;    // state ID where the cursor is saved -- -1 if there is none.
         // The update count and cursor are read only when there is at least one result; otherwise
         // the rows count is 0 and no table follows.
         int execCount = state.getResultCount();
         if (execCount > 0) {
            rowCount = state.getStmtUpdateCount();
            saveSid = state.getResultCursor () != null ? stateId : -1;
            // commits if there is a transaction
            serverConnection.getQueryEngine().autoCommit();
         }
         // if an explicit state ID was provided, there is no need to send the ID back
         if (stid < 0) {
            streamWriter.writeHandleObject (stateId);
            streamWriter.writeValueSeparator();
         }
         // The rows object carries only the update count; the rows themselves are sent after the
         // result object is closed.
         streamWriter.writeRowsObjectStart ();
         streamWriter.writeLong(rowCount);
         streamWriter.writeArrayEnd ();  // end of rows object value
         streamWriter.writeObjectEnd ();// end of rows object
         // The table description goes inside the result object, but its rows are streamed only
         // after the object ends.
         if (saveSid > -1) {
            streamWriter.writeValueSeparator ();
            sendTableDescription(saveSid);  // send table object
         }
         if (gen != SqlHelp.getSessionGen(serverConnection.getCon())) {
            sendSessionInfo();
         }
         streamWriter.writeArrayEnd ();     // end of fields object
         streamWriter.writeObjectEnd ();     // end of result object
         if (saveSid > -1) {
            serverConnection.sendRows(serverConnection.getState(saveSid).getResultCursor(), 0L, Integer.MAX_VALUE, false);
         }
         streamWriter.flush();
      }
   }

   /*
    * send out param data in a data object
    */
   private final void writeOutParameters(State state) throws SQLException {
      // Builds one row with a slot for every parameter, where input-only parameters get a null
      // slot.
      PData params = state.getParameterInfo();
      rowBuffer.post ();       // start the output row at offset 0 in the buffer
      for (int i = 0; i < params.types.length; i++) {
         if (params.modes[i] == 1) {    // input-only parameter
            rowBuffer.writeNull();
            continue;
         }
         Variant key = QueryEngine.getParameterValue (state,i,true);
         // Values are encoded by their variant type; big decimal and object values throw a
         // DbxException.
         switch (key.getType()) {
         case 2:     // byte
            rowBuffer.writeInt32(key.getByte());
            break;
         case 3:     // short
            rowBuffer.writeShort(key.getShort());
            break;
         case 4:     // int
            rowBuffer.writeInt32 (key.getInt());
            break;
         case 11:    // boolean
            rowBuffer.writeBoolean(key.getBoolean());
            break;
         case 5:     // long
            rowBuffer.writeInt64(key.getLong());
            break;
         case 16:    // string
            // writeString returns false when the encoded string does not fit inline; the bytes
            // from getMaxInline up to the encoder offset are kept as a blob stream, so an offset
            // of 250 with 100 inline keeps 150 bytes starting at 100.
            if (!rowBuffer.writeString (key.getString())) {
               // need to write a Blob for the remainder
               DbxStringEncoder encoder = rowBuffer.getEncoder();
               int outOff = rowBuffer.getMaxInline();
               int blobLen = encoder.getEncodeOff() - outOff;
               byte[] blobData = encoder.getEncodeBuf();
               setParameterStream (state,i,new ByteArrayInputStream(blobData,outOff,blobLen));
            }
            break;
         case 12:
         case 18:
         {
            // Binary values take as many bytes as the row holds; if the stream is not used up, the
            // reader is kept on an out-parameter blob so the rest can be fetched later.
            InputStreamStreamReader sr = new InputStreamStreamReader();
            sr.input = key.getInputStream();
            rowBuffer.writeBytes(sr);
            if (!sr.endOfStream) {

               RowBlob blob = serverConnection.addOutParamBlob (state,i,sr.input);
               blob.dbxInputStreamReader = sr;
            }
         }
         break;
         case 6:     // float
            rowBuffer.writeSingle(key.getFloat());
            break;
         case 7:     // double
            rowBuffer.writeDouble(key.getDouble());
            break;
         case 10:    // big decimal
            throw new DbxException(1, "bigdecimal not supported", null);
         case 0:
         case 1:
            rowBuffer.writeNull();
            break;
         case 13:    // date
            // Dates and times are sent as 64-bit values from DateTimeUtil.
            rowBuffer.writeInt64(DateTimeUtil.getDateAsLong (key.getDate(),0,null));
            break;
         case 14:    // time
            rowBuffer.writeInt64 (DateTimeUtil.getTimeAsLong (key.getTime(),0,null));
            break;
         case 15:    // timestamp
            // A timestamp is sent as its millisecond time plus its nanoseconds.
            rowBuffer.writeTimestamp (key.getTimestamp().getTime(),key.getTimestamp().getNanos());
            break;
         case 17:    // object
            throw new DbxException(1, "object not supported", null);
         }
      }
      // Sends the buffer up to its current offset as a data object, and the second post resets the
      // buffer for the next row.
      streamWriter.writeDataObject (rowBuffer.getbuf(), rowBuffer.getBufferOffset());
      rowBuffer.post ();
   }

   /*
    * save sr reader to read streaming data later.
    */
   private final void setParameterStream (State state, int ordinal, InputStream is) {
      // The stream is wrapped in a reader and attached to an out-parameter blob so a later blob
      // request can read it.
      InputStreamStreamReader sr = new InputStreamStreamReader();
      RowBlob blob;
      sr.input = is;
      blob = serverConnection.addOutParamBlob (state,ordinal,is);
      blob.dbxInputStreamReader = sr;
   }

   /*
    * read the parameter data & set up the parameter values in the State object
    */
   private final void readParameters (State state) throws SQLException {
      int paramCount;
      int index;
      // A state without parameter info reads no values.
      PData params = state.getParameterInfo();
      if (params == null) {
         paramCount = 0;
      }
      else {
         paramCount = params.types.length;
      }
      for (int i = 0; i < paramCount; i++) {
         index = i;
         Variant value = QueryEngine.getParameterValue (state,index,false);
         // The ordinal in the error is 1-based.
         if (value == null) serverConnection.reportInvalidParamValue (i + 1);
         // A null marker is checked before any value; readNull's result selects null state 1 or 0,
         // and no value bytes are read.
         if (rowBuffer.isNull()) {
            if (rowBuffer.readNull()) {
               value.setNull(1);
            } else {
               value.setNull(0);
            }
         } else {
            //      set the actual value if the null state was not set
            int dataType;
            // Client-sent types win for indexes they cover; higher indexes fall back to the
            // declared parameter types.
            int[] userTypes = state.getDbxClientParameterTypes();
            if (userTypes != null && index < userTypes.length) {
               dataType = userTypes[index];    // note: this is signed
            } else {
               dataType = params.types[index];    // note: this is signed
            }
            switch (dataType) {
            case 2:     // byte
               // A byte is sent as a 16-bit value and narrowed here.
               value.setByte((byte)rowBuffer.readInt16());
               break;
            case 3:     // short
               value.setShort(rowBuffer.readInt16());
               break;
            case 4:     // int
               value.setInt(rowBuffer.readInt32());
               break;
            case 5:     // long
               value.setLong(rowBuffer.readInt64());
               break;
            case 11:    // boolean
               value.setBoolean(rowBuffer.readBoolean());
               break;
            case 6:     // float
               value.setFloat(rowBuffer.readSingle());
               break;
            case 7:     // double
               value.setDouble(rowBuffer.readDouble ());
               break;
            case 10:    // big decimal
               // Big decimals arrive as decimal text.
               String s = rowBuffer.readString ();
               value.setBigDecimal(new BigDecimal(s));
               break;
            case 12:
            case 18:
            {
               // When the whole value is in the last segment, an existing byte array is reused if
               // it is large enough: a 64-byte array serves a length of 40, but a length of 100
               // gets a new array.
               if (rowBuffer.isLastParameterBlobSegment()) {
                  int len = rowBuffer.readParameterBlobSize();
                  byte[] readData = null;
                  if (value.getType() == 18 && !value.isSetAsInputStream ()) {
                     readData = value.getByteArray();
                  }
                  if (readData == null || readData.length < len) readData = new byte[len];
                  rowBuffer.readBytes(readData,0,len);
                  value.setByteArray(readData,len);
               } else {
                  InputStream is = value.getBinaryStream ();
                  StreamReaderInputStream contentStream;
                  if (is instanceof StreamReaderInputStream) {
                     contentStream = (StreamReaderInputStream) is;
                  } else {
                     contentStream = new StreamReaderInputStream();
                     value.setInputStream(contentStream);
                  }
                  contentStream.setSource(rowBuffer.readBlobStreamReader());
               }
            }
            break;
            case 13:    // date
               DateTimeUtil.setAsDate(value,rowBuffer.readInt64(),3,null);
               break;
            case 14:    // time
               DateTimeUtil.setAsTime (value,rowBuffer.readInt64(),3,null);
               break;
            case 15:    // timestamp
               DateTimeUtil.setAsTimestamp (value,rowBuffer.readTimestamp(),rowBuffer.readTimestampNanos(),3,null);
               break;
            case 16:    // string
               value.setString(rowBuffer.readString ());
               break;
            }
         }
         // Every parameter is set on the state, including those set to null.
         QueryEngine.setParameter (state,i,value);
      }
   }

   /**
    * handle a connect request
    */
   private final void handleConnect() throws SQLException, IOException {
      // Stays false unless the reply was written, and the finally block uses it to release
      // resources on any failure.
      boolean requestFinished = false;     // set to true when the request is finished
      if (!serverConnection.server.registerConnection(serverConnection)) {
         serverConnection.connectionError(null);
      }
      try {
         serverConnection.connectionProperties = new Properties();
         // Properties are read only when readParams returns 4: string keys and values in pairs,
         // ending when the token after a value is not 13.
         int paramType = streamReader.readParams();
         if (paramType == 4) {
            streamReader.next();
            while (streamReader.next() == 10)  {
               String key = streamReader.readString();
               streamReader.next(12);
               String value = streamReader.readString();
               serverConnection.connectionProperties.put(key,value);
               if (streamReader.next() != 13)break;
            }
            streamReader.next(5);
         }
         streamReader.skipToEndOfObject ();
         // Keys are normalized before "database" is read, so any spelling of that key in upper or
         // lower case is found.
         normalizeProperties ();
         serverConnection.storeName = serverConnection.connectionProperties.getProperty ("database");
         if (serverConnection.openConnection()) {
            //-- tell the caller which version of the connection protocol we are using --
            serverConnection.storeVersion = SqlHelp.getStoreVersion(serverConnection.getCon());
            // rowBuffer exists only after a successful connect, and it is bound to both streams so
            // the parameter and out-parameter code can use it.
            rowBuffer = new DbxRowBuffer();
            rowBuffer.setDbxStreamReader(streamReader);
            rowBuffer.setDbxStreamWriter(streamWriter);
            rowBuffer.setClient(false);
            // The reply holds the request id, the server name and the protocol version.
            streamWriter.writeResultObjectStart();
            streamWriter.writeInt(serverConnection.requestId);
            streamWriter.writeValueSeparator();
            streamWriter.writeString("BlackfishSQL");                // servername
            streamWriter.writeValueSeparator();
            streamWriter.writeInt(DbxJSonStreamWriter.PROTOCOL_VERSION);
            streamWriter.writeArrayEnd();
            streamWriter.writeObjectEnd();
            streamWriter.flush();
            requestFinished = true;
         }
      }
      catch (TxException te) {
         // Error code 6020 rejects the connection without connectionError; the finally block still
         // releases resources.
         if (te.getErrorCode() == 6020) {
            serverConnection.rejectConnection();
            return;
         }
         serverConnection.connectionError (te);
      }
      catch (Exception ex) {
         if (ex.getMessage() == "shutdownServer") {
            // A "shutdownServer" message is thrown on so the shutdown is not treated as a
            // connection error.
            throw (RuntimeException)ex;
         }
         DataStoreConnection con = serverConnection.getCon();
         if (con != null && con.isOpen()) {
         }
         serverConnection.connectionError (ex);
      }
      finally {
         // On failure the multiplex is closed only when nothing else uses it, and its threads are
         // stopped before resources are released.
         if (requestFinished == false) {
            if (serverConnection.multiplex.useCount < 1) {
               serverConnection.multiplex.close();
               serverConnection.multiplex.deactivateThreads(); // the refused session ends: no read on its closed socket
            }
            serverConnection.releaseResources(false);
         }
      }
      return;

   }

   /**
    * map variants of the connection properties to normalized strings that will be accepted by the driver manager.
    */
   private final void normalizeProperties() {
      // Runs in two passes: the first maps each recognized key, in any case, to its standard name
      // in newP, and the second moves the values, so connectionProperties is not changed while its
      // keys are being enumerated.
      Enumeration p;
      p = serverConnection.connectionProperties.keys();
      Properties newP = new Properties();
      while (p.hasMoreElements()) {
         String key = p.nextElement().toString();
         serverConnection.connectionProperties.getProperty (key);
         String normKey = null;
         if (key.equalsIgnoreCase ("database")) {
            normKey = "database";
            newP.setProperty (key, normKey);
            continue;
         }
         if (key.equalsIgnoreCase ("user_name")) {
            // "user_name" becomes "user", so "USER_NAME"="x" ends up as "user"="x"; keys that are
            // not recognized are left as they are.
            normKey = "user";
            newP.setProperty (key, normKey);
            continue;
         }
         if (key.equalsIgnoreCase ("password")) {
            normKey = "password";
            newP.setProperty (key, normKey);
            continue;
         }
      }
      //-- map properties to the standard ones  --
      p = newP.keys();
      while (p.hasMoreElements()) {
         String key = p.nextElement().toString();
         String oldKey = newP.getProperty (key);
         String value = serverConnection.connectionProperties.getProperty (key);
         serverConnection.connectionProperties.remove (key);
         serverConnection.connectionProperties.setProperty (oldKey, value);
      }
   }

   private final void handleGetInfo() {
      // Info types other than the two checked below are answered with an empty string.
      String info = "";
      streamReader.readParams();
      String infoType = streamReader.readString();

      if (infoType.equals("DriverDataTypes")) {
         info = dataTypesDescriptor;
      } else if (infoType.equals("ProductVersion")) {
         info = "008.003.018.000 Java";
      }
      streamReader.skipToEndOfObject ();
      streamWriter.writeResultObjectStart();
      streamWriter.writeString(info);
      streamWriter.writeArrayEnd();
      streamWriter.writeObjectEnd();
      streamWriter.flush();
   }

   private final void handleRollbackSavepoint() {
      Savepoint sp1;
      // The request gives a commit flag and a 1-based savepoint level; every level from the top
      // down to that one is removed.
      int saveLevel = savepoints.size();
      sp1 = null;
      //             sp1 = null if this is a commit
      //          savepointID = savepoint ID in the list (1,2,3,...)
      streamReader.readParams();
      boolean commit = streamReader.readBoolean();
      streamReader.nextValueSeparator ();
      int savepointID = streamReader.readInt ();
      streamReader.skipToEndOfObject ();
      if (saveLevel > 0) {
         // A target savepoint is looked up only for a rollback with more than one level; with size
         // 3 and id 2, the loop removes indexes 2 and 1, and the transaction is rolled back to the
         // savepoint stored at index 1.
         if (saveLevel > 1 && !commit) {
            sp1 = (Savepoint)savepoints.elementAt(savepointID - 1);
         }
         // discard savepoints
         while (saveLevel >= savepointID) {
            savepoints.removeElementAt(--saveLevel);
         }
         // Dropping to level zero ends the whole transaction by commit or rollback, then restores
         // the settings saved by the first set-savepoint request.
         if (saveLevel == 0) {
            if (commit) {
               serverConnection.getQueryEngine().commit();
            }
            else {
               serverConnection.getQueryEngine().rollback(null);
            }
            if (savedReadOnlyTx != serverConnection.getCon().isReadOnlyTx ()) {
               serverConnection.getCon().setReadOnlyTx(savedReadOnlyTx);
            }
            // Auto-commit is restored only when it was on before and is off now.
            if (savedAutoCommit && !serverConnection.getQueryEngine().isAutoCommit()) {
               serverConnection.getQueryEngine().setAutoCommit(savedAutoCommit);
            }
            if (serverConnection.getCon().getTxIsolation() != savedTxIsolation) {
               serverConnection.getCon().setTxIsolation(savedTxIsolation);
            }
         }
         else {
            if (sp1 != null) serverConnection.getQueryEngine().rollback(sp1);
         }
      }

      // A void result is written whatever level was reached.
      streamWriter.writeResultVoidObject();
   }

   private final void handleSetSavepoint() {
      if (savepoints == null) {
         savepoints = new Vector();
      }
      // save state of auto-commit
      int saveCount = savepoints.size();
      // Settings are captured only when the first level opens, so nested levels do not overwrite
      // them.
      if (saveCount == 0) {
         savedAutoCommit = serverConnection.getQueryEngine().isAutoCommit ();
         savedTxIsolation = serverConnection.getCon().getTxIsolation ();
         savedReadOnlyTx = serverConnection.getCon().isReadOnlyTx ();
      }
      streamReader.readParams();
      int txLevel = streamReader.readInt ();
      streamReader.skipToEndOfObject ();
      // The client code is mapped now; -1 means read-only.
      txLevel = toProtocolIsolation(txLevel);
      if (saveCount == 0) {
         // A read-only request changes neither the isolation level nor auto-commit; otherwise the
         // level is set and auto-commit is turned off if it was on.
         if (txLevel == -1) {    // read-only transaction
            serverConnection.getCon().setReadOnlyTx(true);
         }
         else {
            serverConnection.getCon().setTxIsolation(txLevel);
            if (savedAutoCommit) {
               serverConnection.getQueryEngine().setAutoCommit(false);
            }
         }
         savepoints.add(null); // add the first null savepoint
      }
      else {
         // Later levels push a real savepoint; the requested isolation code is read but not
         // applied to them.
         savepoints.add(BSavepoint.create (null));
      }
      // return the new savepoint level
      streamWriter.writeResultObject (saveCount + 1);
   }

   private final void handleCloseState() throws IOException {
      DbxJSonStreamReader oldReader = streamReader;
      streamReader.readParams();
      int stateId = streamReader.readInt ();
      // Only the result cursor is closed; the state stays available for another execute.
      serverConnection.closeResultCursor2(stateId, true);
      oldReader.skipToEndOfObject ();
   }

   private final void handleReleaseState() {
      DbxJSonStreamReader oldReader = streamReader;
      streamReader.readParams();
      int stateId = streamReader.readInt ();
      // The whole state is closed through closeStateAt, not only its cursor.
      serverConnection.closeStateAt(stateId);
      oldReader.skipToEndOfObject ();
   }

   private final void handleReadBlob() throws IOException {
      boolean forceRread = false;
      InputStreamStreamReader sr;
      DbxJSonStreamReader reader = streamReader;
      DbxJSonStreamWriter writer = streamWriter;
      streamReader.readParams();
      State state;
      // The fields are state id, row number, row address and column, with an optional force-reread
      // flag after a further 13 token.
      int stateId = streamReader.readInt();
      streamReader.nextValueSeparator ();
      int rowNumber = streamReader.readInt ();
      streamReader.nextValueSeparator ();
      long address = streamReader.readLong ();
      streamReader.nextValueSeparator ();
      int oldColumn = streamReader.readInt ();
      if (streamReader.next() == 13) {
         forceRread = streamReader.readBoolean ();
      }
      reader.skipToEndOfObject ();
      state = serverConnection.getState(stateId);
      // A blob already cached for this row is reused as it is.
      RowBlob rb = serverConnection.findRowBlob (state, rowNumber, false);
      if (rb == null) {
         Cursor cursor = state.getResultCursor();
         // With the cursor closed or a reread forced, the blob cached under the column number is
         // used.
         if (cursor == null || forceRread) {
            // the cursor is closed or a re-read is forced -- use the cached blob
            rb = serverConnection.findRowBlob (state,oldColumn, true);
            sr = (InputStreamStreamReader)rb.dbxInputStreamReader;
         } else {
            // Table cursors are first moved to the row address sent by the client.
            if (cursor.isTable()) {
               cursor.findPosition(address);
            }
            Variant v = new Variant();
            // get the stream from the cursor and cache it for possible re-read
            cursor.getStreamValue(oldColumn, v);
            InputStream is = v.getBinaryStream();
            // The new stream is cached under the row number so later requests for this row reuse
            // it.
            rb = serverConnection.addRowBlob (state,rowNumber,address,is);
            sr = new InputStreamStreamReader();
            sr.input = is;
            rb.dbxInputStreamReader = sr;
         }
      } else {
         sr = (InputStreamStreamReader)rb.dbxInputStreamReader;
      }
      writer.writeResultObjectStart();
      // The data object is written straight from the stream reader.
      writer.writeDataObject(sr);
      writer.writeArrayEnd();
      writer.writeObjectEnd();
      writer.flush();
   }

   /**
    * process one request; returns false when the connection should end
    */
   final synchronized boolean dispatchRequest() throws IOException, SQLException {
      DbxJSonStreamReader oldReader = streamReader;
      // A closing connection is shut down and a removed one just ends; both return false to stop
      // the request loop.
      if (serverConnection.closing) {
         serverConnection.connectionError(null);
         serverConnection.shutdown(1, false);
         return false;
      }
      if (serverConnection.removed) {
         serverConnection.connectionError(null);
         return false;
      }
      try {
         // The string code of the current request picks the handler, and unknown codes have their
         // object skipped.
         switch (oldReader.getStringCode()) {
         case 4: // connection
            handleConnect();
            break;
         case 5: // shutdown
            oldReader.skipToEndOfObject ();
            // A shutdown request returns false so the caller stops reading.
            serverConnection.shutdown(1,true);
            return false;
         case 7:
            handlePrepare();
            break;
         case 8:
            handleExecute();
            break;
         case 9:
            handleReleaseState();
            break;
         case 10:
            handleCloseState();
            break;
         case 16:
         {
            int stateId;
            long peekIndex;
            // A row fetch reads a state id and a start index, then sends rows from that index with
            // Integer.MAX_VALUE as the limit.
            oldReader.readParams();
            stateId = streamReader.readInt();
            streamReader.nextValueSeparator();
            peekIndex = streamReader.readLong();
            streamReader.skipToEndOfObject();
            serverConnection.sendRows(serverConnection.getState(stateId).getResultCursor(), peekIndex, Integer.MAX_VALUE, false);
            streamWriter.flush();
         }
         break;
         case 20:
            handleSetSavepoint();
            break;
         case 21:
            handleRollbackSavepoint();
            break;
         case 22:
            handleReadBlob();
            break;
         case 23:
            handleExecuteNext();
            break;
         case 24:
            handleGetInfo();
            break;
         default:
            oldReader.skipToEndOfObject ();
         }
      }
      catch (Exception e) {
         // Handler exceptions are reported and the loop goes on; it ends only if reporting itself
         // throws.
         try {
            serverConnection.connectionError(e);
         }
         catch (Exception ex) {
            return false;
         }
      }
      return true;
   }

   /**
    * The reader, writer and server connection must all be set before dispatchRequest is called.
    */
   public void setDbxStreamWriter(DbxJSonStreamWriter writer) {
      streamWriter = writer;
   }

   public void setDbxStreamReader(DbxJSonStreamReader reader) {
      streamReader = reader;
   }

   public final void setServerConnection(ServerConnection sc) {
      serverConnection = sc;
   }
}
