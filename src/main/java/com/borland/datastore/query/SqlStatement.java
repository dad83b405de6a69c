package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreException;

/**
 * Base for statements. The default hooks report no sub-expressions, no columns, no cursors, no row
 * limit (-1) and offset 0 until a subclass overrides them.
 */
abstract class SqlStatement extends Expr {

  // Set when the target dataset has edit listeners, so edit events can be suppressed while the statement runs.
  boolean hasListener;

  PendingEntry privileges[];

  ExprList exprList;

  /**
   * The list is created on the first child, so a null exprList means no children; releaseChildren
   * and prepareFor both allow for that.
   */
  void addChild(QueryContext ctx, Expr sub) {
    if (exprList == null)
      exprList = ctx.newExprList();
    exprList.add(sub);
  }

  int exprCount() {
    Expr subs[] = getSubExprs();
    return (subs == null) ? 0 : subs.length;
  }

  Expr[] getSubExprs() {
    return null;
  }

  /**
   * Skips all checks when nothing was recorded or the connection rights include mask 2. An id of
   * -2 needs every requested rights bit on the connection, and other ids go to the session
   * accessor.
   */
  void checkPrivileges(QueryContext ctx) {
    if (privileges == null || (ctx.connection.getRights() & 2) != 0)
      return;
    for (int ii = 0; ii < privileges.length; ++ii) {
      long objectId = privileges[ii].objectId;
      // Any -1 entry fails whatever its rights value. denyAccess and checkAccess on a schema the
      // model does not own record these entries.
      if (objectId == -1) {
        DataStoreException.insufficientPrivileges();
      } else if (objectId == -2) {
        if ((ctx.connection.getRights() & privileges[ii].rights) != privileges[ii].rights)
          DataStoreException.insufficientPrivileges();
      } else
        ((SessionContext)ctx).sqlHelp.check(privileges[ii].objectId, privileges[ii].name, privileges[ii].rights);
    }
  }

  SqlStatement unwrap() {
    return this;
  }

  /** Whether the statement writes the table (and checks its own right on it). */
  boolean isTarget(TableRef table) {
    return false;
  }

  String[] getColumnNames() {
    return null;
  }

  void releaseChildren() {
    if (exprList != null)
      for (int ii = 0; ii < exprList.count; ++ii)
        exprList.items[ii].releaseChildren();
  }

  Expr bind(PlanBuilder bld, int level) {
    bld.parent = this;
    if (exprList != null)
      exprList.prepareAll();
    return this;
  }

  /**
   * Access 2 on the system schema records nothing, nor does access 512 on a routine of it without
   * an object id (DB_ADMIN's, DB_UTIL's, which no grant can name). With id -1, an entry is
   * recorded only for a non-null schema the model does not own. Only access 16 or 8 passes column
   * names.
   */
  final void checkAccess(PlanBuilder bld, long objectId, Identifier schema, int access) {
    if ((access == 2 || access == 512 && objectId == -1) && schema != null && schema.offset == Identifier.SYS_SCHEMA.offset)
      return;

    if (objectId == -1) {
      if (schema != null && !bld.model.isSameSchema(schema))
        bld.addEntry(-1L, null, access);
    } else
      bld.addEntry(objectId, (access == 16 || access == 8) ? getColumnNames() : null, access);
  }

  final void checkAccessFor(PlanBuilder bld, RowSource ref2, int access) {
    TableRef ref = (ref2.cachedRef != null) ? ref2.cachedRef : ref2.resolveRef();
    checkAccess(bld, ref.objectId, ref.schema, access);
  }

  final void denyAccess(PlanBuilder bld) {
    // Id -1 always fails in checkPrivileges, so the MAX_VALUE rights never get compared.
    bld.addEntry(-1L, null, Integer.MAX_VALUE);
  }

  final void checkAccessOn(PlanBuilder bld, Identifier schema, long objectId) {
    checkAccess(bld, objectId, schema, 1);
  }

  /**
   * Denies when the model has no owner. It also denies when a named, non-default schema is not
   * owned by the model and its stored owner is missing or differs, ignoring case.
   */
  final void checkSchemaOwner(PlanBuilder chk, Identifier schemaName) {
    if (chk.model.getSchema() == null)
      denyAccess(chk);
    else if (schemaName != null && schemaName.offset != Identifier.DEFAULT_SCHEMA.offset && !chk.model.isSameSchema(schemaName)) {
      String curOwner = ((SessionContext)chk.context).sqlHelp.getSchemaOwner(schemaName.toString());
      if (curOwner == null || !curOwner.equalsIgnoreCase(chk.model.getSchema().toString()))
        denyAccess(chk);
    }
  }

  void checkBinding(PlanBuilder chk, Identifier schemaName) {
  }

  boolean isDeferrable() {
    return true;
  }

  /**
   * For example, a count of 3 gives {0, 1, 2}.
   */
  int[] identityMap(int count) {
    int map[] = new int[count];
    for (int ii = 0; ii < count; ++ii)
      map[ii] = ii;
    return map;
  }

  /**
   * A single-source plan with no select expressions, the same shape DeleteNode builds.
   */
  SelectPlan toMatrixExpr(RowSource ref) {
    SelectPlan qryExpr = new SelectPlan(position,
                                     false, /* isRowDependent*/
                                     null,  /* orderNode*/
                                     null,  /* windowSpecList*/
                                     null,  /* tempOrder*/
                                     null,  /* havingExpr*/
                                     null,  /* groupList*/
                                     null   /* exprList*/
                                     );
    qryExpr.sources = new RowSource[]{ref};
    qryExpr.selectExprs = new Expr[0];
    return qryExpr;
  }

  /**
   * Tell if expression involves aggregates. Defaults to false.
   */
  boolean isAggregate() {
    return false;
  }

  boolean isRowDependent() {
    return false;
  }

  boolean isUpdateable() {
    return false;
  }

  Cursor getCursor() {
    return null;
  }

  Cursor getLockCursor() {
    return null;
  }

  Cursor getResultCursor() {
    return null;
  }

  long getRowLimit() {
    return -1;
  }

  long getOffset() {
    return 0;
  }

  SqlStatement(int position) {
    super(position);
  }
}
