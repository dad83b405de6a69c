/*
 * Runs a socket listener on its own thread that accepts client sockets, gives each one a
 * ServerSocketMultiplex with a started reader thread, and keeps registered ServerConnection
 * objects in a slot array indexed by requestId. start opens the ServerSocket and launches run.
 * stopListening sets the stopping flag and dials the port itself so a blocked accept returns,
 * after which run closes the log, the schedule timer and all connections, then the socket.
 * Connect, disconnect and error events go to an optional rolling log file and to status listeners,
 * filtered by a bit mask of report flags. Scheduled items share one lazily created ScheduleTimer
 * that is closed when it empties or the server stops.
 */
package com.borland.datastore.driver;

import com.borland.datastore.BlockStream;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.Internals;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.ScheduleItem;
import com.borland.datastore.ScheduleTimer;
import com.borland.datastore.SchedulerBase;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class DataStoreServer implements Runnable {
    /**
     * Created by the first scheduleItems call and set back to null when closed, so a later call
     * builds a fresh timer.
     */
    private ScheduleTimer scheduleTimer;

    /**
     * Returns the timer that was current on entry, even when this call found it empty and closed
     * it; returns null when no timer exists.
     */
    final synchronized ScheduleTimer removeScheduleItem(ScheduleItem item) {
        ScheduleTimer active = scheduleTimer;
        if (scheduleTimer != null) {
            scheduleTimer.removeByOwner(item);
            if (scheduleTimer.size() < 1)
                closeScheduleTimer();
        }
        return active;
    }

    final synchronized void scheduleItems(Vector items) {
        // serverSocket is null both before start and once run has begun shutting down, so items
        // offered then are dropped.
        if (isStopping() || serverSocket == null)
            return; //we're closing or already closed

        boolean timerExists = true;
        if (scheduleTimer == null) {
            timerExists = false;
            scheduleTimer = new ScheduleTimer(serverThread.toString());
        }
        scheduleTimer.add(items);

        //start a newly created timer
        if (!timerExists)
            scheduleTimer.start();
    }
    
    /**
     * Adds one row per registered connection whose DataStoreConnection is open, holding the server
     * lock so the slot array cannot change mid-scan; conNotUsed is ignored. When the multiplex is
     * missing or closed, only HOST gets an error text, and IP and REMOTE_PORT stay unset for that
     * row.
     */
    DataSet fillConnectionsDataSet(DataStoreConnection conNotUsed, StorageDataSet ds) {
        Variant var = new Variant();
        synchronized (this) {
            for (int i = 0; i < connections.length; i++) {
                ServerConnection sc = connections[i];
                if (sc == null)
                    continue;
                DataStoreConnection con = sc.getCon();
                if (con == null || !con.isOpen())
                    continue;
                ds.insertRow(false);
                ds.setInt("ID", SqlHelp.getConId(con));
                ds.setString("USER", DataStoreConnection.formatName(con));
                ds.setString("FILE_NAME", sc.storeName);
                ds.setString("REMARKS", con.getRemarks());
                if (sc.multiplex == null || sc.multiplex.isClosed()) {
                    ds.setString("HOST", "Error:  Socket Closed");
                }
                else {
                    ds.setString("HOST", sc.getInetAddress().getHostName());
                    ds.setString("IP", sc.getInetAddress().getHostAddress());
                    ds.setInt("REMOTE_PORT", sc.getPort());
                }
                // BIRTH comes from connectTime, the same value findServerConnection compares
                // against.
                var.setTimestamp(sc.connectTime);
                ds.setVariant("BIRTH", var);
                ds.post();
            }
        }
        return ds;
    }

    /**
     * rid is a requestId from registerConnection; an empty slot gives null and an index past the
     * array throws ArrayIndexOutOfBoundsException.
     */
    synchronized ServerConnection getServerConnection(int rid) {
        return connections[rid];
    }

    /**
     * A match needs both the connection id and the birth time, so an id alone does not select a
     * connection.
     */
    final synchronized ServerConnection findServerConnection(int conId, long birth) {
        Variant var = new Variant();

        for (int i = 0; i < connections.length; i++) {
            ServerConnection sc = connections[i];
            if (sc == null)
                continue;
            DataStoreConnection con = sc.getCon();
            if (con == null)
                continue;
            if (SqlHelp.getConId(con) == conId) {
                var.setTimestamp(sc.connectTime);
                // Adds the millisecond part of the timestamp's nanoseconds to the Variant's long
                // value; for example 123,456,789 nanoseconds add 123.
                if ((var.getAsLong() + var.getTimestamp().getNanos() / 1000000)
                    == birth)
                    return sc;
            }
        }
        return null;
    }

    public final boolean isAlive() {
        // Copied to a local so the null test and the isAlive call see the same thread.
        Thread thread = serverThread;
        return thread == null ? false : thread.isAlive();
    }

    /**
     * soTimeout is applied to the listening socket only when run starts, so a change takes effect
     * at the next start; 0 lets accept block without a timeout.
     */
    public synchronized int getSoTimeout() throws IOException {
        return soTimeout;
    }

    public synchronized void setSoTimeout(int sot) {
        soTimeout = sot;
    }

    public synchronized void start() {
        // A non-null socket means the server is already listening, so a second start does nothing.
        if (serverSocket != null)
            return;

        // Clears the flag left by a previous stop so that run's loop does not exit at once.
        setStopping(false);
        // the connections read the temporary directory from the tempDir property
        if (tempDir != null)
            Internals.setSystemStringProperty("tempDir", tempDir);
        try {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException e) {
            DataStoreException.couldNotStartServer(e);
        }
        // The thread name carries the port, e.g. DataStoreServer2508 with the default port.
        serverThread = new Thread(this, "DataStoreServer" + port);
        serverThread.start();

        // Waits on the connections monitor, rechecking every second, while no socket is set; run
        // calls notifyAll on that monitor once its socket timeout is set.
        while (serverSocket == null) {
            synchronized (connections) {
                try {
                    connections.wait(1000);
                }
                catch (InterruptedException n) {
                }
            }
        }
    }

    public void run() {
        ServerSocket srv = null;
        boolean logging = false;
        try {
            // Logging is decided once here, so later changes to logStatusEvents take effect at the
            // next start.
            if (isLogStatusEvents()) {
                logging = true;
                openLogWriter();
            }
            serverSocket.setSoTimeout(soTimeout);
            synchronized(connections) {
                connections.notifyAll(); //tell waiting thread we're up
            }
            while (true) {
                Socket added;
                try {
                    // stopping is checked both before and after accept: stopListening's own
                    // wake-up connection makes accept return, and that socket is closed here
                    // rather than served.
                    if (isStopping())
                        break;
                    added = serverSocket.accept();
                    if (isStopping()) {
                        if (added != null)
                            added.close();
                        break;
                    }
                    // Each accepted socket gets its own multiplex and first ServerThread; the
                    // reader protocol is started before the thread runs.
                    ServerThread sthd = ServerSocketMultiplex.create(added, this).addThread();
                    //make sure the reader protocol started
                    sthd.reader.multiplex.ensureStarted(sthd.reader);
                    sthd.start();
                }
                catch (InterruptedIOException ie) {
                    if (isStopping())
                        break;
                }
            }
            // Clearing serverSocket first makes scheduleItems ignore new items and lets start open
            // a new socket while this thread finishes its shutdown.
            srv = serverSocket;
            serverSocket = null;
            if (logging) {
                logging = false;
                closeLogWriter();
            }

            // Shutdown order: stop the timer and give running scheduled work up to 5 seconds,
            // close all connections and wait for their slots to empty, wait on the scheduler once
            // more, then close the listening socket and wait again.
            SchedulerBase dbgScheduler = scheduleTimer;
            closeScheduleTimer();
            int waitMs = 5000;
            if (dbgScheduler != null)
                dbgScheduler.waitForOwner(null, waitMs);
            closeConnections();
            waitForConnectionsClosed();
            //retry scheduleTimer
            if (dbgScheduler != null) {
                dbgScheduler.waitForOwner(null, waitMs);
            }

            srv.close();
            waitForConnectionsClosed();
        }
        catch (Throwable t) {
            // Any failure, including one during startup, is kept in serverError and reported as
            // error kind 1, which is logged only when the server-error report flag is set.
            serverError = t;
            try {
                if (serverSocket != null)
                    serverSocket.close();
                if (srv != null)
                    srv.close();
            }
            catch (IOException ie3) {
            }
            serverSocket = null;
            handleError(1, null, this, t);
            if (logging) {
                logging = false;
                closeLogWriter();
            }
            closeConnections();
        }
        finally {
            // Runs on both paths; the second close does nothing because closeScheduleTimer checks
            // for null first.
            closeScheduleTimer();
            if (serverNotify != null)
                serverNotify.serverStopped();
        }
    }

    private synchronized boolean isStopping() {
        return stopping;
    }

    private synchronized void setStopping(boolean stp) {
        stopping = stp;
    }

    /**
     * Picks the existing log file in the status log directory with the highest numeric suffix
     * after SERVER_LOG_NAME, or names suffix 0000000000 when there is none. For example, files
     * ending 0000000003 and 0000000012 parse to 3 and 12, so the 12 file is chosen; minStr holds
     * the largest value seen.
     */
    private File getLatestLogFile() throws Exception {
        File dir = BlockStream.getAbsoluteFile(getStatusLogDir());
        // Creates the directory if needed so that a new log can be opened in it.
        dir.mkdirs();
        int copyFromIx = SERVER_LOG_NAME.length();
        File outFile = dir;
        if (dir != null) {
            String[] items = dir.list(new LogFileFilter(copyFromIx));
            int sz = 0;
            if (items != null && (sz = items.length) != 0) {
                int val;
                String minStr = items[0];
                for (int i = 1; i < sz; i++) {
                    val = Integer.parseInt(items[i].substring(copyFromIx));
                    if (val > Integer.parseInt(minStr.substring(copyFromIx)))
                        minStr = items[i];
                }
                outFile = new File(new File(outFile, minStr).getAbsolutePath());
            }
            else {
                outFile = new File(new File(outFile, SERVER_LOG_NAME + "0000000000").getAbsolutePath());
            }
        }
        return outFile;
    }

    private final synchronized void closeLogWriter() {
        if (serverLog != null) {
            try {
                serverLog.close();
            }
            finally {
                serverLog = null;
                logFile = null;
            }
        }
    }

    /**
     * Appends to the latest log file rather than truncating it. On failure the error goes out as
     * kind 6 while serverLog is still null, so it reaches only listeners, and only when the
     * connect or connect-error flag is set, since 6 masks bits 2 and 4.
     */
    private final synchronized void openLogWriter() {
        if (serverLog == null) {
            try {
                logFile = getLatestLogFile();
                if (logFile != null)
                    serverLog = new PrintWriter(new FileOutputStream(logFile.getPath(), true));
            }
            catch (Exception ex) {
                handleError(6, null, this, ex);
                logFile = null;
                serverLog = null;
            }
        }
    }

    public final boolean isReportConnect() {
        return (reportFlags & 4) != 0;
    }

    public final void setReportConnect(boolean rc) {
        setReportFlag(4, rc);
    }
    public final boolean isReportConnectError() {
        return (reportFlags & 2) != 0;
    }

    public final void setReportConnectError(boolean rce) {
        setReportFlag(2, rce);
    }

    public final boolean isReportServerError() {
        return (reportFlags & 1) != 0;
    }

    public final void setReportServerError(boolean rse) {
        setReportFlag(1, rse);
    }

    /**
     * Tests a mask rather than a single bit: handleError passes its error kind here, so kind 6
     * reports when bit 2 or bit 4 is set, while the default flags of 1 report any kind with bit 1
     * set.
     */
    public final boolean isReportServerError(int eventFlags) {
        return (reportFlags & eventFlags) != 0;
    }

    /**
     * Sets or clears only the given bits and leaves the others as they are.
     */
    private final void setReportFlag(int flag, boolean set) {
        if (set)
            reportFlags |= flag;
        else
            reportFlags &= ~flag;
    }

    /**
     * Snapshot of occupied slots from index 1, the first slot registerConnection assigns; the
     * array reference is read once, so a concurrent growth is not seen.
     */
    public final Vector getServerConnections() {
        ServerConnection cons[] = connections;
        Vector result = new Vector();
        for (int i = 1; i < cons.length; i++) {
            if (cons[i] != null)
                result.addElement(cons[i]);
        }
        return result;
    }

    /**
     * With no multiplex, closing takes two passes: every matching connection is first disposed of
     * (marked removed, its socket released), then its resources are closed, so all are flagged
     * before any closes. With a multiplex, every connection on that socket is closed whatever the
     * other arguments.
     */
    final void closeConnectionsMatching(ServerSocketMultiplex multiplex,
                                        DataStoreConnection conNotUsed,
                                        DataStoreConnection dontCloseExcept) {
        // The array is read once, so connections registered into a grown array during closing are
        // not visited.
        ServerConnection cons[] = connections;
        Exception t = null;
        if (multiplex == null) {
            for (int i = 1; i < cons.length; i++) {
                ServerConnection sc = cons[i];
                if (shouldCloseConnection(sc, conNotUsed, dontCloseExcept))
                    sc.disposeConnection(0);
            }
            
            for (int i = 1; i < cons.length; i++) {
                ServerConnection sc = cons[i];
                try {
                    if (shouldCloseConnection(sc, conNotUsed, dontCloseExcept))
                        sc.releaseResources(false);
                }
                catch (Exception ex) {
                    // Each failure is logged to the connection's log context when that context
                    // logs errors; only the first failure is rethrown, after every connection has
                    // been tried.
                    PrintLogContext lc = sc.logContext;
                    if (lc != null && lc.logErrors)
                        lc.printStackTraceEx(64, ex);
                    if (t == null)
                        t = ex;
                }
            }
            if (t != null)
                DataSetException.throwExceptionChain(t);
        }
        else {
            for (int i = 1; i < cons.length; i++) {
                if (cons[i] != null &&
                    (multiplex == null || cons[i].multiplex == multiplex))
                    cons[i].close(false);
            }
        }
    }
    
    /**
     * Decides whether one slot is closed. Empty, removed or connection-less slots never are; with
     * no conNotUsed every other slot is. Otherwise only an open connection on the same DataStore
     * as an open conNotUsed is closed, excluding dontCloseExcept itself and, when dontCloseExcept
     * is given, any connection that SqlHelp.mirrorCanClose refuses.
     */
    private boolean shouldCloseConnection(ServerConnection sc,
                                          DataStoreConnection conNotUsed,
                                          DataStoreConnection dontCloseExcept) {
        if (sc == null || sc.removed || sc.getCon() == null)
            return false;
        if (conNotUsed == null)
            return true;
        DataStoreConnection scon = sc.getCon();
        if (scon == null)
            return true;
        if (!scon.isOpen() || !conNotUsed.isOpen())
            return false;
        if (scon.getDataStore() != conNotUsed.getDataStore())
            return false;

        if (dontCloseExcept != null) {
            if (scon == dontCloseExcept)
                return false;
            if (!SqlHelp.mirrorCanClose(scon))
                return false;
        }
        return true;
    }

    /**
     * Null arguments select every live connection.
     */
    public final void closeConnections() {
        closeConnectionsMatching((ServerSocketMultiplex)null, (DataStoreConnection)null,
                                 (DataStoreConnection)null);
    }

    /**
     * Scans slots from 0. An occupied slot makes it wait up to 1 second on this object, woken by
     * unregisterConnection, and then recheck the same slot in a freshly read array. The five tries
     * are shared by the whole scan, so it returns after about 5 seconds at most even if slots stay
     * occupied.
     */
    private final synchronized void waitForConnectionsClosed() {
        int ntries = 5, i = 0, waitMs = 1000;
        ServerConnection[] ar = connections;
        
        if (ar == null)
            return;
        while (ntries > 0 && i < ar.length) {
            if (ar[i] != null) {
                try {
                    wait(waitMs);
                }
                catch (InterruptedException ex) {}
                ntries--;
                ar = connections;
                if (ar == null)
                    return;
            }
            else
                i++;
        }
    }

    /**
     * Writes quoted fields on one line: message and current time, then user, host and file when sc
     * is given.
     */
    private final synchronized void logEvent(String msg, ServerConnection sc) {
        if (serverLog != null) {
            serverLog.print("\"" + msg + "\"");
            serverLog.print(" \"" + DateTimeUtil.getCurrentTime() + "\"");
            if (sc != null) {
                serverLog.print(" \"" + sc.getUserName() + "\"");
                serverLog.print(" \"" + sc.getHostName() + "\"");
                serverLog.println(" \"" + sc.getFileName() + "\"");
            } else serverLog.println();
            serverLog.flush();
            //roll over to the next numbered log file when the current one is too big
            if (logFile.length() > maxLogLength) {
                try {
                    serverLog.close();
                    String path = logFile.getPath();
                    // The last 10 characters of the path are the counter: a name ending
                    // _0000000007 parses to 7, becomes 8, and is left-padded back to 0000000008.
                    String num = "" + (Integer.parseInt(path.substring(path.length() - 10)) + 1);
                    while (num.length() < 10)
                        num = "0" + num;
                    logFile = new File(new File(logFile.getParent(), SERVER_LOG_NAME + num).getAbsolutePath());
                    serverLog = new PrintWriter(new FileOutputStream(logFile.getPath(), true));
                }
                catch (Exception ex) {
                    // A failed rollover turns logging off until the writer is opened again.
                    serverLog = null;
                    logFile = null;
                }
            }
        }
    }

    final synchronized void unregisterConnection(ServerConnection sc) {
        // Clears the slot only if it still holds this connection, so a stale or reused requestId
        // cannot drop another connection; notifyAll wakes waitForConnectionsClosed.
        int ix = sc.requestId;
        if (ix >= 0 && ix < connections.length && connections[sc.requestId] == sc) {
            connections[sc.requestId] = null;
            notifyAll();
        }
    }

    /**
     * Returns false once stopping is set. Slot 0 is never assigned, so the search for a free slot
     * starts at 1. When all slots are taken, the array grows by CONNECTION_GROWTH_STEP and the new
     * connection gets the old length as its index; for example, 10 slots with 1 to 9 full grow to
     * 20 and the connection gets 10.
     */
    final synchronized boolean registerConnection(ServerConnection sc) throws IOException {
        if (stopping)
            return false;
        int i;
        for (i = 1; i < connections.length; i++) {
            if (connections[i] == null) {
                sc.requestId = i;
                connections[i] = sc;
                return true;
            }
        }
        ServerConnection[] grown = new ServerConnection[connections.length + CONNECTION_GROWTH_STEP];
        System.arraycopy(connections, 0, grown, 0, connections.length);
        connections = grown;
        sc.requestId = i;
        connections[i] = sc;
        return true;
    }

    /**
     * Waits without limit for the server thread; an interrupt ends the wait silently.
     */
    public final void joinServer() {
        try {
            serverThread.join();
        }
        catch (InterruptedException ex) {}
    }

    /**
     * With wait set, gives the server thread at most 5 seconds to finish its shutdown sequence.
     */
    public final void shutdown(boolean wait) {
        stopListening();
        if (wait) {
            try {
                serverThread.join(5000);
            }
            catch (InterruptedException ex) {}
        }
    }

    private final void closeScheduleTimer() {
        if (scheduleTimer != null) {
            scheduleTimer.close();
            scheduleTimer = null;
        }
    }

    public final void shutdown() {
        shutdown(true);
    }

    /**
     * accept does not see the flag until it returns, so this dials the port itself. A failed dial
     * is retried every 100 ms while the flag is set and the thread is alive, and the first
     * successful one ends the loop.
     */
    final void stopListening() {
        setStopping(true); //notify the server thread, loop may be waiting
        // for a new connection
        while (isStopping() && isAlive()) {
            try {
                Socket s = new Socket("localhost", port);
                s.close();
            }
            catch (IOException ex) {
                try { Thread.sleep(100); } catch (Exception ex2) {}
                continue;
            }
            break;
        }
    }

    final void shutdownIfLocalAdmin(ServerConnection sc) throws SQLException {
        if (sc.getInetAddress().getHostAddress().equals("127.0.0.1")) {
            DataStoreConnection scon = sc.getCon();
            if (scon != null && (scon.getRights() & 2) != 0)
                stopListening();
        }
    }

    /**
     * Disconnect event with status code 5; like recordConnect, it is logged and sent only when
     * connect reporting (bit 4) is on.
     */
    public void removing(ServerConnection sc) {
        if (isReportConnect()) {
            logEvent(Res.bundle.getString(31), sc);
            fireStatus(5, sc, this, null);
        }
    }

    public void recordConnect(ServerConnection sc) {
        if (isReportConnect()) {
            logEvent(Res.bundle.getString(36), sc);
            fireStatus(4, sc, this, null);
        }
    }

    /**
     * Logs a fixed message only; the object and throwable are not written, but listeners get them.
     */
    public void handleError(int which, ServerConnection conNotUsed, Object object, Throwable t) {
        if (isReportServerError(which)) {
            logEvent(Res.bundle.getString(6), conNotUsed);
            fireStatus(which, conNotUsed, object, t);
        }
    }

    /**
     * The field is reassigned under the lock, while fireStatus reads it without locking.
     */
    public synchronized void addServerStatusListener(ServerStatusListener l) {
        statusListeners = EventMulticaster.add(statusListeners, l);
    }

    public synchronized void removeServerStatusListener(ServerStatusListener l) {
        statusListeners = EventMulticaster.remove(statusListeners, l);
    }

    /**
     * Status codes: 4 connect, 5 disconnect, others the error kinds handleError gets.
     */
    private void fireStatus(int code, ServerConnection sc, Object source, Throwable t) {
        // Read once so that the null test and the dispatch use the same multicaster; a null source
        // is replaced by this server.
        EventMulticaster listeners = statusListeners;
        if (listeners != null)
            listeners.dispatch(new ServerStatusEvent(code, sc, source != null ? source : this, t));
    }

    public ServerConnection newServerConnection() {
        //subclass if other than ServerConnection instance is needed
        return new ServerConnection();
    }

    public boolean isLogStatusEvents() {
        return logStatusEvents;
    }

    public void setLogStatusEvents(boolean logStatusEvents) {
        this.logStatusEvents = logStatusEvents;
    }

    /**
     * A null or empty setting falls back to a fixed hidden folder under the user.home system
     * property.
     */
    public String getStatusLogDir() {
        return (statusLogDir == null || statusLogDir.length() == 0) ?
            System.getProperty("user.home") + File.separator + ".blackfishsql8" :
            statusLogDir;
    }

    public void setStatusLogDir(String statusLogDir) {
        this.statusLogDir = statusLogDir;
    }
 
    /**
     * Sets the listener that is told when the server thread stops.
     * @param sn The value to use.
     */
    public void setServerNotify(ServerListener sn) {
        this.serverNotify = sn;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTempDir() {
        return tempDir;
    }

    /**
     * Read only by start, so a new value applies from the next start.
     */
    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Used by start for the listening socket and by stopListening to wake it, so a change while
     * running makes stopListening dial the new port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /**
     * The port field starts from the port system property read through Internals, and 0 falls back
     * to DEFAULT_PORT. Report flags start at 1, so only server errors are reported, and soTimeout
     * 0 lets accept block until a connection arrives.
     */
    public DataStoreServer() {
        if (port == 0)
            port = DEFAULT_PORT;
        LogController.initSystemLog();
        connections = new ServerConnection[CONNECTION_GROWTH_STEP];
        reportFlags = 1;
        soTimeout = 0;
    }

    /**
     * Size in bytes past which logEvent rolls over to the next numbered file.
     */
    private int maxLogLength = 50000;
    private File logFile;
    private PrintWriter serverLog;
    private String statusLogDir;
    private boolean logStatusEvents;
    private String tempDir;
    private Throwable serverError;
    /**
     * Read and written under this object's lock through isStopping and setStopping.
     */
    boolean stopping;
    private ServerListener serverNotify;
    private EventMulticaster statusListeners;
    private String serviceName;
    private int port = (Internals.getSystemIntProperty("port"));
    private Thread serverThread;
    /**
     * Non-null from start until run begins its shutdown sequence.
     */
    ServerSocket serverSocket;
    private int reportFlags;
    /**
     * Indexed by each connection's requestId; slot 0 stays empty.
     */
    private ServerConnection[] connections;
    private int soTimeout;
    int reserved;

    //consts
    static final int CONNECTION_GROWTH_STEP = 10;
    /**
     * Log file names are this prefix followed by a 10-digit, zero-padded counter.
     */
    public static final String SERVER_LOG_NAME = "datastoreserver_log_";
    public static final int DEFAULT_PORT = 2508;

    /**
     * Asks the server listening on port of this host to shut down: a connection with the
     * shutdownServer property. The server answers after its licence check; a refusal comes back as
     * the SQLException it sends, while a granted request ends the connection (error 3057).
     */
    public static final void shutdown(int port) throws SQLException {
        Properties props = new Properties();
        props.put("host", "localhost");
        props.put("database", "$na$");
        props.put("shutdownServer", "true");
        props.put("port", Integer.toString(port));
        RDriverConnection dc = new RDriverConnection();
        dc.init(props);
        SocketMultiplex m = dc.streamReader.multiplex;
        // The finally block closes the multiplex whether the request was refused, granted or
        // failed in some other way.
        try {
            dc.streamReader.request();
        }
        catch (SQLException e) {
            if (e.getErrorCode() != 3057)
                throw e;
        }
        finally {
            m.close();
        }
    }

    /**
     * Returns true when a connection can be opened and closed, or when the server answers with
     * error 2011; any other SQLException gives false.
     */
    public static final boolean ping(String host, int port) {
        Properties props = new Properties();
        props.put("host", host);
        props.put("database", "$na$");
        props.put("pingServer", "true");
        props.put("port", Integer.toString(port));
        RDriverConnection dc = new RDriverConnection();
        props.put("nO_redirecT$", "t");

        try {
            dc.init(props);
            dc.close();
            return true;
        }
        catch (SQLException e) {
            int errorCode = e.getErrorCode();
            if (errorCode == 2011)
                return true;
            return false;
        }
    }
}
