/*
 * Store for a view opened over a source PersistentStoreDataSet. It shares the source's data
 * monitor and context, and it keeps row status in a separate status store or in itself. Opening
 * finds the view's catalog properties or takes locks for a new one, creates the backing store,
 * links its blob stream to the source's, opens stream access and finishes through the owner. A
 * non-negative row limit hands the whole open to owner.openMatrix.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;

import java.util.Locale;

class ViewStore extends PersistentStoreDataSet implements StoreInternals, Store {

    public Object getDataMonitor() { return sourceStore.getDataMonitor(); }

    /**
     * Uses the view's own connection lock, falling back to the owner's default connection when
     * there is none.
     */
    public Object getOpenMonitor( StorageDataSet dataset )
    { return connection == null ? owner.defaultConnection.getSyncLock() : connection.getSyncLock(); }

    public final boolean isSortable( Column column ) { return true; }
    public boolean canCalc() { return false; }

    /**
     * Status reads and writes go to the status store's memoryIndex, which is this view itself when
     * none was supplied.
     */
    public final void setStatus( long row, int value )
    { (( PersistentStoreDataSet) statusStore).memoryIndex.setStatus(row, value); }

    public final int getStatus( long row )
    { return (( PersistentStoreDataSet) statusStore).memoryIndex.getStatus(row); }

    public void deleteDuplicates(StorageDataSet target) { }
    public StorageDataSet getDuplicates(StorageDataSet target) { return null; }
    public Store opening( StorageDataSet ds ) { return this; }
    public Locale getLocale() { return owner.getLocale(); }

    private PersistentStoreDataSet sourceStore;
    private PersistentStoreDataSet statusStore;

    private int fetchCount;
    public StoreInternals getStoreInternals() { return this; }
    public boolean isDataStore() { return false; }
    public boolean isReadOnly(String tableSequence) { return false; }
    public String getReadableTableName(String schemaStoreName) { return schemaStoreName; }

    public String getSchemaStoreName(String tableSequence) {
        // A name not starting with '/' resolves to the source store's name. For example, "orders"
        // maps to the source's storeName, while "/x" is returned as is.
        if( tableSequence.charAt(0) != '/' ) {
            return sourceStore.storeDescriptor.storeName;
        }
        return tableSequence;
    }

    public boolean rollback(Object savepoint) { return false; }
    public Object setSavepoint(String sd) { return null; }

    public boolean exists(StorageDataSet target) { return false; }
    StorageDataSet dataSet;
    private int openFlags;
    private int loadFlags;

    public void attach(StorageDataSet target) {    }
    public void updateProperties(StorageDataSet target) { }
    /**
     * Renaming, emptying and the no-argument open go to unsupported(), while attach,
     * updateProperties and deleteDuplicates do nothing.
     */
    public void rename(String oldName, String newName) { unsupported(); }
    public StorageDataSet[] empty(StorageDataSet target) { unsupported(); return null; }


    public void open() { unsupported(); }
    public MatrixData open(StorageDataSet target,MatrixData viewToRefresh, int options, int maxRowCount,AggManager callerUpdateAggs, boolean refreshStatus) {
        // Any maxRowCount of 0 or more takes the matrix path; only negative values continue below.
        if (maxRowCount > -1)
            return owner.openMatrix( connection, target, viewToRefresh, options, maxRowCount, callerUpdateAggs, refreshStatus );

        // Catalog properties for the view are looked up under the source's context with the open
        // flags.
        properties = owner.catalog.findStream( sourceStore.context,
                                 target.getSchemaStoreName(),
                                 openFlags );

        if( properties != null ) {
            owner.loadProperties( properties, properties.streamType, sourceStore.context );
        }
        
        // When no properties exist and the default connection uses locking, exclusive locking is
        // turned on and locks are taken before the store is created.
        if( properties == null && connection != null && owner.defaultConnection.usesLocking()) {
            ( ( DataStoreConnection )connection).currentTx.exclusiveLocking = true;
            connection.tryAcquireLocks();
        }

        // The backing store is created with the source's connection and store id.
        attach2( owner.createStore(target,this,openFlags,fetchCount,loadFlags,refreshStatus, sourceStore.connection, sourceStore.store.storeId ));

        // initCursor must run before the cursor's blobStore is read below.
        initCursor( target.getColumns());

        BlobDataStream bc = (( Cursor)(( AbstractStore) this).cursor).blobStore;
        if( bc != null ) {
            // The view's blob stream gets the source's blob stream as its parent.
            bc.parentStream = (( Cursor)(( AbstractStore) sourceStore).cursor).blobStore;
        }

        String ownerName = target.getSchemaStoreName();
        DirEntry entry = null;
        ResultHandle handle = null;

        // Stream access is opened only with a connection, with the source set as the handle's
        // owner lock; otherwise finishOpen gets null handle and entry.
        if( connection != null ) {
            entry = new DirEntry( ownerName, 1 );

            handle = connection.openStreamAccess( ownerName, entry, 1, ((DataStoreConnection) connection).lockMaskRead, 0);
            handle.ownerLock = sourceStore;
        }

        this.initialize();

        return owner.finishOpen(connection, sourceStore, this, handle, entry );
    }

    boolean allowsPersistence() { return false; }
    
    boolean initialize() {
        // The initialized guard makes createWriteState run once, however often this is called; the
        // result is always false.
        if( !initialized ) {
            initialized = true;
            createWriteState();
        }
        return false;
    }

    ViewStore(DataStoreConnection connection, StoreOwner storeOwner, PersistentStoreDataSet parentStore, PersistentStoreDataSet statusStore, StorageDataSet target, int openFlags, int fetchCount, int loadFlags)
    {
        super(storeOwner, parentStore.context, target.getSchemaStoreName(), parentStore.getDataMonitor());

        this.connection = connection;
        this.sourceStore = parentStore;

        // A null status store means status is kept on this view itself.
        if( statusStore == null ) this.statusStore = this;
        else this.statusStore = statusStore;

        this.fetchCount = fetchCount;
        this.loadFlags = loadFlags;
        this.openFlags	= openFlags;
        this.dataSet = target;

        // The view is marked not resolvable.
        resolvable = false;
    }
}
