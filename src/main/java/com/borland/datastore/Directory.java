/*
 * Keeps the store's catalog of streams as rows of State, DelTime, name, type, Id, text and
 * statistics columns, and serves lookups, creation, renames, removal and statistics updates by
 * filling the key columns of currentRow through writeStreamFields and then calling find. Key
 * columns cannot be edited in place, so each change goes through commitRow, which removes the old
 * row and inserts the new one. Entries marked with State 4 and a negated timestamp are purged
 * later by tryDelete and processPendingDeletes, which run inline, from freeStreams, or on a
 * background "Deleter" thread (run) over the private sys.FreeStreams connection. copyStreams walks
 * every entry and copies the matching streams into another connection's store through copyEntry,
 * copyStream and copyRows. Where the code nests monitors, it takes the free-streams connection
 * first, then the owner, then this directory.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Vector;

public class Directory extends StoreRowState implements Runnable {
    private Object syncObject;
    /**
     * Set by setClosing. Once it is true, run leaves its loop and processPendingDeletes starts no
     * new deleter thread.
     */
    private boolean closing;
    /**
     * Set by copyRows when it converts rows for a different file version. While it is set,
     * copyRows does not recurse into a table's blob stream.
     */
    private boolean rowsConverted;
    /**
     * Set by copyRows when it converts rows, or when the row ids of the source drop below the
     * previous id. copyStream then rebuilds a -16377 stream by opening a TableDataSet instead of
     * copying its rows.
     */
    private boolean outOfOrder;
    /**
     * Private connection with user sys.FreeStreams, made lazily by openFreeStreamsConnection. Its
     * monitor is the outermost lock in run and freeStreams. While it exists, a purge request that
     * is not forced is queued for the deleter thread.
     */
    private DataStoreConnection freeStreamsConnection;
    RowVariant[] rowBuffer;
    RowVariant[] scratchRow;
    /**
     * Snapshot of the entry being purged, made lazily, so writeRow and removeRow work from a
     * stable copy while currentRow is reused by lookups.
     */
    RowVariant[] pendingRow;
    private StoreRowState rowHandle;
    /**
     * True only inside writeRow. tryDelete and processPendingDeletes will not remove entries while
     * it is set.
     */
    private boolean writing;
    /**
     * Purge requests queued since the deleter last took a batch. run reads it to size the batch
     * and resets it to zero.
     */
    private int pendingDeletes;
    /**
     * True while a Deleter thread is meant to keep working. It is cleared by setClosing, by any
     * error in run, and when a batch makes no progress.
     */
    private boolean deleterRunning;
    /**
     * Reentry guard for tryDelete, set for the duration of one purge pass.
     */
    private boolean deleting;
    /**
     * Hint that entries may be waiting to be purged. markDeleted, bindRowBuffer and freeStreams
     * set it; a pass clears it when it finds no State-4 entry or has to stop.
     */
    private boolean deletesPending;
    /**
     * Last value returned by nextTimestamp.
     */
    private long lastTimestamp;
    private int sequence;
    /**
     * Shared key and row buffer. writeStreamFields fills it, and because bindRowBuffer makes it
     * the key cursor's rowValues, each getRow(rowValues) reads the found entry into it.
     */
    private RowVariant[] currentRow;
    private static final int LOG_RECORD_SIZE = 24;

    public void run() {
        try {
            // Captured once per thread. A non-zero value makes processPendingDeletes stop at a
            // stream whose first page holds a long at or above it.
            final long ownerSequence = this.getOwnerSequence();
            // One catalog-level lock entry, taken again on every round of the loop.
            final DirEntry dirEntry = new DirEntry(super.owner.catalog);
            boolean locked = false;
            boolean deleted = false;
            final DataStore dataStore = this.freeStreamsConnection.dataStore;
            while (!this.closing && this.deleterRunning) {
                try {
                    // The connection monitor is taken first, then the owner and then this
                    // directory, the same order freeStreams uses, so the two never wait on each
                    // other in reverse.
                    synchronized (this.freeStreamsConnection) {
                        // A closing directory or a closed connection ends the thread through the
                        // return below.
                        if (!this.closing && this.freeStreamsConnection.isOpen()) {
                            locked = true;
                            this.freeStreamsConnection.dataStore.lockManager.acquire(this.freeStreamsConnection, dirEntry, 572670016);
                            dirEntry.marked = true;
                            synchronized (super.owner) {
                                synchronized (this) {
                                    // Row count before the batch, compared afterwards to decide
                                    // whether the owner must be told of a change.
                                    final long length = this.getTotalRows();
                                    this.deletesPending = true;
                                    int n = this.pendingDeletes;
                                    // The batch is four passes unless at least 52 requests are
                                    // queued. For example, 10 requests give 256/10 = 25 > 4, so n
                                    // = 4; 60 requests give 256/60 = 4, which is not > 4, so n
                                    // stays 60.
                                    if (n == 0 || 256 / n > 4) {
                                        n = 4;
                                    }
                                    this.pendingDeletes = 0;
                                    boolean worked = false;
                                    while (n > 0 && this.deletesPending) {
                                        // Passes b = true, so processPendingDeletes does the work
                                        // itself instead of queuing it again for this thread.
                                        worked |= this.tryDelete(this.freeStreamsConnection, true, ownerSequence);
                                        --n;
                                    }
                                    deleted = true;
                                    if (length != this.getTotalRows()) {
                                        this.notifyOwnerChanged();
                                    }
                                    // the thread goes on, a batch at a time, while deleted streams remain and
                                    // a pass could run
                                    this.deleterRunning = this.deletesPending && worked;
                                }
                            }
                            // Each batch is committed on its own before the next round takes the
                            // lock again.
                            this.freeStreamsConnection.commit();
                            continue;
                        }
                        this.deleterRunning = false;
                        return;
                    }
                }
                catch (Throwable t) {
                    // Any failure drops the pending hint, so nothing retries until another entry
                    // is marked.
                    this.deletesPending = false;
                    if (locked) {
                        // A TxException with code 6024 after a batch has already run sends the
                        // loop round again without a rollback. Before any batch it commits the
                        // connection first and then falls through to the rollback below.
                        if (t instanceof TxException && ((TxException)t).getErrorCode() == 6024) {
                            if (deleted) {
                                continue;
                            }
                            if (this.freeStreamsConnection.isOpen()) {
                                this.freeStreamsConnection.commit();
                            }
                        }
                        // the undo takes the directory and then the owner, so the owner is taken
                        // first, as in the passes
                        synchronized (super.owner) {
                            if (this.freeStreamsConnection.isOpen()) {
                                this.freeStreamsConnection.rollback();
                            }
                        }
                    }
                    // Any other failure ends the thread. A later queued request can start a new
                    // one because deleterRunning is false again.
                    this.deleterRunning = false;
                    return;
                }
            }
        }
        catch (Throwable t2) {
            // An error outside the loop, for example while reading the owner sequence, also clears
            // the running flag so a new thread can be started.
            this.deleterRunning = false;
        }
    }

    /**
     * Synchronized so that closing waits for any directory operation that holds this monitor.
     */
    final synchronized void closeStream() {
        super.closeStream();
    }

    /**
     * Returns the sequence of the owner found by findOwner(Long.MAX_VALUE), or 0 when there is no
     * data store or no owner. A 0 disables the page sequence check in processPendingDeletes.
     */
    private long getOwnerSequence() {
        long l = 0L;
        final DataStore dataStore = super.owner.dataStore;
        if (dataStore != null) {
            final StoreOwner b = dataStore.findOwner(Long.MAX_VALUE);
            if (b != null) {
                l = b.sequence;
            }
        }
        return l;
    }

    /**
     * Only the first change to true stops the deleter and waits for it. The empty synchronized
     * block returns only once run has left the connection's monitor. Passing false just clears the
     * flag.
     */
    final void setClosing(final boolean closing) {
        if (!this.closing && closing) {
            this.closing = closing;
            this.deleterRunning = false;
            final DataStoreConnection k = this.freeStreamsConnection;
            if (k != null) {
                // waits until the deleter thread has released the connection
                synchronized (k) {}
            }
        }
        this.closing = closing;
    }

    private final boolean isBound(final ConnectionBinding a) {
        return true;
    }

    boolean isSystemStore() {
        return true;
    }

    /**
     * Only states 3 and 4 are forwarded to release; every other value is ignored.
     */
    synchronized void changeState(final int n) {
        switch (n) {
            case 3:
            case 4: {
                this.release(n);
                break;
            }
        }
    }

    /**
     * Copies every row of one stream state into another. It returns false when a row fails and
     * neither b nor a conversion allows a retry, so copyStream can truncate the target and call
     * again with b true. Prefixed sources copy through the accessor. File streams (8192) copy raw
     * rows and derive the target length. Other types copy row by row, check page links and the
     * order of row ids, and convert columns when versions differ.
     */
    private final boolean copyRows(final StreamProperties streamProperties, final StoreRowState storeRowState, final StreamProperties streamProperties2, final StoreRowState storeRowState2, final DataStoreConnection dataStoreConnection, final boolean b) {
        final int streamType = streamProperties.streamType;
        boolean b5 = false;
        long dataLength = storeRowState.getTotalRows();
        storeRowState.moveTo(0L);
        final DataStoreRowCursor viewCursor = storeRowState.keyCursor;
        boolean b2 = true;
        // An empty count is trusted only if next() also finds no row. In that case dataLength
        // becomes -1 and nothing is copied.
        if (dataLength < 1L) {
            if (storeRowState.keyCursor.next()) {
                storeRowState.moveTo(0L);
            }
            else {
                dataLength = -1L;
            }
        }
        if (dataLength >= 0L) {
            if (!((ColumnDescriptor)((Cursor)viewCursor).descriptor).hasPrefix) {
                long n = -1L;
                long n2 = -1L;
                AsciiLongField asciiLongField = null;
                TableCursor tableCursor = null;
                boolean b4 = false;
                try {
                    tableCursor = new TableCursor(storeRowState2.keyCursor);
                    // Type 8192 takes the raw branch below. Every other type goes through the
                    // checked row-by-row copy.
                    if (streamType != 8192) {
                        if (streamType == -32768 || streamType == -16383) {
                            if (streamType == -32768) {
                                this.outOfOrder = false;
                                this.rowsConverted = false;
                            }
                            // a table's row id opens its row (rowIdAt); a -16383 store keeps it in column 0
                            if (!viewCursor.prefixed)
                                asciiLongField = (AsciiLongField)((Cursor)storeRowState.keyCursor).codecs[0];
                        }
                        Column[] array2 = null;
                        RowVariant[] array = null;
                        // When the connection's version differs from the file format, rows are
                        // rebuilt column by column rather than copied as bytes.
                        if (dataStoreConnection.getVersion() != super.owner.dataStore.formatVersion) {
                            array2 = viewCursor.getColumns();
                            b5 = true;
                        }
                        if (b5) {
                            // rows are converted column by column for a different file version
                            this.outOfOrder = true;
                            this.rowsConverted = true;
                            array = AbstractStore.createRowVariants(array2);
                            // The byte-copying cursor is closed because converted rows are written
                            // through insertRow instead.
                            tableCursor.close();
                            tableCursor = null;
                        }
                        final RecordPage pageStream = ((StoreRowState)viewCursor.storeTable).pageStream;
                        // every page of the stream carries the stream's link (as its root page) at byte 11
                        final int r = pageStream.linkId;
                        long n4 = 0L;
                        int n3 = -1;
                        final long limit = dataLength;
                        long n6 = 0L;
                        final boolean b6 = true;
                        while (true) {
                            try {
                                do {
                                    // The link check runs only when the cursor has moved to a new
                                    // page. A page whose link differs from the root's throws, and
                                    // the catch below handles it as a failed row.
                                    if (b6 && n3 != pageStream.pageId) {
                                        if (DbxFieldPacker.unpackInt(pageStream.data, 11) != r) {
                                            throw new IllegalStateException();
                                        }
                                        n3 = pageStream.pageId;
                                    }
                                    // Row ids must rise. If ids 5 and then 3 are read, outOfOrder
                                    // is set. When the expected count is already copied the copy
                                    // ends there; otherwise the row fails.
                                    if (asciiLongField != null || streamType == -32768) {
                                        n2 = asciiLongField != null ? asciiLongField.decodeLong(0) : viewCursor.rowIdAt(0L);
                                        if (n2 < n && n != -1L) {
                                            this.outOfOrder = true;
                                            if (n4 >= limit) {
                                                break;
                                            }
                                            throw new IllegalStateException();
                                        }
                                    }
                                    if (b5) {
                                        // Converted path: the target cursor takes the row's
                                        // columns, the source values are bound into the variant
                                        // array, and the row is loaded and inserted into the
                                        // target.
                                        storeRowState2.keyCursor.copyColumns(viewCursor.rowIdAt(0L), 0, viewCursor.getColumnCount());
                                        final int rowLength = ((Cursor)storeRowState2.keyCursor).rowLength;
                                        for (int j = 0; j < array2.length; ++j) {
                                            viewCursor.setColumnVariant(j, array[j]);
                                        }
                                        storeRowState2.keyCursor.loadRow(viewCursor.rowIdAt(0L), array, viewCursor.getColumnCount());
                                        storeRowState2.insertRow(storeRowState2.keyCursor, true);
                                    }
                                    else {
                                        tableCursor.copyRowFrom(viewCursor);
                                    }
                                    n = n2;
                                    ++n4;
                                } while (viewCursor.next() || n4 < limit);
                                break;
                            }
                            catch (Exception ex) {
                                // Without permission to skip rows and without conversion, the
                                // first bad row fails the whole copy.
                                if (!b && !b5) {
                                    return false;
                                }
                                // Skipping is capped at the row count. With limit 10, the eleventh
                                // failure ends the copy with the rows copied so far.
                                if (++n6 > limit) {
                                    break;
                                }
                                // Steps past the failing row: it moves to position 0 and then to
                                // the position after the failing one.
                                viewCursor.findPosition(0L);
                                viewCursor.findPosition(++n4);
                            }
                        }
                    }
                    else {
                        // Copies the raw rows while summing their end offsets, so that i ends up
                        // as the copied length.
                        int i = 0;
                        do {
                            tableCursor.copyRowFrom(viewCursor);
                            i += viewCursor.rowEndOffset(1);
                        } while (viewCursor.next());
                        // The source length is kept only when the copied total is no less than it
                        // and exceeds it by at most columnCount. For example, with keyCount 100
                        // and columnCount 8, a total of 104 keeps 100 and a total of 120 stores
                        // 120.
                        if (streamProperties.keyCount <= i && i - streamProperties.keyCount <= streamProperties.columnCount) {
                            storeRowState2.rowFlags = streamProperties.keyCount;
                        }
                        else {
                            storeRowState2.rowFlags = i;
                        }
                    }
                    b4 = true;
                }
                finally {
                    if (b4) {
                        // For tables the next row id is set past the highest copied id. For
                        // example, peekRowId 7 with last id 10 gives a base of 11; peekRowId 15
                        // keeps 15.
                        if (streamType == -32768 && n2 >= 0L) {
                            long pendingEnd = storeRowState.peekRowId();
                            if (pendingEnd <= n2) {
                                pendingEnd = n2 + 1L;
                            }
                            storeRowState2.setBaseRowId(pendingEnd);
                        }
                        // After a successful copy, a table's blob stream is copied by the same
                        // method, except when rows were converted.
                        if (DataStore.hasStreamBlocks(streamProperties2.streamType) && !this.rowsConverted && streamProperties2.blockCount > 0) {
                            ((Cursor)storeRowState.keyCursor).blobStore.ensureOpen();
                            ((Cursor)storeRowState2.keyCursor).blobStore.ensureOpen();
                            b2 = this.copyRows(((StoreStream)((Cursor)storeRowState.keyCursor).blobStore).properties, ((StoreStream)((Cursor)storeRowState.keyCursor).blobStore).handle, ((StoreStream)((Cursor)storeRowState2.keyCursor).blobStore).properties, ((StoreStream)((Cursor)storeRowState2.keyCursor).blobStore).handle, dataStoreConnection, b);
                        }
                    }
                    if (tableCursor != null) {
                        tableCursor.close();
                    }
                }
            }
            else {
                // Prefixed sources are written through the accessor into the target cursor and
                // inserted one row at a time.
                final DataStoreRowCursor viewCursor2 = storeRowState2.keyCursor;
                do {
                    viewCursor.accessor.writeTo(viewCursor2);
                    storeRowState2.insertRow(viewCursor2, false);
                } while (viewCursor.next());
            }
        }
        return b2;
    }

    /**
     * Makes a copy of one stream under name s in the target connection. Types 8192 and -16383 get
     * a new stream made by hand. A -32760 schema entry only creates a schema entry. Other types
     * are created through createTable and filled by copyRows; if the first copy refuses a bad row,
     * the target is truncated and copied again while skipping bad rows.
     */
    private final void copyStream(final StreamProperties streamProperties, final DataStoreConnection dataStoreConnection, final StreamProperties streamProperties2, final DataStoreConnection dataStoreConnection2, final String s, final boolean b) {
        final int streamType = streamProperties.streamType;
        if (streamType != 8192 && streamType != -16383) {
            // After an out-of-order table copy, a -16377 stream is not copied. Unless it has a
            // filter class, opening and closing a TableDataSet with its sort makes it again in the
            // target.
            if (this.outOfOrder && streamType == -16377) {
                if (streamProperties2.filterClassName == null) {
                    final TableDataSet set = new TableDataSet();
                    set.setStore(dataStoreConnection2);
                    set.setStoreName(s);
                    set.setSort(dataStoreConnection2.owner.getSort(streamProperties2));
                    set.open();
                    set.close();
                }
                return;
            }
            // Schema entries carry no rows; one is created only when the target uses schemas.
            if (streamType == -32760) {
                if (dataStoreConnection2.isSchemaUsed()) {
                    ((DataStoreConnection)dataStoreConnection2.dataStore).owner.createSchemaEntry(dataStoreConnection2, s, streamProperties2);
                }
                return;
            }
            // Outside whole-store copies and for non-system names, targets of version 720896 or
            // above get a fresh object id for tables, and older targets get -1.
            if (!b && !s.startsWith("/SYS/")) {
                if (dataStoreConnection2.getVersion() >= 720896) {
                    if (streamProperties2.streamType == -32768) {
                        streamProperties2.objectId = dataStoreConnection2.owner.objectManager.assign(dataStoreConnection2, s, streamProperties2);
                    }
                }
                else {
                    streamProperties2.objectId = -1L;
                }
            }
            StoreRowState targetStore = null;
            StoreRowState storeRowState2 = null;
            try {
                targetStore = ((DataStoreConnection)dataStoreConnection2.dataStore).owner.createTable(s, streamProperties2, streamProperties2.alias, streamProperties2.fileName, streamProperties2.constraintName, streamProperties2.sortOptions, streamProperties2.description, dataStoreConnection2.owner.getSort(streamProperties2), streamProperties2.filterClassName, streamProperties2.queryFlags, streamProperties2.limit, streamType, streamProperties2.numFields, streamProperties2.columns, streamProperties2.resolvableState, null, dataStoreConnection2, (dataStoreConnection2 == null) ? null : dataStoreConnection2.workspaceLink);
                // The target's block count follows its blob stream's extent, or 0 when the table
                // has no blob stream.
                if (((Cursor)targetStore.keyCursor).blobStore != null) {
                    streamProperties2.blockCount = ((StoreStream)((Cursor)targetStore.keyCursor).blobStore).properties.extent;
                }
                else {
                    streamProperties2.blockCount = 0;
                }
                storeRowState2 = new StoreRowState(streamProperties, dataStoreConnection.workspaceLink);
                // The second copy, with b true, skips bad rows instead of failing, so the
                // truncated target ends up with every row that can be read.
                if (!this.copyRows(streamProperties, storeRowState2, streamProperties2, targetStore, dataStoreConnection2, false)) {
                    targetStore.truncate(true);
                    this.copyRows(streamProperties, storeRowState2, streamProperties2, targetStore, dataStoreConnection2, true);
                }
            }
            finally {
                try {
                    if (storeRowState2 != null) {
                        storeRowState2.closeStream();
                    }
                }
                finally {
                    if (targetStore != null) {
                        targetStore.closeStream();
                    }
                }
            }
        }
        else {
            final StoreRowState storeRowState = new StoreRowState();
            if (streamType != -16383) {
                // File streams get a newly allocated id in the target; -16383 streams keep the
                // extent they were prepared with.
                streamProperties2.extent = dataStoreConnection2.owner.allocateStreamId(dataStoreConnection2.owner, dataStoreConnection2.workspaceLink, true);
            }
            streamProperties2.sizeHint = streamProperties2.extent;
            streamProperties2.tableName = s;
            // Every copied stream gets the next catalog sequence of the target owner.
            streamProperties2.fieldOffset = dataStoreConnection2.owner.catalog.nextSequence();
            if (streamType == 8192) {
                // a file stream is made anew in the target, in its connection's transaction (as
                // StoreOwner.newStream makes a table), and gets the source's blocks and length
                if (dataStoreConnection2.txLog != null) {
                    dataStoreConnection2.startTransaction();
                }
                storeRowState.create(streamProperties2, dataStoreConnection2.workspaceLink);
                final StoreRowState source = new StoreRowState(streamProperties, dataStoreConnection.workspaceLink);
                // On failure the new target stream is closed here. On success it stays open until
                // its entry is added below.
                boolean copied = false;
                try {
                    this.copyRows(streamProperties, source, streamProperties2, storeRowState, dataStoreConnection2, false);
                    copied = true;
                }
                finally {
                    try {
                        source.closeStream();
                    }
                    finally {
                        if (!copied) {
                            storeRowState.closeStream();
                        }
                    }
                }
            }
            else {
                storeRowState.open(streamProperties2, dataStoreConnection2.workspaceLink);
            }
            // -16383 streams get no catalog entry of their own.
            if (streamType != -16383) {
                dataStoreConnection2.owner.catalog.addStream(dataStoreConnection2, s, streamType, "", streamProperties2.extent);
            }
            if (streamType == 8192) {
                // its length (rowFlags) goes to the entry
                storeRowState.closeStream();
            }
        }
    }

    /**
     * Copies the entry under the key cursor from one connection to the named target. With a vector
     * it only records a DataSetRefs pair (detail s, master s2) and returns. An existing -32768 or
     * 8192 target raises an error unless flag bit 1 is set, or b2 is set and the name is under
     * /SYS/; in those cases the target is deleted first. The entry is skipped when both
     * connections share an owner and the names are the same.
     */
    private final void copyEntry(final Vector vector, final String s, final DataStoreConnection dataStoreConnection, String s2, final DataStoreConnection dataStoreConnection2, final int n, final boolean b, final boolean b2) {
        // Two separate reads, so the source and the target each get their own properties object
        // that can be changed without affecting the other.
        final StreamProperties readProperties = this.readProperties();
        final StreamProperties readProperties2 = this.readProperties();
        final int streamType = readProperties.streamType;
        if (readProperties != null && (dataStoreConnection.owner != dataStoreConnection2.owner || !s2.equals(readProperties.tableName))) {
            if (vector != null) {
                final DataSetRefs dataSetRefs = new DataSetRefs();
                dataSetRefs.detailName = s;
                dataSetRefs.masterName = s2;
                dataSetRefs.ready = b;
                vector.addElement(dataSetRefs);
                return;
            }
            if (dataStoreConnection2.owner.catalog.hasStreamType(s2, streamType) && (streamType == -32768 || streamType == 8192)) {
                if ((n & 0x1) == 0x0 && (!b2 || !s2.startsWith("/SYS/"))) {
                    if (streamType == -32768) {
                        DataStoreException.raiseConnectionFieldError(dataStoreConnection2, s2);
                    }
                    else {
                        DataStoreException.raiseConnectionHandleError(dataStoreConnection2, s2);
                    }
                }
                else {
                    dataStoreConnection2.deleteStream(s2);
                }
            }
            final StreamProperties c = this.prepareStreamProperties(readProperties, super.owner, dataStoreConnection.workspaceLink);
            if (c != null) {
                final StreamProperties prepareStreamProperties = this.prepareStreamProperties(readProperties2, dataStoreConnection2.owner, dataStoreConnection2.workspaceLink);
                // Target with schemas and source without: the target name is mapped into a schema
                // store name.
                if (dataStoreConnection2.isSchemaUsed() && !dataStoreConnection.isSchemaUsed()) {
                    s2 = dataStoreConnection2.getSchemaStoreName(s2);
                }
                else if (!dataStoreConnection2.isSchemaUsed() && dataStoreConnection.isSchemaUsed() && !s2.startsWith("/SYS/")) {
                    // Source with schemas and target without: the source's schema prefix, up to
                    // and including its second '/', is cut. For example, "/APP/ORDERS" gives
                    // "/APP/"; foreign keys into that schema lose the prefix, and keys into other
                    // schemas are dropped.
                    final String substring = s.substring(0, 1 + s.indexOf(47, 1));
                    prepareStreamProperties.tableName = s2;
                    prepareStreamProperties.referencedForeignKeys = this.filterForeignKeys(prepareStreamProperties.referencedForeignKeys, substring);
                    prepareStreamProperties.referencingForeignKeys = this.filterForeignKeys(prepareStreamProperties.referencingForeignKeys, substring);
                    prepareStreamProperties.columnNames = null;
                    prepareStreamProperties.objectId = -1L;
                }
                this.copyStream(c, dataStoreConnection, prepareStreamProperties, dataStoreConnection2, s2, b2);
            }
        }
    }

    /**
     * Keeps keys whose referenced table is relative (no leading '/') or lies under prefix s, and
     * strips s from the clones. With s "/APP/", "/APP/CUST" becomes "CUST", "OTHER" stays and
     * "/X/Y" is dropped. It returns null when the array is null or no key is kept.
     */
    private final ForeignKeyDescriptor[] filterForeignKeys(final ForeignKeyDescriptor[] array, final String s) {
        int n = 0;
        ForeignKeyDescriptor[] array2 = null;
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final String referencedTableName = array[i].referencedTableName;
                if (!referencedTableName.startsWith("/") || referencedTableName.startsWith(s)) {
                    ++n;
                }
            }
        }
        if (n > 0) {
            // Starts at -1 because the index is pre-incremented before each store.
            int n2 = -1;
            array2 = new ForeignKeyDescriptor[n];
            for (int j = 0; j < array.length; ++j) {
                String substring = array[j].referencedTableName;
                if (!substring.startsWith("/") || substring.startsWith(s)) {
                    if (substring.startsWith(s)) {
                        substring = substring.substring(s.length());
                    }
                    array2[++n2] = (ForeignKeyDescriptor)array[j].clone();
                    array2[n2].referencedTableName = substring;
                }
            }
        }
        return array2;
    }

    /**
     * File streams and -16383 streams get fresh properties built from the entry's extent, offset
     * and length. Other types load theirs from the owner, and null means loading failed so the
     * caller skips the entry.
     */
    private final StreamProperties prepareStreamProperties(final StreamProperties streamProperties, final StoreOwner storeOwner, final ConnectionBinding connectionBinding) {
        final int streamType = streamProperties.streamType;
        if (streamType == 8192) {
            return BlobStreamHandle.createProperties(storeOwner, 0, streamProperties.tableName, streamProperties.extent, streamProperties.extent, streamProperties.fieldOffset, streamProperties.keyCount);
        }
        if (streamType == -16383) {
            return BlobDataStream.createProperties(storeOwner, 0, streamProperties.tableName, streamProperties.extent, streamProperties.extent, streamProperties.fieldOffset, streamProperties.rowCount);
        }
        if (!storeOwner.loadProperties(streamProperties, streamType, connectionBinding)) {
            return null;
        }
        return streamProperties;
    }

    /**
     * Copies every live directory entry whose name is under prefix s and passes the include and
     * exclude patterns into the other connection, renamed from prefix s to prefix s4. Flag bits: 2
     * keeps case, 4 reports errors and goes on, 8 copies users afterwards, and 1 lets an existing
     * target be replaced. printStream, when given, gets a line for each entry and each error.
     */
    final void copyStreams(final Vector vector, final DataStoreConnection dataStoreConnection, String s, final String s2, final String s3, final DataStoreConnection dataStoreConnection2, String s4, final int n, final PrintStream printStream) {
        final StoreOwner storeOwner = super.owner;
        final boolean b3;
        synchronized (storeOwner) {
            synchronized (this) {
                // True when both connections share an owner, so source and target are the same
                // catalog.
                final boolean b = dataStoreConnection.owner == dataStoreConnection2.owner;
                final RowVariant[] variants = this.createRowVariants();
                if (s == null) {
                    s = "";
                }
                if (s4 == null) {
                    s4 = "";
                }
                // A schema source copied to a store without schemas defaults to the default schema
                // prefix.
                if (dataStoreConnection.isSchemaUsed() && !dataStoreConnection2.isSchemaUsed() && s.length() == 0) {
                    s = "/DEFAULT_SCHEMA/";
                }
                // Within one owner and with equal prefixes, entries already under the target
                // prefix are skipped.
                final boolean b2 = b && s.equals(s4);
                // Marks a copy of the whole store: no prefixes, the same schema use on both sides,
                // no include pattern other than "*", and no exclude pattern. It is passed on as
                // copyEntry's b2 and to copyUsers.
                b3 = s.equals(s4) && s.length() == 0 && dataStoreConnection.isSchemaUsed() == dataStoreConnection2.isSchemaUsed() && (s2 == null || s2.length() == 0 || s2.equals("*")) && (s3 == null || s3.length() == 0);
                dataStoreConnection2.prepareCopy();
                dataStoreConnection2.owner.catalog.bindConnection(dataStoreConnection2.workspaceLink);
                // Both stores must use the same block size, since pages are copied between them.
                if (dataStoreConnection.dataStore.getBlockSize() != dataStoreConnection2.dataStore.getBlockSize()) {
                    DataStoreException.raisePairError(dataStoreConnection.getFileName(), dataStoreConnection2.getFileName());
                }
                this.bindConnection(dataStoreConnection.workspaceLink);
                String s7 = s4;
                // Without flag bit 2, prefixes, patterns and names are all compared in upper case.
                if ((n & 0x2) == 0x0) {
                    s = s.toUpperCase();
                    s7 = s7.toUpperCase();
                }
                final PatternMatch include = this.createPattern(s2, n);
                final PatternMatch exclude = this.createPattern(s3, n);
                super.keyCursor.first();
                final long length = this.getTotalRows();
                this.moveTo(0L);
                // An empty count is trusted only if next() also finds no entry. An empty directory
                // copied within one data store ends here.
                if (length < 1L) {
                    if (!super.keyCursor.next() || dataStoreConnection.dataStore == dataStoreConnection2.dataStore) {
                        return;
                    }
                    this.moveTo(0L);
                }
                do {
                    super.keyCursor.getRow(variants);
                    final String string = variants[2].getString();
                    String substring = string;
                    boolean b4;
                    // A quoted name is matched without its quotes, and the quotes are put back
                    // around the new name below.
                    if (substring.charAt(0) == '\"') {
                        substring = substring.substring(1, substring.length() - 1);
                        b4 = true;
                    }
                    else {
                        b4 = false;
                    }
                    String substring2 = substring;
                    if ((n & 0x2) == 0x0) {
                        substring2 = substring2.toUpperCase();
                    }
                    // Only State 1 (live) entries are copied. /SYS/USERS is never copied here;
                    // flag bit 8 copies users separately at the end.
                    if (variants[0].getShort() == 1 && substring2.startsWith(s) && (!b2 || !substring2.startsWith(s7)) && (include == null || include.match(substring2)) && (exclude == null || !exclude.match(substring2)) && !substring.startsWith("/SYS/USERS")) {
                        try {
                            // Lets the target accept system names such as /SYS/USERS for the
                            // duration of this entry.
                            dataStoreConnection2.systemAccess = true;
                            final boolean b5 = isTableType(variants);
                            String substring3 = substring;
                            // Swaps the prefix. With s "/A/" and s4 "/B/", "/A/T1" becomes
                            // "/B/T1".
                            if (s != null) {
                                substring3 = substring3.substring(s.length());
                            }
                            if (s4 != null) {
                                substring3 = s4 + substring3;
                            }
                            if (b4) {
                                substring3 = '\"' + substring3 + '\"';
                            }
                            if (printStream != null) {
                                printStream.println(Res.bundle.format(71, substring, substring3));
                            }
                            this.copyEntry(vector, string, dataStoreConnection, substring3, dataStoreConnection2, n, b5, b3);
                        }
                        catch (Exception ex) {
                            // Without flag bit 4 the first error aborts the copy. With it, the
                            // stack trace and a message are printed and the walk goes on.
                            if ((n & 0x4) == 0x0) {
                                DataSetException.throwExceptionChain(ex);
                            }
                            if (printStream != null) {
                                ex.printStackTrace(printStream);
                                printStream.println(Res.bundle.format(120, substring));
                            }
                        }
                        finally {
                            dataStoreConnection2.systemAccess = false;
                        }
                    }
                    // Only when both connections share an owner.
                    if (b) {
                        // repositions the directory cursor on the entry just handled
                        this.writeStreamFields(5, variants[0].getShort(), variants[1].getLong(), variants[2].getString(), variants[3].getShort(), variants[4].getInt(), null);
                        this.find(super.keyCursor);
                    }
                } while (super.keyCursor.next());
                // Flushes the target connection's pending log before any schema conversion.
                this.releaseConnection(dataStoreConnection2);
                // A copy from a store without schemas into one with schemas upgrades the target.
                // The reverse direction, into a 655360 target, first copies /SYS/METHODS and then
                // downgrades.
                if (dataStoreConnection2.isSchemaUsed() && !dataStoreConnection.isSchemaUsed()) {
                    dataStoreConnection2.owner.schemaConverter.upgrade(dataStoreConnection2, dataStoreConnection.getVersion());
                }
                else if (!dataStoreConnection2.isSchemaUsed() && dataStoreConnection.isSchemaUsed() && dataStoreConnection2.getVersion() == 655360 && dataStoreConnection.streamExists("/SYS/METHODS", -32768)) {
                    try {
                        dataStoreConnection2.systemAccess = true;
                        this.copyEntry(vector, "/SYS/METHODS", dataStoreConnection, "/SYS/METHODS", dataStoreConnection2, n, true, false);
                        dataStoreConnection2.owner.schemaConverter.downgrade(dataStoreConnection2, dataStoreConnection.getVersion());
                    }
                    finally {
                        dataStoreConnection2.systemAccess = false;
                    }
                }
            }
        }
        // Users are copied after the monitors have been released, and only between different data
        // stores.
        if ((n & 0x8) != 0x0 && dataStoreConnection.dataStore != dataStoreConnection2.dataStore) {
            dataStoreConnection.copyUsers(dataStoreConnection2, dataStoreConnection2.getPassword(), false, b3);
        }
    }

    /**
     * Returns null for a null or empty pattern. Otherwise the pattern is uppercased unless flag
     * bit 2 is set, and validate's position of a bad pattern, 0 or more, is raised as an error.
     */
    private PatternMatch createPattern(final String s, final int n) {
        PatternMatch patternMatch;
        if (s == null || s.length() < 1) {
            patternMatch = null;
        }
        else {
            String upperCase = s;
            if ((n & 0x2) == 0x0) {
                upperCase = upperCase.toUpperCase();
            }
            patternMatch = new PatternMatch();
            patternMatch.setPattern(upperCase);
            final int validate = patternMatch.validate();
            if (validate > -1) {
                DataStoreException.raiseNamedIntError(upperCase, validate);
            }
        }
        return patternMatch;
    }

    /**
     * -16377 and -16379 never match. When asked for -32768, any negative type matches, for example
     * -16382. Otherwise the types must be equal.
     */
    private final boolean matchesStreamType(final int n, final int n2) {
        if (n != -16377 && n != -16379) {
            if (n2 == -32768 && (n & ~0x7fff) != 0) {
                return true;
            }
            return n == n2;
        }
        return false;
    }

    /**
     * Rewrites the current entry as live, with State 1 and DelTime 0, and keeps its other columns.
     */
    private final void resetRowState(final int n) {
        this.copyVariants(this.currentRow, this.scratchRow);
        this.scratchRow[0].setShort((short)1);
        this.scratchRow[1].setLong(0L);
        this.commitRow(this.currentRow, this.scratchRow);
    }

    /**
     * Restores entries that were marked with State 4. It raises an error when a live entry with
     * the name already exists. Next it restores the first marked entry with the name and Id n. For
     * a table (-32768) it also restores the companion entries that removeStreamAll marked one
     * timestamp earlier. Returns true when anything was restored.
     */
    final synchronized boolean dropStream(final DataStoreConnection dataStoreConnection, final String s, final int n) {
        int n2 = 0;
        short n5 = 0;
        this.checkReadRights(dataStoreConnection, s);
        // Takes both lock modes on the name before the directory is changed.
        this.lockStream(dataStoreConnection, s, true, 0);
        this.lockStream(dataStoreConnection, s, false, 0);
        this.writeStreamFields(3, 1, 0L, s, 0);
        if ((this.find(super.keyCursor) & 0x300) == 0x300) {
            DataStoreException.raiseConnectionHandleError(dataStoreConnection, s);
        }
        if (s != null) {
            this.ensureScratchRow();
            long n3 = 0L;
            // Searches on the first key column only, State 4, so the walk starts at the first
            // marked entry.
            this.writeStreamFields(1, 4, 0L, s, 0);
            int n6 = this.find(super.keyCursor);
            while (true) {
                super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
                // Each candidate's stream lock is taken before it is compared.
                this.lockStream(dataStoreConnection, s, isTableType(((Cursor)super.keyCursor).rowValues), ((Cursor)super.keyCursor).rowValues[4].getInt());
                if ((n6 & 0x300) == 0x300) {
                    // Entries with another Id or another name are passed over by reading the next
                    // one.
                    if (this.currentRow[4].getInt() != n || !MatrixData.identifierEquals(this.currentRow[2].getString(), s)) {
                        n6 = this.readNext();
                        continue;
                    }
                    n5 = this.currentRow[3].getShort();
                    n3 = this.currentRow[1].getLong();
                    this.resetRowState(n5);
                    ++n2;
                }
                if (n2 > 0 && n5 == -32768) {
                    boolean b2 = true;
                    // Companions carry a DelTime one above the table's. A table marked at 5000 has
                    // DelTime -5000, and its companions, marked at 4999, have -4999 = -5000 + 1.
                    final long n7 = n3 + 1L;
                    while (true) {
                        int status;
                        if (b2) {
                            // After each restore commitRow has replaced the row, so the search
                            // starts again from the first marked entry.
                            this.writeStreamFields(1, 4, 0L, s, 0);
                            status = this.find(super.keyCursor);
                            b2 = false;
                        }
                        else {
                            status = this.readNext();
                        }
                        super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
                        if ((status & 0x300) != 0x300) {
                            break;
                        }
                        if (MatrixData.identifierEquals(this.currentRow[2].getString(), s) && this.currentRow[1].getLong() == n7 && this.matchesStreamType(this.currentRow[3].getShort(), n5)) {
                            this.resetRowState(n5);
                            ++n2;
                            b2 = true;
                        }
                    }
                }
                break;
            }
        }
        if (n2 > 0) {
            this.releaseConnection(dataStoreConnection);
            this.notifyOwnerChanged();
            return true;
        }
        return false;
    }

    /**
     * Makes the directory, its stream and the stream's handle all use the caller's session.
     * Skipped for read-only owners, owners without transactions, when a recovery log exists, or
     * when the binding is null.
     */
    private final void bindConnection(final ConnectionBinding connectionBinding) {
        if (!super.owner.readOnly && !super.owner.noTransactions && connectionBinding != null && super.owner.recoveryLog == null) {
            final LogReader session = connectionBinding.log;
            ((CacheListener)this).context.log = session;
            ((StoreStream)((Cursor)super.keyCursor).blobStore).store = ((CacheListener)this).context;
            ((Cursor)super.keyCursor).blobStore.ensureOpen();
            ((CacheListener)((StoreStream)((Cursor)super.keyCursor).blobStore).handle).context = ((CacheListener)this).context;
        }
    }

    final synchronized void setBinding(final ConnectionBinding connectionBinding) {
        if (!super.owner.readOnly) {
            ((CacheListener)this).context = connectionBinding;
        }
    }

    /**
     * Opens stream access on the name in mode 1 for tables and 8 for blobs, then binds the
     * directory to the caller's session. It does nothing without a connection and workspace link.
     */
    private final void lockStream(final DataStoreConnection dataStoreConnection, final String s, final boolean b, final int n) {
        if (dataStoreConnection != null && dataStoreConnection.workspaceLink != null) {
            dataStoreConnection.openStreamAccess(s, null, b ? 1 : 8, 572670016, n);
            this.bindConnection(dataStoreConnection.workspaceLink);
        }
    }

    /**
     * Only the data store's main owner is marked changed.
     */
    private final void notifyOwnerChanged() {
        if (super.owner.dataStore.storeOwner == super.owner) {
            super.owner.markChanged();
        }
    }

    /**
     * Loads the first n2 columns of array as the key into both cursors, with writing set meanwhile
     * so that no purge pass acts during the load.
     */
    private final void writeRow(final long n, final RowVariant[] array, final int n2) {
        this.writing = true;
        super.keyCursor.loadRow(n, array, n2);
        // removeRow finds the entry it removes by the row cursor's key
        super.rowCursor.loadRow(n, array, n2);
        this.writing = false;
    }

    /**
     * One purge pass. It removes entries with State n, up to 256 of them, and returns true when it
     * handled any. When the free-streams connection exists and b is false, the work is queued for
     * the deleter thread instead, and false is returned at once.
     */
    private final boolean processPendingDeletes(final DataStoreConnection dataStoreConnection, final int n, final boolean b, final long n2) {
        int i = 0;
        boolean jb_3 = false;
        final StoreOwner objectStore = super.owner.dataStore.storeOwner;
        if (objectStore != null) {
            final AnchorHeader encoding = objectStore.getEncodingStream();
            // While the object store encoding is in any state other than 0 or 65, no delete runs
            // and the pending flag is dropped; -1, a mode never set (TxManager.isSoftCommit), is 0.
            if (encoding.mode != 0 && encoding.mode != -1 && encoding.mode != 65) {
                this.deletesPending = false;
                return false;
            }
        }
        if (this.freeStreamsConnection != null && !b) {
            // defers the work to the background deleter thread
            ++this.pendingDeletes;
            if (!this.deleterRunning && !this.closing) {
                this.deleterRunning = true;
                new Thread(this, "Deleter").start();
            }
            return false;
        }
        while (i < 256 && !jb_3 && this.deletesPending) {
            // Searches on State alone, so each turn finds the first entry that is still marked.
            this.writeStreamFields(1, n, 0L, "", 0);
            if ((this.find(super.keyCursor) & 0x300) == 0x300) {
                DirEntry dirEntry = null;
                super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
                if (((CacheListener)this).context != null && this.freeStreamsConnection != null) {
                    // the stream's own lock, which the dropping transaction holds until it ends
                    // (markDeleted)
                    dirEntry = streamEntry(this.currentRow);
                    dirEntry.deleteLock = true;
                    // A null from acquire means the stream's drop is not yet committed, so the
                    // pass stops and drops the hint.
                    if (dataStoreConnection.dataStore.lockManager.acquire(dataStoreConnection, dirEntry, 572670016) == null) {
                        this.deletesPending = false;
                        dirEntry.marked = true;
                        break;
                    }
                }
                final short short1 = this.currentRow[3].getShort();
                ++i;
                final StreamProperties readProperties = this.readProperties();
                StoreRowState storeRowState;
                // A blob entry is opened through a blob handle sized from the entry; other types
                // load their properties from the owner.
                if (short1 == 8192) {
                    final StreamProperties properties = BlobStreamHandle.createProperties(super.owner, 0, this.currentRow[2].getString(), readProperties.extent, readProperties.extent, readProperties.fieldOffset, readProperties.keyCount);
                    final StoreStream blobStream = new BlobStreamHandle(properties, ((CacheListener)this).context);
                    blobStream.ensureOpen();
                    storeRowState = blobStream.handle;
                }
                else {
                    super.owner.loadProperties(readProperties, short1, ((CacheListener)this).context);
                    // An entry with a view definition, or a schema's (-32760, which holds no
                    // rows), ends the pass. storeRowState stays null, which the checks below and
                    // the finally block allow for.
                    if (readProperties.viewDefinition == null && short1 != -32760) {
                        storeRowState = new StoreRowState(readProperties, ((CacheListener)this).context);
                    }
                    else {
                        this.deletesPending = false;
                        storeRowState = null;
                    }
                }
                try {
                    // Only with a non-zero owner sequence: a stream whose first page holds a long
                    // at or above it ends the pass.
                    if (this.deletesPending) {
                        final int storeId = storeRowState.storeId;
                        if (n2 != 0L) {
                            storeRowState.pageStream.seekTo(storeRowState.storeId);
                            if (Packer.unpackLong(storeRowState.pageStream.data, 1) >= n2) {
                                this.deletesPending = false;
                            }
                        }
                    }
                    if (this.deletesPending) {
                        if (this.pendingRow == null) {
                            this.pendingRow = this.createRowVariants();
                        }
                        this.copyVariants(this.currentRow, this.pendingRow);
                        // The row is removed only when truncateStep returns true and no write is
                        // in progress. Otherwise jb_3 ends the loop so that a later pass continues
                        // the work.
                        if (storeRowState.truncateStep() && !this.inWrite() && !this.writing) {
                            // Positions both cursors on the snapshot's key, so removeRow deletes
                            // exactly that entry.
                            this.writeRow(this.pendingRow[4].getInt(), this.pendingRow, 5);
                            this.releaseConnection(dataStoreConnection);
                            this.removeRow();
                            // truncateStep freed the store's other blocks; its root goes too
                            storeRowState.freeBlocks();
                            this.releaseConnection(dataStoreConnection);
                            if (this.freeStreamsConnection != null) {
                                // Frees the stream's own lock and its lock manager once the entry
                                // is gone.
                                dataStoreConnection.dataStore.lockManager.release(dataStoreConnection, ((ConnectionRef)dirEntry).name, dirEntry.type, dirEntry.streamId);
                                dataStoreConnection.dataStore.lockManager.removeLockManager(dataStoreConnection, ((ConnectionRef)dirEntry).name, dirEntry.type, dirEntry.streamId);
                            }
                        }
                        else {
                            jb_3 = true;
                        }
                    }
                }
                catch (Throwable t) {
                    DataSetException.throwExceptionChain(t);
                }
                finally {
                    if (this.freeStreamsConnection != null) {
                        // The free-streams connection's log is flushed after every entry, whether
                        // it succeeded or not.
                        dataStoreConnection.txLog.flush();
                    }
                    if (storeRowState != null) {
                        storeRowState.closeStream();
                    }
                }
                continue;
            }
            // No marked entry is left, so the hint is cleared and the loop ends.
            this.deletesPending = false;
        }
        return i > 0;
    }

    /**
     * Runs one purge pass when deletes are pending and no write or other purge is running. On the
     * main owner with a transaction manager it first opens the free-streams connection and uses it
     * when no connection is given. Returns true only when the pass handled an entry.
     */
    private final synchronized boolean tryDelete(DataStoreConnection dataStoreConnection, final boolean b, final long n) throws DataSetException {
        if (this.deletesPending && !this.inWrite() && !this.writing && !this.deleting) {
            this.deleting = true;
            try {
                if (super.owner.dataStore.storeOwner == super.owner && super.owner.dataStore.txManager != null) {
                    this.openFreeStreamsConnection();
                    if (dataStoreConnection == null) {
                        dataStoreConnection = this.freeStreamsConnection;
                    }
                    this.bindConnection(dataStoreConnection.workspaceLink);
                }
                if (this.processPendingDeletes(dataStoreConnection, 4, b, n)) {
                    return true;
                }
            }
            finally {
                this.deleting = false;
            }
        }
        return false;
    }

    final void purgeDeleted() {
        // Runs a queued, not forced, pass, and only when the data store has purging enabled.
        if (this.deletesPending && super.owner != null && super.owner.dataStore != null && ((DataStoreConnection)super.owner.dataStore).purgeEnabled) {
            synchronized (super.owner) {
                this.tryDelete(null, false, 0L);
            }
        }
    }

    /**
     * Runs count/256 passes, at least one: count 1000 gives 3 passes and count 100 gives 1. The
     * free-streams connection is opened first, since its monitor is taken first, and the lock
     * order matches run. Returns true when deletes are still pending afterwards.
     */
    final boolean freeStreams(final DataStoreConnection dataStoreConnection, final int count) {
        this.deletesPending = true;
        int n = count / 256;
        if (n <= 0) {
            n = 1;
        }
        final long ownerSequence = this.getOwnerSequence();
        this.openFreeStreamsConnection();
        synchronized (this.freeStreamsConnection) {
            final DirEntry dirEntry = new DirEntry(super.owner.catalog);
            // The caller's connection takes the catalog-level lock before the owner and directory
            // monitors are taken.
            dataStoreConnection.dataStore.lockManager.acquire(dataStoreConnection, dirEntry, 572670016);
            synchronized (super.owner) {
                synchronized (this) {
                    while (n > 0 && this.deletesPending) {
                        this.tryDelete(dataStoreConnection, true, ownerSequence);
                        --n;
                    }
                }
            }
        }
        return this.deletesPending;
    }

    /**
     * Closes the connection and clears the field, so the next openFreeStreamsConnection makes a
     * new one.
     */
    final synchronized void closeConnection() {
        if (this.freeStreamsConnection != null) {
            this.freeStreamsConnection.close();
        }
        this.freeStreamsConnection = null;
    }

    /**
     * Makes the connection once, on the same file and cache setting as the owner's data store,
     * with a 2000 ms lock wait.
     */
    final synchronized void openFreeStreamsConnection() {
        if (this.freeStreamsConnection == null) {
            (this.freeStreamsConnection = new DataStoreConnection()).setUserName("sys.FreeStreams");
            this.freeStreamsConnection.setFileName(super.owner.dataStore.getFileName());
            this.freeStreamsConnection.setCacheSizeLimited(super.owner.dataStore.isCacheSizeLimited());
            this.freeStreamsConnection.setLockWaitTime(2000L);
            this.freeStreamsConnection.connectMode = 2;
            // an internal connection, which logs in as no user (loadRights)
            this.freeStreamsConnection.connectionKind = 3;
            this.freeStreamsConnection.open();
        }
    }

    /**
     * Builds properties from the entry under the key cursor. For 8192, column 8 becomes keyCount.
     * Otherwise columns 8 and 9 are divided by the block unit into rowCount and dataLength; with
     * unit 4096 and 40960 stored, rowCount is 10.
     */
    private final StreamProperties readProperties() {
        final StreamProperties streamProperties = new StreamProperties();
        super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
        streamProperties.tableName = this.currentRow[2].getString();
        streamProperties.streamType = this.currentRow[3].getShort();
        if (streamProperties.streamType == 8192) {
            streamProperties.keyCount = (int)this.currentRow[8].getLong();
        }
        else {
            streamProperties.rowCount = (int)(this.currentRow[8].getLong() / super.owner.getBlockUnit());
            streamProperties.dataLength = (int)(this.currentRow[9].getLong() / super.owner.getBlockUnit());
        }
        streamProperties.extent = this.currentRow[4].getInt();
        streamProperties.text = this.currentRow[5].getString();
        return streamProperties;
    }

    /**
     * Finds the entry by name and type, then chains each following entry that find's status still
     * marks as a match into the copy links of the previous one.
     */
    synchronized StreamProperties findProperties(final ConnectionBinding connectionBinding, final String s, final int n) {
        final StreamProperties streamProperties = this.findStream(connectionBinding, s, n);
        StreamProperties last = streamProperties;
        if (last != null) {
            while ((this.readNext() & 0x300) == 0x300) {
                last.copy = this.readProperties();
                last = last.copy;
            }
        }
        return streamProperties;
    }

    /**
     * Keys on all five key columns of the given row. Only a find status of exactly 513 is
     * accepted, stricter than the 0x300 test of the name lookups.
     */
    final synchronized StreamProperties readPropertiesAt(final ConnectionBinding connectionBinding, final ReadRow readRow) {
        this.bindConnection(connectionBinding);
        this.fillRow(5, readRow);
        if (this.find(super.keyCursor) == 513) {
            return this.readProperties();
        }
        return null;
    }

    /**
     * Reads the key values from the row's named columns (State, DelTime, StoreName, Type, Id) and
     * positions on the first n of them.
     */
    private final void fillRow(final int n, final ReadRow readRow) {
        this.writeStreamFields(n, readRow.getShort("State"), readRow.getLong("DelTime"), readRow.getString("StoreName"), readRow.getShort("Type"), readRow.getInt("Id"), null);
    }

    /**
     * Copies every entry, in directory order, into the rows of ds, whose columns are the entry's
     * (createRowVariants).
     */
    final synchronized void copyEntries(final com.borland.dx.dataset.StorageDataSet ds) {
        for (long position = 0L; position < this.getTotalRows(); ++position) {
            this.moveTo(position);
            super.keyCursor.getRow(this.currentRow);
            ds.insertRow(false);
            for (int column = 0; column < this.currentRow.length; ++column) {
                ds.setVariant(column, this.currentRow[column]);
            }
            ds.post();
        }
    }

    /**
     * Live entry of the given name and type: it keys on the first four columns with State 1 and
     * DelTime 0.
     */
    synchronized StreamProperties findStream(final ConnectionBinding connectionBinding, final String s, final int n) {
        this.bindConnection(connectionBinding);
        this.writeStreamFields(4, 1, 0L, s, n);
        if ((this.find(super.keyCursor) & 0x300) == 0x300) {
            return this.readProperties();
        }
        return null;
    }

    /**
     * Keys on three columns, so the first live entry of the name is found whatever its type.
     */
    synchronized StreamProperties findStreamByName(final ConnectionBinding connectionBinding, final String s) {
        this.bindConnection(connectionBinding);
        this.writeStreamFields(3, 1, 0L, s, 0);
        if ((this.find(super.keyCursor) & 0x300) == 0x300) {
            return this.readProperties();
        }
        return null;
    }

    /**
     * Exact match of a live entry on name, type and Id.
     */
    final synchronized boolean checkStreamRecord(final String s, final int n, final int n2) {
        this.writeStreamFields(5, 1, 0L, s, n, n2, "");
        return this.find(super.keyCursor) == 513;
    }

    /**
     * Finds the first live entry of the name, then reads on until it reaches a table (-32768) or
     * schema (-32760) entry. It returns the cursor's shared row buffer, which the next lookup
     * overwrites, or null when there is none.
     */
    final synchronized RowVariant[] getStreamRow(final String s, final boolean b) {
        this.writeStreamFields(3, 1, 0L, s, 0);
        boolean b2 = (this.find(super.keyCursor) & 0x300) == 0x300;
        if (!b2) {
            return null;
        }
        super.keyCursor.segGen++;
        short short1 = super.keyCursor.getValue(3).getShort();
        while (b2 && short1 != -32768 && short1 != -32760) {
            b2 = ((this.readNext() & 0x300) == 0x300);
            short1 = super.keyCursor.getValue(3).getShort();
        }
        super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
        return b2 ? ((Cursor)super.keyCursor).rowValues : null;
    }

    /**
     * True when a live entry of the name and type exists.
     */
    final synchronized boolean hasStreamType(final String s, final int n) {
        this.writeStreamFields(4, 1, 0L, s, n);
        return (this.find(super.keyCursor) & 0x300) == 0x300;
    }

    /**
     * Binds the caller's session, then returns properties only for an exact match on name, type
     * and Id.
     */
    synchronized StreamProperties findStreamRecord(final ConnectionBinding connectionBinding, final String s, final int n, final int n2) {
        this.bindConnection(connectionBinding);
        this.writeStreamFields(5, 1, 0L, s, n, n2, null);
        if (this.find(super.keyCursor) == 513) {
            return this.readProperties();
        }
        return null;
    }

    /**
     * Flushes the connection's pending log; a null connection is skipped.
     */
    private final void releaseConnection(final DataStoreConnection dataStoreConnection) {
        if (dataStoreConnection != null) {
            dataStoreConnection.flushPending();
        }
    }

    /**
     * Sets the text column of a live entry. With Id 0 it matches by name and type; otherwise the
     * Id must match as well.
     */
    synchronized void updateStreamState(final DataStoreConnection dataStoreConnection, final String s, final int n, final String string, final int n2) {
        this.ensureScratchRow();
        if (n2 == 0) {
            this.writeStreamFields(4, 1, 0L, s, n);
        }
        else {
            this.writeStreamFields(5, 1, 0L, s, n, n2, null);
        }
        final int c = this.find(super.keyCursor);
        if (c == 513 || (c & 0x300) == 0x300) {
            super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
            this.lockStream(dataStoreConnection, s, isTableType(this.currentRow), 0);
            this.copyVariants(this.currentRow, this.scratchRow);
            this.scratchRow[5].setString(string);
            this.commitRow(this.currentRow, this.scratchRow);
            this.releaseConnection(dataStoreConnection);
            this.notifyOwnerChanged();
        }
    }

    /**
     * Moves an entry to State 4 and stores the negated timestamp in DelTime; for example,
     * timestamp 5000 is stored as -5000. State and DelTime are key columns, so commitRow replaces
     * the row instead of editing it. Also sets deletesPending so the next purge looks for the
     * entry, and takes the stream's own lock (name, type, Id), which the deleter asks for, until
     * the transaction ends: no stream whose drop is not committed is purged.
     */
    private void markDeleted(final DataStoreConnection dataStoreConnection, final RowVariant[] array, final long n) {
        this.unregisterRow(dataStoreConnection, array, true);
        if (dataStoreConnection != null && dataStoreConnection.workspaceLink != null) {
            dataStoreConnection.dataStore.lockManager.acquire(dataStoreConnection, streamEntry(array), 572670016);
        }
        this.ensureScratchRow();
        this.copyVariants(array, this.scratchRow);
        this.scratchRow[1].setLong(-n);
        this.scratchRow[0].setShort((short)4);
        this.commitRow(array, this.scratchRow);
        this.deletesPending = true;
    }

    /**
     * The lock entry of the entry's own stream: its name, type 1 for tables and 8 for blobs, and
     * its Id as the stream id.
     */
    private static DirEntry streamEntry(final RowVariant[] array) {
        final DirEntry dirEntry = new DirEntry(array[2].getString(), isTableType(array) ? 1 : 8);
        dirEntry.streamId = array[4].getInt();
        return dirEntry;
    }

    /**
     * Releases the stream's lock (mode 1 for tables, 8 for blobs) for the connection, after taking
     * it first when b is set. It does nothing without a connection and workspace link.
     */
    private final void unregisterRow(final DataStoreConnection dataStoreConnection, final RowVariant[] array, final boolean b) {
        if (dataStoreConnection != null && dataStoreConnection.workspaceLink != null) {
            final String string = array[2].getString();
            final boolean tableType = isTableType(array);
            final int int1 = array[4].getInt();
            if (b) {
                this.lockStream(dataStoreConnection, string, tableType, int1);
            }
            dataStoreConnection.dataStore.lockManager.release(dataStoreConnection, string, tableType ? 1 : 8, int1);
        }
    }

    /**
     * Returns strictly rising values. With lastTimestamp 1000 and a clock of 1000 it returns 1002;
     * a later clock of 1005 passes 1004 > 1002 and returns 1005.
     */
    private final long nextTimestamp() {
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - 1L > this.lastTimestamp) {
            this.lastTimestamp = currentTimeMillis;
        }
        else {
            this.lastTimestamp += 2L;
        }
        return this.lastTimestamp;
    }

    /**
     * Marks the live entry that matches name, type and Id exactly, and returns true when one was
     * found.
     */
    final synchronized boolean createStream(final DataStoreConnection dataStoreConnection, final String s, final int n, final int n2) {
        this.checkWriteRights(dataStoreConnection, s, false);
        this.registerStreamRecord(dataStoreConnection, s, n, n2, false);
        this.writeStreamFields(5, 1, 0L, s, n, n2, null);
        if (this.find(super.keyCursor) == 513) {
            super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
            this.markDeleted(dataStoreConnection, this.currentRow, this.nextTimestamp());
            this.notifyOwnerChanged();
            this.releaseConnection(dataStoreConnection);
            return true;
        }
        return false;
    }

    /**
     * Marks the first live entry of the name and type with timestamp n2, and returns whether one
     * existed.
     */
    private boolean insertStreamEntry(final DataStoreConnection dataStoreConnection, final String tableName, final int n, final long n2) {
        this.writeStreamFields(4, 1, 0L, tableName, n);
        if ((this.find(super.keyCursor) & 0x300) == 0x300) {
            super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
            this.markDeleted(dataStoreConnection, this.currentRow, n2);
            return true;
        }
        return false;
    }

    /**
     * Marks every live entry of the name. A file stream (8192) is tried first. Otherwise a table
     * and then its companion types are marked one timestamp earlier; -16377 and -16379 may repeat,
     * so they are looped until none is left. Failing both, a schema entry is tried.
     */
    synchronized void removeStreamAll(final DataStoreConnection dataStoreConnection, final String s, final boolean b) {
        this.checkWriteRights(dataStoreConnection, s, b);
        long nextTimestamp = this.nextTimestamp();
        this.registerStreamRecord(dataStoreConnection, s, 8192, 0, b);
        boolean b2 = this.insertStreamEntry(dataStoreConnection, s, 8192, nextTimestamp);
        if (!b2) {
            this.registerStreamRecord(dataStoreConnection, s, -32768, 0, b);
            b2 = this.insertStreamEntry(dataStoreConnection, s, -32768, nextTimestamp);
            if (b2) {
                --nextTimestamp;
                this.insertStreamEntry(dataStoreConnection, s, -16382, nextTimestamp);
                this.insertStreamEntry(dataStoreConnection, s, -16380, nextTimestamp);
                this.insertStreamEntry(dataStoreConnection, s, -16381, nextTimestamp);
                while (this.insertStreamEntry(dataStoreConnection, s, -16377, nextTimestamp)) {}
                while (this.insertStreamEntry(dataStoreConnection, s, -16379, nextTimestamp)) {}
                this.insertStreamEntry(dataStoreConnection, s, -16378, nextTimestamp);
            }
        }
        if (!b2) {
            this.registerStreamRecord(dataStoreConnection, s, -32760, 0, b);
            b2 = this.insertStreamEntry(dataStoreConnection, s, -32760, nextTimestamp);
        }
        if (b2) {
            this.notifyOwnerChanged();
        }
        this.releaseConnection(dataStoreConnection);
    }

    /**
     * Removes the entry of the given store by its name, type and Id, except for stores of type
     * -32752.
     */
    void onRowEvent(final StoreRowState storeRowState) {
        if (storeRowState.storeType != -32752) {
            synchronized (this) {
                this.bindConnection(((CacheListener)storeRowState).context);
                this.writeStreamFields(5, 1, 0L, ((CacheListener)storeRowState).name, storeRowState.storeType, storeRowState.storeId, null);
                this.removeRow();
            }
        }
    }

    /**
     * Marks the entry of the given store, matched on its type and root block, after locking its
     * name for a table.
     */
    final synchronized void renameEntry(final DataStoreConnection dataStoreConnection, final String s, final StoreRowState storeRowState) {
        this.checkWriteRights(dataStoreConnection, s, false);
        this.writeStreamFields(5, 1, 0L, s, storeRowState.storeType, storeRowState.getRootBlock(), "");
        this.registerStreamRecord(dataStoreConnection, s, -32768, storeRowState.storeId, false);
        if (this.find(super.keyCursor) == 513) {
            super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
            this.lockStream(dataStoreConnection, s, isTableType(this.currentRow), storeRowState.storeId);
            this.markDeleted(dataStoreConnection, this.currentRow, this.nextTimestamp());
            this.releaseConnection(dataStoreConnection);
        }
    }

    /**
     * Requires an open owner and rights that share a bit with 0x42.
     */
    private final void checkDropRights(final DataStoreConnection dataStoreConnection, final String s) {
        super.owner.checkOpen(dataStoreConnection, s);
        if ((dataStoreConnection.getRights() & 0x42) == 0x0) {
            DataStoreException.insufficientPrivileges();
        }
    }

    /**
     * /SYS/USERS can only be written with systemAccess unless b is set. Rights must share a bit
     * with 0x22.
     */
    private final void checkWriteRights(final DataStoreConnection dataStoreConnection, final String s, final boolean b) {
        super.owner.checkOpen(dataStoreConnection, s);
        if (!b && s.equals("/SYS/USERS") && !dataStoreConnection.systemAccess) {
            DataStoreException.insufficientPrivileges();
        }
        if (dataStoreConnection != null && (dataStoreConnection.getRights() & 0x22) == 0x0) {
            DataStoreException.insufficientPrivileges();
        }
    }

    /**
     * Requires rights bit 0x2 for /SYS/USERS, and a bit of 0x12 for any name. A null connection
     * only gets the open check.
     */
    final void checkReadRights(final DataStoreConnection dataStoreConnection, final String s) {
        super.owner.checkOpen(dataStoreConnection, s);
        if (dataStoreConnection != null) {
            final int rights = dataStoreConnection.getRights();
            if ((rights & 0x2) != 0x2 && s.equals("/SYS/USERS")) {
                DataStoreException.insufficientPrivileges();
            }
            if ((rights & 0x12) == 0x0) {
                DataStoreException.insufficientPrivileges();
            }
        }
    }

    /**
     * Takes the name's lock and drops it at once, so the lock is not held past this call; a lock
     * that the transaction held before (a DDL's, DataStoreConnection.closeStream) stays. b selects
     * the other lock mode. Skipped when there is no lock manager.
     */
    private final void registerStreamRecord(final DataStoreConnection dataStoreConnection, final String s, final int n, final int n2, final boolean b) {
        LockTable lockManager;
        if (dataStoreConnection != null && (lockManager = dataStoreConnection.dataStore.lockManager) != null) {
            final DirEntry dirEntry = new DirEntry(s, (n == 8192) ? 8 : 1);
            // Every type except a file stream marks the current transaction dirty.
            if (n != 8192) {
                dataStoreConnection.currentTx.dirty = true;
            }
            final ResultHandle held = lockManager.findLockManager(s, dirEntry.type, dirEntry.streamId);
            // Records whether this transaction already held the name's lock, so the release below
            // drops only a lock taken by this call.
            final boolean kept = held != null && held.getStreamLock(dataStoreConnection) != null;
            lockManager.acquire(dataStoreConnection, dirEntry, b ? 570572867 : 572670016);
            if (!kept)
                lockManager.release(dataStoreConnection, ((ConnectionRef)dirEntry).name, dirEntry.type, dirEntry.streamId);
            dirEntry.marked = true;
        }
    }

    /**
     * Every type other than 8192, the file stream type, counts as a table.
     */
    private static final boolean isTableType(final RowVariant[] array) {
        return array[3].getShort() != 8192;
    }

    /**
     * Replaces an entry whose key changes: the old row is removed by its five key columns and the
     * new row is inserted. The Id of currentRow serves as the row position for both. The session
     * log is flushed afterwards.
     */
    private void commitRow(final RowVariant[] array, final RowVariant[] array2) {
        final long int1 = this.currentRow[4].getInt();
        this.writeRow(int1, array, 5);
        this.removeRow();
        this.writeRow(int1, array2, array2.length);
        this.insertRow(super.keyCursor, false);
        if (((CacheListener)this).context != null) {
            ((CacheListener)this).context.log.flushPending();
        }
    }

    /**
     * Gives the entry under the cursor the name s2. When b is set it locks both names first, and
     * it releases the old name's lock. It returns the entry's type.
     */
    private final short renameStreamRecord(final DataStoreConnection dataStoreConnection, final String s, final String s2, final boolean b) {
        super.keyCursor.getRow(((Cursor)super.keyCursor).rowValues);
        final short short1 = ((Cursor)super.keyCursor).rowValues[3].getShort();
        final int int1 = ((Cursor)super.keyCursor).rowValues[4].getInt();
        if (b) {
            final boolean b2 = short1 != 8192;
            this.lockStream(dataStoreConnection, s, b2, int1);
            this.lockStream(dataStoreConnection, s2, b2, int1);
        }
        this.copyVariants(((Cursor)super.keyCursor).rowValues, this.scratchRow);
        this.unregisterRow(dataStoreConnection, this.scratchRow, false);
        this.scratchRow[2].setString(s2);
        this.commitRow(((Cursor)super.keyCursor).rowValues, this.scratchRow);
        return short1;
    }

    /**
     * Renames the entry that matches name, type and Id. A find status with both 0x201 bits set
     * counts as found. Returns true when the entry was renamed.
     */
    final synchronized boolean renameStream(final DataStoreConnection dataStoreConnection, final String s, final int n, final int n2, final String s2) {
        if (s != null) {
            this.checkDropRights(dataStoreConnection, s);
            this.checkDropRights(dataStoreConnection, s2);
            this.ensureScratchRow();
            this.writeStreamFields(5, 1, 0L, s, n, n2, null);
            if ((this.find(super.keyCursor) & 0x201) == 0x201) {
                this.renameStreamRecord(dataStoreConnection, s, s2, true);
                this.notifyOwnerChanged();
                this.releaseConnection(dataStoreConnection);
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the first live entry of name s and returns its type, or 0 when there is none.
     */
    private final short renameWithRetry(final DataStoreConnection dataStoreConnection, final String s, final String s2, final boolean b) {
        if (s != null) {
            this.ensureScratchRow();
            this.writeStreamFields(3, 1, 0L, s, 0);
            if ((this.find(super.keyCursor) & 0x300) == 0x300) {
                return this.renameStreamRecord(dataStoreConnection, s, s2, b);
            }
        }
        return 0;
    }

    final synchronized void renameStreamPair(final DataStoreConnection dataStoreConnection, final String s, final String s2) {
        this.checkDropRights(dataStoreConnection, s);
        this.checkDropRights(dataStoreConnection, s2);
        // Renaming to the same identifier changes nothing.
        if (!MatrixData.identifierEquals(s, s2)) {
            final short c = this.renameWithRetry(dataStoreConnection, s, s2, true);
            // For a table, the companion entries that share its name are renamed one by one until
            // none is left.
            if (c == -32768) {
                while (this.renameWithRetry(dataStoreConnection, s, s2, true) != 0) {}
            }
            if (c != 0) {
                this.notifyOwnerChanged();
            }
        }
        this.releaseConnection(dataStoreConnection);
    }

    /**
     * Rewrites the statistics of the found entry in place, since none of them are key columns.
     * Column 7 gets the time, 8 gets n and 9 gets n2 when b is set. The 24 bytes at column 7's
     * offset are logged before and after the change. Returns true when an exact match was found.
     */
    private final boolean writeStreamRecord(final ConnectionBinding connectionBinding, final long n, final long n2, final long n3, final boolean b) {
        boolean b2 = false;
        this.bindConnection(connectionBinding);
        this.resetCache();
        if (this.find(super.keyCursor) == 513) {
            this.beginWrite();
            super.keyCursor.getRowOffsets();
            final ColumnCodec d = super.keyCursor.getColumnAt(7);
            final int d2 = ((ColumnDescriptor)((Cursor)super.keyCursor).descriptor).index;
            if (connectionBinding != null) {
                connectionBinding.log.writeBlockCopy(((Cursor)super.keyCursor).bytes, 0, ((Cursor)super.keyCursor).bufferLimit, super.pageStream.page, d2, d.position, 24);
                connectionBinding.log.writeRawBytes(super.pageStream.data, d2, 24);
            }
            final Variant variant = this.currentRow[7];
            variant.setLong(n3);
            super.keyCursor.setFieldVariant(d, variant);
            final ColumnCodec d3 = super.keyCursor.getColumnAt(8);
            final Variant variant2 = this.currentRow[8];
            variant2.setLong(n);
            super.keyCursor.setFieldVariant(d3, variant2);
            if (b) {
                final ColumnCodec d4 = super.keyCursor.getColumnAt(9);
                final Variant variant3 = this.currentRow[9];
                variant3.setLong(n2);
                super.keyCursor.setFieldVariant(d4, variant3);
            }
            if (connectionBinding != null) {
                connectionBinding.log.writeRawBytes(super.pageStream.data, d2, 24);
            }
            b2 = true;
        }
        this.endWrite();
        if (connectionBinding != null) {
            connectionBinding.log.flushPending();
        }
        return b2;
    }

    /**
     * Stores a stream's size as bytes. A file stream stores its rowFlags length. A table stores
     * its block count times the block unit, and its blob stream's size when it has one; 10 blocks
     * of 4096 give 40960.
     */
    final synchronized boolean writeRowStats(final ConnectionBinding connectionBinding, final StoreRowState storeRowState) {
        if (((CacheListener)storeRowState).name != null) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.writeStreamFields(5, 1, 0L, ((CacheListener)storeRowState).name, storeRowState.storeType, storeRowState.storeId, "");
            boolean b;
            long n;
            long n2;
            if (storeRowState.storeType == 8192) {
                b = false;
                n = 0L;
                n2 = storeRowState.rowFlags;
            }
            else {
                final StoreStream eb = ((Cursor)storeRowState.keyCursor).blobStore;
                if (eb == null) {
                    b = false;
                    n = 0L;
                }
                else {
                    b = true;
                    n = (long)eb.properties.blockCount * super.owner.getBlockUnit();
                }
                n2 = (long)storeRowState.blockCount * super.owner.getBlockUnit();
            }
            return this.writeStreamRecord(connectionBinding, n2, n, currentTimeMillis, b);
        }
        return false;
    }

    /**
     * Reads back the stored length of a blob stream's entry into its handle.
     */
    final synchronized void updateBlobLength(final ConnectionBinding connectionBinding, final BlobStreamHandle blobStreamHandle) {
        this.bindConnection(connectionBinding);
        final StoreRowState l = blobStreamHandle.handle;
        if (((CacheListener)l).name != null) {
            this.writeStreamFields(5, 1, 0L, ((CacheListener)blobStreamHandle.handle).name, l.storeType, l.storeId, "");
            if (this.find(super.keyCursor) == 513) {
                super.keyCursor.getRowOffsets();
                super.keyCursor.setColumnVariant(8, this.currentRow[8]);
                blobStreamHandle.blobLength = (int)this.currentRow[8].getLong();
            }
        }
    }

    /**
     * The reverse of writeRowStats: the stored bytes are divided by the block unit, so 40960 with
     * unit 4096 gives 10 blocks.
     */
    final synchronized void updateRowStats(final ConnectionBinding connectionBinding, final StoreRowState storeRowState) {
        this.bindConnection(connectionBinding);
        if (((CacheListener)storeRowState).name != null) {
            this.writeStreamFields(5, 1, 0L, ((CacheListener)storeRowState).name, storeRowState.storeType, storeRowState.storeId, "");
            if (this.find(super.keyCursor) == 513) {
                super.keyCursor.getRowOffsets();
                super.keyCursor.setColumnVariant(8, this.currentRow[8]);
                storeRowState.blockCount = (int)(this.currentRow[8].getLong() / super.owner.getBlockUnit());
                final StoreStream eb = ((Cursor)storeRowState.keyCursor).blobStore;
                if (eb != null) {
                    super.keyCursor.setColumnVariant(9, this.currentRow[9]);
                    eb.properties.blockCount = (int)(this.currentRow[9].getLong() / super.owner.getBlockUnit());
                }
            }
        }
    }

    private final void ensureScratchRow() {
        if (this.scratchRow == null) {
            this.scratchRow = this.createRowVariants();
        }
    }

    /**
     * Copies value by value over the length of array, so array2 must be at least as long.
     */
    private final void copyVariants(final RowVariant[] array, final RowVariant[] array2) {
        for (int i = 0; i < array.length; ++i) {
            array2[i].setVariant(array[i]);
        }
    }

    /**
     * Closes the directory, verifies it as an owner-level stream, then opens it again with the
     * given binding.
     */
    final synchronized void verifyAllStreams(final ConnectionBinding connectionBinding, final PrintStream printStream, final int n, final int n2) {
        this.closeStream();
        StreamVerifier.verifyProperties(this, this.createOwnerProperties(super.owner, super.storeId, null), printStream, n, n2);
        this.reinitialize(super.owner, super.storeId, connectionBinding);
    }

    final boolean canVerify(final PrintStream printStream, final int n, final int n2) {
        return 0 == 0;
    }

    final void noop() {
    }

    /**
     * Inserts a new live entry with every column: name, type, Id and text.
     */
    synchronized void addStream(final DataStoreConnection dataStoreConnection, final String s, final int n, final String s2, final int n2) {
        if (dataStoreConnection != null) {
            this.bindConnection(dataStoreConnection.workspaceLink);
        }
        this.writeStreamFields(this.currentRow.length, 1, 0L, s, n, n2, s2);
        this.insertRow(super.keyCursor, false);
        this.releaseConnection(dataStoreConnection);
        this.notifyOwnerChanged();
    }

    // fills the key columns and positions the directory on the first n of them
    private void writeStreamFields(final int n, final int n2, final long n3, final String s, final int n4, final int n5, final String s2) {
        this.currentRow[0].setShort((short)n2);
        this.currentRow[1].setLong(n3);
        this.currentRow[2].setString(s);
        this.currentRow[3].setShort((short)n4);
        this.currentRow[4].setInt(n5);
        this.currentRow[5].setString(s2);
        // n decides how many leading columns key the lookup. For example, 3 matches State, DelTime
        // and name, and 5 adds type and Id.
        this.writeRow(n5, this.currentRow, n);
    }

    private void writeStreamFields(final int n, final int n2, final long n3, final String s, final int n4) {
        this.writeStreamFields(n, n2, n3, s, n4, 0, "");
    }

    /**
     * Hands out 1, 2, 3 and so on; the count restarts at 0 for each instance.
     */
    final synchronized int nextSequence() {
        return ++this.sequence;
    }

    /**
     * Binding the shared buffer makes getRow fill currentRow. The pending hint is set so the first
     * purge looks for entries left marked.
     */
    private void bindRowBuffer() throws DataSetException {
        ((Cursor)super.keyCursor).rowValues = this.currentRow;
        this.deletesPending = true;
    }

    /**
     * Creates a new directory: it allocates a stream for it, starts an append on a new blob stream
     * and creates the keyed stream over the ten codecs, with five key columns.
     */
    synchronized void initialize(final StoreOwner storeOwner, final int n, final ConnectionBinding connectionBinding) {
        final int streamId = storeOwner.allocateStreamId(storeOwner, null, false);
        if (!storeOwner.readOnly) {
            ((CacheListener)this).context = connectionBinding;
        }
        final StreamProperties properties = BlobDataStream.createProperties(storeOwner, 16, null, streamId, n, 0, 0);
        final BlobDataStream blobDataStream = new BlobDataStream(properties, connectionBinding, true);
        blobDataStream.startAppend();
        this.currentRow = this.createRowVariants();
        this.create(new StreamProperties(storeOwner, null, 0, 16, n, 5, this.createCodecs(storeOwner), 4, n, 0, blobDataStream, 0L, 0), connectionBinding);
        this.bindRowBuffer();
    }

    /**
     * The same layout as initialize, but it opens the blob stream at id 3 instead of a newly
     * allocated one.
     */
    private final StreamProperties createOwnerProperties(final StoreOwner storeOwner, final int n, final ConnectionBinding connectionBinding) {
        final StreamProperties properties = BlobDataStream.createProperties(storeOwner, 16, null, 3, n, 0, 0);
        return new StreamProperties(storeOwner, null, 0, 16, n, 5, this.createCodecs(storeOwner), 4, n, 0, new BlobDataStream(properties, connectionBinding, true), 0L, 0);
    }

    /**
     * Opens an existing directory and binds the row buffer, as initialize does for a new one.
     */
    synchronized void reinitialize(final StoreOwner storeOwner, final int n, final ConnectionBinding connectionBinding) {
        this.currentRow = this.createRowVariants();
        this.open(this.createOwnerProperties(storeOwner, n, connectionBinding), connectionBinding);
        this.bindRowBuffer();
    }

    // State, DelTime, StoreName, Type, Id, text and statistics columns of a directory row
    private final RowVariant[] createRowVariants() {
        return new RowVariant[] { new RowVariant(3), new RowVariant(5), new RowVariant(16), new RowVariant(3), new RowVariant(4), new RowVariant(16), new RowVariant(4), new RowVariant(5), new RowVariant(5), new RowVariant(5) };
    }

    /**
     * Column 5's length depends on the owner's character size: 2 gives 128, 4 gives 256, and any
     * size above 4 is capped at 256.
     */
    private ColumnCodec[] createCodecs(final StoreOwner storeOwner) {
        final Locale locale = storeOwner.getLocale();
        final ColumnCodec[] codecs = new ColumnCodec[10];
        codecs[0] = new ShortFieldCodec();
        codecs[1] = new AsciiLongField();
        codecs[2] = new CollatedStringCodec(192, 6, null, storeOwner.dataStore.formatVersion);
        codecs[3] = new ShortFieldCodec();
        codecs[4] = new IntColumnCodec();
        final int charSize = storeOwner.getCharSize();
        int length;
        if (charSize > 4) {
            length = 256;
        }
        else {
            length = charSize * 64;
        }
        codecs[5] = new StringColumnCodec(length, locale);
        codecs[6] = new IntColumnCodec();
        codecs[7] = new LongKeyElement();
        codecs[8] = new LongKeyElement();
        codecs[9] = new LongKeyElement();
        return codecs;
    }
}
