package com.borland.jb.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream without the locking of java.io.BufferedOutputStream, for a stream
 * that one thread writes. Writes at least as large as the buffer go straight to the wrapped
 * stream.
 */
public class FastBufferedOutputStream extends FilterOutputStream
{
	private final byte[] buf;
	private int count;

	/** Wrap out with a buffer of size bytes. */
	public FastBufferedOutputStream(OutputStream out, int size)
	{
		super(out);
		buf = new byte[size];
	}

	private void flushBuffer() throws IOException
	{
		if (count > 0) {
			out.write(buf, 0, count);
			count = 0;
		}
	}

	public void write(int b) throws IOException
	{
		if (count >= buf.length)
			flushBuffer();
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (len >= buf.length) {
			flushBuffer();
			out.write(b, off, len);
			return;
		}
		if (len > buf.length - count)
			flushBuffer();
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public void flush() throws IOException
	{
		flushBuffer();
		out.flush();
	}
}
