/*
 * QueryError is a DataSetException that carries the encoded position in the SQL text where the
 * failure was found. Each static raise helper pairs a resource key with an error code. It turns
 * its arguments into message text through keyword, variantTypeName, routineKindLabel or
 * qualifiedName, and then throws through raiseFormatted or raiseResource. The message always
 * starts with the "[line L, col C] " prefix built by locationPrefix, or with nothing when the
 * position is 0. wrapThrowable is the catch-all used by QueryEngine.execute and prepareState: it
 * rethrows a QueryError as it is and wraps any other throwable. getLineNumber and getColumnNumber
 * decode the stored position only when they are called.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 * Error raised for a sql statement, carrying the position within the statement.
 */
public class QueryError
        extends DataSetException {


  /**
   * Encoded line and column of the error in the statement text; 0 means unknown, and
   * KeywordTable.lineOf and columnOf decode it.
   */
  private int position;


  /*
   * Resource message helpers.
   */

  private static void raiseFormatted(int key, int code, Exception cause, int position, Object[] args) {
    // A DataSetException cause overrides the code passed in, so the caller's code only applies
    // when the cause is null or some other exception type.
    if (cause instanceof DataSetException) {
      code = ((DataSetException) cause).getErrorCode();
    }
    // The cause is kept as the chained throwable, and its message is not copied into the new text.
    throw new QueryError(locationPrefix(position) + Res.bundle.format(key, args), code, position, cause);
  }

  //joins the items with commas into a single message argument
  private static void raiseFormattedList(int key, int code, int position, Object first, Object[] items) {
    // items must hold at least one element, because items[0] is read before the loop; an empty
    // array fails with ArrayIndexOutOfBoundsException instead of a QueryError.
    String list = items[0].toString();
    for (int i = 1; i < items.length; i++) {
      // For items {"A", "B", "C"} the loop builds "A,B,C", which goes to the bundle as one
      // argument after first.
      list = list + "," + items[i].toString();
    }
    throw new QueryError(locationPrefix(position) + Res.bundle.format(key, first, list), code, position, null);
  }

  /**
   * The five- and four-argument overloads pack their arguments into an Object[] for format, while
   * the three-, two- and one-argument forms pass them to format directly.
   */
  private static void raiseFormatted(int key, int code, int position, Object arg0, Object arg1,
                                     Object arg2, Object arg3, Object arg4) {
    throw new QueryError(locationPrefix(position)
            + Res.bundle.format(key, new Object[] {arg0, arg1, arg2, arg3, arg4}), code, position, null);
  }

  private static void raiseFormatted(int key, int code, int position, Object arg0, Object arg1,
                                     Object arg2, Object arg3) {
    throw new QueryError(locationPrefix(position)
            + Res.bundle.format(key, new Object[] {arg0, arg1, arg2, arg3}), code, position, null);
  }

  private static void raiseFormatted(int key, int code, int position, Object arg0, Object arg1,
                                     Object arg2) {
    throw new QueryError(locationPrefix(position) + Res.bundle.format(key, arg0, arg1, arg2),
                         code, position, null);
  }

  private static void raiseFormatted(int key, int code, int position, Object arg0, Object arg1) {
    throw new QueryError(locationPrefix(position) + Res.bundle.format(key, arg0, arg1),
                         code, position, null);
  }

  private static void raiseFormatted(int key, int code, int position, Object arg0) {
    throw new QueryError(locationPrefix(position) + Res.bundle.format(key, arg0),
                         code, position, null);
  }

  /**
   * The bundle entry is used verbatim through getString with no argument substitution, so any
   * placeholders in it stay unfilled.
   */
  private static void raiseResource(int key, int code, int position) {
    throw new QueryError(locationPrefix(position) + Res.bundle.getString(key),
                         code, position, null);
  }

  /**
   * Returns a Variant type representation.
   */
  private static String variantTypeName(int type) {
    return Variant.typeName(type);
  }

  /**
   * Returns one keyword, or two separated by a space if the second is not 0.
   */
  private static String keyword(int first, int second) {
    String key = KeywordTable.getKeyword(first);
    // With second at 0 only one keyword is returned; raiseError3010 passes a fixed non-zero second
    // token, so its message gets two keywords joined by a space.
    if (second != 0) { //interleave space if have second
      key = key + " " + KeywordTable.getKeyword(second);
    }
    return key;
  }

  private static String routineKindLabel(int kind) {
    // If the table has no identifier for kind, label is null and the method falls through to
    // resource 74.
    Identifier label = KeywordTable.getIdentifier(kind);
    if (label != null) {
      if (label.isFunction()) {
        // Resource 17 is chosen only when an identifier exists and reports itself as a function;
        // every other case gets resource 74.
        return Res.bundle.getString(17);
      }
    }
    return Res.bundle.getString(74);
  }

  /**
   * Returns the location (line and column) prefix for error messages.
   *
   * @param position encoded line and column number
   * @return the location prefix, empty if the position is 0
   */
  private static String locationPrefix(int position) {
    // Helpers that have no statement location pass 0, so their messages carry no prefix:
    // raiseBadParameterIndex, raiseError3091, raiseError3023 and raiseError3041.
    if (position == 0) {
      return ""; //unknown/undefined position
    }
    else {
      //prepend message with location from statement
      int line = KeywordTable.lineOf(position);
      int column = KeywordTable.columnOf(position);
      return new StringBuffer("[line ")
              .append(Integer.toString(line))
              .append(", col ").append(Integer.toString(column)).append("] ").toString();
    }
  }

  /**
   * Returns the quoted name, prefixed by the quoted qualifier if there is one.
   *
   * @param qualifiedName optional qualifier
   * @param qualifier name
   */
  private static String qualifiedName(Identifier qualifiedName, Identifier qualifier) {
    // Despite the parameter names, the first argument is the optional qualifier and the second is
    // the name itself; callers pass (qualifier, name) in that order.
    int length = 2; //open, close quotes
    length = length + qualifier.length;
    //add for terminating dot and quotes if necessary
    if (qualifiedName != null) {
      // The extra 3 covers the qualifier's two quotes and the dot; the total is only an initial
      // capacity, and the StringBuffer grows if appendRaw writes more.
      length += 3 + qualifiedName.length;
    }
    StringBuffer buffer = new StringBuffer(length);

    // For qualifier SCH and name TAB, the buffer ends as "SCH"."TAB"; without a qualifier it is
    // just "TAB".
    if (qualifiedName != null) {
      buffer.append('"');
      qualifiedName.appendRaw(buffer);
      buffer.append('"');
      buffer.append('.');
    }
    buffer.append('"');
    qualifier.appendRaw(buffer);
    buffer.append('"');

    return buffer.toString();
  }

  /**
   * Returns the raw encoded value, not the decoded line or column.
   */
  int getPosition() {
    return this.position;
  }

  static void raiseError3109(int position, String text) {
    raiseFormatted(44, 3109, position, text);
  }

  static void raiseError3089(int position) {
    raiseResource(49, 3089, position);
  }

  static void raiseError3092(int position, Object value) {
    raiseFormatted(73, 3092, position, value);
  }

  static void raiseError3111(int position, Object first, Object second) {
    raiseFormatted(11, 3111, position, first, second);
  }

  static void raiseError3110(int position, Object first, Object second) {
    raiseFormatted(0, 3110, position, first, second);
  }

  /**
   * No position is taken, so this message never has a location prefix.
   */
  static void raiseError3091(Object value) {
    raiseFormatted(65, 3091, 0, value);
  }

  static void raiseError3079(int position) {
    raiseResource(33, 3079, position);
  }

  static void raiseError3087(int position) {
    raiseResource(85, 3087, position);
  }

  static void raiseError3030(int position) {
    raiseResource(26, 3030, position);
  }

  static void raiseNotOutput(int position) {
    // QueryEngine.checkOutputParameter raises this when the parameter at a valid index is not an
    // output parameter.
    raiseResource(29, 3081, position);
  }

  static void raiseError3107(int position, Object value) {
    raiseFormatted(15, 3107, position, value);
  }

  static void raiseError3063(int position, Object value) {
    raiseFormatted(63, 3063, position, value);
  }

  static void raiseError3064(int position, Object value) {
    raiseFormatted(35, 3064, position, value);
  }

  static void raiseError3042(int position) {
    raiseResource(31, 3042, position);
  }

  static void raiseError3094(int position) {
    raiseResource(55, 3094, position);
  }

  static void raiseError3068(int position) {
    raiseResource(47, 3068, position);
  }

  static void raiseRoutineTypes(int position, int routine, int firstType, int secondType) {
    raiseFormatted(76, 3039, position, routineKindLabel(routine),
                   variantTypeName(firstType), variantTypeName(secondType));
  }

  static void raiseError3069(int position) {
    raiseResource(23, 3069, position);
  }

  static void raiseError3038(int position, int token, int argument, int firstType, int secondType) {
    raiseFormatted(59, 3038, position, keyword(token, 0), Integer.toString(argument),
                   variantTypeName(firstType), variantTypeName(secondType));
  }

  static void raiseError3024(int position, int token) {
    raiseFormatted(86, 3024, position, keyword(token, 0));
  }

  static void raiseError3104(int position) {
    raiseResource(58, 3104, position);
  }

  static void raiseError3020(int position, Object value) {
    raiseFormatted(10, 3020, position, value);
  }

  static void raiseError3019(int position, Object value) {
    raiseFormatted(64, 3019, position, value);
  }

  static void raiseError3004(int position) {
    raiseResource(93, 3004, position);
  }

  static void raiseNotCall(int position) {
    // QueryEngine.checkParamsBound raises this for the first parameter that is not bound, at that
    // parameter's own position.
    raiseResource(16, 3088, position);
  }

  static void raiseError3010(int position, int number, int token) {
    raiseFormatted(18, 3010, position, Integer.toString(number), keyword(token, 93));
  }

  //parameter number not defined or out of range
  static void raiseBadParameterIndex() {
    // Position 0 is used because an index check has no place in the statement text;
    // QueryEngine.getParameterValue, setParameter and checkOutputParameter all call this.
    raiseResource(92, 3077, 0);
  }

  static void raiseError3070(int position) {
    raiseResource(38, 3070, position);
  }

  static void raiseError3071(int position) {
    raiseResource(61, 3071, position);
  }

  static void raiseError3026(int position) {
    raiseResource(54, 3026, position);
  }

  static void raiseBadPattern(int position) {
    // QueryEngine.createPatternMatch adds the offset returned by PatternMatch.validate to the
    // pattern's start position before calling this, so the reported column points at the bad
    // character.
    raiseResource(77, 3051, position);
  }

  static void raiseError3048(int position) {
    raiseResource(81, 3048, position);
  }

  static void raiseError3054(int position) {
    raiseResource(94, 3054, position);
  }

  static void raiseError3049(int position) {
    raiseResource(19, 3049, position);
  }

  static void raiseError3072(int position, int routine) {
    raiseFormatted(69, 3072, position, routineKindLabel(routine));
  }

  static void raiseError3002(int position) {
    raiseResource(32, 3002, position);
  }

  static void raiseError3045(int position) {
    raiseResource(36, 3045, position);
  }

  static void raiseError3052(int position) {
    raiseResource(21, 3052, position);
  }

  static void raiseError3098(int position) {
    raiseResource(8, 3098, position);
  }

  static void raiseError3056(int position) {
    raiseResource(40, 3056, position);
  }

  static void raiseError3015(int position, int firstType, int secondType) {
    raiseFormatted(41, 3015, position, variantTypeName(firstType), variantTypeName(secondType));
  }

  static void raiseError3099(int position, Object value) {
    raiseFormatted(97, 3099, position, value);
  }

  static void raiseError3035(int position) {
    raiseResource(27, 3035, position);
  }

  static void raiseError3073(int position, Object value) {
    raiseFormatted(30, 3073, position, value);
  }

  static void raiseQualifiedError3046(int position, Identifier value, Identifier name,
                                      Identifier qualifier) {
    // This shares error code 3046 with raiseError3046 but uses a different resource entry, one
    // that also names the qualified object.
    raiseFormatted(66, 3046, position, value, qualifiedName(qualifier, name));
  }

  static void raiseError3046(int position, Object value) {
    raiseFormatted(28, 3046, position, value);
  }

  static void raiseError3021(int position) {
    raiseResource(22, 3021, position);
  }

  static void raiseError3017(int position) {
    raiseResource(84, 3017, position);
  }

  static void raiseError3067(int position, int first, int second) {
    raiseFormatted(34, 3067, position, String.valueOf(first), String.valueOf(second));
  }

  static void raiseError3066(int position, int token) {
    raiseFormatted(52, 3066, position, KeywordTable.getKeyword(token));
  }

  static void raiseError3065(int position, int token) {
    raiseFormatted(1, 3065, position, KeywordTable.getKeyword(token));
  }

  static void raiseError3014(int position, Object first, Object second) {
    raiseFormatted(89, 3014, position, first, second);
  }

  static void raiseError3078(int position) {
    raiseResource(43, 3078, position);
  }

  static void raiseError3106(int position, Identifier name, Identifier qualifier) {
    raiseFormatted(51, 3106, position, qualifiedName(qualifier, name));
  }

  static void raiseError3105(int position, Identifier name, Identifier qualifier) {
    raiseFormatted(56, 3105, position, qualifiedName(qualifier, name));
  }

  static void raiseError3055(int position, Identifier name, Identifier qualifier, Exception cause) {
    // This is the only helper that passes a cause, through the Exception overload, so a
    // DataSetException cause replaces 3055 with its own code.
    raiseFormatted(42, 3055, cause, position, new Object[] {qualifiedName(qualifier, name)});
  }

  static void raiseError3018(int position, Identifier name, Identifier qualifier) {
    raiseFormatted(12, 3018, position, qualifiedName(qualifier, name));
  }

  static void raiseError3040(int position, Object value, Identifier name, Identifier qualifier) {
    raiseFormatted(48, 3040, position, value, qualifiedName(qualifier, name));
  }

  static void raiseError3050(int position, Object value, Identifier name, Identifier qualifier) {
    raiseFormatted(6, 3050, position, value, qualifiedName(qualifier, name));
  }

  static void raiseError3053(int position, Identifier name, Identifier qualifier, int token) {
    raiseFormatted(72, 3053, position, qualifiedName(qualifier, name), keyword(token, 0));
  }

  static void raiseError3097(int position, Identifier name, Identifier qualifier, int token) {
    raiseFormatted(57, 3097, position, qualifiedName(qualifier, name), keyword(token, 0));
  }

  static void raiseError3112(int position, Identifier name, Identifier qualifier,
                             int firstToken, int secondToken) {
    raiseFormatted(46, 3112, position, qualifiedName(qualifier, name),
                   keyword(firstToken, 0), keyword(secondToken, 0));
  }

  static void raiseError3023() {
    raiseResource(88, 3023, 0);
  }

  static void raiseError36(int position, Object value) {
    raiseFormatted(24, 36, position, value);
  }

  //the second type is reported before the first
  static void raiseQualifiedRoutineTypes(int position, int routine, int token,
                                         int firstType, int secondType) {
    // routine is used twice, once for the label and once as the first keyword, with token as the
    // second keyword; passing token 0 gives a single keyword.
    raiseFormatted(80, 3039, position, routineKindLabel(routine), keyword(routine, token),
                   variantTypeName(secondType), variantTypeName(firstType));
  }

  static void raiseRoutineDetailTriple(int position, int routine, Object first, Object second,
                                       Object third) {
    // raiseRoutineDetailTriple, raiseRoutineDetailPair and raiseRoutineDetail all report code
    // 3039. They differ only in resource key and in how many detail arguments follow the label and
    // keyword.
    raiseFormatted(79, 3039, position, routineKindLabel(routine), keyword(routine, 0),
                   first, second, third);
  }

  static void raiseRoutineDetailPair(int position, int routine, Object first, Object second) {
    raiseFormatted(71, 3039, position, routineKindLabel(routine), keyword(routine, 0),
                   first, second);
  }

  static void raiseRoutineDetail(int position, int routine, Object detail) {
    raiseFormatted(62, 3039, position, routineKindLabel(routine), keyword(routine, 0), detail);
  }

  static void raiseQualifiedRoutineDetail(int position, int routine, int token, Object detail) {
    // This uses the same resource key as raiseRoutineDetail; only the keyword differs, as
    // keyword(routine, token) can add a second word.
    raiseFormatted(62, 3039, position, routineKindLabel(routine), keyword(routine, token), detail);
  }

  static void raiseError3028(int position) {
    raiseResource(14, 3028, position);
  }

  static void raiseError3037(int position, Object value) {
    raiseFormatted(70, 3037, position, value);
  }

  static void raiseError3041() {
    raiseResource(68, 3041, 0);
  }

  static void raiseError3025(int position, Object first, Object second) {
    raiseFormatted(96, 3025, position, first, second);
  }

  static void raiseError3043(int position) {
    raiseResource(95, 3043, position);
  }

  static void raiseError3101(int position) {
    raiseResource(90, 3101, position);
  }

  static void raiseError3086(int position) {
    raiseResource(98, 3086, position);
  }

  static void raiseError3102(int position) {
    raiseResource(4, 3102, position);
  }

  static void raiseError3100(int position) {
    raiseResource(25, 3100, position);
  }

  static void raiseError3060(int position, String text) {
    raiseFormatted(20, 3060, position, text);
  }

  static void raiseError3061(int position) {
    raiseResource(13, 3061, position);
  }

  static void raiseError3062(int position) {
    raiseResource(87, 3062, position);
  }

  static void raiseError3036(int position) {
    raiseResource(37, 3036, position);
  }

  static void raiseError3085(int position) {
    raiseResource(3, 3085, position);
  }

  //rethrows query errors, wraps anything else
  static void wrapThrowable(int position, Throwable throwable) {
    // This call runs before any rethrow or wrap, so it sees every throwable passed in, QueryError
    // or not.
    VariantMathHelper.ignoreError(position, throwable);
    if (throwable instanceof QueryError) {
      // An existing QueryError keeps its own position and prefixed message, so errors raised deep
      // in evaluation are not prefixed twice or moved to the outer statement's position.
      throw (QueryError) throwable;
    }

    // 3114 applies only to throwables outside the DataSetException hierarchy, such as a
    // RuntimeException thrown during evaluation.
    int code = 3114;
    if (throwable instanceof DataSetException) {
      code = ((DataSetException) throwable).getErrorCode();
    }

    // A throwable whose getMessage returns null gives the text "null" after the prefix, as Java
    // string concatenation does.
    throw new QueryError(locationPrefix(position) + throwable.getMessage(),
                         code, position, throwable);
  }

  //------------- public interface to query errors ---------------------
  /**
   * Return column number for the error consulting the error's location.
   *
   * @return column number for the error
   */
  public final int getColumnNumber() {
    // The column is decoded from position on each call; nothing is cached.
    return KeywordTable.columnOf(position);
  }

  /**
   * Return line number for the error consulting the error's location.
   *
   * @return line number for the error
   */
  public final int getLineNumber() {
    return KeywordTable.lineOf(position);
  }

  /**
   * Creates an error for the given position in the query text.
   *
   * @param message   error message
   * @param errorCode error code
   * @param node      encoded position in the statement
   * @param throwable cause or null
   */
  public QueryError(String message, int errorCode, int node, Throwable throwable) {
    // DataSetException keeps the code, message and cause; only the position is held in this class.
    super(errorCode, message, throwable);
    this.position = node;
  }
}
