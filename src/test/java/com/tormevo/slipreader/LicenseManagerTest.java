package com.tormevo.slipreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The slip reader as the engine's licence check calls it: no valid slip exists anywhere here. */
public class LicenseManagerTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Vector paths() {
    Vector paths = new Vector();
    paths.add(dir.getRoot().getPath());
    return paths;
  }

  @Test
  public void directoryWithoutSlipGivesNoLicence() throws Exception {
    assertEquals(0, new LicenseManager().getLicenses(paths(), 6001).size());
    assertNull(new LicenseManager().getLicense(dir.getRoot().getPath(), 6001, 1));
  }

  @Test
  public void corruptSlipsAreRejected() throws Exception {
    // a binary slip whose content does not match its signature
    DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir.getRoot(), "bad.slip")));
    out.writeInt(12345);
    out.writeInt(4);
    out.write(new byte[] {1, 2, 3, 4});
    out.close();
    // a text slip, URL encoded between delimiter lines, that holds no slip
    FileWriter text = new FileWriter(new File(dir.getRoot(), "reg1.txt"));
    text.write("-----\nnot%20a%20slip\n-----\n");
    text.close();
    // a text slip whose URL encoding is broken
    text = new FileWriter(new File(dir.getRoot(), "reg2.txt"));
    text.write("-----\n%zz\n-----\n");
    text.close();
    assertEquals(0, new LicenseManager().getLicenses(paths(), 6001).size());
  }

  @Test
  public void missingDirectoryThrows() {
    Vector paths = new Vector();
    paths.add(new File(dir.getRoot(), "missing").getPath());
    try {
      new LicenseManager().getLicenses(paths, 6001);
      fail();
    } catch (Exception expected) {
      assertEquals("Non-existing path: " + paths.get(0), expected.getMessage());
    }
  }
}
