/*
 * A JDBC-style connection that talks to a remote database server over a socket stream shared
 * through a multiplex. Almost every request is written to streamWriter while holding a lock on the
 * writer and then sent; most then wait for the reply with streamReader.request() before reading
 * result values, so a request and its reply never interleave with another thread's traffic. init
 * connects the stream and runs the handshake, which reads the server's mirror list and may move
 * the connection to another mirror. A group of methods sends mirror administration requests, each
 * as request code 49 followed by a sub-command. After a link failure, rollback and
 * recoverFromMirror reconnect through tryMirrors, which reapplies the cached session state and
 * statements on the new stream.
 */
package com.borland.datastore.driver;

import com.borland.datastore.MirrorStatus;
import com.borland.datastore.PrintLog;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.PrintLogMultiplex;
import com.borland.datastore.query.SqlLog;
import com.borland.platform.system.PlatformUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RDriverConnection extends BConnection
{
  /**
   * Database string recorded by handshake; close passes it to the connection log.
   */
  private String databaseName;

  /**
   * Set to 1 by handshake, and replaced by an int from the server when the reply's request code is
   * 81; isVersion7 tests it for 1.
   */
  int protocolVersion;

  // set while a failover to another mirror is in progress
  private boolean failingOver;

  private long startTime;

  /**
   * Clone of the connect properties made by readMirrorList; tryMirrors and connectToMirror
   * overwrite host, port and database in it before each reconnect.
   */
  Properties connectionProperties;

  /**
   * Statements that tryMirrors re-initialises, re-prepares and re-binds on the new stream after a
   * failover; readMirrorList replaces it with an empty Vector.
   */
  Vector statements;

  /**
   * When non-empty, tryMirrors runs "set role" with this name on the new connection.
   */
  String roleName;

  /**
   * Last level passed to setTransactionIsolation, reapplied by tryMirrors; getTransactionIsolation
   * asks the server instead of reading it.
   */
  int transactionIsolation;

  private String sessionName;

  public void setDriverPrintLog(PrintLog pl)
  {
    logContext.setDriverPrintLog(pl);
  }

  // mirror functions

  public final void copyBlocks(long srcpos, long dstpos, int len)
  throws SQLException
  {
    // Holding the writer's monitor across send and request() keeps the request and its reply
    // together, so no other thread can send in between or consume this reply.
    synchronized (streamWriter)
    {
      // Mirror requests start with code 49 and an int sub-command (21 here), followed by the
      // arguments in the order the server reads them.
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(21);
      streamWriter.writeLong(srcpos);
      streamWriter.writeLong(dstpos);
      streamWriter.writeInt(len);
      streamWriter.send();
      streamReader.request();
    }
  }

  public final void setLastKnownReplay(long replaypos, long replayseq)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(20);
      streamWriter.writeLong(replaypos);
      streamWriter.writeLong(replayseq);
      streamWriter.send();
      streamReader.request();
    }
  }

  public final byte[] readLogBlock(int offset, int length, byte[] buf)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(19);
      streamWriter.writeInt(offset); // start of block
      streamWriter.writeInt(length); // length of block
      streamWriter.send();

      streamReader.request();
      // The server sends the block length first; a null buf is allocated at exactly that length,
      // while a caller-supplied buf is used as given and must be at least len bytes long.
      int len = streamReader.readInt32();
      if (buf == null)
        buf = new byte[len];
      streamReader.read(buf, 0, len);
      return buf;
    }
  }

  public final boolean checkLog(long pos, long seq)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(22);
      streamWriter.writeLong(pos);
      streamWriter.writeLong(seq);
      streamWriter.send();
      streamReader.request();
      // just need to do this to make sure we get a valid response
      return true;
    }
  }

  public final boolean isVerifiedPrimary()
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(24);
      streamWriter.send();
      streamReader.request();
      // The reply is a single boolean, returned as is.
      return streamReader.readBoolean();
    }
  }

  public final boolean hasLogRecord(long pos, byte[] buf, int offset, int length)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(18);
      // offset is sent as its own value and does not shift the slice of buf that is written; the
      // bytes sent are always buf[0] through buf[length-1].
      streamWriter.writeLong(pos);
      streamWriter.writeInt(offset);
      streamWriter.writeInt(length);
      streamWriter.write(buf, 0, length);
      streamWriter.send();
      streamReader.request();
      return streamReader.readBoolean();
    }
  }

  public final MirrorStatus[] getAllMirrorStatus()
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(17);
      streamWriter.send();
      streamReader.request();
      // The reply is a count followed by that many status strings, each parsed by MirrorStatus; a
      // count of 0 yields an empty array.
      int len = streamReader.readInt32();
      MirrorStatus[] stats = new MirrorStatus[len];
      for (int i = 0; i < len; i++)
      {
        String statStr = streamReader.readString();
        stats[i] = new MirrorStatus(statStr);
      }
      return stats;
    }
  }

  public final MirrorStatus getMirrorStatus()
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(16);
      streamWriter.send();
      streamReader.request();
      String statStr = streamReader.readString();
      MirrorStatus ms = new MirrorStatus(statStr);
      return ms;
    }
  }

  public final void detach(MirrorStatus ms)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(11);
      // The mirror status travels as its string form, the same text that getMirrorStatus parses
      // back.
      streamWriter.writeString(streamReader,ms.toString());
      streamWriter.send();
      streamReader.request();
    }
  }

  public final void truncateReadOnlyMirrorTo(MirrorStatus ms, int pos)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(23);
      streamWriter.writeString(streamReader,ms.toString());
      streamWriter.writeInt(pos);
      streamWriter.send();
      streamReader.request();
    }
  }

  public final void attach(int command, MirrorStatus ms, MirrorStatus primaryMS, long id)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      // The caller chooses the sub-command; ms, a false flag and id follow.
      streamWriter.writeInt(command);
      streamWriter.writeString(streamReader, ms.toString());
      streamWriter.writeBoolean(false);
      streamWriter.writeLong(id);
      streamWriter.send();
      streamReader.request();
      // read toggled mirror status
      String primaryMSStr = streamReader.readString();
      // parseValues overwrites the caller's primaryMS, so the result reaches the caller through
      // that argument rather than through a return value.
      primaryMS.parseValues(primaryMSStr);
      // a second status string follows and is skipped
      streamReader.readString();
    }
  }

  public final Object[] readAnchor()
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(7);
      streamWriter.send();
      streamReader.request();
      // The reply is a 64-bit value followed by a length-prefixed byte block, returned as a
      // two-element array: index 0 holds a Long and index 1 a byte[].
      Object[] obs = new Object[2];
      obs[0] = new Long(streamReader.readInt64());
      obs[1] = readByteBlock();
      return obs;
    }
  }

  public final void commitSetPrimary(long id, boolean val1, boolean val2, long val3, boolean val4, boolean val5)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(6);
      streamWriter.writeLong(id);
      streamWriter.writeBoolean(val1);
      streamWriter.writeBoolean(val2);
      streamWriter.writeLong(val3);
      streamWriter.writeBoolean(val4);
      streamWriter.writeBoolean(val5);
      streamWriter.send();
      streamReader.request();
    }
  }

  public final void prepareSetPrimary(String val, String val1, String val2,
                                       long val3, long val4, boolean fEnsureSynchronized, boolean fValidated, boolean fsetFailOver)
                                       throws SQLException
  {
    synchronized (streamWriter)
    {
      // The eight arguments go out in declared order: three strings, two longs, then three
      // booleans.
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(5);
      streamWriter.writeString(streamReader, val);
      streamWriter.writeString(streamReader, val1);
      streamWriter.writeString(streamReader, val2);
      streamWriter.writeLong(val3);
      streamWriter.writeLong(val4);
      streamWriter.writeBoolean(fEnsureSynchronized);
      streamWriter.writeBoolean(fValidated);
      streamWriter.writeBoolean(fsetFailOver);
      streamWriter.send();
      streamReader.request();
    }
  }


  /**
   * Takes no lock of its own; callers use it inside their synchronized block after request(). It
   * reads a 32-bit length, then that many bytes.
   */
  private final byte[] readByteBlock()
  {
    int len = streamReader.readInt32();
    byte[] buf = new byte[len];
    streamReader.read(buf,0,len);
    return buf;
  }

  public final void mirrorCreate(int preserve, long maxpct, int page, long incr, long maxsize)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(3);
      streamWriter.writeInt(preserve);
      streamWriter.writeLong(maxpct);
      streamWriter.writeInt(page);
      streamWriter.writeLong(incr);
      streamWriter.writeLong(maxsize);
      streamWriter.send();
      streamReader.request();
    }
  }

  public long endMirrorSynch(long seqPos) throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(2);
      streamWriter.writeLong(seqPos);
      streamWriter.send();
      streamReader.request();
      // The reply is one 64-bit value, returned unchanged.
      return streamReader.readInt64();
    }
  }

  public final long startMirrorSynch() throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(1);
      streamWriter.send();
      streamReader.request();
      return streamReader.readInt64();
    }
  }

  /**
   * forceLog forces the log head to the specified point.
   * @param logFileId long
   * @param logPosition long
   * @throws SQLException
   */
  public void forceLog(long logFileId, long logPosition) throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 49);
      streamWriter.writeInt(12);
      streamWriter.writeLong(logFileId);
      streamWriter.writeLong(logPosition);
      streamWriter.send();
      streamReader.request();
    }
  }

  // driver functions

  public void writeBlock(int fileId, int block, byte[] buf, int length, int flags)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      // Unlike the mirror requests, no reply is awaited after send, so the method returns as soon
      // as the block is written.
      streamWriter.writeReq((byte) 48);
      streamWriter.writeInt(fileId);
      streamWriter.writeInt(block);
      streamWriter.writeInt(0);
      streamWriter.writeInt(length);
      streamWriter.writeInt(flags);
      streamWriter.write(buf,0,length);
      streamWriter.send();
    }
  }

  public void perfWrite(InputStream is, byte[] buf, int len)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 46);
      streamWriter.writeInt(len);
      streamWriter.writeInputStream(streamReader,is);
      streamWriter.send();
      // With len of 0 no reply is awaited; otherwise the call waits for the server's
      // acknowledgement.
      if (len > 0)
        streamReader.request();
    }
  }

  /**
   * The reader and writer come from the same SocketMultiplex.connect call in connectStream; a null
   * writer marks the connection as closed.
   */
  protected StreamReader streamReader;
  protected StreamWriter streamWriter;

  public StreamWriter getStreamWriter()
  {
    return streamWriter;
  }

  /**
   * This asks the server every time rather than returning the cached transactionIsolation field.
   */
  public int getTransactionIsolation()
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 24);
      streamWriter.send();
      streamReader.request();
      return streamReader.readInt32();
    }
  }

  public void setTransactionIsolation(int level) throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 23);
      streamWriter.writeInt(level);
      streamWriter.send();
      // No reply is awaited; the level is cached so that tryMirrors can reapply it on a new
      // stream.
      transactionIsolation = level;
    }
  }

  public boolean isReadOnly()
  throws SQLException
  {
    // This returns the cached flag without a round trip; setReadOnly, init and readMirrorList keep
    // it current.
    return readOnly;
  }

  public void setReadOnly(boolean readOnly)
  throws SQLException
  {
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 16);
      streamWriter.writeBoolean(readOnly);
      streamWriter.send();
      streamReader.request();
      // The flag changes only after the server replies, so a failed request leaves it unchanged.
      this.readOnly = readOnly;
    }
  }

  public boolean isClosed()
  {
    // Reading the field once into a local means a concurrent close that sets it to null cannot
    // cause a NullPointerException between the check and the call.
    StreamWriter sw = this.streamWriter;
    return sw == null || sw.isClosed();
  }

  void close(boolean destroySession)
  throws SQLException
  {
    // The writer is taken into a local before locking, because the field is cleared to null
    // partway through the close.
    StreamWriter sw = this.streamWriter;
    if (sw != null)
    {
      // Locks are taken in the same order as in recoverConnection, the multiplex lock first and
      // then the writer, so the two paths cannot deadlock each other.
      synchronized (sw.multiplex.lock)
      {
        synchronized (sw)
        {
          if (sw != null)
          {
            // don't check for closed connection
            int ret;
            // On a stream that is already closed no request can be sent, so this connection is
            // only removed from the multiplex user count.
            if (sw.isClosed())
            {
              streamWriter = null;
              ret = sw.multiplex.decrementUsers();
            }
            else
            {
              // Rollback must run while streamWriter is still set, because it sends its request
              // through that field.
              if (!destroySession)
                rollback();
              if (logContext.logConnect)
                SqlLog.close(logContext, this, databaseName);
              streamWriter = null;
              // The default of 1 keeps the shared multiplex running when the session is kept,
              // since the later check for a value below 1 then fails.
              ret = 1;
              if (!sw.multiplex.keepsSession()) // option to not send the destroySession instruction
              {
                // Request 2 carries the user count left after this connection is removed.
                sw.writeReq((byte) 2);
                ret = sw.multiplex.decrementUsers();
                sw.writeInt(ret);
                sw.send();
              }
              // Any error while waiting for the acknowledgement is swallowed, so the close still
              // reaches multiplex shutdown and sw.close().
              try
              {
                // wait for the acknowledgment of the closure, if any
                streamReader.request();
              }
              catch (SQLException sqlex)
              {
              }
            }
            // no users left on the socket path
            if (ret < 1)
            {
              // Only the last user of the socket path shuts the multiplex down.
              sw.multiplex.shutdown();
            }
            sw.close();
          }
        }
      }
    }
  }

  public void close()
  throws SQLException
  {
    // The public close always destroys the session, so no rollback request is sent first.
    close(true);
  }

  public void rollback()
  throws SQLException
  {
    // The flag is read before the attempt. If recovery is already pending, no rollback is sent and
    // the connection is rebuilt instead.
    boolean recover = streamReader.multiplex.needsRecovery;
    if (!recover)
    {
      try
      {
        if (streamWriter.isClosed())
          SqlState.connectionHasBeenClosed();
        if (logContext.logTransactions)
          SqlLog.rollback(logContext,this);
        synchronized (streamWriter)
        {
          streamWriter.writeReq((byte) 19);
          streamWriter.send();
          streamReader.request();
        }
      }
      catch (Exception x)
      {
        // When the failure itself set needsRecovery, rollback calls itself once; that second call
        // sees the flag and goes to recoverConnection. Any other failure is reported through
        // genericError.
        if (!recover && streamReader.multiplex.needsRecovery)
          rollback();
        else
          SqlState.genericError(logContext,x);
      }
    }
    else
      recoverConnection();
  }

  public void commit()
  throws SQLException
  {
    if (streamWriter.isClosed())
      SqlState.connectionHasBeenClosed();
    if (logContext.logTransactions)
      SqlLog.commit(logContext, this);
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 18);
      streamWriter.send();
      streamReader.request();
    }
  }

  /**
   * Defaults to true and is cached locally; recoverFromMirror uses it to decide whether to
   * reconnect at once.
   */
  boolean autoCommit = true;

  public boolean getAutoCommit() throws SQLException
  {
    return autoCommit;
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    if (streamWriter.isClosed())
      SqlState.connectionHasBeenClosed();
    synchronized (streamWriter)
    {
      streamWriter.writeReq((byte) 14);
      streamWriter.writeBoolean(autoCommit);
      streamWriter.send();
      // No reply is awaited; the value is cached for getAutoCommit and for replay by tryMirrors.
      this.autoCommit = autoCommit;
    }
  }

  public void prepareCall(RDriverStatement rds, String sql, int retType, int procColumns) throws SQLException
  {
    rds.init(this, false, retType, procColumns, false);
    rds.prepare(sql, 1);
  }

  public void prepareStatement(RDriverStatement rds, String sql, int retType, int procColumns) throws SQLException
  {
    rds.init(this, false, retType, procColumns, false);
    rds.prepare(sql, 1);
  }

  public BStatement createDriverStatement()
  throws SQLException
  {
    RDriverStatement statement = new RDriverStatement();
    // The second argument is true here, whereas prepareCall and prepareStatement pass false.
    statement.init(this, true, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, false);
    return statement;
  }

  public final void init(String host, String databaseName, Properties props)
  throws SQLException
  {
    // Each driver connection gets its own print log context rather than sharing one.
    logContext = new PrintLogContext(new PrintLogMultiplex());   // Driver Connections uses private Print Log
    LogController.isLogging(logContext);
    logContext.getPrintLogMultiplex().setChangeListener(logContext);
    logContext.initFilters();
    String db = parseConnectionString(databaseName, props);
    // The port defaults to 2508 when the properties do not set it.
    int port = getIntProperty("port", props, 2508);
    readOnly = getBooleanProperty("readOnlyTx", props, false);
    // This flag is passed as handshake's recovery argument; when it is true, the handshake sends
    // its requests without waiting for the version reply or reading the mirror list.
    boolean shutdownServer = getBooleanProperty("shutdownServer", props, false);
    String logFilters = getProperty("logFilters", props, null);
    connectStream(host, port, false, logFilters);
    try
    {
      handshake(streamWriter, host, db, props, shutdownServer);
    }
    catch (SQLException ex)
    {
      // The first stream is released before the error code is examined, so a failed handshake does
      // not keep a user on the multiplex.
      releaseStream();
      // Only error 3057 leads to a second attempt; every other error is rethrown after the
      // release.
      if (ex.getErrorCode() != 3057)
        throw ex;
      // error 3057: connect again with the sockets flag set and repeat the handshake
      boolean ok = false;
      connectStream(host, port, true, logFilters);
      try
      {
        handshake(streamWriter, host, db, props, shutdownServer);
        ok = true;
      }
      finally
      {
        // If the second handshake fails, its stream is released too before the exception
        // propagates.
        if (!ok)
          releaseStream();
      }
    }
  }

  public final void init(Properties p)
  throws SQLException
  {
    // tryMirrors relies on this overload after writing the target mirror's host and database into
    // connectionProperties.
    String host = p.getProperty("host");
    String databaseName = p.getProperty("database");
    init(host, databaseName, p);
  }

  private final void connectStream(String host, int port, boolean sockets, String logFilters) throws SQLException
  {
    // Clearing the writer first means isClosed reports true if the connect fails.
    streamWriter = null;
    try
    {
      streamReader = SocketMultiplex.connect(port, host, sockets);
      streamWriter = streamReader.writer;
      streamWriter.logContext = logContext;
      if (logFilters != null)
        SqlLog.setDriverLogFilters(logContext, logFilters);
    }
    catch (IOException ioex)
    {
      String msg = ioex.getMessage();
      // A refused connection is reported as a URL error naming host and port; other I/O errors are
      // wrapped generically.
      if (msg != null && msg.startsWith("Connection refused"))
        SqlState.connectionUrlError(host,port);
      else
        SqlState.genericError(logContext, ioex);
    }
  }

  private final boolean tryMirrors(String type, boolean recover)
  throws SQLException
  {
    MirrorStatus[] oldMirrors = this.mirrors;
    int oldMirrorCount = mirrorCount;
    long oldMirrorId = currentMirrorId;
    // The statement list is saved because init, through readMirrorList, replaces this.statements
    // with a new Vector.
    Vector sts = this.statements;
    this.statements = new Vector();
    Exception failureException = null;
    boolean roTx = readOnly;
    // The mirror list is walked twice. The pass number is sent with failover sub-command 15, and
    // the first mirror that is fully restored ends both loops.
    for (int pass = 0; pass < 2; pass++)
      for (int i = 0; i < mirrorCount; i++)
      {
        MirrorStatus mirror = mirrors[i];
        // In recover mode only mirrors with instantSynch set are tried.
        if (recover && ! mirror.instantSynch)
        {
          continue;
        }
        try
        {
          connectionProperties.put("database", mirror.fileName);
          connectionProperties.put("port", Integer.toString(mirror.port));
          connectionProperties.put("host", mirror.host);
          // The reconnect always asks for read-only transactions; the connection's own read-only
          // state is restored afterwards from roTx.
          connectionProperties.put("readOnlyTx", Boolean.toString(true));
          connectionProperties.put("$CON_PURPOSE$", Integer.toString(3));
          // The current writer is parked and the field cleared so init builds a fresh stream. If
          // init throws, finally puts the old writer back so the catch below can release it.
          StreamWriter tsw = this.streamWriter;
          this.streamWriter = null;
          try
          {
            init(connectionProperties);
            tsw = null;
          }
          finally
          {
            // restore the old writer if the connect failed
            if (tsw != null)
              this.streamWriter = tsw;
          }
          MirrorStatus currentMirror = mirrors[i];
          // For an auto-failover mirror in recover mode, the server is asked to fail over, and
          // this connection's mirror must then be PRIMARY in the refreshed list. A non-auto mirror
          // in recover mode must already be a validated primary. Either failure raises error 19.
          if (currentMirror.autoFailOver)
          {
            if (recover)
            {
              // confirm that mirror is new primary
              synchronized (streamWriter)
              {
                streamWriter.writeReq((byte) 49);
                streamWriter.writeInt(15); // failover
                streamWriter.writeInt(pass);
                streamWriter.send();
                streamReader.request();
                // we receive an updated mirror list
                readMirrorList(connectionProperties, currentMirror.host, currentMirror.fileName);
                if (!findMirrorById(currentMirrorId).type.equals("PRIMARY"))
                {
                  SqlState.unexpectedError(logContext, 19, null);
                }
              }
            }
          }
          else
          {
            // confirm that mirror is new primary
            if (recover && (!currentMirror.isPrimary() || !currentMirror.validatedPrimary))
              SqlState.unexpectedError(logContext, 19, null);
          }
          // init changed readOnly through the readOnlyTx property, so auto-commit and the
          // read-only state held before this call are replayed here.
          setAutoCommit(autoCommit);
          setReadOnly(roTx);
          this.statements.removeAllElements();
          int statementsCount = sts.size();
          for (int st = 0; st < statementsCount; st++)
          {
            // Each old statement is pointed at the new multiplex and writer state, then
            // re-initialised, re-prepared if it has SQL, and has its open result closed (errors
            // ignored) before its registered parameters are sent again.
            RDriverStatement oldStatement = (RDriverStatement) sts.elementAt(st);
            oldStatement.streamReader.multiplex = streamReader.multiplex;
            oldStatement.streamWriter.multiplex = this.streamWriter.multiplex;
            oldStatement.streamWriter.state = this.streamWriter.state;

            oldStatement.init(this, oldStatement.serverPrepared, oldStatement.resultType, oldStatement.concurrency, false);
            if (oldStatement.sql != null)
              oldStatement.prepare(oldStatement.sql, 1);
            try
            {
              oldStatement.closeResult();
            }
            catch (Exception e)
            {
              // ignore
            }
            oldStatement.sendRegisteredParameters();
          }
          // This overrides the id that readMirrorList set from the server's list.
          currentMirrorId = currentMirror.id;
          // Isolation and role are reapplied last, on the already restored connection.
          this.setTransactionIsolation(this.transactionIsolation);
          if (this.roleName != null && this.roleName.length() > 0) {
            BStatement roleStatement = createDriverStatement();
            try
            {
              roleStatement.executeUpdate("set role " + this.roleName);
            }
            finally
            {
              roleStatement.close();
            }
          }
          return true;
        }
        catch (Exception e)
        {
          // Any failure releases this attempt's writer, shutting the multiplex if no user is left,
          // restores the previous mirror id and moves on to the next mirror.
          StreamWriter oldWriter = streamWriter;
          try
          {
            if (oldWriter != null && oldWriter.multiplex.decrementUsers() < 1)
              oldWriter.multiplex.shutdown();
          }
          catch (Exception e1)
          {
          }
          failureException = e;
          currentMirrorId = oldMirrorId;
        }
      }
    // Reached only when no mirror worked: statements and readOnly are restored, and needsRecovery
    // is set so the next rollback tries again.
    this.statements = sts;
    if (streamReader != null && streamReader.multiplex != null)
      streamReader.multiplex.needsRecovery = true;
    readOnly = roTx;

    // When no mirror was even attempted, for example because none had instantSynch in recover
    // mode, false is returned with no error raised.
    if (failureException != null)
      SqlState.unexpectedError(logContext, 19, failureException);
    return false;
  }

  private boolean reconnectReadOnly()
  throws SQLException
  {
    MirrorStatus mirror = findMirrorById(this.currentMirrorId);
    if (mirror != null)
    {
      // A read-write connection passes recover as true, so it can only move to an instant-synch
      // mirror confirmed as primary; a read-only connection may take any mirror.
      return tryMirrors("READONLY", !readOnly);
    }
    else
    {
      SqlState.unexpectedError(logContext, 7, null);
    }
    return false;
  }

  private final void recoverConnection()
    throws SQLException
  {
    // A null writer means the connection is already closed, so there is nothing to recover.
    StreamWriter sw = this.streamWriter;
    if (sw == null)
      return;
    synchronized (sw.multiplex.lock)
    {
      synchronized (sw)
      {
        // This connection's use of the failed multiplex is dropped before reconnecting, and the
        // multiplex is shut if that leaves no user.
        if (sw.multiplex.decrementUsers() < 1)
        {
          sw.multiplex.shutdown();
        }
        reconnectReadOnly();
      }
    }
  }

  final void recoverFromMirror()
    throws SQLException
  {
    // Without a mirror list there is nothing to fail over to.
    if (mirrors == null)
      return; // failure before connected

    // With auto-commit off, the reconnect is deferred: the flag makes the next rollback call
    // recoverConnection.
    if (autoCommit)
      recoverConnection();
    else
      streamReader.multiplex.needsRecovery = true;
  }

  private final MirrorStatus findMirrorById(long id)
  {
    if (mirrors != null)
    {
      // A linear search over the first mirrorCount entries; it returns null when there is no list
      // or no id matches.
      for (int i = 0; i < mirrorCount; ++i)
      {
        if (mirrors[i].id == id)
          return mirrors[i];
      }
    }
    return null;
  }

  private void connectToMirror(MirrorStatus[] mirrors, int index)
    throws SQLException
  {
    // Runs a full init, including handshake and readMirrorList; because failingOver is set while
    // this is called, that nested list read does not redirect again.
    MirrorStatus mirror = mirrors[index];
    connectionProperties.put("port", Integer.toString(mirror.port));
    connectionProperties.put("host", mirror.host);
    connectionProperties.put("database", mirror.fileName);
    init(mirror.host, mirror.fileName, this.connectionProperties);
  }

  private final void readMirrorList(Properties props, String lastHost, String lastRole)
    throws SQLException
  {
    // A count of 0 leaves mirrors, connectionProperties and currentMirrorId as they were.
    this.mirrorCount = streamReader.readInt32();
    if (mirrorCount > 0)
    {
      // An index above -1 tells the client to move to that mirror.
      int currentMirrorIndex = streamReader.readInt32();
      // The clone records this connection's host and database string, so later reconnects start
      // from the same properties.
      this.connectionProperties = (Properties) props.clone();
      connectionProperties.put("host", lastHost);
      connectionProperties.put("database", lastRole);
      this.statements = new Vector();
      this.currentMirrorId = streamReader.readInt32();
      this.mirrors = new MirrorStatus[mirrorCount];
      for (int m = 0; m < mirrorCount; m++)
      {
        MirrorStatus mirror = new MirrorStatus(streamReader.readString());
        mirrors[m] = mirror;
      }

      // The failingOver guard stops recursion, since connectToMirror leads through init and
      // handshake back into this method.
      if (currentMirrorIndex > -1 && !failingOver)
      {
        failingOver = true;
        // Local copies are kept because close and each nested init overwrite mirrors and
        // mirrorCount.
        MirrorStatus[] preFailoverMirrors = mirrors;
        int preFailoverMirrorCount = mirrorCount;
        this.close();

        try
        {
          connectToMirror(preFailoverMirrors, currentMirrorIndex);
        }
        catch (SQLException failedFirst)
        {
          int primaryMirrorIndex = -1;
          int roMirrorIndex = -1;
          // mirrorIndex starts at the failed mirror and wraps, while i counts steps. With 3
          // mirrors and index 1, it tries 2, then 0, and at i = 3 falls back, so each other mirror
          // is tried once.
          int mirrorIndex = currentMirrorIndex;
          boolean reconnectFailed = false;
          int i = -1;

          // try every other mirror once, starting after the one that failed
          while (true)
          {
            i++;
            if (i >= preFailoverMirrorCount)
            {
              // Fallback order for a read-only connection: the last mirror seen as validated
              // primary, then the last one seen as primary. A read-write connection that met an
              // auto-failover mirror tries a read-only reconnect; otherwise the first error is
              // thrown.
              if (this.isReadOnly() && roMirrorIndex > -1)
              {
                connectToMirror(preFailoverMirrors, roMirrorIndex);
                break;
              }

              if (this.isReadOnly() && primaryMirrorIndex > -1)
              {
                connectToMirror(preFailoverMirrors, primaryMirrorIndex);
                break;
              }

              if (!this.isReadOnly() && reconnectFailed)
              {
                // could not establish the r/w connection with auto failover
                // try to connect read-only and throw the first exception
                this.mirrors = preFailoverMirrors;
                this.currentMirrorId = preFailoverMirrors[currentMirrorIndex].id;
                if (!reconnectReadOnly())
                  throw failedFirst; // could not even connect read-only.
                break;
              }

              throw failedFirst;
            }

            if (mirrorIndex != currentMirrorIndex)
            {
              try
              {
                // reconnectFailed is set before the attempt whenever the mirror is auto-failover,
                // whether or not the connect then succeeds.
                if (preFailoverMirrors[mirrorIndex].autoFailOver)
                  reconnectFailed = true;
                connectToMirror(preFailoverMirrors, mirrorIndex);
                MirrorStatus mirror = this.getMirrorStatus();
                if (mirror.validatedPrimary)
                  roMirrorIndex = mirrorIndex;
                if (mirror.isPrimary())
                  primaryMirrorIndex = mirrorIndex;
                // only use true primary
                if (mirror.validatedPrimary && !isReadOnly())
                  break;
                // A read-write connection stops at a validated primary, and a read-only one stops
                // at a READONLY mirror; any other mirror is closed and the walk goes on.
                if (mirror.type.equals("READONLY") && this.isReadOnly())
                  break;
                // connected but not to a suitable mirror
                this.close();
              }
              catch (SQLException failedConnect)
              {
                // try the next mirror
              }
            }
            mirrorIndex++;
            if (mirrorIndex == preFailoverMirrorCount)
              mirrorIndex = 0;
          }
        }
        finally
        {
          // The guard is cleared however the failover ends, so a later list read can redirect
          // again.
          failingOver = false;
        }
      }
      else
      {
        // With no redirect, landing on a READONLY mirror makes the connection read-only.
        if (findMirrorById(currentMirrorId).type.equals("READONLY"))
          this.readOnly = true;
        // The connection is recorded on its multiplex.
        streamWriter.multiplex.connection = this;
      }
    }
  }

  /**
   * mirrorCount is the number of valid entries in mirrors; currentMirrorId is the id of the mirror
   * in use.
   */
  int mirrorCount;

  MirrorStatus[] mirrors;

  long currentMirrorId;

  public boolean isVersion7() {
    return protocolVersion == 1;
  }

  private final void handshake(StreamWriter s, String host, String db, Properties props, boolean recovery)
    throws SQLException
  {
    // lock out other threads while we set up
    synchronized (s)
    {
      // These entries are added to the caller's props, so they are sent with the other properties
      // and stay in that object.
      props.put("$MIRROR_PROTOCOL$", Integer.toString(3));
      props.put("$MINOR_PROTOCOL$", Integer.toString(2));
      props.put("$PLATFORM$", Integer.toString(1));
      int serverMinorVersion;
      // send our compatibility information
      s.resetPosition();
      s.writeReq((byte) 1);
      s.send();

      // receive the server's compatibility information
      streamReader.request();
      // The server's minor version sets the writer state and the reader's saved buffer capacity
      // before any further request is sent.
      serverMinorVersion = streamReader.readInt();
      s.setState(serverMinorVersion);
      streamReader.savedBuf.capacity = serverMinorVersion;

      // send connection string and properties.
      s.writeReq((byte) 47);
      s.writeString(streamReader, db); // connection string
      // The count includes one extra entry when a client data directory is known and not already
      // set. For example, 5 keys, including the three added above, plus the directory give 6.
      int csize = props.size();
      String clientDataDir =
      PlatformUtil.getClientDataDirectory();
      boolean haveDataDir = (clientDataDir != null && clientDataDir.length() > 0 &&
                             props.getProperty("clientDataDirectory") == null);
      if (haveDataDir)
        ++csize;
      s.writeInt(csize);
      Enumeration e = props.keys();
      while (e.hasMoreElements())
      {
        String key = e.nextElement().toString();
        // Each key and value goes out as a pair of strings with the extra flag set to true.
        s.writeString(streamReader,key, true); // extra properties
        s.writeString(streamReader,getProperty(key, props, null), true);
      }
      if (haveDataDir)
      {
        s.writeString(streamReader,"clientDataDirectory", true); // extra properties
        s.writeString(streamReader,clientDataDir, true);
      }
      s.send();
      // With recovery set, no reply is awaited, and the version and mirror list are not read.
      if (!recovery)
        streamReader.request(); // Wait for Version and Mirror List reply.
    }

    if (!recovery)
    {
      // The protocol stays 1 unless the reply's request code is 81, in which case a version int
      // follows the driver version.
      protocolVersion = 1;
      int driverVersion = streamReader.readInt32();
      if (streamReader.request == 81)
        protocolVersion = streamReader.readInt32();

      s.setServerVersion(driverVersion);
      readMirrorList(props, host, db);
    }

    // record database name for logging later
    databaseName = db;

    if (logContext.logConnect)
      SqlLog.connect(logContext, this, db);
  }

  /**
   * Drops this connection's user from the multiplex and clears the writer, so isClosed reports
   * true afterwards.
   */
  private void releaseStream() throws SQLException {
    if (streamWriter != null) {
      // release the socket path when no other user is left
      if (streamWriter.multiplex.decrementUsers() < 1)
        streamWriter.multiplex.shutdown();
      streamWriter = null;
    }
  }
}
