/*
 * Supplies static big-endian helpers that pack integers into byte arrays, map Variant null states
 * to flag bits and locate the inherited ASCII-long encoding. Each pack method writes upward from
 * offset, and its unpack method reads the same layout back. The array must be long enough, because
 * none of the helpers checks lengths itself.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

public class Packer extends DbxFieldPacker {


    Packer() {
    }

    static final int unpackUnsignedShort(byte[] bytes, int offset) {
        // Skips the byte at offset and reads the next two bytes as an unsigned 16-bit value from 0
        // to 65535.
        return (bytes[offset + 1] & 255) << 8 | bytes[offset + 2] & 255;
    }

    static final void packIntWithHeader(byte[] bytes, int offset, int value) {
        // Writes the marker byte 8 and then the value big-endian, five bytes in all; 0x01020304
        // becomes 08 01 02 03 04.
        bytes[offset] = 8;
        ++offset;
        bytes[offset] = (byte) (value >> 24);
        ++offset;
        bytes[offset] = (byte) (value >> 16);
        ++offset;
        bytes[offset] = (byte) (value >> 8);
        ++offset;
        bytes[offset] = (byte) value;
    }

    static final void restoreNullState(Variant variant, int flags) {
        // Both top bits (192) mean assigned null; any other flags, including 128 alone, give
        // unassigned null, which matches getNullFlags.
        if ((flags & 192) == 192) {
            variant.setAssignedNull();
        } else {
            variant.setUnassignedNull();
        }
    }

    static final int getNullFlags(Variant variant) {
        // Returns 192 for an assigned null, 128 for any other null and 0 for a non-null value.
        return variant.isNull() ? (variant.isAssignedNull() ? 192 : 128) : 0;
    }

    public static final long getBlobRefInternalRow(byte[] bytes, int offset) {
        // The ASCII long starts five bytes past offset.
        return unpackAsciiLong(bytes, offset + 5);
    }

    public static final short unpackShort(byte[] bytes, int offset) {
        // The first byte is not masked, so its sign reaches bit 15 and the cast yields -32768 to
        // 32767.
        return (short) (bytes[offset] << 8 | bytes[offset + 1] & 255);
    }

    public static final void packShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        ++offset;
        bytes[offset] = (byte) value;
    }

    static final int getLengthFromHeader(byte header) {
        // The low five bits hold the length minus one, so lengths range from 1 to 32.
        return (header & 31) + 1;
    }

    static final long unpackTrailingLong(byte[] bytes, int offset) {
        // offset points at the trailing header copy, and stepping back by its length reaches the
        // start; this needs packAsciiLong's header to encode length the way getLengthFromHeader
        // reads it.
        offset -= (bytes[offset] & 31) + 1;
        return unpackAsciiLong(bytes, offset);
    }

    static final int packTrailingLong(byte[] bytes, int offset, long value) {
        int length = packAsciiLong(bytes, offset, value, true);
        // Copies the leading header byte after the value so the value can be found backward from
        // its end; the return value counts that copy.
        bytes[offset + length] = bytes[offset];
        return length + 1;
    }

    static final void packSixByteLong(byte[] bytes, int offset, long value) {
        // Only the low 16 bits of the upper word are kept, so values outside 0 to 2^48-1 lose
        // their top bits.
        int high = (int) (value >> 32);
        bytes[offset] = (byte) (high >> 8);
        ++offset;
        bytes[offset] = (byte) high;
        int low = (int) value;
        ++offset;
        bytes[offset] = (byte) (low >> 24);
        ++offset;
        bytes[offset] = (byte) (low >> 16);
        ++offset;
        bytes[offset] = (byte) (low >> 8);
        ++offset;
        bytes[offset] = (byte) low;
    }

    static final long unpackSixByteLong(byte[] bytes, int offset) {
        int high = (bytes[offset] & 255) << 8;
        ++offset;
        high |= bytes[offset] & 255;
        ++offset;
        int low = bytes[offset] << 24;
        ++offset;
        low |= (bytes[offset] & 255) << 16;
        ++offset;
        low |= (bytes[offset] & 255) << 8;
        ++offset;
        low |= bytes[offset] & 255;
        // The upper part is built from masked bytes, so the result is never negative; the
        // 0xFFFFFFFF mask stops the low word from sign-extending.
        return (long) high << 32 | (long) low & 4294967295L;
    }

    static final void packLong(byte[] bytes, int offset, long value) {
        int high = (int) (value >> 32);
        bytes[offset] = (byte) (high >> 24);
        ++offset;
        bytes[offset] = (byte) (high >> 16);
        ++offset;
        bytes[offset] = (byte) (high >> 8);
        ++offset;
        bytes[offset] = (byte) high;
        int low = (int) value;
        ++offset;
        bytes[offset] = (byte) (low >> 24);
        ++offset;
        bytes[offset] = (byte) (low >> 16);
        ++offset;
        bytes[offset] = (byte) (low >> 8);
        ++offset;
        bytes[offset] = (byte) low;
    }

    public static final long unpackLong(byte[] bytes, int offset) {
        // The unmasked first byte keeps the sign of the 64-bit value.
        int high = bytes[offset] << 24;
        ++offset;
        high |= (bytes[offset] & 255) << 16;
        ++offset;
        high |= (bytes[offset] & 255) << 8;
        ++offset;
        high |= bytes[offset] & 255;
        ++offset;
        int low = bytes[offset] << 24;
        ++offset;
        low |= (bytes[offset] & 255) << 16;
        ++offset;
        low |= (bytes[offset] & 255) << 8;
        ++offset;
        low |= bytes[offset] & 255;
        return (long) high << 32 | (long) low & 4294967295L;
    }
}
