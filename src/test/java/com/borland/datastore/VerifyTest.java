package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.driver.DB_ADMIN;
import com.borland.datastore.driver.DataStoreServer;
import com.borland.datastore.driver.LDriverConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DB_ADMIN.VERIFY on a sound and on a damaged database, and the status logs. */
public class VerifyTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Before
  public void emptyLicenceDirectory() {
    // No slip is made anywhere: the server refuses every session.
    Internals.setSystemStringProperty("licenseDirectory", dir.getRoot().getPath());
  }

  private Connection connect(String name) throws SQLException {
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("create", "true");
    props.put("Database.RECORD_STATUS", "true");
    Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + new File(dir.getRoot(), name), props);
    con.setAutoCommit(false);
    return con;
  }

  private static void table(Connection con) throws SQLException {
    Statement s = con.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
    for (int i = 0; i < 50; i++)
      s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'row number " + i + "')");
    con.commit();
  }

  /** A copy of sound.jds (bytes) and its log, which opens from disk. */
  private void copy(byte[] bytes, String to) throws IOException {
    Files.write(new File(dir.getRoot(), to).toPath(), bytes);
    Files.copy(new File(dir.getRoot(), "sound.jds_LOG_000000.jds").toPath(), new File(dir.getRoot(), to + "_LOG_000000.jds").toPath());
  }

  @Test
  public void verifyIsCleanAndStatusLogsRecordEvents() throws Exception {
    Connection con = connect("job12.jds");
    table(con);
    Statement s = con.createStatement();
    // the status log filters and ids through SQL, and the log itself through DB_ADMIN
    s.execute("CALL SYS.DB_ADMIN.SET_STATUS_LOG_FILTER(1060)");
    ResultSet rs = s.executeQuery("SELECT SYS.DB_ADMIN.GET_STATUS_LOG_FILTER(), SYS.DB_ADMIN.GET_DATABASE_STATUS_LOG_FILTER(),"
                                  + " SYS.DB_ADMIN.GET_OLDEST_STATUS_LOG_ID() FROM t WHERE id = 0");
    assertTrue(rs.next());
    assertEquals("1060 1536 0", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
    // the store's status log holds a time prefix so far (SHUTDOWN follows at its shutdown)
    InputStream status = DB_ADMIN.GET_STATUS_LOG((LDriverConnection) con, 0, 0);
    assertTrue(new String(status.readAllBytes()).matches("\\R[-0-9: ]+\\| "));
    // and through SQL, a computed stream value kept in the query's work blob stream
    rs = s.executeQuery("SELECT SYS.DB_ADMIN.GET_STATUS_LOG(0, 0) FROM t WHERE id = 0");
    assertTrue(rs.next());
    assertTrue(new String(rs.getBytes(1)).matches("\\R[-0-9: ]+\\| "));
    // and as a function's value, through {?= call ...}
    CallableStatement call = con.prepareCall("{?= call SYS.DB_ADMIN.GET_STATUS_LOG(0, 0)}");
    call.registerOutParameter(1, Types.LONGVARBINARY);
    call.execute();
    assertTrue(new String(call.getBytes(1)).matches("\\R[-0-9: ]+\\| "));
    assertTrue(LocalDatabase.verify(con, 0).startsWith("verifying: /DEFAULT_SCHEMA/T Type TABLE_STREAM(8000)"));
    con.close();

    // the server's status log: a refused session leaves an event, and so does a socket closed unread
    File logDir = dir.newFolder("serverlog");
    DataStoreServer server = new DataStoreServer();
    try (ServerSocket free = new ServerSocket(0)) { server.setPort(free.getLocalPort()); }
    server.setTempDir(dir.getRoot().getPath());
    server.setLogStatusEvents(true);
    server.setStatusLogDir(logDir.getPath());
    server.setReportConnectError(true);
    server.start();
    File log = new File(logDir, DataStoreServer.SERVER_LOG_NAME + "0000000000");
    try {
      Properties props = new Properties();
      props.setProperty("port", Integer.toString(server.getPort()));
      try {
        DriverManager.getConnection("jdbc:borland:dsremote://localhost/none.jds", props);
        fail("a session without a licence");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(dir.getRoot().getPath()));
      }
      new Socket("localhost", server.getPort()).close();
      for (int i = 0; i < 50 && Files.readAllLines(log.toPath()).size() < 2; i++)
        Thread.sleep(100);
    } finally {
      server.shutdown(true);
    }
    assertEquals(1, logDir.list().length);
    String text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text, text.matches("\"Server error\" \"[-0-9: ]+\" \"null\" \"localhost\" \"null\"\\R\"Server error\" \"[-0-9: ]+\"\\R"));
  }

  /** Closes the session and shuts its database down, as at the end of a process. */
  private static void shutDown(Connection con) throws SQLException {
    DataStore store = ((LDriverConnection) con).getCon().getDataStore();
    con.close();
    store.shutdown();
  }

  /** A database created with a status log keeps it in its later sessions: each one logs its shutdown. */
  @Test
  public void statusLogKeptInLaterSessions() throws Exception {
    Connection con = connect("later.jds");
    table(con);
    shutDown(con);
    shutDown(connect("later.jds"));
    String text = new String(Files.readAllBytes(new File(dir.getRoot(), "later.jds_STATUS_0.txt").toPath()));
    assertEquals(text, 3, text.split("SHUTDOWN file").length);
  }

  /** VERIFY with flag 1 also prints the values of each row. */
  @Test
  public void verifyDumpsRows() throws Exception {
    Connection con = connect("dump.jds");
    table(con);
    CallableStatement call = con.prepareCall("{call SYS.DB_ADMIN.VERIFY('%', 3, 10, ?, ?)}");
    call.registerOutParameter(1, Types.INTEGER);
    call.registerOutParameter(2, Types.VARCHAR);
    call.execute();
    assertEquals(call.getString(2), 0, call.getInt(1));
    assertTrue(call.getString(2), call.getString(2).contains("keyValue :7:row number 7\n"));
    con.close();
  }

  /** VERIFY right after a commit, whose purge starts the background deleter, waits for it without a deadlock. */
  @Test
  public void verifyAfterCommitDoesNotDeadlockWithTheDeleter() throws Exception {
    LocalDatabase.withoutDeadlock(1, thread -> {
      for (int i = 0; i < 40; i++) {
        Connection con = connect("round" + i + ".jds");
        table(con);
        Statement s = con.createStatement();
        s.executeUpdate("INSERT INTO t SELECT id + 100, name FROM t");
        s.executeUpdate("CREATE INDEX tn ON t (name)");
        con.commit();
        s.executeUpdate("DROP INDEX tn ON t");
        con.commit();
        verify(con, 3, 0);
        con.close();
      }
    });
  }

  /** A table over several pages verifies clean: its blocks' cover counts are read as the tree keeps them. */
  @Test
  public void tableOverSeveralPagesIsClean() throws Exception {
    Connection con = connect("pages.jds");
    con.createStatement().executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
    PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
    for (int i = 0; i < 400; i++) {
      insert.setInt(1, i);
      insert.setString(2, "row number " + i);
      insert.executeUpdate();
    }
    con.commit();
    LocalDatabase.verify(con, 0);
    con.close();
  }

  @Test
  public void damagedBlockIsReported() throws Exception {
    Connection con = connect("sound.jds");
    table(con);
    con.close();
    byte[] bytes = Files.readAllBytes(new File(dir.getRoot(), "sound.jds").toPath());
    int at = new String(bytes, "ISO-8859-1").indexOf("row number 7");
    assertTrue(at > 0);
    // the file and its log are written at each commit
    copy(bytes, "copy.jds");
    con = connect("copy.jds");
    LocalDatabase.verify(con, 0);
    con.close();
    // zeros over 200 bytes of rows: they start after the block's 48 header bytes
    Arrays.fill(bytes, at - at % 4096 + 48, at - at % 4096 + 248, (byte) 0);
    copy(bytes, "damaged.jds");
    con = connect("damaged.jds");
    String report = LocalDatabase.verify(con, 3);
    assertTrue(report, report.contains("Expecting:  50 rows in " + at / 4096 + " Not:  "));
    assertTrue(report, report.contains("Unexpected error reading values at row:  "));
    con.close();
  }

  /** Text of the given length: the alphabet from a letter that depends on the length. */
  private static String text(int length) {
    StringBuilder text = new StringBuilder();
    while (text.length() < length)
      text.append((char) ('a' + (length + text.length()) % 26));
    return text.toString();
  }

  /**
   * Text stored in a blob chunk too long for the blob stream's root page (whose header is 25 bytes
   * longer than a leaf's) leaves no empty page behind: VERIFY is clean and the text reads back, also
   * after an update and a delete. 4,045 characters make one such chunk; 4,054 a chunk of
   * 4,052 and one of 2 on the same page; 4,100 a chunk of 4,052 and one of 48 on a page of its own.
   */
  @Test
  public void textLongerThanRootPageIsClean() throws Exception {
    Connection con = connect("long.jds");
    con.createStatement().executeUpdate("CREATE TABLE bl (id INT, t VARCHAR(8000))");
    PreparedStatement insert = con.prepareStatement("INSERT INTO bl VALUES (?, ?)");
    PreparedStatement update = con.prepareStatement("UPDATE bl SET t = ? WHERE id = ?");
    PreparedStatement select = con.prepareStatement("SELECT t FROM bl WHERE id = ?");
    for (int length : new int[] {4045, 4054, 4100}) {
      insert.setInt(1, length);
      insert.setString(2, text(length));
      insert.executeUpdate();
      con.commit();
      LocalDatabase.verify(con, 0);
      update.setString(1, text(length - 10));
      update.setInt(2, length);
      update.executeUpdate();
      con.commit();
      LocalDatabase.verify(con, 0);
      select.setInt(1, length);
      ResultSet rs = select.executeQuery();
      assertTrue(rs.next());
      assertEquals(text(length - 10), rs.getString(1));
      con.createStatement().executeUpdate("DELETE FROM bl");
      con.commit();
      LocalDatabase.verify(con, 0);
    }
    con.close();
  }

  /** VERIFY with the given flags: the report, after asserting the error count. */
  private static String verify(Connection con, int flags, int expectedErrors) throws SQLException {
    CallableStatement call = con.prepareCall("{call SYS.DB_ADMIN.VERIFY('%', ?, 100, ?, ?)}");
    call.setInt(1, flags);
    call.registerOutParameter(2, Types.INTEGER);
    call.registerOutParameter(3, Types.VARCHAR);
    call.execute();
    assertEquals(call.getString(3), expectedErrors, call.getInt(2));
    return call.getString(3);
  }

  /** A unique index of shuffled rows, a third of its keys NULL, verifies clean. */
  @Test
  public void uniqueIndexOfShuffledRowsIsClean() throws Exception {
    Connection con = LocalDatabase.connect(new File(dir.getRoot(), "uq.jds"));
    con.setAutoCommit(false);
    con.createStatement().executeUpdate("CREATE TABLE uq (id INT, k INT UNIQUE)");
    java.util.List<Integer> ids = new java.util.ArrayList<>();
    for (int i = 0; i < 2500; i++)
      ids.add(i);
    java.util.Collections.shuffle(ids, new java.util.Random(7));
    PreparedStatement insert = con.prepareStatement("INSERT INTO uq VALUES (?, ?)");
    for (int i : ids) {
      insert.setInt(1, i);
      if (i % 3 == 0)
        insert.setNull(2, Types.INTEGER);
      else
        insert.setInt(2, i);
      insert.executeUpdate();
    }
    con.commit();
    verify(con, 2, 0);
    con.close();
  }

  /**
   * VERIFY printing the rows of two-level tables prints each inner entry as its
   * key, the row id of its child's first row, also where the row's first field is cut in it.
   */
  @Test
  public void innerEntriesOfTwoLevelTablesPrintTheirRowIds() throws Exception {
    Connection con = LocalDatabase.connect(new File(dir.getRoot(), "m.jds"));
    con.setAutoCommit(false);
    con.createStatement().executeUpdate("CREATE TABLE m (id INT, g INT, v VARCHAR(20))");
    PreparedStatement insert = con.prepareStatement("INSERT INTO m VALUES (?, ?, ?)");
    for (int i = 0; i < 1000; i++) {
      insert.setInt(1, i);
      insert.setInt(2, i % 100);
      insert.setString(3, "v" + i);
      insert.executeUpdate();
    }
    con.createStatement().executeUpdate("CREATE TABLE s (v VARCHAR(200), id INT)");
    insert = con.prepareStatement("INSERT INTO s VALUES (?, ?)");
    for (int i = 0; i < 300; i++) {
      insert.setString(1, "a text long enough to be cut in an inner entry ".repeat(4) + i);
      insert.setInt(2, i);
      insert.executeUpdate();
    }
    con.commit();
    LocalDatabase.verify(con, 0);
    String report = verify(con, 3, 0);
    assertTrue(report, report.contains(" keyValue :999:99:v999\n"));
    // each root entry's key is the row id of its child's first row: the rows of the children before it
    long rows = 0;
    int inner = 0;
    for (String line : report.split("\n")) {
      if (line.startsWith("0|   Block:  "))
        rows = Long.parseLong(line.substring(line.indexOf("LeftChildCoverCount: ") + 21));
      if (line.contains(" count ")) {
        assertTrue(line, line.matches("0\\|   Node off \\d+ count \\d+ block \\d+ keyValue :" + rows));
        rows += Long.parseLong(line.replaceAll(".* count (\\d+) .*", "$1"));
        inner++;
      }
    }
    assertTrue(report, inner > 15);
    con.close();
  }
}
