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

  // by privilege number, the bit of the right (SELECT 2 is number 1, EXECUTE 512 number 9)
  private static final String[] privilegeNames = {
    null, "SELECT", "DELETE", "UPDATE", "INSERT", "REFERENCES", null, null, null, "EXECUTE"
  };

  final void openTable(DataStoreConnection con) {
    // the connection the grantors' and grantees' names are read through (getUserName)
    connection = con;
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
   * The name of the privilege number.
   */
  static final String getPrivilegeName(int privilege) {
    return privilege >= 0 && privilege < privilegeNames.length && privilegeNames[privilege] != null
        ? privilegeNames[privilege] : Integer.toString(privilege);
  }

  /**
   * The object a grant of the kind (0: the database, 1: a table, 2: a routine) names.
   */
  private final long objectIdOf(DataStoreConnection con, int kind, String schema, String name) {
    if (kind == 0) {
      return -2L;
    }
    if (kind == 2) {
      // a routine's id is kept with its row of /SYS/METHODS, which the lookup reads without a change
      SqlObjInfo info = new SqlObjInfo();
      con.dataStore.methodRegistry.removeMethod(con, schema, name, false, info);
      return info.objectId;
    }
    String store = schema == null ? con.getSchemaStoreName(name) : "/" + schema + "/" + name;
    return con.getStreamProperties(store, true).getObjectId();
  }

  /**
   * The privilege bits a grant of the kind gives: ALL gives those of its kind.
   */
  private static final int bitsOf(int kind, int privilege) {
    return privilege != Integer.MAX_VALUE ? privilege : kind == 0 ? 507 : kind == 1 ? 62 : 512;
  }

  /**
   * The columns a table privilege bit is granted on: UPDATE (64), INSERT (128) and REFERENCES
   * (256) with their lists, the others on the whole table (null).
   */
  private static final String[] columnsOf(int kind, int bit, String[] update, String[] insert, String[] references) {
    String[] cols = kind != 1 ? null : bit == 6 ? update : bit == 7 ? insert : bit == 8 ? references : null;
    return cols == null ? new String[] { null } : cols;
  }

  /**
   * The privilege number stored for the bit: a table's column-list bit is that of its privilege.
   */
  private static final int numberOf(int kind, int bit) {
    return kind == 1 && bit >= 6 && bit <= 8 ? bit - 3 : bit;
  }

  private final void ensureTable(DataStoreConnection con) {
    connection = con;
    if (table == null) {
      openTable(con);
    }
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

  private final boolean locateGrant(long objectId, String column, int grantee, int role, int privilege) {
    DataRow key = new DataRow(table, new String[] { "OBJECT_ID", "GRANTEE" });
    key.setLong("OBJECT_ID", objectId);
    key.setInt("GRANTEE", grantee);
    for (boolean found = table.locate(key, 32); found; found = table.locate(key, 2)) {
      String c = table.isNull("COLUMN_NAME") ? null : table.getString("COLUMN_NAME");
      if ((column == null ? c == null : column.equalsIgnoreCase(c)) && table.getInt("ROLE") == role
          && table.getInt("PRIVILEGE") == privilege) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether the connection may grant the privilege on the object (or on the column): an
   * administrator may, and a user who holds it with the right to grant it on, as its creator does.
   */
  private final boolean mayGrant(DataStoreConnection con, long objectId, String column, int role, int privilege) {
    return (con.getRights() & 2) != 0
        || locateGrant(objectId, null, con.getUserId(), role, privilege) && table.getBoolean("GRANTABLE")
        || column != null && locateGrant(objectId, column, con.getUserId(), role, privilege) && table.getBoolean("GRANTABLE");
  }

  /**
   * Grants the privilege bits on the database (kind 0), the table (1) or routine (2) named by
   * schema and name, or the roles (kind 3), to each grantee: one row per privilege number (the bit
   * of the right) and column.
   */
  final void grantRights(DataStoreConnection con, Boolean admin, int privilege, String[] roles, boolean grantOption,
                         int kind, String schema, String name, String[] updateColumns, String[] insertColumns,
                         String[] referenceColumns, String[] grantees) {
    ensureTable(con);
    try {
      String[] targets = roles == null ? new String[] { null } : roles;
      for (int o = 0; o < targets.length; o++) {
        int role = roleOf(con, kind, targets[o]);
        long objectId = role != 0 ? -1L : objectIdOf(con, kind, schema, name);
        int bits = role != 0 ? 1 << 10 : bitsOf(kind, privilege);
        for (int u = 0; u < grantees.length; u++) {
          // PUBLIC (a null name) is grantee 0, whose grants holdsRights counts for every user
          int grantee = con.dataStore.findUserId(grantees[u]);
          if (grantee == 0 && grantees[u] != null) {
            DataStoreException.raiseCodedError(147, grantees[u]);
          }
          for (int bit = 0; bit < 31; bit++) {
            if ((bits & (1 << bit)) == 0) continue;
            String[] cols = columnsOf(kind, bit, updateColumns, insertColumns, referenceColumns);
            for (int c = 0; c < cols.length; c++) {
              if (!mayGrant(con, objectId, cols[c], role, numberOf(kind, bit))) {
                DataStoreException.insufficientPrivileges();
              }
              if (!locateGrant(objectId, cols[c], grantee, role, numberOf(kind, bit))) {
                table.insertRow(false);
                table.setLong("OBJECT_ID", objectId);
                // a grant on the whole table has a null column name, which GrantCursor locates
                table.setString("COLUMN_NAME", cols[c]);
                table.setInt("GRANTEE", grantee);
                table.setInt("PRIVILEGE", numberOf(kind, bit));
                table.setInt("ROLE", role);
              }
              table.setInt("GRANTOR", con.getUserId());
              table.setBoolean("GRANTABLE", grantOption);
              table.post();
            }
          }
        }
      }
    } finally {
      // closed at once, so that no connection keeps it open once closed; its rows are in the
      // connection's transaction
      release();
    }
    con.pendingTxFlags |= 2;
  }

  /**
   * The user who creates an object of the kind (1: a table or view, 2: a routine) holds every
   * right on it: those ALL of its kind grants and bit 0, which no grant gives (the right to drop a
   * view, to index a table, to add or drop its triggers), each with the right to grant it on. The
   * rows' grantor is -1, the grants that the listings leave out. An administrator needs none.
   */
  final void grantCreator(DataStoreConnection con, long objectId, int kind) {
    if ((con.getRights() & 2) != 0) {
      return;
    }
    int bits = bitsOf(kind, Integer.MAX_VALUE) | 1;
    ensureTable(con);
    try {
      for (int bit = 0; bit < 31; bit++) {
        if ((bits & (1 << bit)) == 0) continue;
        table.insertRow(false);
        table.setLong("OBJECT_ID", objectId);
        table.setString("COLUMN_NAME", null);
        table.setInt("GRANTOR", -1);
        table.setInt("GRANTEE", con.getUserId());
        table.setInt("PRIVILEGE", bit);
        table.setBoolean("GRANTABLE", true);
        table.setInt("ROLE", 0);
        table.post();
      }
    } finally {
      release();
    }
    con.pendingTxFlags |= 2;
  }

  /**
   * Takes the privileges back; with grantOptionOnly only the right to grant them on. A revoke that
   * finds none of them granted by the connection's user is refused.
   */
  final void revokeRights(DataStoreConnection con, Boolean admin, int privilege, String[] roles, boolean grantOptionOnly,
                          int kind, String schema, String name, String[] updateColumns, String[] insertColumns,
                          String[] referenceColumns, String[] grantees, Boolean restrict) {
    ensureTable(con);
    try {
      String[] targets = roles == null ? new String[] { null } : roles;
      for (int o = 0; o < targets.length; o++) {
        int role = roleOf(con, kind, targets[o]);
        long objectId = role != 0 ? -1L : objectIdOf(con, kind, schema, name);
        int bits = role != 0 ? 1 << 10 : bitsOf(kind, privilege);
        for (int u = 0; u < grantees.length; u++) {
          int grantee = con.dataStore.findUserId(grantees[u]);
          if (grantee == 0 && grantees[u] != null) {
            DataStoreException.raiseCodedError(147, grantees[u]);
          }
          boolean found = false;
          int taken = 0;
          for (int bit = 0; bit < 31; bit++) {
            if ((bits & (1 << bit)) == 0) continue;
            String[] cols = columnsOf(kind, bit, updateColumns, insertColumns, referenceColumns);
            for (int c = 0; c < cols.length; c++) {
              // a user takes back only the grants he made
              if (!locateGrant(objectId, cols[c], grantee, role, numberOf(kind, bit))
                  || table.getInt("GRANTOR") != con.getUserId()) {
                continue;
              }
              found = true;
              if (kind == 1 || kind == 2) {
                // restrict is TRUE for CASCADE
                revokeDependents(objectId, cols[c], role, numberOf(kind, bit), grantee, Boolean.TRUE.equals(restrict), name);
                locateGrant(objectId, cols[c], grantee, role, numberOf(kind, bit));
              }
              if (grantOptionOnly) {
                table.setBoolean("GRANTABLE", false);
                table.post();
              } else {
                table.deleteRow();
                taken |= 1 << bit;
              }
            }
          }
          if (!found) {
            DataStoreException.raiseResourceError(75);
          }
          if (kind == 0 && taken != 0) {
            // the rights of the user's entry, which a login takes, lose the database rights too
            UserEntry entry = con.dataStore.getUserEntry(grantee);
            con.dataStore.changeUserRights(con, con.getUserName(), con.password.toCharArray(), entry.name, null,
                                           entry.rights & ~taken);
          }
        }
      }
    } finally {
      // closed at once, so that no connection keeps it open once closed; its rows are in the
      // connection's transaction
      release();
    }
    con.pendingTxFlags |= 2;
  }

  /**
   * Takes back, under CASCADE, the grants of the privilege on the object (or on the column) that
   * the grantor made, and in turn those their grantees made; without CASCADE such a grant refuses
   * the revoke.
   */
  private final void revokeDependents(long objectId, String column, int role, int privilege, int grantor,
                                      boolean cascade, String name) {
    DataRow key = new DataRow(table, new String[] { "OBJECT_ID", "GRANTOR" });
    key.setLong("OBJECT_ID", objectId);
    key.setInt("GRANTOR", grantor);
    for (boolean found = table.locate(key, 32); found; found = table.locate(key, 32)) {
      while (found && (table.getInt("ROLE") != role || table.getInt("PRIVILEGE") != privilege
                       || column != null && !column.equalsIgnoreCase(table.getString("COLUMN_NAME")))) {
        found = table.locate(key, 2);
      }
      if (!found) {
        return;
      }
      int grantee = table.getInt("GRANTEE");
      if (!cascade) {
        DataStoreException.raiseQuadStringError(getPrivilegeName(privilege), name, getUserName(grantee), getUserName(grantor));
      }
      table.deleteRow();
      revokeDependents(objectId, column, role, privilege, grantee, true, name);
    }
  }

  /**
   * Removes the grants to a dropped user or role, and the grants of a dropped role, so that no
   * user or role that takes its id later holds them.
   */
  final void dropGrantee(DataStoreConnection con, int id) {
    ensureTable(con);
    try {
      String[] holders = { "GRANTEE", "ROLE" };
      for (int i = 0; i < holders.length; i++) {
        DataRow key = new DataRow(table, holders[i]);
        key.setInt(holders[i], id);
        while (table.locate(key, 32)) {
          table.deleteRow();
        }
      }
    } finally {
      release();
    }
    con.pendingTxFlags |= 2;
  }

  /**
   * Ends the security work of a transaction: the grants table is closed so the next use reads it
   * afresh, committed or rolled back as the connection's transaction was, and after a rollback (to
   * a savepoint too) so are the users (DataStore.loadUsers).
   */
  final void endTransaction(DataStoreConnection con, boolean commit, boolean savepoint) {
    if (!commit) {
      con.dataStore.users = null;
    }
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
      rights |= 1 << table.getInt("PRIVILEGE");
    }
    release();
    return rights;
  }

  /**
   * Whether the user, the connection's role or PUBLIC (grantee 0) holds the privilege bits on the
   * object: each on the whole object or, when columns are given, on each of them.
   */
  final boolean holdsRights(DataStoreConnection con, long objectId, String[] columns, int rights) {
    ensureTable(con);
    int[] holders = { con.getUserId(), DataStore.isRoleId(con.getRoleId()) ? con.getRoleId() : 0, 0 };
    for (int bit = 0; bit < 31; bit++) {
      if ((rights & (1 << bit)) == 0) continue;
      String[] cols = columns == null ? new String[] { null } : columns;
      for (int c = 0; c < cols.length; c++) {
        boolean held = false;
        for (int h = 0; h < holders.length && !held; h++) {
          held = (holders[h] != 0 || h == 2) && (locateGrant(objectId, null, holders[h], 0, bit)
                                                 || cols[c] != null && locateGrant(objectId, cols[c], holders[h], 0, bit));
        }
        if (!held) {
          release();
          return false;
        }
      }
    }
    release();
    return true;
  }

  /**
   * Adds (or removes) the role's rights to the connection's rights. A role is taken up only by a
   * user it is granted to (or PUBLIC is).
   */
  final void enableRole(DataStoreConnection con, int roleId, boolean enable) {
    ensureTable(con);
    boolean member = locateGrant(-1L, null, con.getUserId(), roleId, 10) || locateGrant(-1L, null, 0, roleId, 10);
    release();
    if (enable && !member) {
      DataStoreException.insufficientPrivileges();
    }
    int roleRights = rightsFor(con, roleId);
    con.swapRights(enable ? con.getRights() | roleRights : con.getRights() & ~roleRights);
  }
}
