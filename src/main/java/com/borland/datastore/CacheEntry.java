package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;

class CacheEntry {

    /**
     * Constructor.
     */
    CacheEntry(int cacheId, ConnectionState owner, byte[] data, VersionedNode state) {
        this.cacheId = cacheId;
        this.owner = owner;
        this.data = data;
        this.state = state;
    }

    /**
     * Clears status bit 0x01.
     */
    final void markClean() {
        status &= ~0x01;
    }

    /**
     * Clears status bit 0x40.
     */
    final void clearLocked() {
        status &= ~0x40;
    }

    /**
     * Clears the pinned and dirty markers and flag 0x02 unless flag 0x10 is set.
     */
    final void resetFlags() {
        // Flag 0x10 keeps the pinned and dirty markers and flag 0x02 set.
        if ((flags & 0x10) == 0) {
            this.pinned = false;
            this.dirtyFlag = false;
            this.flags &= ~0x02;
        }
    }

    /**
     * Marks this entry dirty and sets the given flags.
     *
     * @param flags the flags to be set.
     */
    final void setFlags(int flags) {
        // Setting flags always marks the entry dirty.
        this.dirtyFlag = true;
        this.flags |= flags;
    }


    final boolean isSameOwner(CacheListener enq, ConnectionState owner) {
        if (enq == owner) {
            return true;
        }
        // A cacheId of 0 never matches an owner's slot.
        if (cacheId != 0 && cacheId == owner.slot) {
            return true;
        }
        if (enq.active) {
            return true;
        }
        return false;
    }

    /**
     * Asks the state object whether this entry's version is locked.
     */
    final boolean checkState() {
        return state.isLocked(version);
    }

    final void writeHeader(ConnectionBinding binding) {
        if (binding != null) {
            // The logged range starts at offset 9 and so covers the header bytes zeroed below;
            // logging runs first. Example: length 40 logs 31 bytes.
            short length = Packer.unpackShort(data, 17);
            if (length != 0) {
                markOwnerFlags();
                binding.log.writeClear(this, 9, length - 9);
            }
        }
        DbxFieldPacker.packInt(data, 11, 0);
        Packer.packShort(data, 15, 0);
        // Bit 0x01 stays set until markClean().
        status |= 0x01;
    }

    /** Marks the block changed, to be written out. */
    final void markDirty() {
        markOwnerFlags();
    }

    /** Marks a freshly formatted block: its header is new and it is changed. */
    final void initialize() {
        status |= 0x01;
        markOwnerFlags();
    }

    /** Ends the writer's hold on the block, leaving it changed. */
    final void commit() {
        clearLocked();
        markDirty();
    }

    final void markOwnerFlags() {
        // With the default priority of 4, this sets status bit 0x04.
        this.status |= owner.priority;
    }

    volatile boolean dirtyFlag;

    volatile boolean pinned;

    volatile int version;

    int flags;

    int status;

    int cacheId;

    ConnectionState owner;

    CacheEntry prev;

    CacheEntry next;

    long rowId;
    byte[] data;
    int hash;
    int size;

    CacheListener state;
}
