/*
 * Checks the data source repositories against databases created in a temporary folder. The
 * property repository stores to Properties, round-trips through a file, loads, opens a connection
 * and refuses a duplicate name; it also loads hand-written keys, a data source type and a
 * definition handed to the ODBC repository. The JNDI repository is checked against an in-memory
 * naming provider chosen through a system property, and the ODBC repository against an .odbc.ini
 * placed in a user.home redirected to the folder. Every changed system property is reset in a
 * finally block.
 */
package com.borland.dx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.javax.sql.JdbcDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data source repositories: property file, JNDI and ODBC. */
public class RepositoryTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * create is set, so the first connection makes the database file in the test's folder.
   */
  private JdbcDataSource source(String file) {
    JdbcDataSource ds = new JdbcDataSource();
    ds.setDatabaseName(new File(dir.getRoot(), file).getPath());
    ds.setUser("sa");
    ds.setCreate(true);
    return ds;
  }

  @Test
  public void propertyRepositoryStoresReadsBackResolvesAndRefusesADuplicate() throws Exception {
    PropertyDataSourceRepository repo = new PropertyDataSourceRepository();
    repo.addDataSource("local", source("repo.jds"));
    Properties saved = new Properties();
    repo.store(saved);
    File file = dir.newFile("sources.properties");
    // Writing the properties to a file and loading them back also covers their stored text form,
    // not just the in-memory map.
    try (FileOutputStream out = new FileOutputStream(file)) { saved.store(out, null); }
    Properties read = new Properties();
    try (FileInputStream in = new FileInputStream(file)) { read.load(in); }
    PropertyDataSourceRepository back = new PropertyDataSourceRepository();
    back.load(read);
    try (Connection c = back.getDataSource("local").getConnection()) {
      // CREATE TABLE changes no rows, so 0 here proves the loaded definition reached a working
      // database.
      assertEquals(0, c.createStatement().executeUpdate("CREATE TABLE t (a INT)"));
    }
    try {
      // Reusing the name local must throw, and the message has to name the duplicate.
      back.addDataSource("local", new DataSourceRepositoryProperties());
      fail("a second data source named local was added");
    } catch (DataSourceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("local"));
    }
  }

  /**
   * Loaded definitions keep their own names though their URL or extended properties end in "name", a data source
   * type keeps its property types through store and load, and a definition held by the ODBC repository resolves
   * through it.
   */
  @Test
  public void loadedDefinitionsTypesAndOdbcDefinitionResolve() throws Exception {
    // Skipped when ODBCINI is set, since the test relies on the .odbc.ini it places in user.home.
    Assume.assumeTrue(System.getenv("ODBCINI") == null);
    PropertyDataSourceRepository repo = new PropertyDataSourceRepository();
    DataSourceType type = new DataSourceType();
    type.name = "local";
    type.dataSourcePropertyTypes.put("user", new DataSourcePropertyType("user", "String", "sa", "the user", null));
    type.dataSourcePropertyTypes.put("create", new DataSourcePropertyType("create", "boolean", "false", "makes it", null));
    repo.addDataSourceType("local", type);
    Properties p = new Properties();
    // The type's entries go into p first; the datasource.N definitions are then added by hand.
    repo.storeTypes(p);
    p.put("datasource.0.name", "shop");
    // dbname and username both end in name, yet the definition must still be called shop.
    p.put("datasource.0.url.prop.dbname", "sales");
    p.put("datasource.0.extended.prop.username", "bob");
    p.put("datasource.1.name", "Sales");
    // Definition 1 names only its repository class, so its details come from the ODBC repository's
    // lookup of Sales.
    p.put("datasource.1.repository.classname", OdbcDataSourceRepository.class.getName());
    String home = System.getProperty("user.home");
    Files.write(new File(dir.getRoot(), ".odbc.ini").toPath(), "[Sales]\nDescription = sales figures\n".getBytes());
    // The ODBC repository reads .odbc.ini from user.home, which now points at the temporary
    // folder.
    System.setProperty("user.home", dir.getRoot().getPath());
    try {
      PropertyDataSourceRepository back = new PropertyDataSourceRepository();
      back.load(p);
      JdbcDataSource shop = (JdbcDataSource)back.getDataSource("shop");
      assertEquals("sales", shop.getUrlProperties().getProperty("dbname"));
      assertEquals("bob", shop.getProperties().getProperty("username"));
      Hashtable types = back.getDataSourceType("local").dataSourcePropertyTypes;
      // Both property types survive the store and load, along with their descriptions and
      // defaults.
      assertEquals(2, types.size());
      assertEquals("makes it", ((DataSourcePropertyType)types.get("create")).description);
      assertEquals("sa", ((DataSourcePropertyType)types.get("user")).valueDefault);
      assertEquals("sales figures", ((JdbcDataSource)back.getDataSource("Sales")).getDescription());
    } finally {
      System.setProperty("user.home", home);
    }
  }

  /** A plain in-memory naming service: lookup resolves what was bound as a provider does. */
  public static class MemoryContextFactory implements InitialContextFactory {
    /**
     * The map is static, so every context the factory creates shares the same bindings, including
     * the context the repository makes itself.
     */
    static final Map<String, Object> bound = new HashMap<>();

    public Context getInitialContext(Hashtable<?, ?> env) {
      // The proxy handles only bind and lookup, and every other Context method returns null. On
      // lookup, NamingManager.getObjectInstance turns a Referenceable bound object into a new
      // instance built from its reference, which is what assertNotSame below relies on.
      return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, m, args) -> {
        if (m.getName().equals("bind"))
          bound.put(args[0].toString(), args[1]);
        else if (m.getName().equals("lookup"))
          return NamingManager.getObjectInstance(bound.get(args[0].toString()), null, null, env);
        return null;
      });
    }
  }

  @Test
  public void jndiRepositoryLooksUpABoundDataSource() throws Exception {
    // This property chooses the factory behind new InitialContext(); it is cleared in finally.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
    try {
      JdbcDataSource ds = source("jndi.jds");
      new InitialContext().bind("jdbc/local", ds);
      // The overrides stub the other repository methods; the inherited getDataSource is the one
      // under test.
      JndiDataSourceRepository repo = new JndiDataSourceRepository() {
        public DataSourceRepositoryProperties getDataSourceProperties(String name) { return null; }
        public void addDataSource(String name, DataSourceRepositoryProperties props) { }
        public Hashtable getDataSourceTypes() { return null; }
        public DataSourceType getDataSourceType(String name) { return null; }
        public void addDataSourceType(String name, DataSourceType type) { }
        public void removeDataSourceType(String name) { }
        public Hashtable getDataSources() { return null; }
      };
      JdbcDataSource found = (JdbcDataSource)repo.getDataSource("jdbc/local");
      // The lookup returns a new object, and opening a connection shows it still reaches the bound
      // database.
      assertNotSame(ds, found);
      found.getConnection().close();
    } finally {
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
  }

  @Test
  public void odbcRepositoryListsTheDriverManagersSources() throws Exception {
    Assume.assumeTrue(System.getenv("ODBCINI") == null);
    String home = System.getProperty("user.home");
    // Sales is listed under the data source section and described in its own section.
    Files.write(new File(dir.getRoot(), ".odbc.ini").toPath(), "[ODBC Data Sources]\nSales = x\n\n[Sales]\nDescription = sales figures\n".getBytes());
    System.setProperty("user.home", dir.getRoot().getPath());
    try {
      OdbcDataSourceRepository repo = new OdbcDataSourceRepository();
      JdbcDataSource sales = (JdbcDataSource)repo.getDataSource("Sales");
      // The URL is jdbc:odbc: followed by the source name, and the description is taken from the
      // ini file.
      assertEquals("jdbc:odbc:Sales", sales.getUrl());
      assertEquals("sales figures", sales.getDescription());
    } finally {
      System.setProperty("user.home", home);
    }
  }
}
