package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * A parameter marker, ? or :name. It holds the value the caller sets, and for an output parameter
 * of a routine call the value the call hands back.
 */
class FilterNode extends Expr {
  Identifier name;
  Variant value = new Variant();
  // a condition the marker stands in; a plain marker has none
  Expr condition;
  // the one-element array an output parameter of a Java method is returned through
  Object outArray;
  // the Variant type expected for the parameter, 0 while not known
  private int typeCode;
  private byte mode;
  private boolean output, inOut, bound, enabled = true, lazy;

  FilterNode asFilterNode() {
    return this;
  }

  /**
   * A parameter is bound once given a value (a reparse carries over only the value), and an
   * output-only parameter needs none.
   */
  final boolean isBound() {
    return bound || !value.isNull() || value.isAssignedNull() || output && mode == 0;
  }

  final boolean isOutput() {
    return output;
  }

  final void setValue(Variant v) {
    if (v != value)
      value.setVariant(v);
    bound = !v.isNull() || v.getType() == Variant.ASSIGNED_NULL;
  }

  /**
   * Takes a constant folded for this marker.
   */
  final void assign(Variant v) {
    setValue(v);
  }

  /**
   * Receives the result of the call it is the target of, as in ? = CALL f().
   */
  final void apply(Variant result) {
    value.setVariant(result);
    bound = true;
  }

  final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * A lazy marker is read only when its row is built, not when the statement starts.
   */
  final void setLazy(boolean lazy) {
    this.lazy = lazy;
  }

  /**
   * The type code of the routine argument this marker is passed as.
   */
  final void setMode(byte mode) {
    this.mode = mode;
  }

  /**
   * Makes this marker an output position: a routine's result or a SELECT INTO target (output
   * only), or an output argument of a Java method, whose array also carries the value in (inOut).
   */
  final void setOutMode(int typeCode, boolean inOut) {
    this.typeCode = typeCode;
    this.output = true;
    this.inOut = inOut;
  }

  /**
   * Describes this parameter as entry i of the statement's parameter data: its type is the one the
   * operator around it gave it, or that of the routine argument it is passed as (0 when neither);
   * precision and scale are not known (-1).
   */
  final void describe(int i, PData data) {
    data.types[i] = (byte) ((output || mode == 0) ? typeCode : mode);
    data.modes[i] = (byte) (output ? (inOut ? 2 : 4) : 1);
    data.precision[i] = -1;
    data.scales[i] = -1;
  }

  void writeSql(SqlWriter writer, int context) {
    if (name == null)
      writer.appendToken(18);
    else
      writer.appendRaw(":" + name);
  }

  /**
   * A marker's type is not known from the marker itself: its frame stays untyped, and the operator
   * around it types it through setFlag. An output parameter has its own type. A marker is never a
   * constant, so its frame and kind carry VARIABLE.
   */
  Expr bind(PlanBuilder pb, int hint) {
    ExprCode frame = pb.currentFrame();
    if (typeCode > 0)
      frame.setType(typeCode, 0);
    else {
      frame.setType(0, 0);
      frame.state = -1;
    }
    frame.flags |= ExprCode.VARIABLE;
    kind = ExprCode.VARIABLE;
    return this;
  }

  /**
   * Types an untyped marker from the other operand of its operator: type is that operand's type
   * code, or -4 when no operand is typed, which makes the marker a string.
   */
  void setFlag(int type) {
    if (typeCode <= 0)
      typeCode = (type == -4) ? Variant.STRING : type;
  }

  void evaluate(QueryContext ctx) {
    if (enabled && !lazy)
      ctx.current.setVariant(value);
    else
      ctx.current.setUnassignedNull();
  }

  FilterNode(int position, Identifier name) {
    super(position);
    this.name = name;
  }
}
