package com.borland.datastore;

/**
 * Per-connection state consulted by the cache; CacheEntry.markOwnerFlags() ORs priority into an
 * entry's status.
 */
abstract class ConnectionState extends VersionedNode {

    /**
     * Constructor.
     */
    ConnectionState() {
        // default to 4
        priority = 4;
    }

    abstract boolean attach(int mode, ConnectionState requester, CacheListener transaction);

    abstract boolean canEvict(CacheEntry entry);

    abstract boolean canFlush(CacheEntry entry);

    /**
     * Abstract method. Subclasses must override and return a String representation of this object.
     */
    abstract String describe();

    abstract boolean isOpen();

    abstract void release(CacheEntry entry);

    abstract void flush(CacheEntry entry);

    /**
     * Whether another requester may take the slot of a copy this state holds: only once closed.
     */
    boolean canReplace(int cacheId, ConnectionState requester, VersionedNode node) {
        return requester == this || !isOpen();
    }

    /** Set while a statement holds this owner's stores. */
    boolean locked;

    /**
     * Flags merged into a cache entry's status by CacheEntry.markOwnerFlags().
     */
    int priority;

    boolean active;

    boolean used;

    /**
     * Compared with a cache entry's id to detect a shared owner.
     */
    int slot = -1;

    /**
     * A cache entry counts as sharing this owner when its nonzero cacheId equals slot; the default
     * slot of -1 never equals a cacheId of 0.
     */
    int hash;

    int level;

    ConnectionState parent;

    StoreOwner owner;

    long lastAccess;

    int refCount;

    boolean valid;

    boolean dirty;

}
