/*
 * Abstract policy that cache code asks about single entries: subclasses decide whether an entry
 * may be committed, deleted, written, seen, swapped or opened for a node and whether a version is
 * locked, while the defaults here report no cleanup and ignore releases.
 */
package com.borland.datastore;

abstract class CacheListener {

    ConnectionBinding context;

    String name;

    boolean active;

    abstract boolean canCommit(CacheEntry entry);

    abstract boolean canDelete(CacheEntry entry);

    abstract boolean canWrite(CacheEntry entry);

    abstract boolean isCompatible(VersionedNode owner, CacheEntry entry);

    abstract boolean isLocked(int version);

    abstract boolean isOpen();

    abstract boolean isVisible(CacheEntry entry);

    abstract CacheListener openFor(VersionedNode owner, CacheEntry entry);

    boolean needsCleanup() {
        return false;
    }

    void onRelease(CacheEntry entry) {
    }

    /**
     * Whether the entry may leave the cache for the node: not while its version is locked.
     */
    boolean canRelease(VersionedNode node, CacheEntry entry) {
        // An entry whose state is the node itself passes without consulting isLocked().
        return entry.state == node || !isLocked(entry.version);
    }

    abstract void flushPending();

    abstract boolean canSwap();

}
