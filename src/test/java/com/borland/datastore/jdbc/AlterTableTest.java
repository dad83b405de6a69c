/*
 * Runs DDL against a local database and checks what survives it, as seen through row counts,
 * refusal messages and JDBC metadata: index lists, imported keys and table names. Each test opens
 * one connection with connect, builds its own tables, changes them, and then reads the outcome
 * back with the column and indexes helpers.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;

import com.borland.datastore.LocalDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ALTER TABLE, DROP CONSTRAINT and DROP TABLE or VIEW over keys, indexes and views, through the local driver. */
public class AlterTableTest {

  /**
   * JUnit makes a new folder before each test and deletes it afterwards, so every test's alter.jds
   * starts in an empty directory and no test sees another's tables.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Connection connect() throws SQLException {
    return LocalDatabase.connect(new File(dir.getRoot(), "alter.jds"));
  }

  /**
   * Joins the first column of every remaining row with single spaces and trims the last one, so a
   * result with no rows gives "". With metadata results this column is a catalog field, so callers
   * here use it only to check that no rows came back.
   */
  private static String column(ResultSet rs) throws SQLException {
    StringBuilder values = new StringBuilder();
    while (rs.next()) {
      values.append(rs.getString(1)).append(' ');
    }
    return values.toString().trim();
  }

  /**
   * Builds one "NAME(COLUMN)" entry per index row, so a two-column index would appear twice. Any
   * name starting with $UNIQUE$ is shortened to UNIQUE, which keeps the expected strings free of
   * the rest of such a name.
   */
  private static String indexes(Connection con, String table) throws SQLException {
    StringBuilder names = new StringBuilder();
    // Passing false for unique asks for all indexes, not only unique ones, so plain indexes such
    // as TB show up too.
    ResultSet rs = con.getMetaData().getIndexInfo(null, null, table, false, false);
    while (rs.next()) {
      names.append(rs.getString("INDEX_NAME").startsWith("$UNIQUE$") ? "UNIQUE" : rs.getString("INDEX_NAME"))
           .append('(').append(rs.getString("COLUMN_NAME")).append(") ");
    }
    return names.toString().trim();
  }

  @Test
  public void columnAlterKeepsTheIndexes() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, a INT UNIQUE, b INT, d INT)");
      s.executeUpdate("CREATE INDEX tb ON t (b)");
      s.executeUpdate("CREATE INDEX td ON t (d)");
      s.executeUpdate("INSERT INTO t VALUES (1, 1, 1, 1)");
      s.executeUpdate("ALTER TABLE t ADD COLUMN c INT");
      // Sets the baseline: even after ADD COLUMN, the unique index on a still rejects a second 1.
      LocalDatabase.refused(s, "INSERT INTO t (id, a, b) VALUES (2, 1, 2)", "Duplicate key value");
      s.executeUpdate("ALTER TABLE t ALTER COLUMN b BIGINT");
      // Dropping d must also remove index td, which is why TD is absent from the expected list
      // below.
      s.executeUpdate("ALTER TABLE t DROP COLUMN d");
      s.executeUpdate("ALTER TABLE t ALTER COLUMN a RENAME TO aa");
      LocalDatabase.refused(s, "INSERT INTO t (id, aa, b) VALUES (2, 1, 2)", "Duplicate key value");
      // The unique index now reports the renamed column AA, and the primary key index keeps the
      // name <UNNAMED>[1].
      assertEquals("<UNNAMED>[1](ID) UNIQUE(AA) TB(B)", indexes(con, "T"));
      // b = 1 repeats the first row's value, which the non-unique TB index accepts. aa = 2 is new,
      // so the row is stored.
      s.executeUpdate("INSERT INTO t (id, aa, b) VALUES (2, 2, 1)");
      assertEquals("2", column(s.executeQuery("SELECT id FROM t WHERE aa = 2")));
      LocalDatabase.verify(con, 0);
    }
  }

  @Test
  public void dropConstraintOfAKey() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t2 (id INT PRIMARY KEY, a INT, k VARCHAR(5), CONSTRAINT ua UNIQUE (a), CONSTRAINT uk UNIQUE (k))");
      s.executeUpdate("CREATE TABLE c (id INT, k VARCHAR(5), CONSTRAINT fk FOREIGN KEY (k) REFERENCES t2 (k))");
      s.executeUpdate("INSERT INTO t2 VALUES (1, 1, 'x')");
      s.executeUpdate("ALTER TABLE t2 DROP CONSTRAINT ua");
      // With ua gone, a second a = 1 is accepted and the statement reports one row.
      assertEquals(1, s.executeUpdate("INSERT INTO t2 VALUES (2, 1, 'y')"));
      LocalDatabase.refused(s, "ALTER TABLE t2 DROP CONSTRAINT nosuch", "NOSUCH constraint does not exist");
      // UK has to stay while FK references column k. Its index still catches the duplicate 'x'
      // that follows.
      LocalDatabase.refused(s, "ALTER TABLE t2 DROP CONSTRAINT uk", "Constraint UK cannot be dropped because foreign key FK depends on it");
      LocalDatabase.refused(s, "INSERT INTO t2 VALUES (3, 3, 'x')", "Duplicate key value");
      // The remaining constraint's index carries its own name, UK, and has no $UNIQUE$ prefix.
      assertEquals("<UNNAMED>[1](ID) UK(K)", indexes(con, "T2"));
    }
  }

  @Test
  public void columnOfAForeignKeyStays() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY, v INT)");
      s.executeUpdate("CREATE TABLE c (id INT PRIMARY KEY, pid INT, CONSTRAINT fc FOREIGN KEY (pid) REFERENCES p (id))");
      s.executeUpdate("INSERT INTO p VALUES (1, 1)");
      s.executeUpdate("INSERT INTO c VALUES (1, 1)");
      // The same refusal text is expected for both the drop and the rename of the referenced key
      // column id.
      String refused = "Table /DEFAULT_SCHEMA/P cannot be dropped because table /DEFAULT_SCHEMA/C has a foreign key in the table /DEFAULT_SCHEMA/P";
      LocalDatabase.refused(s, "ALTER TABLE p DROP COLUMN id", refused);
      LocalDatabase.refused(s, "ALTER TABLE p ALTER COLUMN id RENAME TO ident", refused);
      LocalDatabase.refused(s, "ALTER TABLE c DROP COLUMN pid", "Table /DEFAULT_SCHEMA/C cannot be dropped because table /DEFAULT_SCHEMA/C has a foreign key in the table /DEFAULT_SCHEMA/P");
      // The refusal message only has to mention FC, the constraint that child row (1, 1) depends
      // on.
      LocalDatabase.refused(s, "DELETE FROM p", "FC");
      assertEquals(1, s.executeUpdate("INSERT INTO c VALUES (2, 1)"));
      ResultSet keys = con.getMetaData().getImportedKeys(null, null, "C");
      keys.next();
      // Shows that the foreign key still maps P.ID to C.PID after the refused changes.
      assertEquals("ID PID", keys.getString("PKCOLUMN_NAME") + " " + keys.getString("FKCOLUMN_NAME"));
    }
  }

  @Test
  public void dropUnderAView() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE q (id INT)");
      s.executeUpdate("INSERT INTO q VALUES (1)");
      s.executeUpdate("CREATE VIEW qv AS SELECT * FROM q");
      s.executeUpdate("CREATE VIEW qv2 AS SELECT id FROM qv WHERE id > 0");
      // The expected text names only QV, the view built directly on q, and not QV2.
      String refused = "Table or view /DEFAULT_SCHEMA/Q cannot be dropped because a dependent view exists : /DEFAULT_SCHEMA/QV";
      LocalDatabase.refused(s, "DROP TABLE q RESTRICT", refused);
      LocalDatabase.refused(s, "DROP TABLE q", refused);
      LocalDatabase.refused(s, "DROP VIEW qv", "Table or view /DEFAULT_SCHEMA/QV cannot be dropped because a dependent view exists : /DEFAULT_SCHEMA/QV2");
      assertEquals("1", column(s.executeQuery("SELECT * FROM qv2")));
      // CASCADE removes q together with QV and QV2, so the QV% table search below finds no rows.
      s.executeUpdate("DROP TABLE q CASCADE");
      assertEquals("", column(con.getMetaData().getTables(null, null, "QV%", null)));

      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY)");
      s.executeUpdate("CREATE TABLE c (pid INT, CONSTRAINT fc FOREIGN KEY (pid) REFERENCES p (id))");
      s.executeUpdate("INSERT INTO p VALUES (1)");
      s.executeUpdate("INSERT INTO c VALUES (1)");
      // Dropping the parent with CASCADE also removes fc, so pid 2 no longer needs a parent row
      // and c has no imported keys left.
      s.executeUpdate("DROP TABLE p CASCADE");
      assertEquals(1, s.executeUpdate("INSERT INTO c VALUES (2)"));
      assertEquals("", column(con.getMetaData().getImportedKeys(null, null, "C")));
    }
  }

  @Test
  public void foreignKeyChecksAfterAnAlterOfItsParent() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY, v INT)");
      s.executeUpdate("CREATE TABLE c (id INT PRIMARY KEY, pid INT, CONSTRAINT fc FOREIGN KEY (pid) REFERENCES p (id))");
      s.executeUpdate("INSERT INTO p VALUES (1, 1)");
      s.executeUpdate("INSERT INTO c VALUES (1, 1)");
      // Dropping a non-key column of the parent must leave fc in force. The insert with pid 1
      // passes, and the one with pid 9 is refused by name.
      s.executeUpdate("ALTER TABLE p DROP COLUMN v");
      assertEquals(1, s.executeUpdate("INSERT INTO c VALUES (2, 1)"));
      LocalDatabase.refused(s, "INSERT INTO c VALUES (3, 9)", "Foreign key constraint \"FC\" was violated");
    }
  }

  @Test
  public void primaryKeyAddedOverANull() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE n (id INT, v INT)");
      s.executeUpdate("INSERT INTO n VALUES (NULL, 1)");
      // The existing row holds a NULL id, so the key is refused, and the next line checks that no
      // index was left over.
      LocalDatabase.refused(s, "ALTER TABLE n ADD PRIMARY KEY (id)", "Value for required column ID is not set");
      assertEquals("", indexes(con, "N"));
      s.executeUpdate("UPDATE n SET id = 1");
      s.executeUpdate("ALTER TABLE n ADD PRIMARY KEY (id)");
      // Once the key exists, id is required, so NULL is refused on insert just as it was in the
      // existing row.
      LocalDatabase.refused(s, "INSERT INTO n VALUES (NULL, 2)", "Value for required column ID is not set");
    }
  }

  @Test
  public void foreignKeyThatCannotWorkIsRefused() throws Exception {
    try (Connection con = connect()) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE p3 (id INT PRIMARY KEY, v INT)");
      s.executeUpdate("INSERT INTO p3 VALUES (1, 7)");
      s.executeUpdate("INSERT INTO p3 VALUES (2, 7)");
      // v is not p3's key and holds 7 twice, so a reference to it is refused whether made in
      // CREATE TABLE or in ALTER TABLE.
      LocalDatabase.refused(s, "CREATE TABLE c3 (pv INT, CONSTRAINT f3 FOREIGN KEY (pv) REFERENCES p3 (v) ON DELETE CASCADE)",
                            "Could not add foreign key constraint \"F3\" because there is no primary key for /DEFAULT_SCHEMA/P3");
      String mismatch = "because the number, type, precision or scale of the referencing columns do not match";
      // Columns c4 and c5 fail on type and on column count against the single INT key id, and both
      // give the same mismatch message.
      LocalDatabase.refused(s, "CREATE TABLE c4 (pid VARCHAR(5), CONSTRAINT f4 FOREIGN KEY (pid) REFERENCES p3 (id))", mismatch);
      LocalDatabase.refused(s, "CREATE TABLE c5 (a INT, b INT, CONSTRAINT f5 FOREIGN KEY (a, b) REFERENCES p3 (id))", mismatch);
      s.executeUpdate("CREATE TABLE c6 (pv INT)");
      LocalDatabase.refused(s, "ALTER TABLE c6 ADD CONSTRAINT f6 FOREIGN KEY (pv) REFERENCES p3 (v)", "no primary key for /DEFAULT_SCHEMA/P3");
      // The refused ALTER leaves c6 with no imported key.
      assertEquals("", column(con.getMetaData().getImportedKeys(null, null, "C6")));
    }
  }
}
