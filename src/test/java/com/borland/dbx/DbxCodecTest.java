package com.borland.dbx;

import static com.borland.dbx.DbxSocketChannelTest.readDataObject;
import static com.borland.dbx.DbxSocketChannelTest.reader;
import static com.borland.dbx.DbxSocketChannelTest.writer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dbx.stream.DbxJSonStreamReader;
import com.borland.dbx.stream.DbxJSonStreamWriter;
import com.borland.dbx.stream.DbxRowBuffer;
import com.borland.dbx.transport.DbxChannel;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** Edge cases of the DBX JSON and binary field codecs. */
public class DbxCodecTest {

  /** A channel that reads back what was written to it (or given to it), then reports the end. */
  static final class Mem extends DbxChannel {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos;

    Mem(String raw) {
      out.writeBytes(raw.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void open() {}

    public void write(byte[] src, int off, int len) {
      out.write(src, off, len);
    }

    public int read(byte[] buf, int off, int len) {
      byte[] all = out.toByteArray();
      int n = Math.min(len, all.length - pos);
      if (n <= 0) return -1;
      System.arraycopy(all, pos, buf, off, n);
      pos += n;
      return n;
    }

    public void close() {}

    String text() {
      return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
  }

  static DbxSocketChannelTest.Failure failure(Runnable action) {
    try {
      action.run();
    } catch (DbxSocketChannelTest.Failure f) {
      return f;
    }
    fail("no error raised");
    return null;
  }

  @Test
  public void jsonEscapesNullsAndLongValues() {
    Mem ch = new Mem("");
    DbxJSonStreamWriter w = writer(ch);
    w.setTheWriteBufferSize(16); // escapes and numbers cross buffer flushes
    w.open();
    String escapes = "q\"b\\s/\b\f\n\r\t\u0001\u00ff\u20ac";
    StringBuilder big = new StringBuilder();
    for (int i = 0; i < 2000; i++) big.append("ab\"\u20ac\\");
    w.writeArrayStart();
    w.writeString(escapes);
    w.writeValueSeparator();
    w.writeString(big.toString());
    w.writeValueSeparator();
    w.writeNull();
    w.writeValueSeparator();
    w.writeLong(Long.MAX_VALUE);
    w.writeValueSeparator();
    w.writeLong(Long.MIN_VALUE);
    w.writeValueSeparator();
    w.writeInt(Integer.MIN_VALUE);
    w.writeValueSeparator();
    w.writeShort((short) -7);
    w.writeValueSeparator();
    w.writeBoolean(false);
    w.writeArrayEnd();
    w.flush();
    assertTrue(ch.text().startsWith("[\"q\\\"b\\\\s/\\b\\f\\n\\r\\t\\u0001\u00ff\\u20AC\",\"ab\\\""));

    DbxJSonStreamReader r = reader(ch);
    r.setTheReadBufferSize(7);
    r.open();
    r.next(4);
    assertEquals(escapes, r.readString());
    r.nextValueSeparator();
    assertEquals(big.toString(), r.readString());
    r.nextValueSeparator();
    assertEquals(8, r.next());
    r.nextValueSeparator();
    assertEquals(Long.MAX_VALUE, r.readLong());
    r.nextValueSeparator();
    assertEquals(Long.MIN_VALUE, r.readLong());
    r.nextValueSeparator();
    assertEquals(Integer.MIN_VALUE, r.readInt());
    r.nextValueSeparator();
    assertEquals(-7, r.readShort());
    r.nextValueSeparator();
    assertFalse(r.readBoolean());
    assertEquals(5, r.next());

    // forms only other writers use: lower-case hex, an escaped slash, a plus sign
    r = reader(new Mem("[\"\\u20ac\\/\" ,+12]"));
    r.next(4);
    assertEquals("\u20ac/", r.readString());
    r.nextValueSeparator();
    assertEquals(12, r.readInt());
  }

  @Test
  public void binaryFieldsRoundTripAndAreSkipped() {
    String tiny = "abcdefghijklmnopqrstuvwxyz01234"; // 31 bytes: the longest tiny field
    String wide = "\u20ac" + tiny.substring(0, 19); // 20 chars that encode to 41 bytes
    StringBuilder big = new StringBuilder();
    for (int i = 0; i < 1000; i++) big.append((char) ('a' + i % 26));
    DbxRowBuffer out = new DbxRowBuffer();
    out.setMinBufferSize(16);
    for (int row = 0; row < 2; row++) {
      out.writeInt32(Integer.MIN_VALUE);
      out.writeInt64(Long.MIN_VALUE);
      out.writeShort((short) -300);
      out.writeBoolean(true);
      out.writeDouble(-2.5);
      out.writeSingle(0.1f);
      out.writeString(tiny);
      out.writeString(wide);
      out.writeString(big.toString());
      out.writeNull();
      out.writeTimestamp(-1L, 999999999);
      out.writeTimestamp(5L, 0);
      out.writeInt32(row);
    }
    Mem ch = new Mem("");
    DbxJSonStreamWriter w = writer(ch);
    w.writeDataObject(out.getbuf(), out.getBufferOffset());
    w.flush();

    DbxRowBuffer in = readDataObject(reader(ch), 13);
    assertEquals(Integer.MIN_VALUE, in.readInt32());
    assertEquals(Long.MIN_VALUE, in.readInt64());
    assertEquals(-300, in.readInt16());
    assertTrue(in.readBoolean());
    assertEquals(-2.5, in.readDouble(), 0);
    assertEquals(0.1f, in.readSingle(), 0);
    assertEquals(tiny, in.readString());
    assertEquals(wide, in.readString());
    assertEquals(big.toString(), in.readString());
    assertTrue(in.isNull() && in.readNull());
    assertEquals(-1L, in.readTimestamp());
    assertEquals(999999999, in.readTimestampNanos());
    assertEquals(5L, in.readTimestamp());
    assertEquals(0, in.readTimestampNanos());
    assertEquals(0, in.readInt32());
    in.goToField(12); // back to the row's start, skipping every kind of field
    assertEquals(0, in.readInt32());
    assertTrue(in.nextRow());
    in.goToField(10);
    assertEquals(-1L, in.readTimestamp());
    in.goToField(12);
    assertEquals(1, in.readInt32());
    assertFalse(in.nextRow());
  }

  @Test
  public void decimalsPackSignedAndAtFixedWidth() {
    for (String text : new String[] {"0", "12.50", "-0.001", "-255", "-256", "128", "-1"}) {
      for (boolean signed : new boolean[] {true, false}) {
        BigDecimal d = new BigDecimal(text);
        byte[] buf = new byte[16];
        int n = DbxFieldPacker.packBigDecimal(buf, 0, d.unscaledValue().abs().toByteArray(), d.scale(), d.signum(), 10, 0, signed);
        assertEquals(n, (buf[0] & 0x1F) + 1);
        byte[] digits = DbxFieldPacker.unpackBigDecimal(buf, 0, null, null);
        BigInteger unscaled = new BigInteger(d.signum(), digits);
        assertEquals(d, new BigDecimal(unscaled, buf[1] & 0x7F));
      }
    }
    byte[] tooLong = BigInteger.TEN.pow(30).toByteArray();
    assertEquals(-1, DbxFieldPacker.packBigDecimal(new byte[16], 0, tooLong, 0, 1, 10, 0, true));
  }

  @Test
  public void malformedStreamsRaiseTheCodesOwnErrors() {
    DbxSocketChannelTest.Failure f = failure(() -> {
      DbxJSonStreamReader r = reader(new Mem("{\"rows\":{"));
      r.next(2);
      r.next(10);
      r.readStringCode();
      r.next(12);
      r.next(4);
    });
    assertEquals(2, f.status);
    assertTrue(f.getMessage(), f.getMessage().startsWith("Expected:  '[' found:  '{'"));
    f = failure(() -> reader(new Mem("{\"error\":{\"name\":\"x\",\"code\":7,\"message\":\"boom\"}}")).nextResultObjectStart());
    assertEquals(7, f.status);
    assertEquals("boom", f.getMessage());
    f = failure(() -> reader(new Mem("[nul!]")).readParams());
    assertTrue(f.getMessage().startsWith("Expected:  'null"));
    f = failure(() -> {
      DbxJSonStreamReader r = reader(new Mem("[abc]"));
      r.next(4);
      r.readInt();
    });
    assertTrue(f.getMessage().startsWith("Unexpected byte"));
    f = failure(() -> reader(new Mem("[\"cut")).readString());
    assertEquals(1, f.status);
    assertEquals("Read error", f.getMessage());
    try {
      reader(new Mem("\u00b7\0\0\0\b\0\0\0\0{")).nextResultObjectStart();
      fail();
    } catch (RuntimeException e) {
      assertEquals("Server uses unsupported streaming protocol", e.getMessage());
    }

    DbxRowBuffer out = new DbxRowBuffer();
    out.setMinBufferSize(8);
    out.writeNull();
    Mem ch = new Mem("");
    DbxJSonStreamWriter w = writer(ch);
    w.writeDataObject(out.getbuf(), out.getBufferOffset());
    w.flush();
    DbxRowBuffer in = readDataObject(reader(ch), 1);
    f = failure(in::getEncodedStringLength);
    assertEquals(0, f.status);
    assertEquals("Unexpected header", f.getMessage());
  }

  @Test
  public void decimalsReadBackThroughOneBuffer() {
    String[] texts = {"123456789012345678901234567890.5", "-255", "-0.001", "128", "1000", "9223372036854775807"};
    DbxRowBuffer out = new DbxRowBuffer();
    out.setMinBufferSize(256);
    for (int i = 0; i < texts.length; i++) {
      BigDecimal d = new BigDecimal(texts[i]);
      byte[] magnitude = i < 3 ? d.unscaledValue().abs().toByteArray() : d.unscaledValue().toByteArray();
      out.skip(DbxFieldPacker.packBigDecimal(out.getbuf(), out.getBufferOffset(), magnitude, d.scale(), d.signum(), i < 3 ? 24 : 10, 0, i >= 3));
    }
    Mem ch = new Mem("");
    DbxJSonStreamWriter w = writer(ch);
    w.writeDataObject(out.getbuf(), out.getBufferOffset());
    w.flush();
    DbxRowBuffer in = readDataObject(reader(ch), texts.length);
    for (int i = 0; i < texts.length; i++) {
      in.readBigDecimalBuffer();
      byte[] digits = java.util.Arrays.copyOf(in.getBigDecimalBuffer(), in.getBigDecimalLength());
      BigInteger magnitude = new BigInteger(1, digits);
      BigDecimal d = new BigDecimal(in.getBigDecimalSignum() < 0 ? magnitude.negate() : magnitude, in.getBigDecimalScale());
      assertEquals(new BigDecimal(texts[i]), d);
      if (i >= 3) {
        assertTrue(in.BigDecimalFitsInInt64());
        assertEquals(Long.parseLong(texts[i]), in.getBigDecimalBufferAsInt64());
      }
    }
  }

  @Test
  public void chunksOfAnyLengthAreSkipped() {
    StringBuilder chunk = new StringBuilder("\u00b7\0\0\0\u008a\0\0\0\u0002");
    for (int i = 0; i < 129; i++) chunk.append('x');
    DbxJSonStreamReader r = reader(new Mem(chunk + "{\"result\":[5]}"));
    r.nextResultObjectStart();
    r.next(4);
    assertEquals(5, r.readInt());
  }
}
