package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of every cursor: a row of encoded fields read through column codecs into row variants.
 * A cursor that holds its own rows keeps them in bytes (or on a page); a cursor over other
 * cursors hands its codecs and variants over from them. segGen is bumped on every move, and a
 * codec whose mark differs from it must be positioned again (getRowOffsets) before it is read.
 */
public abstract class Cursor extends FilterCursor {
  // codecs and values of the row
  ColumnCodec[] columnCodecs;
  ColumnCodec[] columns;
  ColumnCodec[] codecs;
  ColumnCodec[] keyElements;
  public RowVariant[] rowVariants;
  RowVariant[] variants;
  RowVariant[] rowValues;
  StringEncoder encoder;
  StringDecoder decoder;
  StringDecoder stringDecoder;

  // where the encoded row lies
  ColumnDescriptor page;
  ColumnDescriptor descriptor;
  PrefixPage accessor;
  byte[] bytes;
  byte[] buffer;
  byte[] data;
  byte[] rowBuffer;
  byte[] rowData;
  int keyLength;
  int bufferEnd;
  int bufferLimit;
  int rowEnd;
  int rowEntry;
  int rowLength;
  int rowSize;
  int headerSize;
  int limit;
  int position;
  int length;
  int index = -1;
  int[] indexes;
  int[] groupOffsets;
  int[] keyColumns;

  // key layout
  int keyCount;
  int keyOffset;
  int keyOrdinal;
  int firstColumn;
  int columnBase;
  int columnIndex;
  int fixedCount;
  int rowCount;
  boolean partial;
  boolean partialKey;
  int partialKeyOrdinal;
  boolean prefixed;
  boolean packedRow;
  boolean hasHidden;
  boolean seekLast;
  java.io.ByteArrayOutputStream header;

  // state
  long rowId;
  int segGen;
  int cacheFlags;
  int cursorFlags;
  int cacheMode;
  int minCost;
  boolean building;
  boolean bound;
  boolean blobMatch;
  boolean detached;
  boolean uncached;
  boolean deferLargeValues;
  boolean inlineBlobs;
  boolean allocatesBlobIds;
  boolean closed;
  long writeBuffer;
  String encoding;
  public String typeName;
  private long estimatedRowCount = -1L;

  // what the rows belong to
  public Cursor original;
  public com.borland.datastore.query.DataSetAccessor tableObj;
  BlobDataStream blobStore;
  BlobDataStream blobStream;

  /**
   * Binds codecs, variants and string coders; codecs are read through this cursor.
   */
  final void setup(ColumnCodec[] codecs, RowVariant[] variants, StringEncoder encoder, StringDecoder decoder) {
    this.columnCodecs = codecs;
    this.rowVariants = variants;
    this.encoder = encoder;
    this.decoder = decoder;
  }

  /**
   * Lays out a cursor that keeps its own encoded rows on page; rowSize is the fixed row width.
   */
  final void setup(int rowSize, int keyCount, ColumnCodec[] codecs, int keyOrdinal, ColumnDescriptor page, int width,
                   BlobDataStream cache, StringEncoder encoder, StringDecoder decoder, int blockSize, int mode) {
    this.blobStore = cache;
    this.keyLength = rowSize;
    layout(rowSize, keyCount, codecs, keyOrdinal, page, width, encoder, decoder, blockSize, mode);
  }

  /**
   * Lays out the cursor of a stored table: keySize bytes of key over keyCount key columns, rows of
   * at most rowSize bytes, codecs from firstColumn on, read through keyPage; storeType selects the
   * table kind and blobs holds its blobs.
   */
  final void init(int keySize, int keyCount, ColumnCodec[] codecs, int columnBase, PrefixPage keyPage, int rowSize,
                  BlobDataStream blobs, StringEncoder encoder, StringDecoder decoder, int storeType, int firstColumn) {
    this.blobStore = blobs;
    this.accessor = keyPage;
    this.columnBase = columnBase;
    this.firstColumn = firstColumn;
    this.keyLength = keySize;
    // the rows of a table with row ids open with the row id and a short (see fieldStart)
    this.prefixed = DataStore.hasRowIds(storeType);
    // such a row of eight fields or more ends with the offsets of its groups of eight (packValues)
    if (prefixed && codecs.length - firstColumn > 7)
      this.groupOffsets = this.keyColumns = new int[(codecs.length - firstColumn + 7) >> 3];
    this.buffer = this.bytes = new byte[Math.max(rowSize, keySize) + 64];
    this.bufferLimit = 0;
    layout(rowSize, keyCount, codecs, -1, keyPage, 0, encoder, decoder, 0, storeType);
  }

  private void layout(int rowSize, int keyCount, ColumnCodec[] codecs, int keyOrdinal, ColumnDescriptor page, int width,
                      StringEncoder encoder, StringDecoder decoder, int blockSize, int mode) {
    this.rowSize = rowSize;
    this.keyCount = keyCount;
    this.keyOrdinal = keyOrdinal;
    this.headerSize = width;
    this.cacheMode = mode;
    this.columnCodecs = this.columns = this.codecs = this.keyElements = codecs;
    this.encoder = encoder != null ? encoder : new StringEncoder();
    this.decoder = decoder != null ? decoder : new StringDecoder(false);
    this.limit = blockSize;
    setCursor(page);
  }

  /**
   * Takes the layout of source to read the same kind of rows through page: copies of its codecs
   * (bound here), its coders, blobs and key shape, and a row buffer as large as its own.
   */
  final void initFrom(Cursor source, ColumnDescriptor page) {
    this.rowSize = source.rowSize;
    this.keyLength = source.keyLength;
    this.keyCount = source.keyCount;
    this.keyOrdinal = source.keyOrdinal;
    this.firstColumn = source.firstColumn;
    this.columnBase = source.columnBase;
    this.cacheMode = source.cacheMode;
    this.prefixed = source.prefixed;
    if (source.groupOffsets != null)
      this.groupOffsets = this.keyColumns = new int[source.groupOffsets.length];
    this.headerSize = source.headerSize;
    this.limit = source.limit;
    this.encoder = source.encoder;
    this.decoder = source.decoder;
    this.blobStore = source.blobStore;
    this.accessor = page instanceof PrefixPage ? (PrefixPage) page : source.accessor;
    this.bytes = new byte[source.bytes == null ? 64 : source.bytes.length];
    ColumnCodec[] copy = new ColumnCodec[source.columnCodecs == null ? 0 : source.columnCodecs.length];
    for (int i = 0; i < copy.length; i++)
      copy[i] = (ColumnCodec) source.columnCodecs[i].clone();
    this.columnCodecs = this.columns = this.codecs = this.keyElements = copy;
    // values are read into variants of their own (the codecs give them their types)
    this.rowVariants = new RowVariant[copy.length];
    for (int i = 0; i < copy.length; i++)
      this.rowVariants[i] = new RowVariant();
    setCursor(page);
  }

  /**
   * Reads the rows from page; every codec is bound to this cursor.
   */
  final void setCursor(ColumnDescriptor page) {
    this.page = this.descriptor = page;
    if (columnCodecs != null) {
      for (int i = 0; i < columnCodecs.length; i++) {
        if (columnCodecs[i] != null)
          columnCodecs[i].bind(this);
      }
    }
  }

  ColumnDescriptor getPage() {
    return page;
  }

  /**
   * Allocates the row buffers: rowLength bytes of encoded row, or one block when unknown.
   */
  final void allocateBuffers() {
    int size = rowLength > 0 ? rowLength : (limit > 0 ? limit : 4096);
    buffer = bytes = new byte[size];
    bufferLimit = size;
    bufferEnd = 0;
  }

  final void initBuffers() {
    rowBuffer = new byte[getRowSize()];
  }

  final int getRowSize() {
    if (rowSize > 0 || columnCodecs == null)
      return rowSize;
    int size = 0;
    for (int i = 0; i < columnCodecs.length; i++)
      size += columnCodecs[i].headerLength();
    return size;
  }

  /**
   * Starts a new row generation: positions computed for the previous row are stale.
   */
  public final void newGen() {
    segGen++;
  }

  final void resetPosition() {
    position = 0;
    newGen();
  }

  final void resetState() {
    bufferEnd = 0;
    rowCount = 0;
    bound = false;
    newGen();
  }

  final void syncPosition() {
    getRowOffsets();
  }

  // --- navigation; cursors over rows override these

  /**
   * A cursor that does not say otherwise has no rows.
   */
  public boolean first() {
    return false;
  }

  public boolean next() {
    return false;
  }

  public boolean prior() {
    return false;
  }

  public boolean findPosition(long position) {
    // A forward-only cursor reaches a row by stepping from the first one.
    if (!first())
      return false;
    for (long i = 0; i < position; i++) {
      if (!next())
        return false;
    }
    return true;
  }

  public void goToInternalRow(long row) {
    findPosition(row);
  }

  public long getCurrentPosition() {
    return -1L;
  }

  public long getThisInternalRow(int index) {
    return getCurrentPosition();
  }

  long getInternalRow(long row) {
    return getThisInternalRow(0);
  }

  long rowId(long row) {
    return rowId;
  }

  long blobId(long row) {
    return rowId(row);
  }

  /** The row id of the current record of a table with row ids; else the id last packed. */
  long rowIdAt(long row) {
    if (prefixed && this instanceof DataStoreRowCursor && page != null) {
      return ((DataStoreRowCursor) this).getThisInternalRow(0);
    }
    if (cacheMode == -16377 && this instanceof DataStoreRowCursor && accessor != null) {
      // an index entry ends with its table row's id and that id's first byte again
      // (DataStoreRowCursor.copyColumnsFrom, writeKeys)
      byte[] entry = accessor.fillBuffer();
      int end = accessor.getEndOffset();
      return com.borland.dbx.stream.DbxFieldPacker.unpackAsciiLong(entry, end - 2 - (entry[end - 1] & 31));
    }
    return rowId;
  }

  public boolean isRandomAccess() {
    return false;
  }

  public boolean isTable() {
    return false;
  }

  public boolean isTemp() {
    return false;
  }

  public long getRowCount() {
    long count = 0;
    for (boolean more = first(); more; more = next())
      count++;
    return count;
  }

  public long getEstimatedRowCount() {
    if (estimatedRowCount < 0) {
      int fast = fastRowCount();
      return fast >= 0 ? fast : getRowCount();
    }
    return estimatedRowCount;
  }

  public final void setEstimatedRowCount(long count) {
    estimatedRowCount = count;
  }

  /**
   * The row count when known without reading the rows, else -1.
   */
  int fastRowCount() {
    return -1;
  }

  public long getEstimatedRowSize() {
    return getAverageRowLength();
  }

  public int getAverageRowLength() {
    return getMaxRowLength();
  }

  public int getMaxRowLength() {
    int len = 0;
    if (columnCodecs != null) {
      for (int i = 0; i < columnCodecs.length; i++)
        len += columnCodecs[i].headerLength();
    }
    return len;
  }

  // --- life cycle

  /**
   * Makes the cursor ready to read from its first row; null when it cannot be read.
   */
  public Cursor prepare() {
    closed = false;
    return this;
  }

  public void discard() {
    if (original != null)
      original.discard();
  }

  public void close() {
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isCachedClosed() {
    return (cacheFlags & 8) != 0 && closed;
  }

  public void cache(boolean shared) {
    cacheFlags |= shared ? 16 : 8;
  }

  public void uncache(boolean shared) {
    cacheFlags &= shared ? ~16 : ~8;
  }

  public boolean canReuse() {
    return !closed;
  }

  public void remap(boolean force) {
    if (original != null)
      original.remap(force);
  }

  public int compact() {
    return 0;
  }

  public void initLockCursor(LockCursor cursor) {
    cursor.delegateCursor = this;
  }

  public void addJoinMap() {
  }

  public void addJoinPart(Cursor join) {
  }

  void propagateUpdate(BlobDataStream stream) {
    if (blobStream != null && blobStream != stream)
      blobStream.delegate = stream;
  }

  DataStoreRowCursor asStoreCursor() {
    return null;
  }

  DataStoreRowCursor asRowCursor() {
    return null;
  }

  public final void closeBlob() {
    if (blobStream != null)
      blobStream.close(false);
  }

  // --- columns

  public Column[] getColumns() {
    return columnsFor(true);
  }

  Column[] columnsFor(boolean all) {
    Column[] result = new Column[getColumnCount()];
    for (int i = 0; i < result.length; i++) {
      result[i] = new Column();
      result[i].setColumnName("C" + (i + 1));
      result[i].setDataType(rowVariants[i].getSetType());
    }
    return result;
  }

  /**
   * Copies of columns, unbound from their data set.
   */
  final Column[] toColumns(Column[] columns) {
    Column[] result = new Column[columns.length];
    for (int i = 0; i < columns.length; i++)
      result[i] = columns[i].cloneColumn();
    return result;
  }

  public String[] getKeyColumnNames() {
    Column[] cols = getColumns();
    String[] names = new String[keyCount < 1 ? 0 : Math.min(keyCount, cols.length)];
    for (int i = 0; i < names.length; i++)
      names[i] = cols[i].getColumnName();
    return names;
  }

  public String name() {
    return null;
  }

  public long getObjectId() {
    return -1L;
  }

  public int getColumnCount() {
    return rowVariants == null ? 0 : rowVariants.length;
  }

  /**
   * Ordinals of the columns in key order (or all columns), count of them.
   */
  public int[] getOrdinals(boolean keyOrder, int count) {
    int[] ordinals = new int[count];
    for (int i = 0; i < count; i++)
      ordinals[i] = i;
    return ordinals;
  }

  public ColumnCodec getKeyElement(int column) {
    return columnCodecs[column];
  }

  public RowVariant getRowVariant(int column) {
    return rowVariants[column];
  }

  public RowVariant[] getRowValues() {
    return rowValues != null ? rowValues : rowVariants;
  }

  /**
   * Positions the codecs of the first count columns of the current row.
   */
  protected void getRowOffsets(int count) {
    if (columnCodecs == null || page == null)
      return;
    int pos = fieldStart();
    for (int i = 0; i < count && i < columnCodecs.length; i++) {
      ColumnCodec codec = columnCodecs[i];
      if (codec.cursor != null && codec.cursor != this)
        continue;
      int size = codec.seekTo(pos);
      codec.mark = segGen;
      pos += size;
    }
  }

  final void getRowOffsets() {
    getRowOffsets(columnCodecs == null ? 0 : columnCodecs.length);
  }

  /**
   * Makes the field bytes of the current row readable up to column.
   */
  public void provideFieldBytes(int syncIndex, int column) {
    getRowOffsets(columnCodecs == null ? 0 : columnCodecs.length);
  }

  /**
   * The value of column of cursors laid side by side, from the cursor that holds it (an outer join
   * reads null for the side it pads, which decoding its columns elsewhere would not).
   */
  static Variant valueIn(Cursor[] cursors, int column) {
    int i = 0;
    for (; column >= cursors[i].getColumnCount(); i++)
      column -= cursors[i].getColumnCount();
    return cursors[i].getValue(column);
  }

  /**
   * The value of column in the current row, decoded into its row variant. A codec bound to no
   * page (a calculated column not encoded, SqlCalcCursor's deferred mode) leaves the value in the
   * row variant.
   */
  public Variant getValue(int column) {
    ColumnCodec codec = columnCodecs[column];
    RowVariant value = rowVariants[column];
    if (codec.row == null)
      return value;
    Cursor owner = codec.cursor != null ? codec.cursor : this;
    if (codec.mark != owner.segGen)
      owner.getRowOffsets(codec.kind < 0 ? owner.getColumnCount() : codec.kind + 1);
    codec.decodeInto(codec.position, value);
    return value;
  }

  public void getStreamValue(int column, Variant value) {
    value.setVariant(getValue(column));
  }

  /**
   * Copies the encoded field of column and returns its length.
   */
  final int copyTo(int column, byte[] target, int offset) {
    ColumnCodec codec = columnCodecs[column];
    Cursor owner = codec.cursor != null ? codec.cursor : this;
    if (codec.mark != owner.segGen)
      owner.getRowOffsets();
    int size = codec.seekTo(codec.position);
    codec.copyValue(target, offset, size);
    return size;
  }

  /**
   * Encodes the columns named by ordinals into target's row at offset, as target's codecs.
   */
  final int copyTo(int[] ordinals, Cursor target, byte[] row, int offset, int reserve) {
    int pos = offset;
    for (int i = 0; i < ordinals.length; i++)
      pos += target.columnCodecs[i].encodeFrom(row, pos, getValue(ordinals[i]));
    target.bufferEnd = pos;
    return pos - offset;
  }

  /**
   * Copies the fields named by ordinals into buf; -1 when they do not fit in room bytes.
   */
  public int copyRow(int[] ordinals, byte[] buf, int offset, int room) {
    byte[] work = new byte[Math.max(getMaxRowLength(), 16) * 2 + 16];
    int pos = 0;
    for (int i = 0; i < ordinals.length; i++) {
      ColumnCodec codec = getKeyElement(ordinals[i]);
      if (pos + codec.headerLength() > work.length) {
        byte[] grown = new byte[work.length * 2 + codec.headerLength()];
        System.arraycopy(work, 0, grown, 0, pos);
        work = grown;
      }
      pos += codec.encodeFrom(work, pos, getValue(ordinals[i]));
    }
    if (pos > room)
      return -1;
    System.arraycopy(work, 0, buf, offset, pos);
    return pos;
  }

  /**
   * The offset just past the first keyCount fields at offset.
   */
  final int getKeyEnd(byte[] row, int offset, int keyCount) {
    for (int i = 0; i < keyCount; i++)
      offset += columnCodecs[i].sizeOf(row, offset);
    return offset;
  }

  /**
   * Whether one of the first keyCount columns of the row at offset is null (its header's high bit).
   */
  final boolean hasNullKey(byte[] row, int offset, int keyCount) {
    for (int i = 0; i < keyCount; i++) {
      if ((row[offset] & 0x80) != 0)
        return true;
      offset += columnCodecs[i].sizeOf(row, offset);
    }
    return false;
  }

  /**
   * Encodes the columns of source's current row named by ordinals with this cursor's codecs (the
   * key columns, or columnCount of them when more); keyed adds the row id after them.
   */
  final int writeKeys(Cursor source, int[] ordinals, int keyCount, int columnCount, boolean keyed, byte[] row, int offset) {
    int count = Math.max(keyCount, columnCount);
    for (int i = 0; i < count; i++)
      offset += columnCodecs[i].encodeFrom(row, offset, source.getValue(ordinals[i]));
    if (keyed && columnCodecs.length > count) {
      RowVariant id = new RowVariant(5);
      id.setLong(source.getThisInternalRow(0));
      int start = offset;
      offset += columnCodecs[count].encodeFrom(row, offset, id);
      // the id's first byte again, as an index entry ends (DataStoreRowCursor.copyColumnsFrom)
      row[offset++] = row[start];
    }
    return offset;
  }

  /**
   * The length of the first count key fields of the current row.
   */
  final int keyLengthAt(int count) {
    return getKeyEnd(descriptor.source, descriptor.index, count) - descriptor.index;
  }

  /**
   * The offset of field column in the current row.
   */
  final int offsetOf(int column) {
    if (columnCodecs[column].mark != segGen)
      getRowOffsets(column + 1);
    return columnCodecs[column].position;
  }

  /**
   * Writes a value too long for the row to a new blob; the length of the reference written.
   */
  final int writeStream(byte[] row, int offset, int kind, InputStream in) {
    return blobStore.packNewBlob(row, offset, in);
  }

  /**
   * Writes a binary value too long for the row to a new blob, as writeStream does a string.
   */
  final int storeBlob(byte[] row, int offset, int kind, InputStream in) {
    return writeStream(row, offset, kind, in);
  }

  /**
   * Where the first field of the current record starts, as the codecs count (seekTo): a prefixed
   * record (a row of a table with row ids) opens with its header (the row id) and a two-byte short,
   * a key record with its first field.
   */
  final int fieldStart() {
    return prefixed ? page.getHeaderLength() + 2 : 0;
  }

  /**
   * The offset of field column in the current row (the fields before it summed).
   */
  final int sizeOf(int column) {
    int pos = fieldStart();
    for (int i = 0; i < column; i++)
      pos += columnCodecs[i].seekTo(pos);
    return pos;
  }

  /**
   * Copies a blob of column into target; the length copied.
   */
  final int copyBlob(byte[] target, int offset, int column, BlobStreamBase blob) {
    int total = 0;
    try {
      InputStream in = blob;
      int n;
      while (offset + total < target.length && (n = in.read(target, offset + total, target.length - offset - total)) > 0)
        total += n;
    } catch (IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
    }
    return total;
  }

  /**
   * Copies length bytes from source into the row being built at offset; the row ends after them.
   */
  final void putBytes(int offset, byte[] source, int from, int length) {
    System.arraycopy(source, from, rowData, offset, length);
    rowEnd = offset + length;
  }

  /**
   * Encodes count values into the row bytes from pos; the row then ends after them.
   */
  final int packValues(Variant[] values, int pos, int count) {
    for (int i = 0; i < count; i++) {
      ColumnCodec codec = columns[i + firstColumn];
      codec.position = pos;
      if (groupOffsets != null && i > 7 && (i & 7) == 0)
        groupOffsets[i >> 3] = pos;
      pos += codec.encodeFrom(bytes, pos, values[i]);
    }
    // a search compares no further than the packed values (compareRange clips at bufferLimit)
    bufferEnd = bufferLimit = pos;
    rowCount = count;
    return pos;
  }

  /**
   * Appends the offsets of each group of eight fields after the first, the last group first, after
   * pos (the offset of group g is read 2g bytes before the row's end); the new end.
   */
  final int appendGroupOffsets(byte[] target, int pos) {
    if (groupOffsets == null)
      return pos;
    for (int i = groupOffsets.length - 1; i > 0; i--) {
      Packer.packShort(target, pos, groupOffsets[i]);
      pos += 2;
    }
    return pos;
  }
}
