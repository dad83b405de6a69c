package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Base class for expression nodes. Node-specific operations call QueryError.raiseError3041 here,
 * and subclasses that support them override them.
 */
public abstract class Expr extends Ast implements Cloneable {
  /**
   * A condition may be a constant true or false value.
   */
  final static Expr TRUE = new BooleanConstant(0, true);
  final static Expr FALSE = new BooleanConstant(0, false);

  final static String TODAY = "today";
  final static String NOW = "now";

  /**
   * Nesting level of the query that the node belongs to.
   */
  int level;

  // attribute bits (see ExprCode); 0 while the node is not yet bound
  int kind;

  // offset of the node in the statement text
  int position;

  // type code and size of the result, once bound
  int dataType;
  int slot;

  Expr(int position) {
    this.position = position;
  }

  int getPosition() {
    return position;
  }

  /** The node as the subclass that the caller expects. */
  <T extends Expr> T self() {
    return (T) this;
  }

  <T extends Expr> T asSelf() {
    return (T) this;
  }

  /** Sets the nesting level of this node and of its children. */
  void propagateLevel(int level) {
    this.level = level;
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i) != null)
        getChild(i).propagateLevel(level);
    }
  }

  /**
   * Every as* method, unwrap and toColumnRef return null in this base class, so callers must test
   * the result for null.
   */
  InExpr asInExpr() {
    return null;
  }

  ColumnListExpr asColumnListExpr() {
    return null;
  }

  FilterNode asFilterNode() {
    return null;
  }

  FilterExpr asFilterExpr() {
    return null;
  }

  ComparisonExpr asEqualityOrNull() {
    return null;
  }

  ComparisonExpr asComparison() {
    return null;
  }

  BinaryExpr asConjunction() {
    return null;
  }

  FunctionExpr asFunctionExpr() {
    return null;
  }

  CastExpr asCast() {
    return null;
  }

  OrderExpr asOrderExpr() {
    return null;
  }

  ColumnExpr asColumnExpr() {
    return null;
  }

  ExprHolder asExprHolder() {
    return null;
  }

  ColumnAliasNode asColumnAliasNode() {
    return null;
  }

  AbstractColumnExpr asAbstractColumn() {
    return null;
  }

  ExprArray asExprArray() {
    return null;
  }

  ScanNode asScanNode() {
    return null;
  }

  SqlStatement unwrap() {
    return null;
  }

  BooleanConstant asConstant() {
    return null;
  }

  TypedRefExpr asTypedRef() {
    return null;
  }

  SchemaEntry asSchemaEntry() {
    return null;
  }

  TableRef asTableRef() {
    return null;
  }

  SelectPlan asPlan() {
    return null;
  }

  RowSource asRowSource() {
    return null;
  }

  CaseExpr asCaseExpr() {
    return null;
  }

  ExistsExpr asExistsExpr() {
    return null;
  }

  ColumnDef asColumnDef() {
    return null;
  }

  ColumnRefExpr toColumnRef() {
    return null;
  }

  CreateIndexStatement asTableDefinition() {
    return null;
  }

  /** Whether the value is the row marker (INTERNALROW) of a source. */
  boolean isRowMarker() {
    Expr value = getValueExpr(); // null for an assignment of DEFAULT
    ColumnRefExpr ref = value == null ? null : value.toColumnRef();
    return ref != null && ref.isVariantRef();
  }

  /** Flags a parenthesized subquery; other nodes are left as they are. */
  void markSubquery() {
  }

  /** The SQL text of this node. */
  String getSql() {
    return toString();
  }

  BinaryExpr asBinary() {
    return null;
  }

  RoutineCall asRoutineCall() {
    return null;
  }

  ColumnState getColumnState() {
    return null;
  }

  /** The expression that gives this node's value: the node itself unless it wraps another. */
  Expr getValueExpr() {
    return this;
  }

  /** The type of a column-like node, null for other nodes. */
  ExprCode getInfo() {
    return null;
  }

  com.borland.dx.dataset.Column getColumn() {
    return null;
  }

  /** The text that stands for this node, as a column default stores it. */
  String toText() {
    return toString();
  }

  /** Operand i, null past the last one. */
  Expr getOperand(int i) {
    return i < childCount() ? getChild(i) : null;
  }

  int getArity() {
    return childCount();
  }

  /** Whether the node tests a column against a list of values, as IN does. */
  boolean isMultiValued() {
    return false;
  }

  /** The value an equality condition looks up, null for other conditions. */
  Expr getLocateKey() {
    return null;
  }

  /** The index cursor modes of the low and high bound; an equality bounds both inclusively. */
  int lowBoundMode() {
    return 27;
  }

  int highBoundMode() {
    return 27;
  }

  /**
   * Adds the value that this disjunct compares the column with to keys; returns the column, or
   * null when the disjunct is not such a comparison.
   */
  ColumnRefExpr collectOrKeys(ColumnRefExpr other, ExprList keys) {
    return null;
  }

  /** Drops a value cached from an earlier evaluation. */
  void invalidate() {
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i) != null)
        getChild(i).invalidate();
    }
  }

  void markUsedAt(int stackOffset) {
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i) != null)
        getChild(i).markUsedAt(stackOffset);
    }
  }

  ColumnRefExpr getLeftSide() {
    return null;
  }

  /** Replaces the column side of a condition. */
  void setLeft(Expr left) {
    QueryError.raiseError3041();
  }

  ColumnRefExpr keyColumnRef() {
    return null;
  }

  /** Releases the references below this node to sources nested deeper than low: the set terms
   * among them are marked used (markUsedAt), so the plan keeps them. */
  void releaseRefs(int low) {
    markUsedAt(low);
  }

  static void propagateLevel(Expr[] list, int level) {
    for (int i = 0; i < list.length; ++i)
      list[i].propagateLevel(level);
  }

  static void releaseList(Expr[] list, int low) {
    if (list != null) {
      for (int i = 0; i < list.length; ++i) {
        if (list[i] != null)
          list[i].releaseRefs(low);
      }
    }
  }

  /**
   * Returns the label from a column expression.
   * @return
   */
  String getLabel() { return null; }

  ColumnRefExpr asColumnSource() {
    return null;
  }

  void reset() {
    QueryError.raiseError3041();
  }

  void initialize() {
    // by default an expression node needs no initialization
  }

  boolean isAggregate() {
    return false;
  }

  void releaseChildren() {
    QueryError.raiseError3041();
  }

  boolean isParameter() {
    return false;
  }

  boolean isConstant() {
    QueryError.raiseError3041();
    return false;
  }

  boolean isFalse() {
    // by default, an expression node does not evaluate to false
    return false;
  }

  boolean isTrue() {
    return false;
  }

  void setOperand(Expr child) {
    QueryError.raiseError3041();
  }


  boolean isAliased() {
    return false;
  }

  ColumnRefExpr getColumnSource() {
    QueryError.raiseError3041();
    return null;
  }

  boolean isSimple() {
    QueryError.raiseError3041();
    return false;
  }

  void collectColumns(ColumnInfo[] holder) {
    // by default, there are no columns in an expression tree
  }

  Identifier getName() {
    QueryError.raiseError3041();
    return null;
  }

  final void setKind(int kind) {
    this.kind = kind;
  }

  final int getKind() {
    return kind;
  }

  /**
   * A string default takes precedence over a default value. If the string cannot be converted, the
   * result is the null literal, not the default value.
   */
  static final Expr defaultExpr(QueryContext conx, ColumnInfo dest) {
    Environment env = conx.queryPlan;
    String def = dest.column.getDefault();
    Variant defValue = dest.column.getDefaultValue();
    int typeCode = dest.type.typeCode;
    if (def != null) {
      // For date and time columns, "now" and "today" become a literal with null text.
      if ((def.equals(NOW) || def.equals(TODAY))
              && (typeCode == Variant.TIME || typeCode == Variant.TIMESTAMP || typeCode == Variant.DATE)) {
        switch (typeCode) {
          case Variant.DATE:
            return env.dateLiteral(0, (String)null);
          case Variant.TIME:
            return env.timeLiteral(0, (String)null);
          case Variant.TIMESTAMP:
            return env.timestampLiteral(0, (String)null);
        }
      }

      try {
        // Uses the context's current variant as scratch, so it overwrites whatever value was
        // there.
        conx.current.setString(def);
        ValueComparer.convertChecked(conx.current, typeCode, dest.type.scale, 0);
        // the constant is created from the converted value
        return fromVariant(env, conx.current);
      }
      catch (Exception ex) {
        // parsing or converting the string value of the default
        // failed, so fall thru to the null literal
      }
    }

    else if (defValue != null)
      return fromVariant(env, defValue);

    return env.nullLiteral(0);
  }

  final static Expr fromVariant(Environment env, Variant value) {
    Object objVal = null;
    switch (value.getType()) {
      case Variant.BOOLEAN:
        return env.literal(0, value.getBoolean());
      case Variant.BYTE:
        return env.literal(0, value.getByte());
      case Variant.SHORT:
        return env.literal(0, value.getShort());
      case Variant.DOUBLE:
        return env.literal(0, value.getDouble());
      case Variant.FLOAT:
        return env.literal(0, value.getFloat());
      case Variant.INT:
        return env.literal(0, value.getInt());
      case Variant.LONG:
        return env.literal(0, value.getLong());
      case Variant.TIME:
        return new TimeLiteralExpr(value.getAsInt());
      case Variant.DATE:
        return new DateLiteralExpr(value.getAsInt());
      case Variant.TIMESTAMP:
        TimestampLiteralExpr  expr = new TimestampLiteralExpr(value.getTimestamp());
        // Clears the variant's timestamp, so the literal and the variant do not share one Date
        // object.
        value.setTimestamp(null);
        return expr;
      case Variant.STRING:
        return env.stringLiteral(0, value.getString());
      case Variant.INPUTSTREAM:
        return env.literal(0, value.getInputStream());
      case Variant.BIGDECIMAL:
        return env.literal(0, value.getBigDecimal());
      // Any other type, including null types, becomes a null literal.
      default:
        return env.nullLiteral(0);
    }
  }

  /**
   *  Wraps this expression in a CAST to the right type when the types
   *  differ; an existing CAST gets the new cast type instead.
   * @param erb
   * @param leftCode
   * @param rightCode
   * @return
   */
  final Expr castIfNeeded(PlanBuilder erb, ExprCode leftCode, ExprCode rightCode) {
    // Casts only when type or scale differ and the left type code is above ASSIGNED_NULL. An
    // existing cast is retargeted instead of being nested.
    if ((leftCode.typeCode != rightCode.typeCode
        || leftCode.scale != rightCode.scale)
        && leftCode.typeCode > Variant.ASSIGNED_NULL) {
      CastExpr cast;
      TypedRefExpr type =
                      new TypedRefExpr(position, rightCode.typeCode, null, 0, 0, rightCode.scale);
      if ((cast = asCast()) != null)
        cast.typeRef = type;
      else
        cast = erb.factory.wrapCast(position, this, type).asCast();
      // An unbound node (kind 0) is folded into a constant when it can be evaluated.
      return kind == 0
                      ? cast.bindOrSelf(erb)
                      : cast;
    }
    else
      return this;
  }

  /**
   * Evaluates this expression and replaces it with the resulting constant;
   * if evaluation fails, this expression is kept.
   *
   * @param erb the compiler context
   * @return the bound constant
   */
  final Expr bindOrSelf(PlanBuilder erb) {
    // Any exception, for example from evaluating a node that is not constant, keeps this node
    // unchanged.
    try {
      evaluate(erb.context);
      Expr result = fromVariant(erb.factory, erb.context.current);
      result.bind(erb, -6);
      return result;
    }
    catch (Exception ex) {
      return this;
    }
  }

  /**
   *  Binds all childs from this expression. After the procedure
   *  all childs might be changed (they may be replaced
   *  with more 'accurate' equivalents.
   *
   * @param args, all childs from this expression
   * @param erb, the compiler context, used in expression building
   * @param frameCode
   * @return the attribute bits of all the bound childs
   */
  final int bindArray(Expr[] args, PlanBuilder erb, int frameCode) {
    // One frame is pushed for each child and not popped here.
    int flags = 0;

    if (args != null) {
      for (int i = 0; i < args.length; ++i ) {
        ExprCode frame = erb.pushFrame();
        args[i] = args[i].bind(erb, frameCode);
        flags = ExprCode.combine(flags, frame.flags);
      }
    }

    return flags;
  }


  /**
   * Binds all childs from this expression. After the procedure
   * all childs might be changed (they may be replaced
   * with more 'accurate' equivalents.
   *
   * @param args, all childs from this expression
   * @param erb, the compiler context, used in expression building
   * @param frameCode
   */
  final void bindAll(Expr[] args, PlanBuilder erb, int frameCode) {
    // All children share the current frame. Its attribute bits end as those of all the children.
    if (args != null) {
      ExprCode frame = erb.currentFrame();
      int flags = 0;

      for (int i = 0; i < args.length; ++i ) {
        args[i] = args[i].bind(erb, frameCode);
        flags = ExprCode.combine(flags, frame.flags);
      }

      frame.flags = flags;
    }
  }


  abstract Expr bind(PlanBuilder erb, int frameCode);

  final void emitOpenParen(SqlWriter pw, int level, int labelId) {
    if (level > labelId)
      pw.appendToken(13);
  }

  final void emitCloseParen(SqlWriter pw, int level, int labelId) {
    if (level > labelId)
      pw.appendToken(14);
  }

  /**
   * Resolve all childs, used in equality comparisons with multiple
   * comparison operands
   * @param erb
   * @param frameLevel
   * @param conflict
   * @return the ExprCode object resolved
   */
  final ExprCode resolveKinds(PlanBuilder erb, int frameLevel, ExprCode conflict) {
    int conflictFrame = -1;
    boolean UNASSIGNED = false;

    // Walks the frames downward. The frame at level belongs to child frameLevel - 1 - level.
    for (int level = frameLevel - 1; level >= 0; --level) {
      ExprCode frame = erb.frameAt(level);
      if (frame.state == -1) {
        if (conflict != null) {
          // there is at least one type in the expression
          // -- we can try to resolve the unknown operand type
          Expr operand = getChild(frameLevel - 1 - level);
          if (conflict.isNullType())
            operand.setFlag(-4);
          else
            operand.setFlag(conflict.typeCode);
        }
      }
      else if (conflict == null) {
        conflict = frame;
        conflictFrame = level;
      }
      else {
        // Set once a second typed frame has been checked against the first.
        UNASSIGNED = true;
        if (!isComparable(conflict, frame)) {
          adjustPair(conflictFrame, conflict, level, frame);
        }
        else if (conflict.isNullType()
            || ExprCode.isWiderNumber(conflict.typeCode, conflict.scale, frame.typeCode, frame.scale)) {
          // A NULL accepted beside a typed operand takes that operand's type, a number the wider
          // number type (an INTEGER beside a DECIMAL, a DECIMAL beside one of a smaller scale), as a
          // UNION's column does.
          conflict = frame;
          conflictFrame = level;
        }
      }
    }

    // if there are no types, make the default choice
    if (conflict == null) {
      // With no typed operand at all, every child is flagged -4.
      for (int level = frameLevel - 1; level >= 0; --level)
        getChild(level).setFlag(-4);
    }
    else if (!UNASSIGNED && !isComparable(conflict, conflict)) {
      // A single typed operand is still checked against itself.
      adjustPair(conflictFrame, conflict, conflictFrame, conflict);
    }

    return conflict;
  }

  void adjustPair(int leftFrame, ExprCode leftCode, int rightFrame, ExprCode rightCode) {
    QueryError.raiseError3041();
  }

  boolean isComparable(ExprCode frame, ExprCode code) {
    QueryError.raiseError3041();
    return false;
  }

  boolean isDeterministic() { return false; }

  /**
   *
   * @param context
   * @param expr
   * @param into
   * @param side
   * @return the filter expression
   */
  Expr buildFilter(QueryContext context, Expr expr, IndexedQueryCursor into, boolean side) {
    QueryError.raiseError3041();
    return null;
  }

  /**
   * Fills the filtr from this boolean expression
   * @param cx
   * @param filtr
   * @return
   */
  Expr fillFilter(QueryContext cx, FilterExpr filtr) {
    QueryError.raiseError3041();
    return null;
  }

  /**
   * Folds a condition that reads no column: it is evaluated and replaced with its constant, or
   * kept when it cannot be evaluated yet.
   */
  Expr simplify(PlanBuilder erb) {
    return bindOrSelf(erb);
  }

  /**
   * Binds the operand and coerces it to the type of the column;
   * depending on the comparison, the operand may become a constant
   * TRUE or FALSE.
   * @param context
   * @param child
   * @param flag
   * @param column
   * @return the coerced operand
   */
  Expr coerceToColumn(QueryContext context, Expr child, int flag, ColumnRefExpr column) {
    // The operand is bound in its own frame. That frame is popped straight away but still read
    // below.
    ExprCode frame = context.builder.pushFrame();
    child.bind(context.builder, -6);
    context.builder.popFrames(1);

    // An untyped operand simply takes the column's type; so does a parameter or a column of an
    // enclosing query, whose value is only known when the statement runs (never folded).
    if (frame.isUntyped() || ExprCode.isVariable(frame.flags)) {
      child.applyColumn(column.column, false);
      return child;
    }

    if (frame.typeCode == column.column.type.typeCode && frame.scale == column.column.type.scale) {
      return child;
    }

    child.evaluate(context);
    // A result of -2 keeps the operand, and -1 turns the converted value into a constant. A result
    // of 0 or 1 decides the comparison outright.
    switch (ValueComparer.compareValues(context.current, flag - 27,
                                        column.column.type.typeCode, column.column.type.scale, position)) {
      case -2:
        return child;
      case -1:
        if (!frame.isUntyped())
          return fromVariant(context.queryPlan, context.current);
        child.asFilterNode().assign(context.current);
        return child;
      case 0:
        return FALSE;
      case 1:
        return TRUE;
      default:
        QueryError.raiseError3041();
        return null;
    }
  }

  ColumnRefExpr resolveSource(ColumnRefExpr set, ExprList filtr) {
    return null;
  }

  void visitNode(RewriteContext cx) {
    // a term over two tables filters the joined rows
    cx.addSortTerm(this);
  }

  void visitRef(RewriteContext cx) {
    cx.addKeyTerm(this);
  }

  void accept(RewriteContext cx) {
    if (ExprCode.isColumnKind(kind)) {
      visitRef(cx);
    }
    else if (ExprCode.isBinaryKind(kind))
      visitNode(cx);
    else
      cx.addCondition(this);
  }

  void compileWith(ExprCompiler cx) {
    // The term goes to each of the compiler's builders (a first one is made for it), which sort it
    // into keys, filters or the condition (accept).
    if (cx.used == 0)
      cx.builderFor(null);
    for (int i = 0; i < cx.used; ++i)
      accept(cx.builders[i]);
  }


  final static void shiftAll(Expr[] args, int offset) {
    // A null argument array is ignored.
    if (args != null) {
      for (int i = 0; i < args.length; ++i)
        args[i].shiftColumnRefs(offset);
    }
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  void shiftColumnRefs(int delta) {
    // there are by default no references in an expression tree
  }

  /**
   * Returns a string representation of this expression.
   * @return String
   */
  public String toString() {
    SqlWriter pw = new SqlWriter();
    // Written at labelId 0, so a node with a level above 0 gets outer parentheses.
    writeSql(pw, 0);
    return pw.toString();
  }

  void applyColumn(ColumnInfo column, boolean pushDown) {
  }

  /** Hands every folded range test below this node to the visitor. */
  void visit(ExprVisitor visitor) {
    for (int i = 0; i < childCount(); ++i) {
      Expr child = getChild(i);
      if (child != null)
        child.visit(visitor);
    }
  }

  void setFlag(int flag) {
    QueryError.raiseError3041();
  }

  int getLevel() {
    return level;
  }

  Expr getChild(int i) { return null; }

  int childCount() {
    return 0;
  }
}
