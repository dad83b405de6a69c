/*
 * Exercises the DB_ADMIN mirror procedures on a local database in a temporary folder, and
 * ScheduleTimer on its own. Each test opens a connection through connect, issues CALL statements,
 * and checks either the result sets or the refusal messages through refused. The @Before method
 * points the licence search at an empty folder, so any session the server is asked for is refused
 * with a message naming that folder. The @After method stops the server if a test started one and
 * clears the licence property. The only state the tests share is the temporary folder and the
 * server field.
 */
package com.borland.datastore;

import static com.borland.datastore.LocalDatabase.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.datastore.driver.LDriverConnection;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DB_ADMIN's mirror calls on a local database; a synchronization meets the server's licence check. */
public class MirrorTest {

  /**
   * Each test gets a fresh root, so a file such as primary.jds never carries mirrors from one test
   * into the next.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Tests check that refusal messages contain this path, which shows the refusal came from the
   * licence search in the empty folder.
   */
  private String licenceDir;
  /**
   * Only mirrorsAndSynchronization sets this; in every other test it stays null, hence the null
   * check in stopServer.
   */
  private DataStoreServer server;

  @Before
  public void emptyLicenceDirectory() throws Exception {
    // No slip is made anywhere: the server searches this empty directory only.
    licenceDir = dir.newFolder("licence").getPath();
    Internals.setSystemStringProperty("licenseDirectory", licenceDir);
  }

  @After
  public void stopServer() {
    if (server != null)
      server.shutdown();
    // Removes every system property whose key ends in .licenseDirectory, so later tests in the
    // same JVM do not search the empty folder.
    System.getProperties().keySet().removeIf(k -> k.toString().endsWith(".licenseDirectory"));
  }

  private Connection connect(String name) throws SQLException {
    // A name becomes a file in this test's folder; connecting again with the same name, as
    // mirrorsAfterRestart does, reopens the same database.
    return LocalDatabase.connect(new File(dir.getRoot(), name));
  }

  /** The mirror's CONNECT_ERROR as GET_MIRRORS reports it. */
  private static String connectError(Statement s) throws SQLException {
    // Lists m1 alone, and the assertTrue on the next line fails the test if m1 does not exist, so
    // call this only while m1 is defined.
    ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS('m1', false)");
    assertTrue(rs.next());
    // Stays null until a synchronization attempt has failed; the polling loop in
    // mirrorsAndSynchronization waits on that.
    return rs.getString("CONNECT_ERROR");
  }

  /** Mirrors defined, altered, scheduled, synchronized through the server (refused: no licence) and dropped. */
  @Test
  public void mirrorsAndSynchronization() throws Exception {
    int port;
    // Binding port 0 lets the system pick a free port, and closing the socket frees it again for
    // the server started below.
    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    try (Connection con = connect("primary.jds")) {
      Statement s = con.createStatement();
      // HOST and PORT aim m1 at the server this test starts on that port.
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=READONLY,HOST=localhost,PORT=" + port
                + ",FILE_NAME=" + new File(dir.getRoot(), "mirror.jds").getPath() + "')");
      s.execute("CALL SYS.DB_ADMIN.ALTER_MIRROR('m1', 'INSTANT_SYNCH=true')");
      // A NULL name lists every mirror, and false asks for the plain listing; extendedStatusCounts
      // passes true to get the totals.
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS(NULL, false)");
      assertTrue(rs.next());
      assertEquals("m1", rs.getString("NAME"));
      assertEquals("READONLY", rs.getString("TYPE"));
      assertEquals(port, rs.getInt("PORT"));
      assertTrue(rs.getBoolean("INSTANT_SYNCH"));
      assertFalse(rs.next());
      refused(s, "CALL SYS.DB_ADMIN.SYNCH_MIRROR('nosuch')", "Cannot find mirror with NAME column value of nosuch");

      server = new DataStoreServer();
      server.setPort(port);
      server.setTempDir(dir.getRoot().getPath());
      server.start();
      // Hands the running server to the mirror manager of the connection's underlying
      // DataStoreConnection, before the schedule that the server's timer runs is created.
      MirrorManager.getMirrorManager(((LDriverConnection) con).getCon(), true).registerServer(server);
      // the server's timer synchronizes m1 every 100 ms: the server refuses each session
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR_SCHEDULE('m1', 'PERIOD=MILLIS,MILLIS=100')");
      // Polls at most 100 times at 100 ms, about ten seconds, until a scheduled run has recorded a
      // connect error.
      for (int i = 0; i < 100 && connectError(s) == null; i++)
        Thread.sleep(100);
      // The failure message shows the actual error text.
      assertTrue(connectError(s), connectError(s).contains(licenceDir));
      // Dropping the schedule stops the retries while the rest of the test runs.
      s.execute("CALL SYS.DB_ADMIN.DROP_MIRROR_SCHEDULE(1)"); // the first schedule's id

      // MILLIS must be a number; soon is refused.
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR_SCHEDULE('m1', 'MILLIS=soon')", "Invalid value for MILLIS");
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR_SCHEDULE('nosuch', 'MILLIS=100')", "value of nosuch");
      // A direct synchronization is refused by the same licence search, and CONNECT_ERROR still
      // names the folder afterwards.
      refused(s, "CALL SYS.DB_ADMIN.SYNCH_MIRROR('m1')", licenceDir);
      assertTrue(connectError(s).contains(licenceDir));
      s.execute("CALL SYS.DB_ADMIN.DROP_MIRROR('m1')");
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS(NULL, false)").next());
    }
  }

  /**
   * A mirror's TYPE and a schedule's PERIOD are refused outside their enforced pick lists, and a
   * mirror without its NAME is refused.
   */
  @Test
  public void valuesOutsidePickLists() throws Exception {
    try (Connection con = connect("primary.jds")) {
      Statement s = con.createStatement();
      // The refusal names the allowed TYPE values.
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=BOGUS')",
              "m1 has an invalid type of BOGUS.  Use PRIMARY, READONLY, or DIRECTORY");
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR('TYPE=READONLY')", "Value for required column NAME is not set");
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=READONLY')");
      refused(s, "CALL SYS.DB_ADMIN.ALTER_MIRROR('m1', 'TYPE=BOGUS')", "invalid type of BOGUS");
      // HOURLY is outside PERIOD's pick list, while DAY on the next line is accepted.
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR_SCHEDULE('m1', 'PERIOD=HOURLY')", "Invalid column value");
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR_SCHEDULE('m1', 'PERIOD=DAY')");
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS(NULL, false)");
      assertTrue(rs.next());
      // The ALTER_MIRROR refused above left the type unchanged.
      assertEquals("READONLY", rs.getString("TYPE"));
      assertFalse(rs.next());
    }
  }

  /** The extended status counts the mirrors that fail over and synchronize at once. */
  @Test
  public void extendedStatusCounts() throws Exception {
    try (Connection con = connect("primary.jds")) {
      Statement s = con.createStatement();
      // Only m1 fails over and both synchronize at once, so the totals are 1 and 2, taken over all
      // mirrors even though only m1 is listed.
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=READONLY,FILE_NAME=m1.jds,AUTO_FAIL_OVER=true,INSTANT_SYNCH=true')");
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m2,TYPE=READONLY,FILE_NAME=m2.jds,INSTANT_SYNCH=true')");
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS('m1', true)");
      assertTrue(rs.next());
      assertEquals(1, rs.getInt("TOTAL_AUTO_FAIL_OVER_COUNT"));
      assertEquals(2, rs.getInt("TOTAL_INSTANT_SYNCH_COUNT"));
    }
  }

  /** The primary changes only through SET_PRIMARY_MIRROR, is dropped last and is not synchronized. */
  @Test
  public void primaryMirrorRules() throws Exception {
    try (Connection con = connect("primary.jds")) {
      Statement s = con.createStatement();
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=PRIMARY,FILE_NAME=m1.jds')");
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m2,TYPE=READONLY,FILE_NAME=m2.jds')");
      // A READONLY mirror cannot be turned into the primary by ALTER_MIRROR.
      refused(s, "CALL SYS.DB_ADMIN.ALTER_MIRROR('m2', 'TYPE=PRIMARY')", "Use DB_ADMIN.SET_PRIMARY_MIRROR()");
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m3,TYPE=PRIMARY,FILE_NAME=m3.jds')", "A mirror of type PRIMARY already exists");
      refused(s, "CALL SYS.DB_ADMIN.DROP_MIRROR('m1')", "Cannot drop primary mirror while other mirrors exist");
      refused(s, "CALL SYS.DB_ADMIN.SYNCH_MIRROR('m1')", "Cannot synch the primary mirror");
      // 999 is an ID that no mirror has, so SET_PRIMARY_MIRROR is refused.
      refused(s, "CALL SYS.DB_ADMIN.SET_PRIMARY_MIRROR(999, false, false)", "Cannot find mirror with ID column value of 999");
      s.execute("CALL SYS.DB_ADMIN.VALIDATE_PRIMARY_MIRROR()");
      // m2 must go first, because the primary cannot be dropped while another mirror exists.
      s.execute("CALL SYS.DB_ADMIN.DROP_MIRROR('m2')");
      s.execute("CALL SYS.DB_ADMIN.DROP_MIRROR('m1')");
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS(NULL, false)").next());
    }
  }

  /** After a restart the database is still its mirrors' primary: a mirror call finds them. */
  @Test
  public void mirrorsAfterRestart() throws Exception {
    try (Connection con = connect("primary.jds")) {
      con.createStatement().execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=READONLY,FILE_NAME="
                                    + new File(dir.getRoot(), "mirror.jds").getPath() + "')");
      ((LDriverConnection) con).getCon().getDataStore().shutdown();
    }
    // The store was shut down, so this connection opens the file again; DROP_MIRROR succeeding
    // shows that m1's definition was kept across the restart.
    try (Connection con = connect("primary.jds")) {
      Statement s = con.createStatement();
      s.execute("CALL SYS.DB_ADMIN.DROP_MIRROR('m1')");
      assertFalse(s.executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS(NULL, false)").next());
    }
  }

  /** SYS.MIRROR's foreign keys: a synch mirror must exist, and a dropped mirror takes its schedules along. */
  @Test
  public void mirrorForeignKeys() throws Exception {
    try (Connection con = connect("keys.jds")) {
      Statement s = con.createStatement();
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=READONLY,FILE_NAME="
                + new File(dir.getRoot(), "m1.jds").getPath() + "')");
      // SYNCH_MIRROR_NAME names no existing mirror, so the foreign key refuses m2.
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m2,TYPE=READONLY,SYNCH_MIRROR_NAME=nosuch,FILE_NAME="
              + new File(dir.getRoot(), "m2.jds").getPath() + "')", "Foreign key constraint");
      // A period of 100000 ms keeps the schedule from firing during the test.
      s.execute("CALL SYS.DB_ADMIN.CREATE_MIRROR_SCHEDULE('m1', 'PERIOD=MILLIS,MILLIS=100000')");
      s.execute("CALL SYS.DB_ADMIN.DROP_MIRROR('m1')");
      ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM SYS.MIRROR_SCHEDULE");
      assertTrue(rs.next());
      // Dropping m1 also removed its schedule row.
      assertEquals(0, rs.getInt(1));
    }
  }

  /** Before any mirror is defined the database is no mirror: a synchronization or schedule is refused. */
  @Test
  public void noMirrorDefined() throws Exception {
    try (Connection con = connect("plain.jds")) {
      Statement s = con.createStatement();
      // plain.jds is new and has no mirror defined, so both calls are refused.
      refused(s, "CALL SYS.DB_ADMIN.SYNCH_MIRROR('m1')", "database is not a mirror");
      refused(s, "CALL SYS.DB_ADMIN.CREATE_MIRROR_SCHEDULE('m1', 'MILLIS=100')", "database is not a mirror");
    }
  }

  /** A schedule item that counts its runs, throwing on the first when asked to, owned by owner. */
  static class CountingItem extends ScheduleItem {
    /**
     * run increments this on the timer thread while the test thread reads it, hence an atomic
     * counter.
     */
    final java.util.concurrent.atomic.AtomicInteger runs = new java.util.concurrent.atomic.AtomicInteger();
    final boolean throwFirst;
    final int owner;

    CountingItem(int owner, boolean throwFirst) {
      this.owner = owner;
      this.throwFirst = throwFirst;
      // With PERIOD MILLIS and millis 20, the timer runs the item about every 20 ms.
      period = "MILLIS";
      millis = 20;
    }

    void run() {
      // The counter goes up before the check, so only the first run throws, and that run still
      // counts.
      if (runs.incrementAndGet() == 1 && throwFirst)
        throw new IllegalStateException("first run fails");
    }

    void close() {}

    boolean hasSameOwner(ScheduleItem item) {
      // The owners 1, 2 and 3 used in the test differ, so no two items share an owner.
      return ((CountingItem) item).owner == owner;
    }
  }

  /**
   * A schedule runs on after an item throws, the failure reported as an uncaught one; once its
   * items are all removed, it runs an item added later.
   */
  @Test
  public void scheduleTimerOutlivesAFailingItem() throws Exception {
    ScheduleTimer timer = new ScheduleTimer("test");
    java.util.List<Throwable> reported = new java.util.concurrent.CopyOnWriteArrayList<>();
    // The handler runs on the timer thread, so the list must accept writes there while the test
    // thread reads it.
    timer.setUncaughtExceptionHandler((t, e) -> reported.add(e));
    CountingItem failing = new CountingItem(1, true), other = new CountingItem(2, false);
    timer.add(failing);
    timer.add(other);
    timer.start();
    try {
      // Waits at most 200 × 20 ms, about four seconds; failing reaching three runs shows the timer
      // kept going after its first run threw.
      for (int i = 0; i < 200 && (failing.runs.get() < 3 || other.runs.get() < 3); i++)
        Thread.sleep(20);
      assertTrue(failing.runs + " " + other.runs, failing.runs.get() >= 3 && other.runs.get() >= 3);
      // Exactly one report, because only the first run of failing threw.
      assertEquals(1, reported.size());
      timer.removeByOwner(failing);
      timer.removeByOwner(other);
      assertEquals(0, timer.size());
      // Leaves the timer idle with no items for a while before adding a new one.
      Thread.sleep(100);
      CountingItem later = new CountingItem(3, false);
      timer.add(later);
      for (int i = 0; i < 200 && later.runs.get() < 2; i++)
        Thread.sleep(20);
      // The thread is still alive after being empty, and it ran the item added later at least
      // twice.
      assertTrue(timer.isAlive() && later.runs.get() >= 2);
    } finally {
      // Closing in finally keeps the timer thread from outliving a failed assertion.
      timer.close();
    }
  }
}
