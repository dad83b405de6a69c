/*
 * Codes a double column using DbxFieldPacker. transcode repacks an eight-byte real into index
 * form, encodeFrom packs a Variant's double, and decodeInto reads the header and then the double
 * back.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class DoubleColumn extends ColumnCodec {
    int transcode(ColumnCodec columncodec, byte[] source, int i,
            boolean flag, byte[] target, int targetOffset) {
        int packedLength = (DbxFieldPacker.repackRealForIndex(source, i, target, targetOffset, 8));
        if ((flags & 0x2) != 0) {
            return encodeRun(target, targetOffset, packedLength);
        }
        return packedLength;
    }

    int decodeInto(int i, Variant variant) {
        if (readHeader(i, variant)) {
            // The prefix is expanded to the header byte plus dataLength bytes before unpacking.
            // The return value counts those dataLength + 1 bytes whether or not the header read
            // succeeded.
            row.expandPrefix(i, dataLength + 1);
            variant.setDouble(DbxFieldPacker.unpackDouble
                (((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index));
        }
        return dataLength + 1;
    }

    int encodeFrom(byte[] bytes, int i, Variant variant) {
        if (variant.isNull()) {
            return encodeNull(bytes, i, variant);
        }
        // Flag bit 0x1 packs with the boolean true and lets bit 0x2 run-encode the result. Without
        // bit 0x1, bit 0x2 has no effect.
        if ((flags & 0x1) != 0) {
            int packedLength = (DbxFieldPacker.packDouble(bytes, i, variant.getDouble(), true));
            if ((flags & 0x2) != 0) {
                return encodeRun(bytes, i, packedLength);
            }
            return packedLength;
        }
        return (DbxFieldPacker.packDouble(bytes, i, variant.getDouble(), false));
    }

    int headerLength() {
        return 9;
    }
}
