/*
 * Builds a lookup table from Java class names to one-letter type codes. A primitive and its
 * wrapper share one uppercase code, and most array types use the lowercase form of their element's
 * code. Each non-primitive class is resolved through loadClass the first time it is needed and
 * cached in a static field, so later calls of createTypeCodes reuse the same Class objects. Each
 * call returns a new Hashtable, and the cached fields are the only state shared between calls.
 */
package com.borland.datastore;

import java.util.Hashtable;

/**
 * A mapping of class names to type codes
 */
class TypeCodeMap
{
  /**
   * Keys are the strings from Class.getName, so a lookup must use that exact form: "int" for the
   * primitive, "java.lang.Integer" for the wrapper and "[I" for an int array. For example, looking
   * up int.class.getName() gives "E", and so does looking up Integer.class.getName().
   */
  static final Hashtable createTypeCodes()
  {
    Hashtable hashtable = new Hashtable();
    /*
     * The key will be the class Name and the value
     * will be the type code.
     */
    hashtable.put(byte.class.getName(), "C");
    // The first call loads java.lang.Byte and stores it in byteClass, and later calls skip the
    // load. Its name maps to "C", the same code as primitive byte.
    hashtable.put(((byteClass==null) ? (byteClass=loadClass("java.lang.Byte")) : byteClass)
                      .getName(),
                  "C");
    hashtable.put(short.class.getName(), "D");
    hashtable.put(((shortClass==null) ? (shortClass=loadClass("java.lang.Short")) : shortClass)
                      .getName(),
                  "D");
    hashtable.put(int.class.getName(), "E");
    hashtable.put(((integerClass==null) ? (integerClass=loadClass("java.lang.Integer")) : integerClass)
                      .getName(),
                  "E");
    hashtable.put(long.class.getName(), "F");
    hashtable.put(((longClass==null) ? (longClass=loadClass("java.lang.Long")) : longClass)
                      .getName(),
                  "F");
    // BigDecimal has no primitive counterpart, so "G" has only this one key.
    hashtable.put(((bigDecimalClass==null) ? (bigDecimalClass=loadClass("java.math.BigDecimal")) :
                  bigDecimalClass)
                  .getName(),
                  "G");
    hashtable.put(float.class.getName(), "H");
    hashtable.put(((floatClass==null) ? (floatClass=loadClass("java.lang.Float")) : floatClass)
                      .getName(),
                  "H");
    hashtable.put(double.class.getName(), "I");
    hashtable.put(((doubleClass==null) ? (doubleClass=loadClass("java.lang.Double")) : doubleClass)
                      .getName(),
                  "I");
    // Boolean values take "L", so the codes jump from "I" to "L" and no key gets "J" or "K".
    hashtable.put(boolean.class.getName(),
                  "L");
    hashtable.put(((booleanClass==null) ? (booleanClass=loadClass("java.lang.Boolean")) : booleanClass)
                      .getName(),
                  "L");
    // Matching is on the exact name string, so the name of an InputStream subclass is not a key
    // and finds no code here.
    hashtable.put(((inputStreamClass==null) ?
                  (inputStreamClass=loadClass("java.io.InputStream")) :
                  inputStreamClass).getName(),
                  "M");
    hashtable.put(((sqlDateClass==null) ?
                  (sqlDateClass=loadClass("java.sql.Date")) :
                  sqlDateClass).getName(),
                  "N");
    hashtable.put(((sqlTimeClass==null) ?
                  (sqlTimeClass=loadClass("java.sql.Time")) :
                  sqlTimeClass).getName(),
                  "O");
    hashtable.put(((sqlTimestampClass==null) ?
                  (sqlTimestampClass=loadClass("java.sql.Timestamp")) :
                  sqlTimestampClass).getName(),
                  "P");
    hashtable.put(((stringClass==null) ?
                  (stringClass=loadClass("java.lang.String")) :
                  stringClass).getName(),
                  "Q");
    // Array class names use the JVM descriptor form. byte[] gets the uppercase "S", so unlike the
    // other primitive arrays it does not share a code with its wrapper array Byte[], which gets
    // "c".
    hashtable.put(((byteArrayClass==null)?
                  (byteArrayClass=loadClass("[B")):
                  byteArrayClass).getName(),
                  "S");
    hashtable.put(((byteObjectArrayClass==null)?
                  (byteObjectArrayClass=loadClass("[Ljava.lang.Byte;")):
                  byteObjectArrayClass).getName(),
                  "c");
    // From here on, each primitive array and its wrapper array share the lowercase of the element
    // code: for example "[S" and "[Ljava.lang.Short;" both map to "d".
    hashtable.put(((shortArrayClass==null) ?
                  (shortArrayClass=loadClass("[S")) :
                  shortArrayClass).getName(),
                  "d");
    hashtable.put(((shortObjectArrayClass==null) ?
                  (shortObjectArrayClass=loadClass("[Ljava.lang.Short;")) :
                  shortObjectArrayClass).getName(),
                  "d");
    hashtable.put(((intArrayClass==null) ?
                  (intArrayClass=loadClass("[I")) :
                  intArrayClass).getName(),
                  "e");
    hashtable.put(((integerObjectArrayClass==null)?
                  (integerObjectArrayClass=loadClass("[Ljava.lang.Integer;")):
                  integerObjectArrayClass).getName(),
                  "e");
    hashtable.put(((longArrayClass==null)?
                  (longArrayClass=loadClass("[J")):
                  longArrayClass).getName(),
                  "f");

    hashtable.put(((longObjectArrayClass==null)?
                  (longObjectArrayClass=loadClass("[Ljava.lang.Long;")):
                  longObjectArrayClass).getName(),
                  "f");
    hashtable.put(((bigDecimalArrayClass==null) ?
                  (bigDecimalArrayClass=loadClass("[Ljava.math.BigDecimal;")) :
                  bigDecimalArrayClass)
                  .getName(),
                  "g");
    hashtable.put(((floatArrayClass==null) ?
                  (floatArrayClass=loadClass("[F")) :
                  floatArrayClass).getName(),
                  "h");
    hashtable.put(((floatObjectArrayClass==null) ?
                  (floatObjectArrayClass=loadClass("[Ljava.lang.Float;")) :
                  floatObjectArrayClass).getName(),
                  "h");
    hashtable.put(((doubleArrayClass==null) ?
                  (doubleArrayClass=loadClass("[D")) :
                  doubleArrayClass).getName(),
                  "i");
    hashtable.put(((doubleObjectArrayClass==null) ?
                  (doubleObjectArrayClass=loadClass("[Ljava.lang.Double;")) :
                  doubleObjectArrayClass).getName(),
                  "i");
    hashtable.put(((booleanArrayClass==null) ?
                  (booleanArrayClass=loadClass("[Z")) :
                  booleanArrayClass).getName(),
                  "l");
    hashtable.put(((booleanObjectArrayClass==null) ?
                  (booleanObjectArrayClass=loadClass("[Ljava.lang.Boolean;")) :
                  booleanObjectArrayClass)
                  .getName(),
                  "l");
    // Arrays of types that have no primitive form map to the lowercase of the element code, such
    // as InputStream[] to "m" and String[] to "q".
    hashtable.put(((inputStreamArrayClass==null) ?
                  (inputStreamArrayClass=loadClass("[Ljava.io.InputStream;")) :
                  inputStreamArrayClass).getName(),
                  "m");
    hashtable.put(((sqlDateArrayClass==null) ?
                  (sqlDateArrayClass=loadClass("[Ljava.sql.Date;")) :
                  sqlDateArrayClass).getName(),
                  "n");
    hashtable.put(((sqlTimeArrayClass==null) ?
                  (sqlTimeArrayClass=loadClass("[Ljava.sql.Time;")) :
                  sqlTimeArrayClass).getName(),
                  "o");
    hashtable.put(((sqlTimestampArrayClass==null) ?
                  (sqlTimestampArrayClass=loadClass(
                      "[Ljava.sql.Timestamp;")) :
                  sqlTimestampArrayClass).getName(),
                  "p");
    hashtable.put(((stringArrayClass==null) ?
                  (stringArrayClass=loadClass("[Ljava.lang.String;")) :
                  stringArrayClass).getName(),
                  "q");
    // Object[] takes "r", a code with no scalar counterpart in this table.
    hashtable.put(((objectArrayClass==null) ?
                  (objectArrayClass=loadClass("[Ljava.lang.Object;")) :
                  objectArrayClass).getName(),
                  "r");
    // byte[][] maps to "s", which is the lowercase of the "S" given to byte[], following the same
    // array rule one level deeper.
    hashtable.put(((byteArray2DClass==null) ?
                  (byteArray2DClass=loadClass("[[B")):
                  byteArray2DClass).getName(),
                  "s");
    return hashtable;
  }

  // lazily loaded classes
  static Class longClass,
      floatClass,
      doubleClass,
      bigDecimalClass,
      stringClass,
      booleanClass,
      byteClass,
      shortClass,
      integerClass,
      inputStreamClass,
      sqlDateClass,
      sqlTimeClass,
      sqlTimestampClass,
      objectArrayClass,
      stringArrayClass,
      booleanArrayClass,
      booleanObjectArrayClass,
      byteArrayClass,
      byteArray2DClass,
      byteObjectArrayClass,
      shortArrayClass,
      shortObjectArrayClass,
      intArrayClass,
      integerObjectArrayClass,
      longArrayClass,
      longObjectArrayClass,
      bigDecimalArrayClass,
      floatArrayClass,
      floatObjectArrayClass,
      doubleArrayClass,
      doubleObjectArrayClass,
      inputStreamArrayClass,
      sqlDateArrayClass,
      sqlTimeArrayClass,
      sqlTimestampArrayClass;

  /**
   * Turns a checked ClassNotFoundException into a NoClassDefFoundError that carries the same
   * message. Because that is an Error, callers need no checked-exception handling, and
   * createTypeCodes stops at the first class that cannot be loaded and returns no table.
   */
  static Class loadClass(String name)
  {
    try {
      // Class.forName loads and initializes the named class using the class loader that loaded
      // this class. All names passed in here are core platform classes or array descriptors of
      // them.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

  static final boolean verbose = false;
}
