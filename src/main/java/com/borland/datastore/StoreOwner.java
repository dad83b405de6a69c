package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.ForeignKeyEditListener;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TriggerDescriptor;
import com.borland.dx.dataset.TriggerManager;
import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.jb.util.FastStringBuffer;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The owner of an open database file: its directory of streams, the tables, indexes and file
 * streams open on it, and the connections that use it. It is also the cache owner of the file's
 * blocks.
 */
class StoreOwner extends ConnectionState {
  DataStore dataStore;
  /** The opener, whose connection the owner's own work runs on. */
  DataStoreConnection connection;
  DataStoreConnection defaultConnection;
  DataStoreConnection sessionConnection;
  /** The directory of streams; catalog is the same directory. */
  Directory directory;
  Directory catalog;
  Object monitor = new Object();
  Object lockState = new Object();
  boolean readOnly;
  boolean open;
  boolean noTransactions;
  boolean replayOnly;
  /** The owner this one reads through (a read-only snapshot's base), or null. */
  StoreOwner parentOwner;
  StoreOwner baseOwner = this;
  ConnectionState lastSource;
  RowCache blocks;
  LogReader channel;
  LogReader recoveryLog;
  LogReader sharedLog;
  StoreRowState keyIndex;
  long sequence;
  /** How far recovery has redone the log for this owner. */
  long redoLsn;
  int lockBlock = -1;
  int shadowLockBlock = -1;
  Vector shadowEntries = new Vector();
  /** Non-null when the file is used in this process only (no server locking). */
  Object localAccess;
  Tx transaction;
  StoreFile storeFile;
  /** The database's grants. */
  AuthorizationCursor security = new AuthorizationCursor();
  ObjectIdManager objectManager = new ObjectIdManager();
  /** Flags that the owner ORs into each page it dirties (0: none beyond the page's own). */
  int dirtyMask;

  private int mode;
  private int flags;
  private AnchorHeader encoding = new AnchorHeader();
  private Vector readers = new Vector();
  private Vector writers = new Vector();
  /** Open tables and file streams by store name. */
  private Hashtable tables = new Hashtable();
  private Hashtable fileStreams = new Hashtable();
  private static final int DIRECTORY_ID = 2;
  /** Ids below 16 are kept for the owner's own streams. */
  private int nextStreamId = 16;

  StoreOwner(DataStore store) {
    dataStore = store;
    connection = store;
    defaultConnection = store;
    sessionConnection = store;
    owner = this;
    readOnly = store.readOnly;
  }

  /**
   * Opens the file's directory and marks the owner open.
   */
  final synchronized void openStore(DataStoreConnection con, boolean readOnly) {
    this.readOnly = readOnly;
    localAccess = dataStore.lockManager == null ? this : null;
    noTransactions = dataStore.getTxManager() == null;
    blocks = RowCache.getCache(dataStore.getMinCacheSize());
    directory = new Directory();
    // the log's block updates of directory entries are located again by their key here
    catalog = directory;
    keyIndex = directory;
    // The directory is the store with id DIRECTORY_ID; its blob stream has the fixed id 3.
    if (BlockStream.getAbsoluteFile(dataStore.getFileName()).exists()) {
      directory.reinitialize(this, DIRECTORY_ID, con.workspaceLink);
    } else {
      directory.initialize(this, DIRECTORY_ID, con.workspaceLink);
    }
    storeFile = new StoreFile(dataStore.getFileName(), dataStore.formatVersion, dataStore.blockSize, readOnly, directory, dataStore.cipher);
    dataStore.storeFile = storeFile;
    if (!readOnly) {
      loadFreeBlocks();
    }
    open = true;
  }

  final boolean hasMode(int m) {
    return (mode & m) != 0;
  }

  final boolean hasFlag(int f) {
    return (flags & f) != 0;
  }

  final boolean isReadOnly() {
    return readOnly;
  }

  final boolean isMultiUser() {
    return localAccess == null;
  }

  final boolean isClient() {
    return parentOwner != null;
  }

  final Locale getLocale() {
    return dataStore.locale;
  }

  final boolean isDefaultLocale() {
    return dataStore.locale == null;
  }

  final int getCharSize() {
    return 2;
  }

  final int getBlockUnit() {
    return dataStore.blockSize;
  }

  final AnchorHeader getEncodingStream() {
    return encoding;
  }

  final void setEncodingStream(AnchorHeader header) {
    encoding = header;
  }

  final void markChanged() {
    flags |= 2;
  }

  /** A new stream's id is its root block, taken from the same count as pages so the two never meet. */
  final synchronized int allocateStreamId(StoreOwner owner, ConnectionBinding binding, boolean log) {
    if (!open) {
      // the one stream made while the directory initializes: its blob stream, with the fixed id
      // that reinitialize opens it by
      return 3;
    }
    // a stream the directory does not list (a query's temporary table) takes a freed block
    int id = log ? -1 : freeBlocks.nextSetBit(1);
    if (id > 0) {
      freeBlocks.clear(id);
      return id;
    }
    id = Math.max(nextStreamId, Math.max(nextBlock, file().blockCount));
    nextStreamId = id + 1;
    nextBlock = id + 1;
    return id;
  }

  // ---------------------------------------------------------------- connections

  final synchronized void addReader(DataStoreConnection con) {
    if (!readers.contains(con)) {
      readers.addElement(con);
      dataStore.openCount++;
    }
  }

  final synchronized void addWriter(DataStoreConnection con) {
    if (!writers.contains(con)) writers.addElement(con);
  }

  final synchronized void removeConnection(DataStoreConnection con, boolean keepPosting, boolean lockDirty, boolean lockTransaction) {
    if (readers.removeElement(con)) {
      dataStore.openCount--;
    }
    writers.removeElement(con);
    dataStore.disconnect(con);
  }

  final void connectionDone(DataStoreConnection con) {
    removeConnection(con, false, false, false);
  }

  /**
   * Tells the owner where a connection's transaction stands: 1 at a commit, 2 before a rollback, 3 after it, 4
   * after each pass of the open's undo of unfinished transactions (LogReader.commitTxs).
   */
  final void notifyTx(DataStoreConnection con, int state) {
    if (state == 2) {
      flushPending();
    }
    if (state == 1) {
      // the open file streams' lengths go to their stores and directory entries with the commit
      BlobStreamHandle[] nodes;
      synchronized (this) {
        nodes = (BlobStreamHandle[]) fileStreams.values().toArray(new BlobStreamHandle[0]);
      }
      for (int i = 0; i < nodes.length; i++) {
        nodes[i].onOpen(con, state);
      }
    }
    if (state == 4 || state == 3 && !con.txLog.skipCheck) {
      // the log's redo and undo, or a rollback without row locks (skipCheck off: undone by page
      // offsets), wrote the directory's pages by offsets, under the view it opened with: it reads
      // its pages anew (page end, row count)
      directory.reload(0);
    }
    if (state == 3) {
      // an open table whose entry the rollback set back to another stream (an ALTER) or took away
      // (a CREATE), or any after an undo by page offsets (its row count and pages as it read them),
      // is closed, and opens again from its entry
      Vector open = new Vector();
      synchronized (this) {
        for (java.util.Enumeration e = tables.elements(); e.hasMoreElements(); ) {
          Object t = e.nextElement();
          if (t instanceof PersistentStoreDataSet && ((PersistentStoreDataSet) t).store != null
              && !((PersistentStoreDataSet) t).name.startsWith("/TEMP/")) {
            open.addElement(t);
          }
        }
      }
      for (int i = 0; i < open.size(); i++) {
        PersistentStoreDataSet table = (PersistentStoreDataSet) open.elementAt(i);
        StreamProperties p = directory.findStream(con.workspaceLink, table.name, -32768);
        if (p == null || p.extent != table.store.storeId || !con.txLog.skipCheck) {
          synchronized (this) {
            tables.remove(table.name);
          }
          if (table.storeDescriptor != null) {
            table.storeDescriptor.closeAll();
          }
        } else if (!propertiesText(table.properties, table.properties.columns, table.properties.numFields).equals(p.text)) {
          // one whose entry it set back otherwise (the keys a CREATE, DROP or RENAME of a table they
          // join it to changed) takes the entry's keys again
          loadProperties(p, p.streamType, con.workspaceLink);
          table.properties.referencedForeignKeys = p.referencedForeignKeys;
          table.properties.referencingForeignKeys = p.referencingForeignKeys;
          bindForeignKeys(table);
        }
      }
    }
  }

  final void endTx(DataStoreConnection con, boolean committed) {
    if (dataStore.lockManager != null) {
      dataStore.lockManager.releaseConnection(con);
    }
  }

  /** Writes this owner's cached blocks to its file, so that the file holds what was committed. */
  private final void writeBlocks() {
    if (readOnly) {
      return;
    }
    int last = Math.max(nextBlock, file().blockCount);
    for (int id = 0; id < last; id++) {
      // A copy is taken under the cache's lock, so that a slot taken for another block meanwhile is
      // not written under this one; a slot still being read from the file (0x40, getPage) is left
      // out, or its old bytes would go over the block before the read.
      CacheEntry copy = null;
      synchronized (blocks) {
        for (CacheEntry entry = blocks.bucketHead(id); entry != null; entry = entry.next) {
          if (entry.cacheId == id && entry.owner == this && (entry.status & 0x40) == 0) {
            copy = new CacheEntry(id, this, entry.data.clone(), null);
          }
        }
      }
      if (copy != null) {
        writeToFile(copy);
      }
    }
  }

  /**
   * A block goes to the file after the log's records (write-ahead), with the LSN of the log's last
   * record at bytes 1..8 (never lowered): the changes of that record and those before it are in
   * the block, and recovery's redo applies only later ones.
   */
  private final void writeToFile(CacheEntry entry) {
    DatabaseEngine log = dataStore.accessor;
    if (log != null && log.recoveryRegion != null) {
      log.flushTo(log.recoveryRegion, log.getLastLsn(), false);
      if (log.lastRecordLsn > Packer.unpackLong(entry.data, 1)) {
        Packer.packLong(entry.data, 1, log.lastRecordLsn);
      }
    }
    file().writeBlock(entry);
  }

  final void closeDataSets(DataStoreConnection con, boolean keepPosting, Vector closed) {
    DataSetChain[] chains;
    synchronized (this) {
      chains = new DataSetChain[tables.size()];
      int i = 0;
      for (java.util.Enumeration e = tables.elements(); e.hasMoreElements(); ) {
        Object t = e.nextElement();
        if (t instanceof PersistentStoreDataSet) {
          chains[i++] = ((PersistentStoreDataSet) t).storeDescriptor;
        }
      }
    }
    for (int i = 0; i < chains.length; i++) {
      if (chains[i] != null) {
        // the table's data set opened by con, which other connections' statements share, closes under
        // the table's lock taken for con
        StorageDataSet ds = chains[i].getDataSet();
        StoreMatrixData data = ds == null || ds.getStore() != con || !ds.isOpen() ? null : SqlHelp.lockToClose(con, ds);
        try {
          chains[i].closeAllSets(con, this, false, closed);
        } finally {
          if (data != null) {
            data.lockManager.unlockConnection(con, false);
          }
        }
      }
    }
  }

  final void closeOwnerStreams() {
    synchronized (this) {
      tables.clear();
      fileStreams.clear();
      if (directory != null) {
        directory.setClosing(true);
        directory.closeConnection();
      }
    }
  }

  final void reportReadOnly(DataStoreConnection con, String fileName) {
    com.borland.dx.dataset.DataSetException.readOnlyStore(fileName);
  }

  // ---------------------------------------------------------------- streams

  final boolean streamExists(DataStoreConnection con, String name, int type) {
    // a table's name is taken by a view too (-32760), which SQL reads as a table
    return directory.hasStreamType(name, type) || type == -32768 && directory.hasStreamType(name, -32760);
  }

  final StreamProperties getStreamProperties(DataStoreConnection con, String name, short type) {
    StreamProperties p = directory.findStream(con.workspaceLink, name, type);
    if (p == null && type == -32768) {
      p = directory.findStream(con.workspaceLink, name, -32760);
    }
    return loaded(p, con.workspaceLink);
  }

  final StreamProperties findStreamProperties(ConnectionBinding binding, String name) {
    return loaded(directory.findStreamByName(binding, name), binding);
  }

  final StreamProperties getIndexStreamProperties(DataStoreConnection con, ReadRow row) {
    return loaded(directory.readPropertiesAt(con.workspaceLink, row), con.workspaceLink);
  }

  /**
   * Reads a stream's columns and key count back from the text of its directory entry, as
   * propertiesText wrote them, and builds their codecs. An entry without text has none to load.
   */
  final boolean loadProperties(StreamProperties properties, int type, ConnectionBinding binding) {
    properties.owner = this;
    if (properties.text == null || properties.text.length() == 0 || properties.columns != null) {
      return true;
    }
    properties.reset(true);
    int keyCount = properties.readInt(0);
    Column[] columns = new Column[properties.readInt(0)];
    int blobId = properties.readInt(0);
    if (blobId > 0) {
      properties.fieldHandler = new BlobDataStream(BlobDataStream.createProperties(this, 0, properties.tableName, blobId, blobId, 0, 0), binding, true);
    }
    for (int i = 0; i < columns.length; i++) {
      String name = properties.readToken(0);
      columns[i] = new Column(name, name, properties.readInt(0));
      columns[i].setPrecision(properties.readInt(0));
      columns[i].setScale(properties.readInt(0));
      columns[i].setMaxInline(properties.readInt(0));
      columns[i].setRequired(properties.readInt(0) == 1);
      // 1: autoincrement, 2: autoincrement and the primary key (propertiesText)
      int autoIncrement = properties.readInt(0);
      columns[i].setAutoIncrement(autoIncrement >= 1);
      MatrixData.setPrimaryKey(columns[i], autoIncrement == 2);
      String defaultString = properties.readToken(0);
      if (properties.readInt(0) == 1) {
        columns[i].setDefault(defaultString);
      }
    }
    if (type == -16377 && properties.hasMore()) {
      // an index of a table (createSortStore): its name and sort options follow its columns
      properties.indexName = properties.readToken(0);
      properties.sortOptions = properties.readInt(0);
    }
    if (properties.hasMore()) {
      // a view's definition follows its columns (empty for a table with triggers)
      String view = properties.readToken(0);
      properties.viewDefinition = view.length() > 0 ? view : null;
    }
    if (properties.hasMore()) {
      // then a table's triggers: their count (-1 for none), and the name, type and method of each
      int triggerCount = properties.readInt(0);
      properties.triggers = triggerCount < 0 ? null : new TriggerDescriptor[triggerCount];
      for (int i = 0; i < triggerCount; i++) {
        properties.triggers[i] = new TriggerDescriptor();
        properties.triggers[i].triggerName = properties.readToken(0);
        properties.triggers[i].triggerType = properties.readInt(0);
        properties.triggers[i].triggerMethod = properties.readToken(0);
      }
    }
    if (properties.hasMore()) {
      // then the object id that grants name the table or view by
      properties.objectId = properties.readLong(0);
    }
    if (properties.hasMore()) {
      // then the foreign keys the table declares, and those that reference it (mirrored)
      readForeignKeys(properties, true);
      readForeignKeys(properties, false);
    }
    properties.columns = columns;
    properties.numFields = keyCount;
    properties.width = 4;
    properties.indexColumns = codecsFor(columns, keyCount, false);
    return true;
  }

  /**
   * The text of a stream's directory entry: its key count, column count and blob stream id (0 for
   * none), then each column, then a view's definition, triggers, object id and foreign keys (see
   * loadProperties).
   */
  private static final String propertiesText(StreamProperties properties, Column[] columns, int keyCount) {
    FastStringBuffer buffer = new FastStringBuffer();
    properties.reset(true);
    buffer.append(keyCount + "," + columns.length + ","
                  + (properties.fieldHandler == null ? 0 : properties.fieldHandler.properties.extent) + ",");
    for (int i = 0; i < columns.length; i++) {
      Column column = columns[i];
      properties.appendString(column.getColumnName(), buffer);
      buffer.append("," + column.getDataType() + "," + column.getPrecision() + "," + column.getScale() + ","
                    + column.getMaxInline() + ",");
      properties.appendBoolean(column.isRequired(), buffer);
      buffer.append(',');
      buffer.append(column.isClusteredOrAutoIncrement() ? column.isPrimaryKey() ? '2' : '1' : '0');
      buffer.append(',');
      properties.appendString(column.getDefault(), buffer);
      buffer.append(',');
      properties.appendBoolean(column.getDefault() != null, buffer);
      buffer.append(',');
    }
    if (properties.streamType == -16377 && properties.indexName != null) {
      properties.appendString(properties.indexName, buffer);
      buffer.append("," + properties.sortOptions + ",");
    }
    boolean keys = properties.referencedForeignKeys != null || properties.referencingForeignKeys != null;
    if (properties.viewDefinition != null || properties.triggers != null || properties.objectId != -1L || keys) {
      properties.appendString(properties.viewDefinition == null ? "" : properties.viewDefinition, buffer);
      buffer.append(',');
    }
    if (properties.triggers != null || properties.objectId != -1L || keys) {
      buffer.append((properties.triggers == null ? -1 : properties.triggers.length) + ",");
      for (int i = 0; properties.triggers != null && i < properties.triggers.length; i++) {
        properties.appendString(properties.triggers[i].triggerName, buffer);
        buffer.append("," + properties.triggers[i].triggerType + ",");
        properties.appendString(properties.triggers[i].triggerMethod, buffer);
        buffer.append(',');
      }
    }
    if (properties.objectId != -1L || keys) {
      buffer.append(properties.objectId + ",");
    }
    if (keys) {
      appendForeignKeys(properties, properties.referencedForeignKeys, buffer);
      appendForeignKeys(properties, properties.referencingForeignKeys, buffer);
    }
    return buffer.toString();
  }

  /**
   * A list of foreign keys in an entry's text: their count, then each key's name (empty for none),
   * referenced table, delete and update actions, column count and its pairs of referencing and
   * referenced columns.
   */
  private static final void appendForeignKeys(StreamProperties properties, ForeignKeyDescriptor[] keys,
                                              FastStringBuffer buffer) {
    buffer.append((keys == null ? 0 : keys.length) + ",");
    for (int i = 0; keys != null && i < keys.length; i++) {
      properties.appendString(keys[i].name == null ? "" : keys[i].name, buffer);
      buffer.append(',');
      properties.appendString(keys[i].referencedTableName, buffer);
      buffer.append("," + keys[i].deleteAction + "," + keys[i].updateAction + "," + keys[i].referencingColumns.length + ",");
      for (int j = 0; j < keys[i].referencingColumns.length; j++) {
        properties.appendString(keys[i].referencingColumns[j], buffer);
        buffer.append(',');
        properties.appendString(keys[i].referencedColumns[j], buffer);
        buffer.append(',');
      }
    }
  }

  /** Reads a list that appendForeignKeys wrote into the keys of the table (childSide) or to it. */
  private static final void readForeignKeys(StreamProperties properties, boolean childSide) {
    int count = properties.readInt(0);
    for (int i = 0; i < count; i++) {
      ForeignKeyDescriptor key = new ForeignKeyDescriptor();
      key.name = properties.readToken(0);
      if (key.name.length() == 0) {
        key.name = null;
      }
      key.referencedTableName = properties.readToken(0);
      key.deleteAction = properties.readInt(0);
      key.updateAction = properties.readInt(0);
      key.referencingColumns = new String[properties.readInt(0)];
      key.referencedColumns = new String[key.referencingColumns.length];
      for (int j = 0; j < key.referencingColumns.length; j++) {
        key.referencingColumns[j] = properties.readToken(0);
        key.referencedColumns[j] = properties.readToken(0);
      }
      properties.addForeignKey(key, childSide);
    }
  }

  /**
   * A foreign key as the table it references keeps it: it names the referencing table, tableName,
   * and its two column lists change places; mirrored back, it is the key as declared.
   */
  private static final ForeignKeyDescriptor mirrored(ForeignKeyDescriptor key, String tableName) {
    ForeignKeyDescriptor m = (ForeignKeyDescriptor) key.clone();
    m.referencedTable = null;
    m.referencedTableName = tableName;
    m.referencedColumns = key.referencingColumns;
    m.referencingColumns = key.referencedColumns;
    return m;
  }

  /** The properties found in the directory, with their columns loaded; null stays null. */
  private final StreamProperties loaded(StreamProperties properties, ConnectionBinding binding) {
    if (properties != null) {
      loadProperties(properties, properties.streamType, binding);
    }
    return properties;
  }

  /**
   * Refuses work on a stream of a database that is no longer open.
   */
  final void checkOpen(DataStoreConnection con, String name) {
    if (!open) {
      DataStoreException.raisePairFormatError(dataStore.getFileName(), con == null ? null : con.getUserName());
    }
  }

  final boolean dropStream(DataStoreConnection con, String name) {
    con.checkWritable();
    synchronized (this) {
      tables.remove(name);
      fileStreams.remove(name);
    }
    // marks the entry (and its dependent entries) deleted; Directory.dropStream brings one back
    directory.removeStreamAll(con, name, false);
    return true;
  }

  final boolean deleteStream(DataStoreConnection con, String name, Boolean force) {
    renameForeignKeys(con, name, null);
    synchronized (this) {
      tables.remove(name);
      fileStreams.remove(name);
    }
    // marks the entry deleted, as dropStream does (Directory.dropStream brings a deleted one back)
    directory.removeStreamAll(con, name, Boolean.TRUE.equals(force));
    return true;
  }

  final void setStreamFlag(DataStoreConnection con, String name, Boolean flag) {
    directory.updateStreamState(con, name, Boolean.TRUE.equals(flag) ? 1 : 0, name, 0);
  }

  final void renameStream(DataStoreConnection con, String oldName, String newName) {
    synchronized (this) {
      Object t = tables.remove(oldName);
      if (t != null) tables.put(newName, t);
    }
    directory.renameStreamPair(con, oldName, newName);
    renameForeignKeys(con, oldName, newName);
  }

  final void closeStream(DataStoreConnection con, String name) {
    synchronized (this) {
      PersistentStoreDataSet table = (PersistentStoreDataSet) tables.remove(name);
      fileStreams.remove(name);
      if (table != null && table.store != null && table.store.rowCursor != null && table.store.getDependent() != null) {
        // its blob stream closes with it: the table opened anew opens the stream again
        table.store.getDependent().close(false);
      }
      if (table != null) {
        // and so do its own streams and those of its indexes
        table.detach();
      }
    }
  }

  /** Leaves the table out of the open tables without closing it, for the data sets still on it. */
  final synchronized void forgetTable(String name) {
    tables.remove(name);
  }

  final void lockTable(DataStoreConnection con, String name) {
    con.lockTableStream(name);
  }

  final void openTable(DataStoreConnection con, String name) {
    con.openStreamAccess(name, null, 1, con.lockMaskRead, 0);
  }

  /**
   * Enters a schema in the directory (stream type -32760, which holds no rows).
   */
  final void createSchemaEntry(DataStoreConnection con, String schema, StreamProperties properties) {
    if (!streamExists(con, schema, -32760)) {
      if (con.txLog != null) {
        // the entry enters the directory in the connection's transaction
        con.startTransaction();
      }
      directory.addStream(con, schema, -32760, "", allocateStreamId(this, con.workspaceLink, true));
      con.dataStore.storeSchema(con, schema, -4, false);
    }
  }

  final void removeSchema(DataStoreConnection con, String schema) {
    directory.removeStreamAll(con, schema, false);
    con.dataStore.storeSchema(con, schema, -4, true);
  }

  /**
   * The schema part of a store name: "/APP/T1" gives "APP", an unqualified name gives null.
   */
  final String schemaOf(String name) {
    if (name == null || name.length() == 0 || name.charAt(0) != '/') {
      return null;
    }
    int end = name.indexOf('/', 1);
    return end < 0 ? null : name.substring(1, end);
  }

  /**
   * Not synchronized: a lock handle's release calls it while holding the handle, which a closing
   * connection takes while holding this owner; the Hashtable locks itself.
   */
  final PersistentStoreDataSet findTable(String name) {
    Object t = tables.get(name);
    return t instanceof PersistentStoreDataSet ? (PersistentStoreDataSet) t : null;
  }

  /** The store of the open table with row ids whose stream id is streamId, or null. */
  final synchronized StoreRowState findTableStore(int streamId) {
    for (java.util.Enumeration e = tables.elements(); e.hasMoreElements(); ) {
      Object t = e.nextElement();
      StoreRowState store = t instanceof AbstractStore ? ((AbstractStore) t).store : null;
      if (store != null && store.storeId == streamId && DataStore.hasRowIds(store.storeType)) {
        return store;
      }
    }
    return null;
  }

  /**
   * The open table whose long values (its blob stream, opened at its first use) have the stream id
   * streamId, or null.
   */
  final synchronized StoreRowState findBlobTable(int streamId) {
    for (java.util.Enumeration e = tables.elements(); e.hasMoreElements(); ) {
      Object t = e.nextElement();
      StoreRowState store = t instanceof AbstractStore ? ((AbstractStore) t).store : null;
      BlobDataStream blobs = store == null || store.rowCursor == null ? null : store.rowCursor.blobStore;
      if (blobs != null && blobs.properties != null && blobs.properties.extent == streamId) {
        return store;
      }
    }
    return null;
  }

  /** The open table one of whose indexes has the stream id streamId, or null. */
  final synchronized PersistentStoreDataSet findIndexTable(int streamId) {
    for (java.util.Enumeration e = tables.elements(); e.hasMoreElements(); ) {
      Object t = e.nextElement();
      if (t instanceof PersistentStoreDataSet && ((PersistentStoreDataSet) t).findIndexStore(streamId) != null) {
        return (PersistentStoreDataSet) t;
      }
    }
    return null;
  }

  final DataSetChain findDataSetChain(String name) {
    PersistentStoreDataSet t = findTable(name);
    return t == null ? null : t.storeDescriptor;
  }

  final synchronized BlobStreamHandle findBlobHandle(String name) {
    return (BlobStreamHandle) fileStreams.get(name);
  }

  /**
   * Creates a file stream: a blob stream under its own stream id, entered in the directory.
   */
  final FileStream createFileStream(DataStoreConnection con, String name, ConnectionBinding binding) {
    if (directory.findStreamByName(binding, name) != null) {
      // a name in use is refused, as copyStreams and undeleteStream refuse it
      DataStoreException.raiseConnectionHandleError(con, name);
    }
    int id = allocateStreamId(this, binding, true);
    BlobStreamHandle node = new BlobStreamHandle(BlobStreamHandle.createProperties(this, 0, name, id, id, 0, 0), binding);
    node.startAppend();
    directory.addStream(con, name, 8192, "", id);
    synchronized (this) {
      fileStreams.put(name, node);
    }
    return new StoreFileStream(con, node);
  }

  final FileStream getFileStream(DataStoreConnection con, String name) {
    BlobStreamHandle node = findBlobHandle(name);
    if (node == null) {
      StreamProperties p = directory.findStream(con.workspaceLink, name, 8192);
      if (p == null) {
        DataStoreException.raisePairMessageError(con.getFileName(), name);
      }
      node = new BlobStreamHandle(BlobStreamHandle.createProperties(this, 0, name, p.extent, p.extent, p.fieldOffset, p.keyCount),
                                  con.workspaceLink);
      node.ensureOpen();
      synchronized (this) {
        fileStreams.put(name, node);
      }
    }
    return new StoreFileStream(con, node);
  }

  final Object readObject(DataStoreConnection con, String name) throws java.io.IOException, ClassNotFoundException {
    java.io.ObjectInputStream in = new java.io.ObjectInputStream(getFileStream(con, name));
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }

  /**
   * Stores the object, serialized, as the file stream of the name (replacing one there).
   */
  final void writeObject(DataStoreConnection con, String name, Object value) throws java.io.IOException {
    if (streamExists(con, name, 8192)) {
      deleteStream(con, name, Boolean.TRUE);
    }
    final FileStream stream = createFileStream(con, name, con.workspaceLink);
    java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.OutputStream() {
      public void write(int b) throws java.io.IOException {
        stream.write(new byte[] { (byte) b }, 0, 1);
      }

      public void write(byte[] b, int offset, int length) throws java.io.IOException {
        stream.write(b, offset, length);
      }
    });
    out.writeObject(value);
    out.close();
  }

  final PersistentStoreDataSet findTableIndex(String name) {
    return findTable(name);
  }

  /** The directory's entries as the rows of a data set in memory, under the names callers read. */
  final StorageDataSet openDirectory(DataStoreConnection con) {
    StorageDataSet ds = new StorageDataSet();
    String[] names = { "State", "DelTime", "StoreName", "Type", "Id", "Properties", "Flags", "ModTime", "Length",
                       "BlobLength" };
    int[] types = { 3, 5, 16, 3, 4, 16, 4, 5, 5, 5 };
    for (int i = 0; i < names.length; i++) {
      ds.addColumn(names[i], types[i]);
    }
    ds.open();
    directory.copyEntries(ds);
    return ds;
  }

  /**
   * Opens the table's data for a data set: the table's shared store, with this connection's lock
   * handle on it.
   */
  final MatrixData openMatrix(DataStoreConnection con, StorageDataSet ds, MatrixData options, int include,
                              int exclude, AggManager aggManager, boolean validate) {
    String name = ds.getSchemaStoreName();
    PersistentStoreDataSet table;
    synchronized (this) {
      table = findTable(name);
      if (table == null) {
        // a table's own binding: its connection and log come and go with the locks (setConnection)
        ConnectionBinding binding = new ConnectionBinding();
        binding.connection = con;
        binding.log = con.txLog;
        table = new PersistentStoreDataSet(this, binding, name, null);
        tables.put(name, table);
      }
      // the data set of another connection's thread joins or leaves the table (closeDataSet) before
      // or after these steps, never between them
      if (ds.getColumnCount() == 0 && table.storeDescriptor != null) {
        // another data set on a table already open takes its columns too
        ds.setColumns(table.storeDescriptor.cloneColumns());
      }
      if (table.storeDescriptor != null && !table.storeDescriptor.containsSet(ds)) {
        // it joins the data sets of the table, whose streams close with the last of them (closeDataSet)
        table.storeDescriptor.addSet(ds);
      }
      table.openData(ds, !streamExists(con, name, -32768));
      // its index streams and write state, once (as ViewStore before finishOpen)
      table.initialize();
    }
    if (con.triggerFactory != null) {
      // the table's stored triggers fire on the data set's edits
      TriggerManager.setTriggers(con.triggerFactory, ds, table.properties.triggers);
    }
    bindForeignKeys(ds, table);
    ResultHandle handle = dataStore.lockManager == null ? null : dataStore.lockManager.getLockManager(con, name, 1, 0);
    if (handle != null && handle.ownerLock != table) {
      // the table whose connection a lock binds, as ViewStore does for a view's source (a table
      // opened anew after closeStream takes the place of the one dropped from the open tables)
      handle.ownerLock = table;
    }
    return new StoreMatrixData(con, table, table, handle, new DirEntry(name, 1));
  }

  /**
   * True when the data set has the same columns (names and types) as cols; with raise, a
   * mismatch is refused instead.
   */
  final boolean checkColumns(StorageDataSet ds, Column[] cols, boolean raise) {
    Column[] own = ds.getColumns();
    boolean same = own != null && cols != null && own.length == cols.length;
    for (int i = 0; same && i < cols.length; i++) {
      Column c = ds.hasColumn(cols[i].getColumnName());
      same = c != null && c.getDataType() == cols[i].getDataType();
    }
    if (!same && raise) {
      DataStoreException.raiseJoinNameError(ds.getSchemaStoreName());
    }
    return same;
  }

  /**
   * Drops the index stream that the directory row names.
   */
  final boolean dropIndexStream(DataStoreConnection con, ReadRow row) {
    return directory.createStream(con, row.getString("StoreName"), row.getShort("Type"), row.getInt("Id"));
  }

  /**
   * Rewrites the table in the sort's order: its rows are copied, in that order, into a new table
   * under tmpName, which then replaces the table.
   */
  final void sortTable(DataStoreConnection con, String name, String tmpName, SortDescriptor sort) {
    StorageDataSet source = new StorageDataSet();
    source.setStore(con);
    source.setStoreName(name);
    source.setSort(sort);
    source.open();
    StorageDataSet target = new StorageDataSet();
    target.setStore(con);
    target.setStoreName(tmpName);
    target.setColumns(source.cloneColumns());
    target.open();
    try {
      com.borland.dx.dataset.DataRow row = new com.borland.dx.dataset.DataRow(source);
      for (source.first(); source.inBounds(); source.next()) {
        source.copyTo(row);
        target.addRow(row);
      }
    } finally {
      target.close();
      source.close();
    }
    dropStream(con, name);
    renameStream(con, tmpName, name);
  }

  final void updateProperties(DataStoreConnection con, StorageDataSet ds) {
    PersistentStoreDataSet table = findTable(ds.getSchemaStoreName());
    if (table != null) {
      table.updateProperties(ds);
      // a data set's changed triggers (TriggerManager) are kept in the text of the table's entry
      // (a connection without a trigger factory loads none, see openMatrix)
      StreamProperties p = table.properties;
      if (p != null && con.triggerFactory != null && TriggerManager.getTriggers(ds) != p.triggers) {
        p.triggers = TriggerManager.getTriggers(ds);
        directory.updateStreamState(con, table.name, p.streamType, propertiesText(p, p.columns, p.numFields), 0);
        // the data set that opened the table, which SQL writes through, takes them at once, built
        // (also when it is ds: TriggerManager.addTrigger keeps a descriptor without its method)
        TriggerManager.setTriggers(con.triggerFactory, table.storeDescriptor.getDataSet(), p.triggers == null ? new TriggerDescriptor[0] : p.triggers);
      }
      if (p != null && ds.getForeignKeys() != p.referencedForeignKeys) {
        setForeignKeys(con, table, ds.getForeignKeys());
      }
    }
  }

  /**
   * A table's foreign keys are kept in the text of its entry, and each table they reference keeps
   * them too (mirrored), for its deletes and updates to reach the referencing rows; the open data
   * sets of both take the keys' listeners.
   */
  private final void setForeignKeys(DataStoreConnection con, PersistentStoreDataSet table, ForeignKeyDescriptor[] keys) {
    StreamProperties p = table.properties;
    Vector referenced = new Vector();
    for (int i = 0; i < 2; i++) {
      ForeignKeyDescriptor[] list = i == 0 ? p.referencedForeignKeys : keys;
      for (int j = 0; list != null && j < list.length; j++) {
        if (!referenced.contains(list[j].referencedTableName)) {
          referenced.addElement(list[j].referencedTableName);
        }
      }
    }
    p.referencedForeignKeys = keys;
    for (int i = 0; i < referenced.size(); i++) {
      String name = (String) referenced.elementAt(i);
      PersistentStoreDataSet other = findTable(name);
      StreamProperties q = other != null ? other.properties : getStreamProperties(con, name, (short) -32768);
      if (q == null) {
        continue;
      }
      // the referenced table drops the keys of this table it kept, and takes them as they are now
      dropReferencingKeys(q, table.name);
      for (int j = 0; keys != null && j < keys.length; j++) {
        if (keys[j].referencedTableName.equals(name)) {
          q.addForeignKey(mirrored(keys[j], table.name), false);
        }
      }
      if (q != p) {
        directory.updateStreamState(con, name, q.streamType, propertiesText(q, q.columns, q.numFields), 0);
        if (other != null) {
          bindForeignKeys(other);
        }
      }
    }
    directory.updateStreamState(con, table.name, p.streamType, propertiesText(p, p.columns, p.numFields), 0);
    bindForeignKeys(table);
  }

  /**
   * The tables a table's foreign keys join it to keep the keys under its name (setForeignKeys):
   * when the table is dropped (newName null) the tables it references drop its keys, and when it
   * has been renamed the keys on both sides name it newName. A table another table's key references
   * is not dropped (its own keys to itself are no bar).
   */
  final void renameForeignKeys(DataStoreConnection con, String name, String newName) {
    String current = newName == null ? name : newName;
    PersistentStoreDataSet table = findTable(current);
    StreamProperties p = table != null ? table.properties : getStreamProperties(con, current, (short) -32768);
    for (int i = 0; newName == null && p != null && p.referencingForeignKeys != null && i < p.referencingForeignKeys.length; i++) {
      if (!p.referencingForeignKeys[i].referencedTableName.equals(name)) {
        DataStoreException.raiseTripleConnectionError(con, name, p.referencingForeignKeys[i].referencedTableName, name);
      }
    }
    Vector others = new Vector();
    for (int i = 0; p != null && i < (newName == null ? 1 : 2); i++) {
      ForeignKeyDescriptor[] list = i == 0 ? p.referencedForeignKeys : p.referencingForeignKeys;
      for (int j = 0; list != null && j < list.length; j++) {
        String other = list[j].referencedTableName.equals(name) ? current : list[j].referencedTableName;
        if (!others.contains(other)) {
          others.addElement(other);
        }
      }
    }
    for (int i = 0; i < others.size(); i++) {
      String other = (String) others.elementAt(i);
      PersistentStoreDataSet o = findTable(other);
      StreamProperties q = o != null ? o.properties : getStreamProperties(con, other, (short) -32768);
      if (q == null) {
        continue;
      }
      if (newName == null) {
        dropReferencingKeys(q, name);
      }
      for (int side = 0; newName != null && side < 2; side++) {
        ForeignKeyDescriptor[] list = side == 0 ? q.referencedForeignKeys : q.referencingForeignKeys;
        for (int j = 0; list != null && j < list.length; j++) {
          if (list[j].referencedTableName.equals(name)) {
            list[j].referencedTableName = newName;
          }
        }
      }
      directory.updateStreamState(con, other, q.streamType, propertiesText(q, q.columns, q.numFields), 0);
      if (o != null) {
        bindForeignKeys(o);
      }
    }
  }

  /** q keeps the keys of the tables that reference it, but for those of the table named name. */
  private static final void dropReferencingKeys(StreamProperties q, String name) {
    ForeignKeyDescriptor[] old = q.referencingForeignKeys;
    q.referencingForeignKeys = null;
    for (int j = 0; old != null && j < old.length; j++) {
      if (!old[j].referencedTableName.equals(name)) {
        q.addForeignKey(old[j], false);
      }
    }
  }

  /** The data sets of the open table take its foreign keys anew. */
  private final void bindForeignKeys(PersistentStoreDataSet table) {
    StorageDataSet[] sets = table.storeDescriptor == null ? null : table.storeDescriptor.sets;
    for (int i = 0; sets != null && i < sets.length; i++) {
      bindForeignKeys(sets[i], table);
    }
  }

  /**
   * ds takes the foreign keys its table declares, and the listeners of those and of the keys of
   * other tables that reference it (ForeignKeyEditListener.bind).
   */
  private static final void bindForeignKeys(StorageDataSet ds, PersistentStoreDataSet table) {
    ForeignKeyDescriptor[] referencing = table.properties.referencingForeignKeys;
    ForeignKeyDescriptor[] keys = referencing == null ? null : new ForeignKeyDescriptor[referencing.length];
    String[] names = referencing == null ? null : new String[referencing.length];
    for (int i = 0; keys != null && i < keys.length; i++) {
      keys[i] = mirrored(referencing[i], table.name);
      names[i] = referencing[i].referencedTableName;
    }
    ForeignKeyEditListener.bind(ds, table.properties.referencedForeignKeys, keys, names);
  }

  final StorageDataSet[] emptyTable(DataStoreConnection con, StorageDataSet ds) {
    String name = ds.getSchemaStoreName();
    Column[] columns = ds.cloneColumns();
    dropStream(con, name);
    StorageDataSet fresh = new StorageDataSet();
    fresh.setColumns(columns);
    fresh.setStoreName(name);
    fresh.setStore(con);
    fresh.open();
    return new StorageDataSet[] { fresh };
  }

  final DataStoreRowCursor openStreamCursor(DataStoreConnection con, String name) {
    PersistentStoreDataSet table = findTable(name);
    // opened again when another connection's DDL closes it meanwhile (DataSetChain.closeAll)
    while (table == null || !readsTable(con, table)) {
      // each connection reads the table through a data set of its own in the table's chain, so the
      // table stays open until the last of them closes (closeDataSet)
      StorageDataSet ds = new StorageDataSet();
      ds.setStoreName(name);
      ds.setStore(con);
      ds.open();
      // the statements lock the table themselves (SqlHelp.lockDataSet)
      ((StoreMatrixData) MatrixData.getData(ds)).releaseOpenLock();
      table = findTable(name);
    }
    return ((AbstractStore) table).cursor;
  }

  /**
   * True when con has an open data set of the table. Within a prepare, its connection lock is then
   * held until the prepare ends, so that another connection's DDL closes it after the prepare
   * (DataSetChain.closeAll); false when that DDL closed it first.
   */
  final boolean holdWhilePreparing(DataStoreConnection con, String name) {
    PersistentStoreDataSet table = findTable(name);
    StorageDataSet ds = table == null ? null : openDataSet(con, table);
    StoreMatrixData data = ds == null || con.preparing == null ? null : StoreMatrixData.lockFor(ds, con);
    if (data != null) {
      con.preparing.addElement(data);
    }
    return data != null || ds != null && con.preparing == null;
  }

  /** True when the table's chain holds an open data set of con's. */
  private boolean readsTable(DataStoreConnection con, PersistentStoreDataSet table) {
    return openDataSet(con, table) != null;
  }

  /** con's open data set in the table's chain, or null. */
  private synchronized StorageDataSet openDataSet(DataStoreConnection con, PersistentStoreDataSet table) {
    StorageDataSet[] sets = table.storeDescriptor == null ? null : table.storeDescriptor.sets;
    for (int i = 0; sets != null && i < sets.length; i++) {
      if (sets[i].getStore() == con && sets[i].isOpen()) {
        return sets[i];
      }
    }
    return null;
  }

  /**
   * True when ds is another connection's data set of a table, or other data sets read the table
   * beside it: it stays open while con's statements go on, and closes with its connection
   * (closeDataSets).
   */
  final synchronized boolean isShared(DataStoreConnection con, StorageDataSet ds) {
    MatrixData data = MatrixData.getData(ds);
    DataSetChain chain = data instanceof StoreMatrixData ? ((StoreMatrixData) data).indexes.storeDescriptor : null;
    return chain != null && chain.sets != null && (ds.getStore() != con || chain.sets.length > 1);
  }

  final DataStoreRowCursor openCursor(DataStoreConnection con, String name, Column[] shape, int typeFlags) {
    StorageDataSet ds = new StorageDataSet();
    ds.setColumns(shape);
    ds.setStoreName(name);
    ds.setStore(con);
    ds.open();
    return openStreamCursor(con, name);
  }

  /**
   * The owner's own store: its directory.
   */
  final StoreRowState getStore() {
    return directory;
  }

  /**
   * The sort of an index stream: its key columns, directions, locale and options.
   */
  final SortDescriptor getSort(StreamProperties properties) {
    Column[] columns = properties.getColumns();
    if (columns == null || properties.getIndexName() == null) {
      return null;
    }
    String[] keys = new String[columns.length];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = columns[i].getColumnName();
    }
    Locale locale = properties.getSortLocale();
    return new SortDescriptor(properties.getIndexName(), keys, properties.getDescending(),
                              locale == null ? null : locale.toString(), properties.getSortOptions());
  }

  /**
   * Refuses a name that an existing stream already has.
   */
  final void validateNewName(DataStoreConnection con, String name) {
    if (streamExists(con, name, 0) || streamExists(con, name, -32768)) {
      DataStoreException.raiseConnectionHandleError(con, name);
    }
  }

  /**
   * The number of blocks the database file holds.
   */
  final int blockCount() {
    return (int) (BlockStream.getAbsoluteFile(dataStore.getFileName()).length() / dataStore.blockSize);
  }

  /**
   * The shared block cache the owner's streams keep their blocks in.
   */
  final RowCache getBlockTable() {
    return blocks;
  }

  final int blockIdFor(int cacheId) {
    return cacheId;
  }

  final void save(ConnectionBinding binding, StoreRowState state) {
    directory.writeRowStats(binding, state);
  }

  final void discard(StoreRowState state) {
    synchronized (this) {
      for (java.util.Enumeration e = tables.keys(); e.hasMoreElements(); ) {
        Object key = e.nextElement();
        Object t = tables.get(key);
        if (t instanceof AbstractStore && ((AbstractStore) t).store == state) {
          tables.remove(key);
        }
      }
    }
  }

  final void unregister(ConnectionBinding binding, StoreRowState state) {
    discard(state);
  }

  /**
   * Creates a store of rows with the given columns, the first keyCount of them its key, under a
   * newly allocated stream id (a temporary or work store that the directory does not list).
   */
  final StoreRowState createRowState(Object a, Object b, Object c, Object d, Object e, Object f, Object g,
                                     Object h, Object i, int queryFlags, int extent, int streamType, int keyCount,
                                     Column[] columns, int fieldOffset, Object fieldHandler, DataStoreConnection con,
                                     Object listener) {
    ColumnCodec[] codecs = codecsFor(columns, keyCount, true);
    int id = allocateStreamId(this, con.workspaceLink, false);
    StreamProperties properties = new StreamProperties(this, null, streamType, queryFlags | 8, id, keyCount, codecs,
                                                       4, 0, fieldOffset, null, 0L, 0);
    StoreRowState state = new StoreRowState();
    state.create(properties, con.workspaceLink);
    return state;
  }

  // ---------------------------------------------------------------- column codecs

  /**
   * The codec that stores a column of the given type in rows and keys.
   */
  static final ColumnCodec createCodec(Column column, boolean key, boolean descending, int maxInline,
                                       boolean caseInsensitive, boolean nullsFirst, Object collator,
                                       Locale locale, Object filter, int version, int options,
                                       boolean fixed, boolean temporary) {
    ColumnCodec codec = newCodec(column, maxInline, locale, version);
    // a clustered column (a single INT or LONG primary key) holds the row ids, as an autoincrement one
    codec.autoIncrement = column.isClusteredOrAutoIncrement();
    return codec;
  }

  /**
   * The codec of a sort key column; the key's own type decides its coding.
   */
  static final ColumnCodec createKeyColumn(Column column, boolean key, boolean inline, int maxInline,
                                           boolean caseInsensitive, boolean descending, Locale locale,
                                           Object filter, int type, int version, int options,
                                           boolean fixed, boolean temporary) {
    return createCodec(column, key, descending, maxInline, caseInsensitive, false, null, locale, filter,
                       version, options, fixed, temporary);
  }

  private static final ColumnCodec newCodec(Column column, int maxInline, Locale locale, int version) {
    switch (column.getDataType()) {
      case 2:
      case 3:
        // a TINYINT (2) or SMALLINT (3) keeps its null in its header byte, as an INT
        return new ShortElement(column.getDataType() == 2 ? 1 : 0);
      case 5:
        return new AsciiLongField();
      case 6:
        return new FloatField();
      case 7:
        return new DoubleColumn();
      case 10:
        // its digits (the column's precision, 72 when unknown), fixed scale, and byte width chosen
        return new DecimalElement(column.getPrecision(), column.getScale(), -1);
      case 11:
        return new BooleanColumnCodec();
      case 12:
      case 18:
        // its inline limit, as a string's (longer values go to the blob stream)
        return new WrappedKeyElement(column.getMaxInline() > 0 ? column.getMaxInline() : Math.max(16, maxInline));
      case 13:
        // the date codecs take the date mode of the format
        return new DateColumnCodec(DateTimeUtil.dateModeFor(version));
      case 14:
        return new TimeElement(DateTimeUtil.dateModeFor(version));
      case 15:
        return new TimestampElement(DateTimeUtil.dateModeFor(version));
      case 16:
        if (locale != null) {
          return new CollatedStringCodec(column.getPrecision(), maxInline, locale, version);
        }
        // its inline limit (strings longer go to the blob stream)
        return new StringColumnCodec(column.getMaxInline() > 0 ? column.getMaxInline() : Math.max(16, maxInline), null);
      case 17:
        return new SerializedColumn(maxInline, null);
      default:
        return new IntColumnCodec();
    }
  }

  static final String[] getKeyNames(SortDescriptor sort) {
    return sort == null ? null : sort.getKeys();
  }

  // ---------------------------------------------------------------- blocks

  final CacheEntry readBlock(int cacheId, VersionedNode node) {
    return blocks.acquireSlot(cacheId, dataStore.blockSize, this, node);
  }

  /** The block's one cached copy (a new slot would hide the copy the store already changed). */
  final CacheEntry pin(int cacheId, StoreRowState state) {
    return getPage(cacheId, state);
  }

  final void touchBlock(int cacheId) {
    for (CacheEntry entry = blocks.bucketHead(cacheId); entry != null; entry = entry.next) {
      if (entry.cacheId == cacheId && entry.owner == this) entry.flags |= 0x10;
    }
  }

  /**
   * The log's record at lsn holds the block's changes: the block goes to the file now, from the
   * connection that made them (another connection's statement may be changing other blocks, whose
   * records are still to come), and leaves the reader's dirty list, so its next change links it
   * again.
   */
  final void releaseDirty(CacheEntry entry, long lsn) {
    blocks.releaseSlot(entry, 0);
    entry.flags &= ~0x10;
    if (!readOnly && entry.cacheId > 0) {
      writeToFile(entry);
    }
  }

  /** A checkpoint's flush: every cached block goes to the file, which is then forced to the disk. */
  final void checkpoint(long lsn) {
    blocks.syncOwner(this);
    writeBlocks();
    file().sync();
  }

  final void flush() {
    DatabaseEngine log = dataStore.accessor;
    if (log == null) {
      blocks.flushRows(this, Integer.MAX_VALUE);
      return;
    }
    // the log before the cache, as a log write takes them (a block written here first flushes the
    // log): the other way round it deadlocked with another connection's log write
    synchronized (log.lock) {
      synchronized (log) {
        blocks.flushRows(this, Integer.MAX_VALUE);
      }
    }
  }

  // ---------------------------------------------------------------- cache owner

  boolean attach(int mode, ConnectionState requester, CacheListener transaction) {
    return requester == this || requester.owner == this;
  }

  boolean canEvict(CacheEntry entry) {
    return true;
  }

  boolean canFlush(CacheEntry entry) {
    return !readOnly;
  }

  String describe() {
    return dataStore.getFileName();
  }

  boolean isOpen() {
    return open;
  }

  /** A block leaving the cache is written to the file first. */
  void release(CacheEntry entry) {
    if (!readOnly && entry.cacheId > 0) {
      writeToFile(entry);
    }
  }

  void flush(CacheEntry entry) {
    markChanged();
  }

  boolean canCommit(CacheEntry entry) {
    return true;
  }

  boolean canDelete(CacheEntry entry) {
    return !readOnly;
  }

  boolean canWrite(CacheEntry entry) {
    return !readOnly;
  }

  boolean isCompatible(VersionedNode node, CacheEntry entry) {
    return true;
  }

  boolean isVisible(CacheEntry entry) {
    return entry.owner == this || entry.owner == baseOwner;
  }

  void flushPending() {
  }

  // ---------------------------------------------------------------- H3: blocks and pages
  /** Blocks freed for reuse, and blocks of temporary stores. */
  private java.util.BitSet freeBlocks = new java.util.BitSet();
  private java.util.BitSet tempBlocks = new java.util.BitSet();
  private static int sessionCount;
  private final int sessionId = nextSessionId();

  private static synchronized int nextSessionId() {
    return ++sessionCount;
  }
  /** The session whose id marks the blocks this owner holds. */
  final StoreOwner session = this;

  final int getId() {
    return sessionId;
  }

  final int getBlockSize() {
    return dataStore.blockSize;
  }

  /** The bytes a page of a store may use. */
  final int getBlockLimit() {
    return dataStore.blockSize;
  }

  final synchronized boolean isTempBlock(int block) {
    return tempBlocks.get(block);
  }

  /**
   * A free block for the store's page: a freed one, else one past the file's end.
   */
  final synchronized int allocatePage(StoreRowState state, ConnectionBinding binding, boolean temp) {
    int block = freeBlocks.nextSetBit(1);
    if (block < 0) {
      block = Math.max(file().blockCount, nextBlock);
    }
    freeBlocks.clear(block);
    nextBlock = Math.max(nextBlock, block + 1);
    tempBlocks.set(block, temp);
    CacheEntry page = getPage(block, state);
    java.util.Arrays.fill(page.data, (byte) 0);
    page.status |= 4;
    return block;
  }
  private int nextBlock = 16;

  /** The database file, opened here when the directory reads blocks before openStore sets it. */
  private StoreFile file() {
    if (storeFile == null) {
      storeFile = new StoreFile(dataStore.getFileName(), dataStore.formatVersion, dataStore.blockSize, readOnly, directory, dataStore.cipher);
    }
    return storeFile;
  }

  /**
   * While the file is closed its free blocks are listed in it: block 1, which holds no stream, and
   * as many free blocks as the list needs more, each with FREE_LIST at byte 16, the file's block
   * count, the next block of the list (0 at its end), its count of ids, a CRC of those and the ids.
   * The list is written when the store shuts down, after its last blocks, and taken back and cleared
   * in the file when the file opens for writing, so a process that ends without shutting the store
   * down leaves no list that its writes have outdated; a list that does not check out is dropped.
   */
  private static final int FREE_LIST = 0x46524545;

  private final int freeListIds() {
    return (dataStore.blockSize - 36) / 4;
  }

  private static long freeListCrc(byte[] data, int count) {
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(data, 16, 16);
    crc.update(data, 36, 4 * count);
    return crc.getValue() & 0xFFFFFFFFL;
  }

  /** At shutdown: writes the cached blocks, then the list of the free blocks (FREE_LIST). */
  final synchronized void saveFreeBlocks() {
    if (readOnly || !open) {
      return;
    }
    checkpoint(0L);
    // written, the blocks leave the shared cache, whose evictions would write them over the store reopened
    blocks.removeOwnerSlots(this, null, true);
    StoreFile file = file();
    java.util.BitSet free = freeBlocks.get(0, file.blockCount);
    free.clear(0, 16);
    int[] ids = new int[free.cardinality()];
    for (int id = free.nextSetBit(0), n = 0; id >= 0; id = free.nextSetBit(id + 1)) {
      ids[n++] = id;
    }
    if (ids.length == 0) {
      return;
    }
    int per = freeListIds();
    // the list's own blocks after block 1 are its last ids, free once it is read back
    int blocks = (ids.length + per - 1) / per;
    CacheEntry entry = new CacheEntry(1, this, new byte[dataStore.blockSize], null);
    for (int i = 0; i < blocks; i++) {
      int count = Math.min(per, ids.length - i * per);
      java.util.Arrays.fill(entry.data, (byte) 0);
      entry.cacheId = i == 0 ? 1 : ids[ids.length - i];
      DbxFieldPacker.packInt(entry.data, 16, FREE_LIST);
      DbxFieldPacker.packInt(entry.data, 20, file.blockCount);
      DbxFieldPacker.packInt(entry.data, 24, i + 1 < blocks ? ids[ids.length - i - 1] : 0);
      DbxFieldPacker.packInt(entry.data, 28, count);
      for (int k = 0; k < count; k++) {
        DbxFieldPacker.packInt(entry.data, 36 + 4 * k, ids[i * per + k]);
      }
      DbxFieldPacker.packInt(entry.data, 32, (int) freeListCrc(entry.data, count));
      file.writeBlock(entry);
    }
    file.sync();
  }

  /** Takes back the list of free blocks the file holds (saveFreeBlocks) and clears it in the file. */
  private void loadFreeBlocks() {
    StoreFile file = file();
    if (file.blockCount < 2) {
      return;
    }
    CacheEntry entry = new CacheEntry(1, this, new byte[dataStore.blockSize], null);
    file.readBlock(entry);
    if (DbxFieldPacker.unpackInt(entry.data, 16) != FREE_LIST) {
      return;
    }
    java.util.BitSet found = new java.util.BitSet();
    java.util.BitSet read = new java.util.BitSet();
    boolean whole = false;
    list:
    for (int block = 1; ; ) {
      read.set(block);
      byte[] data = entry.data;
      int count = DbxFieldPacker.unpackInt(data, 28);
      if (DbxFieldPacker.unpackInt(data, 16) != FREE_LIST || DbxFieldPacker.unpackInt(data, 20) != file.blockCount
          || count < 0 || count > freeListIds() || (DbxFieldPacker.unpackInt(data, 32) & 0xFFFFFFFFL) != freeListCrc(data, count)) {
        break;
      }
      for (int k = 0; k < count; k++) {
        int id = DbxFieldPacker.unpackInt(data, 36 + 4 * k);
        if (id < 16 || id >= file.blockCount) {
          break list;
        }
        found.set(id);
      }
      block = DbxFieldPacker.unpackInt(data, 24);
      if (block == 0) {
        whole = true;
        break;
      }
      if (block < 16 || block >= file.blockCount || read.get(block)) {
        break;
      }
      entry.cacheId = block;
      file.readBlock(entry);
    }
    // the list's blocks after block 1 are among its ids
    read.clear(1);
    read.andNot(found);
    if (whole && read.isEmpty()) {
      freeBlocks.or(found);
    }
    java.util.Arrays.fill(entry.data, (byte) 0);
    entry.cacheId = 1;
    file.writeBlock(entry);
    file.sync();
  }

  final synchronized void freePage(int block, StoreRowState state, ConnectionBinding binding) {
    freeBlocks.set(block);
    tempBlocks.clear(block);
  }

  /**
   * The page's cached block, read from the file when not cached.
   */
  final CacheEntry getPage(int block, VersionedNode state) {
    CacheEntry page = blocks.findSlot(block, this, state);
    if (page != null) {
      return page;
    }
    synchronized (blocks) {
      // A held or changed block stays the one copy: the node takes it over.
      for (page = blocks.bucketHead(block); page != null; page = page.next) {
        if (page.cacheId == block && page.owner == this) {
          page.state = state;
          page.version = state.version;
          return page;
        }
      }
      page = blocks.acquireSlot(block, dataStore.blockSize, this, state);
    }
    file().readBlock(page);
    // read in full, the block is no longer a new one being filled (StoreRowState.updateRow)
    page.clearLocked();
    return page;
  }

  /** The open file stream with the stream id. */
  final synchronized BlobStreamHandle findBlobHandle(int streamId) {
    for (java.util.Enumeration e = fileStreams.elements(); e.hasMoreElements(); ) {
      BlobStreamHandle node = (BlobStreamHandle) e.nextElement();
      if (node.handle != null && node.handle.storeId == streamId) {
        return node;
      }
    }
    return null;
  }

  final CacheEntry openEntry(int block, TxListener listener) {
    return getPage(block, listener);
  }

  /** Replays a logged block allocation (alloc) or release from the log. */
  final synchronized void redoBlockAlloc(LogReader log, int block, long lsn, boolean alloc) {
    freeBlocks.set(block, !alloc);
    nextBlock = Math.max(nextBlock, block + 1);
  }

  final synchronized void undoAllocBlock(int block, ConnectionBinding binding) {
    freeBlocks.set(block);
  }

  final synchronized void undoDeleteBlock(int block, ConnectionBinding binding) {
    freeBlocks.clear(block);
  }

  /** Replays a stream's creation: its id is taken. */
  final synchronized void redoNewStream(ConnectionBinding binding, int streamId) {
    nextStreamId = Math.max(nextStreamId, streamId + 1);
  }

  // ---------------------------------------------------------------- tables, indexes and views

  /** The owner keeps the streams of stored classes itself, and converts its directory between versions. */
  final StoreOwner classStore = this;
  final StoreOwner schemaConverter = this;

  private final ColumnCodec[] codecsFor(Column[] columns, int keyCount, boolean temporary) {
    ColumnCodec[] codecs = new ColumnCodec[columns.length];
    for (int k = 0; k < columns.length; k++) {
      // a string is kept in the row up to its declared width (as UTF-16, within a quarter block);
      // longer values need a blob stream
      int inline = columns[k].getDataType() == com.borland.dx.dataset.Variant.STRING && columns[k].getPrecision() > 0
          ? Math.min(Math.max(64, columns[k].getPrecision() * 2 + 8), dataStore.blockSize / 4) : 64;
      // a stored TINYINT or SMALLINT without the inline width SQL gives it (DataStoreModel.applyColumnType),
      // as in a table made before, fills two bytes and keeps no null
      int type = columns[k].getDataType();
      codecs[k] = !temporary && (type == 2 || type == 3) && columns[k].getMaxInline() < 0 ? new ShortFieldCodec()
          : createCodec(columns[k], k < keyCount, false, inline, false, false, null, getLocale(), null,
                        dataStore.codecFlags, dataStore.codecOptions, false, temporary);
    }
    return codecs;
  }

  /**
   * Creates a stream of rows of the given type under a new stream id; a named stream is entered in
   * the directory, with its columns, so that it opens again.
   */
  private final StoreRowState newStream(DataStoreConnection con, String name, int type, int queryFlags, Column[] columns,
                                        int keyCount, ConnectionBinding binding) {
    return newStream(con, name, type, queryFlags, columns, keyCount, binding, null);
  }

  /** A view: the directory entry (-32760) of its columns and its definition, which SQL reads it through. */
  final void createView(DataStoreConnection con, String name, Column[] columns, String definition) {
    newStream(con, name, -32760, 0, columns, 0, con.workspaceLink, definition);
  }

  private final StoreRowState newStream(DataStoreConnection con, String name, int type, int queryFlags, Column[] columns,
                                        int keyCount, ConnectionBinding binding, String viewDefinition) {
    if (name != null && con.txLog != null) {
      // a named stream enters the directory in the connection's transaction
      con.startTransaction();
    }
    long objectId = -1L;
    if (name != null && (type == -32768 || type == -32760) && !name.startsWith("/SYS/") && !con.systemAccess && con.getVersion() >= 720896) {
      // a table or view gets the object id its grants name it by (a copy brings its own,
      // createTable), and its creator every right on it; before its stream id, so that a refused
      // one takes no block
      objectId = objectManager.assign(con, name, null);
      security.grantCreator(con, objectId, 1);
    }
    int id = allocateStreamId(this, binding, name != null);
    StreamProperties p = new StreamProperties(this, name, type, queryFlags, id, keyCount,
                                              codecsFor(columns, keyCount, name == null), 4, 0, 0, null, 0L, 0);
    p.columns = columns;
    p.viewDefinition = viewDefinition;
    p.objectId = objectId;
    if (viewDefinition == null && hasBlobColumns(columns)) {
      // values too long for a row go to the stream's blob stream (as the directory's own)
      p.fieldHandler = newBlobStream(name, binding, name != null);
    }
    StoreRowState state = new StoreRowState();
    state.create(p, binding);
    if (name != null) {
      directory.addStream(con, name, type, propertiesText(p, columns, keyCount), id);
      // logged through the store's own binding, which a store without transactions has not
      save(state.context, state);
    }
    return state;
  }

  /** True when a value of one of the columns may be too long for a row: a string, binary or object. */
  private static final boolean hasBlobColumns(Column[] columns) {
    for (int i = 0; i < columns.length; i++) {
      int type = columns[i].getDataType();
      if (type == com.borland.dx.dataset.Variant.INPUTSTREAM || type == com.borland.dx.dataset.Variant.STRING
          || type == com.borland.dx.dataset.Variant.OBJECT || type == com.borland.dx.dataset.Variant.BYTE_ARRAY) {
        return true;
      }
    }
    return false;
  }

  /** A new blob stream under the name, with a stream id taken from the directory when listed. */
  final BlobDataStream newBlobStream(String name, ConnectionBinding binding, boolean listed) {
    int blobId = allocateStreamId(this, binding, listed);
    BlobDataStream blobs = new BlobDataStream(BlobDataStream.createProperties(this, 0, name, blobId, blobId, 0, 0), binding, true);
    blobs.startAppend();
    return blobs;
  }

  /** Opens the named stream of the type, or null when the directory has none. */
  private final StoreRowState openStream(String name, int type, ConnectionBinding binding) {
    StreamProperties p = loaded(directory.findStream(binding, name, type), binding);
    return p == null ? null : new StoreRowState(p, binding);
  }

  /**
   * Opens the table's store for the data set, creating it when create is set and none exists; the
   * map of the data set's columns onto the stored ones is returned (null: they are the same).
   */
  final ColumnMap openTable(StorageDataSet ds, PersistentStoreDataSet table, int type, int queryFlags, int extent,
                            boolean create, DataStoreConnection con, ConnectionBinding binding) {
    String name = ds.getSchemaStoreName();
    checkOpen(con, name);
    StreamProperties p = loaded(directory.findStream(binding, name, type), binding);
    ColumnMap map = null;
    if (p == null) {
      if (!create) {
        DataStoreException.raiseTableError(name);
      }
      if (name.startsWith("/TEMP/")) {
        // a query's temporary table: a work store that the directory does not list and the log
        // does not record, kept only among the open tables
        table.attach2(newStream(con, null, type, queryFlags | 8, ds.cloneColumns(), 0, null));
      } else {
        table.attach2(newStream(con, name, type, queryFlags, ds.cloneColumns(), 0, binding));
      }
    } else {
      if (ds.getColumnCount() == 0 && p.columns != null) {
        // a table opened by name takes its stored columns
        Column[] columns = new Column[p.columns.length];
        for (int i = 0; i < columns.length; i++) {
          columns[i] = p.columns[i].cloneColumn();
        }
        ds.setColumns(columns);
      }
      table.attach2(new StoreRowState(p, binding));
      if (p.columns != null) {
        map = p.fieldIndexes == null ? new ColumnMap(ds, p.columns) : new ColumnMap(ds, p.columns, p.fieldIndexes);
      }
    }
    table.properties = table.store.pageStream.properties;
    table.storeDescriptor = new DataSetChain(name, ds, table);
    synchronized (this) {
      tables.put(name, table);
    }
    return map;
  }

  /** Renames a key column in the stream's stored properties. */
  final void renameKeys(DataStoreConnection con, StoreRowState store, String oldName, String newName) {
    StreamProperties p = store == null ? null : directory.findStream(con.workspaceLink, store.name, store.storeType);
    if (p != null && p.columns != null) {
      for (int i = 0; i < p.columns.length; i++) {
        if (p.columns[i].getColumnName().equalsIgnoreCase(oldName)) {
          p.columns[i].setColumnName(newName);
        }
      }
      save(con.workspaceLink, store);
    }
  }

  /** Renames a key column in the stream of the given id, when one of the open tables holds it. */
  final void renameKeys(DataStoreConnection con, int streamId, String oldName, String newName) {
    for (java.util.Enumeration e = tables.elements(); e.hasMoreElements(); ) {
      Object t = e.nextElement();
      if (t instanceof AbstractStore && ((AbstractStore) t).store != null && ((AbstractStore) t).store.storeId == streamId) {
        renameKeys(con, ((AbstractStore) t).store, oldName, newName);
      }
    }
  }

  /**
   * The restructured table's rows were copied into a stream of its new columns, which took its name
   * (RestructureLoader): the table is bound to that stream, whose columns need no map.
   */
  final void commitRestructure(DataStoreConnection con, StorageDataSet ds, PersistentStoreDataSet table,
                               StreamProperties properties) {
    StreamProperties old = table.properties;
    if (old != null && (old.triggers != null || old.objectId != properties.objectId
                        || old.referencedForeignKeys != null || old.referencingForeignKeys != null)) {
      // the table keeps its triggers, the object id its grants name it by and its foreign keys, in
      // its entry's text
      if (properties.objectId != -1L && properties.objectId != old.objectId) {
        objectManager.dropObject(con, properties.objectId);
      }
      properties.triggers = old.triggers;
      properties.objectId = old.objectId;
      properties.referencedForeignKeys = old.referencedForeignKeys;
      properties.referencingForeignKeys = old.referencingForeignKeys;
      directory.updateStreamState(con, table.name, properties.streamType, propertiesText(properties, properties.columns, properties.numFields), 0);
    }
    table.detach();
    table.memoryIndex = null;
    table.attach2(new StoreRowState(properties, table.context));
    table.properties = table.store.pageStream.properties;
    table.setView(null);
    table.initCursor(ds.getColumns());
    table.store.cursor = table;
    synchronized (this) {
      tables.put(table.name, table);
    }
    markChanged();
  }

  private static final String indexName(String table, SortDescriptor sort) {
    return sort == null || sort.getIndexName() == null ? null : table + "/" + sort.getIndexName();
  }

  final boolean dropIndex(DataStoreConnection con, String table, SortDescriptor sort, RowFilterListener filter) {
    String name = indexName(table, sort);
    return name != null && directory.dropStream(con, name, -16383);
  }

  final StoreRowState findFetchIndex(String table, PersistentStoreDataSet ds) {
    return openStream(table + "/fetch", -16377, ds.context);
  }

  final void freeFetchIndex(DataStoreConnection con, String table, StoreRowState store) {
    directory.dropStream(con, table + "/fetch", -16377);
  }

  final void removeIndex(DataStoreConnection con, String table, StoreRowState store) {
    if (store != null && store.name != null) {
      directory.dropStream(con, store.name, store.storeType);
    }
  }

  /** Drops the streams named by the table's columns (their index and blob streams). */
  final void dropStreams(DataStoreConnection con, String table, String[] names) {
    for (int i = 0; i < names.length; i++) {
      directory.dropStream(con, table + "/" + names[i], 0);
    }
  }

  /** Opens the table's index stream of the type, when it exists, and attaches it to the table. */
  final void openIndexStream(PersistentStoreDataSet table, int type) {
    // the table's stream of inserted rows goes under the table's own name (createIndexStream)
    StoreRowState store = openStream(type == -16381 ? table.name : table.name + "/" + type, type, table.context);
    if (store != null) {
      SortDescriptor sort = new SortDescriptor(new String[0]);
      table.attachIndex(table, new SortedRowCursor(table.storeDescriptor, table, store, null, null, sort, 4, 1), 4);
    }
    // the table's named indexes: streams of its own name and the type (createSortStore)
    for (StreamProperties p = directory.findProperties(table.context, table.name, type); p != null; p = p.copy) {
      if (loaded(p, table.context).getIndexName() != null) {
        String[] keys = new String[p.columns.length - 1];
        for (int i = 0; i < keys.length; i++) {
          keys[i] = p.columns[i].getColumnName();
        }
        SortDescriptor sort = new SortDescriptor(p.getIndexName(), keys, null, null, p.getSortOptions());
        table.attachIndex(table, new SortedRowCursor(table.storeDescriptor, table, new StoreRowState(p, table.context), null, null, sort, 0, 0), 0);
      }
    }
  }

  final StoreRowState createIndexStream(DataStoreConnection con, DataSetChain chain, SortDescriptor sort, Object filter,
                                        int lockCode, int lockTime, int type, ConnectionBinding binding) {
    // an unnamed one (the table's stream of inserted rows) is entered under the table's own name and
    // its type, as the table's other streams are, so that it goes with the table when that is
    // dropped, renamed or brought back (Directory.removeStreamAll, renameStreamPair, dropStream)
    String name = sort.getIndexName() == null ? chain.storeName : chain.storeName + "/" + sort.getIndexName();
    Column[] key = sortKey(chain, sort);
    return newStream(con, name, type, 0, key, key.length, binding);
  }

  final StoreRowState openOverflowStream(StorageDataSet ds, int type, PersistentStoreDataSet table) {
    return openAuxStream(ds, type, -16379, table);
  }

  /** Opens the table's auxiliary stream of the type, creating it on first use. */
  final StoreRowState openAuxStream(StorageDataSet ds, int type, int streamType, PersistentStoreDataSet table) {
    String name = table.name + "/" + type;
    StoreRowState store = openStream(name, streamType, table.context);
    return store != null ? store : newStream(table.connection, name, streamType, 0, ds.cloneColumns(), 0, table.context);
  }

  final void attachStream(ConnectionBinding binding, BlobStreamHandle handle) {
    synchronized (this) {
      fileStreams.put(handle.name, handle);
    }
  }

  /** Closes the data set's table, and drops it when it is being deleted. */
  final MatrixData closeDataSet(StorageDataSet ds, int options, boolean keep, int tempColumns, boolean deleting) {
    String name = ds.getSchemaStoreName();
    PersistentStoreDataSet table = findTable(name);
    if (table != null) {
      table.close();
      if (deleting) {
        dropStream(table.connection, name);
      } else if (name.startsWith("/TEMP/") && table.store != null) {
        // a query's temporary table is dropped: its blocks and its blob stream's are free for reuse
        table.store.truncate(true);
        table.store.freeBlocks();
        closeStream(table.connection, name);
        if (dataStore.lockManager != null) {
          // its lock handle, which holds the table, goes too: only this connection locked it, no run opens the name again
          dataStore.lockManager.release(table.connection, name, 1, 0);
          dataStore.lockManager.removeLockManager(table.connection, name, 1, 0);
        }
      } else {
        synchronized (this) { // as a data set joins the table (openMatrix)
          if (table.storeDescriptor != null && table.storeDescriptor.sets.length > 1) {
            // another data set still reads the table: only this one leaves it
            table.storeDescriptor.closeAndRemove(ds, 7, false, false);
          } else {
            closeStream(table.connection, name);
          }
        }
      }
    }
    return null;
  }

  final boolean undeleteStream(DataStoreConnection con, ReadRow row) {
    // the deleted entry of the row's name and id comes back (with a table's own entries)
    return directory.dropStream(con, row.getString("StoreName"), row.getInt("Id"));
  }

  /** Creates a stream from the properties of another (a copy into this file). */
  final StoreRowState createTable(String name, StreamProperties from, String alias, String fileName, String constraint,
                                  int options, String description, SortDescriptor sort, String filterClass,
                                  int attributes, int limit, int type, int keyCount, Column[] columns,
                                  int resolvable, Object filter, DataStoreConnection con, ConnectionBinding binding) {
    StoreRowState state = newStream(con, name, type, 0, columns, keyCount, binding);
    if (from != null && from.objectId != -1L) {
      // the copy keeps the object id that Directory.copyStream gave it
      StreamProperties p = state.pageStream.properties;
      p.objectId = from.objectId;
      directory.updateStreamState(con, name, type, propertiesText(p, columns, keyCount), 0);
    }
    return state;
  }

  final void upgrade(DataStoreConnection con, int version) {
    dataStore.formatVersion = Math.max(dataStore.formatVersion, version);
  }

  final void downgrade(DataStoreConnection con, int version) {
    dataStore.formatVersion = Math.min(dataStore.formatVersion, version);
  }

  /** Creates the store of a view's rows, or opens the stored one. */
  final StoreRowState createStore(StorageDataSet target, ViewStore view, int openFlags, int fetchCount, int loadFlags,
                                  boolean refresh, DataStoreConnection con, int sourceId) {
    String name = target.getSchemaStoreName();
    StoreRowState store = openStream(name, -16379, view.context);
    return store != null ? store : newStream(con, null, -16379, 8, target.cloneColumns(), 0, view.context);
  }

  /**
   * The table of the given columns under the name, with its data set: the rows a unique sort finds
   * twice go there (SortBuffer.addDuplicate, StoreInternals.getDuplicates).
   */
  final DataStoreRowCursor createStore(DataStoreConnection con, String name, Column[] columns, int keyCount) {
    StorageDataSet ds = new StorageDataSet();
    ds.setColumns(columns);
    ds.setStoreName(name);
    ds.setStore(con);
    ds.open();
    // the rows are written through the cursor: the table is bound to the connection first, as a
    // write through the data set does
    ((StoreMatrixData) MatrixData.getData(ds)).beginAccess();
    // a cursor of its own: the table's cursor closes with the statements that read the table
    DataStoreRowCursor shared = openStreamCursor(con, name);
    DataStoreRowCursor cursor = new DataStoreRowCursor(shared, shared.page);
    cursor.dataSet = ds;
    return cursor;
  }

  final MatrixData finishOpen(DataStoreConnection con, PersistentStoreDataSet source, ViewStore view, ResultHandle handle,
                              DirEntry entry) {
    return new StoreMatrixData(con, source, view, handle, entry);
  }

  /** A temporary index over the table's rows in the sort's order. */
  final StoreRowState createSortStore(DataStoreConnection con, DataSetChain chain, SortDescriptor sort,
                                      RowFilterListener filter, int lockCode, int lockTime, int type,
                                      ConnectionBinding binding) {
    Column[] key = sortKey(chain, sort);
    // a unique index compares only the sort's columns, so an equal key is refused
    int keyCount = sort != null && sort.isUnique() ? key.length - 1 : key.length;
    // the stream's pages are written prefix-compressed (BlockWriter), so it is no temporary one
    StoreRowState store = newStream(con, null, type, 0, key, keyCount, binding);
    if (sort != null && (sort.getIndexName() != null || sort.isUnique()) && !chain.storeName.startsWith("/TEMP/")) {
      // a named index or a key constraint, listed with the table once it is built (saveIndex); an
      // unnamed constraint (CREATE TABLE's PRIMARY KEY or UNIQUE) is named by its stream
      store.pageStream.properties.indexName = sort.getIndexName() != null ? sort.getIndexName() : "$UNIQUE$" + store.storeId;
      store.pageStream.properties.sortOptions = sort.getOptions();
    }
    return store;
  }

  /**
   * Enters a table's named index, once built, in the directory under the table's name, with its
   * name and options, so that the table opens it again (openIndexStream).
   */
  final void saveIndex(DataStoreConnection con, String table, StoreRowState store) {
    StreamProperties p = store.pageStream.properties;
    if (p.indexName != null && store.name == null) {
      con.checkWritable();
      if (con.txLog != null) {
        con.startTransaction();
      }
      store.name = p.tableName = table;
      directory.addStream(con, table, store.storeType, propertiesText(p, p.columns, p.numFields), store.storeId);
      save(store.context, store);
    }
  }

  /** The key of an index or sort stream: the sort's columns of the table, then the row's id. */
  private static final Column[] sortKey(DataSetChain chain, SortDescriptor sort) {
    String[] names = sort == null ? new String[0] : sort.getKeys();
    Column[] key = new Column[names.length + 1];
    for (int i = 0; i < names.length; i++) {
      key[i] = (Column) chain.getColumn(names[i]).clone();
    }
    key[names.length] = new Column("ROWID", "ROWID", com.borland.dx.dataset.Variant.LONG);
    return key;
  }

  final void dropStore(DataStoreConnection con, String name, StoreRowState store) {
    if (store != null) {
      unregister(con == null ? null : con.workspaceLink, store);
    }
  }

  /** Fills the missing codecs of the columns (the key's own are kept). */
  final void registerKeyColumns(int maxInline, ColumnCodec[] codecs, Column[] columns, Object filter) {
    for (int i = 0; i < codecs.length && i < columns.length; i++) {
      if (codecs[i] == null && columns[i] != null) {
        codecs[i] = newCodec(columns[i], maxInline, getLocale(), dataStore.codecFlags);
      }
    }
  }

  final void initCodecs(int maxInline, ColumnCodec[] codecs, Column[] columns, Object filter) {
    registerKeyColumns(maxInline, codecs, columns, filter);
  }
}
