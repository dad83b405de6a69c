package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes and decodes stream values (memos and BLOBs) in row buffers.
 */
class ColumnCodecBase extends ColumnCodec
{
  BlobStreamBase blobStream;
  void setTruncated(boolean b) { truncated = b; }
  
  /**
   * Writes the current value of row into buffer at pos, using encodedLen bytes as given by
   * getEncodedLength2. When spare is 0 the stored bytes are copied as is; otherwise the value is
   * cut to spare data bytes.
   */
  final void writeBlob(byte[] buffer, int pos, int encodedLen)
  {
    int srcPos = ((ColumnDescriptor) row).index;
    if (((ColumnDescriptor) row).spare != 0) {
      if ((((ColumnDescriptor) row).source[srcPos] & 0x78) == 8) { // 0x08, or 0x0c for a blob reference
        // write a stream value
        if (((ColumnDescriptor) row).spare < 31 && ((ColumnDescriptor) row).spare < maxLength) {
          // write a one byte header
          dataLength = DbxFieldPacker.getBlobLength(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index);
          // Reads only spare bytes from the blob store, so the value fits behind a one-byte
          // header.
          BlobStream eis = openBlob(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index,
                                    false, ((ColumnDescriptor) row).spare);
          // spare is below 31 here, so it fits the low five bits; spare 5 gives 0x25.
          buffer[pos++] = (byte)(0x20 | ((ColumnDescriptor) row).spare);
          try {
            eis.read(buffer, pos, ((ColumnDescriptor) row).spare);
          } catch (IOException e) {
            DataSetException.IOException(e);
          }
        } else {
          // write bytes for fixed length w/o header
          int blobLength = DbxFieldPacker.getBlobLength(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index);
          System.arraycopy(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index, buffer, pos, encodedLen);
          // The copy above keeps the stored header; the length in source is rewritten to spare
          // only afterwards, and only when the blob is longer.
          if (blobLength > ((ColumnDescriptor) row).spare) {
            Packer.packIntWithHeader(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index, ((ColumnDescriptor) row).spare);
          }
        }
        return;
      }
      else if (encodedLen < sizeOf(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index)) {
        // truncate the large field
        if (((ColumnDescriptor) row).spare > 31) {
          // write 3 byte header
          buffer[pos++] = 16;
          // Big-endian 16-bit length after tag 16; spare 40 gives 16, 0x00, 0x28.
          buffer[pos++] = (byte) (((ColumnDescriptor) row).spare >> 8);
          buffer[pos++] = (byte) (((ColumnDescriptor) row).spare);
          // Moves srcPos past three header bytes so only data is copied after the new header.
          srcPos += 3;
          encodedLen = ((ColumnDescriptor) row).spare;
        } else {
          // write one byte header
          buffer[pos++] = (byte) (0x20 | ((ColumnDescriptor) row).spare);
          srcPos++;
          encodedLen = ((ColumnDescriptor) row).spare;
        }
      }
    }
    // Without spare, or when the value already fits, the stored header and data are copied
    // unchanged.
    System.arraycopy(((ColumnDescriptor) row).source, srcPos, buffer, pos, encodedLen);
  }

  /**
   * Returns the bytes writeBlob will write for the current value. An inline value cut to spare
   * takes spare plus a 1- or 3-byte header: spare 10 gives 11, spare 40 gives 43. A smaller stored
   * size wins.
   */
  final int getEncodedLength2()
  {
    int size = sizeOf(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index);
    if (((ColumnDescriptor) row).spare == 0) {
      return size;
    }
    if ((((ColumnDescriptor) row).source[((ColumnDescriptor) row).index] & 0x78) == 0x08) { // 0x08, or 0x0c for a blob reference
      // stream
      return (((ColumnDescriptor) row).spare < 31 && (((ColumnDescriptor) row).spare+1) < maxLength) ?
              ((ColumnDescriptor) row).spare + 1 : size; // one byte header
    } else {
      int predicted = ((ColumnDescriptor) row).spare + ((((ColumnDescriptor) row).spare > 31) ? 3 : 1);
      // the truncated size, or the actual size if it is smaller
      return (size > predicted) ? predicted  : size;
    }
  }
  
  boolean isBlob()
  {
    return true;
  }

  final String readText(final byte[] source, int pos, int srcLength)
  {
    BlobStream eis;
    eis = openBlob(source, pos, false, srcLength);
    return eis.readString(((Cursor) cursor).decoder);
  }

  /**
   * Returns the bytes consumed from the row: 1 for null, and just the header for a stream. An
   * inline value counts its header plus the full dataLength even when spare shortens the copy, so
   * the caller still steps over the whole stored value.
   */
  int decodeValue(int pos, Variant value)
  {
    int valPos = pos;
    pos = decodeAt(pos, value);
    if ((headerByte & 0x80) != 0)
      return 1; // null

    int length;
    if ((headerByte & 0x78) == 8) { // 0x08, or 0x0c for a blob reference
      if (((ColumnDescriptor) row).spare != 0 && ((ColumnDescriptor) row).spare <= dataLength)
        length = ((ColumnDescriptor) row).spare;
      else
        length = dataLength;
      // The reader is handed to the Variant, so the cached blobStream that openBlob reuses is not
      // passed in.
      BlobStreamBase eis = ((Cursor) cursor).blobStore.getOrCreateBlob((BlobStreamBase)null);
      // Tag 12 is a blob reference; its row comes from the header rather than from
      // cursor.blobId(0L).
      if (headerByte == 12)
        eis.attach(((Cursor) cursor).blobStore, Packer.getBlobRefInternalRow(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index), -1, length);
      else
        eis.attach(((Cursor) cursor).blobStore, cursor.blobId(0L), kind, length);
      value.setInputStream(eis);
      return pos-valPos;
    } else {
      // Makes the dataLength data bytes available in source at index before they are copied.
      row.expandPrefix(pos, dataLength);
      if (((ColumnDescriptor) row).spare != 0 && dataLength >= ((ColumnDescriptor) row).spare)
        length = ((ColumnDescriptor) row).spare;
      else
        length = dataLength;
      byte[] blobValue = new byte[length];
      System.arraycopy(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index,
                       blobValue, 0, length);
      value.setByteArray(blobValue, blobValue.length);
    }

    return (pos-valPos+dataLength);
  }
  
  /**
   * Reopens the cached reader on the value at pos. dataLength must already be set by decodeAt or
   * skipValue. A length of 0, or one above dataLength, reads the whole value.
   */
  final BlobStream openBlob(byte[] buffer, int pos, boolean binary, int length)
  {
    blobStream = ((Cursor) cursor).blobStore.getOrCreateBlob(blobStream);
    int actualLength;
    if (length != 0 && length <= dataLength)
      actualLength = length;
    else
      actualLength = dataLength;

    if (buffer[pos] == 12) {
      blobStream.attach(((Cursor) cursor).blobStore, Packer.getBlobRefInternalRow(buffer,
                                                           pos),
                   -1, actualLength);
    } else {
      if (binary)
        blobStream.attach(((Cursor) cursor).blobStore,
                     DbxFieldPacker.unpackAsciiLong(buffer, 0),
                     kind, actualLength);
      else
        blobStream.attach(((Cursor) cursor).blobStore, cursor.blobId(0L),
                     kind, actualLength);
    }
    return blobStream;
  }

  /**
   * Only records dataLength, which openBlob needs; transcode calls it on the source field first.
   */
  final void skipValue(byte[] row, int index)
  {
    dataLength = DbxFieldPacker.getBlobLength(row, index);
  }
  
  /**
   * @param pos position in Row of type specifier
   * @param value Variant to receive decoded value
   */
  int decodeAt(int pos, Variant value)
  {
    headerByte = row.byteAt(pos);
    if ((headerByte & 0x80) != 0) { // NULL
      if (value != null)
        Packer.restoreNullState(value, headerByte);
      dataLength = 0;
      return pos+1;
    }
    if ((headerByte & 0x20) == 0x20) { // short stream
      // The low five bits hold the length, 0 to 31.
      dataLength= headerByte & 0x1f;
      return pos+1;
    } else if ((headerByte & 0x10) == 0x10) { // BLOB
      int b1 = row.byteAt(pos+1);
      int b2 = row.byteAt(pos+2);
      // Two length bytes follow, high byte first; 40 is stored as 0x00, 0x28.
      dataLength = (b1 << 8) | (b2);
      return pos+3;
    }
    row.expandPrefix(pos, 14); // length of write-through BLOB length
    dataLength = DbxFieldPacker.getBlobLength(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index);
    // A write-through header has its own size, so the next position comes from
    // getBlobHeaderLength.
    return pos+DbxFieldPacker.getBlobHeaderLength(((ColumnDescriptor) row).source, ((ColumnDescriptor) row).index);
  }

  // do nothing for a BLOB
  int decodeInto(int pos, Variant value) { return 0;}
  
  /**
   * Reads up to length bytes of a blob into target at offset; the number read.
   */
  static int read(InputStream in, int length, byte[] target, int offset) throws IOException {
    int total = 0;
    int n;
    while (total < length && (n = in.read(target, offset + total, length - total)) > 0)
      total += n;
    return total;
  }

  /**
   * @param in Stream containing BLOB data
   * @param dataLength Maximum length of data to read
   * @param buffer Row to receive BLOB header and data
   * @param pos Position in row to write data
   */
  final static int writeLengthPrefixed(InputStream in, int dataLength,
                                       byte[] buffer, int pos) throws IOException
  {
    // Data is read in after the header slot first, then the header is written in front. Returns
    // header plus data: 5 bytes give 6, 40 give 43. The 3-byte header holds only a 16-bit length.
    if (dataLength > 31) { // write BLOB header
      in.read(buffer, pos+3, dataLength);
      buffer[pos++] = 16;
      buffer[pos++] = (byte)(dataLength >> 8);
      buffer[pos] = (byte)(dataLength);
      dataLength += 3;
    } else { // write short stream header
      in.read(buffer, pos+1, dataLength);
      buffer[pos]=(byte)(0x20 | dataLength);
      dataLength++;
    }
    return dataLength;
  }

  /**
   * Writes value into row at pos and returns the bytes used in row. Byte arrays that fit go
   * inline. Longer values go to the blob store, or to buffer2 when inlineBlobs is set, and are cut
   * to maxLength when there is no blob store.
   */
  final int writeBlobValue(byte[] row, int pos, Variant value)
  {
    if (value.isNull()) {
      return encodeNull(row, pos, value);
    }
    int dataLength;
    if (value.getStoreType() == 18 && ((dataLength=value.getArrayLength()) <= maxLength || ((Cursor) cursor).blobStore == null)) {
      // ByteArray Variant: just copy this data directly as a memo or binary value,
      // truncated to the maximum length when there is no blob store

      if (dataLength > maxLength) dataLength = maxLength;
      if (dataLength > 31) { // write BLOB header
        System.arraycopy(value.getByteArray(), 0, row, pos+3, dataLength);
        row[pos++] = 16;
        row[pos++] = (byte) (dataLength >> 8);
        row[pos] = (byte) (dataLength);
        dataLength += 3;
      } else { // write short stream header
        System.arraycopy(value.getByteArray(), 0, row, pos+1, dataLength);
        row[pos] = (byte) (0x20 | dataLength);
        dataLength++;
      }
    }

    else {
      InputStream input = value.getInputStream();
      try {
        try {
          input.reset();
        } catch (IOException e) {
          // stream not markable, assume reset worked
        }
        if (readAhead == null) {
          // One byte beyond maxLength lets lengthRead exceed maxLength, which is how an oversized
          // value is detected below.
          readAhead = new ReadAheadInputStream(maxLength+1);
        }
        
        int lengthRead = readAhead.setInputStream(input);
        // The -1 from an empty stream is stored as a zero-length value.
        if (lengthRead == -1) lengthRead = 0;

        // without a blob store, the value is truncated to the maximum length
        if (((Cursor) cursor).blobStore==null && lengthRead > maxLength) {
          lengthRead = maxLength;
        }

        if (lengthRead > maxLength) {
          if (((Cursor) cursor).inlineBlobs) {
            // read the rest of the stream and add to the lengthRead
            lengthRead += input.available();
            // grab out byte array from the read ahead stream by creating
            // a new buffer and copying it to a byte buffer.
            if ((buffer2 == null) || (valueStart != 0) || (buffer2.length < lengthRead)) {
              // A buffer that starts at another offset or is too short is replaced, so the value
              // always starts at index 0.
              buffer2 = new byte[lengthRead]; // create new buffer
            }
            buffer = buffer2; // assign local buffer
            valueStart = 0; // reset start position
            valueEnd = lengthRead; // set end position
            readAhead.reset();
            readAhead.read(buffer, 0, lengthRead);
            Packer.packIntWithHeader(row, pos, lengthRead);
            // The row slot takes a 5-byte packed length; the data stays in buffer2 between
            // valueStart and valueEnd.
            return 5;
          } else {
            // Rewinds so storeBlob also gets the bytes already pulled into readAhead.
            readAhead.reset();
            return cursor.storeBlob(row, pos, kind, readAhead);
          }
        }
        dataLength = writeLengthPrefixed(readAhead, lengthRead, row, pos);
      } catch (IOException e) {
        DataSetException.IOException(e);
        return 0;
      }
    }
    return dataLength;
  }

  /**
   * Re-encodes a value from fromField's format into this column's format at toOffset, cutting it
   * to maxLength. Returns the bytes written, after run-length encoding when flag 2 is set. A null
   * header is copied alone.
   */
  int transcode(ColumnCodec fromField, byte[] fromRow, int fromOffset, boolean toMemo, byte[] toRow, int toOffset)
    {
    int savePos = toOffset;
    int len;
    byte header = fromRow[fromOffset];
    int encodeLen = 0;
    BlobStream stream = null;
    if ((header & 0x20) == 0x20) { // short stream
      len = header & 0x1f;
      fromOffset++;
    } else if ((header & 0x10) == 0x10) { // BLOB
      len = ((fromRow[fromOffset+1]&0xff) << 8) |
        (fromRow[fromOffset+2]&0xff);
      fromOffset += 3;
    } else if ((header & 0x80) == 0x80) {
      toRow[toOffset] = (byte) header;
      if ((flags & 2) != 0) { // run-length encoded 
        encodeLen = encodeRun(toRow, savePos, 1);
      } else
        encodeLen=1;
      return encodeLen;
    } else {
      fromField.skipValue(fromRow, fromOffset);
      len = fromField.dataLength;
      stream = fromField.openBlob(fromRow, fromOffset, toMemo, 0);
    }
    if (len > maxLength) {
      len = maxLength;
      // The column is marked truncated, which isVariableLength then reports.
      truncated = true;
    }
    if (len <= 31) {
      toRow[toOffset] = (byte) (0x20 | len); // header
      toOffset += 1;
      encodeLen = 1;
    } else {
      toRow[toOffset] = 16;
      toOffset++;
      toRow[toOffset] = (byte) (len>>8);
      toOffset++;
      toRow[toOffset] = (byte) (len);
      toOffset++;
      encodeLen = 3;
    }
    if (stream==null)
      System.arraycopy(fromRow, fromOffset, toRow, toOffset, len);
    else {
      try {
        stream.read(toRow, toOffset, len);
      } catch (IOException e) {
        DataSetException.IOException(e);
      }
    }
    encodeLen += len;
    if ((flags & 2) != 0) { // Run-Length encoding
      encodeLen = encodeRun(toRow, savePos, encodeLen);
    }
    return encodeLen;
  }

  int encodeFrom(byte[] buffer, int pos, Variant source)
  {
    return 0;
  }

  final void setPadding(int size)
  {
    maxLength = size;
  }

  int getEncodedLength()
  {
    return maxLength;
  }

  ColumnCodecBase(int maxLength)
  {
    this.maxLength=maxLength;
  }

  private ReadAheadInputStream readAhead;
  // writable work area for VEC value
  byte[] buffer2;
  private boolean truncated;

  /**
   * Largest encoded size: maxLength 31 gives 32, maxLength 32 gives 35.
   */
  int headerLength()
  {
    return maxLength <= 31 ? maxLength + 1 : maxLength + 3;
  }

  boolean isVariableLength()
  {
    return truncated;
  }

  boolean isNullAt(byte[] row, int pos)
  {
    return (row[pos] & 0x78) == 8;  // 0x08, or 0x0c for a blob reference
  }

  /**
   * Points buffer and valueStart at the encoded value so later reads start there; stream values
   * have no header to read.
   */
  final int encodeVariant(byte[] buffer, int pos, Variant value)
  {
    this.buffer = buffer;
    this.valueStart = pos;
    int packedLength = encodeFrom(buffer, pos, value);
    tag= buffer[pos];
    if ((tag & 0x78) == 8) {
      // a stream value
      // ignore
    } else {
      // setup local work areas so that
      // toXXX functions have correct start position
      readHeaderAt(buffer, pos, packedLength); // writable header
    }
    return packedLength;
  }
}
