/*
 * German message table that ResourceBundle selects for German locales under the base name that Res
 * loads. It keeps the same six positions as the default table, so each index gives the same
 * message in German.
 */
package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle { private static String[] messages =
{
    "XA-Transaktion, die mit dieser Verbindung begonnen wurde, muss mit Commit oder Rollback abgeschlossen werden",
    "Es kann keine Pooled-Verbindung erstellt werden",
    "Zum Herstellen einer Verbindung muss der Datenbankname angegeben werden",
    "Bei globalen Transaktionen muss XAResource f\u00FCr Commit/Rollback verwendet werden",
    "Zu viele Verbindungen ge\u00F6ffnet",
    "Eigenschaft Factory wurde nicht gesetzt"
};

public ResTable_de()
{
    strings = messages;
}}
