/*
 * Converts string column values to and from a row buffer, choosing a layout by size. A nonzero
 * null-flag byte stands alone. An encoded length up to 31 gets a one-byte header of 0x20|len, and
 * a longer one gets a three-byte header of 16 plus a big-endian length. Above maxLength, the value
 * is either deferred into buffer with a five-byte header or streamed through cursor.writeStream.
 * Encoding uses the cursor's shared encoder, and decoding uses the cursor's decoder or readText.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

class StringColumnCodec extends ColumnCodecBase{
    void copyBuffer(byte[] dstBuffer, int dstOff, int len) {
        writeBlob(dstBuffer, dstOff, len);
    }

    int readLength() {
        return getEncodedLength2();
    }

    int decodeInto(int index, Variant dst) {
        final int off = decodeAt(index, dst);

        // A header with bit 0x80 set carries the value by itself, so only one byte is consumed.
        if ((headerByte & 0x80) != 0) {
            return 1; // the value is held in the header byte alone
        }

        // Header bits 0x78 equal to 8 mark a value held outside the row; it is read with readText
        // from the descriptor's source, index and spare.
        if ((headerByte & 0x78) == 8) {
            ColumnDescriptor desc = (ColumnDescriptor) row;

            dst.setString(readText(desc.source, desc.index, desc.spare));

            return off - index;
        }
        else {
            int dataLen;

            // A nonzero spare caps how many bytes are decoded. For example, spare 10 and
            // dataLength 40 decode 10 bytes, but the return value still advances past all 40.
            if (((ColumnDescriptor) row).spare == 0 || dataLength < ((ColumnDescriptor) row).spare) {
                dataLen = dataLength;
            }
            else {
                dataLen = ((ColumnDescriptor) row).spare;
            }

            row.expandPrefix(off, dataLen);

            ((Cursor) cursor).decoder.decode(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index,
                                             dataLen);

            dst.setString(((Cursor) cursor).decoder.getDecodedString());

            return off - index + dataLength;

        }
    }

    private final int writeBuffered(byte[] buf, int off)
    {
        // Called when the encoder's target space was too small. The full encoded length from
        // available() decides between the out-of-row paths and the inline three-byte-header form.
        int len = ((Cursor) cursor).encoder.available();

        if( len > maxLength )
        {
            if( ((Cursor) cursor).deferLargeValues )
            {
                // The deferred value is kept as the encoder's extracted buffer with range 0 to the
                // encode offset, and the row gets only a five-byte length header.
                valueEnd = ((Cursor) cursor).encoder.getEncodeOff();
                buffer = ((Cursor) cursor).encoder.extractEncodeBuffer();
                valueStart = 0;
                Packer.packIntWithHeader( buf, off, len );
                return 5;
            }

            return cursor.writeStream( buf, off, kind, ((Cursor) cursor).encoder.getInputStream());
        }

        buf[off++] = 16;
        buf[off++] = (byte)(len >> 8);
        buf[off++] = (byte)len;
        ((Cursor) this.cursor).encoder.read( buf, off, len );

        return len+3;
    }

    int encodeFrom(byte[] buf, int off, Variant value)
    {
        if( value.isNull()) {
            return encodeNull(buf, off, value);
        }

        // A nonzero null-flag byte means that byte alone encodes the value.
        buf[off] = (byte) Packer.getNullFlags(value);

        if (buf[off] != 0) {
            return 1;
        }

        String str = value.getString();
        int len = str.length();

        // Here len is the character count, compared with maxLength before any encoding.
        if( len > maxLength )
        {
            if( ((Cursor) cursor).deferLargeValues )
            {
                // The encoder's result decides where the length comes from. On true, len becomes
                // the encode offset and buffer2 takes the extracted buffer, which is kept for
                // later calls. Otherwise, len comes from available().
                if( ((Cursor) cursor).encoder.encode(str,buffer2,0,buffer2 == null ? 0 : buffer2.length,false))
                {
                    len = ((Cursor) cursor).encoder.getEncodeOff();
                    buffer2 = ((Cursor) cursor).encoder.extractEncodeBuffer();
                }
                else
                {
                    len = ((Cursor) cursor).encoder.available();
                }

                buffer = buffer2;
                valueEnd = len;
                valueStart = 0;
                Packer.packIntWithHeader( buf, off, len );
                return 5;
            }

            ((Cursor) cursor).encoder.encode( str, null, 0, 0, false );
            ((Cursor) cursor).encoder.available();
            return cursor.writeStream( buf, off, kind, ((Cursor) cursor).encoder.getInputStream());
        }
        else if( len > 31 )
        {
            // Encodes into the row after a three-byte header gap. For example, 300 bytes are
            // written as 16, 0x01, 0x2C and the method returns 303.
            if (((Cursor) cursor).encoder.encode(str, buf, off + 3, maxLength, false )) {
                return writeBuffered( buf, off );
            }
            else {
                len = ((Cursor) cursor).encoder.available();
            }

            buf[off++] = 16;
            buf[off++] = (byte)(len >> 8);
            buf[off++] = (byte)len;

            return len+3;
        }

        // Strings of 31 characters or fewer are tried in the short form. A five-byte result gets
        // header 0x25 and returns 6.
        if( ((Cursor) cursor).encoder.encode( str, buf, off+1, 31, false ))
        {
            return writeBuffered( buf, off );
        }
        else {
            len = ((Cursor) cursor).encoder.available();
        }

        buf[off] = (byte)(0x20 | len);
        return len+1;
    }

    Locale locale;
    Locale getLocale() { return locale; }
    boolean isFixed() { return true; }

    StringColumnCodec( int type, Locale locale )
    {
        super( type );
        this.locale = locale;
        // Clears bit 4 of flags when DataStore.supportsLocale rejects the locale.
        if( !DataStore.supportsLocale( locale )) flags &= ~4;
    }
}
