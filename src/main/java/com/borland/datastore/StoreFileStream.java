package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

class StoreFileStream extends FileStream {

    private final void flushOnStore() throws IOException {
        try {
            if (((DataStoreConnection) connection).txLog != null) {
                ((DataStoreConnection) connection).txLog.flushPending();
            }
        } catch (DataSetException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    private final void unlockPage() {
        pageCache.unlockConnection(connection, false);
    }

    /**
     * Gets a new page lock when the mask adds flags above the low 16 bits,
     * then locks it for the current connection.
     *
     * @param mask the access flags requested.
     * @throws IOException if the lock cannot be obtained.
     */
    private final void ensurePage(int mask) throws IOException {
        int flags = entry.flags;
        // A new lock is fetched only when the mask adds a bit above the low 16 bits that
        // entry.flags lacks: flags 0x10000 with mask 0x30000 relocks, while a mask with only low
        // bits never does.
        if (((mask | flags) & ~0xffff) != (flags & ~0xffff)) {
            try {
                pageCache = connection.dataStore.lockManager.acquire(connection, entry, mask);
                pageCache.waiters = blobNode; // wire the ref. back to the connection handle
            } catch (DataSetException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        // The page is locked on every call and released by unlockPage() after each operation.
        pageCache.lockConnection(connection);

        // The binding's log is set again to the connection's transaction log on every call.
        if (ownerPage != null) {
            ownerPage.log = ((DataStoreConnection) connection).txLog;
        }
    }

    // INTERFACE -------------------------

    ///   Writes length bytes from the array starting at offset.
    ///
    public void write(byte[] b, int offset, int length) throws IOException {
        // Each operation locks the connection, then the page, runs the base call and unlocks the
        // page; here unlockPage() also runs if the base call throws.
        synchronized (connection) {
            // Writing uses a fixed mask instead of the connection's lockMask, and entry.marked records that
            // this stream was written.
            ensurePage(134758721);
            try {
                entry.marked = true;
                super.write(b, offset, length);
            } finally {
                unlockPage();
            }
            // The log is flushed after the page is unlocked but while the connection is still
            // held.
            flushOnStore();
        }
    }

    public void reset() throws IOException {
        synchronized (connection) {
            ensurePage(connection.lockMask);
            super.reset();
            unlockPage();
        }
    }

    public void close() throws IOException {
        synchronized (connection) {
            ensurePage(connection.lockMask);
            super.close();
            unlockPage();
        }
    }

    public int available() throws IOException {
        synchronized (connection) {
            ensurePage(connection.lockMask);
            int result = super.available();
            unlockPage();
            return result;
        }
    }

    public long skip(long length) throws IOException {
        synchronized (connection) {
            ensurePage(connection.lockMask);
            long result = super.skip(length);
            unlockPage();
            return result;
        }
    }

    public int read(byte[] b, int offset, int length) throws IOException {

        synchronized (connection) {
            ensurePage(connection.lockMask);
            int result = super.read(b, offset, length);
            unlockPage();
            return result;
        }
    }

    public int read(byte[] b) throws IOException {

        synchronized (connection) {
            ensurePage(connection.lockMask);
            int result = super.read(b);
            unlockPage();
            return result;
        }
    }

    public int read() throws IOException {
        synchronized (connection) {
            ensurePage(connection.lockMask);
            int result = super.read();
            unlockPage();
            return result;
        }
    }

    // -------------- PRIVATE -------------------

    public StoreFileStream(DataStoreConnection connection, BlobStreamHandle newNode) {
        super(connection, newNode);
        // entry and ownerPage must be set before ensurePage(), which reads both.
        entry = new DirEntry(((StoreStream) newNode).name, 8);
        ownerPage = ((StoreStream) newNode).store;
        try {
            ensurePage(connection.lockMask);
        } catch (IOException ex) {
            // A failed lock is reported through DataSetException.IOException().
            DataSetException.IOException(ex);
        }

        pageCache.waiters = newNode; // wire the ref. back to the connection handle
        unlockPage();
    }

    private ConnectionBinding ownerPage;
    ResultHandle pageCache;
    DirEntry entry;

}
