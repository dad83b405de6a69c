/*
 * Keeps a shared array of CacheEntry slots holding block buffers keyed by cacheId and owner, with
 * hash buckets of singly linked chains for lookup. acquireSlot scans round-robin for an empty or
 * reclaimable slot and grows the array by 128 slots when a pass finds none. findSlot and findRow
 * look entries up by id and owner. flushOwner marks an owner's entries and flushSlots then writes
 * or releases them under the log locks; flushDirtyRows releases a connection's entries. A single
 * shared instance is created on demand, with a shutdown hook, and keeps a StoreShutdownDaemon list
 * of registered stores.
 */
package com.borland.datastore;

import com.borland.platform.system.PlatformUtil;

class RowCache {
  /**
   * Set to this only for a non-secondary cache.
   */
  RowCache root;
  /**
   * Largest size requested so far through getCache.
   */
  int sizeHint;
  private ShutdownThread shutdownThread;
  private Object shutdownHook;
  /**
   * Chains are linked through CacheEntry.next, and the bucket index is cacheId % hashSize, so
   * cacheId must be non-negative.
   */
  private CacheEntry[] hashBuckets;
  private int hashSize;
  /**
   * Length is capacity. An entry's size field holds its own slot index, set in acquireSlot.
   */
  private CacheEntry[] slots;
  private int capacity;
  /**
   * Slot of the last regular placement; the next scan starts just after it.
   */
  int nextSlot;
  /**
   * Registered stores. destroyIfUnused drops the instance only while this is null.
   */
  private StoreShutdownDaemon entryTable;

  private static RowCache instance;
  /**
   * Monitor used only by isRowLocked, separate from the cache monitor.
   */
  private Object lock = new Object();

  private final boolean isRowLocked(CacheEntry entry) {
    synchronized(lock) {
      return entry.state.isLocked(entry.version);
    }
  }

  static final void dumpAll() {
    RowCache cache = getInstance();
    if (cache != null && cache.entryTable != null) {
      cache.entryTable.reportOpenStores();
    }
  }

  /**
   * Clears flag bit 8, the mark that flushOwner sets.
   */
  final synchronized void clearPendingFlag(CacheEntry entry) {
    entry.flags &= ~8;
  }

  /**
   * Writes out or releases entries that flushOwner marked with flag bit 8. Locks are always taken
   * in the order log.lock, log, this. A negative limit means the whole cache.
   * Returns false if any marked entry could not be evicted.
   */
  final boolean flushSlots(LogReader log, StoreOwner owner, int limit, boolean force) {
    DatabaseEngine engine = log.log;
    // limit bounds the slots scanned, not the number of entries flushed.
    if (limit < 0) {
      limit = capacity;
    }

    boolean allFlushed = true;
    int firstBusy = 0;
    int slot = 0;

    // Each pass holds the three locks over one batch and releases them to flush the log when
    // anything was released. The next pass resumes at the current slot.
    while (slot < limit) {
      int released = 0;
      synchronized (log.log.lock) {
        synchronized (log.log) {
          synchronized (this) {
            for (; slot < limit; slot++) {
              CacheEntry entry = slots[slot];
              if (entry != null && entry.owner == owner && (entry.flags & 8) != 0) {
                // Entries whose status has neither bit 2 nor bit 4 only lose their mark.
                if ((entry.status & 6) != 0) {
                  try {
                    // A busy entry is skipped and the result becomes false.
                    if (!isEvictable(entry)) {
                      allFlushed = false;
                      if (firstBusy < 1) {
                        firstBusy = slot;
                      }
                      continue;
                    }

                    clearPendingFlag(entry);
                    // When the owner refuses eviction, the block is written to the log and the
                    // batch ends. slot is not advanced, but the entry's mark is already cleared,
                    // so the next pass passes over it.
                    if (!entry.owner.canEvict(entry)) {
                      int cacheId = entry.cacheId;
                      int length = entry.data.length;
                      log.writeRecord(cacheId, entry.data, length);
                      break;
                    }

                    entry.owner.release(entry);
                    // The 33rd release ends the batch so the locks are dropped and the log is
                    // flushed before scanning goes on.
                    if (++released <= 32) {
                      continue;
                    }
                  }
                  finally {
                    // The finally block runs on every path out of the try, including continue and
                    // break.
                    entry.resetFlags();
                  }
                  break;
                }

                entry.flags &= ~8;
              }
            }
          }
        }
      }

      if (released > 0) {
        log.log.flush();
      }
    }
    return allFlushed;
  }

  /**
   * Marks with flag bit 8 each of the owner's entries whose data byte 10 has its top bit clear,
   * taking the cache monitor for 100 slots at a time. It then checkpoints the owner and flushes
   * the marked range. Example: capacity 512 takes five holds ending at 100, 200, 300, 400, 500 and
   * a sixth ending at 512.
   */
  final boolean flushOwner(LogReader log, StoreOwner owner, long time) {
    int end = 0;
    DatabaseEngine engine = log.log;
    long slot = 0L;
    while (true) {
      synchronized(this) {
        end += 100;
        if (end > capacity) {
          end = capacity;
        }
        while (slot < end) {
          CacheEntry entry = slots[(int)slot];
          if (entry != null && entry.owner == owner && (entry.data[10] & 0x80) == 0) {
            entry.flags |= 8;
          }

          ++slot;
        }

        // continue re-enters the synchronized block for the next 100 slots, so other threads can
        // take the monitor in between.
        if (end != capacity) {
          continue;
        }
      }

      owner.checkpoint(0L);
      return flushSlots(log, owner, end, true);
    }
  }

  /**
   * Releases and evicts a connection's entries; with a null node, all of them are evicted. Each
   * slot is read once without the lock and read again under it, because the slot may change
   * between the two reads.
   */
  final void removeOwnerSlots(ConnectionState connection, VersionedNode node, boolean force) {
    for (int i = 0; i < capacity; ++i) {
      CacheEntry entry = slots[i];
      if (entry != null && entry.owner == connection) {
        synchronized (this) {
          if ((entry = slots[i]) != null && entry.owner == connection) {
            if ((entry.flags & 1) != 0) {
              doReleaseSlot(entry, 134217728);
            }

            if (node == null || entry.state.canRelease(node, entry) && node == entry.state) {
              evictSlot(i, connection, entry);
            }
          }
        }
      }
    }
  }

  /**
   * unlinkSlot needs entry.cacheId to find the bucket, so the id is cleared only afterwards.
   */
  final void evictSlot(int slot, ConnectionState connection, CacheEntry entry) {
    unlinkSlot(entry);
    slots[slot] = null;
    entry.cacheId = -1;
    entry.state = null;
  }

  /**
   * A hash of -1 makes flushDirtyRows start from nextSlot, and capacity as the count covers the
   * whole cache.
   */
  final synchronized void detachOwner(ConnectionState connection) {
    connection.hash = -1;
    flushRows(connection, capacity);
  }

  /**
   * False for entries with flag bit 1 or 2 set. Otherwise it sets bit 2 through setFlags(2), which
   * callers undo with resetFlags.
   */
  private final boolean isEvictable(CacheEntry entry) {
    if ((entry.flags & 3) != 0) {
      return false;
    }
    else {
      entry.setFlags(2);
      if (canStoreRow(entry) && (entry.status & 4) == 4 && (!entry.checkState() || !entry.state.canSwap())) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  private final boolean canStoreRow(CacheEntry entry) {
    if (isRowLocked(entry) && entry.state.canSwap()) {
      return false;
    }
    else {
      return entry.state.canCommit(entry);
    }
  }

  /**
   * Walks slots round-robin from the connection's saved position in hash and releases up to count
   * of its entries whose status holds all mask bits. It examines fewer than 2*count slots, and a
   * negative count<<1 means a full pass. Any entry it cannot release sets connection.valid.
   * Example: hash 10 and count 5 examine at most slots 11 through 19.
   */
  final synchronized int flushDirtyRows(ConnectionState connection, int count, int mask) {
    int flushed = 0;
    if (!connection.isOpen()) {
      return 0;
    }
    else {
      int slot = connection.hash;
      int remaining = count << 1;
      if (remaining < 0) {
        remaining = capacity;
      }

      // A hash equal to capacity passes this check and wraps to 0 on the first increment.
      if (slot < 0 || slot > capacity) {
        slot = nextSlot;
      }

      int startSlot = slot;
      CacheEntry entry = null;
      try {
        do {
          if (flushed >= count || --remaining <= 0) {
            break;
          }

          ++slot;
          if (slot >= capacity) {
            slot = 0;
          }

          entry = slots[slot];
          if (entry != null && entry.owner == connection && (entry.status & mask) == mask) {
            if ((entry.flags & 1) != 0) {
              doReleaseSlot(entry, 67108864);
            }

            if (!isEvictable(entry)) {
              connection.valid = true;
            }
            else if (connection.canEvict(entry) && (entry.flags & 2) != 0) {
              entry.owner.release(entry);
              ++flushed;
            }
            else {
              connection.valid = true;
            }
            entry.resetFlags();
          }
        } while(slot != startSlot);
      }
      finally {
        if (entry != null) {
          entry.resetFlags();
        }
      }

      connection.hash = slot;
      return flushed;
    }
  }

  /**
   * When level is above 0, entries with status bits 2 and 4 go first; entries with bit 4 then fill
   * the rest of count.
   */
  final int flushRows(ConnectionState connection, int count) {
    int flushed = 0;
    if (connection.level > 0) {
      flushed = flushDirtyRows(connection, count, 6);
    }

    if (flushed < count) {
      flushed += flushDirtyRows(connection, count, 4);
    }

    return flushed;
  }

  /**
   * Returns a buffer of size bytes with both end bytes set to 0x55; size must be at least 1.
   */
  final static byte[] createBuffer(int size) {
    byte[] buffer = new byte[size];
    buffer[0] = 0x55;
    buffer[size - 1] = 0x55;
    return buffer;
  }

  /**
   * Finds a slot for block cacheId of connection. If connection.refCount is above 0 and block
   * cacheId minus refCount is cached for the connection, scanning starts at that block's slot;
   * otherwise it starts after nextSlot. Example: a previous block in slot 40 sets slot to 39, so
   * slot 40 is examined first. Once more than capacity slots are scanned, the cache grows by 128
   * slots and scanning continues.
   */
  final synchronized CacheEntry acquireSlot(int cacheId, int size, ConnectionState connection, VersionedNode node) {
    int scanned = 0;
    int growState = 0;
    byte[] buffer = null;
    int startSlot = nextSlot;
    CacheEntry reused = null;
    int refCount = connection.refCount;
    int slot = nextSlot;
    if (refCount > 0 && cacheId > refCount) {
      CacheEntry previous = findSlot(cacheId - refCount, connection, node);
      if (previous != null) {
        slot = previous.size - 1;
      }
      else {
        refCount = 0;
      }
    }

    while (true) {
      ++slot;
      if (slot >= capacity) {
        slot = 0;
      }

      if (++scanned > capacity) {
        if (growState < 10) {
          if (growState == 0) {
            growState = 1;
          }
          else {
            grow();
            scanned = 0;
          }
        }
        else {
          Thread.yield();
        }
      }

      CacheEntry entry = slots[slot];
      if (entry == null) {
        break;
      }

      if ((entry.flags & 0x11) == 0) {
        candidate: {
          try {
            entry.setFlags(18);
            // An entry is skipped when its owner refuses the flush, its row is locked, or status
            // bit 0x200 is set and the owner refuses the replacement.
            if (!entry.owner.canFlush(entry) || isRowLocked(entry) || !entry.owner.canFlush(entry) || entry.owner == null || (entry.status & 0x200) != 0 && !entry.owner.canReplace(cacheId, connection, node)) {
              break candidate;
            }

            if ((entry.status & 4) == 4) {
              entry.owner.release(entry);
            }

            // The entry is reclaimed: it is unlinked and its buffer taken. If it belongs to the
            // same node, it is reset and reused; otherwise it is stripped.
            unlinkSlot(entry);
            buffer = entry.data;
            if (entry.state == node) {
              reused = entry;
              reused.flags = 0;
              reused.dirtyFlag = false;
              reused.status = 0;
              reused.next = null;
              reused.prev = null;
              reused.version = 0;
              reused.cacheId = cacheId;
              reused.hash = 0;
              reused.owner = connection;
            }
            else {
              entry.state = null;
              entry.owner = null;
              entry.data = null;
            }
          }
          finally {
            // Only a reused entry still holds data, so only that entry has its flags reset here.
            if (entry.data != null) {
              entry.flags &= ~0x10;
              entry.resetFlags();
            }
          }
          break;
        }
      }

      // after a failed attempt near the preceding row, fall back to the regular scan position
      if (refCount > 0) {
        slot = startSlot;
        refCount = 0;
      }
    }

    // A reclaimed buffer is kept only when its length equals size.
    if (buffer == null || buffer.length != size) {
      buffer = createBuffer(size);
    }

    if (reused == null) {
      reused = new CacheEntry(cacheId, connection, buffer, node);
    }

    reused.state = node;
    reused.data = buffer;
    reused.version = node.version;
    reused.status |= 0x40;
    // The entry's size field holds its slot index, which a later acquireSlot call for a following
    // block uses as its starting point.
    reused.size = slot;
    slots[slot] = reused;
    // A placement near a related block leaves nextSlot unchanged, so the regular round-robin
    // position is kept.
    if (refCount == 0) {
      nextSlot = slot;
    }

    linkSlot(reused);
    return reused;
  }

  /**
   * Prints one line per occupied slot at level 64. The casts require each owner to be a
   * ConnectionState and each state a CacheListener.
   */
  final synchronized void dumpSlots(PrintLogContext context) {
    for (int i = 0; i < capacity; ++i) {
      CacheEntry entry = slots[i];
      if (entry != null) {
        context.print(64, "  b: " + entry.cacheId + " ln: " + ((CacheListener)entry.state).name + " cl: " + entry.state + "  o: " + entry.state.isOpen() + " cf: " + Integer.toHexString(entry.flags) + " lf: " + Integer.toHexString(entry.status) + "  g: " + entry.version + " wo: " + (entry.owner == ((ConnectionState)entry.owner).owner) + " vg: " + entry.checkState() + " ua: " + entry.state.canSwap() + " cp: " + entry.owner.canFlush(entry));
        context.println(64, " " + (entry.owner instanceof com.borland.datastore.StoreOwner ? ((StoreOwner)entry.owner).dataStore.getFileName() : entry.owner.toString()));
      }
    }
  }

  /**
   * Calls canFlush on each of the connection's StoreRowState entries and discards the results;
   * always returns true.
   */
  final boolean syncOwner(ConnectionState connection) {
    synchronized (this) {
      for (int i = 0; i < capacity; ++i) {
        CacheEntry entry = slots[i];
        if (entry != null && entry.state != null && entry.owner == connection && entry.state instanceof StoreRowState) {
          entry.owner.canFlush(entry);
        }
      }
    }

    return true;
  }

  /**
   * entry must be linked in the chain of its cacheId's bucket.
   */
  private final void unlinkSlot(CacheEntry entry) {
    int bucket = entry.cacheId % hashSize;
    CacheEntry current = hashBuckets[bucket];
    CacheEntry previous;
    if (current == entry) {
      hashBuckets[bucket] = current.next;
    }
    else {
      do {
        previous = current;
        current = current.next;
      } while(current != entry);

      previous.next = current.next;
    }

    entry.next = null;
  }

  /**
   * New entries go to the head of the chain.
   */
  private final void linkSlot(CacheEntry entry) {
    int bucket = entry.cacheId % hashSize;
    if (hashBuckets[bucket] == null) {
      hashBuckets[bucket] = entry;
    }
    else {
      entry.next = hashBuckets[bucket];
      hashBuckets[bucket] = entry;
    }
  }

  private boolean chainContains(CacheEntry entry, CacheEntry head) {
    for (CacheEntry current = head; current != null; current = current.next) {
    }
    return true;
  }

  final synchronized void onSlotReleased(CacheEntry entry) {
  }

  final boolean releaseSlot(CacheEntry entry, int reason) {
    return doReleaseSlot(entry, reason);
  }

  /**
   * For an entry with flag bit 1, copies its data into each entry for the same block that has flag
   * bit 4 and whose owner's parent is this entry's owner, then clears those bits. Returns false
   * without copying when canStoreRow refuses.
   */
  private final boolean doReleaseSlot(CacheEntry entry, int reason) {
    entry.setFlags(2);
    if ((entry.flags & 1) != 0) {
      if (!canStoreRow(entry)) {
        entry.resetFlags();
        return false;
      }
      else {
        CacheEntry head = bucketHead(entry.cacheId);
        CacheEntry other = head;
        for (; other != null; other = other.next) {
          if (other.cacheId == entry.cacheId && (other.flags & 4) != 0 && ((ConnectionState)other.owner).parent == entry.owner) {
            System.arraycopy(entry.data, 0, other.data, 0, entry.data.length);
            other.flags &= ~4;
          }
        }
        entry.flags &= ~1;
        entry.resetFlags();
        return true;
      }
    }
    else {
      entry.resetFlags();
      return true;
    }
  }

  /**
   * Looks up the entry for cacheId and connection and binds it to node, updating its version.
   * Returns null when flag bit 2 is set, when dirtyFlag is set, or when the entry was cleared or
   * reassigned.
   */
  final CacheEntry findSlot(int cacheId, ConnectionState connection, VersionedNode node) {
    int bucket = cacheId % hashSize;
    CacheEntry entry = hashBuckets[bucket];
    if (entry != null) {
      do {
        if (entry.cacheId == cacheId && entry.owner == connection) {
          break;
        }

        entry = entry.next;
      } while(entry != null);
    }

    if (entry != null) {
      if ((entry.flags & 3) != 0) {
        if ((entry.flags & 2) != 0) {
          return null;
        }

        if ((entry.flags & 1) != 0) {
          synchronized (this) {
            if ((entry.flags & 2) == 0) {
              doReleaseSlot(entry, 33554432);
            }
          }
        }
      }
      entry.version = node.version;
      if (entry.dirtyFlag) {
        return null;
      }
      // The entry is checked again under the cache monitor because eviction or acquireSlot may
      // have cleared or reassigned it since the unlocked walk.
      if (entry.state != node) {
        synchronized (this) {
          if (entry.state == null) {
            return null;
          }

          if (entry.cacheId != cacheId || entry.owner != connection) {
            return null;
          }

          // A closed state, or one with the same owner, is replaced by node; otherwise the current
          // state decides through openFor.
          if (!entry.state.isOpen()) {
            entry.state = node;
          }
          else if (entry.isSameOwner(entry.state, connection)) {
            entry.state = node;
          }
          else {
            entry.state = entry.state.openFor(node, entry);
          }
        }
      }
    }
    return entry;
  }

  /**
   * Same lookup as findSlot without side effects; returns the entry's state or null.
   */
  final synchronized CacheListener findRow(int cacheId, ConnectionState connection) {
    CacheEntry entry = hashBuckets[cacheId % hashSize];
    if (entry != null) {
      do {
        if (entry.cacheId == cacheId && entry.owner == connection) {
          break;
        }

        entry = entry.next;
      } while(entry != null);
    }

    return entry != null ? entry.state : null;
  }

  /**
   * Sets the status bit on the entry; true when it was set already.
   */
  final synchronized boolean testAndSet(CacheEntry entry, int bit) {
    boolean was = (entry.status & bit) != 0;
    entry.status |= bit;
    return was;
  }

  /**
   * Puts an entry back in its slot and bucket chain, for the owner.
   */
  final synchronized void register(int slot, StoreOwner owner, CacheEntry entry) {
    entry.owner = owner;
    if (slots[slot] != entry) {
      slots[slot] = entry;
      linkSlot(entry);
    }
  }

  /**
   * A new slot for the owner holding a copy of the block that another holder marked with status
   * bit 0x10 (the source the caller chose).
   */
  final synchronized CacheEntry copyBlock(int cacheId, int size, StoreOwner owner, VersionedNode node) {
    CacheEntry source = bucketHead(cacheId);
    while (source != null && (source.cacheId != cacheId || (source.status & 0x10) == 0)) {
      source = source.next;
    }
    // With no source, the slot keeps the buffer acquireSlot gave it. Status bit 0x200 is set on
    // the copy either way.
    CacheEntry copy = acquireSlot(cacheId, source == null ? size : source.data.length, owner, node);
    if (source != null) {
      System.arraycopy(source.data, 0, copy.data, 0, source.data.length);
    }
    copy.status |= 0x200;
    return copy;
  }

  final CacheEntry bucketHead(int cacheId) {
    return hashBuckets[cacheId % hashSize];
  }

  /**
   * The recursion reaches the tail first, so next is read before linkSlot overwrites it, and
   * entries are pushed onto their new heads tail first. Recursion depth equals chain length.
   */
  private final void relinkChain(CacheEntry entry) {
    if (entry != null) {
      relinkChain(entry.next);
      entry.next = null;
      linkSlot(entry);
    }
  }

  /**
   * Only grows the cache. Existing slots keep their indexes, and the buckets are rebuilt at about
   * a quarter of the new capacity, rounded up to a prime. Example: newCapacity 640 gives
   * nextPrime(160) = 163.
   */
  final synchronized void ensureCapacity(int newCapacity) {
    if (newCapacity > capacity) {
      CacheEntry[] oldBuckets = hashBuckets;
      int newHashSize = nextPrime(newCapacity / 4);
      hashBuckets = new CacheEntry[newHashSize];
      hashSize = newHashSize;
      CacheEntry[] newSlots = new CacheEntry[newCapacity];
      for (int i = 0; i < capacity; ++i) {
        newSlots[i] = slots[i];
      }

      slots = newSlots;
      capacity = newCapacity;
      // hashSize is already updated, so linkSlot places each entry in its bucket for the new table
      // size.
      for (int i = 0; i < oldBuckets.length; ++i) {
        relinkChain(oldBuckets[i]);
      }
    }
  }

  private final void grow() {
    ensureCapacity(capacity + 128);
  }

  /**
   * Detaches the shutdown thread without starting it, then shuts down every registered store.
   */
  final void close() {
    shutdownThread.target = null;
    shutdownThread = null;
    shutdownHook = null;
    StoreShutdownDaemon table = entryTable;
    if (table != null) {
      table.shutdownStores();
    }
  }

  synchronized ChangeListener getEntry(ChangeListener listener) {
    return StoreShutdownDaemon.findOwner(entryTable, listener);
  }

  synchronized void removeEntry(ChangeListener listener) {
    entryTable = StoreShutdownDaemon.removeListener(entryTable, listener);
  }

  synchronized void addEntry(ChangeListener listener, long time) {
    entryTable = StoreShutdownDaemon.addListener(entryTable, listener, time);
  }

  /**
   * Sizes below 48 fall back to 256 at design time, or 512 otherwise. The bucket count is about a
   * quarter of capacity, rounded up to a prime. Example: size 512 gives nextPrime(128) = 131.
   */
  RowCache(int size, boolean secondary) {
    if (!secondary) {
      installShutdownHook();
    }

    nextSlot = 0;
    if (size < 48) {
      size = PlatformUtil.isDesignTime() ? 256 : 512;
    }

    hashSize = nextPrime(size / 4);
    hashBuckets = new CacheEntry[hashSize];
    capacity = size;
    slots = new CacheEntry[capacity];
    if (!secondary) {
      root = this;
    }
  }

  /**
   * Returns the smallest odd prime at least start, or 1 for start of 1 or less. Trial division by
   * odd divisors stops once the divisor passes candidate/divisor+1. Example: start 9 fails on 3,
   * 10 is even, and 11 is returned.
   */
  final static int nextPrime(int start) {
    if (start <= 1) {
      return 1;
    }
    else {
      for (int candidate = start; candidate < Integer.MAX_VALUE; ++candidate) {
        boolean prime = true;
        int bound = candidate;
        if ((candidate & 1) != 0) {
          for (int divisor = 3; divisor <= bound; divisor += 2) {
            if (candidate % divisor == 0) {
              prime = false;
              break;
            }
            bound = candidate / divisor + 1;
          }

          if (prime) {
            return candidate;
          }
        }
      }
      return -1;
    }
  }

  final static int getCapacity() {
    return instance == null ? 0 : instance.capacity;
  }

  /**
   * Removes the hook, ignoring any failure, then starts the shutdown thread with its target
   * cleared. Clearing shutdownThread makes any later call do nothing.
   */
  private final void shutdown() {
    if (shutdownThread != null) {
      try {
        PlatformUtil.removeShutdownHook(shutdownHook);
      }
      catch (Throwable e) {
      }
      finally {
        shutdownThread.target = null;
        shutdownThread.start();
        shutdownThread = null;
        shutdownHook = null;
      }
    }
  }

  /**
   * If creating or registering the hook throws, shutdown undoes whatever part succeeded.
   */
  private final void installShutdownHook() {
    try {
      shutdownThread = new ShutdownThread(this, true);
      shutdownHook = PlatformUtil.addShutdownHook(shutdownThread);
    }
    catch(Throwable e) {
      shutdown();
    }
  }

  static final RowCache getInstance() {
    return instance;
  }

  /**
   * Drops the shared instance only when no stores are registered; returns whether no instance
   * remains.
   */
  static final synchronized boolean destroyIfUnused() {
    if (instance != null && instance.entryTable == null) {
      instance.shutdown();
      instance = null;
    }
    return instance == null;
  }

  /**
   * Above 512 slots, a positive license limit caps the size. Example: a limit of 4 and size 2048
   * give 4*2048/1024 = 8, above 4, so size becomes 4*1024/4 = 1024.
   */
  static final RowCache getCache(int size) {
    if (size > 512) {
      long limit = LicenseInfo.getInstance().getCacheSizeLimit();
      if (limit > 0L && 4 * size / 1024 > limit) {
        size = (int)(limit * 1024L / 4L);
      }
    }

    // An existing instance is reused and only ever enlarged; sizeHint keeps the largest request.
    RowCache cache = createInstance(size);
    cache.ensureCapacity(size);
    if (cache.sizeHint < size) {
      cache.sizeHint = size;
    }

    return cache;
  }

  private final static synchronized RowCache createInstance(int size) {
    if (instance == null) {
      // Size 0 takes the minCacheSize system property; the constructor still replaces any value
      // below 48.
      if (size == 0) {
        size = Internals.getSystemIntProperty("minCacheSize");
      }
      instance = new RowCache(size, false);
    }
    return instance;
  }
}
