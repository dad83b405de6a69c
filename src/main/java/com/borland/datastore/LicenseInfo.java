/*
 * Reads the installed license files and exposes the limits of one chosen license through a lazily
 * built shared instance. getInstance() loads all licenses on the first call. The constructor keeps
 * the unexpired license with the highest user limit, with 0 counting as unlimited, and copies its
 * cache, file-size and desktop attributes. describe() and describeFiles() write license details,
 * or the searched directories, as new rows into a caller's DataSet. reset() drops the instance so
 * that the next getInstance() loads again.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.platform.system.PlatformUtil;
import com.tormevo.slipreader.License;
import com.tormevo.slipreader.LicenseManager;

import java.io.File;
import java.util.Vector;

/**
 * Reads the installed licenses and reports the limits they grant.
 */

class LicenseInfo {

  private long fileSizeLimit;
  private long cacheSizeLimit;
  private int userLimit;
  private boolean desktop;
  /**
   * Each user allows this many connections; both getConnectionLimit() and allowsConnections()
   * scale by it.
   */
  private static final int CONNECTIONS_PER_USER = 4;
  private License license;
  private static LicenseInfo instance;

  final void describeFiles(DataSet ds) {
    Vector files = licenseDirectories();
    ds.open();
    for (int i = 0; i < files.size(); i++) {
      // Each searched directory becomes one posted row.
      ds.insertRow(false);
      ds.setString("FileName", files.elementAt(i).toString());
      ds.post();
    }
  }

  private void describeLicense(License license, DataSet ds) {

    ds.open();
    ds.insertRow(false);

    // Values come from custom attributes. A missing attribute reads as 0 or false.
    ds.setInt("UserLimit", userLimitOf(license));
    ds.setLong("FileSizeLimit", longAttribute(license, "FileSizeLimit"));
    ds.setLong("CacheSizeLimit", longAttribute(license, "CacheSizeLimit"));
    ds.setBoolean("Desktop", hasFlag(license, "Desktop"));
    ds.setLong("DeploymentLimit", longAttribute(license, "DeploymentLimit"));

    ds.setBoolean("Expired", license.isExpired());
    ds.setString("SerialNumber", license.getSerialNo());
    ds.setString("ProductId", license.getProductIdLabel());
    ds.setString("SKUId", license.getSkuLabel());

    ds.setString("FileName", license.getSlipFilename());
    ds.post();
  }

  final void describe(DataSet ds, boolean isAll) {

    if (isAll) {
      Vector licenses = loadLicenses();
      for (int i = 0; i < licenses.size(); i++)
        describeLicense((License)licenses.elementAt(i), ds);
    }
    else {
      // Without isAll, only the license chosen by the constructor is reported.
      describeLicense(license, ds);
    }
  }

  public boolean isDesktop() {
    return desktop;
  }

  public long getCacheSizeLimit() {
    return cacheSizeLimit;
  }

  public long getFileSizeLimit() {
    return fileSizeLimit;
  }

  public int getConnectionLimit() {
    // Multiplies by 4 unless that would overflow, so an unlimited user limit (Integer.MAX_VALUE)
    // is returned unchanged. For example, 5 users give 20 connections.
    return (userLimit < Integer.MAX_VALUE / CONNECTIONS_PER_USER) ? CONNECTIONS_PER_USER * userLimit : userLimit;
  }

  static void reset() {
    instance = null;
  }

  private static boolean hasFlag(License license, String label) {
    String value = license.getCustomAttributeValue(label);
    // A value starting with 1 or with t in either case counts as set, so "True" and "1" count and
    // "yes" does not.
    if (value != null && (value.startsWith("1") || value.toLowerCase().startsWith("t")))
      return true;
    return false;
  }

  private static int userLimitOf(License license) {
    int limit = (int)longAttribute(license, "UserLimit");
    if (limit == 0)
      limit = (int)longAttribute(license, "UserLimit");
    return limit;
  }

  private static long longAttribute(License license, String label) {
    String value = license.getCustomAttributeValue(label);
    // A missing attribute gives 0. A value that is not a number makes parseLong throw
    // NumberFormatException.
    return value == null ? 0 : Long.parseLong(value);
  }

  private static final Vector loadLicenses() {
    LicenseManager mgr = new LicenseManager();
    Vector licenses = new Vector();
    Vector files = licenseDirectories();
    try {
      licenses = mgr.getLicenses(files, 6001);
    }
    catch (Exception ex) {
      // Any failure while reading the licenses is rethrown as a DataSetException chain.
      DataSetException.throwExceptionChain(ex);
    }
    // When no license was found, the error lists every searched directory, one per line.
    if (licenses.size() < 1){
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < files.size(); i++) {
        buffer.append(files.elementAt(i).toString());
        buffer.append('\n');
      }
      DataStoreException.raisePairNameError(buffer.toString(), "");
    }
    return licenses;
  }

  private static final Vector licenseDirectories() {
    Vector files = new Vector();
    String licenseDir = Internals.getSystemStringProperty("licenseDirectory");
    // An explicit licenseDirectory property is used as the only entry, without checking that it
    // exists.
    if (licenseDir != null)
      files.addElement(licenseDir);
    else {
      PlatformUtil.getLicensePaths(files);
      // The index advances only for kept entries, because removing one shifts the next entry into
      // the same slot.
      for (int i = 0; i < files.size(); ) {
        File path = new File(files.elementAt(i).toString());
        if (path.exists() && path.isDirectory())
          i++;
        else
          files.removeElementAt(i);
      }
    }
    return files;
  }

  private LicenseInfo(Vector licenses) {

    for (int i = 0; i < licenses.size(); i++) {
      License tmp = (License)licenses.elementAt(i);
      if (!tmp.isExpired()) {
        int limit = userLimitOf(tmp);
        if (limit == 0)
          limit = Integer.MAX_VALUE; // no limit
        // The first unexpired license is always taken. A later one replaces it only with a
        // strictly higher limit, so ties keep the earlier license.
        if (limit > userLimit || license == null) {
          this.license = tmp;
          userLimit = limit;
          cacheSizeLimit = longAttribute(this.license, "CacheSizeLimit");
          fileSizeLimit = longAttribute(this.license, "FileSizeLimit");
          desktop = hasFlag(this.license, "Desktop");
        }
      }
    }
  }

  boolean allowsConnections(int connectionCount) {
    // For example, with userLimit 2: 8 connections give 7/4 = 1 < 2 and pass, while 9 give 2 and
    // fail. With no unexpired license, userLimit stays 0 and any count above 0 fails.
    return userLimit > (connectionCount - 1) / CONNECTIONS_PER_USER;
  }

  static final LicenseInfo getInstance() {
    if (instance == null) {
      Vector licenses = loadLicenses();
      instance = new LicenseInfo(licenses);
    }
    return instance;
  }
}
