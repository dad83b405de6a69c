/*
 * Carries a REVOKE command that cannot be written back as SQL. evaluate turns the grantor's schema
 * and name into strings, or null when there is no grantor, and passes them, along with the stored
 * privileges, objects, users, columns, actions and restrict flag, to the session's SQL helper.
 */
package com.borland.datastore.query;

class RevokeCommand extends GrantCommand
{
  void writeSql(SqlWriter dest, int level)
  {
    QueryError.raiseError3041();
  }

  void evaluate(QueryContext context)
  {
    context.markStarted();
    String schema = (grantor != null) ? Identifier.toString(grantor.schema) : null;
    String table = (grantor != null) ? Identifier.toString(grantor.name) : null;
    ((SessionContext) context).sqlHelp.revoke(grantOption, privilege, objects,
      cascade, kind, schema, table, users, grantees, columns, super.actions, restrictFlag);
  }

  private Boolean restrictFlag;

  RevokeCommand(int type, int revokeType, boolean system, ValueBuffer priv, ValueBuffer users,
    ValueBuffer objects, TableRef ref, int recurse, ValueBuffer col,
    ValueBuffer actions, Boolean revocationType, Boolean automated)
  {
    super(type, revokeType, system, priv, users, objects, ref, recurse, col, actions, revocationType);
    this.restrictFlag = automated;
  }

}
