/*
 * GRANT statement passed from parser to session. The constructor turns each name buffer into a
 * string array, binding checks that a table grant's target exists, and checkBinding supplies a
 * default schema. Evaluation marks the context started and hands every field to the session's SQL
 * helper; the statement cannot be written back as SQL.
 */
package com.borland.datastore.query;

/**
 * A <code>GRANT</code> DCL statement.
 *
 */
class GrantCommand extends SqlStatement {
  Boolean grantOption;
  String[] actions, objects;
  TableRef grantor;
  int kind;
  String[] columns;
  String[] users, grantees;
  boolean cascade;
  int privilege;

  void writeSql(SqlWriter w, int prec) {
    // Rendering a grant as SQL raises a query error instead.
    QueryError.raiseError3041();
  }

  void evaluate(QueryContext ctx) {
    ctx.markStarted();

    // A missing grantor passes a null schema and a null name to grant.
    String grantorSchema = (grantor != null) ? Identifier.toString(grantor.schema) : null;
    String grantorName = (grantor != null) ? Identifier.toString(grantor.name) : null;

    ((SessionContext)ctx).sqlHelp.grant(grantOption, privilege, objects, cascade,
                                  kind, grantorSchema, grantorName, users,
                                  grantees, columns, actions);
  }

  Expr bind(PlanBuilder pb, int clause) {
    // a table's grant (kind 1) names a table or view that exists, as other statements' tables do
    if (kind == 1 && !pb.model.sqlHelp.existsTableOrView(grantor.getStoreName(pb.context), pb.model.objInfo))
      QueryError.raiseError3053(position, grantor.name, grantor.schema, 84);
    return super.bind(pb, clause);
  }

  void checkBinding(PlanBuilder pb, Identifier schema) {
    // default the grantor's schema
    if (grantor != null && grantor.schema == null) grantor.schema = schema;
  }

  boolean isAggregate() { return true; }
  boolean isRowDependent() { return true; }

  /**
   * Each absent buffer stays null through namesOf, and grantOption may be null as well since it is
   * a Boolean object.
   */
  GrantCommand(int pos, int privilege, boolean cascade, ValueBuffer grantees,
                ValueBuffer users, ValueBuffer columns, TableRef grantor,
                int kind, ValueBuffer objects, ValueBuffer actions,
                Boolean grantOption) {
    super(pos);
    this.privilege = privilege;
    this.cascade = cascade;
    this.grantees = ValueBuffer.namesOf(grantees);
    this.users = ValueBuffer.namesOf(users);
    this.columns = ValueBuffer.namesOf(columns);
    this.kind = kind;
    this.grantor = grantor;
    this.objects = ValueBuffer.namesOf(objects);
    this.actions = ValueBuffer.namesOf(actions);
    this.grantOption = grantOption;
  }
}
