package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The space of long values, dropped tables and dropped indexes is given back. */
public class SpaceTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static String text(Random random, int length) {
    StringBuilder b = new StringBuilder(length);
    while (b.length() < length)
      b.append((char) ('a' + random.nextInt(26)));
    return b.toString();
  }

  /** t (id INT, v VARCHAR(100)) with rows of random text. */
  private static void table(Connection con, int rows) throws SQLException {
    Statement s = con.createStatement();
    s.execute("CREATE TABLE t (id INT, v VARCHAR(100))");
    con.setAutoCommit(false);
    PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
    Random random = new Random(60);
    for (int i = 0; i < rows; i++) {
      insert.setInt(1, i);
      insert.setString(2, text(random, 20 + random.nextInt(60)));
      insert.executeUpdate();
    }
    con.commit();
    con.setAutoCommit(true);
  }

  /** Runs sql, then waits for the background deleter its commit may have started. */
  private static void run(Statement s, String sql) throws Exception {
    s.execute(sql);
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if ("Deleter".equals(thread.getName()))
        thread.join(10000);
  }

  /** The table holds the values of the model, read back exactly. */
  private static void holds(Statement s, String[] model) throws SQLException {
    java.sql.ResultSet rs = s.executeQuery("SELECT id, t FROM t");
    int rows = 0;
    while (rs.next()) {
      rows++;
      assertEquals("row " + rs.getInt(1), model[rs.getInt(1)], rs.getString(2));
    }
    rs.close();
    assertEquals(model.length, rows);
  }

  @Test
  public void longValuesGiveTheirSpaceBack() throws Exception {
    File file = new File(dir.getRoot(), "long.jds");
    Connection con = LocalDatabase.connect(file);
    Statement s = con.createStatement();
    s.execute("CREATE TABLE t (id INT, t LONGVARCHAR)");
    PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
    PreparedStatement update = con.prepareStatement("UPDATE t SET t = ? WHERE id = ?");
    Random random = new Random(60);
    String[] model = new String[10];
    for (int i = 0; i < model.length; i++) {
      model[i] = text(random, 3000);
      insert.setInt(1, i);
      insert.setString(2, model[i]);
      insert.executeUpdate();
    }
    long[] sizes = new long[4];
    for (int round = 0; round < sizes.length; round++) {
      // values from a third of a page to over two pages, a few rolled back, and rows of other
      // ids inserted and deleted again, once committed and once rolled back
      con.setAutoCommit(false);
      for (int k = 0; k < 120; k++) {
        int id = random.nextInt(model.length);
        String value = text(random, 1000 + random.nextInt(k % 10 == 0 ? 9000 : 2000));
        update.setString(1, value);
        update.setInt(2, id);
        update.executeUpdate();
        if (random.nextInt(4) == 0) {
          con.rollback();
        } else {
          con.commit();
          model[id] = value;
        }
      }
      for (int k = 0; k < 40; k++) {
        insert.setInt(1, 100 + k);
        insert.setString(2, text(random, 2500));
        insert.executeUpdate();
      }
      s.execute("DELETE FROM t WHERE id >= 100");
      con.commit();
      s.execute("DELETE FROM t WHERE id < 5");
      con.rollback();
      con.setAutoCommit(true);
      holds(s, model);
      sizes[round] = file.length();
    }
    // the rounds after the first take no more than a small part of the first one's growth
    assertTrue(sizes[0] + " bytes, then " + sizes[3], sizes[3] - sizes[0] < sizes[0] / 4);
    LocalDatabase.verify(con, 0);
    con.close();
  }

  @Test
  public void droppedIndexesAndTablesAreFreed() throws Exception {
    File file = new File(dir.getRoot(), "drop.jds");
    Connection con = LocalDatabase.connect(file);
    // an index tree deeper than one level above its leaves: its purge takes several batches
    table(con, 10000);
    Statement s = con.createStatement();
    long[] sizes = new long[5];
    sizes[0] = file.length();
    for (int round = 1; round < sizes.length; round++) {
      run(s, "CREATE INDEX tv ON t (v)");
      run(s, "DROP INDEX tv ON t");
      run(s, "CREATE TABLE u (id INT, v VARCHAR(100))");
      run(s, "INSERT INTO u SELECT * FROM t");
      run(s, "CREATE INDEX uv ON u (v)");
      run(s, "DROP TABLE u");
      sizes[round] = file.length();
    }
    // the rounds after the first take the space the first took and gave back
    long first = sizes[1] - sizes[0];
    long later = sizes[4] - sizes[2];
    assertTrue(first + " bytes, then " + later, later < first / 4);
    LocalDatabase.verify(con, 0);
    con.close();
  }

  /** A round in a new process: an index made and dropped, long values updated, and the process ends. */
  public static class Round {
    public static void main(String[] args) throws Exception {
      Connection con = LocalDatabase.connect(new File(args[0]));
      Statement s = con.createStatement();
      Random random = new Random(Integer.parseInt(args[1]));
      if (args[1].equals("0")) {
        table(con, 5000);
        s.execute("CREATE TABLE l (id INT, t LONGVARCHAR)");
        PreparedStatement insert = con.prepareStatement("INSERT INTO l VALUES (?, ?)");
        for (int i = 0; i < 20; i++) {
          insert.setInt(1, i);
          insert.setString(2, text(random, 3000));
          insert.executeUpdate();
        }
      }
      run(s, "CREATE INDEX tv ON t (v)");
      run(s, "DROP INDEX tv ON t");
      PreparedStatement update = con.prepareStatement("UPDATE l SET t = ? WHERE id = ?");
      for (int k = 0; k < 100; k++) {
        update.setString(1, text(random, 1000 + random.nextInt(6000)));
        update.setInt(2, random.nextInt(20));
        update.executeUpdate();
      }
      con.close();
    }
  }

  @Test
  public void spaceFreedIsUsedAgainAfterReopen() throws Exception {
    File file = new File(dir.getRoot(), "reopen.jds");
    long[] sizes = new long[4];
    for (int round = 0; round < sizes.length; round++) {
      Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), Round.class.getName(), file.getPath(), "" + round).inheritIO().start();
      assertEquals(0, child.waitFor());
      sizes[round] = file.length();
    }
    // each process after the first takes again the space that the one before it freed
    assertTrue(java.util.Arrays.toString(sizes), sizes[3] - sizes[0] < sizes[0] / 4);
    Connection con = LocalDatabase.connect(file);
    Statement s = con.createStatement();
    run(s, "CREATE INDEX tv ON t (v)");
    run(s, "DROP INDEX tv ON t");
    java.sql.ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t");
    rs.next();
    assertEquals(5000, rs.getInt(1));
    LocalDatabase.verify(con, 0);
    con.close();
  }

  @Test
  public void freeDeletedFilesFreesDroppedStreams() throws Exception {
    File file = new File(dir.getRoot(), "free.jds");
    Connection con = LocalDatabase.connect(file);
    // no purge in the background: the streams dropped wait for freeDeletedFiles
    ((com.borland.datastore.driver.LDriverConnection) con).getCon().dataStore.purgeEnabled = false;
    table(con, 2000);
    Statement s = con.createStatement();
    DataStoreConnection free = new DataStoreConnection();
    free.setFileName(file.getPath());
    free.setUserName("sa");
    free.open();
    free.setTableLockTables("*");
    long[] sizes = new long[5];
    sizes[0] = file.length();
    for (int round = 1; round < sizes.length; round++) {
      s.execute("CREATE INDEX tv ON t (v)");
      s.execute("DROP INDEX tv ON t");
      int calls = 0;
      while (free.freeDeletedFiles(1000))
        assertTrue("freeDeletedFiles ends", ++calls < 1000);
      sizes[round] = file.length();
    }
    assertFalse(free.freeDeletedFiles(1000));
    long first = sizes[1] - sizes[0];
    long later = sizes[4] - sizes[1];
    assertTrue(first + " bytes, then " + later, later < first / 4);
    free.close();
    LocalDatabase.verify(con, 0);
    con.close();
  }
}
