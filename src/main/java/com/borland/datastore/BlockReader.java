package com.borland.datastore;

/**
 * Reads the owner's current block in place; every offset is relative to stream.pos inside the
 * shared buffer.
 */
class BlockReader extends BufferCursor {

    private SortBuffer owner;

    private BlockFileReader stream;

    int getStart() {
        return 0;
    }

    int getLimit() {
        return -1;
    }

    int scanForTerminator(int offs, boolean absorb, boolean mask) {
        // Example: with stream.pos 100 and offs 5, reading starts at source[105].
        index = stream.pos + offs;
        return scanLength(absorb, mask);
    }

    int byteAt(int offs) {
        // The mask yields an unsigned value from 0 to 255.
        return source[stream.pos + offs] & 0xff;
    }

    int getEndOffset() {
        return stream.length;
    }

    int getCursor() {
        return stream.pos + stream.length;
    }

    void expandPrefix(int offset, int limit) {
        index = stream.pos + offset;
    }

    boolean canRead(int length) {
        return true;
    }

    boolean isExhausted() {
        return false;
    }

    final boolean isAtEnd() {
        return true;
    }

    /* ----------- PRIVATE -------------------------------- */
    ///   Takes the owner's current block; returns false if there is none.
    ///
    private final boolean loadCurrentBlock() {
        // Leaves source and index unchanged when the owner has no block.
        stream = owner.blockHead;
        if (stream == null) {
            return false;
        } else {
            source = stream.buffer;
            index = stream.pos;
            return true;
        }
    }

    /**
     * Unlike loadCurrentBlock(), this requires owner.blockHead to be non-null.
     */
    BlockReader(SortBuffer owner) {
        this.owner = owner;
        stream = owner.blockHead;
        source = stream.buffer;
        index = stream.pos;
    }

    ///   Advances the owner and loads its current block.
    ///
    final boolean next() {
        // The owner advances first, so the block loaded is the one after the move.
        owner.nextRow();
        return loadCurrentBlock();
    }

    ///   Pins the owner's current block and loads it.
    ///
    boolean advanceBlock() {
        owner.pinCurrentBlock();
        return loadCurrentBlock();
    }

    void savePosition() {
        owner.unpinBlocks();
    }

    boolean restorePosition() {
        owner.repinBlocks();
        return true;
    }

    boolean isMerge() {
        return true;
    }
}
