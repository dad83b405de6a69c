/*
 * Moves values between Variant containers and plain Java objects or one-element arrays used as
 * value holders, and turns Variant type codes into wrapper class names. Class objects for the
 * wrapper types are loaded on first need through loadClass and cached in static fields that every
 * converter reads. setVariantFromObject builds the class-to-code table on its first call, and the
 * other converters switch directly on the integer codes. Numeric helpers split and rebuild
 * timestamps as millisecond decimals and narrow doubles or decimals to long with a rounding mode
 * and a 63-bit range check.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.LocalDateUtil;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class VariantMathHelper {

  /**
   * Each cache starts null and is filled by the first method that needs it, through the ternary
   * pattern around loadClass, then reused.
   */
  static Class byteType = null;
  static Class decimalType = null;
  static Class shortType = null;
  static Class intType = null;
  static Class longType = null;
  static Class streamType = null;
  static Class sqlDateType = null;
  static Class sqlTimeType = null;
  static Class sqlTimestampType = null;
  static Class floatType = null;
  static Class doubleType = null;
  static Class booleanType = null;
  static Class stringType = null;
  static Class objectType = null;

  /**
   * Rethrows ClassNotFoundException as NoClassDefFoundError, an unchecked Error, so the field
   * initializers inside expressions need no throws clause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static void ignoreError(int type, Throwable t) {
  }

  /**
   * The two checks are independent: code 18 stores the byte array as the object, code 12 stores
   * the input stream, and any other code leaves the Variant untouched.
   */
  static void convertStreamOrBytes(int type, Variant var) {
    if (type == 18) {
      var.setObject(var.getByteArray());
    }
    if (type == 12) {
      var.setObject(var.getInputStream());
    }
  }

  // Maps wrapper classes to their Variant type codes.
  private static volatile java.util.Hashtable typeCodes = null;

  /**
   * Synchronized with a second null check, so only one thread builds the table; because the field
   * is volatile, a reader that sees it non-null at the check in setVariantFromObject sees every
   * entry.
   */
  private static synchronized void initTypeCodes() {
    if (typeCodes == null) {
      // The table is filled locally and published only once complete.
      java.util.Hashtable typeCodes = new java.util.Hashtable();
      // Keys are exact Class objects, so lookups match only these classes and not their
      // subclasses.
      typeCodes.put(
          (sqlDateType != null) ? sqlDateType : (sqlDateType = loadClass("java.sql.Date")),
          new Integer(13));
      typeCodes.put(
          (sqlTimeType != null) ? sqlTimeType : (sqlTimeType = loadClass("java.sql.Time")),
          new Integer(14));
      typeCodes.put(
          (sqlTimestampType != null) ? sqlTimestampType : (sqlTimestampType = loadClass(
          "java.sql.Timestamp")),
          new Integer(15));
      typeCodes.put(
          (stringType != null) ? stringType : (stringType = loadClass("java.lang.String")),
          new Integer(16));
      typeCodes.put(
          (byteType != null) ? byteType : (byteType = loadClass("java.lang.Byte")),
          new Integer(2));
      typeCodes.put(
          (shortType != null) ? shortType : (shortType = loadClass("java.lang.Short")),
          new Integer(3));
      typeCodes.put(
          (intType != null) ? intType : (intType = loadClass("java.lang.Integer")),
          new Integer(4));
      typeCodes.put(
          (longType != null) ? longType : (longType = loadClass("java.lang.Long")),
          new Integer(5));
      typeCodes.put(
          (floatType != null) ? floatType : (floatType = loadClass("java.lang.Float")),
          new Integer(6));
      typeCodes.put(
          (doubleType != null) ? doubleType : (doubleType = loadClass("java.lang.Double")),
          new Integer(7));
      typeCodes.put(
          (decimalType != null) ? decimalType : (decimalType = loadClass("java.math.BigDecimal")),
          new Integer(10));
      typeCodes.put(
          (booleanType != null) ? booleanType : (booleanType = loadClass("java.lang.Boolean")),
          new Integer(11));
      // Publishing the finished table in one assignment means no caller ever sees a half-filled
      // Hashtable.
      VariantMathHelper.typeCodes = typeCodes;
    }
  }

  /**
   * arg is a one-element holder array whose element 0 is copied into var; a non-array arg has no
   * component type, so getComponentType returns null and the call fails with a
   * NullPointerException.
   */
  static void setVariantFromArray(int type, Variant var, Object arg) {
    // Primitive holders only have the seven numeric and boolean codes; any other code leaves var
    // unchanged.
    if (arg.getClass().getComponentType().isPrimitive()) {
      switch (type) {
        case 11:
          var.setBoolean(((boolean[])arg)[0]);
          break;
        case 2:
          var.setByte(((byte[])arg)[0]);
          break;
        case 7:
          var.setDouble(((double[])arg)[0]);
          break;
        case 6:
          var.setFloat(((float[])arg)[0]);
          break;
        case 4:
          var.setInt(((int[])arg)[0]);
          break;
        case 5:
          var.setLong(((long[])arg)[0]);
          break;
        case 3:
          var.setShort(((short[])arg)[0]);
          break;
      }
    }
    else {
      // A null element in an object holder becomes an assigned null whatever the type code is.
      if (((Object[])arg)[0] == null) {
        var.setAssignedNull();
      }
      else {
        switch (type) {
          case 2:
            var.setByte(((Byte[])arg)[0].byteValue());
            break;
          case 3:
            var.setShort(((Short[])arg)[0].shortValue());
            break;
          case 4:
            var.setInt(((Integer[])arg)[0].intValue());
            break;
          case 5:
            var.setLong(((Long[])arg)[0].longValue());
            break;
          case 6:
            var.setFloat(((Float[])arg)[0].floatValue());
            break;
          case 7:
            var.setDouble(((Double[])arg)[0].doubleValue());
            break;
          case 10:
            var.setBigDecimal(((BigDecimal[])arg)[0]);
            break;
          case 11:
            var.setBoolean(((Boolean[])arg)[0].booleanValue());
            break;
          case 16:
            var.setString(((String[])arg)[0]);
            break;
          case 13:
            var.setDate(((Date[])arg)[0]);
            break;
          case 15:
            var.setTimestamp(((Timestamp[])arg)[0]);
            break;
          case 14:
            var.setTime(((Time[])arg)[0]);
            break;
          case 18:
            // For code 18 the holder is a byte[][], and the whole inner array is stored, so a
            // 5-byte element gives a length of 5.
            byte[] bytes = ((byte[][])arg)[0];
            var.setByteArray(bytes, bytes.length);
            break;
          case 12:
            var.setInputStream(((InputStream[])arg)[0]);
            break;
          case 17:
            var.setObject(((Object[])arg)[0]);
            break;
        }
      }
    }
  }

  /**
   * Writes var into element 0 of the holder at args[index] and returns that same holder, so the
   * caller sees the value through its own array.
   */
  static Object storeVariantInArray(int type, Object[] args, int index, Variant var) {
    Object store = args[index];
    if (store.getClass().getComponentType().isPrimitive()) {
      switch (type) {
        case 11:
          ((boolean[])store)[0] = var.getAsBoolean();
          break;
        case 2:
          ((byte[])store)[0] = (byte)var.getAsShort();
          break;
        case 7:
          ((double[])store)[0] = var.getAsDouble();
          break;
        case 6:
          ((float[])store)[0] = var.getAsFloat();
          break;
        case 4:
          ((int[])store)[0] = var.getAsInt();
          break;
        case 5:
          ((long[])store)[0] = var.getAsLong();
          break;
        case 3:
          ((short[])store)[0] = var.getAsShort();
          break;
      }
    }
    else {
      // Forcing code 1 makes a null Variant clear the holder element; primitive holders cannot
      // hold null, so this check is only made for object holders.
      if (var.isNull()) {
        type = 1;
      }
      switch (type) {
        case 1:
          ((Object[])store)[0] = null;
          break;
        case 11:
          ((Boolean[])store)[0] = new Boolean(var.getAsBoolean());
          break;
        case 18:
          ((byte[][])store)[0] = var.getByteArray();
          break;
        case 2:
          ((Byte[])store)[0] = new Byte((byte)var.getAsShort());
          break;
        case 7:
          ((Double[])store)[0] = new Double(var.getAsDouble());
          break;
        case 6:
          ((Float[])store)[0] = new Float(var.getAsFloat());
          break;
        case 4:
          ((Integer[])store)[0] = new Integer(var.getAsInt());
          break;
        case 5:
          ((Long[])store)[0] = new Long(var.getAsLong());
          break;
        case 3:
          ((Short[])store)[0] = new Short(var.getAsShort());
          break;
        case 10:
          ((BigDecimal[])store)[0] = var.getAsBigDecimal();
          break;
        case 13:
          ((Date[])store)[0] = var.getDate();
          break;
        case 14:
          ((Time[])store)[0] = var.getTime();
          break;
        case 15:
          ((Timestamp[])store)[0] = var.getTimestamp();
          break;
        case 16:
          ((String[])store)[0] = var.getString();
          break;
        case 12:
          ((InputStream[])store)[0] = var.getInputStream();
          break;
        case 17:
          ((Object[])store)[0] = var.getObject();
          break;
      }
    }
    return store;
  }

  /**
   * Reads the object stored in var and, when its exact class is in the type table, replaces it
   * with the matching typed value.
   */
  static void setVariantFromObject(Variant var) {
    Object obj = var.getObject();
    if (obj == null) {
      var.setAssignedNull();
      return;
    }
    // The table is built lazily here, on the first conversion.
    if (typeCodes == null) {
      initTypeCodes();
    }
    Object index = typeCodes.get(obj.getClass());

    if (index != null) {
      // The table values are Integers, whose hashCode is their int value, so this switches on the
      // type code.
      switch (index.hashCode()) {
        case 11:
          var.setBoolean( ( (Boolean) obj).booleanValue());
          break;
        case 2:
          var.setByte( ( (Byte) obj).byteValue());
          break;
        case 7:
          var.setDouble( ( (Double) obj).doubleValue());
          break;
        case 6:
          var.setFloat( ( (Float) obj).floatValue());
          break;
        case 4:
          // Integer.hashCode returns the wrapped int, so this stores the Integer's value.
          var.setInt(obj.hashCode());
          break;
        case 5:
          var.setLong( ( (Long) obj).longValue());
          break;
        case 3:
          var.setShort( ( (Short) obj).shortValue());
          break;
        case 10:
          var.setBigDecimal( (BigDecimal) obj);
          break;
        case 13:
          var.setDate( (Date) obj);
          break;
        case 14:
          var.setTime( (Time) obj);
          break;
        case 15:
          var.setTimestamp( (Timestamp) obj);
          break;
        case 16:
          var.setString(obj.toString());
          break;
      }
    }
    else {
      // Classes outside the table are handled only if they are streams or byte arrays; a byte
      // array is wrapped in a ByteArrayInputStream, and any other object is left as it is.
      if (obj instanceof java.io.InputStream) {
        var.setInputStream( (java.io.InputStream) obj);
      }
      if (obj instanceof byte[]) {
        var.setInputStream(new java.io.ByteArrayInputStream( (byte[]) obj));
      }
    }
  }

  /**
   * Returns the Java class name for a type code, loading and caching the class if needed; codes 12
   * and 18 both give InputStream, and an unknown code gives null.
   */
  static String typeName(int type, String classname) {
    switch (type) {
      case 11:
        Class bo = (booleanType != null) ? booleanType : (booleanType = loadClass("java.lang.Boolean"));
        return bo.getName();
      case 2:
        Class by = (byteType != null) ? byteType : (byteType = loadClass("java.lang.Byte"));
        return by.getName();
      case 7:
        Class db = (doubleType != null) ? doubleType : (doubleType = loadClass("java.lang.Double"));
        return db.getName();
      case 6:
        Class fl = (floatType != null) ? floatType : (floatType = loadClass("java.lang.Float"));
        return fl.getName();
      case 4:
        Class in = (intType != null) ? intType : (intType = loadClass("java.lang.Integer"));
        return in.getName();
      case 5:
        Class lo = (longType != null) ? longType : (longType = loadClass("java.lang.Long"));
        return lo.getName();
      case 3:
        Class sh = (shortType != null) ? shortType : (shortType = loadClass("java.lang.Short"));
        return sh.getName();
      case 10:
        Class bg = (decimalType != null) ? decimalType : (decimalType = loadClass("java.math.BigDecimal"));
        return bg.getName();
      case 16:
        Class st = (stringType != null) ? stringType : (stringType = loadClass("java.lang.String"));
        return st.getName();
      case 17:
        // For code 17 a caller-supplied class name takes precedence over java.lang.Object.
        if (classname != null) {
          return classname;
        }
        return ( (objectType != null) ? objectType : (objectType = loadClass("java.lang.Object"))).getName();
      case 13:
        Class dt = (sqlDateType != null) ? sqlDateType : (sqlDateType = loadClass("java.sql.Date"));
        return dt.getName();
      case 15:
        Class ts = (sqlTimestampType != null) ? sqlTimestampType : (sqlTimestampType = loadClass("java.sql.Timestamp"));
        return ts.getName();
      case 14:
        Class tm = (sqlTimeType != null) ? sqlTimeType : (sqlTimeType = loadClass("java.sql.Time"));
        return tm.getName();
      case 12:
      case 18:
        Class is = (streamType != null) ? streamType : (streamType = loadClass("java.io.InputStream"));
        return is.getName();
    }
    return null;
  }

  /**
   * Modifies the value in the Variant container so that the object type is set according to the
   * data type being held.
   * <p>Streams, byte arrays and objects are left unchanged; any other unlisted type, including
   * null types, becomes a null Object.</p>
   *
   * @param var The Variant to be wrapped as an object.
   */
  static void wrapVariantAsObject(Variant var) {

    // Stays null for codes not listed, so setObject at the end stores a null object.
    Object obj = null;

    switch (var.getType()) {
      case 11:
        obj = new Boolean(var.getBoolean());
        break;
      case 2:
        obj = new Byte(var.getByte());
        break;
      case 7:
        obj = new Double(var.getDouble());
        break;
      case 6:
        obj = new Float(var.getFloat());
        break;
      case 4:
        obj = new Integer(var.getInt());
        break;
      case 5:
        obj = new Long(var.getLong());
        break;
      case 3:
        obj = new Short(var.getShort());
        break;
      case 10:
        obj = var.getBigDecimal();
        break;
      case 16:
        obj = var.getString();
        break;
      case 13:
        obj = var.getDate();
        // The date, time and timestamp cases clear the typed slot after taking its value and
        // before the Variant switches to holding the object.
        var.setDate(null);
        break;
      case 14:
        obj = var.getTime();
        var.setTime(null);
        break;
      case 15:
        obj = var.getTimestamp();
        var.setTimestamp(null);
        break;
      case 12:
      case 18:
      case 17:
        // These codes already hold their value as an object, so the method returns before
        // setObject.
        return;
      default:
        break;
    }
    var.setObject(obj);
  }

  /**
   * Uses the java.util.Date getters, whose year counts from 1900 and whose month starts at 0, so
   * both are shifted to calendar numbering; an unlisted selector returns -1.
   */
  final static int getDateField(java.util.Date date, int which) {
    switch (which) {
      case 114:
        return date.getYear() + 1900;
      case 115:
        return date.getMonth() + 1;
      case 116:
        return date.getDate();
      case 117:
      case 120:
        return date.getHours();
      case 118:
      case 121:
        return date.getMinutes();
      case 119:
        return date.getSeconds();
    }
    return -1;
  }

  // Splits a millisecond value into whole seconds (as ms) and a nanosecond remainder.
  final static java.sql.Timestamp addSecondsToTimestamp(java.sql.Timestamp ts,
                                                        java.math.BigDecimal seconds) {
    // Example: 1234.5678 moves to 1.2345678, floors to 1, and moves back to 1000 ms; the remainder
    // 234.5678 ms becomes 234567800 nanos. Flooring keeps the remainder non-negative, so -0.5
    // gives -1000 ms and 999500000 nanos.
    java.math.BigDecimal b = seconds.movePointLeft(3);
    java.math.BigDecimal factor = b.setScale(0, BigDecimal.ROUND_FLOOR);
    factor = factor.movePointRight(3);
    b = seconds.subtract(factor);
    // Moving the point six places turns milliseconds into nanoseconds, and half-even rounding
    // drops anything finer than a nanosecond.
    java.math.BigDecimal msFactor = b.movePointRight(6);
    msFactor = msFactor.setScale(0, BigDecimal.ROUND_HALF_EVEN);
    long ms = factor.longValue();
    int newNanos = msFactor.intValue();
    while (newNanos < 0) {
      newNanos += (1000000000 + newNanos);
      ms -= 1000;
    }
    // Hands ts together with the split millisecond and nanosecond values to
    // LocalDateUtil.duplicateTimestamp, which produces the result.
    return LocalDateUtil.duplicateTimestamp(ts, ms, newNanos);
  }

  /**
   * Inverse of addSecondsToTimestamp: gives the timestamp as a decimal number of milliseconds with
   * up to six fractional digits.
   */
  final static java.math.BigDecimal timestampToDecimal(java.sql.Timestamp var) {
    int nano = var.getNanos();
    // Timestamp.getTime includes the milliseconds held in the nanos field, so the nanos are zeroed
    // to get whole seconds in milliseconds and restored at once, leaving the argument as it was.
    var.setNanos(0);
    long ms = var.getTime();
    var.setNanos(nano);
    java.math.BigDecimal bd = java.math.BigDecimal.valueOf(ms);
    if (nano != 0) {
      // Nanos at scale 6 are milliseconds: 1000 ms plus 234567800 nanos gives 1234.567800.
      bd = bd.add(java.math.BigDecimal.valueOf(nano, 6));
    }
    return bd;
  }

  // Rounds the double value to an integer and stores it as a long if it fits in 63 bits.
  final static boolean setLongFromDouble(Variant var, int operation) {
    double arg = var.getAsDouble();
    // operation uses the BigDecimal rounding constants: 6 is ROUND_HALF_EVEN through rint, 2 is
    // ROUND_CEILING, 7 is ROUND_UNNECESSARY, and any other value floors. For 2.5 that gives 2, 3,
    // false and 2.
    if (operation == 6) {
      arg = Math.rint(arg);
    }
    else if (operation == 2) {
      arg = Math.ceil(arg);
    }
    else {
      arg = Math.floor(arg);
      // With ROUND_UNNECESSARY the value must already be whole, which holds only when its floor
      // and ceiling match.
      if (operation == 7 && Math.ceil(var.getAsDouble()) != arg) {
        return false;
      }
    }
    // new BigDecimal(double) throws NumberFormatException for NaN or infinity, so such input does
    // not return false.
    BigDecimal bd = new BigDecimal(arg);
    BigInteger bi = bd.toBigInteger();
    // A bit length of at most 63 is exactly the long range, including Long.MIN_VALUE, whose bit
    // length is 63.
    if (bi.bitLength() > 63) {
      return false;
    }
    var.setLong(bi.longValue());
    return true;
  }

  /**
   * operation is passed straight to setScale as a BigDecimal rounding mode: 12.7 with ROUND_FLOOR
   * gives 12, and with ROUND_UNNECESSARY it gives false.
   */
  final static boolean setLongFromDecimal(Variant var, int operation) {
    BigDecimal arg = var.getBigDecimal();
    try {
      arg = arg.setScale(0,operation);
    }
    catch (ArithmeticException ex) {
      // setScale throws ArithmeticException only when the mode is ROUND_UNNECESSARY and a fraction
      // would be dropped; an unknown mode throws IllegalArgumentException, which is not caught.
      return false;
    }
    BigInteger bi = arg.toBigInteger();
    if (bi.bitLength() > 63) {
      return false;
    }
    var.setLong(bi.longValue());
    return true;
  }

  /**
   * toBigInteger drops the fraction first, so 2^63 - 0.5 fits, while 2^63 (bit length 64) does
   * not.
   */
  final static boolean fitsInLong(BigDecimal bd) {
    BigInteger bi = bd.toBigInteger();
    return bi.bitLength()<=63;
  }

  /**
   * Multiplies in BigInteger so the product never overflows: Long.MAX_VALUE times 2 comes back
   * exactly as a scale-0 decimal.
   */
  final static BigDecimal multiplyToDecimal(long one,long two){
    BigInteger bi1 = BigInteger.valueOf(one);
    BigInteger bi2 = BigInteger.valueOf(two);
    BigInteger result = bi1.multiply(bi2);
    BigDecimal dec1 = new BigDecimal(result);
    return dec1;
  }

}
