package com.borland.datastore.jdbc;

/**
 * The statement type that both the local (LStatement) and the remote (RStatement) statements
 * present: a JDBC callable statement.
 */
public interface JdsStatement extends java.sql.CallableStatement {
}
