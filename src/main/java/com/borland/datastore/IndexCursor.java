/*
 * A cursor over rows held in a SortBuffer. Movement (next, prior, moveTo, seek, nextDuplicate)
 * goes through the BufferCursor pageCursor after newGen is called, while searching, counting,
 * duplicate detection and closing go to the SortBuffer. Accessors that take a column index map it
 * through ordinals before reaching the inherited storage. The constructor only stores sizing,
 * codecs, columns and the buffer, so initialize must run before any movement, because it sets
 * pageCursor and ordinals.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

class IndexCursor extends Cursor {
  BufferCursor pageCursor;
  boolean loaded;        // the sorted rows are in place
  /**
   * Maps a position in this cursor's column order to the index used for keyElements and variants.
   */
  int[] ordinals;
  Column[] columns;
  private SortBuffer indexStore;

  final boolean isPositioned() {
    return this.pageCursor.isPositioned();
  }

  final void savePosition() {
    this.pageCursor.savePosition();
  }

  final void restorePosition() {
    this.pageCursor.restorePosition();
  }

  public final int[] getOrdinals(boolean keyOrder, int index) {
    return keyOrder?this.ordinals:super.getOrdinals(keyOrder, index);
  }

  /**
   * When all is false, the columns come from a clone of the SortBuffer's columns instead of the
   * inherited list.
   */
  Column[] columnsFor(boolean all) {
    return all?super.columnsFor(all):this.toColumns(this.indexStore.cloneColumns());
  }

  final boolean isLastRowMarked() {
    return this.indexStore.isLastRowMarked();
  }

  final int searchOffset(byte[] key, int offset, int length) {
    this.newGen();
    return this.indexStore.searchOffset(key, offset, length);
  }

  public long getEstimatedRowCount() {
    return this.indexStore.getBufferedRowCount();
  }

  final boolean nextDuplicate(int count) {
    this.newGen();
    int row = this.indexStore.findNextDuplicate(this.pageCursor.getPosition(), count);
    return this.pageCursor.moveTo(row);
  }

  final IndexCursor duplicate() {
    return this.indexStore.buildSortedView(this);
  }

  final boolean seek(byte[] key, int offset, int length) {
    this.newGen();
    int row = this.indexStore.searchOffset(key, offset, length);
    // A negative search result means no row matched; the cursor then stays where it is and false
    // is returned.
    return row < 0?false:this.pageCursor.moveTo(row);
  }

  public int compact() {
    return this.indexStore.remainingCapacity(this.pageCursor);
  }

  public boolean isClosed() {
    return this.indexStore.isReleased();
  }

  public void close() {
    this.indexStore.clearBlocks();
  }

  /**
   * Writes each column's encoded value into buffer in ordinals order, one after another, and
   * returns the total number of bytes written, which is the sum of the copyTo results.
   */
  public int copyRow(byte[] buffer, int offset) {
    int start = offset;
    int keyCount = this.keyElements.length;
    this.getRowOffsets();

    for(int i = 0; i < this.ordinals.length; ++i) {
      offset += this.copyTo(this.ordinals[i], buffer, offset);
    }

    return offset - start;
  }

  public boolean prior() {
    this.newGen();
    return this.pageCursor.prior();
  }

  public boolean next() {
    this.newGen();
    return this.pageCursor.next();
  }

  public Variant getValue(int index) {
    return super.getValue(this.ordinals[index]);
  }

  public ColumnCodec getKeyElement(int index) {
    return this.keyElements[this.ordinals[index]];
  }

  public Column[] getColumns() {
    return this.columns;
  }

  IndexCursor(int rowSize, ColumnCodec[] keyElements, Column[] columns, SortBuffer indexStore) {
    this.rowSize = rowSize;
    this.keyElements = keyElements;
    this.columns = columns;
    this.indexStore = indexStore;
  }

  public RowVariant getRowVariant(int index) {
    return super.variants[this.ordinals[index]];
  }

  public long getRowCount() {
    return this.pageCursor.getRowCount();
  }

  final boolean moveTo(int row) {
    this.newGen();
    return this.pageCursor.moveTo(row);
  }

  public long getCurrentPosition() {
    // For a merge cursor, syncPosition runs before the position is read.
    if(this.pageCursor.isMerge()) {
      this.syncPosition();
      return this.pageCursor.getPosition();
    } else {
      return this.pageCursor.getPosition();
    }
  }

  public boolean first() {
    // When the cursor is not at row 0 it moves there; when it is already at row 0 it does not move
    // and succeeds only if at least one row exists.
    return this.pageCursor.getPosition() != 0?this.moveTo(0):this.getRowCount() != 0L;
  }

  public boolean hasDuplicates() {
    // A merge cursor always reports duplicates, whatever the SortBuffer's flag says.
    return this.pageCursor.isMerge() || this.indexStore.hasDuplicates;
  }

  public boolean isMergeCursor() {
    return this.pageCursor.isMerge();
  }

  public boolean isRandomAccess() {
    return false;
  }

  /**
   * Must be called after construction and before any movement. Each keyElements entry up to
   * elements.length gets its own index as kind, and pageCursor is assigned last.
   */
  final void initialize(int kind, int width, ColumnCodec[] elements, BufferCursor cursor, int flags, BlobDataStream cache, StringEncoder encoder, StringDecoder decoder, int[] ordinals, int count) {
    this.setup(kind, this.rowSize, elements, width, cursor, flags, cache, encoder, decoder, count, 0);
    this.resetState();
    this.variants = AbstractStore.createRowVariants(this.columns);
    this.stringDecoder = new StringDecoder(false);
    this.ordinals = ordinals;
    this.variants = new RowVariant[elements.length];

    for(int i = 0; i < this.variants.length; ++i) {
      this.variants[i] = new RowVariant();
      this.keyElements[i].kind = i;
    }

    this.pageCursor = cursor;
  }
}
