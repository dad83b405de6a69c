package com.borland.jb.io;

import com.borland.jb.util.FastStringBuffer;

import java.io.IOException;
import java.io.Writer;

/** 
  *
  * A Writer that appends to a FastStringBuffer.
  *  
  * */
public class FastStringWriter extends Writer
{
      /**
       * Not copied; every write lands in the caller's buffer.
       */
      private FastStringBuffer buffer;

      /** Close the stream. */
      public void close() throws IOException
      {
      }

      /** Flush the stream. */
      public void flush() {}

      /**
       * Returns the same buffer passed to the constructor, so later writes show up in it.
       */
      public FastStringBuffer getBuffer()
      {
              return buffer;
      }

      public String toString()
      {
              return buffer.toString();
      }

      /**
       * Write a portion of a string to the buffer.
       * @param str String to be written
       * @param off Offset from which to start reading characters
       * @param len Number of characters to be written
       */
      public void write(String str, int off, int len)
      {
              // An offset or length outside the string throws StringIndexOutOfBoundsException; a
              // length of 0 appends nothing.
              buffer.append(str.substring(off, off + len));
      }

      /**
       * Write a string to the buffer.
       */
      public void write(String str)
      {
              buffer.append(str);
      }

      /**
       * Write a portion of a character array to the buffer.
       * @param ch Array of characters
       * @param off Offset from which to start reading characters
       * @param len Number of characters to be written
       */
      public void write(char ch[], int off, int len)
      {
              buffer.append(ch, off, len);
      }

      /**
       * Write a single character.
       */
      public void write(int c)
      {
              // Only the low 16 bits of c are kept, as Writer specifies.
              buffer.append((char) c);
      }

      /**
       * Create a writer that appends to the given buffer.
       * @param buffer the buffer to write to.
       */
      public FastStringWriter(FastStringBuffer buffer)
      {
              // A null buffer fails on the first write.
              this.buffer = buffer;
      }
}
