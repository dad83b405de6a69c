package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

import java.util.Locale;
import java.util.Vector;

/**
 * The StorageDataSets that share one store.  Chains are linked into a list
 * and looked up by store name.
 */
class DataSetChain {
  /** the name of the store */
  String storeName;
  /** the primary data set that defines the store schema */
  private StorageDataSet dataSet;
  /** the PersistentStoreDataSet handle */
  PersistentStoreDataSet handle;
  /** all of the StorageDataSets that access this store */
  StorageDataSet[] sets;
  /** the next element in the linked list of DataSetChains */
  private DataSetChain next;
  /** the locale of the primary data set */
  Locale locale;
  /** true while the data sets of the chain are being closed */
  boolean closing;
  private Column[] columns;

  /** The chain of a store opened by its primary data set through the handle. */
  DataSetChain(String storeName, StorageDataSet dataSet, PersistentStoreDataSet handle) {
    this.storeName = storeName;
    this.dataSet = dataSet;
    this.handle = handle;
    addSet(dataSet);
  }

  /**
   * @param dataSet the StorageDataSet being checked
   * @return true if dataSet is the first data set of the chain or the first
   * one is closed, otherwise the result of the owner's column check
   */
  final boolean canRelease(StoreOwner owner, StorageDataSet dataSet) {
    Column[] cols;

    // When dataSet is the first member, or the first member is closed, release is allowed without
    // a column check. An empty array skips this shortcut and goes to the owner's check.
    if(sets.length > 0 && (sets[0] == dataSet || !sets[0].isOpen())) {
      return true;
    }

    // The columns compared are those of the primary data set, which need not be dataSet.
    cols = getColumns();
    return owner.checkColumns(dataSet, cols, false);
  }

  /**
   * @return copies of the Columns of the primary data set
   */
  public final Column[] cloneColumns() {
    return dataSet.cloneColumns();
  }

  /**
   * @return the Columns of the primary data set
   */
  final Column[] getColumns() {
    return dataSet.getColumns();
  }

  /**
   * @return true if dataSet is the primary DataSet for the schema
   */
  final boolean isPrimary(StorageDataSet dataSet) {
    return dataSet == this.dataSet;
  }

  /**
   * Locates a column by name
   * @param columnName The column to find
   * @return the column of the primary data set with that name
   */
  final Column getColumn(String columnName) {
    return dataSet.getColumn(columnName);
  }

  /**
   * Opens the other closed data sets of the chain that use the same store
   * as dataSet.
   * @param dataSet the data set whose store is matched
   */
  final void openOthers(StorageDataSet dataSet) {
    // A chain of one member has nothing else to open. Only closed members whose store is the same
    // object as dataSet's store are opened.
    if (sets.length > 1) {
      int i;
      for (i = 0; i < sets.length; i++) {
        if (sets[i] != dataSet && !sets[i].isOpen() &&
            sets[i].getStore() == dataSet.getStore())
          sets[i].open();
      }
    }
  }

  /**
   * Remove a DataSet from the set of open DataSets in the chain
   * @param dataSet the DataSet to remove
   * @return the length of the sets list
   */
  private final int removeSet(StorageDataSet dataSet) {
    StorageDataSet[] newSets;
    int count, j;

    // A chain of zero or one member is emptied and its handle released, whether or not the one
    // member is dataSet. sets becomes null, not an empty array.
    if (sets == null || sets.length <= 1) {
      releaseHandle(dataSet);
      sets = null;
      return 0;
    } else {
      // The new array is one shorter, so dataSet must appear in sets exactly once.
      newSets = new StorageDataSet[sets.length - 1];
      for (j = count = 0; j < sets.length; j++) {
        if (sets[j] != dataSet) {
          newSets[count] = sets[j];
          count++;
        }
      }
      sets = newSets;
      return sets.length;
    }
  }

  /**
   * Adds a StorageDataSet to the chain of StorageDataSet objects
   * @param dataSet the StorageDataSet being added
   */
  final void addSet(StorageDataSet dataSet) {
    StorageDataSet[] newSets;
    int i;

    // dataSet is appended at the end, so sets[0] stays the earliest member. Duplicates are not
    // checked.
    if (sets == null) {
      newSets = new StorageDataSet[1];
    }
    else {
      newSets = new StorageDataSet[sets.length + 1];
      for (i = 0; i < sets.length; i++) {
        newSets[i] = sets[i];
      }
    }
    newSets[newSets.length - 1] = dataSet;
    sets = newSets;
  }

  final boolean containsSet(StorageDataSet dataSet) {
    int i;

    if (sets != null) {
      for (i = 0; i < sets.length; i++) {
        if (sets[i] == dataSet) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Handles the closing of a StorageDataSet of the chain.  Either removes it
   * from the chain or closes the storage of the other data sets, and
   * releases the PersistentStoreDataSet handle when requested.
   * @param dataSet the StorageDataSet being closed
   * @param withData the close mode passed to MatrixData.closeStorage
   * @param autoRefresh if false, mode 7 removes dataSet from the chain
   * @param noReset true if the handle should be released
   * @return the number of data sets in the chain, or 0 if the handle of the
   * last data set was released
   */
  final int closeAndRemove(StorageDataSet dataSet, int withData, boolean autoRefresh, boolean noReset) {
    int i;

    // A single-member chain is never shrunk here. Mode 7 always releases the handle and returns 0.
    // Other modes release it only when noReset is true.
    if (sets.length < 2) {
      if (withData == 7) {
        releaseHandle(dataSet);
        return 0;
      }
      if (noReset) releaseHandle(dataSet);
      return sets.length;
    }

    // There are at least two members here, so after removal sets[0] exists and becomes the new
    // primary.
    if (withData == 7 && !autoRefresh) {
      removeSet(dataSet); // remove the specified dataSet
      setDataSet(sets[0]);
    }
    else {
      // dataSet stays in the chain; only the storage of the other members is closed, with the same
      // mode.
      for (i = 0; i < sets.length; i++) {
        if (sets[i] != dataSet) {
          MatrixData.closeStorage(sets[i], withData, noReset);
        }
      }
      if (noReset) releaseHandle(dataSet);
    }
    return sets.length;
  }

  /**
   * Closes all of the open StorageDataSets for the store except
   * the specified StorageDataSet
   * @param dataSet the StorageDataSet not to close
   * @param withData the close mode passed to MatrixData.closeStorage
   * @param noReset passed to MatrixData.closeStorage
   */
  final void closeOthers(StorageDataSet dataSet, int withData, boolean noReset) {
    // The array is captured once, so replacing sets during a close does not shift this loop.
    StorageDataSet[] dataSets = sets;
    int i;

    for (i = 0; i < dataSets.length; i++) {
      if (dataSets[i] != dataSet && dataSets[i].isOpen()) {
        MatrixData.closeStorage(dataSets[i], withData, noReset);
      }
    }
  }

  /**
   * Detaches and clears the PersistentStoreDataSet handle.
   * @param dataSet the StorageDataSet
   */
  private final void releaseHandle(StorageDataSet dataSet) {
    // handle is cleared after detach, so a second call does nothing.
    if (handle != null) {
      handle.detach();
      handle = null;
    }
  }

  /**
   * @param name the table name
   * @return true if the store name matches the table name
   */
  private final boolean isNamed(String name) {
    return MatrixData.identifierEquals(storeName, name);
  }

  /**
   * @return the PersistentStoreDataSet handle
   */
  final PersistentStoreDataSet getHandle() {
    return handle;
  }

  /**
   * Closes the StorageDataSets in the chain
   */
  final void closeAll() {
    closeAll(null);
  }

  /**
   * As closeAll, each data set first taken for con (StoreMatrixData.lockFor), so that a statement
   * of another connection that works through it ends before it closes.
   */
  final void closeAll(DataStoreConnection con) {
    // count starts one above the length so the pre-decrement loop runs sets.length times: 3
    // members give count 4 and 3 closes. The length is read once, before any close.
    int count = sets.length + 1;

    // closing is true for the whole loop and is cleared in finally, even when a close throws.
    try {
      closing = true;
      // closes sets[0] once per data set in the chain
      while (--count > 0) {
        StorageDataSet ds = sets[0];
        StoreMatrixData table = con == null ? null : StoreMatrixData.lockFor(ds, con);
        try {
          ds.close();
        }
        finally {
          if (table != null)
            table.lockManager.unlockConnection(con, false);
        }
      }
    }
    finally {
      closing = false;
    }
  }

  final void renameSchema(String findName, String replaceName) {
    // Only the first chain with a matching name is closed and renamed. Its data sets are closed
    // before the name changes.
    if (isNamed(findName)) {
      closeAll();
      storeName = replaceName;
    }
    else if (next != null) next.renameSchema(findName, replaceName);
  }

  /**
   * Close the tables for a schema
   * @param name The schema to close
   */
  final void closeSchema(String name) {
    if (isNamed(name)) {
      closeAll();
    }
    else if (next != null) {
      next.closeSchema(name);
    }
  }

  /**
   * Opens the data sets of every chain that use the given connection,
   * or all of them if c is null
   */
  final void openForConnection(DataStoreConnection c) {
    int i;

    if (sets != null) {
      for (i = 0; i < sets.length; i++) {
        // Stores are compared by identity. A null c opens every member, and the call continues
        // down the rest of the list.
        if (c == null || sets[i].getStorageDataSet().getStore() == c)
          sets[i].open();
      }
    }
    if (next != null) next.openForConnection(c);
  }

  /**
   * Handles a transaction event for the data sets of the chain.
   * @param c the connection
   * @param what the event code
   */
  final void handleEvent(DataStoreConnection c, int what) {
    // Event 2 closes the storages only after a schema change with skipCheck off. Event 3 refreshes
    // data only when a handle exists and the schema is unchanged; otherwise it goes to removeTable
    // unless skipCheck is set. Other codes are ignored.
    switch (what) {
      case 2:
        if (handle != null && c.currentTx.dirty && !c.txLog.skipCheck) {
          closeStorages();
        }
        break;
      case 3:
        if (handle != null && !c.currentTx.dirty) {
          for (int i = 0; i < sets.length; i++) {
            MatrixData.processDataChanged(sets[i]);
          }
        }
        else if (!c.txLog.skipCheck) {
          removeTable(c);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Closes all of the DataSets linked for a given store name and records
   * the open ones of the connection in its closed set list
   * @param name the table name
   */
  final void detachSets(DataStoreConnection connection, String name) {
    DataSetChain chain;
    StorageDataSet[] dataSets;
    StorageDataSet ds;
    int i;

    // Every member of a matching chain is closed, whatever its connection. Only members open on
    // this connection are recorded in closedSets, and each only once. Unlike renameSchema, the
    // walk goes on past a match.
    if (isNamed(name)) {
      dataSets = sets;
      for (i = 0; i < dataSets.length; i++) {
        ds = dataSets[i];
        if (ds.getStore() == connection) {
          if (ds.isOpen()) {
            ds.close();
            if (!connection.currentTx.tables.contains(ds)) {
              connection.currentTx.tables.addElement(ds);
            }
          }
          else {
            ds.close();
          }
        }
        else {
          ds.close();
        }
      }
    }
    chain = next;
    if (chain != null) chain.detachSets(connection, name);
  }

  /**
   * Reopens the data sets if the table still exists, otherwise closes them
   * and removes the schema from the connection's owner.
   * @param connection the connection
   */
  final void removeTable(DataStoreConnection connection) {
    // If the table still exists, the members of every connection are reopened. Otherwise they are
    // closed and the owner drops the schema; a chain with null sets is left alone.
    if (connection.tableExists(storeName)) {
      openForConnection(null);
    }
    else if (sets != null) {
      closeAll();
      connection.owner.removeSchema(connection, storeName);
    }
  }

  /**
   * Closes the storage of every data set in the chain.
   */
  private final void closeStorages() {
    int i;

    for (i = 0; i < sets.length; i++) {
      MatrixData.closeStorage(sets[i], 8, true);
    }
  }

  /**
   * Walks this chain and every later one, but sets closing only on this node. Open members are
   * recorded in openSets, then closed. With forceClose, closed members are left in place; without
   * it, they are removed, under the connection lock when a lock table exists.
   */
  final void closeAllSets(DataStoreConnection connection, StoreOwner owner, boolean forceClose, Vector openSets) {
    DataSetChain chain = this, empty = null;
    DataStoreConnection storeConnection = null;
    Exception fatalException = null;
    StorageDataSet[] dataSets;
    StorageDataSet ds;
    ResultHandle lockMgr = null;
    int i;

    closing = true;
    while (chain != null) {
      // removeSet replaces chain.sets, so the loop keeps running over the array captured here.
      dataSets = chain.sets;
      if (dataSets != null) {
        empty = null;
        for (i = 0; i < dataSets.length; i++) {
          try {
            ds = dataSets[i];
            if (connection == null || ds.getStorageDataSet().getStore() == connection) {
              if (ds.isOpen()) {
                if (openSets != null) openSets.addElement(ds);
                if (forceClose) {
                  MatrixData.closeStorage(ds, 8, true);
                }
                else {
                  ds.close();
                }
                continue;
              }
              else if (forceClose) {
                continue;
              }
              storeConnection = (DataStoreConnection)ds.getStore();
              lockMgr = null;
              if (storeConnection.dataStore.lockManager != null) {
                lockMgr = storeConnection.dataStore.lockManager.getLockManager(storeConnection, chain.storeName, 1, 0);
                lockMgr.lockConnection(storeConnection);
              }
              if (chain.removeSet(ds) > 0) {
                chain.setDataSet(chain.sets[0]);
              }
              else {
                // Removing the schema is deferred until this chain's loop ends, at the
                // owner.removeSchema call below.
                empty = chain;
              }
              if (lockMgr != null) lockMgr.unlockConnection(storeConnection, false);
            }
          }
          catch (Exception e) {
            // Error code 2013 is rethrown at once and ends the walk. Any other exception is kept,
            // first one only; that data set is cancelled and closed, and the walk continues.
            if (e instanceof DataStoreException &&
                ((DataStoreException)e).getErrorCode() == 2013) {
              closing = false;
              throw (DataStoreException)e;
            }
            if (fatalException == null) fatalException = e;
            try {
              dataSets[i].cancel();
              dataSets[i].close();
            }
            catch (Exception ignore) {
            }
          }
        }
      }
      chain = chain.next;
      // Uses the connection of the last closed member that was removed.
      if (empty != null) owner.removeSchema(storeConnection, empty.storeName);
    }
    closing = false;
    // The first kept exception is raised only after every chain is processed and closing is
    // cleared.
    if (fatalException != null) DataSetException.throwExceptionChain(fatalException);
  }

  /**
   * @return the primary StorageDataSet for the schema
   */
  final StorageDataSet getDataSet() {
    return dataSet;
  }

  /**
   * Finds the specified DataSetChain and removes it from the list
   * @param chain the DataSetChain linked list
   * @param name the store name
   * @return chain without the unlinked DataSetChain
   */
  final static DataSetChain removeFromChain(StoreOwner owner, DataStoreConnection connection, DataSetChain chain, String name) {
    DataSetChain current = chain, last = chain;
    while (chain != null) {
      if (current.isNamed(name)) {
        // The removed chain's sets are cleared before it is unlinked. Its lock manager is dropped
        // only for a connection with a transaction log.
        current.sets = null;
        if (current == chain) {
          chain = current.next;
        }
        else {
          last.next = current.next;
        }
        if (connection != null && connection.txLog != null) {
          connection.dataStore.lockManager.removeLockManager(connection, name, 1, 0);
        }
        return chain;
      }
      last = current;
      current = current.next;
    }
    return null;
  }

  /**
   * Adds a DataSetChain to the front of the list
   * @param chain the stack of DataSetChains that being prepended to
   * @param node the DataSetChain being prepended
   */
  final static DataSetChain prependChain(DataSetChain chain, DataSetChain node) {
    // With an empty list, node is returned as it is and keeps its own next link.
    if (chain == null) {
      return node;
    }
    node.next = chain;
    return node;
  }

  /**
   * Makes dataSet the primary data set and takes its store name and locale
   * @param dataSet the StorageDataSet
   */
  private final void setDataSet(StorageDataSet dataSet) {
    this.dataSet = dataSet;
    storeName = dataSet.getSchemaStoreName();
    this.locale = dataSet.getLocale();
  }

  /**
   * Attaches the DataSetChain to a StorageDataSet
   * @param dataSet the StorageDataSet that describes the store
   */
  final void attachSet(StorageDataSet dataSet) {
    // A new single-member array is built only when there are no sets or no handle. Otherwise
    // dataSet becomes primary without being added to sets.
    if (sets == null || handle == null) {
      sets = new StorageDataSet[1];
      sets[0] = dataSet;
    }
    setDataSet(dataSet);
  }
}
