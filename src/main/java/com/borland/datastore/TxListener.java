/*
 * Tracks a listener's state as one int: -2 closed, -1 released, otherwise the id it was last
 * attached with. Commit, write and compatibility checks pass only for cache entries whose cacheId
 * differs from that state, and an entry is hidden when the int packed at offset 11 of its data
 * matches the owner's session id.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;

public class TxListener extends VersionedNode {
    private volatile int state;
    private StoreOwner owner;

    final void markClosed() {
        state = -2;
        advanceGeneration();
    }

    final synchronized void release(CacheEntry cacheEntry, StoreOwner owner) {
        // The entry's listener flushes before this one is marked released, under the same lock as
        // attach.
        CacheListener state2 = cacheEntry.state;
        if (state2 != null)
            state2.flushPending();
        state = -1;
    }

    synchronized CacheEntry attach(StoreOwner owner, int id) {
        state = id;
        advanceVersion();
        return owner.openEntry(id, this);
    }

    boolean canSwap() {
        return state > -1;
    }

    final void flushPending() {
    }

    boolean canDelete(CacheEntry cacheEntry) {
        return true;
    }

    boolean canCommit(CacheEntry cacheEntry) {
        if ((cacheEntry.status & 8) != 0)
            return false;
        return cacheEntry.cacheId != state;
    }

    boolean isCompatible(VersionedNode node, CacheEntry cacheEntry) {
        return cacheEntry.cacheId != state;
    }

    boolean canWrite(CacheEntry cacheEntry) {
        return cacheEntry.cacheId != state;
    }

    boolean isVisible(CacheEntry cacheEntry) {
        if (DbxFieldPacker.unpackInt(cacheEntry.data, 11) == owner.session.getId())
            return false;
        return true;
    }

    boolean isOpen() {
        return state != -2;
    }

    TxListener(StoreOwner owner) {
        this.owner = owner;
    }
}
