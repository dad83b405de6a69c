package com.borland.datastore;

/**
 * Cursor over entries whose start positions are held in offsets.
 */
class IntArrayCursor extends BufferCursor {
  private int savedIndex;
  private int size; // number of entries
  private int index; // current entry
  private int value; // end position after the last entry
  private int[] offsets;

  boolean restoreMark() {
    index = savedIndex;
    // A saved index at or past size restores nothing and leaves position unchanged.
    if (index < size) {
      position = offsets[index];
      return true;
    }
    return false;
  }

  void release() {}

  void saveMark() {
    savedIndex = index;
  }

  int getIndex() {
    return index;
  }

  int getSize() {
    return size;
  }

  boolean seek(int value) {
    if (value < 0 || value > size)
      return false;
    index = value;
    position = offsets[index];
    return true;
  }

  boolean previous() {
    index--;
    if (index > 0) {
      position = offsets[index];
      return true;
    }
    else
      return false;
  }

  final boolean next() {
    // On false, index stays past the last entry, and endPosition then returns value.
    index++;
    if (index < size) {
      position = offsets[index];
      return true;
    }
    else
      return false;
  }

  int getRemaining() {
    return endPosition() - position;
  }

  int readOffset(int off, boolean first, boolean second) {
    position = offsets[index] + off;
    return readValue(first, second);
  }

  int byteAtOffset(int off) {
    position = offsets[index];
    // Position is reset to the entry start; the byte is read unsigned, 0 to 255.
    return buffer[position + off] & 0xFF;
  }

  void setOffset(int off, int shift) {
    position = offsets[index] + off;
  }

  void endScan() {}

  int getDepth() {
    return 0;
  }

  int endPosition() {
    // For the last entry this reads offsets[size], so offsets needs size + 1 entries while index <
    // size.
    if (index < size)
      return offsets[index + 1];
    else
      return value;
  }

  final void initialize(byte[] data, int offset, int[] positions, int count) {
    buffer = data;
    value = offset;
    offsets = positions;
    size = count;
    // An empty positions array leaves position untouched.
    if (positions.length > 0)
      seek(0);
  }

}
