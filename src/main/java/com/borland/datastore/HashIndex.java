package com.borland.datastore;

///
///   Array based hash of (long, int) keys to int values. Each key is
///   stored once; inserting an existing key ORs the new value into it.
///   On rehash the bucket count grows to 2 * n + 3 while the entry count
///   exceeds it and it is below MAX_BUCKETS.
///
class HashIndex
{
    /**
     * A slot whose key is EMPTY_SLOT counts as free, so a leftIndex of -1 can be written but never
     * found again.
     */
    void insert(long leftIndex, int rightIndex, int tableIndex)
    {
        // Any insert clears rehashPending, so the next ensure() resets the table and empties it.
        rehashPending = false;
        int parent = hashSlot(leftIndex, rightIndex);
        long slotKey = EMPTY_SLOT;

        while (parent >= 0 && (slotKey = slotMap.getValue(parent)) != EMPTY_SLOT)
        {
            if (leftIndex == slotKey && rightIndex == keys.getValue(parent))
            {
                // A duplicate key ORs the new value into the stored one: 0x1 then 0x4 gives 0x5.
                values.setValue(parent, values.getValue(parent) | tableIndex);
                return;
            }
            parent = chain.getValue(parent);
        }


        if (parent < 0)
        {
            // count counts only entries appended after the bucket area; writes into an empty
            // bucket slot do not change it.
            ++count; // must update the count
            int bigParent = hashSlot(leftIndex, rightIndex);

            // append a new entry and link it after the bucket's first slot

            slotMap.append(leftIndex);
            keys.append(rightIndex);
            values.append(tableIndex);
            // The new entry goes second in the bucket's chain, right after the bucket's own slot.
            chain.append(chain.getValue(bigParent));
            chain.setValue(bigParent, chain.size() - 1);
            return;
        }
        slotMap.setValue(parent, leftIndex);
        keys.setValue(parent, rightIndex);
        values.setValue(parent, tableIndex);
    }

    int lookup(long leftIndex, int rightIndex)
    {
        int key = hashSlot(leftIndex, rightIndex);

        long slotKey = EMPTY_SLOT;
        while (key >= 0 && (slotKey = slotMap.getValue(key)) != EMPTY_SLOT)
        {
            if (leftIndex == slotKey && rightIndex == keys.getValue(key))
                return values.getValue(key);
            key = chain.getValue(key);
        }
        // A stored value equal to Integer.MIN_VALUE cannot be told apart from this result.
        return NO_SLOT;
    }

    ///   convert the two ids into a single, non-negative hash slot
    ///
    private final int hashSlot(long leftIndex, int rightIndex)
    {
        // Example: leftIndex 5, rightIndex 3, capacity 47 gives (5 + 9) % 47 = 14; leftIndex -50,
        // rightIndex 0 gives -3, which becomes 44.
        int slot = (((int) leftIndex + rightIndex * rightIndex) % capacity);
        return slot >= 0 ? slot : slot + capacity;
    }

    ///
    ///   creates the index if needed and prepares it for use
    ///
    static HashIndex ensure(HashIndex index)
    {
        // An existing index is reused and reset, not replaced.
        if (index == null)
        {
            index = new HashIndex();
        }
        index.rehash();
        return index;
    }

    private void rehash()
    {
        if (capacity == 0)
            capacity = INITIAL_CAPACITY;
        if (!rehashPending)
        {
            // Grows one step for each reset: 47, 97, 197, 397, 797; growth stops once capacity
            // reaches 400.
            if (count > capacity && capacity < MAX_BUCKETS)
                capacity = 2 * capacity + 3; // get odd number

            // insure that the current capacity is OK
            bitmap = LongHashSet.ensureCapacity(bitmap);
            slotMap = LongChunkList.ensureCapacity(slotMap, capacity);
            keys = IntChunkList.ensureCapacity(keys, capacity);
            values = IntChunkList.ensureCapacity(values, capacity);
            chain = IntChunkList.ensureCapacity(chain, capacity);

            // Resetting the keys and chain links drops every stored entry.
            slotMap.fillWith(EMPTY_SLOT);
            chain.fillWith(-1);
            count = 0;
            rehashPending = true;
        }
    }

    private final static int NO_SLOT = Integer.MIN_VALUE;
    private final static int MAX_BUCKETS = 400;
    private final static int INITIAL_CAPACITY = 47;
    private final static long EMPTY_SLOT = -1;

    private int capacity;

    LongChunkList slotMap;
    IntChunkList chain;
    IntChunkList keys;
    IntChunkList values;

    LongHashSet bitmap; // only ensured on rehash

    private int count; // keeps track of the data set population
    private boolean rehashPending;
}
