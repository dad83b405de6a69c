/*
 * Reads a JSON-shaped reply or request from a DbxChannel, one byte at a time out of a refillable
 * buffer, and turns it into token codes, decoded strings, integers and booleans. Every scanner
 * increments readPosition first and calls fillReadBuffer once it passes readLastPosition, so
 * readPosition always marks the last byte consumed, and stepping it back by one puts a byte back.
 * next() yields the punctuation and literal codes that tokenName lists, while nextString,
 * readStringContent and nextNumber collect text into charBuffer and byteBuffer for readString,
 * readInt, readLong and classifyStringCode to interpret. readMethod, readParams and
 * nextResultObjectStart match expected keys byte by byte and report mismatches through the error
 * handler. open must run before reading, and the channel, trace handler and error handler must be
 * set before the first refill or error.
 */
package com.borland.dbx.stream;

import com.borland.dbx.transport.DbxChannel;

/**
 * Declared final, so its protected fields are open only to code in the same package; other callers
 * get results through the getters after a read call.
 */
public final class DbxJSonStreamReader {
    /**
     * Source of every byte. The return value of its read method is taken as the count of bytes
     * placed at the front of readBuffer, and a count below 1 is reported as a read error.
     */
    protected DbxChannel channel;
    /**
     * Index of the last valid byte in readBuffer, one less than the count the channel returned; -1
     * after createBuffers means the buffer holds nothing yet.
     */
    protected int readLastPosition;
    /**
     * Index of the last byte already consumed, not of the next one to read. Each scanner
     * increments it before reading, and methods that must leave a byte unread decrement it again.
     */
    protected int readPosition;
    /**
     * Bytes received from the channel; only indexes 0 to readLastPosition hold current data.
     */
    protected byte[] readBuffer;
    /**
     * Capacity that createBuffers allocates; zero there means the default 8192, and a change takes
     * effect only at the next open.
     */
    private int readBufferSize;
    /**
     * Number of characters nextNumber stored at the front of byteBuffer for readInt or readLong to
     * convert.
     */
    protected int byteBufferCount;
    protected int byteBufferSize;
    /**
     * Characters of the number being read; starts at 64 bytes and grows by 128 when full.
     */
    protected byte[] byteBuffer;
    /**
     * Number of decoded characters at the front of charBuffer from the most recent string read;
     * characters of older, longer strings may remain beyond it.
     */
    protected int charBufferCount;
    protected int charBufferSize;
    /**
     * Decoded string characters; starts at 128 and grows by 128 when a string does not fit.
     */
    protected char[] charBuffer;
    /**
     * Set by next() when it reads a true or false literal, for getBooleanValue.
     */
    protected boolean booleanValue;
    protected double doubleValue;
    protected long longValue;
    /**
     * Cached text of charBuffer; null means getStringValue must build it from charBuffer and
     * charBufferCount on its next call.
     */
    protected String stringValue;
    /**
     * Result of classifyStringCode, 1 when the last classified text matches no known name.
     */
    protected int stringCode;
    /**
     * Last code stored by next(): 2 '{', 3 '}', 4 '[', 5 ']', 6 true, 7 false, 8 null, 9 any other
     * non-blank byte, 10 opening quote, 12 ':' and 13 ','. The code 11 returned for a complete
     * string is never stored here.
     */
    protected int token;
    /**
     * Must be set before the first refill, because fillReadBuffer calls isTracing on it every
     * time, whether tracing is on or not.
     */
    protected DbxTraceHandler traceHandler;
    /**
     * Receives every read and parse error. After a report, scanning goes on if handleError
     * returns, so a handler that throws stops parsing at that point.
     */
    protected DbxErrorHandler errorHandler;
    /**
     * Quoted key texts placed in the 'Expected' messages that failExpected builds when a key match
     * fails.
     */
    private static final String ERROR_KEY = "\"error\"";
    private static final String RESULT_KEY = "\"result\"";
    private static final String PARAMS_KEY = "\"params\"";
    private static final String METHOD_KEY = "\"method\"";
    private static final String NULL_LITERAL = "null";
    private static final String FALSE_LITERAL = "false";
    private static final String TRUE_LITERAL = "true";

    /**
     * Drops all three buffers. The scanning methods index readBuffer directly, so they would throw
     * NullPointerException until open runs again.
     */
    public void destroy() {
        charBuffer = null;
        byteBuffer = null;
        readBuffer = null;
    }

    public void setTheTraceHandler(final DbxTraceHandler theTraceHandler) {
        traceHandler = theTraceHandler;
    }

    public DbxTraceHandler getTheTraceHandler() {
        return traceHandler;
    }
    
    public final DbxErrorHandler getErrorHandler() {
        return errorHandler;
    }
    
    public final void setTheErrorHandler(final DbxErrorHandler theErrorHandler) {
        errorHandler = theErrorHandler;
    }
    
    /**
     * Allocates fresh buffers at their starting sizes, replacing any earlier ones and their
     * content. Both positions go to -1, so the first scan step raises readPosition to 0, finds 0 >
     * -1 and refills from the channel before touching the buffer.
     */
    protected void createBuffers() {
        charBufferSize = 128;
        charBuffer = new char[charBufferSize];
        byteBufferSize = 64;
        byteBuffer = new byte[byteBufferSize];
        // A size chosen with setTheReadBufferSize before open is kept; zero falls back to 8192.
        if (readBufferSize == 0) { readBufferSize = 8192; }
        readBuffer = new byte[readBufferSize];
        readPosition = -1;
        readLastPosition = -1;
    }
    
    /**
     * Reports the configured size, which reads 8192 after an open that found it zero.
     */
    public final int getReadBufferSize() {
        return readBufferSize;
    }
    
    /**
     * Only stores the size. The buffer is sized from it in createBuffers, so a call after open has
     * no effect until open runs again.
     */
    public final void setTheReadBufferSize(final int theReadBufferSize) {
        readBufferSize = theReadBufferSize;
    }
    
    /**
     * Grows by a fixed 128 bytes rather than doubling (64 to 192 to 320) and copies all old bytes.
     * Callers grow when the next write index equals the old size, then must pick up the new array,
     * since their local reference still names the old one.
     */
    protected final void growByteBuffer() {
        final int newBufferSize = byteBufferSize + 128;
        final byte[] newBuffer = new byte[newBufferSize];
        DbxPlatform.copyByteArray(byteBuffer, 0, newBuffer, 0, byteBufferSize);
        byteBuffer = null;
        byteBuffer = newBuffer;
        byteBufferSize = newBufferSize;
    }
    
    /**
     * Same scheme for characters: 128 to 256 to 384, copying the old content. Callers refresh
     * their local array reference after the call.
     */
    protected final void growCharBuffer() {
        final int newBufferSize = charBufferSize + 128;
        final char[] newBuffer = new char[newBufferSize];
        DbxPlatform.copyChars(charBuffer, 0, newBuffer, 0, charBufferSize);
        charBuffer = null;
        charBuffer = newBuffer;
        charBufferSize = newBufferSize;
    }
    
    public final boolean getBooleanValue() {
        return booleanValue;
    }
    
    public final double getDoubleValue() {
        return doubleValue;
    }
    
    public final long getLongValue() {
        return longValue;
    }
    
    /**
     * Builds the string only when no cached value exists. After readString it therefore returns
     * that same String, and after readStringCode it builds a new one from the characters still in
     * charBuffer.
     */
    public final String getStringValue() {
        if (stringValue == null) {
            stringValue = DbxPlatform.charsToString(charBuffer, charBufferCount);
        }
        return stringValue;
    }
    
    /**
     * Reads the next string, classifies it into stringCode and clears the cached text, so
     * getStringValue can still produce the string just read if the caller needs it.
     */
    public final int readStringCode() {
        nextString();
        classifyStringCode();
        stringValue = null;
        return stringCode;
    }
    
    /**
     * Reads the next string and caches its text, so a later getStringValue returns the same String
     * without rebuilding it.
     */
    public final String readString() {
        nextString();
        return stringValue = DbxPlatform.charsToString(charBuffer, charBufferCount);
    }
    
    public final int getToken() {
        return token;
    }
    
    public final int getStringCode() {
        return stringCode;
    }
    
    public final void setDbxChannel(final DbxChannel theChannel) {
        channel = theChannel;
    }
    
    public void close() {
    }
    
    /**
     * Must run before any read; it is the only path in this class that allocates the buffers.
     */
    public void open() {
        createBuffers();
    }
    
    public double readDouble() {
        return 0.0;
    }
    
    public float readFloat() {
        return 0.0f;
    }
    
    /**
     * Converts the text nextNumber gathered, after an optional leading '-' (45) or '+' (43), by
     * treating each later byte as a decimal digit. Example "-42": the sign sets negative and j =
     * 1, value becomes 4 then 42, and the result is -42. If nextNumber gathered nothing and the
     * handler returned, the result is 0.
     */
    public long readLong() {
        long value = 0L;
        nextNumber();
        if (byteBufferCount > 0) {
            int j = 0;
            boolean negative = false;
            if (byteBuffer[0] == 45) {
                negative = true;
                ++j;
            } else if (byteBuffer[0] == 43) {
                ++j;
            }
            while (j < byteBufferCount) {
                // Subtracting 48 turns an ASCII digit byte into its value; for "731" the steps
                // give 7, 73, 731.
                value = value * 10L + byteBuffer[j] - 48L;
                ++j;
            }
            if (negative) {
                value = -value;
            }
        }
        return value;
    }
    
    public short readShort() {
        // Narrows the int to its low 16 bits, so 70000 becomes 4464 (70000 - 65536).
        return (short)readInt();
    }
    
    public byte readByte() {
        return 0;
    }
    
    public long getBytes(final byte[] buf, final long off, final long len) {
        return 0L;
    }
    
    public long getByteLength() {
        return 0L;
    }
    
    /**
     * Same conversion as readLong but in int arithmetic; for "+17" the '+' is skipped and the
     * digits give 17.
     */
    public int readInt() {
        int value = 0;
        nextNumber();
        if (byteBufferCount > 0) {
            int j = 0;
            boolean negative = false;
            if (byteBuffer[0] == 45) {
                negative = true;
                ++j;
            } else if (byteBuffer[0] == 43) {
                ++j;
            }
            while (j < byteBufferCount) {
                value = value * 10 + byteBuffer[j] - 48;
                ++j;
            }
            if (negative) {
                value = -value;
            }
        }
        return value;
    }
    
    /**
     * Reads one token. Codes 6 (true) and 7 (false) give their values; anything else is reported
     * as expected 'true' through failExpectedToken and yields false if the handler returns.
     */
    public boolean readBoolean() {
        next();
        if (token == 6) {
            return true;
        }
        if (token == 7) {
            return false;
        }
        failExpectedToken(6);
        return false;
    }
    
    /**
     * Copies count raw bytes that follow the last consumed byte into buffer, starting at
     * bufferPosition, and refills from the channel as needed. Example: readPosition 9,
     * readLastPosition 19, count 15. The start index becomes 10 and bytes 10..19 are copied. The
     * refill sets readPosition to 0 and five more bytes are copied. The final decrement leaves
     * readPosition at 4, the last byte taken.
     */
    public void readDataBytes(final byte[] buffer, int bufferPosition, int count) {
        // Moves from the last consumed byte to the first unconsumed one, so readPosition can serve
        // directly as the copy start; the decrement at the end restores the last-consumed
        // convention.
        readPosition++;
        while (count > 0) {
            if (readPosition <= readLastPosition) {
                // Bytes still unread in the buffer, capped to what the caller still needs.
                int countInBuffer = readLastPosition - readPosition + 1;
                if (count < countInBuffer) {
                    countInBuffer = count;
                }
                DbxPlatform.copyByteArray(readBuffer, readPosition, buffer, bufferPosition, countInBuffer);
                bufferPosition += countInBuffer;
                readPosition += countInBuffer;
                count -= countInBuffer;
            }
            // A refill happens only while bytes are still owed, so a request ending exactly at the
            // buffer end does not wait on the channel.
            if (count > 0) {
                fillReadBuffer();
            }
        }
        readPosition--;
    }
    
    /**
     * Replaces the whole buffer with the next bytes from the channel. Callers invoke it only after
     * consuming every buffered byte, so nothing unread is lost. It sets readPosition to 0, so the
     * caller's already incremented position now names the first new byte.
     */
    private void fillReadBuffer() {
        readLastPosition = channel.read(readBuffer, 0, readBuffer.length);
        // Runs before the count is turned into an index, so the trace covers every byte received.
        if (traceHandler.isTracing()) {
            traceReadBytes();
        }
        if (readLastPosition < 1) {
            handleReadError();
        }
        // Turns the count into the index of the last byte; 100 bytes read gives 99.
        readLastPosition--;
        readPosition = 0;
    }
    
    private void handleReadError() {
        // Uses error code 1 for channel failures, while parse errors in this class use code 2.
        errorHandler.handleError(1, "Read error", null);
    }
    
    /**
     * Logs the number of bytes received, followed by a printable rendering of them. It is called
     * while readLastPosition still holds the count, so the whole read is shown.
     */
    private void traceReadBytes() {
        String traceMessage = String.valueOf(String.valueOf(new StringBuffer("read ").append(readLastPosition).append(" bytes:").append(describeReadBuffer(readLastPosition))));
        traceHandler.trace(traceMessage);
    }
    
    /**
     * Renders readBuffer[0..length-1]. Bytes from space to '~' appear as themselves; others appear
     * as '#' plus the decimal value of the byte cast to char. A line feed shows as #10. A byte
     * above 127 is negative, so its char is sign-extended: byte -1 shows as #65535.
     */
    private String describeReadBuffer(final int length) {
        String text = "";
        for (int i = 0; i < length; ++i) {
            final char c = (char)readBuffer[i];
            if (c >= ' ' && c <= '~') {
                text = String.valueOf(String.valueOf(text)).concat(String.valueOf(String.valueOf(c)));
            }
            else {
                text = String.valueOf(String.valueOf(String.valueOf(String.valueOf(text))
                                                     .concat(String.valueOf(String.valueOf('#'))))).concat(String.valueOf(String.valueOf(Integer.toString(c))));
            }
        }
        return text;
    }
    
    /**
     * Loads bytes straight into readBuffer, bypassing the channel, and marks them as the valid
     * content; readBuffer must already exist and be at least buffer.length long. readPosition is
     * not touched, so parsing resumes from its current value, which is -1 right after open.
     */
    public void fillBuffer(final byte[] buffer) {
        DbxPlatform.copyByteArray(buffer, 0, readBuffer, 0, buffer.length);
        readLastPosition = buffer.length - 1;
        // Passes the loaded range to DbxPlatform.dumpBytes under the label fillBuffer.
        DbxPlatform.dumpBytes("fillBuffer", readBuffer, 0, readLastPosition);
    }
    
    /**
     * Returns 11 after reading a string into charBuffer. When the last token was an opening quote
     * (10), next() already consumed it and content starts at once. Otherwise any bytes before the
     * next '"' (34) are passed over unchecked, so it can be called with the position just before a
     * value, such as right after a ':'.
     */
    protected final int nextString() {
        if (token == 10) {
            return readStringContent(0);
        }
        final byte[] buffer = readBuffer;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            switch (buffer[readPosition]) {
                case 34: {
                    return readStringContent(0);
                }
                default: {
                    continue;
                }
            }
        }
    }
    
    /**
     * Decodes string content up to the closing quote into charBuffer, after the result characters
     * already placed at its front. result is lowered by one so it always holds the index of the
     * last written character, and each new character increments it first. Example with result 0
     * and input ab": -1 becomes 0 for 'a' and 1 for 'b', and the quote sets charBufferCount to 2.
     * Returns 11 and leaves token unchanged.
     */
    private final int readStringContent(int result) {
        final byte[] buffer = readBuffer;
        --result;
        char[] resultBuffer = charBuffer;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            final byte b = buffer[readPosition];
            switch (b) {
                case 92: {
                    // An escape produces exactly one character, so space is reserved before its
                    // second byte is read; growth happens when the write index reaches the current
                    // size.
                    ++result;
                    if (result == charBufferSize) {
                        growCharBuffer();
                        resultBuffer = charBuffer;
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    final byte b2 = buffer[readPosition];
                    if (b2 == 117) {
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        int value = hexDigitValue(buffer[readPosition]) << 12;
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        value |= hexDigitValue(buffer[readPosition]) << 8;
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        value |= hexDigitValue(buffer[readPosition]) << 4;
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        value |= hexDigitValue(buffer[readPosition]);
                        resultBuffer[result] = (char)value;
                        continue;
                    }
                    // Maps the usual one-letter escapes to their control characters.
                    switch (b2) {
                        case 92: {
                            resultBuffer[result] = '\\';
                            continue;
                        }
                        case 110: {
                            resultBuffer[result] = '\n';
                            continue;
                        }
                        case 114: {
                            resultBuffer[result] = '\r';
                            continue;
                        }
                        case 98: {
                            resultBuffer[result] = '\b';
                            continue;
                        }
                        case 102: {
                            resultBuffer[result] = '\f';
                            continue;
                        }
                        case 34: {
                            resultBuffer[result] = '\"';
                            continue;
                        }
                        case 116: {
                            resultBuffer[result] = '\t';
                            continue;
                        }
                        // Any other escaped byte stands for itself, so \/ yields '/'.
                        default: {
                            resultBuffer[result] = (char)b2;
                            continue;
                        }
                    }
                }
                // The closing quote is not stored; the count is the last index plus one.
                case 34: {
                    charBufferCount = result + 1;
                    return 11;
                }
                default: {
                    ++result;
                    if (result == charBufferSize) {
                        growCharBuffer();
                        resultBuffer = charBuffer;
                    }
                    // Each byte becomes one char of value 0 to 255 once the sign is masked off, so
                    // multi-byte UTF-8 sequences are not combined into one character.
                    resultBuffer[result] = (char)(b & 0xFF);
                    continue;
                }
            }
        }
    }
    
    /**
     * Maps an ASCII hex digit to its value. A byte above '9' (57) and above 'F' (70) is read as a
     * lowercase letter, one above '9' only as an uppercase letter, and anything else as a decimal
     * digit. 'B' (66) and 'b' (98) both give 11; '7' gives 7.
     */
    private final int hexDigitValue(final byte b) {
        if (b > 57) {
            if (b > 70) {
                return b - 97 + 10;
            }
            return b - 65 + 10;
        }
        else {
            return b - 48;
        }
    }
    
    /**
     * Puts propertyNameIndex chars of propertyName, starting at offset result, at the front of
     * charBuffer, then steps back over the byte last read and reads the rest of the string from
     * the stream, starting with that byte. This lets bytes already
     * consumed while matching a key be placed back before the remaining content; the string is
     * returned as token 11.
     */
    private final int readStringChars(final String propertyName, int result, final int propertyNameIndex) {
        int i;
        // Example from readParams: after '"pa' comes a byte other than 'r'. propertyNameIndex 2
        // and result 1 copy 'p' and 'a' from positions 1 and 2 of "\"params\"", and the step back
        // lets that byte be decoded as the third character.
        for (i = 0; i < propertyNameIndex; ++i) {
            charBuffer[i] = propertyName.charAt(result + i);
        }
        --readPosition;
        return readStringContent(i);
    }
    
    /**
     * Gathers a run of number characters (sign, digits, '.', 'E', 'e') into byteBuffer and returns
     * 9 without changing token. The first byte after readPosition must already belong to the
     * number, since blanks are not skipped, and a run of zero bytes is reported through
     * failUnexpectedByte. The byte that ends the run is put back, so for "12," the ',' stays for
     * the next call to next().
     */
    protected final int nextNumber() {
        final byte[] buffer = readBuffer;
        byte[] resultBuffer = byteBuffer;
        // j is the index of the last stored byte, so -1 means none yet and the count is j + 1.
        int j = -1;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            final byte b = buffer[readPosition];
            switch (b) {
                case 43:
                case 45:
                case 46:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 69:
                case 101: {
                    ++j;
                    // Growth is checked before each write, so j never indexes past the array.
                    if (j == byteBufferSize) {
                        growByteBuffer();
                        resultBuffer = byteBuffer;
                    }
                    resultBuffer[j] = b;
                    continue;
                }
                default: {
                    byteBufferCount = j + 1;
                    // Un-consumes the byte that ended the run so the next scanner sees it.
                    --readPosition;
                    if (byteBufferCount < 1) {
                        failUnexpectedByte(b);
                    }
                    return 9;
                }
            }
        }
    }
    
    private final int readVersion() {
        return 1;
    }
    
    /**
     * Skips tab, line feed, carriage return and space, then returns 12 at ':'. Any other byte is
     * reported as expected ':'. Because failExpected moves readPosition to readLastPosition, the
     * loop then refills and keeps scanning if the handler returns.
     */
    private final int expectColon() {
        final byte[] buffer = readBuffer;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            switch (buffer[readPosition]) {
                case 58: {
                    return 12;
                }
                case 9:
                case 10:
                case 13:
                case 32: {
                    continue;
                }
                default: {
                    failExpected(":");
                    continue;
                }
            }
        }
    }
    
    /**
     * Sets stringCode from the decoded text in charBuffer by walking a fixed tree of names one
     * character at a time; it stays 1 when nothing matches. A name counts only when the final
     * length test also holds: "result" (6) gives 2, while "results" gives 1. Codes: result 2,
     * error 3, connect 4, disconnect 5, prepare 7, execute 8, command_close 9, reader_close 10,
     * rows 11, table 12, columns 13, session 14, data 15, next 16, handle 17, fields 18,
     * parameters 19, txbegin 20, txend 21, more_blob 22, next_result 23, vendor_property 24.
     */
    private final void classifyStringCode() {
        // Comparisons can look past charBufferCount into characters left over from longer earlier
        // strings, so only the length test decides a match. The highest index checked is 14, well
        // inside charBuffer's minimum of 128. An empty string still reads index 0 but passes no
        // length test, so it stays 1.
        int j = 0;
        final int stringCodeSize = charBufferCount;
        final char[] stringCodeBuffer = charBuffer;
        stringCode = 1;
        switch (stringCodeBuffer[j]) {
            case 'c': {
                ++j;
                if (stringCodeBuffer[j] != 'o') {
                    break;
                }
                ++j;
                switch (stringCodeBuffer[j]) {
                    case 'm': {
                        ++j;
                        if (stringCodeBuffer[j] != 'm') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'a') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'n') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'd') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != '_') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'c') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] == 'l') {
                            ++j;
                            if (stringCodeBuffer[j] != 'o') {
                                return;
                            }
                            ++j;
                            if (stringCodeBuffer[j] != 's') {
                                return;
                            }
                            ++j;
                            if (stringCodeBuffer[j] != 'e') {
                                return;
                            }
                            // "command_close" has 13 characters, so a longer name that starts the
                            // same way keeps code 1.
                            if (stringCodeSize == 13) {
                                stringCode = 9;
                            }
                            return;
                        }
                        // any other "command_c" name is matched against the "nect" ending
                        ++j;
                        if (stringCodeBuffer[j] != 'n') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'e') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'c') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 't') {
                            return;
                        }
                        if (stringCodeSize == 7) {
                            stringCode = 4;
                        }
                        return;
                    }
                    case 'n': {
                        ++j;
                        if (stringCodeBuffer[j] != 'n') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'e') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'c') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 't') {
                            return;
                        }
                        if (stringCodeSize == 7) {
                            stringCode = 4;
                        }
                        return;
                    }
                    case 'l': {
                        ++j;
                        if (stringCodeBuffer[j] != 'u') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'm') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'n') {
                            return;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 's') {
                            return;
                        }
                        if (stringCodeSize == 7) {
                            stringCode = 13;
                        }
                        return;
                    }
                    default: {
                        // any other character after "co" continues with the checks for 'd'
                        break;
                    }
                }
            }
            case 'd': {
                ++j;
                if (stringCodeBuffer[j] == 'a') {
                    ++j;
                    if (stringCodeBuffer[j] != 't') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'a') {
                        break;
                    }
                    if (stringCodeSize == 4) {
                        stringCode = 15;
                        break;
                    }
                    break;
                }
                else {
                    if (stringCodeBuffer[j] != 'i') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 's') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'c') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'o') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'n') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'n') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'e') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'c') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 't') {
                        break;
                    }
                    if (stringCodeSize == 10) {
                        stringCode = 5;
                        break;
                    }
                    break;
                }
            }
            case 'e': {
                ++j;
                if (stringCodeBuffer[j] != 'x') {
                    if (stringCodeBuffer[j] != 'r') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'r') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'o') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'r') {
                        break;
                    }
                    // Once "error" is found, checking goes on at index 5 with the rest of
                    // "execute". Code 8 needs length 7, so a 5-character "error" keeps 3.
                    if (stringCodeSize == 5) {
                        stringCode = 3;
                    }
                }
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'c') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'u') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 't') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                if (stringCodeSize == 7) {
                    stringCode = 8;
                    break;
                }
                break;
            }
            case 'f': {
                ++j;
                if (stringCodeBuffer[j] != 'i') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'l') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'd') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 's') {
                    break;
                }
                if (stringCodeSize == 6) {
                    stringCode = 18;
                    break;
                }
                break;
            }
            case 't': {
                ++j;
                if (stringCodeBuffer[j] == 'x') {
                    ++j;
                    if (stringCodeBuffer[j] == 'b') {
                        ++j;
                        if (stringCodeBuffer[j] != 'e') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'g') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'i') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'n') {
                            break;
                        }
                        if (stringCodeSize == 7) {
                            stringCode = 20;
                            break;
                        }
                        break;
                    }
                    else {
                        if (stringCodeBuffer[j] != 'e') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'n') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'd') {
                            break;
                        }
                        if (stringCodeSize == 5) {
                            stringCode = 21;
                            break;
                        }
                        break;
                    }
                }
                else {
                    if (stringCodeBuffer[j] != 'a') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'b') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'l') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'e') {
                        break;
                    }
                    if (stringCodeSize == 5) {
                        stringCode = 12;
                        break;
                    }
                    break;
                }
            }
            case 'r': {
                ++j;
                if (stringCodeBuffer[j] == 'o') {
                    ++j;
                    if (stringCodeBuffer[j] != 'w') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 's') {
                        break;
                    }
                    if (stringCodeSize == 4) {
                        stringCode = 11;
                        break;
                    }
                    break;
                }
                else if (stringCodeBuffer[j] == 'e') {
                    ++j;
                    if (stringCodeBuffer[j] == 'a') {
                        ++j;
                        if (stringCodeBuffer[j] != 'd') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'e') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'r') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != '_') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'c') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'l') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'o') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 's') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'e') {
                            break;
                        }
                        if (stringCodeSize == 12) {
                            stringCode = 10;
                            break;
                        }
                        break;
                    }
                    else {
                        if (stringCodeBuffer[j] != 's') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'u') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 'l') {
                            break;
                        }
                        ++j;
                        if (stringCodeBuffer[j] != 't') {
                            break;
                        }
                        if (stringCodeSize == 6) {
                            stringCode = 2;
                            break;
                        }
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 'h': {
                ++j;
                if (stringCodeBuffer[j] != 'a') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'n') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'd') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'l') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                if (stringCodeSize == 6) {
                    stringCode = 17;
                    break;
                }
                break;
            }
            case 'm': {
                ++j;
                if (stringCodeBuffer[j] != 'o') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'r') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != '_') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'b') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'l') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'o') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'b') {
                    break;
                }
                if (stringCodeSize == 9) {
                    stringCode = 22;
                    break;
                }
                break;
            }
            case 's': {
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 's') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 's') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'i') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'o') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'n') {
                    break;
                }
                if (stringCodeSize == 7) {
                    stringCode = 14;
                    break;
                }
                break;
            }
            case 'n': {
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'x') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 't') {
                    break;
                }
                if (stringCodeSize == 4) {
                    stringCode = 16;
                }
                // After "next" matches, checking continues with "_result". The length test of 11
                // means a 4-character "next" keeps 16 and only "next_result" becomes 23.
                ++j;
                if (stringCodeBuffer[j] != '_') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'r') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 's') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'u') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'l') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 't') {
                    break;
                }
                if (stringCodeSize == 11) {
                    stringCode = 23;
                    break;
                }
                break;
            }
            case 'p': {
                ++j;
                if (stringCodeBuffer[j] == 'r') {
                    ++j;
                    if (stringCodeBuffer[j] != 'e') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'p') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'a') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'r') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'e') {
                        break;
                    }
                    if (stringCodeSize == 7) {
                        stringCode = 7;
                        break;
                    }
                    break;
                }
                else {
                    if (stringCodeBuffer[j] != 'a') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'r') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'a') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'm') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'e') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 't') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'e') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 'r') {
                        break;
                    }
                    ++j;
                    if (stringCodeBuffer[j] != 's') {
                        break;
                    }
                    if (stringCodeSize == 10) {
                        stringCode = 19;
                        break;
                    }
                    break;
                }
            }
            case 'v': {
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'n') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'd') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'o') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'r') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != '_') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'p') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'r') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'o') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'p') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'e') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'r') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 't') {
                    break;
                }
                ++j;
                if (stringCodeBuffer[j] != 'y') {
                    break;
                }
                if (stringCodeSize == 15) {
                    stringCode = 24;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Called by readMethod after '"m' has been consumed. It checks the remaining "ethod" and
     * closing quote byte by byte, requires ':' through expectColon, skips blanks to the value's
     * opening quote, decodes the value into charBuffer from index 0 and classifies it into
     * stringCode. The value returned is the last stored token, which readMethod replaces with
     * stringCode.
     */
    private final int readMethodValue() {
        final byte[] buffer = readBuffer;
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        // Each mismatch is reported; if the handler returns, matching goes on with freshly read
        // bytes, because failExpected dropped the rest of the buffer.
        if (buffer[readPosition] != 101) {
            failExpected(METHOD_KEY);
        }
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        if (buffer[readPosition] != 116) {
            failExpected(METHOD_KEY);
        }
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        if (buffer[readPosition] != 104) {
            failExpected(METHOD_KEY);
        }
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        if (buffer[readPosition] != 111) {
            failExpected(METHOD_KEY);
        }
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        if (buffer[readPosition] != 100) {
            failExpected(METHOD_KEY);
        }
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        if (buffer[readPosition] != 34) {
            failExpected(METHOD_KEY);
        }
        if (expectColon() == 12) {
            while (true) {
                ++readPosition;
                if (readPosition > readLastPosition) {
                    fillReadBuffer();
                }
                switch (buffer[readPosition]) {
                    case 34: {
                        // Passing 0 starts the value at the front of charBuffer, overwriting any
                        // earlier text.
                        int result = 0;
                        readStringContent(result);
                        classifyStringCode();
                        result = token;
                        return result;
                    }
                    case 9:
                    case 10:
                    case 13:
                    case 32: {
                        continue;
                    }
                    default: {
                        failExpected("\"");
                        continue;
                    }
                }
            }
        }
        else {
            final int result = token;
            return result;
        }
    }
    
    /**
     * Reads the opening token with next() without checking it, then skips blanks to the first key.
     * A key starting with 'm' is read as "method" and its value's stringCode is returned, so
     * {"method":"execute"} gives 8. A key starting with 'v' goes through readVersion and the scan
     * continues. Any other key or byte is reported as expected "method", and 1 is returned.
     */
    public final int readMethod() {
        // Starting from 1 means a failed lookup leaves the code for no known name.
        stringCode = 1;
        int result = next();
        final byte[] buffer = readBuffer;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            switch (buffer[readPosition]) {
                case 34: {
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    switch (buffer[readPosition]) {
                        case 109: {
                            result = readMethodValue();
                            result = stringCode;
                            return result;
                        }
                        case 118: {
                            result = readVersion();
                            continue;
                        }
                        default: {
                            failExpected(METHOD_KEY);
                            result = 1;
                            return result;
                        }
                    }
                }
                case 9:
                case 10:
                case 13:
                case 32: {
                    continue;
                }
                default: {
                    failExpected(METHOD_KEY);
                    result = 1;
                    return result;
                }
            }
        }
    }
    
    /**
     * Reads the value of an "error" key whose closing quote was just consumed: ':', then '{', then
     * a key's opening quote, then key/value pairs until '}'. "code" is read as an int, a nested
     * "error" object is skipped, and every other value is read as a string, kept when its key is
     * "message". handleError finally gets the code (default 2) and the message (default "unknown
     * error"). Example: "error":{"code":5,"message":"bad"} leads to handleError(5, "bad", null).
     */
    public void readErrorBody() {
        String errorMessage = "unknown error";
        int errorCode = 2;
        next(12);
        next(2);
        next(10);
        while (token != 3) {
            // On the first pass token is 10, so the key is read right away; later passes arrive
            // here after next(10) at the end of the loop.
            final String key = readString();
            next(12);
            if (key.equals("code")) {
                // The number must follow the ':' directly, since nextNumber does not skip blanks.
                errorCode = readInt();
            }
            else if (key.equals("error")) {
                next(2);
                skipToEndOfObject();
            }
            else {
                final String value = readString();
                if (key.equals("message")) {
                    errorMessage = value;
                }
            }
            // After each value, '}' ends the pairs and ',' must be followed by the next key's
            // opening quote.
            next();
            if (token == 3) {
                break;
            }
            // A token other than ',' or '}' loops back. readString then scans forward to the next
            // quote, since token is not 10.
            if (token != 13) {
                continue;
            }
            next(10);
        }
        errorHandler.handleError(errorCode, errorMessage, null);
    }
    
    /**
     * Positions the stream just after the ':' of the "result" key of the next reply object. The
     * first loop skips blanks until '{', passes a chunk whose first byte is -73 to
     * skipStreamChunk, and reports any other byte as expected '{'. The second loop reads key
     * names: "result" ends the search, "error" has its body read by readErrorBody for the error
     * handler, and any other key is reported as expected "result".
     */
    public void nextResultObjectStart() {
        final byte[] buffer = readBuffer;
        byte b = 0;
        // b starts at 0 so the loop runs; reading '{' falls into the blank case, and the loop test
        // then ends the loop.
        while (b != 123) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            b = buffer[readPosition];
            switch (b) {
                case 9:
                case 10:
                case 13:
                case 32:
                case 123: {
                    continue;
                }
                case -73: {
                    skipStreamChunk();
                    continue;
                }
                default: {
                    failExpectedToken(2);
                    continue;
                }
            }
        }
        boolean found = false;
        while (!found) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            final byte current = buffer[readPosition];
            switch (current) {
                case 34: {
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    // Only the first letter chooses between the two accepted keys; the rest of
                    // each key is then checked byte by byte.
                    if (buffer[readPosition] == 114) {
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 101) {
                            failExpected(RESULT_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 115) {
                            failExpected(RESULT_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 117) {
                            failExpected(RESULT_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 108) {
                            failExpected(RESULT_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 116) {
                            failExpected(RESULT_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 34) {
                            failExpected(RESULT_KEY);
                        }
                        found = true;
                        continue;
                    }
                    if (buffer[readPosition] == 101) {
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 114) {
                            failExpected(ERROR_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 114) {
                            failExpected(ERROR_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 111) {
                            failExpected(ERROR_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 114) {
                            failExpected(ERROR_KEY);
                        }
                        ++readPosition;
                        if (readPosition > readLastPosition) {
                            fillReadBuffer();
                        }
                        if (buffer[readPosition] != 34) {
                            failExpected(ERROR_KEY);
                        }
                        // readErrorBody hands the error to the handler; if that returns, the
                        // search for "result" continues after the error object.
                        readErrorBody();
                        continue;
                    }
                    failExpected(RESULT_KEY);
                    continue;
                }
                case 9:
                case 10:
                case 13:
                case 32: {
                    continue;
                }
                default: {
                    failUnexpectedByte(current);
                    continue;
                }
            }
        }
        // Consumes the ':' after "result", leaving the value as the next input.
        next(12);
    }
    
    /**
     * Expects a reply of the form {"result":[n ...]}. next(4) may skip blanks before '[', but n
     * must follow the '[' directly, because readInt does not skip blanks. skipToEndOfObject then
     * consumes every token through the '}' that closes the reply, passing over the ']' as an
     * ordinary token. Example: {"result":[42]} returns 42 and leaves the stream just after the
     * final '}'.
     */
    public int readIntResultObject() {
        nextResultObjectStart();
        next(4);
        final int value = readInt();
        skipToEndOfObject();
        return value;
    }
    
    /**
     * Requires the next token to be ','. It returns the stored token, which differs from 13 when
     * the handler returned after a report.
     */
    public final int nextValueSeparator() {
        if (next() != 13) {
            failExpectedToken(13);
        }
        return token;
    }
    
    /**
     * Reads one token and reports it if it differs from expectedToken. The actual token is
     * returned either way, so callers continue only if the handler returns.
     */
    public final int next(final int expectedToken) {
        if (next() != expectedToken) {
            failExpectedToken(expectedToken);
        }
        return token;
    }
    
    /**
     * Builds a message naming the expected text, the position and a rendering of the buffer. It
     * then moves readPosition to readLastPosition, dropping the rest of the buffered bytes, so the
     * next scan step refills from the channel if the handler returns. The rendering covers bytes 0
     * to readLastPosition - 1.
     */
    private final void failExpected(final String expectedText) {
        String errorMessage = String.valueOf(String.valueOf(new StringBuffer("Expected:  '").append(expectedText).append(" at position:  ").append(Integer.toString(readPosition)).append("\n").append(describeReadBuffer(readLastPosition))));
        readPosition = readLastPosition;
        errorHandler.handleError(2, errorMessage, null);
    }
    
    /**
     * Gives the display text for token codes in error messages. Codes 10 and 11 both show a quote,
     * one for an opening quote and one for a finished string, and 9 shows the characters a number
     * may start with.
     */
    private String tokenName(final int token) {
        switch (token) {
            case 2: {
                return "{";
            }
            case 3: {
                return "}";
            }
            case 4: {
                return "[";
            }
            case 5: {
                return "]";
            }
            case 6: {
                return "true";
            }
            case 7: {
                return "false";
            }
            case 8: {
                return "null";
            }
            case 9: {
                return "-+0-9.";
            }
            case 10: {
                return "\"";
            }
            case 11: {
                return "\"";
            }
            case 12: {
                return ":";
            }
            case 13: {
                return ",";
            }
            default: {
                return "Unknown";
            }
        }
    }
    
    /**
     * The parameter shadows the field: token is the code that was expected, and this.token is the
     * one actually read. Otherwise it behaves like failExpected, dropping the buffered bytes and
     * reporting code 2.
     */
    private void failExpectedToken(final int token) {
        String errorMessage = String.valueOf(String.valueOf(new StringBuffer("Expected:  '").append(tokenName(token)).append("' found:  '").append(tokenName(this.token)).append("' at position:  ").append(Integer.toString(readPosition)).append("\n").append(describeReadBuffer(readLastPosition))));
        readPosition = readLastPosition;
        errorHandler.handleError(2, errorMessage, null);
    }
    
    /**
     * Reports only the position and a buffer rendering, then drops the buffered bytes the same way
     * failExpected does.
     */
    private void failUnexpectedByte(final byte read) {
        String errorMessage = String.valueOf(String.valueOf(new StringBuffer("Unexpected byte at position:  ").append(Integer.toString(readPosition)).append("\n").append(describeReadBuffer(readLastPosition))));
        readPosition = readLastPosition;
        errorHandler.handleError(2, errorMessage, null);
    }
    
    /**
     * Skips blanks and commas to the next key and tries to match "params" byte by byte. A full
     * match followed by ':' returns the token that starts the value, such as 4 for '['. On a
     * mismatch after k matching letters, readStringChars rebuilds the key as an ordinary string,
     * left in charBuffer and charBufferCount, and 11 is returned. Any other byte hands over to
     * next().
     */
    public final int readParams() {
        final byte[] buffer = readBuffer;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            switch (buffer[readPosition]) {
                case 34: {
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 112) {
                        // Example: for the key "x" no letters matched, so nothing is copied, and
                        // the step back in readStringChars decodes 'x' as the first character.
                        return readStringChars("\"params\"", 1, 0);
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 97) {
                        return readStringChars("\"params\"", 1, 1);
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 114) {
                        return readStringChars("\"params\"", 1, 2);
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 97) {
                        return readStringChars("\"params\"", 1, 3);
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 109) {
                        return readStringChars("\"params\"", 1, 4);
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 115) {
                        return readStringChars("\"params\"", 1, 5);
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 34) {
                        return readStringChars("\"params\"", 1, 6);
                    }
                    // After the key's closing quote, a ':' makes it return the value's token; any
                    // other token is returned as it is.
                    if (next() == 12) {
                        return next();
                    }
                    return token;
                }
                case 9:
                case 10:
                case 13:
                case 32:
                case 44: {
                    continue;
                }
                default: {
                    return next();
                }
            }
        }
    }
    
    /**
     * Skips one length-prefixed chunk. It reads a big-endian length and then a version, and
     * advances past length - 9 further bytes. Together with the -73 marker byte and the eight
     * header bytes, this consumes exactly length bytes: length 20 gives 1 + 8 + 11. A length of 9
     * or less skips nothing more. A version of 0 throws RuntimeException after the chunk has been
     * skipped.
     */
    private final void skipStreamChunk() {
        final int length = readBigEndianInt();
        final int version = readBigEndianInt();
        int lengthLeft = length - 8;
        // The decrement happens before the test, so the loop runs length - 9 times when length is
        // above 9.
        while (--lengthLeft > 0) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
        }
        if (version == 0) {
            throw new RuntimeException("Server uses unsupported streaming protocol");
        }
    }
    
    /**
     * Reads the next four bytes as a big-endian int, refilling between bytes if needed. Bytes 00
     * 00 01 02 give 258, and a first byte of 0xFF gives a negative result.
     */
    private final int readBigEndianInt() {
        int result = 0;
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        // No mask is needed here: the shift by 24 pushes the sign-extended bits out, leaving the
        // same top byte as (b & 0xFF) << 24.
        result += readBuffer[readPosition] << 24;
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        // The lower bytes are masked; otherwise a byte above 127 would sign-extend and set every
        // higher bit.
        result += (readBuffer[readPosition] & 0xFF) << 16;
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        result += (readBuffer[readPosition] & 0xFF) << 8;
        ++readPosition;
        if (readPosition > readLastPosition) {
            fillReadBuffer();
        }
        result += (readBuffer[readPosition] & 0xFF);
        return result;
    }
    
    /**
     * Assumes the opening '[' has been consumed and counts nesting until the matching ']' is read.
     * Strings are skipped whole, so brackets inside them don't count. After '[', the input
     * 1,[2],"]"] ends at the last ']', with the level going 1, 2, 1, 0.
     */
    public void skipToEndOfArray() {
        for (int nestLevel = 1; nestLevel > 0; ) {
            final int token = next();
            switch (token) {
                case 4: {
                    ++nestLevel;
                    continue;
                }
                case 5: {
                    --nestLevel;
                    continue;
                }
                case 10: {
                    skipString();
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }
    
    /**
     * Counts braces the same way: the opening '{' must already be consumed, and the call returns
     * just after the '}' that takes the level from 1 to 0, passing over strings whole.
     */
    public void skipToEndOfObject() {
        for (int nestLevel = 1; nestLevel > 0; ) {
            final int token = next();
            switch (token) {
                case 2: {
                    ++nestLevel;
                    continue;
                }
                case 3: {
                    --nestLevel;
                    continue;
                }
                case 10: {
                    skipString();
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }
    
    /**
     * Consumes bytes up to and including the next unescaped '"'; called once the opening quote has been
     * read.
     */
    private final void skipString() {
        final byte[] buffer = readBuffer;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            switch (buffer[readPosition]) {
                // A backslash consumes the byte after it, so an escaped quote does not end the
                // string.
                case 92: {
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    continue;
                }
                case 34: {
                    return;
                }
                default: {
                    continue;
                }
            }
        }
    }
    
    /**
     * Skips blanks and returns the code of the next token, storing it in token. Punctuation and a
     * quote consume one byte, and null, false and true are checked letter by letter after their
     * first letter. Any other byte returns 9 with that byte already consumed. A caller that needs
     * a number's value must therefore call readInt or readLong, which go through nextNumber,
     * instead of next().
     */
    public final int next() {
        final byte[] buffer = readBuffer;
        while (true) {
            ++readPosition;
            if (readPosition > readLastPosition) {
                fillReadBuffer();
            }
            switch (buffer[readPosition]) {
                case 58: {
                    token = 12;
                    return token;
                }
                case 44: {
                    token = 13;
                    return token;
                }
                case 34: {
                    token = 10;
                    return token;
                }
                case 123: {
                    token = 2;
                    return token;
                }
                case 125: {
                    token = 3;
                    return token;
                }
                case 91: {
                    token = 4;
                    return token;
                }
                case 93: {
                    token = 5;
                    return token;
                }
                // Each letter after the first is checked one at a time, and every mismatch is
                // reported as the expected literal.
                case 110: {
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 117) {
                        failExpected("null");
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 108) {
                        failExpected("null");
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 108) {
                        failExpected("null");
                    }
                    token = 8;
                    return token;
                }
                case 102: {
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 97) {
                        failExpected("false");
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 108) {
                        failExpected("false");
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 115) {
                        failExpected("false");
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 101) {
                        failExpected("false");
                    }
                    booleanValue = false;
                    token = 7;
                    return token;
                }
                case 116: {
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 114) {
                        failExpected("true");
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 117) {
                        failExpected("true");
                    }
                    ++readPosition;
                    if (readPosition > readLastPosition) {
                        fillReadBuffer();
                    }
                    if (buffer[readPosition] != 101) {
                        failExpected("true");
                    }
                    booleanValue = true;
                    token = 6;
                    return token;
                }
                case 9:
                case 10:
                case 13:
                case 32: {
                    continue;
                }
                // Only the first byte of a number or of unknown text is consumed here; the rest
                // stays for later calls, so the skipping loops see each further digit as another 9
                // token.
                default: {
                    token = 9;
                    return token;
                }
            }
        }
    }
}
