package com.borland.datastore.query;

/**
 * Base of every query tree node. Each node evaluates its own value and writes its own SQL.
 */
public abstract class Ast {
  /**
   * Evaluates this node; the value is left in the context's current variant.
   * @param context
   */
  abstract void evaluate(QueryContext context);

  /**
   * Writes the SQL text of this node.
   * @param pw
   * @param labelId
   */
  abstract void writeSql(SqlWriter pw, int labelId);
}
