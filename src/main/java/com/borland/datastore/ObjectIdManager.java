package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Hands out the object ids of a database's tables, methods and classes, kept in /SYS/OBJECTS, so
 * grants can name an object however it is later renamed.
 */
class ObjectIdManager {

  private final StorageDataSet openTable(DataStoreConnection con) {
    StorageDataSet ds = new StorageDataSet();
    ds.setColumns(new Column[] {
      new Column("OBJECT_ID", "OBJECT_ID", 5), new Column("NAME", "NAME", 16), new Column("IS_CLASS", "IS_CLASS", 11)
    });
    ds.setStoreName("/SYS/OBJECTS");
    ds.setStore(con);
    ds.open();
    return ds;
  }

  /**
   * Records a new object and returns its id, one above the highest in use.
   */
  final synchronized long createObject(DataStoreConnection con, String name, boolean isClass) {
    StorageDataSet ds = openTable(con);
    try {
      long id = 1;
      for (ds.first(); ds.inBounds(); ds.next()) {
        id = Math.max(id, ds.getLong("OBJECT_ID") + 1);
      }
      ds.insertRow(false);
      ds.setLong("OBJECT_ID", id);
      ds.setString("NAME", name);
      ds.setBoolean("IS_CLASS", isClass);
      ds.post();
      return id;
    } finally {
      ds.close();
    }
  }

  final long assign(DataStoreConnection con, String name, StreamProperties properties) {
    return createObject(con, name, false);
  }

  final synchronized void dropObject(DataStoreConnection con, long id) {
    StorageDataSet ds = openTable(con);
    try {
      DataRow key = new DataRow(ds, "OBJECT_ID");
      key.setLong("OBJECT_ID", id);
      if (ds.locate(key, 32)) {
        ds.deleteRow();
      }
    } finally {
      ds.close();
    }
  }

  /**
   * Refuses a connection that is neither the user or role authId nor an administrator.
   */
  final void checkRole(DataStoreConnection con, int authId, boolean required) {
    if (required && con.getUserId() != authId && con.getRoleId() != authId && (con.getRights() & 2) == 0) {
      DataStoreException.insufficientPrivileges();
    }
  }
}
