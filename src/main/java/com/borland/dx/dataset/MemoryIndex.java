/*
 * Keeps the internal row numbers of a MemoryData in a growing long array sorted by the sort's key
 * columns, reading values through MemoryData.getVariant. Rows enter by binary insertion in
 * addStore, which also fills the index when it is built, and leave by linear search in
 * deleteStore; updateStore does both. locate needs loadSearchValues first, which sets the columns
 * and values that matches compares.
 */
package com.borland.dx.dataset;

/**
 * The order of the rows of a MemoryData for one sort: the internal row numbers, sorted by the
 * sort's keys, ties in row order.
 */
class MemoryIndex extends DataIndex {
  private final MemoryData memory;
  private final SortDescriptor sort;
  /**
   * Column ordinals of the sort keys, resolved once in the constructor; a null sort gives none, so
   * all rows compare equal and stay in insertion order.
   */
  private final int[] keys;
  /**
   * Per key: true when the whole sort or that key is descending.
   */
  private final boolean[] descending;
  /**
   * Positions 0 to count-1 hold internal row numbers in sort order; the array doubles when full.
   */
  private long[] order = new long[16];
  private int count;
  private int[] searchOrdinals;
  private RowVariant[] searchValues;

  MemoryIndex(MemoryData memory, StorageDataSet ds, SortDescriptor sort) {
    super(memory, 14, 17);
    this.memory = memory;
    this.sort = sort;
    String[] names = sort == null ? new String[0] : sort.getKeys();
    keys = new int[names.length];
    descending = new boolean[names.length];
    for (int i = 0; i < names.length; i++) {
      keys[i] = ds.findOrdinal(names[i]);
      descending[i] = sort.isDescending() || sort.isDescending(i);
    }
    // Rows are added in rising slot order, so rows that tie end up in row order.
    for (int r = 0; r < memory.size(); r++) {
      if (memory.isLive(r))
        addStore(r);
    }
  }

  public SortDescriptor getSort() {
    return sort;
  }

  public boolean isMaintained() {
    return true;
  }

  public long lastRow() {
    // Gives -1 when the index is empty.
    return count - 1;
  }

  public long getInternalRow(long position) {
    // Also stores the result in the inherited internalRow field.
    internalRow = order[(int) position];
    return internalRow;
  }

  public long findClosest(long row) {
    // Linear scan for the row's position; a row not in the index gives the last position, or -1
    // when the index is empty.
    for (int i = 0; i < count; i++) {
      if (order[i] == row)
        return i;
    }
    return count - 1;
  }

  public long findClosest(long row, long near) {
    // near is ignored.
    return findClosest(row);
  }

  private final int compareValues(Variant a, Variant b) {
    // Nulls sort before any value and equal each other.
    if (a.isNull() || b.isNull())
      return a.isNull() ? (b.isNull() ? 0 : -1) : 1;
    // Case is ignored only when the sort asks for it and both values are strings.
    if (sort != null && sort.isCaseInsensitive() && a.getType() == Variant.STRING && b.getType() == Variant.STRING)
      return a.getString().compareToIgnoreCase(b.getString());
    return a.compareTo(b);
  }

  /**
   * Compares two internal rows by the sort keys.
   */
  private final int compareRows(long r1, long r2) {
    Variant a = new Variant();
    Variant b = new Variant();
    // The first key that differs decides; e.g. keys name ascending and age descending order (Ann,
    // 30) before (Ann, 25) before (Bob, 40).
    for (int i = 0; i < keys.length; i++) {
      memory.getVariant(r1, keys[i], a);
      memory.getVariant(r2, keys[i], b);
      int c = compareValues(a, b);
      if (c != 0)
        return descending[i] ? -c : c;
    }
    return 0;
  }

  /**
   * Puts row after the rows that sort equal to or before it.
   */
  public boolean addStore(long row) {
    int low = 0;
    int high = count;
    // Finds the first position whose row sorts after row; e.g. with keys 1, 3, 3, 5 a new 3 lands
    // at position 3, after both 3s.
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (compareRows(order[mid], row) <= 0)
        low = mid + 1;
      else
        high = mid;
    }
    // Capacity doubles before the shift so the copy below has room.
    if (count == order.length) {
      long[] grown = new long[count * 2];
      System.arraycopy(order, 0, grown, 0, count);
      order = grown;
    }
    System.arraycopy(order, low, order, low + 1, count - low);
    order[low] = row;
    count++;
    return true;
  }

  public void deleteStore(long row) {
    for (int i = 0; i < count; i++) {
      if (order[i] == row) {
        // Removes the first match only, and does nothing when the row is absent.
        System.arraycopy(order, i + 1, order, i, count - i - 1);
        count--;
        return;
      }
    }
  }

  public void delete(long row) {
    deleteStore(row);
  }

  public void loadStore(long row) {
    addStore(row);
  }

  public void updateStore(long row) {
    // Removing and then adding puts the row after the rows that now sort equal to it.
    deleteStore(row);
    addStore(row);
  }

  /**
   * An update moves the row when it changes a key.
   */
  public boolean markForUpdate(RowVariant[] values) {
    for (int i = 0; i < keys.length; i++) {
      // True when any key column's value is flagged changed.
      if (values[keys[i]].changed)
        return true;
    }
    return false;
  }

  /**
   * values is indexed by column ordinal.
   */
  public void loadSearchValues(Column[] columns, RowVariant[] values) {
    searchOrdinals = new int[columns.length];
    searchValues = new RowVariant[columns.length];
    for (int i = 0; i < columns.length; i++) {
      searchOrdinals[i] = columns[i].getOrdinal();
      // Keeps the RowVariant references from values, and matches reads them at locate time.
      searchValues[i] = values[searchOrdinals[i]];
    }
  }

  private final boolean matches(long row, int options) {
    Variant value = new Variant();
    for (int i = 0; i < searchOrdinals.length; i++) {
      memory.getVariant(row, searchOrdinals[i], value);
      Variant key = searchValues[i];
      boolean last = i == searchOrdinals.length - 1;
      // Option 1 matches the last search column as a prefix when both values are strings; e.g. key
      // ab matches Abc only when option 16 also makes the match ignore case.
      if ((options & 1) != 0 && last && key.getType() == Variant.STRING && value.getType() == Variant.STRING) {
        String s = value.getString();
        String prefix = key.getString();
        if (!s.regionMatches((options & 16) != 0, 0, prefix, 0, prefix.length()))
          return false;
      } else if ((options & 16) != 0 && key.getType() == Variant.STRING && value.getType() == Variant.STRING) {
        if (!value.getString().equalsIgnoreCase(key.getString()))
          return false;
      } else if (compareValues(value, key) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Searches from position backwards for options 64 (last) and 4 (prior), else forwards.
   */
  public long locate(long position, int options) {
    // The start position is checked first; a position outside 0 to count-1 returns -1 at once.
    int step = (options & (64 | 4)) != 0 ? -1 : 1;
    for (long p = position; p >= 0 && p < count; p += step) {
      if (matches(order[(int) p], options))
        return p;
    }
    return -1;
  }

  /**
   * Events are ignored.
   */
  public void note(int event) {
  }

  public void close() {
    // Empties the index; the array keeps its size.
    count = 0;
  }
}
