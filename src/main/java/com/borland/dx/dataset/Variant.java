package com.borland.dx.dataset;

import com.borland.platform.system.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * A value of one of the data set types, tagged with its type code. The codes are fixed: tables
 * elsewhere are indexed by them, and BYTE through BIGDECIMAL are the numeric types in widening
 * order. Null values carry the codes UNASSIGNED_NULL and ASSIGNED_NULL as their type.
 */
public class Variant {
  public static final int UNASSIGNED_NULL = 0;
  public static final int ASSIGNED_NULL = 1;
  public static final int BYTE = 2;
  public static final int SHORT = 3;
  public static final int INT = 4;
  public static final int LONG = 5;
  public static final int FLOAT = 6;
  public static final int DOUBLE = 7;
  public static final int BIGDECIMAL = 10;
  public static final int BOOLEAN = 11;
  public static final int INPUTSTREAM = 12;
  public static final int DATE = 13;
  public static final int TIME = 14;
  public static final int TIMESTAMP = 15;
  public static final int STRING = 16;
  public static final int OBJECT = 17;
  public static final int BYTE_ARRAY = 18;

  private static final String[] names = {
    "UNASSIGNED_NULL", "ASSIGNED_NULL", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", null, null,
    "BIGDECIMAL", "BOOLEAN", "INPUTSTREAM", "DATE", "TIME", "TIMESTAMP", "STRING", "OBJECT", "BYTE_ARRAY"
  };

  /** A shared assigned null, for cursors that have no value to give. */
  public static final Variant nullVariant = new Variant();
  static {
    nullVariant.setAssignedNull();
  }

  /** The type of the value held. */
  int type;
  /** How an INPUTSTREAM, OBJECT or BYTE_ARRAY value is held: as a stream, an object or a byte array. */
  int store;
  /** The fixed type of a row's value (the column's type), 0 for a free Variant. */
  protected int setType;
  /** BYTE, SHORT, INT, LONG, and BOOLEAN as 0 or 1. */
  long longValue;
  /** FLOAT and DOUBLE. */
  double doubleValue;
  /** BIGDECIMAL, STRING, DATE, TIME, TIMESTAMP, and the stream, object or byte array. */
  Object objectValue;
  /** The valid length of a byte array, which may be shorter than the array. */
  int arrayLength;

  public Variant() {
  }

  /** The type name, as in the constants' names. */
  public static String typeName(int type) {
    if (type >= 0 && type < names.length && names[type] != null)
      return names[type];
    return Res.bundle.getString(59) + " " + type;
  }

  /** The default time zone's offset from UTC in milliseconds, counted positive west of UTC. */
  public static long getTimeZoneOffset() {
    return -TimeZone.getDefault().getRawOffset();
  }

  public int getType() {
    return type;
  }

  /** The fixed type of a row's value, or 0 when this Variant takes any type. */
  public int getSetType() {
    return setType;
  }

  /** The form the value is held in: for streams, objects and byte arrays the holder's type. */
  public int getStoreType() {
    return isBinary(type) ? store : type;
  }

  private static boolean isBinary(int type) {
    return type == INPUTSTREAM || type == OBJECT || type == BYTE_ARRAY;
  }

  //---------------------------------------------------------------- nulls

  public boolean isNull() {
    return type <= ASSIGNED_NULL;
  }

  public boolean isAssignedNull() {
    return type == ASSIGNED_NULL;
  }

  public boolean isUnassignedNull() {
    return type == UNASSIGNED_NULL;
  }

  public void setAssignedNull() {
    setNull(ASSIGNED_NULL);
  }

  public void setUnassignedNull() {
    setNull(UNASSIGNED_NULL);
  }

  /** nullType is ASSIGNED_NULL or UNASSIGNED_NULL. */
  public void setNull(int nullType) {
    type = nullType;
    objectValue = null;
  }

  //---------------------------------------------------------------- setters

  private void setLongType(int type, long value) {
    this.type = type;
    longValue = value;
    objectValue = null;
  }

  private void setObjectType(int type, Object value) {
    if (value == null)
      setAssignedNull();
    else {
      this.type = type;
      objectValue = value;
    }
  }

  public void setByte(byte value) {
    setLongType(BYTE, value);
  }

  public void setShort(short value) {
    setLongType(SHORT, value);
  }

  public void setInt(int value) {
    setLongType(INT, value);
  }

  public void setLong(long value) {
    setLongType(LONG, value);
  }

  public void setBoolean(boolean value) {
    setLongType(BOOLEAN, value ? 1 : 0);
  }

  public void setFloat(float value) {
    type = FLOAT;
    doubleValue = value;
    objectValue = null;
  }

  public void setDouble(double value) {
    type = DOUBLE;
    doubleValue = value;
    objectValue = null;
  }

  /** A null reference here, and in the other object setters, makes an assigned null. */
  public void setBigDecimal(BigDecimal value) {
    setObjectType(BIGDECIMAL, value);
  }

  public void setString(String value) {
    setObjectType(STRING, value);
  }

  /** The Date is held, not copied. */
  public void setDate(Date value) {
    setObjectType(DATE, value);
  }

  public void setDate(long millis) {
    setObjectType(DATE, new Date(millis));
  }

  public void setTime(Time value) {
    setObjectType(TIME, value);
  }

  public void setTime(long millis) {
    setObjectType(TIME, new Time(millis));
  }

  public void setTimestamp(Timestamp value) {
    setObjectType(TIMESTAMP, value);
  }

  public void setTimestamp(long millis) {
    setObjectType(TIMESTAMP, new Timestamp(millis));
  }

  /** millis gives the time, nanos then replaces its fraction of a second. */
  public void setTimestamp(long millis, int nanos) {
    Timestamp ts = new Timestamp(millis);
    ts.setNanos(nanos);
    setObjectType(TIMESTAMP, ts);
  }

  /** Sets a DATE from its encoded form, see LocalDateUtil. */
  public void setEncodedDate(int encoded) {
    setDate(LocalDateUtil.setAsLocalDate(null, encoded, null));
  }

  /** Sets a TIME from its encoded form, see LocalDateUtil. */
  public void setEncodedTime(int encoded) {
    setTime(LocalDateUtil.setAsLocalTime(null, encoded, null));
  }

  /** The type of a stream or byte array: a Variant fixed to a binary type keeps it. */
  private int binaryType(int type) {
    return isBinary(setType) ? setType : type;
  }

  public void setObject(Object value) {
    setObjectType(OBJECT, value);
    store = OBJECT;
  }

  public void setInputStream(InputStream value) {
    setObjectType(binaryType(INPUTSTREAM), value);
    store = INPUTSTREAM;
  }

  /** The array is held, not copied; only its first length bytes are the value. */
  public void setByteArray(byte[] value, int length) {
    setByteArray(binaryType(BYTE_ARRAY), value, length);
  }

  /** Holds a byte array as a value of type: INPUTSTREAM, BYTE_ARRAY, or OBJECT in serialized form. */
  public void setByteArray(int type, byte[] value, int length) {
    setObjectType(type, value);
    store = BYTE_ARRAY;
    arrayLength = length;
  }

  /** Copies the value and its type; date values are copied, other objects shared. */
  public void setVariant(Variant value) {
    type = value.type;
    store = value.store;
    longValue = value.longValue;
    doubleValue = value.doubleValue;
    arrayLength = value.arrayLength;
    objectValue = value.objectValue instanceof java.util.Date
        ? ((java.util.Date) value.objectValue).clone() : value.objectValue;
  }

  /**
   * Sets the value converted to this Variant's type: its fixed type if it has one, else the type it
   * holds. A null, or a Variant holding no type, takes the value as it is.
   */
  public void setAsVariant(Variant value) {
    int to = setType != 0 ? setType : type;
    if (value.isNull() || to <= ASSIGNED_NULL || to == value.type)
      setVariant(value);
    else
      setAs(to, value);
  }

  /** Sets the object converted to type. */
  public void setAsObject(Object value, int type) {
    if (value == null) {
      setAssignedNull();
      return;
    }
    Variant v = new Variant();
    v.setNatural(value);
    if (v.type == type)
      setVariant(v);
    else
      setAs(type, v);
  }

  /** Holds an object under the type of its class; an unknown class stays an OBJECT. */
  private void setNatural(Object o) {
    if (o instanceof Byte) setByte(((Byte) o).byteValue());
    else if (o instanceof Short) setShort(((Short) o).shortValue());
    else if (o instanceof Integer) setInt(((Integer) o).intValue());
    else if (o instanceof Long) setLong(((Long) o).longValue());
    else if (o instanceof Float) setFloat(((Float) o).floatValue());
    else if (o instanceof Double) setDouble(((Double) o).doubleValue());
    else if (o instanceof BigDecimal) setBigDecimal((BigDecimal) o);
    else if (o instanceof Number) setBigDecimal(new BigDecimal(o.toString()));
    else if (o instanceof Boolean) setBoolean(((Boolean) o).booleanValue());
    else if (o instanceof String) setString((String) o);
    else if (o instanceof Timestamp) setTimestamp((Timestamp) o);
    else if (o instanceof Time) setTime((Time) o);
    else if (o instanceof Date) setDate((Date) o);
    else if (o instanceof java.util.Date) setTimestamp(((java.util.Date) o).getTime());
    else if (o instanceof byte[]) setByteArray(BYTE_ARRAY, (byte[]) o, ((byte[]) o).length);
    else if (o instanceof InputStream) setInputStream((InputStream) o);
    else setObject(o);
  }

  /** Sets the value of v converted to type. */
  private void setAs(int type, Variant v) {
    switch (type) {
      case BYTE: setByte((byte) v.getAsLong()); break;
      case SHORT: setShort(v.getAsShort()); break;
      case INT: setInt((int) v.getAsLong()); break;
      case LONG: setLong(v.getAsLong()); break;
      case FLOAT: setFloat(v.getAsFloat()); break;
      case DOUBLE: setDouble(v.getAsDouble()); break;
      case BIGDECIMAL: setBigDecimal(v.getAsBigDecimal()); break;
      case BOOLEAN: setBoolean(v.getAsBoolean()); break;
      case STRING: setString(v.toString()); break;
      case DATE: setDate(v.getDate()); break;
      case TIME: setTime(v.getTime()); break;
      case TIMESTAMP: setTimestamp(v.getTimestamp()); break;
      case INPUTSTREAM: setInputStream(v.getInputStream()); break;
      case BYTE_ARRAY:
        byte[] bytes = v.getByteArray();
        setByteArray(BYTE_ARRAY, bytes, v.getArrayLength());
        break;
      case OBJECT: setObject(v.getObject()); break;
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL: setNull(type); break;
      default: invalidType(type);
    }
  }

  /**
   * Parses text as a value of type. An integral type whose text has a fraction or lies outside its
   * range is held as a BIGDECIMAL, so that the caller's range and rounding checks see it. A bad
   * text throws IllegalArgumentException (NumberFormatException for numbers).
   */
  public void setFromString(int type, String text) {
    if (text == null) {
      setAssignedNull();
      return;
    }
    String t = text.trim();
    switch (type) {
      case BYTE:
      case SHORT:
      case INT:
      case LONG:
        BigDecimal big = new BigDecimal(t);
        long min = type == BYTE ? Byte.MIN_VALUE : type == SHORT ? Short.MIN_VALUE : type == INT ? Integer.MIN_VALUE : Long.MIN_VALUE;
        long max = type == BYTE ? Byte.MAX_VALUE : type == SHORT ? Short.MAX_VALUE : type == INT ? Integer.MAX_VALUE : Long.MAX_VALUE;
        boolean whole = big.signum() == 0 || big.stripTrailingZeros().scale() <= 0;
        if (whole && big.compareTo(BigDecimal.valueOf(min)) >= 0 && big.compareTo(BigDecimal.valueOf(max)) <= 0)
          setLongType(type, big.longValue());
        else
          setBigDecimal(big);
        break;
      case FLOAT: setFloat(Float.parseFloat(t)); break;
      case DOUBLE: setDouble(Double.parseDouble(t)); break;
      case BIGDECIMAL: setBigDecimal(new BigDecimal(t)); break;
      case BOOLEAN: setBoolean(parseBoolean(t)); break;
      case DATE:
        setDate(t.indexOf(' ') > 0 ? new Date(Timestamp.valueOf(t).getTime()) : Date.valueOf(t));
        break;
      case TIME:
        setTime(parseTime(t));
        break;
      case TIMESTAMP:
        setTimestamp(Timestamp.valueOf(t.indexOf(':') < 0 ? t + " 00:00:00" : t));
        break;
      case STRING: setString(text); break;
      case OBJECT: setObject(text); break;
      case INPUTSTREAM:
      case BYTE_ARRAY:
        byte[] bytes = text.getBytes();
        setByteArray(type, bytes, bytes.length);
        break;
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL: setNull(type); break;
      default: invalidType(type);
    }
  }

  /** hh:mm:ss with an optional fraction of a second; a date and a space may come first. */
  private static Time parseTime(String t) {
    int space = t.lastIndexOf(' ');
    if (space > 0)
      t = t.substring(space + 1);
    int dot = t.indexOf('.');
    if (dot < 0)
      return Time.valueOf(t);
    Time time = Time.valueOf(t.substring(0, dot));
    String fraction = (t.substring(dot + 1) + "000").substring(0, 3);
    time.setTime(time.getTime() + Integer.parseInt(fraction));
    return time;
  }

  private static boolean parseBoolean(String t) {
    if (t.equalsIgnoreCase("true"))
      return true;
    if (t.equalsIgnoreCase("false"))
      return false;
    return new BigDecimal(t).signum() != 0;
  }

  //---------------------------------------------------------------- getters
  // A getter of the type held returns it; another type is converted as the getAs methods do. A null
  // gives 0, false or null.

  public byte getByte() {
    return type == BYTE ? (byte) longValue : (byte) getAsLong();
  }

  public short getShort() {
    return type == SHORT ? (short) longValue : getAsShort();
  }

  public int getInt() {
    return type == INT ? (int) longValue : getAsInt();
  }

  public long getLong() {
    return type == LONG ? longValue : getAsLong();
  }

  public boolean getBoolean() {
    return type == BOOLEAN ? longValue != 0 : getAsBoolean();
  }

  public float getFloat() {
    return type == FLOAT ? (float) doubleValue : getAsFloat();
  }

  public double getDouble() {
    return type == DOUBLE ? doubleValue : getAsDouble();
  }

  public BigDecimal getBigDecimal() {
    return type == BIGDECIMAL ? (BigDecimal) objectValue : getAsBigDecimal();
  }

  public String getString() {
    if (type == STRING || isNull())
      return (String) objectValue;
    return toString();
  }

  /** The Date held, not a copy. A TIMESTAMP or TIME gives a new Date of the same instant. */
  public Date getDate() {
    if (type == DATE || isNull())
      return (Date) objectValue;
    if (type == STRING) {
      Variant v = new Variant();
      v.setFromString(DATE, (String) objectValue);
      return (Date) v.objectValue;
    }
    return new Date(millis(DATE));
  }

  public Time getTime() {
    if (type == TIME || isNull())
      return (Time) objectValue;
    if (type == STRING)
      return parseTime(((String) objectValue).trim());
    return new Time(millis(TIME));
  }

  public Timestamp getTimestamp() {
    if (type == TIMESTAMP || isNull())
      return (Timestamp) objectValue;
    if (type == STRING) {
      Variant v = new Variant();
      v.setFromString(TIMESTAMP, (String) objectValue);
      return (Timestamp) v.objectValue;
    }
    return new Timestamp(millis(TIMESTAMP));
  }

  /** The milliseconds of a date value, or of an object that is a date. */
  private long millis(int wanted) {
    Object o = type == OBJECT ? getObject() : objectValue;
    if (o instanceof java.util.Date)
      return ((java.util.Date) o).getTime();
    cannotGet(wanted);
    return 0;
  }

  /**
   * The object for an OBJECT, instantiated from its serialized form when it is held as a stream or
   * byte array. Any other type gives its value as an object, as getAsObject does.
   */
  public Object getObject() {
    if (type != OBJECT)
      return getAsObject();
    if (store != OBJECT) {
      try {
        InputStream in = getInputStream();
        try {
          in.reset();
        } catch (IOException e) {
          // not markable: read it from where it stands
        }
        objectValue = Serializer.readObjectFromStream(in);
        store = OBJECT;
      } catch (ClassNotFoundException e) {
        DataSetException.classNotFoundException(e);
      } catch (IOException e) {
        DataSetException.IOException(e);
      }
    }
    return objectValue;
  }

  /** The value as an object of its Java class: Integer for INT, byte[] for BYTE_ARRAY and so on. */
  public Object getAsObject() {
    switch (type) {
      case BYTE: return new Byte((byte) longValue);
      case SHORT: return new Short((short) longValue);
      case INT: return new Integer((int) longValue);
      case LONG: return new Long(longValue);
      case BOOLEAN: return Boolean.valueOf(longValue != 0);
      case FLOAT: return new Float((float) doubleValue);
      case DOUBLE: return new Double(doubleValue);
      case OBJECT: return getObject();
      case BYTE_ARRAY:
        byte[] bytes = getByteArray();
        if (bytes.length == arrayLength)
          return bytes;
        byte[] copy = new byte[arrayLength];
        System.arraycopy(bytes, 0, copy, 0, arrayLength);
        return copy;
      case INPUTSTREAM: return getInputStream();
      default: return objectValue;
    }
  }

  /**
   * The bytes of a byte array, stream or object value; the array may be longer than
   * getArrayLength. A stream is read to its end once and then held as a byte array; an object
   * held as an object is serialized.
   */
  public byte[] getByteArray() {
    if (isNull())
      return null;
    if (isBinary(type)) {
      if (store == INPUTSTREAM)
        readStream();
      else if (store == OBJECT) {
        if (objectValue instanceof byte[])
          return (byte[]) objectValue;
        try {
          return Serializer.toByteArray(objectValue, 256);
        } catch (IOException e) {
          DataSetException.IOException(e);
        }
      }
      return (byte[]) objectValue;
    }
    if (type == STRING)
      return ((String) objectValue).getBytes();
    cannotGet(BYTE_ARRAY);
    return null;
  }

  private void readStream() {
    InputStream in = (InputStream) objectValue;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      try {
        in.reset();
      } catch (IOException e) {
        // not markable: read it from where it stands
      }
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; )
        out.write(buf, 0, n);
    } catch (IOException e) {
      DataSetException.IOException(e);
    }
    objectValue = out.toByteArray();
    arrayLength = out.size();
    store = BYTE_ARRAY;
  }

  /** The valid length of the bytes that getByteArray gives. */
  public int getArrayLength() {
    if (isNull())
      return 0;
    if (isBinary(type) && store != OBJECT) {
      if (store == INPUTSTREAM)
        readStream();
      return arrayLength;
    }
    return getByteArray().length;
  }

  /** A stream value as held; a byte array or object gives a new stream over its bytes. */
  public InputStream getInputStream() {
    if (isNull())
      return null;
    if (isBinary(type) && store == INPUTSTREAM)
      return (InputStream) objectValue;
    byte[] bytes = getByteArray();
    return new ByteArrayInputStream(bytes, 0, isBinary(type) && store == BYTE_ARRAY ? arrayLength : bytes.length);
  }

  /** Same as getInputStream. */
  public InputStream getBinaryStream() {
    return getInputStream();
  }

  public boolean isSetAsInputStream() {
    return isBinary(type) && store == INPUTSTREAM;
  }

  public boolean isSetAsObject() {
    return type == OBJECT && store == OBJECT;
  }

  //---------------------------------------------------------------- conversions

  /**
   * The value as a long. A DATE or TIME gives its milliseconds, a TIMESTAMP its milliseconds
   * without the fraction of a second (the nanos hold that), a STRING its number.
   */
  public long getAsLong() {
    switch (type) {
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL:
        return 0;
      case BYTE:
      case SHORT:
      case INT:
      case LONG:
      case BOOLEAN:
        return longValue;
      case FLOAT:
      case DOUBLE:
        return (long) doubleValue;
      case BIGDECIMAL:
        return ((BigDecimal) objectValue).longValue();
      case STRING:
        return new BigDecimal(((String) objectValue).trim()).longValue();
      case DATE:
      case TIME:
        return ((java.util.Date) objectValue).getTime();
      case TIMESTAMP:
        Timestamp ts = (Timestamp) objectValue;
        return ts.getTime() - ts.getNanos() / 1000000;
      case OBJECT:
        return natural(LONG).getAsLong();
    }
    cannotGet(LONG);
    return 0;
  }

  /** As getAsLong, but a DATE or TIME gives its encoded form (see LocalDateUtil). */
  public int getAsInt() {
    if (type == DATE)
      return (int) LocalDateUtil.getLocalDateAsLong((Date) objectValue, null);
    if (type == TIME)
      return (int) LocalDateUtil.getLocalTimeAsLong((Time) objectValue, null);
    return (int) getAsLong();
  }

  public short getAsShort() {
    return (short) getAsLong();
  }

  public double getAsDouble() {
    switch (type) {
      case FLOAT:
      case DOUBLE:
        return doubleValue;
      case BIGDECIMAL:
        return ((BigDecimal) objectValue).doubleValue();
      case STRING:
        return Double.parseDouble(((String) objectValue).trim());
      case OBJECT:
        return natural(DOUBLE).getAsDouble();
    }
    return getAsLong();
  }

  public float getAsFloat() {
    return (float) getAsDouble();
  }

  /** A FLOAT converts through its shortest decimal text, so 0.1f gives 0.1. */
  public BigDecimal getAsBigDecimal() {
    switch (type) {
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL:
        return null;
      case BIGDECIMAL:
        return (BigDecimal) objectValue;
      case FLOAT:
        return new BigDecimal(Float.toString((float) doubleValue));
      case DOUBLE:
        return new BigDecimal(Double.toString(doubleValue));
      case STRING:
        return new BigDecimal(((String) objectValue).trim());
      case OBJECT:
        return natural(BIGDECIMAL).getAsBigDecimal();
    }
    return BigDecimal.valueOf(getAsLong());
  }

  /** Numbers are true when not 0; a STRING is "true", "false" or a number. */
  public boolean getAsBoolean() {
    switch (type) {
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL:
        return false;
      case STRING:
        return parseBoolean(((String) objectValue).trim());
      case OBJECT:
        return natural(BOOLEAN).getAsBoolean();
    }
    return getAsDouble() != 0;
  }

  /** An OBJECT's value under the type of its class, for converting it to wanted. */
  private Variant natural(int wanted) {
    Variant v = new Variant();
    Object o = getObject();
    if (o == null)
      v.setAssignedNull();
    else
      v.setNatural(o);
    if (v.type == OBJECT)
      cannotGet(wanted);
    return v;
  }

  /** The value as text; a null gives an empty string. */
  public String toString() {
    switch (type) {
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL:
        return "";
      case BYTE:
      case SHORT:
      case INT:
      case LONG:
        return Long.toString(longValue);
      case BOOLEAN:
        return longValue != 0 ? "true" : "false";
      case FLOAT:
        return Float.toString((float) doubleValue);
      case DOUBLE:
        return Double.toString(doubleValue);
      case BIGDECIMAL:
        return ((BigDecimal) objectValue).toPlainString();
      case OBJECT:
        if (store == OBJECT)
          return String.valueOf(objectValue);
        // fall through: serialized bytes are shown as bytes
      case INPUTSTREAM:
      case BYTE_ARRAY:
        return new String(getByteArray(), 0, getArrayLength());
      default:
        return objectValue.toString();
    }
  }

  //---------------------------------------------------------------- comparison

  private static boolean isNumeric(int type) {
    return type >= BYTE && type <= BIGDECIMAL;
  }

  /**
   * Orders nulls first, numbers by value across their types, strings, booleans (false first),
   * dates by instant, and bytes unsigned. Values of unrelated types compare by their text.
   */
  public int compareTo(Variant other) {
    if (isNull() || other.isNull())
      return (isNull() ? 0 : 1) - (other.isNull() ? 0 : 1);
    int t1 = type, t2 = other.type;
    if (isNumeric(t1) && isNumeric(t2)) {
      if (t1 == BIGDECIMAL || t2 == BIGDECIMAL)
        return getAsBigDecimal().compareTo(other.getAsBigDecimal());
      if (t1 == FLOAT || t1 == DOUBLE || t2 == FLOAT || t2 == DOUBLE)
        return Double.compare(getAsDouble(), other.getAsDouble());
      return Long.compare(longValue, other.longValue);
    }
    if (t1 == BOOLEAN && t2 == BOOLEAN)
      return Long.compare(longValue, other.longValue);
    if (t1 >= DATE && t1 <= TIMESTAMP && t2 >= DATE && t2 <= TIMESTAMP) {
      int c = Long.compare(((java.util.Date) objectValue).getTime(), ((java.util.Date) other.objectValue).getTime());
      if (c != 0 || t1 != TIMESTAMP || t2 != TIMESTAMP)
        return c;
      return Integer.compare(((Timestamp) objectValue).getNanos(), ((Timestamp) other.objectValue).getNanos());
    }
    if ((t1 == INPUTSTREAM || t1 == BYTE_ARRAY) && (t2 == INPUTSTREAM || t2 == BYTE_ARRAY)) {
      byte[] b1 = getByteArray(), b2 = other.getByteArray();
      int n1 = getArrayLength(), n2 = other.getArrayLength();
      for (int i = 0; i < n1 && i < n2; i++) {
        if (b1[i] != b2[i])
          return (b1[i] & 0xff) - (b2[i] & 0xff);
      }
      return n1 - n2;
    }
    if (t1 == OBJECT && t2 == OBJECT) {
      Object o1 = getObject(), o2 = other.getObject();
      if (o1 instanceof Comparable && o2 != null && o1.getClass() == o2.getClass())
        return ((Comparable) o1).compareTo(o2);
    }
    return toString().compareTo(other.toString());
  }

  /** Equal when compareTo gives 0: the same value, or both null. */
  public boolean equals(Object other) {
    return other instanceof Variant && compareTo((Variant) other) == 0;
  }

  public int hashCode() {
    if (isNull())
      return 0;
    if (isNumeric(type))
      return Float.hashCode((float) getAsDouble() + 0.0f);
    if (type >= DATE && type <= TIMESTAMP)
      return Long.hashCode(((java.util.Date) objectValue).getTime());
    return toString().hashCode();
  }

  //---------------------------------------------------------------- errors

  private void cannotGet(int wanted) {
    throw new IllegalArgumentException(Res.bundle.format(49, typeName(type), typeName(wanted)));
  }

  private static void invalidType(int type) {
    throw new IllegalArgumentException(Res.bundle.format(117, Integer.toString(type)));
  }
}
