package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.LocalDatabase;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A database file created and used through the local driver, as a user connects. */
public class LocalJdbcTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Connection connect(File file) throws SQLException {
    return LocalDatabase.connect(file);
  }

  /** The database that the local connection works on. */
  private static com.borland.datastore.DataStore dataStore(Connection con) {
    return ((com.borland.datastore.driver.LDriverConnection) con).getCon().getDataStore();
  }

  /** A connection of user sa to an existing file whose lock requests wait at most the given milliseconds. */
  private static Connection connectWaiting(File file, int lockWaitTime) throws SQLException {
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("lockWaitTime", String.valueOf(lockWaitTime));
    return DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props);
  }

  private static String column(ResultSet rs) throws SQLException {
    StringBuilder values = new StringBuilder();
    while (rs.next()) {
      values.append(rs.getString(1)).append(' ');
    }
    return values.toString().trim();
  }

  @Test
  public void createInsertQueryAndReopen() throws Exception {
    File file = new File(dir.getRoot(), "job3.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE item (id INT, name VARCHAR(20), price DECIMAL(10,2), made DATE DEFAULT '2020-01-02')");
      s.executeUpdate("INSERT INTO item VALUES (1, 'one', 1.50, DATE '2020-01-02')");
      PreparedStatement insert = con.prepareStatement("INSERT INTO item (id, name, price) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
      insert.setInt(1, 2);
      insert.setString(2, "two");
      insert.setBigDecimal(3, new java.math.BigDecimal("2.50"));
      assertEquals(1, insert.executeUpdate());
      assertEquals("1", column(insert.getGeneratedKeys()));
      s.executeUpdate("INSERT INTO item (id, name) VALUES (3, 'three')");
      assertEquals("2020-01-02", column(s.executeQuery("SELECT made FROM item WHERE id = 3")));

      PreparedStatement query = con.prepareStatement("SELECT name FROM item WHERE id = ?");
      query.setInt(1, 2);
      assertEquals("two", column(query.executeQuery()));
      query.setInt(1, 1);
      // VERIFY closes the tables: a statement prepared before it is parsed again and keeps its value
      CallableStatement verify = con.prepareCall("{call SYS.DB_ADMIN.VERIFY('%', 3, 10, ?, ?)}");
      verify.registerOutParameter(1, Types.INTEGER);
      verify.registerOutParameter(2, Types.VARCHAR);
      verify.execute();
      assertEquals("one", column(query.executeQuery()));
      assertEquals("3 2 1", column(s.executeQuery("SELECT id FROM item ORDER BY id DESC")));
      assertEquals("one three two", column(s.executeQuery("SELECT name FROM item ORDER BY name")));
    }
    try (Connection con = connect(file)) {
      ResultSet rs = con.createStatement().executeQuery("SELECT * FROM item");
      assertEquals(4, rs.getMetaData().getColumnCount());
      assertEquals("NAME", rs.getMetaData().getColumnName(2));
      assertEquals("1 2 3", column(rs));
      ResultSet columns = con.getMetaData().getColumns(null, null, "ITEM", "%");
      StringBuilder names = new StringBuilder();
      while (columns.next()) {
        names.append(columns.getString(4)).append(' ');
      }
      assertEquals("ID NAME PRICE MADE", names.toString().trim());
    }
  }

  /**
   * The catalog as DatabaseMetaData lists it: a table made after the first listing, a view as a
   * view, each table's own columns, a named unique index on its column, and a primary key.
   */
  @Test
  public void catalogListsTablesViewsIndexesAndKeys() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "catalog.jds"))) {
      Statement s = con.createStatement();
      java.sql.DatabaseMetaData md = con.getMetaData();
      assertEquals("", column3(md.getTables(null, null, "%", new String[] {"TABLE"})));
      s.executeUpdate("CREATE TABLE a (x INT)");
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, code INT, v INT)");
      s.executeUpdate("CREATE UNIQUE INDEX tcode ON t (code)");
      s.executeUpdate("CREATE VIEW tv AS SELECT id FROM t");
      assertEquals("A T", column3(md.getTables(null, null, "%", new String[] {"TABLE"})));
      assertEquals("TV", column3(md.getTables(null, null, "%", new String[] {"VIEW"})));
      assertEquals("X ID CODE V ID", column4(md.getColumns(null, "DEFAULT_SCHEMA", "%", "%")));
      assertEquals("ID", column4(md.getPrimaryKeys(null, null, "T")));
      ResultSet index = md.getIndexInfo(null, null, "T", true, false);
      assertTrue(index.next());
      assertTrue(index.next());
      assertEquals("TCODE CODE", index.getString(6) + " " + index.getString(9));
      assertFalse(index.next());
    }
  }

  /** getSchemas lists the schemas that hold tables: the system ones and a created one. */
  @Test
  public void catalogListsSchemas() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "schemas.jds"))) {
      con.createStatement().executeUpdate("CREATE SCHEMA shop");
      assertEquals("DEFAULT_SCHEMA SYS SHOP", column(con.getMetaData().getSchemas()));
    }
  }

  private static String column3(ResultSet rs) throws SQLException {
    StringBuilder values = new StringBuilder();
    while (rs.next()) {
      values.append(rs.getString(3)).append(' ');
    }
    return values.toString().trim();
  }

  private static String column4(ResultSet rs) throws SQLException {
    StringBuilder values = new StringBuilder();
    while (rs.next()) {
      values.append(rs.getString(4)).append(' ');
    }
    return values.toString().trim();
  }

  /** UPDATE and DELETE change only the rows their WHERE selects; GROUP BY groups; DROP TABLE drops. */
  @Test
  public void updateDeleteGroupAndDrop() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "change.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, grp INT, v VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 1, 'a')");
      s.executeUpdate("INSERT INTO t VALUES (2, 1, 'b')");
      s.executeUpdate("INSERT INTO t VALUES (3, 2, NULL)");
      assertEquals(1, s.executeUpdate("UPDATE t SET v = 'B' WHERE id = 2"));
      assertEquals(1, s.executeUpdate("UPDATE t SET v = 'c' WHERE v IS NULL"));
      assertEquals("2 1", column(s.executeQuery("SELECT COUNT(*) FROM t GROUP BY grp")));
      assertEquals("1 2", column(s.executeQuery("SELECT DISTINCT grp FROM t")));
      // MAX and MIN order any comparable type; SUM and AVG take numbers only
      assertEquals("c B", column(s.executeQuery("SELECT MAX(v) FROM t UNION ALL SELECT MIN(v) FROM t")));
      LocalDatabase.refused(s, "SELECT SUM(v) FROM t", "SUM");
      // an OR over two columns takes the rows of either side
      assertEquals("1 3", column(s.executeQuery("SELECT id FROM t WHERE id = 1 OR v = 'c' ORDER BY id")));
      // a WHERE that reads no column is folded: true keeps every row, false none
      assertEquals("1 2 3", column(s.executeQuery("SELECT id FROM t WHERE 1 = 1 ORDER BY id")));
      assertEquals("", column(s.executeQuery("SELECT id FROM t WHERE NOT (1 = 1)")));
      s.executeUpdate("CREATE TABLE t2 (id INT, v VARCHAR(10))");
      assertEquals(3, s.executeUpdate("INSERT INTO t2 SELECT id, v FROM t"));
      assertEquals(1, s.executeUpdate("INSERT INTO t2 (v) SELECT v FROM t WHERE id = 2"));
      assertEquals("a B c", column(s.executeQuery("SELECT v FROM t2 WHERE id > 0 ORDER BY id")));
      assertEquals("B", column(s.executeQuery("SELECT v FROM t2 WHERE id IS NULL")));
      // a plain table as the row source is converted to the insert table's types and column list
      s.executeUpdate("CREATE TABLE n (x DOUBLE, y INT)");
      s.executeUpdate("INSERT INTO n VALUES (2.75, 7)");
      s.executeUpdate("CREATE TABLE m (i INT, j INT)");
      assertEquals(1, s.executeUpdate("INSERT INTO m TABLE n"));
      assertEquals(1, s.executeUpdate("INSERT INTO m (j, i) TABLE n"));
      assertEquals("3=7 7=3", JoinTest.rows(s.executeQuery("SELECT i, j FROM m ORDER BY i")));
      assertEquals(1, s.executeUpdate("DELETE FROM t WHERE id = 1"));
      assertEquals("B c", column(s.executeQuery("SELECT v FROM t ORDER BY id")));
      s.executeUpdate("DROP TABLE t");
      try {
        s.executeQuery("SELECT * FROM t");
        fail("a dropped table is gone");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("T"));
      }
    }
  }

  /** NULL is skipped by the aggregates over a column, and counted by COUNT(*). */

  /**
   * A prepared UPDATE with a WHERE, DELETE of more than ten rows and INSERT ... SELECT work at every
   * run on the table as it is then, with that run's parameters.
   */
  @Test
  public void preparedWritesRunAgain() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "again.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, g INT, v VARCHAR(10))");
      s.executeUpdate("CREATE TABLE t2 (id INT, v VARCHAR(10))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?, 'x')");
      for (int i = 0; i < 45; i++) {
        insert.setInt(1, i);
        insert.setInt(2, i % 3);
        insert.executeUpdate();
      }
      PreparedStatement update = con.prepareStatement("UPDATE t SET v = ? WHERE id = 44");
      PreparedStatement copy = con.prepareStatement("INSERT INTO t2 SELECT id, v FROM t");
      PreparedStatement delete = con.prepareStatement("DELETE FROM t WHERE g = ?");
      for (int g = 0; g < 3; g++) {
        update.setString(1, "u" + g);
        assertEquals(1, update.executeUpdate());
        assertEquals(45 - 15 * g, copy.executeUpdate());
        delete.setInt(1, g);
        assertEquals(15, delete.executeUpdate());
      }
      assertEquals("0", column(s.executeQuery("SELECT COUNT(*) FROM t")));
      assertEquals("u0 u1 u2", column(s.executeQuery("SELECT v FROM t2 WHERE id = 44 ORDER BY v")));
    }
  }
  @Test
  public void twoConnectionsWriteOneTable() throws Exception {
    File file = new File(dir.getRoot(), "two.jds");
    try (Connection c1 = connect(file); Connection c2 = connect(file)) {
      c1.createStatement().executeUpdate("CREATE TABLE t2 (a INT)");
      c1.createStatement().executeUpdate("INSERT INTO t2 VALUES (1)");
      c2.createStatement().executeUpdate("INSERT INTO t2 VALUES (2)");
      c2.setAutoCommit(false);
      c2.createStatement().executeUpdate("INSERT INTO t2 VALUES (3)");
      c2.rollback();
      c1.createStatement().executeUpdate("UPDATE t2 SET a = 10 WHERE a = 1");
      for (Connection c : new Connection[] {c1, c2}) {
        ResultSet rs = c.createStatement().executeQuery("SELECT SUM(a), COUNT(*) FROM t2");
        assertTrue(rs.next());
        assertEquals(12, rs.getInt(1));
        assertEquals(2, rs.getInt(2));
        rs.close();
      }
    }
  }

  /** A connection with a result open is not committed by another connection's write, which waits for it. */
  @Test
  public void openResultIsNotCommittedByAnotherConnection() throws Exception {
    File file = new File(dir.getRoot(), "open.jds");
    try (Connection c1 = connect(file); Connection c2 = connectWaiting(file, 1000)) {
      c1.createStatement().executeUpdate("CREATE TABLE t3 (a INT)");
      c1.createStatement().execute("CALL SYS.DB_ADMIN.CREATE_MIRROR('NAME=m1,TYPE=READONLY,FILE_NAME="
                                   + new File(dir.getRoot(), "m.jds").getPath() + "')");
      c1.setAutoCommit(false);
      c1.createStatement().executeUpdate("INSERT INTO t3 VALUES (1)");
      ResultSet rs = c1.createStatement().executeQuery("CALL SYS.DB_ADMIN.GET_MIRRORS(NULL, false)");
      assertTrue(rs.next());
      LocalDatabase.refused(c2.createStatement(), "CALL SYS.DB_ADMIN.ALTER_MIRROR('m1', 'INSTANT_SYNCH=true')", "lock timeout");
      rs.close();
      c1.rollback();
      assertEquals("0", column(c2.createStatement().executeQuery("SELECT COUNT(*) FROM t3")));
    }
  }

  /** DDL goes ahead beside a connection whose statements on the table have ended, and waits for its open transaction. */
  @Test
  public void ddlWaitsOnlyForAnOpenTransaction() throws Exception {
    File file = new File(dir.getRoot(), "idle.jds");
    try (Connection c1 = connect(file); Connection c2 = connectWaiting(file, 3000)) {
      Statement s1 = c1.createStatement();
      s1.executeUpdate("CREATE TABLE t (a INT)");
      s1.executeUpdate("INSERT INTO t VALUES (1)");
      assertEquals("1", column(s1.executeQuery("SELECT a FROM t")));
      Statement s2 = c2.createStatement();
      s2.executeUpdate("ALTER TABLE t ADD b INT");
      s2.executeUpdate("CREATE INDEX i0 ON t (a)");
      c1.setAutoCommit(false);
      s1.executeUpdate("INSERT INTO t VALUES (2, 2)");
      Thread commit = inASecond(c1::commit);
      s2.executeUpdate("DROP INDEX i0 ON t");
      commit.join();
      assertEquals("3", column(s2.executeQuery("SELECT SUM(a) FROM t")));
      // the other way round: a statement waits for the open DDL, which then rolls back
      c1.setAutoCommit(true);
      c2.setAutoCommit(false);
      s2.executeUpdate("CREATE INDEX i0 ON t (a)");
      Thread rollback = inASecond(c2::rollback);
      s1.executeUpdate("INSERT INTO t VALUES (3, 3)");
      rollback.join();
      s1.executeUpdate("CREATE INDEX i0 ON t (a)");
    }
  }

  /** A step of a transaction, run by inASecond. */
  private interface Step {
    void run() throws SQLException;
  }

  /** Runs the step on a thread of its own after a second. */
  private static Thread inASecond(Step step) {
    Thread thread = new Thread(() -> {
      try {
        Thread.sleep(1000);
        step.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    thread.start();
    return thread;
  }

  /** A table (id, v, w) of the given rows, committed, its connection closed. */
  private void fillTable(File file, String table, int rows) throws SQLException {
    try (Connection con = connect(file)) {
      con.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT, v VARCHAR(100), w INT)");
      con.setAutoCommit(false);
      PreparedStatement insert = con.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?)");
      for (int i = 0; i < rows; i++) {
        insert.setInt(1, i);
        insert.setString(2, "v" + (i * 7919 % rows));
        insert.setInt(3, i % 7);
        insert.executeUpdate();
      }
      con.commit();
    }
  }

  /** An INSERT at the same time as another connection's CREATE INDEX on the table is stored once, and the index finds it. */
  @Test
  public void insertBesideCreateIndexIsStoredOnce() throws Exception {
    File file = new File(dir.getRoot(), "race.jds");
    for (int round = 0; round < 6; round++) {
      String table = "t" + round;
      fillTable(file, table, 2000);
      CyclicBarrier start = new CyclicBarrier(2);
      LocalDatabase.withoutDeadlock(2, thread -> {
        try (Connection con = connect(file)) {
          start.await();
          con.createStatement().executeUpdate(thread == 0 ? "INSERT INTO " + table + " VALUES (-1, 'new', 0)"
                                                          : "CREATE INDEX " + table + "v ON " + table + " (v)");
        }
      });
      try (Connection con = connect(file)) {
        assertEquals("2001", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)));
        assertEquals("-1", column(con.createStatement().executeQuery("SELECT id FROM " + table + " WHERE v = 'new'")));
      }
    }
  }

  /** Two connections creating and dropping indexes on one table each wait for the other's DDL. */
  @Test
  public void indexDdlOfTwoConnectionsOnOneTable() throws Exception {
    File file = new File(dir.getRoot(), "ddl.jds");
    fillTable(file, "t", 2000);
    LocalDatabase.withoutDeadlock(2, thread -> {
      try (Connection con = connect(file)) {
        Statement s = con.createStatement();
        for (int i = 0; i < 5; i++) {
          s.executeUpdate("CREATE INDEX i" + thread + " ON t (" + (thread == 0 ? "v" : "w") + ")");
          s.executeUpdate("DROP INDEX i" + thread + " ON t");
        }
      }
    });
    try (Connection con = connect(file)) {
      assertEquals("286", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM t WHERE w = 1")));
      LocalDatabase.verify(con, 0);
    }
  }

  /**
   * One connection runs the DDL on t while the given number of others count its rows with w = 1 in
   * a loop until it is done, each count finding the given number; a lock is waited for at most
   * five seconds.
   */
  private void ddlBesideReads(File file, int readers, String count, List<String> ddl) throws Exception {
    java.util.concurrent.atomic.AtomicBoolean running = new java.util.concurrent.atomic.AtomicBoolean(true);
    LocalDatabase.withoutDeadlock(readers + 1, thread -> {
      try (Connection con = connectWaiting(file, 5000)) {
        Statement s = con.createStatement();
        if (thread == 0) {
          try {
            for (String sql : ddl) {
              s.executeUpdate(sql);
            }
          } finally {
            running.set(false);
          }
        }
        while (running.get()) {
          assertEquals(count, column(s.executeQuery("SELECT COUNT(*) FROM t WHERE w = 1")));
        }
      }
    });
  }

  /** Rounds of CREATE INDEX i0 ON t (v) and DROP INDEX i0 ON t. */
  private static List<String> indexRounds(int rounds) {
    List<String> ddl = new ArrayList<>();
    for (int i = 0; i < rounds; i++) {
      ddl.add("CREATE INDEX i0 ON t (v)");
      ddl.add("DROP INDEX i0 ON t");
    }
    return ddl;
  }

  /**
   * A connection drops and creates an index again and again while another reads the table: a read
   * that opened the table before a drop (the table's data sets were closed for it, and the index was
   * not dropped yet) kept the index on the table, where the next CREATE INDEX of that name found it
   * and made none, so that its DROP INDEX found no index; inserts went on keeping it up. And the
   * index build's flush, holding the cache, waited for the log that the reader's log write held
   * while it waited for the cache (a deadlock). Then beside two reading connections: a read that
   * opened the table while the DDL held it waited for the DDL's lock, while the other read's
   * statement was prepared again and again, and the DDL timed out waiting for that one's lock.
   */
  @Test
  public void indexDdlBesideReadsOfOtherConnections() throws Exception {
    File file = new File(dir.getRoot(), "ddlread.jds");
    fillTable(file, "t", 100);
    ddlBesideReads(file, 1, "15", indexRounds(1000));
    ddlBesideReads(file, 2, "15", indexRounds(10));
    try (Connection con = connect(file)) {
      assertEquals("100", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM t")));
      LocalDatabase.verify(con, 0);
    }
  }

  /**
   * ALTER TABLE beside a reading connection: the read found no table while the ALTER entered the
   * table's new stream, and the ALTER and the read timed out waiting for each other.
   */
  @Test
  public void alterTableBesideReadsOfAnotherConnection() throws Exception {
    File file = new File(dir.getRoot(), "alterread.jds");
    fillTable(file, "t", 100);
    List<String> ddl = new ArrayList<>();
    for (int c = 0; c < 12; c++) {
      ddl.add("ALTER TABLE t ADD c" + c + " INT");
    }
    ddlBesideReads(file, 1, "15", ddl);
    try (Connection con = connect(file)) {
      assertEquals("100", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM t")));
      assertEquals(15, con.createStatement().executeQuery("SELECT * FROM t").getMetaData().getColumnCount());
      LocalDatabase.verify(con, 0);
    }
  }

  @Test
  public void aggregatesSkipNull() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "agg.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE m (id INT, v DECIMAL(10,2))");
      s.executeUpdate("INSERT INTO m VALUES (1, 1.5)");
      s.executeUpdate("INSERT INTO m VALUES (2, 2.5)");
      s.executeUpdate("INSERT INTO m VALUES (3, NULL)");
      ResultSet rs = s.executeQuery("SELECT COUNT(*), COUNT(v), SUM(v), AVG(v), MAX(id), MIN(id) FROM m");
      assertTrue(rs.next());
      assertEquals(3, rs.getInt(1));
      assertEquals(2, rs.getInt(2));
      assertEquals(new java.math.BigDecimal("4.00"), rs.getBigDecimal(3));
      assertEquals(2.0, rs.getDouble(4), 0.0);
      assertEquals(3, rs.getInt(5));
      assertEquals(1, rs.getInt(6));
      assertFalse(rs.next());
      assertEquals("2", column(s.executeQuery("SELECT COUNT(*) FROM m WHERE id > 1")));
      // no rows: one row of COUNT 0 and a null MAX, but no group
      assertEquals("0", column(s.executeQuery("SELECT COUNT(*) FROM m WHERE id > 5")));
      assertEquals("null", column(s.executeQuery("SELECT MAX(id) FROM m WHERE id > 5")));
      assertEquals("", column(s.executeQuery("SELECT id, COUNT(*) FROM m WHERE id > 5 GROUP BY id")));
      // A DECIMAL compares with an INT; a NULL compares with nothing.
      assertEquals("1 2", column(s.executeQuery("SELECT id FROM m WHERE v > id")));
      assertEquals("null", column(s.executeQuery("SELECT NULL AS x FROM m WHERE id = 1")));
    }
  }

  /** A SMALLINT and a TINYINT keep a NULL, as an INT does. */
  @Test
  public void smallIntegersKeepNull() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "small.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE s (k INT, sm SMALLINT, ti TINYINT)");
      s.executeUpdate("INSERT INTO s VALUES (1, NULL, NULL)");
      s.executeUpdate("INSERT INTO s VALUES (2, -300, -7)");
      PreparedStatement insert = con.prepareStatement("INSERT INTO s VALUES (3, ?, ?)");
      insert.setNull(1, Types.SMALLINT);
      insert.setObject(2, null);
      insert.executeUpdate();
      assertEquals("null -300 null", column(s.executeQuery("SELECT sm FROM s ORDER BY k")));
      assertEquals("null -7 null", column(s.executeQuery("SELECT ti FROM s ORDER BY k")));
      assertEquals("1 3", column(s.executeQuery("SELECT k FROM s WHERE sm IS NULL AND ti IS NULL")));
    }
  }

  /** Text beyond ASCII reads back as written also when it is stored out of the row. */
  @Test
  public void longTextKeepsItsCharacters() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "text.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (k INT, lv LONGVARCHAR, cl CLOB)");
      String shortText = "a".repeat(64) + "\u00e9", longText = "\u00e9\u4e2d".repeat(3000);
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?, ?)");
      insert.setInt(1, 1);
      insert.setString(2, shortText);
      insert.setString(3, longText);
      insert.executeUpdate();
      ResultSet rs = s.executeQuery("SELECT lv, cl FROM t");
      assertTrue(rs.next());
      assertEquals(shortText, rs.getString(1));
      assertEquals(longText, rs.getString(2));
      assertEquals("1", column(s.executeQuery("SELECT k FROM t WHERE lv LIKE '%\u00e9'")));
    }
  }

  /** An ASCII stream sets a text column. */
  @Test
  public void asciiStreamSetsText() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "asciiset.jds"))) {
      con.createStatement().executeUpdate("CREATE TABLE a (v VARCHAR(20), lv LONGVARCHAR, cl CLOB)");
      PreparedStatement insert = con.prepareStatement("INSERT INTO a VALUES (?, ?, ?)");
      for (int i = 1; i <= 3; i++) {
        insert.setAsciiStream(i, new java.io.ByteArrayInputStream("ascii text".getBytes()), 10);
      }
      insert.executeUpdate();
      ResultSet rs = con.createStatement().executeQuery("SELECT v, lv, cl FROM a");
      assertTrue(rs.next());
      assertEquals("ascii text ascii text ascii text", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
    }
  }

  /** A UNION's column takes the type both selects fit: an INTEGER beside a DECIMAL gives DECIMAL. */
  @Test
  public void unionTakesTheCommonType() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "union.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p (id INT)");
      s.executeUpdate("CREATE TABLE c (amt DECIMAL(10,2))");
      s.executeUpdate("INSERT INTO p VALUES (1)");
      s.executeUpdate("INSERT INTO p VALUES (2)");
      s.executeUpdate("INSERT INTO c VALUES (5.5)");
      s.executeUpdate("INSERT INTO c VALUES (2.25)");
      s.executeUpdate("INSERT INTO c VALUES (1)");
      ResultSet rs = s.executeQuery("SELECT id FROM p UNION SELECT amt FROM c");
      StringBuilder values = new StringBuilder();
      while (rs.next()) {
        values.append(rs.getBigDecimal(1).stripTrailingZeros().toPlainString()).append(' ');
      }
      assertEquals("1 2 2.25 5.5", values.toString().trim());
    }
  }

  /**
   * EXCEPT and INTERSECT compare rows by value, as = does: an INTEGER 1 matches a DECIMAL 1.00.
   * Under ALL each right row matches one left row.
   */
  @Test
  public void exceptAndIntersectCompareValues() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "setops.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE n (i INT, d DECIMAL(5,2))");
      s.executeUpdate("INSERT INTO n VALUES (1, 1.00)");
      s.executeUpdate("INSERT INTO n VALUES (2, 2.50)");
      s.executeUpdate("INSERT INTO n VALUES (1, 2.50)");
      assertEquals("2", column(s.executeQuery("SELECT i FROM n EXCEPT SELECT d FROM n")));
      assertEquals("1.00", column(s.executeQuery("SELECT d FROM n INTERSECT SELECT i FROM n")));
      assertEquals("1 2", column(s.executeQuery("SELECT i FROM n EXCEPT ALL SELECT d FROM n ORDER BY i")));
      assertEquals("1", column(s.executeQuery("SELECT i FROM n INTERSECT ALL SELECT d FROM n")));
    }
  }

  /** COUNT(DISTINCT) counts each value once, alone, with GROUP BY and beside another DISTINCT term. */
  @Test
  public void countDistinct() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "distinct.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE g (k INT, c VARCHAR(10), n INT)");
      s.executeUpdate("INSERT INTO g VALUES (1, 'a', 1)");
      s.executeUpdate("INSERT INTO g VALUES (1, 'a', 2)");
      s.executeUpdate("INSERT INTO g VALUES (1, 'b', 2)");
      s.executeUpdate("INSERT INTO g VALUES (2, 'b', 3)");
      assertEquals("2", column(s.executeQuery("SELECT COUNT(DISTINCT c) FROM g")));
      assertEquals("2 1", column(s.executeQuery("SELECT COUNT(DISTINCT c) FROM g GROUP BY k ORDER BY k")));
      assertEquals("1 1 1 1", column(s.executeQuery("SELECT COUNT(*) FROM g GROUP BY k, n, c")));
      ResultSet rs = s.executeQuery("SELECT COUNT(DISTINCT c), COUNT(DISTINCT n) FROM g");
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(1));
      assertEquals(3, rs.getInt(2));
      rs = s.executeQuery("SELECT k, COUNT(DISTINCT c), COUNT(DISTINCT n) FROM g GROUP BY k ORDER BY k");
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(2));
      assertEquals(2, rs.getInt(3));
    }
  }

  /** ORDER BY an aggregate sorts the groups by it, also when the select list does not show it. */
  @Test
  public void orderByAnAggregate() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "orderagg.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE o (a INT)");
      for (int a : new int[] {10, 20, 10, 30}) {
        s.executeUpdate("INSERT INTO o VALUES (" + a + ")");
      }
      assertEquals("10 20 30", column(s.executeQuery("SELECT a, COUNT(*) FROM o GROUP BY a ORDER BY COUNT(*) DESC, a")));
      PreparedStatement p = con.prepareStatement("SELECT a FROM o WHERE a > ? GROUP BY a ORDER BY COUNT(*) DESC, a");
      p.setInt(1, 0);
      assertEquals("10 20 30", column(p.executeQuery()));
    }
  }

  /** GROUP BY and COUNT(DISTINCT) of a BOOLEAN column tell false, true and NULL apart. */
  @Test
  public void booleanGroups() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "boolgroup.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE g (id INT, f BOOLEAN)");
      s.executeUpdate("INSERT INTO g VALUES (1, true)");
      s.executeUpdate("INSERT INTO g VALUES (2, false)");
      s.executeUpdate("INSERT INTO g VALUES (3, true)");
      s.executeUpdate("INSERT INTO g VALUES (4, NULL)");
      assertEquals("1 1 2", column(s.executeQuery("SELECT COUNT(*) FROM g GROUP BY f")));
      assertEquals("2", column(s.executeQuery("SELECT COUNT(DISTINCT f) FROM g")));
    }
  }

  /** setMaxRows and setMaxFieldSize limit the statement's results only; 0 is no limit. */
  @Test
  public void maxRowsAndMaxFieldSize() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "limits.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(40))");
      s.executeUpdate("CREATE TABLE u (id INT)");
      for (int i = 1; i <= 5; i++)
        s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'name-number-" + i + "')");
      s.setMaxRows(2);
      s.setMaxFieldSize(4);
      assertEquals("1 2", column(s.executeQuery("SELECT * FROM t")));
      assertEquals("name name", column(s.executeQuery("SELECT name, id FROM t WHERE id > 1")));
      assertEquals("5 4", column(s.executeQuery("SELECT id FROM t ORDER BY id DESC")));
      assertEquals("4 5", column(s.executeQuery("SELECT id FROM t WHERE name IN (SELECT name FROM t WHERE id > 3)")));
      assertEquals(5, s.executeUpdate("INSERT INTO u SELECT id FROM t"));
      assertEquals("1 2 3 4 5", column(con.createStatement().executeQuery("SELECT id FROM u")));
      s.setMaxRows(0);
      s.setMaxFieldSize(0);
      assertEquals("name-number-2 name-number-1", column(s.executeQuery("SELECT name FROM t WHERE id < 3 ORDER BY id DESC")));
    }
  }

  /** The tables a grouped, sorted query or a UNION works in are dropped as it closes: the file keeps its size. */
  @Test
  public void sortAndGroupTablesAreDropped() throws Exception {
    File file = new File(dir.getRoot(), "work.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(50))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int id = 0; id < 500; id++) {
        insert.setInt(1, id);
        insert.setString(2, "name" + id % 37);
        insert.executeUpdate();
      }
      long length = file.length();
      for (int i = 0; i < 50; i++) {
        ResultSet rs = s.executeQuery("SELECT name, COUNT(*) FROM t GROUP BY name ORDER BY name DESC");
        assertTrue(rs.next());
        assertEquals("name9 14", rs.getString(1) + " " + rs.getInt(2));
        while (rs.next()) {
        }
        rs.close();
        rs = s.executeQuery("SELECT id FROM t UNION SELECT id + 1 FROM t");
        int rows = 0;
        while (rs.next()) {
          rows++;
        }
        assertEquals(501, rows);
        rs.close();
      }
      assertTrue(length + " then " + file.length(), file.length() < length + 200000);
    }
  }

  /** IN, NOT IN and ANY with NULLs on either side are unknown; a prepared IN subquery reads its new parameter. */
  @Test
  public void nullsInSubqueries() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "subnull.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (n INT, x INT)");
      s.executeUpdate("INSERT INTO t VALUES (1, 1)");
      s.executeUpdate("INSERT INTO t VALUES (2, NULL)");
      s.executeUpdate("INSERT INTO t VALUES (3, 5)");
      s.executeUpdate("CREATE TABLE u (y INT, k INT)");
      s.executeUpdate("INSERT INTO u VALUES (1, 1)");
      s.executeUpdate("INSERT INTO u VALUES (NULL, 1)");
      s.executeUpdate("INSERT INTO u VALUES (5, 2)");
      assertEquals("1", column(s.executeQuery("SELECT n FROM t WHERE x NOT IN (SELECT y FROM u WHERE k = 2)")));
      assertEquals("3", column(s.executeQuery("SELECT n FROM t WHERE x > ANY (SELECT y FROM u)")));
      PreparedStatement in = con.prepareStatement("SELECT n FROM t WHERE x IN (SELECT y FROM u WHERE k = ?)");
      in.setInt(1, 1);
      assertEquals("1", column(in.executeQuery()));
      in.setInt(1, 2);
      assertEquals("3", column(in.executeQuery()));
    }
  }

  /**
   * IN, = ANY and NOT IN over a subquery's DECIMAL values find the equal values; an operand of a
   * larger scale than the subquery's values is rounded toward the side its comparison keeps.
   */
  @Test
  public void decimalsInSubqueries() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "subdec.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE c (id INT, pid INT, amt DECIMAL(10,2))");
      s.executeUpdate("INSERT INTO c VALUES (10, 1, 5.5)");
      s.executeUpdate("INSERT INTO c VALUES (11, 1, 2.25)");
      s.executeUpdate("INSERT INTO c VALUES (12, 2, 1)");
      assertEquals("10 11 12", column(s.executeQuery("SELECT id FROM c WHERE amt IN (SELECT amt FROM c) ORDER BY id")));
      assertEquals("10 11 12", column(s.executeQuery("SELECT id FROM c WHERE amt = ANY (SELECT amt FROM c) ORDER BY id")));
      assertEquals("11 12", column(s.executeQuery("SELECT id FROM c WHERE amt NOT IN (SELECT amt FROM c WHERE id = 10) ORDER BY id")));
      s.executeUpdate("CREATE TABLE d (v DECIMAL(10,1))");
      s.executeUpdate("INSERT INTO d VALUES (2.2)");
      assertEquals("10 11", column(s.executeQuery("SELECT id FROM c WHERE amt > ANY (SELECT v FROM d) ORDER BY id")));
    }
  }

  /** BETWEEN takes numbers of different types as a comparison does; OCTET_LENGTH counts bytes, BIT_LENGTH bits. */
  @Test
  public void betweenNumbersAndLengths() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "between.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE m (id INT, v DECIMAL(10,2))");
      s.executeUpdate("INSERT INTO m VALUES (1, 1.5)");
      s.executeUpdate("INSERT INTO m VALUES (2, 7.0)");
      s.executeUpdate("INSERT INTO m VALUES (3, 3.0)");
      assertEquals("1 3", column(s.executeQuery("SELECT id FROM m WHERE v BETWEEN 1 AND 5 ORDER BY id")));
      assertEquals("3", column(s.executeQuery("SELECT id FROM m WHERE id BETWEEN v AND 5")));
      ResultSet rs = s.executeQuery("SELECT OCTET_LENGTH('abc'), BIT_LENGTH('abc') FROM m WHERE id = 1");
      assertTrue(rs.next());
      assertEquals(3, rs.getInt(1));
      assertEquals(24, rs.getInt(2));
    }
  }
  /** A NULL result beside a typed one (CASE, NULLIF, COALESCE) takes that type; x = NULL stays refused. */
  @Test
  public void nullResultBesideTypedResult() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "nullif.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, n INT)");
      s.executeUpdate("INSERT INTO t VALUES (1, 1)");
      s.executeUpdate("INSERT INTO t VALUES (2, 2)");
      assertEquals("1 null", column(s.executeQuery("SELECT CASE WHEN n > 1 THEN NULL ELSE n END FROM t ORDER BY id")));
      ResultSet rs = s.executeQuery("SELECT NULLIF(n, 1), COALESCE(NULL, n) FROM t ORDER BY id");
      assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
      assertTrue(rs.next());
      assertEquals(null, rs.getObject(1));
      assertEquals(1, rs.getInt(2));
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(1));
      LocalDatabase.refused(s, "SELECT id FROM t WHERE n = NULL", "ASSIGNED_NULL");
    }
  }

  /** COALESCE(b, ?) is prepared, the parameter taking b's type, and runs with each value. */
  @Test
  public void coalesceWithAParameter() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "coalesce.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE z (a INT, b INT)");
      s.executeUpdate("INSERT INTO z VALUES (1, NULL)");
      s.executeUpdate("INSERT INTO z VALUES (2, 5)");
      PreparedStatement p = con.prepareStatement("SELECT COALESCE(b, ?) FROM z ORDER BY a");
      p.setInt(1, 7);
      assertEquals("7 5", column(p.executeQuery()));
      p.setInt(1, 8);
      assertEquals("8 5", column(p.executeQuery()));
    }
  }

  /** Rolled-back rows are gone, rows before a savepoint stay; a bad statement fails and the work goes on. */
  @Test
  public void rollbackSavepointAndBadStatement() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "tx.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (2)");
      con.rollback();
      assertEquals("1", column(s.executeQuery("SELECT id FROM t")));
      s.executeUpdate("INSERT INTO t VALUES (3)");
      java.sql.Savepoint point = con.setSavepoint();
      s.executeUpdate("INSERT INTO t VALUES (4)");
      con.rollback(point);
      con.commit();
      assertEquals("1 3", column(s.executeQuery("SELECT id FROM t")));
      try {
        s.executeQuery("SELECT * FROM nosuch");
        fail("a missing table is refused");
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("NOSUCH"));
      }
      assertEquals("1 3", column(s.executeQuery("SELECT id FROM t")));
    }
  }

  /** An unknown column, a repeated added column and a value too large for its type are refused; a parameter can be a CASE branch. */
  @Test
  public void unknownColumnCaseParameterAndRepeatedAddColumn() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "sqlerr.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, n INT)");
      s.executeUpdate("INSERT INTO t VALUES (1, 1)");
      s.executeUpdate("INSERT INTO t VALUES (2, 2)");
      LocalDatabase.refused(s, "SELECT nosuch FROM t", "Unknown column name: \"NOSUCH\"");
      LocalDatabase.refused(s, "SELECT CAST(100000 AS SMALLINT) FROM t", "Numeric overflow");
      PreparedStatement p = con.prepareStatement("SELECT CASE WHEN n > 1 THEN ? ELSE n END FROM t ORDER BY id");
      p.setInt(1, 5);
      assertEquals("1 5", column(p.executeQuery()));
      s.executeUpdate("ALTER TABLE t ADD w INT");
      LocalDatabase.refused(s, "ALTER TABLE t ADD w INT", "duplicate name");
    }
  }

  /** CREATE TABLE refuses a repeated column name; a correlated scalar subquery may count. */
  @Test
  public void duplicateCreateColumnAndCorrelatedCount() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "sqlsub.jds"))) {
      Statement s = con.createStatement();
      LocalDatabase.refused(s, "CREATE TABLE x (a INT, a INT)", "Duplicate column name \"A\"");
      s.executeUpdate("CREATE TABLE t (id INT, n INT)");
      s.executeUpdate("INSERT INTO t VALUES (1, 2)");
      s.executeUpdate("INSERT INTO t VALUES (2, 3)");
      assertEquals("2", column(s.executeQuery("SELECT id FROM t a WHERE 1 < (SELECT COUNT(*) FROM t b WHERE b.id <= a.id)")));
    }
  }

  /** A rollback takes back an UPDATE and a DELETE, also to a savepoint; an autocommitted row is there after a reopen. */
  @Test
  public void rollbackUpdateDeleteAndAutocommitAfterReopen() throws Exception {
    File file = new File(dir.getRoot(), "undo.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(20))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'one')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'two')");
      con.setAutoCommit(false);
      s.executeUpdate("UPDATE t SET v = 'a longer value' WHERE id = 1");
      s.executeUpdate("DELETE FROM t WHERE id = 2");
      con.rollback();
      assertEquals("one two", column(s.executeQuery("SELECT v FROM t ORDER BY id")));
      s.executeUpdate("UPDATE t SET v = 'new' WHERE id = 2");
      java.sql.Savepoint point = con.setSavepoint();
      s.executeUpdate("UPDATE t SET v = 'x' WHERE id = 1");
      s.executeUpdate("DELETE FROM t WHERE id = 2");
      con.rollback(point);
      assertEquals("one new", column(s.executeQuery("SELECT v FROM t ORDER BY id")));
      con.rollback();
      con.setAutoCommit(true);
      s.executeUpdate("INSERT INTO t VALUES (3, 'three')");
    }
    connect(new File(dir.getRoot(), "other.jds")).close();
    try (Connection con = connect(file)) {
      assertEquals("one two three", column(con.createStatement().executeQuery("SELECT v FROM t ORDER BY id")));
    }
  }

  /** A rollback over several pages brings back every row, also one that no longer fits its page in place. */
  @Test
  public void rollbackOverSeveralPages() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "pages.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(300))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int i = 0; i < 60; i++) {
        insert.setInt(1, i);
        insert.setString(2, String.format("%0200d", i));
        insert.executeUpdate();
      }
      con.setAutoCommit(false);
      s.executeUpdate("UPDATE t SET v = 'short' WHERE id >= 10 AND id < 50");
      PreparedStatement update = con.prepareStatement("UPDATE t SET v = ? WHERE id < 10");
      update.setString(1, String.format("%0290d", 1));
      update.executeUpdate();
      s.executeUpdate("DELETE FROM t WHERE id = 35");
      con.rollback();
      assertEquals("1770", column(s.executeQuery("SELECT SUM(id) FROM t WHERE CHAR_LENGTH(v) = 200")));
    }
  }

  /** With table locks on every table a rollback undoes by page offsets, and takes back a first insert as well. */
  @Test
  public void rollbackWithTableLocks() throws Exception {
    File file = new File(dir.getRoot(), "tablelocks.jds");
    try (Connection con = connect(file)) {
      con.createStatement().executeUpdate("CREATE TABLE t (id INT PRIMARY KEY)");
    }
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("tableLockTables", "*");
    try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props)) {
      Statement s = con.createStatement();
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (1)");
      con.rollback();
      assertEquals("0", column(s.executeQuery("SELECT COUNT(*) FROM t")));
      s.executeUpdate("INSERT INTO t VALUES (2)");
      con.commit();
      assertEquals("2", column(s.executeQuery("SELECT id FROM t")));
      LocalDatabase.verify(con, 0);
    }
  }

  /** Binary values and strings too long for a row go to the table's blob stream and read back after reopen. */
  @Test
  public void blobsAndLongStrings() throws Exception {
    File file = new File(dir.getRoot(), "blob.jds");
    byte[] data = new byte[300];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    String text = String.format("%02000d", 7);
    try (Connection con = connect(file)) {
      con.createStatement().executeUpdate("CREATE TABLE b (id INT, data VARBINARY, txt LONGVARCHAR)");
      con.setAutoCommit(false);
      PreparedStatement insert = con.prepareStatement("INSERT INTO b VALUES (?, ?, ?)");
      for (int id = 1; id <= 3; id++) {
        insert.setInt(1, id);
        insert.setBytes(2, java.util.Arrays.copyOf(data, data.length / id));
        insert.setString(3, text.substring(id));
        insert.executeUpdate();
        if (id == 2) {
          con.commit();
        }
      }
      con.rollback();
      // an update writes the new value to a new blob in place of the old one
      PreparedStatement update = con.prepareStatement("UPDATE b SET txt = ? WHERE id = 2");
      update.setString(1, text.substring(2));
      assertEquals(1, update.executeUpdate());
      con.commit();
    }
    try (Connection con = connect(file)) {
      // the row ids the rollback gave back are not handed out again for the new blobs
      PreparedStatement insert = con.prepareStatement("INSERT INTO b VALUES (9, NULL, ?)");
      insert.setString(1, "z".repeat(20000));
      insert.executeUpdate();
      ResultSet rs = con.createStatement().executeQuery("SELECT id, data, txt FROM b ORDER BY id");
      for (int id = 1; id <= 2; id++) {
        assertTrue(rs.next());
        assertEquals(id, rs.getInt(1));
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOf(data, data.length / id), rs.getBytes(2)));
        assertEquals(text.substring(id), rs.getString(3));
      }
      assertTrue(rs.next());
      assertEquals("z".repeat(20000), rs.getString(3));
      assertFalse(rs.next());
    }
    // an ASCII stream and a binary stream of a long value read to their ends
    try (Connection con = connect(new File(dir.getRoot(), "ascii.jds"))) {
      con.createStatement().executeUpdate("CREATE TABLE a (txt LONGVARCHAR, bin VARBINARY)");
      PreparedStatement insert = con.prepareStatement("INSERT INTO a VALUES (?, ?)");
      insert.setString(1, String.format("%020000d", 4));
      insert.setBytes(2, new byte[20000]);
      insert.executeUpdate();
      ResultSet rs = con.createStatement().executeQuery("SELECT txt, bin FROM a");
      assertTrue(rs.next());
      assertEquals(20000, rs.getAsciiStream(1).readAllBytes().length);
      assertEquals(20000, rs.getBinaryStream(2).readAllBytes().length);
    }
  }

  /** A computed string and a grouped string too long for a computed row go to a work blob stream. */
  @Test
  public void longComputedStrings() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "computed.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (name VARCHAR(60), n INT)");
      s.executeUpdate("INSERT INTO t VALUES ('a-name-of-over-sixteen-characters', 1)");
      s.executeUpdate("INSERT INTO t VALUES ('a-name-of-over-sixteen-characters', 2)");
      assertEquals("a-name-of-over-sixteen-characters-and-a-suffix-of-forty-characters",
                   column(s.executeQuery("SELECT name || '-and-a-suffix-of-forty-characters' FROM t WHERE n = 1")));
      assertEquals("a-name-of-over-sixteen-characters", column(s.executeQuery("SELECT name FROM t GROUP BY name")));
    }
  }

  /** The committed rows are in the file: a new process reads them through its own driver, again after a reopen. */
  @Test
  public void anotherProcessReadsTheFile() throws Exception {
    File file = new File(dir.getRoot(), "shared.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10), filler VARCHAR(300))");
      s.executeUpdate("INSERT INTO t (id, name) VALUES (7, 'seven')");
      s.executeUpdate("CREATE INDEX tn ON t (name)");
      s.executeUpdate("CREATE USER sa PASSWORD \"pw\"");
      // rows enough to spread the table over several pages
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, 'x', ?)");
      for (int i = 100; i < 150; i++) {
        insert.setInt(1, i);
        insert.setString(2, String.format("%0300d", i));
        insert.executeUpdate();
      }
    }
    String out = inChild(ReadBack.class, file);
    assertTrue(out, out.endsWith("51 rows\n7 seven\nSA"));
  }

  /** A new process opens a file whose log holds a CREATE SCHEMA, and reads one table twice in a statement, also after a write. */
  @Test
  public void schemaAndSelfJoinInAnotherProcess() throws Exception {
    File file = new File(dir.getRoot(), "self.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE SCHEMA shop");
      s.executeUpdate("CREATE TABLE shop.t (x INT, y INT)");
      s.executeUpdate("INSERT INTO shop.t VALUES (1, 1)");
      s.executeUpdate("INSERT INTO shop.t VALUES (2, 1)");
    }
    String out = inChild(SelfJoin.class, file);
    assertEquals("1 1\n9\n1 3", out);
  }

  /** Run in the child process of schemaAndSelfJoinInAnotherProcess. */
  public static class SelfJoin {
    public static void main(String[] args) throws Exception {
      try (Connection con = LocalDatabase.connect(new File(args[0]))) {
        Statement s = con.createStatement();
        System.out.println(column(s.executeQuery("SELECT a.x FROM shop.t a, shop.t b WHERE a.x = b.y")));
        s.executeUpdate("INSERT INTO shop.t VALUES (3, 3)");
        System.out.println(column(s.executeQuery("SELECT COUNT(*) FROM shop.t a, shop.t b")));
        System.out.println(column(s.executeQuery("SELECT x FROM shop.t WHERE x IN (SELECT y FROM shop.t) ORDER BY x")));
      }
      System.exit(0);
    }
  }

  /** A row of more than eight columns is updated in place and read back after a reopen. */
  @Test
  public void updateWideRow() throws Exception {
    File file = new File(dir.getRoot(), "wide.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE w (c1 INT, c2 INT, c3 INT, c4 INT, c5 INT, c6 INT, c7 INT, c8 INT, c9 INT, c10 VARCHAR(10))");
      s.executeUpdate("INSERT INTO w VALUES (1, 2, 3, 4, 5, 6, 7, 8, 9, 'a')");
      s.executeUpdate("INSERT INTO w VALUES (2, 2, 3, 4, 5, 6, 7, 8, 9, 'b')");
      assertEquals(1, s.executeUpdate("UPDATE w SET c9 = 99, c10 = 'longer' WHERE c1 = 1"));
      assertEquals(1, s.executeUpdate("UPDATE w SET c2 = 22 WHERE c10 = 'b'"));
    }
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      assertEquals("99 9", column(s.executeQuery("SELECT c9 FROM w ORDER BY c1")));
      assertEquals("longer b", column(s.executeQuery("SELECT c10 FROM w ORDER BY c1")));
      assertEquals("2 22", column(s.executeQuery("SELECT c2 FROM w ORDER BY c1")));
    }
  }

  /** On a table over several pages, DELETE and UPDATE change just the rows they count, also rows that grow. */
  @Test
  public void updateAndDeleteOverSeveralPages() throws Exception {
    File file = new File(dir.getRoot(), "pages.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, s VARCHAR(40))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int i = 0; i < 300; i++) {
        insert.setInt(1, i);
        insert.setString(2, "row " + i);
        insert.executeUpdate();
      }
      assertEquals(20, s.executeUpdate("DELETE FROM t WHERE id < 20"));
      assertEquals(10, s.executeUpdate("UPDATE t SET s = 'x' WHERE id >= 100 AND id < 110"));
      assertEquals(50, s.executeUpdate("UPDATE t SET s = 'a value too long for its old place' WHERE id >= 150 AND id < 200"));
    }
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      assertEquals("280", column(s.executeQuery("SELECT COUNT(*) FROM t")));
      assertEquals("20", column(s.executeQuery("SELECT MIN(id) FROM t")));
      assertEquals("10", column(s.executeQuery("SELECT COUNT(*) FROM t WHERE s = 'x'")));
      assertEquals("50", column(s.executeQuery("SELECT COUNT(*) FROM t WHERE s LIKE 'a value%'")));
    }
  }

  /** Users and roles are rows of SYS.USERS, a role granted to a user a row of SYS."PRIVILEGES". */
  @Test
  public void usersAndRoles() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "users.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER bob PASSWORD \"x\"");
      s.executeUpdate("CREATE USER ann PASSWORD \"y\"");
      LocalDatabase.refused(s, "CREATE USER ann PASSWORD \"y\"", "User already exists");
      s.executeUpdate("CREATE ROLE clerk");
      s.executeUpdate("GRANT clerk TO ann");
      assertEquals("CLERK", column(s.executeQuery("CALL DB_ADMIN.GET_ROLES()")));
      assertEquals("ANN", column(s.executeQuery("SELECT u.NAME FROM SYS.\"PRIVILEGES\" p, SYS.USERS r, SYS.USERS u"
          + " WHERE p.OBJECT_ID = -1 AND p.PRIVILEGE = 10 AND p.ROLE = r.ID AND r.NAME = 'CLERK' AND p.GRANTEE = u.ID")));
      s.executeUpdate("DROP USER ann");
      assertEquals("BOB", column(s.executeQuery("CALL DB_ADMIN.GET_USERS()")));
      assertEquals("", column(s.executeQuery("SELECT GRANTEE FROM SYS.\"PRIVILEGES\" WHERE ROLE <> 0")));
    }
  }

  /** A new process that opened the file (and read its users) drops a user and a role, and logs in again. */
  @Test
  public void dropUserInAnotherProcess() throws Exception {
    File file = new File(dir.getRoot(), "drop.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD \"pw\"");
      s.executeUpdate("CREATE USER bob PASSWORD \"x\"");
      s.executeUpdate("CREATE ROLE clerk");
    }
    String out = inChild(DropUser.class, file);
    assertEquals("SA", out);
  }

  /** Run in the child process of dropUserInAnotherProcess. */
  public static class DropUser {
    public static void main(String[] args) throws Exception {
      Properties props = new Properties();
      props.put("user", "sa");
      props.put("password", "pw");
      props.put("lockWaitTime", "1000");
      try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props)) {
        con.createStatement().executeUpdate("DROP USER bob");
        con.createStatement().executeUpdate("DROP ROLE clerk");
      }
      try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props)) {
        System.out.println(column(con.createStatement().executeQuery("SELECT NAME FROM SYS.USERS WHERE ID >= 1")));
      }
      System.exit(0);
    }
  }

  /**
   * A user granted SELECT on one table reads it, but may not insert into it nor read another table;
   * granted INSERT and UPDATE on a table, the user writes it; a revoke takes the right back. A
   * grant on a table that does not exist is refused as other statements refuse it.
   */
  @Test
  public void tablePrivileges() throws Exception {
    File file = new File(dir.getRoot(), "grants.jds");
    Properties ann = new Properties();
    ann.put("user", "ann");
    ann.put("password", "y");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD \"x\"");
      s.executeUpdate("CREATE USER ann PASSWORD \"y\"");
      s.executeUpdate("CREATE TABLE u (b INT)");
      s.executeUpdate("CREATE TABLE v (c INT)");
      s.executeUpdate("CREATE TABLE t (a INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      s.executeUpdate("GRANT SELECT ON t TO ann");
      LocalDatabase.refused(s, "GRANT SELECT ON nosuch TO ann", "Unknown TABLE name: \"NOSUCH\"");
      ResultSet grants = con.getMetaData().getTablePrivileges(null, null, "T");
      assertTrue(grants.next());
      assertEquals("ANN SELECT", grants.getString(5) + " " + grants.getString(6));
      s.executeUpdate("GRANT INSERT, UPDATE ON u TO ann");
      try (Connection user = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), ann)) {
        Statement a = user.createStatement();
        assertEquals("1", column(a.executeQuery("SELECT a FROM t")));
        LocalDatabase.refused(a, "INSERT INTO t VALUES (2)", "Insufficient privileges");
        assertEquals(1, a.executeUpdate("INSERT INTO u VALUES (2)"));
        assertEquals(1, a.executeUpdate("UPDATE u SET b = 3"));
        LocalDatabase.refused(a, "INSERT INTO v VALUES (2)", "Insufficient privileges");
        // each table has an object id of its own, which its grants name
        LocalDatabase.refused(a, "SELECT c FROM v", "Insufficient privileges");
      }
      s.executeUpdate("REVOKE SELECT ON t FROM ann");
      try (Connection user = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), ann)) {
        LocalDatabase.refused(user.createStatement(), "SELECT a FROM t", "Insufficient privileges");
      }
    }
  }

  /**
   * A user who is no administrator holds every right on the tables, views and routines he
   * creates, in the default schema and in a schema of his own: he writes, reads, calls and drops
   * them; another user's table stays refused to him.
   */
  @Test
  public void ownObjectsOfAUser() throws Exception {
    File file = new File(dir.getRoot(), "own.jds");
    Properties bob = new Properties();
    bob.put("user", "bob");
    bob.put("password", "BPW");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD PW");
      s.executeUpdate("CREATE USER bob PASSWORD BPW");
      s.executeUpdate("CREATE TABLE other (a INT)");
      try (Connection user = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), bob)) {
        Statement b = user.createStatement();
        b.executeUpdate("CREATE TABLE mine (id INT)");
        assertEquals(1, b.executeUpdate("INSERT INTO mine VALUES (1)"));
        assertEquals("1", column(b.executeQuery("SELECT * FROM mine")));
        b.executeUpdate("CREATE VIEW v AS SELECT id FROM mine");
        assertEquals("1", column(b.executeQuery("SELECT id FROM v")));
        b.executeUpdate("DROP VIEW v");
        b.executeUpdate("CREATE FUNCTION neg AS 'java.lang.Math.negateExact'");
        assertEquals("-1", column(b.executeQuery("SELECT neg(id) FROM mine")));
        b.executeUpdate("DROP TABLE mine");
        b.executeUpdate("CREATE SCHEMA bob");
        b.executeUpdate("CREATE TABLE bob.mine2 (id INT)");
        assertEquals(1, b.executeUpdate("INSERT INTO bob.mine2 VALUES (2)"));
        assertEquals("2", column(b.executeQuery("SELECT id FROM bob.mine2")));
        b.executeUpdate("DROP TABLE bob.mine2");
        LocalDatabase.refused(b, "INSERT INTO other VALUES (1)", "Insufficient privileges");
        LocalDatabase.refused(b, "SELECT a FROM other", "Insufficient privileges");
      }
    }
  }

  /**
   * A user who is no administrator calls routines: he lists the tables and changes his own
   * password, which he then logs in with.
   */
  @Test
  public void routineCallsOfAUser() throws Exception {
    File file = new File(dir.getRoot(), "calls.jds");
    Properties bob = new Properties();
    bob.put("user", "bob");
    bob.put("password", "BPW");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE USER sa PASSWORD PW");
      s.executeUpdate("CREATE USER bob PASSWORD BPW");
      s.executeUpdate("CREATE TABLE t (a INT)");
    }
    try (Connection user = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), bob)) {
      Statement b = user.createStatement();
      assertEquals("T", column3(b.executeQuery("CALL SYS.DB_ADMIN.GET_TABLES(NULL, NULL, '%', 'TABLE')")));
      b.execute("CALL SYS.DB_ADMIN.CHANGE_PASSWORD('BPW', 'B2')");
    }
    bob.put("password", "B2");
    DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), bob).close();
  }

  /** A process dies mid-transaction; at reopen the log's recovery keeps its committed rows and takes back the others. */
  @Test
  public void recoveryAfterACrashedProcess() throws Exception {
    reopenAfterCrash(Crash.class, "crash.jds");
  }

  /** The child class halts (status 3) on a new file; reopened, its table t holds the committed rows 1 and 2. */
  private void reopenAfterCrash(Class<?> crash, String name) throws Exception {
    File file = new File(dir.getRoot(), name);
    halt(crash, file);
    try (Connection con = connect(file)) {
      assertEquals("1 2", column(con.createStatement().executeQuery("SELECT id FROM t")));
    }
  }

  /** Runs the child class on the file; it halts with status 3. */
  private static void halt(Class<?> crash, File file) throws Exception {
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), crash.getName(), file.getPath()).inheritIO().start();
    assertEquals(3, child.waitFor());
  }

  /**
   * A process halted right after it began a new log file, before the file's link record reached
   * it: the next open ends, with the committed rows, and the records that a later halted process
   * writes in that file are found.
   */
  @Test
  public void recoveryAfterAHaltThatBeganALogFile() throws Exception {
    File file = new File(dir.getRoot(), "begun.jds");
    halt(Crash.class, file);
    // log file 1 as the halt left it: one block holding its header alone (marker, file number 1,
    // block 0, 9 bytes used) and the block's closing marker
    byte[] block = new byte[4096];
    block[0] = block[4095] = 0x55;
    block[4] = 1;
    block[8] = 9;
    java.nio.file.Files.write(new File(file.getPath() + "_LOG_000001.jds").toPath(), block);
    halt(CrashAgain.class, file);
    try (Connection con = connect(file)) {
      assertEquals("1 2 4", column(con.createStatement().executeQuery("SELECT id FROM t")));
      // its blocks leave the shared cache before its folder goes
      dataStore(con).shutdown();
    }
  }

  /** Run in the child process of recoveryAfterAHaltThatBeganALogFile: row 4 is committed, row 5 not. */
  public static class CrashAgain {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      Statement s = con.createStatement();
      s.executeUpdate("INSERT INTO t VALUES (4)");
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (5)");
      LocalDatabase.connect(new File(args[0])).createStatement().executeUpdate("CREATE TABLE v (id INT)");
      Runtime.getRuntime().halt(3);
    }
  }

  /** Run in the child process of recoveryAfterACrashedProcess: another connection's commit writes row 3 to the file. */
  public static class Crash {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      s.executeUpdate("INSERT INTO t VALUES (2)");
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (3)");
      LocalDatabase.connect(new File(args[0])).createStatement().executeUpdate("CREATE TABLE u (id INT)");
      Runtime.getRuntime().halt(3);
    }
  }

  /**
   * A process dies in a transaction larger than the cache keeps of the log: the full log blocks
   * written early end inside a record whose rest never reached the file, and the reopen drops it;
   * the undo of its first rows reads a record that fills the log reader's buffer to the last byte.
   */
  @Test
  public void recoveryAfterACrashInALargeTransaction() throws Exception {
    reopenAfterCrash(LargeCrash.class, "torn.jds");
  }

  /** Run in the child process of recoveryAfterACrashInALargeTransaction. */
  public static class LargeCrash {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(5000))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'b')");
      con.setAutoCommit(false);
      for (int i = 3; i < 300; i++) {
        s.executeUpdate("INSERT INTO t VALUES (" + i + ", '" + "u".repeat(i < 6 ? 3950 : 400) + "')");
      }
      Runtime.getRuntime().halt(3);
    }
  }

  /**
   * A process dies while a connection's first insert into a table (which made the table's index
   * stream) and CREATE TABLE, another connection's CREATE TABLE and DROP TABLE, and a third one's
   * inserts, are uncommitted, their blocks in the file, and a fourth connection's CREATE TABLE and
   * inserts committed on the same pages after them (its table's entry before theirs); the reopen
   * takes them back by their keys, and keeps the committed work.
   */
  @Test
  public void recoveryUndoesAFirstInsertAndANewTable() throws Exception {
    reopenAfterCrash(FirstInsertCrash.class, "first.jds");
    try (Connection con = connect(new File(dir.getRoot(), "first.jds"))) {
      assertEquals("A B BASE T", column3(con.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})));
      assertEquals("0", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM base")));
      assertEquals("1 4", column(con.createStatement().executeQuery("SELECT id FROM b")));
      LocalDatabase.verify(con, 0);
    }
  }

  /** Run in the child process of recoveryUndoesAFirstInsertAndANewTable. */
  public static class FirstInsertCrash {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      s.executeUpdate("INSERT INTO t VALUES (2)");
      s.executeUpdate("CREATE TABLE base (id INT)");
      Statement committed = LocalDatabase.connect(new File(args[0])).createStatement();
      committed.executeUpdate("CREATE TABLE b (id INT PRIMARY KEY)");
      committed.executeUpdate("INSERT INTO b VALUES (1)");
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO base VALUES (1)");
      s.executeUpdate("CREATE TABLE zz (id INT)");
      Connection other = LocalDatabase.connect(new File(args[0]));
      other.setAutoCommit(false);
      other.createStatement().executeUpdate("CREATE TABLE u (id INT)");
      other.createStatement().executeUpdate("DROP TABLE t");
      Connection third = LocalDatabase.connect(new File(args[0]));
      third.setAutoCommit(false);
      third.createStatement().executeUpdate("INSERT INTO b VALUES (20)");
      third.createStatement().executeUpdate("INSERT INTO b VALUES (30)");
      committed.executeUpdate("CREATE TABLE a (id INT)");
      committed.executeUpdate("INSERT INTO b VALUES (4)");
      Runtime.getRuntime().halt(3);
    }
  }

  /**
   * Three connections insert into one table, each rolling back twenty inserts of its own now and
   * then, and the process dies in a rollback: the reopen finds each committed row once, none rolled
   * back, and a sound file (a rollback's undo let the table go before its records reached the log,
   * so another connection's insert on the same page was logged first and redone on the wrong bytes;
   * the undo's records, cut off, were taken back by page offsets over the others' later inserts).
   */
  @Test
  public void recoveryAfterRollbacksBesideOtherConnectionsInserts() throws Exception {
    File file = new File(dir.getRoot(), "rollbacks.jds");
    halt(RollbacksCrash.class, file);
    try (Connection con = connect(file)) {
      ResultSet rows = con.createStatement().executeQuery("SELECT k, COUNT(*), MAX(id) FROM t GROUP BY k ORDER BY k");
      for (int k = 0; k < 3; k++) {
        assertTrue(rows.next());
        assertEquals(k, rows.getInt(1));
        int steps = rows.getInt(3) / 100;
        assertEquals(steps - steps / 7, rows.getInt(2));
      }
      assertFalse(rows.next());
      LocalDatabase.verify(con, 0);
    }
  }

  /** Run in the child process of recoveryAfterRollbacksBesideOtherConnectionsInserts: step i commits id 100 i. */
  public static class RollbacksCrash {
    public static void main(String[] args) throws Exception {
      Connection first = LocalDatabase.connect(new File(args[0]));
      first.createStatement().executeUpdate("CREATE TABLE t (id INT, k INT, v VARCHAR(300))");
      java.util.concurrent.atomic.AtomicInteger steps = new java.util.concurrent.atomic.AtomicInteger();
      Thread[] threads = new Thread[3];
      for (int k = 0; k < 3; k++) {
        Connection con = LocalDatabase.connect(new File(args[0]));
        PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?, ?)");
        int connection = k;
        threads[k] = new Thread(() -> {
          try {
            for (int i = 1; ; i++) {
              boolean rollback = i % 7 == 0;
              con.setAutoCommit(!rollback);
              for (int row = 0; row < (rollback ? 20 : 1); row++) {
                insert.setInt(1, i * 100 + row);
                insert.setInt(2, rollback ? 100 : connection);
                insert.setString(3, "v".repeat((i * 37 + row * 11) % 300));
                insert.executeUpdate();
              }
              if (rollback) {
                con.rollback();
              }
              steps.incrementAndGet();
            }
          } catch (SQLException e) {
            throw new RuntimeException(e);
          }
        });
        threads[k].setDaemon(true);
        threads[k].start();
      }
      while (steps.get() < 600) {
        Thread.sleep(1);
      }
      LocalDatabase.haltInside(first, threads[0], "com.borland.datastore.StreamLog", "undoInsert");
    }
  }

  /**
   * A process dies in an insert that splits a full page of a table, in an uncommitted transaction,
   * with the split's first records in the log: the reopen takes the split back by page offsets and
   * the rest by keys, leaving the committed rows and a whole tree (the new pages stayed linked in).
   */
  @Test
  public void recoveryAfterAHaltInAPageSplit() throws Exception {
    File file = new File(dir.getRoot(), "split.jds");
    halt(SplitCrash.class, file);
    try (Connection con = connect(file)) {
      assertEquals("10", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM t")));
      LocalDatabase.verify(con, 0);
    }
  }

  /** Run in the child process of recoveryAfterAHaltInAPageSplit: rows of 80 characters, 10 committed. */
  public static class SplitCrash {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      con.createStatement().executeUpdate("CREATE TABLE t (id INT, v VARCHAR(100))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      Thread inserts = new Thread(() -> {
        try {
          for (int id = 0; id < 1000; id++) {
            con.setAutoCommit(id < 10);
            insert.setInt(1, id);
            insert.setString(2, String.format("%080d", id));
            insert.executeUpdate();
          }
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
      });
      inserts.start();
      LocalDatabase.haltInside(con, inserts, "com.borland.datastore.RecordPage", "relocateRecord");
    }
  }

  /**
   * A process dies while an UPDATE and a DELETE of rows with long values (kept in the table's
   * long-value stream, not open at the reopen) are uncommitted: the reopen gives the rows back whole.
   */
  @Test
  public void recoveryGivesBackLongValues() throws Exception {
    File file = new File(dir.getRoot(), "long.jds");
    halt(LongValuesCrash.class, file);
    try (Connection con = connect(file)) {
      ResultSet rows = con.createStatement().executeQuery("SELECT id, v FROM t ORDER BY id");
      for (int id = 1; id <= 3; id++) {
        assertTrue(rows.next());
        assertEquals(id, rows.getInt(1));
        assertEquals(LongValuesCrash.value(id), rows.getString(2));
      }
      assertFalse(rows.next());
      LocalDatabase.verify(con, 0);
    }
  }

  /** Run in the child process of recoveryGivesBackLongValues. */
  public static class LongValuesCrash {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      con.createStatement().executeUpdate("CREATE TABLE t (id INT, v VARCHAR(8000))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int id = 1; id <= 3; id++) {
        insert.setInt(1, id);
        insert.setString(2, value(id));
        insert.executeUpdate();
      }
      con.setAutoCommit(false);
      con.createStatement().executeUpdate("UPDATE t SET v = 'changed' WHERE id IN (1, 3)");
      con.createStatement().executeUpdate("DELETE FROM t WHERE id IN (2, 3)");
      LocalDatabase.connect(new File(args[0])).createStatement().executeUpdate("CREATE TABLE w (x INT)");
      Runtime.getRuntime().halt(3);
    }

    static String value(int id) {
      return ("row" + id + " ").repeat(id < 3 ? 1000 : 8);
    }
  }

  /**
   * With 128 KB log files and a checkpoint every 8 KB, a process's inserts and delete go on in new
   * log files and its checkpoints drop the first ones; the status log shows them, and the next
   * process opens from the first file kept, at the last checkpoint, and finds the rows.
   */
  @Test
  public void checkpointsBeginLogFilesAndDropOldOnes() throws Exception {
    File file = new File(dir.getRoot(), "ckpt.jds");
    inChild(FillLog.class, file);
    String logs = String.join(" ", dir.getRoot().list((d, name) -> name.startsWith("ckpt.jds_LOG_")));
    assertTrue(logs, logs.matches("(ckpt.jds_LOG_0000(0[2-9]|[1-9][0-9]).jds ?)+"));
    String status = new String(java.nio.file.Files.readAllBytes(new File(file.getPath() + "_STATUS_0.txt").toPath()));
    assertTrue(status.contains("Checkpoint complete."));
    try (Connection con = connect(file)) {
      assertEquals("500", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM t")));
    }
  }

  /** Connection properties of a database with 128 KB log files and a checkpoint every 8 KB. */
  private static Properties smallLogs() {
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("create", "true");
    props.put("Database.MAX_LOG_SIZE", "131072");
    props.put("Database.CHECKPOINT_FREQUENCY", "8192");
    return props;
  }

  /**
   * A checkpoint taken while a table's blocks are read from the file for the first time leaves the
   * file as it was: it wrote a cache slot taken for a block before the block was read into it, so
   * the file got the slot's bytes, which the read then found (the count came out short, a page led
   * back to itself, or after a halt the database no longer opened).
   */
  @Test
  public void checkpointBesideTheFirstReadOfATable() throws Exception {
    File file = new File(dir.getRoot(), "firstread.jds");
    com.borland.datastore.DataStore store;
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.execute("CALL SYS.DB_ADMIN.ALTER_DATABASE('CHECKPOINT_FREQUENCY=1')");
      s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(200))");
      s.executeUpdate("CREATE TABLE k (id INT)");
      con.setAutoCommit(false);
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int i = 0; i < 2000; i++) {
        insert.setInt(1, i);
        insert.setString(2, "x".repeat(150));
        insert.executeUpdate();
      }
      con.commit();
      store = dataStore(con);
    }
    ExecutorService committer = Executors.newSingleThreadExecutor();
    try {
      for (int round = 0; round < 30; round++) {
        // shut down, so that the next connection reads the blocks from the file
        store.shutdown();
        try (Connection con = connect(file); Connection other = connect(file)) {
          store = dataStore(con);
          java.util.concurrent.atomic.AtomicBoolean reading = new java.util.concurrent.atomic.AtomicBoolean(true);
          // each commit starts a checkpoint, once the one before has ended
          Future<?> commits = committer.submit(() -> {
            while (reading.get()) {
              other.createStatement().executeUpdate("INSERT INTO k VALUES (1)");
            }
            return null;
          });
          try {
            assertEquals("2000", column(con.createStatement().executeQuery("SELECT COUNT(*) FROM t WHERE v LIKE 'x%'")));
          } finally {
            reading.set(false);
          }
          commits.get();
        }
      }
    } finally {
      committer.shutdownNow();
      store.shutdown();
    }
  }

  /** An index built over a table larger than the log files does not deadlock with the checkpoint that drops old ones. */
  @Test
  public void indexBuildDoesNotDeadlockWithTheCheckpoint() throws Exception {
    inChild(BuildIndex.class, new File(dir.getRoot(), "build.jds"));
  }

  /** Run in the child process of indexBuildDoesNotDeadlockWithTheCheckpoint; halts (status 4) once monitors deadlock. */
  public static class BuildIndex {
    public static void main(String[] args) throws Exception {
      try {
        LocalDatabase.withoutDeadlock(1, thread -> {
          try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], smallLogs())) {
            Statement s = con.createStatement();
            s.executeUpdate("CREATE TABLE t (a INT, b VARCHAR(1000))");
            PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
            for (int i = 0; i < 8000; i++) {
              insert.setInt(1, i * 7919 % 8000);
              insert.setString(2, "x".repeat(i * 31 % 1000));
              insert.executeUpdate();
            }
            for (int round = 0; round < 30; round++) {
              s.executeUpdate("CREATE INDEX ta ON t (a)");
              s.executeUpdate("DROP INDEX ta ON t");
            }
          }
        });
      } catch (Throwable e) {
        e.printStackTrace();
        Runtime.getRuntime().halt(4);
      }
    }
  }

  /** Run in the child process of checkpointsBeginLogFilesAndDropOldOnes. */
  public static class FillLog {
    public static void main(String[] args) throws Exception {
      Properties props = smallLogs();
      props.put("Database.RECORD_STATUS", "true");
      Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props);
      Statement s = con.createStatement();
      s.execute("CALL SYS.DB_ADMIN.SET_STATUS_LOG_FILTER(1024)");
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(100))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int i = 0; i < 1500; i++) {
        insert.setInt(1, i);
        insert.setString(2, "x".repeat(90));
        insert.executeUpdate();
      }
      s.executeUpdate("DELETE FROM t WHERE id >= 500");
      con.close();
    }
  }

  /**
   * ALTER_DATABASE's log settings are kept for the next process: the log files move to
   * A_LOG_DIR and go on there, a halted transaction's open finds them; LOG_BLOCK_SIZE and a
   * LOG_PREALLOCATE_COUNT set back to 0 stay; LOG_ENABLED=false shows at once and in the next
   * process, which turns it on again and keeps its insert; with the log off the connection, and the
   * next process, refuse an insert (as read only), which is not there once the log is on again.
   */
  @Test
  public void logSettingsKeptAcrossProcesses() throws Exception {
    File file = new File(dir.getRoot(), "logs.jds");
    reopenAfterCrash(LogSettings.class, "logs.jds");
    assertTrue(new File(dir.getRoot(), "logs/logs.jds_LOG_000000.jds").exists());
    assertFalse(new File(dir.getRoot(), "logs.jds_LOG_000000.jds").exists());
    assertEquals("true logs 8 0 false", inChild(LogSettings.class, file));
    assertEquals("false true 1 2 4", inChild(LogSettings.class, file));
    assertEquals("true null 4 0 1 2 4", inChild(LogSettings.class, file));
  }

  /**
   * Run in the child processes of logSettingsKeptAcrossProcesses: on a new file it sets the log
   * settings and halts (status 3) in a transaction; then it shows them, turns the log off and tries
   * an insert, or, with the log off, tries an insert, turns it on and inserts.
   */
  public static class LogSettings {
    public static void main(String[] args) throws Exception {
      File file = new File(args[0]);
      boolean created = !file.exists();
      Connection con = LocalDatabase.connect(file);
      Statement s = con.createStatement();
      PreparedStatement alter = con.prepareStatement("CALL SYS.DB_ADMIN.ALTER_DATABASE(?)");
      if (created) {
        s.executeUpdate("CREATE TABLE t (id INT)");
        File logs = new File(file.getParentFile(), "logs");
        logs.mkdir();
        alter.setString(1, "A_LOG_DIR=" + logs.getPath() + ",LOG_BLOCK_SIZE=8,LOG_PREALLOCATE_COUNT=3");
        alter.execute();
        alter.setString(1, "LOG_PREALLOCATE_COUNT=0");
        alter.execute();
        s.executeUpdate("INSERT INTO t VALUES (1)");
        s.executeUpdate("INSERT INTO t VALUES (2)");
        con.setAutoCommit(false);
        s.executeUpdate("INSERT INTO t VALUES (3)");
        Runtime.getRuntime().halt(3);
      }
      ResultSet rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_DATABASE_PROPS()");
      rs.next();
      boolean enabled = rs.getBoolean("LOG_ENABLED");
      String logDir = rs.getString("A_LOG_DIR");
      System.out.print(enabled + " ");
      if (enabled && logDir != null) {
        System.out.print(new File(logDir).getName() + " " + rs.getInt("LOG_BLOCK_SIZE") + " " + rs.getInt("LOG_PREALLOCATE_COUNT") + " ");
        alter.setString(1, "LOG_ENABLED=false");
        alter.execute();
        LocalDatabase.refused(s, "INSERT INTO t VALUES (5)", "read-only");
        rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_DATABASE_PROPS()");
        rs.next();
        System.out.println(rs.getBoolean("LOG_ENABLED"));
      } else {
        if (enabled) {
          System.out.print(logDir + " " + rs.getInt("LOG_BLOCK_SIZE") + " " + rs.getInt("LOG_PREALLOCATE_COUNT") + " ");
        } else {
          LocalDatabase.refused(s, "INSERT INTO t VALUES (6)", "read-only");
          alter.setString(1, "LOG_ENABLED=true");
          alter.execute();
          rs = s.executeQuery("CALL SYS.DB_ADMIN.GET_DATABASE_PROPS()");
          rs.next();
          System.out.print(rs.getBoolean("LOG_ENABLED") + " ");
          s.executeUpdate("INSERT INTO t VALUES (4)");
        }
        System.out.println(column(s.executeQuery("SELECT id FROM t ORDER BY id")));
      }
      System.exit(0);
    }
  }

  /**
   * Indexes made on a table with rows: a unique one refuses a duplicate (also by UPDATE), a
   * two-column one and the table answer WHERE after inserts, updates and deletes, and both hold
   * after reopen; so does a primary key declared in CREATE TABLE, whose column holds the row id,
   * also for a row given none.
   */
  @Test
  public void uniqueAndMultiColumnIndexes() throws Exception {
    File file = new File(dir.getRoot(), "index.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE u (a INT, b INT, c VARCHAR(5))");
      s.executeUpdate("INSERT INTO u VALUES (1, 2, 'x')");
      s.executeUpdate("INSERT INTO u VALUES (2, 2, 'y')");
      s.executeUpdate("CREATE UNIQUE INDEX ua ON u (a)");
      s.executeUpdate("CREATE INDEX ubc ON u (b, c)");
      LocalDatabase.refused(s, "INSERT INTO u VALUES (1, 5, 'z')", "Duplicate key");
      s.executeUpdate("INSERT INTO u VALUES (3, 2, 'x')");
      s.executeUpdate("UPDATE u SET b = 7 WHERE a = 2");
      LocalDatabase.refused(s, "UPDATE u SET a = 3 WHERE a = 1", "Duplicate key");
      s.executeUpdate("DELETE FROM u WHERE a = 1");
      assertEquals("3", column(s.executeQuery("SELECT a FROM u WHERE b = 2 AND c = 'x'")));
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY, name VARCHAR(10))");
      s.executeUpdate("INSERT INTO p VALUES (2, 'two')");
      s.executeUpdate("INSERT INTO p VALUES (1, 'one')");
      LocalDatabase.refused(s, "INSERT INTO p VALUES (2, 'again')", "Duplicate key");
      // a dropped unique index lets equal keys in
      s.executeUpdate("CREATE TABLE d (k INT)");
      s.executeUpdate("CREATE UNIQUE INDEX dk ON d (k)");
      s.executeUpdate("DROP INDEX dk ON d");
      s.executeUpdate("INSERT INTO d VALUES (1)");
      s.executeUpdate("INSERT INTO d VALUES (1)");
      assertEquals("1 1", column(s.executeQuery("SELECT k FROM d WHERE k = 1")));
    }
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      LocalDatabase.refused(s, "DROP INDEX dk ON d", "Unknown index");
      // a unique index over equal keys is refused, and the rows stay (uniqueKeyOverRepeatsRefused)
      LocalDatabase.refused(s, "CREATE UNIQUE INDEX dk ON d (k)", "duplicate key");
      assertEquals("1 1", column(s.executeQuery("SELECT k FROM d")));
      LocalDatabase.refused(s, "INSERT INTO u VALUES (3, 0, 'w')", "Duplicate key");
      s.executeUpdate("INSERT INTO u VALUES (1, 7, 'a')");
      assertEquals("1 2", column(s.executeQuery("SELECT a FROM u WHERE b = 7 ORDER BY a")));
      LocalDatabase.refused(s, "INSERT INTO p VALUES (1, 'again')", "Duplicate key");
      assertEquals("one two", column(s.executeQuery("SELECT name FROM p ORDER BY id")));
      s.executeUpdate("INSERT INTO p (name) VALUES ('three')");
      s.executeUpdate("INSERT INTO p VALUES (NULL, 'four')");
      assertEquals("one two three four", column(s.executeQuery("SELECT CASE id WHEN id THEN name END FROM p ORDER BY id")));
    }
  }

  /**
   * A unique key, unique index or primary key added over repeated values is refused and keeps
   * every row (the sort moved the repeats to the table's $DUPS$ table), with no index left behind.
   * NULLs are no repeats to a unique index or column (a primary key refuses them), before or after
   * the index is made, and the index's row counts stay right as they come in.
   */
  @Test
  public void uniqueKeyOverRepeatsRefused() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "repeats.jds"))) {
      con.setAutoCommit(false);
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE u (a INT, b INT)");
      for (int a = 1; a <= 3; a++) {
        s.executeUpdate("INSERT INTO u VALUES (" + a + ", " + (a < 3 ? 7 : 8) + ")");
      }
      LocalDatabase.refused(s, "ALTER TABLE u ADD CONSTRAINT uq UNIQUE (b)", "Attempt to add duplicate key value.");
      LocalDatabase.refused(s, "CREATE UNIQUE INDEX ux ON u (b)", "Attempt to add duplicate key value.");
      LocalDatabase.refused(s, "ALTER TABLE u ADD PRIMARY KEY (b)", "Attempt to add duplicate key value.");
      con.commit();
      assertEquals("1 2 3", column(s.executeQuery("SELECT a FROM u ORDER BY a")));
      LocalDatabase.refused(s, "DROP INDEX ux ON u", "Unknown index");
      s.executeUpdate("INSERT INTO u VALUES (4, 8)");
      s.executeUpdate("DELETE FROM u WHERE a > 2");
      s.executeUpdate("CREATE UNIQUE INDEX ux ON u (a)");
      LocalDatabase.refused(s, "INSERT INTO u VALUES (1, 9)", "Duplicate key");
      assertEquals("1 2", column(s.executeQuery("SELECT a FROM u ORDER BY a")));
      s.executeUpdate("CREATE TABLE n (id INT, k INT, m INT UNIQUE)");
      for (int id = 1; id <= 2; id++) {
        s.executeUpdate("INSERT INTO n VALUES (" + id + ", NULL, NULL)");
      }
      LocalDatabase.refused(s, "ALTER TABLE n ADD PRIMARY KEY (k)", "Attempt to add duplicate key value.");
      s.executeUpdate("CREATE UNIQUE INDEX nx ON n (k)");
      s.executeUpdate("ALTER TABLE n ADD CONSTRAINT nu UNIQUE (k)");
      s.executeUpdate("INSERT INTO n VALUES (3, NULL, NULL)");
      s.executeUpdate("INSERT INTO n VALUES (4, 5, 5)");
      LocalDatabase.refused(s, "INSERT INTO n VALUES (5, 5, 6)", "Duplicate key value for sort order NX");
      LocalDatabase.refused(s, "INSERT INTO n VALUES (5, 6, 5)", "Duplicate key");
      assertEquals("1 2 3", column(s.executeQuery("SELECT id FROM n WHERE k IS NULL AND m IS NULL ORDER BY id")));
      // shuffled keys, a third NULL: each NULL after the first is refused once, then kept, and the
      // index's row counts stay right through its splits
      s.executeUpdate("CREATE TABLE sn (id INT, k INT UNIQUE)");
      List<Integer> ids = new ArrayList<>();
      for (int id = 0; id < 1000; id++) {
        ids.add(id);
      }
      java.util.Collections.shuffle(ids, new java.util.Random(7));
      PreparedStatement insert = con.prepareStatement("INSERT INTO sn VALUES (?, ?)");
      for (int id : ids) {
        insert.setInt(1, id);
        insert.setObject(2, id % 3 == 0 ? null : id, Types.INTEGER);
        insert.executeUpdate();
      }
      con.commit();
      LocalDatabase.verify(con, 0);
    }
  }

  /**
   * A rollback, whole or to a savepoint, gives a unique index back the keys it had: a key a
   * rolled-back INSERT added is free again, one a rolled-back DELETE took away is taken again. So
   * for a unique index, a UNIQUE column, a primary key of two columns and a VARCHAR primary key;
   * a rolled-back NULL takes out its own entry, not another row's NULL.
   */
  @Test
  public void uniqueKeysAfterRollback() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "undo.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, g INT)");
      s.executeUpdate("CREATE UNIQUE INDEX tu ON t (id)");
      s.executeUpdate("CREATE TABLE u (id INT UNIQUE, g INT)");
      s.executeUpdate("CREATE TABLE p (id INT, g INT, PRIMARY KEY (id, g))");
      s.executeUpdate("CREATE TABLE v (id VARCHAR(10) PRIMARY KEY, g INT)");
      con.setAutoCommit(false);
      for (String table : new String[] {"t", "u", "p", "v"}) {
        PreparedStatement insert = con.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)");
        PreparedStatement delete = con.prepareStatement("DELETE FROM " + table + " WHERE g = ?");
        for (int id = 1; id <= 5; id++) {
          insert.setString(1, String.valueOf(id));
          insert.setInt(2, id);
          insert.executeUpdate();
          if (id == 2) {
            con.commit();
          } else if (id == 3) {
            con.rollback();
            insert.executeUpdate();
            con.commit();
            delete.setInt(1, 2);
            delete.executeUpdate();
            con.rollback();
          } else if (id == 4) {
            java.sql.Savepoint point = con.setSavepoint();
            insert.setString(1, "5");
            insert.executeUpdate();
            delete.setInt(1, 1);
            delete.executeUpdate();
            con.rollback(point);
          }
        }
        for (int id = 1; id <= 2; id++) {
          insert.setString(1, String.valueOf(id));
          insert.setInt(2, id);
          try {
            insert.executeUpdate();
            fail(table + " refuses " + id + " again");
          } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Duplicate key"));
          }
        }
        con.commit();
        assertEquals(table, "1 2 3 4 5", column(s.executeQuery("SELECT id FROM " + table + " ORDER BY id")));
      }
      PreparedStatement insert = con.prepareStatement("INSERT INTO u VALUES (NULL, ?)");
      for (int g = 6; g <= 9; g++) {
        insert.setInt(1, g);
        insert.executeUpdate();
        if (g < 8) {
          con.commit();
        } else if (g == 8) {
          con.rollback();
        }
      }
      con.commit();
      assertEquals("6 7 9", column(s.executeQuery("SELECT g FROM u WHERE id IS NULL ORDER BY g")));
      LocalDatabase.verify(con, 0);
    }
  }

  /**
   * A row refused by a unique key, in a table whose INT primary key is its row id, leaves the row
   * that holds that id: the refusal took its id back by removing the row stored under it.
   */
  @Test
  public void refusedRowLeavesTheRowOfItsId() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "refused.jds"))) {
      con.setAutoCommit(false);
      con.createStatement().executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, g INT, UNIQUE (g, id))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int id : new int[] {1, 2, 3, 4, 5, 3}) {
        insert.setInt(1, id);
        insert.setInt(2, id);
        try {
          insert.executeUpdate();
        } catch (SQLException e) {
          assertTrue(e.getMessage(), e.getMessage().contains("Duplicate key"));
        }
      }
      con.commit();
      assertEquals("1 2 3 4 5", column(con.createStatement().executeQuery("SELECT id FROM t ORDER BY id")));
      LocalDatabase.verify(con, 0);
    }
  }

  /**
   * A process dies in a transaction that inserted a row into a table with a unique index and
   * deleted another; the open's undo gives the index back its keys, as it gives the table its rows.
   */
  @Test
  public void uniqueKeysAfterACrash() throws Exception {
    reopenAfterCrash(UniqueCrash.class, "unique.jds");
    try (Connection con = connect(new File(dir.getRoot(), "unique.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("INSERT INTO t VALUES (3, 3)");
      LocalDatabase.refused(s, "INSERT INTO t VALUES (2, 2)", "Duplicate key value for sort order TU");
      assertEquals("1 2 3", column(s.executeQuery("SELECT id FROM t ORDER BY id")));
      LocalDatabase.verify(con, 0);
    }
  }

  /** Run in the child process of uniqueKeysAfterACrash: another connection's commit writes the pages to the file. */
  public static class UniqueCrash {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, g INT)");
      s.executeUpdate("CREATE UNIQUE INDEX tu ON t (id)");
      s.executeUpdate("INSERT INTO t VALUES (1, 1)");
      s.executeUpdate("INSERT INTO t VALUES (2, 2)");
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (3, 3)");
      s.executeUpdate("DELETE FROM t WHERE g = 2");
      LocalDatabase.connect(new File(args[0])).createStatement().executeUpdate("CREATE TABLE u (id INT)");
      Runtime.getRuntime().halt(3);
    }
  }

  /**
   * A rollback after a rollback to a savepoint, or after a statement refused halfway (which its
   * connection rolls back to where it began), takes back what the first rollback wrote too: a row
   * grown after the savepoint, and a unique index's key, come back as they were committed.
   */
  @Test
  public void rollbackAfterRollbackToSavepoint() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "twice.jds"))) {
      con.setAutoCommit(false);
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, k INT UNIQUE, v VARCHAR(20))");
      s.executeUpdate("INSERT INTO t VALUES (1, 1, 'a')");
      s.executeUpdate("INSERT INTO t VALUES (2, 2, 'b')");
      con.commit();
      s.executeUpdate("UPDATE t SET v = 'c' WHERE id = 1");
      java.sql.Savepoint point = con.setSavepoint();
      s.executeUpdate("UPDATE t SET v = 'abcdefghijk' WHERE id = 1");
      con.rollback(point);
      con.rollback();
      assertEquals("a b", column(s.executeQuery("SELECT v FROM t ORDER BY id")));
      s.executeUpdate("UPDATE t SET v = 'c' WHERE id = 1");
      LocalDatabase.refused(s, "UPDATE t SET k = 3, v = 'abcdefghijk'", "Duplicate key");
      con.rollback();
      assertEquals("a b", column(s.executeQuery("SELECT v FROM t ORDER BY id")));
      s.executeUpdate("INSERT INTO t VALUES (3, 3, 'd')");
      LocalDatabase.refused(s, "INSERT INTO t VALUES (4, 1, 'e')", "Duplicate key");
      con.commit();
      LocalDatabase.verify(con, 0);
    }
  }

  /**
   * DROP SCHEMA refuses a schema that holds a table; CASCADE drops its tables (one referenced by
   * another after that one) and views, and the schema, which can then be made again.
   */
  @Test
  public void dropSchemaWithTables() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "schema.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE SCHEMA s1");
      s.executeUpdate("CREATE TABLE s1.a (k INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE s1.q (k INT REFERENCES s1.a (k))");
      s.executeUpdate("CREATE VIEW s1.v AS SELECT k FROM s1.q");
      s.executeUpdate("INSERT INTO s1.a VALUES (1)");
      s.executeUpdate("INSERT INTO s1.q VALUES (1)");
      LocalDatabase.refused(s, "DROP SCHEMA s1", "a dependent object exists");
      assertEquals("1", column(s.executeQuery("SELECT k FROM s1.v")));
      s.executeUpdate("DROP SCHEMA s1 CASCADE");
      for (String t : new String[] {"a", "q", "v"}) {
        LocalDatabase.refused(s, "SELECT * FROM s1." + t, "Unknown TABLE name");
      }
      s.executeUpdate("CREATE SCHEMA s1");
      assertEquals("DEFAULT_SCHEMA SYS S1", column(con.getMetaData().getSchemas()));
    }
  }

  /**
   * A declared foreign key, kept across a reopen: an orphan row is refused, and a delete or key
   * update of a referenced row is refused, cascaded or sets null as declared; the metadata and
   * DB_ADMIN list the key.
   */
  @Test
  public void foreignKeys() throws Exception {
    File file = new File(dir.getRoot(), "fk.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY, n VARCHAR(10))");
      s.executeUpdate("CREATE TABLE c (id INT, pid INT, FOREIGN KEY (pid) REFERENCES p (id) ON DELETE CASCADE)");
      s.executeUpdate("CREATE TABLE d (id INT, pid INT, CONSTRAINT dfk FOREIGN KEY (pid) REFERENCES p (id)"
                      + " ON DELETE SET NULL ON UPDATE CASCADE)");
      s.executeUpdate("INSERT INTO p VALUES (1, 'one')");
      s.executeUpdate("INSERT INTO p VALUES (2, 'two')");
      s.executeUpdate("INSERT INTO c VALUES (10, 1)");
      s.executeUpdate("INSERT INTO d VALUES (20, 2)");
      // without a column list a key references the primary key: a clustered one, an indexed one
      s.executeUpdate("CREATE TABLE q (id INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE v (k VARCHAR(5) PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE e (id INT REFERENCES q)");
      s.executeUpdate("CREATE TABLE f (k VARCHAR(5), FOREIGN KEY (k) REFERENCES v)");
      s.executeUpdate("INSERT INTO q VALUES (1)");
      s.executeUpdate("INSERT INTO v VALUES ('a')");
      s.executeUpdate("INSERT INTO e VALUES (1)");
      s.executeUpdate("INSERT INTO f VALUES ('a')");
    }
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      LocalDatabase.refused(s, "INSERT INTO c VALUES (11, 9)", "Foreign key constraint");
      LocalDatabase.refused(s, "INSERT INTO d VALUES (21, 9)", "Foreign key constraint \"DFK\" was violated");
      LocalDatabase.refused(s, "INSERT INTO e VALUES (9)", "Foreign key constraint");
      LocalDatabase.refused(s, "INSERT INTO f VALUES ('z')", "Foreign key constraint");
      LocalDatabase.refused(s, "DELETE FROM q", "Foreign key constraint");
      LocalDatabase.refused(s, "DELETE FROM v", "Foreign key constraint");
      LocalDatabase.refused(s, "UPDATE p SET id = 4 WHERE id = 1", "Foreign key constraint");
      s.executeUpdate("UPDATE p SET id = 5 WHERE id = 2");
      assertEquals("5", column(s.executeQuery("SELECT pid FROM d")));
      s.executeUpdate("DELETE FROM p WHERE id = 1");
      assertEquals("", column(s.executeQuery("SELECT id FROM c")));
      s.executeUpdate("DELETE FROM p WHERE id = 5");
      assertEquals("null", column(s.executeQuery("SELECT pid FROM d")));

      ResultSet rs = con.getMetaData().getImportedKeys(null, null, "D");
      assertTrue(rs.next());
      assertEquals("P ID D PID DFK", rs.getString("PKTABLE_NAME") + " " + rs.getString("PKCOLUMN_NAME") + " "
                   + rs.getString("FKTABLE_NAME") + " " + rs.getString("FKCOLUMN_NAME") + " " + rs.getString("FK_NAME"));
      assertEquals(java.sql.DatabaseMetaData.importedKeyCascade, rs.getShort("UPDATE_RULE"));
      assertEquals(java.sql.DatabaseMetaData.importedKeySetNull, rs.getShort("DELETE_RULE"));
      assertFalse(rs.next());
      rs = con.getMetaData().getExportedKeys(null, null, "P");
      assertTrue(rs.next());
      assertEquals("C", rs.getString("FKTABLE_NAME"));
      assertTrue(rs.next());
      assertEquals("D", rs.getString("FKTABLE_NAME"));
      assertFalse(rs.next());
      rs = s.executeQuery("CALL DB_ADMIN.GET_FOREIGN_KEYS(NULL, NULL, 'D')");
      assertTrue(rs.next());
      assertEquals("D DFK", rs.getString("TableName") + " " + rs.getString("ForeignKeyName"));
    }
  }

  /**
   * getCrossReference lists the keys from the foreign (second) table to the primary (first) one, and
   * only those; the keys of every table (one with two keys before one with one, two keys to one
   * parent) are listed whole by getImportedKeys and GET_FOREIGN_KEY_COLUMNS.
   */
  @Test
  public void crossReference() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "xref.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE parent (pid INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE other (oid INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE child (pid INT REFERENCES parent (pid), oid INT REFERENCES other (oid))");
      s.executeUpdate("CREATE TABLE kid (pid INT REFERENCES parent (pid))");
      s.executeUpdate("CREATE TABLE twin (a INT REFERENCES parent (pid), b INT REFERENCES parent (pid))");
      String keys = "";
      for (ResultSet all = con.getMetaData().getImportedKeys(null, null, "%"); all.next(); ) {
        keys += all.getString("FKTABLE_NAME") + "." + all.getString("FKCOLUMN_NAME") + " ";
      }
      assertEquals("CHILD.PID CHILD.OID KID.PID TWIN.A TWIN.B ", keys);
      keys = "";
      for (ResultSet all = s.executeQuery("CALL SYS.DB_ADMIN.GET_FOREIGN_KEY_COLUMNS(NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)"); all.next(); ) {
        keys += all.getString("TableName") + "." + all.getString("ColumnName") + " ";
      }
      assertEquals("CHILD.PID CHILD.OID KID.PID TWIN.A TWIN.B ", keys);
      ResultSet rs = con.getMetaData().getCrossReference(null, null, "PARENT", null, null, "CHILD");
      assertTrue(rs.next());
      assertEquals("PARENT PID CHILD PID", rs.getString("PKTABLE_NAME") + " " + rs.getString("PKCOLUMN_NAME") + " "
                   + rs.getString("FKTABLE_NAME") + " " + rs.getString("FKCOLUMN_NAME"));
      assertFalse(rs.next());
      assertFalse(con.getMetaData().getCrossReference(null, null, "CHILD", null, null, "PARENT").next());
    }
  }

  /** A dropped referencing table takes its key from the referenced table; a renamed one keeps it under its new name. */
  @Test
  public void foreignKeysOfDroppedAndRenamedTables() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "fkdrop.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE q (id INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE kid (id INT, qid INT REFERENCES q (id))");
      s.executeUpdate("INSERT INTO q VALUES (1)");
      s.executeUpdate("INSERT INTO kid VALUES (1, 1)");
      s.executeUpdate("DROP TABLE kid");
      s.executeUpdate("DELETE FROM q");
      assertEquals("", column(s.executeQuery("SELECT id FROM q")));
      s.executeUpdate("CREATE TABLE r (id INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE kid2 (id INT, rid INT, CONSTRAINT rk FOREIGN KEY (rid) REFERENCES r (id))");
      s.executeUpdate("INSERT INTO r VALUES (1)");
      s.executeUpdate("INSERT INTO kid2 VALUES (1, 1)");
      s.executeUpdate("ALTER TABLE kid2 RENAME TO kid3");
      LocalDatabase.refused(s, "DELETE FROM r", "Foreign key constraint \"RK\" was violated");
      s.executeUpdate("DELETE FROM kid3");
      s.executeUpdate("DELETE FROM r");
    }
  }

  /** After a rolled-back CREATE TABLE, DROP TABLE or RENAME, the open parent's keys are those before it. */
  @Test
  public void foreignKeysAfterRolledBackDdl() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "fkrollback.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY)");
      s.executeUpdate("INSERT INTO p VALUES (1)");
      assertEquals("1", column(s.executeQuery("SELECT id FROM p")));
      con.setAutoCommit(false);
      s.executeUpdate("CREATE TABLE c (id INT, pid INT, CONSTRAINT ck FOREIGN KEY (pid) REFERENCES p (id))");
      con.rollback();
      s.executeUpdate("UPDATE p SET id = 2");
      s.executeUpdate("UPDATE p SET id = 1");
      con.commit();
      s.executeUpdate("CREATE TABLE c (id INT, pid INT, CONSTRAINT ck FOREIGN KEY (pid) REFERENCES p (id))");
      s.executeUpdate("INSERT INTO c VALUES (1, 1)");
      con.commit();
      s.executeUpdate("DROP TABLE c");
      con.rollback();
      LocalDatabase.refused(s, "DELETE FROM p", "Foreign key constraint \"CK\" was violated");
      s.executeUpdate("ALTER TABLE c RENAME TO d");
      con.rollback();
      LocalDatabase.refused(s, "DELETE FROM p", "Foreign key constraint \"CK\" was violated");
      s.executeUpdate("DELETE FROM c");
      s.executeUpdate("DELETE FROM p");
      con.commit();
    }
  }

  /** A table another table's foreign key references is not dropped (by SQL or the store); after that table, or referencing itself, it is. */
  @Test
  public void referencedTableIsNotDropped() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "fkref.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE q (id INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE kid (id INT, qid INT REFERENCES q (id))");
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, up INT REFERENCES t (id))");
      s.executeUpdate("INSERT INTO q VALUES (1)");
      s.executeUpdate("INSERT INTO kid VALUES (1, 1)");
      LocalDatabase.refused(s, "DROP TABLE q", "Q cannot be dropped because table /DEFAULT_SCHEMA/KID has a foreign key in the table /DEFAULT_SCHEMA/Q");
      try {
        ((com.borland.datastore.driver.LDriverConnection) con).getCon().deleteStream("Q");
        fail("deleteStream(\"Q\") is refused");
      } catch (com.borland.dx.dataset.DataSetException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("cannot be dropped"));
      }
      s.executeUpdate("INSERT INTO kid VALUES (2, 1)");
      LocalDatabase.refused(s, "INSERT INTO kid VALUES (3, 9)", "Foreign key constraint");
      s.executeUpdate("DROP TABLE kid");
      s.executeUpdate("DROP TABLE q");
      s.executeUpdate("DROP TABLE t");
    }
  }

  /** ALTER TABLE ADD [CONSTRAINT name] FOREIGN KEY makes a key kept on both tables and enforced, as CREATE TABLE's. */
  @Test
  public void foreignKeyAddedByAlterTable() throws Exception {
    File file = new File(dir.getRoot(), "fkalter.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE c (id INT, pid INT)");
      s.executeUpdate("CREATE TABLE d (id INT, pid INT)");
      s.executeUpdate("INSERT INTO p VALUES (1)");
      s.executeUpdate("INSERT INTO c VALUES (1, 1)");
      s.executeUpdate("ALTER TABLE c ADD CONSTRAINT fk1 FOREIGN KEY (pid) REFERENCES p (id)");
      s.executeUpdate("ALTER TABLE d ADD FOREIGN KEY (pid) REFERENCES p (id) ON DELETE CASCADE");
      s.executeUpdate("INSERT INTO d VALUES (1, 1)");
    }
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      LocalDatabase.refused(s, "INSERT INTO c VALUES (2, 9)", "Foreign key constraint \"FK1\" was violated");
      LocalDatabase.refused(s, "INSERT INTO d VALUES (2, 9)", "Foreign key constraint");
      LocalDatabase.refused(s, "DELETE FROM p", "Foreign key constraint \"FK1\" was violated");
      s.executeUpdate("DELETE FROM c");
      s.executeUpdate("DELETE FROM p");
      assertEquals("", column(s.executeQuery("SELECT id FROM d")));
    }
  }

  /** A row given no key after one given the first key takes the next one, and ALTER TABLE keeps both. */
  @Test
  public void generatedKeyAfterAGivenOne() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "ids.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, n VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      s.executeUpdate("INSERT INTO t (n) VALUES ('b')");
      s.executeUpdate("ALTER TABLE t ADD x INT");
      assertEquals("1 2", column(s.executeQuery("SELECT id FROM t ORDER BY id")));
    }
  }

  /** NOT NULL and primary key columns refuse a null; the transaction goes on after the refusals. */
  @Test
  public void requiredColumnsRefuseNull() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "required.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20) NOT NULL)");
      s.executeUpdate("CREATE TABLE k (code VARCHAR(5) PRIMARY KEY)");
      con.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      LocalDatabase.refused(s, "INSERT INTO t (id, name) VALUES (2, NULL)", "Value for required column NAME is not set");
      LocalDatabase.refused(s, "UPDATE t SET name = NULL", "Value for required column NAME");
      LocalDatabase.refused(s, "INSERT INTO k VALUES (NULL)", "Value for required column CODE");
      con.commit();
      assertEquals("a", column(s.executeQuery("SELECT name FROM t")));
    }
  }

  /** ALTER TABLE ADD, DROP and ALTER COLUMN rewrite the rows; the new layout holds after reopen. */
  @Test
  public void alterTableAddDropAndChangeColumns() throws Exception {
    File file = new File(dir.getRoot(), "alter.jds");
    String longText = new String(new char[3000]).replace('\0', 'L');
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      // a table listed before t, which the drop of t's old entry leaves alone
      s.executeUpdate("CREATE TABLE other (x INT)");
      s.executeUpdate("INSERT INTO other VALUES (9)");
      s.executeUpdate("CREATE TABLE t (a INT, b VARCHAR(4000), c VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, '" + longText + "', 'x')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'two', 'y')");
      s.executeUpdate("ALTER TABLE t ADD d INT");
      s.executeUpdate("INSERT INTO t VALUES (3, 'three', 'z', 30)");
      s.executeUpdate("ALTER TABLE t DROP c");
      s.executeUpdate("ALTER TABLE t ALTER COLUMN a VARCHAR(5)");
    }
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      ResultSet rs = s.executeQuery("SELECT * FROM t");
      assertEquals(3, rs.getMetaData().getColumnCount());
      assertEquals("1 2 3", column(rs));
      assertEquals("3000 3 5", column(s.executeQuery("SELECT CHAR_LENGTH(b) FROM t ORDER BY a")));
      assertEquals("30", column(s.executeQuery("SELECT d FROM t WHERE d IS NOT NULL")));
      s.executeUpdate("INSERT INTO t VALUES ('four', 'x', 40)");
      assertEquals("four", column(s.executeQuery("SELECT a FROM t WHERE d = 40")));
      assertEquals("9", column(s.executeQuery("SELECT x FROM other")));
    }
  }

  /** A rollback takes back CREATE TABLE, DROP TABLE and ALTER TABLE, also one whose new layout was read. */
  @Test
  public void rollbackCreateDropAndAlterTable() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "ddl.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (a INT)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      con.setAutoCommit(false);
      s.executeUpdate("CREATE TABLE x (a INT)");
      s.executeUpdate("DROP TABLE t");
      con.rollback();
      LocalDatabase.refused(s, "SELECT * FROM x", "X");
      assertEquals("1", column(s.executeQuery("SELECT a FROM t")));
      s.executeUpdate("ALTER TABLE t ADD c INT");
      assertEquals(2, s.executeQuery("SELECT * FROM t").getMetaData().getColumnCount());
      con.rollback();
      s.executeUpdate("INSERT INTO t VALUES (2)");
      s.executeUpdate("CREATE TABLE x (b INT)");
      con.commit();
      assertEquals("1 2", column(s.executeQuery("SELECT * FROM t ORDER BY a")));
    }
  }

  /** ALTER TABLE ADD with a DEFAULT puts the default into the rows already there. */
  @Test
  public void addColumnFillsItsDefault() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "adddefault.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY, name VARCHAR(20))");
      s.executeUpdate("INSERT INTO p VALUES (1, 'a')");
      s.executeUpdate("INSERT INTO p VALUES (2, 'b')");
      s.executeUpdate("ALTER TABLE p ADD flag INT DEFAULT 7");
      s.executeUpdate("INSERT INTO p (id, name) VALUES (3, 'c')");
      ResultSet rs = s.executeQuery("SELECT id, flag FROM p ORDER BY id");
      StringBuilder values = new StringBuilder();
      while (rs.next()) {
        values.append(rs.getString(2)).append(' ');
      }
      assertEquals("7 7 7", values.toString().trim());
    }
  }

  /** DEFAULT CURRENT_TIMESTAMP gives the insert's time; SET col = DEFAULT gives the column's default, or NULL. */
  @Test
  public void currentTimestampDefaultAndSetDefault() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "setdefault.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE d (id INT, t TIMESTAMP DEFAULT CURRENT_TIMESTAMP, b INT DEFAULT 5, c INT)");
      long before = System.currentTimeMillis();
      s.executeUpdate("INSERT INTO d (id, b, c) VALUES (1, 7, 8)");
      long after = System.currentTimeMillis();
      ResultSet rs = s.executeQuery("SELECT t FROM d");
      assertTrue(rs.next());
      java.sql.Timestamp t = rs.getTimestamp(1);
      assertTrue(t + "", t != null && t.getTime() >= before && t.getTime() <= after);
      Thread.sleep(20);
      s.executeUpdate("INSERT INTO d (id, b, c) VALUES (2, 7, 8)");
      // each execution reads the clock afresh
      assertEquals("2", column(s.executeQuery("SELECT COUNT(DISTINCT t) FROM d")));
      String now = column(s.executeQuery("SELECT CURRENT_TIMESTAMP FROM d WHERE id = 1"));
      Thread.sleep(20);
      assertFalse(now.equals(column(s.executeQuery("SELECT CURRENT_TIMESTAMP FROM d WHERE id = 1"))));
      assertEquals(1, s.executeUpdate("UPDATE d SET b = DEFAULT, c = DEFAULT WHERE id = 1"));
      PreparedStatement update = con.prepareStatement("UPDATE d SET b = DEFAULT, c = DEFAULT WHERE id = ?");
      update.setInt(1, 2);
      assertEquals(1, update.executeUpdate());
      assertEquals("5 5", column(s.executeQuery("SELECT b FROM d WHERE c IS NULL ORDER BY id")));
    }
  }

  /** A view over one table is written through (WITH CHECK OPTION refuses a row it would not show, a grouped view is refused); a derived table's or a view's column keeps its alias. */
  @Test
  public void writeThroughViewsAndColumnAliases() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "views.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE u (a INT, b INT)");
      s.executeUpdate("INSERT INTO u VALUES (1, 7)");
      s.executeUpdate("INSERT INTO u VALUES (2, 7)");
      s.executeUpdate("INSERT INTO u VALUES (3, 8)");
      s.executeUpdate("CREATE VIEW v1 (x, y) AS SELECT a, b FROM u WHERE a > 1");
      assertEquals(1, s.executeUpdate("INSERT INTO v1 VALUES (5, 9)"));
      assertEquals(1, s.executeUpdate("DELETE FROM v1 WHERE y = 7"));
      assertEquals(2, s.executeUpdate("UPDATE v1 SET y = 0"));
      s.executeUpdate("CREATE VIEW vc AS SELECT a, b FROM u WHERE a > 1 WITH CHECK OPTION");
      LocalDatabase.refused(s, "INSERT INTO vc VALUES (0, 1)", "WITH CHECK OPTION violation");
      LocalDatabase.refused(s, "UPDATE vc SET a = 1 WHERE a = 3", "WITH CHECK OPTION violation");
      s.executeUpdate("CREATE VIEW vg AS SELECT b, COUNT(*) AS n FROM u GROUP BY b");
      LocalDatabase.refused(s, "DELETE FROM vg", "is not updatable");
      assertEquals("1 3 5", column(s.executeQuery("SELECT a FROM u ORDER BY a")));
      assertEquals("7 0 0", column(s.executeQuery("SELECT b FROM u ORDER BY a")));
      ResultSet rs = s.executeQuery("SELECT * FROM vg WHERE b = 0");
      assertTrue(rs.next());
      assertEquals(2, rs.getInt("N"));
      rs = s.executeQuery("SELECT * FROM (SELECT a, b + 1 AS c FROM u) x WHERE a = 1");
      assertTrue(rs.next());
      assertEquals(8, rs.getInt("C"));
    }
  }

  /** ALTER TABLE ... ALTER sets a column's default and renames it, also as a new process finds the table. */
  @Test
  public void alterColumnDefaultAndName() throws Exception {
    File file = new File(dir.getRoot(), "altercol.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(20), v2 DECIMAL(5,1))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a', 1.5)");
      s.executeUpdate("ALTER TABLE t ALTER name SET DEFAULT 'yy'");
      s.executeUpdate("ALTER TABLE t ALTER COLUMN name RENAME TO nm");
      LocalDatabase.refused(s, "ALTER TABLE t ALTER nm RENAME TO a, ALTER nm RENAME TO b", "renamed twice");
      s.executeUpdate("INSERT INTO t (id) VALUES (5)");
      assertEquals("a yy", column(s.executeQuery("SELECT nm FROM t ORDER BY id")));
    }
    assertEquals("a yy yy", inChild(AlteredColumn.class, file));
  }

  /** Run in the child process of alterColumnDefaultAndName. */
  public static class AlteredColumn {
    public static void main(String[] args) throws Exception {
      try (Connection con = LocalDatabase.connect(new File(args[0]))) {
        Statement s = con.createStatement();
        s.executeUpdate("INSERT INTO t (id) VALUES (6)");
        System.out.println(column(s.executeQuery("SELECT nm FROM t ORDER BY id")));
      }
      System.exit(0);
    }
  }

  /** Run in the child process of anotherProcessReadsTheFile. */
  public static class ReadBack {
    public static void main(String[] args) throws Exception {
      Properties props = new Properties();
      props.put("user", "sa");
      props.put("password", "pw");
      try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props)) {
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t");
        rs.next();
        System.out.println(rs.getInt(1) + " rows");
      }
      // closed and opened again in this process, which did not create the file
      try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props)) {
        ResultSet rs = con.createStatement().executeQuery("SELECT id, name FROM t WHERE id = 7");
        while (rs.next()) {
          System.out.println(rs.getInt(1) + " " + rs.getString(2));
        }
        rs = con.createStatement().executeQuery("SELECT NAME FROM SYS.USERS WHERE ID >= 1");
        while (rs.next()) {
          System.out.println(rs.getString(1));
        }
      }
      System.exit(0);
    }
  }

  /**
   * Connections write one table from their own threads (two insert, one updates), preparing
   * statements while the others close at different times; with autocommit off, another
   * connection's read waits only for the commit.
   */
  @Test
  public void connectionsWriteOneTableFromTheirOwnThreads() throws Exception {
    File file = new File(dir.getRoot(), "threads.jds");
    try (Connection con = connect(file)) {
      con.createStatement().executeUpdate("CREATE TABLE t (id INT, v VARCHAR(100))");
      con.createStatement().executeUpdate("INSERT INTO t VALUES (0, 'x')");
    }
    ExecutorService threads = Executors.newFixedThreadPool(3);
    List<Future<Object>> writers = new ArrayList<>();
    for (int n = 1; n <= 3; n++) {
      int id = n;
      writers.add(threads.submit(() -> {
        try (Connection con = connect(file)) {
          PreparedStatement write = con.prepareStatement(id < 3 ? "INSERT INTO t VALUES (?, 'x')" : "UPDATE t SET v = 'u' || ? WHERE id = 0");
          for (int i = 0; i < 150 * id; i++) {
            write.setInt(1, id * 1000 + i);
            write.executeUpdate();
            if (i % 5 == 4) {
              PreparedStatement delete = con.prepareStatement("DELETE FROM t WHERE id = ?");
              delete.setInt(1, -1);
              delete.executeUpdate();
            }
          }
        }
        return null;
      }));
    }
    for (Future<Object> writer : writers) {
      writer.get(60, TimeUnit.SECONDS);
    }
    try (Connection con = connect(file); Connection reader = connect(file)) {
      con.setAutoCommit(false);
      con.createStatement().executeUpdate("INSERT INTO t VALUES (1, 'x')");
      Future<String> read = threads.submit(() -> column(reader.createStatement().executeQuery("SELECT COUNT(*) FROM t")));
      Thread.sleep(500);
      con.createStatement().executeUpdate("UPDATE t SET v = 'y' WHERE id = 0");
      con.commit();
      assertEquals("452", read.get(10, TimeUnit.SECONDS));
      LocalDatabase.verify(con, 0);
    }
    threads.shutdown();
  }

  /** A scrollable result goes back to the row before the one next() reached, however it got there, and knows its last row. */
  @Test
  public void scrollBackAfterNext() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "scroll.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT)");
      for (int i = 1; i <= 6; i++) {
        s.executeUpdate("INSERT INTO t VALUES (" + i * 10 + ")");
      }
      ResultSet rs = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
          .executeQuery("SELECT id FROM t ORDER BY id");
      rs.next();
      rs.next();
      String seen = rs.previous() + " " + rs.getInt(1) + "@" + rs.getRow();
      rs.absolute(4);
      rs.next();
      rs.previous();
      seen += " " + rs.getInt(1) + "@" + rs.getRow();
      rs.next();
      rs.previous();
      seen += " " + rs.getInt(1) + "@" + rs.getRow();
      rs.next();
      rs.next();
      seen += " " + rs.isLast() + " " + rs.next() + " " + rs.isLast();
      assertEquals("true 10@1 40@4 40@4 true false false", seen);
    }
  }

  /** updateRow on a computed column is refused as read only (3091), and the row stays. */
  @Test
  public void updateRowRefusesAComputedColumn() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "computed.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      ResultSet rs = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
          .executeQuery("SELECT id + 1 AS x, v FROM t");
      rs.next();
      rs.updateInt(1, 77);
      try {
        rs.updateRow();
        fail("a computed column is read only");
      } catch (SQLException e) {
        assertEquals(e.getMessage(), 3091, e.getErrorCode());
      }
      assertEquals("1", column(s.executeQuery("SELECT id FROM t")));
    }
  }

  /** Runs main of the class in a new process on the file, and gives what it printed once it ended well. */
  private static String inChild(Class<?> main, File file) throws Exception {
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), main.getName(), file.getPath())
        .redirectErrorStream(true).start();
    String out = new String(child.getInputStream().readAllBytes()).trim();
    assertEquals(out, 0, child.waitFor());
    return out;
  }

  /**
   * A sort whose temporary table grows past one level (here its blob stream, through long text)
   * answers: closing the table removed nothing at that depth and never ended.
   */
  @Test(timeout = 10000)
  public void sortOverADeepTemporaryTableEnds() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "deepsort.jds"))) {
      con.createStatement().executeUpdate("CREATE TABLE big (id INT, txt LONGVARCHAR)");
      PreparedStatement insert = con.prepareStatement("INSERT INTO big VALUES (?, ?)");
      for (int id = 1; id <= 3; id++) {
        insert.setInt(1, id);
        insert.setString(2, String.valueOf(id).repeat(250000));
        insert.executeUpdate();
      }
      ResultSet rs = con.createStatement().executeQuery("SELECT id, txt FROM big ORDER BY id DESC");
      for (int id = 3; id >= 1; id--) {
        assertTrue(rs.next());
        assertEquals(id, rs.getInt(1));
        assertEquals(String.valueOf(id).repeat(250000), rs.getString(2));
      }
      assertFalse(rs.next());
    }
  }

  /**
   * Rows of a table whose INT or BIGINT primary key is its row id, inserted out of key order, keep
   * the table's stream of inserted rows whole: VERIFY finds no error, and two DELETEs find their rows.
   */
  @Test
  public void keyRowsOutOfOrderKeepInsertedRows() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "outoforder.jds"))) {
      Statement s = con.createStatement();
      for (String type : new String[] {"INT", "BIGINT"}) {
        String t = "t_" + type;
        s.executeUpdate("CREATE TABLE " + t + " (id " + type + " PRIMARY KEY, v VARCHAR(20))");
        PreparedStatement insert = con.prepareStatement("INSERT INTO " + t + " VALUES (?, ?)");
        for (int id = 1199; id >= 0; id--) {
          insert.setInt(1, id);
          insert.setString(2, "v" + id);
          insert.executeUpdate();
        }
        LocalDatabase.verify(con, 0);
        assertEquals(443, s.executeUpdate("DELETE FROM " + t + " WHERE v > 'v6'"));
        assertEquals(423, s.executeUpdate("DELETE FROM " + t + " WHERE v < 'v3'"));
        assertEquals("334", column(s.executeQuery("SELECT COUNT(*) FROM " + t)));
        LocalDatabase.verify(con, 0);
      }
    }
  }

  /**
   * A table rebuilt by ALTER TABLE, or made anew under the name of one dropped or renamed, has a
   * stream of inserted rows of its own: VERIFY finds no error, also after more rows.
   */
  @Test
  public void rebuiltTableHasItsOwnInsertedRows() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "rebuilt.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, g INT, v VARCHAR(20))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t (id, g, v) VALUES (?, ?, ?)");
      for (int id = 0; id < 1000; id++) {
        insert.setInt(1, id);
        insert.setInt(2, id % 10);
        insert.setString(3, "v" + id);
        insert.executeUpdate();
      }
      s.executeUpdate("ALTER TABLE t ADD COLUMN w INT");
      LocalDatabase.verify(con, 0);
      s.executeUpdate("ALTER TABLE t RENAME TO u");
      s.executeUpdate("CREATE TABLE t (id INT, g INT, v VARCHAR(20))");
      insert = con.prepareStatement("INSERT INTO t (id, g, v) VALUES (?, ?, ?)");
      for (int id = 0; id < 1000; id++) {
        insert.setInt(1, id);
        insert.setInt(2, id % 10);
        insert.setString(3, "v" + id);
        insert.executeUpdate();
      }
      LocalDatabase.verify(con, 0);
      assertEquals(500, s.executeUpdate("DELETE FROM u WHERE g < 5"));
      assertEquals(500, s.executeUpdate("DELETE FROM t WHERE g < 5"));
      LocalDatabase.verify(con, 0);
    }
  }

  /**
   * A SELECT, and a DELETE, INSERT ... SELECT or UPDATE with a WHERE clause, run again and again,
   * let go of the table each run opened for its rows once it is done, and a connection closed with
   * a result open lets go of its own: the database holds as many open as after the first run.
   */
  @Test
  public void repeatedStatementsLeaveNoDataSetsBehind() throws Exception {
    File file = new File(dir.getRoot(), "runs.jds");
    try (Connection con = connect(file)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(10))");
      s.executeUpdate("CREATE TABLE t2 (id INT, v VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      PreparedStatement select = con.prepareStatement("SELECT v FROM t WHERE id = ?");
      PreparedStatement delete = con.prepareStatement("DELETE FROM t WHERE id = ?");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t2 SELECT * FROM t WHERE id = ?");
      PreparedStatement update = con.prepareStatement("UPDATE t SET v = 'x' WHERE id = ?");
      int open = 0;
      for (int run = 0; run < 20; run++) {
        assertEquals("1", column(s.executeQuery("SELECT id FROM t")));
        select.setInt(1, 1);
        assertEquals(run == 0 ? "a" : "x", column(select.executeQuery()));
        delete.setInt(1, 2);
        assertEquals(0, delete.executeUpdate());
        insert.setInt(1, 1);
        assertEquals(1, insert.executeUpdate());
        update.setInt(1, 1);
        assertEquals(1, update.executeUpdate());
        if (run == 0) {
          open = LocalDatabase.openHandles(con);
        }
      }
      assertEquals(open, LocalDatabase.openHandles(con));
      try (Connection other = connect(file)) {
        assertTrue(other.createStatement().executeQuery("SELECT id FROM t").next());
      }
      assertEquals(open, LocalDatabase.openHandles(con));
    }
  }

  /**
   * A rollback of rows and an update with long text leaves the table's blob stream
   * whole: the blobs written after it go in, and the table reads back what was committed.
   */
  @Test
  public void longTextAfterRollback() throws Exception {
    for (String type : new String[] {"LONGVARCHAR", "VARCHAR(5000)"}) {
      File file = new File(dir.getRoot(), "longtext" + type.length() + ".jds");
      try (Connection con = connect(file)) {
        con.createStatement().executeUpdate("CREATE TABLE t (id INT, g INT, t " + type + ")");
        PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?, ?)");
        PreparedStatement update = con.prepareStatement("UPDATE t SET t = ? WHERE g = ?");
        java.util.Map<Integer, String> rows = new java.util.TreeMap<>();
        int[][] lengths = {{0, 1919, 838, 2757, 1676}, {2000, 919, 2838, 1757, 676}, {1000, 2919, 1838, 757, 2676}};
        for (int run = 0; run < 3; run++) {
          for (int i = 0; i < 5; i++) {
            int id = run * 1000 + i;
            String text = String.valueOf((char) ('a' + id % 26)).repeat(lengths[run][i]);
            insert.setInt(1, id);
            insert.setInt(2, id % 10);
            insert.setString(3, text);
            insert.executeUpdate();
            if (run != 1) {
              rows.put(id, text);
            }
          }
          if (run == 0) {
            con.setAutoCommit(false);
            continue;
          }
          String text = "x".repeat(2700);
          update.setString(1, text);
          update.setInt(2, run);
          assertEquals(2, update.executeUpdate());
          if (run == 1) {
            con.rollback();
          } else {
            con.commit();
            rows.put(2, text);
            rows.put(2002, text);
          }
        }
        ResultSet rs = con.createStatement().executeQuery("SELECT id, t FROM t ORDER BY id");
        for (java.util.Map.Entry<Integer, String> row : rows.entrySet()) {
          assertTrue(rs.next());
          assertEquals((int) row.getKey(), rs.getInt(1));
          assertEquals(row.getValue(), rs.getString(2));
        }
        assertFalse(rs.next());
        LocalDatabase.verify(con, 0);
      }
    }
  }

  /**
   * Transactions of inserts, range deletes, updates and single deletes, a third rolled back, leave
   * the rows a model of them holds, over keys, unique and plain indexes, and over long text and
   * bytes with the connection opened again now and then; VERIFY finds the database sound.
   */
  @Test
  public void mixedTransactionsMatchAModel() throws Exception {
    java.util.Random random = new java.util.Random(55);
    File file = new File(dir.getRoot(), "mixed.jds");
    java.util.TreeMap<Integer, String> keyed = new java.util.TreeMap<>();
    Connection con = connect(file);
    con.setAutoCommit(false);
    Statement s = con.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, g INT, v VARCHAR(30), UNIQUE (g, id))");
    s.executeUpdate("CREATE INDEX tv ON t (v)");
    s.executeUpdate("CREATE TABLE b (id INT, g INT, t LONGVARCHAR, b VARBINARY(20000))");
    s.executeUpdate("CREATE INDEX bg ON b (g)");
    con.commit();
    PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?, ?)");
    PreparedStatement update = con.prepareStatement("UPDATE t SET v = ? WHERE id BETWEEN ? AND ?");
    PreparedStatement delete = con.prepareStatement("DELETE FROM t WHERE id = ?");
    PreparedStatement deleteRange = con.prepareStatement("DELETE FROM t WHERE g BETWEEN ? AND ?");
    for (int run = 0; run < 6; run++) {
      java.util.TreeMap<Integer, String> model = new java.util.TreeMap<>(keyed);
      for (int i = 0; i < 600; i++) {
        int id = random.nextInt(100000);
        String row = id % 100 + " v" + random.nextInt(1000);
        insert.setInt(1, id);
        insert.setInt(2, id % 100);
        insert.setString(3, row.substring(row.indexOf(' ') + 1));
        if (model.putIfAbsent(id, row) == null) {
          insert.executeUpdate();
        } else {
          try {
            insert.executeUpdate();
            fail("duplicate " + id);
          } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Duplicate key"));
          }
        }
      }
      int g = random.nextInt(90);
      deleteRange.setInt(1, g);
      deleteRange.setInt(2, g + 9);
      deleteRange.executeUpdate();
      model.values().removeIf(row -> Math.abs(Integer.parseInt(row.substring(0, row.indexOf(' '))) - g - 4.5) < 5);
      int low = random.nextInt(90000);
      String v = "u" + run;
      update.setString(1, v);
      update.setInt(2, low);
      update.setInt(3, low + 9999);
      assertEquals(model.subMap(low, low + 10000).size(), update.executeUpdate());
      model.subMap(low, low + 10000).replaceAll((id, row) -> row.substring(0, row.indexOf(' ') + 1) + v);
      for (int i = 0; i < 60; i++) {
        int id = random.nextInt(100000);
        delete.setInt(1, id);
        assertEquals(model.remove(id) == null ? 0 : 1, delete.executeUpdate());
      }
      if (run % 3 == 2) {
        con.rollback();
      } else {
        con.commit();
        keyed = model;
      }
    }
    StringBuilder expected = new StringBuilder();
    keyed.forEach((id, row) -> expected.append(id).append(' ').append(row).append(' '));
    ResultSet rs = s.executeQuery("SELECT id, g, v FROM t ORDER BY id");
    StringBuilder rows = new StringBuilder();
    while (rs.next()) {
      rows.append(rs.getInt(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getString(3)).append(' ');
    }
    assertEquals(expected.toString(), rows.toString());

    java.util.TreeMap<Integer, Object[]> kept = new java.util.TreeMap<>();
    for (int run = 0; run < 8; run++) {
      java.util.TreeMap<Integer, Object[]> model = new java.util.TreeMap<>();
      kept.forEach((id, row) -> model.put(id, row.clone()));
      PreparedStatement add = con.prepareStatement("INSERT INTO b VALUES (?, ?, ?, ?)");
      for (int i = 30 + random.nextInt(270); i > 0; i--) {
        int id = random.nextInt(100000);
        String text = random.nextInt(5) == 0 ? null : String.valueOf((char) ('a' + id % 26)).repeat(random.nextInt(3000));
        byte[] bytes = new byte[random.nextInt(750)];
        random.nextBytes(bytes);
        if (model.putIfAbsent(id, new Object[] {id % 20, text, bytes}) == null) {
          add.setInt(1, id);
          add.setInt(2, id % 20);
          add.setString(3, text);
          add.setBytes(4, bytes);
          add.executeUpdate();
        }
      }
      int g = random.nextInt(20);
      String text = "t".repeat(random.nextInt(3000));
      PreparedStatement set = con.prepareStatement("UPDATE b SET t = ? WHERE g = ?");
      set.setString(1, text);
      set.setInt(2, g);
      set.executeUpdate();
      model.values().stream().filter(row -> (int) row[0] == g).forEach(row -> row[1] = text);
      int from = random.nextInt(20);
      PreparedStatement remove = con.prepareStatement("DELETE FROM b WHERE g BETWEEN ? AND ?");
      remove.setInt(1, from);
      remove.setInt(2, from + 2);
      remove.executeUpdate();
      model.values().removeIf(row -> (int) row[0] >= from && (int) row[0] <= from + 2);
      if (run % 3 == 2) {
        con.rollback();
      } else {
        con.commit();
        kept = model;
      }
      if (run % 4 == 3) {
        con.close();
        con = connect(file);
        con.setAutoCommit(false);
      }
    }
    ResultSet all = con.createStatement().executeQuery("SELECT id, g, t, b FROM b ORDER BY id");
    for (java.util.Map.Entry<Integer, Object[]> row : kept.entrySet()) {
      assertTrue(all.next());
      assertEquals((int) row.getKey(), all.getInt(1));
      assertEquals(row.getValue()[0], all.getInt(2));
      assertEquals(row.getValue()[1], all.getString(3));
      assertTrue(java.util.Arrays.equals((byte[]) row.getValue()[2], all.getBytes(4)));
    }
    assertFalse(all.next());
    LocalDatabase.verify(con, 0);
    con.close();
  }

  @Test
  public void refusedInsertKeepsOtherRowsNullInUniqueIndex() throws Exception {
    File file = new File(dir.getRoot(), "nullunique.jds");
    try (Connection con = connect(file)) {
      con.setAutoCommit(false);
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, k INT UNIQUE)");
      s.executeUpdate("CREATE UNIQUE INDEX ti ON t (id)");
      s.executeUpdate("INSERT INTO t VALUES (1, NULL)");
      s.executeUpdate("INSERT INTO t VALUES (2, NULL)");
      LocalDatabase.refused(s, "INSERT INTO t VALUES (1, NULL)", "Duplicate key");
      s.executeUpdate("INSERT INTO t VALUES (3, NULL)");
      s.executeUpdate("INSERT INTO t VALUES (4, NULL)");
      con.commit();
      assertEquals("1 2 3 4", column(s.executeQuery("SELECT id FROM t ORDER BY id")));
      LocalDatabase.verify(con, 0);
    }
  }

  @Test
  public void rowOfManyColumnsOfLargeValues() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "wide.jds"))) {
      StringBuilder columns = new StringBuilder();
      StringBuilder marks = new StringBuilder();
      for (int i = 0; i < 400; i++) {
        columns.append(i == 0 ? "" : ", ").append("c").append(i).append(" INT");
        marks.append(i == 0 ? "?" : ", ?");
      }
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE w (" + columns + ")");
      PreparedStatement insert = con.prepareStatement("INSERT INTO w VALUES (" + marks + ")");
      for (int i = 1; i <= 400; i++) {
        insert.setInt(i, Integer.MAX_VALUE - i);
      }
      assertEquals(1, insert.executeUpdate());
      ResultSet rs = s.executeQuery("SELECT * FROM w");
      assertTrue(rs.next());
      for (int i = 1; i <= 400; i++) {
        assertEquals(Integer.MAX_VALUE - i, rs.getInt(i));
      }
      assertFalse(rs.next());
    }
  }

  @Test
  public void rollbackAfterRollbackToSavepointOfUniqueSetToNull() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "savenull.jds"))) {
      con.setAutoCommit(false);
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, g INT, k INT UNIQUE, v VARCHAR(300))");
      con.commit();
      s.executeUpdate("INSERT INTO t VALUES (449, 1, 16, 'v449')");
      s.executeUpdate("INSERT INTO t VALUES (362, 5, NULL, 'v362')");
      java.sql.Savepoint savepoint = con.setSavepoint();
      s.executeUpdate("UPDATE t SET k = NULL WHERE id = 449");
      s.executeUpdate("INSERT INTO t VALUES (639, 2, 1034, 'v639')");
      s.executeUpdate("DELETE FROM t WHERE id = 362");
      con.rollback(savepoint);
      con.rollback();
      assertEquals("", column(s.executeQuery("SELECT id FROM t")));
      s.executeUpdate("INSERT INTO t VALUES (1, 1, 16, 'v1')");
      con.commit();
      assertEquals("16", column(s.executeQuery("SELECT k FROM t")));
      LocalDatabase.verify(con, 0);
    }
  }

  /** Tables of a schema whose name holds underscores, listed with the underscores escaped. */
  @Test
  public void tablesOfASchemaNamedWithEscapedUnderscores() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "escaped.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE SCHEMA my_s_x");
      s.executeUpdate("CREATE TABLE my_s_x.a (x INT)");
      java.sql.DatabaseMetaData md = con.getMetaData();
      String escape = md.getSearchStringEscape();
      assertEquals("A", column3(md.getTables(null, "MY" + escape + "_S" + escape + "_X", "%", new String[] {"TABLE"})));
    }
  }

  /**
   * An UPDATE that a key refuses partway, run again and again, lets go of the rows it had copied:
   * the database holds as many open as after the first refusal.
   */
  @Test
  public void refusedUpdatesLeaveNoDataSetsBehind() throws Exception {
    try (Connection con = connect(new File(dir.getRoot(), "refused.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, v INT)");
      s.executeUpdate("CREATE TABLE u (id INT)");
      for (int i = 0; i < 5; i++) {
        s.executeUpdate("INSERT INTO t VALUES (" + i + ", " + i + ")");
      }
      s.executeUpdate("INSERT INTO u VALUES (1)");
      PreparedStatement update = con.prepareStatement("UPDATE t SET id = 1 WHERE v IN (SELECT id FROM u) OR v = 3");
      int open = 0;
      for (int run = 0; run < 5; run++) {
        try {
          update.executeUpdate();
          fail("a repeated key");
        }
        catch (SQLException e) {
          assertTrue(e.getMessage(), e.getMessage().contains("Duplicate key"));
        }
        if (run == 0) {
          open = LocalDatabase.openHandles(con);
        }
      }
      assertEquals(open, LocalDatabase.openHandles(con));
      assertEquals("0 1 2 3 4", column(s.executeQuery("SELECT id FROM t ORDER BY id")));
    }
  }
}
