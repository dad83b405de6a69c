package com.borland.datastore;

/**
 * Adapter that routes inserts and deletes to a view store through its row cursor.
 */
class RowStoreAdapter extends IndexedRowLocator {

    PersistentStoreDataSet parentStore;
    private int flags;
    /** The view store's row: a table row copied in to add, or a row id to remove. */
    private final RowOperation operation = new RowOperation();
    /** Applies the operation to the view store. */
    private final RowQueue queue = new RowQueue();

    private final class RowOperation {
        /** Packs the row id as the key of the row to remove. */
        final void setRow(long row, int column) { lowerBound.packRowId(row); }
        /** Copies source's current row, status short included. */
        final void bind(DataStoreRowCursor source, boolean copy) { lowerBound.copyStateFrom(source); }
        final short getFlags() { return lowerBound.getRowShort(); }
        final void setFlags(short value) { lowerBound.setRowShort(value); }
    }

    private final class RowQueue {
        final boolean add(RowOperation row, boolean append) { return store.insertRow(lowerBound, append); }
        /** Removes the row whose id the operation holds. */
        final void flush() { store.removeRow(); }
    }

    public final void prepareDelete() { operation.setRow( (( AbstractStore)parentStore ).cursor.rowIdAt(0L), 0 ); }
    public final void prepareInsert() {
        operation.bind( (( AbstractStore)parentStore ).cursor, true );
        // Only this exact flags value sets bit 1 on inserted operations.
        if( flags == -16382) {
            operation.setFlags( (short)(operation.getFlags() | 1 ));
        }
    }

    /**
     * Adds the row built by prepareInsert to the view store and always reports success.
     */
    public boolean addStore(long row) {
         queue.add( operation, false );
         return true;
     }

    public void deleteStore( long row ) {
        // The table is marked modified before the queue is flushed.
        super.table.store.setModified();
        queue.flush();
    }

    public void delete(long row) {
        super.table.store.setModified();
        operation.setRow( row, 0);
        queue.flush();
    }

    RowStoreAdapter( PersistentStoreDataSet parentStore, PersistentStoreDataSet owner, int flags, int dataSetLen, int depth ) {
        super( owner,dataSetLen, depth );
        this.parentStore = parentStore;
        this.flags = flags;
    }
}
