package com.borland.datastore;

/**
 * generation is incremented under lock and then copied to the volatile publishedGeneration for
 * readers. isLocked compares against the published copy. Both advance methods bump generation;
 * neither changes version.
 */
abstract class VersionedNode extends CacheListener {
    int version;
    volatile private int publishedGeneration;
    int generation;
    Object lock = new Object();

    final void advanceGeneration() {
        synchronized (lock) {
            generation = generation + 1;
        }
        publishedGeneration = generation;
    }

    final void advanceVersion() {
        synchronized (lock) {
            generation++;
        }
        publishedGeneration = generation;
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
