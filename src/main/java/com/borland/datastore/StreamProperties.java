/*
 * Holds the descriptive properties of one stored stream, such as its columns, sort options,
 * foreign keys and triggers, plus a cursor for parsing and writing those properties as comma- or
 * newline-separated text. Reading works on the text field: reset caches its length and sets the
 * mode, then readToken, readInt, readLong and the peek methods advance a shared position through
 * it. appendString and appendBoolean write values in the form that readToken and the numeric
 * readers expect. Getters expose the parsed metadata, and several of them decode bit flags packed
 * into sortOptions.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.TriggerDescriptor;
import com.borland.jb.util.FastStringBuffer;
import com.borland.platform.system.PlatformUtil;

import java.util.Locale;

public class StreamProperties {
  String constraintName;
  boolean pendingFlag;
  com.borland.datastore.StreamProperties copy;
  private int textLength;
  private int position;
  private boolean lengthPrefixed;
  String[] columnNames;
  String[] dataFieldNames;
  TriggerDescriptor[] triggers;
  ForeignKeyDescriptor[] referencingForeignKeys;
  ForeignKeyDescriptor[] referencedForeignKeys;
  long objectId;
  int viewSubType;
  String[] sortColumnNames;
  String sortName;
  boolean caseFlag;
  String viewDefinition;
  String description;
  boolean uniqueFlag;
  int columnCount;
  /**
   * Tri-state flag that starts at -1; isResolvable reports true only when it equals 1.
   */
  int resolvableState = -1;
  DataSetChain indexInfo;
  int keyCount;
  Locale sortLocale;
  int ordinal;
  String hintA;
  String hintB;
  String filterClassName;
  String sortLocaleName;
  String indexName;
  int sortOptions;
  boolean[] descending;
  int limit;
  int version;
  int[] sortIndexes;
  int[] fieldIndexes;
  ColumnMap tableHandle;
  Column[] columns;
  Column[] keyColumns;
  Column[] dataColumns;
  String[] sortFields;
  Locale collationLocale;
  String fileName;
  String alias;
  String text;
  int dataLength;
  int rowCount;
  String tableName;
  long timestamp;
  BlobDataStream fieldHandler;
  int fieldOffset;
  int sizeHint;
  int width;
  ColumnCodec[] indexColumns;
  int numFields;
  int blockCount;
  int extent;
  int queryFlags;
  int streamType;
  StoreOwner owner;
  int writeMode;
  /** The table whose columns an index stream's key columns are looked up in (by name). */
  com.borland.dx.dataset.ReadRow columnSource;

  /**
   * True when the fields hold a row id column besides the columns and the trailing internal row.
   */
  final boolean hasRowIdColumn() {
    return columns != null && indexColumns != null && indexColumns.length > columns.length + 1;
  }

  /**
   * Returns a new array one slot longer with _fk last, copying any existing entries; a null input
   * yields a one-element array. The caller must store the result, because the input array is not
   * changed.
   */
  private final ForeignKeyDescriptor[] appendForeignKey(ForeignKeyDescriptor[] _fks, ForeignKeyDescriptor _fk) {
    ForeignKeyDescriptor[] _newFks;
    if (_fks == null) {
      _newFks = new ForeignKeyDescriptor[1];
    } else {
      _newFks = new ForeignKeyDescriptor[_fks.length + 1];
      System.arraycopy(_fks, 0, _newFks, 0, _fks.length);
    }

    _newFks[_newFks.length - 1] = _fk;
    return _newFks;
  }

  /**
   * The child side adds to referencedForeignKeys and the parent side adds to
   * referencingForeignKeys, so each call appends a duplicate even if the same descriptor is
   * already present.
   */
  final void addForeignKey(ForeignKeyDescriptor _fk, boolean _childSide) {
    if (_childSide) {
      referencedForeignKeys = appendForeignKey(referencedForeignKeys, _fk);
    } else {
      referencingForeignKeys = appendForeignKey(referencingForeignKeys, _fk);
    }

  }

  final void advance(int i) {
    position += i;
  }

  final boolean hasMore() {
    return position < text.length();
  }

  final boolean matchesAhead(String s) {
    boolean flag = text.regionMatches(position, s, 0, s.length());
    return flag;
  }

  /**
   * Returns false once the position reaches the cached textLength, so a caller looping until the
   * separator stops at the end of the text instead of throwing.
   */
  final boolean isNotCharAhead(char c) {
    return position < textLength ? text.charAt(position) != c : false;
  }

  final char peekChar(int i) {
    return text.charAt(position + i);
  }

  // Reads the next token. In length-prefixed mode the length is encoded as
  // hex digits in letters: upper case for leading digits, lower case for the last one.
  final String readToken(int i) {
    position += i;
    int j = 0;
    int k = 0;
    int l;
    String s;
    if (lengthPrefixed) {
      l = position;
      do {
        char c = text.charAt(l);
        if ((c == '\n' || c == ',') && l == position) {
          position++;
          return "";
        }

        k <<= 4;
        k |= (c & -33) - 'A';
        l++;
        if ((c & 0x20) != 0) {
          position = l + k;
          s = text.substring(l, l + k);
          break;
        }
      } while (true);
    } else {
      l = position;
      // Plain mode scans up to the next ',' or '\n', or to the cached end of the text. The
      // position is left on that separator so that the shared position++ below skips it.
      j = textLength;
      do {
        if (l >= j) {
          break;
        }

        char c1 = text.charAt(l);
        if (c1 == ',' || c1 == '\n') {
          break;
        }

        l++;
      } while (true);
      if (l > -1) {
        s = text.substring(position, l);
        position += l - position;
      } else {
        return null;
      }
    }
    position++;
    return s;
  }

  final void appendBoolean(boolean flag, FastStringBuffer buffer) {
    buffer.append(flag ? '1' : '0');
  }

  // In length-prefixed mode the string is preceded by its length in the format read by readToken.
  final void appendString(String s, FastStringBuffer buffer) {
    if (lengthPrefixed) {
      if (s == null) {
        s = "null";
      }

      // The length is masked to 16 bits, which matches the three uppercase nibble positions the
      // loop can emit.
      int i = s.length() & 0xffff;
      if (i > 15) {
        for (int j = 12; j > 0; j -= 4) {
          int k = i >> j;
          if (k != 0) {
            buffer.append((char) ((k & 0xf) + 65));
          }
        }

      }
      buffer.append((char) ((i & 0xf) + 97));
    }
    buffer.append(s);
  }

  /**
   * Parses an optional leading '-' and decimal digits. It consumes the first other character, so
   * "-42," returns -42 and leaves the position past the comma. A '-' is accepted only while the
   * value is still zero.
   */
  final long readLong(int i) {
    long l = 0L;
    int j = 0;
    position += i;
    while (position < textLength) {
      char c = text.charAt(position);
      position++;
      if (c < '0' || c > '9') {
        if (c != '-' || l != 0L) {
          break;
        }

        j = 1;
      }
      if (l == 0L) {
        if (c != '-') {
          l += c - 48;
        }
        continue;
      }

      l *= 10L;
      l += c - 48;
    }

    return j != 0 ? -l : l;
  }

  /**
   * Same parsing as readLong but with int arithmetic.
   */
  final int readInt(int i) {
    int j = 0;
    int k = 0;
    position += i;
    while (position < textLength) {
      char c = text.charAt(position);
      position++;
      if (c < '0' || c > '9') {
        if (c != '-' || j != 0) {
          break;
        }

        k = 1;
      }
      if (j == 0) {
        if (c != '-') {
          j += c - 48;
        }
        continue;
      }

      j *= 10;
      j += c - 48;
    }

    return k != 0 ? -j : j;
  }

  /**
   * Must run after text is assigned and before any read, because textLength is cached here; with
   * null text, the previous length is kept.
   */
  final void reset(boolean lengthPrefixed) {
    position = 0;
    this.lengthPrefixed = lengthPrefixed;
    if (text != null) {
      textLength = text.length();
    }
  }

  public final TriggerDescriptor[] getTriggers() {
    return triggers;
  }

  public final String getPrimaryConstraintName() {
    // Streams of type -32768 report their constraint name, and all other stream types report the
    // index name.
    return streamType == -32768 ? constraintName : indexName;
  }

  public final ForeignKeyDescriptor[] getReferencingForeignKeys() {
    return referencingForeignKeys;
  }

  public final ForeignKeyDescriptor[] getReferencedForeignKeys() {
    return referencedForeignKeys;
  }

  public final String getFilterClassName() {
    return filterClassName;
  }

  public final boolean[] getDescending() {
    return descending;
  }

  /**
   * True only when column i is descending and at least one column is ascending. For example,
   * {true, false} gives true for index 0, while {true, true} gives false for every index.
   */
  public final boolean isDescending(int i) {
    if (descending != null && i < descending.length && descending[i]) {
      for (int j = 0; j < descending.length; j++) {
        if (!descending[j]) {
          return true;
        }
      }

    }
    return false;
  }

  public final long getObjectId() {
    return objectId;
  }

  public final boolean isResolvable() {
    return resolvableState == 1;
  }

  public final int getStreamType() {
    return streamType;
  }

  public final int getViewSubType() {
    return viewSubType;
  }

  public final String getViewDefinition() {
    return viewDefinition;
  }

  public final String getIndexName() {
    return indexName;
  }

  public final boolean isPrimary() {
    // Primary requires all three bits 2, 4 and 8, so a merely unique index (bit 2 alone) does not
    // qualify.
    return (sortOptions & 0xe) == 14;
  }

  public final boolean isUnique() {
    return (sortOptions & 2) != 0;
  }

  public final void setAutoIncrementAsPrimaryKey() {
    // Replaces every option with the primary-key bits, which clears the case-insensitive (1) and
    // 0x10 flags.
    sortOptions = 14;
  }

  public final boolean isCaseInsensitive() {
    return (sortOptions & 1) != 0;
  }

  public final int getSortOptions() {
    return sortOptions;
  }

  public final Column[] getColumns() {
    return columns;
  }

  public final Locale getSortLocale() {
    // Resolves the locale lazily from sortLocaleName and caches it. While the name counts as
    // empty, the result stays null.
    if (sortLocale == null && !DataStore.isEmpty(sortLocaleName)) {
      sortLocale = PlatformUtil.getLocaleFromName(sortLocaleName);
    }
    return sortLocale;
  }

  final boolean isSortFlagSet() {
    return (sortOptions & 0x10) != 0;
  }

  StreamProperties(StoreOwner owner, String tableName, int streamType, int queryFlags, int extent, int numFields,
      com.borland.datastore.ColumnCodec[] indexColumns, int width, int sizeHint, int fieldOffset,
      BlobDataStream fieldHandler, long timestamp, int rowCount) {
    // -1 marks that no object id has been assigned yet.
    objectId = -1L;
    this.owner = owner;
    this.tableName = tableName;
    this.streamType = streamType;
    this.queryFlags = queryFlags;
    this.extent = extent;
    this.numFields = numFields;
    this.indexColumns = indexColumns;
    this.width = width;
    this.sizeHint = sizeHint;
    this.fieldOffset = fieldOffset;
    this.fieldHandler = fieldHandler;
    this.timestamp = timestamp;
    this.rowCount = rowCount;
  }

  StreamProperties() {
    objectId = -1L;
  }
}
