/*
 * Presents the bytes produced by a StringEncoder as a java.io.InputStream by forwarding read and
 * available directly to that encoder, so a consumer can pull encoded output through the standard
 * stream interface.
 */
package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

class EncoderInputStream extends InputStream {

    StringEncoder encoder;

    public final int read(byte[] buf, int off, int len) throws IOException {
        return encoder.read( buf, off, len);
    }


    public final int available() throws IOException {
        return encoder.available();
    }

    public final int read() throws IOException {
        return encoder.read();
    }

    EncoderInputStream(StringEncoder encoder) {
        this.encoder = encoder;
    }
}
