package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.platform.system.Serializer;

import java.io.IOException;

/**
 * Column codec for serialized Java objects.  Small values are stored inline
 * after a length header; larger values are written through the cursor's
 * blob store or kept in an uncached buffer.
 */
class SerializedColumn extends ColumnCodecBase {
  private Class expectedClass;

  /** for small objects */
  byte[] buffer3;
  /** an output stream for large objects */
  CursorOutputStream stream;

  /**
   * Decodes the column at offset into a Variant, either as an input stream
   * over the blob or as a copy of the small serialized object.
   */
  int decodeInto(int offset, Variant into) {
    int start = offset;
    offset = decodeAt(offset, into);

    // With bit 0x80 set in the header, nothing more is decoded and 1 is returned.
    if ((headerByte & 0x80) != 0) {
      return 1;
    }
    // A header whose 0x78 bits equal 8 selects a blob stream. Exactly 12 reads the blob reference
    // from the row; other values use the cursor's blob reference.
    if ((headerByte & 0x78) == 8) {
      // set a blob handle
      BlobStreamBase stream;
      stream = ((Cursor)cursor).blobStore.getOrCreateBlob((BlobStreamBase) null);
      if (headerByte == 12) {
        stream.attach( ( (Cursor) cursor).blobStore,
                 Packer.getBlobRefInternalRow( ( (ColumnDescriptor) row).source, ( (ColumnDescriptor) row).index),
                 -1, dataLength);
      }
      else {
        stream.attach( ( (Cursor) cursor).blobStore, cursor.blobId(0L), kind,
                 dataLength);
      }
      into.setInputStream(stream);
      return offset - start;
    }
    else {
      // set a small serialized object, must copy it
      row.expandPrefix(offset, dataLength);
      // A fresh array is made on each call, so a Variant filled earlier keeps its bytes. The value
      // returned counts the header and the data.
      buffer3 = new byte[dataLength];
      System.arraycopy( ( (ColumnDescriptor) row).source, ( (ColumnDescriptor) row).index, buffer3, 0, dataLength);
      into.setByteArray(17, buffer3, dataLength);
      return dataLength + (offset - start);
    }
  }

  /**
   * Encodes a serialized Java object from a Variant.
   * @param target the buffer to encode into
   * @param index the offset in target
   * @param from the value to encode
   * @return the number of bytes written to target
   */
  int encodeFrom(byte[] target, int index, Variant from) {
    byte[] buf;
    int length;
    Object extVal;

    // Values not set as objects take the blob path, and nulls are encoded separately.
    if (!from.isSetAsObject()) {
      return writeBlobValue(target, index, from);
    }
    if (from.isNull()) {
      return encodeNull(target, index, from);
    }
    try {

      extVal = from.getObject();
      // The class check is exact, so subclasses are rejected; a null object is not checked.
      if (expectedClass != null && extVal != null &&
          extVal.getClass() != expectedClass) {
        DataSetException.invalidClass(expectedClass);
      }

      if ( ( (Cursor) cursor).blobStore == null) {
        // serialize the object to a small intermediate byte array
        buf = Serializer.toByteArray(extVal, maxLength);
        // Without a blob store, oversized output is clamped and stored inline: with maxLength 100,
        // a 150-byte result keeps its first 100 bytes.
        length = buf.length;
        if (length > maxLength) {
          length = maxLength;
        }
      }
      else if (!( ( (Cursor) cursor).uncached) && ( (Cursor) cursor).blobStore != null) {

        // serialize the object directly into the buffers
        if (stream == null) {
          stream = new CursorOutputStream(maxLength);
        }
        stream.open(cursor, ( (Cursor) cursor).blobStore, ( (Cursor) cursor).writeBuffer, kind);
        Serializer.writeToStream(stream, extVal);
        buf = ( (CursorOutputStream) stream).buffer;
        length = stream.size();
      }
      else {

        buf = Serializer.toByteArray(extVal, maxLength);
        length = buf.length;
      }

      // An uncached cursor keeps the whole buffer. Otherwise a blob reference is written when
      // recordIndex is -1, or else a 5-byte packed length.
      if (length > maxLength) {
        if ( ( (Cursor) cursor).uncached) {
          buffer = buf; // uncached
          valueStart = 0;
          valueEnd = length;
        }
        else {
          if (stream.immutableRowId == -1) {
            return ( (Cursor) cursor).blobStore.packBlobRef(target, index, stream.immutableRef, length);
          }
        }
        Packer.packIntWithHeader(target, index, length);
        return 5;
      }

      // the object is small, store a length header with the data
      if (length > 31) {
        System.arraycopy(buf, 0, target, index + 3, length);
        target[index++] = (byte) 0x10;
        target[index++] = (byte) (length >> 8);
        target[index++] = (byte) length;
        return length + 3;
      }
      else {
        System.arraycopy(buf, 0, target, index + 1, length);
        target[index] = (byte) (0x20 | length);
        return length + 1;
      }
    }
    catch (IOException e) {
      // 0 is returned only if the exception call returns.
      DataSetException.IOException(e);
      return 0;
    }
  }

  /**
   *
   * @param maxLength int
   * @param expectedClass Class
   */
  SerializedColumn(int maxLength, Class expectedClass) {
    super(maxLength);
    this.expectedClass = expectedClass;
  }
}
