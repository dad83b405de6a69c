package com.borland.datastore;

/**
 * What a lookup found about a SQL object: a table or view (its object id, columns and, for a view,
 * its definition) or a method (its flags, authorization and return type).
 */
public class SqlObjInfo {
  public long objectId = -1;
  public String[] columns;
  /** The view's SQL text, null for a table. */
  public String viewDef;
  public String[] viewDependencies;
  public boolean viewCheckOption;
  /** Bit 1: returns a value, 2: more than one overload, 4: procedure, 8: constructor. */
  public int methodFlags;
  public int methodAuthorization;
  public int methodReturnType;
}
