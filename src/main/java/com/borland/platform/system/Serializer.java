/*
 * Java serialization helpers that read one object from a stream, write one to a stream, or write
 * one into a byte array.
 */
package com.borland.platform.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class Serializer
{
  public static Object readObjectFromStream(InputStream se) 
    throws IOException, ClassNotFoundException
  {
    ObjectInputStream ois = new ObjectInputStream(se);
    try {
        return ois.readObject();
    }
    finally {
        // Closing the object stream also closes the caller's stream, even when readObject throws.
        ois.close();
    }
  }

  public static void writeToStream(OutputStream stream, Object obj) 
    throws IOException
  {
    ObjectOutputStream oos = new ObjectOutputStream(stream);
    try {
       oos.writeObject(obj);
    }
    finally {
       oos.close();
    }
  }

  public final static byte[] toByteArray(Object obj, int size) 
    throws IOException
  {
    // size is only an initial capacity hint, raised to at least 256; the array still grows as
    // needed.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(size > 256 ? size : 256);
    ObjectOutputStream oos = new ObjectOutputStream(bos);
    oos.writeObject(obj);
    oos.close();
    return bos.toByteArray();
  }

}
