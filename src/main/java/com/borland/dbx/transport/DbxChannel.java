package com.borland.dbx.transport;

/**
 * The byte channel that the DBX stream readers and writers carry their messages over. A
 * subclass ties it to a transport, such as DbxSocketChannel to a socket. I/O errors are raised
 * as DataSetExceptions, so no method here throws a checked exception.
 */
public abstract class DbxChannel {

    /** Makes the channel ready to read and write. */
    public abstract void open();

    /** Writes len bytes of src from off. */
    public abstract void write(byte[] src, int off, int len);

    /** Reads up to len bytes into buf at off; returns how many, or -1 at end of stream. */
    public abstract int read(byte[] buf, int off, int len);

    /** Releases the transport; a second close does nothing. */
    public abstract void close();
}
