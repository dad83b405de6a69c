/*
 * Interns identifier text: each distinct character sequence is stored once in the shared charData
 * buffer and found through a chained hash table of 16384 buckets. Because of this, equality and
 * hashing use only the buffer offset. internRange first uppercases its input into the shared
 * upperBuffer and then looks it up. fromString and fromPath intern characters exactly as given.
 * Every lookup and insertion synchronizes on EMPTY. The static initializer allocates the tables
 * and the lock before calling KeywordTable.initialize and creating the predefined names.
 */
package com.borland.datastore.query;

class Identifier {

  // Identifiers are interned: their characters live in one shared
  // buffer and they are hashed into buckets.
  private static Identifier[] buckets;
  private static int nextOffset;
  private final static int CHAR_CAPACITY = 65536;
  private final static int BUCKET_MASK = 16383;
  private final static int BUCKET_COUNT = BUCKET_MASK+1;
  static char[] charData;
  static char[] upperBuffer;
  static final Identifier EMPTY;
  String text;
  Identifier nextInBucket;
  int length;
  int offset;

  /**
   * Offset comparison is enough because interning gives equal text a single entry and therefore a
   * single offset; EMPTY, with offset -1, matches no interned entry.
   */
  public boolean equals(Object other) {
    if(other == null || !(other instanceof Identifier)) {
      return false;
    } else {
      Identifier ident = (Identifier)other;
      return offset == ident.offset;
    }
  }

  public int hashCode() {
    return offset;
  }

  public static String toString(Identifier id) {
    return id == null ? null : id.toString();
  }

  /**
   * The string is built lazily from the shared buffer and cached; fromString presets it to the
   * caller's string.
   */
  public String toString() {
    if(text == null) {
      text = new String(charData, offset, length);
    }
    return text;
  }

  /**
   * Wraps the text in double quotes and doubles any embedded quote, so a"b is written as "a""b".
   */
  void appendQuoted(StringBuffer buffer) {
    buffer.append('"');
    for(int i = offset; i < offset + length; i++) {
      buffer.append(charData[i]);
      if(charData[i] == '"') {
        buffer.append('"');
      }
    }
    buffer.append('"');
  }

  void appendRaw(StringBuffer buffer) {
    buffer.append(charData, offset, length);
  }

  final char[] copyChars() {
    char[] cs = new char[length];
    System.arraycopy(charData, offset, cs, 0, length);
    return cs;
  }

  final void copyInto(char[] csFragment, int offFragment) {
    System.arraycopy(charData, offset, csFragment, offFragment, length);
  }

  private static int toUpperInto(char[] cs, int csOff, int csLen,
                                 boolean intoUpper) {
    if(csLen + csLen > upperBuffer.length) {
      upperBuffer = new char[csLen + csLen];
    }
    int off = -1;
    // csOff is moved back one and csLen becomes the last index, so the pre-increment reads run
    // exactly from the first to the last requested character.
    csOff--;
    csLen += csOff;
    if (intoUpper) {
      while (csOff < csLen) {
        char ch = cs[++csOff];
        if(intoUpper && (ch == 'i')) {
          upperBuffer[++off] = '\u0130';
        } else if(intoUpper && (ch == '\u0131')) {
          upperBuffer[++off] = 'I';
        } else if(ch == '\u00df') { // small sharp 'S' to two 'S'
          upperBuffer[++off] = 'S';
          upperBuffer[++off] = 'S';
        } else {
          upperBuffer[++off] = Character.toUpperCase(ch);
        }
      }
    } else {
      while (csOff < csLen) {
        char ch = cs[++csOff];
        if(ch == '\u00df') { // small sharp 'S' to two 'S'
          upperBuffer[++off] = 'S';
          upperBuffer[++off] = 'S';
        } else {
          upperBuffer[++off] = Character.toUpperCase(ch);
        }
      }
    }
    return ++off;
  }

  public boolean isNonFunctionKeyword() {
    return KeywordTable.isNonFunctionKeyword(this);
  }

  public boolean isFunction() {
    return KeywordTable.isFunction(this);
  }

  public boolean isComparison() {
    return KeywordTable.isComparison(this);
  }

  final static Identifier fromPath(String path) {
    Identifier rv = null;
    // The path must start with '/' and have a second slash that is not the final character. For
    // "/ab/c", look is 1 and slash is 3, so the two characters "ab" are interned.
    if ( (path != null) && (path.length() != 0) && (path.charAt(0) == '/')) {
      int look = 1;
      int slash = path.indexOf('/', look);
      if ( (slash >= 0) && (slash + 1 != path.length())) {
        rv = lookupOrAdd(path.toCharArray(), look, slash - 1, true);
      }
    }
    return rv;
  }

  public static Identifier fromString(String text) {
    char[] cs = text.toCharArray();
    Identifier id = internChars(cs);
    id.text = text;
    return id;
  }

  static Identifier intern(String value) {
    return internRange(value.toCharArray(), 0, value.length(), false, true);
  }

  static Identifier internRange(char[] bytes, int offset, int length, boolean intoUpper, boolean publicMethod) {
    // upperBuffer is shared static state, so uppercasing and lookup run under the same lock as
    // lookupOrAdd.
    synchronized(EMPTY) {
      int csLen = toUpperInto(bytes, offset, length, intoUpper);
      return lookupOrAdd(upperBuffer, 0, csLen, publicMethod);
    }
  }

  private static Identifier internChars(char[] upper) {
    return lookupOrAdd(upper, 0, upper.length, true);
  }

  static Identifier lookupOrAdd(char[] upper, int offset, int length, boolean add) {
    synchronized(EMPTY) {
      // The hash is masked to 14 bits, giving a bucket from 0 to 16383. Entries that collide are
      // chained through nextInBucket, and new ones are pushed at the head of the chain.
      int hash = hashChars(upper, offset, length) & BUCKET_MASK;
      Identifier result = buckets[hash];
      while (result != null) {
        if ( (result.length == length) && sameChars(result.offset, upper, offset, length)) {
          return result;
        }
        result = result.nextInBucket;
      }
      if ( (result == null) && add) {
        result = new Identifier(nextOffset);
        result.length = length;
        result.nextInBucket = buckets[hash];
        buckets[hash] = result;
        // The buffer doubles until the new text fits. Existing characters keep their positions, so
        // the offsets of earlier identifiers stay valid.
        while (nextOffset + length > charData.length) {
          char[] resize = new char[charData.length * 2];
          System.arraycopy(charData, 0, resize, 0, charData.length);
          charData = resize;
        }
        System.arraycopy(upper, offset, charData, nextOffset, length);
        nextOffset = nextOffset + length;
        // A zero-length identifier still consumes one slot, so the next identifier gets a
        // different offset and cannot compare equal to it.
        if (length == 0) {
          nextOffset++;
        }
      }
      return result;
    }
  }

  private final static boolean sameChars(int offset, char[] chars, int csStart, int csLen) {
    int offMin = 0;
    while (offMin < csLen) {
      if (charData[offset + offMin] != chars[csStart + offMin]) {
        break;
      }
      offMin++;
    }
    return offMin == csLen;
  }

  private int computeHash() {
    return hashChars(charData, offset, length);
  }

  private static int hashChars(char[] chars, int csStart, int csLen) {
    int hash = 0;
    int idx = 0;
    while (idx < csLen) {
      // Multiplicative hash; int overflow simply wraps, and the caller masks the result to the
      // bucket range.
      hash = (hash * 1664525) + chars[csStart + idx++];
    }
    return hash;
  }

  private Identifier(int offset) {
    this.offset = offset;
  }

  static {
    charData = new char[CHAR_CAPACITY];
    upperBuffer = new char[20];
    buckets = new Identifier[BUCKET_COUNT];
    nextOffset = 0;
    // EMPTY is created before anything else because it serves as the lock for all interning; it is
    // never placed in a bucket.
    EMPTY = new Identifier(-1);
    KeywordTable.initialize();
    INTERNAL_ROW = fromString("INTERNALROW");
    INTERNAL_ROW_SENTINEL = fromString("#iNtErNaLrOw#@$!");
    TABLE_SENTINEL = fromString("#sOmEtAbLe#@$!");
    COLUMN_SENTINEL = fromString("#tHaTcOlUmN#");
    SYS_SCHEMA = fromString("SYS");
    DB_UTIL_SCHEMA = fromString("DB_UTIL");
    DEFAULT_SCHEMA = fromString("DEFAULT_SCHEMA");
  }

  /**
   * These fields have no initializers, so the values assigned in the static block above are kept
   * even though the declarations come later.
   */
  static Identifier INTERNAL_ROW;
  static Identifier INTERNAL_ROW_SENTINEL;
  static Identifier TABLE_SENTINEL;
  static Identifier COLUMN_SENTINEL;
  static Identifier SYS_SCHEMA;
  static Identifier DB_UTIL_SCHEMA;
  static Identifier DEFAULT_SCHEMA;
}
