/*
 * Keeps long keys in a chained hash table held in two parallel chunk lists. The first capacity
 * slots are bucket heads, keys holds each slot's key, chain holds the next slot, and -1 ends a
 * chain. ensureCapacity must create or reset the set before add or contains.
 */
package com.borland.datastore;

// Hash set of long keys with chained buckets; -1 marks an empty slot.
class LongHashSet {
  LongChunkList keys;
  IntChunkList chain;
  private int capacity;
  private int size;
  private boolean modified;

  private static final int MAX_CAPACITY = 400, INITIAL_CAPACITY = 47;

  void add(long key) {
    modified = false;

    for (int link = bucketOf(key); link >= 0; link = chain
        .getValue(link)) {
      long k = keys.getValue(link);
      if (k == -1 || k == key) {
        keys.setValue(link, key);
        return;
      }
    }

    size++;

    int offset = bucketOf(key);

    keys.append(key);
    // A new key is appended and linked in right after its bucket's head slot.
    chain.append(chain.getValue(offset));
    chain.setValue(offset, chain.size() - 1);
  }

  boolean contains(long key) {

    for (int link = bucketOf(key); link >= 0; link = chain.getValue(link)) {
      long k = keys.getValue(link);

      if (k == -1)
        return false;
      else if (key == k)
        return true;
    }

    return false;
  }

  private final int bucketOf(long key) {
    // The key is cast to int before the remainder: key -5 with capacity 47 gives -5, which is
    // moved to 42.
    int position = (int) key % capacity;
    if (position < 0) position += capacity;
    return position;
  }

  static LongHashSet ensureCapacity(LongHashSet set) {
    if (set == null) {
      set = new LongHashSet();
      set.capacity = INITIAL_CAPACITY;
    }

    if (!set.modified) {
      if (set.size > set.capacity && set.capacity < MAX_CAPACITY)
        set.capacity = set.capacity * 2 + 3;

      set.allocate(set.capacity);
      set.size = 0;
    }

    return set;
  }

  private void allocate(int capacity) {
    keys = LongChunkList.ensureCapacity(keys, capacity);
    chain = IntChunkList.ensureCapacity(chain, capacity);
    keys.fillWith(-1);
    chain.fillWith(-1);
  }
}
