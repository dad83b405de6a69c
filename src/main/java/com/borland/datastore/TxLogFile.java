/*
 * Keeps a transaction log as a file of fixed-size blocks, each with a 9-byte header (record tag,
 * file id, 16-bit block sequence, used length) and a last byte that repeats byte 0, written
 * through the shared RowCache to a primary BlockStream and an optional mirror stream. Appends go
 * through the append cursor: appendData fills the pinned block and finishWrite moves on to the
 * next one, while prepareBlockForWrite and syncAfterRead write a copy of the partial block,
 * alternating between its own slot and the next one. Readers walk records through readRecord,
 * findPreviousRecord and readBytes with LogBlockCursor holders linked in cursorList, and canEvict
 * and canFlush, both answered by canWrite, refuse blocks those holders, the pinned block or the
 * append block hold. On open, recoverTail and findLastGoodBlock find the last sound block, repair
 * the mirror and rewrite an alternate copy into its own slot. The static packHeader and
 * unpackHeader map an AnchorHeader to and from fixed byte offsets.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.EventMulticaster;

public class TxLogFile extends ConnectionState {
    /**
     * Block id that writeOutBlock last sent to the engine's mirror log, or -1 after
     * prepareBlockForWrite resets it; syncAfterRead sends its block copy only while this is below
     * that block. Read and written under lock3.
     */
    private transient int pendingBlock;
    /**
     * Guards pendingBlock together with the mirror log writes made by writeOutBlock and
     * syncAfterRead.
     */
    private transient Object lock3 = new Object();
    /**
     * When set, every cache load in loadBlock and every flushBlock call is reported as a
     * CacheMonitorRecord.
     */
    transient CacheMonitor monitor;
    private transient int journalFlags;
    /**
     * When non-null, openStream sets up crypto on each stream with it, and the reads and writes
     * that pass cipher != null pass true as their last argument.
     */
    private transient CipherKey cipher;
    /**
     * Set by openStreams and reopen, cleared by close; while false, canWrite lets the pool write
     * any entry of this log.
     */
    private boolean active3;
    boolean readOnly;
    /**
     * True only while flushBlocks runs; canWrite then refuses entries whose status has bit 4.
     */
    private boolean inFlush;
    private boolean forceFlag;
    private EventMulticaster listeners;
    /**
     * Root of the shared cache, set by initState; its monitor also orders this log's flushes
     * against writes the cache starts itself (see syncAfterRead).
     */
    private RowCache bufferPool;
    /**
     * Low 16 bits of the value given to setRecordTag; written at offset 1 of each block header and
     * required on every verified read.
     */
    private int recordTag;
    private String baseName;
    private String mirrorName;
    private String name2;
    private DatabaseEngine txContext;
    private BlockStream mirror;
    private BlockStream primary;
    /**
     * blockSize minus the 9-byte header and the last byte.
     */
    private int payloadLimit;
    private int blockSize;
    /**
     * Head of a singly linked list, through next, of cursors that hold a block of this log;
     * canWrite refuses any block named by a listed cursor.
     */
    private LogBlockCursor cursorList;
    /**
     * blockSize - 1: the offset of a block's last byte, which repeats byte 0, so data runs from 9
     * up to blockLimit - 1 and a full block has used length blockLimit; with 4096-byte blocks that
     * is 4086 data bytes.
     */
    private int blockLimit;
    private FileStatusLog sink;
    /**
     * Block last pinned or looked up by fetchBlock, -1 when none; canWrite and canCommit refuse
     * it.
     */
    private int pinnedBlock;
    /**
     * Holder for the blocks flushBlocks fetches; created by appendRecord, and its being non-null
     * is what makes beginAppend flush.
     */
    private LogBlockCursor tempCursor;
    /**
     * File position where the append block starts, cursor.block * blockSize; readers treat
     * positions past it as lying in the block still being filled.
     */
    int cursorOffset;
    /**
     * Append cursor: block number, used length (offset), bytes and cache entry of the block being
     * filled. The read methods apply their append-point checks only while its offset is above 0.
     */
    LogBlockCursor cursor;
    /**
     * Picks the slot for the next write of the partial append block: when true
     * prepareBlockForWrite has it written at block + 1, when false at its own block, and then
     * flips it. switchToBlock sets it true.
     */
    private boolean parity;
    /**
     * Lowest block not yet written out; flushBlocks writes blocks up to a limit in order and
     * advances it, and rewriting an earlier block (zeroFrom, writeBlockData) moves it back.
     */
    int blocksWritten;
    /**
     * canWrite refuses blocks at or past this; Integer.MAX_VALUE means no bound (see
     * setCommitMode).
     */
    private int syncedBlock;
    /**
     * High 32 bits of this log's LSNs; it is written as 16 bits at offset 3 of each header and
     * compared with that field on verified reads.
     */
    int fileId;
    /**
     * fileId << 32 once initState runs, so adding a file position gives an LSN; -1 before that.
     */
    private long baseOffset;
    private byte[] tempBuffer;
    /**
     * Template for extendLog, created on its first call with all four header fields set to zero.
     */
    private byte[] headerBuffer;
    /**
     * True only while beginAppend flushes; writeOutBlock then clears bit 1024 even of a block that
     * is not yet full.
     */
    private boolean writing;
    /**
     * True only while appendData copies bytes.
     */
    boolean recovering;
    /**
     * Shared by all instances; packHeader and unpackHeader, which use them, are static
     * synchronized.
     */
    private static StringDecoder decoder = new StringDecoder(true);
    private static StringEncoder encoder = new StringEncoder();
    private boolean initialized;

    /**
     * Blocks from the first one not yet written out up to the append block; 0 when every block
     * before the append block is written.
     */
    final int unsyncedBlockCount() {
        return cursor.block - blocksWritten;
    }

    boolean needsRecovery() {
        return false;
    }

    final void setForceFlag(boolean forceFlag) {
        this.forceFlag = forceFlag;
    }

    final long getPrimarySize() {
        return this.primary.fileLength();
    }

    /**
     * Both streams report errors to the sink as well; primary must already be open, as it is
     * dereferenced.
     */
    final void setSink(FileStatusLog sink) {
        this.sink = sink;
        this.primary.setErrorHandler(sink);
        if (this.mirror != null) {
            this.mirror.setErrorHandler(sink);
        }

    }

    /**
     * Removes entry from cursorList wherever it sits and, whether or not it was found, detaches it
     * (log null, block -1, next null), so a later fetchBlock through it must look the block up
     * again.
     */
    final synchronized void unlinkCursor(LogBlockCursor entry) {
        LogBlockCursor current = this.cursorList;
        if (current == entry) {
            this.cursorList = this.cursorList.next;
        } else if (current != null) {
            LogBlockCursor previous = current;
            current = current.next;

            while(true) {
                if (current == null) {
                    entry.log = null;
                    entry.block = -1;
                    entry.next = null;
                    return;
                }

                if (current == entry) {
                    previous.next = current.next;
                    break;
                }

                previous = current;
                current = current.next;
            }
        }

        entry.log = null;
        entry.block = -1;
        entry.next = null;
    }

    final boolean hasCursors() {
        return this.cursorList != null;
    }

    /**
     * Pushes entry at the head of cursorList; canWrite then refuses to let the pool write the
     * block it names.
     */
    final synchronized void linkCursor(LogBlockCursor entry) {
        entry.next = this.cursorList;
        this.cursorList = entry;
        entry.log = this;
    }

    /**
     * While active, notifies the engine when the append cursor holds a block, closes the primary
     * only if writable, closes and drops the mirror, and drops this log's slots from the pool. The
     * references below are cleared even for a log that was not active, so a second call only
     * repeats that clearing.
     */
    final void close(DatabaseEngine engine) {
        if (this.active3) {
            this.active3 = false;
            if (this.cursor.sink != null) {
                engine.onLogClosed();
            }

            if (!this.readOnly) {
                this.primary.closeStreams();
            }

            if (this.mirror != null) {
                this.mirror.closeStreams();
                this.mirror = null;
            }

            this.primary = null;
            this.pinnedBlock = -1;
            // the shared cache keeps no block of a closed log (evicting one would write through it)
            this.bufferPool.removeOwnerSlots(this, null, true);
        }

        this.txContext = null;
        this.listeners = null;
        this.sink = null;
        this.tempCursor = null;
        this.cursor = null;
        this.tempBuffer = null;
        this.headerBuffer = null;
    }

    /**
     * The slot is taken under the pool lock, which fetchBlock also holds for the disk read.
     */
    private final CacheEntry loadBlock(LogBlockCursor entry, int block) {
        RowCache pool = this.bufferPool;
        CacheEntry loaded;
        synchronized(this.bufferPool) {
            // The slot is claimed before the disk read, so if the read or its header checks throw,
            // the slot is already taken.
            loaded = pool.acquireSlot(block, this.blockSize, this, this);
        }

        if (this.monitor != null) {
            CacheMonitorRecord record = this.monitor.getRecord();
            record.isLogFile = true;
            record.id = this.fileId;
            record.block = loaded.cacheId;
            record.read = true;
            record.name = this.name2;
            record.type = 0;
            this.monitor.record(record);
        }

        // The sequence check is on here: the block read must carry block's low 16 bits.
        this.readVerifiedBlock(this.primary, loaded.data, entry, block, true);
        return loaded;
    }

    /**
     * Reads one block into buffer and stores its sequence in entry.marker before checking
     * anything. It throws an offset error, with the file id in the high 32 bits, when tag or file
     * id differ from this log's, the used length exceeds blockLimit, or, with checkSequence, the
     * sequence is not block & 0xFFFF; for block 70000 that must be 4464.
     */
    private final void readVerifiedBlock(BlockStream stream, byte[] buffer, LogBlockCursor entry, int block, boolean checkSequence) {
        long position = (long)block * (long)this.blockSize;
        stream.readBlock(block, this.blockSize, buffer, 0, this.blockSize, this.cipher != null);
        int sequence = readShort(buffer, 5);
        entry.marker = sequence;
        if (readShort(buffer, 1) != this.recordTag || readShort(buffer, 3) != this.fileId || readShort(buffer, 7) > this.blockLimit || checkSequence && sequence != (block & '\uffff')) {
            TxException.throwOffsetError(stream.path, ((long)this.fileId << 32) + position);
        }

    }

    /**
     * Returns the cache entry for block and points entry at it. It reuses entry's block only when
     * that is this log's same, full block; otherwise it looks the pool up once without and once
     * with the pool lock, loading from disk only when both miss, so two threads do not load one
     * block twice.
     */
    final CacheEntry fetchBlock(LogBlockCursor entry, int block) {
        if (entry.block != block || entry.sink == null || entry.log != this || entry.offset != this.blockLimit) {
            this.pinnedBlock = block;
            CacheEntry found = this.bufferPool.findSlot(block, this, this);
            if (found == null) {
                synchronized(this.bufferPool) {
                    found = this.bufferPool.findSlot(block, this, this);

                    if (found == null) {
                        found = this.loadBlock(entry, block);
                    }
                }
            }

            int used = readShort(found.data, 7);
            // With no append in progress and the block not full, the slot after it may hold a
            // newer copy of this block, since the partial block alternates between block and block
            // + 1 and both carry block's sequence. The next slot is read into the same buffer and
            // wins if its used length is larger; otherwise the block's own slot is read back, so
            // the buffer ends with the copy holding more data.
            if (this.cursor.offset == 0 && used < found.data.length - 1) {
                int current = block;
                int sequence = readShort(found.data, 5);
                if (this.readBlockSafe(this.primary, found.data, entry, current + 1) == sequence && readShort(found.data, 7) > used) {
                    used = readShort(found.data, 7);
                    ++current;
                }

                if (current == block) {
                    this.readVerifiedBlock(this.primary, found.data, entry, current, true);
                }
            }

            // The holder keeps the used length as its offset, so readBytes stops at the end of
            // written data.
            entry.sink = found;
            entry.bytes = found.data;
            entry.block = block;
            entry.offset = used;
            entry.marker = readShort(found.data, 5);
            this.advanceGeneration();
        }

        return entry.sink;
    }

    // Block header: record tag at 1, file id at 3, block sequence at 5, used length at 7.
    private final void writeHeader(byte[] buffer, int block) {
        writeShort(buffer, 1, this.recordTag);
        writeShort(buffer, 3, this.fileId);
        writeShort(buffer, 5, block);
        // A fresh block holds no data: its used length equals the header size.
        writeShort(buffer, 7, 9);
    }

    /**
     * Makes block the append block inside the pool lock, taking a new pool slot when it is not
     * cached. Its status gains this log's priority bits and bit 2 and loses bits 128 and 256; the
     * marker bytes and header are written after the lock is released.
     */
    private final CacheEntry pinBlock(int block) {
        this.pinnedBlock = block;
        CacheEntry pinned;
        synchronized(this.bufferPool) {
            ++this.version;
            pinned = this.bufferPool.findSlot(block, this, this);
            if (pinned == null) {
                this.refCount = 16;
                pinned = this.bufferPool.acquireSlot(block, this.blockSize, this, this);
                this.refCount = 0;
            }

            pinned.markOwnerFlags();
            pinned.status |= this.priority | 2;
            pinned.status &= ~384;
            this.cursor.sink = pinned;
            this.cursor.block = block;
            ++this.level;
        }

        // The pool's buffer may have held a database page, whose first and last bytes are no
        // markers; a log block is written only with them.
        pinned.data[0] = pinned.data[pinned.data.length - 1] = 85;
        this.writeHeader(pinned.data, block);
        this.advanceGeneration();
        return pinned;
    }

    /**
     * Moves appending to block: the old block first goes to the mirror log if it has pending
     * mirror data, then the new block is pinned with a fresh header, data starts at offset 9, and
     * parity is set so its first partial write goes to the slot after it.
     */
    private final void switchToBlock(int block) {
        if (this.cursor.sink != null) {
            this.writeOutBlock(this.cursor.sink, false);
        }

        this.pinBlock(block);
        this.cursorOffset = this.cursor.block * this.blockSize;
        this.cursor.bytes = this.cursor.sink.data;
        this.cursor.offset = 9;
        this.parity = true;
    }

    /**
     * Links the append cursor into cursorList, so canWrite also refuses its block through the
     * list.
     */
    final void releaseCurrentCursor() {
        this.linkCursor(this.cursor);
    }

    /**
     * Ends the current append. With a tempCursor, set by appendRecord, every unwritten block
     * through the current one is flushed under the pool lock; either way the finally block unlinks
     * the old cursor and installs a fresh one at block -1, even when flushing throws.
     */
    final void beginAppend() {
        try {
            if (this.tempCursor != null) {
                synchronized(this.bufferPool) {
                    // Bumping cursor.block first makes flushBlocks include the current block.
                    // writing lets writeOutBlock clear the mirror flag of a partial block.
                    ++this.cursor.block;
                    this.writing = true;
                    this.flushBlocks(this.cursor.block - 1, -1);
                }
            } else {
                ++this.cursor.block;
            }
        } finally {
            this.writing = false;
            this.unlinkCursor(this.cursor);
            LogBlockCursor fresh = new LogBlockCursor();
            fresh.block = -1;
            this.cursor = fresh;
        }

    }

    /**
     * While appending, a position past the start of the append block is served from the append
     * cursor itself and must lie in that block; any other position is loaded through the caller's
     * holder.
     */
    private LogBlockCursor getCursorForOffset(LogBlockCursor entry, int block, int position) {
        if (this.cursor.offset > 0 && position > this.cursorOffset) {
            if (block != this.cursor.block) {
                TxException.throwOffsetError(this.name2, (long)this.fileId << 32 | (long)position);
            }

            return this.cursor;
        }

        this.fetchBlock(entry, block);
        return entry;
    }

    /**
     * Copies length bytes starting at file position into target, following a record across block
     * boundaries, and returns the file position just after the last byte copied. With blockSize
     * 4096, position 4090 and length 10: 5 bytes come from offsets 4090 to 4094 of block 0, which
     * is full at blockLimit 4095, and 5 from offsets 9 to 13 of block 1, returning 4110.
     */
    private final int readBytes(LogReader reader, long lsn, int position, byte[] target, int targetOffset, int length, boolean skipLink) {
        LogBlockCursor holder = reader.cacheHolder;
        int block = position / this.blockSize;
        int offset = position % this.blockSize;
        LogBlockCursor entry = this.getCursorForOffset(holder, block, position);
        // Rejects a position inside the first header, one beyond the holder block's used data, or,
        // while appending, a read running past the append point.
        if (position < 9 || position > entry.block * this.blockSize + entry.offset || this.cursor.offset > 0 && position + length > this.cursorOffset + this.cursor.offset) {
            TxException.throwOffsetError(this.name2, lsn);
        }

        // a link record (marker -85) may open the first block of the file
        if (position == 9 && entry.bytes[offset] == -85) {
            offset += Packer.unpackShort(entry.bytes, offset + 1);
            // Without skipLink the whole link record is copied and the position after it is
            // returned; with skipLink the read starts after it.
            if (!skipLink) {
                System.arraycopy(entry.bytes, position, target, 0, offset - position);
                return offset;
            }
        }

        while(true) {
            int count = entry.offset - offset;
            if (count > length) {
                count = length;
            }

            System.arraycopy(entry.bytes, offset, target, targetOffset, count);
            length -= count;
            targetOffset += count;
            int end = offset + count;
            if (length < 1) {
                return entry.block * this.blockSize + end;
            }

            // Only a full block may be continued into the next one; a shorter block means the
            // range leaves written data.
            if (end != this.blockLimit) {
                TxException.throwOffsetError(this.name2, lsn);
            }

            // Near the append block the next block is the append cursor's, not a cached copy.
            if (this.cursor.offset > 0 && this.cursorOffset > 0 && position + 1 >= this.cursorOffset) {
                entry = this.cursor;
            } else {
                ++block;
                entry = this.getCursorForOffset(entry, block, block * this.blockSize + end);
            }

            // Data in the following block starts right after its 9-byte header.
            offset = 9;
        }
    }

    /**
     * Finds the start LSN of the record ending just before lsn. Each record ends with a 2-byte
     * packed length of the whole record, read here one byte at a time backwards, stepping over 10
     * bytes (a block's last byte and the next block's header) wherever data starts at offset 9.
     * Returns 0 when, while appending, the position is too near the append point and ignoreCursor
     * is false.
     */
    final long findPreviousRecord(LogReader reader, long lsn, boolean ignoreCursor) {
        int position = (int)lsn;
        int offset = position % this.blockSize;
        byte[] buffer = reader.heapEntry;
        if (this.cursor.offset > 0 && position + 4 + 1 > this.cursorOffset && !ignoreCursor) {
            return 0L;
        }

        // the record length is stored in the bytes just before the position; block headers are stepped over
        if (offset == 9) {
            // From the first data byte of block k, subtracting 10 and reading at position - 1
            // lands on offset blockSize - 2 of block k - 1, its last data byte; with 4096-byte
            // blocks, 4105 reads 4094.
            position -= 10;
            offset = position % this.blockSize;
        }

        this.readBytes(reader, lsn, position - 1, buffer, 1, 1, true);
        --position;
        if (--offset == 9) {
            position -= 10;
            offset = position % this.blockSize;
        }

        this.readBytes(reader, lsn, position - 1, buffer, 0, 1, true);
        --position;
        --offset;
        int length = Packer.unpackShort(buffer, 0);
        // A zero length is stepped over: two more bytes are read and the search restarts four data
        // bytes earlier, keeping the file id in the high half of the LSN.
        if (length == 0) {
            if (offset == 9) {
                position -= 10;
                offset = position % this.blockSize;
            }

            this.readBytes(reader, lsn, position - 1, buffer, 2, 1, true);
            --position;
            if (--offset == 9) {
                position -= 10;
                offset = position % this.blockSize;
            }

            this.readBytes(reader, lsn, position - 1, buffer, 3, 1, true);
            --position;
            --offset;
            return this.findPreviousRecord(reader, lsn & -4294967296L | (long)position, ignoreCursor);
        }

        // The length covers the whole record and its two length bytes are already behind position,
        // so the record starts at position - (length - 2).
        length -= 2;
        int blockStart = position / this.blockSize * this.blockSize + 9;

        // Each block boundary the record crosses adds 10 bytes. With 4096-byte blocks, a 100-byte
        // record ending at 4125 leaves position 4123 and length 98; 4025 falls before block 1's
        // data start 4105, so length becomes 108 and start 4015: 80 bytes in block 0 plus 20 in
        // block 1.
        while(position - length < blockStart) {
            length += 10;
            blockStart -= this.blockSize;
        }

        int start = position - length;
        // A record reaching back to the first data byte must be the link record, whose packed
        // previous LSN at offset 3 is returned instead.
        if (start <= 9) {
            this.readBytes(reader, lsn, start, buffer, 0, length, false);
            if (buffer[0] == -85) {
                return Packer.unpackLong(buffer, 3);
            }

            TxException.throwOffsetError(this.name2, lsn);
        }

        return (long)this.fileId << 32 | (long)start;
    }

    /**
     * Reads the record at lsn into reader.heapEntry and returns the file position after it: -1 for
     * a zero length, 0 when the record cannot be read in full yet. The first 4 bytes hold a packed
     * int length that counts themselves.
     */
    final int readRecord(LogReader reader, long lsn, boolean ignoreCursor) {
        int position = (int)lsn;
        byte[] buffer = reader.heapEntry;
        if (this.cursor.offset > 0 && position + 4 + 1 > this.cursorOffset) {
            if (!ignoreCursor) {
                return 0;
            }

            // An append block at offset 9 holds no data, even when the cursor is ignored; nor is
            // a record there whose length runs past the append point complete (see below).
            if (this.cursor.offset == 9 || position + 4 > this.cursorOffset + this.cursor.offset) {
                return 0;
            }
        }

        // The length is read with skipLink, so a link record at the start of the file is stepped
        // over.
        int next = this.readBytes(reader, lsn, position, buffer, 0, 4, true);
        int length = DbxFieldPacker.unpackInt(buffer, 0);
        if (length == 0) {
            return -1;
        } else if (this.cursor.offset > 0 && next + length + 1 > this.cursorOffset && !ignoreCursor) {
            return 0;
        } else if (this.cursor.offset > 0 && next + length - 4 + 10 * (this.cursor.block - next / this.blockSize) > this.cursorOffset + this.cursor.offset) {
            // Nor is a record running past the append point (each block boundary on the way
            // takes 10 bytes): after a crash, the full blocks that the cache wrote early can end
            // in the first part of a record whose rest never reached the file.
            return 0;
        } else {
            // The remaining length - 4 bytes follow the length field in the buffer.
            return this.readBytes(reader, lsn, next, buffer, 4, length - 4, true);
        }
    }

    /**
     * Copies length bytes of a new record at the append point. It first stores the record's LSN as
     * reader.prevLsn, and also as reader.txLsn for a transaction's first record; each block that
     * fills gets its used length and is handed off through finishWrite. With blockLimit 4095,
     * offset 4000 and length 200: 95 bytes fill the block and 105 go to the next one from offset
     * 9, ending at 114.
     */
    final void appendData(byte[] data, int length, DatabaseEngine engine, LogReader reader) {
        int source = 0;
        this.recovering = true;
        this.cursor.sink.markOwnerFlags();
        reader.prevLsn = this.baseOffset + (long)(this.cursor.block * this.blockSize + this.cursor.offset);
        if (reader.pendingUndo != reader.txId) {
            reader.txLsn = reader.prevLsn;
            reader.pendingUndo = reader.txId;
        }

        while(length > 0) {
            int count = this.blockLimit - this.cursor.offset;
            if (count > length) {
                count = length;
            }

            System.arraycopy(data, source, this.cursor.bytes, this.cursor.offset, count);
            length -= count;
            this.cursor.offset += count;
            source += count;
            if (this.cursor.offset >= this.blockLimit) {
                writeShort(this.cursor.bytes, 7, this.cursor.offset);
                this.finishWrite(reader, engine);
            }
        }

        // restartLsn is the LSN just after this record; the engine's recovery region gets the same
        // value.
        writeShort(this.cursor.bytes, 7, this.cursor.offset);
        reader.restartLsn = this.baseOffset + (long)(this.cursor.block * this.blockSize + this.cursor.offset);
        engine.recoveryRegion.restartLsn = reader.restartLsn;
        this.recovering = false;
    }

    /**
     * Cuts the log back to lsn: ends the current append, zeroes trailing blocks on disk after the
     * block holding lsn, then reloads that block as the append block with its used length set to
     * lsn's offset and every byte from there up to the last one zeroed. blocksWritten moves back
     * to the block when needed, so the shortened block is written out again.
     */
    final void zeroFrom(long lsn) {
        this.beginAppend();
        int position = (int)lsn;
        int block = position / this.blockSize;
        int offset = position % this.blockSize;
        this.writeBlockIndex(position);
        CacheEntry entry = this.fetchBlock(this.cursor, block);
        byte[] data = entry.data;
        writeShort(data, 7, offset);

        for(int index = offset; index < data.length - 1; ++index) {
            data[index] = 0;
        }

        entry.markOwnerFlags();
        if (block < this.blocksWritten) {
            this.blocksWritten = block;
        }

        this.setCursorBlock(entry, this.blocksWritten);
        this.cursorOffset = block * this.blockSize;
    }

    /**
     * The engine learns of the filled block, with the LSN of the record being written, before
     * appending moves to the next block.
     */
    private void finishWrite(LogReader reader, DatabaseEngine engine) {
        engine.blockFilled(reader.prevLsn);
        engine.noteLogFile(this);
        this.switchToBlock(this.cursor.block + 1);
        engine.blockSwitched = true;
    }

    /**
     * Switches the file to nextFileId only when the primary's written mark is one below its block
     * count: block 0 is zeroed and the last block gets a header with the new id. Otherwise nothing
     * changes and false is returned.
     */
    final boolean switchToNextLog(int nextFileId) {
        if (this.primary.getWritten() + 1 == this.primary.fileLength() / this.blockSize) {
            this.resetLogHeaders();
            this.fileId = nextFileId;
            this.writeFileHeaders();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the block reads back with tag, file id and used length accepted and a sequence
     * equal to block's low 16 bits.
     */
    private final boolean isBlockValid(BlockStream stream, byte[] buffer, int block) {
        return (this.readBlockSafe(stream, buffer, this.cursor, block) & '\uffff') == (block & '\uffff');
    }

    /**
     * Writes a block holding only a header as the last block of each stream and sets each stream's
     * written mark to it.
     */
    final void writeFileHeaders() {
        byte[] buffer = RowCache.createBuffer(this.blockSize);
        this.writeHeaderBlock(this.primary, buffer, (int)(this.primary.fileLength() / (long)this.blockSize) - 1);
        if (this.mirror != null) {
            this.writeHeaderBlock(this.mirror, buffer, (int)(this.mirror.fileLength() / (long)this.blockSize) - 1);
        }

    }

    private final void writeHeaderBlock(BlockStream stream, byte[] buffer, int block) {
        this.writeHeader(buffer, block);
        this.writeBlockToStream(stream, block, buffer);
        stream.setWritten(block);
    }

    /**
     * Writes count copies of buffer from block start on, then a header block over the last of
     * them.
     */
    private final void writeBlockRange(BlockStream stream, byte[] buffer, int start, int count) {
        stream.writeBlocks(start, this.blockSize, count, buffer);
        this.writeHeaderBlock(stream, this.headerBuffer, start + count - 1);
    }

    /**
     * Extends both streams so blocks through the end of the range exist; start and size are byte
     * counts turned into block numbers by division. If the primary's written mark is already past
     * the end, nothing is written and that mark is returned as a byte position; otherwise the end
     * is returned. With 4096-byte blocks, start 40960 and size 8192 write blocks 10 and 11 and
     * return 49152.
     */
    int extendLog(int start, int size, boolean sync) {
        if (sync) {
            this.primary.syncFile();
            if (this.mirror != null) {
                this.mirror.syncFile();
            }
        }

        if (this.headerBuffer == null) {
            this.headerBuffer = RowCache.createBuffer(this.blockSize);
            writeShort(this.headerBuffer, 1, 0);
            writeShort(this.headerBuffer, 3, 0);
            writeShort(this.headerBuffer, 5, 0);
            writeShort(this.headerBuffer, 7, 0);
        }

        start /= this.blockSize;
        size /= this.blockSize;
        int end = start + size;
        int written = this.primary.getWritten();
        if (written > end) {
            return written * this.blockSize;
        } else {
            this.writeBlockRange(this.primary, this.headerBuffer, start, size);
            if (this.mirror != null) {
                this.writeBlockRange(this.mirror, this.headerBuffer, start, size);
            }

            return (start + size) * this.blockSize;
        }
    }

    /**
     * Packs anchor into a copy of header and copies it back only when some byte other than the
     * first and last changed, returning whether it did. With syncMode 1 the caller's anchor is
     * reset first, which also clears modifiedAt, so no names are packed.
     */
    static synchronized boolean packHeader(byte[] header, AnchorHeader anchor) {
        long lastTxId = anchor.lastTxId;
        byte[] packed = new byte[header.length];
        System.arraycopy(header, 0, packed, 0, packed.length);
        if (anchor.syncMode == 1) {
            resetHeader(anchor);
        }

        Packer.packLong(packed, 19, anchor.modifiedAt);
        Packer.packLong(packed, 11, anchor.createdAt);
        Packer.packLong(packed, 27, anchor.snapshotId);
        Packer.packLong(packed, 35, anchor.lastTxId);
        DbxFieldPacker.packInt(packed, 43, anchor.logSize);
        DbxFieldPacker.packInt(packed, 47, anchor.threadCount);
        DbxFieldPacker.packInt(packed, 55, anchor.pageSize);
        DbxFieldPacker.packInt(packed, 59, anchor.blockSize);
        packed[63] = (byte)anchor.mode;
        packed[64] = (byte)anchor.syncMode;
        packed[65] = (byte)anchor.lockState;
        DbxFieldPacker.packInt(packed, 66, anchor.cacheSize);
        packed[70] = (byte)anchor.magic;
        Packer.packLong(packed, 71, anchor.checkpoint);
        Packer.packLong(packed, 95, anchor.endOffset);
        Packer.packLong(packed, 119, anchor.baseOffset);
        // The names take 254 bytes each at 511 and 767. They are written only for a modified
        // anchor, which unpackHeader reads them from.
        if (anchor.modifiedAt != 0L) {
            encoder.encode(anchor.ownerName == null ? "" : anchor.ownerName, packed, 511, 254, true);
            encoder.encode(anchor.userName == null ? "" : anchor.userName, packed, 767, 254, true);
        }

        // copy back only when something changed
        for(int index = 1; index < packed.length - 1; ++index) {
            if (packed[index] != header[index]) {
                System.arraycopy(packed, 0, header, 0, packed.length);
                return true;
            }
        }

        return false;
    }

    /**
     * Fills anchor from the offsets packHeader uses. Names are decoded only when modifiedAt is
     * non-zero, and empty names end up null; a non-empty name sets closed, which stays set even
     * when syncMode 1 then resets the rest of the anchor.
     */
    static synchronized void unpackHeader(byte[] header, AnchorHeader anchor) {
        anchor.modifiedAt = Packer.unpackLong(header, 19);
        anchor.createdAt = Packer.unpackLong(header, 11);
        anchor.snapshotId = Packer.unpackLong(header, 27);
        anchor.lastTxId = Packer.unpackLong(header, 35);
        anchor.logSize = DbxFieldPacker.unpackInt(header, 43);
        anchor.threadCount = DbxFieldPacker.unpackInt(header, 47);
        anchor.pageSize = DbxFieldPacker.unpackInt(header, 55);
        anchor.blockSize = DbxFieldPacker.unpackInt(header, 59);
        anchor.mode = header[63];
        anchor.syncMode = header[64];
        anchor.lockState = header[65];
        anchor.cacheSize = DbxFieldPacker.unpackInt(header, 66);
        anchor.magic = header[70];
        anchor.checkpoint = Packer.unpackLong(header, 71);
        anchor.endOffset = Packer.unpackLong(header, 95);
        anchor.baseOffset = Packer.unpackLong(header, 119);
        if (anchor.modifiedAt != 0L) {
            decoder.decode(header, 511, 254);
            anchor.ownerName = decoder.getDecodedString();
            decoder.decode(header, 767, 254);
            anchor.userName = decoder.getDecodedString();
            if (anchor.userName.length() < 1) {
                anchor.userName = null;
            }

            if (stringLength(anchor.ownerName) > 0 || stringLength(anchor.userName) > 0) {
                anchor.closed = true;
            }
        } else {
            anchor.ownerName = null;
            anchor.userName = null;
        }

        if (anchor.syncMode == 1) {
            resetHeader(anchor);
        }

        if (stringLength(anchor.ownerName) < 1) {
            anchor.ownerName = null;
        }

        if (stringLength(anchor.userName) < 1) {
            anchor.userName = null;
        }

    }

    /**
     * Clears the anchor except syncMode and lastTxId, and makes snapshotId equal lastTxId; mode
     * and lockState become -1.
     */
    private static final void resetHeader(AnchorHeader anchor) {
        anchor.ownerName = null;
        anchor.userName = null;
        anchor.modifiedAt = 0L;
        anchor.pageSize = 0;
        anchor.modifiedAt = 0L;
        anchor.createdAt = 0L;
        anchor.snapshotId = anchor.lastTxId;
        anchor.logSize = 0;
        anchor.threadCount = 0;
        anchor.pageSize = 0;
        anchor.blockSize = 0;
        anchor.mode = -1;
        anchor.lockState = -1;
        anchor.cacheSize = 0;
        anchor.magic = 0;
        anchor.checkpoint = 0L;
        anchor.endOffset = 0L;
        anchor.baseOffset = 0L;
    }

    private static final int stringLength(String value) {
        return value == null ? 0 : value.length();
    }

    boolean isOpen() {
        return false;
    }

    /**
     * Completes a write that prepareBlockForWrite set up: earlier unwritten blocks are flushed
     * with syncLimit block, so flushBlock does not sync the one at block - 1, then the saved copy
     * of the partial block goes to the mirror log and to slot block + 1 or block, as useAltBlock
     * says.
     */
    final void syncAfterRead(DatabaseEngine engine, LogReader reader) {
        int block = engine.blockNumber;
        // Under the pool's lock, as the cache writes a block it evicts (release) and beginAppend
        // flushes: the two writers' flushBlocks would both count a block in blocksWritten (the
        // next block then never got its last write), or one would write a block's copy over the
        // slot after it that the other had already written.
        synchronized(this.bufferPool) {
            this.flushBlocks(block - 1, block);
            if (engine.writePending) {
                if (engine.mirrorLog != null) {
                    synchronized(this.lock3) {
                        // The mirror log already has this block, or a later one, when
                        // writeOutBlock has sent it since prepareBlockForWrite reset pendingBlock.
                        if (this.pendingBlock < 0 || this.pendingBlock < block) {
                            engine.mirrorLog.writeMirrorData(this.fileId, block, engine.blockCopy, this.blockSize, false);
                        }
                    }
                }

                if (engine.useAltBlock) {
                    this.writeBlockAt(block + 1, engine.blockCopy);
                } else {
                    this.writeBlockAt(block, engine.blockCopy);
                }
            }
        }

        // afterBlockSync runs outside the pool lock.
        if (engine.mirrorLog != null) {
            engine.afterBlockSync(reader);
        }

    }

    /**
     * Prepares the durable write of the append block for lsn; the write itself happens in
     * syncAfterRead. An lsn of another file only clears inThisLog. When the engine's synced LSN
     * already covers lsn and lies before the append block, nothing is to be written; otherwise the
     * used bytes and last byte of the block are copied into engine.blockCopy and syncLsn becomes
     * the append point.
     */
    final void prepareBlockForWrite(long lsn, DatabaseEngine engine, boolean durable) {
        if (!this.readOnly) {
            int logId = (int)(lsn >> 32);
            int position = (int)lsn;
            if (engine.mirrorLog != null) {
                synchronized(this.lock3) {
                    this.pendingBlock = -1;
                }
            }

            if (logId != this.fileId) {
                engine.inThisLog = false;
            } else {
                engine.inThisLog = true;
                engine.blockNumber = this.cursor.sink.cacheId;
                long synced = engine.getSyncedLsn();
                // Cast to int, synced is its file position.
                if (lsn <= synced && (int)synced < this.cursorOffset) {
                    engine.writePending = false;
                    engine.syncLsn = synced;
                } else {
                    engine.writePending = true;
                    int length = engine.blockCopy.length;
                    System.arraycopy(this.cursor.sink.data, 0, engine.blockCopy, 0, this.cursor.offset);
                    --length;
                    engine.blockCopy[length] = this.cursor.sink.data[length];
                    engine.syncLsn = ((long)logId << 32 | (long)this.cursorOffset) + (long)this.cursor.offset;
                    int block = position / this.blockSize;
                    // useAltBlock takes parity before it flips, so successive writes of one
                    // partial block alternate slots.
                    engine.useAltBlock = this.parity;
                    // the partial block alternates between two slots
                    if (!this.parity) {
                        // Written to the block's own slot: bits 2 and 4 are cleared, and a durable
                        // write sets 256, which makes flushBlock first write the block to the slot
                        // after it and sync.
                        if (durable) {
                            this.cursor.sink.status |= 256;
                        }

                        this.cursor.sink.status &= -7;
                    } else {
                        // Written to the slot after it: only bit 2 is cleared.
                        this.cursor.sink.status &= -3;
                    }

                    this.parity = !this.parity;
                    // Bit 128 sends flushBlock down its path that may write the alternate slot
                    // first and syncs, subject to syncLimit.
                    if (durable) {
                        this.cursor.sink.status |= 128;
                    }

                    // A full block written to its own slot while it is the next one due needs no
                    // later flush: it counts as written and bits 2, 4, 128 and 256 are cleared.
                    if (this.cursor.offset == this.blockLimit && this.blocksWritten == this.cursor.block && !engine.useAltBlock) {
                        ++this.blocksWritten;
                        this.cursor.sink.status &= -391;
                    }
                }
            }
        }

    }

    /**
     * With holdWritten the pool may write only blocks below the current blocksWritten; without it
     * there is no such bound.
     */
    final void setCommitMode(boolean holdWritten) {
        synchronized(this.bufferPool) {
            if (holdWritten) {
                this.syncedBlock = this.blocksWritten;
            } else {
                this.syncedBlock = Integer.MAX_VALUE;
            }

        }
    }

    /**
     * Syncs both streams and then tells the engine; a read-only log does nothing.
     */
    final void flushAll() {
        if (!this.readOnly) {
            this.primary.syncFile();
            if (this.mirror != null) {
                this.mirror.syncFile();
            }

            if (this.txContext != null) {
                this.txContext.afterFlush();
            }
        }

    }

    private final boolean isValidHeader(byte[] header, int block) {
        return true;
    }

    /**
     * Puts a block image into the log at block. An image whose sequence does not match block's low
     * 16 bits is taken as the alternate copy of block - 1, so slot 11 holding sequence 10 goes to
     * block 10. The image may be at most one block past the append block, and one past finishes
     * the current block first. The target becomes the append block with the image's used length,
     * and blocksWritten moves back so it is written out.
     */
    final void writeBlockData(LogReader reader, int block, byte[] data, int offset, int length) {
        if ((block & '\uffff') != readShort(data, 5)) {
            --block;
        }

        if (block > this.cursor.block + 1) {
            TxException.throwCommitFailed();
        }

        if (block > this.cursor.block) {
            this.finishWrite(reader, this.txContext);
        }

        CacheEntry target = this.fetchBlock(reader.cacheHolder, block);
        target.markOwnerFlags();
        if (this.blocksWritten > block) {
            this.blocksWritten = block;
        }

        System.arraycopy(data, offset, target.data, offset, length);
        // The last byte repeats byte 0, as in every block.
        target.data[target.data.length - 1] = target.data[0];
        synchronized(this.bufferPool) {
            this.cursor.block = block;
            this.setCursorBlock(target, this.blocksWritten);
        }

        this.cursor.offset = readShort(data, 7);
        reader.restartLsn = this.baseOffset + block * this.blockSize + this.cursor.offset;
        reader.log.recordLsn(reader.restartLsn);
        this.cursorOffset = block * this.blockSize;
    }

    /**
     * Copies block into target and returns true only when it reads, carries block's sequence and
     * this file id, and holds data past its header. Any TxException yields false, and the holder
     * is detached whenever a block was fetched.
     */
    final boolean readBlockForRecovery(LogReader reader, int block, byte[] target, long lsn) {
        CacheEntry found = null;
        int logId = (int)(lsn >> 32);
        int position = (int)lsn;

        int used;
        try {
            found = this.fetchBlock(reader.cacheHolder, block);
            if (readShort(found.data, 5) != (block & '\uffff')) {
                return false;
            }

            if (readShort(found.data, 3) != this.fileId) {
                return false;
            }

            used = readShort(found.data, 7);
            // When lsn falls inside this block but past its used data, the block is fetched again;
            // as it is not full, fetchBlock reloads it and may take a newer copy from the next
            // slot.
            if (this.fileId == logId && (block + 1) * this.blockSize > position && block * this.blockSize + used < position) {
                found = this.fetchBlock(reader.cacheHolder, block);
                used = readShort(found.data, 7);
            }

            System.arraycopy(found.data, 0, target, 0, target.length);
        } catch (TxException e) {
            return false;
        } finally {
            if (found != null) {
                this.unlinkCursor(reader.cacheHolder);
            }

        }

        if (used <= 9) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The same image goes to the primary and then the mirror.
     */
    final void writeBlockAt(int block, byte[] data) {
        this.writeBlockToStream(this.primary, block, data);
        if (this.mirror != null) {
            this.writeBlockToStream(this.mirror, block, data);
        }

    }

    /**
     * The engine hears of every block write before it happens.
     */
    private final void writeBlockToStream(BlockStream stream, int block, byte[] data) {
        if (this.txContext != null) {
            this.txContext.beforeBlockWrite(this, block);
        }

        stream.writeBlock(block, this.blockSize, data, 0, this.blockSize, this.cipher != null);
    }

    private final int usableBlockSize(byte[] buffer) {
        return (buffer.length - 10) / 16 * 16;
    }

    /**
     * Writes out blocks from blocksWritten through lastBlock in order, advancing blocksWritten
     * after each one. syncLimit is passed on to flushBlock, where -1 means sync after each durable
     * block. Any failure is rethrown as an exception chain with inFlush cleared.
     */
    private final void flushBlocks(int lastBlock, int syncLimit) {
        try {
            this.inFlush = true;

            while(this.blocksWritten <= lastBlock) {
                CacheEntry entry = this.fetchBlock(this.tempCursor, this.blocksWritten);
                this.flushBlock(entry, syncLimit);
                if ((entry.status & 4) != 0) {
                    this.flushBlock(entry, syncLimit);
                }

                ++this.blocksWritten;
            }
        } catch (Throwable e) {
            this.inFlush = false;
            DataSetException.throwExceptionChain(e);
        } finally {
            this.inFlush = false;
        }

    }

    /**
     * Appends a zero-filled record of blockSize + 4 bytes, more than one block's data area holds,
     * so appending moves at least one block on; every block before the new append block is then
     * flushed and both streams synced.
     */
    final void writeRecord(DatabaseEngine engine, LogReader reader) {
        byte[] padding = new byte[4 + this.blockSize];
        this.appendData(padding, padding.length, engine, reader);
        this.flushBlocks(this.cursor.block - 1, -1);
        this.flushAll();
    }

    /**
     * Writes entry out when the log is writable and status has bit 2, 4 or 128, then clears bits
     * 2, 4, 128 and 256 in every case. With 128, bit 256 first puts the block at cacheId + 1 and
     * syncs; the block then goes to the mirror log and its own slot and is synced unless it is the
     * last block below syncLimit: with syncLimit 5, block 4 is not synced but block 3 is.
     */
    private final void flushBlock(CacheEntry entry, int syncLimit) {
        if (this.monitor != null) {
            CacheMonitorRecord record = this.monitor.getRecord();
            record.isLogFile = true;
            record.id = this.fileId;
            record.block = entry.cacheId;
            record.read = false;
            record.name = this.name2;
            record.type = 0;
            record.blocksUsed = this.cursor.block;
            this.monitor.record(record);
        }

        if (!this.readOnly && (entry.status & 134) != 0) {
            if ((entry.status & 128) != 0) {
                if ((entry.status & 256) != 0) {
                    this.writeBlockAt(entry.cacheId + 1, entry.data);
                    this.flushAll();
                }

                this.writeOutBlock(entry, false);
                this.writeBlockAt(entry.cacheId, entry.data);
                if (syncLimit == -1 || syncLimit > entry.cacheId + 1) {
                    this.flushAll();
                }
            } else {
                this.writeOutBlock(entry, false);
                this.writeBlockAt(entry.cacheId, entry.data);
            }
        }

        entry.status &= -391;
    }

    /**
     * Sends entry to the engine's mirror log when there is one and status has bit 1024, which
     * pinBlock copies from priority and setOwner sets while the mirror log is active. The bit
     * stays set on a partial block, so canWrite keeps refusing it and it is sent again; it is
     * cleared once the block is full or beginAppend is flushing.
     */
    private final void writeOutBlock(CacheEntry entry, boolean force) {
        if (this.txContext != null && this.txContext.mirrorLog != null && (entry.status & 1024) != 0) {
            synchronized(this.lock3) {
                int used = readShort(entry.data, 7);
                this.txContext.mirrorLog.writeMirrorData(this.fileId, entry.cacheId, entry.data, this.blockSize, false);
                this.pendingBlock = entry.cacheId;
                if (used == this.blockLimit || this.writing) {
                    entry.status &= -1025;
                }
            }

        }
    }

    /**
     * For a block before the append block, first writes every unwritten block before it so the
     * file is written in order, then this block if bit 4 is set, counting it written when it was
     * the next one due.
     */
    void release(CacheEntry entry) {
        if (entry.cacheId < this.cursor.block) {
            this.flushBlocks(entry.cacheId - 1, -1);
            if ((entry.status & 4) != 0) {
                this.flushBlock(entry, -1);
                if (entry.cacheId == this.blocksWritten) {
                    ++this.blocksWritten;
                }
            }
        }

    }

    final boolean canEvict(CacheEntry entry) {
        return this.canFlush(entry);
    }

    boolean canFlush(CacheEntry entry) {
        return this.canWrite(entry);
    }

    final boolean attach(int block, ConnectionState item, CacheListener transaction) {
        return true;
    }

    void flush(CacheEntry entry) {
    }

    final void flushPending() {
    }

    boolean isVisible(CacheEntry entry) {
        return true;
    }

    boolean canDelete(CacheEntry entry) {
        return false;
    }

    /**
     * Neither the pinned block nor the append block may be committed.
     */
    boolean canCommit(CacheEntry entry) {
        return this.pinnedBlock != entry.cacheId && entry.cacheId != this.cursor.block;
    }

    /**
     * This log's own entries are judged by canWrite; other nodes are accepted.
     */
    boolean isCompatible(VersionedNode node, CacheEntry entry) {
        return node == this ? this.canWrite(entry) : true;
    }

    /**
     * Whether the pool may write entry out. An inactive log allows any entry; an active one
     * refuses blocks with bit 1024 set, any block of a read-only log, blocks held by a linked
     * cursor, the pinned and append blocks, blocks at or past syncedBlock, and, while flushBlocks
     * runs, blocks with bit 4.
     */
    final boolean canWrite(CacheEntry entry) {
        if (this.active3) {
            if ((entry.status & 1024) != 0) {
                return false;
            } else if (this.readOnly) {
                return false;
            } else {
                for(LogBlockCursor cursorEntry = this.cursorList; cursorEntry != null; cursorEntry = cursorEntry.next) {
                    if (cursorEntry.block == entry.cacheId) {
                        return false;
                    }
                }

                if (this.pinnedBlock != entry.cacheId && entry.cacheId != this.cursor.block && entry.cacheId < this.syncedBlock) {
                    return !this.inFlush || (entry.status & 4) == 0;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Checks only the file's last block and returns it when valid, else 0; a file of one block or
     * less gives 0.
     */
    private int findLastValidBlock(BlockStream stream, byte[] buffer) {
        int lastBlock = (int)stream.fileLength() / this.blockSize - 1;
        if (lastBlock > 0 && this.isBlockValid(stream, buffer, lastBlock)) {
            return lastBlock;
        } else {
            return 0;
        }
    }

    /**
     * Needs fileId and blockSize set first, as baseOffset and blockLimit are derived from them.
     */
    private final void initState() {
        this.initialized = true;
        this.baseOffset = (long)this.fileId << 32;
        this.blockLimit = this.blockSize - 1;
        this.bufferPool = RowCache.getCache(48).root;
    }

    /**
     * Each stream gets the listeners, base name, block size and journal flags.
     */
    private final BlockStream openStream(String path, boolean create) {
        BlockStream stream = new BlockStream(this.listeners, path, this.baseName, create, this.blockSize, this.journalFlags);
        if (this.cipher != null) {
            stream.initCrypto(this.cipher, 0, 0, this.blockSize);
        }

        return stream;
    }

    /**
     * Opens existing files only, derives state from fileId and blockSize, and sets the written
     * marks from the last blocks before the log counts as active.
     */
    final void openStreams() {
        this.primary = this.openStream(this.name2, false);
        if (this.mirrorName != null) {
            this.mirror = this.openStream(this.mirrorName, false);
        }

        this.initState();
        this.trimTrailingBlocks();
        this.active3 = true;
    }

    /**
     * Handles the blocks after the one holding byte position on stream. At most 8 are examined:
     * when the written mark lies further out the range ends at block + 8 and the mark is kept,
     * otherwise the mark becomes the file's last block. The sink hears of the range, blocks are
     * scanned for non-zero bytes between their first and last byte, a read error counts the range
     * as used to its end, and blocks from lastUsed down to just above firstUsed are overwritten
     * with zeros.
     */
    private final void truncateBlocks(BlockStream stream, int position) {
        int lastBlock = (int)stream.fileLength() / this.blockSize - 1;
        int block = position / this.blockSize;
        int firstUsed = 0;
        int lastUsed = 0;
        int written = stream.getWritten();
        if (written > block + 8) {
            lastBlock = block + 8;
        } else {
            written = lastBlock;
        }

        if (lastBlock > block) {
            if (this.sink != null) {
                this.sink.truncatLog(stream.path, block + 1, lastBlock);
            }

            byte[] buffer = RowCache.createBuffer(this.blockSize);

            try {
                int end = buffer.length - 1;

                // find trailing blocks that still hold data
                for(; block < lastBlock; ++block) {
                    stream.readBlock(block + 1, buffer.length, buffer, 0, buffer.length, false);

                    for(int index = 1; index < end; ++index) {
                        if (buffer[index] == 0) {
                            continue;
                        }

                        if (firstUsed == 0) {
                            firstUsed = block;
                        }

                        lastUsed = block;
                        break;
                    }
                }
            } catch (Exception e) {
                lastUsed = lastBlock;
            }

            if (firstUsed < block) {
                firstUsed = block;
            }

            if (lastUsed > firstUsed) {
                byte[] zeros = RowCache.createBuffer(this.blockSize);

                for(; lastUsed > firstUsed; --lastUsed) {
                    stream.writeBlock(lastUsed, this.blockSize, zeros, 0, this.blockSize, false);
                }
            }
        }

        stream.setWritten(written);
    }

    /**
     * Copies the other log's written marks; when this log has a mirror the other must have one
     * too.
     */
    final void mirrorFrom(TxLogFile other) {
        this.primary.setWritten(other.primary.getWritten());
        if (this.mirror != null) {
            this.mirror.setWritten(other.mirror.getWritten());
        }

    }

    /**
     * Makes entry the append block, taking marker and used length from its header, and sets
     * blocksWritten.
     */
    private final void setCursorBlock(CacheEntry entry, int written) {
        this.cursor.sink = entry;
        this.cursor.bytes = this.cursor.sink.data;
        this.cursor.marker = readShort(this.cursor.bytes, 5);
        this.cursor.offset = readShort(this.cursor.bytes, 7);
        this.blocksWritten = written;
    }

    private final void writeBlockAndCursor(int block, int written) {
        this.setCursorBlock(this.fetchBlock(this.cursor, block), written);
    }

    /**
     * Applies truncateBlocks to both streams.
     */
    private final void writeBlockIndex(int position) {
        this.truncateBlocks(this.primary, position);
        if (this.mirror != null) {
            this.truncateBlocks(this.mirror, position);
        }

    }

    /**
     * Starts appending at lsn and returns the LSN of the append point. A link record is written at
     * the start of a fresh block: marker -85, length 13, the previous LSN and the length again, so
     * findPreviousRecord can read it backwards. Otherwise the block holding lsn becomes the append
     * block, its used length is cut to lsn's offset, and unless keepTail the blocks after it are
     * zeroed on disk. With 4096-byte blocks, position 8300 gives block 2, cursorOffset 8192 and
     * offset 108.
     */
    final long appendRecord(long lsn, long previousLsn, boolean linkRecord, boolean keepTail) {
        int position = (int)lsn;
        // beginAppend flushes only once this is set.
        this.tempCursor = new LogBlockCursor();
        this.cursorOffset = position / this.blockSize * this.blockSize;
        if (linkRecord) {
            this.switchToBlock(this.cursor.block);
            int length = 13;
            // link record: marker, length, previous LSN, length
            this.cursor.bytes[this.cursor.offset] = -85;
            Packer.packShort(this.cursor.bytes, this.cursor.offset + 1, length);
            Packer.packLong(this.cursor.bytes, this.cursor.offset + 1 + 2, previousLsn);
            Packer.packShort(this.cursor.bytes, this.cursor.offset + 1 + 2 + 8, length);
            this.cursor.offset += length;
            writeShort(this.cursor.bytes, 7, this.cursor.offset);
        } else {
            this.writeBlockAndCursor(position / this.blockSize, position / this.blockSize);
            int offset = position % this.blockSize;
            if (this.cursor.offset != offset) {
                this.cursor.sink.markOwnerFlags();
                this.cursor.offset = offset;
                writeShort(this.cursor.bytes, 7, offset);
            }

            // A block already holding data sends its next partial write to the slot after it.
            if (this.cursor.offset > 9) {
                this.parity = true;
            }

            if (!keepTail) {
                this.writeBlockIndex(position);
            }
        }

        return ((long)this.fileId << 32) + (long)this.cursorOffset + (long)this.cursor.offset;
    }

    /**
     * Finds the real end of the log from lsn on and makes it the append point, returning its LSN.
     * Each stream is scanned for its last good block; when the two disagree, the blocks past the
     * shorter one are copied from the longer. With no good block from lsn's block on, blocks are
     * cleared when asked or when lsn is 9, and a file starting at 9 gets a link record with
     * previous LSN 0. A read-only log is left unchanged.
     */
    final long recoverTail(long lsn, boolean clear) {
        if (!this.readOnly) {
            byte[] buffer = RowCache.createBuffer(this.blockSize);
            long length = this.primary.fileLength();
            int startBlock = (int)lsn / this.blockSize;
            int primaryBlocks = (int)length / this.blockSize;
            int primaryEnd = this.findLastGoodBlock(this.primary, buffer, startBlock, primaryBlocks);
            int lastBlock = primaryEnd;
            if (this.mirror != null) {
                int mirrorBlocks = (int)this.mirror.fileLength() / this.blockSize;
                int mirrorEnd = this.findLastGoodBlock(this.mirror, buffer, startBlock, mirrorBlocks);
                if (primaryEnd > mirrorEnd) {
                    lastBlock = primaryEnd;
                    this.repairDuplex(this.primary, this.mirror, mirrorEnd, primaryEnd, buffer);
                } else if (primaryEnd < mirrorEnd) {
                    lastBlock = mirrorEnd;
                    this.repairDuplex(this.mirror, this.primary, primaryEnd, mirrorEnd, buffer);
                }
            }

            if (lastBlock < startBlock) {
                // A negative result means even the first block failed, which is an error unless
                // fileId is 0 or below.
                if (lastBlock < 0 && this.fileId > 0) {
                    TxException.throwOffsetError(this.name2, lsn);
                }

                if (clear || lsn == 9L) {
                    this.clearBlocks(startBlock, 3);
                    if (lsn == 9L) {
                        this.appendRecord(lsn, 0L, true, false);
                    }
                }
            } else {
                this.cursorOffset = lastBlock * this.blockSize;
                this.writeBlockAndCursor(lastBlock, lastBlock);
            }
        }

        return ((long)this.fileId << 32) + (long)this.cursorOffset + (long)this.cursor.offset;
    }

    /**
     * Zeroes blocks startBlock + count down to startBlock, count + 1 blocks in all, syncing after
     * each: startBlock 5 and count 3 clear 8, 7, 6 and 5.
     */
    private final void clearBlocks(int startBlock, int count) {
        if (this.sink != null) {
            this.sink.clearBlocks(this.primary.path, startBlock, count);
        }

        byte[] zeros = RowCache.createBuffer(this.blockSize);

        for(int block = startBlock + count; block >= startBlock; --block) {
            this.writeBlockAt(block, zeros);
            this.primary.syncFile();
            if (this.mirror != null) {
                this.mirror.syncFile();
            }
        }

    }

    /**
     * Copies blocks toBlock down to fromBlock + 1 from source to target, syncing target after
     * each; fromBlock itself is not copied. The sink hears of the repair before and after.
     */
    private final void repairDuplex(BlockStream source, BlockStream target, int fromBlock, int toBlock, byte[] buffer) {
        if (this.sink != null) {
            this.sink.repairingDuplexLog(source.path, target.path, fromBlock, toBlock);
        }

        while(toBlock > fromBlock) {
            source.readBlock(toBlock, this.blockSize, buffer, 0, this.blockSize, false);
            target.writeBlock(toBlock, this.blockSize, buffer, 0, this.blockSize, false);
            target.syncFile();
            --toBlock;
        }

        if (this.sink != null) {
            this.sink.repairedDuplexLog(target.path);
        }

    }

    /**
     * Walks from block towards endBlock while each block's sequence matches its number, returning
     * the last good block, endBlock - 1 when all match, possibly -1 from block 0. used starts at
     * blockLimit when a block precedes the start, taking it as full. At the first mismatch, a slot
     * holding the previous block's sequence with more data is its newer copy and is rewritten into
     * the previous slot; otherwise, if the next slot carries the expected sequence, that copy is
     * rewritten into this slot (after a full previous block, or when this slot holds no copy of
     * it).
     */
    private final int findLastGoodBlock(BlockStream stream, byte[] buffer, int block, int endBlock) {
        DataSetException failure = null;
        int used;
        if (block > 0) {
            used = this.blockLimit;
        } else {
            used = 0;
        }

        stream.swapHandlers(true);

        while(block < endBlock) {
            int expected = block & '\uffff';
            int sequence = this.readBlockSafe(stream, buffer, this.cursor, block);
            if (sequence == expected) {
                used = readShort(buffer, 7);
                ++block;
                continue;
            }

            if (sequence > -1 && sequence == expected - 1) {
                if (used < readShort(buffer, 7)) {
                    --block;
                    failure = this.rewritePingPong(stream, block, buffer);
                } else if (used == this.blockLimit) {
                    if (this.readBlockSafe(stream, buffer, this.cursor, block + 1) == expected) {
                        failure = this.rewritePingPong(stream, block, buffer);
                    } else {
                        --block;
                    }
                } else {
                    --block;
                }
            } else if (this.readBlockSafe(stream, buffer, this.cursor, block + 1) == expected) {
                failure = this.rewritePingPong(stream, block, buffer);
            } else {
                --block;
            }

            break;
        }

        // A rewrite failure is thrown only after the stream's handlers are swapped back.
        stream.swapHandlers(false);
        if (failure != null) {
            throw failure;
        } else {
            if (block == endBlock) {
                --block;
            }

            return block;
        }
    }

    /**
     * Writes buffer into block and syncs; a DataSetException goes to the sink and is returned
     * rather than thrown, so the caller can restore the stream's handlers first.
     */
    private final DataSetException rewritePingPong(BlockStream stream, int block, byte[] buffer) {
        DataSetException failure = null;

        try {
            if (this.sink != null) {
                this.sink.pingPongRewrite(stream.path, block);
            }

            this.writeBlockToStream(stream, block, buffer);
            stream.syncFile();
        } catch (DataSetException e) {
            if (this.sink != null) {
                this.sink.operationFailed(stream.path, e);
            }

            failure = e;
        }

        return failure;
    }

    /**
     * Reads without the sequence check and returns the block's sequence, or -1 when the read or
     * the other header checks fail.
     */
    private final int readBlockSafe(BlockStream stream, byte[] buffer, LogBlockCursor entry, int block) {
        try {
            this.readVerifiedBlock(stream, buffer, entry, block, false);
        } catch (DataSetException e) {
            return -1;
        }

        return readShort(buffer, 5);
    }

    /**
     * Overwrites block 0 of each stream with a zero buffer.
     */
    final void resetLogHeaders() {
        byte[] buffer = RowCache.createBuffer(this.blockSize);
        this.primary.writeBlock(0, this.blockSize, buffer, 0, this.blockSize, this.cipher != null);
        if (this.mirror != null) {
            this.mirror.writeBlock(0, this.blockSize, buffer, 0, this.blockSize, this.cipher != null);
        }

    }

    /**
     * Sets the written marks to the last block only when it is valid and, with a mirror, the
     * mirror's last valid block is the same one.
     */
    private final void trimTrailingBlocks() {
        byte[] buffer = RowCache.createBuffer(this.blockSize);
        int primaryLast = this.findLastValidBlock(this.primary, buffer);
        int mirrorLast;
        if (this.mirror != null) {
            mirrorLast = this.findLastValidBlock(this.mirror, buffer);
        } else {
            mirrorLast = primaryLast;
        }

        if (primaryLast > 0 && mirrorLast == primaryLast) {
            this.primary.setWritten(primaryLast);
            if (this.mirror != null) {
                this.mirror.setWritten(mirrorLast);
            }
        }

    }

    /**
     * Opens the files of a new log, creating missing ones and refusing existing ones whose first
     * block holds data.
     */
    void reopen() {
        this.primary = this.openOrCreateStream(this.name2);
        this.active3 = true;
        if (this.mirrorName != null) {
            this.mirror = this.openOrCreateStream(this.mirrorName);
        }

        this.trimTrailingBlocks();
    }

    /**
     * Prints data[from..to) as unpadded hex values separated by spaces.
     */
    private void dumpBytes(FileStatusLog log, byte[] data, int from, int to) {
        StringBuffer buffer = new StringBuffer();

        for(int index = from; index < to; ++index) {
            int value = data[index] & 255;
            buffer.append(Integer.toHexString(value));
            buffer.append(' ');
        }

        log.logContext.println(64, buffer.toString());
    }

    /**
     * Logs the first and last 16 bytes under label.
     */
    private void dumpBlock(FileStatusLog log, byte[] data, String label) {
        String title = String.valueOf(label) + ":";
        log.logContext.println(64, title);
        this.dumpBytes(log, data, 0, 16);
        this.dumpBytes(log, data, data.length - 16, data.length);
    }

    /**
     * For a writable log, opens the file when it exists and creates it otherwise; a read-only log
     * gets no stream. An existing file of at least one block is refused, with details logged and a
     * header error thrown, when block 0's used length exceeds 9.
     */
    private BlockStream openOrCreateStream(String path) {
        BlockStream stream;
        if (!this.readOnly) {
            if (BlockStream.getAbsoluteFile(path).exists()) {
                stream = this.openStream(path, false);
                if (stream.fileLength() >= (long)this.blockSize) {
                    Exception failure = null;
                    byte[] priorBuffer = null;
                    byte[] buffer = new byte[this.blockSize];

                    try {
                        stream.readBlock(0, this.blockSize, buffer, 0, this.blockSize, this.cipher != null);
                    } catch (Exception e) {
                        // When the normal read fails, the failed buffer is kept for the log and
                        // block 0 is read again raw.
                        failure = e;
                        priorBuffer = buffer;
                        buffer = new byte[this.blockSize];
                        stream.readRaw(0L, buffer, 0, buffer.length);
                    }

                    // an existing log whose first block holds data must not be reused
                    if (readShort(buffer, 7) > 9) {
                        // txContext must be set here, as it is dereferenced.
                        FileStatusLog log = this.txContext.getStatusLog();
                        if (log != null) {
                            log.logContext.printStackTraceEx(64, new Exception("Log Exists:  " + String.valueOf(path)));
                            this.dumpBlock(log, buffer, "buf " + String.valueOf(buffer.length));
                            if (priorBuffer != null) {
                                this.dumpBlock(log, priorBuffer, "Prior buf " + String.valueOf(priorBuffer.length));
                            }

                            if (failure != null) {
                                log.logContext.println(64, "Prior exception:");
                                log.logContext.printStackTraceEx(64, failure);
                            }
                        }

                        stream.closeStreams();
                        TxException.throwHeaderError(path);
                    }
                }
            } else {
                stream = this.openStream(path, true);
            }
        } else {
            stream = null;
        }

        this.initState();
        return stream;
    }

    /**
     * Big-endian unsigned 16 bits: bytes 0x12, 0x34 give 4660.
     */
    static final int readShort(byte[] buffer, int offset) {
        return (buffer[offset] << 8 | buffer[offset + 1] & 255) & '\uffff';
    }

    /**
     * Keeps only the low 16 bits: 70000 is written as 0x11, 0x70 and reads back as 4464.
     */
    static final void writeShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte)(value >> 8);
        buffer[offset + 1] = (byte)value;
    }

    /**
     * A read-only log keeps no listeners; streams already open get them at once.
     */
    void setListeners(EventMulticaster listeners) {
        if (!this.readOnly) {
            this.listeners = listeners;
            if (this.primary != null) {
                this.primary.setEventHandler(listeners);
            }

            if (this.mirror != null) {
                this.mirror.setEventHandler(listeners);
            }

        }
    }

    /**
     * payloadLimit leaves room for the 9-byte header and the last byte.
     */
    void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
        this.payloadLimit = this.blockSize - 9 - 1;
    }

    /**
     * Only 16 bits are kept, matching the header field the tag is compared with.
     */
    void setRecordTag(long tag) {
        this.recordTag = (int)tag & '\uffff';
    }

    /**
     * Bit 1024 of priority follows whether the engine's mirror log is active; pinBlock copies
     * priority into each new append block's status, which turns on writeOutBlock and makes
     * canWrite refuse the block.
     */
    void setOwner(DatabaseEngine engine) {
        this.txContext = engine;
        if (this.txContext.mirrorLog != null && this.txContext.mirrorLog.isActive()) {
            this.priority |= 1024;
        } else {
            this.priority &= -1025;
        }

    }

    void setFileId(int fileId) {
        this.fileId = fileId;
    }

    void setMirrorName(String mirrorName) {
        this.mirrorName = mirrorName;
    }

    void setName(String name) {
        this.name2 = name;
    }

    final void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    String describe() {
        return this.name2;
    }

    /**
     * fileId and baseOffset stay -1 until setFileId and initState; syncedBlock starts unbounded
     * and parity true.
     */
    TxLogFile(CipherKey cipher, int journalFlags) {
        this.journalFlags = journalFlags;
        this.baseOffset = -1L;
        this.fileId = -1;
        this.pinnedBlock = -1;
        this.syncedBlock = Integer.MAX_VALUE;
        this.parity = true;
        this.cursor = new LogBlockCursor();
        this.cipher = cipher;
    }
}
