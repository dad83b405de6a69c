/*
 * Converts BigDecimal values to and from the packed form handled by DbxFieldPacker, which works
 * only with an unsigned magnitude, a scale and a separate sign.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;

import java.math.BigDecimal;
import java.math.BigInteger;

public class PackerExt extends Packer {
    public static final int MAX_BIGDECIMAL_PRECISION = 72;
    public static final int MAX_BIGDECIMAL_SCALE = 72;

    public static final BigDecimal unpackBigDecimal(byte[] bytes, int offset) {
        byte header = bytes[offset];
        int length = (header & 31) - 1;
        int scale = bytes[offset + 1] & 127;
        // Bit 64 clear means negative; bit 64 set means positive, except that a zero length gives
        // zero.
        int signum = (header & 64) == 0 ? -1 : (length > 0 ? 1 : 0);
        byte[] magnitude = DbxFieldPacker.unpackBigDecimal(bytes, offset, null, null);
        return new BigDecimal(new BigInteger(signum, magnitude), scale);
    }

    public static final int packBigDecimal(byte[] bytes, int offset, BigDecimal value, int precision, int maxLength, int scale, boolean descending) {
        // A negative scale argument means the value's own scale is used.
        int actualScale = scale >= 0 ? scale : value.scale();
        if (actualScale > 0) {
            value = value.movePointRight(actualScale);
        }

        // Digits past actualScale are dropped: 12.345 at scale 2 becomes 1234.5 and then 1234.
        BigInteger unscaled = value.toBigInteger();
        int signum = value.signum();
        if (signum < 0) {
            unscaled = unscaled.abs();
        }

        return DbxFieldPacker.packBigDecimal(bytes, offset, unscaled.toByteArray(), actualScale, signum, precision, maxLength, descending);
    }
}
