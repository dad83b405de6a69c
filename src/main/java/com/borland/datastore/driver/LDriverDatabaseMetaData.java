/*
 * Answers database metadata queries for an LDriverConnection with fixed capability strings, values
 * read from its DataStoreConnection, and meta result sets built from its model. init must run
 * first, because it stores both the driver connection and its store; the store reference is taken
 * once and not refreshed. Meta cursors are built and loaded while holding the driver connection's
 * monitor, the same one its synchronized execute and parse methods use.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;

import java.sql.SQLException;

public abstract class LDriverDatabaseMetaData extends BDatabaseMetaData {
  protected LDriverConnection driverCon;
  /**
   * Taken in init; after the driver connection closes, this field still refers to the same store
   * object.
   */
  private DataStoreConnection connection;

  final BConnection getDriverConnection() { return driverCon; }

  public int getMaxConnections () {
    return DataStore.getMaxConnections();
  }

  protected final void mkForeignKeyMetaCursor(LDriverResult result,
    int keyType,
    String primaryCatalog, String primarySchema, String primaryTable,
    String foreignTable)
      throws SQLException {
    // Holding the driver connection's monitor keeps cursor building from overlapping its statement
    // execution; initMetaResult also fails if the connection is closed.
    synchronized (driverCon) {
      MetaCursor rs = new ForeignKeyCursor(driverCon.model,
                                           keyType,
                                           primaryCatalog,
                                           primarySchema,
                                           primaryTable,
                                           foreignTable, null);
      driverCon.initMetaResult(result, rs);
    }
  }


  protected final void mkMetaResultSet(LDriverResult result,
                                       int tableType,
                                       int openMode,
                                       String tableTypes, String nameMask,
                                       String tableName,
                                       String parentAlias,
                                       int levelFilter
                                       )
      throws SQLException {
    synchronized (driverCon) {
      // Only tableType, levelFilter, tableTypes, nameMask and tableName are handed to the cursor.
      MetaCursor rs = new DatabaseMetaCursor(driverCon.model,
                                             tableType,
                                             levelFilter,
                                             tableTypes, nameMask, tableName);
      driverCon.initMetaResult(result, rs);
    }
  }

  public int getMaxRowSize() throws SQLException {
    // Reports the store's block size as the maximum row size.
    return connection.getBlockSize();
  }

  public String getExtraNameCharacters() throws SQLException {
    return "";
  }

  public String getSearchStringEscape() throws SQLException {
    // Character used to escape pattern characters in name arguments of metadata calls.
    return "!";
  }

  public String getTimeDateFunctions() throws SQLException {
    return("CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE," +
           "MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR");
  }

  public String getSystemFunctions() throws SQLException {
    return("IFNULL,USER");
  }

  public String getStringFunctions() throws SQLException {
    return("ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM," +
           "REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE");
  }

  public String getNumericFunctions() throws SQLException {
    return("ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG," +
           "LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE");
  }

  public String getSQLKeywords() throws SQLException {
    return "BOOLEAN";
  }

  public int getStoreVersion() {
    return connection.getVersion();
  }

  public String getDatabaseProductVersion() {
    return DataStoreConnection.getProductVersion();
  }

  public String getDatabaseProductName() {
    return "BlackfishSQL";
  }

  public boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }

  public String getUserName() throws SQLException {
    return connection.getUserName();
  }

  public String getFileName() throws SQLException {
    return connection.getFileName();
  }

  public void init(LDriverConnection connection) {
    // Must be called before any method that reads connection or driverCon.
    this.connection = connection.con;
    driverCon = connection;
  }
}
