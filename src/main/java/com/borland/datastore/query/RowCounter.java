/*
 * Counts accepted ids, rows and their total length on a bit set.
 */
package com.borland.datastore.query;

class RowCounter extends IntBitSet {
  RowCounter parent;
  int limit;
  int hits;
  int rows;
  int total;

  /**
   * A set id counts another row. A new id needs a positive length that keeps total under length2,
   * e.g. total 60 plus 30 passes under 100.
   */
  final void recordRun(int id, int length, int length2) {
    if (isSet(id)) ++rows;
    else if (length > 0) {
      if (length < length2) {
        if (total + length < length2) {
          set(id);
          hits++;
          rows++;
          total += length;
        }
      }
    }

  }

  final void setLimit(int limit) {
    this.limit = limit;
  }

  final void clearAndResize(int length) {
    super.clearAndResize(length);
    rows = hits = total = 0;
  }

}
