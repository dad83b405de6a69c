/*
 * Keeps one database's mirror setup and feeds its attached mirrors. Admin methods read and edit
 * rows of the mirror table and the schedule table, and each opens its own table and closes it
 * before returning. scheduleMirrors turns schedule rows into timer items that later call
 * adminSynchMirror. That method checks that the mirror's server can be reached, records the
 * outcome in synchResults and starts a MirrorSynch. The server* methods answer other mirrors'
 * servers and move redoLsn and forcedLsn. The stub methods work on a snapshot of the synchs list,
 * which only the synchronized addSynch, removeSynch and synchs() touch.
 */
package com.borland.datastore;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.datastore.driver.RDriverConnection;
import com.borland.datastore.driver.ServerExecuteEvent;
import com.borland.datastore.driver.ServerHelp;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A database's mirrors: the configuration kept in /SYS/MIRROR and /SYS/MIRROR_SCHEDULE, and the
 * MirrorSynch threads that copy the log and blocks to attached mirrors through their servers.
 */
public class MirrorManager extends MirrorManagerStub {
  /**
   * The connection given to initialize; scheduleMirrors reads its schedules through it when
   * registerServer is called.
   */
  DataStoreConnection connection;
  /** The transaction log that mirrors are fed from. */
  DatabaseEngine engine;
  /**
   * The attached MirrorSynch objects. It is changed only inside synchronized methods, and loops
   * iterate over the array from synchs() rather than over the Vector itself.
   */
  private final Vector synchs = new Vector();
  /** The last synchronization of each mirror, by name: when, and its error if it failed. */
  private final Hashtable synchResults = new Hashtable();
  /** The schedule items handed to the server's timer. */
  private Vector scheduled = new Vector();
  /**
   * Null until registerServer is called, and while it is null scheduleMirrors does nothing.
   */
  private DataStoreServer server;
  /**
   * The highest LSN that serverForceLog has received. Only serverMirrorCreate can lower it, by
   * resetting it to a checkpoint.
   */
  private long forcedLsn;
  /**
   * The highest replayed or confirmed LSN. replayRecord, applyRedo and serverEndMirrorSynch only
   * raise it, while serverMirrorCreate resets it to the primary's checkpoint.
   */
  private long redoLsn;
  /**
   * Set by prepareShutdown and cleared by startMirrors. canWrite returns its inverse.
   */
  private boolean shuttingDown;

  // ---------------------------------------------------------------- lookup

  public static MirrorManager getMirrorManager(DataStoreConnection con, boolean create) {
    // Reads the store's mirrorManager field, so once a manager exists, every connection to the
    // store shares it.
    DataStore store = con.getDataStore();
    MirrorManagerStub m = store.mirrorManager;
    // A manager is made through the store only when none exists and create is true. In every other
    // case the field's value is returned, which may be null.
    if (m == null && create) {
      m = store.getMirrorManager(con);
    }
    return (MirrorManager) m;
  }

  /**
   * Never creates a manager. When none exists it throws the mirror bundle's message 36 for the
   * connection's file.
   */
  public static MirrorManager getRequiredMirrorManager(DataStoreConnection con) {
    MirrorManager m = getMirrorManager(con, false);
    if (m == null) {
      throw createException(null, com.borland.datastore.mirror.Res.bundle.format(36, con.getFileName()));
    }
    return m;
  }

  public static MirrorManagerStub getMirrorManagerStub(DataStoreConnection con) {
    return con.getDataStore().mirrorManager;
  }

  /**
   * Must run before the logging and server methods that use engine. The store's accessor can be
   * null, so several of those methods check engine for null first.
   */
  final void initialize(DataStoreConnection con) {
    connection = con;
    engine = con.getDataStore().accessor;
    if (engine != null) {
      // Registers this manager as the engine's mirrorLog, so the engine can call back into it.
      engine.mirrorLog = this;
    }
  }

  /** The server whose timer runs this database's mirror schedules. */
  public final void registerServer(DataStoreServer server) {
    this.server = server;
    // Schedules added while no server was registered only reach a timer here, because
    // scheduleMirrors returned early until now.
    scheduleMirrors(connection);
  }

  // ---------------------------------------------------------------- logging

  public static DataStoreException createException(Throwable cause, String message) {
    // Every mirror error uses code 2070. The cause is attached only when there is one.
    return cause == null ? new DataStoreException(2070, message) : new DataStoreException(2070, message, cause);
  }

  /**
   * Does nothing when there is no log context. Otherwise the message is printed at level 64,
   * prefixed with the file name.
   */
  public static void logMessage(PrintLogContext lc, String fileName, String message) {
    if (lc != null) {
      lc.println(64, fileName + ": " + message);
    }
  }

  /**
   * Same as logMessage, with the error's toString appended after the message.
   */
  public static void logError(PrintLogContext lc, String fileName, Throwable error, String message) {
    if (lc != null) {
      lc.println(64, fileName + ": " + message + " " + error);
    }
  }

  /**
   * Prints the file name on its own line, then the stack trace, both at level 64.
   */
  public static void printStackTraceEx(PrintLogContext lc, String fileName, Throwable error) {
    if (lc != null) {
      lc.println(64, fileName + ":");
      lc.printStackTraceEx(64, error);
    }
  }

  // ---------------------------------------------------------------- anchors and connections

  /**
   * Opens a remote connection to a mirror's server; props hold host, port and database.
   */
  public static RDriverConnection openConnection(Properties props, boolean readOnly) throws SQLException {
    RDriverConnection dc = new RDriverConnection();
    // Props are cloned before readOnlyTx is added, so the caller's Properties object never gets
    // that entry.
    if (readOnly) {
      props = (Properties) props.clone();
      props.put("readOnlyTx", "true");
    }
    dc.init(props);
    return dc;
  }

  /**
   * The anchor a mirror's server sent: its LSN and the packed header block.
   */
  public static AnchorHeader parseAnchor(Object[] anchor) {
    // anchor[1] holds the packed header bytes and anchor[0] holds a Long. The Long is stored after
    // unpacking, so it replaces any checkpoint that unpackHeader set.
    AnchorHeader header = new AnchorHeader();
    TxLogFile.unpackHeader((byte[]) anchor[1], header);
    header.checkpoint = ((Long) anchor[0]).longValue();
    return header;
  }

  public static AnchorHeader readAnchor(DataStoreConnection con) {
    TxManager tm = con.getDataStore().getTxManager();
    // Without a TxManager the result is a default AnchorHeader. Otherwise it is whatever the
    // settings' copy() returns.
    AnchorHeader header = tm == null ? new AnchorHeader() : tm.getSettings().copy();
    return header;
  }

  public static byte[] serverReadAnchor(DataStoreConnection con) {
    // The block is sized to the connection's block size, so packHeader gets a buffer the same size
    // as a database block.
    byte[] block = new byte[con.getBlockSize()];
    TxLogFile.packHeader(block, readAnchor(con));
    return block;
  }

  // ---------------------------------------------------------------- the mirror tables

  private final MirrorTable openMirrorTable(DataStoreConnection con) {
    // Each call opens a new table object bound to this manager, so every caller must close it. A
    // finally block in each caller does this.
    MirrorTable table = new MirrorTable();
    table.manager = this;
    table.connection = con;
    table.setStore(con);
    table.setStoreName("/SYS/" + MirrorTable.TABLE_NAME);
    table.initializeTable(MirrorTable.prioritySort());
    return table;
  }

  /**
   * Defaults for null columns: host, file name and synch mirror name become null, port becomes 0,
   * both flags become false, fail-over priority becomes 1, and last known replay becomes 0.
   */
  private static final MirrorStatus statusOf(DataSet row) {
    MirrorStatus ms = new MirrorStatus();
    ms.id = row.getLong("ID");
    ms.name = row.getString("NAME");
    ms.type = row.getString("TYPE");
    ms.host = row.isNull("HOST") ? null : row.getString("HOST");
    ms.port = row.isNull("PORT") ? 0 : row.getInt("PORT");
    ms.fileName = row.isNull("FILE_NAME") ? null : row.getString("FILE_NAME");
    ms.synchMirrorName = row.isNull("SYNCH_MIRROR_NAME") ? null : row.getString("SYNCH_MIRROR_NAME");
    ms.autoFailOver = !row.isNull("AUTO_FAIL_OVER") && row.getBoolean("AUTO_FAIL_OVER");
    ms.instantSynch = !row.isNull("INSTANT_SYNCH") && row.getBoolean("INSTANT_SYNCH");
    ms.failOverPriority = row.isNull("FAIL_OVER_PRIORITY") ? 1 : row.getInt("FAIL_OVER_PRIORITY");
    ms.lastKnownReplay = row.isNull("LAST_KNOWN_REPLAY") ? 0 : row.getLong("LAST_KNOWN_REPLAY");
    return ms;
  }

  /**
   * Sets the row's columns from "NAME=value" pairs separated by commas or new lines.
   */
  private static final void applyValues(DataSet row, String values) {
    // A null string leaves the row unchanged. Tokens without '=' or starting with '=' are skipped,
    // because eq must be above 0.
    if (values == null) {
      return;
    }
    // Because commas and new lines both split pairs, a value cannot contain a comma. For example,
    // "name = m1, port=2508" becomes NAME="m1" and PORT=2508.
    StringTokenizer pairs = new StringTokenizer(values, ",\n");
    while (pairs.hasMoreTokens()) {
      String pair = pairs.nextToken();
      int eq = pair.indexOf('=');
      if (eq > 0) {
        // Column names are trimmed and upper-cased, so "port" and " PORT" both reach the PORT
        // column.
        String column = pair.substring(0, eq).trim().toUpperCase();
        String text = pair.substring(eq + 1).trim();
        // a refused value drops the row's edit, so that closing the table posts nothing
        try {
          // An unknown column is reported with message 42. This throw goes through the
          // RuntimeException catch below, which cancels the row first.
          if (row.hasColumn(column) == null) {
            throw createException(null, com.borland.datastore.mirror.Res.bundle.format(42, column));
          }
          // The column's type picks the setter: boolean, int, long, or string for any other type.
          // Boolean.valueOf gives false for any text other than "true" in any case.
          switch (row.getColumn(column).getDataType()) {
            case 11: row.setBoolean(column, Boolean.valueOf(text).booleanValue()); break;
            case 4: row.setInt(column, Integer.parseInt(text)); break;
            case 5: row.setLong(column, Long.parseLong(text)); break;
            default: row.setString(column, text); break;
          }
        } catch (NumberFormatException e) {
          row.cancel();
          throw createException(e, com.borland.datastore.mirror.Res.bundle.format(44, column, text));
        } catch (RuntimeException e) {
          row.cancel();
          throw e;
        }
      }
    }
  }

  /** Posts the row; a refused row drops its edit, so that closing the table posts nothing. */
  private static final void post(DataSet row) {
    try {
      // Callers post through this method so that a rejected row is cancelled. Otherwise the close
      // in their finally block could post it again.
      row.post();
    } catch (RuntimeException e) {
      row.cancel();
      throw e;
    }
  }

  /** Refuses a mirror TYPE other than PRIMARY, READONLY and DIRECTORY. */
  private static final void checkType(DataSet row) {
    // A null TYPE passes. The names are compared case-sensitively, so "primary" is refused.
    String type = row.isNull("TYPE") ? null : row.getString("TYPE");
    if (type != null && !type.equals("PRIMARY") && !type.equals("READONLY") && !type.equals("DIRECTORY")) {
      String name = row.isNull("NAME") ? null : row.getString("NAME");
      // The row is cancelled before throwing, so the close in the caller's finally block does not
      // post the bad type.
      row.cancel();
      throw createException(null, com.borland.datastore.mirror.Res.bundle.format(19, name, type,
          "PRIMARY", "READONLY", "DIRECTORY"));
    }
  }

  /** Moves to the mirror of the name; false when there is none. */
  private static final boolean locateName(DataSet table, String name) {
    // Case-insensitive linear scan. On true the cursor stays on the matching row, which callers
    // then edit or delete. On false the cursor ends past the last row.
    for (table.first(); table.inBounds(); table.next()) {
      if (name.equalsIgnoreCase(table.getString("NAME"))) {
        return true;
      }
    }
    return false;
  }

  public static MirrorStatus[] getMirrors(DataStoreConnection con) {
    // Throws when the database has no manager. Returns a snapshot array in table order and closes
    // the table even when reading fails.
    MirrorTable table = getRequiredMirrorManager(con).openMirrorTable(con);
    try {
      Vector all = new Vector();
      for (table.first(); table.inBounds(); table.next()) {
        all.addElement(statusOf(table));
      }
      MirrorStatus[] result = new MirrorStatus[all.size()];
      all.copyInto(result);
      return result;
    } finally {
      table.close();
    }
  }

  /**
   * The id of the mirror row that names this database file, or -1.
   */
  public static long getMirrorId(DataStoreConnection con) {
    // Returns -1 when there is no manager. The file name is compared with exact, case-sensitive
    // equals, and the mirror table is read on every call.
    MirrorManager m = getMirrorManager(con, false);
    if (m == null) {
      return -1;
    }
    MirrorStatus[] mirrors = getMirrors(con);
    for (int i = 0; i < mirrors.length; i++) {
      if (con.getFileName().equals(mirrors[i].fileName)) {
        return mirrors[i].id;
      }
    }
    return -1;
  }

  /**
   * With all set, only rows named by restriction are returned (case-insensitive), or every row
   * when restriction is null. Without all, only this database's own row is returned.
   */
  public final DataSet getMirrorStatus(DataStoreConnection con, String restriction, boolean all, boolean extended) {
    StorageDataSet result = new StorageDataSet();
    MirrorTable.makeMirrorStatusTable(result);
    result.open();
    long self = getMirrorId(con);
    MirrorStatus counts = null;
    // The extended counts come from one copyExtendedMirrorStatus call, so every result row gets
    // the same four totals.
    if (extended) {
      counts = new MirrorStatus();
      copyExtendedMirrorStatus(con, counts);
    }
    MirrorTable table = openMirrorTable(con);
    try {
      for (table.first(); table.inBounds(); table.next()) {
        long id = table.getLong("ID");
        if (all ? (restriction == null || restriction.equalsIgnoreCase(table.getString("NAME"))) : id == self) {
          result.insertRow(false);
          table.copyTo(result);
          // CONNECT_ERROR is filled only when the last adminSynchMirror for that name failed. A
          // later success stores a result with no error, which clears it.
          MirrorCon last = (MirrorCon) synchResults.get(table.getString("NAME"));
          if (last != null && last.lastError != null) {
            result.setString("CONNECT_ERROR", last.lastError.getMessage());
          }
          // True only for the row of type PRIMARY, and only when this database's own row is that
          // primary.
          result.setBoolean("VALIDATED_PRIMARY", isVerifiedPrimary(con) && "PRIMARY".equals(table.getString("TYPE")));
          if (counts != null) {
            result.setInt("TOTAL_AUTO_FAIL_OVER_COUNT", counts.totalAutoFailOverCount);
            result.setInt("ATTACHED_AUTO_FAIL_OVER_COUNT", counts.attachedAutoFailOverCount);
            result.setInt("TOTAL_INSTANT_SYNCH_COUNT", counts.totalInstantSynchCount);
            result.setInt("ATTACHED_INSTANT_SYNCH_COUNT", counts.attachedInstantSynchCount);
          }
          result.post();
        }
      }
    } finally {
      table.close();
    }
    return result;
  }

  /**
   * Fills status with this database's own mirror row.
   */
  public final void getMirrorStatus(DataStoreConnection con, MirrorStatus status) {
    // When no row matches this database, every field except highestRedoLsn keeps its previous
    // value.
    long self = getMirrorId(con);
    MirrorStatus[] mirrors = getMirrors(con);
    for (int i = 0; i < mirrors.length; i++) {
      if (mirrors[i].id == self) {
        status.id = mirrors[i].id;
        status.name = mirrors[i].name;
        status.type = mirrors[i].type;
        status.host = mirrors[i].host;
        status.port = mirrors[i].port;
        status.fileName = mirrors[i].fileName;
        status.synchMirrorName = mirrors[i].synchMirrorName;
        status.autoFailOver = mirrors[i].autoFailOver;
        status.instantSynch = mirrors[i].instantSynch;
        status.failOverPriority = mirrors[i].failOverPriority;
        status.lastKnownReplay = mirrors[i].lastKnownReplay;
      }
    }
    // Set whether or not a row matched.
    status.highestRedoLsn = redoLsn;
  }

  public final long adminCreateMirror(DataStoreConnection con, String values) {
    // Mirrors are read before the insert, so the check below sees only rows that existed before,
    // not the new one.
    MirrorStatus[] mirrors = getMirrors(con);
    MirrorTable table = openMirrorTable(con);
    try {
      table.insertRow(false);
      applyValues(table, values);
      checkType(table);
      // one primary: another comes through SET_PRIMARY_MIRROR
      for (int i = 0; i < mirrors.length; i++) {
        // A second PRIMARY is refused with message 23 only when an existing row is already
        // primary. Creating the first primary is allowed.
        if (mirrors[i].isPrimary() && "PRIMARY".equals(table.getString("TYPE"))) {
          table.cancel();
          throw createException(null, com.borland.datastore.mirror.Res.bundle.format(23, "PRIMARY"));
        }
      }
      // BIRTH_STAMP is the wall-clock time of creation.
      table.setLong("BIRTH_STAMP", System.currentTimeMillis());
      post(table);
      // The database that defines its mirrors is the primary; its anchor keeps that for the next open.
      TxManager tm = con.getDataStore().getTxManager();
      // The magic guard means only the first mirror created while magic is still 0 rewrites the
      // anchor.
      if (tm != null && tm.getSettings().magic == 0) {
        tm.getSettings().magic = 'A';
        tm.writeAnchor();
      }
      // The ID is read from the row after it is posted, so it is the value the table holds for the
      // new row.
      return table.getLong("ID");
    } finally {
      table.close();
    }
  }

  public final void adminAlterMirror(DataStoreConnection con, String name, String values) {
    MirrorTable table = openMirrorTable(con);
    try {
      if (!locateName(table, name)) {
        throw createException(null, com.borland.datastore.mirror.Res.bundle.format(7, "NAME", name));
      }
      // Whether the row was primary is recorded before the new values apply, so switching either
      // to or from PRIMARY is refused.
      boolean primary = "PRIMARY".equals(table.getString("TYPE"));
      applyValues(table, values);
      checkType(table);
      // the primary changes through SET_PRIMARY_MIRROR only
      if (primary != "PRIMARY".equals(table.getString("TYPE"))) {
        table.cancel();
        throw createException(null, com.borland.datastore.mirror.Res.bundle.getString(2));
      }
      post(table);
    } finally {
      table.close();
    }
  }

  public final void adminDropMirror(DataStoreConnection con, String name) {
    MirrorTable table = openMirrorTable(con);
    try {
      if (!locateName(table, name)) {
        throw createException(null, com.borland.datastore.mirror.Res.bundle.format(7, "NAME", name));
      }
      // The primary can be dropped only when it is the table's only row. Other mirrors can always
      // be dropped.
      if ("PRIMARY".equals(table.getString("TYPE")) && table.getRowCount() > 1) {
        throw createException(null, com.borland.datastore.mirror.Res.bundle.getString(43));
      }
      table.deleteRow();
    } finally {
      table.close();
    }
  }

  /**
   * Makes the mirror with the id the primary; the former primary becomes a read-only mirror.
   */
  public final void adminSetPrimaryMirror(DataStoreConnection con, long id, boolean force, boolean restart) {
    MirrorTable table = openMirrorTable(con);
    try {
      // A missing id is reported before any row changes.
      if (!locateId(table, id)) {
        throw createException(null, com.borland.datastore.mirror.Res.bundle.format(7, "ID", Long.toString(id)));
      }
      // Each changed row is posted separately. The target becomes PRIMARY and any other PRIMARY
      // becomes READONLY. Rows of other types are left alone.
      for (table.first(); table.inBounds(); table.next()) {
        boolean target = table.getLong("ID") == id;
        // If the target is already PRIMARY and force is false, message 10 names it.
        if (target && "PRIMARY".equals(table.getString("TYPE")) && !force) {
          throw createException(null, com.borland.datastore.mirror.Res.bundle.format(10, table.getString("NAME")));
        }
        if (target) {
          table.setString("TYPE", "PRIMARY");
          table.post();
        } else if ("PRIMARY".equals(table.getString("TYPE"))) {
          table.setString("TYPE", "READONLY");
          table.post();
        }
      }
    } finally {
      table.close();
    }
  }

  /**
   * Passes when at least one row is PRIMARY. Otherwise it throws message 32.
   */
  public final void adminValidatePrimaryMirror(DataStoreConnection con) {
    MirrorStatus[] mirrors = getMirrors(con);
    for (int i = 0; i < mirrors.length; i++) {
      if (mirrors[i].isPrimary()) {
        return;
      }
    }
    throw createException(null, com.borland.datastore.mirror.Res.bundle.getString(32));
  }

  public final boolean isVerifiedPrimary(DataStoreConnection con) {
    // False when this database has no row, for example when getMirrorId returned -1 because no row
    // names its file.
    long self = getMirrorId(con);
    MirrorStatus[] mirrors = getMirrors(con);
    for (int i = 0; i < mirrors.length; i++) {
      if (mirrors[i].id == self) {
        return mirrors[i].isPrimary();
      }
    }
    return false;
  }

  /**
   * Synchronizes the named mirror now, through a connection to its server.
   */
  public final void adminSynchMirror(DataStoreConnection con, String name) throws SQLException {
    // The name match is case-insensitive. An unknown name falls through the loop to message 7.
    MirrorStatus[] mirrors = getMirrors(con);
    for (int i = 0; i < mirrors.length; i++) {
      if (mirrors[i].name.equalsIgnoreCase(name)) {
        // The primary cannot be synchronized as a mirror, so it is refused with message 45.
        if (mirrors[i].isPrimary()) {
          throw createException(null, com.borland.datastore.mirror.Res.bundle.getString(45));
        }
        MirrorSynch synch = new MirrorSynch(mirrors[i].host, mirrors[i].fileName, mirrors[i].port);
        synch.manager = this;
        Properties props = new Properties();
        // A null host becomes localhost and a null user becomes an empty string. The password is
        // added only when the connection has one.
        props.put("host", mirrors[i].host == null ? "localhost" : mirrors[i].host);
        props.put("port", Integer.toString(mirrors[i].port));
        props.put("database", mirrors[i].fileName);
        props.put("user", con.getUserName() == null ? "" : con.getUserName());
        if (con.getPassword() != null) {
          props.put("password", con.getPassword());
        }
        synch.initProperties(props);
        MirrorCon result = new MirrorCon();
        result.name = mirrors[i].name;
        result.host = mirrors[i].host;
        result.stamp = System.currentTimeMillis();
        try {
          // A connection is opened and closed at once, so an unreachable mirror fails here, before
          // any thread starts.
          synch.openConnection().close();
        } catch (SQLException e) {
          result.lastError = e;
          throw e;
        } finally {
          // Stored after the connection attempt, whether it succeeded or failed. lastError is null
          // on success, which clears an earlier error in getMirrorStatus.
          synchResults.put(result.name, result); // once done: a status read meanwhile keeps the last one
        }
        synch.mirrorConfig = mirrors[i];
        synch.fileStatus = new MirrorStatus();
        // Filled from this database's own row, so the thread holds both this database's status and
        // the target mirror's configuration.
        getMirrorStatus(con, synch.fileStatus);
        synch.logContext = con.logContext;
        synch.start();
        // The thread is started before command 2 is queued to it. The call returns without waiting
        // for the synchronization.
        synch.queueCommand(2, false);
        return;
      }
    }
    throw createException(null, com.borland.datastore.mirror.Res.bundle.format(7, "NAME", name));
  }

  // ---------------------------------------------------------------- schedules

  private final MirrorScheduleTable openScheduleTable(DataStoreConnection con) {
    // Each call opens a new schedule table, which callers close in finally.
    MirrorScheduleTable table = new MirrorScheduleTable();
    table.openTable(con);
    return table;
  }

  /**
   * Linear scan by ID. On true the cursor stays on the match, which callers edit, stamp or delete.
   */
  private static final boolean locateId(DataSet table, long id) {
    for (table.first(); table.inBounds(); table.next()) {
      if (table.getLong("ID") == id) {
        return true;
      }
    }
    return false;
  }

  public final long adminCreateMirrorSchedule(DataStoreConnection con, String mirrorName, String values, boolean check) {
    // With check false, a schedule can name a mirror that does not exist.
    if (check) {
      MirrorTable mirrors = openMirrorTable(con);
      try {
        if (!locateName(mirrors, mirrorName)) {
          throw createException(null, com.borland.datastore.mirror.Res.bundle.format(7, "NAME", mirrorName));
        }
      } finally {
        mirrors.close();
      }
    }
    MirrorScheduleTable table = openScheduleTable(con);
    try {
      table.insertRow(false);
      // REF is set before the values apply, so a REF pair in values would replace the mirror name.
      table.setString("REF", mirrorName);
      applyValues(table, values);
      post(table);
      return table.getLong("ID");
    } finally {
      table.close();
      // Runs even when the insert failed, so the timer is reloaded from whatever the table holds.
      scheduleMirrors(con);
    }
  }

  public final void adminAlterMirrorSchedule(DataStoreConnection con, long id, String values) {
    MirrorScheduleTable table = openScheduleTable(con);
    try {
      if (!locateId(table, id)) {
        throw createException(null, com.borland.datastore.mirror.Res.bundle.format(7, "ID", Long.toString(id)));
      }
      applyValues(table, values);
      post(table);
    } finally {
      table.close();
      scheduleMirrors(con);
    }
  }

  public final void adminDropMirrorSchedule(DataStoreConnection con, long id) {
    MirrorScheduleTable table = openScheduleTable(con);
    try {
      // An unknown id is ignored, but the timer is still reloaded.
      if (locateId(table, id)) {
        table.deleteRow();
      }
    } finally {
      table.close();
      scheduleMirrors(con);
    }
  }

  /**
   * Hands this database's schedules to the registered server's timer, in place of those given
   * before; each item synchronizes its mirror through a connection of its own.
   */
  private final void scheduleMirrors(DataStoreConnection con) {
    if (server == null) {
      return;
    }
    Vector items = new Vector();
    MirrorScheduleItem owner = new MirrorScheduleItem();
    // All items share the identity hash of this manager as their owner. That shared value lets the
    // server find and remove the items this manager gave it earlier.
    owner.owner = System.identityHashCode(this);
    MirrorScheduleTable table = openScheduleTable(con);
    try {
      Variant time = new Variant();
      for (table.first(); table.inBounds(); table.next()) {
        MirrorScheduleItem item = new MirrorScheduleItem();
        item.owner = owner.owner;
        item.id = table.getLong("ID");
        item.mirrorName = table.getString("REF");
        item.period = table.getString("PERIOD");
        item.millis = table.getLong("MILLIS");
        // DAY and TIME are read as they are stored and passed to setDayOfWeek and setTimeOfDay.
        // The reused Variant only carries the TIME value into setTimeOfDay.
        item.setDayOfWeek(table.getInt("DAY"));
        table.getVariant(table.getColumn("TIME").getOrdinal(), time);
        item.setTimeOfDay(time);
        item.fileName = con.getFileName();
        item.name = con.getUserName();
        // Each item opens its own connection with this connection's file, user and password, so a
        // scheduled run does not use the caller's connection.
        item.connection = new DataStoreConnection();
        item.connection.setFileName(item.fileName);
        item.connection.setUserName(item.name);
        item.connection.setPassword(con.getPassword());
        item.connection.open();
        items.addElement(item);
      }
    } catch (RuntimeException e) {
      for (int i = 0; i < items.size(); i++) {
        MirrorScheduleItem opened = (MirrorScheduleItem) items.elementAt(i);
        if (opened.connection.isOpen()) {
          opened.close();
        }
      }
      throw e;
    } finally {
      table.close();
    }
    // the earlier items leave the timer (a running one is awaited) and close their connections
    ScheduleTimer timer = ServerHelp.removeScheduleItemsByOwner(server, owner);
    if (timer != null) {
      timer.waitForOwner(owner, 5000);
    }
    for (int i = 0; i < scheduled.size(); i++) {
      MirrorScheduleItem item = (MirrorScheduleItem) scheduled.elementAt(i);
      if (item.connection.isOpen()) {
        item.close();
      }
    }
    scheduled = items;
    // With no schedule rows, the timer gets nothing and scheduled becomes empty.
    if (!items.isEmpty()) {
      ServerHelp.addScheduleItems(server, items);
    }
  }

  /**
   * Runs a schedule's synchronization of its mirror.
   */
  static void executeScheduleItem(MirrorScheduleItem item) {
    // The manager is looked up without creating one. An item whose database has no manager does
    // nothing.
    MirrorManager m = getMirrorManager(item.connection, false);
    if (m != null) {
      // counted active, so another connection's lock request does not commit the run midway
      SqlHelp.countActive(item.connection, 1);
      try {
        m.adminSynchMirror(item.connection, item.mirrorName);
      } catch (Exception e) {
        // a failed run is logged (and recorded as the mirror's status); the timer runs on
        logError(item.connection.logContext, item.fileName, e,
                 com.borland.datastore.mirror.Res.bundle.format(47, item.mirrorName));
      } finally {
        SqlHelp.countActive(item.connection, -1);
        item.connection.commit(); // ends the run's transaction, freeing the locks it took
      }
    }
  }

  /**
   * Throws when the database has no manager, even when the event names no mirror.
   */
  public static void processServerExecuteEvent(DataStoreConnection con, ServerExecuteEvent event) throws SQLException {
    MirrorManager m = getRequiredMirrorManager(con);
    if (event.mirrorName != null) {
      m.adminSynchMirror(con, event.mirrorName);
    }
  }

  // ---------------------------------------------------------------- synchronizers

  final synchronized void addSynch(MirrorSynch synch) {
    // Adding the same synch twice has no effect.
    if (!synchs.contains(synch)) {
      synchs.addElement(synch);
    }
  }

  final synchronized void removeSynch(MirrorSynch synch) {
    synchs.removeElement(synch);
  }

  /**
   * Returns a copy taken under the lock, so callers can loop while other threads add or remove
   * synchs.
   */
  private final synchronized MirrorSynch[] synchs() {
    MirrorSynch[] all = new MirrorSynch[synchs.size()];
    synchs.copyInto(all);
    return all;
  }

  /**
   * Returns the highest LSN from serverForceLog, or the checkpoint set by serverMirrorCreate.
   */
  public final long getForcedLsn(DataStoreConnection con) {
    return forcedLsn;
  }

  public final void failOver(DataStoreConnection con, int priority, boolean wait) {
    MirrorStatus[] mirrors = getMirrors(con);
    MirrorStatus best = null;
    // Picks the auto-fail-over, non-primary mirror with the lowest priority number. Ties keep the
    // first in table order. For example, priorities 3 and 1 pick the mirror with 1.
    for (int i = 0; i < mirrors.length; i++) {
      if (mirrors[i].autoFailOver && !mirrors[i].isPrimary()
          && (best == null || mirrors[i].failOverPriority < best.failOverPriority)) {
        best = mirrors[i];
      }
    }
    if (best == null) {
      throw createException(null, com.borland.datastore.mirror.Res.bundle.getString(32));
    }
    // force is passed as true, so the chosen mirror is promoted even if it is already PRIMARY.
    adminSetPrimaryMirror(con, best.id, true, false);
  }

  // ---------------------------------------------------------------- requests from other mirrors' servers

  private final MirrorSynch findSynch(String name) {
    // Matches a thread whose name contains the key between colons. For host "h" and file "d.jds",
    // it looks for ":h:d.jds:" and returns the first match.
    MirrorSynch[] all = synchs();
    for (int i = 0; i < all.length; i++) {
      if (all[i].getName().indexOf(":" + name + ":") >= 0) {
        return all[i];
      }
    }
    return null;
  }

  /**
   * A mirror attaches to this database: its status is recorded and this mirror's status returned.
   */
  public final void serverAttach(DataStoreConnection con, MirrorStatus mirror, MirrorStatus reply, long stamp, boolean init) {
    // reply gets this database's own row and its redo LSN. lastKnownReplay echoes the stamp the
    // caller sent.
    MirrorStatus[] mirrors = getMirrors(con);
    long self = getMirrorId(con);
    for (int i = 0; i < mirrors.length; i++) {
      if (mirrors[i].id == self) {
        reply.id = mirrors[i].id;
        reply.name = mirrors[i].name;
        reply.type = mirrors[i].type;
        reply.fileName = mirrors[i].fileName;
        reply.host = mirrors[i].host;
        reply.port = mirrors[i].port;
      }
    }
    reply.highestRedoLsn = redoLsn;
    reply.lastKnownReplay = stamp;
  }

  public final void serverDetach(DataStoreConnection con, MirrorStatus mirror) {
    // The key is built from the mirror's host and file, the same form findSynch searches for. An
    // unknown mirror is ignored.
    MirrorSynch synch = findSynch(mirror.host + ":" + mirror.fileName);
    if (synch != null) {
      synch.requestStop(false);
      removeSynch(synch);
    }
  }

  public final boolean serverHasLogRecord(DataStoreConnection con, long lsn, byte[] data, int length) {
    // False when there is no engine. Otherwise true for any LSN up to the engine's last.
    return engine != null && lsn <= engine.getLastLsn();
  }

  public final void serverCommitSetPrimary(DataStoreConnection con, long id, boolean force, boolean restart,
                                           long stamp, boolean validate, boolean wait) {
    adminSetPrimaryMirror(con, id, force, restart);
  }

  /**
   * Starts a synchronization from this database; returns the log position it starts from.
   */
  public final long serverStartMirrorSynch(DataStoreConnection con, long mirrorId) {
    // Returns 0 when there is no engine. Otherwise the engine's current LSN.
    return engine == null ? 0L : engine.getCurrentLsn();
  }

  public final long serverEndMirrorSynch(DataStoreConnection con, long lsn, boolean failed, boolean wait) {
    // A failed synch leaves redoLsn unchanged, and it never moves backwards. For example, with
    // redoLsn 100, lsn 80 keeps 100 and lsn 120 sets 120.
    if (!failed && lsn > redoLsn) {
      redoLsn = lsn;
    }
    return redoLsn;
  }

  public final void serverSetLastKnownReplay(DataStoreConnection con, long mirrorId, long stamp) {
    stampMirror(con, mirrorId, "LAST_KNOWN_REPLAY", stamp);
  }

  /** Sets one long column of the mirror's row, when the row exists. */
  private final void stampMirror(DataStoreConnection con, long mirrorId, String column, long value) {
    // Does nothing when the row is missing. The column is set and posted in one step.
    MirrorTable table = openMirrorTable(con);
    try {
      if (locateId(table, mirrorId)) {
        table.setLong(column, value);
        table.post();
      }
    } finally {
      table.close();
    }
  }

  public final void serverForceLog(DataStoreConnection con, long mirrorId, long fileId, long position) {
    // fileId fills the high 32 bits and position the low 32. For example, fileId 2 and position
    // 0x10 give 0x200000010.
    long lsn = (fileId << 32) | (position & 0xFFFFFFFFL);
    // forcedLsn only grows here, so a late or repeated request cannot lower it.
    if (lsn > forcedLsn) {
      forcedLsn = lsn;
    }
  }

  /**
   * Writes a block that the primary sent into this mirror's database file.
   */
  public final void writeBlock(DataStoreConnection con, long mirrorId, byte[] data, int block, int length) {
    // A stream is opened on the database file for each block and closed in finally, even if the
    // write fails.
    int blockSize = con.getBlockSize();
    BlockStream stream = new BlockStream(null, con.getFileName(), "rw", false, blockSize, 0);
    try {
      stream.writeBlock(block, blockSize, data, 0, length, false);
    } finally {
      stream.closeStreams();
    }
  }

  /**
   * Readies this database to become a copy of the primary: takes the primary's birth value and
   * checkpoint, sizes the file for the blocks to come and stamps the mirror's row.
   */
  public final void serverMirrorCreate(DataStoreConnection con, int birth, long checkpointLsn, int blockSize,
                                       long fileLength, long mirrorId) {
    TxManager tm = con.getDataStore().getTxManager();
    if (tm != null) {
      // Done only when the store has a TxManager. The file is still sized and the row stamped
      // without one.
      TxManager.setBirthStamp(tm, checkpointLsn, birth);
    }
    // Unlike the other updates, this can lower both LSNs, resetting them to the primary's
    // checkpoint.
    redoLsn = forcedLsn = checkpointLsn;
    BlockStream stream = new BlockStream(null, con.getFileName(), "rw", false, blockSize, 0);
    try {
      // Writing one byte at fileLength-1 grows the file to fileLength. A longer file is never
      // shortened.
      if (fileLength > stream.fileLength()) {
        stream.writeRaw(fileLength - 1, new byte[1], 0, 1);
      }
    } finally {
      stream.closeStreams();
    }
    stampMirror(con, mirrorId, "BIRTH_STAMP", birth);
  }

  /**
   * Copies length bytes of the database file from one position to another, a block at a time.
   */
  public final void serverCopyBlocks(DataStoreConnection con, long from, long to, int length) {
    int blockSize = con.getBlockSize();
    byte[] buf = new byte[blockSize];
    BlockStream stream = new BlockStream(null, con.getFileName(), "rw", false, blockSize, 0);
    try {
      // Copies at most one block per step. For example, length 10000 with block size 4096 copies
      // 4096, 4096, then 1808 bytes.
      for (int done = 0; done < length; ) {
        int n = stream.readRaw(from + done, buf, 0, Math.min(blockSize, length - done));
        // A read of 0 or fewer bytes ends the copy early, so fewer than length bytes may be
        // copied.
        if (n <= 0) {
          break;
        }
        stream.writeRaw(to + done, buf, 0, n);
        done += n;
      }
    } finally {
      stream.closeStreams();
    }
  }

  /**
   * Passes the request straight to the engine, with no check that engine is set.
   */
  public final byte[] serverReadLogBlock(DataStoreConnection con, int fileId, int block) {
    return engine.readLogBlock(fileId, block);
  }

  public final void writeLogBlock(DataStoreConnection con, long mirrorId, byte[] data, int offset, int length,
                                  int fileId, int block, int flags) {
    engine.writeLogBlock(fileId, block, data, offset, length);
  }

  /**
   * Refuses when this mirror's log does not reach the primary's log position.
   */
  public final void checkLog(DataStoreConnection con, long firstLsn, long lastLsn) {
    // Throws message 33 with both LSNs in hex in three cases: no engine, the log ends before
    // lastLsn, or findLsn reports a position past firstLsn.
    if (engine == null || engine.getLastLsn() < lastLsn || engine.findLsn(firstLsn) > firstLsn) {
      throw createException(null, com.borland.datastore.mirror.Res.bundle.format(33,
          Long.toHexString(firstLsn), Long.toHexString(lastLsn)));
    }
  }

  /**
   * A read-only mirror drops the log files before fileId, which the primary no longer needs.
   */
  public final void serverTruncateReadOnlyTo(DataStoreConnection con, MirrorStatus mirror, int fileId) {
    if (engine != null) {
      // fileId is shifted into the high 32 bits, the same layout as serverForceLog, with position
      // 0. For example, fileId 3 gives 0x300000000.
      engine.dropLogsBefore((long) fileId << 32);
    }
  }

  /**
   * The counts are added to status's current values, so the caller passes a new MirrorStatus, as
   * getMirrorStatus does.
   */
  public final void copyExtendedMirrorStatus(DataStoreConnection con, MirrorStatus status) {
    MirrorStatus[] mirrors = getMirrors(con);
    for (int i = 0; i < mirrors.length; i++) {
      if (mirrors[i].autoFailOver) status.totalAutoFailOverCount++;
      if (mirrors[i].instantSynch) status.totalInstantSynchCount++;
    }
    // Every attached synch is counted as an attached instant synch.
    status.attachedInstantSynchCount = synchs.size();
    status.highestRedoLsn = redoLsn;
  }

  // ---------------------------------------------------------------- MirrorManagerStub

  boolean isInstantSynched(long lastLsn) {
    // With no synchs attached this is always true. Otherwise redoLsn must have reached lastLsn.
    return redoLsn >= lastLsn || synchs.isEmpty();
  }

  long getRedoLsn() {
    return redoLsn;
  }

  void replayRecord(DataStoreConnection con, int id, long lsn, long offset, long length) {
    // Keeps the largest LSN replayed so far, whatever order the records arrive in.
    redoLsn = Math.max(redoLsn, lsn);
  }

  void startMirrors(DataStoreConnection con) {
    // Clears the flag set by prepareShutdown, so canWrite returns true again.
    shuttingDown = false;
  }

  public void makeAttachedMirrorsReady(DataStoreConnection con, boolean strict) {
    MirrorSynch[] all = synchs();
    for (int i = 0; i < all.length; i++) {
      // ensureReady is called on every synch. Only in strict mode does the first one that is not
      // ready throw message 5 with its thread name.
      if (!all[i].ensureReady() && strict) {
        throw createException(null, com.borland.datastore.mirror.Res.bundle.format(5, all[i].getName()));
      }
    }
  }

  void flushMirrors(DataStoreConnection con) {
    MirrorSynch[] all = synchs();
    for (int i = 0; i < all.length; i++) {
      // Waits on each synch in turn, passing 0 to awaitSynch.
      all[i].awaitSynch(0L);
    }
  }

  void verifyMirrors(DataStoreConnection con) {
    MirrorSynch[] all = synchs();
    for (int i = 0; i < all.length; i++) {
      // Synchs with an anchor error are taken off the list, so later writes and flushes skip them.
      if (all[i].hasAnchorError()) {
        removeSynch(all[i]);
      }
    }
  }

  void prepareShutdown(boolean serverShutdown) {
    // The flag is set before the stops are requested, so canWrite is already false while the
    // threads stop.
    shuttingDown = true;
    MirrorSynch[] all = synchs();
    for (int i = 0; i < all.length; i++) {
      all[i].requestStop(false);
    }
  }

  void initMirrorConfig(DataStoreConnection con) {
    // Opening the table runs initializeTable for the mirror table, then the table is closed at
    // once.
    openMirrorTable(con).close();
  }

  boolean attachMirrors(DataStoreConnection con, boolean boot) {
    // True when at least one synch is attached.
    return !synchs.isEmpty();
  }

  boolean canWrite() {
    return !shuttingDown;
  }

  boolean isFailedOver(long stamp) {
    return false;
  }

  void applyRedo(DataStoreConnection con, long start, long end) {
    // Only the end of the redo range counts, and it can only raise redoLsn.
    redoLsn = Math.max(redoLsn, end);
  }

  boolean isActive() {
    return !synchs.isEmpty();
  }

  /**
   * Each attached synch queues the same block, so every mirror receives every write made while it
   * is on the list.
   */
  void writeMirrorData(int key, int offset, byte[] data, int off, boolean isSynch) {
    MirrorSynch[] all = synchs();
    for (int i = 0; i < all.length; i++) {
      all[i].queueWriteBlock(key, offset, data, off, isSynch);
    }
  }

  long appendStatus(StringBuffer buffer, DataStore store, long index) {
    // Adds one line with the attached count and returns index advanced by one.
    buffer.append("Mirrors attached: ").append(synchs.size()).append('\n');
    return index + 1;
  }
}
