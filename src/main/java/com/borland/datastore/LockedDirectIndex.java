/*
 * Wraps a DirectIndex so that the calls which search, sort, close or change the index or its store
 * run between beginAccess() and an end call on the StoreMatrixData guard, while the query methods
 * and note() pass straight to the wrapped index. A few calls also hold the monitor of the guard's
 * connection for the whole bracket. moveRow takes a row lock and ends with commitAccess().
 * markStatus flushes the connection's pending transaction log before access ends.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

class LockedDirectIndex extends DirectIndex {

    /**
     * Getters and queries like this one read through the wrapped index without the guard's
     * bracket.
     */
    public final MatrixData getData() {
        return delegate.getData();
    }

    /**
     * Always false here, whatever the wrapped index would report; there is no delegation.
     */
    public boolean isInverted() {
        return false;
    }

    public void note(int mode) {
        delegate.note(mode);
    }

    /**
     * Hands out the wrapped index itself, so calls made on it skip the guard.
     */
    public final DirectIndex getIndex() {
        return delegate;
    }

    public RowFilterListener getRowFilterListener() {
        return delegate.getRowFilterListener();
    }

    public int getInvisibleMask() {
        return delegate.getInvisibleMask();
    }

    public int getVisibleMask() {
        return delegate.getVisibleMask();
    }

    public SortDescriptor getSort() {
        return delegate.getSort();
    }

    public long getInternalRow() {
        return delegate.getInternalRow();
    }

    public boolean hasRowFilterListener(RowFilterListener filter) {
        return delegate.hasRowFilterListener(filter);
    }

    public void dropIndex() {
        // beginAccess() comes before the delegate call and endAccess() after it; the guarded
        // methods below repeat this pair unchanged.
        guard.beginAccess();
        delegate.dropIndex();
        guard.endAccess();
    }

    public boolean isIndexMaintained() {
        return delegate.isIndexMaintained();
    }

    public void setInsertPos(long row) {
        guard.beginAccess();
        delegate.setInsertPos(row);
        guard.endAccess();
    }

    public boolean markForUpdate(RowVariant[] values) {
        boolean result;
        guard.beginAccess();
        result = delegate.markForUpdate(values);
        guard.endAccess();
        return result;
    }

    public void uniqueCheck(long row, RowVariant[] values, boolean undo) {
        guard.beginAccess();
        delegate.uniqueCheck(row, values, undo);
        guard.endAccess();
    }

    public void prepareDelete() {
        guard.beginAccess();
        delegate.prepareDelete();
        guard.endAccess();
    }

    public void prepareUpdate() {
        guard.beginAccess();
        delegate.prepareUpdate();
        guard.endAccess();
    }

    public void prepareUpdate(long row) {
        guard.beginAccess();
        delegate.prepareUpdate(row);
        guard.endAccess();
    }

    public void prepareInsert() {
        // BEGIN SYNCHRONIZATION CODE
        synchronized (guard.connection) {
            guard.beginAccess();
            delegate.prepareInsert();
            guard.endAccess();
        }
    }

    public void resetPendingDeletes(boolean releaseLocks) {
        guard.beginAccess();
        delegate.resetPendingDeletes(releaseLocks);
        guard.endAccess();
    }

    public boolean resetPendingDelete(long row, boolean releaseLocks) {
        boolean result;
        guard.beginAccess();
        result = delegate.resetPendingDelete(row, releaseLocks);
        guard.endAccess();
        return result;
    }

    public void resetPending(boolean discard) {
        guard.beginAccess();
        delegate.resetPending(discard);
        guard.endAccess();
    }

    public boolean resetPending(long row, boolean discard) {
        boolean result;
        guard.beginAccess();
        result = delegate.resetPending(row, discard);
        guard.endAccess();
        return result;
    }

    public void markStatus(long row, int kind, boolean updating) {
        guard.beginAccess();
        delegate.markStatus(row, kind, updating);
        // The transaction log's pending work is flushed while access is still held, before
        // endAccess().
        flushStore();
        guard.endAccess();
    }

    public void sort() {
        guard.beginAccess();
        delegate.sort();
        guard.endAccess();
    }

    public long locate(long start, Column[] cols, RowVariant[] keys, int options) {
        long result;
        guard.beginAccess();
        result = delegate.locate(start, cols, keys, options);
        guard.endAccess();
        return result;
    }

    public long moveRow(long row, long target) {
        long result;
        guard.beginAccess();
        // Unlike the other guarded calls, moving a row first takes a row lock with argument 4 and
        // closes with commitAccess() rather than endAccess().
        guard.lockRow(4L);
        result = delegate.moveRow(row, target);
        guard.commitAccess();
        return result;
    }

    public long locate(long endPos, int options) {
        long result;
        guard.beginAccess();
        result = delegate.locate(endPos, options);
        guard.endAccess();
        return result;
    }

    public void loadSearchValues(Column[] cols, RowVariant[] values) {
        guard.beginAccess();
        delegate.loadSearchValues(cols, values);
        guard.endAccess();
    }

    public void close() {
        guard.beginAccess();
        delegate.close();
        guard.endAccess();
    }

    public void updateStore(long row) {
        guard.beginAccess();
        delegate.updateStore(row);
        guard.endAccess();
    }

    public void loadStore(long row) {
        guard.beginAccess();
        delegate.loadStore(row);
        guard.endAccess();
    }

    public boolean addStore(long row) {
        boolean result;
        guard.beginAccess();
        result = delegate.addStore(row);
        guard.endAccess();
        return result;
    }

    public void deleteStore(long row) {
        guard.beginAccess();
        delegate.deleteStore(row);
        guard.endAccess();
    }

    public void delete(long row) {
        guard.beginAccess();
        delegate.delete(row);
        guard.endAccess();
    }

    public boolean isMaintained() {
        return delegate.isMaintained();
    }

    /**
     * Same connection-monitor bracket as prepareInsert(); the value is read inside it and returned
     * after the monitor is released.
     */
    public long lastRow() {
        long lastRow;
        // BEGIN SYNCHRONIZATION CODE
        synchronized (guard.connection) {
            guard.beginAccess();
            lastRow = delegate.lastRow();
            guard.endAccess();
        }
        return lastRow;
    }

    public long getInternalRow(long row) {
        // BEGIN SYNCHRONIZATION CODE
        long currRow;

        // This row-mapping overload is synchronised, while getInternalRow() with no argument is
        // not even guarded.
        synchronized (guard.connection) {
            guard.beginAccess();
            currRow = delegate.getInternalRow(row);
            guard.endAccess();
        }
        return currRow;
    }

    public long findClosest(long position) {
        // BEGIN SYNCHRONIZATION CODE
        synchronized (guard.connection) {
            // Returning from inside the synchronized block still releases the monitor, and
            // endAccess() has already run by then.
            guard.beginAccess();
            long result = delegate.findClosest(position);
            guard.endAccess();
            return result;
        }
    }

    public long findClosest(long key, long value) {
        // This overload takes only the guard bracket, not the connection monitor.
        guard.beginAccess();
        long result = delegate.findClosest(key, value);
        guard.endAccess();
        return result;
    }

    /* PRIVATE */
    private final void flushStore() {
        // Reaches the log through the guard's connection; markStatus() is its only caller.
        guard.connection.txLog.flushPending();
    }

    /**
     * The wrapped index and guard are fixed for the life of the wrapper. The connection is the
     * guard's: the one that last took the table's lock.
     */
    LockedDirectIndex(DataStoreConnection connection, StoreMatrixData guard, PersistentStoreDataSet writer, AbstractStore store,
                      DirectIndex delegate, DirEntry entry) {
        this.store = store;
        this.guard = guard;
        this.writer = writer;
        this.delegate = delegate;
        // connection is read only for its data store's buffer pool and is not kept; guarded calls
        // use guard.connection for synchronisation and the log flush.
        this.pageFlags = connection.dataStore.bufferPool;
        this.entry = entry;
    }

    /**
     * Receives the forwarded calls.
     */
    private DirectIndex delegate;
    /**
     * Supplies the access bracket, the row lock, and the connection whose monitor and transaction
     * log are used.
     */
    private StoreMatrixData guard;
    private ResultHandle cache;
    private BufferPool pageFlags;
    private PersistentStoreDataSet writer;
    private AbstractStore store;
    private DirEntry entry;
}
