/*
 * Backs a StorageDataSet with rows kept in a persistent store, and reads, inserts, updates,
 * deletes and restores those rows through super.store while keeping the sort indexes, the insert,
 * update and delete tracking indexes, the auxiliary tables and the overflow table in step. Before
 * each store call, a write sets flags in the shared writeState buffer. prepare and release run
 * prepareUpdate2 and prepareDelete2, so the indexes take out a row's old keys while that row is
 * still under the cursor. When the table is resolvable, inserts, updates and deletes are tracked
 * in streams -16381, -16380 and -16382, which are opened lazily through openPersistentIndex.
 * Column changes go through the ColumnMap view, which mapVariants and mapColumnIndex apply.
 */
package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class PersistentStoreDataSet extends AbstractStore {
   private long rowCount;
   StoreMatrixData cursor;
   /**
    * Connection in use, set by setConnection, which also makes it the store monitor; it can be
    * null, so createView and updateIndexKeys fall back to the binding's or the session's
    * connection.
    */
   DataStoreConnection connection;
   /**
    * Binding whose log follows the current connection's txLog; it is passed to openTable and
    * createIndexStream, and createView uses its connection when this.connection is null.
    */
   ConnectionBinding context;
   /**
    * When true, writeRow asks every sort index for a unique check before the row is updated.
    */
   boolean uniqueChecks;
   /**
    * Supplies the store name, the columns and the data set for views, errors and index creation.
    */
   DataSetChain storeDescriptor;
   /**
    * True when the store's id equals the session connection's current store id, as set by
    * openData; it makes setConnection only ever raise readOnly.
    */
   private boolean ownsStore;
   /**
    * Checked first by writeRow, insertRow, restoreStoreRow and updateStoreRow, which raise a read
    * only store error when it is set.
    */
   private boolean readOnly;
   /**
    * Set only while buildFetchIndex runs, so cancelOperation can cancel a sort in progress.
    */
   private SortBuffer fetcher;
   /**
    * Set only while restructure runs, so cancelOperation can cancel the load.
    */
   private RestructureLoader loader;
   private int bookmarkOrdinal = -1;
   /**
    * Row id of the most recent fetchRow.
    */
   private long currentRow;
   private boolean hasPending;
   /**
    * Guards initialize so that it runs once; detach clears it.
    */
   boolean initialized;
   /**
    * View over the delete stream (-16382), opened by openDeleteView; setView keeps its column map
    * the same as this table's.
    */
   private ViewStore deleteView;
   /**
    * View over the update stream (-16380); it supplies a row's original values to
    * getOriginalVariant and getOriginalRow.
    */
   private ViewStore updateView;
   /**
    * The delete view's adapter; setStatus sends statuses with bit 1 set to it, so it is set only
    * once createView has built the delete view.
    */
   IndexedRowLocator deleteTracker;
   /**
    * Created by close on first use; it serves index types 1 and 2, requests with no sort and no
    * filter, and every getStatus call.
    */
   IndexedRowLocator memoryIndex;
   /**
    * Row id of the insert in progress, set by insertRow from assignRowId or by setStoreRow.
    */
   long insertedRow;
   /**
    * Source row of the insert in progress; setStoreRow clears it.
    */
   ReadRow pendingRow;
   /**
    * Buffer reused by restoreStoreRow for a row's original values; detach drops it so its next use
    * rebuilds it from the current columns.
    */
   RowVariant[] originalVariants;
   /**
    * Flags and mapped values shared with the store during a write; createWriteState builds it, and
    * writers set its flags before each store call.
    */
   RowBuffer writeState;
   /**
    * Created on demand by getOverflowTable and detached by closeOverflowTable.
    */
   IndexedRowStore overflowTable;
   /**
    * Grown one entry at a time by addAuxTable and matched by column names in findAuxTable.
    */
   IndexedRowStore[] auxTables;

   public void updateProperties(StorageDataSet dataSet) {
      // allowsPersistence returns true here, so resolvable follows dataSet.isResolvable(), and it
      // gates all change tracking below.
      this.resolvable = this.allowsPersistence() && dataSet.isResolvable();
   }

   /**
    * Tells whether storeContext is found in any stream of this table: the main store, the sort
    * indexes, the overflow and auxiliary tables, then the insert, update and delete indexes. Those
    * last three are opened only if their stream exists, so a check can open them as a side effect.
    */
   final boolean hasStore(StoreContext storeContext) {
      if (super.store.lookup(storeContext)) {
         return true;
      } else {
         for(int i = 0; i < this.indexesLength; ++i) {
            if (((StoreIndex)(SortedRowCursor)this.indexes[i]).store.lookup(storeContext)) {
               return true;
            }
         }

         if (this.overflowTable != null && ((AbstractStore)this.overflowTable).store.lookup(storeContext)) {
            return true;
         } else {
            if (this.auxTables != null) {
               for(int i = 0; i < this.auxTables.length; ++i) {
                  if (((AbstractStore)this.auxTables[i]).store.lookup(storeContext)) {
                     return true;
                  }
               }
            }

            DataStoreConnection contextConnection = storeContext.connection;
            // the persistent insert, update and delete indexes are opened only if their streams exist
            if (this.insertIndex == null && contextConnection.streamExists(super.name, -16381)) {
               this.openPersistentIndex(4);
            }

            if (this.insertIndex != null && ((StoreIndex)(SortedRowCursor)this.insertIndex).store.lookup(storeContext)) {
               return true;
            } else {
               if (this.updateIndex == null && contextConnection.streamExists(super.name, -16380)) {
                  this.openPersistentIndex(2);
               }

               if (this.updateIndex != null && ((IndexedRowLocator)this.updateIndex).store.lookup(storeContext)) {
                  return true;
               } else {
                  if (this.deleteIndex == null && contextConnection.streamExists(super.name, -16382)) {
                     this.openPersistentIndex(1);
                  }

                  return this.deleteIndex != null && ((IndexedRowLocator)this.deleteIndex).store.lookup(storeContext);
               }
            }
         }
      }
   }

   /**
    * Renames key oldName to newName in every stream of this table. The update and delete indexes
    * are opened first, and they open only when the table is resolvable, which is why each is
    * null-checked afterwards.
    */
   final void updateIndexKeys(String oldName, String newName) {
      for(int i = 0; i < this.indexesLength; ++i) {
         StoreRowState indexStore = ((StoreIndex)(SortedRowCursor)this.indexes[i]).store;
         super.owner.renameKeys(this.connection, indexStore, oldName, newName);
      }

      if (this.overflowTable != null) {
         super.owner.renameKeys(this.connection, ((AbstractStore)this.overflowTable).store, oldName, newName);
      }

      if (this.auxTables != null) {
         for(int i = 0; i < this.auxTables.length; ++i) {
            super.owner.renameKeys(this.connection, ((AbstractStore)this.auxTables[i]).store, oldName, newName);
         }
      }

      this.openPersistentIndex(2);
      if (this.updateIndex != null) {
         super.owner.renameKeys(this.connection, ((IndexedRowLocator)this.updateIndex).store, oldName, newName);
      }

      this.openPersistentIndex(1);
      if (this.deleteIndex != null) {
         super.owner.renameKeys(this.connection, ((IndexedRowLocator)this.deleteIndex).store, oldName, newName);
      }

      // A classStreamId of -1 means the page stream has no class stream to rename in.
      if (((StoreRowState)super.store).pageStream.classInfo.classStreamId != -1) {
         DataStoreConnection activeConnection = this.connection != null ? this.connection : super.owner.sessionConnection;
         super.owner.classStore.renameKeys(activeConnection, ((StoreRowState)super.store).pageStream.classInfo.classStreamId, oldName, newName);
      }

   }

   public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {
      // super.view is used without a null check, so prepareRestructure must have created the
      // column map before any column change.
      checkColumn(newColumn);
      super.view.updateColumn(ordinal, newColumn, this);
   }

   public final String getStoreClassName() {
      // Returns null when the store, its page stream or its class info is missing.
      return super.store != null && ((StoreRowState)super.store).pageStream != null && ((StoreRowState)super.store).pageStream.classInfo != null ? ((StoreRowState)super.store).pageStream.classInfo.className : null;
   }

   void attachIndex(AbstractStore source, DirectIndex index, int indexType) {
      this.addIndex(index, indexType);
   }

   public void addIndex(DirectIndex index, int indexType) {
      super.addIndex(index, indexType);
   }

   public boolean getNeedsRestructure() {
      // A restructure is needed only once column changes have remapped the view.
      return super.view != null && super.view.isRemapped();
   }

   public void commitRestructure(StorageDataSet dataSet) {
      String schemaStoreName = dataSet.getSchemaStoreName();
      StreamProperties streamProperties = super.owner.findStreamProperties(this.context, schemaStoreName);
      if (streamProperties == null) {
         DataStoreException.raisePairMessageError(this.connection.getFileName(), schemaStoreName);
      }

      // Setting tableHandle to this view lets matchesProperties recognise these properties by
      // identity alone.
      streamProperties.tableHandle = super.view;
      super.owner.commitRestructure(this.connection, dataSet, this, streamProperties);
   }

   /**
    * On the first call this creates a ColumnMap for dataSet. A view built for another data set is
    * replaced if it has not been remapped, and raises an identity error if it has. A view for the
    * same data set is kept.
    */
   public void prepareRestructure(StorageDataSet dataSet) {
      if (super.view == null) {
         super.view = new ColumnMap(dataSet);
         this.storeDescriptor.closeOthers(dataSet, 7, true);
      } else if (super.view.dataSet != dataSet) {
         if (super.view.isRemapped()) {
            DataStoreException.raiseIdentityError();
         } else {
            super.view = new ColumnMap(dataSet);
         }
      }

   }

   /**
    * For an owned store readOnly is only ever raised here, never cleared, so a flag set by
    * openData survives. For other stores it follows each new connection's canWrite: its rights, and
    * a store opened read only (readonly property, or a log that is off).
    */
   final void setConnection(DataStoreConnection newConnection) {
      this.connection = newConnection;
      // The connection also serves as the store monitor, so aux and overflow tables created later
      // get it.
      super.monitor = newConnection;
      if (newConnection != null) {
         if (this.ownsStore) {
            if (!newConnection.canWrite()) {
               this.readOnly = true;
            }
         } else {
            this.readOnly = !newConnection.canWrite();
         }

         // Without a connection the binding has no log.
         this.context.log = newConnection.txLog;
      } else {
         this.context.log = null;
      }

   }

   final Column[] getColumnsCopy() {
      return this.storeDescriptor.getDataSet().cloneColumns();
   }

   final DirectIndex getInsertIndex() {
      return this.insertIndex;
   }

   /** The store of this table's index (a sort's, or the insert index) whose stream id is streamId, or null. */
   final StoreRowState findIndexStore(int streamId) {
      // i runs one past indexesLength so the last step checks insertIndex. With two sort indexes,
      // i = 0 and 1 check the sorts and i = 2 checks the insert index.
      for(int i = 0; i <= this.indexesLength; ++i) {
         DirectIndex index = i < this.indexesLength ? this.indexes[i] : this.insertIndex;
         if (index instanceof StoreIndex && ((StoreIndex)index).store != null && ((StoreIndex)index).store.storeId == streamId) {
            return ((StoreIndex)index).store;
         }
      }
      return null;
   }

   public final boolean dropIndex(SortDescriptor descriptor, Locale locale, RowFilterListener filter, int indexType, int mode) {
      // buildFetchIndex stores a descending sort as the ascending index it reads backwards, so a
      // descending drop is retried with copyDescriptor's ascending copy.
      if (descriptor != null && descriptor.isDescending()) {
         return this.dropIndex(this.copyDescriptor(descriptor), locale, filter, indexType, mode);
      } else if (super.dropIndex(descriptor, locale, filter, indexType, mode)) {
         return true;
      } else {
         // When no in-memory or attached index matched, the owner's persistent index under the
         // store name is dropped.
         return super.owner.dropIndex(this.connection, this.storeDescriptor.storeName, descriptor, filter);
      }
   }

   public void freeFetchIndex() {
      // Frees the owner's fetch index for this table's name, if there is one.
      StoreRowState fetchStore = super.owner.findFetchIndex(super.name, this);
      if (fetchStore != null) {
         super.owner.freeFetchIndex(this.connection, super.name, fetchStore);
      }

   }

   public void cancelOperation() {
      // The fields are read into locals once because restructure and buildFetchIndex clear them in
      // finally blocks, which could happen between the null check and the call.
      RestructureLoader restructureLoader = this.loader;
      if (restructureLoader != null) {
         restructureLoader.cancelLoad();
      }

      SortBuffer sortBuffer = this.fetcher;
      if (sortBuffer != null) {
         sortBuffer.cancelLoad();
      }

   }

   public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calcListener, CalcAggFieldsListener aggListener) {
      try {
         MatrixData data = null;
         // The loader is held in a field so cancelOperation can reach it; the finally block clears
         // it whether the load succeeds or fails.
         this.loader = new RestructureLoader();
         this.loader.restructure(dataSet, this, super.view, calcListener, aggListener);
         // Streams of the columns named in properties.columnNames are dropped once the data has
         // been loaded into the new layout.
         if (super.properties.columnNames != null) {
            super.owner.dropStreams(this.connection, super.name, super.properties.columnNames);
         }

         super.owner.flush();
         return data;
      } finally {
         this.loader = null;
      }
   }

   void seekRow(int position) {
      // Nothing is noted while the store is closed or no connection is set. Otherwise every index,
      // auxiliary table and the overflow table is told of the position before the base class is.
      if (super.store != null && this.connection != null) {
         int i;
         for(i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].note(position);
         }

         if (this.insertIndex != null) {
            this.insertIndex.note(position);
         }

         if (this.deleteIndex != null) {
            this.deleteIndex.note(position);
         }

         if (this.updateIndex != null) {
            this.updateIndex.note(position);
         }

         if (this.auxTables != null) {
            for(i = 0; i < this.auxTables.length; ++i) {
               this.auxTables[i].seekRow(position);
            }
         }

         if (this.overflowTable != null) {
            this.overflowTable.seekRow(position);
         }

         super.seekRow(position);
      }

   }

   void detach() {
      // Clearing initialized lets initialize run again after the store is reattached.
      this.originalVariants = null;
      this.initialized = false;
      this.closeIndexes();
      this.closeAuxTables();
      this.closeOverflowTable();
      super.detach();
   }

   public final void getOriginalVariant(long row, int ordinal, Variant value) {
      // updateView must already be open; restoreStoreRow opens it before reading.
      this.updateView.getOriginalVariant(row, ordinal, value);
   }

   public final void getOriginalRow(long row, Variant[] values) {
      this.updateView.getRowData(row, values);
   }

   public void getUpdatedRows(StorageDataSet dataSet, DataSetView dataSetView) {
      // The update view opens only on a resolvable table, so updateIndex can still be null
      // afterwards, and the view is then left unbound.
      if (this.updateIndex == null) {
         this.openUpdateView();
      }

      if (this.updateIndex != null) {
         MatrixData.setStorageDataSet(dataSetView, dataSet);
      }

   }

   private final void setTableNameFrom(StorageDataSet source, StorageDataSet target) {
      MatrixData.setTableName(target, source.getSchemaName(), source.getTableName());
   }

   public void getDeletedRows(StorageDataSet dataSet, DataSetView dataSetView) {
      if (this.deleteIndex == null) {
         this.openDeleteView();
      }

      if (this.deleteIndex != null) {
         // The deleted rows live in the delete view's own data set; it is given the source table's
         // schema and table name before dataSetView is bound to it.
         ViewStore deletedStore = (ViewStore)this.deleteIndex.getData();
         this.setTableNameFrom(dataSet, deletedStore.dataSet);
         MatrixData.setStorageDataSet(dataSetView, deletedStore.dataSet);
      }

   }

   public int getStatus(long row) {
      return this.memoryIndex.getStatus(row);
   }

   public void setStatus(long row, int status) {
      // Statuses with bit 1 go to the delete tracker and all others to the memory index. For
      // example 9 goes to deleteTracker and 8 to memoryIndex.
      if ((status & 1) != 0) {
         this.deleteTracker.setStatus(row, status);
      } else {
         this.memoryIndex.setStatus(row, status);
      }

   }

   public final void getModifiedRows(DataSet inserted, DataSet deleted, DataSet updated) {
   }

   final RowVariant[] fetchRow(long row) {
      // The returned array is the cursor's own rowVariants, so the next fetch overwrites the
      // values a caller still holds.
      super.store.requireRow(row);
      super.cursor.getRow(((Cursor)super.cursor).rowVariants);
      this.currentRow = row;
      return ((Cursor)super.cursor).rowVariants;
   }

   final void positionAt(long key) {
      super.store.seekKey(key);
   }

   /**
    * Unlike deleteStoreRow, this also takes the row out of the indexes through indexDelete before
    * flushing any pending writes.
    */
   public void emptyStoreRow(long row) {
      this.markRowDeleted(row);
      this.indexDelete(row);
      if (super.owner.sessionConnection.pendingWrites != 0) {
         super.owner.flush();
      }

   }

   /**
    * The delete view is opened first so a resolvable delete can be recorded. The writeState flags
    * must be set before deleteRow; sequence 1 has the row's long values removed with it
    * (updateBlobRefs), as the row leaves the table also when the delete is recorded.
    */
   private void markRowDeleted(long row) {
      if (this.deleteIndex == null && this.resolvable) {
         this.openDeleteView();
      }

      this.writeState.locked = true;
      this.writeState.sequence = 1;
      super.store.removeRowId(row);
      // Pending writes left by the removal are flushed right away.
      if (super.owner.sessionConnection.pendingWrites != 0) {
         super.owner.flush();
      }

   }

   public void deleteStoreRow(long row) {
      this.markRowDeleted(row);
   }

   final void decrementIndexUpdate() {
      // Counts the index updates still pending; writeRow and prepareUpdate2 act on the indexes
      // only while it is above zero.
      --this.indexUpdateCount;
   }

   /**
    * Rewrites a row in place. Values are mapped through the view into writeState, unique and
    * autoincrement checks run, the flags are reset, and super.store.updateRow is called. The
    * indexes and a reinsert follow as the flags returned from the store direct.
    */
   private final void writeRow(long row, RowVariant[] values, Column[] columns, int columnCount, boolean restoring) {
      if (this.readOnly) {
         this.throwReadOnly();
      }

      if (this.resolvable && this.updateIndex == null) {
         this.openUpdateView();
      }

      // The mapped values are what the store reads while it packs the row.
      this.writeState.variants = this.mapVariants(values);
      if (this.uniqueChecks) {
         for(int i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].uniqueCheck(row, values, true);
         }
      }

      // A changed autoincrement value may move the row only to an unused id. For example, row 5
      // set to 7 raises a conflict when isNewRow(7) is false, and if 7 is unused dirty becomes
      // true because the ids differ.
      if (super.store.autoIncColumn > -1 && values[super.store.autoIncColumn].changed) {
         long newId = values[super.store.autoIncColumn].getAsLong();
         if (!super.store.isNewRow(newId) && row != newId) {
            this.throwAutoIncrementConflict();
         }

         this.writeState.dirty = row != newId;
      } else {
         this.writeState.dirty = false;
      }

      // The flags are reset before updateRow because the store sets them during the write (prepare
      // notes that RecordPage.rewriteInPlace sets pinned).
      this.writeState.locked = false;
      this.writeState.pinned = false;
      this.writeState.sequence = 0;
      this.writeState.loaded = false;
      // The branch is entered when updateRow returns true without pinning, which leads to
      // reinsertion, or when the row was pinned and index updates are pending, which updates the
      // indexes only. A pinned row with no pending index updates skips it.
      if ((super.store.updateRow(row) || this.writeState.pinned) && (!this.writeState.pinned || this.indexUpdateCount > 0)) {
         // The cursor key is taken from the row bytes the store just packed into writeState.
         super.cursor.setKey(true, this.writeState.data, 0, this.writeState.dataLength);
         if (this.indexUpdateCount > 0) {
            this.indexUpdate(row);
         }

         if (!this.writeState.pinned) {
            super.store.insertRow(super.cursor, false);
         }
      }

      // A restore writes the original values back, so it records no original; any other write on a
      // table saving originals adds the row to the update index.
      if (super.saveOriginal && !restoring) {
         this.updateIndex.addStore(row);
      }

   }

   /**
    * The log is flushed before the error is raised, so the rollback that follows it undoes this
    * change's partial writes.
    */
   private final void throwDuplicateKey(String keyName) {
      if (this.connection != null) {
         ((DataStoreConnection)this.connection).txLog.flush();
      }

      ValidationException.duplicateKey(this.buildStoreName(), keyName);
   }

   private final String buildStoreName() {
      return DataStoreException.qualifiedNameOf(this.storeDescriptor.getDataSet());
   }

   final void throwAutoIncrementConflict() {
      // Autoincrement conflicts are reported as a duplicate of a key named AUTOINCREMENT.
      this.throwDuplicateKey("AUTOINCREMENT");
   }

   public final void restoreStoreRow(long row) {
      if (this.readOnly) {
         this.throwReadOnly();
      }

      if (this.originalVariants == null) {
         // Built once from the store's columns and reused by later restores.
         this.originalVariants = createRowVariants(this.storeDescriptor.getColumns());
      }

      if (this.updateIndex == null) {
         this.openUpdateView();
      }

      this.getOriginalRow(row, this.originalVariants);

      // Marking every value changed makes writeRow and markIndexesForUpdate treat every column as
      // new, so all indexes get the original keys back.
      for(int i = 0; i < this.originalVariants.length; ++i) {
         this.originalVariants[i].changed = true;
      }

      this.markIndexesForUpdate(this.originalVariants);
      this.writeRow(row, this.originalVariants, (Column[])null, 0, true);
      // Once restored, the row drops out of the update index and is given status 8, the status
      // replaceLoadedRow tests for.
      if (this.updateIndex != null) {
         this.updateIndex.delete(row);
      }

      this.setStatus(row, 8);
      if (super.owner.sessionConnection.pendingWrites != 0) {
         super.owner.flush();
      }

   }

   public void updateStoreRow(long row, RowVariant[] values, Column[] columns, int columnCount) {
      if (this.readOnly) {
         this.throwReadOnly();
      }

      this.writeRow(row, values, columns, columnCount, false);
      // The write is made durable right away when the session connection has pending writes.
      if (super.owner.sessionConnection.pendingWrites != 0) {
         super.owner.flush();
      }

   }

   public final long replaceLoadedRow(long row, ReadWriteRow loadedRow, RowVariant[] values, int status) {
      // A row id of -1, or a row whose status is not 8, is inserted as a new row. A row with
      // status 8 is overwritten in place with restoring set, so no original is recorded, and it
      // takes the new status.
      if (row != -1L && this.getStatus(row) == 8) {
         this.writeRow(row, values, (Column[])null, 0, true);
         this.setStatus(row, status);
         if (super.owner.sessionConnection.pendingWrites != 0) {
            super.owner.flush();
         }

         return row;
      } else {
         return this.insertRow(loadedRow, values, status);
      }
   }

   /**
    * Runs while the row being deleted is still under the cursor, so each index can take out its
    * keys from the row offsets read here.
    */
   final void prepareDelete2() {
      if (this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         for(int i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].prepareDelete();
         }
      }

      if (this.resolvable) {
         // The row state short is kept in writeState, and columnCount carries it with bit 1 set,
         // for example 4 becomes 5.
         this.writeState.rowState = super.cursor.readRowShort();
         this.writeState.columnCount = (short)(this.writeState.rowState | 1);
         // Bit 4 leads to the insert index and bit 2 to the update index, the same values
         // openPersistentIndex uses for those index types. Bit 4 is tested first, so a row state
         // of 6 touches only the insert index.
         if ((this.writeState.rowState & 6) != 0) {
            if ((this.writeState.rowState & 4) != 0) {
               if (this.insertIndex == null) {
                  this.openInsertIndex();
               }

               this.insertIndex.prepareDelete();
               this.insertIndex.deleteStore(-1L);
            } else if ((this.writeState.rowState & 2) != 0) {
               if (this.updateIndex == null) {
                  this.openUpdateView();
               }

               this.updateIndex.prepareDelete();
               this.updateIndex.deleteStore(super.cursor.getThisInternalRow(0));
            }
         }

         // The delete index is readied to take this row as a new entry.
         if (this.deleteIndex != null) {
            this.deleteIndex.prepareInsert();
         }

      }
   }

   /**
    * Runs while the old row is still under the cursor. It reads the row state, lets saveRow derive
    * the new column count, and prepares the sort indexes only when index updates are pending.
    */
   final void prepareUpdate2() {
      this.writeState.rowState = super.cursor.readRowShort();
      this.writeState.columnCount = (short)this.saveRow(this.writeState.rowState & 0xffff);
      this.writeState.deleted = this.resolvable;
      if (this.indexUpdateCount > 0 && this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         for(int i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].prepareUpdate();
         }
      }

      if (super.saveOriginal) {
         // Saving originals adds bit 2 to the count, for example 4 becomes 6. A row already in the
         // update index has its old entry removed before a new one is prepared.
         this.writeState.columnCount = (short)(this.writeState.columnCount | 2);
         if (this.updateIndex != null) {
            if ((this.writeState.rowState & 2) != 0) {
               this.updateIndex.deleteStore(super.cursor.getThisInternalRow(0));
            }

            this.updateIndex.prepareInsert();
         }
      }

   }

   /**
    * Adds the new row to each maintained index. queued and maxRowId are the store's values from
    * before assignRowId, so a unique key failure can put them back.
    */
   private final void prepareInsertIndexes(int status, long row, int queued, long maxRowId) {
      for(int i = 0; i < this.indexesLength; ++i) {
         DirectIndex index = this.indexes[i];
         if (index.isIndexMaintained()) {
            index.prepareInsert();
            SortDescriptor sort;
            // A failed add is an error only for a unique sort; other indexes accept the row
            // without raising.
            if (!index.addStore(row) && (sort = index.getSort()) != null && sort.isUnique()) {
               // unique key violated: undo the index entries added so far and restore the store state
               for(int j = 0; j < i; ++j) {
                  DirectIndex addedIndex = this.indexes[j];
                  addedIndex.prepareInsert();
                  addedIndex.deleteStore(0L);
               }

               // the row is not stored yet: a row id of a key given (autoIncColumn) may be another
               // row's, which stays
               if (super.store.autoIncColumn < 0 || !super.store.findRow(row)) {
                  ((StoreRowState)super.store).removeRowId(row);
               }
               // The pending count and the maximum id go back to their values from before this
               // insert, so the failed row's id is not counted.
               super.store.setPendingRows(queued);
               super.store.maxRowId = maxRowId;
               this.throwDuplicateKey(((SortedRowCursor)this.indexes[i]).getSort().getIndexName());
            }
         }
      }

      // The insert index is readied only for rows whose status has bit 4 on a resolvable table, as
      // insertRow later adds only those.
      if (this.insertIndex != null && this.resolvable && (status & 4) != 0) {
         this.insertIndex.prepareInsert();
      }

   }

   final boolean matchesProperties(StreamProperties streamProperties) {
      // commitRestructure stores the view as tableHandle, so identity means a match. Otherwise
      // properties with field indexes need a view that matches the stream, and properties without
      // them match only a table with no view.
      if (streamProperties.tableHandle == super.view) {
         return true;
      } else if (streamProperties.fieldIndexes != null) {
         return super.view == null ? false : super.view.matchesStream(streamProperties);
      } else {
         return super.view == null;
      }
   }

   final RowVariant[] mapVariants(RowVariant[] values) {
      // Without a view the caller's array is returned as is.
      if (super.view == null) {
         return values;
      } else {
         return super.view.mapRowVariants(values);
      }
   }

   public void moveColumn(int fromOrdinal, int toOrdinal) {
      super.view.moveColumn(fromOrdinal, toOrdinal);
   }

   public void dropColumn(int ordinal) {
      super.view.removeColumn(ordinal);
   }

   public void addColumn(Column column) {
      // Each added or changed column is checked before the view takes it.
      checkColumn(column);
      super.view.addColumn(column);
   }

   final void setView(ColumnMap columnMap) {
      // The update and delete views share this column map so their rows are laid out like the
      // table's.
      super.view = columnMap;
      if (this.updateView != null) {
         ((AbstractStore)this.updateView).view = columnMap;
      }

      if (this.deleteView != null) {
         ((AbstractStore)this.deleteView).view = columnMap;
      }

   }

   final int mapColumnIndex(int ordinal) {
      // Without a view the ordinal is used unchanged.
      if (super.view == null) {
         return ordinal;
      } else {
         return super.view.getMappedIndex(ordinal);
      }
   }

   /**
    * Appends the row under the cursor as row id row; a failed append is reported as an
    * autoincrement conflict.
    */
   final void setStoreRow(long row, int status) {
      this.insertedRow = row;
      this.pendingRow = null;
      if (super.store.appendRow(super.cursor)) {
         if (this.insertIndex != null && this.resolvable && (status & 4) != 0) {
            this.insertIndex.addStore(this.insertedRow);
         }

         if (super.owner.sessionConnection.pendingWrites != 0) {
            super.owner.flush();
         }

      } else {
         this.throwAutoIncrementConflict();
      }
   }

   public final long insertRow(ReadRow row, RowVariant[] values, int status) {
      if (this.readOnly) {
         this.throwReadOnly();
      }

      // The insert index is opened only when this insert will be recorded in it: a resolvable
      // table and a status with bit 4.
      if (this.insertIndex == null && this.resolvable && (status & 4) != 0) {
         this.openInsertIndex();
      }

      if (super.view != null) {
         values = this.mapVariants(values);
      }

      // Captured before assignRowId so that prepareInsertIndexes can restore them if a unique key
      // fails.
      int queued = super.store.getPendingRows();
      long maxRowId = super.store.maxRowId;
      this.insertedRow = super.store.assignRowId(values, (short)status);
      this.pendingRow = row;
      this.prepareInsertIndexes(status, this.insertedRow, queued, maxRowId);
      boolean committed;
      // An explicit id below the current maximum needs a full insertRow; a fresh highest id needs
      // only appendRow. Example: maxRowId 10 with insertedRow 10 uses appendRow, while insertedRow
      // 4 uses insertRow.
      if (super.store.autoIncColumn > -1 && this.insertedRow != super.store.maxRowId) {
         committed = super.store.insertRow(super.store.getRowCursor(), false);
      } else {
         committed = super.store.appendRow(super.store.getRowCursor());
      }

      if (committed) {
         if (this.insertIndex != null && this.resolvable && (status & 4) != 0) {
            this.insertIndex.addStore(this.insertedRow);
         }

         if (super.owner.sessionConnection.pendingWrites != 0) {
            super.owner.flush();
         }

         return this.insertedRow;
      } else {
         this.throwAutoIncrementConflict();
         return 0L;
      }
   }

   private final void throwReadOnly() {
      DataSetException.readOnlyStore(this.storeDescriptor.storeName);
   }

   /**
    * Builds a table over the same store that reads the given tracking stream, with columns laid
    * out like this table's. Its adapter is attached as this table's index of indexType, and for
    * the delete stream it is kept as deleteTracker.
    */
   private final ViewStore createView(PersistentStoreDataSet source, int streamId, int indexType, int mode) {
      TableDataSet table = new TableDataSet();
      table.setStoreName(this.storeDescriptor.storeName);
      table.setResolvable(false);
      // between locks the table holds no connection: its binding's is used
      ViewStore viewStore = new ViewStore(this.connection != null ? this.connection : this.context.connection, super.owner, this, source, table, streamId, indexType, mode);
      table.setStore(viewStore);
      // With a view, the mapped columns give the layout of the restructured table.
      if (super.view == null) {
         table.setColumns(this.storeDescriptor.cloneColumns());
      } else {
         table.setColumns(super.view.mappedColumns.cloneColumns());
      }

      table.open();
      RowStoreAdapter adapter = new RowStoreAdapter(this, viewStore, streamId, indexType, mode);
      this.attachIndex(viewStore, adapter, indexType);
      ((AbstractStore)viewStore).view = super.view;
      if (streamId == -16382) {
         this.deleteTracker = adapter;
      }

      return viewStore;
   }

   private final void openDeleteView() {
      if (this.resolvable) {
         // The delete view has no source table, while the update view passes this table as its
         // source.
         this.deleteView = this.createView(null, -16382, 1, 0);
      }

   }

   private final void openUpdateView() {
      if (this.resolvable) {
         this.updateView = this.createView(this, -16380, 2, 1);
         BlobDataStream blobStream = ((Cursor)((AbstractStore)this.updateView).cursor).blobStream;
         // When the update view has a blob stream, the main cursor's blob stream delegates to it.
         if (blobStream != null) {
            ((Cursor)super.cursor).blobStream.delegate = blobStream;
         }
      }

   }

   private final void openInsertIndex() {
      if (this.resolvable) {
         if (this.insertIndex == null) {
            // An insert stream that already exists is opened first; only when none exists is a new
            // one created.
            super.owner.openIndexStream(this, -16381);
         }

         if (this.insertIndex == null) {
            // The insert index is a sorted index with no keys, on stream -16381 as index type 4.
            SortDescriptor descriptor = new SortDescriptor(new String[0]);
            StoreRowState indexStore = super.owner.createIndexStream(this.connection, this.storeDescriptor, descriptor, null, 4, 1, -16381, this.context);
            this.attachIndex(this, new SortedRowCursor(this.storeDescriptor, this, indexStore, null, null, descriptor, 4, 1), 4);
         }
      }

   }

   final PersistentStoreDataSet getDeleteData() {
      // deleteIndex is non-null afterwards only on a resolvable table, as openDeleteView opens
      // nothing otherwise.
      this.openPersistentIndex(1);
      return (PersistentStoreDataSet)this.deleteIndex.getData();
   }

   static final PersistentStoreDataSet getDataOf(StorageDataSet dataSet) {
      return (PersistentStoreDataSet)MatrixData.getData(dataSet).getData();
   }

   final PersistentStoreDataSet getUpdateData() {
      // Likewise, updateIndex is set here only on a resolvable table.
      this.openPersistentIndex(2);
      return (PersistentStoreDataSet)this.updateIndex.getData();
   }

   public final void openPersistentIndex(int indexType) {
      // Type 1 opens the delete view, 2 the update view and 4 the insert index, each only if not
      // yet open; any other type is ignored.
      switch (indexType) {
         case 1:
            if (this.deleteIndex == null) {
               this.openDeleteView();
            }
            break;
         case 2:
            if (this.updateIndex == null) {
               this.openUpdateView();
            }
            break;
         case 4:
            if (this.insertIndex == null) {
               this.openInsertIndex();
            }
            break;
         default:
            break;
      }

   }

   final void createWriteState() {
      // The buffer is sized to the cursor's row variants, so initCursor must have run first.
      this.writeState = new RowBuffer(super.cursor, ((Cursor)super.cursor).rowVariants.length, this);
   }

   /**
    * Runs once per attach and returns true only then. It makes sure memoryIndex exists, opens
    * streams -16377 and -16379 and creates the write state.
    */
   boolean initialize() {
      if (!this.initialized) {
         this.close();
         super.owner.openIndexStream(this, -16377);
         super.owner.openIndexStream(this, -16379);
         this.createWriteState();
         this.initialized = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A single clustered or autoincrement key with no filter is served by the store itself in row
    * order. A descending sort reuses an existing ascending index when there is one. Otherwise a
    * SortBuffer builds a new index, which the owner saves and flushes.
    */
   private StoreIndex buildFetchIndex(StorageDataSet dataSet, SortDescriptor descriptor, RowFilterListener filter, DataRow row, RowVariant[] values, int indexType, int mode) {
      try {
         // Only a descending sort without an index name is treated as descending here.
         boolean descending = descriptor != null && descriptor.isDescending() && descriptor.getIndexName() == null;
         SortDescriptor sortDescriptor = descriptor;
         String[] keys = descriptor == null ? null : descriptor.getKeys();
         if (keys != null && keys.length == 1 && dataSet.getColumn(keys[0]).isClusteredOrAutoIncrement() && filter == null) {
            return new SortedRowCursor(this.storeDescriptor, this, super.store, null, null, descriptor, indexType, mode);
         }

         // a descending index is served by reading an ascending one backwards
         if (descending) {
            sortDescriptor = this.copyDescriptor(descriptor);
            StoreIndex existing = (SortedRowCursor)this.findIndex(sortDescriptor, dataSet.getLocale(), filter, indexType, mode);
            if (existing != null) {
               return new SortedRowCursor(this.storeDescriptor, this, existing.store, existing.keyName, null, descriptor, indexType, mode);
            }
         }

         this.fetcher = new SortBuffer();
         StoreIndex index = this.fetcher.createSortedStore(this.connection, super.owner, dataSet, sortDescriptor, filter, row, values, indexType, mode);
         if (index != null) {
            super.owner.saveIndex(this.connection, this.storeDescriptor.storeName, index.store);
         }
         super.owner.flush();
         if (!descending) {
            return index;
         }

         // The ascending index built for a descending request is attached, and a descending cursor
         // over its store is returned.
         this.attachIndex(this, index, indexType);
         return new SortedRowCursor(this.storeDescriptor, this, index.store, index.keyName, null, descriptor, indexType, mode);
      } finally {
         this.fetcher = null;
      }
   }

   private final SortDescriptor copyDescriptor(SortDescriptor descriptor) {
      // Keeps the index name, keys, case sensitivity, uniqueness and locale, with null as the
      // third constructor argument. dropIndex and buildFetchIndex use the copy as the ascending
      // form of a descending sort.
      return new SortDescriptor(descriptor.getIndexName(), descriptor.getKeys(), null, descriptor.isCaseInsensitive(), descriptor.isUnique(), descriptor.getLocaleName());
   }

   final void close() {
      // Creates the memory index on the first call and does nothing afterwards, so createIndex,
      // findIndex and getStatus always find it set once this has run.
      if (this.memoryIndex == null) {
         this.memoryIndex = new IndexedRowLocator(this, 14, 17);
      }

   }

   public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor descriptor, RowFilterListener filter, DataRow row, RowVariant[] values, int indexType, int mode) {
      this.close();
      if (this.allowsPersistence()) {
         // Index types 1 and 2 share the memory index, while type 4 gets the persistent insert
         // index.
         if (indexType == 1) {
            return this.memoryIndex;
         }

         if (indexType == 2) {
            return this.memoryIndex;
         }

         if (indexType == 4) {
            this.openInsertIndex();
            return this.insertIndex;
         }

         // Sorted or filtered requests get a fetch index; with neither, or when none is built, the
         // memory index is returned.
         if (descriptor != null || filter != null) {
            StoreIndex index = this.buildFetchIndex(dataSet, descriptor, filter, row, values, indexType, mode);
            if (index != null) {
               return index;
            }
         }
      }

      return this.memoryIndex;
   }

   public DirectIndex findIndex(SortDescriptor descriptor, Locale locale, RowFilterListener filter, int indexType, int mode) {
      if (indexType == 1) {
         return this.memoryIndex;
      } else if (indexType == 2) {
         return this.memoryIndex;
      } else if (indexType == 4) {
         // When the insert index is not open, type 4 falls through to the base class.
         if (this.insertIndex != null) {
            return this.insertIndex;
         }
      } else if (descriptor == null && filter == null) {
         return this.memoryIndex;
      }

      return super.findIndex(descriptor, locale, filter, indexType, mode);
   }

   void noteSort(SortDescriptor descriptor) {
   }

   final IndexedRowStore addAuxTable(Column[] columns, int type, StoreRowState stream) {
      IndexedRowStore table = new IndexedRowStore(super.owner, super.monitor, columns, type, super.name, stream);
      // The array grows by one and the new table goes last, for example from 2 entries to 3 at
      // index 2.
      int count = this.auxTables == null ? 0 : this.auxTables.length;
      IndexedRowStore[] tables = new IndexedRowStore[count + 1];
      if (count > 0) {
         System.arraycopy(this.auxTables, 0, tables, 0, count);
      }

      this.auxTables = tables;
      this.auxTables[count] = table;
      return table;
   }

   private final void closeAuxTables() {
      if (this.auxTables != null) {
         for(int i = 0; i < this.auxTables.length; ++i) {
            this.auxTables[i].detach();
         }

         this.auxTables = null;
      }

   }

   /**
    * Returns the first auxiliary table whose columns have the same count and the same names, in
    * the same order, as dataSet's. For example, a table with columns A, B does not match a data
    * set with B, A.
    */
   final IndexedRowStore findAuxTable(StorageDataSet dataSet) {
      if (this.auxTables != null) {
         for(int i = 0; i < this.auxTables.length; ++i) {
            IndexedRowStore table = this.auxTables[i];
            Column[] tableColumns = table.columns;
            if (tableColumns.length == dataSet.getColumnCount()) {
               Column[] columns = dataSet.getColumns();
               int length = tableColumns.length;

               int j;
               for(j = 0; j < length && tableColumns[j].getColumnName().equals(columns[j].getColumnName()); ++j) {
               }

               if (j >= length) {
                  return this.auxTables[i];
               }
            }
         }
      }

      return null;
   }

   final MatrixData closeOverflowTable() {
      if (this.overflowTable != null) {
         this.overflowTable.detach();
         this.overflowTable = null;
      }

      return null;
   }

   final MatrixData getOverflowTable(StorageDataSet dataSet, MatrixData data, int type) {
      // Created on the first call with dataSet's columns and reused afterwards, whatever dataSet
      // is passed later.
      if (this.overflowTable == null) {
         StoreRowState stream = super.owner.openOverflowStream(dataSet, type, this);
         this.overflowTable = new IndexedRowStore(super.owner, super.monitor, dataSet.getColumns(), type, super.name, stream);
      }

      return this.overflowTable;
   }

   final MatrixData getAuxTable(StorageDataSet dataSet) {
      IndexedRowStore table = this.findAuxTable(dataSet);
      // A table that is found is detached before it is returned; null means no table matches.
      if (table != null) {
         table.detach();
      }

      return table;
   }

   final MatrixData createAuxTable(StorageDataSet dataSet, MatrixData data, int type) {
      IndexedRowStore table = this.findAuxTable(dataSet);
      // A matching table is reused; otherwise a new one opens an auxiliary stream under -16379.
      if (table == null) {
         table = this.addAuxTable(dataSet.getColumns(), type, super.owner.openAuxStream(dataSet, type, -16379, this));
      }

      return table;
   }

   boolean allowsPersistence() {
      return true;
   }

   public final void openData(StorageDataSet dataSet, boolean create) {
      // Opens only once, while no store is attached; later calls do nothing.
      if (super.store == null) {
         this.setView(super.owner.openTable(dataSet, this, -32768, 0, 0, create, (DataStoreConnection)dataSet.getStore(), this.context));
         Column[] columns = dataSet.getColumns();
         this.initCursor(columns);
         ((StoreRowState)super.store).cursor = this;
         // The table owns its store when the store's id is the session connection's current store
         // id.
         this.ownsStore = ((StoreRowState)super.store).owner.sessionConnection.getCurrentStoreId() == ((StoreRowState)super.store).storeId;
         if (this.ownsStore) {
            DataStoreConnection storeConnection = this.connection;
            if (storeConnection == null) {
               storeConnection = (DataStoreConnection)dataSet.getStore();
            }

            // An owned store becomes read only unless the connection skips the version check and
            // its rights have bit 2 or bit 8. setConnection never clears this flag.
            if (!storeConnection.skipVersionCheck || (storeConnection.getRights() & 10) == 0) {
               this.readOnly = true;
            }
         }

         this.updateProperties(dataSet);
         if (super.store.autoIncColumn >= 0) {
            int autoIncColumn = super.store.autoIncColumn;
            // The stored autoincrement ordinal is used if it still names such a column. For
            // example, an ordinal of 3 with only 3 columns falls through to the first
            // autoincrement column found.
            if (autoIncColumn < columns.length && columns[autoIncColumn].isClusteredOrAutoIncrement()) {
               this.autoIncrementOrdinal = autoIncColumn;
            } else {
               // the stored ordinal no longer fits, so take the first autoincrement column
               for(int i = 0; i < columns.length; ++i) {
                  if (columns[i].isClusteredOrAutoIncrement()) {
                     this.autoIncrementOrdinal = i;
                     return;
                  }
               }
            }
         }
      }
   }

   PersistentStoreDataSet(StoreOwner owner, ConnectionBinding context, String storeName, Object source) {
      super(owner, storeName, source);
      // The store itself is attached later, by openData.
      this.context = context;
   }

   /** The write state's row is released by a detached page write. */
   final void release() {
      // the row is still under the page cursor: its index entries are taken out with it
      this.prepareDelete2();
      // The flags are cleared once the delete's index work is done, so the next write starts with
      // none set.
      this.writeState.locked = false;
      this.writeState.pinned = false;
   }

   /** The write state's row is held while its buffer is packed into a page. */
   final void prepare() {
      // the old row is still under the page cursor: the indexes take out its old keys
      this.prepareUpdate2();
      // pinned stays unset: RecordPage.rewriteInPlace sets it once the row is rewritten in place,
      // and a row that did not fit is inserted again (writeRow)
   }

   /**
    * Created on first use by getInternalReadRow and then shared by every caller.
    */
   private com.borland.dx.dataset.InternalRow internalRow;

   /** A reader of any internal row of the table's data set (for row filters). */
   final com.borland.dx.dataset.InternalRow getInternalReadRow(String storeName) {
      if (this.internalRow == null) {
         this.internalRow = new com.borland.dx.dataset.InternalRow(this.storeDescriptor.getDataSet());
      }
      return this.internalRow;
   }
}
