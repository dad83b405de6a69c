package com.borland.datastore;

/**
 * Cursor over entries whose start positions are held in offsets.
 */
class IntArrayCursor extends BufferCursor {
  private int savedIndex;
  private int size; // number of entries
  private int entry; // current entry
  private int value; // end index after the last entry
  private int[] offsets;

  boolean restorePosition() {
    entry = savedIndex;
    // A saved entry at or past size restores nothing and leaves index unchanged.
    if (entry < size) {
      index = offsets[entry];
      return true;
    }
    return false;
  }

  void release() {}

  void savePosition() {
    savedIndex = entry;
  }

  int getPosition() {
    return entry;
  }

  int getRowCount() {
    return size;
  }

  boolean moveTo(int value) {
    if (value < 0 || value > size)
      return false;
    entry = value;
    index = offsets[entry];
    return true;
  }

  boolean prior() {
    entry--;
    if (entry >= 0) {
      index = offsets[entry];
      return true;
    }
    else
      return false;
  }

  final boolean next() {
    // On false, entry stays past the last entry, and getCursor then returns value.
    entry++;
    if (entry < size) {
      index = offsets[entry];
      return true;
    }
    else
      return false;
  }

  int getEndOffset() {
    return getCursor() - index;
  }

  int scanForTerminator(int off, boolean first, boolean second) {
    index = offsets[entry] + off;
    return scanLength(first, second);
  }

  int byteAt(int off) {
    index = offsets[entry];
    // Position is reset to the entry start; the byte is read unsigned, 0 to 255.
    return source[index + off] & 0xFF;
  }

  void expandPrefix(int off, int shift) {
    index = offsets[entry] + off;
  }

  void endScan() {}

  int getDepth() {
    return 0;
  }

  int getCursor() {
    // For the last entry this reads offsets[size], so offsets needs size + 1 entries while entry <
    // size.
    if (entry < size)
      return offsets[entry + 1];
    else
      return value;
  }

  final void initialize(byte[] data, int offset, int[] positions, int count) {
    source = data;
    value = offset;
    offsets = positions;
    size = count;
    // An empty positions array leaves index untouched.
    if (positions.length > 0)
      moveTo(0);
  }

}
