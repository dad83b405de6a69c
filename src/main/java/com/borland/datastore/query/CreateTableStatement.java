/*
 * Creates or restructures a table. bind binds the default expressions and turns them into columns
 * when no column list was given. It then checks the table, binds the per-column definitions and
 * orders their references, checks schema ownership and verifies foreign keys. evaluate passes all
 * of it to the model's restructureTable. The statement has no SQL text form: writeSql raises error
 * 3041.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class CreateTableStatement extends SqlStatement {
  private Column[] columns;
  private Vector uniqueKeys;
  private Vector foreignKeys;
  private Vector checks;
  private Vector constraints;
  private Boolean isTemporary;
  private ColumnDef[] columnDefs;
  private Vector indexes;
  private Expr[] defaults;
  private TableRef ownerRef;
  private TableRef tableRef;

  void writeSql(SqlWriter buff, int position) {
    QueryError.raiseError3041();
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    ctx.model.restructureTable(ctx, tableRef, ownerRef, columns, indexes, columnDefs,
                               isTemporary, constraints, checks, foreignKeys, uniqueKeys);
  }

  Expr bind(PlanBuilder n, int depth) {
    super.bind(n, depth);
    bindAll(this.defaults, n, -6);
    resolveColumns();
    n.model.checkTableOrView(position, n.context, tableRef, false);
    bindColumns(n);
    checkSchemaOwner(n, this.tableRef.schema);
    if (this.ownerRef != null) checkSchemaOwner(n, this.ownerRef.schema);
    n.model.verifyForeignKeys(n, this.checks);
    return this;
  }

  // Orders columns whose type refers to another column so that referenced ones come first;
  // cycles are broken by inserting a generated intermediate column.
  private final void resolveDuplicates(PlanBuilder n) {
    Hashtable t = null;
    int groups = 0;
    // Pass 1: a column whose type names itself is a no-op and is cleared; the rest are indexed by
    // name.
    for (int k = 0; k < this.columnDefs.length; k++) {
      ColumnDef left = columnDefs[k];
      if (left.columnType == null) continue;
      else if (left.columnType.offset == left.name.offset) {
        left.columnType = null;
        continue;
      } else {
        if (t == null) t = n.getCache();
        Object right = t.put(left.name, left);
        // A column renamed twice raises an error.
        if (right != null) QueryError.raiseError3092(left.position, left.name);
      }
    }
    if (t != null) {
      groups = 0;
      int newCount = 0;
      ExprList rest = n.context.newExprList();
      // Pass 2 follows each unvisited column along its type chain, numbering every column reached
      // with the same group.
      for (Enumeration list = t.elements(); list.hasMoreElements();) {
        ColumnDef column = (ColumnDef) list.nextElement();
        if (column.columnNumber != 0) continue;
        int start = rest.count;
        groups++;
        column.columnNumber = groups;
        rest.add(column);
        ColumnDef target;
        target = (ColumnDef) t.get(column.columnType);
        while (target != null && target.columnNumber == 0) {
          target.columnNumber = groups;
          rest.add(target);
          target = (ColumnDef) t.get(target.columnType);
        }
        // The chain left the table, so the group stays as gathered.
        if (target == null) {

        } else if (target.columnNumber != groups) {
          // The chain ran into an earlier group, so this run is moved in front of the target there
          // and renumbered, and the group count is undone.
          int gStart = start;
          for (int tmp2 = 0; tmp2 < start; tmp2++)
            if (rest.items[tmp2] == target) {
              gStart = tmp2;
              break;
            }
          int rowCount = rest.count - start;
          rest.moveRange(gStart, rowCount);
          int firstCopy = start + rowCount;
          for (int k2 = 0; k2 < rowCount; k2++) {
            ColumnDef copied = rest.items[firstCopy + k2].self();
            rest.items[gStart + k2] = copied;
            rest.items[firstCopy + k2] = null;
            copied.columnNumber = target.columnNumber;
          }
          groups--;
          rest.count -= rowCount;
        } else {
          // The chain looped back into this group, so a generated column breaks the cycle. With A
          // typed B and B typed A, rest becomes [$cYcLiC$1, A, B], with B now typed $cYcLiC$1 and
          // $cYcLiC$1 typed A. Reversed below, that gives B, then A, then $cYcLiC$1.
          Identifier derived = Identifier.fromString("$cYcLiC$" + groups);
          ColumnDef last = rest.items[rest.count - 1].self();
          ColumnDef next = new ColumnDef(last.position, derived, null, null, false, null, null, last.columnType, -1);
          next.columnNumber = groups;
          last.columnType = derived;
          rest.insert(start, next);
          ++newCount;
        }
      }
      // Columns without a type reference come first, then the gathered ones in reverse. newCount
      // sizes the array for generated columns and is then reused as the fill index.
      ColumnDef[] newList = new ColumnDef[this.columnDefs.length + newCount];
      newCount = -1;
      for (int k = 0; k < this.columnDefs.length; k++)
        if (this.columnDefs[k].columnType == null)
          newList[++newCount] = this.columnDefs[k];

      for (int k = rest.count - 1; k >= 0; k--)
        newList[++newCount] = rest.items[k].self();

      this.columnDefs = newList;
      n.context.setPendingExprs(rest);
    }
  }

  private final void bindColumns(PlanBuilder n) {
    if (columnDefs != null) {
      // Column names are looked up in the table's own scope, which is pushed here and popped after
      // the loop.
      n.pushState(tableRef, -7);
      TableObj table = n.model.openTableObj(n, position, tableRef).asTableObj();
      if (table == null) QueryError.raiseError3018(position, tableRef.name, tableRef.schema);
      table.keyColumn = table.descriptor;
      tableRef.tableObj = table;
      tableRef.bind(n, -7);
      for (int k = 0; k < columnDefs.length; k++) {
        ColumnDef def = columnDefs[k];
        QueryNode node = n.tail.findNode(def.name, null, null);
        if (node == null) QueryError.raiseError3046(def.position, def.name);
        ColumnInfo column = node.getColumnRef();
        TypedRefExpr dataType = def.dataType;
        Column defaultColumn = column.column;
        // A definition without a type binds against the existing column's type, class and scale,
        // then gets its null type back.
        if (dataType == null) def.dataType = new TypedRefExpr(0, defaultColumn.getDataType(), defaultColumn.getJavaClass(), 0, 0, defaultColumn.getScale());
        def.bind(n, -6);
        def.dataType = dataType;
      }
      n.popState(tableRef, -7);
      resolveDuplicates(n);
    }

  }

  private final void resolveColumns() {
    // Applies only when no column list was given: each default expression is a column definition
    // turned into a column.
    if ((this.columns == null) && (defaults != null)) {
      this.columns = new Column[this.defaults.length];
      for (int k = 0; k < this.defaults.length; k++)
        this.columns[k] = this.defaults[k].<ColumnDef>self().toColumn();

    }
  }

  /**
   * Inside a schema-creating statement, the foreign-key checks are qualified with that schema.
   */
  void checkBinding(PlanBuilder n, Identifier schema) {
    n.model.qualifyForeignKeyVector(schema, this.checks);
  }

  CreateTableStatement(int offset, RowSource table, RowSource owner, ExprList defaults, Vector indexes, ExprList columnDefs, Boolean isTemp, Vector constraints, Vector checks, Vector foreign, Vector unique) {
    super(offset);
    this.tableRef = table.toTableRef();
    this.ownerRef = owner != null ? owner.toTableRef() : null;
    this.defaults = ExprList.toArray(defaults);
    this.indexes = indexes;
    this.columnDefs = ExprList.toColumnDefs(columnDefs);
    this.isTemporary = isTemp;
    this.constraints = constraints;
    this.checks = checks;
    this.foreignKeys = foreign;
  }

}
