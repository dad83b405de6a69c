/*
 * Evaluates binary arithmetic on query values. bind fixes a result type and, for decimals, a
 * result scale from the operand types. evaluate then computes the left operand into ctx.current,
 * the right one into a pushed slot, and branches on that type. The INT and LONG paths use exact
 * long arithmetic and report overflow through raiseError3085, and a zero divisor goes to
 * raiseError3026.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

/**
 * Binary arithmetic: 30 (+), 31 (-), 32 (*) and 33 (/). The operands are promoted to the wider
 * numeric type found at bind time; byte and short compute as int. A null operand gives null.
 */
class ArithmeticExpr extends BinaryExpr {
  private static final int DECIMAL_DIVIDE_SCALE = 6;

  // result type code and scale fixed at bind time
  private int resultType;
  private int resultScale;

  /** The right operand is written one level tighter, so a - (b - c) keeps its parentheses. */
  void writeSql(SqlWriter writer, int level) {
    // Addition and subtraction bind looser (10) than multiplication and division (11).
    int prec = opCode == 30 || opCode == 31 ? 10 : 11;
    emitOpenParen(writer, level, prec);
    left.writeSql(writer, prec);
    writer.appendToken(opCode);
    right.writeSql(writer, prec + 1);
    emitCloseParen(writer, level, prec);
  }

  void evaluate(QueryContext ctx) {
    // l aliases the current slot, so the left value lands in it and the result is written back
    // over it.
    Variant l = ctx.current;
    left.evaluate(ctx);
    if (l.isNull())
      return;
    // The right operand gets its own slot so it cannot overwrite the left value held in l.
    Variant r = ctx.push();
    right.evaluate(ctx);
    if (r.isNull()) {
      ctx.pop(1).setAssignedNull();
      return;
    }
    ctx.pop(1);
    switch (resultType) {
      case Variant.INT:
      case Variant.LONG:
        try {
          long v = exactResult(l.getAsLong(), r.getAsLong());
          // INT results are computed in long and then range-checked: 2147483647 + 1 gives
          // 2147483648, which is thrown and reported as an overflow.
          if (resultType == Variant.LONG)
            l.setLong(v);
          else if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE)
            throw new ArithmeticException();
          else
            l.setInt((int) v);
        }
        catch (ArithmeticException e) {
          QueryError.raiseError3085(position);
        }
        break;
      case Variant.FLOAT:
        l.setFloat((float) doubleResult(l.getAsDouble(), r.getAsDouble()));
        break;
      case Variant.DOUBLE:
        l.setDouble(doubleResult(l.getAsDouble(), r.getAsDouble()));
        break;
      default:
        l.setBigDecimal(decimalResult(l.getAsBigDecimal(), r.getAsBigDecimal(), resultScale));
    }
  }

  /** A long result; an overflow throws ArithmeticException. */
  private long exactResult(long a, long b) {
    switch (opCode) {
      case 30:
        return Math.addExact(a, b);
      case 31:
        return Math.subtractExact(a, b);
      case 32:
        return Math.multiplyExact(a, b);
      default:
        if (b == 0)
          QueryError.raiseError3026(position);
        // Java's long division wraps silently on MIN_VALUE / -1, so this case is turned into an
        // overflow here.
        if (a == Long.MIN_VALUE && b == -1)
          throw new ArithmeticException();
        return a / b;
    }
  }

  private double doubleResult(double a, double b) {
    switch (opCode) {
      case 30:
        return a + b;
      case 31:
        return a - b;
      case 32:
        return a * b;
      default:
        if (b == 0)
          QueryError.raiseError3026(position);
        return a / b;
    }
  }

  private BigDecimal decimalResult(BigDecimal a, BigDecimal b, int scale) {
    switch (opCode) {
      case 30:
        return a.add(b);
      case 31:
        return a.subtract(b);
      case 32:
        return a.multiply(b);
      default:
        if (b.signum() == 0)
          QueryError.raiseError3026(position);
        // A quotient is rounded half-even at the bound scale: 1 / 3 at scale 6 gives 0.333333.
        return a.divide(b, scale, BigDecimal.ROUND_HALF_EVEN);
    }
  }

  Expr bind(PlanBuilder pb, int want) {
    ExprCode lcode = pb.currentFrame();
    left = left.bind(pb, -4);
    ExprCode rcode = pb.pushFrame();
    right = right.bind(pb, -4);
    if (!pb.matchesTwo(-4, -4))
      QueryError.raiseRoutineDetailPair(position, opCode, lcode, rcode);
    // An untyped side, such as a parameter, takes the other side's type.
    int type = ExprCode.mergeDataTypes(lcode.isUntyped() ? rcode.typeCode : lcode.typeCode,
                                       rcode.isUntyped() ? lcode.typeCode : rcode.typeCode);
    if (type < Variant.INT)
      type = Variant.INT;   // byte, short, a null or two parameters
    resultType = type;
    if (type == Variant.BIGDECIMAL) {
      // Non-decimal operands count as scale 0.
      int ls = lcode.typeCode == Variant.BIGDECIMAL ? lcode.scale : 0;
      int rs = rcode.typeCode == Variant.BIGDECIMAL ? rcode.scale : 0;
      // With scales 2 and 3, * gives 5, / gives max(6, 3) = 6, and + or - gives 3.
      resultScale = opCode == 32 ? ls + rs : opCode == 33 ? Math.max(DECIMAL_DIVIDE_SCALE, Math.max(ls, rs))
                                                          : Math.max(ls, rs);
    }
    ExprCode info = pb.popFrames(1);
    info.merge(rcode);
    info.setTypeCode(resultType);
    info.size = 0;
    info.scale = resultScale;
    kind = info.flags;
    return this;
  }

  ArithmeticExpr(int position, int op, Expr left, Expr right) {
    super(position, op, left, right);
  }
}
