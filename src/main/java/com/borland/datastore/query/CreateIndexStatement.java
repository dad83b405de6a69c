/*
 * Carries a parsed CREATE TABLE and runs it. bind checks the schema owner, rejects a repeated
 * column name and verifies the foreign keys. checkBinding supplies the schema of an enclosing
 * CREATE SCHEMA. evaluate turns each column definition into a Column and hands the columns and
 * keys to the model.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CREATE TABLE: the column definitions, the primary and unique keys (sort descriptors) and the
 * foreign keys (checks). Inside CREATE SCHEMA the foreign keys are split off and run after every
 * table exists.
 */
class CreateIndexStatement extends SqlStatement {
  TableRef tableRef;
  ColumnDef[] columnDefs;
  Vector sortKeys;
  Vector checks;
  boolean resolvable;

  CreateIndexStatement asTableDefinition() {
    return this;
  }

  void writeSql(SqlWriter writer, int context) {
    QueryError.raiseError3041();
  }

  Expr bind(PlanBuilder pb, int clause) {
    super.bind(pb, clause);
    checkSchemaOwner(pb, tableRef.schema);
    Hashtable names = pb.getCache();
    for (int i = 0; i < columnDefs.length; i++) {
      // put returns the entry it replaced, so a name used twice is reported at the position of its
      // later definition.
      if (names.put(columnDefs[i].name, columnDefs[i]) != null)
        QueryError.raiseError36(columnDefs[i].position, columnDefs[i].name);
      columnDefs[i].bind(pb, -6);
    }
    if (checks != null)
      pb.model.verifyForeignKeys(pb, checks);
    return this;
  }

  void checkBinding(PlanBuilder pb, Identifier schema) {
    // Only an unqualified table takes the enclosing schema; an explicit schema is kept.
    if (tableRef.schema == null)
      tableRef.schema = schema;
    if (checks != null)
      pb.model.qualifyForeignKeyVector(schema, checks);
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    Column[] columns = new Column[columnDefs.length];
    for (int i = 0; i < columns.length; i++)
      columns[i] = columnDefs[i].toColumn();
    // A table with no foreign keys gets an empty Vector rather than null.
    ctx.model.createTable(position, tableRef, columns, sortKeys,
                          checks != null ? checks : new Vector(), resolvable);
  }

  boolean isDeferrable() {
    return false;
  }

  CreateIndexStatement(int position, RowSource table, ExprList columns, Vector sortKeys, Vector checks,
                       boolean resolvable) {
    super(position);
    this.tableRef = table.toTableRef();
    this.columnDefs = ExprList.toColumnDefs(columns);
    this.sortKeys = sortKeys;
    this.checks = checks;
    this.resolvable = resolvable;
  }
}
