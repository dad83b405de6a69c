/*
 * Parses statement text into statement objects by recursive descent over the shared token stream
 * `tokens`. Each parse method reads the current token, advances with `tokens.next()`, checks
 * required tokens with `expect`, and passes the collected parts to a factory method on `env`;
 * errors go through `QueryError`. The `parse` entry point resets the stream and parser state, then
 * chooses one of three paths: a method-call binding, a comma-joined table list, or a loop over
 * statements separated by token 12 up to token 126. The `slots` array is shared: `clearSlots`
 * empties it, then `parseOptions` fills it, before `parseUpdate` and `parseInsert` read it.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlMethodsInfo;
import com.borland.dx.dataset.TriggerDescriptor;

import java.util.Vector;

/**
 * Parses SQL statement text into encoded statements.
 */

class StatementParser extends ExpressionParser {

  /**
   * Hands the environment and model to `ExpressionParser`; the methods below use them as `env`, to
   * build statement nodes, and as `model`, for method info, foreign keys and view options.
   */
  StatementParser(Environment env, DataStoreModel model) {
    super(env, model);
  }

  /**
   * Three column-list buffers that `parseOptions` fills: index 0 from the bits-16 option, 1 from
   * bits-8, 2 from bits-32. One array is reused across statements, and `clearSlots` nulls its
   * entries before each option list is read.
   */
  ValueBuffer[] slots;

  /**
   * Reads the leading token, an optional three-token prefix, then either a name list or an option
   * list. Next come an optional table clause, required token 56, the target names and two optional
   * flags. All of these go to `env.update`.
   */
  private final SqlStatement parseUpdate() {
    int pos = tokens.pos;
    tokens.next();
    boolean hasWhere = false;
    // Only the exact sequence 176 or 196, then 174, then 61 sets `hasWhere`; without the first
    // token nothing is consumed here.
    if (tokens.token == 176 || tokens.token == 196) {
      tokens.next();
      expect(174);
      expect(61);
      hasWhere = true;
    }
    // Must run before `parseOptions`, or buffers left from an earlier statement would reach
    // `env.update` for any list this statement does not give.
    clearSlots();
    int flags = 0;
    ValueBuffer columns = null;
    // A name list (token 1) and an option list exclude each other; `flags` stays 0 when names are
    // read.
    if (tokens.token == 1) {
      columns = parseNames();
    }
    else {
      flags = parseOptions(slots);
    }
    TableRef spec = null;
    // `flags2` is 3 with a column list. Otherwise it stays 0, unless the options have low-group
    // bits; then `parseKeyKind` sets it to 1 or 2.
    int flags2 = (columns != null) ? 3 : 0;
    // The ALL result `Integer.MAX_VALUE` (0x7fffffff) has 0xffff in its low half, so it also takes
    // this branch and needs token 87 and a table spec.
    if (columns == null && (flags & 0xffff) != 0) {
      expect(87);
      flags2 = parseKeyKind();
      spec = parseTableSpec();
    }
    expect(56);
    ValueBuffer names = parseIdentifier2();
    Boolean nameOption = parseOptionalBool();
    Boolean stopOption = parseYesNo();
    // options kept in the high 16 bits are moved down
    if ((flags & ~0xffff) != 0 && flags != Integer.MAX_VALUE) {
      // For example, an option list returning 16 << 16 (0x100000) is passed on as 16.
      // `Integer.MAX_VALUE` is left as is, even though it has high bits set.
      flags = flags >> 16;
    }
    return env.update(pos, flags, hasWhere,
        slots[0], slots[1], slots[2],
        spec, flags2, columns, names, nameOption, stopOption);
  }

  /**
   * Follows the same option and table-spec steps as `parseUpdate`, then requires token 179 and the
   * target names. An optional trailing clause (173, then 176 or 196, then 174) sets `withOption`.
   */
  private final SqlStatement parseInsert() {
    int pos = tokens.pos;
    tokens.next();
    clearSlots();
    int flags = 0;
    ValueBuffer columns = null;
    if (tokens.token == 1) {
      columns = parseNames();
    }
    else {
      flags = parseOptions(slots);
    }
    TableRef spec = null;
    int flags2 = (columns != null) ? 3 : 0;
    if (columns == null && (flags & 0xffff) != 0) {
      expect(87);
      flags2 = parseKeyKind();
      spec = parseTableSpec();
    }
    expect(179);
    ValueBuffer names = parseIdentifier2();
    boolean withOption = false;
    if (tokens.token == 173) {
      expect(173);
      // When neither 176 nor 196 follows 173, the token handed to `expect` depends on whether a
      // column list was read: 196 with columns, 176 without.
      if (tokens.token != 176 && tokens.token != 196) {
        expect(columns != null ? 196 : 176);
      } else {
        tokens.next();
      }
      expect(174);
      withOption = true;
    }
    Boolean nameOption = parseOptionalBool();
    // options kept in the high 16 bits are moved down
    if ((flags & ~0xffff) != 0 && flags != Integer.MAX_VALUE) {
      flags = flags >> 16;
    }
    return env.insert(pos, flags, withOption,
        slots[0], slots[1], slots[2],
        spec, flags2, columns, names, nameOption);
  }

  /**
   * Returns null when token 250 is absent, so callers can tell an omitted clause from an explicit
   * FALSE (198) or TRUE (199).
   */
  private final Boolean parseOptionalBool() {
    Boolean value = null;
    if (tokens.token == 250) {
      tokens.next();
      expect(93);
      switch (tokens.token) {
        case 198:
          value = Boolean.FALSE;
          break;
        case 199:
          value = Boolean.TRUE;
          break;
        default:
          expect(199);
          break;
      }
      // Consumes the value token after the switch, including after the `expect(199)` path.
      tokens.next();
    }
    return value;
  }

  /**
   * Reads a list of one or more entries separated by token 11. Each entry is an identifier or, for
   * token 197, a null placeholder, so every entry keeps its position.
   */
  private final ValueBuffer parseIdentifier2() {
    ValueBuffer names = new ValueBuffer();
    addNameOrNull(names);
    while (tokens.token == 11) {
      tokens.next();
      addNameOrNull(names);
    }
    return names;
  }

  private final void addNameOrNull(ValueBuffer names) {
    if (tokens.token == 197) {
      tokens.next();
      names.add((Identifier) null);
    } else {
      names.add(parseIdentifier());
    }
  }

  /**
   * Consumes and returns 2 for tokens 203, 204, 205 and 249, and consumes token 84 returning 1.
   * Any other token also yields 1 but is left unconsumed.
   */
  private int parseKeyKind() {
    switch (tokens.token) {
      case 84:
        tokens.next();
        return 1;
      case 203:
      case 204:
      case 205:
      case 249:
        tokens.next();
        return 2;
    }
    return 1;
  }

  private final TableRef parseTableSpec() {
    return parseTableRef().toTableRef();
  }

  /**
   * Parses a comma separated option list, filling the three column list slots.
   *
   * @return Option bits, or Integer.MAX_VALUE for the ALL form
   */

  private final int parseOptions(ValueBuffer[] cols) {
    // The ALL form returns at once, so it never reaches the mixed-group check below and carries no
    // column lists; `cols` keeps whatever `clearSlots` left.
    int startPos = tokens.pos;
    if (tokens.token == 79) {
      tokens.next();
      if (tokens.token == 180) {
        tokens.next();
      }
      return Integer.MAX_VALUE;
    }
    // `condBit` gathers the bits of every item. Within one item, `bits` holds a low-group value
    // and `lastBit` a high-group value.
    int condBit = 0, bits = 0, lastBit = 0;
    ValueBuffer where = null, push = null, include = null;
    boolean more = true;
    do {
      // Each item token sets either `bits` (values 2 to 512) or `lastBit` (values 1 to 64); any
      // other token goes to `expect(55)`.
      switch (tokens.token) {
        case 55:
          bits = 2;
          break;
        case 83:
          lastBit = 16;
          break;
        case 88:
          lastBit = 32;
          break;
        case 103:
          bits = 16;
          break;
        case 105:
          bits = 8;
          break;
        case 107:
          bits = 4;
          break;
        case 170:
          bits = 32;
          break;
        case 186:
          lastBit = 8;
          break;
        case 191:
          lastBit = 64;
          break;
        case 194:
          bits = 512;
          break;
        case 195:
          lastBit = 1;
          break;
        case 201:
          lastBit = 2;
          break;
        default:
          expect(55);
          break;
      }
      tokens.next();
      // A `lastBit` of 16 (token 83) is refined by the next token: 175 gives 256 and 193 gives
      // 128. The next token is consumed only when it matched.
      if (lastBit == 16) {
        switch (tokens.token) {
          case 175:
            lastBit = 256;
            break;
          case 193:
            lastBit = 128;
            break;
          default:
            break;
        }
        if (lastBit != 16) {
          tokens.next();
        }
      }
      // A parenthesized name list is allowed only after bit values 8, 16 and 32. Repeated lists
      // for the same option are appended to one buffer through `mergeBuffers`.
      if (tokens.token == 13) {
        ValueBuffer vb = parseParenNames();
        switch (bits) {
          case 8:
            push = mergeBuffers(push, vb);
            break;
          case 16:
            where = mergeBuffers(where, vb);
            break;
          case 32:
            include = mergeBuffers(include, vb);
            break;
          default:
            expect((bits != 0) ? 87 : 179);
            break;
        }
        // The shift marks that the option carried a column list: 8 becomes 64, 16 becomes 128 and
        // 32 becomes 256.
        bits = bits << 3;
      }
      // options of the second group are kept in the high 16 bits
      if (lastBit != 0) {
        // For example, token 88 sets `lastBit` to 32, so `bits` becomes 32 << 16 = 0x200000 and
        // replaces any low value from this item. `lastBit` is cleared so the next item starts
        // fresh.
        bits = lastBit << 16;
        lastBit = 0;
      }
      condBit |= bits;
      // The list continues only while items are separated by token 11.
      more = (tokens.token == 11);
      if (more) {
        tokens.next();
      }

    }
    while (more);
    cols[0] = where;
    cols[1] = push;
    cols[2] = include;
    // Mixing the groups raises error 3089 at the list start. For example, tokens 55 and 195 give 2
    // | 0x10000, which has both halves nonzero.
    if ((condBit & ~0xffff) != 0 && (condBit & 0xffff) != 0) {
      QueryError.raiseError3089(startPos);
    }
    return condBit;
  }

  /**
   * Allocates the array on first use; later calls null the three entries in place, so the same
   * array object stays in `slots`.
   */
  private final void clearSlots() {
    if (slots == null)
      slots = new ValueBuffer[3];
    else {
      slots[0] = null;
      slots[1] = null;
      slots[2] = null;
    }
  }

  /**
   * With no existing buffer, `src` itself is returned. Otherwise `src` is appended to `dest`,
   * which is changed in place.
   */
  private ValueBuffer mergeBuffers(ValueBuffer dest, ValueBuffer src) {
    if (dest == null) {
      return src;
    }
    dest.appendAll(src);
    return dest;
  }

  /**
   * Returns one bit. The first form, after tokens 183 and 184, yields 1, 2, 4 or 8; the second
   * form, led by 185, yields 16 or 32. So results fall either in the low four bits or in bits 4 to
   * 5.
   */
  private int parseLockMode() {
    int bit = 0;
    if (tokens.token == 183) {
      tokens.next();
      expect(184);
      switch (tokens.token) {
        case 185:
          tokens.next();
          if (tokens.token == 245) {
            tokens.next();
            bit = 1;
          } else {
            expect(246);
            bit = 2;
          }
          break;
        case 247:
          tokens.next();
          expect(185);
          bit = 4;
          break;
        case 248:
          tokens.next();
          bit = 8;
          break;
        default:
          expect(248);
      }
    } else {
      expect(185);
      if (tokens.token == 187) {
        tokens.next();
        bit = 1 << 4;
      } else {
        expect(186);
        bit = 1 << 5;
      }
    }
    return bit;
  }

  /**
   * The token after the leading one picks the mode. Token 193 gives 256, with an optional table
   * name unless token 200 follows. Token 159 gives 64 for 87 and 128 for 161. Token 182 gives a
   * comma list of lock modes.
   */
  private final SqlStatement parseCountOption() {
    int pos = tokens.pos;
    int mode = 0;
    Identifier table = null;
    tokens.next();
    // After token 193, token 200 is consumed and leaves `table` null; any other token is read as
    // the table name.
    if (tokens.token == 193) {
      tokens.next();
      if (tokens.token == 200) {
        tokens.next();
      } else {
        table = parseIdentifier();
      }
      mode = 1 << 8;
    } else if (tokens.token == 159) {
      tokens.next();
      if (tokens.token == 87) {
        mode = 1 << 6;
      } else if (tokens.token == 161) {
        mode = 1 << 7;
      } else {
        expect(87);
      }
      // The token after 159 is consumed here once `mode` is chosen.
      tokens.next();
    } else if (tokens.token == 182) {
      tokens.next();
      mode = parseLockMode();
      while (tokens.token == 11) {
        tokens.next();
        int bit2 = parseLockMode();
        // the low four bits and bits 4-5 are replaced separately
        if (bit2 <= 0xf)
          mode = (mode & ~0xf) + bit2;
        else
          mode = (mode & ~0x30) + bit2;
      }
    } else {
      expect(159);
    }
    return env.countOption(pos, mode, table);
  }

  /**
   * Consumes the leading token and an optional token 160; it differs from `parseEmptyStatement`
   * only in the `env` factory it calls.
   */
  private final SqlStatement parseNoopStatement() {
    int pos = tokens.pos;
    tokens.next();
    if (tokens.token == 160) {
      tokens.next();
    }
    return env.noop(pos);
  }

  private final SqlStatement parseEmptyStatement() {
    int pos = tokens.pos;
    tokens.next();
    if (tokens.token == 160) {
      tokens.next();
    }
    return env.emptyStatement(pos);
  }

  /**
   * Expects the form: leading token, 13, expression, 59, SQL type, 14. The expression and type go
   * to `env.enclosed`.
   */
  Expr parseUnsupported() {
    int pos = tokens.pos;
    tokens.next();
    expect(13);
    Expr ref = parseExpression();
    expect(59);
    TypedRefExpr sp = parseSqlType();
    expect(14);

    return env.enclosed(pos, ref, sp);
  }

  final TypedRefExpr parseSqlType() {
    // `operator` is saved before `parseTypeCode` consumes the type token, so the case 7 branch
    // below can still tell which token spelled the type.
    int start = tokens.pos, operator = tokens.token;
    Identifier id = tokens.identifier;
    int sqlType = parseTypeCode();
    // `parseTypeCode` returns 0 for an unknown token, so error 3099 reports the original
    // identifier at the type's start.
    if (sqlType <= 0) {
      QueryError.raiseError3099(start, id);
    }
    String method = null;
    int precision = -1, scale = -1;
    // The optional parenthesized suffix is either a string (token 2), optionally followed by one
    // integer, or one or two integers. `precision` and `scale` stay -1 when not given.
    if (tokens.token == 13) {
      tokens.next();
      if (tokens.token == 2) {
        method = tokens.text;
        tokens.next();
        if (tokens.token == 11) {
          tokens.next();
          precision = readInt();
        }
      } else {
        precision = readInt();
        if (tokens.token == 11) {
          tokens.next();
          scale = readInt();
        }
      }
      expect(14);
    }
    String typeMethod = null;
    int length = -1;
    int typeScale = -1;
    int enumId = 0;
    switch (sqlType) {
      case 7:
        // a precision given with token 40 selects the narrower or wider type
        if (operator == 40 && precision > 0) {
          // Example: precision 10 selects type 6, 30 keeps type 7, and 60 raises error 3030.
          // Without a positive precision, or for other type tokens, type 7 is kept.
          if (precision <= 23) {
            sqlType = 6;
            break;
          }
          if (precision <= 52) {
            sqlType = 7;
            break;
          }
          QueryError.raiseError3030(start);
        }
        break;
      case 10:
        length = precision;
        typeScale = scale;
        break;
      case 11:
        // more than one bit is stored as bytes
        if (precision > 1) {
          sqlType = 12;
          // Example: precision 12 becomes type 12 with length (12 + 7) / 8 = 2. Precision 1, or -1
          // when absent, keeps type 11 with length -1.
          length = (precision + 7) / 8;
        }
        break;
      // For types 12 and 16, the second number read in parentheses goes into `enumId`, not into a
      // scale.
      case 12:
      case 16:
        length = precision;
        enumId = scale;
        break;
      // For type 17, the string from the parentheses becomes `typeMethod` and the first integer
      // becomes `enumId`.
      case 17:
        typeMethod = method;
        enumId = precision;
        break;
      default:
        break;
    }
    return new TypedRefExpr(start, sqlType, typeMethod, enumId, length, typeScale);
  }

  /**
   * Maps the current token to a type code, consuming it even when it is unknown and 0 is returned.
   * Some tokens also consume an optional next token: 50 after 37, 38 or 110, and 51 after 39.
   * After 232, token 36 yields 16, 238 yields 12, and anything else yields 5 with nothing more
   * consumed.
   */
  private final int parseTypeCode() {
    int start = tokens.pos, ident = tokens.token;
    Identifier id = tokens.identifier;
    tokens.next();
    switch (ident) {
      case 36:
      case 240:
      case 242:
        return 16;
      case 37:
      case 38:
        if (tokens.token == 50) {
          tokens.next();
        }
        return 16;
      case 39:
        if (tokens.token == 51) {
          tokens.next();
        }
        return 7;
      case 40:
        return 7;
      case 41:
      case 42:
        return 4;
      case 43:
      case 231:
        return 3;
      case 44:
      case 45:
      case 46:
      case 236:
        return 10;
      case 47:
        return 13;
      case 48:
        return 14;
      case 49:
        return 15;
      case 110:
        if (tokens.token == 50) {
          tokens.next();
        }
        return 11;
      case 111:
        return 6;
      case 229:
        return 11;
      case 230:
      case 234:
        return 2;
      case 232:
        switch (tokens.token) {
          case 36:
            tokens.next();
            return 16;
          case 238:
            tokens.next();
            return 12;
          default:
            return 5;
        }
      case 233:
      case 235:
        return 5;
      case 237:
      case 238:
      case 239:
      case 241:
        return 12;
      case 243:
        return 17;
    }
    return 0;
  }

  /**
   * Adds the name to `bDs` and a flag to `pf`, so the two buffers stay aligned by index. The flag
   * is true only for token 90; a trailing 89 or 90 is consumed.
   */
  private final void readFlaggedName(ValueBuffer bDs, ValueBuffer pf) {
    bDs.addName(parseIdentifier().toString());
    boolean desc = (tokens.token == 90);
    if (tokens.token == 90 || tokens.token == 89) {
      tokens.next();
    }
    pf.addFlag(desc);
  }

  /**
   * Reads one or more flagged names, separated by token 11, between tokens 13 and 14.
   */
  private final void readParenNames(ValueBuffer target, ValueBuffer prefix) {
    expect(13);
    readFlaggedName(target, prefix);
    while (tokens.token == 11) {
      tokens.next();
      readFlaggedName(target, prefix);
    }
    expect(14);
  }

  /**
   * Parses an expression that may be preceded by a minus sign, or null for token 52.
   */

  private final Expr parseOptionalExpr() {
    Expr defaultValue;
    // Token 52 is consumed and gives null, which callers pass on as an absent value.
    if (tokens.token == 52) {
      tokens.next();
      return null;
    } else if (tokens.token == 31) {
      int pos = tokens.pos;
      tokens.next();
      switch (tokens.token) {
        case 3:
        case 4:
        case 5:
        case 6:
          tokens.longValue = -tokens.longValue;
          break;
        case 7:
        case 8:
          tokens.doubleValue = -tokens.doubleValue;
          break;
        case 9:
          tokens.decimalValue = tokens.decimalValue.negate();
          break;
        default:
          QueryError.raiseError3037(pos, KeywordTable.tokenName(31));
      }
    }
    defaultValue = parseExpression();
    return defaultValue;
  }

  private final void addOrCreate(Vector a, Object val) {
    if (a == null) {
      a = new Vector();
    }
    a.addElement(val);
  }

  /**
   * Wraps the single name in a buffer and appends one sort descriptor; `desc` and its negation
   * fill the two flag arguments.
   */
  private final void addSortKey(Identifier table, Vector used, Identifier name, boolean desc) {
    ValueBuffer alt = new ValueBuffer();
    alt.addName(name.toString());
    used.addElement(DataStoreModel.createSortDescriptor(table, desc, !desc, false, alt, null));
  }

  /**
   * An optional token 129 and name come first. Then token 85 adds an ascending sort, 134 (with an
   * optional 127) a descending one, and 170 a foreign key built from a one-name buffer. For any
   * other token, only the optional name is consumed.
   */
  private final void addSortItem(Identifier table, Vector sortKeys, Vector lookups) {
    Identifier name = null;
    if (tokens.token == 129) {
      tokens.next();
      name = parseIdentifier();
    }
    switch (tokens.token) {
      case 85:
        tokens.next();
        addSortKey(name, sortKeys, table, false);
        break;
      case 134:
        tokens.next();
        if (tokens.token == 127) {
          tokens.next();
        }
        addSortKey(name, sortKeys, table, true);
        break;
      case 170:
        ValueBuffer bDs = new ValueBuffer();
        bDs.addName(table.toString());
        addAssignment(name, bDs, lookups);
        break;
    }
  }

  /**
   * Reads a column name and type, then loops over attribute tokens until one is not recognized.
   * That token is left for the caller. A repeated attribute overwrites the earlier value.
   */
  private final Expr parseSelectBody(Vector sorts, Vector lookups) {
    int s = tokens.pos;
    Identifier baseName = parseIdentifier();
    TypedRefExpr sqlType = parseSqlType();
    Boolean notNull = null;
    Boolean indexed = null;
    boolean cont = true;
    int bucketSize = -1;
    Expr npos = null;
    do {
      switch (tokens.token) {
        case 35:
          tokens.next();
          bucketSize = parseIntLiteral();
          break;
        case 52:
          tokens.next();
          notNull = Boolean.FALSE;
          break;
        case 58:
          tokens.next();
          expect(52);
          notNull = Boolean.TRUE;
          break;
        case 85:
        case 129:
        case 134:
        case 170:
          addSortItem(baseName, sorts, lookups);
          break;
        // After token 108, token 148 marks the column indexed; otherwise a possibly negated
        // expression is read into `npos`.
        case 108:
          tokens.next();
          if (tokens.token == 148) {
            tokens.next();
            indexed = Boolean.TRUE;
          } else {
            npos = parseOptionalExpr();
          }
          break;
        case 148:
          tokens.next();
          indexed = Boolean.TRUE;
          break;
        default:
          cont = false;
      }
    }
    while (cont);

    // This form passes false for keys and null for alias; only `parseExprWithFlags` supplies
    // those.
    return env.columnDefinition(s, baseName, sqlType, npos, false, notNull, indexed, null, bucketSize);
  }

  /**
   * @return The integer read, or -1 if no integer follows
   */
  private final int parseIntLiteral() {
    // Accepts integer tokens 3 to 5 only. The (int) cast keeps the low 32 bits of the long value.
    int val = -1;
    switch (tokens.token) {
      case 3:
      case 4:
      case 5:
        val = (int) tokens.longValue;
        tokens.next();
        break;
      default:
        expect(5);
    }
    return val;
  }

  /**
   * After the leading token, the next token picks the statement kind. When called from a procedure
   * body (`schemaChanging` false), token 175 is handed to `expect(84)` rather than starting
   * another procedure body.
   */
  private final SqlStatement parseDdl(boolean schemaChanging) {
    int start = tokens.pos;
    tokens.next();
    switch (tokens.token) {
      case 84:
        return parseSelect(start);
      case 85:
      case 86:
      case 227:
        return parseTableDef(start);
      case 112:
        return parseCreate(start, false, true);
      case 165:
      case 193:
        return parseDeclare(start);
      case 175:
        if (!schemaChanging)
          expect(84);
        return parseProcedureBody(start);
      case 203:
      case 204:
      case 205:
      case 249:
        return parseAlterOrSet(start);
      case 252:
        return parseTriggerDef(start);
    }
    expect(84);
    return null;
  }

  /**
   * After required token 228, an identifier-class token becomes an identifier value and
   * expression-class tokens (18, 21) are parsed as an expression. Any other class yields null and
   * is not consumed.
   */
  private final Expr parseExprOperand() {
    expect(228);
    Expr newValue = null;
    switch (tokens.tokenClass) {
      case 1:
        newValue = env.identifierValue(tokens.pos, tokens.identifier.toString());
        tokens.next();
        break;
      case 18:
      case 21:
        newValue = parseExpression();
        break;
    }
    return newValue;
  }

  /**
   * Token 193 marks the input form, which takes no value. The other form must be followed by a
   * value operand starting with token 228.
   */
  private final SqlStatement parseDeclare(int start) {
    boolean input = (tokens.token == 193);
    tokens.next();
    Identifier name = parseIdentifier();
    Expr toSet = null;
    if (!input) {
      toSet = parseExprOperand();
    }
    return env.declare(start, name, toSet, input, exprs);
  }

  /**
   * `setOrSelect` is true for tokens 205 and 249. After the table, an optional 178 clause, and
   * token 59, the next token must be a string (token 2), or error 3025 names the expected and
   * found tokens.
   */
  private final SqlStatement parseAlterOrSet(int pos) {
    boolean setOrSelect = (tokens.token == 205 || tokens.token == 249);
    Identifier field = null;
    tokens.next();
    RowSource s = parseTableRef();
    if (tokens.token == 178) {
      tokens.next();
      field = parseIdentifier();
    }
    expect(59);
    if (tokens.token != 2) {
      QueryError.raiseError3025(tokens.pos, KeywordTable.tokenName(2), KeywordTable.tokenName(tokens.token));
    }
    Expr expr = parseExpression();
    return env.alterOrSet(pos, s, expr, setOrSelect, field);
  }

  /**
   * Reads the trigger name, then 253 (`after`) or 254, then the event token. Events 107, 105 and
   * 103 give types 5/6, 3/4 and 1/2, odd when `after` is true. Then come 87, the table, 59 and a
   * string.
   */
  private final SqlStatement parseTriggerDef(int pos) {
    TriggerDescriptor trigger = new TriggerDescriptor();
    int triggerType = 1;
    tokens.next();
    trigger.triggerName = parseIdentifier().toString();
    boolean after;
    if (tokens.token == 253) {
      tokens.next();
      after = true;
    } else {
      expect(254);
      after = false;
    }
    if (tokens.token == 107) {
      triggerType = (after) ? 5 : 6;
    } else if (tokens.token == 105) {
      triggerType = (after) ? 3 : 4;
    } else {
      if (tokens.token == 103) {
        triggerType = (after) ? 1 : 2;
      } else
        raiseMismatch(tokens.pos, 103, tokens.token);
    }
    trigger.triggerType = triggerType;
    // The event token is consumed only after the type is chosen; any other token goes to
    // `raiseMismatch` first.
    tokens.next();
    expect(87);
    RowSource tableOn = parseTableRef();
    expect(59);
    expect(2);
    trigger.triggerMethod = tokens.text;
    return env.createTrigger(pos, tableOn, trigger);
  }

  /**
   * Parses nested statements until token 12 or 126 is reached.
   */

  private final SqlStatement parseProcedureBody(int start) {
    // The name and the 178 mode clause are each optional. Tokens 12 and 126 end the body without
    // being consumed, so the caller's separator check still sees them.
    tokens.next();
    Identifier name = null;
    Identifier mode = null;
    if (tokens.tokenClass == 1) {
      name = parseIdentifier();
    }
    if (tokens.token == 178) {
      tokens.next();
      mode = parseIdentifier();
    }
    ExprList statements = ExprList.create();
    for (;;) switch (tokens.token) {
      case 12:
      case 126:
        return env.procedure(start, name, mode, statements);
      case 83:
        statements.add(parseDdl(false));
        continue;
      case 176:
        statements.add(parseInsert());
        continue;
      default:
        // Any other token is handed to `expect(83)`, and the loop then reads the next statement.
        expect(83);
        continue;
    }
  }

  private final SqlStatement parseCreate(int index, boolean createRQ, boolean implied) {
    // The mark lets `tokens.textSince(s)` rebuild the whole command text after the leading token
    // is consumed.
    int s = tokens.mark();
    // With `implied` false, no definition list is made and null is stored in `schemas`.
    ExprList alt = implied ? ExprList.create() : null;
    tokens.next();
    RowSource tb = parseTableRef();
    // collects definitions while the query is parsed
    schemas = alt;
    ValueBuffer columns = null;
    if (tokens.token == 13) {
      columns = parseParenNames();
    }
    expect(59);
    RowSource query = parseSetExpr(false);
    boolean ifNotExists = false;
    if (tokens.token == 173) {
      tokens.next();
      expect(172);
      expect(174);
      ifNotExists = true;
    }
    // Cleared after the query and trailing clause, so later parsing does not add to this
    // statement's list.
    schemas = null;
    // The text since the mark does not include the leading word, so "CREATE " is put in front of
    // it.
    String command = "CREATE " + tokens.textSince(s);
    return env.create(index, tb, query, command, columns, alt, ifNotExists, createRQ);
  }

  /**
   * Optional token 85 (`multi`) and then optional 227 (`view`) must come in that order. Then 86,
   * the index name, 87, the table and a parenthesized flagged-name list; `fns` is passed as false.
   */
  private final SqlStatement parseTableDef(int start) {
    boolean multi = false;
    boolean fns = false;
    boolean view = false;
    if (tokens.token == 85) {
      multi = true;
      tokens.next();
    }
    if (tokens.token == 227) {
      view = true;
      tokens.next();
    }
    expect(86);
    Identifier code = parseIdentifier();
    expect(87);
    RowSource tb = parseTableRef();
    ValueBuffer sortKeys = new ValueBuffer();
    ValueBuffer vals = new ValueBuffer();
    readParenNames(sortKeys, vals);

    return env.tableDefinition(start, tb, DataStoreModel.createSortDescriptor(code, fns, multi, view, sortKeys, vals));
  }

  /**
   * Reads a parenthesized list whose first item is a column definition; empty parentheses give no
   * keys. After each comma, 58 then 192 clears `appending`, 192 sets it, 85, 129, 134 or 168 adds
   * a relation clause, and anything else is another column.
   */
  private final SqlStatement parseSelect(int s) {
    tokens.next();
    RowSource tb = parseTableRef();
    expect(13);
    boolean appending = false;
    ExprList keys = ExprList.create();
    Vector sorts = new Vector();
    Vector lookups = new Vector();

    if (tokens.token != 14) {
      keys.add(parseSelectBody(sorts, lookups));
      while (tokens.token == 11) {
        tokens.next();
        switch (tokens.token) {
          case 58:
            tokens.next();
            expect(192);
            appending = false;
            break;
          case 85:
          case 129:
          case 134:
          case 168:
            parseRelationClause(tb, sorts, lookups);
            break;
          case 192:
            tokens.next();
            appending = true;
            break;
          default:
            keys.add(parseSelectBody(sorts, lookups));
        }
      }
    }
    expect(14);
    return env.select(s, tb, keys, sorts, lookups, appending);
  }

  private final Expr parseExprWithFlags(int pos, Identifier name) {
    TypedRefExpr sqlType = null;
    Expr npos = null;
    Identifier alias = null;
    int bucketSize = -1;
    Boolean expandable = null;
    Boolean indexed = null;
    boolean keys = false;
    Boolean notNull = null;
    // `expandable` is null only on the first pass. An unrecognized first token is parsed as a bare
    // type; on later passes such a token sets it to FALSE and ends the loop.
    while (expandable != Boolean.FALSE) {
      switch (tokens.token) {
        case 35:
          tokens.next();
          bucketSize = parseIntLiteral();
          break;
        case 52:
          tokens.next();
          notNull = Boolean.FALSE;
          break;
        case 58:
          tokens.next();
          expect(52);
          notNull = Boolean.TRUE;
          break;
        // Token 88 followed by 148 consumes both and sets `indexed` to FALSE. Otherwise token 108
        // is required and `keys` becomes true.
        case 88:
          tokens.next();
          if (tokens.token == 148) {
            expect(148);
            indexed = Boolean.FALSE;
            break;
          }
          expect(108);
          keys = true;
          break;
        case 106:
          tokens.next();
          expect(108);
          npos = parseOptionalExpr();
          break;
        case 148:
          tokens.next();
          indexed = Boolean.TRUE;
          break;
        // Token 191 is consumed and then requires token 179, so both 191 179 and a bare 179
        // introduce the alias.
        case 191:
          tokens.next();
          // falls through
        case 179:
          expect(179);
          alias = parseIdentifier();
          break;
        case 244:
          tokens.next();
          sqlType = parseSqlType();
          break;
        default:
          // only the first item may be a bare type
          if (expandable == null) {
            sqlType = parseSqlType();
          } else
            expandable = Boolean.FALSE;
      }
      if (expandable == null) {
        expandable = Boolean.TRUE;
      }
    }
    return env.columnDefinition(pos, name, sqlType, npos, keys, notNull, indexed, alias, bucketSize);
  }

  /**
   * After token 84 and the target table, reads clauses separated by token 11 and returns as soon
   * as a clause is not followed by one. An unrecognized clause token consumes nothing and, unless
   * it is 11, ends the statement.
   */
  private final SqlStatement parseMergeClauses(int s) {
    Boolean notNull = null;
    expect(84);
    RowSource target = parseTableRef();
    RowSource source = null;
    Vector sorts = new Vector();
    Vector lookups = new Vector();
    Vector mergeKeys = new Vector();
    Vector mergeFlags = new Vector();
    ExprList keys = ExprList.create();
    Vector mergePrefix = new Vector();
    ExprList distinctSpec = ExprList.create();
    for (;;) {
      switch (tokens.token) {
        case 58:
          tokens.next();
          expect(192);
          notNull = Boolean.FALSE;
          break;
        case 88: {
          int pos = tokens.pos;
          tokens.next();
          // After 88 129, `mergeKeys` and `mergeFlags` get one entry each, so they stay aligned.
          // The flag is TRUE for 133, FALSE for 132 and null when neither follows.
          if (tokens.token == 129) {
            tokens.next();
            mergeKeys.addElement(parseIdentifier().toString());
            Boolean flag = null;
            if (tokens.token == 132 || tokens.token == 133) {
              flag = (tokens.token == 133) ? Boolean.TRUE
                          : Boolean.FALSE;
              tokens.next();
            }
            mergeFlags.addElement(flag);
            break;
          }
          accept(131);
          mergePrefix.addElement(parseIdentifier().toString());
          break;
        }
        case 128: {
          int pos = tokens.pos;
          tokens.next();
          accept(131);
          // The position is taken before the leading token is consumed, so the column definition
          // reports the clause start.
          distinctSpec.add(parseExprWithFlags(pos, parseIdentifier()));
          break;
        }
        case 130:
          tokens.next();
          switch (tokens.token) {
            case 85:
            case 129:
            case 134:
            case 168:
              parseRelationClause(target, sorts, lookups);
              break;
            default:
              accept(131);
              keys.add(parseSelectBody(sorts, lookups));
              break;
          }
          break;
        case 191:
          tokens.next();
          // falls through
        case 179: {
          int pos = tokens.pos;
          expect(179);
          source = parseTableRef();
          break;
        }
        case 192:
          tokens.next();
          notNull = Boolean.TRUE;
          break;
        default:
          break;
      }
      if (tokens.token != 11) {
        return env.mergeClauses(s, target, source, keys, mergePrefix, distinctSpec,
            notNull, sorts, lookups, mergeKeys, mergeFlags);
      }
      tokens.next();
    }
  }

  /**
   * Expects token 165, a name, token 106, then a value operand that must start with token 228.
   */
  private final SqlStatement parseInsertValues(int pos) {
    expect(165);
    Identifier name = parseIdentifier();
    expect(106);
    Expr values = parseExprOperand();
    return env.insertValues(pos, name, values, exprs);
  }

  /**
   * Dispatches on the token after the leading one: 84 parses merge clauses, 112 a create with
   * `createRQ` true, and 165 insert values. Any other token goes to `expect(84)`.
   */
  private final SqlStatement parseStatementClause() {
    final int s = tokens.pos;
    tokens.next();
    switch (tokens.token) {
      case 84:
        return parseMergeClauses(s);
      case 112:
        return parseCreate(s, true, true);
      case 165:
        return parseInsertValues(s);
    }
    expect(84);
    return null;
  }

  /**
   * Callers pass their sort vector second and their lookup vector third. So link sorts from 85 and
   * 134 go to the sort vector, and foreign keys from 168 go to the lookup vector.
   */
  private final void parseRelationClause(RowSource newContext, Vector lookups,
                                         Vector sorts) {
    Identifier name = null;
    if (tokens.token == 129) {
      tokens.next();
      name = parseIdentifier();
    }
    switch (tokens.token) {
      case 85:
        addLinkSort(name, lookups, false);
        break;
      case 134:
        addLinkSort(name, lookups, true);
        break;
      case 168:
        addWithNames(name, sorts);
    }
  }

  /**
   * @return The parsed action code, or -1 after a syntax error
   */

  private final int parseOrderFlag() {
    // Token 106 then 52 gives 2, 106 then 108 gives 3, 125 169 and 132 give 0, and 133 gives 1.
    // After 106, the following token is consumed before it is checked.
    switch (tokens.token) {
      case 106:
        tokens.next();
        int flow = tokens.token;
        tokens.next();
        if (flow == 52)
          return 2;
        if (flow == 108)
          return 3;
        expect(52);
        break;
      case 125:
        tokens.next();
        expect(169);
        return 0;
      case 132:
        tokens.next();
        return 0;
      case 133:
        tokens.next();
        return 1;
    }
    expect(133);
    return -1;
  }

  /**
   * Requires token 170, reads the child table and an optional parenthesized name group. Each
   * following 87 clause sets the action for 105 (`cascadeTo`) or 107 (`cascadeFrom`), with later
   * clauses overwriting earlier ones. A trailing 125 172 clears `once`.
   */
  private final void addAssignment(Identifier alias, ValueBuffer pk, Vector children) {
    expect(170);
    RowSource child = parseTableRef();
    ValueBuffer pks = null;
    if (tokens.token == 13) {
      pks = parseNameGroup();
    }
    boolean once = true;
    int cascadeFrom = 0;
    int cascadeTo = 0;
    while (tokens.token == 87) {
      tokens.next();
      int tok = tokens.token;
      switch (tok) {
        case 105:
          tokens.next();
          cascadeTo = parseOrderFlag();
          break;
        case 107:
          tokens.next();
          cascadeFrom = parseOrderFlag();
          break;
        default:
          expect(107);
      }
    }
    if (tokens.token == 125) {
      tokens.next();
      expect(172);
      once = false;
    }
    children.addElement(this.model.createForeignKey(alias, pk, child, pks, cascadeFrom, cascadeTo, once));

  }

  /**
   * Consumes token 168, requires 127, and uses the name group that follows as the key list of the
   * foreign key.
   */
  private final void addWithNames(Identifier table, Vector sorts) {
    tokens.next();
    expect(127);
    addAssignment(table, parseNameGroup(), sorts);
  }

  /**
   * Consumes token 85 or 134; the 134 form (`people` true) also requires 127. `people` and its
   * negation fill the descriptor's two flag arguments.
   */
  private final void addLinkSort(Identifier refField, Vector redirection, boolean people) {
    tokens.next();
    if (people) {
      expect(127);
    }
    ValueBuffer bDs = new ValueBuffer();
    ValueBuffer pf = new ValueBuffer();
    readParenNames(bDs, pf);
    redirection.addElement(DataStoreModel.createSortDescriptor(refField, people, !people, false, bDs, pf));
  }

  private final ValueBuffer parseNameGroup() {
    expect(13);
    ValueBuffer results = new ValueBuffer();
    do {
      results.addName(parseIdentifier().toString());
      // Commas are skipped only when present, and the loop runs while identifier-class tokens
      // follow. So both "(a, b)" and "(a b)" give two names.
      if (tokens.token == 11)
        tokens.next();
    }
    while (tokens.tokenClass == 1);
    expect(14);
    return results;
  }

  /**
   * The token after the leading one selects what is dropped. Arguments are evaluated left to
   * right, so the table is parsed before the optional yes/no flag. Tokens 165 and 193 both drop a
   * variable, with the input flag false and true.
   */
  private final SqlStatement parseDropStatement() {
    int s = tokens.pos;
    tokens.next();
    switch (tokens.token) {
      case 84:
        tokens.next();
        return env.dropTable(s, parseTableRef(), parseYesNo());
      case 86: {
        tokens.next();
        Identifier name = parseIdentifier();
        expect(87);
        return env.dropIndex(s, parseTableRef(), name);
      }
      case 112:
        tokens.next();
        return env.dropView(s, parseTableRef(), parseYesNo());
      case 165: {
        tokens.next();
        Identifier name = parseIdentifier();
        return env.dropVariable(s, name, false, parseYesNo());
      }
      case 175: {
        tokens.next();
        Identifier name = parseIdentifier();
        return env.dropProcedure(s, name, parseYesNo());
      }
      case 193: {
        tokens.next();
        Identifier name = parseIdentifier();
        return env.dropVariable(s, name, true, parseYesNo());
      }
      case 203:
      case 204:
      case 205:
      case 249: {
        // `set` is true only for tokens 205 and 249, matching the test in `parseAlterOrSet`.
        boolean set = (tokens.token == 205 || tokens.token == 249);
        tokens.next();
        return env.dropOption(s, parseTableRef(), set);
      }
      case 252: {
        // Only the trigger name is filled in; the table follows required token 87.
        TriggerDescriptor trigger = new TriggerDescriptor();
        tokens.next();
        trigger.triggerName = parseIdentifier().toString();
        expect(87);
        RowSource trigTab = parseTableRef();
        return env.dropTrigger(s, trigTab, trigger);
      }
      default:
        expect(84);
    }
    return null;
  }

  /**
   * @return TRUE for token 133, FALSE for token 132, otherwise null
   */

  private final Boolean parseYesNo() {
    if (tokens.token == 133) {
      tokens.next();
      return Boolean.TRUE;
    } else if (tokens.token == 132) {
      tokens.next();
      return Boolean.FALSE;
    }
    return null;
  }

  private final SqlStatement parseCall() {
    int pos = tokens.pos;
    int flags = 0;
    FilterNode elem = null;
    // A leading token 146 sets `flags`, so the closing token 147 is required at the end.
    if (tokens.token == 146) {
      flags = 1;
      tokens.next();
    }
    // An expression starting with token 18 or 21, followed by token 27, is turned into the filter
    // node passed with the call.
    if (tokens.token == 18 || tokens.token == 21) {
      elem = parseExpression().asFilterNode();
      expect(27);
    }
    expect(171);
    Expr callExpr = parseQualifiedOrCall();
    RoutineCall call = (callExpr instanceof RoutineCall) ? (RoutineCall) callExpr : null;
    // When the parsed expression is not a `RoutineCall`, `call` stays null and `expect(13)` is
    // called.
    if (call == null) {
      expect(13);
    }
    // an opening token 146 needs its closing token 147
    if (flags != 0) {
      expect(147);
    }
    return env.call(pos, call, elem, exprs);
  }

  private final SqlStatement parseEmptyStub() {
    return new EmptyStatement();
  }

  /**
   * Names are applied only when both arrays exist and their counts match, and only to items still
   * unnamed. For example, with three values and three names where the second is named, only the
   * first and third get names.
   */
  private final void applyNames(ExprList values, String[] columnNames) {
    if (values != null && columnNames != null &&
        values.count == columnNames.length) {
      for (int i = 0; i < values.count; ++i) {
        TableRef colSpec = values.items[i].asTableRef();
        if (colSpec.name == null)
          colSpec.name = Identifier.fromPath(columnNames[i]);
      }
    }
  }

  /**
   * Parses a stored CREATE VIEW and returns its query under the view's name and column names.
   */
  RowSource parseWithNames(String text, String[] columnNames) {
    // Resets the stream with no dialect and clears parser state. The text must start with token 83
    // then 112, or `raiseMismatch` reports it. The result of `parseCreate` is cast to
    // `CreateViewStatement`.
    tokens.reset(text, null);
    reset();
    int s = tokens.pos;
    expect(83);
    if (tokens.token != 112) {
      raiseMismatch(tokens.pos, 112, tokens.token);
    }
    CreateViewStatement result = (CreateViewStatement) parseCreate(s, false, true);
    applyNames(result.columns, columnNames);
    // WITH CHECK OPTION is kept in the view's text; the model hands it to the view's TableRef
    model.objInfo.viewCheckOption = result.checkOption;
    RowSource tab1 = result.definition;
    // The query is renamed to the view's own table name and given its options, so references
    // resolve against the view rather than the query's tables.
    tab1.setAlias(null, result.schema.toTableRef().name, ValueBuffer.valuesOf(result.options));
    return tab1;
  }

  /**
   * Reads statements until token 126. Each must be followed by token 12 unless the end is reached;
   * any extra 12 tokens are skipped. Statements are added to `sc` in source order.
   */
  private final void parseStatements(ExprList sc) {
    while (tokens.token != 126) {
      SqlStatement s;
      switch (tokens.token) {
        case 12:
        case 126:
          // Token 12 here means an empty statement between separators; the stub is added without
          // consuming anything.
          s = parseEmptyStub();
          break;
        case 18:
        case 146:
        case 171:
          s = parseCall();
          break;
        case 55:
          s = parseStatementOrView();
          break;
        case 83:
          s = parseDdl(true);
          break;
        case 88:
          s = parseDropStatement();
          break;
        case 103:
          s = parseCreate(false);
          break;
        case 105:
          s = parseStatementWithList();
          break;
        case 106:
          s = parseCountOption();
          break;
        case 107:
          s = parseSimpleStatement();
          break;
        case 128:
          s = parseStatementClause();
          break;
        case 145:
          s = parseDeclare();
          break;
        case 157:
          s = parseEmptyStatement();
          break;
        case 158:
          s = parseNoopStatement();
          break;
        case 176:
          s = parseInsert();
          break;
        case 177:
          s = parseUpdate();
          break;
        default:
          s = null;
          expect(55);
      }
      if (tokens.token != 126) {
        expect(12);
      }
      sc.add(s);
      while (tokens.token == 12) {
        tokens.next();
      }
    }
  }

  /**
   * Folds comma-separated tables into left-nested joins: a, b, c becomes join(join(a, b), c). The
   * result is wrapped in a query.
   */
  private final SqlStatement parseExprList() {
    int s = tokens.pos;
    RowSource schema = parseTableRef();
    while (tokens.token == 11) {
      tokens.next();
      RowSource right = parseTableRef();
      schema = env.join(0, true, 140, schema, right, null, null);
    }
    return env.query(s, schema, null, 0, null);
  }

  /**
   * Parses a possibly qualified method name and binds its parameters.
   */
  private final SqlStatement parseMethodCall() {
    int s = tokens.pos;
    Identifier table;
    Identifier subId = null;
    Identifier inId = null;
    table = parseIdentifier();

    // Each dot shifts the names left, so a.b.c gives `inId` a, `subId` b and `table` c. `s` moves
    // to the last part's position.
    if (tokens.token == 10) {
      tokens.next();
      s = tokens.pos;
      subId = table;
      table = parseIdentifier();
    }

    if (tokens.token == 10) {
      tokens.next();
      s = tokens.pos;
      inId = subId;
      subId = table;
      table = parseIdentifier();
    }
    FilterNode fn = null;
    SqlMethodsInfo ls = model.getMethodInfo(table, subId, inId);
    boolean op = ls.hasMoreParams();
    int index = 0, j = 0;
    if (op) {
      ls.nextParam();
    }
    // A first parameter of type 6 is skipped, and a following parameter of type 5 becomes the
    // filter reference `fn`, which is also added to the expression list.
    if (op && ls.getParamType() == 6) {
      op = ls.hasMoreParams();
      if (op) {
        ls.nextParam();
      }
    }
    if (op && ls.getParamType() == 5) {
      Identifier id2 = Identifier.fromString(ls.getParamName());
      fn = env.reference(0, id2).asFilterNode();
      addExpr(fn);
      op = ls.hasMoreParams();
      if (op) {
        ls.nextParam();
      }
    }

    ExprList values = ExprList.create();
    while (op) {
      // Parameters of method index 0 each become a reference added to `values`. For a later method
      // index, `index` restarts at each change and each parameter name must match the value at the
      // same position, or error 3109 names the table. Example: method 0 (a, b) and method 1 (a, b)
      // compare positions 0 and 1.
      if (ls.getMethodIndex() == 0) {
        Identifier id = Identifier.fromString(ls.getParamName());
        FilterNode params = env.reference(0, id).asFilterNode();
        addExpr(params);
        values.add(params);
      } else {
        if (j != ls.getMethodIndex()) {
          j = ls.getMethodIndex();
          index = -1;
        }
        index++;
        FilterNode value = values.items[index].asFilterNode();
        if (!value.name.toString().equals(ls.getParamName())) {
          QueryError.raiseError3109(s, table.toString());
        }
      }

      op = ls.hasMoreParams();
      if (op) {
        ls.nextParam();
      }
    }
    // This path sets `state` to 1, which `parse` returns to its caller.
    state = 1;
    RoutineCall call = (RoutineCall) env.routine(s, table, subId, inId, null, values);
    return env.call(s, call, fn, exprs);
  }

  /**
   * Resets the stream with the dialect and clears parser state. `exprs` is stored so statement
   * builders can pass it to `env`. Method index 2 binds a method call, 3 reads a table list, and
   * any other value reads statements.
   */
  int parse(String data, int methodIndex, SqlDialect dialect, ExprList result, ExprList exprs) {
    tokens.reset(data, dialect);
    reset();
    this.exprs = exprs;
    switch (methodIndex) {
      case 2:
        result.add(parseMethodCall());
        break;
      case 3:
        result.add(parseExprList());
        break;
      default:
        parseStatements(result);
    }
    // Anything left before end token 126 raises error 3028 at its position.
    if (tokens.token != 126) {
      QueryError.raiseError3028(tokens.pos);

    }
    // `state` is read before the closing `reset()`, which runs after every parse.
    int result2 = state;
    reset();
    return result2;
  }
}
