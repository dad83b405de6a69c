package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * CREATE VIEW name [(columns)] AS query [WITH CHECK OPTION]. The statement text is stored as the
 * view's definition and parsed again each time the view is used.
 */
class CreateViewStatement extends SqlStatement {
  // the view being created and its defining query
  RowSource schema;
  RowSource definition;
  // the view's column names as written, or null to take the query's
  ValueBuffer options;
  // definitions collected while the query was parsed, for a view read back from its text
  ExprList columns;
  String text;
  boolean checkOption;
  boolean replace;

  void writeSql(SqlWriter writer, int context) {
    QueryError.raiseError3041();
  }

  Expr bind(PlanBuilder pb, int clause) {
    super.bind(pb, clause);
    TableRef view = schema.toTableRef();
    checkSchemaOwner(pb, view.schema);
    definition = definition.bindSource(pb, false, false, clause);
    String[] names = ValueBuffer.namesOf(options);
    if (names != null && names.length != definition.getAccessor().columns.length)
      QueryError.raiseError3041();
    return this;
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();
    ColumnInfo[] out = definition.getAccessor().columns;
    String[] names = ValueBuffer.namesOf(options);
    Column[] cols = new Column[out.length];
    for (int i = 0; i < out.length; i++) {
      Column c = new Column();
      c.setColumnName(names != null ? names[i] : ((QueryNode) out[i]).name.toString());
      c.setDataType(out[i].column != null ? out[i].column.getDataType() : out[i].type.typeCode);
      cols[i] = c;
    }
    TableRef base = definition.resolveRef();
    String[] dependencies = (base != null) ? new String[] {base.getStoreName(ctx)} : null;
    ctx.model.createView(position, ctx, schema.toTableRef(), cols, text, null, null, base != null,
                         dependencies, checkOption, replace);
  }

  boolean isDeferrable() {
    return false;
  }

  CreateViewStatement(int position, RowSource view, RowSource query, String text, ValueBuffer names,
                      ExprList columns, boolean checkOption, boolean replace) {
    super(position);
    this.schema = view;
    this.definition = query;
    this.text = text;
    this.options = names;
    this.columns = columns;
    this.checkOption = checkOption;
    this.replace = replace;
  }
}
