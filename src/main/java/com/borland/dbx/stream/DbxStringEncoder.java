/*
 * Encodes a string into a byte array, writing it into the caller's array when it fits and
 * otherwise into an internal buffer that grows as needed. Characters up to 0xFE are written as one
 * byte each. At the first character above that, a 0xFF marker is written, followed by that
 * character and every later one as two big-endian bytes. After encode, getEncodeOff and the return
 * value tell the caller where the bytes ended and which array holds them; extractEncodeBuffer
 * hands the internal buffer over and resets the state.
 */
package com.borland.dbx.stream;

public class DbxStringEncoder {
    protected int readOff;
    protected int encodeOff;
    protected byte[] encodeBuf;
    /**
     * Capacity last requested for encodeBuf; -1 means no internal buffer is held, so the next
     * growBuffer call allocates.
     */
    protected int encodeLength = -1;

    public void destroy() {
        encodeBuf = null;
    }

    public final int getEncodeOff() {
        return encodeOff;
    }

    public final byte[] getEncodeBuf() {
        return encodeBuf;
    }

    public final boolean encode(String str, byte[] dst, int dstOff, int remaining, boolean nullTerminated) {

        readOff = dstOff;
        encodeOff = dstOff;

        int i = -1;
        int origRemaining = str.length();
        int charsLeft = origRemaining;
        // Pre-sizes for the one-byte case; encodeOff and readOff are then rebased to 0 in the new
        // buffer.
        if (origRemaining > remaining) {
            growBuffer(null, origRemaining);
            dst = encodeBuf;
            remaining = encodeLength;
        }

        // Try the fast way first
        char ch;
        // Offsets start one before their targets because every write and read pre-increments.
        for (--encodeOff, ++charsLeft; --charsLeft > 0; ) {
            ch = str.charAt(++i);
            if (ch > '\376') {
                break;
            }
            dst[++encodeOff] = (byte) ch;
        }

        // We have to use the slow way
        if (charsLeft > 0) {
            // check the remaining size
            if (charsLeft + origRemaining + 1 > remaining) {
                growBuffer(dst, charsLeft + origRemaining + 1);
                dst = encodeBuf;
            }
            // send 0xff and fall through to slow way
            dst[++encodeOff] = (byte) 0xFF;
            ++charsLeft;
            // Steps back so the character that stopped the fast loop is written again in two-byte
            // form.
            --i;

            for (; --charsLeft > 0; ) {
                ch = str.charAt(++i);
                dst[++encodeOff] = (byte) (ch >> 8);
                dst[++encodeOff] = (byte) ch;
            }
            if (nullTerminated) {
                dst[++encodeOff] = 0;
                dst[++encodeOff] = 0;
            }
            ++encodeOff;
            return (dst == encodeBuf);
        }

        if (nullTerminated) {
            dst[++encodeOff] = 0;
        }
        ++encodeOff;
        return (dst == encodeBuf);
    }

    public final byte[] extractEncodeBuffer() {
        encodeLength = -1;

        encodeOff = 0;
        readOff = 0;
        byte[] newBuf = encodeBuf;
        encodeBuf = null;
        return newBuf;
    }

    /**
     * Reallocates only when len exceeds the current capacity, with two spare bytes. It copies
     * bytes written from readOff through encodeOff to the start, and makes encodeOff relative to
     * 0.
     */
    private void growBuffer(byte[] src, int len) {
        if (encodeLength < len) {
            encodeLength = len;
            encodeBuf = new byte[len + 2];
        }
        if (src != null) {
            DbxPlatform.copyByteArray(src, readOff, encodeBuf, 0, encodeOff + 1 - readOff);
        }
        encodeOff -= readOff;
        readOff = 0;
    }
}
