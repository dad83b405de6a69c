package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * The type of one expression while a statement is resolved: a Variant type code with its size and
 * scale, and the attribute bits that the expression node keeps in its kind. PlanBuilder keeps a
 * stack of these frames, one per operand being resolved.
 *
 * Attribute bits: bits 0-7 hold a column or table slot, bits 8-14 the left table plus one, bits
 * 16-22 the right table plus one; the high bits are the flags below.
 */
class ExprCode {
  static final int SLOT      = 0xff;
  static final int LEFT      = 0x7f00;
  static final int MULTI     = 0x8000;     // more than two tables referenced
  static final int RIGHT     = 0x7f0000;
  static final int NULLABLE  = 0x800000;
  static final int APPLIED   = 0x1000000;
  static final int REWRITTEN = 0x2000000;
  static final int FILTER    = 0x4000000;
  static final int CORRELATED = 0x8000000; // a subquery that reads an enclosing query's row
  static final int VARIABLE  = 0x10000000; // depends on parameters or on routine results
  static final int AGGREGATE = 0x20000000;
  static final int OUTER_REF = 0x40000000; // reads a column of an enclosing query

  /** Variant type code; ASSIGNED_NULL for a null literal. */
  int typeCode;
  /** Precision or maximum length, 0 when not known. */
  int size;
  int scale;
  /** Attribute bits. */
  int flags;
  /** -1 while the type is not known (a parameter), 0 once it is. */
  int state;

  ExprCode() {
    state = -1;
  }

  ExprCode(int flags, int typeCode, int scale) {
    this.flags = flags;
    this.typeCode = typeCode;
    this.scale = scale;
  }

  final void setType(int typeCode, int scale) {
    setType(typeCode, 0, scale);
  }

  /** Declares the type of a leaf: a literal or a type name has no attribute bits. */
  final void setType(int typeCode, int size, int scale) {
    this.typeCode = typeCode;
    this.size = size;
    this.scale = scale;
    flags = 0;
    state = 0;
  }

  /** Sets the result type of an operation and its attribute bits. */
  final void setOperand(int typeCode, int flags) {
    setTypeCode(typeCode);
    this.flags = flags;
  }

  /** Keeps the size, and the scale of a decimal. */
  final void setTypeCode(int typeCode) {
    if (typeCode != Variant.BIGDECIMAL)
      scale = 0;
    this.typeCode = typeCode;
    state = 0;
  }

  final void copyFrom(ExprCode other) {
    typeCode = other.typeCode;
    size = other.size;
    scale = other.scale;
    flags = other.flags;
    state = other.state;
  }

  /** Takes in the attributes of another operand. */
  final void merge(ExprCode other) {
    flags = combine(flags, other.flags);
  }

  final boolean isUntyped() {
    return state == -1;
  }

  final boolean isNullType() {
    return state == 0 && typeCode <= Variant.ASSIGNED_NULL;
  }

  final boolean isNullLiteral() {
    return isNullType();
  }

  final boolean isConstant() {
    return isConstant(flags);
  }

  /** Whether a result column of this type is widened: byte and short to int, float to double. */
  final boolean needsConversion() {
    return typeCode == Variant.BYTE || typeCode == Variant.SHORT || typeCode == Variant.FLOAT;
  }

  final boolean isNumeric() {
    return isNumericType(typeCode);
  }

  /** Whether values of this type can be ordered. */
  final boolean isComparable() {
    switch (typeCode) {
      case Variant.BOOLEAN:
      case Variant.INPUTSTREAM:
      case Variant.OBJECT:
      case Variant.BYTE_ARRAY:
        return false;
    }
    return true;
  }

  /**
   * Whether an operand of this frame fits where the given type is wanted: -6 takes any value, -5 a
   * date, time or timestamp, -4 and -2 a number; 0 and above that exact type (any number for a
   * numeric type). An untyped operand or a null fits anywhere.
   */
  final boolean accepts(int want) {
    if (isUntyped() || isNullType())
      return true;
    switch (want) {
      case -6:
        return true;
      case -5:
        return typeCode == Variant.DATE || typeCode == Variant.TIME || typeCode == Variant.TIMESTAMP;
      case -4:
      case -2:
        return isNumeric();
      default:
        return typeCode == want || (isNumericType(want) && isNumeric());
    }
  }

  /** Whether a value of the other frame's type can be stored where this type is declared. */
  final boolean accepts(ExprCode other) {
    if (other.isUntyped() || other.isNullType() || other.typeCode == typeCode)
      return true;
    return isCompatible(other.typeCode, typeCode);
  }

  /** Whether a value of this type can be stored where the target type is declared. */
  final boolean isCompatible(ExprCode target) {
    return target.accepts(this);
  }

  /** No attribute bit is set: the value reads no column and no parameter. */
  final boolean isEmpty() {
    return flags == 0;
  }

  final String describe() {
    return Variant.typeName(typeCode);
  }

  /** The type name, as error messages show an operand's type. */
  public String toString() {
    return describe();
  }

  static boolean isNumericType(int type) {
    return type >= Variant.BYTE && type <= Variant.BIGDECIMAL;
  }

  /**
   * Whether other is a number type wider than the number type type, or a decimal of a larger scale
   * beside a decimal (a UNION's column takes it, so that no digit is cut, as the sum of two
   * decimals takes the larger scale).
   */
  static boolean isWiderNumber(int type, int scale, int other, int otherScale) {
    if (type == Variant.BIGDECIMAL && other == Variant.BIGDECIMAL)
      return otherScale > scale;
    return type != other && isNumericType(type) && isNumericType(other) && mergeDataTypes(type, other) == other;
  }

  /**
   * Whether a decimal meets a number of another type, scale or precision and the two make a decimal:
   * it goes with no fixed precision, as the sum of two decimals does, since either one's precision
   * could cut the other's integer digits.
   */
  static boolean isDecimalOfOtherSize(int type, int scale, int precision, int other, int otherScale, int otherPrecision) {
    return isNumericType(type) && isNumericType(other) && mergeDataTypes(type, other) == Variant.BIGDECIMAL
        && (type != other || scale != otherScale || precision != otherPrecision);
  }

  /** Whether a CAST from one type code to another is allowed. */
  static boolean isCompatible(int from, int to) {
    if (from == to || from <= Variant.ASSIGNED_NULL || to == Variant.STRING || to == Variant.OBJECT
        || from == Variant.STRING || from == Variant.OBJECT)
      return true;
    if (isNumericType(from))
      return isNumericType(to) || to == Variant.BOOLEAN;
    switch (from) {
      case Variant.BOOLEAN:
        return isNumericType(to);
      case Variant.DATE:
      case Variant.TIME:
      case Variant.TIMESTAMP:
        return to == Variant.DATE || to == Variant.TIME || to == Variant.TIMESTAMP || to == Variant.LONG;
      case Variant.INPUTSTREAM:
      case Variant.BYTE_ARRAY:
        return to == Variant.INPUTSTREAM || to == Variant.BYTE_ARRAY;
    }
    return false;
  }

  /** The wider of two numeric types; a null or unknown side takes the other. */
  static int mergeDataTypes(int left, int right) {
    if (left <= Variant.ASSIGNED_NULL)
      return right;
    if (right <= Variant.ASSIGNED_NULL || left == right)
      return left;
    if (isNumericType(left) && isNumericType(right)) {
      if (left == Variant.BIGDECIMAL || right == Variant.BIGDECIMAL) {
        // a double beats a decimal, any integer type widens to it
        return left == Variant.DOUBLE || right == Variant.DOUBLE || left == Variant.FLOAT || right == Variant.FLOAT
               ? Variant.DOUBLE : Variant.BIGDECIMAL;
      }
      return Math.max(left, right);
    }
    if (left == Variant.STRING)
      return right;
    return left;
  }

  // ------------------------------------------------ attribute bits

  static int tableOf(int f) {
    return ((f & LEFT) >> 8) - 1;
  }

  static int rightOf(int f) {
    return ((f & RIGHT) >> 16) - 1;
  }

  static int leftOf(int f) {
    return tableOf(f);
  }

  static int leftTable(int f) {
    return tableOf(f);
  }

  static int rightTable(int f) {
    return rightOf(f);
  }

  static int indexOf(int f) {
    return f & SLOT;
  }

  /** The table a single-table term reads: its LEFT part holds that table's slot plus one (forIndex). */
  static int slotOf(int f) {
    return ((f & LEFT) >> 8) - 1;
  }

  static int columnOrdinal(int f) {
    return f & SLOT;
  }

  /** The attributes of a column of the table in the given slot. */
  static int forIndex(int table) {
    return ((table + 1) << 8) & LEFT;
  }

  /** The attributes of an expression over two operands: flags are joined, tables are merged. */
  static int combine(int a, int b) {
    int flags = (a | b) & ~(SLOT | LEFT | RIGHT | MULTI) | ((a | b) & MULTI);
    int ta = tableOf(a), tb = tableOf(b), ra = rightOf(a), rb = rightOf(b);
    int lo = -1, hi = -1;
    int[] all = {ta, ra, tb, rb};
    for (int i = 0; i < all.length; ++i) {
      int t = all[i];
      if (t < 0 || t == lo || t == hi)
        continue;
      if (lo < 0)
        lo = t;
      else if (hi < 0)
        hi = t;
      else
        flags |= MULTI;
    }
    if (lo >= 0)
      flags |= (lo + 1) << 8;
    if (hi >= 0)
      flags |= (hi + 1) << 16;
    // the slot of the one column side is kept
    return flags | (tb < 0 || ta == tb ? a & SLOT : ta < 0 ? b & SLOT : 0);
  }

  static int combineFlags(int f, int slot) {
    return combine(f, slot);
  }

  static boolean isJoin(int f) {
    return (f & RIGHT) != 0;
  }

  static boolean isSimpleJoin(int f) {
    return isJoin(f) && (f & MULTI) == 0;
  }

  static boolean isColumnKind(int f) {
    return (f & LEFT) != 0 && (f & RIGHT) == 0;
  }

  static boolean isBinaryKind(int f) {
    return isJoin(f);
  }

  /** The table slot of a computed join column: the one table its expression reads. */
  static int columnKind(int f) {
    return tableOf(f);
  }

  /** No column of this query's own tables and no aggregate: fixed while one row set is read. */
  static boolean isConstant(int f) {
    return (f & (LEFT | RIGHT | MULTI | AGGREGATE | CORRELATED)) == 0;
  }

  static boolean isInvariant(int f) {
    return isConstant(f) && (f & (VARIABLE | OUTER_REF)) == 0;
  }

  static boolean isSingleValue(int f) {
    return isInvariant(f);
  }

  static boolean isSimple(int f) {
    return (f & (RIGHT | MULTI | CORRELATED | AGGREGATE)) == 0;
  }

  static boolean isVariable(int f) {
    return (f & (VARIABLE | OUTER_REF)) != 0;
  }

  static boolean isDynamic(int f) {
    return (f & (VARIABLE | OUTER_REF | CORRELATED)) != 0;
  }

  static boolean needsRefresh(int f) {
    return (f & (OUTER_REF | CORRELATED)) != 0;
  }

  static boolean hasOuterRef(int f) {
    return (f & (OUTER_REF | CORRELATED)) != 0;
  }

  static boolean isFilterDependent(int f) {
    return (f & FILTER) != 0;
  }

  static boolean isFolded(int f) {
    return (f & FILTER) != 0;
  }

  static boolean isFlagged(int f) {
    return (f & REWRITTEN) != 0;
  }

  static boolean isRestricted(int f) {
    return (f & (AGGREGATE | CORRELATED)) != 0;
  }

  static boolean isDeferred(int f) {
    return (f & OUTER_REF) != 0;
  }

  static boolean isDerived(int f) {
    return (f & FILTER) != 0;
  }

  static boolean isReusable(int f) {
    return (f & (VARIABLE | OUTER_REF | CORRELATED)) == 0;
  }

  static boolean isIndexable(int f) {
    return (f & (RIGHT | MULTI)) == 0 && (f & LEFT) != 0;
  }

  static boolean isNullable(int f) {
    return (f & NULLABLE) != 0;
  }

  static boolean isIndexed(int columnIndex) {
    return columnIndex >= 0;
  }

  /** A value of this type can be converted for an index lookup. */
  static boolean isConvertible(int type) {
    return type > Variant.ASSIGNED_NULL && type != Variant.OBJECT && type != Variant.INPUTSTREAM;
  }

  /** The join level at which an expression can be evaluated: its deepest table. */
  static int levelOf(int f) {
    return Math.max(tableOf(f), rightOf(f)) + 1;
  }

  static int mergeLevels(int a, int b) {
    return Math.max(a, b);
  }

  static boolean isSimpleLevel(int level) {
    return level <= 0;
  }
}
