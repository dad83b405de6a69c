/*
 * Codes a column whose value is stored as an ASCII-packed long, using DbxFieldPacker. transcode
 * repacks a stored value into a target buffer, and encodeVariant packs a Variant's long.
 * decodeInto reads the value back as an int or a long, depending on the Variant's set type.
 * getPosition finds the column's offset in a packed row by asking the codec before it in the
 * cursor's codec array.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class AsciiIntegerColumn extends ColumnCodec {
    int transcode(ColumnCodec columncodec, byte[] source, int i,
            boolean flag, byte[] target, int targetOffset) {
        byte b = source[i];
        long l = (DbxFieldPacker.unpackAsciiLong(source, i));
        // The value is repacked with the header flag false. Flag bit 0x2 then wraps the packed
        // bytes in a run encoding.
        int packedLength = (DbxFieldPacker.packAsciiLong(target, targetOffset, l, false));
        if ((flags & 0x2) != 0) {
            return encodeRun(target, targetOffset, packedLength);
        }
        return packedLength;
    }

    int decodeInto(int i, Variant variant) {
        // Set type 4 takes the int unpacking, and every other set type receives the full long.
        if (variant.getSetType() == 4) {
            variant.setInt((DbxFieldPacker.unpackAsciiInt
                    (((ColumnDescriptor) row).source, row.index)));
        } else {
            variant.setLong((DbxFieldPacker.unpackAsciiLong
                    (((ColumnDescriptor) row).source, row.index)));
        }
        return 0;
    }

    int encodeVariant(byte[] bytes, int i, Variant variant) {
        buffer = bytes;
        int packedLength = (DbxFieldPacker.packAsciiLong(bytes, i, variant.getAsLong(), false));
        // The target array is kept in buffer, and readHeaderAt then parses the header just written
        // there.
        readHeaderAt(bytes, i, packedLength);
        return packedLength;
    }

    int sizeOf(byte[] bytes, int i) {
        return 0;
    }

    int encodeFrom(byte[] bytes, int i, Variant variant) {
        return 0;
    }

    int seekTo(int i) {
        position = 0;
        return 0;
    }

    int getPosition() {
        // In a packed row the offset is worked out rather than stored. The key column sits right
        // after the cursor header plus two bytes, so a header size of 6 puts it at 8. Any other
        // column starts where the codec before it (kind − 1) ends, which is that codec's position
        // plus its seekTo result.
        if (((Cursor) cursor).packedRow && kind != 0) {
            if (kind == ((Cursor) cursor).keyOrdinal) {
                return ((Cursor) cursor).header.size() + 2;
            }
            ColumnCodec columncodec = ((Cursor) cursor).codecs[kind - 1];
            int i = columncodec.getPosition();
            return i + columncodec.seekTo(i);
        }
        return position;
    }

    void setPosition(int i) {
        position = 0;
    }

    boolean isCompressed() {
        return true;
    }

    int headerLength() {
        return 9;
    }
}
