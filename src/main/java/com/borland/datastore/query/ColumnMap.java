/*
 * Keeps an ordered, growable list of ColumnInfo entries in refs; only the first count slots are
 * live, and slots past count are set back to null when entries are removed. Callers add, remove,
 * compact or replace entries, then number them in one pass with assignIndexes or assignOffset,
 * which write each entry's numbers along its linked chain; altIndexes later reads those numbers
 * back.
 */
package com.borland.datastore.query;

/**
 * An ordered list of ColumnInfo objects.
 */
class ColumnMap
{
  ColumnMap  parent;

  /**
   * The number of items in the list.
   */
  int        count;

  /**
   * The item array.
   */
  ColumnInfo[] refs;

  // ------------------------------ Access ------------------------------------

  final ColumnInfo[] toArray()
  {
    ColumnInfo[] types = new ColumnInfo[count];
    for (int i = 0; i < count; ++i)
      types[i] = refs[i];
    return types;
  }

  private final void ensureCapacity(int extra)
  {
    // Grows refs to exactly count plus extra slots. A request that would total zero becomes five,
    // so an empty map backed by an empty array still gets room.
    if (extra + count == 0)
      extra = 5;
    if (extra + count > refs.length)
    {
      ColumnInfo[] types = new ColumnInfo[extra + count];
      System.arraycopy(refs, 0, types, 0, count);
      refs = types;
    }
  }

  final void compact()
  {
    // j tracks the last filled slot. With refs [a, null, b] and count 3, b moves to slot 1 and
    // count becomes 2.
    int j = -1;
    for (int i = 0; i < count; i++)
      if (refs[i] != null)
        refs[++j] = refs[i];
    ++j;
    for (int i = j; i < count; i++)
      refs[i] = null;
    count = j;
  }

  final int assignIndexes(boolean allowInternalRow, int kIndex, int peerIndex)
  {
    // Numbers run on from peerIndex: with peerIndex 3 and two entries, they get 4 and 5, and 5 is
    // returned. In ColumnInfo.setIndexes a true flag writes index and false writes altIndex.
    for (int ix = 0; ix < count; ix++)
      refs[ix].setIndexes(allowInternalRow, kIndex, ++peerIndex);
    return peerIndex;
  }

  final void assignOffset(int level)
  {
    for (int ix = 0; ix < count; ix++)
      refs[ix].setIndexes(false, level, ix);
  }

  final int[] altIndexes()
  {
    int[] result = new int[count];
    for (int ix = 0; ix < result.length; ix++)
      result[ix] = refs[ix].altIndex;
    return result;
  }

  // ---------------------------- Modification --------------------------------

  final void removeAt(int index)
  {
    count -= 1;
    if (index < count)
      System.arraycopy(refs, index + 1, refs, index, count - index);
    refs[count] = null;
  }

  final void setAll(ColumnInfo[] infos)
  {
    if (infos.length > count)
      ensureCapacity(infos.length - count);
    else
    {
      for (int i = infos.length; i < count; i++)
        refs[i] = null;
    }
    System.arraycopy(infos, 0, refs, 0, infos.length);
    count = infos.length;
  }

  final void addAll(ColumnMap coll)
  {
    ensureCapacity(coll.count);
    System.arraycopy(coll.refs, 0, refs, count, coll.count);
    count += coll.count;
  }

  final void add(ColumnInfo item)
  {
    if (refs.length == count)
      ensureCapacity(count);
    refs[count++] = item;
  }

  final void truncate(int nSize)
  {
    int nRemove = count - nSize;
    if (nRemove > 0)
    {
      for (int i = nSize; i < count; i++)
        refs[i] = null;
      count -= nRemove;
    }
  }

  final void clear()
  {
    for (int i = 0; i < count; i++)
      refs[i] = null;
    count = 0;
  }

  // ---------------------------- Construction --------------------------------

  ColumnMap(ColumnInfo[] scopeFieldMap)
  {
    this.refs = scopeFieldMap;
    count = refs.length;
  }

  ColumnMap(int initialCount)
  {
    refs = new ColumnInfo[initialCount];
    count = 0;
  }
}
