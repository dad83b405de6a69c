/*
 * Maps each parse-tree construct to its node class: every method calls one constructor with its
 * arguments unchanged and returns the new node typed as Expr, RowSource or SqlStatement. Many
 * methods share a parameter list and differ only in the numeric suffix of their name, so the name
 * alone picks the class; elsewhere Java overload resolution on the static argument types decides.
 * Changing a declared argument type at a call site, or adding an overload, can therefore move a
 * call to a different node class without any error.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.TriggerDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

/*package*/ class ExprFactory extends Environment {
  /**
   * sort and asc are Boolean objects and may be null, unlike the primitive pk flag and the int
   * fKey.
   */
  Expr newExpr(int token, Identifier name, TypedRefExpr type,
               Expr constraints, boolean pk, Boolean sort, Boolean asc,
               Identifier caseSensitive, int fKey) {
    return new ColumnDef(token, name, type, constraints, pk, sort, asc, caseSensitive, fKey);
  }

  /**
   * With the same four identifiers, an ExprList last builds a RoutineCall and an int last builds a
   * ColumnRefExpr.
   */
  Expr newExpr(int op, Identifier name1, Identifier name2, Identifier name3, Identifier name4,
               ExprList args) {
    return new RoutineCall(op, name1, name2, name3, name4, args);
  }

  Expr newExpr(int op, Identifier name1, Identifier name2, Identifier name3, Identifier name4,
               int index) {
    return new ColumnRefExpr(op, name1, name2, name3, name4, index);
  }

  /**
   * Suffix 4 on the (int, Expr, Expr) shape builds a ColumnExpr from a target and a member.
   */
  Expr newExpr4(int op, Expr target, Expr mem) {
    return new ColumnExpr(op, target, mem);
  }

  Expr newExpr2(int i, Expr operand) {
    return new ExprHolder(i, operand);
  }

  /**
   * Only the trailing boolean separates this from (int, Expr, int): with it an OrderExpr, without
   * it a BooleanTestExpr.
   */
  Expr newExpr(int op, Expr operand, int direction, boolean nullIsMax) {
    return new OrderExpr(op, operand, direction, nullIsMax);
  }

  /**
   * For (int, Expr, X) the static type of the third argument picks the class: Identifier gives an
   * alias, ExprList an InExpr, TypedRefExpr a CastExpr and any other Expr an AndExpr, so a
   * TypedRefExpr held in an Expr variable builds an AndExpr.
   */
  Expr newExpr(int i, Expr operand, Identifier alias) {
    return new ColumnAliasNode(i, operand, alias);
  }

  /**
   * The only factory taking just the op.
   */
  Expr newExpr2(int op) {
    return new NullLiteralExpr(op);
  }

  /**
   * The stream is handed to the node as it is; nothing is read from it here.
   */
  Expr newExpr(int op, InputStream asciiReader) {
    return new BinaryLiteralExpr(op, asciiReader);
  }

  /**
   * Four factories take (int, String): suffix 4 builds a timestamp, 3 a time, none a date and 2 a
   * string literal; null text given to the date factory makes a today literal.
   */
  Expr newExpr4(int op, String text) {
    return new TimestampLiteralExpr(op, text);
  }


  Expr newExpr3(int value, String text) {
    return new TimeLiteralExpr(value, text);
  }

  Expr newExpr(int op, String text) {
    return new DateLiteralExpr(op, text);
  }

  Expr newExpr2(int op, String text) {
    return new StringLiteral(op, text);
  }

  /**
   * The same (int, boolean) types under newExpr2 build CurrentUserExpr instead, where the flag
   * selects the role name.
   */
  Expr newExpr(int value, boolean val) {
    return new BooleanConstant(value, val);
  }

  /**
   * The primitive type of the value picks the literal class: 1.5 builds a DoubleLiteral and 1.5f a
   * FloatLiteral.
   */
  Expr newExpr(int op, double d) {
    return new DoubleLiteral(op, d);
  }

  Expr newExpr(int op, float f) {
    return new FloatLiteral(op, f);
  }

  Expr newExpr(int op, BigDecimal bn) {
    return new DecimalLiteral(op, bn);
  }

  /**
   * 7L builds a LongLiteralExpr, 7 an IntLiteral, (short) 7 a ShortLiteral and (byte) 7 a
   * ByteLiteralExpr, each an exact match; a char widens to int and builds an IntLiteral.
   */
  Expr newExpr(int op, long i) {
    return new LongLiteralExpr(op, i);
  }

  Expr newExpr(int op, int i) {
    return new IntLiteral(op, i);
  }

  Expr newExpr(int op, short i) {
    return new ShortLiteral(op, i);
  }

  Expr newExpr(int value, byte result) {
    return new ByteLiteralExpr(value, result);
  }

  /**
   * A RowSource second argument builds an ExistsExpr over that row source.
   */
  Expr newExpr(int i, RowSource query) {
    return new ExistsExpr(i, query);
  }

  /**
   * Drop the boolean and (int, int, Expr) builds a DateToIntNode without suffix, a LengthExpr
   * under newExpr2 and a UnaryExpr under newExpr3.
   */
  Expr newExpr(int op, int paramCount, boolean tokenType, Expr operand) {
    return new FunctionExpr(op, paramCount, tokenType, operand);
  }

  /**
   * An ExprList here builds a CoalesceExpr; newSource with the same argument types builds an
   * ExprArray row source instead.
   */
  Expr newExpr(int i, ExprList list) {
    return new CoalesceExpr(i, list);
  }

  Expr newExpr2(int i, boolean useRole) {
    return new CurrentUserExpr(i, useRole);
  }

  Expr newExpr(int op, Expr operand, TypedRefExpr type) {
    return new CastExpr(op, operand, type);
  }

  /**
   * The two lists and the else expression go to CaseExpr as given, with no check that the lists
   * match in length.
   */
  Expr newExpr(int i, Expr operand, ExprList list1, ExprList list2, Expr elseExpr) {
    return new CaseExpr(i, operand, list1, list2, elseExpr);
  }

  Expr newExpr(int op, int paramCount, Expr arg) {
    return new DateToIntNode(op, paramCount, arg);
  }

  Expr newExpr6(int op, Expr operand, TypedRefExpr type) {
    return new ConvertExpr(op, operand, type);
  }

  /**
   * The single-operand methods differ only by suffix: none gives UnaryOpExpr, 2 a holder, 3
   * negation, 4 lower case, 5 IS NULL, 7 upper case; newExpr6 also takes the CONVERT target type.
   */
  Expr newExpr(int op, Expr operand) {
    return new UnaryOpExpr(op, operand);
  }

  Expr newExpr7(int i, Expr operand) {
    return new UpperCaseExpr(i, operand);
  }

  Expr newExpr4(int i, Expr operand) {
    return new LowerCaseExpr(i, operand);
  }

  Expr newExpr2(int value, int result, Expr arg) {
    return new LengthExpr(value, result, arg);
  }

  /**
   * Both expressions and both flags are passed to TrimNode in the order given.
   */
  Expr newExpr(int i, Expr arg1, Expr arg2, boolean flag1, boolean flag2) {
    return new TrimNode(i, arg1, arg2, flag1, flag2);
  }

  Expr newExpr4(int i, Expr arg1, Expr arg2, Expr arg3) {
    return new SubstringExpr(i, arg1, arg2, arg3);
  }

  Expr newExpr2(int op, Expr arg1, Expr arg2) {
    return new ConcatExpr(op, arg1, arg2);
  }

  Expr newExpr3(int i, Expr arg1, Expr arg2, Expr arg3) {
    return new PositionExpr(i, arg1, arg2, arg3);
  }

  Expr newExpr(int i, Identifier name) {
    return new FilterNode(i, name);
  }

  Expr newExpr(int i, Expr operand, int value) {
    return new BooleanTestExpr(i, operand, value);
  }

  /**
   * The boolean comes before the int kind here, the same order as the SchemaEntry source factory;
   * the CombinedSchema factory takes them the other way round.
   */
  Expr newExpr(int i, boolean flag, int kind, Expr operand, RowSource query) {
    return new QuantifiedPredicate(i, flag, kind, operand, query);
  }

  Expr newExpr(int i, Expr operand, ExprList list) {
    return new InExpr(i, operand, list);
  }

  Expr newExpr2(int i, Expr arg1, Expr arg2, Expr arg3) {
    return new ReplaceExpr(i, arg1, arg2, arg3);
  }

  /**
   * For (int, Expr, Expr, Expr), no suffix builds BETWEEN, 2 replace, 3 position, 4 substring and 5
   * LIKE.
   */
  Expr newExpr(int i, Expr arg1, Expr arg2, Expr arg3) {
    return new FilterExpr(i, arg1, arg2, arg3);
  }

  Expr newExpr3(int i, Expr operand) {
    return new NegationExpr(i, operand);
  }

  Expr newExpr3(int i, int kind, Expr operand) {
    return new UnaryExpr(i, kind, operand);
  }

  /**
   * ArithmeticExpr and ComparisonExpr share (int, int, Expr, Expr); only the suffix separates them.
   */
  Expr newExpr(int i, int kind, Expr arg1, Expr arg2) {
    return new ArithmeticExpr(i, kind, arg1, arg2);
  }

  /**
   * The escape argument is passed as given; nothing here checks it for null.
   */
  Expr newExpr5(int i, Expr value, Expr pattern, Expr escape) {
    return new LikeExpr(i, value, pattern, escape);
  }

  Expr newExpr2(int i, int kind, Expr arg1, Expr arg2) {
    return new ComparisonExpr(i, kind, arg1, arg2);
  }

  Expr newExpr5(int i, Expr operand) {
    return new IsNullExpr(i, operand);
  }

  Expr newExpr3(int i, Expr arg1, Expr arg2) {
    return new LogicalExpr(i, arg1, arg2);
  }

  /**
   * For (int, Expr, Expr), no suffix builds AND, 2 concatenation and 3 OR.
   */
  Expr newExpr(int op, Expr arg1, Expr arg2) {
    return new AndExpr(op, arg1, arg2);
  }

  /**
   * An ExprList alone makes an ExprArray row source.
   */
  RowSource newSource(int i, ExprList list) {
    return new ExprArray(i, list);
  }

  RowSource newSource(int i, int kind, boolean flag, RowSource left, RowSource right) {
    return new CombinedSchema(i, kind, flag, left, right);
  }

  RowSource newSource(int i, boolean flag, int kind, RowSource left, RowSource right, ExprList list,
                      Expr condition) {
    return new SchemaEntry(i, flag, kind, left, right, list, condition);
  }

  /**
   * Three identifiers make a TableRef.
   */
  RowSource newSource(int value, Identifier name1, Identifier name2, Identifier name3) {
    return new TableRef(value, name1, name2, name3);
  }

  /**
   * The four lists and two expressions reach SelectPlan in the order given; null parts are passed
   * on unchecked.
   */
  RowSource newSource(int i, boolean flag, ExprList list1, ExprList list2, ExprList list3, Expr expr1,
                      ExprList list4, Expr expr2) {
    return new SelectPlan(i, flag, list1, list2, list3, expr1, list4, expr2);
  }

  /**
   * Both trigger factories take (int, RowSource, TriggerDescriptor): no suffix builds TriggerNode,
   * newStatement2 builds TriggerExpr.
   */
  SqlStatement newStatement(int i, RowSource table, TriggerDescriptor descriptor) {
    return new TriggerNode(i, table, descriptor);
  }

  SqlStatement newStatement2(int i, RowSource table, TriggerDescriptor descriptor) {
    return new TriggerExpr(i, table, descriptor);
  }

  /**
   * Adding a boolean before the list, as in the CreateUserOrRoleNode factory, selects that class
   * instead.
   */
  SqlStatement newStatement(int i, Identifier name, Expr value, ExprList list) {
    return new SetPasswordStatement(i, name, value, list);
  }

  /**
   * The primitive boolean cannot be null, while the trailing Boolean can.
   */
  SqlStatement newStatement(int paramCount, Identifier role, boolean arg, Boolean params) {
    return new RoleStatement(paramCount, role, arg, params);
  }


  SqlStatement newStatement(int i, Identifier name, Expr value, boolean flag, ExprList list) {
    return new CreateUserOrRoleNode(i, name, value, flag, list);
  }

  SqlStatement newStatement(int i, int kind, boolean flag, ValueBuffer buffer1, ValueBuffer buffer2, ValueBuffer buffer3,
                          TableRef table, int mode, ValueBuffer buffer4, ValueBuffer buffer5, Boolean option1, Boolean option2) {
    // The two grant factories differ only in the trailing Boolean count: two build RevokeCommand,
    // one builds GrantCommand.
    return new RevokeCommand(i, kind, flag, buffer1, buffer2, buffer3, table, mode, buffer4, buffer5, option1, option2);
  }

  SqlStatement newStatement(int i, int kind, boolean flag, ValueBuffer buffer1, ValueBuffer buffer2, ValueBuffer buffer3,
                          TableRef table, int mode, ValueBuffer buffer4, ValueBuffer buffer5, Boolean option) {
    return new GrantCommand(i, kind, flag, buffer1, buffer2, buffer3, table, mode, buffer4, buffer5, option);
  }

  /**
   * A name plus a Boolean option builds DropSchemaStatement; a second name and a list build
   * CreateSchemaStatement.
   */
  SqlStatement newStatement(int i, Identifier name, Boolean option) {
    return new DropSchemaStatement(i, name, option);
  }

  SqlStatement newStatement(int i, Identifier name1, Identifier name2, ExprList list) {
    return new CreateSchemaStatement(i, name1, name2, list);
  }

  /**
   * The same (int, RowSource, Boolean) types under newStatement build DropTableStatement.
   */
  SqlStatement newStatement2(int op, RowSource arg1, Boolean arg2) {
    return new ConnectionState(op, arg1, arg2);
  }


  /**
   * Two row sources, the text, a buffer, a list and two flags go to CreateViewStatement in this
   * order.
   */
  SqlStatement newStatement(int i, RowSource view, RowSource query, String text, ValueBuffer buffer, ExprList list,
                          boolean flag1,
                          boolean flag2) {
    return new CreateViewStatement(i, view, query, text, buffer, list, flag1, flag2);
  }

  /**
   * The select argument is declared as SelectPlan, not RowSource, so a RowSource variable does not
   * match here.
   */
  SqlStatement newStatement(int i, SelectPlan select, ExprList list) {
    return new SetVariablesNode(i, select, list);
  }

  SqlStatement newStatement(int i, RoutineCall routine, FilterNode filter, ExprList params) {
    return new CursorFetchExpr(i, routine, filter, params);
  }

  /**
   * A primitive true selects this method, while a Boolean object selects the DropTableStatement
   * method below, because overloads not needing boxing are tried first.
   */
  SqlStatement newStatement(int i, RowSource table, boolean flag) {
    return new DropMethodStatement(i, table, flag);
  }

  /**
   * The table, an expression, a flag and a name go to AddMethodStatement in this order.
   */
  SqlStatement newStatement(int i, RowSource table, Expr expr, boolean flag, Identifier name) {
    return new AddMethodStatement(i, table, expr, flag, name);
  }

  /**
   * An int kind and a name make a NamedRef statement.
   */
  SqlStatement newStatement(int i, int kind, Identifier name) {
    return new NamedRef(i, kind, name);
  }

  /**
   * newStatement2 with only an int builds NullStatement; newStatement with only an int builds
   * EmptyStatement.
   */
  SqlStatement newStatement2(int paramCount) {
    return new NullStatement(paramCount);
  }

  SqlStatement newStatement(int i) {
    return new EmptyStatement(i);
  }

  /**
   * An ExprList alone builds a CallStatement.
   */
  SqlStatement newStatement(int i, ExprList list) {
    return new CallStatement(i, list);
  }

  SqlStatement newStatement(int i, RowSource table, RowSource source, ExprList list1, Vector vector1, ExprList list2,
                          Boolean option,
                          Vector vector2, Vector vector3, Vector vector4, Vector vector5) {
    return new CreateTableStatement(i, table, source, list1, vector1, list2, option, vector2, vector3, vector4, vector5);
  }

  /**
   * For (int, RowSource, X) the third argument's type picks the class: Identifier gives
   * DropStatement, SortDescriptor SortKeyExpr, Boolean DropTableStatement and boolean
   * DropMethodStatement.
   */
  SqlStatement newStatement(int i, RowSource table, Identifier name) {
    return new DropStatement(i, table, name);
  }

  SqlStatement newStatement(int i, RowSource table, SortDescriptor descriptor) {
    return new SortKeyExpr(i, table, descriptor);
  }

  SqlStatement newStatement(int i, RowSource table, Boolean option) {
    return new DropTableStatement(i, table, option);
  }

  /**
   * The trailing primitive boolean is passed to CreateIndexStatement unchanged.
   */
  SqlStatement newStatement(int i, RowSource table, ExprList list, Vector vector1, Vector vector2, boolean flag) {
    return new CreateIndexStatement(i, table, list, vector1, vector2, flag);
  }

  /**
   * Both insert factories take identical arguments; newStatement2 builds InsertStatement and
   * newStatement builds InsertQueryStatement.
   */
  SqlStatement newStatement2(int i, RowSource target, ExprList targetList, RowSource source, ExprList sourceList, boolean flag) {
    return new InsertStatement(i, target, targetList, source, sourceList, flag);
  }

  SqlStatement newStatement(int i, RowSource target, ExprList targetList, RowSource source, ExprList sourceList, boolean flag) {
    return new InsertQueryStatement(i, target, targetList, source, sourceList, flag);
  }

  /**
   * DeleteNode takes the where expression before its list; the UpdateNode and ScanNode factories
   * share list, middle, list and differ only in whether the middle is an Expr or an int.
   */
  SqlStatement newStatement(int i, RowSource table, Expr where, ExprList list) {
    return new DeleteNode(i, table, where, list);
  }

  SqlStatement newStatement(int i, RowSource table, ExprList list1, Expr where, ExprList list2) {
    return new UpdateNode(i, table, list1, where, list2);
  }

  SqlStatement newStatement(int i, RowSource table, ExprList list1, int kind, ExprList list2) {
    return new ScanNode(i, table, list1, kind, list2);
  }
}
