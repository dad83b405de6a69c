package com.borland.datastore;

/**
 * Adapter that routes inserts and deletes through a shared operation and queue.
 */
class RowStoreAdapter extends IndexedRowLocator {

    PersistentStoreDataSet parentStore;
    private int flags;

    public final void prepareDelete() { operation.setRow( (( AbstractStore)parentStore ).cursor.rowIdAt(0L), 0 ); }
    public final void prepareInsert() {
        operation.bind( (( AbstractStore)parentStore ).cursor, true );
        // Only this exact flags value sets bit 1 on inserted operations.
        if( flags == -16382) {
            operation.setFlags( (short)(operation.getFlags() | 1 ));
        }
    }

    /**
     * Only queues the operation, without flushing, and always reports success.
     */
    public boolean addStore(long row) {
         queue.add( operation, false );
         return true;
     }

    public void deleteStore( long row ) {
        // The table is marked modified before the queue is flushed.
        super.table.state.modified = true;
        queue.flush();
    }

    public void delete(long row) {
        super.table.state.modified = true;
        operation.setRow( row, 0);
        queue.flush();
    }

    RowStoreAdapter( PersistentStoreDataSet parentStore, PersistentStoreDataSet owner, int flags, int dataSetLen, int depth ) {
        super( owner,dataSetLen, depth );
        this.parentStore = parentStore;
        this.flags = flags;
    }
}
