package com.borland.datastore;

/**
 * A dynamically sized list of ints.
 */

class IntChunkList {

  /**
   * The number of elements in the chunk.
   */
  int count;

  /**
   * The number of elements in each chunk.
   */
  private static final int CHUNK_SIZE = 50;

  /**
   * A chunk of ints.
   */
  int[] values = new int[CHUNK_SIZE];

  /**
   * The next chunk of the list.
   */
  IntChunkList next;

  /**
   * Fill the list with sequential values following an initial value.
   * @param value the value to start with
   */
  void fillSequence(int value) {
    // The first value stored is value + 1.
    for (int ii = 0; ii < count; ++ii) {
      values[ii] = ++value;
    }
    if (count == CHUNK_SIZE && next != null)
      next.fillSequence(value + CHUNK_SIZE);
  }

  /**
   * Fill the list with the same value.
   * @param value the value to store
   */
  void fillWith(int value) {
    for (int ii = 0; ii < count; ++ii) {
      values[ii] = value;
    }
    if (count == CHUNK_SIZE && next != null)
      next.fillWith(value);
  }

  /**
   * Resize the list to the desired capacity.
   * @param newCount the new number of elements in the list
   */
  void resize(int newCount) {
    // Shrinking keeps later chunks linked with count 0; regrown slots in reused chunks keep their
    // old values.
    if (newCount <= CHUNK_SIZE) {
      count = newCount;
      if (next != null)
        next.resize(0);
    }
    else {
      // add an extra chunk to the list
      count = CHUNK_SIZE;
      if (next == null)
        next = new IntChunkList();
      // resize(75) leaves 50 here and 25 in the next chunk.
      next.resize(newCount - CHUNK_SIZE);
    }
  }

  /**
   * Return the number of elements in the list.
   */
  int size() {
    return (count == CHUNK_SIZE && next != null) ?
        CHUNK_SIZE + next.size() : count;
  }

  /**
   * Return the index of an element in the list.
   * @param element the element to look for
   * @return the index the element, or -1 if not found
   */
  int indexOf(int element) {
    return indexOf(element, 0);
  }

  /**
   * Return the index of an element in the list.
   * @param element the element to look for
   * @return the index the element, or -1 if not found
   */
  int indexOf(int element, int startAt) {
    // startAt is a whole-list index; the next chunk is searched from startAt - 50.
    if (startAt < CHUNK_SIZE) {
      for (int ii = startAt; ii < count; ++ii) {
        if (values[ii] == element)
          return ii;
      }
      // A chunk under 50 is the last filled one, so the search ends here.
      if (count < CHUNK_SIZE)
        return -1;
      startAt = CHUNK_SIZE;
    }

    int index = -1;
    if (next != null) {
      index = next.indexOf(element, startAt - CHUNK_SIZE);
    }
    return index < 0 ? -1 : CHUNK_SIZE + index;
  }

  /**
   * Set the value of an element in the list.
   * @param index the element index
   * @param value the value to store
   */
  void setValue(int index, int value) {
    if (index < count)
      values[index] = value;
    else
    if (next != null)
      next.setValue(index - CHUNK_SIZE, value);
  }

  /**
   * Return the value of an element in the list.
   * @param index the element index
   * @return the matching value, or 0 if not found
   */
  int getValue(int index) {
    if (index < count)
      return values[index];
    else
    if (next != null && index >= CHUNK_SIZE)
      return next.getValue(index - CHUNK_SIZE);
    // A stored 0 comes back the same way, so 0 cannot signal absence.
    return 0;
  }

  /**
   * Append an element to the list.
   * @param element the element to append
   */
  void append(int element) {
    // Unlike LongChunkList.append, no index is returned.
    if (count < CHUNK_SIZE)
      values[count++] = element;
    else {
      if (next == null)
        next = new IntChunkList();
      next.append(element);
    }
  }

  /**
   * Append the element if it does not already exist in the list.
   * @param element the element to index or append
   */
  void indexOrAppend(int element) {
    // Linear scan; values stay unique only if every add goes through here.
    if (indexOf(element) < 0) {
      append(element);
    }
  }

  /**
   * Ensure the passed IntChunkList has the specified capacity.  If the
   * list is null, a new one is created.
   * @param list the list to apply the size to
   * @param size the number of elements in list
   * @return the list that was passed into the method (if not null)
   */
  static IntChunkList ensureCapacity(IntChunkList list, int size) {
    if (list == null)
      list = new IntChunkList();
    // Sets the exact size, shrinking a longer list.
    list.resize(size);
    return list;
  }

  /**
   * Create an empty IntChunkList.
   */
  IntChunkList() {
  }
}
