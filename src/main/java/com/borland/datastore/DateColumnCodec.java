/*
 * Converts date column values to and from an ASCII-packed long, using DateTimeUtil with the
 * codec's encodedLength. Decoding sets the date only when readHeader reports a value, and encoding
 * writes a null marker for null values.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Variant;

class DateColumnCodec extends AsciiLongField{

      int decodeInto(int index, Variant dst) {
        if (readHeader(index, dst))
        {
          DateTimeUtil.setAsDate(dst,decodeLong(index),encodedLength,null);
        }
        return dataLength + 1;
      }

      int encodeFrom(byte[] buf, int off, Variant value)
      {
        if( value.isNull()) return encodeNull(buf, off, value);

        long nextInt = DateTimeUtil.getDateAsLong( value,encodedLength );

        // With bit 1 of flags set, the long is packed with a false final argument, and bit 2 then
        // also passes the byte count to encodeRun. Without bit 1, it is packed with true.
        if ( (flags & 1) != 0) {
          int encodeCount = DbxFieldPacker.packAsciiLong( buf, off, nextInt, false );
          if( ( flags & 2 ) != 0 ) {
            return encodeRun(buf, off, encodeCount );
          }
          return encodeCount;
        } else {
          return DbxFieldPacker.packAsciiLong( buf, off, nextInt, true );
        }
      }

      DateColumnCodec(int encodedLength)
      {
        this.encodedLength = encodedLength;
      }
    }
