package com.borland.datastore;

/**
 * generation is incremented and copied to the volatile publishedGeneration for readers under one
 * lock. isLocked compares against the published copy. advanceVersion moves version to the new
 * generation, so entries taken at it stay locked until generation moves on; advanceGeneration
 * leaves version behind and so unlocks them.
 */
abstract class VersionedNode extends CacheListener {
    int version;
    volatile private int publishedGeneration;
    int generation;
    Object lock = new Object();

    final void advanceGeneration() {
        synchronized (lock) {
            generation = generation + 1;
            publishedGeneration = generation;
        }
    }

    final void advanceVersion() {
        synchronized (lock) {
            version = ++generation;
            publishedGeneration = generation;
        }
    }

    boolean canSwap() {
        return false;
    }

    CacheListener openFor(VersionedNode versionednode, CacheEntry cacheentry) {
        return (new ListenerChain(this)).openFor(versionednode, cacheentry);
    }

    boolean isLocked(int i) {
        return i == publishedGeneration;
    }
}
