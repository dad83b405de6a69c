package com.borland.sql;

import java.sql.SQLException;

/**
 * Stand-in for an outside library that can't be had: lets a caller ask a JDBC object to adapt
 * itself to a trait of its calling contract, and to drop that adaptation again.
 */
public interface SQLAdapter
{
  /** Adapts to trait traitCode; hint tells of the contract. Returns false for a trait not handled. */
  boolean adapt(int traitCode, Object hint) throws SQLException;

  /** Drops the adaptation to trait traitCode. */
  void revert(int traitCode) throws SQLException;
}
