package com.borland.datastore.query;

/**
 * Marks an expression that is bound to one table of the statement, such as a column reference.
 */
interface TableBoundExpr {
}
