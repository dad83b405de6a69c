package com.borland.datastore.javax.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.driver.ServerConnection;
import com.borland.datastore.driver.SqlState;
import com.borland.datastore.driver.StreamReader;
import com.borland.datastore.driver.StreamWriter;
import com.borland.datastore.jdbc.JdbcHelp;
import com.borland.datastore.query.SqlLog;
import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.jb.util.ExceptionChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * A server-side handler for XA requests arriving on a ServerConnection.
 */
public class JXAServer extends JXA
{
  /**
   * Connection the requests arrive on and replies go out on; close unbinds this handler from it.
   */
  ServerConnection connection2;

  /**
   * Write an error reply to the client.
   * @param logContext log context used to log the error
   * @param writer StreamWriter on which to write
   * @param reader StreamReader of the request
   * @param throwable An exception representing the error.
   * @param errorCode errorCode
   * @throws SQLException on output error
   */
  private static void writeErrorResponse(PrintLogContext logContext, StreamWriter writer, StreamReader reader,
    Exception throwable, int errorCode)
    throws SQLException
  {
    // Error reply layout: tag byte 77, the original message, then the int XA error code.
    SqlState.log(logContext, throwable);
    String msg = ExceptionChain.getOriginalMessage(throwable);
    writer.writeReq((byte) 77);
    writer.writeStringNoEx(reader, msg);
    writer.writeInt(errorCode);
    writer.send();
  }

  /**
   * Each opcode reads its arguments in a fixed order: the length-prefixed xid first, then any int
   * flag, matching what the client writes.
   */
  private final void dispatchRequest(int opcode, StreamWriter writer, StreamReader reader)
    throws SQLException
  {
    try
    {
      switch (opcode)
      {
        case 2: // start
        {
          Xid xid = new XAXid(readByteArray(reader), 0);
          start(xid, reader.readInt32());
          // Success for start, end, commit, rollback, forget and timeout is a bare acknowledgement
          // with no payload.
          acknowledgeConnection();
          break;
        }
        case 3: // end
        {
          Xid xid = new XAXid(readByteArray(reader), 0);
          end(xid, reader.readInt32());
          acknowledgeConnection();
          break;
        }
        case 4: // prepare
        {
          Xid xid = new XAXid(readByteArray(reader), 0);
          int result = prepare(xid);
          // Data replies start with tag byte 76; for prepare it is followed by the int vote
          // returned by prepare.
          writer.writeReq((byte) 76);
          writer.writeInt(result);
          writer.send();
          break;
        }
        case 5: // commit
        {
          Xid xid = new XAXid(readByteArray(reader), 0);
          // The one-phase flag travels as an int; only 1 selects one-phase, and any other value
          // means two-phase.
          commit(xid, reader.readInt32() == 1);
          acknowledgeConnection();
          break;
        }
        case 6: // rollback
        {
          Xid xid = new XAXid(readByteArray(reader), 0);
          rollback(xid);
          acknowledgeConnection();
          break;
        }
        case 7: // recover
        {
          int flag = reader.readInt32();
          Xid[] xids = recover(flag);
          writer.writeReq((byte) 76);
          // Reply is the count, then, if non-zero, one stream with a 4-byte length and the
          // serialized bytes per xid. For example, one xid with a 3-byte bqual and a 5-byte gtrid
          // serializes to 16 bytes, so the stream is 20 bytes.
          writer.writeInt(xids.length);
          if(xids.length > 0)
          {
            byte[] tempbytearray;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] lengthInt = new byte[4];
            // write each xid to a byte array, then write the stream
            for(int i=0; i<xids.length; i++)
            {
              tempbytearray = XAXid.toByteArray(xids[i]);
              DbxFieldPacker.packInt(lengthInt, 0, tempbytearray.length);
              bos.write(lengthInt);
              bos.write(tempbytearray);
            }
            writer.writeInputStream(reader, new ByteArrayInputStream(bos.toByteArray()));
          }
          writer.send();
          break;
        }
        case 8: // forget
        {
          Xid xid = new XAXid(readByteArray(reader), 0);
          forget(xid);
          acknowledgeConnection();
          break;
        }
        case 9: // set transaction timeout
        {
          setTransactionTimeout(reader.readInt32());
          acknowledgeConnection();
          break;
        }
        case 10: // close
        {
          close();
          // Close sends no acknowledgement; once unbound, further requests on this connection get
          // XAER_RMERR until a new open.
          JdbcHelp.setJXAServer(connection2, null);
          break;
        }
      }
    }
    catch(XAException xaex)
    {
      // XA failures go back to the client as an error reply carrying the XA error code.
      writeErrorResponse(((JXAResource) this).logContext, writer, reader, xaex, xaex.errorCode);
    }
    catch(Exception e)
    {
      // Any other exception is reported through the server connection rather than as an XA error
      // reply.
      if (opcode == 1)
      {
        // handle it the ServerConnection way.
        JdbcHelp.connectionError(connection2, e);
      }
      else
      {
        connection2.runtimeError(e);
      }
    }
  }
  /**
   * Read an int that identifies the length of the following array of bytes. Then read in and return
   * the byte array itself.
   * @param reader The StreamReader to read from.
   * @return The read byte array.
   * @throws IOException If there is an I/O error.
   */
  private static final byte[] readByteArray(StreamReader reader) throws IOException
  {
    // Upper bound is 4 + 2 + 32767 + 2 + 32767 = 65542 bytes; a negative or larger length is
    // rejected before anything is allocated.
    int length = reader.readInt32();
    // a serialized xid holds a format id and two short-length-prefixed byte arrays
    if (length < 0 || length > 4 + 2 + Short.MAX_VALUE + 2 + Short.MAX_VALUE)
    {
      throw new IOException("Invalid XA transaction id length: " + length);
    }
    byte[] theByteArray = new byte[length];
    reader.read(theByteArray, 0, theByteArray.length);
    return theByteArray;
  }

  /**
   * Write an acknowledgement to the client
   * @throws SQLException on error
   */
  private final void acknowledgeConnection() throws SQLException
  {
    connection2.acknowledge();
  }

  /**
   * Handle an incoming XA request from a connection.
   * @param connection ServerConnection which has this JXA bound to it.
   * @param writer StreamWriter on which to write
   * @param reader StreamReader from which to read
   * @throws SQLException on error
   */
  public static final void handleRequest(ServerConnection connection, StreamWriter writer, StreamReader reader)
    throws SQLException
  {
    // The first byte of every XA request is the opcode; open (1) is handled here and every other
    // opcode goes to the bound handler.
    int opcode = reader.read();
    switch (opcode)
    {
      case 1: // open
      {
        if(connection.logContext.logXA)
          SqlLog.xaOpen(connection.logContext, JdbcHelp.getCon(connection));
        // Each open builds a handler with default properties and replaces any handler already
        // bound to the connection.
        DataSourceProperties properties=new DataSourceProperties();
        JXAServer xa0 = new JXAServer(JdbcHelp.getCon(connection), connection, properties);
        JdbcHelp.setJXAServer(connection, xa0);
        connection.acknowledge();
        break;
      }
      default:
      {
        JXAServer xa0 = JdbcHelp.getJXAServer(connection);
        if(xa0 != null)
        {
          xa0.dispatchRequest(opcode, writer, reader);
        }
        else
        {
          // Requests that arrive with no handler bound (before open or after close) are answered
          // with XAER_RMERR.
          XAException xaex = new XAException(XAException.XAER_RMERR);
          writeErrorResponse(connection.logContext, writer, reader, xaex, xaex.errorCode);
        }
      }
    }
  }

  /**
   * Constructor that takes DataSourceProperties.
   * @param aConnection The JDBC Connection object passed by the server.
   * @param aServerConnection the ServerConnection to bind to this JXAServer.
   * @param properties The DataSourceProperties of the JXAServer
   */
  public JXAServer(DataStoreConnection aConnection, ServerConnection aServerConnection,
    DataSourceProperties properties)
  {
    super(properties);
    bind(aConnection);
    this.connection2 = aServerConnection;
  }
}
