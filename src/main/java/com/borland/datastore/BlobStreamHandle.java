/*
 * Keeps one blob as numbered blocks of rowWidth bytes, keyed by an int block index, and serves the
 * FileStreams that connections open on it. The streams form a linked list from firstStream through
 * nextStream: addStream pushes a stream on the front. releaseStream unlinks one, and when the list
 * empties it closes the owner's entry and publishes blobLength. writeBlobData writes into a loaded
 * block in place, logging old and new bytes, or else appends whole blocks through writeBlobBlock,
 * and grows blobLength. seekBlock finds a block to read, and onOpen saves or restores each
 * stream's position, which is kept in its mode field.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

import java.io.IOException;
import java.util.Vector;

class BlobStreamHandle extends StoreStream {
    private static final int unitSize = 1;
    static final int kindCode = 1;
    private static final int initialState = 0;
    DirEntry currentRow;
    private FileStream firstStream;
    int blobLength;
    /**
     * This is the block found by the last seekBlock. Block indexes are never negative, so -1
     * forces the next seekBlock to search.
     */
    int lastBlock = -1;

    BlobStreamHandle(StreamProperties streamProperties, ConnectionBinding connectionBinding) {
        super(streamProperties, connectionBinding);
        blobLength = streamProperties.keyCount;
    }

    final void setLength(int i) {
        blobLength = i;
        handle.setModified();
    }

    final boolean matches(StoreContext storecontext) {
        if (handle != null && ((StoreRowState) handle).storeId == storecontext.storeId) {
            // On a match the context gets this handle and the stream of its connection, which is
            // null when that connection has no stream open.
            storecontext.handle = handle;
            storecontext.stream = streamFor(storecontext.connection);
            return true;
        }
        return false;
    }

    final FileStream streamFor(DataStoreConnection dsconn) {
        FileStream filestream;
        for (filestream = firstStream; filestream != null; filestream = filestream.nextStream) {
            if (filestream.connection == dsconn) {
                return filestream;
            }
        }
        return null;
    }

    final void updateStreamLengths(DataStoreConnection dsconn, Vector vector) {
        FileStream filestream = firstStream;
        boolean flag = false;
        try {
            while (filestream != null) {
                // A null vector saves every stream's position; otherwise only the given
                // connection's streams are saved. The position is blobLength minus available(), so
                // a length of 5,000 with 1,200 available saves 3,800. When any position was saved,
                // this handle is added to the vector once.
                if (filestream.connection == dsconn || vector == null) {
                    filestream.mode = blobLength - filestream.available();
                    flag = true;
                }
                filestream = filestream.nextStream;
            }
        } catch (IOException ioexception) {
            DataSetException.IOException(ioexception);
        }
        if (flag && vector != null && !vector.contains(this)) {
            vector.addElement(this);
        }
        return;
    }

    private final void repositionStreams() {
        if (super.owner != null) {
            super.owner.attachStream(super.store, this);
            FileStream filestream = firstStream;
            lastBlock = -1;
            try {
                while (filestream != null) {
                    // A saved position past the handle's total rows is clamped to getTotalRows() -
                    // 1. lastBlock was reset above, so the next seekBlock searches again.
                    if (filestream.mode > handle.getTotalRows()) {
                        filestream.seek(handle.getTotalRows() - 1);
                    } else {
                        filestream.seek(filestream.mode);
                    }
                    filestream = filestream.nextStream;
                }
            } catch (IOException ioexception) {
                DataSetException.IOException(ioexception);
            }
        }
        return;
    }

    final void refreshStreams() {
        if (super.owner != null) {
            // If the directory still holds this stream's record, the streams are repositioned;
            // otherwise every stream is closed.
            if (((StoreRowState) handle).owner.directory.checkStreamRecord(super.name, 8192, ((StoreRowState) handle).storeId)) {
                repositionStreams();
            } else {
                closeStreams((DataStoreConnection) null);
            }
        }
    }

    /**
     * Events 3 and 4 apply the event before repositioning, because repositioning reads
     * handle.getTotalRows(). Event 2 passes a null vector so every stream's position is saved.
     */
    void onOpen(DataStoreConnection dsconn, int event) {
        switch (event) {
        case 1:
            handle.setTotalRows(blobLength);
            handle.rowFlags = blobLength;
            handle.release(event);
            break;
        case 3:
        case 4:
            if (((StoreRowState) handle).owner.directory.checkStreamRecord(super.name, 8192, ((StoreRowState) handle).storeId)) {
                handle.release(event);
                repositionStreams();
            } else {
                closeStreams((DataStoreConnection) null);
            }
            break;
        case 2:
            updateStreamLengths(dsconn, (Vector) null);
        }
    }

    /**
     * Publishes blobLength as the stored length, and as the length its directory entry keeps
     * (rowFlags, which the flush saves), before the base close.
     */
    private final synchronized void resetState() {
        if (handle != null) {
            handle.setTotalRows(blobLength);
            handle.rowFlags = blobLength;
        }
        lastBlock = -1;
        super.close(true);
    }

    synchronized void closeStreams(DataStoreConnection dsconn) {
        FileStream filestream = firstStream;
        try {
            while (filestream != null) {
                // A null connection closes every stream. An IOException stops the walk and is
                // passed to DataSetException.IOException.
                if (dsconn == null || filestream.connection == dsconn) {
                    filestream.close();
                }
                filestream = filestream.nextStream;
            }
        } catch (IOException ioexception) {
            DataSetException.IOException(ioexception);
        }
    }

    final synchronized void releaseStream(DataStoreConnection dsconn, FileStream released) {
        unlinkStream(released);
        if (firstStream == null) {
            if (super.owner != null) {
                super.owner.closeStream(dsconn, super.name);
            }
            // Once the last stream has left, the handle publishes its length and drops currentRow.
            resetState();
            currentRow = null;
        }
    }

    private final void unlinkStream(FileStream target) {
        FileStream filestream = firstStream;
        FileStream previous = firstStream;
        while (filestream != null) {
            if (filestream == target) {
                // When the target is the head, previous is the head itself, so this assignment
                // changes nothing and firstStream moves on instead. A stream that is not in the
                // list is left alone.
                previous.nextStream = filestream.nextStream;
                if (filestream == firstStream) {
                    firstStream = filestream.nextStream;
                }
                break;
            }
            previous = filestream;
            filestream = filestream.nextStream;
        }
    }

    final void addStream(FileStream added) {
        if (firstStream != null) {
            added.nextStream = firstStream;
        }
        firstStream = added;
    }

    final synchronized void writeBlobData(FileStream stream, byte[] bytes, int offset, int count) throws IOException, DataSetException {
        if (!super.initialized) {
            ensureOpen();
        }
        boolean flag = false;
        int end = offset + count;
        int blockWritten = 0;
        int left = count;
        boolean firstBlock = true;
        // position is where the stream stands in the blob, and block is that position's block
        // index. Example: a rowWidth of 1,000 and a position of 2,300 start at block 2, offset
        // 300.
        int position = blobLength - stream.remaining();
        int block = position / super.rowWidth;
        // beginWrite and endWrite bracket the in-place copies. They are closed around each
        // writeBlobBlock call and reopened after it.
        handle.beginWrite();
        while (end > offset) {
            int chunk;
            // Once one whole block has gone through writeBlobBlock, every later chunk takes that
            // path too. The first block is written from the position on, a later one from its start.
            if (blockWritten == 0 && stream.loadBlock(block, firstBlock ? position % super.rowWidth : 0, firstBlock)) {
                handle.markDirty();
                // The chunk is the room left in the loaded block, from the buffer position up to
                // tailSize, capped at the bytes still to write.
                chunk = ((BlobStream) stream).tailSize - (stream.bufPos - ((BlobStream) stream).blockStart);
                if (chunk > left) {
                    chunk = left;
                }
                if (((CacheListener) handle).context != null) {
                    LogReader logreader = ((CacheListener) handle).context.log;
                    // the chunk's own position in the blob, where a rollback puts its old bytes back
                    int chunkPosition = position + count - left;
                    // A write below the current length overwrites bytes, so the old ones are
                    // logged with writeClear before the new ones with writeSet. An append at the
                    // end logs only the new bytes.
                    if (position != blobLength) {
                        logreader.writeClear(((StoreRowState) handle).pageStream.page, stream.bufPos + 1, chunk);
                        if (logreader.skipCheck) {
                            logreader.writeLogFileWrite(((StoreRowState) handle).storeId, chunkPosition, blobLength);
                        }
                    }
                    logreader.writeSet(((StoreRowState) handle).pageStream.page, stream.bufPos + 1, chunk);
                    if (logreader.skipCheck) {
                        logreader.writeLogFileWrite(((StoreRowState) handle).storeId, chunkPosition, blobLength);
                    }
                }
                System.arraycopy(bytes, offset, stream.buf, stream.bufPos + 1, chunk);
                stream.bufPos += chunk;
                if (stream.bufPos > stream.blockEnd) {
                    stream.blockEnd = stream.bufPos;
                }
            } else {
                // A block that could not be loaded is written whole, up to rowWidth bytes.
                chunk = super.rowWidth > left ? left : super.rowWidth;
                handle.endWrite();
                writeBlobBlock(stream, block, bytes, offset, chunk);
                handle.beginWrite();
                blockWritten = 1;
            }
            firstBlock = false;
            offset += chunk;
            left -= chunk;
            block++;
        }
        handle.endWrite();
        // blobLength only grows: a write inside the blob leaves it as it is, and a write past the
        // end extends it to the new position.
        position += count;
        if (position > blobLength) {
            blobLength = position;
        }
        if (blockWritten != 0) {
            // After whole blocks have been appended, the stream is moved to the end of the bytes
            // just written.
            stream.seek(position);
            if (stream.remaining() != 0) {
                stream.seek(position);
                stream.remaining();
            }
        }
    }

    /**
     * Writes bytes back at a position of the blob for a rollback (StreamLog.undoWrite), through a
     * stream of its own, which leaves the list of streams again at once.
     */
    final synchronized void undoWrite(DataStoreConnection dsconn, byte[] bytes, int offset, int count, int position) {
        FileStream stream = new FileStream(dsconn, this);
        try {
            stream.seek(position);
            writeBlobData(stream, bytes, offset, count);
        } catch (IOException ioexception) {
            DataSetException.IOException(ioexception);
        } finally {
            // The stream is unlinked in finally, so it leaves the list even when the write fails.
            unlinkStream(stream);
        }
    }

    private final void writeBlobBlock(FileStream stream, int i, byte[] bytes, int offset, int length) {
        rowBuffer[0].setInt(i);
        // The block row is keyed by its index alone, and the stream then records that index.
        metaTable.setKey(rowBuffer, 0, 1);
        metaTable.appendBytes(bytes, offset, length, super.rowWidth);
        handle.insertRow(metaTable, true);
        ((BlobStream) stream).blockIndex = i;
    }

    final synchronized boolean seekBlock(FileStream stream, int block) {
        if (!super.initialized) {
            ensureOpen();
        }
        // The search is skipped only when this block was the last one found, the stream holds a
        // valid block id, and that id equals the handle's current page.
        if (block != lastBlock || ((StoreRowState) handle).pageStream.pageId != ((BlobStream) stream).blockId || ((BlobStream) stream).blockId < 0) {
            rowBuffer[0].setInt(block);
            dataTable.setKey(rowBuffer, 0, 1);
            if (handle.find(dataTable) != 513) {
                return false;
            }
        }
        // The stream keeps the generation, page id and index of the block just read, and the check
        // above compares them on the next call.
        dataTable.writeBlob(1, stream, block);
        stream.cachedEb = handle.generation2;
        ((BlobStream) stream).blockId = ((StoreRowState) handle).pageStream.pageId;
        ((BlobStream) stream).blockIndex = block;
        lastBlock = block;
        return true;
    }

    void attach(StoreOwner storeowner) {
        rowBuffer = new RowVariant[2];
        // The key column holds the int block index, and the second variant holds the block data.
        rowBuffer[0] = new RowVariant(4);
        rowBuffer[1] = new RowVariant();
    }

    /**
     * The data column gets whatever width remains after the key codec's header. Example: a width W
     * from DataStore.maxRowSize and a key header H give a data width of W − H. length becomes keyCount,
     * which the constructor reads as blobLength.
     */
    static final StreamProperties createProperties(StoreOwner storeowner, int i, String string, int blockSize, int arg2, int arg3, int length) {
        StreamProperties streamproperties = new StreamProperties(storeowner, string, 8192, i | 8, blockSize, 0, null, -1, arg2, arg3, null, 0L, 0);
        ColumnCodec[] columncodecs = new ColumnCodec[2];
        columncodecs[0] = new IntColumnCodec();
        int dataWidth = DataStore.maxRowSize(storeowner, true, false);
        int index = -1;
        while (++index < columncodecs.length - 1) {
            dataWidth -= columncodecs[index].headerLength();
        }
        columncodecs[1] = new StreamFieldCodec(dataWidth);
        streamproperties.indexColumns = columncodecs;
        streamproperties.numFields = 1;
        streamproperties.columnCount = dataWidth;
        streamproperties.keyCount = length;
        return streamproperties;
    }
}
