package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Hands out the object ids of a database's tables, methods and classes, kept in /SYS/OBJECT_ID, so
 * grants can name an object however it is later renamed. An object's id is its row's internal row,
 * which DB_ADMIN.GET_PROCEDURE_PRIVILEGES joins the grants on.
 */
class ObjectIdManager {

  private final StorageDataSet openTable(DataStoreConnection con) {
    StorageDataSet ds = new StorageDataSet();
    ds.setColumns(new Column[] {
      new Column("STORENAME", "STORENAME", 16), new Column("IS_CLASS", "IS_CLASS", 11)
    });
    ds.setStoreName("/SYS/OBJECT_ID");
    ds.setStore(con);
    ds.open();
    return ds;
  }

  /**
   * Records a new object and returns its id, the internal row of its row.
   */
  final synchronized long createObject(DataStoreConnection con, String name, boolean isClass) {
    StorageDataSet ds = openTable(con);
    try {
      ds.insertRow(false);
      ds.setString("STORENAME", name);
      ds.setBoolean("IS_CLASS", isClass);
      ds.post();
      return ds.getInternalRow();
    } finally {
      // a refused post leaves its row pending, which close would post again
      ds.cancel();
      ds.close();
    }
  }

  final long assign(DataStoreConnection con, String name, StreamProperties properties) {
    return createObject(con, name, false);
  }

  final synchronized void dropObject(DataStoreConnection con, long id) {
    StorageDataSet ds = openTable(con);
    try {
      if (ds.goToInternalRow(id)) {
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
