package com.borland.datastore;

/**
 * A cursor over the record buffer of a LogReader.
 */
class ByteBufferCursor extends ColumnDescriptor {

  private int limit;
  private DatabaseEngine owner;

  ByteBufferCursor(DatabaseEngine owner, LogReader reader) {
    this.owner = owner;
    // Reads the array the reader holds now, not a copy.
    source = reader.heapEntry;
  }

  int getUnmarked() {
    return -1;
  }

  int getEndOffset() {
    // Bytes left after index: a limit of 40 with index 10 gives 30.
    return getCursor() - index;
  }

  /**
   * Sets the index and scans from there
   * @param index the offset to start at
   * @param prefixCompressed passed to scanLength
   * @param unpackInt passed to scanLength
   * @return the result of scanLength
   */
  int scanForTerminator(int index, boolean prefixCompressed, boolean unpackInt) {
    this.index = index;
    return scanLength(prefixCompressed, unpackInt);
  }

  /**
   * Resets the index and returns the unsigned byte at the given offset
   * @return the byte read
   */
  int byteAt(int cursor) {
    // As a side effect the index is reset to 0. Masking gives a result from 0 to 255.
    index = 0;
    return source[cursor] & 0xFF;
  }

  int getCursor() {
    return limit;
  }

  /**
   * Sets the index to startOffset; the second offset is not used.
   * @param startOffset offset of packed data
   */
  final void expandPrefix(int startOffset, int expandingOffset) {
    index = startOffset;
  }

}
