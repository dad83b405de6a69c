package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/** Test helper: a local database file opened through the driver as user sa, created when missing. */
public final class LocalDatabase {
  private LocalDatabase() {
  }

  public static Connection connect(File file) throws SQLException {
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("create", "true");
    return DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props);
  }

  /** The lock table's handles: one for each table or stream the connection's database holds open. */
  public static int openHandles(Connection con) {
    return ((com.borland.datastore.driver.LDriverConnection) con).getCon().dataStore.lockManager.handles.size();
  }

  /** The statement fails with an SQLException whose message holds the given text. */
  public static void refused(Statement s, String sql, String message) {
    try {
      s.execute(sql);
      fail(sql + " is refused");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  /** CALL DB_ADMIN.VERIFY: pattern, flags (2: a line a stream), error limit, then the error count and the report. */
  public static String verify(Connection con, int expectedErrors) throws SQLException {
    CallableStatement call = con.prepareCall("{call SYS.DB_ADMIN.VERIFY('%', 2, 10, ?, ?)}");
    call.registerOutParameter(1, Types.INTEGER);
    call.registerOutParameter(2, Types.VARCHAR);
    call.execute();
    assertEquals(call.getString(2), expectedErrors, call.getInt(1));
    return call.getString(2);
  }

  /** Work of one thread of withoutDeadlock, given its number. */
  public interface Work {
    void run(int thread) throws Exception;
  }

  /** Runs the work in as many threads, failing as soon as monitors deadlock, then with the first failure. */
  public static void withoutDeadlock(int count, Work work) throws InterruptedException {
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread[] workers = new Thread[count];
    for (int w = 0; w < count; w++) {
      int thread = w;
      workers[w] = new Thread(() -> {
        try {
          work.run(thread);
        } catch (Throwable e) {
          failure.set(e);
        }
      });
      workers[w].setDaemon(true);
      workers[w].start();
    }
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    for (Thread worker : workers) {
      while (worker.isAlive()) {
        assertNull("deadlocked", threads.findMonitorDeadlockedThreads());
        worker.join(200);
      }
    }
    assertNull(failure.get());
  }

  /**
   * Halts the process (status 3) while the worker runs in a method of the given class, once the log
   * on the disk holds a record written since it went in there: the halt cuts that work off midway.
   * Returns when the worker ends first.
   */
  public static void haltInside(Connection con, Thread worker, String className, String method) {
    DatabaseEngine log = ((com.borland.datastore.driver.LDriverConnection) con).getCon().dataStore.accessor;
    long synced = Long.MAX_VALUE;
    while (worker.isAlive()) {
      synchronized (log) {
        if (!runsIn(worker, className, method)) {
          synced = Long.MAX_VALUE;
        } else if (synced == Long.MAX_VALUE) {
          synced = log.syncLsn;
        } else if (log.syncLsn > synced) {
          Runtime.getRuntime().halt(3);
        }
      }
    }
  }

  private static boolean runsIn(Thread thread, String className, String method) {
    for (StackTraceElement frame : thread.getStackTrace()) {
      if (frame.getClassName().equals(className) && frame.getMethodName().equals(method)) {
        return true;
      }
    }
    return false;
  }
}
