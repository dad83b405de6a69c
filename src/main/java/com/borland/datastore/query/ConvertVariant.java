package com.borland.datastore.query;

import com.borland.dx.dataset.LocalDateUtil;
import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts a Variant object to a required type.
 */
public class ConvertVariant {
  static public void setFromObject(Variant value) {
    VariantMathHelper.setVariantFromObject(value);
  }

  static public String getColumnClassName(int type, String object) {
    return VariantMathHelper.typeName(type, object);
  }

  // set on first use from the java.version system property
  private static Boolean isJava11;

  /**
   * Rebuilds the value as a timestamp from its long form. A TIME source gets today's year, month
   * and day, and a DATE source keeps its date. On a 1.1 runtime, a DATE source also has its hours
   * and minutes set to zero.
   */
  private static final void normalizeTimestamp(Variant value) {
    int type = value.getType();
    value.setTimestamp(value.getAsLong());
    // The flag is set without locking. Concurrent first calls each compute the same value, so a
    // race only repeats the work.
    if (isJava11 == null)
      isJava11 = (System.getProperty("java.version").startsWith("1.1.")) ? Boolean.TRUE : Boolean.FALSE;
    if (type == Variant.TIME || isJava11.booleanValue()) {
      if (type == Variant.DATE) {
        Date date = value.getTimestamp();
        date.setHours(0);
        date.setMinutes(0);
      }
      else {
        Date today = new java.sql.Date(System.currentTimeMillis());
        Date timestamp = value.getTimestamp();
        timestamp.setYear(today.getYear());
        timestamp.setMonth(today.getMonth());
        timestamp.setDate(today.getDate());
      }
    }
  }

  /**
   * Relies on the numeric type codes being contiguous from BYTE to BIGDECIMAL.
   */
  private static boolean isNumericType(int type) {
    return Variant.BYTE <= type && type <= Variant.BIGDECIMAL;
  }

  /**
   * Converts a numeric value to the required type, rounding according
   * to the given mode.
   * @param var
   * @param mode
   * @param requiredType
   * @param scale
   * @return -2 if no conversion is needed, -1 once the value is converted,
   *         otherwise a code describing the overflow or rounding failure
   */

  final static int compareAndConvert(Variant var, int mode, int requiredType, int scale) {
    // Returns 0 or 1 after an overflow or inexact rounding, which side depending on mode and sign.
    // Returns 2 for any overflow when mode is 5.
    int varType = var.getType();
    long oldvalue = 0L;
    boolean positive = false;

    // An OBJECT is unwrapped to the required type first. It is finished there unless a BIGDECIMAL
    // scale still has to be applied.
    if (varType == Variant.OBJECT) {
      var.setAsObject(var.getObject(), requiredType);

      if (requiredType != Variant.BIGDECIMAL || scale < 0)
        return -1;

      varType = var.getType();
    }

    // The same type needs no work, except a BIGDECIMAL with a nonnegative scale, which must still
    // be rescaled.
    if (varType == requiredType && !(requiredType == Variant.BIGDECIMAL && scale >= 0))
      return -2;

    // figure out the BigDecimal rounding equivalent of the mode we have been passed
    int rounding;
    // Each pair of modes (-3/0, -2/1, -1/2) shares one rounding. Any other mode, including 5,
    // rounds half-even.
    switch (mode) {
      case -3:
      case 0:
        rounding = BigDecimal.ROUND_UNNECESSARY;
        break;
      case -2:
      case 1:
        rounding = BigDecimal.ROUND_CEILING;
        break;
      case -1:
      case 2:
        rounding = BigDecimal.ROUND_FLOOR;
        break;
      default:
        rounding = BigDecimal.ROUND_HALF_EVEN;
        break;
    }

    switch (requiredType) {
      // if converting to BIGDECIMAL, overflow is irrelevant, but a problem getting
      // exactly the scale we want may be relevant.
      case Variant.BIGDECIMAL:
        BigDecimal big = var.getAsBigDecimal();
        // Sources with a type code below FLOAT keep the scale of their BigDecimal form.
        if (scale >= 0 && var.getType() >= Variant.FLOAT) {
          try {
            if (scale > 127)
              // the scale is capped at 127
              scale = 127;
            big = big.setScale(scale, rounding);
          }
          catch (ArithmeticException ex) {
            // With ROUND_UNNECESSARY, setScale throws when digits would be lost. For example, 1.25
            // at scale 1 throws.
            return (mode == 0) ? 0 : 1;
          }
        }

        var.setBigDecimal(big);
        return -1;

      // if converting to FLOAT, overflow means the constant is INFINITE; for
      // exact conversion from a double, the original and floated value must match.
      case Variant.FLOAT:
        float flt = var.getAsFloat();
        if (Float.isInfinite(flt)) {
          positive = flt == Float.POSITIVE_INFINITY;
          break;
        }
        // An exact conversion from a double must round-trip. For example, the double 0.1 differs
        // from (float)0.1, so it is reported instead of converted.
        if (rounding == BigDecimal.ROUND_UNNECESSARY && varType == Variant.DOUBLE && flt != var.getDouble())
          return (mode == 0) ? 0 : 1;

        var.setFloat(flt);
        return -1;

      // if converting to DOUBLE, overflow means the constant is INFINITE
      case Variant.DOUBLE:
        double dbl = var.getAsDouble();
        if (Double.isInfinite(dbl)) {
          positive = dbl == Double.POSITIVE_INFINITY;
          break;
        }
        var.setDouble(dbl);
        return -1;

      case Variant.INPUTSTREAM:
      case Variant.OBJECT:
        return -2;

      default:
        // if converting to an integer type, converting from a non-integer type will need
        // to be rounded, and then evaluated as a long. Otherwise, converting
        // from an integer type, we can go straight to a long
        if (varType < requiredType) {
          switch (requiredType) {
            case Variant.SHORT:
              var.setShort(var.getAsShort());
              break;
            case Variant.INT:
              var.setInt(var.getAsInt());
              break;
            case Variant.LONG:
              var.setLong(var.getAsLong());
              break;
          }
          return -1;
        }

        // round fractions
        if (varType == Variant.BIGDECIMAL) {
          // If rounding to a long fails, the value lies outside the long range, so only its sign
          // is kept.
          if (VariantMathHelper.setLongFromDecimal(var, rounding)) {
            varType = Variant.LONG;
            oldvalue = var.getLong();
          }
          else {
            if (rounding == BigDecimal.ROUND_UNNECESSARY)
              return (mode == 0) ? 0 : 1;
            positive = var.getBigDecimal().signum() > 0;
          }
        }
        else if (varType == Variant.FLOAT || varType == Variant.DOUBLE) {
          if (VariantMathHelper.setLongFromDouble(var, rounding)) {
            varType = Variant.LONG;
            oldvalue = var.getLong();
          }
          else {
            if (rounding == BigDecimal.ROUND_UNNECESSARY)
              return (mode == 0) ? 0 : 1;
            positive = var.getAsDouble() > 0;
          }
        }
        else
          oldvalue = var.getAsLong();

        // range check when the value is held as an integer type
        if (varType <= Variant.LONG) {
          switch (requiredType) {
            case Variant.BYTE:
              if (oldvalue <= Byte.MAX_VALUE && oldvalue >= Byte.MIN_VALUE) {
                var.setByte((byte)oldvalue);
                return -1;
              }
              positive = oldvalue > Byte.MAX_VALUE;
              break;
            case Variant.SHORT:
              if (oldvalue <= Short.MAX_VALUE && oldvalue >= Short.MIN_VALUE) {
                var.setShort((short)oldvalue);
                return -1;
              }
              positive = oldvalue > Short.MAX_VALUE;
              break;
            case Variant.INT:
              if (oldvalue <= Integer.MAX_VALUE && oldvalue >= Integer.MIN_VALUE) {
                var.setInt((int)oldvalue);
                return -1;
              }
              positive = oldvalue > Integer.MAX_VALUE;
              break;
            case Variant.LONG:
              var.setLong(oldvalue);
              return -1;
          }
        }
        break;
    }

    // Mode 5 is what convertVariant passes, and it wants every overflow reported as 2.
    if (mode == 5)
      return 2;

    if (rounding == BigDecimal.ROUND_UNNECESSARY)
      return (mode == 0) ? 0 : 1;

    // The result is 1 when the direction of the mode and the direction of the overflow differ. For
    // example, mode 1 with a too-large value gives 0, and mode 1 with a too-small value gives 1.
    return ((mode > 0) ^ positive) ? 1 : 0;
  }

  /**
   * Returns -2 when the value is left as is, -1 once it is converted, 2 on numeric overflow, and 3
   * when the types cannot be converted or the conversion throws.
   */
  public static final int convertVariant(Variant to, int requiredType, int scale) {
    int result = -1;
    int varType = to.getType();

    // Null values are never converted.
    if (to.isNull() || varType == requiredType && !(requiredType == Variant.BIGDECIMAL && scale >= 0))
      return -2;

    try {
      if (varType == Variant.OBJECT) {
        // Streams and byte arrays accept an OBJECT as it stands.
        if (requiredType == Variant.INPUTSTREAM || requiredType == Variant.BYTE_ARRAY)
          return -2;

        VariantMathHelper.setVariantFromObject(to);
        varType = to.getType();
        if (to.isNull() || varType == requiredType && !(requiredType == Variant.BIGDECIMAL && scale >= 0))
          return -2;

        // Still an OBJECT after unwrapping means there is no known type to convert from.
        if (varType == Variant.OBJECT)
          return 3;
      }
      switch (requiredType) {
        case Variant.BOOLEAN:
          if (varType != Variant.STRING && !isNumericType(varType)) {
            result = 3;
            break;
          }

          to.setBoolean(to.getAsBoolean());
          break;

        case Variant.INPUTSTREAM:
          switch (varType) {
            case Variant.STRING:
              // getBytes uses the platform default charset.
              byte[] bytes = to.getString().getBytes();
              to.setByteArray(bytes, bytes.length);
              break;
            case Variant.OBJECT:
            case Variant.BYTE_ARRAY:
              break;
            default:
              result = 3;
              break;
          }
          break;

        case Variant.DATE:
          if (varType == Variant.STRING) {
            to.setFromString(requiredType, to.getString());
            break;
          }
          if (varType == Variant.TIMESTAMP) {
            // the timestamp's day, from its midnight
            to.setEncodedDate((int) LocalDateUtil.getLocalDateAsLong(to.getDate(), null));
            break;
          }
          result = 3;
          break;

        case Variant.TIME:
          if (varType == Variant.STRING) {
            to.setFromString(requiredType, to.getString());
            break;
          }
          if (varType == Variant.TIMESTAMP) {
            // the timestamp's time of day (getAsLong leaves out the fraction of a second)
            to.setEncodedTime((int) LocalDateUtil.getLocalTimeAsLong(new java.sql.Time(to.getAsLong()), null));
            break;
          }
          result = 3;
          break;

        case Variant.TIMESTAMP:
          if (varType == Variant.STRING) {
            to.setFromString(requiredType, to.getString());
            break;
          }
          // A timestamp can only be built from a string, a DATE or a TIME.
          if ( (varType != Variant.DATE) && (varType != Variant.TIME)) {
            result = 3;
            break;
          }
          normalizeTimestamp(to);
          break;

        case Variant.STRING:
          if (varType == Variant.INPUTSTREAM) {
            result = 3;
            break;
          }

          to.setString(to.toString());
          break;

        case Variant.OBJECT:
          VariantMathHelper.wrapVariantAsObject(to);
          break;

        case Variant.BYTE_ARRAY:
          switch (varType) {
            case Variant.INPUTSTREAM:
            case Variant.OBJECT:
              break;
            case Variant.STRING:
              byte[] bytes = to.getString().getBytes();
              to.setByteArray(bytes, bytes.length);
              break;
            default:
              result = 3;
              break;
          }
          break;

        default:
          if (!isNumericType(requiredType)) {
            result = 3;
            break;
          }
          // conversion to a numeric type: numeric sources are converted directly,
          // boolean and string sources are parsed first
          if (isNumericType(varType) || varType == Variant.OBJECT) {
            result = compareAndConvert(to, 5, requiredType, scale);
            break;
          }

          switch (varType) {
            case Variant.BOOLEAN:
              // A boolean becomes the text "1" or "0", parsed into the numeric type. It skips the
              // range check and returns -1.
              to.setFromString(requiredType, to.getBoolean() ? "1" : "0");
              break;
            case Variant.STRING:
              // Strings are parsed first, then range and scale checked like any numeric value.
              to.setFromString(requiredType, to.getString());
              result = compareAndConvert(to, 5, requiredType, scale);
              break;
            default:
              result = 3;
              break;
          }
          break;
      }
    }
    // any failure while converting is reported as result 3
    catch (Exception ex) {
      result = 3;
    }

    return result;
  }
}
