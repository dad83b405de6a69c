/*
 * Decodes replies from a multiplexed socket stream for the driver: the handshake, server error
 * replies, parameter metadata and row field values. Data is filled from SocketMultiplex into
 * savedBuf, and request() refills when off reaches bufLimit, reads the next request byte and turns
 * a server error reply into a thrown exception. Field values are read in sequence. currentOrdinal
 * counts the fields consumed in the current record and markOffset holds the record start, so
 * fetchField can rewind and skip forward to any field. Each value starts with a header byte whose
 * high bit marks null and whose other bits choose how the length is encoded. Date, time and
 * timestamp fields can be read into per-field cached variants.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.Packer;
import com.borland.datastore.PackerExt;
import com.borland.datastore.StringDecoder;
import com.borland.datastore.query.PData;
import com.borland.dbx.stream.DbxBinaryStream;
import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;

public final class StreamReader extends DbxBinaryStream {
  /**
   * Last request byte read by request(); 66 there means a server error reply follows.
   */
  public int request;
  StreamReader prevReader;
  StreamReader nextReader;
  StreamWriter writer;
  SocketMultiplex multiplex;
  StreamBuf savedBuf;
  SQLException pendingException;
  /**
   * End of valid data in buf; off at or past it makes request() refill, and transferBuffer sets it
   * to -1 so the next request() always refills.
   */
  int bufLimit;
  /**
   * Used by the chunked branch of readInputStream to size its first array.
   */
  int startOffset;
  int paramCount;
  int fieldCount;
  int[] fieldTypes;
  RBlobStream blobStream;
  /** Per-field variants reused for date, time and timestamp values while caching is enabled. */
  private Variant[] cachedVariants;
  private boolean cacheVariants;

  /**
   * Set after fetchField converts a value, so the next fetch rereads the field instead of
   * returning the converted variant.
   */
  private boolean needsReset;
  /**
   * Offset of the current record's first field, saved by markPosition(true) and restored by
   * markPosition(false).
   */
  private int markOffset;
  private StringDecoder decoder;

  /**
   * Shares the writer's multiplex, decoder and string terminator style, and takes its own buffer
   * from the multiplex pool, which releaseBuffer hands back.
   */
  public StreamReader(StreamWriter writer) {
    this.writer = writer;
    twoByteStringTerminator = writer.legacyFormat;
    multiplex = writer.multiplex;
    decoder = writer.decoder;
    savedBuf = multiplex.acquireBuf();
    savedBuf.capacity = writer.getState();
  }

  /**
   * The null check makes a second call do nothing; writer is cleared together with the buffer.
   */
  final void releaseBuffer() {
    if (savedBuf != null) {
      multiplex.releaseBuf(savedBuf);
      savedBuf = null;
      writer = null;
    }
  }

  final void seekToLimit() {
    this.off = this.bufLimit;
  }

  /**
   * Reads eight handshake bytes: four that must equal StreamWriter.MAGIC and a four-byte protocol
   * number that must be 7, with any mismatch passed to SqlState.
   */
  final void readHandshake() throws IOException, SQLException {
    final byte[] val = new byte[8];
    byte[] header = new byte[10 + val.length];
    // With at most one stream the bytes come straight from a block read, at header offset 9;
    // otherwise they come through the shared buffer like any other reply.
    if (multiplex.streamCount <= 1) {
      multiplex.readBlock(header, 0, header.length, val.length + 5);
      System.arraycopy((Object) header, 9, (Object) val, 0, val.length);
    } else {
      multiplex.fillBuf(this.savedBuf);
      this.buf = this.savedBuf.data;
      this.bufLength = this.savedBuf.limit;
      this.off = this.savedBuf.start;
      this.read(val, 0, val.length);
    }
    for (int i = 0; i < 4; ++i) {
      if (StreamWriter.MAGIC[i] != val[i]) {
        SqlState.parameterIndexOutOfRange();
      }
    }
    final int protocol = DbxFieldPacker.unpackInt(val, 4);
    if (protocol != 7) {
      SqlState.indexOutOfRange(protocol, 7);
    }
  }

  /**
   * Refills from the multiplex when the buffer is used up, then consumes one request byte. Byte 66
   * carries a server error as a state string mapped through SocketMultiplex, a message and an int
   * code; the error is logged if error logging is on and then thrown.
   */
  public final void request() throws SQLException {
    if (this.off >= this.bufLimit) {
      try {
        this.multiplex.fillBuf(this.savedBuf);
        this.buf = this.savedBuf.data;
        this.bufLength = this.savedBuf.limit;
        this.off = this.savedBuf.start;
        this.bufLimit = this.savedBuf.count;
      }
      catch (IOException ex) {
        writer.logIOException(ex);
      }
    }
    this.request = this.buf[this.off++];
    if (this.request == 66) {
      final String state = SocketMultiplex.mapSqlState(multiplex, readString());
      final String message = readString();
      int code = readInt32();
      // Code 3023 also closes the writer and releases this reader's buffer before the throw;
      // writer is then null, which the logging check below allows for.
      if (code == 3023) {
        writer.close();
        releaseBuffer();
      }
      final SqlState ex2 = SqlState.serverException(state, message, code);
      if (writer != null && writer.logContext != null) {
        LogController.isLogging(writer.logContext);
        if (writer.logContext.logErrors) {
          writer.logContext.printStackTraceEx(64, ex2);
        }
      }
      throw ex2;
    }
  }

  /**
   * Reads a parameter count, then for each parameter a type byte, a mode byte, an int precision,
   * an int scale and a type name. A count of zero gives null, and a negative count or one above
   * the bytes left is passed to SqlState before PData is sized.
   */
  public PData readParameterMetaData() throws SQLException {
    int len = this.readInt32();
    if (len == 0) {
      return null;
    }
    if (len < 0 || len > this.remaining()) {
      SqlState.indexOutOfRange(len, this.remaining());
    }
    PData r = new PData(len);
    for (int i = 0; i < len; ++i) {
      r.types[i] = this.read();
      r.modes[i] = this.read();
      r.precision[i] = this.readInt32();
      r.scales[i] = this.readInt32();
      r.objectTypenames[i] = this.readString();
    }
    return r;
  }

  /**
   * Hands the unread reply to nextReader: its old buffer chain goes back to the multiplex, and it
   * takes this reader's data, chain and read position. This reader is left empty with bufLimit -1,
   * so its next request() refills because off 0 is at least -1.
   */
  final void transferBuffer(StreamReader nextReader) {
    final StreamBuf oldBuf = nextReader.savedBuf;
    multiplex.releaseChain(oldBuf.head);
    oldBuf.start = this.savedBuf.start;
    oldBuf.data = this.savedBuf.data;
    oldBuf.limit = this.savedBuf.limit;
    oldBuf.head = this.savedBuf.head;
    nextReader.buf = this.buf;
    nextReader.bufLength = this.bufLength;
    nextReader.off = this.off;
    nextReader.bufLimit = this.bufLimit;
    this.buf = null;
    this.off = 0;
    this.bufLimit = -1;
    this.savedBuf.start = 0;
    this.savedBuf.data = null;
    this.savedBuf.limit = 0;
    this.savedBuf.head = null;
  }

  /**
   * The header's low five bits give the value length counted from the header byte. After the
   * header and the 8-byte UTC value, off has moved 9, so a length above 9 means a 4-byte
   * nanosecond count follows; for example, low bits 13 gives 9 + 4 bytes.
   */
  final void readTimestamp2(final Variant var, final Calendar c) {
    int off = this.off;
    final int h = this.buf[this.off++];
    final long utc = this.readInt64();
    int nsec = 0;
    if (off + (h & 0x1F) > this.off) {
      nsec = DbxFieldPacker.unpackInt(this.buf, this.off);
      this.off += 4;
    }
    // Without caching, the variant's old timestamp is cleared before DateTimeUtil sets the new
    // one; cached variants skip this.
    if (!cacheVariants) {
      var.setTimestamp(null);
    }
    DateTimeUtil.setAsTimestamp(var, utc, nsec, writer.dateVersion, c);
  }

  final void readTime(final Variant var, final Calendar c) {
    final long time = this.readInt64();
    if (!cacheVariants) {
      var.setTime(null);
    }
    DateTimeUtil.setAsTime(var, time, writer.dateVersion, c);
  }

  final void readDate(final Variant var, final Calendar c) {
    final long date = this.readInt64();
    if (!cacheVariants) {
      var.setDate(null);
    }
    DateTimeUtil.setAsDate(var, date, writer.dateVersion, c);
  }

  /**
   * Reads one value of the given type into var. A set high bit on the next byte marks null: only
   * that byte is consumed, and the field still counts toward currentOrdinal. Types 12 and 18 go
   * through readInputStream as byte arrays or streams, and 17 as an object.
   */
  final void readFieldValue(final int type, final Variant var, final Calendar c) throws SQLException {
    if ((this.buf[this.off] & 0x80) == 0x0) {
      switch (type) {
        case 11: {
          var.setBoolean(this.readBoolean());
          break;
        }
        case 10: {
          var.setBigDecimal(this.readBigDecimal());
          break;
        }
        case 2: {
          var.setByte(this.readByte());
          break;
        }
        case 3: {
          var.setShort(this.readInt16());
          break;
        }
        case 4: {
          var.setInt(this.readInt32());
          break;
        }
        case 5: {
          var.setLong(this.readInt64());
          break;
        }
        case 6: {
          var.setFloat(this.readSingle());
          break;
        }
        case 7: {
          var.setDouble(this.readDouble());
          break;
        }
        case 13: {
          this.readDate(var, c);
          break;
        }
        case 12:
        case 18: {
          this.readInputStream(var, type, false);
          break;
        }
        case 17: {
          this.readObjectField(var);
          break;
        }
        case 14: {
          this.readTime(var, c);
          break;
        }
        case 15: {
          this.readTimestamp2(var, c);
          break;
        }
        case 16: {
          var.setString(this.readString());
          break;
        }
      }
    }
    else {
        var.setAssignedNull();
        ++this.off;
        ++this.currentOrdinal;
    }
  }

  /**
   * Fills var with the value of the 1-based field. It rereads from the buffer only when the field
   * is not the one last read, is type 12, needs a different jdbcType above 1, or was converted
   * before; otherwise var already holds the value. Returns null after a logged IOException.
   */
  final Variant fetchField(final int field, final int jdbcType, final int scale, Variant var, final Calendar c) throws SQLException {
    try {
      synchronized (this.writer) {
        final int off = field - 1;
        final Variant var2 = var;
        this.blobStream.setOffset(off);
        // Only a jdbcType of 0 or more is range-checked against paramCount.
        if (jdbcType >= 0 && (off < 0 || off >= this.paramCount)) {
          SqlState.invalidTransactionState();
        }
        final int type = this.fieldTypes[off];

        // Date, time and timestamp values are read into the cached variant
        if (cacheVariants && (13 == type || 14 == type || 15 == type)) {
          var = cachedVariants[off];
        }

        if (off != this.currentOrdinal - 1 || type == 12 || var.getType() != jdbcType && jdbcType > 1 ||
            needsReset) {
          this.needsReset = false;
          // Going back means rewinding to the record start and skipping forward. For example, with
          // currentOrdinal 3, field 2 (off 1) rewinds to ordinal 0 and skips one field before
          // reading.
          if (off < this.currentOrdinal) {
            this.markPosition(false);
          }
          while (off > this.currentOrdinal) {
            this.skipField();
          }

          this.readFieldValue(type, var, c);
          // The caller's variant only records whether the cached value is null
          if (cacheVariants && (13 == type || 14 == type || 15 == type)) {
            // var2 gets either null or the placeholder 1, while the date itself stays in the
            // cached variant that is returned.
            if (var.isNull()) {
              var2.setAssignedNull();
            }
            else {
              var2.setInt(1);
            }
          }
          // A different requested type is converted in place; needsReset forces a reread next time
          // because var no longer holds the stored form.
          if (jdbcType > 1 && jdbcType != type) {
            this.needsReset = true;
            if (jdbcType == 17 && type == 12 && !var.isNull()) {
              // Store the bytes as an object
              var.setObject(var.getByteArray());
            }
            BResult.applyConversion(writer.logContext, var, jdbcType, scale);
          }
        }
      }
    }
    catch (IOException ex) {
      writer.logIOException(ex);
      return null;
    }
    return var;
  }

  /**
   * Either way currentOrdinal returns to 0, so the saved position always refers to a record's
   * first field.
   */
  final void markPosition(final boolean save) {
    this.currentOrdinal = 0;
    if (save) {
      this.markOffset = this.off;
    }
    else {
      this.off = this.markOffset;
    }
  }

  /**
   * Starts at offset and skips _recNo whole records, each skipRemainingFields call resetting the
   * ordinal for the next. For example, _recNo 2 skips 2 × fieldCount fields and then marks that
   * record's start.
   */
  final void seekRecord(final long _recNo, final int offset) {
    this.off = offset;
    this.currentOrdinal = 0;
    for (int i = 0; i < _recNo; ++i) {
      this.skipRemainingFields();
    }
    this.markPosition(true);
  }

  /**
   * Moves past the rest of the current record and marks the next record's start.
   */
  final void skipRemainingFields() {
    while (this.fieldCount > this.currentOrdinal) {
      this.skipField();
    }
    this.markPosition(true);
  }

  final void readObjectField(final Variant var) throws SQLException {
    this.readInputStream(var, 17, false);
  }

  /**
   * Feeds every byte from off to bufLimit into decoder and leaves off at bufLimit; the decoded
   * string stays in decoder for the caller.
   */
  final void decodeRemaining(final StringDecoder decoder) {
    decoder.decode(this.buf, this.off, this.bufLimit - this.off);
    this.off = this.bufLimit;
  }

  final void setOffset(final int off) {
    this.off = off;
  }

  final void setLimitToOffset() {
    this.bufLimit = this.off;
  }

  final int remaining() {
    return this.bufLimit - this.off;
  }

  final BigDecimal readBigDecimal() {
    // The header's low five bits count the bytes after it, so the value spans len + 1 bytes;
    // unpackBigDecimal reads from the header itself.
    final int len = this.buf[this.off] & 0x1F;
    final BigDecimal val = PackerExt.unpackBigDecimal(this.buf, this.off);
    this.off += len + 1;
    ++this.currentOrdinal;
    return val;
  }

  final int readInt() {
    final int val = DbxFieldPacker.unpackInt(this.buf, this.off);
    this.off += 4;
    return val;
  }

  final short readShort() {
    final short val = Packer.unpackShort(this.buf, this.off);
    this.off += 2;
    return val;
  }

  final int readRelativeOffset() {
    // The result is the position of the two-byte field plus the short stored there, computed
    // before off moves past it.
    final int val = this.off + Packer.unpackShort(this.buf, this.off);
    this.off += 2;
    return val;
  }

  public final void readInputStream(final Variant var, final int type, final boolean writeToIS) throws SQLException {
    try {
      // Header bits pick the encoding. 0x80 means null (assigned if 0xC0 is set, else unassigned),
      // 0x20 a length up to 31 in the low bits, 0x10 a two-byte length, 72 a chunked value, and
      // anything else a blob header read as an RBlobStream. currentOrdinal advances in every case.
      final int h = this.buf[this.off++];
      if ((h & 0x80) != 0x0) {
        if ((h & 0xC0) == 0xC0) {
          var.setAssignedNull();
        }
        else {
          var.setUnassignedNull();
        }
        return;
      }
      int len;
      if ((h & 0x20) != 0x0) {
        len = (h & 0x1F);
        final byte[] val = new byte[len];
        System.arraycopy((Object) this.buf, this.off, (Object) val, 0, len);
        var.setByteArray(type, val, len);
        this.off += len;
      }
      else if ((h & 0x10) == 0x10) {
        // The two-byte length is big-endian: bytes 0x01 0x02 give 258.
        len = (this.buf[this.off++] & 0xFF) << 8;
        len |= this.buf[this.off++] & 0xFF;
        final byte[] val = new byte[len];
        System.arraycopy((Object) this.buf, this.off, (Object) val, 0, len);
        var.setByteArray(type, val, len);
        this.off += len;
      }
      else if (h == 72) {
        // Value split into chunks, each prefixed by its length; a length below 1 ends it
        int off = 0;
        // The first array holds bufLimit minus the bytes from startOffset to off.
        int increment = this.bufLimit - (this.off - this.startOffset);
        byte[] val2 = new byte[increment];
        while (true) {
          final int len2 = DbxFieldPacker.unpackInt(this.buf, this.off);
          this.off += 4;
          if (len2 < 1) {
            break;
          }
          if (len2 > this.buf.length - this.off) {
            SqlState.indexOutOfRange(len2, this.buf.length - this.off);
          }
          // The array doubles when the chunk reaches the buffer end, and always grows to at least
          // off + len2.
          if (off + len2 > val2.length) {
            increment = val2.length;
            if (this.off + len2 >= this.buf.length) {
              increment *= 2;
            }
            if (off + len2 > increment) {
              increment = off + len2;
            }
            final byte[] val3 = new byte[increment];
            System.arraycopy((Object) val2, 0, (Object) val3, 0, off);
            val2 = val3;
          }
          System.arraycopy((Object) this.buf, this.off, (Object) val2, off, len2);
          off += len2;
          this.off += len2;
          // Each chunk is followed by a request byte; request() also refills the buffer and raises
          // any server error before the next length is read.
          this.request();
        }
        // Trims the array to the bytes actually copied.
        if (val2.length > off) {
          final byte[] val3 = new byte[off];
          System.arraycopy((Object) val2, 0, (Object) val3, 0, off);
          val2 = val3;
        }
        var.setByteArray(type, val2, off);
      }
      else {
        // Steps back so the blob header is read including its first byte.
        --this.off;
        final int headerLen = DbxFieldPacker.getBlobHeaderLength(this.buf, this.off);
        // Built from blobStream, whose offset fetchField sets to the field index.
        final RBlobStream stream = new RBlobStream(this.blobStream);
        stream.setData(this.buf, this.off, headerLen);
        this.off += headerLen;
        var.setInputStream(stream);
      }
    }
    catch (IOException ex2) {
      this.writer.logIOException(ex2);
    }
    finally {
      ++this.currentOrdinal;
    }
  }

  public final String readString() throws SQLException {
    int len = 0;
    // Uses the same header scheme as readInputStream. Null returns null, short and two-byte
    // lengths decode in place, 0 starts a terminated string, 72 a chunked value decoded chunk by
    // chunk, and any other header a blob decoded through blobStream.
    final int h = this.buf[this.off++];
    if ((h & 0x80) != 0x0) {
      ++this.currentOrdinal;
      return null;
    }
    if ((h & 0x20) != 0x0) {
      len = (h & 0x1F);
    }
    else if ((h & 0x10) == 0x10) {
      len = (this.buf[this.off++] & 0xFF) << 8;
      len |= this.buf[this.off++] & 0xFF;
    }
    else if (h == 0x0) {
      --this.off;
      final int stringLen = this.skipNullTermString();
      // len excludes the header byte and the terminator, whose size of two or four bytes follows
      // twoByteStringTerminator; the terminator is skipped after decoding.
      len = stringLen - 1 - (this.twoByteStringTerminator ? 2 : 4);
      ++this.off;
    }
    else {
      if (h == 72) {
        try {
          int len2;
          while (true) {
            len2 = DbxFieldPacker.unpackInt(this.buf, this.off);
            this.off += 4;
            if (len2 < 1) {
              break;
            }
            this.decoder.decode(this.buf, this.off, len2);
            this.off += len2;
            this.request();
          }
          ++this.currentOrdinal;
          final String s = this.decoder.getDecodedString();
          return s;
        }
        finally {
          // The decoder is the writer's own instance, so it is reset even when a chunk read
          // throws.
          this.decoder.initDecoder();
        }
      }
      --this.off;
      len = DbxFieldPacker.getBlobHeaderLength(this.buf, this.off);
      try {
        this.blobStream.setData(this.buf, this.off, len);
        this.off += len;
        ++this.currentOrdinal;
        return this.blobStream.decodeBlob(this.decoder);
      }
      catch (IOException ex) {
        this.off += len;
        this.writer.logIOException(ex);
      }
    }
    this.decoder.decode(this.buf, this.off, len);
    if (h == 0) {
      len += (this.twoByteStringTerminator ? 2 : 4);
    }
    this.off += len;
    ++this.currentOrdinal;
    return this.decoder.getDecodedString();
  }

  public final int read(final byte[] __buffer, final int offset, final int length) {
    // Copies length bytes and advances off; a length of 0 or less copies nothing and is returned
    // as given.
    if (length > 0) {
      System.arraycopy((Object) this.buf, this.off, (Object) __buffer, offset, length);
      this.off += length;
    }
    return length;
  }

  public final byte read() {
    return this.buf[this.off++];
  }

  /**
   * Set if variant should be cached.
   */
  final void setCacheVariants(boolean enable) {
    // Enabling allocates from fieldTypes and fieldCount, so both must be set first; disabling
    // drops the cache.
    cacheVariants = enable;
    if (cacheVariants) {
      allocateCache(fieldTypes);
    }
    else {
      cachedVariants = null;
    }
  }

  /**
   * Allocates the class variables to cache the dates variants.
   */
  private void allocateCache(final int[] types) {
    // Allocates only when at least one of the first fieldCount fields is type 13, 14 or 15, and
    // then gives a Variant only to those slots. Other slots stay null, and fetchField reads the
    // cache only for those three types.
    boolean hasDateField = false;
    int type = 0;

    // Check if there is a date, time or timestamp field to cache
    for (int i = 0; i < fieldCount && !hasDateField; i++) {
      type = types[i];
      hasDateField = (13 == type || 14 == type || 15 == type);
    }

    if (!hasDateField) {
      return;
    }

    cachedVariants = new Variant[fieldCount];
    for (int i = 0; i < fieldCount; i++) {
      type = types[i];
      if (13 == type || 14 == type || 15 == type) {
        cachedVariants[i] = new Variant();
      }
    }
  }
}
