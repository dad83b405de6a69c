/*
 * Checks the local driver's savepoints, Calendar getters, updatable result sets, scaled BigDecimal
 * getters and stream getters, each test on a new database file in its own temporary folder. A test
 * opens a connection with connect(), builds and fills a table through a plain Statement, then
 * reads or changes it through a ResultSet. Updatable tests use a second, scroll-insensitive and
 * updatable Statement on the same connection, then check the stored table through the plain one
 * with rows(). refused() drives a pending insertRow or updateRow and expects a given SQLSTATE.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.datastore.LocalDatabase;

/** Savepoints, Calendar getters, updatable result sets and stream getters through the local driver. */
public class ResultSetTest {

  /**
   * The rule makes a new folder for each test, so every rs.jds file starts empty.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Connection connect() throws SQLException {
    return LocalDatabase.connect(new File(dir.getRoot(), "rs.jds"));
  }

  /**
   * Closes the result set after formatting it; the expected strings show JoinTest.rows joining
   * columns with '=' and rows with spaces, as in "1=a=1 2=b=2".
   */
  private static String rows(Statement s, String sql) throws SQLException {
    try (ResultSet rs = s.executeQuery(sql)) {
      return JoinTest.rows(rs);
    }
  }

  @Test
  public void savepointAfterOneRolledBackToIsGone() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, v VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      // Row 1 was inserted under autocommit, so it is committed and no rollback below can undo it.
      con.setAutoCommit(false);
      Savepoint sp1 = con.setSavepoint("b1");
      s.executeUpdate("INSERT INTO t VALUES (8, 'h')");
      s.executeUpdate("UPDATE t SET v = 'b' WHERE id = 1");
      Savepoint sp2 = con.setSavepoint("b2");
      // Undoes the insert of 8 and the update to 'b', and drops sp2, which was set after sp1, so
      // the next rollback must throw.
      con.rollback(sp1);
      try {
        con.rollback(sp2);
        fail("a savepoint set after the one rolled back to is gone");
      } catch (SQLException e) {
        // expected
      }
      // A savepoint set after that rollback still works: rolling back to it undoes the insert of
      // 9, so the commit leaves only 1=a.
      Savepoint sp3 = con.setSavepoint("b3");
      s.executeUpdate("INSERT INTO t VALUES (9, 'i')");
      con.rollback(sp3);
      con.commit();
      assertEquals("1=a", rows(s, "SELECT id, v FROM t ORDER BY id"));
    }
  }

  @Test
  public void calendarGettersLeaveTheValueAsItIs() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE d (a DATE, b TIME)");
      s.executeUpdate("INSERT INTO d VALUES (DATE '2021-03-04', TIME '05:06:07')");
      Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
      // The expected values read the stored wall-clock date and time as Tokyo time: Tokyo's raw
      // offset is nine hours, so in a UTC default zone getDate(1, tokyo) lies nine hours before
      // local midnight.
      long date = java.sql.Date.valueOf("2021-03-04").getTime();
      long time = java.sql.Time.valueOf("05:06:07").getTime();
      long tokyoOffset = TimeZone.getTimeZone("Asia/Tokyo").getRawOffset();
      long localOffset = TimeZone.getDefault().getOffset(date);
      try (ResultSet rs = s.executeQuery("SELECT a, b FROM d")) {
        assertTrue(rs.next());
        // Two rounds show that a Calendar getter does not change what the plain getter, or the
        // next round, returns.
        for (int i = 0; i < 2; i++) {
          assertEquals(date + localOffset - tokyoOffset, rs.getDate(1, tokyo).getTime());
          assertEquals(date, rs.getDate(1).getTime());
          // The offset is taken at the Time's own instant, which lies on 1970-01-01 and may carry
          // a different offset than the date.
          assertEquals(time + TimeZone.getDefault().getOffset(time) - tokyoOffset, rs.getTime(2, tokyo).getTime());
          assertEquals(time, rs.getTime(2).getTime());
        }
      }
    }
  }

  @Test
  public void updateAsciiStreamSetsText() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE x (id INT PRIMARY KEY, v VARCHAR(10) NOT NULL, w LONGVARCHAR, u INT)");
      s.executeUpdate("INSERT INTO x VALUES (1, 'a', 'b', 1)");
      Statement u = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      try (ResultSet rs = u.executeQuery("SELECT id, v, w, u FROM x")) {
        assertTrue(rs.absolute(1));
        // The length counts bytes; ISO-8859-1 gives one byte per character, so "zz" is 2 and "long
        // text" is 9.
        rs.updateAsciiStream(2, new ByteArrayInputStream("zz".getBytes("ISO-8859-1")), 2);
        rs.updateAsciiStream(3, new ByteArrayInputStream("long text".getBytes("ISO-8859-1")), 9);
        rs.updateInt(4, 5);
        rs.updateRow();
      }
      // Read after the updatable set is closed, showing updateRow wrote the NOT NULL column, the
      // LONGVARCHAR and the INT.
      assertEquals("1=zz=long text=5", rows(s, "SELECT id, v, w, u FROM x"));
    }
  }

  /** The pending row is refused with the SQL state executeUpdate gives for the same change. */
  private static void refused(ResultSet rs, boolean insert, String state) {
    try {
      if (insert) {
        rs.insertRow();
      } else {
        rs.updateRow();
      }
      fail("the row is refused");
    } catch (SQLException e) {
      // The driver's message is the assertion message, so a wrong state shows why the row was
      // refused.
      assertEquals(e.getMessage(), state, e.getSQLState());
    }
  }

  @Test
  public void brokenConstraintIsAnSQLException() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE x (id INT PRIMARY KEY, v VARCHAR(10) NOT NULL, u INT, UNIQUE (u))");
      s.executeUpdate("INSERT INTO x VALUES (1, 'a', 1)");
      s.executeUpdate("INSERT INTO x VALUES (2, 'b', 2)");
      Statement u = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      try (ResultSet rs = u.executeQuery("SELECT id, v, u FROM x")) {
        assertTrue(rs.absolute(1));
        // Row 2 already has u = 2, so the UNIQUE constraint refuses it with 23000;
        // cancelRowUpdates then clears it so the next check sees only the null.
        rs.updateInt(3, 2);
        refused(rs, false, "23000");
        rs.cancelRowUpdates();
        rs.updateNull(2);
        refused(rs, false, "22000");
        rs.cancelRowUpdates();
        rs.moveToInsertRow();
        // Id 2 clashes with the primary key; the values stay set after the refusal, so the next
        // attempt changes only id and v and fails on NOT NULL.
        rs.updateInt(1, 2);
        rs.updateString(2, "c");
        rs.updateInt(3, 3);
        refused(rs, true, "23000");
        rs.updateInt(1, 3);
        rs.updateNull(2);
        refused(rs, true, "22000");
      }
      // None of the refused changes reached the table.
      assertEquals("1=a=1 2=b=2", rows(s, "SELECT id, v, u FROM x ORDER BY id"));
    }
  }

  @Test
  @SuppressWarnings("deprecation")
  public void getBigDecimalWithAScale() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE n (a DECIMAL(10,3), b INT, c DOUBLE)");
      s.executeUpdate("INSERT INTO n VALUES (12.345, 1, 3.75)");
      try (ResultSet rs = s.executeQuery("SELECT a, b, c FROM n")) {
        assertTrue(rs.next());
        // BigDecimal.equals compares scale, so the scale argument must show: 12.345 at scale 1 is
        // 12.3, INT 1 at scale 2 is 1.00, and DOUBLE 3.75 becomes 3.8, so it rounds rather than
        // cuts.
        assertEquals(new BigDecimal("12.3"), rs.getBigDecimal(1, 1));
        assertEquals(new BigDecimal("12.345"), rs.getBigDecimal(1));
        assertEquals(new BigDecimal("1.00"), rs.getBigDecimal(2, 2));
        assertEquals(new BigDecimal("3.8"), rs.getBigDecimal(3, 1));
      }
    }
  }

  @Test
  @SuppressWarnings("deprecation")
  public void streamsOfNullAreNull() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE z (a LONGVARCHAR, b VARBINARY(10), c DATE)");
      s.executeUpdate("INSERT INTO z VALUES (NULL, NULL, NULL)");
      try (ResultSet rs = s.executeQuery("SELECT a, b, c FROM z")) {
        assertTrue(rs.next());
        // A text, a binary and a date column each give null from both stream getters, with wasNull
        // set after each.
        for (int i = 1; i <= 3; i++) {
          assertNull(rs.getAsciiStream(i));
          assertTrue(rs.wasNull());
          assertNull(rs.getUnicodeStream(i));
          assertTrue(rs.wasNull());
        }
      }
    }
  }

  @Test
  @SuppressWarnings("deprecation")
  public void unicodeStreamOfBytesGivesHexDigitChars() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE h (b VARBINARY(10))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO h VALUES (?)");
      insert.setBytes(1, new byte[] {(byte) 0xA5, 0x01});
      insert.executeUpdate();
      try (ResultSet rs = s.executeQuery("SELECT b FROM h")) {
        assertTrue(rs.next());
        // The stream gives the bytes as hex digits, two bytes per UTF-16BE character: 0xA5, 0x01
        // gives "A501" in eight bytes, within the 16-byte buffer.
        InputStream in = rs.getUnicodeStream(1);
        byte[] chars = new byte[16];
        int n = 0;
        // Reads until read returns 0 or -1, adding each count to n.
        for (int r; (r = in.read(chars, n, chars.length - n)) > 0; n += r) {
        }
        assertEquals("A501", new String(chars, 0, n, "UTF-16BE"));
      }
    }
  }

  @Test
  public void currentRowIsReadAgainAfterTheInsertRow() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE r (id INT PRIMARY KEY, v VARCHAR(10))");
      s.executeUpdate("INSERT INTO r VALUES (1, 'a')");
      Statement u = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      try (ResultSet rs = u.executeQuery("SELECT id, v FROM r")) {
        assertTrue(rs.absolute(1));
        rs.moveToInsertRow();
        rs.updateInt(1, 2);
        rs.updateString(2, "b");
        // The insert row keeps its own values; moveToCurrentRow returns to row 1, which reads 'a'
        // and 1 again.
        assertEquals("b", rs.getString(2));
        rs.moveToCurrentRow();
        assertEquals("a", rs.getString(2));
        assertEquals(1, rs.getInt(1));
      }
    }
  }
}
