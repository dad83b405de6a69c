package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * French message table that ResourceBundle selects for French locales under the base name that Res
 * loads. It holds six entries in the same order as the default table, so a given index gives the
 * French form of the same message.
 */
public class ResTable_fr extends StringArrayResourceBundle { private static String[] messages =
{
    "La transaction XA d\u00E9marr\u00E9e avec cette connexion doit \u00EAtre valid\u00E9e ou annul\u00E9e",
    "Impossible de cr\u00E9er un pool de connexions",
    "DatabaseName doit \u00EAtre sp\u00E9cifi\u00E9 pour cr\u00E9er une connexion",
    "XAResource doit \u00EAtre utilis\u00E9 pour faire des commit/rollback sur des transactions globales",
    "Trop de connexions ouvertes",
    "JdbcConnectionPool.getConnectionFactory() ou JdbcConnectionPool.getDataSourceName() (pour un usage JNDI) doit \u00EAtre d\u00E9fini"
};

public ResTable_fr()
{
    // Installs the French array into the inherited strings field.
    strings = messages;
}}
