/*
 * Represents a DROP SCHEMA statement. bind checks that the caller may drop the named schema, and
 * evaluate asks the session's SQL helper to drop it by name, passing the cascade choice unchanged.
 */
package com.borland.datastore.query;

/**
 * Encapsulates an SQL DROP SCHEMA statement.
 */
class DropSchemaStatement extends SqlStatement
{
  void writeSql(SqlWriter dest, int level)
  {
    dest.appendToken(88);
    dest.appendToken(175);
    dest.appendKeyword(this.name);
  }

  void evaluate(QueryContext context)
  {
    context.markStarted();
    ((SessionContext) context).sqlHelp.dropSchema(name.toString(), cascade);
  }

  // -------------------------------------------------------------------------

  Identifier name;
  Boolean cascade;

  Expr bind(PlanBuilder context, int clause)
  {
    // The default schema, matched by identifier offset, is refused outright.
    if (name.offset == Identifier.DEFAULT_SCHEMA.offset)
      denyAccess(context);
    else
      checkSchemaOwner(context, name);
    return this;
  }

  DropSchemaStatement(int linkage, Identifier schema, Boolean cascade)
  {
    super(linkage);
    this.name = schema;
    this.cascade = cascade;
  }

}
