package com.borland.datastore;

/**
 * The log of SQL statements a session executes; a session without one logs nothing.
 */
public class SqlExecLog {
}
