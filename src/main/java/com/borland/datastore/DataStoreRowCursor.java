/*
 * Keeps one table's rows and keys packed in the byte buffer `bytes`, and matches them against
 * records reached through the accessor. `bufferEnd` marks the end of the packed data,
 * `bufferLimit` the end of the compared part, and `rowCount` the number of columns present. Moves
 * such as first, next, prior, findPosition and seekRow call newGen and then hand the move to the
 * shared StoreRowState. Writes pack values with the column codecs and give the cursor to the row
 * state's insertRow or appendRow. Update helpers build a rewritten row image in rowBuffer, and key
 * matching walks fields by codec sizes, jumping through a group offset table in prefixed rows.
 * Cache state lives in cacheFlags bits that cache, uncache and close set and test together.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.FastStringBuffer;

import java.io.PrintStream;

public class DataStoreRowCursor extends Cursor {
  /**
   * Upper bound on the rows prepare copies from the original; zero or less copies all, and prepare
   * counts it down, so one prepare uses it up.
   */
  int maxRows;
  /**
   * Given this cursor through setBlobUser in prepare when the blob store has no owner yet.
   */
  SqlHelp sqlHelper;
  DataStoreConnection connection;
  /**
   * Closed by close in place of the table's stream when the table has column info and cacheFlags
   * bit 1 is clear; both clone methods return its column clones.
   */
  StorageDataSet dataSet;
  /**
   * Row state shared with the table's other cursors: movement, row counts, default values and
   * insertion all go through it, so this cursor keeps no position of its own.
   */
  StoreRowState storeTable;

  private byte pendingByte; // high byte carried over between two-byte character reads
  /**
   * Recorded by resetState; when set, matchColumn clears the character decoding state before
   * comparing, so state left by matchKeyRow's compare does not carry over.
   */
  private boolean dirty;
  private int charState; // decoding state of the row data in compareBytes
  private int blobState; // decoding state of the key in compareBytes

  /**
   * Image that packRowBuffer and copyRowBytes build: data, dataLength, trailerOffset, and the
   * changed byte range in flagBits and version.
   */
  RowBuffer rowBuffer;
  /**
   * copyRowBytes points its key and keyLength at the whole rebuilt row.
   */
  final UpdateState update = new UpdateState();
  boolean keyed;
  int startIndex;
  long currentRow;
  long valueCount;
  private int offset;
  /**
   * The matchPos from before the latest compareRange call; resetMatch clears it.
   */
  int savedOffset;
  /**
   * Where the latest compareRange stopped, at the first differing byte or the end of the range;
   * compareKey uses it to decide how much of a prefix page to compare again.
   */
  int matchPos;

  @Override
  public void initLockCursor(LockCursor cursor) {
    cursor.delegateCursor = this;
    cursor.tableCursor = this;
  }

  public long getObjectId() {
    return ((StoreRowState) this.storeTable).pageStream.properties.objectId;
  }

  /**
   * Looks at the first columns.length - 1 bytes of the buffer and is true only if each has its
   * high bit (128) set; it returns false at the first byte without it, and true when there are
   * fewer than two columns.
   */
  final boolean allBytesAscii() {
    int count = this.columns.length - 1;
    for (int pos = 0; pos < count; ++pos) {
      if ((this.bytes[pos] & 128) != 128) {
        return false;
      }
    }
    return true;
  }

  public String name() {
    return ((CacheListener) this.storeTable).name;
  }

  /**
   * The update is passed on to the table's key cursor and row cursor only when this cursor is
   * neither of them; when that same method then runs on one of them, its own check fails, so the
   * chain stops after one step.
   */
  final void propagateUpdate(BlobDataStream stream) {
    super.propagateUpdate(stream);
    if (this.storeTable != null && ((StoreRowState) this.storeTable).keyCursor != this && this.storeTable.rowCursor != this) {
      ((StoreRowState) this.storeTable).keyCursor.propagateUpdate(stream);
      this.storeTable.rowCursor.propagateUpdate(stream);
    }
  }

  @Override
  DataStoreRowCursor asStoreCursor() {
    return this;
  }

  /**
   * Table version plus the blob store's version, if any, times the owner's block count, divided by
   * the row count (1 for an empty table), and never below minCost. Version 10, blob version 5, 4
   * blocks and 3 rows give 15 * 4 / 3 = 20; with minCost 25 the result is 25.
   */
  final int estimateRowCost() {
    long cost = (long) ((VersionedNode) this.storeTable).version;
    long rows = this.storeTable.getTotalRows();
    if (rows < 1) {
      rows = 1L;
    }

    if (this.blobStore != null) {
      cost += (long) ((VersionedNode) this.blobStore.getHandle()).version;
    }

    cost *= (long) ((StoreRowState) this.storeTable).owner.blockCount();
    cost /= rows;
    return cost < (long) this.minCost ? this.minCost : (int) cost;
  }

  @Override
  public void remap(boolean force) {
    // A cursor over an original remaps through it; otherwise the table object remaps, and with
    // neither nothing happens.
    if (this.original != null) {
      this.original.remap(force);
    } else {
      if (this.tableObj != null) {
        this.tableObj.remap(force);
      }

    }
  }

  /**
   * Acts only on a cursor over an original: that original is discarded, the unshared hold (bit 8)
   * dropped, and the cursor closed.
   */
  public void discard() {
    if (this.original != null) {
      this.original.discard();
      this.uncache(false);
      this.close();
    }

  }

  /**
   * For a cursor over an original, fills this cursor's table with the original's rows after
   * marking the table inactive and emptying the blob store. A null prepared source returns null
   * with nothing copied, and the source is closed in finally even when copying fails.
   */
  public Cursor prepare() {
    if (this.original != null) {
      this.storeTable.active = false;
      if (this.blobStore != null) {
        this.blobStore.clear();
      }

      Cursor source = this.original.prepare();
      if (source == null) {
        return null;
      }

      try {
        if (this.blobStore != null) {
          StoreStream store = (StoreStream) this.blobStore;
          if (store.owner == null) {
            this.sqlHelper.setBlobUser(this);
          }
        }

        if (source.first()) {
          // Maps the source's columns onto this cursor's column count; each copyTo then packs a
          // source row into this buffer from offset 0 before add inserts it with save true.
          int[] ordinals = source.getOrdinals(true, this.getColumns().length);
          // With maxRows 3, three rows are copied and the count reaches 0. next runs before each
          // decrement, so the source ends one row past the last copied row.
          if (this.maxRows > 0) {
            do {
              source.copyTo(ordinals, this, this.bytes, 0, 8);
              this.add();
            } while (source.next() && --this.maxRows > 0);
          } else {
            do {
              source.copyTo(ordinals, this, this.bytes, 0, 8);
              this.add();
            } while (source.next());
          }
        }
      } finally {
        source.close();
      }
    }

    return this;
  }

  /**
   * Drops one hold: bit 16 when shared, bit 8 otherwise. Once neither hold is left, bits 32 and 2
   * are cleared (-35). Bit 2 is cleared first so that the close that follows really closes instead
   * of only marking the cursor reusable. A DataSetException from that close is swallowed.
   */
  public final void uncache(boolean shared) {
    this.cacheFlags &= shared ? -17 : -9;
    if ((this.cacheFlags & 24) == 0) {
      this.cacheFlags &= -35;
      if (((StoreRowState) this.storeTable).pageStream != null) {
        try {
          this.close();
        } catch (DataSetException ex) {
          ;
        }
      }
    }

  }

  public final void cache(boolean shared) {
    // Sets bit 2 with the hold bit (18 is 16 plus 2, 10 is 8 plus 2); both holds can be set, and
    // uncache must drop each before the cursor closes.
    this.cacheFlags |= shared ? 18 : 10;
  }

  public final boolean canReuse() {
    // Reusable only while the page stream is open and close has set bit 32; a blob store, if
    // present, must agree too.
    boolean reusable = ((StoreRowState) this.storeTable).pageStream != null && (this.cacheFlags & 32) != 0;
    if (reusable && this.blobStore != null) {
      reusable = this.blobStore.isReusable();
    }

    return reusable;
  }

  DataStoreRowCursor asRowCursor() {
    return this;
  }

  /**
   * A cursor holding bit 8 or 16 with bit 2 set is only marked reusable (bit 32) and stays open.
   * The real close runs only when bit 2 is clear. It closes the data set or the table stream only
   * for a cursor that has a data set or a table of storeType -32752.
   */
  public final void close() {
    if ((this.cacheFlags & 24) != 0 && (this.cacheFlags & 2) != 0) {
      this.cacheFlags |= 32;
    }

    if ((this.cacheFlags & 2) == 0) {
      super.close();
      if (this.dataSet != null || ((StoreRowState) this.storeTable).storeType == -32752) {
        if (((StoreRowState) this.storeTable).columnInfo != null && (this.cacheFlags & 1) == 0) {
          this.dataSet.close();
        } else {
          this.storeTable.closeStream();
        }

      }
    }
  }

  public final void allocateRow(int count) {
    // Restarts the packed row at offset 0 and fills count columns with the table's defaults.
    super.bufferEnd = 0;
    this.packValues(this.storeTable.getDefaultValues(), 0, count);
  }

  Column[] cloneColumnsCopy(boolean deep) {
    return this.dataSet.cloneColumns();
  }

  public Column[] cloneColumns() {
    return this.dataSet.cloneColumns();
  }

  public Column[] getColumns() {
    // The page stream's column list; prepare sizes its ordinal map by it, and getKeyColumnNames
    // names the auto-increment column from it.
    return ((StoreRowState) this.storeTable).pageStream.properties.columns;
  }

  /**
   * A table whose INT primary key is its row id (autoIncColumn) is read in that key's order, and a
   * row whose key changes moves. A cursor of its own (SqlHelp.openOwnCursor) reads the table's
   * pages apart from the row state that writes go through, so any write may move its rows: it
   * tells no key columns (null).
   */
  public String[] getKeyColumnNames() {
    if (this.storeTable.cursor != null && this.storeTable.cursor.store != this.storeTable) {
      return null;
    }
    if (this.storeTable.autoIncColumn > -1) {
      return new String[] {this.getColumns()[this.storeTable.autoIncColumn].getColumnName()};
    }
    return super.getKeyColumnNames();
  }

  final int getColumnBase() {
    return this.firstColumn;
  }

  boolean isColumnSet(int column) {
    // The index goes to columns as given, without adding firstColumn.
    return this.columns[column].isModified();
  }

  /**
   * Walks the packed row from offset 0 through every column in order, since each field's start
   * depends on the sizes before it; each blob field is reported with the given row, the column and
   * its blob length.
   */
  final void registerBlobs(long row) {
    int count = this.columns.length;

    int pos = 0;
    for (int column = 0; column < count; ++column) {
      if (this.columns[column].isBlob(this.bytes, pos)) {
        int blobLength = DbxFieldPacker.getBlobLength(this.bytes, pos);
        this.blobStore.notifyChange(row, column, blobLength);
      }

      pos += this.columns[column].sizeOf(this.bytes, pos);
    }

  }

  /**
   * Registers the blob fields of the record under the accessor under this row's id. It runs only
   * with no row buffer or a buffer of sequence 1. A prefixed record's fields begin after its
   * header and two-byte row short. seekTo moves the accessor onto each field and returns its
   * length, which advances pos.
   */
  final void updateBlobRefs() {
    if (this.rowBuffer == null || this.rowBuffer.sequence == 1) {
      int pos;
      if (this.prefixed) {
        pos = this.accessor.getHeaderLength() + 2;
      } else {
        pos = 0;
      }

      int count = this.columns.length;
      for (int column = this.firstColumn; column < count; ++column) {
        pos += this.columns[column].seekTo(pos);
        if (this.columns[column].isBlob(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index)) {
          int blobLength = DbxFieldPacker.getBlobLength(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index);
          this.blobStore.putBlob(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index, this.rowIdAt(0L), column, blobLength);
        }
      }

    }
  }

  /**
   * Flag bit 8 turns on blobMatch, which sends matchKeyRow's fixed fields through compareBytes and
   * is passed to writeBlobData. The column is kept as an absolute ordinal, or -1 for none.
   */
  final void setRowOffset(int flags, int column) {
    this.blobMatch = (flags & 8) != 0;
    if (column == -1) {
      this.index = -1;
    } else {
      this.index = column + this.firstColumn;
    }

  }

  /**
   * Rebuilds the row in rowBuffer.data from the record under the accessor. Unchanged fields keep
   * their stored bytes, and each changed variant is encoded anew. sourcePos walks the old record
   * and targetPos the new one, so a field that changes size shifts all later fields. building is
   * true only during the build.
   */
  final void packRowBuffer() {
    this.building = true;
    this.rowId = this.rowIdAt(0L);
    int count = this.rowBuffer.variants.length;
    int firstChanged = 0;
    int changedEnd = 0;
    RowVariant[] variants = this.rowBuffer.variants;
    int headerLength = this.accessor.getHeaderLength();
    int sourcePos = headerLength + 2;
    int targetPos = sourcePos;
    // A dirty buffer gets a new header holding the auto-increment value as an ASCII long. The two
    // bytes after the old header are copied behind it. The new header may be shorter or longer
    // than the old (id 0 takes one byte, id 1 two): the fields are read after the old one and
    // written after the new one.
    if (this.rowBuffer.dirty) {
      int packedLength = DbxFieldPacker.packAsciiLong(this.rowBuffer.data, 0, variants[this.storeTable.autoIncColumn].getAsLong(), true);
      System.arraycopy(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index + headerLength, this.rowBuffer.data, packedLength, 2);
      headerLength = packedLength;
      targetPos = headerLength + 2;
    } else {
      // Header unchanged: the id and the two bytes after it are copied as stored.
      System.arraycopy(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index, this.rowBuffer.data, 0, sourcePos);
    }

    // The two bytes after the header, however filled, then take rowBuffer.columnCount.
    Packer.packShort(this.rowBuffer.data, headerLength, this.rowBuffer.columnCount);
    for (int column = 0; column < count; column++) {
      int fieldLength = this.columns[this.firstColumn + column].seekTo(sourcePos);
      RowVariant variant = variants[column];
      // The codec's position becomes the field's new offset. Every eighth column from 8 records
      // its offset in groupOffsets, which appendGroupOffsets writes after the fields of rows with
      // more than 7 columns.
      this.columns[this.firstColumn + column].position = targetPos;
      if (column > 7 && (column & 7) == 0) {
        this.groupOffsets[column >> 3] = targetPos;
      }

      if (!variant.changed) {
        System.arraycopy(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index, this.rowBuffer.data, targetPos, fieldLength);
        targetPos += fieldLength;
      } else {
        // firstChanged holds the old start of the first changed field; 0 can mean none, since
        // sourcePos starts at headerLength + 2.
        if (firstChanged == 0) {
          firstChanged = sourcePos;
        }

        // A changed field that held a blob gives its old blob to the blob store under this row id
        // before the new value is encoded.
        if (this.columns[this.firstColumn + column].isBlob(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index)) {
          int blobLength = DbxFieldPacker.getBlobLength(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index);
          this.blobStore.putBlob(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index, this.rowId, this.firstColumn + column, blobLength);
        }

        targetPos += this.columns[this.firstColumn + column].encodeFrom(this.rowBuffer.data, targetPos, variant);
        changedEnd = sourcePos + fieldLength;
      }

      sourcePos += fieldLength;
    }

    // trailerOffset keeps the old record's end of fields; rows of 7 or fewer columns have no group
    // offsets, so it is 0.
    if (count > 7) {
      this.rowBuffer.trailerOffset = sourcePos;
      targetPos = this.appendGroupOffsets(this.rowBuffer.data, targetPos);
    } else {
      this.rowBuffer.trailerOffset = 0;
    }

    this.rowBuffer.dataLength = targetPos;
    // The old record's changed range, from the start of the first changed field to the end of the
    // last. With a 2-byte header, fields of 4, 5 and 3 bytes and only the middle one changed, the
    // range is 8 to 13.
    this.rowBuffer.flagBits = firstChanged;
    this.rowBuffer.version = changedEnd;
    this.building = false;
  }

  /**
   * Splices the pending write into the record under the accessor, up to its cursor less trim. The
   * first start bytes are kept, insertBytes overwrite as many bytes, and skipLength more bytes are
   * left out. With start 10, 3 insert bytes, skipLength 2 and end 30: 0–10 from the record, 10–13
   * inserted, 13–28 from 15–30; dataLength 28, flagBits 10, version 15.
   */
  final void copyRowBytes(byte[] data, int trim) {
    PendingWrite pending = this.rowBuffer.fileInfo;
    int skipLength = pending.skipLength;
    byte[] insertBytes = pending.insertBytes;
    int start = pending.offset;
    byte[] trailer = pending.trailer;
    byte[] target = this.rowBuffer.data;
    int end = this.accessor.getCursor() - trim;
    this.rowBuffer.flagBits = start;
    this.rowBuffer.version = start + insertBytes.length + skipLength;
    this.rowBuffer.dataLength = end - skipLength;
    // the row's status short is rewritten (RecordPage.rewriteInPlace) only for a write that sets
    // it, not with the status the table's last write left (prepareUpdate2, prepareDelete2)
    this.rowBuffer.deleted = (pending.flags & 8) != 0;
    if (this.rowBuffer.deleted) {
      // Only a write that sets the status also takes the pending column count.
      this.rowBuffer.columnCount = pending.columnCount;
    }

    // A trailer overwrites the last trailer.length bytes of the new row; after the copy,
    // trailerOffset moves on by skipLength.
    if (trailer != null) {
      this.rowBuffer.trailerOffset = this.rowBuffer.dataLength - trailer.length;
    } else {
      this.rowBuffer.trailerOffset = 0;
    }

    this.accessor.getHeaderLength();
    System.arraycopy(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index, target, 0, start);
    System.arraycopy(insertBytes, 0, target, start, insertBytes.length);
    int copied = start + insertBytes.length;
    System.arraycopy(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index + copied + skipLength, target, start + insertBytes.length, end - copied - skipLength);
    if (trailer != null) {
      System.arraycopy(trailer, 0, target, this.rowBuffer.trailerOffset, trailer.length);
      this.rowBuffer.trailerOffset += skipLength;
    }
    // the whole row, which StoreRowState.applyUpdate inserts again when it does not fit in place
    this.update.key = target;
    this.update.keyLength = this.rowBuffer.dataLength;

  }

  private final boolean variantsEqual(Variant first, Variant second) {
    // For variant type 12, two values are equal only when getInputStream returns the same object;
    // other types use equals.
    return first.getType() == 12 ? first.getInputStream() == second.getInputStream() : first.equals(second);
  }

  final void resetOffset() {
    this.offset = 0;
  }

  final int getOffset() {
    return this.offset;
  }

  final void setOffset(int offset) {
    this.offset = offset;
  }

  final void loadRowBytes(byte[] data) {
    // All of data becomes the row and its compared part, with every column counted; bytes must
    // already hold data.length bytes.
    System.arraycopy(data, 0, this.bytes, 0, data.length);
    this.bufferEnd = data.length;
    this.bufferLimit = data.length;
    this.rowCount = this.columns.length;
  }

  final void copyRowFrom(DataStoreRowCursor source) {
    // Takes source's buffer, then ends the compared part where the accessor finds the record
    // start, and counts two fewer columns.
    this.copyStateFrom(source);
    this.bufferLimit = this.accessor.findRecordStart(this.bytes, this.bufferEnd);
    this.rowCount -= 2;
  }

  final void recomputeEnd() {
    this.bufferLimit = this.accessor.findRecordStart(this.bytes, this.bufferEnd);
  }

  final void writeRowInt(long value) {
    // Written where the accessor finds the record start: a six-byte long with longFields,
    // otherwise an int cut from the long.
    if (this.storeTable.longFields) {
      Packer.packSixByteLong(this.bytes, this.accessor.findRecordStart(this.bytes, this.bufferEnd), value);
    } else {
      DbxFieldPacker.packInt(this.bytes, this.accessor.findRecordStart(this.bytes, this.bufferEnd), (int) value);
    }

  }

  final long readRowInt() {
    // seekBack positions the accessor first; the value is read in the same width writeRowInt
    // writes.
    this.accessor.seekBack();
    int pos = ((ColumnDescriptor) this.accessor).index;
    return this.storeTable.longFields ? Packer.unpackSixByteLong(((ColumnDescriptor) this.accessor).source, pos) : (long) DbxFieldPacker.unpackInt(((ColumnDescriptor) this.accessor).source, pos);
  }

  /**
   * Reads a stored counter at the accessor's place when atCurrent is set, else in column
   * columns.length - 2 of a new generation. A negative stored value returns false and changes
   * nothing. The new value is value, plus one once value reaches limit, and is written only if it
   * differs: current 5, value 9, limit 9 writes 10.
   */
  final boolean advanceSequence(ConnectionBinding binding, RecordPage page, boolean atCurrent, long value, long limit) {
    int pos;
    if (atCurrent) {
      this.accessor.seekBack();
      pos = ((ColumnDescriptor) this.accessor).index;
    } else {
      int column = this.columns.length - 2;
      this.newGen();
      int columnOffset = this.sizeOf(column);
      this.accessor.expandPrefix(0, 0);
      pos = columnOffset + ((ColumnDescriptor) this.accessor).index;
    }

    long current;
    current = this.storeTable.longFields ? Packer.unpackSixByteLong(((ColumnDescriptor) this.accessor).source, pos) : (long) DbxFieldPacker.unpackInt(((ColumnDescriptor) this.accessor).source, pos);
    if (current >= 0L) {
      long next = value;
      if (value >= limit) {
        next += 1L;
      }

      if (current != next) {
        // With a binding the change is logged before the bytes are written. A six-byte value is
        // logged as the int at pos + 2 (its low four bytes); only when bits above 32 differ is the
        // int at pos, bits 16 to 47, logged too.
        if (binding != null) {
          if (this.storeTable.longFields) {
            binding.log.writeLogUpdateInt(page.page, pos + 2, (int) current, (int) next);
            if (current >> 32 != next >> 32) {
              binding.log.writeLogUpdateInt(page.page, pos, (int) (current >> 16), (int) (next >> 16));
            }
          } else {
            binding.log.writeLogUpdateInt(page.page, pos, (int) current, (int) next);
          }
        }

        if (this.storeTable.longFields) {
          Packer.packSixByteLong(((ColumnDescriptor) this.accessor).source, pos, next);
        } else {
          DbxFieldPacker.packInt(((ColumnDescriptor) this.accessor).source, pos, (int) next);
        }
      }

      return true;
    } else {
      return false;
    }
  }

  final void clearHook() {
  }

  final int rowEndOffset(int column) {
    // Moves the accessor to the column and returns how far its cursor lies past its index.
    this.accessor.expandPrefix(this.sizeOf(column), 1);
    return this.accessor.getCursor() - ((ColumnDescriptor) this.accessor).index;
  }

  final void writeBlob(int column, BlobStream stream, int length) {
    this.newGen();
    // Positions the accessor on the column in a new generation, then lets the stream open a block
    // of length bytes there.
    this.accessor.expandPrefix(this.sizeOf(column), 1);
    stream.openBlock(this.accessor, length);
  }

  final void writeTo(RowWriter writer) {
    // Writes only the compared part, up to bufferLimit.
    writer.write(this.bytes, this.bufferLimit);
  }

  private boolean resetState(boolean dirty) {
    // Always returns true, so matchKeyRow can call it inside its condition.
    this.blobState = -1;
    this.charState = -1;
    this.dirty = dirty;
    this.pendingByte = 0;
    return true;
  }

  // mode 1: single byte, 2: two bytes, 3: pending high byte plus one byte
  private char readCharAt(byte[] data, int pos, int mode) {
    // Big-endian: mode 2 joins two bytes, mode 3 joins the byte held from the last call with the
    // next byte, and any other mode gives 0.
    char result;
    switch (mode) {
      case 1:
        result = (char) (data[pos] & 255);
        break;
      case 2:
        result = (char) ((char) (data[pos] & 255) << 8 | (char) data[pos + 1] & 255);
        break;
      case 3:
        result = (char) ((char) (this.pendingByte & 255) << 8 | (char) data[pos] & 255);
        break;
      default:
        result = 0;
    }

    return result;
  }

  /**
   * Compares length characters of data with key; both positions start one before the first byte,
   * as every loop pre-increments. ignoreCase folds a–z to upper case by clearing bit 0x20. In
   * cacheMode -16377 bytes must match exactly, but a mismatch passes when the key holds two zero
   * bytes from there. Otherwise both sides are decoded as characters.
   */
  private final boolean compareBytes(boolean ignoreCase, byte[] data, int dataPos, byte[] key, int keyPos, int length) {
    if (ignoreCase) {
      length++;
      while (--length > 0) {
        keyPos++;
        byte keyByte = key[keyPos];
        dataPos++;
        if (keyByte != data[dataPos]) {
          byte upperKey = key[keyPos];
          if (upperKey >= 97 && upperKey <= 122) {
            upperKey &= 0xdf;
          }
          byte upperData = data[dataPos];
          if (upperData >= 97 && upperData <= 122) {
            upperData &= 0xdf;
          }
          if (upperKey != upperData) {
            return false;
          }
        }
      }
    } else if (this.cacheMode == -16377) {
      length++;
      while (--length > 0) {
        keyPos++;
        byte keyByte = key[keyPos];
        dataPos++;
        if (keyByte != data[dataPos]) {
          if (key[keyPos] == 0 && key[keyPos + 1] == 0) {
            return true;
          }

          return false;
        }
      }
    } else {
      // a -1 byte switches the stream from single-byte to two-byte characters
      keyPos++;
      // blobState tracks the key and charState the data. Both persist in fields, so a two-byte
      // character split at the end of one call finishes in the next: its first byte waits in
      // pendingByte with charState 1, and mode 3 joins it with the next byte.
      int keyStart = keyPos;
      dataPos++;
      int dataStart = dataPos;
      while (keyPos - keyStart < length && dataPos - dataStart < length) {
        char keyChar;
        switch (this.blobState) {
          case -1:
            if (key[keyPos] == -1) {
              keyPos++;
              if (keyPos - keyStart < length - 1) {
                keyChar = this.readCharAt(key, keyPos, 2);
                keyPos += 2;
                this.blobState = 0;
                break;
              }
              return true;
            }
            keyChar = this.readCharAt(key, keyPos, 1);
            keyPos++;
            break;
          case 0:
            if (keyPos - keyStart < length - 1) {
              keyChar = this.readCharAt(key, keyPos, 2);
              keyPos += 2;
              break;
            }
            return true;
          default:
            keyChar = '\0';
            break;
        }

        char dataChar;
        switch (this.charState) {
          case -1:
            if (data[dataPos] == -1) {
              // A key character of 0xff or more must meet a two-byte data character, and a smaller
              // one a single-byte character; any other pairing fails at once.
              if (keyChar < '\u00ff') {
                return false;
              }
              dataPos++;
              if (dataPos - dataStart < length - 1) {
                dataChar = this.readCharAt(data, dataPos, 2);
                dataPos += 2;
                this.charState = 0;
                break;
              }
              if (dataPos - dataStart == length - 1) {
                this.pendingByte = data[dataPos];
                this.charState = 1;
                return true;
              }
              this.charState = 0;
              return true;
            }
            if (keyChar >= '\u00ff') {
              return false;
            }
            dataChar = this.readCharAt(data, dataPos, 1);
            dataPos++;
            break;
          case 0:
            if (keyChar < '\u00ff') {
              return false;
            }
            if (dataPos - dataStart < length - 1) {
              dataChar = this.readCharAt(data, dataPos, 2);
              dataPos += 2;
              break;
            }
            this.pendingByte = data[dataPos];
            this.charState = 1;
            return true;
          case 1:
            if (keyChar < '\u00ff') {
              return false;
            }
            dataChar = this.readCharAt(data, dataPos, 3);
            dataPos++;
            this.charState = 0;
            break;
          default:
            dataChar = '\0';
            break;
        }

        // Equal, or equal after Character.toUpperCase: key 'a' 'b' against data 'A' 'B' passes.
        if (keyChar != dataChar && Character.toUpperCase(keyChar) != Character.toUpperCase(dataChar)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Positions the accessor on the column and compares length bytes with the key. A fixed codec
   * under collation uses compareBytes, case-folded when codec flag 4 is set, after clearing state
   * left dirty by matchKeyRow. Otherwise the bytes must be exactly equal, and length 0 matches.
   */
  final boolean matchColumn(ColumnCodec codec, int column, byte[] key, int keyPos, int length, boolean useCollation) {
    this.accessor.expandPrefix(this.sizeOf(column), length);
    byte[] source = ((ColumnDescriptor) this.accessor).source;
    int pos = ((ColumnDescriptor) this.accessor).index;
    if (codec.isFixed() && useCollation) {
      if (this.dirty) {
        this.resetState(false);
      }
      return this.compareBytes((codec.flags & 4) != 0, source, pos - 1, key, keyPos - 1, length);
    }

    length++;
    pos--;
    keyPos--;
    while (--length > 0) {
      pos++;
      byte value = source[pos];
      keyPos++;
      if (value != key[keyPos]) {
        return false;
      }
    }

    return true;
  }

  // returns 0 if the row matches, -1 otherwise
  final int matchKeyRow(byte[] data, int pos, int end) {
    // Checks one stored row, data from pos to end, against the key values in the codecs of the
    // columns listed in indexes. A prefixed row's fields start after its id header (1 plus the
    // first byte's low five bits) and the row short. column and pos only move forward, so the walk
    // relies on indexes being ascending.
    int blobPos = -1;
    int blobIndex = -1;
    int rowStart = pos;
    if (this.prefixed) {
      pos += 1 + (data[pos] & 31) + 2;
    }

    int column = 0;
    for (int keyIndex = 0; keyIndex < this.indexes.length; ++keyIndex) {
      int target = this.indexes[keyIndex];
      ColumnCodec codec = this.columns[target + this.firstColumn];
      if (target > 0) {
        // jump through the group offset table stored at the end of the row
        if (this.prefixed && target > 7 && target > column + 7) {
          // A target more than seven columns ahead jumps to target rounded down to a multiple of
          // 8. Group g's offset is two big-endian bytes at end - 2g, relative to rowStart. For
          // target 19 from column 0, it reads at end - 4 and walks columns 16 to 18.
          column = target & -8;
          int tablePos = end - (column >> 2);
          int high = (data[tablePos] & 255) << 8;
          tablePos++;
          pos = (high | data[tablePos] & 255) + rowStart;
        }

        for (; column < target; ++column) {
          pos += this.columns[column + this.firstColumn].sizeOf(data, pos);
        }
      }

      int header = codec.peekHeader(data, pos);
      // A header differing from the codec's tag fails, unless the codec's kind equals index or the
      // field is a blob (header bits 120 equal 8).
      if (codec.tag != header && codec.kind != this.index && (header & 120) != 8) {
        return -1;
      }

      if ((header & 120) == 8) {
        // The blob length must equal the key's, or, for a codec whose kind equals index, be
        // longer. The first blob key's index and position are kept, so blobs are checked only
        // after every other key field matched.
        int blobLength = DbxFieldPacker.getBlobLength(data, pos);
        if (blobLength != codec.valueEnd) {
          if (codec.kind != this.index) {
            return -1;
          }

          if (blobLength < codec.valueEnd) {
            return -1;
          }
        }

        if (blobIndex == -1) {
          blobIndex = keyIndex;
          blobPos = pos;
        }
      } else {
        int remaining = codec.valueEnd;
        int keyPos = codec.valueStart - 1;
        byte[] key = codec.buffer;
        int length;
        int valuePos;
        // Header 16 reads an unsigned short length with the value three bytes on. Headers 0 and
        // 144 take the key's own length, and any other header keeps the length in its low five
        // bits. valuePos stays one before the value.
        if (header == 16) {
          length = Packer.unpackUnsignedShort(data, pos);
          valuePos = pos + 3 - 1;
        } else if (header == 0) {
          length = remaining;
          valuePos = pos;
        } else if (header == 144) {
          length = remaining;
          valuePos = pos - 1;
        } else {
          length = data[pos] & 31;
          valuePos = pos;
        }

        if (codec.isFixed()) {
          // The length must equal the key's, except that a codec whose kind equals index may be
          // longer, matching the key as a prefix. Under blobMatch the bytes go through
          // compareBytes with fresh state.
          if (length != remaining && (codec.kind != this.index || remaining > length)) {
            return -1;
          }

          if (codec.isFixed() && this.blobMatch) {
            if (this.resetState(true) && !this.compareBytes((codec.flags & 4) != 0, data, valuePos, key, keyPos, remaining)) {
              return -1;
            }
          } else {
            remaining++;
            while (--remaining > 0) {
              valuePos++;
              byte value = data[valuePos];
              keyPos++;
              if (value != key[keyPos]) {
                return -1;
              }
            }
          }
        } else {
          if (length != remaining) {
            return -1;
          }

          remaining++;
          while (--remaining > 0) {
            valuePos++;
            byte value = data[valuePos];
            keyPos++;
            if (value != key[keyPos]) {
              return -1;
            }
          }
        }
      }
    }

    if (blobIndex != -1) {
      // Each blob field goes to writeBlobData with the key bytes. A header-12 reference passes its
      // own internal row and ordinal -1. Other blobs pass this row's id and the column ordinal,
      // and any refusal fails the row.
      int blobScan = blobPos;
      long row = this.readKeyLong(data, rowStart);
      int blobColumn = this.indexes[blobIndex];
      for (int keyIndex = blobIndex; keyIndex < this.indexes.length; ++keyIndex) {
        int target = this.indexes[keyIndex];
        ColumnCodec codec = this.columns[target + this.firstColumn];
        if (keyIndex > blobIndex) {
          if (this.prefixed && target > 7 && target > blobColumn + 7) {
            blobColumn = target & -8;
            int tablePos = end - (blobColumn >> 2);
            int high = (data[tablePos] & 255) << 8;
            tablePos++;
            blobScan = (high | data[tablePos] & 255) + rowStart;
          }

          for (; blobColumn < target; ++blobColumn) {
            blobScan += this.columns[blobColumn + this.firstColumn].sizeOf(data, blobScan);
          }
        }

        int ordinal = target + this.firstColumn;
        byte header = data[blobScan];
        if (codec.isBlob(data, blobScan)) {
          long blobRow;
          int blobOrdinal;
          if (header == 12) {
            blobRow = Packer.getBlobRefInternalRow(data, blobScan);
            blobOrdinal = -1;
          } else {
            blobRow = row;
            blobOrdinal = ordinal;
          }

          if (!this.blobStore.writeBlobData(codec, codec.buffer, codec.valueStart, codec.valueEnd, blobRow, blobOrdinal, this.blobMatch)) {
            return -1;
          }
        }
      }
    }

    return 0;
  }

  final int compareRange(int start, byte[] key, int keyPos, int length) {
    // Compares length bytes from start with the key, never past bufferLimit. The first unequal
    // byte gives 2 if the buffer's byte is larger unsigned, 257 if smaller. A range cut at
    // bufferLimit gives 768 when fewer than keyCount columns are packed, or a column is partial in
    // cacheMode -16377, and 513 otherwise.
    this.savedOffset = this.matchPos;
    byte[] data = this.bytes;
    int pos = start;
    int end = pos + length;
    if (end > this.bufferLimit) {
      end = this.bufferLimit;
    }

    while (pos < end) {
      if (data[pos] != key[keyPos]) {
        this.matchPos = pos;
        return (data[pos] & 255) - (key[keyPos] & 255) > 0 ? 2 : 257;
      }

      ++pos;
      ++keyPos;
    }

    this.matchPos = pos;
    if (start + length > this.bufferLimit) {
      if (this.rowCount < this.keyCount) {
        return 768;
      }

      if (this.index != -1 && this.cacheMode == -16377) {
        return 768;
      }
    }

    return 513;
  }

  final int compareKey(PrefixPage page) {
    // Once an earlier compare reached the page's count, only the rest is compared, from there
    // against page.data; otherwise the whole key is compared from 0 against the filled buffer.
    if (this.matchPos >= page.count) {
      return this.compareRange(page.count, page.data, page.getBufferPos(), page.getCursor());
    }
    return this.compareRange(0, page.fillBuffer(), 0, page.getEndOffset());
  }

  final void resetMatch() {
    this.savedOffset = 0;
    this.matchPos = 0;
  }

  final void packRowId(long row) {
    // a row opens with its id, then the row's short (loadRowWithSeq, packRowBuffer)
    super.bufferEnd = DbxFieldPacker.packAsciiLong(super.bytes, 0, row, true);
    // The id alone is the compared part, counted as one column.
    super.bufferLimit = super.bufferEnd;
    super.rowCount = 1;
  }

  /**
   * Whether a key column packed in the buffer is null.
   */
  final boolean hasNullKey() {
    int pos = 0;
    // The null flag is the high bit of a field's first byte. The walk stops at the fewer of the
    // packed columns and the key columns, skipping fields by codec size from firstColumn.
    for (int column = 0; column < this.rowCount && column < this.keyCount; ++column) {
      if ((this.bytes[pos] & 0x80) != 0) {
        return true;
      }
      pos += this.columns[column + this.firstColumn].sizeOf(this.bytes, pos);
    }
    return false;
  }

  /**
   * Drops the row id after the key columns, so a search finds the first row with the key.
   */
  final void stripRowId() {
    // Only a buffer holding every key column is cut. rowCount becomes keyCount - 1, and both ends
    // lose the pointer width pointerSize gives for longFields.
    if (this.rowCount >= this.keyCount && this.keyCount > 0) {
      this.rowCount = this.keyCount - 1;
      this.bufferLimit -= StoreRowState.pointerSize(this.storeTable.longFields);
      this.bufferEnd = this.bufferLimit;
    }
  }

  /**
   * Whether column is the one searched for by a partial value (see setRowOffset).
   */
  final boolean isPartialColumn(int column) {
    return this.index != -1 && this.index == column + this.firstColumn;
  }

  /**
   * Takes length bytes of an encoded key or row from data as this cursor's row.
   */
  final void setKey(boolean prefixed, byte[] data, int offset, int length) {
    if (length > this.bytes.length) {
      // A longer key gets a new buffer with 64 spare bytes; the old contents are not kept, as only
      // the new bytes are copied in.
      this.bytes = new byte[length + 64];
    }
    System.arraycopy(data, offset, this.bytes, 0, length);
    // a table's keys open with the row id as its rows do, an inner block's as a row's (Cursor.init);
    // the records of a store without row ids (the directory, an index) have no such header
    this.prefixed = DataStore.hasRowIds(this.cacheMode);
    this.bufferEnd = this.bufferLimit = length;
    if (DataStore.hasRowIds(this.cacheMode)) {
      // and it is found by its id alone (loadRowWithSeq), not by the values after it
      this.bufferLimit = Math.min(length, 1 + (this.bytes[0] & 31));
    } else if (this.cacheMode == -16383) {
      // a blob's chunk by its id, kind and number, as streamBlobData packs it, not by its bytes (an
      // id is given again once its blob is removed)
      this.bufferLimit = Math.min(length, this.getKeyEnd(this.bytes, 0, this.keyCount));
    }
    // All key columns count as present, and newGen starts a new generation for the search.
    this.rowCount = this.keyCount;
    this.newGen();
  }

  /**
   * Packs count values from offset as the key to search for.
   */
  final void setKey(RowVariant[] values, int offset, int count) {
    // With no ordinal map, codecs come from columns[0] on, without firstColumn, and values in
    // order.
    this.packRowValues(null, null, values, offset, count, false);
  }

  /**
   * Reads every column of the current row into values.
   */
  final void getRow(RowVariant[] values) {
    for (int column = 0; column < values.length; ++column) {
      // Reads values.length columns, each offset by firstColumn.
      this.setColumnVariant(column, values[column]);
    }
  }

  /**
   * Transcodes the listed source columns, in ordinals order, from each codec's position in the
   * source row. If the buffer is still two or more short of keyCount, one pointer width is added.
   * Then the source's id header is appended, plus a byte repeating its first byte; that counts as
   * one more key column while columns are short.
   */
  final void copyColumnsFrom(DataStoreRowCursor source, int[] ordinals) {
    byte[] sourceBytes = ((Cursor) source).bytes;
    int base = 0;
    this.rowCount = ordinals.length;
    this.bufferEnd = 0;

    for (int column = 0; column < this.rowCount; ++column) {
      int ordinal = ordinals[column];
      ColumnCodec codec = ((Cursor) source).columns[ordinal + source.firstColumn];
      super.bufferEnd += super.columns[column].transcode(codec, sourceBytes, base + codec.position, true, this.bytes, super.bufferEnd);
    }

    if (this.rowCount + 1 < this.keyCount) {
      ++this.rowCount;
      this.bufferEnd += StoreRowState.pointerSize(this.storeTable.longFields);
    }

    this.bufferLimit = this.bufferEnd;
    int headerLength = (sourceBytes[0] & 31) + 1;
    System.arraycopy(sourceBytes, 0, this.bytes, this.bufferEnd, headerLength);
    this.bytes[this.bufferEnd + headerLength] = this.bytes[this.bufferEnd];

    this.bufferEnd += headerLength + 1;
    if (this.rowCount < this.keyCount) {
      ++this.rowCount;
      this.bufferLimit = this.bufferEnd;
    }
  }

  final void copyColumnsPacked(DataStoreRowCursor source, int[] ordinals) {
    // writeKeys returns the end of what it packed, which also ends the compared part.
    this.bufferEnd = this.writeKeys(source, ordinals, ordinals.length, 0, true, this.bytes, 0);
    this.bufferLimit = this.bufferEnd;
  }

  final void copyStateFrom(DataStoreRowCursor source) {
    // Copies ends, column count and bytes up to bufferEnd; this.bytes must already be long enough.
    this.bufferEnd = source.bufferEnd;
    this.bufferLimit = source.bufferLimit;
    this.rowCount = source.rowCount;
    System.arraycopy(source.bytes, 0, this.bytes, 0, this.bufferEnd);
  }

  /**
   * Takes source's current row, whole and with its row id, as this cursor's row, which add then
   * puts in this cursor's table.
   */
  final void copyRow(DataStoreRowCursor source, boolean save) {
    // a table's rows are kept whole on its pages (no key prefix is shared between them)
    PrefixPage entry = source.storeTable.entryReader;
    this.setOffset(0);
    this.setKey(true, entry.data, entry.recordOffset, entry.recordLength);
  }

  final void appendBytes(byte[] data, int start, int length, int advance) {
    // The end moves by advance, not by length.
    System.arraycopy(data, start, this.bytes, this.bufferEnd, length);
    this.bufferEnd += advance;
  }

  final void skipBytes(int count) {
    this.bufferEnd += count;
  }

  /**
   * Lets out write a chunk's bytes in place, right after the key that setKey packed; the chunk's
   * length is then counted in with skipBytes.
   */
  final void writeRecord(CursorOutputStream out) {
    out.attachBuffer(this.bytes, this.bufferEnd);
  }

  /**
   * Starts an empty row of count columns from column first for the given row id; loadRow then
   * packs the values.
   */
  final void copyColumns(long row, int first, int count) {
    this.resetState();
    this.rowId = row;
    this.allocateRow(first + count);
  }

  final void flushHook() {
  }

  final void setColumnValue(int column, Variant value) {
    // Finds the field by walking every column before it from offset 0, including those before
    // firstColumn, then encodes the value there in place.
    int pos = 0;
    int ordinal = column + this.firstColumn;
    for (int current = 0; current < ordinal; ++current) {
      pos += this.columns[current].sizeOf(this.bytes, pos);
    }

    this.columns[ordinal].encodeFrom(this.bytes, pos, value);
  }

  final int packColumnValue(int column, byte[] data, int pos, Variant value) {
    // Returns the encoded length so the caller can advance its pos.
    return this.columns[column + this.firstColumn].encodeFrom(data, pos, value);
  }

  /**
   * Packs the values chosen by ordinals in column order from firstColumn, noting each codec's
   * position. Only columns below keyCount count as key columns and move bufferLimit, so the
   * compared part ends after the last key column.
   */
  final void setRowValues(int[] ordinals, Variant[] values) {
    this.indexes = this.indexes;
    this.bufferEnd = 0;
    this.rowCount = 0;
    for (int column = 0; column < ordinals.length; ++column) {
      Variant value = values[ordinals[column]];
      ColumnCodec codec = this.columns[column + this.firstColumn];
      codec.position = this.bufferEnd;
      this.bufferEnd += codec.encodeFrom(this.bytes, this.bufferEnd, value);
      if (column < this.keyCount) {
        ++this.rowCount;
        this.bufferLimit = this.bufferEnd;
      }
    }

  }

  /**
   * Packs count values from valueOff into fromBytes (the buffer when null), noting each codec's
   * position. With from given, codecs are found by ordinal plus firstColumn; without it, by index
   * alone. bound is cleared in finally, also on failure. keyCount 2 with three unmapped values
   * leaves rowCount 2 and bufferLimit after the second field.
   */
  final void packRowValues(int[] from, byte[] fromBytes,
          Variant[] values, int valueOff, int count, boolean fillKeys) {
    try {
      super.bound = true;
      super.indexes = from;
      super.bufferEnd = 0;
      if (fromBytes == null) {
        fromBytes = super.bytes;
      }

      super.rowCount = 0;
      for (int column = 0; column < count; ++column) {
        Variant value = values[valueOff + column];
        int ordinal;
        ColumnCodec codec;
        if (from != null) {
          ordinal = from[column];
          codec = super.columns[ordinal + super.firstColumn];
        } else {
          ordinal = column;
          codec = super.columns[ordinal];
        }

        codec.position = super.bufferEnd;
        super.bufferEnd += codec.encodeVariant(fromBytes, super.bufferEnd, value);
        if (ordinal < super.keyCount) {
          ++super.rowCount;
          super.bufferLimit = super.bufferEnd;
        }
      }

      if (fillKeys) {
        super.rowCount = super.keyCount;
      }

    } finally {
      super.bound = false;
    }
  }

  final void loadRow(long row, Variant[] values, int count) {
    // building is true only while the values are packed.
    this.building = true;
    this.rowId = row;
    this.packValues(values, 0, count);
    this.building = false;
  }

  final void loadRowWithSeq(long row, short sequence, Variant[] values) {
    // The row opens with its id, then the sequence short, then the values from two bytes after the
    // id.
    this.packRowId(row);
    int idEnd = this.bufferLimit;
    Packer.packShort(this.bytes, this.bufferLimit, sequence);
    this.building = true;
    this.rowId = row;
    // an autoincrement column given no value takes the row id, which it holds
    if (this.storeTable.autoIncColumn > -1 && values[this.storeTable.autoIncColumn].isNull())
      values[this.storeTable.autoIncColumn].setAsObject(Long.valueOf(row), values[this.storeTable.autoIncColumn].getSetType());
    this.packValues(values, this.bufferLimit + 2, values.length);
    // Rows of more than 7 columns end with the group offsets that matchKeyRow jumps through.
    if (values.length > 7)
      this.bufferEnd = this.appendGroupOffsets(this.bytes, this.bufferEnd);
    // the row is found by its id alone, so a row of an id in use is refused (insertRecord)
    this.bufferLimit = idEnd;
    this.building = false;
  }

  final void setColumnVariant(int column, Variant value) {
    this.columns[column + this.firstColumn].decodeInto(this.sizeOf(column + this.firstColumn), value);
  }

  final void setColumnValueAt(int column, Variant value) {
    ColumnCodec codec = this.columns[column + this.firstColumn];
    // Uses the position noted at the last pack (packRowBuffer, setRowValues, packRowValues),
    // without walking the row.
    codec.decodeInto(codec.position, value);
  }

  final void setFieldVariant(ColumnCodec codec, Variant value) {
    // Encodes into the record under the accessor at its current index.
    codec.encodeFrom(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index, value);
  }

  final ColumnCodec getColumnAt(int column) {
    ColumnCodec codec = this.columns[column + this.firstColumn];
    // Moves the accessor to the codec's noted position before returning it.
    this.accessor.expandPrefix(codec.position, 0);
    return codec;
  }

  /**
   * Prints each value plus a colon, advancing by the lengths decodeInto returns. At least one
   * column is printed, and a partial row stops at keyCount unless allColumns is set.
   */
  final void dumpRow(PrintStream out, boolean allColumns) {
    Variant value = new Variant();
    int pos = 0;
    int column = 0;

    do {
      pos += this.columns[column].decodeInto(pos, value);
      out.print(String.valueOf(String.valueOf(value.toString())).concat(":"));
      column++;
    } while (column < this.columns.length && (allColumns || !this.partial || column < this.keyCount));

    out.println("");
  }

  final String describeRow(boolean allColumns, boolean headersOnly) {
    // A partial row of a table, an inner block's entry, is its child's first row cut to the key's
    // length: only its row id, the key, is whole there (setKey).
    if (this.partial && this.prefixed) {
      return ":" + this.getThisInternalRow(0);
    }

    Variant value = new Variant();
    int start = 0;
    int pos = 0;
    FastStringBuffer buffer = new FastStringBuffer(32);
    int column = 0;

    do {
      // Headers-only mode applies from firstColumn, except columns 0–2 of a store of type -16383
      // and the fixedCount column. ":n" marks a header with its high bit set, ":l" plus the length
      // marks header 8, and anything else is shown as ":h" plus hex, so 0x14 gives ":h14".
      if (headersOnly && column >= this.firstColumn
              && (((StoreRowState) this.storeTable).storeType != -16383 || column > 2)
              && column != this.fixedCount) {
        start = pos = this.sizeOf(column);
        this.columns[column].decodeInto(pos, value);
        if ((this.columns[column].headerByte & 128) != 0) {
          buffer.append(":n");
        } else if (this.columns[column].headerByte == 8) {
          buffer.append(":l");
          buffer.append(Integer.toString(this.columns[column].lengthAt(start)));
        } else {
          buffer.append(":h");
          buffer.append(Integer.toHexString(this.columns[column].headerByte));
        }
      } else {
        this.columns[column].decodeInto(this.sizeOf(column), value);
        buffer.append(":");
        buffer.append(value.toString());
      }

      ++column;
    } while (column < this.columns.length && (allColumns || !this.partial || column < this.keyCount));

    return buffer.toString();
  }

  final boolean hasMoreColumns() {
    return this.rowCount < this.keyCount;
  }

  final int getEndOffset() {
    return this.bufferEnd;
  }

  final boolean hasData() {
    return this.bufferEnd != 0;
  }

  public boolean isTemp() {
    // Reads bit 4 of the key cursor's cacheFlags.
    return (((StoreRowState) this.storeTable).keyCursor.cacheFlags & 4) != 0;
  }

  final void clearBuffer() {
    this.bufferEnd = 0;
    this.bufferLimit = 0;
  }

  final int copyKeyBytes(byte[] target, int pos) {
    // Copies the record's header and the two bytes after it from the accessor into target at pos,
    // returning that count.
    int length = this.accessor.getHeaderLength() + 2;
    for (int i = 0; i < length; ++i) {
      target[pos + i] = ((ColumnDescriptor) this.accessor).source[((ColumnDescriptor) this.accessor).index + i];
    }

    return length;
  }

  /**
   * A prefixed record's id is the ASCII-packed long at pos. In cacheMode 0 with fixed columns, it
   * is the long in the column after them, reached by skipping their sizes. Any other record gives
   * 0.
   */
  private final long readKeyLong(byte[] data, int pos) {
    if (this.prefixed) {
      return DbxFieldPacker.unpackAsciiLong(data, pos);
    } else if (this.cacheMode == 0 && this.fixedCount > 0) {
      int column;
      for (column = 0; column < this.fixedCount; ++column) {
        pos += this.columns[column].sizeOf(data, pos);
      }

      return this.columns[column].decodeLong(pos);
    } else {
      return 0L;
    }
  }

  final void setRowShort(short value) {
    // The short follows the id header, 1 plus the first byte's low five bits long; a first byte of
    // 3 puts it at offset 4.
    int pos = 1 + (this.bytes[0] & 31);
    Packer.packShort(this.bytes, pos, value);
  }

  final short getRowShort() {
    int pos = 1 + (this.bytes[0] & 31);
    return Packer.unpackShort(this.bytes, pos);
  }

  final void writeRowShort(ConnectionBinding binding, CacheEntry entry, short value) {
    // Writes after the header of the record under the accessor; with a binding, the change is
    // logged first.
    int pos = this.accessor.getHeaderLength() + ((ColumnDescriptor) this.accessor).index;
    if (binding != null) {
      binding.log.writeUpdateShort(entry, pos, value);
    }

    Packer.packShort(((ColumnDescriptor) this.accessor).source, pos, value);
  }

  final short readRowShort() {
    int headerLength = this.accessor.getHeaderLength();
    return Packer.unpackShort(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index + headerLength);
  }

  public final void add(RowVariant[] values) {
    // The row state assigns the row id, with flag value 8, before appending.
    this.storeTable.assignRowId(values, (short) 8);
    this.storeTable.appendRow(this);
  }

  public final void add(boolean save) {
    this.newGen();
    this.storeTable.insertRow(this, save);
  }

  public final void add() {
    this.newGen();
    this.storeTable.insertRow(this, true);
  }

  public long getThisInternalRow(int row) {
    this.accessor.getHeaderLength();
    // Reads the id of the record under the accessor, as matchKeyRow reads row ids.
    return this.readKeyLong(((ColumnDescriptor) this.accessor).source, ((ColumnDescriptor) this.accessor).index);
  }

  public long getCurrentPosition() {
    return this.storeTable.currentPosition();
  }

  public long getEstimatedRowCount() {
    return this.getRowCount();
  }

  public final long getRowCount() {
    return this.storeTable.getTotalRows();
  }

  final boolean seekRow(long row) {
    // Like every move, starts a new generation before the row state moves.
    this.newGen();
    return this.storeTable.findRow(row);
  }

  public void goToInternalRow(long row) {
    this.newGen();
    this.storeTable.requireRow(row);
  }

  public final boolean findPosition(long position) {
    this.newGen();
    // Only a position below the row count moves; otherwise false and nothing moves.
    if (position < this.storeTable.getTotalRows()) {
      this.storeTable.moveTo(position);
      return true;
    } else {
      return false;
    }
  }

  public final boolean prior() {
    this.newGen();
    long position = this.storeTable.position - 1;
    // At position 0, returns false without moving.
    if (position > -1) {
      this.findPosition(position);
      return true;
    } else {
      return false;
    }
  }

  public final boolean next() {
    this.newGen();
    return this.storeTable.nextEntry();
  }

  public final boolean first() {
    // Already at 0, the position is refreshed in place; an empty table gives false in both paths.
    if (this.storeTable.currentPosition() != 0) {
      return this.findPosition(0L);
    }

    this.storeTable.refreshPosition(this.storeTable.position);
    return this.storeTable.getTotalRows() > 0;
  }

  private final void resetCursorState() {
    // index -1 means no partial column until setRowOffset sets one.
    this.index = -1;
    this.resetPosition();
  }

  DataStoreRowCursor(DataStoreRowCursor source, ColumnDescriptor page) {
    this.initFrom(source, page);
    this.storeTable = source.storeTable;
    this.resetCursorState();
    // The copy shares the source's table and takes a generation one past the source's.
    this.segGen = source.segGen + 1;
  }

  DataStoreRowCursor(StoreRowState table, int kind, int flags, ColumnCodec[] codecs, int columnBase,
          PrefixPage keyPage, int keyColumns, BlobDataStream blobs, StringEncoder encoder, StringDecoder decoder,
          int options, int mode) {
    this.init(kind, flags, codecs, columnBase, keyPage, keyColumns, blobs, encoder, decoder, options, mode);
    this.storeTable = table;
    this.resetCursorState();
  }
}
