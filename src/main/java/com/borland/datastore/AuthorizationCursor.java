package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

/**
 * The granted privileges of a database, one row of /SYS/PRIVILEGES per grant: the object
 * (-2 for the database itself), an optional column, grantor, grantee, privilege bits and whether
 * the grantee may grant it on. A role granted to a user or role is the row of object -1 and
 * privilege 10 that names the role (as DB_ADMIN.GET_ROLE_GRANTS reads it). A StoreOwner's
 * instance (its security) records grants and revokes; GrantCursor enumerates them.
 */
class AuthorizationCursor {
  StorageDataSet table;
  DataStoreConnection connection;

  private static final String[] privilegeNames = {
    "SELECT", "INSERT", "UPDATE", "DELETE", "REFERENCES", "EXECUTE", "USAGE", "TRIGGER"
  };

  final void openTable(DataStoreConnection con) {
    StorageDataSet ds = new StorageDataSet();
    ds.setColumns(new Column[] {
      new Column("OBJECT_ID", "OBJECT_ID", 5), new Column("COLUMN_NAME", "COLUMN_NAME", 16),
      new Column("GRANTOR", "GRANTOR", 4), new Column("GRANTEE", "GRANTEE", 4),
      new Column("PRIVILEGE", "PRIVILEGE", 4), new Column("GRANTABLE", "GRANTABLE", 11),
      new Column("ROLE", "ROLE", 4)
    });
    ds.setStoreName("/SYS/PRIVILEGES");
    ds.setStore(con);
    ds.open();
    table = ds;
  }

  final void release() {
    if (table != null) {
      table.close();
      table = null;
    }
  }

  final String getUserName(int id) {
    UserEntry entry = connection.dataStore.getUserEntry(id);
    return entry == null ? Integer.toString(id) : entry.name;
  }

  /**
   * The name of the lowest privilege bit that is set.
   */
  static final String getPrivilegeName(int privilege) {
    for (int i = 0; i < privilegeNames.length; i++) {
      if ((privilege & (1 << i)) != 0) {
        return privilegeNames[i];
      }
    }
    return Integer.toString(privilege);
  }

  private final long objectIdOf(DataStoreConnection con, String name) {
    return name == null ? -2L : con.getStreamProperties(con.getSchemaStoreName(name), true).getObjectId();
  }

  private final void ensureTable(DataStoreConnection con) {
    connection = con;
    if (table == null) {
      openTable(con);
    }
  }

  /**
   * The grantees named by any of the lists.
   */
  private static final String[] namesOf(String[] a, String[] b, String[] c) {
    int n = (a == null ? 0 : a.length) + (b == null ? 0 : b.length) + (c == null ? 0 : c.length);
    String[] all = new String[n];
    int i = 0;
    for (String[] list : new String[][] { a, b, c }) {
      if (list != null) {
        for (int j = 0; j < list.length; j++) all[i++] = list[j];
      }
    }
    return all;
  }

  /**
   * The role that a grant of the kind (3: roles) on the object name gives, 0 for none.
   */
  private static final int roleOf(DataStoreConnection con, int kind, String name) {
    int role = kind == 3 ? con.dataStore.findUserId(name) : 0;
    if (kind == 3 && !DataStore.isRoleId(role)) {
      DataStoreException.raiseCodedError(139, name);
    }
    return role;
  }

  private final boolean locateGrant(long objectId, String column, int grantee, int role) {
    DataRow key = new DataRow(table, new String[] { "OBJECT_ID", "GRANTEE" });
    key.setLong("OBJECT_ID", objectId);
    key.setInt("GRANTEE", grantee);
    for (boolean found = table.locate(key, 32); found; found = table.locate(key, 2)) {
      String c = table.isNull("COLUMN_NAME") ? null : table.getString("COLUMN_NAME");
      if ((column == null ? c == null : column.equalsIgnoreCase(c)) && table.getInt("ROLE") == role) {
        return true;
      }
    }
    return false;
  }

  /**
   * Grants the privilege bits on each object (the database when there is none) to each grantee.
   */
  final void grantRights(DataStoreConnection con, Boolean admin, int privilege, String[] objects, boolean grantOption,
                         int kind, String grantorSchema, String grantorName, String[] users, String[] grantees,
                         String[] columns, String[] others) {
    ensureTable(con);
    String[] names = namesOf(users, grantees, others);
    String[] targets = objects == null ? new String[] { null } : objects;
    String[] cols = columns == null ? new String[] { null } : columns;
    for (int o = 0; o < targets.length; o++) {
      int role = roleOf(con, kind, targets[o]);
      long objectId = role != 0 ? -1L : objectIdOf(con, targets[o]);
      int bits = role != 0 ? 10 : privilege;
      for (int u = 0; u < names.length; u++) {
        int grantee = con.dataStore.findUserId(names[u]);
        if (grantee == 0) {
          DataStoreException.raiseCodedError(147, names[u]);
        }
        for (int c = 0; c < cols.length; c++) {
          if (locateGrant(objectId, cols[c], grantee, role)) {
            table.setInt("PRIVILEGE", table.getInt("PRIVILEGE") | bits);
          } else {
            table.insertRow(false);
            table.setLong("OBJECT_ID", objectId);
            if (cols[c] != null) table.setString("COLUMN_NAME", cols[c]);
            table.setInt("GRANTEE", grantee);
            table.setInt("PRIVILEGE", bits);
            table.setInt("ROLE", role);
          }
          table.setInt("GRANTOR", con.getUserId());
          table.setBoolean("GRANTABLE", grantOption);
          table.post();
        }
      }
    }
    con.pendingTxFlags |= 2;
  }

  /**
   * Takes the privilege bits back; a grant left with no bits is removed. A revoke of what was
   * never granted is refused.
   */
  final void revokeRights(DataStoreConnection con, Boolean admin, int privilege, String[] objects, boolean grantOptionOnly,
                          int kind, String grantorSchema, String grantorName, String[] users, String[] grantees,
                          String[] columns, String[] others, Boolean restrict) {
    ensureTable(con);
    String[] names = namesOf(users, grantees, others);
    String[] targets = objects == null ? new String[] { null } : objects;
    String[] cols = columns == null ? new String[] { null } : columns;
    for (int o = 0; o < targets.length; o++) {
      int role = roleOf(con, kind, targets[o]);
      long objectId = role != 0 ? -1L : objectIdOf(con, targets[o]);
      int bits = role != 0 ? 10 : privilege;
      for (int u = 0; u < names.length; u++) {
        int grantee = con.dataStore.findUserId(names[u]);
        for (int c = 0; c < cols.length; c++) {
          if (!locateGrant(objectId, cols[c], grantee, role)) {
            DataStoreException.raiseResourceError(75);
          }
          if (grantOptionOnly) {
            table.setBoolean("GRANTABLE", false);
            table.post();
          } else if ((table.getInt("PRIVILEGE") & ~bits) == 0) {
            table.deleteRow();
          } else {
            table.setInt("PRIVILEGE", table.getInt("PRIVILEGE") & ~bits);
            table.post();
          }
        }
      }
    }
    con.pendingTxFlags |= 2;
  }

  /**
   * Ends the security work of a transaction: the grants table is closed so the next use reads it
   * afresh, committed or rolled back as the connection's transaction was.
   */
  final void endTransaction(DataStoreConnection con, boolean commit, boolean savepoint) {
    if (!savepoint) {
      release();
      con.pendingTxFlags &= ~2;
    }
  }

  /**
   * The database rights of the user: those of its entry and those granted on the database.
   */
  final int rightsFor(DataStoreConnection con, int userId) {
    int rights = con.dataStore.rightsOf(con.dataStore.getUserEntry(userId));
    ensureTable(con);
    DataRow key = new DataRow(table, new String[] { "OBJECT_ID", "GRANTEE" });
    key.setLong("OBJECT_ID", -2L);
    key.setInt("GRANTEE", userId);
    for (boolean found = table.locate(key, 32); found; found = table.locate(key, 2)) {
      rights |= table.getInt("PRIVILEGE");
    }
    return rights;
  }

  /**
   * Adds (or removes) the role's rights to the connection's rights.
   */
  final void enableRole(DataStoreConnection con, int roleId, boolean enable) {
    int roleRights = rightsFor(con, roleId);
    con.swapRights(enable ? con.getRights() | roleRights : con.getRights() & ~roleRights);
  }
}
