/*
 * A pull-style byte source: `read` fills part of an array and returns the count, while `eos` and
 * `size` report end and total length.
 */
package com.borland.dbx.stream;

public abstract  class  DbxStreamReader
{
    public abstract long size();
    public abstract boolean eos();
    public abstract int read(byte[] b, int offset, int ln);
}
