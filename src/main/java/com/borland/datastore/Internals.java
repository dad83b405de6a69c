package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;
import com.borland.platform.system.PlatformUtil;

import java.util.Locale;

/**
 * This class contains StorageDataSet access and notification methods that are only of interest within the Data Store
 * implementation itself.
 *
 */
public class Internals implements PrintLogChange, ChangeListener, StoreInternals {

  DataStore store;
  DataStoreConnection connection;
  private static final String systemPropertyPrefix = "blackfishsql.";

  public static final void adminRequired(DataStoreConnection connection) {
    DataStore.checkAdminAccess(connection);
  }

  public void printLogChange() {
    connection.dataStore.logChange();
  }

  public String getReadableTableName(String name) {
    return DataStoreException.qualifySchemaName(connection, name);

  }

  public String getSchemaStoreName(String name) {
    return connection.getSchemaStoreName(name);

  }

  public boolean rollback(Object savepoint) {
    return connection.rollback((Savepoint)savepoint);
  }

  public Object setSavepoint(String name) {
    return connection.setSavepoint(name);
  }

  public final void autoShutdown() {
    DataStore dataStore = store;
    if ((dataStore != null) && dataStore.isAutoShutdown() && !dataStore.shutdownPending) {
      // Locks connectionLock before the store, and anything that takes both must use the same
      // order to avoid deadlock. shutdownPending skips a shutdown already under way.
      synchronized (DataStoreConnection.connectionLock) {
        synchronized (store) {
          dataStore.shutdown(false, true);
        }
      }
    }
  }

  /**
   * Columns are always reported as sortable.
   *
   * @param column the column that will be checked for sortability
   * @return true
   */
  public final boolean isSortable(Column column) {
    return true;
  }


  public static final void flush(DataStoreConnection connection) {
    connection.flushLockState();
  }

  public Object getOpenMonitor(StorageDataSet ds) {
    // Opens first, then hands out the connection's sync lock.
    open();
    return connection.getSyncLock();
  }

  public void deleteDuplicates(StorageDataSet ds) {

    open();
    String streamName = ds.getSchemaStoreName();
    // Duplicates are kept in a separate stream named after the data set's store name plus
    // "$DUPS$". That stream is dropped, then flagged with TRUE.
    streamName += "$DUPS$";
    ((DataStoreConnection)connection).owner.dropStream(connection, streamName);
    ((DataStoreConnection)connection).owner.setStreamFlag(connection, streamName, Boolean.TRUE);
    return;
  }

  public StorageDataSet getDuplicates(StorageDataSet ds) {

    String streamName = ds.getSchemaStoreName();
    streamName += "$DUPS$";
    // Returns null when no duplicates stream exists. Otherwise each call returns a new, opened
    // TableDataSet.
    if (((DataStoreConnection)connection).owner.streamExists(connection, streamName, -32768)) {
      TableDataSet duplicates = new TableDataSet();
      duplicates.setStore(connection);
      duplicates.setStoreName(streamName);
      duplicates.open();
      return duplicates;
    } else {
      return null;
    }
  }

  public final boolean findListener(ChangeListener listener) {
    return ((DataStoreConnection)connection).owner.connection.hasListener(listener);
  }

  public void wakeUp() {
    if (store != null) {
      store.wake();
    }
  }

  /**
   * Opens the connection if it is not open yet.
   */
  final void open() {
    connection.open();
  }

  Internals(DataStoreConnection connection) {
    this.connection = connection;
  }

  public Locale getLocale() {
    // Null when the connection has no owner.
    if (((DataStoreConnection)connection).owner != null) {
      return ((DataStoreConnection)connection).owner.getLocale();
    }
    return null;
  }

  public boolean isDataStore() {
    return true;
  }

  public boolean isReadOnly(String streamName) {
    return !connection.checkStreamRight(streamName);
  }

  public boolean exists( StorageDataSet ds) {
    // Opening and the existence check both run while holding the connection's monitor.
    synchronized (connection) {
      open();

      return ((DataStoreConnection)connection).owner.streamExists(connection,
          ds.getSchemaStoreName(), -32768);
    }
  }

  public StorageDataSet[] empty(StorageDataSet ds) {
    synchronized (connection) {
      open();
      return ((DataStoreConnection)connection).owner.emptyTable(connection, ds);
    }
  }

  public void rename(String oldStreamName, String newStreamName) {
    ((DataStoreConnection)connection).owner.renameStream(connection, oldStreamName, newStreamName);
  }

  public void updateProperties(StorageDataSet ds) {
    synchronized (connection) {
      // Locks are tried, and the owner updates the data set's properties, while holding the
      // connection's monitor.
      connection.tryAcquireLocks();
      ((DataStoreConnection)connection).owner.updateProperties(connection, ds);
    }
  }

  public void attach(StorageDataSet ds) {
    connection.attachDataSet(ds);
  }

  public MatrixData open(StorageDataSet ds, MatrixData openOptions, int includeColumns,
      int excludeColumns, AggManager aggManager, boolean validateSqlobjects) {
    open();
    synchronized (connection) {
      return ((DataStoreConnection)connection).owner.openMatrix(connection, ds, openOptions,
          includeColumns, excludeColumns, aggManager, validateSqlobjects);
    }
  }
  public static void reloadLicenses() {
    LicenseInfo.reset();
  }

  /**
   * Checks to see if the property exists. If it exists then the property
   * value is returned, otherwise returns 0.
   *
   * @param propName Property name to check the system properties for
   * @return The property value for provided property name, or 0 if
   * property does not exist or is not a number.
   */
  public static int getSystemIntProperty(String propName) {
    String propValue = getSystemStringProperty(propName);
    if (propValue == null)
      return 0;

    // A value that does not parse, such as "12x" or a number out of int range, also gives 0. So 0
    // cannot tell a missing property from a set one.
    int returnValue = 0;
    try {
      returnValue = Integer.parseInt(propValue);
    } catch (Exception e) {
      returnValue = 0;
    }
    return returnValue;
  }

  /**
   * Checks to see if the property exists. If it exists then the property
   * value is returned, otherwise null is returned.
   *
   * @param propName Property name to check
   * @return The property value for provided property name, or null if
   * property does not exist.
   */
  public static String getSystemStringProperty(String propName) {

    // Names get the "blackfishsql." prefix unless they already start with it, so "x" and
    // "blackfishsql.x" read the same property.
    if (!propName.startsWith(systemPropertyPrefix))
      propName = systemPropertyPrefix + propName;

    return PlatformUtil.getSystemProperty(propName);

  }

  /**
   * Sets a system property, adding the property prefix if it is missing.
   *
   * @param propName Property name to set
   * @param value Value of the property
   */
  public static void setSystemStringProperty(String propName, String value) {

    // Same prefix rule as getSystemStringProperty, so a value set here is found by both getters.
    if (!propName.startsWith(systemPropertyPrefix))
      propName = systemPropertyPrefix + propName;

    PlatformUtil.setSystemProperty(propName, value);

  }

}
