package com.borland.datastore;

/**
 * Base of the SQL engine's query objects.
 */
public abstract class SqlObj {
}
