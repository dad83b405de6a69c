/*
 * Stores blobs as rows of a keyed table: a blob id (long), a kind (short) and a chunk index (int),
 * plus a fourth column holding one chunk of data. streamBlobData and writeBlobData walk a blob
 * chunk by chunk from index 0. readBlob and writeChunk read chunks back through a BlobStreamBase,
 * and putBlob and notifyBlobChange copy or remove a blob by its id and kind. Every operation uses
 * rowBuffer, the four RowVariants set up by attach, as its shared key and value buffer, and the
 * chunk writers are synchronized. packBlobRef stores a reference to a blob in a row as marker byte
 * 12, the length, and the id packed as ASCII.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

import java.io.IOException;
import java.io.InputStream;

class BlobDataStream extends StoreStream {
    static final int undefinedKind = -1;
    private static final int zeroKind = 0;
    static final int firstKind = 1;
    static final int secondKind = 2;
    private static final int columnCountA = 3;
    private static final int columnCountB = 3;
    Object attachment;
    BlobDataStream delegate;
    BlobDataStream parentStream;
    /**
     * This is the last id handed out by nextBlobId while no blob context is set. The constructor
     * sets it to -1, so the first id given out is 0.
     */
    private long lastGeneratedId;
    private int changeCount;
    /**
     * When this is true, or when no store is attached, getOrCreateBlob uses a plain BlobStreamBase
     * instead of a SyncBlobStream.
     */
    private boolean inlineBlobs;
    StoreRowState blobContext;

    BlobDataStream(StreamProperties streamProperties, ConnectionBinding connectionBinding, boolean bool) {
        super(streamProperties, connectionBinding);
        lastGeneratedId = -1L;
        inlineBlobs = bool;
    }

    boolean matches(StoreContext storecontext) {
        // A matching extent opens the stream first, so the lookup below has a handle to use.
        if (super.properties.extent == storecontext.storeId) {
            ensureOpen();
        }
        if (super.handle != null) {
            return super.handle.lookup(storecontext);
        }
        return false;
    }

    final void setAttachment(Object object) {
        attachment = object;
    }

    final void setContext(StoreRowState storerowstate) {
        blobContext = storerowstate;
    }

    final synchronized void flushBlob(int i) {
        metaTable.skipBytes(i);
        // Without a blob context the row is inserted with the flag true; otherwise the context's
        // descending setting decides.
        super.handle.insertRow(((StoreRowState) super.handle).keyCursor, blobContext == null ? true : blobContext.descending);
    }

    final synchronized void writeRefRecord(CursorOutputStream cursoroutputstream, int chunkIndex) {
        if (!super.initialized) {
            ensureOpen();
        }
        super.rowBuffer[0].setLong(cursoroutputstream.immutableRef);
        super.rowBuffer[1].setShort((short) cursoroutputstream.immutableRowId);
        super.rowBuffer[2].setInt(chunkIndex);
        metaTable.setKey(super.rowBuffer, 0, 3);
        metaTable.writeRecord(cursoroutputstream);
    }

    final synchronized boolean writeChunk(BlobStreamBase blobstreambase, int i) {
        if (!super.initialized) {
            ensureOpen();
        }
        changeCount++;
        super.rowBuffer[0].setLong(blobstreambase.offset);
        super.rowBuffer[1].setShort((short) blobstreambase.length2);
        super.rowBuffer[2].setInt(i);
        super.dataTable.setKey(super.rowBuffer, 0, 3);
        // Only a find result of 513 goes on to the read. Any other result returns false and leaves
        // the blob stream untouched.
        if (super.handle.find(super.dataTable) != 513) {
            return false;
        } else {
            super.dataTable.writeBlob(3, blobstreambase, i);
            blobstreambase.cachedEb = super.handle.generation2;
            blobstreambase.blockId = ((StoreRowState) super.handle).pageStream.pageId;
            return true;
        }
    }

    final synchronized boolean writeBlobData(ColumnCodec columncodec, byte[] bytes, int offset, int length, long blobId, int kind, boolean bool) {
        if (!super.initialized) {
            ensureOpen();
        }
        super.rowBuffer[0].setLong(blobId);
        super.rowBuffer[1].setShort((short) kind);
        super.rowBuffer[3].setAssignedNull();
        // Chunks are numbered from 0 and each one must already exist. The loop returns false at
        // the first chunk that is missing or that matchColumn rejects. Example: 2,500 bytes with a
        // rowWidth of 1,000 go as chunks 0, 1 and 2, holding 1,000, 1,000 and 500 bytes.
        int chunkIndex = -1;
        int end = length + offset;
        while (end > offset) {
            super.rowBuffer[2].setInt(++chunkIndex);
            metaTable.setKey(super.rowBuffer, 0, 3);
            if (super.handle.find(metaTable) != 513) {
                return false;
            }
            metaTable.newGen();
            length = end - offset;
            if (length > super.rowWidth) {
                length = super.rowWidth;
            }
            if (!metaTable.matchColumn(columncodec, 3, bytes, offset, length, bool)) {
                return false;
            }
            offset += length;
        }
        return true;
    }

    /**
     * Skipped while the session is closing. Only the id and kind are keyed, so every chunk of the
     * blob is targeted, one by one: a rollback puts back each chunk its log record holds, which
     * the purge of whole pages (removeRows) does not log.
     */
    private final void notifyBlobChange(long l, int i, int length) {
        if (super.store != null && super.store.log.isUndoPass()) {
            return;
        }
        super.rowBuffer[0].setLong(l);
        super.rowBuffer[1].setShort((short) i);
        super.handle.removeRows(super.rowBuffer, 2, false);
    }

    final void notifyChange(long l, int i, int length) {
        if (!super.initialized) {
            ensureOpen();
        }
        notifyBlobChange(l, i, length);
    }

    private final boolean existsBlob(long l, int i) {
        if (!super.initialized) {
            ensureOpen();
        }
        super.rowBuffer[0].setLong(l);
        super.rowBuffer[1].setShort((short) i);
        super.rowBuffer[2].setInt(0);
        metaTable.setKey(super.rowBuffer, 0, 3);
        return super.handle.find(metaTable) == 513;
    }

    final int packBlobRef(byte[] bytes, int i, long l, int length) {
        // The length is packed first, and its header byte is then overwritten with the reference
        // marker 12. The id follows from five bytes on, and the returned size counts those five
        // bytes plus the packed id.
        Packer.packIntWithHeader(bytes, i, length);
        bytes[i] = (byte) 12;
        return DbxFieldPacker.packAsciiLong(bytes, i + 5, l, true) + 5;
    }

    final int packNewBlob(byte[] bytes, int i, InputStream inputstream) {
        long l = nextBlobId();
        // Kind -1 is the kind that references use, which matches the existsBlob check in
        // nextBlobId.
        int length = streamBlobData(l, -1, inputstream);
        return packBlobRef(bytes, i, l, length);
    }

    /**
     * Ids come from the blob context when one is set, otherwise from the local counter; an id
     * whose blob is stored already (given out in an earlier session, whose counters are not kept)
     * is passed over.
     */
    final long nextBlobId() {
        long l;
        do {
            if (blobContext == null) {
                l = ++lastGeneratedId;
            } else {
                l = blobContext.nextRowId();
            }
        } while (existsBlob(l, -1));
        return l;
    }

    final int readBlob(ColumnCodec columncodec, byte[] bytes, int i, Cursor cursor, int columnIndex, byte[] target, int targetOffset) {
        if (!super.initialized) {
            ensureOpen();
        }
        byte b = bytes[i];
        int blobLength = (DbxFieldPacker.getBlobLength(bytes, i));
        BlobDataStream blobdatastream = cursor.blobStream;
        BlobStreamBase blobstreambase = new BlobStreamBase();
        // Marker 12 means the bytes hold a reference, whose id names the blob with kind -1.
        // Otherwise the blob belongs to the row itself and is named by the codec cursor's row id
        // and the codec's kind.
        if (b == 12) {
            long l = Packer.getBlobRefInternalRow(bytes, i);
            blobstreambase.attach(this, l, -1, blobLength);
        } else {
            long l = columncodec.cursor.rowId(0L);
            blobstreambase.attach(this, l, columncodec.kind, blobLength);
        }
        // Without a blob stream on the cursor, the bytes are read straight into target and the
        // count read is returned. With one, the cursor copies the blob itself.
        if (blobdatastream == null) {
            try {
                blobLength = ColumnCodecBase.read(blobstreambase, blobLength, target, targetOffset);
            } catch (IOException ioexception) {
                DataSetException.IOException(ioexception);
            }
            return blobLength;
        }
        return cursor.copyBlob(target, targetOffset, columnIndex, blobstreambase);
    }

    final void putBlob(byte[] bytes, int i, long l, int kind, int length) {
        if (!super.initialized) {
            ensureOpen();
        }
        // A reference (marker 12) names its blob by id and kind -1. With a delegate, the blob is
        // copied there only if the delegate lacks chunk 0. The change notice is always sent.
        if (bytes[i] == 12) {
            l = Packer.getBlobRefInternalRow(bytes, i);
            kind = -1;
        }
        if (delegate != null) {
            if (!delegate.existsBlob(l, kind)) {
                BlobStreamBase blobstreambase = getOrCreateBlob((BlobStreamBase) null);
                blobstreambase.attach(this, l, kind, length);
                delegate.streamBlobData(l, kind, blobstreambase);
            }
        }
        notifyBlobChange(l, kind, length);
    }

    final BlobStreamBase getOrCreateBlob(BlobStreamBase blobstreambase) {
        // A new SyncBlobStream is made when the given stream is null or is bound to a connection
        // other than the store log's. In the store-less or inline case, a plain BlobStreamBase is
        // made only when none is given.
        if (super.store == null || inlineBlobs) {
            if (blobstreambase == null) {
                blobstreambase = new BlobStreamBase();
            }
        } else if (blobstreambase == null
                || blobstreambase.connection != super.store.log.connection) {
            blobstreambase = new SyncBlobStream(super.store);
        }
        return blobstreambase;
    }

    final synchronized int streamBlobData(long blobId, int kind, InputStream inputstream) {
        if (!super.initialized) {
            ensureOpen();
        }
        int total = 0;
        super.rowBuffer[0].setLong(blobId);
        super.rowBuffer[1].setShort((short) kind);
        // The input stream is bound to the data column. setKey over all four columns then takes
        // the next chunk, and streamCodec.bytesRead is read as that chunk's byte count.
        super.rowBuffer[3].setInputStream(inputstream);
        int chunkIndex = -1;
        int done = 0;
        for (; done == 0;) {
            super.rowBuffer[2].setInt(++chunkIndex);
            // Only writeChunk bumps changeCount. A different count after setKey shows that a chunk
            // write ran while the key was being built.
            int changes = changeCount;
            metaTable.setKey(super.rowBuffer, 0, super.rowBuffer.length);
            // a nested chunk write reuses rowBuffer, so restore the key
            if (changes != changeCount) {
                super.rowBuffer[0].setLong(blobId);
                super.rowBuffer[1].setShort((short) kind);
                super.rowBuffer[3].setInputStream(inputstream);
            }
            // A chunk with no bytes ends the loop without an insert, and the data column drops its
            // stream. The total is the sum of the inserted chunk sizes. Example: 2,500 bytes with
            // a data width of 1,000 insert chunks 0 to 2 and stop at chunk 3.
            if (streamCodec.bytesRead < 1) {
                done = 1;
                super.rowBuffer[3].setInputStream(null);
            } else {
                total += streamCodec.bytesRead;
                // by its key: an id is given again once its blob is removed, below ids stored
                super.handle.insertRow(metaTable, false);
            }
        }
        return total;
    }

    /**
     * Drops every blob of the table.
     */
    final synchronized void clear() {
        if (!super.initialized) {
            ensureOpen();
        }
        super.handle.truncate(false);
    }

    /**
     * A cached cursor can use this stream again only while it can still be opened.
     */
    final boolean isReusable() {
        return super.owner != null;
    }

    void attach(StoreOwner storeowner) {
        // The buffer layout is id, kind, chunk index, then data. The constructor arguments give
        // each key column its variant type.
        super.rowBuffer = new RowVariant[4];
        super.rowBuffer[0] = new RowVariant(5);
        super.rowBuffer[1] = new RowVariant(3);
        super.rowBuffer[2] = new RowVariant(4);
        super.rowBuffer[3] = new RowVariant();
    }

    static final StreamProperties createProperties(StoreOwner storeowner, int i, String string, int blockSize, int arg2, int arg3, int arg4) {
        StreamProperties streamproperties = new StreamProperties(storeowner, string, -16383, i | 0x8, blockSize, 0, null, -1, arg2, arg3, null, 0L, arg4);
        ColumnCodec[] columncodecs = new ColumnCodec[4];
        columncodecs[0] = new AsciiLongField();
        columncodecs[1] = new ShortFieldCodec();
        columncodecs[2] = new IntColumnCodec();
        // The data width is what remains of the maximum row size after the headers of the three
        // key codecs. That same width is stored as columnCount.
        int dataWidth = DataStore.maxRowSize(storeowner, true, false);
        int index = -1;
        while (++index < columncodecs.length - 1) {
            dataWidth -= columncodecs[index].headerLength();
        }
        columncodecs[3] = new StreamFieldCodec(dataWidth);
        streamproperties.indexColumns = columncodecs;
        streamproperties.numFields = 3;
        streamproperties.columnCount = dataWidth;
        return streamproperties;
    }
}
