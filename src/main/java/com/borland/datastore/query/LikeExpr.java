/*
 * Evaluates value LIKE pattern on the context's value stack, turns the pattern into a character
 * array with a parallel array of literal flags, then matches the text against it recursively. The
 * compiled arrays live in instance fields and are rebuilt only when the pattern text or escape
 * character changes, so evaluate always compiles before calling matches. bind types each operand
 * as a string, merges the operands' frames into the caller's frame and marks the result boolean.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * value LIKE pattern [ESCAPE escape]: % matches any run of characters, _ any one character, and
 * the escape character makes the next %, _ or escape character literal. Any null operand gives
 * null.
 */
class LikeExpr extends Expr {
  Expr value;
  Expr pattern;
  Expr escape;

  // the last pattern compiled, kept while the pattern text and escape stay the same
  private String lastText;
  private char lastEscape;
  private char[] chars;
  private boolean[] literal;

  void writeSql(SqlWriter writer, int level) {
    emitOpenParen(writer, level, 9);
    value.writeSql(writer, 9);
    writer.appendToken(100);
    pattern.writeSql(writer, 9);
    if (escape != null) {
      writer.appendToken(101);
      escape.writeSql(writer, 9);
    }
    emitCloseParen(writer, level, 9);
  }

  void evaluate(QueryContext ctx) {
    // The answer is written into the slot that was current before value ran; a null value returns
    // leaving that slot null.
    Variant result = ctx.current;
    value.evaluate(ctx);
    if (result.isNull())
      return;
    String text = result.toString();
    // The pattern and the escape both evaluate into this one pushed slot, and the escape reuses it
    // only after the pattern's text has been read.
    Variant operand = ctx.push();
    pattern.evaluate(ctx);
    if (operand.isNull()) {
      ctx.pop(1).setAssignedNull();
      return;
    }
    String pat = operand.toString();
    char esc = 0;
    if (escape != null) {
      escape.evaluate(ctx);
      if (operand.isNull()) {
        ctx.pop(1).setAssignedNull();
        return;
      }
      String e = operand.toString();
      if (e.length() != 1)
        QueryError.raiseError3048(position);
      esc = e.charAt(0);
    }
    ctx.pop(1);
    compile(pat, esc);
    result.setBoolean(matches(text, 0, 0));
  }

  /** Splits the pattern into characters, marking those that the escape character made literal. */
  private void compile(String pat, char esc) {
    if (pat.equals(lastText) && esc == lastEscape)
      return;
    char[] cs = new char[pat.length()];
    boolean[] lit = new boolean[pat.length()];
    int n = 0;
    for (int i = 0; i < pat.length(); ++i) {
      char c = pat.charAt(i);
      // Escaping applies only when an ESCAPE clause is given, so the default esc of 0 never makes
      // a character special.
      if (escape != null && c == esc) {
        // An escape character at the end of the pattern, or before anything other than %, _ or
        // itself, raises a bad-pattern error. With escape '!', "a!%b" compiles to a, %, b with
        // only the % literal.
        if (++i == pat.length())
          QueryError.raiseBadPattern(position);
        c = pat.charAt(i);
        if (c != '%' && c != '_' && c != esc)
          QueryError.raiseBadPattern(position);
        lit[n] = true;
      }
      cs[n++] = c;
    }
    // The arrays are copied down to n because each escape pair shrinks the pattern by one
    // character.
    chars = new char[n];
    literal = new boolean[n];
    System.arraycopy(cs, 0, chars, 0, n);
    System.arraycopy(lit, 0, literal, 0, n);
    lastText = pat;
    lastEscape = esc;
  }

  /**
   * Example: text "abc" against "a%c". The a matches at t=0, then the % tries k=1 ("bc" against
   * "c" fails) and k=2 ("c" against "c" succeeds).
   */
  private boolean matches(String text, int t, int p) {
    while (p < chars.length) {
      char c = chars[p];
      if (c == '%' && !literal[p]) {
        // a run of % matches like one; then try every rest of the text
        while (p < chars.length && chars[p] == '%' && !literal[p])
          ++p;
        if (p == chars.length)
          return true;
        for (int k = t; k < text.length(); ++k) {
          if (matches(text, k, p))
            return true;
        }
        return false;
      }
      if (t == text.length())
        return false;
      // An unescaped _ matches any one character; every other character must equal the text
      // exactly, case included.
      if (!(c == '_' && !literal[p]) && c != text.charAt(t))
        return false;
      ++t;
      ++p;
    }
    // The pattern is used up, so the match holds only if the text is used up too.
    return t == text.length();
  }

  Expr bind(PlanBuilder pb, int want) {
    ExprCode info = pb.currentFrame();
    value = value.bind(pb, Variant.STRING);
    ExprCode pcode = pb.pushFrame();
    pattern = pattern.bind(pb, Variant.STRING);
    if (!pb.matchesTwo(Variant.STRING, Variant.STRING))
      QueryError.raiseRoutineDetailPair(position, 100, info, pcode);
    int frames = 1;
    if (escape != null) {
      ExprCode ecode = pb.pushFrame();
      escape = escape.bind(pb, Variant.STRING);
      if (!pb.matchesOne(Variant.STRING))
        QueryError.raiseRoutineDetail(position, 101, ecode);
      ++frames;
    }
    // The operand frames are merged into info from the top frame down before being popped.
    for (int i = frames; i > 0; --i)
      info.merge(pb.frameAt(i - 1));
    pb.popFrames(frames);
    info.setTypeCode(Variant.BOOLEAN);
    kind = info.flags;
    return this;
  }

  void collectColumns(ColumnInfo[] cols) {
    value.collectColumns(cols);
    pattern.collectColumns(cols);
    if (escape != null)
      escape.collectColumns(cols);
  }

  void shiftColumnRefs(int delta) {
    value.shiftColumnRefs(delta);
    pattern.shiftColumnRefs(delta);
    if (escape != null)
      escape.shiftColumnRefs(delta);
  }

  Expr getChild(int i) {
    switch (i) {
      case 0:
        return value;
      case 1:
        return pattern;
      case 2:
        return escape;
    }
    return null;
  }

  int childCount() {
    // The escape counts as a third child only when an ESCAPE clause was given.
    return escape == null ? 2 : 3;
  }

  LikeExpr(int position, Expr value, Expr pattern, Expr escape) {
    super(position);
    this.value = value;
    this.pattern = pattern;
    this.escape = escape;
  }
}
