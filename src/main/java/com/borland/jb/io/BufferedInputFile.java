package com.borland.jb.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class wraps a FileInputStream with a BufferedInputStream,
 * and provides a level of simplified buffered character reading.
 */

public class BufferedInputFile extends BufferedInputStream
{
	FileInputStream file;
    StringBuffer lineBuffer;

	// ----------------------------------------------------------------------
	//								Constructors
	// ----------------------------------------------------------------------


	/** Open a buffered character reader for the given file. */
	public BufferedInputFile(String name) throws FileNotFoundException
	{
        this(new FileInputStream(name));
	}

	private BufferedInputFile(FileInputStream file)
				throws FileNotFoundException
	{
        super(file);
		this.file = file;
        lineBuffer = new StringBuffer(128);
	}

	// ----------------------------------------------------------------------
	//									Methods
	// ----------------------------------------------------------------------


	/** Read in one line of text. Return a string with the next line of
	 *  text.  A linefeed is not included.  Return null for the end of file
	 *  or for an empty line.
	 *  A line ends at a linefeed (\n); carriage returns (\r) are dropped.
	 */
	public final String readLine() throws IOException
	{
		int c;
		// The buffer is reused across calls; toString() hands back a separate string.
		lineBuffer.setLength(0);
		while (true) {
		  switch ( c = read() )
		  {
		    case '\n':
		      return lineBuffer.length() > 0 ? lineBuffer.toString() : null;
		    case -1: // EOF
		      // A last line with no trailing linefeed is still returned.
		      return lineBuffer.length() > 0 ? lineBuffer.toString() : null;
		    case '\r':
		      // A carriage return is dropped wherever it appears, not only before a linefeed.
		      continue;
		    default:
		      // Each byte becomes one char with no charset decoding, so multibyte text is split
		      // into separate chars.
		      lineBuffer.append((char) c);
		  }
		}
	}

	public final void close() throws IOException
	{
		// Closes the file stream directly; BufferedInputStream.close() is not called.
		file.close();
	}
}
