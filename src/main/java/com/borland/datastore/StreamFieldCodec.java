/*
 * Encodes a column by copying bytes from the value's InputStream straight into the row, up to
 * maxLength bytes. Decoding always gives the destination a null stream and reports 0 bytes used.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encoder for formats that interact with an input stream
 */
class StreamFieldCodec
    extends ColumnCodecBase {

  int bytesRead;

  int decodeInto(int pos, Variant destination) {

    destination.setInputStream(null);
    return 0;
  }

  int encodeFrom(byte destination[], int pos, Variant source) {

    // Null values are written by encodeNull and no stream is read.
    if (source.isNull())
      return encodeNull(destination, pos, source);

    bytesRead = 0;
    int chunk = maxLength;
    InputStream is = source.getInputStream();
    try {
      int count = 0;
      // Reads repeat until maxLength bytes have been copied or a read returns 0 or -1. For
      // example, with maxLength 100, reads of 60 and then 40 stop at 100, and bytesRead holds the
      // total.
      while (chunk > 0) {
        if ((count = is.read(destination, pos + bytesRead, chunk)) > 0) {
          bytesRead += count;
          chunk -= count;
        }
        else
          break;
      }

      return bytesRead > 0 ? bytesRead : 0;
    }
    catch (IOException ex) {
      // An IOException is passed to DataSetException.IOException; if control returns, 0 is
      // reported.
      DataSetException.IOException(ex);
    }
    return 0;
  }

  int headerLength() {
    return maxLength;
  }

  StreamFieldCodec(int width) {
    super(width);
  }
}
