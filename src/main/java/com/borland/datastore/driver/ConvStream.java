/*
 * Wraps a string or byte stream as an InputStream for the driver's conversions. With a source
 * stream, bytes are read in chunks into the tail of a buffer, expanded in place into hex digits at
 * the front, and handed out by read and skip until the source ends; convertToString instead drains
 * the whole source into a hex string. With a string, its encoded bytes are placed in the buffer
 * and served unchanged, with eof already set. bufferPos and bufferEnd bound the unread part of the
 * buffer.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Input stream that turns bytes into hexadecimal digits. HEX_MODE gives two bytes per source byte;
 * WIDE_MODE gives four, each digit as a two-byte char, high byte (zero) first.
 */
public class ConvStream extends InputStream {
  /**
   * Holds unread output between bufferPos and bufferEnd; in stream mode its last chunkSize bytes
   * also receive the raw input.
   */
  private byte[] buffer;
  private InputStream source;
  private boolean eof;
  private int bufferPos;
  private int bufferEnd;
  private int chunkSize;
  private int mode;

  static final int HEX_MODE = 0x100;
  static final int WIDE_MODE = 0x200;

  private static final int BUFFER_SIZE = 4096;
  private static final byte[] HEX_DIGITS = {
    (byte) '0',
    (byte) '1',
    (byte) '2',
    (byte) '3',
    (byte) '4',
    (byte) '5',
    (byte) '6',
    (byte) '7',
    (byte) '8',
    (byte) '9',
    (byte) 'A',
    (byte) 'B',
    (byte) 'C',
    (byte) 'D',
    (byte) 'E',
    (byte) 'F'};

  private static final byte CHAR_F = (byte) 'F';
  private static final byte CHAR_E = (byte) 'E';
  private static final byte CHAR_D = (byte) 'D';
  private static final byte CHAR_C = (byte) 'C';
  private static final byte CHAR_B = (byte) 'B';
  private static final byte CHAR_A = (byte) 'A';
  private static final byte CHAR_9 = (byte) '9';
  private static final byte CHAR_8 = (byte) '8';
  private static final byte CHAR_7 = (byte) '7';
  private static final byte CHAR_6 = (byte) '6';
  private static final byte CHAR_5 = (byte) '5';
  private static final byte CHAR_4 = (byte) '4';
  private static final byte CHAR_3 = (byte) '3';
  private static final byte CHAR_2 = (byte) '2';
  private static final byte CHAR_1 = (byte) '1';
  private static final byte CHAR_0 = (byte) '0';

  public String convertToString() throws IOException {
    int bufferLen;
    StringBuffer result = new StringBuffer();
    // Each input byte yields two chars, so a full 4096-byte read fits exactly into 8192 chars.
    char[] charBuf = new char[BUFFER_SIZE * 2];
    bufferLen = source.read(buffer, 0, BUFFER_SIZE);
    while (bufferLen > 0) {
      int charLen = -1;
      for (int ii = 0; ii < bufferLen; ii++ ) {
        byte val = buffer[ii];
        // The mask after the shift drops sign extension, so a negative byte such as 0xA5 still
        // gives 'A' and then '5'.
        charBuf[++charLen] = (char) HEX_DIGITS[val >> 4 & 0xf];
        charBuf[++charLen] = (char) HEX_DIGITS[val & 0xf];
      }
      // charLen is the index of the last written char
      result.append(charBuf, 0, charLen + 1);
      bufferLen = source.read(buffer, 0, BUFFER_SIZE);
    }
    return result.toString();
  }

  private final void fillBuffer() throws IOException {
    int len =
        source.read(buffer, buffer.length - chunkSize, chunkSize);
    if (len < 0) {
      eof = true;
    } else {
      // A read of 0 bytes leaves bufferEnd at 0 and eof false, so read tries again.
      int upper = buffer.length - chunkSize + len;
      bufferEnd = -1;
      if (mode == HEX_MODE) {
        for (int ii = buffer.length - chunkSize; ii < upper; ii++) {
          byte val = buffer[ii];
          buffer[++bufferEnd] = HEX_DIGITS[val >> 4 & 0xf];
          buffer[++bufferEnd] = HEX_DIGITS[val & 0xf];
        }
      } else {
        for (int ii = buffer.length - chunkSize; ii < upper; ii++) {
          byte val = buffer[ii];
          buffer[++bufferEnd] = 0;
          buffer[++bufferEnd] = HEX_DIGITS[val >> 4 & 0xf];
          buffer[++bufferEnd] = 0;
          buffer[++bufferEnd] = HEX_DIGITS[val & 0xf];
        }
      }
      // bufferEnd held the index of the last byte written; the increment turns it into an
      // exclusive end.
      bufferEnd++;
      bufferPos = 0;
    }
  }

  public void close() throws IOException {
    buffer = null;
    if (source != null) {
      source.close();
    }
    source = null;
  }

  public int available() throws IOException {
    // Counts the buffered output plus the source's available bytes multiplied by two or four.
    return (bufferEnd - bufferPos + ((source == null)
                                     ? 0
                                     : ((mode == HEX_MODE)
                                         ? 2 * source.available()
                                         : 4 * source.available()
                                        )
                                    ));
  }

  public long skip(long count) throws IOException {
    long bufferAvail = (long) (bufferEnd - bufferPos);
    long used = (bufferAvail > count)
                ? count
                : bufferAvail;
    bufferPos += used;
    // The remainder goes to source.skip unchanged, so it is counted in source bytes rather than in
    // converted output bytes.
    if (used != count && source != null) {
      return used + source.skip(count - used);
    } else {
      return used;
    }
  }

  /**
   * Loops until length bytes are copied or the source ends; returns -1 only when nothing was
   * copied at end of stream, and 0 for a length of 0.
   */
  public int read(byte[] buf, int offset, int length) throws IOException {
    int bytesRead = 0;
    while (bytesRead < length) {
      if (bufferPos < bufferEnd) {
        int chunkLen = bufferEnd - bufferPos;
        if (length - bytesRead < chunkLen) {
          chunkLen = length - bytesRead;
        }
        System.arraycopy(buffer, bufferPos, buf, offset, chunkLen);
        bytesRead += chunkLen;
        bufferPos += chunkLen;
        offset += chunkLen;
      }
      // Refills only once the buffer is drained; after the source ends, the loop stops with
      // whatever was copied.
      if (bufferPos >= bufferEnd) {
        if (eof) {
          break;
        }
        fillBuffer();
      }
    }
    return (eof && bytesRead == 0 && length > 0) ? -1 : bytesRead;
  }

  public int read() throws IOException {
    while (bufferPos >= bufferEnd) {
      if (eof) {
        return -1;
      }
      fillBuffer();
    }
    return buffer[bufferPos++] & 0xff;
  }

  ConvStream(PrintLogContext plogContext, int streamMode, String source, String srcEncoding)
             throws SQLException {
    mode = streamMode;
    if (streamMode == HEX_MODE) {
      try {
        // HEX_MODE encodes with srcEncoding, or with the platform default when it is null; an
        // unsupported encoding is reported through SqlState.
        buffer = (srcEncoding == null) ? source.getBytes()
                                       : source.getBytes(srcEncoding);
      } catch (IOException e) {
        SqlState.ioError(plogContext, e);
      }
    } else {
      // Any other mode stores each char as two bytes, high byte first, so 'A' gives 0x00 0x41.
      char[] charBuf = source.toCharArray();
      buffer = new byte[charBuf.length * 2];
      int idx = -1;
      for (int ii = 0; ii < charBuf.length; ii++) {
        char val = charBuf[ii];
        buffer[++idx] = (byte) (val >> 8 & 0xff);
        buffer[++idx] = (byte) (val & 0xff);
      }
    }
    bufferPos = 0;
    bufferEnd = buffer.length;
    // With no source to refill from, the string's bytes make up the whole stream.
    eof = true;
  }

  ConvStream(int streamMode, InputStream source) {
    mode = streamMode;
    this.source = source;
    buffer = new byte[BUFFER_SIZE];
    // HEX_MODE reads 2048 bytes per chunk and WIDE_MODE 1024, so a full chunk expands to exactly
    // 4096 output bytes.
    chunkSize = BUFFER_SIZE / ((streamMode == HEX_MODE)
                               ? 2
                               : 4);
  }
}
