/*
 * Builds request packets for a socket multiplex in one growable byte buffer and sends them. Bytes
 * 0 to 8 hold a packet header that sendPacket fills in, so the write cursor restarts at 9 after
 * each send. Each request opens with a request byte whose offset is kept in lastReqPos, followed
 * by values from the typed writers. Every writer checks for room first and calls flushBuffer,
 * which either sends the finished requests and carries the unfinished one to the front or grows
 * the buffer. Values too big for the space left go out in segments, one packet per chunk.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.Packer;
import com.borland.datastore.PackerExt;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.ReadAheadInputStream;
import com.borland.datastore.StringDecoder;
import com.borland.datastore.StringEncoder;
import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;
import com.borland.platform.system.Serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class StreamWriter
{
  /**
   * Passed to SqlState.ioError whenever an I/O failure is reported.
   */
  public PrintLogContext logContext;

  /**
   * Written into bytes 5 to 8 of every packet header by sendPacket.
   */
  int state;

  private Object lock = new Object();
  private int flags;

  private int gap;
  private StreamReader pendingReader;
  private StreamReader lastReader;
  int dateVersion; // determines the date/time encoding
  boolean legacyFormat; // server version below 14

  int serverVersion;

  StringDecoder decoder;

  private StringEncoder encoder;

  /**
   * Offset of the most recent request byte; flushBuffer treats everything before it as complete
   * and sendable.
   */
  private int lastReqPos;
  /**
   * Next free offset in buffer, restarted at 9 by resetPosition because bytes 0 to 8 are the
   * header.
   */
  private int position;
  private int limit;

  private byte[] buffer; // not final to effect buffer growth
  /**
   * The multiplex sends from this object, so grow must update its data and limit along with
   * buffer.
   */
  private StreamBuf streamBuf;
  protected SocketMultiplex multiplex;

  static final int VERSION_SIZE = 4;
  static final byte[] MAGIC =
    {
    (byte) 179, (byte) 216, (byte) 15, (byte) 241}
  ;

  /**
   * Sends one packet holding the four MAGIC bytes and the fixed 4-byte int 7, with the header's
   * state field forced to 2; the finally block puts the caller's state back even if send throws.
   */
  final void beginHandshake() throws SQLException
  {
    write(MAGIC, 0, VERSION_SIZE);
    writeFixedInt(7);
    int oldState = state;
    try
    {
      state = 2;
      send();
    }
    finally
    {
      state = oldState;
    }
  }

  final int getState()
  {
    return state;
  }

  final void setState(int newState)
  {
    state = newState;
  }

  /**
   * Dispatches on the Variant's type code to the matching writer. Codes 0 and 1 become the single
   * byte 128, and a code with no case writes nothing.
   */
  final void writeVariant(StreamReader rdr, Variant v) throws SQLException
  {
    switch (v.getType()) {
      case 0:
      case 1:
        write(128);
        break;
      case 2:
        writeByte(v.getByte());
        break;
      case 3:
        writeShort(v.getShort());
        break;
      case 4:
        writeInt(v.getInt());
        break;
      case 5:
        writeLong(v.getLong());
        break;
      case 6:
        writeFloat(v.getFloat());
        break;
      case 7:
        writeDouble(v.getDouble());
        break;
      case 11:
        writeBoolean(v.getBoolean());
        break;
      case 10:
        writeBigDecimal(v.getBigDecimal());
        break;
      case 17:
        writeObject(rdr, v.getObject());
        break;
      case 15:
        writeTimestamp(v.getTimestamp(), null);
        break;
      case 14:
        writeTime(v.getTime(), null);
        break;
      case 13:
        writeDate(v.getDate(), null);
        break;
      case 12:
      case 18:
        writeInputStream(rdr, v.getInputStream());
        break;
      case 16:
        writeString(rdr, v.getString(), true);
        break;
    }
  }

  final void logIOException(IOException ex) throws SQLException
  {
    SqlState.ioError(logContext, ex);
  }

  /**
   * Serializes the object and sends the bytes through writeInputStream, so it gets the same inline
   * or segmented framing as any stream.
   */
  final void writeObject(StreamReader rdr, Object obj) throws SQLException
  {
    try {
      writeInputStream(rdr, new ByteArrayInputStream(Serializer.toByteArray(obj, 4096)));
    }
    catch (IOException ex) {
      SqlState.ioError(logContext, ex);
    }
  }

  /**
   * Writes a one-byte tag, the packed long and, only when nanos are nonzero, a 4-byte nanos field.
   * The tag is 32 plus the byte count from the tag itself to the end, so it shows whether nanos
   * follow.
   */
  public final void writeTimestamp(Timestamp ts, Calendar cal) throws SQLException
  {
    if (ts == null) {
      writeNull();
      return;
    }
    // Reserving 14 bytes up front (tag, the 9 writeLong checks for, 4 for nanos) keeps writeLong
    // from flushing, which could move bytes and leave pos pointing at the wrong slot.
    if (position + 14 > limit) {
      flushBuffer(14);
    }

    int pos = position++; // room for one byte
    long time = DateTimeUtil.getTimestampAsLong(ts, dateVersion, cal);
    int ns = ts.getNanos();
    writeLong(time);
    if (ns != 0) {
      DbxFieldPacker.packInt(buffer, position, ns); // append nanos
      position += 4;
    }
    buffer[pos] = (byte) (32 + (position - pos)); // Timestamp "msk"
  }

  /**
   * Converts with the dateVersion chosen in setServerVersion; writeDate below works the same way.
   */
  public final void writeTime(Time tm, Calendar cal) throws SQLException
  {
    if (tm == null) {
      writeNull();
    }
    else {
      writeLong(DateTimeUtil.getTimeAsLong(tm, dateVersion, cal));
    }
  }

  public final void writeDate(Date date, Calendar cal) throws SQLException
  {
    if (date == null) {
      writeNull();
    }
    else {
      writeLong(DateTimeUtil.getDateAsLong(date, dateVersion, cal));
    }
  }

  /**
   * Writes the stream inline with a length prefix, or, when it won't fit in the space left, as an
   * 'H' marker followed by chunks that each carry a 4-byte count.
   */
  public final void writeInputStream(StreamReader rdr, InputStream strm) throws SQLException
  {
    try {
      strm.reset(); // ensure the stream is prepped to begin at offset 0
    }
    catch (IOException ex) {
// regardless, proceed to get data from the stream....
    }
    try {
      int rem = limit - position;

      ReadAheadInputStream local =
          new ReadAheadInputStream(rem);
      int cnt = local.setInputStream(strm);

      // The 3 held back is the largest inline prefix.
      if (rem - 3 < cnt) { // not enough room: send in segments
        // Six bytes cover the 'H', one 4-byte count and at least one data byte.
        if (rem < 6) {
          flushBuffer(6 - rem);
        }
        buffer[position++] = 'H'; // huge
        int tot = 0;
        // Each chunk reserves 4 bytes for its count, fills the rest of the buffer and then patches
        // the count in. A full chunk is sent and a new request 22 opened; a chunk of 0 bytes ends
        // the loop and stays in the buffer for the caller's next send.
        do {
          int mark = position;
          int cnt2 = 0;
          position += 4;
          int red;
          rem = limit - position;
          while (rem > 0 && (red = local.read(buffer, position, rem)) >= 1) {
            position += red;
            cnt2 += red;
            rem -= red;
          }
          DbxFieldPacker.packInt(buffer, mark, cnt2);
          if (cnt2 < 1) {
            break;
          }
          send();
          writeReq((byte) 22);
        }
        while (true);
        return;
      }
      if (cnt < 0) { // protect against negative bytes to write...
        cnt = 0;
      }
      // Example: 10 bytes give the tag 42; 300 bytes give 16, 1, 44, high byte first, each cast
      // keeping the low 8 bits.
      if (31 >= cnt) {
        buffer[position++] = (byte) (32 + cnt); // length 0 - 31 in the tag byte
      }
      else {
        buffer[position++] = 16; // two-byte length
        buffer[position++] = (byte) (cnt >> 8 & -1); // unsigned byte high
        buffer[position++] = (byte) (cnt & -1); // unsigned byte low
      }
      local.read(buffer, position, cnt);
      position += cnt;
    }
    catch (IOException ex) {
      SqlState.ioError(logContext, ex);
    }
  }

  /**
   * One read into the free space; a read of 0 or less leaves position unchanged.
   */
  final void readFromStream(InputStream inStr) throws IOException
  {
    int totalLength = limit - position;
    int c = inStr.read(buffer, position, totalLength);
    if (c > 0) {
      position += c;
    }
  }

  /**
   * Encodes straight into the buffer after a guessed prefix (3 bytes when the string has more than
   * 31 chars, else 1) and keeps 8 bytes spare. If the encoded size won't fit, it goes out in 'H'
   * chunks like writeInputStream, with SqlState.textTooLong called first unless sql2k is true.
   */
  public final void writeString(StreamReader rdr, String str, boolean sql2k) throws SQLException
  {
    int remaining = limit - position;
    int totalLength = remaining - 8;
    if (str == null) {
      writeNull();
    }
    else {
      int prLen = (str.length() > 31 ? 3 : 1);
      boolean ended = encoder.encode(str, buffer, position + prLen, totalLength - prLen, false);

      int cnt = encoder.available();
      if (totalLength < cnt + prLen) { // not enough room: send in segments
        do {
          if (!sql2k) {
            SqlState.textTooLong(str);
          }
          // Makes room for the 'H' byte, the first 4-byte count and some data.
          if (totalLength < 6) {
            flushBuffer(6 - totalLength);
          }
          buffer[position++] = 'H'; // "huge"
          int tot = 0;
          do {
            int mark = position;
            int cnt2 = 0;
            position += 4;
            int red;
            totalLength = limit - position - 8;
            while (totalLength > 0 && (red = encoder.read(buffer, position, totalLength)) >= 1) {
              position += red;
              cnt2 += red;
              totalLength -= red;
            }
            DbxFieldPacker.packInt(buffer, mark, cnt2);
            if (cnt2 < 1) {
              break;
            }
            else {
              send();
              writeReq((byte) 22);
            }
          }
          while (true);
          return;
        }
        while (true);
      }
      if (31 >= cnt) {
        buffer[position++] = (byte) (32 + cnt); // length 0 - 31 in the tag byte
      }
      else {
        // When encode returned false the bytes already sit after the guessed prefix. If that guess
        // was 1 byte but the size needs 3, they move right by 2: 20 chars encoding to 40 bytes are
        // shifted, then get the prefix 16, 0, 40.
        if (!ended) {
          if (prLen == 1) { // shift
            System.arraycopy(buffer, position + prLen, buffer, position + 3, cnt);
          }
        }
        buffer[position++] = 16; // two-byte length
        buffer[position++] = (byte) (cnt >> 8 & -1); // unsigned byte high
        buffer[position++] = (byte) (cnt & -1); // unsigned byte low
      }
      // When encode returned true, the bytes are read from the encoder here, right after the
      // prefix.
      if (ended) {
        encoder.read(buffer, position, cnt);
      }
      position += cnt;
    }
  }

  private final void writeNull() throws SQLException
  {
    if (position >= limit) {
      flushBuffer(1);
    }
    buffer[position++] = (byte) 192; //0xC0
  }

  /**
   * With sql2k false, text too long for one packet goes to SqlState.textTooLong.
   */
  public final void writeString(StreamReader rdr, String str) throws SQLException
  {
    writeString(rdr, str, false);
  }

  public final void writeStringNoEx(StreamReader rdr, String str)
  {
    try {
      writeString(rdr, str, false);
    }
    catch (SQLException ex) { // squelch normal exceptions
    }
  }

  /**
   * false becomes 32 and true becomes 96.
   */
  public final void writeBoolean(boolean bool) throws SQLException
  {
    if (position >= limit) {
      flushBuffer(1);
    }
    buffer[position++] = (byte) (32 + (bool ? 64 : 0));// Boolean 'msk'
  }

  public final void writeDouble(double db) throws SQLException
  {
    if (position + 9 > limit) {
      flushBuffer(9);
    }
    position += DbxFieldPacker.packDouble(buffer, position, db, false);
  }

  public final void writeFloat(float flt) throws SQLException
  {
    if (position + 5 > limit) {
      flushBuffer(5);
    }
    position += DbxFieldPacker.packFloat(buffer, position, flt, false);
  }

  /**
   * Checks for 32 bytes before writing either the null marker or the packed decimal, whose scale
   * comes from the value itself.
   */
  public final void writeBigDecimal(BigDecimal bd) throws SQLException
  {
    if (position + 32 > limit) {
      flushBuffer(32);
    }
    if (bd == null) {
      buffer[position++] = (byte) 192; // null marker
    }
    else {
      position += PackerExt.packBigDecimal(buffer, position, bd,
          128, 128, bd.scale(), true);
    }
  }

  public final void writeLong(long lng) throws SQLException
  {
    if (position + 9 > limit) {
      flushBuffer(9);
    }
    position += DbxFieldPacker.packAsciiLong(buffer, position, lng, true);
  }

  public final void writeShort(short i) throws SQLException
  {
    if (position + 3 > limit) {
      flushBuffer(3);
    }
    position += DbxFieldPacker.packAsciiShort(buffer, position, i, true);
  }

  /**
   * Copies up to len bytes of a stream held by the server into outToSrv and returns the count. The
   * first call on a ClientStream sends a STREAM_BYTES request for segment seg; later calls only
   * ask the reader for more once its buffer is used up. A reader with nothing left sets
   * endOfStream and ends the copy early.
   */
  final int readClientStream(StreamReader rdr, int seg, byte[] outToSrv,
      int pos, int len, ClientStream cs) throws IOException
  {
    int base = pos;
    int wNeeded = len;
    while (wNeeded > 0) {
      if (!cs.requested || rdr.getBufferOffset() == rdr.bufLimit) {
        try {
          // The request is built and sent while holding this writer's monitor, so it is not
          // interleaved with other writes.
          synchronized (this) {
            if (!cs.requested) {
              writeReq((byte) 78); // STREAM_BYTES
              writeInt(seg); // ord
              send();
              rdr.request();
            }
            else {
              rdr.request();
            }
          }
        }
        catch (SQLException ex) {
          // Rewrapped because this method may only throw IOException.
          throw new IOException(SocketMultiplex.describeError(multiplex, ex));
        }
      }
      cs.requested = true;

      int room; // amount to transfer
      if ((room = rdr.remaining()) > wNeeded) { // more than needed
        room = wNeeded;
      }
      else if (room < 1) {
        cs.endOfStream = true;
      }
      wNeeded -= room;
      if (room <= 0) { // nothing to transfer
        break;
      }
      System.arraycopy(rdr.getBuffer(), rdr.getBufferOffset(), outToSrv, pos, room);
      rdr.skip(room);
      pos += room;
    }
    return pos - base; // result is the number of bytes transfered
  }

  /**
   * Sends a whole stream as request-22 packets, one read per packet. The first pass sends
   * beforehand only when fewer than 32 bytes are left, and at end of stream the last packet
   * carries an empty request 22.
   */
  final void writeStream(InputStream strm) throws SQLException
  {
    boolean begin = true;
    do { // for every packet beyond the first, send out what we have accumulated
      if (!begin || position > limit - 32) {
        send();
      }
      begin = false;
      writeReq((byte) 22);
      int rem = limit - position;
      try {
        int num = strm.read(buffer, position, rem);
        if (num < 1) { // end when we run out of data....
          break;
        }
        else {
          position += num;
        }
      }
      catch (IOException ex) {
        SqlState.ioError(logContext, ex);
      }
    }
    while (true);
    send();
  }

  public final void writeByte(byte bt) throws SQLException
  {
    writeShort((short) bt);
  }

  public final void writeInt(int i) throws SQLException
  {
    if (position + 5 > limit) {
      flushBuffer(5);
    }
    position += DbxFieldPacker.packAsciiInt(buffer, position, i, true);
  }

  /**
   * Always exactly 4 bytes, unlike writeInt; beginHandshake uses it.
   */
  final void writeFixedInt(int val) throws SQLException
  {
    if (position + 4 > limit) {
      flushBuffer(4);
    }
    DbxFieldPacker.packInt(buffer, position, val);
    position += 4;
  }

  /**
   * Copies in pieces that fit the free space. When the buffer fills, flushBuffer is told how many
   * bytes are still to come.
   */
  public final void write(byte[] buf, int pos, int len) throws SQLException
  {
    while (len > 0) {
      int rem = limit - position;
      int n = len > rem ? rem : len;
      len -= n;
      System.arraycopy(buf, pos, buffer, position, n);
      pos += n;
      position += n;
      if (position >= limit) {
        flushBuffer(len);
      }
    }
  }

  public final void write(int b) throws SQLException
  {
    if (position >= limit) {
      flushBuffer(1);
    }
    buffer[position++] = (byte) b;
  }

  /**
   * When a complete request comes before the current one, sends up to lastReqPos and moves the
   * unfinished request to offset 9. Example: lastReqPos 100 and position 150 send bytes 0 to 99,
   * copy 50 bytes to 9, and leave position at 59. Otherwise there is nothing to send, so the
   * buffer grows.
   */
  private final void flushBuffer(int nBytes) throws SQLException
  {
    if (lastReqPos > 9) { // not 1st req... flush out
      int mark = lastReqPos;
      int end = position;
      position = lastReqPos;
      send();
      System.arraycopy(buffer, mark, buffer, lastReqPos, end - mark);
      position = lastReqPos + end - mark;
    }
    else {
      grow(nBytes);
    }
  }

  /**
   * Fills the 9-byte header: a marker byte, the packet length as a 4-byte int at 1, and state at
   * 5.
   */
  private final void sendPacket(int bytes) throws SQLException
  {
    try {
      buffer[0] = (byte) 183; // 'pack'
      DbxFieldPacker.packInt(buffer, 1, bytes);
      DbxFieldPacker.packInt(buffer, 5, state);
      multiplex.sendBuffer(streamBuf, bytes);
    }
    catch (IOException ex) {
      SqlState.ioError(logContext, new IOException(SocketMultiplex.describeError(multiplex, ex)));
    }
  }

  public final void send() throws SQLException
  {
    sendPacket(position);
    resetPosition();
  }

  /**
   * Sends first when 33 or fewer bytes remain. lastReqPos marks the new request for flushBuffer
   * and rewindAndWriteReq.
   */
  public final void writeReq(byte req) throws SQLException
  {
    if (position + 1 + 32 >= limit) {
      send();
    }
    lastReqPos = position;
    buffer[position++] = req;
  }

  /**
   * Drops anything written since the last request byte, then starts the new request at that spot.
   */
  final void rewindAndWriteReq(byte req) throws SQLException
  {
    if (position > lastReqPos && lastReqPos >= 4) { // drop the last request written
      position = lastReqPos;
    }
    writeReq(req);
  }

  final void resetPosition()
  {
    position = 9;
    lastReqPos = position;
  }

  /**
   * Does no room check; call ensureCapacity first.
   */
  final void packShort(short v)
  {
    Packer.packShort(buffer, position, v);
    position += 2;
  }

  final void packShortAt(short v, int pos)
  {
    Packer.packShort(buffer, pos, v);
  }

  /**
   * Stores at offset rem, as a short, the byte count from rem up to position. Example:
   * reserveBytes(2) returns 20, writing runs to 50, and patchLength(20) stores 30.
   */
  final void patchLength(int rem)
  {
    Packer.packShort(buffer, rem, position - rem);
  }

  final int reserveBytes(int n)
  {
    int mark = position;
    position += n;
    return mark;
  }

  /**
   * Grows so that n bytes fit with 11 to spare. Example: limit 100, position 95 and n 10 need 116,
   * so grow(16) doubles the size to 200.
   */
  final void ensureCapacity(int n)
  {
    if (position + n + 11 > limit) {
      grow(n - (limit - position) + 11);
    }
  }

  // calculate new buffer size and copy the written bytes over

  private final void grow(int nBytes)
  {
    // Example: limit 4096 becomes 8192, or 13192 when nBytes is 5000.
    int newSize = limit + limit;
    if (nBytes > limit) {
      newSize += nBytes;
    }
    byte[] temp = new byte[newSize];
    System.arraycopy(buffer, 0, temp, 0, position);
    buffer = temp;
    limit = newSize;
    streamBuf.data = temp;
    streamBuf.limit = newSize;
  }

  final int advance(int bytes)
  {
    position += bytes;
    return bytes;
  }

  final int getPosition()
  {
    return position;
  }

  final byte[] getBuffer()
  {
    return buffer;
  }

  public final boolean isClosed()
  {
    return buffer == null;
  }

  /**
   * Hands the buffer back to the multiplex once; later calls do nothing.
   */
  final void close()
  {
    if (buffer != null) {
      multiplex.releaseBuffer(streamBuf);
      buffer = null;
      limit = 0;
      encoder = null;
      decoder = null;
    }
  }

  /**
   * The version sets legacyFormat and the date mode used by the date, time and timestamp writers.
   */
  final void setServerVersion(int ver)
  {
    serverVersion = ver;
    legacyFormat = ver < 14;
    dateVersion = DateTimeUtil.dateModeFor(ver);
  }

  /**
   * Borrows a buffer from the multiplex, which close gives back, and puts the cursor after the
   * header.
   */
  StreamWriter(SocketMultiplex multiplexr)
  {
    multiplex = multiplexr;
    streamBuf = multiplex.acquireBuffer();
    buffer = streamBuf.data;
    limit = streamBuf.limit;
    encoder = new StringEncoder();
    decoder = new StringDecoder(false);
    resetPosition();
  }

  private static final int PREFIX_LENGTH = 11; // prefix before a sendable packet
}
