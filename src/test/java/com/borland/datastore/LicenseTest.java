/*
 * Checks that the local engine enforces its licence when no valid slip is present. Each test
 * points the licence directory at an empty temporary folder, triggers a licensed operation and
 * expects an exception naming that folder.
 */
package com.borland.datastore;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence stays in force: with no valid slip, the local engine refuses where it consults it. */
public class LicenseTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Before
  public void noSlip() {
    Internals.setSystemStringProperty("licenseDirectory", dir.getRoot().getPath());
  }

  @After
  public void restore() {
    // Matching by suffix clears both properties set through Internals, whatever prefix they carry,
    // so later tests see the defaults.
    System.getProperties().keySet().removeIf(k -> k.toString().endsWith(".minCacheSize") || k.toString().endsWith(".licenseDirectory"));
  }

  private Connection connect(String name) throws Exception {
    return LocalDatabase.connect(new File(dir.newFolder(), name));
  }

  private void assertRefused(Exception e) {
    // The refusal must name the searched directory followed by a line break.
    assertTrue(e.getMessage(), e.getMessage().contains(dir.getRoot().getPath() + "\n"));
  }

  @Test
  public void connectionLimitIsRefusedAndACorruptSlipReported() throws Exception {
    File slip = new File(dir.getRoot(), "bad.slip");
    // Bytes the engine cannot accept as a slip, so reading it should report an invalid licence
    // file.
    Files.write(slip.toPath(), new byte[] {0, 0, 0, 1, 0, 0, 0, 4, 1, 2, 3, 4});
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try (Connection c = connect("limit.jds")) {
      // Redirected only after connecting, so the capture holds what the metadata call prints.
      System.setOut(new PrintStream(printed, true));
      c.getMetaData().getMaxConnections();
      fail("the connection limit was read without a licence");
    } catch (Exception e) {
      assertRefused(e);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString(), printed.toString().contains("Invalid license file: " + slip.getAbsolutePath()));
  }

  @Test
  public void cacheAbove512IsRefusedOnOpen() throws Exception {
    // A minimum cache of 1024 blocks must make the open itself fail.
    Internals.setSystemStringProperty("minCacheSize", "1024");
    try {
      connect("cache.jds").close();
      fail("a cache of 1024 blocks opened without a licence");
    } catch (Exception e) {
      assertRefused(e);
    }
  }
}
