/*
 * Serializes protocol messages as bytes into one fixed-size buffer and sends them through a
 * DbxChannel. writeBufferPosition holds the index of the last byte written, starting at -1; every
 * single-byte write pre-increments it and, on reaching writeBufferSize, calls flushFullBuffer,
 * which sends the whole buffer and restarts at index 0. The message methods combine constant byte
 * prefixes from the static tables with the primitive writers for numbers, strings, separators and
 * brackets. Some of them end with flush to send the finished message, while others leave their
 * bytes buffered for a later flush. open must run before any write, because only it allocates the
 * buffers.
 */
package com.borland.dbx.stream;

import com.borland.dbx.transport.DbxChannel;

public class DbxJSonStreamWriter {
    /**
     * Destination of every byte sent; it must be set through setDbxChannel before the first flush,
     * since flush and flushFullBuffer call it directly.
     */
    protected DbxChannel channel;
    /**
     * Chunk length of the current pass in writeDataBytes, kept as a field and used as that loop's
     * step.
     */
    protected int writeCount;
    /**
     * Index of the last byte written, not of the next free slot: -1 means empty, and flush sends
     * position + 1 bytes.
     */
    protected int writeBufferPosition;
    /**
     * Scratch space for writeInt and writeLong digits, filled from its end; its 20 bytes hold the
     * 20 digits of the largest unsigned long, the widest value the unsigned digit loop can meet.
     */
    protected byte[] decimalBuffer;
    protected byte[] writeBuffer;
    /**
     * Zero until set; createBuffers turns zero into 8192, so another size must be set before open.
     */
    protected int writeBufferSize;
    protected DbxTraceHandler traceHandler;
    protected DbxErrorHandler errorHandler;

    /**
     * Constant prefixes copied verbatim by writeBytes; a message's framing depends only on the
     * order in which the message methods write these and the single-byte writers.
     */
    private static byte[] VENDOR_PROPERTY;
    private static byte[] NEXT_RESULT;
    private static byte[] MORE_BLOB_START;
    private static byte[] MORE_BLOB_KEY;
    private static byte[] TXEND;
    private static byte[] TXBEGIN;
    private static byte[] FIELDS_START;
    private static byte[] HANDLE_START;
    private static byte[] NEXT;
    private static byte[] DATA_START;
    private static byte[] ROWS_START;
    private static byte[] SESSION_START;
    private static byte[] TABLE_START;
    private static byte[] COLUMNS_START;
    private static byte[] TRUE;
    private static byte[] FALSE;
    private static byte[] NULL;
    private static byte[] MESSAGE;
    private static byte[] CODE;
    private static byte[] ERROR_NAME_START;
    private static byte[] RESULT_START;
    private static byte[] PARAMETER_METADATA_START;
    private static byte[] READER_CLOSE;
    private static byte[] COMMAND_CLOSE;
    private static byte[] EXECUTE;
    private static byte[] PARAMETERS_START;
    private static byte[] PREPARE;
    private static byte[] DISCONNECT;
    private static byte[] CONNECT;
    private static byte[] METHOD_START;
    private static byte[] PARAMS_START;
    /**
     * Indexed by a 4-bit value from 0 to 15 in the escape branch of writeString.
     */
    private static byte[] HEX_DIGITS;

    public static int PROTOCOL_VERSION;
    public static int PROTOCOL_VERSION2 = 2;

    static {
        // PROTOCOL_VERSION2 is initialized in textual order before this block runs, so
        // PROTOCOL_VERSION starts as 2.
        PROTOCOL_VERSION = PROTOCOL_VERSION2;
        HEX_DIGITS = new byte[]{(byte) 48, (byte) 49, (byte) 50, (byte) 51, (byte) 52, (byte) 53, (byte) 54, (byte) 55, (byte) 56, (byte) 57, (byte) 65, (byte) 66, (byte) 67, (byte) 68, (byte) 69, (byte) 70};
        METHOD_START = new byte[]{(byte) 123, (byte) 34, (byte) 109, (byte) 101, (byte) 116, (byte) 104, (byte) 111, (byte) 100, (byte) 34, (byte) 58};
        PARAMS_START = new byte[]{(byte) 34, (byte) 112, (byte) 97, (byte) 114, (byte) 97, (byte) 109, (byte) 115, (byte) 34, (byte) 58, (byte) 91};
        CONNECT = new byte[]{(byte) 34, (byte) 99, (byte) 111, (byte) 110, (byte) 110, (byte) 101, (byte) 99, (byte) 116, (byte) 34, (byte) 44};
        DISCONNECT = new byte[]{(byte) 34, (byte) 100, (byte) 105, (byte) 115, (byte) 99, (byte) 111, (byte) 110, (byte) 110, (byte) 101, (byte) 99, (byte) 116, (byte) 34, (byte) 44};
        PREPARE = new byte[]{(byte) 34, (byte) 112, (byte) 114, (byte) 101, (byte) 112, (byte) 97, (byte) 114, (byte) 101, (byte) 34, (byte) 44};
        PARAMETERS_START = new byte[]{(byte) 123, (byte) 34, (byte) 112, (byte) 97, (byte) 114, (byte) 97, (byte) 109, (byte) 101, (byte) 116, (byte) 101, (byte) 114, (byte) 115, (byte) 34, (byte) 58, (byte) 91};
        EXECUTE = new byte[]{(byte) 34, (byte) 101, (byte) 120, (byte) 101, (byte) 99, (byte) 117, (byte) 116, (byte) 101, (byte) 34, (byte) 44};
        COMMAND_CLOSE = new byte[]{(byte) 34, (byte) 99, (byte) 111, (byte) 109, (byte) 109, (byte) 97, (byte) 110, (byte) 100, (byte) 95, (byte) 99, (byte) 108, (byte) 111, (byte) 115, (byte) 101, (byte) 34, (byte) 44};
        READER_CLOSE = new byte[]{(byte) 34, (byte) 114, (byte) 101, (byte) 97, (byte) 100, (byte) 101, (byte) 114, (byte) 95, (byte) 99, (byte) 108, (byte) 111, (byte) 115, (byte) 101, (byte) 34, (byte) 44};
        RESULT_START = new byte[]{(byte) 123, (byte) 34, (byte) 114, (byte) 101, (byte) 115, (byte) 117, (byte) 108, (byte) 116, (byte) 34, (byte) 58, (byte) 91};
        ERROR_NAME_START = new byte[]{(byte) 123, (byte) 34, (byte) 101, (byte) 114, (byte) 114, (byte) 111, (byte) 114, (byte) 34, (byte) 58, (byte) 123, (byte) 34, (byte) 110, (byte) 97, (byte) 109, (byte) 101, (byte) 34, (byte) 58};
        CODE = new byte[]{(byte) 34, (byte) 99, (byte) 111, (byte) 100, (byte) 101, (byte) 34, (byte) 58};
        MESSAGE = new byte[]{(byte) 34, (byte) 109, (byte) 101, (byte) 115, (byte) 115, (byte) 97, (byte) 103, (byte) 101, (byte) 34, (byte) 58};
        NULL = new byte[]{(byte) 110, (byte) 117, (byte) 108, (byte) 108};
        TRUE = new byte[]{(byte) 116, (byte) 114, (byte) 117, (byte) 101};
        FALSE = new byte[]{(byte) 102, (byte) 97, (byte) 108, (byte) 115, (byte) 101};
        COLUMNS_START = new byte[]{(byte) 123, (byte) 34, (byte) 99, (byte) 111, (byte) 108, (byte) 117, (byte) 109, (byte) 110, (byte) 115, (byte) 34, (byte) 58, (byte) 91};
        TABLE_START = new byte[]{(byte) 123, (byte) 34, (byte) 116, (byte) 97, (byte) 98, (byte) 108, (byte) 101, (byte) 34, (byte) 58, (byte) 91};
        SESSION_START = new byte[]{(byte) 123, (byte) 34, (byte) 115, (byte) 101, (byte) 115, (byte) 115, (byte) 105, (byte) 111, (byte) 110, (byte) 34, (byte) 58, (byte) 91};
        ROWS_START = new byte[]{(byte) 123, (byte) 34, (byte) 114, (byte) 111, (byte) 119, (byte) 115, (byte) 34, (byte) 58, (byte) 91};
        DATA_START = new byte[]{(byte) 123, (byte) 34, (byte) 100, (byte) 97, (byte) 116, (byte) 97, (byte) 34, (byte) 58, (byte) 91};
        NEXT = new byte[]{(byte) 34, (byte) 110, (byte) 101, (byte) 120, (byte) 116, (byte) 34, (byte) 44};
        HANDLE_START = new byte[]{(byte) 123, (byte) 34, (byte) 104, (byte) 97, (byte) 110, (byte) 100, (byte) 108, (byte) 101, (byte) 34, (byte) 58, (byte) 91};
        FIELDS_START =
                new byte[]{(byte) 123, (byte) 34, (byte) 102, (byte) 105, (byte) 101, (byte) 108, (byte) 100, (byte) 115, (byte) 34, (byte) 58, (byte) 91};
        TXBEGIN = new byte[]{(byte) 34, (byte) 116, (byte) 120, (byte) 98, (byte) 101, (byte) 103, (byte) 105, (byte) 110, (byte) 34, (byte) 44};
        TXEND = new byte[]{(byte) 34, (byte) 116, (byte) 120, (byte) 101, (byte) 110, (byte) 100, (byte) 34, (byte) 44};
        MORE_BLOB_KEY = new byte[]{(byte) 34, (byte) 109, (byte) 111, (byte) 114, (byte) 101, (byte) 95, (byte) 98, (byte) 108, (byte) 111, (byte) 98, (byte) 34, (byte) 44};
        MORE_BLOB_START = new byte[]{(byte) 34, (byte) 109, (byte) 111, (byte) 114, (byte) 101, (byte) 95, (byte) 98, (byte) 108, (byte) 111, (byte) 98, (byte) 34, (byte) 58, (byte) 91};
        NEXT_RESULT = new byte[]{(byte) 34, (byte) 110, (byte) 101, (byte) 120, (byte) 116, (byte) 95, (byte) 114, (byte) 101, (byte) 115, (byte) 117, (byte) 108, (byte) 116, (byte) 34, (byte) 44};
        VENDOR_PROPERTY =
                new byte[]{(byte) 34, (byte) 118, (byte) 101, (byte) 110, (byte) 100, (byte) 111, (byte) 114, (byte) 95, (byte) 112, (byte) 114, (byte) 111,
                        (byte) 112, (byte) 101, (byte) 114, (byte) 116, (byte) 121, (byte) 34, (byte) 44};
    }

    public DbxJSonStreamWriter() {
    }

    /**
     * Any write after this fails on the null buffers until open allocates them again.
     */
    public void destroy() {
        this.writeBuffer = null;
        this.decimalBuffer = null;
    }

    /**
     * Moves the position without writing and without the full-buffer check, so the caller must
     * keep it below writeBufferSize; the skipped bytes keep whatever the buffer already held.
     */
    public final void skip(int count) {
        this.writeBufferPosition += count;
    }

    public final int getBufferPosition() {
        return this.writeBufferPosition;
    }

    /**
     * Returns the buffer itself, so bytes stored through it are the ones the next flush sends.
     */
    public final byte[] getBuffer() {
        return this.writeBuffer;
    }

    public void setTheTraceHandler(DbxTraceHandler traceHandler) {
        this.traceHandler = traceHandler;
    }

    public DbxTraceHandler getTheTraceHandler() {
        return this.traceHandler;
    }

    public final DbxErrorHandler getErrorHandler() {
        return this.errorHandler;
    }

    public final void setTheErrorHandler(DbxErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    protected void createBuffers() {
        // -1 so that the first pre-increment stores at index 0.
        this.writeBufferPosition = -1;
        if (this.writeBufferSize == 0) {
            this.writeBufferSize = 8192;
        }

        // A new buffer on every open; unflushed bytes from an earlier buffer are dropped.
        this.writeBuffer = new byte[this.writeBufferSize];
        this.decimalBuffer = new byte[20];
    }

    public final int getWriteBufferSize() {
        return this.writeBufferSize;
    }

    public final void setTheWriteBufferSize(int writeBufferSize) {
        this.writeBufferSize = writeBufferSize;
    }

    public final void setDbxChannel(DbxChannel channel) {
        this.channel = channel;
    }

    public boolean isClosed() {
        return false;
    }

    public void close() {
    }

    /**
     * The only call to createBuffers in this class, so it must come before every write.
     */
    public void open() {
        this.createBuffers();
    }

    public void writeSignature() {
    }

    public void writeNull() {
        this.writeBytes(NULL);
    }

    public void writeBoolean(boolean value) {
        if (value) {
            this.writeBytes(TRUE);
        } else {
            this.writeBytes(FALSE);
        }

    }

    public void writeDouble(double value) {
    }

    public void writeFloat(float value) {
    }

    /**
     * Writes value as decimal text: a sign byte first when negative, then the magnitude. Example:
     * 123 fills decimalBuffer indices 19, 18 and 17 with the digits 3, 2 and 1, then copies
     * indices 17 to 19 out in that order.
     */
    public void writeLong(long value) {
        byte[] digits = this.decimalBuffer;
        int digitsLength = digits.length;
        int digitPos = digitsLength;
        long remaining = value;
        // The sign byte goes out before the magnitude is examined.
        if (value < 0L) {
            ++this.writeBufferPosition;
            if (this.writeBufferPosition == this.writeBufferSize) {
                this.flushFullBuffer();
            }

            this.writeBuffer[this.writeBufferPosition] = 45;
            remaining = -value;
        }

        if (remaining >= 0L && remaining < 10L) { // -MIN_VALUE stays negative: its digits come unsigned
            ++this.writeBufferPosition;
            if (this.writeBufferPosition == this.writeBufferSize) {
                this.flushFullBuffer();
            }

            // The single-digit path also covers 0, for which the loop below would produce no digit
            // at all.
            this.writeBuffer[this.writeBufferPosition] = (byte) (48 + (byte) ((int) remaining));
        } else {
            // digits are collected from the end of the scratch buffer, then copied out in order
            for (; remaining != 0L; remaining = Long.divideUnsigned(remaining, 10L)) {
                // Each pass peels the lowest digit, so when the loop ends digitPos indexes the
                // most significant digit.
                --digitPos;
                digits[digitPos] = (byte) (48 + (byte) ((int) Long.remainderUnsigned(remaining, 10L)));
            }

            // Step back once because the copy loop pre-increments before its first read.
            --digitPos;

            while (++digitPos < digitsLength) {
                ++this.writeBufferPosition;
                if (this.writeBufferPosition == this.writeBufferSize) {
                    this.flushFullBuffer();
                }

                this.writeBuffer[this.writeBufferPosition] = digits[digitPos];
            }
        }

    }

    /**
     * Widened to int, so the sign is kept and the digits match writeInt.
     */
    public void writeShort(short value) {
        this.writeInt(value);
    }

    public final void writeSpace() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 32;
    }

    /**
     * Widened with its sign, so a byte of -5 writes as a sign byte and 5, not as 251.
     */
    public void writeByte(byte value) {
        this.writeInt(value);
    }

    /**
     * Same scheme as writeLong with 32-bit arithmetic; Integer.MIN_VALUE negates to itself, and
     * the unsigned loop then writes its magnitude 2147483648 after the sign.
     */
    public void writeInt(int value) {
        byte[] digits = this.decimalBuffer;
        int digitsLength = digits.length;
        int digitPos = digitsLength;
        int remaining = value;
        if (value < 0) {
            ++this.writeBufferPosition;
            if (this.writeBufferPosition == this.writeBufferSize) {
                this.flushFullBuffer();
            }

            this.writeBuffer[this.writeBufferPosition] = 45;
            remaining = -value;
        }

        if (remaining >= 0 && remaining < 10) {
            ++this.writeBufferPosition;
            if (this.writeBufferPosition == this.writeBufferSize) {
                this.flushFullBuffer();
            }

            this.writeBuffer[this.writeBufferPosition] = (byte) (48 + (byte) remaining);
        } else {
            // Example: -42 writes the sign byte, then stores 2 at index 19 and 4 at index 18, and
            // copies out 4 then 2.
            for (; remaining != 0; remaining = Integer.divideUnsigned(remaining, 10)) {
                --digitPos;
                digits[digitPos] = (byte) (48 + (byte) Integer.remainderUnsigned(remaining, 10));
            }

            --digitPos;

            while (++digitPos < digitsLength) {
                ++this.writeBufferPosition;
                if (this.writeBufferPosition == this.writeBufferSize) {
                    this.flushFullBuffer();
                }

                this.writeBuffer[this.writeBufferPosition] = digits[digitPos];
            }
        }

    }

    /**
     * Runs only when the position has just reached writeBufferSize, so the position equals the
     * count of bytes 0 to size - 1; all of them are sent, and index 0 is freed for the byte the
     * caller stores next.
     */
    public void flushFullBuffer() {
        this.channel.write(this.writeBuffer, 0, this.writeBufferPosition);
        this.writeBufferPosition = 0;
    }

    /**
     * Sends bytes 0 to position, a count of zero when the buffer is empty, and marks the buffer
     * empty again.
     */
    public void flush() {
        this.channel.write(this.writeBuffer, 0, this.writeBufferPosition + 1);
        this.writeBufferPosition = -1;
    }

    /**
     * Writes text between two copies of byte 34, escaping as it goes; every output byte gets its
     * own full-buffer check, so a string may span several channel writes, and a null text throws
     * at text.length().
     */
    public final void writeString(String text) {
        int length = text.length();
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 34;
        // One pre-increment here reserves the first output byte of each character; escape cases
        // pre-increment again for each extra byte.
        for (int index = 0; index < length; ++index) {
            ++this.writeBufferPosition;
            if (this.writeBufferPosition == this.writeBufferSize) {
                this.flushFullBuffer();
            }

            char ch;
            switch (ch = text.charAt(index)) {
                // Control characters with a short escape take two bytes: byte 92 followed by a
                // letter byte.
                case '\b':
                    this.writeBuffer[this.writeBufferPosition] = 92;
                    ++this.writeBufferPosition;
                    if (this.writeBufferPosition == this.writeBufferSize) {
                        this.flushFullBuffer();
                    }

                    this.writeBuffer[this.writeBufferPosition] = 98;
                    break;
                case '\t':
                    this.writeBuffer[this.writeBufferPosition] = 92;
                    ++this.writeBufferPosition;
                    if (this.writeBufferPosition == this.writeBufferSize) {
                        this.flushFullBuffer();
                    }

                    this.writeBuffer[this.writeBufferPosition] = 116;
                    break;
                case '\n':
                    this.writeBuffer[this.writeBufferPosition] = 92;
                    ++this.writeBufferPosition;
                    if (this.writeBufferPosition == this.writeBufferSize) {
                        this.flushFullBuffer();
                    }

                    this.writeBuffer[this.writeBufferPosition] = 110;
                    break;
                case '\f':
                    this.writeBuffer[this.writeBufferPosition] = 92;
                    ++this.writeBufferPosition;
                    if (this.writeBufferPosition == this.writeBufferSize) {
                        this.flushFullBuffer();
                    }

                    this.writeBuffer[this.writeBufferPosition] = 102;
                    break;
                case '\r':
                    this.writeBuffer[this.writeBufferPosition] = 92;
                    ++this.writeBufferPosition;
                    if (this.writeBufferPosition == this.writeBufferSize) {
                        this.flushFullBuffer();
                    }

                    this.writeBuffer[this.writeBufferPosition] = 114;
                    break;
                case '"':
                    this.writeBuffer[this.writeBufferPosition] = 92;
                    ++this.writeBufferPosition;
                    if (this.writeBufferPosition == this.writeBufferSize) {
                        this.flushFullBuffer();
                    }

                    this.writeBuffer[this.writeBufferPosition] = (byte) ch;
                    break;
                // The quote and the backslash also take two bytes; here the character itself is
                // written twice.
                case '\\':
                    this.writeBuffer[this.writeBufferPosition] = (byte) ch;
                    ++this.writeBufferPosition;
                    if (this.writeBufferPosition == this.writeBufferSize) {
                        this.flushFullBuffer();
                    }

                    this.writeBuffer[this.writeBufferPosition] = (byte) ch;
                    break;
                default:
                    // Characters from the space up to 255 are stored as one byte by truncating the
                    // char; other control characters and anything above 255 take the six-byte
                    // escape.
                    if (ch >= ' ' && ch <= 255) {
                        this.writeBuffer[this.writeBufferPosition] = (byte) ch;
                    } else {
                        // characters outside the single-byte range are written as \\uXXXX
                        this.writeBuffer[this.writeBufferPosition] = 92;
                        ++this.writeBufferPosition;
                        if (this.writeBufferPosition == this.writeBufferSize) {
                            this.flushFullBuffer();
                        }

                        this.writeBuffer[this.writeBufferPosition] = 117;
                        ++this.writeBufferPosition;
                        if (this.writeBufferPosition == this.writeBufferSize) {
                            this.flushFullBuffer();
                        }

                        // The four nibbles, high to low, index HEX_DIGITS: ch 0x263A gives indices
                        // 2, 6, 3 and 10, and ch 0x0001 gives 0, 0, 0 and 1.
                        this.writeBuffer[this.writeBufferPosition] = HEX_DIGITS[(ch & '\uf000') >> 12];
                        ++this.writeBufferPosition;
                        if (this.writeBufferPosition == this.writeBufferSize) {
                            this.flushFullBuffer();
                        }

                        this.writeBuffer[this.writeBufferPosition] = HEX_DIGITS[(ch & 3840) >> 8];
                        ++this.writeBufferPosition;
                        if (this.writeBufferPosition == this.writeBufferSize) {
                            this.flushFullBuffer();
                        }

                        this.writeBuffer[this.writeBufferPosition] = HEX_DIGITS[(ch & 240) >> 4];
                        ++this.writeBufferPosition;
                        if (this.writeBufferPosition == this.writeBufferSize) {
                            this.flushFullBuffer();
                        }

                        this.writeBuffer[this.writeBufferPosition] = HEX_DIGITS[ch & 15];
                    }
            }
        }

        // The closing byte 34 gets its own full-buffer check like every other byte.
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 34;
    }

    /**
     * Copies count raw bytes from source, starting at offset, without escaping, in chunks sized to
     * the free space. Example: size 8192, position 8189, count 5: pass one copies 2 and the
     * position reaches 8191; pass two sees free 0 and flushes, but copies nothing because free was
     * computed before the flush; pass three copies the last 3 to indices 0 to 2.
     */
    public void writeDataBytes(byte[] source, int offset, int count) {
        int remaining = count;

        int sourcePos;
        for (sourcePos = offset; remaining > 0; remaining -= this.writeCount) {
            int free = this.writeBufferSize - (this.writeBufferPosition + 1);
            if (free < 1) {
                this.flush();
            }

            if (free > remaining) {
                this.writeCount = remaining;
            } else {
                this.writeCount = free;
            }

            // The copy starts at position + 1, the first free index, and the position then
            // advances by the chunk.
            DbxPlatform.copyByteArray(source, sourcePos, this.writeBuffer, this.writeBufferPosition + 1, this.writeCount);
            sourcePos += this.writeCount;
            this.writeBufferPosition += this.writeCount;
        }

    }

    /**
     * Copies a constant table one byte at a time through the usual full-buffer check, so a prefix
     * may be split across two channel writes.
     */
    private void writeBytes(byte[] bytes) {
        int length = bytes.length;

        // The store sits in the for-update clause, so it runs after the increment and the flush
        // check in the body.
        for (int index = -1; ++index < length; this.writeBuffer[this.writeBufferPosition] = bytes[index]) {
            ++this.writeBufferPosition;
            if (this.writeBufferPosition == this.writeBufferSize) {
                this.flushFullBuffer();
            }
        }

    }

    /**
     * Each single-byte writer below follows the same steps: pre-increment, flush if full, then
     * store.
     */
    public void writeNameSeparator() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 58;
    }

    public void writeValueSeparator() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 44;
    }

    public void writeParamsStart() {
        this.writeBytes(PARAMS_START);
    }

    public void writeArrayEnd() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 93;
    }

    public void writeArrayStart() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 91;
    }

    public void writeObjectEnd() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 125;
    }

    public void writeObjectStart() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 123;
    }

    /**
     * Both strings pass through writeString's escaping, with writeNameSeparator's byte between
     * them; a null name or value throws.
     */
    public final void writeNamedString(String name, String value) {
        this.writeString(name);
        this.writeNameSeparator();
        this.writeString(value);
    }

    /**
     * details must be non-null because its length is read; when it has any entry, an empty object
     * is appended under the key "error", and the entries themselves are not written. Nothing here
     * flushes, so the caller must flush to send the error.
     */
    public void writeRpcError(String name, int code, String message, String[] details) {
        this.writeBytes(ERROR_NAME_START);
        this.writeString(name);
        this.writeValueSeparator();
        this.writeBytes(CODE);
        this.writeInt(code);
        this.writeValueSeparator();
        this.writeBytes(MESSAGE);
        this.writeString(message);
        if (details.length > 0) {
            this.writeValueSeparator();
            this.writeString("error");
            this.writeNameSeparator();
            this.writeObjectStart();
            this.writeObjectEnd();
        }

        this.writeObjectEnd();
    }

    /**
     * Wraps result in RESULT_START, closes it inline with the same bytes that writeArrayEnd and
     * writeObjectEnd write, and sends it at once as a finished message.
     */
    public void writeResultObject(long result) {
        this.writeBytes(RESULT_START);
        this.writeLong(result);
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 93;
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 125;
        this.flush();
    }

    /**
     * Writes the same byte as writeObjectEnd, without flushing.
     */
    public void writeResultEnd() {
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 125;
    }

    /**
     * Builds a complete method message, with its method prefix, name, a single string parameter
     * and the closers, and sends it immediately.
     */
    public void writeVendorProperty(String property) {
        this.writeBytes(METHOD_START);
        this.writeBytes(VENDOR_PROPERTY);
        this.writeParamsStart();
        this.writeString(property);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    /**
     * Unlike writeExecute, this leaves the message buffered; it goes out with a later flush or
     * when the buffer fills.
     */
    public void writeNextResultObject(int handle) {
        this.writeBytes(METHOD_START);
        this.writeBytes(NEXT_RESULT);
        this.writeParamsStart();
        this.writeInt(handle);
        this.writeArrayEnd();
        this.writeObjectEnd();
    }

    /**
     * The long parameter goes through writeLong, so the full 64-bit range is written; nothing is
     * flushed here either.
     */
    public void writeNextObject(int handle, long value) {
        this.writeBytes(METHOD_START);
        this.writeBytes(NEXT);
        this.writeParamsStart();
        this.writeInt(handle);
        this.writeValueSeparator();
        this.writeLong(value);
        this.writeArrayEnd();
        this.writeObjectEnd();
    }

    /**
     * Reads one chunk from reader directly into the buffer and frames it as a single flushed
     * message. It assumes the buffer has room past the length field, so that capacity is positive.
     */
    public void writeDataObject(DbxStreamReader reader) {
        this.writeBytes(DATA_START);
        // the data is read straight into the buffer after a space-padded length field;
        // a negative length marks the last chunk
        int lengthEnd = this.writeBufferPosition + 10;
        // Layout: position + 1 to lengthEnd - 1 hold the length and padding spaces, lengthEnd
        // holds the separator, and the data starts at lengthEnd + 1.
        int dataStart = lengthEnd + 1;
        // Two bytes are kept for the closers: the last one lands at lengthEnd + capacity + 2 =
        // writeBufferSize - 1, so the message ends exactly at the buffer's last index without a
        // flush in the middle.
        int capacity = this.writeBufferSize - dataStart - 2;
        int read = reader.read(this.writeBuffer, dataStart, capacity);
        // A full read with the stream not yet ended writes a positive length; a short read or end
        // of stream writes it negated. Example: 500 bytes at end of stream writes -500 in 4 bytes,
        // then 5 spaces fill the 9-byte field; a read of 0 writes 0.
        if (read >= capacity && !reader.eos()) {
            this.writeInt(read);
        } else {
            this.writeInt(-read);
        }

        // Pad until the position sits at lengthEnd - 1, so the separator lands at lengthEnd, right
        // before the data.
        while (this.writeBufferPosition < lengthEnd - 1) {
            this.writeSpace();
        }

        this.writeValueSeparator();
        // Steps over the bytes reader already placed, without copying them.
        this.writeBufferPosition += read;
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    /**
     * Unlike the reader overload, this copies the data through writeDataBytes, writes count with
     * its sign as given, and does not flush.
     */
    public void writeDataObject(byte[] data, int count) {
        this.writeBytes(DATA_START);
        this.writeInt(count);
        this.writeValueSeparator();
        this.writeDataBytes(data, 0, count);
        this.writeArrayEnd();
        this.writeObjectEnd();
    }

    public void writeDataObjectStart() {
        this.writeBytes(DATA_START);
    }

    public void writeRowsObjectStart() {
        this.writeBytes(ROWS_START);
    }

    public void writeSessionObjectStart() {
        this.writeBytes(SESSION_START);
    }

    public void writeResultObjectStart() {
        this.writeBytes(RESULT_START);
    }

    /**
     * Same as writeResultObject with no value between the prefix and the closers; also sent at
     * once.
     */
    public void writeResultVoidObject() {
        this.writeBytes(RESULT_START);
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 93;
        ++this.writeBufferPosition;
        if (this.writeBufferPosition == this.writeBufferSize) {
            this.flushFullBuffer();
        }

        this.writeBuffer[this.writeBufferPosition] = 125;
        this.flush();
    }

    public void writeExecute(int handle) {
        this.writeBytes(METHOD_START);
        this.writeBytes(EXECUTE);
        this.writeParamsStart();
        this.writeInt(handle);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    public void writeFieldsObjectStart() {
        this.writeBytes(FIELDS_START);
    }

    /**
     * Starts with a separator, so each parameter follows the count from writeParametersObjectStart
     * or the previous parameter; precision goes through writeLong, which gives the same digits
     * writeInt would for any int.
     */
    public void writeParameter(int ordinal, int direction, int dataType, int precision, int scale, String name, int subType, int flags) {
        this.writeValueSeparator();
        this.writeArrayStart();
        this.writeInt(ordinal);
        this.writeValueSeparator();
        this.writeInt(direction);
        this.writeValueSeparator();
        this.writeInt(dataType);
        this.writeValueSeparator();
        this.writeLong((long) precision);
        this.writeValueSeparator();
        this.writeInt(scale);
        this.writeValueSeparator();
        this.writeString(name);
        this.writeValueSeparator();
        this.writeInt(subType);
        this.writeValueSeparator();
        this.writeInt(flags);
        this.writeArrayEnd();
    }

    /**
     * The count is written right after the prefix with no separator; each writeParameter supplies
     * its own.
     */
    public void writeParametersObjectStart(int count) {
        this.writeBytes(PARAMETERS_START);
        this.writeInt(count);
    }

    /**
     * Shares writeFieldDescriptor with writePrepareObject; unlike that method it has no method
     * prefix, and neither flushes.
     */
    public void writeExecuteFieldsObject(int handle, boolean flag, String command, String commandType) {
        this.writeBytes(FIELDS_START);
        this.writeFieldDescriptor(handle, flag, command, commandType);
        this.writeArrayEnd();
        this.writeObjectEnd();
    }

    /**
     * Leaves the parameter list open; the caller writes the arguments and the closers, then
     * flushes.
     */
    public void writeExecuteStart() {
        this.writeBytes(METHOD_START);
        this.writeBytes(EXECUTE);
        this.writeParamsStart();
    }

    public void writePrepareObject(int handle, boolean flag, String command, String commandType) {
        this.writeBytes(METHOD_START);
        this.writeBytes(PREPARE);
        this.writeParamsStart();
        this.writeFieldDescriptor(handle, flag, command, commandType);
        this.writeArrayEnd();
        this.writeObjectEnd();
    }

    /**
     * Writes handle, flag, command and commandType, separated; a null command or commandType
     * throws in writeString.
     */
    private void writeFieldDescriptor(int handle, boolean flag, String command, String commandType) {
        this.writeInt(handle);
        this.writeValueSeparator();
        this.writeBoolean(flag);
        this.writeValueSeparator();
        this.writeString(command);
        this.writeValueSeparator();
        this.writeString(commandType);
    }

    public void writeParameterMetadataStart() {
        this.writeBytes(PARAMETER_METADATA_START);
    }

    public void writeColumnsObjectStart() {
        this.writeBytes(COLUMNS_START);
    }

    public void writeTableObjectStart() {
        this.writeBytes(TABLE_START);
    }

    /**
     * Buffered only, whereas writeCommandCloseObject below flushes its message.
     */
    public void writeReaderCloseObject(int handle) {
        this.writeBytes(METHOD_START);
        this.writeBytes(READER_CLOSE);
        this.writeParamsStart();
        this.writeInt(handle);
        this.writeArrayEnd();
        this.writeObjectEnd();
    }

    public void writeCommandCloseObject(int handle) {
        this.writeBytes(METHOD_START);
        this.writeBytes(COMMAND_CLOSE);
        this.writeParamsStart();
        this.writeInt(handle);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    /**
     * Begins with writeObjectStart before MORE_BLOB_START, whereas the method messages begin with
     * METHOD_START; offset goes through writeLong, so its full 64-bit range is written.
     */
    public void writeMoreBlobResultObject(int handle, int column, long offset, int length) {
        this.writeObjectStart();
        this.writeBytes(MORE_BLOB_START);
        this.writeInt(handle);
        this.writeValueSeparator();
        this.writeInt(column);
        this.writeValueSeparator();
        this.writeLong(offset);
        this.writeValueSeparator();
        this.writeInt(length);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    /**
     * Same values as writeMoreBlobResultObject plus flag, but framed as a method message, and sent
     * at once.
     */
    public void writeMoreBlobObject(int handle, int column, long offset, int length, boolean flag) {
        this.writeBytes(METHOD_START);
        this.writeBytes(MORE_BLOB_KEY);
        this.writeParamsStart();
        this.writeInt(handle);
        this.writeValueSeparator();
        this.writeInt(column);
        this.writeValueSeparator();
        this.writeLong(offset);
        this.writeValueSeparator();
        this.writeInt(length);
        this.writeValueSeparator();
        this.writeBoolean(flag);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    /**
     * The commit flag comes before the transaction id in the parameter list, and the message is
     * sent at once.
     */
    public void writeTxEnd(boolean commit, int transactionId) {
        this.writeBytes(METHOD_START);
        this.writeBytes(TXEND);
        this.writeParamsStart();
        this.writeBoolean(commit);
        this.writeValueSeparator();
        this.writeInt(transactionId);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    public void writeTxBegin(int value) {
        this.writeBytes(METHOD_START);
        this.writeBytes(TXBEGIN);
        this.writeParamsStart();
        this.writeInt(value);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    public void writeDisconnectObject(int handle) {
        this.writeBytes(METHOD_START);
        this.writeBytes(DISCONNECT);
        this.writeParamsStart();
        this.writeInt(handle);
        this.writeArrayEnd();
        this.writeObjectEnd();
        this.flush();
    }

    /**
     * Buffered only; the caller decides when it is sent.
     */
    public void writeHandleObject(int handle) {
        this.writeBytes(HANDLE_START);
        this.writeInt(handle);
        this.writeArrayEnd();
        this.writeObjectEnd();
    }

    /**
     * Writes only the method prefix and name, without a parameter start; the caller must complete
     * the message and flush it.
     */
    public void writeConnectObjectStart() {
        this.writeBytes(METHOD_START);
        this.writeBytes(CONNECT);
    }
}
