/*
 * Sends four rows of five columns through a stream writer and reader joined by a loopback socket
 * pair, in two forms: packed into a row buffer and sent as one data object, then as JSON rows
 * whose values are written and read one at a time. The helpers build opened writers, readers and
 * channels; the reader traces nothing and throws Failure on any error, and DbxServerTest reuses
 * these helpers. Decoded rows are compared with ROWS by deep array equality.
 */
package com.borland.dbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.borland.dbx.stream.DbxErrorHandler;
import com.borland.dbx.stream.DbxJSonStreamReader;
import com.borland.dbx.stream.DbxJSonStreamWriter;
import com.borland.dbx.stream.DbxRowBuffer;
import com.borland.dbx.stream.DbxStreamReader;
import com.borland.dbx.stream.DbxStringCodes;
import com.borland.dbx.stream.DbxTraceHandler;
import com.borland.dbx.transport.DbxChannel;
import com.borland.dbx.transport.DbxSocketChannel;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Rows of mixed types carried between the DBX writer and reader over a loopback socket channel. */
public class DbxSocketChannelTest {

  /** Columns: int, string, decimal, bytes, timestamp; every column but the first may be null. */
  static final Object[][] ROWS = {
    {1, "plain", new BigDecimal("12.50"), new byte[] {1, 2, (byte) 0xFF}, Timestamp.valueOf("2024-02-29 13:45:10.123456789")},
    {-70000, null, new BigDecimal("-0.001"), new byte[0], Timestamp.valueOf("1969-12-31 23:59:59.5")},
    {Integer.MAX_VALUE, "a \"quoted\"\tline, caf\u00e9 \u20ac", null, null, null},
    {0, "", new BigDecimal("123456789012345678901234567890.5"), new byte[] {0}, Timestamp.valueOf("2000-01-01 00:00:00")},
  };

  /** The code's errors, thrown so that a test sees them. */
  static final class Failure extends RuntimeException {
    /**
     * The status reported with the error; callers here read only the message.
     */
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /**
   * Every error reported to this handler becomes a thrown Failure, so the reading call that hit it
   * fails at once.
   */
  static final DbxErrorHandler THROW = new DbxErrorHandler() {
    public void handleError(int status, String message, Exception e) {
      throw new Failure(status, message);
    }
  };

  /**
   * Tracing is off and any trace text is dropped.
   */
  static final DbxTraceHandler QUIET = new DbxTraceHandler() {
    public void trace(String text) {}

    public boolean isTracing() {
      return false;
    }
  };

  /**
   * The writer is bound to the channel and opened; callers must flush before the peer can read.
   */
  static DbxJSonStreamWriter writer(DbxChannel channel) {
    DbxJSonStreamWriter w = new DbxJSonStreamWriter();
    w.setDbxChannel(channel);
    w.open();
    return w;
  }

  static DbxJSonStreamReader reader(DbxChannel channel) {
    DbxJSonStreamReader r = new DbxJSonStreamReader();
    r.setDbxChannel(channel);
    r.setTheTraceHandler(QUIET);
    r.setTheErrorHandler(THROW);
    r.open();
    return r;
  }

  /** Serves the bytes in one go, then reports the end. */
  static DbxStreamReader source(final byte[] bytes) {
    // pos is the next byte to serve; size always reports the full length whatever has been read.
    return new DbxStreamReader() {
      int pos;

      public long size() {
        return bytes.length;
      }

      public boolean eos() {
        return pos == bytes.length;
      }

      public int read(byte[] b, int off, int ln) {
        // At most what remains is copied; for 3 bytes and ln 8, n is 3 and pos becomes 3, so eos
        // is true and a further read returns 0.
        int n = Math.min(ln, bytes.length - pos);
        System.arraycopy(bytes, pos, b, off, n);
        pos += n;
        return n;
      }
    };
  }

  static void writeRow(DbxRowBuffer rb, Object[] row) {
    // A null is tested first, so a null in any column becomes writeNull; otherwise the Java type
    // picks the writer.
    for (Object v : row) {
      if (v == null) {
        rb.writeNull();
      } else if (v instanceof Integer) {
        rb.writeInt32((Integer) v);
      } else if (v instanceof String || v instanceof BigDecimal) {
        // BigDecimal goes as its toString text, which keeps the scale, so 12.50 reads back as
        // 12.50 and passes BigDecimal.equals, which depends on scale.
        rb.writeString(v.toString());
      } else if (v instanceof byte[]) {
        rb.writeBytes(source((byte[]) v));
      } else {
        // getTime carries the milliseconds and getNanos the whole fraction; for a fraction of
        // .123456789 these end in 123 ms and 123456789 ns, and the reader's setNanos puts the full
        // fraction back.
        rb.writeTimestamp(((Timestamp) v).getTime(), ((Timestamp) v).getNanos());
      }
    }
  }

  static Object readField(DbxRowBuffer rb, int column) {
    // The null check comes before the column decoder, and readNull consumes the null so that the
    // next field lines up.
    if (rb.isNull()) {
      rb.readNull();
      return null;
    }
    // The buffer does not say a value's type, so the column index chooses the decoder matching
    // writeRow.
    switch (column) {
      case 0:
        return rb.readInt32();
      case 1:
        return rb.readString();
      case 2:
        return new BigDecimal(rb.readString());
      case 3:
        // The blob size is read first and sizes the array; an empty byte array gives size 0 and
        // reads nothing.
        byte[] b = new byte[rb.readParameterBlobSize()];
        rb.readBytes(b, 0, b.length);
        return b;
      default:
        Timestamp t = new Timestamp(rb.readTimestamp());
        t.setNanos(rb.readTimestampNanos());
        return t;
    }
  }

  /** Reads a {"data":[length,bytes]} object into a new row buffer of the given column count. */
  static DbxRowBuffer readDataObject(DbxJSonStreamReader r, int columns) {
    // These next calls step over the tokens in front of the data array, in the order
    // writeDataObject emits them, and the string code read must be DATA.
    r.next(2);
    r.next(10);
    assertEquals(DbxStringCodes.DATA, r.readStringCode());
    r.next(12);
    r.next(4);
    // The row buffer reads straight from the JSON reader; its column count must be the writer's
    // five, or row boundaries fall in the wrong place.
    DbxRowBuffer rb = new DbxRowBuffer();
    rb.setDbxStreamReader(r);
    rb.setErrorHandler(THROW);
    rb.setColumnCount(columns);
    // The packed row bytes are pulled in here, then the two next calls step past the closing
    // tokens.
    rb.readDataBytes();
    r.next(5);
    r.next(3);
    return rb;
  }

  static void writeJsonRows(DbxJSonStreamWriter w, Object[][] rows) {
    // Each row is an array with separators between values; bytes go as a nested data object and a
    // timestamp as a pair of millis and nanos, and the final flush sends it all.
    w.writeRowsObjectStart();
    for (int i = 0; i < rows.length; i++) {
      if (i > 0) w.writeValueSeparator();
      w.writeArrayStart();
      for (int c = 0; c < rows[i].length; c++) {
        Object v = rows[i][c];
        if (c > 0) w.writeValueSeparator();
        if (v == null) {
          w.writeNull();
        } else if (v instanceof Integer) {
          w.writeInt((Integer) v);
        } else if (v instanceof String || v instanceof BigDecimal) {
          w.writeString(v.toString());
        } else if (v instanceof byte[]) {
          w.writeDataObject((byte[]) v, ((byte[]) v).length);
        } else {
          w.writeArrayStart();
          w.writeLong(((Timestamp) v).getTime());
          w.writeValueSeparator();
          w.writeInt(((Timestamp) v).getNanos());
          w.writeArrayEnd();
        }
      }
      w.writeArrayEnd();
    }
    w.writeArrayEnd();
    w.writeObjectEnd();
    w.flush();
  }

  static List<Object[]> readJsonRows(DbxJSonStreamReader r) {
    // Mirrors writeJsonRows token for token and stops when next returns 5.
    List<Object[]> rows = new ArrayList<>();
    r.next(2);
    r.next(10);
    assertEquals(DbxStringCodes.ROWS, r.readStringCode());
    r.next(12);
    r.next(4);
    while (r.next() != 5) {
      if (r.getToken() == 13) r.next(4);
      Object[] row = new Object[5];
      // The first column is read with no null check, matching ROWS, where that column is never
      // null.
      row[0] = r.readInt();
      for (int c = 1; c < row.length; c++) {
        r.nextValueSeparator();
        // When next returns 8 the slot stays null and the loop moves to the next column.
        if (r.next() == 8) continue;
        if (c == 1) {
          row[c] = r.readString();
        } else if (c == 2) {
          row[c] = new BigDecimal(r.readString());
        } else if (c == 3) {
          r.next(10);
          r.readStringCode();
          r.next(12);
          r.next(4);
          // The byte count comes before the separator and then the raw bytes.
          byte[] b = new byte[r.readInt()];
          r.nextValueSeparator();
          r.readDataBytes(b, 0, b.length);
          r.next(5);
          r.next(3);
          row[c] = b;
        } else {
          // The millis come first, then the nanos, the same order writeJsonRows uses.
          Timestamp t = new Timestamp(r.readLong());
          r.nextValueSeparator();
          t.setNanos(r.readInt());
          r.next(5);
          row[c] = t;
        }
      }
      r.next(5);
      rows.add(row);
    }
    r.next(3);
    return rows;
  }

  static DbxSocketChannel channel(Socket socket) {
    // The socket is set before open, which this helper always calls.
    DbxSocketChannel c = new DbxSocketChannel();
    c.setSocket(socket);
    c.open();
    return c;
  }

  @Test
  public void rowsCrossTheSocketChannelAsBinaryAndAsJson() throws Exception {
    // The server socket binds to loopback with a backlog of one; the client's connection waits in
    // that queue until accept returns it.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      DbxSocketChannel client = channel(new Socket(server.getInetAddress(), server.getLocalPort()));
      DbxSocketChannel accepted = channel(server.accept());
      DbxJSonStreamWriter w = writer(client);
      DbxJSonStreamReader r = reader(accepted);

      DbxRowBuffer out = new DbxRowBuffer();
      out.setMinBufferSize(64);
      for (Object[] row : ROWS) writeRow(out, row);
      // getBufferOffset serves as the length, that is, the bytes written so far.
      w.writeDataObject(out.getbuf(), out.getBufferOffset());
      w.flush();
      DbxRowBuffer in = readDataObject(r, 5);
      List<Object[]> binary = new ArrayList<>();
      // After readDataBytes the buffer already stands on the first row, so a row is read before
      // nextRow moves on; nextRow returns false after the last one.
      do {
        Object[] row = new Object[5];
        for (int c = 0; c < row.length; c++) row[c] = readField(in, c);
        binary.add(row);
      } while (in.nextRow());
      // assertArrayEquals compares nested arrays deeply, so byte arrays are compared by content.
      assertArrayEquals(ROWS, binary.toArray());

      // The JSON pass runs on the same connection after the binary data has been consumed.
      writeJsonRows(w, ROWS);
      assertArrayEquals(ROWS, readJsonRows(r).toArray());
      client.close();
      accepted.close();
      client.close();
    }
  }
}
