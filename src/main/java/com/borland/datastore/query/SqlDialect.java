package com.borland.datastore.query;

/**
 * The SQL dialect a statement is scanned in. Callers pass null for the engine's own dialect, the
 * only one there is; the scanner keeps what it is given.
 */
public class SqlDialect {
}
