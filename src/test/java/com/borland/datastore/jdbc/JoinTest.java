package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.borland.datastore.LocalDatabase;

/** Joins of two tables through the local driver. */
public class JoinTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  static String rows(ResultSet rs) throws SQLException {
    StringBuilder values = new StringBuilder();
    int columns = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      for (int i = 1; i <= columns; i++) {
        values.append(rs.getString(i)).append(i < columns ? '=' : ' ');
      }
    }
    return values.toString().trim();
  }

  @Test
  public void joins() throws Exception {
    Properties props = new Properties();
    props.put("user", "sa");
    props.put("create", "true");
    File file = new File(dir.getRoot(), "join.jds");
    try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props)) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE a (id INT, name VARCHAR(20))");
      s.executeUpdate("CREATE TABLE b (aid INT, qty INT)");
      s.executeUpdate("INSERT INTO a VALUES (1, 'one')");
      s.executeUpdate("INSERT INTO a VALUES (2, 'two')");
      s.executeUpdate("INSERT INTO a VALUES (3, 'three')");
      s.executeUpdate("INSERT INTO b VALUES (1, 10)");
      s.executeUpdate("INSERT INTO b VALUES (1, 11)");
      s.executeUpdate("INSERT INTO b VALUES (3, 30)");
      String inner = "one=10 one=11 three=30";
      assertEquals(inner, rows(s.executeQuery("SELECT a.name, b.qty FROM a, b WHERE a.id = b.aid ORDER BY b.qty")));
      assertEquals(inner, rows(s.executeQuery("SELECT a.name, b.qty FROM a INNER JOIN b ON a.id = b.aid ORDER BY b.qty")));
      assertEquals("one=10 one=11 two=null three=30",
          rows(s.executeQuery("SELECT a.name, b.qty FROM a LEFT OUTER JOIN b ON a.id = b.aid ORDER BY a.id, b.qty")));
      assertEquals("one=2 three=1",
          rows(s.executeQuery("SELECT a.name, COUNT(*) FROM a INNER JOIN b ON a.id = b.aid GROUP BY a.name")));
      // the tables read alone afterwards keep their own column numbers
      assertEquals("1=10 1=11 3=30", rows(s.executeQuery("SELECT aid, qty FROM b ORDER BY qty")));
    }
  }

  /** A full outer join returns the right rows no left row met with the left side null, the right side read. */
  @Test
  public void fullOuterJoin() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "full.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE a (id INT, name VARCHAR(10))");
      s.executeUpdate("CREATE TABLE b (id INT, name VARCHAR(10))");
      s.executeUpdate("INSERT INTO a VALUES (1, 'a1')");
      s.executeUpdate("INSERT INTO a VALUES (2, 'a2')");
      s.executeUpdate("INSERT INTO b VALUES (1, 'b1')");
      s.executeUpdate("INSERT INTO b VALUES (3, 'b3')");
      // the last left row met no right row, then the right row b3 met no left row
      assertEquals("a1=b1 a2=null null=b3", rows(s.executeQuery("SELECT a.name, b.name FROM a FULL OUTER JOIN b ON a.id = b.id")));
    }
  }

  /** A table joined with itself under two names: each name reads the table on its own. */
  @Test
  public void selfJoin() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "self.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (a INT, b VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'x')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'y')");
      s.executeUpdate("INSERT INTO t VALUES (3, 'z')");
      assertEquals("1=2 1=3 2=3", rows(s.executeQuery("SELECT x.a, y.a FROM t x, t y WHERE x.a < y.a ORDER BY x.a, y.a")));
      assertEquals("1=2 2=3", rows(s.executeQuery("SELECT x.a, y.a FROM t x, t y WHERE x.a + 1 = y.a ORDER BY x.a")));
    }
  }

  /** Subqueries (IN, a value, a correlated EXISTS) on the table the query reads, and a view. */
  @Test
  public void subqueriesAndViews() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "sub.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (a INT, b VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'x')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'y')");
      assertEquals("2=y", rows(s.executeQuery("SELECT a, b FROM t WHERE a IN (SELECT a FROM t WHERE b = 'y')")));
      assertEquals("1=2 2=2", rows(s.executeQuery("SELECT a, (SELECT MAX(a) FROM t) FROM t ORDER BY a")));
      assertEquals("1=x", rows(s.executeQuery("SELECT a, b FROM t x WHERE EXISTS (SELECT * FROM t y WHERE y.a > x.a)")));
      assertEquals("1=x 1=x 2=y 2=y", rows(s.executeQuery("SELECT a, b FROM t UNION ALL SELECT a, b FROM t ORDER BY a")));
      assertEquals("1=x 2=y 3=z", rows(s.executeQuery("SELECT a, b FROM t UNION SELECT 3, 'z' FROM t ORDER BY a")));
      s.executeUpdate("CREATE VIEW v AS SELECT a, b FROM t WHERE a > 1");
      assertEquals("2=y", rows(s.executeQuery("SELECT a, b FROM v WHERE b = 'y'")));
    }
  }

  /** A view's column list names its columns; a view joins as a table does, on either side. */
  @Test
  public void viewColumnNamesAndJoin() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "view.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'x')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'y')");
      s.executeUpdate("CREATE VIEW v (who, num) AS SELECT name, id FROM t WHERE id > 1");
      assertEquals("y=2", rows(s.executeQuery("SELECT who, num FROM v")));
      assertEquals("2=y", rows(s.executeQuery("SELECT t.id, v.who FROM t JOIN v ON t.id = v.num")));
      assertEquals("y=y", rows(s.executeQuery("SELECT v.who, t.name FROM v JOIN t ON t.id = v.num")));
      // a column's alias names it in a derived table
      assertEquals("2=y", rows(s.executeQuery("SELECT d.k, w FROM (SELECT id AS k, name AS w FROM t) d WHERE k > 1")));
    }
  }

  /** A grouped query in the FROM clause joins a table, with JOIN ... ON and with a comma and WHERE. */
  @Test
  public void derivedTablesInJoins() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "derived.jds"))) {
      Statement s = con.createStatement();
      parentsAndChildren(s);
      String d = "(SELECT pid, SUM(amt) AS total FROM c GROUP BY pid) d";
      assertEquals("a=7.75 b=1.00", rows(s.executeQuery("SELECT p.name, d.total FROM p JOIN " + d + " ON p.id = d.pid")));
      assertEquals("a=7.75 b=1.00", rows(s.executeQuery("SELECT p.name, d.total FROM p, " + d + " WHERE p.id = d.pid")));
    }
  }

  /** Table t of 300 rows, six of each id 0 to 49; the statement to query it. */
  private static Statement fiftyIds(Connection con) throws Exception {
    Statement s = con.createStatement();
    s.executeUpdate("CREATE TABLE t (id INT, name VARCHAR(20))");
    PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
    for (int i = 0; i < 300; i++) {
      insert.setInt(1, i % 50);
      insert.setString(2, "n" + i);
      insert.executeUpdate();
    }
    return s;
  }

  /** A DISTINCT or grouped derived table joined with a comma drops its sort's table each run: the file keeps its size. */
  @Test
  public void distinctDerivedTableInJoinIsDropped() throws Exception {
    File file = new File(dir.getRoot(), "distinct.jds");
    try (Connection con = LocalDatabase.connect(file)) {
      Statement s = fiftyIds(con);
      for (String d : new String[] {"SELECT DISTINCT id FROM t", "SELECT id FROM t GROUP BY id"}) {
        long length = 0;
        for (int run = 0; run < 100; run++) {
          ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t a, (" + d + ") d WHERE a.id = d.id");
          assertTrue(rs.next());
          assertEquals(300, rs.getInt(1));
          rs.close();
          if (run == 4) length = file.length();
        }
        assertTrue(d + ": " + length + " then " + file.length(), file.length() < length + 40000);
      }
    }
  }

  /** A DISTINCT derived table joined with a comma under GROUP BY, or by JOIN ... ON, gives every joined row. */
  @Test
  public void distinctDerivedTableJoined() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "joined.jds"))) {
      Statement s = fiftyIds(con);
      ResultSet rs = s.executeQuery("SELECT a.id, COUNT(*) FROM t a, (SELECT DISTINCT id FROM t) d WHERE a.id = d.id GROUP BY a.id");
      int groups = 0;
      for (; rs.next(); groups++)
        assertEquals(6, rs.getInt(2));
      assertEquals(50, groups);
      rs = s.executeQuery("SELECT COUNT(*) FROM t a JOIN (SELECT DISTINCT id FROM t) d ON a.id = d.id");
      assertTrue(rs.next());
      assertEquals(300, rs.getInt(1));
    }
  }

  /** A correlated subquery over a DISTINCT or grouped derived table reads its rows for every outer row, joined or not. */
  @Test
  public void distinctDerivedTableInCorrelatedSubquery() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "correlated.jds"))) {
      Statement s = fiftyIds(con);
      for (String d : new String[] {"SELECT DISTINCT id FROM t", "SELECT id FROM t GROUP BY id"}) {
        ResultSet rs = s.executeQuery("SELECT o.id, (SELECT COUNT(*) FROM (" + d + ") b WHERE b.id = o.id) FROM t o");
        int rows = 0;
        for (; rs.next(); rows++)
          assertEquals(d, 1, rs.getInt(2));
        assertEquals(300, rows);
        rs = s.executeQuery("SELECT COUNT(*) FROM t o WHERE 6 = (SELECT COUNT(*) FROM t a, (" + d + ") b WHERE a.id = b.id AND a.id = o.id)");
        assertTrue(rs.next());
        assertEquals(d, 300, rs.getInt(1));
      }
    }
  }

  /**
   * A join after an outer join reads null where that join padded the row; a correlated set
   * operation, and a UNION ALL derived table in a correlated subquery, are read for every outer row.
   */
  @Test
  public void joinAfterOuterJoinAndCorrelatedSetOperations() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "nested.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE z1 (a INT)");
      s.executeUpdate("CREATE TABLE z2 (a INT, b INT)");
      s.executeUpdate("CREATE TABLE z3 (a INT, c INT)");
      for (int i = 1; i <= 3; i++)
        s.executeUpdate("INSERT INTO z1 VALUES (" + i + ")");
      s.executeUpdate("INSERT INTO z2 VALUES (1, 100)");
      s.executeUpdate("INSERT INTO z3 VALUES (2, 200)");
      String join = "SELECT z2.b, z3.c FROM z1 LEFT JOIN z2 ON z1.a = z2.a ";
      assertEquals("100=null null=200 null=null", rows(s.executeQuery(join + "LEFT JOIN z3 ON z1.a = z3.a")));
      assertEquals("null=200", rows(s.executeQuery(join + "JOIN z3 ON z1.a = z3.a")));
      assertEquals("100=200 null=200 null=200", rows(s.executeQuery(join + ", z3")));
      assertEquals("null=200", rows(s.executeQuery(join + ", z3 WHERE z3.a = z1.a")));
      String[][] cases = {{"EXISTS", "UNION", "z2 WHERE a = 9", "1=1 2=2"}, {"a IN", "UNION ALL", "z2 WHERE a = 9", "1=1 2=2"},
          {"EXISTS", "EXCEPT", "z3", "1=1"}, {"EXISTS", "INTERSECT", "z2", "1=1"}};
      for (String[] c : cases) {
        String sql = "SELECT a, a FROM z1 x WHERE " + c[0] + " (SELECT a FROM z1 WHERE a = x.a AND a < 3 " + c[1] + " SELECT a FROM " + c[2] + ")";
        assertEquals(sql, c[3], rows(s.executeQuery(sql)));
      }
      assertEquals("1=1 2=1 3=0", rows(s.executeQuery(
          "SELECT a, (SELECT COUNT(*) FROM (SELECT a FROM z2 UNION ALL SELECT a FROM z3) d WHERE d.a = z1.a) FROM z1")));
    }
  }

  /**
   * A subquery with GROUP BY and HAVING yields its selected column: under IN, as a value, in a
   * correlated EXISTS; an aggregate subquery without GROUP BY under EXISTS gives its one row, or
   * none its HAVING refuses.
   */
  @Test
  public void subqueriesWithHavingOrAggregates() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "having.jds"))) {
      Statement s = con.createStatement();
      parentsAndChildren(s);
      String[][] cases = {{"id IN (SELECT pid FROM c GROUP BY pid HAVING COUNT(*) > 1)", "a"},
          {"id = (SELECT pid FROM c GROUP BY pid HAVING COUNT(*) > 1)", "a"},
          {"EXISTS (SELECT pid FROM c WHERE c.pid = p.id GROUP BY pid HAVING COUNT(*) > 1)", "a"},
          {"EXISTS (SELECT COUNT(*) FROM c WHERE c.pid = p.id)", "abc"},
          {"EXISTS (SELECT MAX(amt) FROM c WHERE c.pid = p.id HAVING MAX(amt) > 1)", "a"}};
      for (String[] where : cases) {
        ResultSet rs = s.executeQuery("SELECT name FROM p WHERE " + where[0]);
        StringBuilder names = new StringBuilder();
        while (rs.next()) names.append(rs.getString(1));
        assertEquals(where[0], where[1], names.toString());
      }
    }
  }

  /** A column neither grouped nor aggregated beside an aggregate is refused when prepared. */
  @Test
  public void ungroupedColumnsRefused() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "ungrouped.jds"))) {
      Statement s = con.createStatement();
      parentsAndChildren(s);
      // grouped by name here: the statements after it read the same table and are not grouped by it
      assertEquals("a=2 b=1", rows(s.executeQuery("SELECT p.name, COUNT(*) FROM p, c WHERE p.id = c.pid GROUP BY p.name")));
      for (String sql : new String[] {"SELECT name, COUNT(*) FROM p", "SELECT name, COUNT(*) FROM p GROUP BY id",
          "SELECT p.name, c.id, COUNT(*) FROM p, c WHERE p.id = c.pid GROUP BY p.name"}) {
        try {
          s.executeQuery(sql);
          fail(sql + " is refused");
        } catch (SQLException e) {
          assertTrue(e.getMessage(), e.getMessage().contains("not unique in group"));
        }
      }
    }
  }

  /** A statement that ran a query with a subquery predicate closes without an error. */
  @Test
  public void closeAfterSubqueryPredicate() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "close.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE e (id INT, name VARCHAR(10), boss INT)");
      s.executeUpdate("INSERT INTO e VALUES (1, 'x', NULL)");
      s.executeUpdate("INSERT INTO e VALUES (2, 'y', 1)");
      for (String where : new String[] {"EXISTS", "NOT EXISTS", "id IN"}) {
        Statement q = con.createStatement();
        q.executeQuery("SELECT name, id FROM e WHERE " + where + " (SELECT x.boss FROM e x WHERE x.boss = e.id)").next();
        q.close();
      }
    }
  }

  /** Tables p (1 a, 2 b, 3 c) and c (10 1 5.5, 11 1 2.25, 12 2 1), c.pid naming a row of p. */
  private static void parentsAndChildren(Statement s) throws Exception {
    s.executeUpdate("CREATE TABLE p (id INT PRIMARY KEY, name VARCHAR(20))");
    s.executeUpdate("CREATE TABLE c (id INT, pid INT, amt DECIMAL(10,2))");
    s.executeUpdate("INSERT INTO p VALUES (1, 'a')");
    s.executeUpdate("INSERT INTO p VALUES (2, 'b')");
    s.executeUpdate("INSERT INTO p VALUES (3, 'c')");
    s.executeUpdate("INSERT INTO c VALUES (10, 1, 5.5)");
    s.executeUpdate("INSERT INTO c VALUES (11, 1, 2.25)");
    s.executeUpdate("INSERT INTO c VALUES (12, 2, 1)");
  }

  /**
   * A bracketed join on the right of a JOIN reads its own condition, and a UNION (ALL) derived
   * table joins by JOIN ... ON on either side.
   */
  @Test
  public void bracketedJoinAndSetOperationOnJoinSide() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "bracket.jds"))) {
      Statement s = threeTables(con);
      String[][] joins = {{"JOIN (z1 JOIN", "1=11=21"}, {"LEFT JOIN (z1 JOIN", "1=11=21 2=null=null 3=null=null"},
          {"RIGHT JOIN (z1 LEFT JOIN", "1=11=21 2=12=null"}};
      for (String[] j : joins)
        assertEquals(j[0], j[1], rows(s.executeQuery("SELECT z3.id, z1.p, z2.q FROM z3 " + j[0] + " z2 ON z1.id = z2.id) ON z3.id = z1.id ORDER BY 1")));
      String union = "(SELECT id, q AS x FROM z2 UNION SELECT id, r FROM z3) u", all = union.replace("UNION", "UNION ALL");
      for (String from : new String[] {"z1 JOIN " + union, "z1 JOIN " + all, all + " JOIN z1"})
        assertEquals(from, "1=21 1=31 2=32", rows(s.executeQuery("SELECT z1.id, u.x FROM " + from + " ON z1.id = u.id ORDER BY 2")));
    }
  }

  /** Tables z1 (1 11, 2 12), z2 (1 21) and z3 (1 31, 2 32, 3 33); the statement to query them. */
  private static Statement threeTables(Connection con) throws Exception {
    Statement s = con.createStatement();
    for (String sql : new String[] {"CREATE TABLE z1 (id INT, p INT)", "CREATE TABLE z2 (id INT, q INT)",
        "CREATE TABLE z3 (id INT, r INT)", "INSERT INTO z1 VALUES (1, 11)", "INSERT INTO z1 VALUES (2, 12)",
        "INSERT INTO z2 VALUES (1, 21)", "INSERT INTO z3 VALUES (1, 31)", "INSERT INTO z3 VALUES (2, 32)",
        "INSERT INTO z3 VALUES (3, 33)"})
      s.executeUpdate(sql);
    return s;
  }

  /**
   * A correlated subquery over a JOIN ... ON (inner, outer, bracketed) that reads the enclosing
   * row in its WHERE or its ON condition is read for each outer row, with and without indexes on
   * the joined columns.
   */
  @Test
  public void correlatedSubqueryOverJoin() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "exists.jds"))) {
      Statement s = threeTables(con);
      String[][] cases = {{"EXISTS (SELECT 1 FROM z2 JOIN z1 ON z2.id = z1.id WHERE z1.id = z3.id)", "1"},
          {"NOT EXISTS (SELECT 1 FROM z1 LEFT JOIN z2 ON z2.id = z1.id WHERE z1.id = z3.id)", "3"},
          {"EXISTS (SELECT 1 FROM z1 LEFT JOIN z2 ON z2.id = z1.id WHERE z1.id = z3.id AND z2.q IS NULL)", "2"},
          {"EXISTS (SELECT 1 FROM z2 RIGHT JOIN z1 ON z2.id = z1.id WHERE z1.id = z3.id)", "1 2"},
          {"NOT EXISTS (SELECT 1 FROM z2 RIGHT JOIN z1 ON z2.id = z1.id WHERE z1.id = z3.id)", "3"},
          {"EXISTS (SELECT 1 FROM z3 x JOIN (z2 JOIN z1 ON z2.id = z1.id) ON x.id = z1.id WHERE z1.id = z3.id)", "1"},
          {"1 = (SELECT COUNT(*) FROM z2 JOIN z1 ON z2.id = z1.id WHERE z1.id = z3.id)", "1"},
          // the enclosing row read in the ON condition
          {"EXISTS (SELECT 1 FROM z2 JOIN z1 ON z2.id = z1.id AND z1.id = z3.id)", "1"},
          {"NOT EXISTS (SELECT 1 FROM z1 LEFT JOIN z2 ON z2.id = z1.id AND z3.id = 1 WHERE z2.q IS NOT NULL)", "2 3"},
          {"z3.id IN (SELECT z1.id FROM z1 JOIN z2 ON z3.id > 1)", "2"},
          {"2 = (SELECT COUNT(*) FROM z1 JOIN z2 ON z3.id > 1)", "2 3"}};
      for (int pass = 0; pass < 2; pass++) {
        if (pass == 1)
          for (String t : new String[] {"z1", "z2", "z3"})
            s.executeUpdate("CREATE INDEX " + t + "_id ON " + t + " (id)");
        for (String[] c : cases)
          assertEquals(c[0], c[1], rows(s.executeQuery("SELECT z3.id FROM z3 WHERE " + c[0] + " ORDER BY 1")));
        // the enclosing query a join too
        assertEquals("1", rows(s.executeQuery("SELECT z3.id FROM z3 JOIN z1 ON z3.id = z1.id "
            + "WHERE EXISTS (SELECT 1 FROM z2 JOIN z1 y ON z2.id = y.id WHERE y.id = z3.id)")));
        assertEquals("2", rows(s.executeQuery("SELECT z3.id FROM z3, z1 WHERE z3.id = z1.id "
            + "AND NOT EXISTS (SELECT 1 FROM z2 JOIN z1 y ON z2.id = y.id WHERE y.id = z1.id)")));
      }
    }
  }

  /** A subquery's IN list over a column of the enclosing row is tested for each outer row. */
  @Test
  public void outerColumnInSubqueryInList() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "outerin.jds"))) {
      Statement s = con.createStatement();
      for (String sql : new String[] {"CREATE TABLE l (id INT, a INT)", "CREATE TABLE r (id INT, b INT)",
          "INSERT INTO l VALUES (1, 10)", "INSERT INTO l VALUES (2, 30)", "INSERT INTO r VALUES (3, 300)"})
        s.executeUpdate(sql);
      assertEquals("1", rows(s.executeQuery("SELECT l.id FROM l WHERE EXISTS (SELECT * FROM r WHERE l.a IN (10, 20))")));
      assertEquals("1=1 2=0", rows(s.executeQuery("SELECT l.id, (SELECT COUNT(*) FROM r WHERE l.a IN (10)) FROM l ORDER BY 1")));
      assertEquals(1, s.executeUpdate("DELETE FROM l WHERE EXISTS (SELECT * FROM r WHERE l.a IN (10))"));
      assertEquals("2=30", rows(s.executeQuery("SELECT * FROM l")));
    }
  }

  /**
   * A subquery inside a subquery that reads the row two levels up is read for each outer row, and so
   * is the subquery between (a row it rejects does not keep it empty for the next).
   */
  @Test
  public void correlatedReferenceTwoLevelsUp() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "twolevels.jds"))) {
      Statement s = threeTables(con);
      s.executeUpdate("INSERT INTO z2 VALUES (3, 23)");
      String inner = "(SELECT 1 FROM z2 WHERE z2.id = z3.id)";
      assertEquals("1 3", rows(s.executeQuery("SELECT z3.id FROM z3 WHERE EXISTS (SELECT 1 FROM z1 WHERE EXISTS " + inner + ") ORDER BY 1")));
      assertEquals("1 3", rows(s.executeQuery("SELECT z3.id FROM z3 WHERE NOT EXISTS (SELECT 1 FROM z1 WHERE NOT EXISTS " + inner + ") ORDER BY 1")));
      assertEquals("1=2 2=0 3=2", rows(s.executeQuery("SELECT z3.id, (SELECT COUNT(*) FROM z1 WHERE EXISTS " + inner + ") FROM z3 ORDER BY 1")));
      // the row two levels up read in a join's ON condition
      assertEquals("1", rows(s.executeQuery("SELECT z3.id FROM z3 WHERE EXISTS (SELECT 1 FROM z1 WHERE EXISTS "
          + "(SELECT 1 FROM z2 JOIN z1 y ON z2.id = y.id AND y.id = z3.id)) ORDER BY 1")));
      assertEquals(2, s.executeUpdate("DELETE FROM z3 WHERE EXISTS (SELECT 1 FROM z1 WHERE EXISTS " + inner + ")"));
      assertEquals("2", rows(s.executeQuery("SELECT z3.id FROM z3")));
    }
  }

  /** An expression over a column of a query in the FROM clause reads that column, not the table's column at its place. */
  @Test
  public void expressionOverDerivedTableColumn() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "derivedexpr.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE w (id INT, a INT, b INT)");
      s.executeUpdate("INSERT INTO w VALUES (7, 1, 2)");
      assertEquals("2", rows(s.executeQuery("SELECT x.b + 0 FROM (SELECT b FROM w) x")));
      assertEquals("20=Q", rows(s.executeQuery("SELECT x.b * 10, UPPER(x.s) FROM (SELECT a, b, 'q' AS s FROM w) x")));
      assertEquals("2", rows(s.executeQuery("SELECT COALESCE(x.q, 0) FROM (SELECT b FROM w) x (q)")));
      assertEquals("2020-01-02", rows(s.executeQuery("SELECT CAST(x.e AS VARCHAR(20)) FROM (SELECT DATE '2020-01-02' AS e FROM w) x")));
    }
  }

  /** Several DISTINCT aggregates beside another aggregate each count a repeated value once. */
  @Test
  public void distinctAggregatesBesideAnother() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "distinctaggs.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE g (k INT, n INT)");
      s.executeUpdate("INSERT INTO g VALUES (1, 10)");
      s.executeUpdate("INSERT INTO g VALUES (1, 10)");
      s.executeUpdate("INSERT INTO g VALUES (2, 10)");
      assertEquals("3=2=1", rows(s.executeQuery("SELECT COUNT(*), COUNT(DISTINCT k), COUNT(DISTINCT n) FROM g")));
      assertEquals("2=1=2", rows(s.executeQuery("SELECT COUNT(DISTINCT k), COUNT(DISTINCT n), MAX(k) FROM g")));
      assertEquals("10=10=3", rows(s.executeQuery("SELECT SUM(DISTINCT n), SUM(DISTINCT n), COUNT(*) FROM g")));
      assertEquals("1=2=1=1 2=1=1=1", rows(s.executeQuery("SELECT k, COUNT(*), COUNT(DISTINCT k), COUNT(DISTINCT n) FROM g GROUP BY k ORDER BY k")));
    }
  }

  /** CASE and COALESCE over numbers of different types take the widest type: DECIMAL beside INT, BIGINT beside INT. */
  @Test
  public void caseAndCoalesceOfMixedNumbersTakeTheWiderType() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "mixedcase.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE t (id INT, a INT, b BIGINT, d DECIMAL(10,2))");
      s.executeUpdate("INSERT INTO t VALUES (1, 1, 3000000000, 1.50)");
      s.executeUpdate("INSERT INTO t VALUES (2, NULL, 5, 2.25)");
      assertEquals("1=1.50 2=0.00", rows(s.executeQuery("SELECT id, CASE WHEN a = 1 THEN d ELSE 0 END FROM t ORDER BY id")));
      assertEquals("3.75", rows(s.executeQuery("SELECT SUM(CASE WHEN id > 0 THEN d ELSE 0 END) FROM t")));
      assertEquals("1=1.00 2=2.25", rows(s.executeQuery("SELECT id, COALESCE(a, d) FROM t ORDER BY id")));
      assertEquals("1=3000000000 2=17", rows(s.executeQuery("SELECT id, CASE WHEN id = 1 THEN b ELSE 17 END FROM t ORDER BY id")));
    }
  }

  /** Three tables joined by comparisons only: each condition is tested once both of its tables stand on a row. */
  @Test
  public void threeTablesJoinedByComparisons() throws Exception {
    try (Connection con = LocalDatabase.connect(new File(dir.getRoot(), "three.jds"))) {
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE a (x INT)");
      s.executeUpdate("CREATE TABLE b (y INT)");
      s.executeUpdate("CREATE TABLE c (z INT)");
      s.executeUpdate("INSERT INTO a VALUES (1)");
      s.executeUpdate("INSERT INTO b VALUES (3)");
      s.executeUpdate("INSERT INTO b VALUES (7)");
      s.executeUpdate("INSERT INTO c VALUES (5)");
      assertEquals("1=3=5", rows(s.executeQuery(
          "SELECT a.x, b.y, c.z FROM a, b, c WHERE a.x < c.z AND a.x <> c.z AND b.y < c.z")));
    }
  }
}
