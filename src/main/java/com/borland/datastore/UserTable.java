package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

/**
 * An interface to the /SYS/USERS table, which stores information about the users who can
 * connect to the DataStore.
 */

final class UserTable {
  transient StorageDataSet userSet;
  final transient DataStoreConnection connection;

  /**
   * Close user table handle.
   */

  final void close() {
    if (userSet != null)
      userSet.close();
  }

  /**
   * Loads the users table
   */

  final void loadUsers() {
    // Any open handle on the stream is closed first, so the table is opened afresh.
    connection.closeStream("/SYS/USERS");
    boolean tmp = connection.skipVersionCheck;
    // The version check is suspended only while opening. The finally block restores the previous
    // value even if the open throws.
    connection.skipVersionCheck = true;
    try {
      userSet = openTable("/SYS/USERS");
    }
    finally {
      connection.skipVersionCheck = tmp;
    }
  }

  final StorageDataSet openTable(String name){
    StorageDataSet ds = new StorageDataSet();
    ds.setStoreName(name);
    ds.setStore(connection);
    // Opened as not resolvable, with the user columns taken from the dataStore.
    ds.setResolvable(false);
    ds.setColumns(connection.dataStore.getUserColumns());
    ds.open();
    return ds;
  }

  /**
   * Construct a UserTable instance to get information about the users for a given connection.
   *
   * @param targetConnection information about this connection's user is returned.
   */

  UserTable(DataStoreConnection targetConnection){
    // A closed connection fails here, before it is stored.
    targetConnection.checkOpen();
    connection = targetConnection;
  }
}
