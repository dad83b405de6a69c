package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

/**
 * Comparison, negation and checked conversion of expression values. Comparison operators are the
 * tokens 24 (not equal), 25 (less), 26 (less or equal), 27 (equal), 28 (greater or equal) and 29
 * (greater).
 */
class ValueComparer {

  /** Compares two non-null values by the operator token. */
  static boolean compare(int op, Variant left, Variant right) {
    int c = left.compareTo(right);
    switch (op) {
      case 24:
        return c != 0;
      case 25:
        return c < 0;
      case 26:
        return c <= 0;
      case 27:
        return c == 0;
      case 28:
        return c >= 0;
      case 29:
        return c > 0;
    }
    QueryError.raiseError3041();
    return false;
  }

  /** Arithmetic negation in place; a null stays null. */
  static void negate(Variant value) {
    switch (value.getType()) {
      case Variant.BYTE:
      case Variant.SHORT:
      case Variant.INT:
        // -Integer.MIN_VALUE only fits in a long
        value.setLong(-(long) value.getAsInt());
        if (value.getLong() <= Integer.MAX_VALUE)
          value.setInt((int) value.getLong());
        break;
      case Variant.LONG:
        if (value.getLong() == Long.MIN_VALUE)
          value.setBigDecimal(BigDecimal.valueOf(Long.MIN_VALUE).negate());
        else
          value.setLong(-value.getLong());
        break;
      case Variant.FLOAT:
        value.setFloat(-value.getFloat());
        break;
      case Variant.DOUBLE:
        value.setDouble(-value.getDouble());
        break;
      case Variant.BIGDECIMAL:
        value.setBigDecimal(value.getBigDecimal().negate());
        break;
    }
  }

  /**
   * Converts the value in place to the type, raising when it cannot be converted or does not fit
   * (a numeric overflow).
   */
  static void convertChecked(Variant value, int typeCode, int scale, int position) {
    switch (ConvertVariant.convertVariant(value, typeCode, scale)) {
      case 2:
        QueryError.raiseError3085(position);
        break;
      case 3:
        QueryError.raiseError3015(position, value.getType(), typeCode);
        break;
    }
  }

  /**
   * Converts a comparison operand to a column's type. mode is the operator token minus 27. Returns
   * -2 when the value is left as it is, -1 once it is converted, and 0 or 1 when the comparison is
   * decided false or true whatever the column holds.
   */
  static int compareValues(Variant value, int mode, int typeCode, int scale, int position) {
    int result = ConvertVariant.compareAndConvert(value, mode, typeCode, scale);
    if (result == 2 || result == 3) {
      // an equality with a value the column can not hold is never true
      return mode == 0 ? 0 : -2;
    }
    return result;
  }
}
