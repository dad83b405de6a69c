/*
 * Runs one connection's server loop on a socket that a ServerSocketMultiplex accepted. run reads
 * the first request through reader; if that works it serves native requests in serveRequests, and
 * if it fails while the multiplex holds unexpected bytes it replays them into serveDbx, which
 * speaks the DBX JSON protocol on the same socket. The volatile running flag is shared by all
 * paths: release clears it from another thread, each loop checks it before the next request, and
 * handleFailure reports errors only while it is still set. Every path ends by closing the server
 * connections that match this multiplex.
 */
package com.borland.datastore.driver;

import com.borland.dbx.stream.DbxJSonStreamReader;
import com.borland.dbx.stream.DbxJSonStreamWriter;
import com.borland.dbx.transport.DbxSocketChannel;

import java.net.Socket;

public class ServerThread extends Thread {


  ServerThread next;
  /**
   * Native request source; run and serveRequests dereference it without a null check, so it must
   * be assigned before the thread starts.
   */
  StreamReader reader;
  ServerSocketMultiplex multiplex;

  /**
   * Volatile so that a release from another thread is seen by the loops, which check it before
   * each request.
   */
  volatile boolean running;


  /**
   * Besides stopping the loops at their next check, nulling reader makes an in-progress
   * serveRequests iteration fail at its next reader access; handleFailure then stays silent
   * because running is already false.
   */
  final synchronized void release()
  {
    this.running = false;
    this.reader = null;

  }


  /**
   * Wires one socket channel to a JSON reader and writer that share an error handler and a trace
   * handler, then loops reading a method and dispatching it until dispatchRequest returns false or
   * running is cleared. Any throwable goes to handleFailure, and the finally block releases the
   * server connections first and the streams and channel after them.
   */
  private void serveDbx(Socket socket, byte[] arr)
  {
    ServerConnection conn = null;

    DbxSocketChannel channel = new DbxSocketChannel();
    DbxJSonStreamReader dbxReader = new DbxJSonStreamReader();
    DbxJSonStreamWriter dbxWriter = new DbxJSonStreamWriter();
    ThrowingErrorHandler errHandler = new ThrowingErrorHandler();
    NullTraceHandler traceHandler = new NullTraceHandler();

    channel.setSocket(socket);
    channel.open();

    dbxReader.setDbxChannel(channel);
    dbxReader.setTheErrorHandler(errHandler);
    dbxReader.setTheTraceHandler(traceHandler);
    dbxReader.open();

    dbxWriter.setDbxChannel(channel);
    dbxWriter.setTheErrorHandler(errHandler);
    dbxWriter.setTheTraceHandler(traceHandler);
    dbxWriter.open();

    // Replay the bytes that were already read from the socket.
    dbxReader.fillBuffer(arr);

    Object contextObj = null;

    try {

      // conn is assigned inside the try, so if newServerConnection throws, handleFailure receives
      // null.
      conn = this.multiplex.server.newServerConnection();

      conn.attachMultiplex(this.multiplex);
      conn.setDbxStreamReader(dbxReader);
      conn.setDbxStreamWriter(dbxWriter);

      DbxServerConnection dbxConn = new DbxServerConnection();
      dbxConn.setServerConnection(conn);
      dbxConn.setDbxStreamReader(dbxReader);
      dbxConn.setDbxStreamWriter(dbxWriter);

      while(true) {
        if(!this.running) {
          return;
        }

        dbxReader.readMethod();

        // A false result ends the session; clearing running marks this thread as finished before
        // the finally block runs.
        boolean ret = dbxConn.dispatchRequest();
        if(!ret) {
          this.running = false;
          return;
        }
      }

    } catch (Throwable t) {
      handleFailure(conn, t);
    } finally {
      // Runs however the loop ended, including a normal return, so no server connection tied to
      // this multiplex outlives the thread.
      this.multiplex.server.closeConnectionsMatching(this.multiplex, null, null);
      dbxReader.close();
      dbxWriter.close();
      channel.close();
    }

  }



  /**
   * A throwable carrying the "shutdownServer" message shuts down the connection's server and
   * clears running, which also suppresses the error report. Any other failure is passed to
   * handleError with code 2 only while running is set, so failures after release are not reported.
   */
  private void handleFailure(ServerConnection conn, Throwable t)
  {
    if(t.getMessage() == "shutdownServer") {
      conn.server.shutdown();
      this.running = false;
    }

    if(this.running) {
      this.multiplex.server.handleError(2, conn, this, t);
    }

  }


  /**
   * Expects run to have read the first request already. For request type 1 it creates a connection
   * and attaches it to this multiplex; for any other type it looks up an existing connection by
   * savedBuf.capacity. A missing connection is reported through handleError instead of being
   * processed. The loop then reads the next request and repeats until running is cleared or
   * something throws.
   */
  private void serveRequests()
  {
    ServerConnection conn = null;

    try {
      while(true) {
        if(!this.running) {
          break;
        }

        if(!this.running) {
          conn = null;
        } else {
          if(this.reader.request == 1) {
            conn = this.multiplex.server.newServerConnection();
            conn.attachMultiplex(this.multiplex);
          } else {
            // closed is false only while a request is being handled; it is set back to true before
            // each request() read, as run also does.
            this.reader.savedBuf.closed = false;
            conn = this.multiplex.server.getServerConnection(this.reader.savedBuf.capacity);
          }

          if(conn == null) {
            this.multiplex.server.handleError(2, conn, this, null);
          } else {
            conn.processRequest(this.reader);
          }
        }

        // Cleared so that a failure in the next read is not reported against the connection that
        // was just served.
        conn = null;
        this.reader.savedBuf.closed = true;
        this.reader.request();
      }
    } catch (Throwable t) {
      handleFailure(conn, t);
    } finally {
      this.multiplex.server.closeConnectionsMatching(this.multiplex, null, null);
    }

  }




  /**
   * The first request is read inside its own try so that a failure can be told apart. If the
   * multiplex has unexpected bytes, the socket and those bytes go to serveDbx. If it has none, the
   * failure is handled and the multiplex's connections are closed. The outer catch reports
   * anything that escapes with handleError(2, null, ...), but only while running is set.
   */
  public void run()
  {
    try {
      byte[] arr = null;
      Socket socket = null;
      Throwable throwable = null;
      
      try {
        this.reader.savedBuf.closed = true;
        this.reader.request();
      } catch (Throwable t) {
        throwable = t;
        arr = this.reader.multiplex.getUnexpectedContents();
        
        if(arr != null) {
          socket = this.reader.multiplex.getSocket();
        } else {
          this.handleFailure(null, t);
        }
      }

      if(throwable != null) {
        // Unrecognized data on the socket is handed over to the DBX protocol.
        if(arr != null) {
          this.serveDbx(socket, arr);
        } else {
          this.multiplex.server.closeConnectionsMatching(this.multiplex, null, null);
        }
      } else {
        this.serveRequests();
      }
    } catch (Throwable t) {
      if(this.running) {
        this.multiplex.server.handleError(2, null, this, t);
      }
    }

  }


  /**
   * running starts true so that the loops run once the thread starts; reader is not set here.
   */
  ServerThread(ServerSocketMultiplex multiplex)
  {
    // Example: server port 2508 and multiplex port 2509 give the thread name
    // "ServerThread2508:2509".
    super(new StringBuffer("ServerThread").append(multiplex.server.getPort()).append(":")
            .append(multiplex.getPort()).toString());

    this.multiplex = multiplex;

    this.running = true;

  }

}
