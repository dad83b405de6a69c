/*
 * Static helpers for the stream code: bit conversions for float and double delegated to
 * PlatformUtil, and array copies delegated to System.arraycopy, which copies correctly even when
 * the source and destination ranges overlap in one array.
 */
package com.borland.dbx.stream;

import com.borland.platform.system.PlatformUtil;

public class DbxPlatform {

    public DbxPlatform() {
    }

    final static long toDoubleBits(double value) {
        return PlatformUtil.doubleToLongBits(value);
    }

    final static double fromDoubleBits(long bits) {
        return PlatformUtil.longBitsToDouble(bits);
    }

    final static int toFloatBits(float value) {
        return PlatformUtil.floatToIntBits(value);
    }

    final static float fromFloatBits(int bits) {
        return PlatformUtil.intBitsToFloat(bits);
    }

    final static void dumpBytes(String message, byte[] bytes, int offset, int count) {
        String text = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(message)))).append(" offset:  ").append(offset).append(" count:  ").append(count)));
        if (offset >= 0 && count > 0) {
            String.valueOf(String.valueOf(text)).concat(String.valueOf(String.valueOf(new String(bytes, offset, count))));
        }

    }

    /**
     * For length 0 returns the empty string without reading chars, so chars may then be null;
     * otherwise builds a string from the first length chars.
     */
    static final String charsToString(char[] chars, int length) {
        return length == 0 ? "" : new String(chars, 0, length);
    }

    /**
     * System.arraycopy checks the bounds and throws IndexOutOfBoundsException, copying nothing,
     * when either range falls outside its array.
     */
    final static void copyByteArray(byte[] source, int sourcePos, byte[] dest, int destPos, int length) {
        System.arraycopy(source, sourcePos, dest, destPos, length);
    }

    final static void copyChars(char[] source, int sourcePos, char[] dest, int destPos, int length) {
        System.arraycopy(source, sourcePos, dest, destPos, length);
    }

    public final static void copyInt32Array(int[] source, int sourcePos, int[] dest, int destPos, int length) {
        System.arraycopy(source, sourcePos, dest, destPos, length);
    }
}
