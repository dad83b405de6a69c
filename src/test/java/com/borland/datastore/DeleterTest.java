package com.borland.datastore;

import static org.junit.Assert.assertEquals;

import com.borland.datastore.driver.LDriverConnection;
import com.borland.dx.dataset.StorageDataSet;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The background deleter, which a commit starts to purge dropped tables, indexes and views. */
public class DeleterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Connection connect(String name) throws Exception {
    return LocalDatabase.connect(new File(folder.getRoot(), name));
  }

  /** Entries of dropped streams whose names hold the text, which the deleter has not purged yet. */
  private static int dropped(Connection con, String name) {
    StorageDataSet dir = ((LDriverConnection) con).getCon().openDirectory();
    int count = 0;
    for (int row = 0; row < dir.getRowCount(); row++) {
      dir.goToRow(row);
      if (dir.getShort("State") != 1 && dir.getString("StoreName").contains(name)) {
        count++;
      }
    }
    return count;
  }

  /** Waits up to tenths seconds for the deleter to purge them, and counts those left. */
  private static int waitForPurge(Connection con, String name, int tenths) throws Exception {
    for (int i = 0; i < tenths && dropped(con, name) > 0; i++) {
      Thread.sleep(100);
    }
    return dropped(con, name);
  }

  private static void rows(Statement s, String table, int count) throws Exception {
    ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(a) FROM " + table);
    rs.next();
    assertEquals(count, rs.getInt(1));
    assertEquals(count * (count - 1L) / 2, rs.getLong(2));
  }

  /** Table t (a, v) of 100 rows, a from 0 to 99. */
  private static void createTable(Statement s) throws Exception {
    s.executeUpdate("CREATE TABLE t (a INT, v VARCHAR(100))");
    for (int i = 0; i < 100; i++) {
      s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'value " + (i * 37 % 100) + "')");
    }
  }

  /** A stream whose drop is not committed stays: a rolled back DROP TABLE keeps its rows, and ALTER TABLE reads its table whole. */
  @Test
  public void streamStaysUntilItsDropCommits() throws Exception {
    Connection dropper = connect("rollback.jds");
    Connection other = connect("rollback.jds");
    Statement s = dropper.createStatement();
    s.executeUpdate("CREATE TABLE u (a INT, b VARCHAR(40))");
    PreparedStatement insert = dropper.prepareStatement("INSERT INTO u VALUES (?, ?)");
    for (int i = 0; i < 500; i++) {
      insert.setInt(1, i);
      insert.setString(2, "text number " + i);
      insert.executeUpdate();
    }
    other.createStatement().executeUpdate("CREATE TABLE x (a INT)");
    dropper.setAutoCommit(false);
    s.executeUpdate("DROP TABLE u");
    other.createStatement().executeUpdate("DROP TABLE x");
    waitForPurge(other, "/U", 10);
    dropper.rollback();
    rows(s, "u", 500);
    dropper.close();
    other.close();

    for (int round = 0; round < 20; round++) {
      Connection con = connect("alter" + round + ".jds");
      Statement t = con.createStatement();
      t.executeUpdate("CREATE TABLE t (a INT, b VARCHAR(40), c VARCHAR(10))");
      for (int i = 0; i < 20; i++) {
        t.executeUpdate("INSERT INTO t VALUES (" + i + ", 'text number " + i + "', 'c" + i + "')");
      }
      t.executeUpdate("ALTER TABLE t ADD d INT");
      t.executeUpdate("ALTER TABLE t DROP c");
      t.executeUpdate("ALTER TABLE t ALTER COLUMN b VARCHAR(30)");
      rows(t, "t", 20);
      con.close();
    }
  }

  /** Closing a connection after drops of an index, a view and a schema does not deadlock with the deleter. */
  @Test
  public void closeDoesNotDeadlockWithTheDeleter() throws Exception {
    LocalDatabase.withoutDeadlock(2, thread -> {
      for (int round = 0; round < 60; round++) {
        Connection con = connect("close" + thread + "-" + round + ".jds");
        Statement s = con.createStatement();
        s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, v VARCHAR(100))");
        s.executeUpdate("CREATE TABLE u (a INT, b INT)");
        for (int i = 0; i < 10; i++) {
          s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'v" + i + "')");
          s.executeUpdate("INSERT INTO u VALUES (" + i + ", " + i + ")");
        }
        s.executeUpdate("CREATE UNIQUE INDEX ub ON u (b)");
        s.executeUpdate("DROP INDEX ub ON u");
        s.executeUpdate("CREATE VIEW v1 AS SELECT a, b FROM u WHERE a > 1");
        s.executeUpdate("DELETE FROM v1 WHERE a = 3");
        s.executeUpdate("UPDATE v1 SET b = 0 WHERE a = 2");
        s.executeUpdate("CREATE SCHEMA s1");
        s.executeUpdate("CREATE TABLE s1.q (k INT)");
        s.executeUpdate("INSERT INTO s1.q VALUES (1)");
        s.executeUpdate("DROP SCHEMA s1 CASCADE");
        s.executeUpdate("DROP VIEW v1");
        s.executeUpdate("DROP TABLE u");
        con.close();
      }
    });
  }

  /** A dropped index is purged while another transaction reads its table. */
  @Test
  public void droppedIndexIsPurgedWhileItsTableIsInUse() throws Exception {
    Connection con = connect("inuse.jds");
    Connection reader = connect("inuse.jds");
    Statement s = con.createStatement();
    createTable(s);
    s.executeUpdate("CREATE INDEX tv ON t (v)");
    // the drop's own commit starts no pass, so that the next one meets the reader
    DataStore store = ((LDriverConnection) con).getCon().dataStore;
    store.purgeEnabled = false;
    s.executeUpdate("DROP INDEX tv ON t");
    reader.setAutoCommit(false);
    rows(reader.createStatement(), "t", 100);
    store.purgeEnabled = true;
    s.executeUpdate("CREATE TABLE x (a INT)");
    assertEquals(0, waitForPurge(con, "/T", 100));
    reader.commit();
    reader.close();
    con.close();
  }

  /** Once DB_ADMIN.VERIFY is done, dropped indexes are purged as before, and the blocks of one, its root's too, are used again by the next. */
  @Test
  public void droppedIndexIsPurgedAfterVerifyAndItsSpaceUsedAgain() throws Exception {
    Connection con = connect("verify.jds");
    Statement s = con.createStatement();
    createTable(s);
    LocalDatabase.verify(con, 0);
    File file = new File(folder.getRoot(), "verify.jds");
    long size = 0;
    for (int round = 0; round < 5; round++) {
      s.executeUpdate("CREATE INDEX tv ON t (v)");
      s.executeUpdate("DROP INDEX tv ON t");
      assertEquals(0, waitForPurge(con, "/T", 100));
      if (round == 0) {
        size = file.length();
      }
    }
    assertEquals(size, file.length());
    con.close();
  }
}
