/*
 * Default table of the package's user-facing messages, found by ResourceBundle under the base name
 * that Res loads. The entries have no keys, only positions, so the localized tables keep the same
 * order.
 */
package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle { private static String[] messages =
{
    "Must commit or rollback XA transaction started with this connection",
    "Unable to create pooled connection",
    "DatabaseName must be specified for creating a connection",
    "Must use XAResource for commit/rollback on global transactions",
    "Too many open connections",
    "Either JdbcConnectionPool.getConnectionFactory() or JdbcConnectionPool.getDataSourceName() (for JNDI usage) must be set"
};

public ResTable()
{
    // Hands the static array to the inherited strings field that the bundle's lookups read.
    strings = messages;
}}
