package com.borland.datastore.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

/**
 * The SQL scanner, and the table of the keywords and symbols it turns text into. Each token has a
 * code: 1 a name, 2 a string, 3 to 9 a number, 126 the end of the text, and one code per keyword
 * and symbol. Reserved keywords have their code as their class; names and non-reserved keywords
 * have class 1, so a non-reserved keyword can still name a table or column.
 * <p>
 * A position packs the line (high 16 bits, from 1) and the column (low 16 bits, from 1), so 0
 * stays free for an unknown position.
 */
class KeywordTable {
  // The current token. token and pos repeat type and position under the names that the statement
  // half of the parser reads; next() sets both.
  int type, token, tokenClass, position, pos;
  Identifier identifier;
  String text;
  byte[] bytes;
  long longValue;
  double doubleValue;
  BigDecimal decimalValue;

  private String source = "";
  private int index, start, line, lineStart, tokenLine, tokenLineStart;
  private SqlDialect dialect;
  private Locale locale;

  private static final int COUNT = 257;
  private static final String[] WORDS = new String[COUNT];
  private static final boolean[] RESERVED = new boolean[COUNT];
  private static final boolean[] FUNCTION = new boolean[COUNT];
  private static final HashMap CODES = new HashMap();
  private static Identifier[] ids;

  private static void word(int code, String word, boolean reserved) {
    WORDS[code] = word;
    RESERVED[code] = reserved;
    CODES.put(word, Integer.valueOf(code));
  }

  static {
    String[] reserved = {
      "22 OR", "23 AND", "35 POSITION", "36 VARCHAR", "37 CHAR", "38 CHARACTER", "39 DOUBLE", "40 FLOAT",
      "41 INT", "42 INTEGER", "43 SMALLINT", "44 DECIMAL", "45 DEC", "46 NUMERIC", "47 DATE", "48 TIME",
      "49 TIMESTAMP", "50 VARYING", "51 PRECISION", "52 NULL", "53 TRUE", "54 FALSE", "55 SELECT", "56 FROM",
      "57 WHERE", "58 NOT", "59 AS", "60 SUBSTRING", "61 FOR", "62 IN", "63 TRIM", "64 LEADING", "65 TRAILING",
      "66 BOTH", "67 LOWER", "68 UPPER", "69 CHAR_LENGTH", "70 CHARACTER_LENGTH", "71 CURRENT_DATE",
      "72 CURRENT_TIME", "73 CURRENT_TIMESTAMP", "74 CASE", "75 WHEN", "76 THEN", "77 ELSE", "78 END", "79 ALL",
      "80 DISTINCT", "81 IS", "82 UNKNOWN", "83 CREATE", "84 TABLE", "85 UNIQUE", "87 ON", "88 DROP", "89 ASC",
      "90 DESC", "91 BETWEEN", "92 GROUP", "93 BY", "94 HAVING", "95 AVG", "96 SUM", "97 MAX", "98 MIN",
      "99 COUNT", "100 LIKE", "101 ESCAPE", "102 ORDER", "103 INSERT", "104 INTO", "105 UPDATE", "106 SET",
      "107 DELETE", "108 DEFAULT", "109 VALUES", "110 BIT", "111 REAL", "112 VIEW", "113 EXTRACT", "114 YEAR",
      "115 MONTH", "116 DAY", "117 HOUR", "118 MINUTE", "119 SECOND", "120 TIMEZONE_HOUR", "121 TIMEZONE_MINUTE",
      "122 CAST", "125 NO", "127 KEY", "128 ALTER", "129 CONSTRAINT", "130 ADD", "131 COLUMN", "132 RESTRICT",
      "133 CASCADE", "134 PRIMARY", "135 CROSS", "136 JOIN", "137 LEFT", "138 RIGHT", "139 FULL", "140 INNER",
      "141 OUTER", "142 UNION", "143 NATURAL", "144 USING", "151 ABS", "152 SQRT", "156 EXISTS", "157 COMMIT",
      "158 ROLLBACK", "160 WORK", "163 EXCEPT", "164 INTERSECT", "165 USER", "166 ANY", "167 SOME",
      "168 FOREIGN", "169 ACTION", "170 REFERENCES", "172 CHECK", "173 WITH", "174 OPTION", "175 SCHEMA",
      "176 GRANT", "177 REVOKE", "178 AUTHORIZATION", "179 TO", "180 PRIVILEGES", "181 COALESCE",
      "182 TRANSACTION", "183 ISOLATION", "184 LEVEL", "185 READ", "186 WRITE", "187 ONLY", "188 BIT_LENGTH",
      "189 OCTET_LENGTH", "190 NULLIF", "197 PUBLIC", "198 CURRENT_ROLE", "199 CURRENT_USER", "203 PROCEDURE",
      "251 INTERNALROW"};
    String[] other = {
      "86 INDEX", "145 LOCK", "148 AUTOINCREMENT", "149 CONCAT", "150 LENGTH", "159 AUTOCOMMIT", "161 OFF",
      "171 CALL", "191 RENAME", "192 RESOLVABLE", "193 ROLE", "194 EXECUTE", "196 ADMIN", "200 NONE",
      "204 FUNCTION", "205 METHOD", "206 FN", "207 D", "208 T", "209 TS", "211 LCASE", "212 UCASE", "214 LTRIM",
      "215 RTRIM", "216 LOCATE", "218 CURDATE", "219 CURTIME", "220 NOW", "221 DAYOFMONTH", "222 CONVERT",
      "223 IFNULL", "224 TIMESTAMPADD", "225 TIMESTAMPDIFF", "226 OJ", "228 PASSWORD", "229 BOOLEAN",
      "230 TINYINT", "231 SHORT", "232 LONG", "233 BIGINT", "234 BYTE", "236 BIGDECIMAL", "237 BINARY",
      "238 VARBINARY", "239 LONGVARBINARY", "240 LONGVARCHAR", "241 BLOB", "242 CLOB", "243 OBJECT",
      "245 UNCOMMITTED", "246 COMMITTED", "247 REPEATABLE", "248 SERIALIZABLE", "250 GRANTED", "252 TRIGGER",
      "253 BEFORE", "254 AFTER"};
    for (int i = 0; i < reserved.length; i++) {
      int sp = reserved[i].indexOf(' ');
      word(Integer.parseInt(reserved[i].substring(0, sp)), reserved[i].substring(sp + 1), true);
    }
    for (int i = 0; i < other.length; i++) {
      int sp = other[i].indexOf(' ');
      word(Integer.parseInt(other[i].substring(0, sp)), other[i].substring(sp + 1), false);
    }
    int[] functions = {35, 60, 63, 67, 68, 69, 70, 95, 96, 97, 98, 99, 113, 122, 149, 150, 151, 152, 181, 188,
                       189, 190, 211, 212, 214, 215, 216, 218, 219, 220, 221, 222, 223, 224, 225};
    for (int i = 0; i < functions.length; i++)
      FUNCTION[functions[i]] = true;
  }

  /**
   * Interns the keywords. Identifier calls this once its buffers exist.
   */
  static void initialize() {
    if (ids != null)
      return;
    Identifier[] made = new Identifier[COUNT];
    for (int i = 0; i < COUNT; i++)
      if (WORDS[i] != null)
        made[i] = Identifier.fromString(WORDS[i]);
    ids = made;
  }

  private static Identifier[] ids() {
    if (ids == null) {
      // Loading Identifier runs initialize.
      Identifier.fromString("");
      initialize();
    }
    return ids;
  }

  // ------------------------------ the table

  /**
   * The keyword of a code, or null for a symbol or a token class. SQL text writes the symbols it
   * has no keyword for itself, except these operators.
   */
  static Identifier lookup(int code) {
    if (code == 12 || (code >= 24 && code <= 29) || code == 146 || code == 147)
      return Identifier.fromString(tokenName(code));
    return (code >= 0 && code < COUNT) ? ids()[code] : null;
  }

  /**
   * The name of a code: its keyword, or the text of a symbol such as *.
   */
  static Identifier keyword(int code) {
    Identifier id = lookup(code);
    return (id != null || code < 10 || code == 126) ? id : Identifier.fromString(tokenName(code));
  }

  static Identifier identifier(int code) {
    return keyword(code);
  }

  static Identifier getIdentifier(int code) {
    return lookup(code);
  }

  /**
   * The name a keyword stands for when it ends a qualified name, as * does in t.*.
   */
  static Identifier keywordIdentifier(int code) {
    return keyword(code);
  }

  /**
   * The text of a token code for messages: a keyword, a symbol, or the kind of token.
   */
  static String tokenName(int code) {
    if (code >= 0 && code < COUNT && WORDS[code] != null)
      return WORDS[code];
    switch (code) {
      case 1: return "identifier";
      case 2: return "string";
      case 3: case 4: case 5: case 6: case 7: case 8: case 9: return "number";
      case 10: return ".";
      case 11: return ",";
      case 12: return ";";
      case 13: return "(";
      case 14: return ")";
      case 18: return "?";
      case 21: return ":";
      case 24: return "<>";
      case 25: return "<";
      case 26: return "<=";
      case 27: return "=";
      case 28: return ">=";
      case 29: return ">";
      case 30: return "+";
      case 31: return "-";
      case 32: return "*";
      case 33: return "/";
      case 34: return "||";
      case 123: case 124: return "binary";
      case 126: return "end of statement";
      case 146: return "{";
      case 147: return "}";
    }
    return String.valueOf(code);
  }

  static String getKeyword(int code) {
    return tokenName(code);
  }

  private static int codeOf(Identifier id) {
    if (id == null)
      return 0;
    Integer code = (Integer) CODES.get(id.toString());
    return (code == null) ? 0 : code.intValue();
  }

  /**
   * True for a reserved word, which must be quoted to be used as a name.
   */
  static boolean isKeyword(String name) {
    Integer code = (Integer) CODES.get(name);
    return code != null && RESERVED[code.intValue()];
  }

  static boolean isNonFunctionKeyword(Identifier id) {
    int code = codeOf(id);
    return code > 0 && !FUNCTION[code];
  }

  static boolean isFunction(Identifier id) {
    return FUNCTION[codeOf(id)];
  }

  static boolean isComparison(Identifier id) {
    switch (codeOf(id)) {
      case 22: case 23: case 58: case 62: case 81: case 91: case 100:
        return true;
    }
    return false;
  }

  static int lineOf(int position) {
    return position >>> 16;
  }

  static int columnOf(int position) {
    return position & 0xffff;
  }

  /**
   * The code of the next reserved word after index, or -1 after the last.
   */
  static int nextIndex(int index) {
    for (int i = index + 1; i < COUNT; i++)
      if (RESERVED[i])
        return i;
    return -1;
  }

  static String wordAt(int index) {
    return WORDS[index];
  }

  // ------------------------------ scanning

  void open(String sql, SqlDialect dialect) {
    this.source = (sql == null) ? "" : sql;
    this.dialect = dialect;
    index = 0;
    line = 1;
    lineStart = 0;
    next();
  }

  void reset(String sql, SqlDialect dialect) {
    open(sql, dialect);
  }

  void configure(SqlDialect dialect, Locale locale) {
    this.dialect = dialect;
    this.locale = locale;
  }

  int[] createMark() {
    return new int[3];
  }

  /**
   * Saves the scanner at the current token, into buf when given.
   */
  int[] mark(int[] buf) {
    if (buf == null)
      buf = createMark();
    buf[0] = start;
    buf[1] = tokenLine;
    buf[2] = tokenLineStart;
    return buf;
  }

  /**
   * The offset where the current token starts, for textSince.
   */
  int mark() {
    return start;
  }

  void restore(int[] mark) {
    index = mark[0];
    line = mark[1];
    lineStart = mark[2];
    next();
  }

  /**
   * The text from a mark up to the current token.
   */
  String textSince(int mark) {
    return source.substring(mark, start).trim();
  }

  /**
   * True when the current token is the given word, in any case.
   */
  boolean accepts(String word) {
    return identifier != null && index - start == word.length()
        && source.regionMatches(true, start, word, 0, word.length());
  }

  private void set(int code, int cls) {
    type = token = code;
    tokenClass = cls;
  }

  private char peek(int at) {
    return (at < source.length()) ? source.charAt(at) : '\0';
  }

  /**
   * Reads the next token, skipping blanks and comments.
   */
  final void next() {
    // text stays until the next string: the parser reads it after it has moved past the string
    identifier = null;
    bytes = null;
    skipBlanks();
    start = index;
    tokenLine = line;
    tokenLineStart = lineStart;
    position = pos = (line << 16) | ((index - lineStart + 1) & 0xffff);
    if (index >= source.length()) {
      set(126, 126);
      return;
    }
    char c = source.charAt(index);
    if ((c == 'X' || c == 'x') && peek(index + 1) == '\'') {
      index++;
      String hex = readQuoted('\'');
      bytes = new byte[hex.length() / 2];
      try {
        for (int i = 0; i < bytes.length; i++)
          bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      } catch (NumberFormatException e) {
        QueryError.raiseError3043(position);
      }
      if (hex.length() % 2 != 0)
        QueryError.raiseError3043(position);
      set(123, 123);
    } else if (Character.isLetter(c) || c == '_') {
      int from = index;
      while (index < source.length() && isNamePart(source.charAt(index)))
        index++;
      identifier = Identifier.intern(source.substring(from, index));
      Integer code = (Integer) CODES.get(identifier.toString());
      if (code == null)
        set(1, 1);
      else
        set(code.intValue(), RESERVED[code.intValue()] ? code.intValue() : 1);
    } else if (c == '"') {
      identifier = Identifier.fromString(readQuoted('"'));
      set(1, 1);
    } else if (c == '\'') {
      text = readQuoted('\'');
      set(2, 2);
    } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(index + 1)))) {
      readNumber();
    } else if (c == ':') {
      // a named marker: the name follows as a token of its own
      index++;
      set(21, 21);
    } else {
      index++;
      int code;
      switch (c) {
        case '.': code = 10; break;
        case ',': code = 11; break;
        case ';': code = 12; break;
        case '(': code = 13; break;
        case ')': code = 14; break;
        case '?': code = 18; break;
        case '=': code = 27; break;
        case '+': code = 30; break;
        case '-': code = 31; break;
        case '*': code = 32; break;
        case '/': code = 33; break;
        case '{': code = 146; break;
        case '}': code = 147; break;
        case '<':
          code = (peek(index) == '=') ? 26 : (peek(index) == '>') ? 24 : 25;
          if (code != 25)
            index++;
          break;
        case '>':
          code = (peek(index) == '=') ? 28 : 29;
          if (code == 28)
            index++;
          break;
        case '!':
        case '|':
          if (peek(index) != ((c == '!') ? '=' : '|'))
            QueryError.raiseError3036(position);
          index++;
          code = (c == '!') ? 24 : 34;
          break;
        default:
          QueryError.raiseError3036(position);
          code = 126;
      }
      set(code, code);
    }
  }

  private static boolean isNamePart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }

  private void skipBlanks() {
    while (index < source.length()) {
      char c = source.charAt(index);
      if (c == '\n') {
        index++;
        line++;
        lineStart = index;
      } else if (Character.isWhitespace(c)) {
        index++;
      } else if (c == '-' && peek(index + 1) == '-') {
        while (index < source.length() && source.charAt(index) != '\n')
          index++;
      } else if (c == '/' && peek(index + 1) == '*') {
        int at = (line << 16) | ((index - lineStart + 1) & 0xffff);
        index += 2;
        while (index < source.length() && !(source.charAt(index) == '*' && peek(index + 1) == '/')) {
          if (source.charAt(index) == '\n') {
            line++;
            lineStart = index + 1;
          }
          index++;
        }
        if (index >= source.length())
          QueryError.raiseError3100(at);
        index += 2;
      } else
        return;
    }
  }

  /**
   * Reads the text between two quotes, a doubled quote standing for one.
   */
  private String readQuoted(char quote) {
    StringBuffer buf = new StringBuffer();
    index++;
    for (;;) {
      if (index >= source.length()) {
        if (quote == '"')
          QueryError.raiseError3101(position);
        QueryError.raiseError3102(position);
      }
      char c = source.charAt(index++);
      if (c == quote) {
        if (peek(index) != quote)
          return buf.toString();
        index++;
      } else if (c == '\n') {
        line++;
        lineStart = index;
      }
      buf.append(c);
    }
  }

  /**
   * Integers that fit an int are code 4, wider ones 6, and wider still decimal 9. A point makes a
   * decimal and an exponent a double.
   */
  private void readNumber() {
    int from = index;
    boolean point = false, exponent = false;
    while (index < source.length()) {
      char c = source.charAt(index);
      if (Character.isDigit(c))
        index++;
      else if (c == '.' && !point && !exponent) {
        point = true;
        index++;
      } else if ((c == 'e' || c == 'E') && !exponent
                 && (Character.isDigit(peek(index + 1))
                     || ((peek(index + 1) == '+' || peek(index + 1) == '-') && Character.isDigit(peek(index + 2))))) {
        exponent = true;
        index += 2;
      } else
        break;
    }
    String digits = source.substring(from, index);
    if (exponent) {
      doubleValue = Double.parseDouble(digits);
      set(8, 8);
      return;
    }
    decimalValue = new BigDecimal(digits);
    doubleValue = decimalValue.doubleValue();
    if (point || decimalValue.toBigInteger().bitLength() > 63) {
      set(9, 9);
      return;
    }
    longValue = decimalValue.longValue();
    if (longValue <= Integer.MAX_VALUE)
      set(4, 4);
    else
      set(6, 6);
  }
}
