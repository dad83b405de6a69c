/*
 * Declares the abstract newExpr, newSource and newStatement overloads, which differ only in
 * argument types and a numeric suffix, and the final wrappers the parser and planner call. Each
 * wrapper fixes which overload builds its construct, and many differently named wrappers reach the
 * same overload. Most wrappers pass pos first and their other arguments in the order received.
 * select and makeSelect swap their WHERE and HAVING arguments. insertValue and newDefault build a
 * ColumnState directly, insertValue returning null for a null value while newDefault wraps even a
 * null operand, and wrapStatement hands back the statement it is given.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.TriggerDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * The node factory as the parser and the planner see it: each method names the node it makes and
 * hands its arguments to the matching constructor method of the concrete factory (ExprFactory).
 */
abstract class Environment {

  // ------------------------------ constructor methods of the concrete factory

  abstract Expr newExpr(int token, Identifier name, TypedRefExpr type, Expr constraints, boolean pk,
                        Boolean sort, Boolean asc, Identifier caseSensitive, int fKey);
  /**
   * The ExprList form serves functionCall, routine and sqrt; the form below, ending in an int,
   * serves columnRef and the planner's column references.
   */
  abstract Expr newExpr(int op, Identifier name1, Identifier name2, Identifier name3, Identifier name4,
                        ExprList args);
  abstract Expr newExpr(int op, Identifier name1, Identifier name2, Identifier name3, Identifier name4,
                        int index);
  abstract Expr newExpr2(int i, Expr operand);
  /**
   * orderItem and newOrdinalRef both reach this overload. From orderItem, direction receives the
   * column number and nullIsMax the descending flag.
   */
  abstract Expr newExpr(int op, Expr operand, int direction, boolean nullIsMax);
  abstract Expr newExpr(int i, Expr operand, Identifier alias);
  abstract Expr newExpr2(int op);
  abstract Expr newExpr(int op, InputStream asciiReader);
  abstract Expr newExpr4(int op, String text);
  abstract Expr newExpr3(int value, String text);
  abstract Expr newExpr(int op, String text);
  /**
   * stringLiteral and identifierValue both call this overload, so an identifier used as a value is
   * built exactly like a string literal of its text.
   */
  abstract Expr newExpr2(int op, String text);
  /**
   * literal, makeConstant, newConstant and booleanLiteral all land here with a boolean. A constant
   * made by the planner is therefore built the same way as one the parser read.
   */
  abstract Expr newExpr(int value, boolean val);
  abstract Expr newExpr(int op, double d);
  abstract Expr newExpr(int op, float f);
  abstract Expr newExpr(int op, BigDecimal bn);
  abstract Expr newExpr(int op, long i);
  abstract Expr newExpr(int op, int i);
  abstract Expr newExpr(int op, short i);
  abstract Expr newExpr(int value, byte result);
  /**
   * The cast form used by newCast, wrapCast, createCast and enclosed; convert goes to newExpr6,
   * which takes the same argument types.
   */
  abstract Expr newExpr(int op, Expr operand, TypedRefExpr type);
  abstract Expr newExpr(int i, Identifier name);
  abstract Expr newExpr(int i, Expr operand, int value);
  abstract Expr newExpr(int i, Expr arg1, Expr arg2, Expr arg3);
  abstract Expr newExpr2(int i, int kind, Expr arg1, Expr arg2);
  abstract Expr newExpr3(int i, Expr arg1, Expr arg2);
  /**
   * The most shared overload: and, makeAnd, newNode, combine and makeBinary all call it, so they
   * all build the same kind of node.
   */
  abstract Expr newExpr(int op, Expr arg1, Expr arg2);

  abstract Expr newExpr4(int op, Expr target, Expr mem);
  abstract Expr newExpr(int i, RowSource query);
  /**
   * aggregate fills this overload with its function code, distinct flag and operand, in that
   * order.
   */
  abstract Expr newExpr(int op, int paramCount, boolean tokenType, Expr operand);
  abstract Expr newExpr(int i, ExprList list);
  abstract Expr newExpr2(int i, boolean useRole);
  abstract Expr newExpr(int i, Expr operand, ExprList list1, ExprList list2, Expr elseExpr);
  abstract Expr newExpr(int op, int paramCount, Expr arg);
  abstract Expr newExpr6(int op, Expr operand, TypedRefExpr type);
  abstract Expr newExpr(int op, Expr operand);
  abstract Expr newExpr7(int i, Expr operand);
  abstract Expr newExpr4(int i, Expr operand);
  abstract Expr newExpr2(int value, int result, Expr arg);
  abstract Expr newExpr(int i, Expr arg1, Expr arg2, boolean flag1, boolean flag2);
  abstract Expr newExpr4(int i, Expr arg1, Expr arg2, Expr arg3);
  abstract Expr newExpr2(int op, Expr arg1, Expr arg2);
  abstract Expr newExpr3(int i, Expr arg1, Expr arg2, Expr arg3);
  abstract Expr newExpr(int i, boolean flag, int kind, Expr operand, RowSource query);
  abstract Expr newExpr(int i, Expr operand, ExprList list);
  abstract Expr newExpr3(int i, Expr operand);
  abstract Expr newExpr3(int i, int kind, Expr operand);
  abstract Expr newExpr(int i, int kind, Expr arg1, Expr arg2);
  abstract Expr newExpr5(int i, Expr value, Expr pattern, Expr escape);
  abstract Expr newExpr5(int i, Expr operand);

  /**
   * valuesRow and newValueList both reach this overload.
   */
  abstract RowSource newSource(int i, ExprList list);
  abstract RowSource newSource(int i, int kind, boolean flag, RowSource left, RowSource right);
  abstract RowSource newSource(int value, Identifier name1, Identifier name2, Identifier name3);
  abstract RowSource newSource(int i, boolean flag, int kind, RowSource left, RowSource right, ExprList list,
                               Expr condition);
  abstract RowSource newSource(int i, boolean flag, ExprList list1, ExprList list2, ExprList list3, Expr expr1,
                               ExprList list4, Expr expr2);

  abstract SqlStatement newStatement(int i, RowSource table, TriggerDescriptor descriptor);
  abstract SqlStatement newStatement2(int i, RowSource table, TriggerDescriptor descriptor);
  abstract SqlStatement newStatement(int i, Identifier name, Expr value, ExprList list);
  abstract SqlStatement newStatement(int paramCount, Identifier role, boolean arg, Boolean params);
  abstract SqlStatement newStatement(int i, Identifier name, Expr value, boolean flag, ExprList list);
  abstract SqlStatement newStatement(int i, int kind, boolean flag, ValueBuffer buffer1, ValueBuffer buffer2,
                                   ValueBuffer buffer3, TableRef table, int mode, ValueBuffer buffer4,
                                   ValueBuffer buffer5, Boolean option1, Boolean option2);
  abstract SqlStatement newStatement(int i, int kind, boolean flag, ValueBuffer buffer1, ValueBuffer buffer2,
                                   ValueBuffer buffer3, TableRef table, int mode, ValueBuffer buffer4,
                                   ValueBuffer buffer5, Boolean option);
  abstract SqlStatement newStatement(int i, Identifier name, Boolean option);
  abstract SqlStatement newStatement(int i, Identifier name1, Identifier name2, ExprList list);
  abstract SqlStatement newStatement2(int op, RowSource arg1, Boolean arg2);
  abstract SqlStatement newStatement(int i, RowSource view, RowSource query, String text, ValueBuffer buffer,
                                   ExprList list, boolean flag1, boolean flag2);
  abstract SqlStatement newStatement(int i, RoutineCall routine, FilterNode filter, ExprList params);
  /**
   * dropOption passes a primitive boolean, so Java picks this overload without boxing. dropTable
   * passes a Boolean and so reaches the Boolean form further down.
   */
  abstract SqlStatement newStatement(int i, RowSource table, boolean flag);
  abstract SqlStatement newStatement(int i, RowSource table, Expr expr, boolean flag, Identifier name);
  abstract SqlStatement newStatement(int i, int kind, Identifier name);
  abstract SqlStatement newStatement2(int paramCount);
  abstract SqlStatement newStatement(int i);
  /**
   * mergeClauses is the one caller of this eleven-argument form here, and it passes its arguments
   * in the order it receives them.
   */
  abstract SqlStatement newStatement(int i, RowSource table, RowSource source, ExprList list1, Vector vector1,
                                   ExprList list2, Boolean option, Vector vector2, Vector vector3,
                                   Vector vector4, Vector vector5);
  abstract SqlStatement newStatement(int i, RowSource table, Identifier name);
  abstract SqlStatement newStatement(int i, RowSource table, SortDescriptor descriptor);
  abstract SqlStatement newStatement(int i, RowSource table, Boolean option);
  /**
   * Its parameters line up with CreateIndexStatement's constructor: table, column list, sort keys,
   * checks and a resolvable flag. The statement-building select wrapper feeds it.
   */
  abstract SqlStatement newStatement(int i, RowSource table, ExprList list, Vector vector1, Vector vector2,
                                   boolean flag);
  abstract SqlStatement newStatement(int i, RowSource table, ExprList list1, int kind, ExprList list2);
  abstract SqlStatement newStatement(int i, ExprList list);
  /**
   * Same parameter types as the overload below. insertValues uses this one and insertQuery the
   * other, so only the chosen method tells a single row from a query.
   */
  abstract SqlStatement newStatement2(int i, RowSource target, ExprList targetList, RowSource source,
                                    ExprList sourceList, boolean flag);
  abstract SqlStatement newStatement(int i, RowSource target, ExprList targetList, RowSource source,
                                   ExprList sourceList, boolean flag);
  abstract SqlStatement newStatement(int i, RowSource table, Expr where, ExprList list);
  abstract SqlStatement newStatement(int i, RowSource table, ExprList list1, Expr where, ExprList list2);

  // ------------------------------ literals

  final Expr literal(int pos, boolean value) { return newExpr(pos, value); }
  final Expr literal(int pos, byte value) { return newExpr(pos, value); }
  final Expr literal(int pos, short value) { return newExpr(pos, value); }
  final Expr literal(int pos, int value) { return newExpr(pos, value); }
  final Expr literal(int pos, long value) { return newExpr(pos, value); }
  final Expr literal(int pos, float value) { return newExpr(pos, value); }
  final Expr literal(int pos, double value) { return newExpr(pos, value); }
  final Expr literal(int pos, BigDecimal value) { return newExpr(pos, value); }
  final Expr literal(int pos, InputStream value) { return newExpr(pos, value); }
  final Expr nullLiteral(int pos) { return newExpr2(pos); }
  final Expr stringLiteral(int pos, String text) { return newExpr2(pos, text); }
  /** An identifier written where a value is expected stands for its own text. */
  final Expr identifierValue(int pos, String text) { return newExpr2(pos, text); }
  /** A null text gives the current date, time or timestamp. */
  final Expr dateLiteral(int pos, String text) { return newExpr(pos, text); }
  /**
   * Time and timestamp texts go to newExpr3 and newExpr4, which share dateLiteral's (int, String)
   * shape, so the overload chosen is what tells the three literals apart.
   */
  final Expr timeLiteral(int pos, String text) { return newExpr3(pos, text); }
  final Expr timestampLiteral(int pos, String text) { return newExpr4(pos, text); }
  final Expr makeConstant(int pos, boolean value) { return newExpr(pos, value); }
  /**
   * makeConstant and newConstant are the same call as literal with a boolean.
   */
  final Expr newConstant(int pos, boolean value) { return newExpr(pos, value); }

  /**
   * Each typed form matches its overload exactly. intLiteral(p, 5) builds the int node even though
   * the long, float and double overloads could also accept 5 by widening.
   */
  final Expr intLiteral(int pos, int value) { return newExpr(pos, value); }
  final Expr longLiteral(int pos, long value) { return newExpr(pos, value); }
  final Expr floatLiteral(int pos, float value) { return newExpr(pos, value); }
  final Expr doubleLiteral(int pos, double value) { return newExpr(pos, value); }
  final Expr decimalLiteral(int pos, BigDecimal value) { return newExpr(pos, value); }
  final Expr booleanLiteral(int pos, boolean value) { return newExpr(pos, value); }
  /**
   * binaryLiteral is the same call as literal with an InputStream.
   */
  final Expr binaryLiteral(int pos, InputStream value) { return newExpr(pos, value); }
  /** CURRENT_ROLE when useRole, else the current user. */
  final Expr specialValue(int pos, boolean useRole) { return newExpr2(pos, useRole); }

  // ------------------------------ expressions the parser builds

  final Expr and(int pos, Expr left, Expr right) { return newExpr(pos, left, right); }
  /**
   * OR goes to newExpr3, while AND goes to the shared newExpr with the same argument types. not
   * uses the one-operand newExpr3.
   */
  final Expr or(int pos, Expr left, Expr right) { return newExpr3(pos, left, right); }
  final Expr not(int pos, Expr operand) { return newExpr3(pos, operand); }
  /** op is one of 24 to 29, the comparison operators. */
  final Expr comparison(int pos, int op, Expr left, Expr right) { return newExpr2(pos, op, left, right); }
  final Expr quantified(int pos, boolean all, int op, Expr left, RowSource query) {
    // Arguments go in as received: quantified(p, true, 24, x, q) becomes newExpr(p, true, 24, x,
    // q), with all as the flag, op as the kind and left as the operand.
    return newExpr(pos, all, op, left, query);
  }
  final Expr exists(int pos, RowSource query) { return newExpr(pos, query); }
  /**
   * The value and its list travel separately; the list is not merged into the operand.
   */
  final Expr inList(int pos, Expr value, ExprList list) { return newExpr(pos, value, list); }
  /**
   * between shares this overload with the planner's newRangeNode, so value, low and high keep the
   * same places in both.
   */
  final Expr between(int pos, Expr value, Expr low, Expr high) { return newExpr(pos, value, low, high); }
  final Expr like(int pos, Expr value, Expr pattern, Expr escape) { return newExpr5(pos, value, pattern, escape); }
  /**
   * isNull uses the one-operand newExpr5, while like uses the three-expression form of the same
   * name.
   */
  final Expr isNull(int pos, Expr operand) { return newExpr5(pos, operand); }
  /** IS TRUE (53), IS FALSE (54) or IS UNKNOWN (82). */
  final Expr isValue(int pos, Expr operand, int value) { return newExpr(pos, operand, value); }
  /** Arithmetic operator op: 30 +, 31 -, 32 *, 33 /. */
  final Expr arithmetic(int pos, int op, Expr left, Expr right) { return newExpr(pos, op, left, right); }
  /** Unary + (30) or - (31). */
  final Expr unaryOp(int pos, int op, Expr operand) { return newExpr3(pos, op, operand); }
  /**
   * Concatenation uses newExpr2 with two expressions, kept apart from and's newExpr and or's
   * newExpr3 with the same argument types.
   */
  final Expr concat(int pos, Expr left, Expr right) { return newExpr2(pos, left, right); }
  final Expr absolute(int pos, Expr operand) { return newExpr(pos, operand); }
  /** SQRT, as the SYS.DB_UTIL builtin of that name. */
  final Expr sqrt(int pos, Expr operand) {
    // The operand becomes the single argument of a routine call. DB_UTIL_SCHEMA fills the package
    // place, SYS_SCHEMA the schema place and the catalog is left null, the same shape that
    // functionCall passes.
    ExprList args = ExprList.create();
    args.add(operand);
    return newExpr(pos, KeywordTable.identifier(152), Identifier.DB_UTIL_SCHEMA, Identifier.SYS_SCHEMA, null, args);
  }
  /**
   * lower goes to newExpr4 and upper to newExpr7; both take just one operand.
   */
  final Expr lower(int pos, Expr operand) { return newExpr4(pos, operand); }
  final Expr upper(int pos, Expr operand) { return newExpr7(pos, operand); }
  /** A length function: 69 CHAR_LENGTH, 70 CHARACTER_LENGTH, 188 BIT_LENGTH, 189 OCTET_LENGTH. */
  final Expr unaryFunction(int pos, int function, Expr operand) { return newExpr2(pos, function, operand); }
  /** EXTRACT of field 114 (YEAR) to 121 from a date or time. */
  final Expr extract(int pos, int field, Expr operand) { return newExpr(pos, field, operand); }
  /**
   * substring uses newExpr4 and locate uses newExpr3. Both take three expressions, and locate
   * passes search before source.
   */
  final Expr substring(int pos, Expr source, Expr start, Expr length) { return newExpr4(pos, source, start, length); }
  final Expr locate(int pos, Expr search, Expr source, Expr start) { return newExpr3(pos, search, source, start); }
  final Expr trim(int pos, Expr source, Expr chars, boolean leading, boolean trailing) {
    return newExpr(pos, source, chars, leading, trailing);
  }
  final Expr convert(int pos, Expr operand, TypedRefExpr type) { return newExpr6(pos, operand, type); }
  final Expr caseExpr(int pos, Expr operand, ExprList whens, ExprList thens, Expr otherwise) {
    // The when and then expressions arrive as two separate lists, with the operand before them and
    // the otherwise expression last.
    return newExpr(pos, operand, whens, thens, otherwise);
  }
  /** COALESCE over the list. */
  final Expr listExpr(int pos, ExprList list) { return newExpr(pos, list); }
  /** An aggregate: 95 AVG, 96 MAX, 97 MIN, 98 SUM, 99 COUNT (a null operand counts rows). */
  final Expr aggregate(int pos, int function, boolean distinct, Expr operand) {
    // For a row count, aggregate(p, 99, false, null) becomes newExpr(p, 99, false, null), and the
    // null operand is passed through as is.
    return newExpr(pos, function, distinct, operand);
  }
  final Expr functionCall(int pos, Identifier name, Identifier pkg, Identifier schema, Identifier catalog,
                          ExprList args) {
    // functionCall and columnRef differ only in the last argument: an ExprList of arguments here,
    // an int there.
    return newExpr(pos, name, pkg, schema, catalog, args);
  }
  final Expr columnRef(int pos, Identifier name, Identifier table, Identifier schema, Identifier catalog,
                       int keyword) {
    return newExpr(pos, name, table, schema, catalog, keyword);
  }
  /** A parameter marker, named or not. */
  final Expr marker(int pos, Identifier name) { return newExpr(pos, name); }
  final Expr selectItem(int pos, Expr value, Identifier alias) { return newExpr(pos, value, alias); }
  /** An ORDER BY item: an expression, or a column number when column is above 0. */
  final Expr orderItem(int pos, Expr value, int column, boolean descending) {
    // column goes to the overload's direction parameter. orderItem(p, e, 2, true) therefore
    // becomes newExpr(p, e, 2, true).
    return newExpr(pos, value, column, descending);
  }
  /** SET column = value in an UPDATE. */
  final Expr assignment(int pos, Expr column, Expr value) { return newExpr4(pos, column, value); }
  /** A value (or DEFAULT, when null) of an inserted or updated row. */
  final Expr insertValue(int pos, Expr value) { return value == null ? null : new ColumnState(pos, value); }

  // ------------------------------ sources the parser builds

  final RowSource tableRef(int pos, Identifier name, Identifier schema, Identifier catalog) {
    // name, schema and catalog reach newSource in that order.
    return newSource(pos, name, schema, catalog);
  }
  final RowSource valuesRow(int pos, ExprList values) { return newSource(pos, values); }
  /** UNION (142), EXCEPT (163) or INTERSECT (164). */
  final RowSource setOperation(int pos, int kind, boolean all, RowSource left, RowSource right) {
    // kind carries the operator code and all the ALL flag; both sources keep their left-to-right
    // order.
    return newSource(pos, kind, all, left, right);
  }
  final RowSource select(int pos, boolean distinct, ExprList select, ExprList into, ExprList from, Expr where,
                         ExprList groups, Expr having) {
    // SelectPlan filters rows by its havingExpr (bindWhere) and groups by its whereExpr (bound as
    // HAVING), so the WHERE goes in the last place and the HAVING in the first
    return newSource(pos, distinct, select, into, from, having, groups, where);
  }

  // ------------------------------ expressions the planner builds

  /** AND of two conditions. */
  final Expr makeAnd(int pos, Expr left, Expr right) { return newExpr(pos, left, right); }
  /**
   * newNode, combine and makeBinary are the same call as and.
   */
  final Expr newNode(int pos, Expr left, Expr right) { return newExpr(pos, left, right); }
  final Expr combine(int pos, Expr left, Expr right) { return newExpr(pos, left, right); }
  final Expr makeBinary(int pos, Expr left, Expr right) { return newExpr(pos, left, right); }
  /**
   * makeUnary reaches the overload isValue uses, so makeUnary(p, x, 53) builds what isValue(p, x,
   * 53) builds.
   */
  final Expr makeUnary(int pos, Expr operand, int op) { return newExpr(pos, operand, op); }
  /** A comparison with operator op, such as 27 for equality. */
  final Expr newBinary(int pos, int op, Expr left, Expr right) { return newExpr2(pos, op, left, right); }
  /**
   * newFilter, newBinary and comparison all call newExpr2 with an operator code.
   */
  final Expr newFilter(int pos, int op, Expr left, Expr right) { return newExpr2(pos, op, left, right); }
  /** A range filter: value between a low and a high bound. */
  final Expr newRangeNode(int pos, Expr value, Expr low, Expr high) { return newExpr(pos, value, low, high); }
  /**
   * makeAlias, newAlias and the Expr-and-Identifier create all build what selectItem builds.
   */
  final Expr makeAlias(int pos, Expr operand, Identifier alias) { return newExpr(pos, operand, alias); }
  /**
   * The cast makes null select the overload taking an Identifier rather than those taking a
   * TypedRefExpr or an ExprList.
   */
  final Expr makeAlias(int pos, Expr operand) { return newExpr(pos, operand, (Identifier) null); }
  final Expr newAlias(int pos, Expr operand, Identifier alias) { return newExpr(pos, operand, alias); }
  final Expr create(int pos, Expr operand, Identifier alias) { return newExpr(pos, operand, alias); }
  final Expr makeColumnRef(int pos, Identifier name, Identifier table, Identifier schema, Identifier catalog,
                           int mode) {
    // makeColumnRef, newColumnRef and the Identifier create form pass mode where columnRef passes
    // its keyword.
    return newExpr(pos, name, table, schema, catalog, mode);
  }
  final Expr newColumnRef(int pos, Identifier name, Identifier table, Identifier schema, Identifier catalog,
                          int mode) {
    return newExpr(pos, name, table, schema, catalog, mode);
  }
  final Expr create(int pos, Identifier name, Identifier table, Identifier schema, Identifier catalog, int mode) {
    return newExpr(pos, name, table, schema, catalog, mode);
  }
  final Expr newOrdinalRef(int pos, Expr operand, int direction, boolean nullIsMax) {
    // The same overload as orderItem, called with a direction and a nulls flag instead of a column
    // number.
    return newExpr(pos, operand, direction, nullIsMax);
  }
  /**
   * newCast, wrapCast, createCast and enclosed are interchangeable calls.
   */
  final Expr newCast(int pos, Expr operand, TypedRefExpr type) { return newExpr(pos, operand, type); }
  final Expr wrapCast(int pos, Expr operand, TypedRefExpr type) { return newExpr(pos, operand, type); }
  final Expr createCast(int pos, Expr operand, TypedRefExpr type) { return newExpr(pos, operand, type); }
  final Expr enclosed(int pos, Expr operand, TypedRefExpr type) { return newExpr(pos, operand, type); }
  /** An insert value or DEFAULT wrapper around an expression. */
  final Expr newDefault(int pos, Expr operand) { return new ColumnState(pos, operand); }
  final RowSource newValueList(int pos, ExprList values) { return newSource(pos, values); }
  /**
   * The cast throws ClassCastException if the factory returns a source that is not a SelectPlan
   * for these arguments.
   */
  final SelectPlan makeSelect(int pos, boolean distinct, ExprList select, ExprList windows, ExprList order,
                              Expr having, ExprList groups, Expr where) {
    // having is the rows' filter, which SelectPlan keeps as its havingExpr (see select)
    return (SelectPlan) newSource(pos, distinct, select, windows, order, where, groups, having);
  }
  final RowSource create(int pos, boolean distinct, ExprList select, ExprList windows, ExprList order,
                         Expr having, ExprList groups, Expr where) {
    // Arguments go in the order received, so create's having parameter takes the place that select
    // gives its HAVING argument and makeSelect its where argument.
    return newSource(pos, distinct, select, windows, order, having, groups, where);
  }

  // ------------------------------ parser nodes

  final Expr columnDefinition(int pos, Identifier name, TypedRefExpr type, Expr defaultValue, boolean key,
                              Boolean notNull, Boolean indexed, Identifier alias, int bucketSize) {
    // Arguments go through in order, with the key flag, the two Boolean options, the alias and the
    // final int following the default value.
    return newExpr(pos, name, type, defaultValue, key, notNull, indexed, alias, bucketSize);
  }
  /** A named parameter or variable reference. */
  final Expr reference(int pos, Identifier name) { return newExpr(pos, name); }
  final Expr routine(int pos, Identifier name, Identifier pkg, Identifier schema, Identifier catalog,
                     ExprList args) {
    // routine is the same call as functionCall.
    return newExpr(pos, name, pkg, schema, catalog, args);
  }
  final RowSource join(int pos, boolean natural, int kind, RowSource left, RowSource right, ExprList using,
                       Expr on) {
    // using and on both go through, so a join may carry a USING list, an ON condition or neither.
    return newSource(pos, natural, kind, left, right, using, on);
  }

  // ------------------------------ statements

  final SqlStatement update(int pos, int privileges, boolean grantOption, ValueBuffer columns1, ValueBuffer columns2,
                          ValueBuffer columns3, TableRef table, int kind, ValueBuffer names, ValueBuffer grantees,
                          Boolean option, Boolean cascade) {
    // The twelve-argument form, with a trailing Boolean cascade; the insert wrapper below uses the
    // eleven-argument form without it.
    return newStatement(pos, privileges, grantOption, columns1, columns2, columns3, table, kind, names, grantees,
                        option, cascade);
  }
  final SqlStatement insert(int pos, int privileges, boolean grantOption, ValueBuffer columns1, ValueBuffer columns2,
                          ValueBuffer columns3, TableRef table, int kind, ValueBuffer names, ValueBuffer grantees,
                          Boolean option) {
    return newStatement(pos, privileges, grantOption, columns1, columns2, columns3, table, kind, names, grantees,
                        option);
  }
  final SqlStatement alterOrSet(int pos, RowSource table, Expr text, boolean isStatic, Identifier name) {
    // isStatic goes in before the name, matching the overload's order.
    return newStatement(pos, table, text, isStatic, name);
  }
  final SqlStatement countOption(int pos, int mode, Identifier name) { return newStatement(pos, mode, name); }
  /**
   * noop and emptyStatement each pass just a position and differ only in the overload they call.
   */
  final SqlStatement noop(int pos) { return newStatement2(pos); }
  final SqlStatement emptyStatement(int pos) { return newStatement(pos); }
  final SqlStatement create(int pos, RowSource view, RowSource query, String text, ValueBuffer columns,
                          ExprList definitions, boolean checkOption, boolean replace) {
    // The parameters match CreateViewStatement's constructor order: view, query, text, column
    // names, definitions, check option and replace.
    return newStatement(pos, view, query, text, columns, definitions, checkOption, replace);
  }
  final SqlStatement createTrigger(int pos, RowSource table, TriggerDescriptor trigger) {
    // Creating a trigger goes to newStatement2 and dropping one to newStatement, with the same
    // argument types.
    return newStatement2(pos, table, trigger);
  }
  final SqlStatement dropTrigger(int pos, RowSource table, TriggerDescriptor trigger) {
    return newStatement(pos, table, trigger);
  }
  /**
   * dropTable passes a Boolean to newStatement, while dropView uses newStatement2 with the same
   * argument types.
   */
  final SqlStatement dropTable(int pos, RowSource table, Boolean cascade) { return newStatement(pos, table, cascade); }
  final SqlStatement dropView(int pos, RowSource view, Boolean cascade) { return newStatement2(pos, view, cascade); }
  final SqlStatement dropIndex(int pos, RowSource table, Identifier name) { return newStatement(pos, table, name); }
  final SqlStatement dropOption(int pos, RowSource method, boolean ifExists) { return newStatement(pos, method, ifExists); }
  final SqlStatement dropProcedure(int pos, Identifier name, Boolean cascade) { return newStatement(pos, name, cascade); }
  final SqlStatement dropVariable(int pos, Identifier name, boolean isUser, Boolean cascade) {
    // isUser is primitive and cascade may be a Boolean, which picks the four-argument overload.
    return newStatement(pos, name, isUser, cascade);
  }
  final SqlStatement procedure(int pos, Identifier name, Identifier owner, ExprList statements) {
    // owner sits between the name and the statement list.
    return newStatement(pos, name, owner, statements);
  }
  final SqlStatement declare(int pos, Identifier name, Expr password, boolean isRole, ExprList related) {
    // isRole goes in after the password expression.
    return newStatement(pos, name, password, isRole, related);
  }
  final SqlStatement insertValues(int pos, Identifier name, Expr value, ExprList related) {
    // This insertValues takes an Identifier first, while the one below takes a RowSource; the
    // first argument's type selects between them.
    return newStatement(pos, name, value, related);
  }
  final SqlStatement call(int pos, RoutineCall routine, FilterNode result, ExprList related) {
    // The routine, its result filter and the related list go through unchanged.
    return newStatement(pos, routine, result, related);
  }
  final SqlStatement tableDefinition(int pos, RowSource table, SortDescriptor index) {
    return newStatement(pos, table, index);
  }
  final SqlStatement select(int pos, RowSource table, ExprList columns, Vector sorts, Vector lookups,
                          boolean appending) {
    // These arguments follow CreateIndexStatement's constructor: table, columns, sort keys, checks
    // (lookups) and the resolvable flag (appending).
    return newStatement(pos, table, columns, sorts, lookups, appending);
  }
  final SqlStatement mergeClauses(int pos, RowSource target, RowSource source, ExprList keys, Vector prefix,
                                ExprList distinct, Boolean notNull, Vector sorts, Vector lookups, Vector keyNames,
                                Vector flags) {
    // prefix, sorts, lookups, keyNames and flags are all Vectors, so only their order keeps them
    // apart.
    return newStatement(pos, target, source, keys, prefix, distinct, notNull, sorts, lookups, keyNames, flags);
  }
  final SqlStatement query(int pos, RowSource source, ExprList order, int mode, ExprList related) {
    // mode sits between the ordering list and the related list.
    return newStatement(pos, source, order, mode, related);
  }
  /** A statement carried by a query term, as SELECT ... INTO is. */
  final SqlStatement wrapStatement(int pos, SqlStatement statement, ExprList related) {
    // The statement itself is returned; no new node is built.
    return statement;
  }
  /** LOCK TABLE over the list of tables. */
  final SqlStatement tableList(int pos, ExprList tables) { return newStatement(pos, tables); }
  final SqlStatement delete(int pos, RowSource table, Expr where, ExprList related) {
    // delete and update both pass the table first and the related list last.
    return newStatement(pos, table, where, related);
  }
  final SqlStatement update(int pos, RowSource table, ExprList assignments, Expr where, ExprList related) {
    return newStatement(pos, table, assignments, where, related);
  }
  /** INSERT of the rows of a query. */
  final SqlStatement insertQuery(int pos, RowSource table, ExprList columns, RowSource query, ExprList related,
                               boolean returnKeys) {
    // returnKeys is passed straight through to the factory.
    return newStatement(pos, table, columns, query, related, returnKeys);
  }
  /** INSERT of one row of values. */
  final SqlStatement insertValues(int pos, RowSource table, ExprList columns, RowSource row, ExprList related,
                                boolean returnKeys) {
    return newStatement2(pos, table, columns, row, related, returnKeys);
  }
}
