package com.borland.dx.sql.metadata;

import com.borland.javax.sql.JdbcDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Stand-in for an outside library that can't be had: reads the ODBC data source names that the
 * platform's ODBC driver manager defines. Here these are the sections of the unixODBC files: the
 * file named by $ODBCINI (else ~/.odbc.ini) and /etc/odbc.ini; the user's win over the system's.
 */
public class NativeMetaData
{
  /** Puts each data source name into dataSources, mapped to a JdbcDataSource for "jdbc:odbc:NAME". */
  public void getOdbcInfo(Hashtable dataSources) {
    String user = System.getenv("ODBCINI");
    readIni(new File(user != null ? user : System.getProperty("user.home", "."), user != null ? "" : ".odbc.ini"), dataSources);
    readIni(new File("/etc/odbc.ini"), dataSources);
  }

  private static void readIni(File file, Hashtable dataSources) {
    if (!file.isFile())
      return;
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      JdbcDataSource ds = null;
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.startsWith("[") && line.endsWith("]")) {
          String name = line.substring(1, line.length() - 1).trim();
          ds = null;
          if (name.length() > 0 && !name.equalsIgnoreCase("ODBC") && !name.equalsIgnoreCase("ODBC Data Sources")
              && !dataSources.containsKey(name)) {
            ds = new JdbcDataSource();
            ds.setUrl("jdbc:odbc:" + name);
            ds.setDataSourceName(name);
            dataSources.put(name, ds);
          }
        }
        else if (ds != null && line.regionMatches(true, 0, "Description", 0, 11) && line.indexOf('=') > 0)
          ds.setDescription(line.substring(line.indexOf('=') + 1).trim());
      }
    }
    catch (IOException e) {
      // an unreadable file defines no data sources
    }
  }
}
