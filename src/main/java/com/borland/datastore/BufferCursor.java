package com.borland.datastore;

/**
 * A page over rows held in memory: the rows of a sort buffer, or the blocks of the runs being
 * merged. index and source address the bytes of the current row, so column codecs read it as any
 * page; the subclass steps from row to row.
 */
abstract class BufferCursor extends ColumnDescriptor {

  abstract boolean next();

  /**
   * A reader that can only go forward neither steps back nor jumps.
   */
  boolean prior() {
    return false;
  }

  boolean moveTo(int row) {
    return false;
  }

  /**
   * The number of the current row, -1 when rows are not numbered.
   */
  int getPosition() {
    return -1;
  }

  int getRowCount() {
    return -1;
  }

  void savePosition() {
  }

  boolean restorePosition() {
    return false;
  }

  /**
   * Whether rows come from merging runs, whose position is known only once synced.
   */
  boolean isMerge() {
    return false;
  }

  final boolean isPositioned() {
    int row = getPosition();
    return row >= 0 && row < getRowCount();
  }
}
