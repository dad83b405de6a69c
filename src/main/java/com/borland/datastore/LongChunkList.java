package com.borland.datastore;

/**
 * A dynamically sized list of longs.
 */

class LongChunkList {

  /**
   * The number of elements in the chunk.
   */
  int count;

  /**
   * The number of elements in each chunk.
   */
  private static final int CHUNK_SIZE = 50;

  /**
   * A chunk of longs.
   */
  long[] values = new long[CHUNK_SIZE];

  /**
   * The next chunk of the list.
   */
  LongChunkList next;

  /**
   * Resize the list to the desired capacity.
   * @param newCount the new number of elements in the list
   */
  void resize(int newCount) {
    // Chunks hold 50 values and only the last used one is partly full; shrinking keeps later
    // chunks linked but empty, and regrown slots keep their old values.
    if (newCount <= CHUNK_SIZE) {
      count = newCount;
      if (next != null)
        next.resize(0);
    }
    else {
      // add an extra chunk to the list
      count = CHUNK_SIZE;
      if (next == null)
        next = new LongChunkList();
      // resize(120) leaves 50 here, 50 in the next chunk and 20 in the third.
      next.resize(newCount - CHUNK_SIZE);
    }
  }

  /**
   * Return the number of elements in the list.
   */
  int size() {
    // A chunk with count below 50 ends the list even if empty chunks follow it.
    return (count == CHUNK_SIZE && next != null) ?
        CHUNK_SIZE + next.size() : count;
  }

  /**
   * Set the value of an element in the list.
   * @param index the element index
   * @param value the value to store
   */
  void setValue(int index, long value) {
    // Never grows the list; an index with no chunk behind it is dropped.
    if (index < count)
      values[index] = value;
    else
    if (next != null)
      next.setValue(index - CHUNK_SIZE, value);
  }

  /**
   * Return the value of an element in the list.
   * @param index the element index
   * @return the matching value, or -1 if not found
   */
  long getValue(int index) {
    // A stored -1 comes back the same way, so -1 cannot signal absence.
    if (index < count)
      return values[index];
    else
    if (next != null && index >= CHUNK_SIZE)
      return next.getValue(index - CHUNK_SIZE);
    return -1L;
  }

  /**
   * Return the index of a value from the list.
   * @param value the value to look for
   * @return the matching value index, or -1 if not found
   */
  int indexOf(long value) {
    return indexOf(value, 0, Integer.MAX_VALUE);
  }

  /**
   * Return the index of a value from the list.
   * @param value the value to look for
   * @param start the start of the region to search
   * @return the matching value index, or -1 if not found
   */
  int indexOf(long value, int start) {
    return indexOf(value, start, Integer.MAX_VALUE);
  }

  /**
   * Return the index of a value from a region of the list.
   * @param value the value to look for
   * @param start the start of the region to search
   * @param end the end of the region to search
   * @return the matching value index, or -1 if not found
   */
  int indexOf(long value, int start, int end) {
    // start and end are whole-list indices, end exclusive; the recursive call shifts both by 50.
    if (start < CHUNK_SIZE) {
      int loop = end < count ? end : count;
      for (int ii = start; ii < loop; ++ii) {
        if (values[ii] == value)
          return ii;
      }
      // Stop when end falls inside this chunk or this is the last filled chunk.
      if (end <= count || count < CHUNK_SIZE)
        return -1;
      start = CHUNK_SIZE;
    }
    int index = -1;
    if (next != null) {
      index = next.indexOf(value,
                           start - CHUNK_SIZE, end - CHUNK_SIZE);
    }
    return index < 0 ? -1 : CHUNK_SIZE + index;
  }

  /**
   * Remove the last element from the list.
   * @return the value that was removed
   */
  long removeLast() {
    // Takes from the deepest chunk that still holds values; emptied chunks stay linked.
    if (count == CHUNK_SIZE && next != null && next.count > 0)
      return next.removeLast();
    if (count > 0)
      return values[--count];
    return -1L;
  }

  /**
   * Append a new element to the end of the list.
   * @param value the value to append
   * @return the index where the value is added
   */
  int append(long value) {
    if (count < CHUNK_SIZE) {
      final int index = count;
      values[count++] = value;
      return index;
    }
    if (next == null)
      next = new LongChunkList();
    // Returns the whole-list index: slot 4 of the third chunk gives 104.
    return CHUNK_SIZE + next.append(value);
  }

  /**
   * Fill the list with a value.
   * @param value the value to store in each location
   */
  void fillWith(long value) {
    for (int ii = 0; ii < count; ++ii)
      values[ii] = value;
    if (count == CHUNK_SIZE && next != null)
      next.fillWith(value);
  }

  /**
   * Return the index of a value, appending it if necessary.
   * @param value the value to return
   * @return the index that was returned or appended
   */
  int indexOrAppend(long value) {
    int index = indexOf(value);
    // Linear scan first, so each call costs up to the list size.
    if (index < 0)
      index = append(value);
    return index;
  }

  /**
   * Ensure the passed LongChunkList has the specified capacity.  If the
   * list is null, a new one is created.
   * @param list the list to apply the size to
   * @param size the number of elements in list
   * @return the list that was passed into the method (if not null)
   */
  static LongChunkList ensureCapacity(LongChunkList list, int size) {
    if (list == null)
      list = new LongChunkList();
    // Sets the exact size, so a longer list is shrunk as well.
    list.resize(size);
    return list;
  }

  /**
   * Create an empty LongChunkList.
   */
  LongChunkList() {
  }
}
