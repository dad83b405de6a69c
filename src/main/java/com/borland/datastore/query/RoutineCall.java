/*
 * Calls a static Java method as an SQL routine. bind() types the arguments and records one mode
 * byte per argument. It then resolves the method and its metadata and sets up one-element arrays
 * for output arguments. evaluate() pushes each argument onto the context stack and converts them
 * into the call's Object array. It invokes the method under the routine's own user when
 * authorization is set, then copies output values back into their argument nodes. methodFlags bit
 * 1 adds an implicit connection as the first Java parameter, which shifts argument i to index i+1.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;
import com.borland.platform.system.PlatformUtil;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class RoutineCall extends Expr {
  private int authorization;
  private long objectId;
  private int returnType;
  private int methodFlags;
  private Method resolvedMethod;
  private byte[] defaultTypes;
  private byte[] argModes;
  private Object[] args;
  private Object[] outArrays;
  private boolean enabled;
  private Expr[] argExprs;
  Identifier catalog;
  Identifier schema;
  Identifier pkg;
  Identifier methodName;
  RoutineCall self() {
    return this;
  }
  ColumnRefExpr asColumnSource() {
    return null;
  }
  void writeSql(SqlWriter out, int prec) {
    if (methodName != null) {
      if (catalog != null) {
        out.appendKeyword(catalog);
        out.appendToken(10);
      }
      if (schema != null) {
        out.appendKeyword(schema);
        out.appendToken(10);
      }
      if (pkg != null) {
        out.appendKeyword(pkg);
        out.appendToken(10);
      }
      out.appendKeyword(methodName);
    }
    out.appendToken(13);
    for (int i = 0; i < argExprs.length; i++) {
      if (i > 0) {
        out.appendToken(11);
      }
      argExprs[i].writeSql(out, 0);
    }
    out.appendToken(14);
  }
  /**
   * True when every argument is a FilterNode with no condition, which includes an empty argument
   * list.
   */
  final boolean isStaticArgs() {
    for (int i = 0; i < argExprs.length; i++) {
      FilterNode node = argExprs[i].asFilterNode();
      if (node == null || node.condition != null) {
        return false;
      }
    }
    return true;
  }
  /**
   * When bindArgs returns false, it has already popped the arguments and set a null result, so the
   * call is skipped.
   */
  void evaluate(QueryContext ctx) {
    evalArgs(ctx);
    Method method = lookupMethod(ctx, null);
    if (!bindArgs(ctx, method)) {
      return;
    }
    State savedState = ctx.callingState;
    Object result;
    try {
      result = invokeMethod(ctx, method);
    }
    finally {
      // The calling state is restored even when the invocation throws.
      ctx.callingState = savedState;
      ctx.builder.state = savedState;
    }
    assignOutputs();
    if (result == null) {
      ctx.current.setUnassignedNull();
    }
    else {
      ctx.current.setObject(result);
      ConvertVariant.setFromObject(ctx.current);
    }
  }
  private final void assignOutputs() {
    int implicit = ((methodFlags & 1) != 0) ? 1 : 0;
    for (int i = 0; i < argExprs.length; i++) {
      // A mode of 32 or more marks an output argument; its low five bits hold the value type.
      if (argModes[i] >= 32) {
        FilterNode node = argExprs[i].asFilterNode();
        VariantMathHelper.setVariantFromArray(argModes[i] & 0x1F, node.value, args[i + implicit]);
      }
    }
  }
  private final Object invokeMethod(QueryContext ctx, Method method) {
    Object result = null;
    Identifier savedSchema = null;
    String savedUser = null, savedRole = null;
    int savedUserId = 0, savedRoleId = 0, savedRights = 0;
    boolean savedCommit = false;
    Object unusedResult = null;
    try {
      // A non-zero authorization runs the call as that user. The current user, role, rights and
      // schema are saved so that the finally block can put them back.
      if (authorization != 0) {
        savedSchema = ctx.model.schema;
        savedUser = ctx.model.con.getUserName();
        savedRole = ctx.model.con.getRoleName();
        savedUserId = ctx.model.sqlHelp.getCurrentUserId();
        savedRoleId = ctx.model.sqlHelp.getCurrentRoleId();
        savedRights = ctx.model.con.getRights();
        ctx.model.switchUser(authorization);
      }
      // Commits are ignored during the call, and the previous setting is restored afterwards,
      // whatever the outcome.
      savedCommit = SqlHelp.ignoreCommit(ctx.connection, true);
      State state = ctx.getCallingState();
      result = method.invoke(null, args);
      ctx.setCallingState(state);
    }
    catch (IllegalAccessException e) {
      QueryError.raiseError3107(position, methodName);
    }
    catch (IllegalArgumentException e) {
      QueryError.raiseError3063(position, methodName);
    }
    catch (InvocationTargetException e) {
      QueryError.wrapThrowable(position, e.getTargetException());
    }
    finally {
      if (authorization != 0) {
        ctx.model.sqlHelp.restoreUserState(savedUserId, savedUser, savedRights, savedRoleId, savedRole, 0);
        ctx.model.schema = savedSchema;
      }
      SqlHelp.ignoreCommit(ctx.connection, savedCommit);
    }
    return result;
  }
  private final boolean bindArgs(QueryContext ctx, Method method) {
    int implicit = ((methodFlags & 1) != 0) ? 1 : 0;
    Object unusedObj = null;
    if (args == null) {
      args = new Object[argExprs.length + implicit];
    }
    if (implicit > 0) {
      args[0] = PlatformUtil.getImplicitConnection(method, ctx.getLocalConnection());
    }
    for (int i = 0; i < argExprs.length; i++) {
      // Arguments were pushed in order, so the first one is the deepest. For example, with three
      // arguments, i=0 peeks at depth 3.
      Variant variant = ctx.peek(argExprs.length - i);
      if (argModes[i] >= 32) {
        args[i + implicit] = VariantMathHelper.storeVariantInArray(argModes[i] & 0x1F, outArrays, i, variant);
      }
      else {
        if (variant.isNull()) {
          // A null is passed only if the Java parameter type can hold one.
          Class parameterType = PlatformUtil.getParameterType(method, i + implicit);
          if (PlatformUtil.mayHaveNullValues(parameterType)) {
            args[i + implicit] = PlatformUtil.getNullValue(parameterType);
          }
          else {
            // When the parameter type cannot hold a null and returnType is above 1, the whole call
            // yields a null result instead of an error.
            if (returnType > 1) {
              ctx.pop(argExprs.length);
              ctx.current.setAssignedNull();
              return false;
            }
            QueryError.raiseError3079(argExprs[i].position);
          }
        }
        else {
          // The value is first converted to the argument's mode type, unless it already has that
          // type or type 17, and then to type 17, so that getObject returns the object passed to
          // the method.
          if (variant.getType() != argModes[i] && variant.getType() != 17) {
            ValueComparer.convertChecked(variant, argModes[i], -1, argExprs[i].position);
          }
          VariantMathHelper.convertStreamOrBytes(argModes[i], variant);
          ValueComparer.convertChecked(variant, 17, -1, argExprs[i].position);
          args[i + implicit] = variant.getObject();
        }
      }
    }
    ctx.pop(argExprs.length);
    return true;
  }
  private final void evalArgs(QueryContext ctx) {
    for (int i = 0; i < argExprs.length; i++) {
      argExprs[i].evaluate(ctx);
      // Until a method is cached, modes follow each run's argument types. A null argument falls
      // back to the type recorded at lookup.
      if (resolvedMethod == null) {
        if(!ctx.current.isNull())
          argModes[i] = (byte)ctx.current.getType();
        else
          argModes[i] = defaultTypes[i];
      }
      ctx.push();
    }
  }
  Expr bind(PlanBuilder typeCtx, int level) {
    if (catalog != null) {
      QueryError.raiseError3035(position);
    }
    super.kind = 0x10000000;
    int scale = resolveArgs(typeCtx);
    Method method = lookupMethod(typeCtx.context, typeCtx.defaultSchema);
    // The caller must have access 512 on the routine's object id.
    typeCtx.parent.checkAccess(typeCtx, objectId, schema, 512);
    prepareOutArgs(method);
    adjustResult(typeCtx, returnType, scale);
    return this;
  }
  private final void adjustResult(PlanBuilder typeCtx, int type, int scale) {
    ExprCode info = typeCtx.currentFrame();
    // The frame holds the last argument's type: a decimal result takes the largest scale of the
    // decimal arguments, or the default scale when there are none.
    info.scale = scale;
    info.setOperand(type, super.kind);
    info.size = -1;
    // A type code of 18 is reported as 12.
    switch (info.typeCode) {
      case 18:
        info.typeCode = 12;
        break;
      default:
        break;
    }
  }
  private final Method lookupMethod(QueryContext ctx, Identifier defaultSchema) {
    // A cached method skips the lookup, so its argument modes stay fixed.
    if (resolvedMethod != null) {
      return resolvedMethod;
    }
    Method method = ((SessionContext)ctx).sqlHelp.getMethod(ctx.connection, Identifier.toString(defaultSchema), Identifier.toString(schema), Identifier.toString(pkg), Identifier.toString(methodName), true, argModes, ctx.model.objInfo);
    if (method == null) {
      QueryError.raiseError3064(position, methodName);
    }
    methodFlags = ctx.model.objInfo.methodFlags;
    objectId = ctx.model.objInfo.objectId;
    authorization = ctx.model.objInfo.methodAuthorization;
    returnType = ctx.model.objInfo.methodReturnType;
    // Unless flag 4 is set, a package name is treated as the schema.
    if (pkg != null && (methodFlags & 4) == 0) {
      schema = pkg;
      pkg = null;
    }
    if (schema == null && (methodFlags & 8) == 0) {
      schema = ctx.model.resolveSchema(schema, defaultSchema);
    }
    // With flag 2 set, the method is not cached, so each evaluation looks it up again with the
    // current argument types. The bind-time types are kept as the fallback for null arguments.
    if ((methodFlags & 2) == 0) {
      resolvedMethod = method;
    }
    else {
      defaultTypes = new byte[argModes.length];
      for(int i = 0; i < argModes.length; ++i)
        defaultTypes[i] = argModes[i];
    }
    return method;
  }
  private final void prepareOutArgs(Method method) {
    Class[] paramTypes = null;
    for (int i = 0; i < argExprs.length; i++) {
      byte mode = argModes[i];
      // An output argument must be a FilterNode. Its Java parameter must be an array type, and a
      // one-element array of the component type is created once and then reused on every call.
      if (mode >= 32) {
        int implicit = ((methodFlags & 1) != 0) ? 1 : 0;
        FilterNode node = argExprs[i].asFilterNode();
        if (node == null) {
          QueryError.raiseError3087(argExprs[i].position);
        }
        node.setOutMode(mode & 0x1F, true);
        if (outArrays == null) {
          outArrays = new Object[argExprs.length];
        }
        if (outArrays[i] == null) {
          if (paramTypes == null) {
            paramTypes = method.getParameterTypes();
          }
          Class componentType = paramTypes[i + implicit].getComponentType();
          outArrays[i] = Array.newInstance(componentType, 1);
        }
      }
      else {
        FilterNode node = argExprs[i].asFilterNode();
        if (node != null) {
          node.setMode(mode);
        }
      }
    }
  }
  /**
   * Returns the largest scale among BIGDECIMAL arguments, or -1 when there are none.
   */
  private final int resolveArgs(PlanBuilder typeCtx) {
    int scale = -1;
    if (argModes == null) {
      argModes = new byte[argExprs.length];
    }
    // The frame is fetched once. Each bind leaves its argument's type in that frame, and the loop
    // reads it straight after.
    ExprCode info = typeCtx.currentFrame();
    for (int i = 0; i < argExprs.length; i++) {
      argExprs[i] = argExprs[i].bind(typeCtx, -6);
        if(resolvedMethod == null)
          argModes[i] = (byte)info.typeCode;
        super.kind = ExprCode.combine(super.kind, info.flags);
        if (info.typeCode == Variant.BIGDECIMAL)
          scale = Math.max(scale, info.scale);
    }
    return scale;
  }
  void shiftColumnRefs(int level) {
    Expr.shiftAll(argExprs, level);
  }
  void setEnabled(boolean e) {
    this.enabled = e;
  }
  RoutineCall(int position, Identifier methodName, Identifier pkg, Identifier schema, Identifier catalog, ExprList keys) {
    super(position);
    this.methodName = methodName;
    this.pkg = pkg;
    this.schema = schema;
    this.catalog = catalog;
    this.argExprs= ExprList.toArray(keys);
    this.enabled = true;
  }
}
