/*
 * Supplies German texts for the driver's error and status messages as a fixed array of strings,
 * which the constructor hands to the inherited resource bundle. Position in the array identifies a
 * message, so each entry must stay at the same index as its counterpart in the French and Japanese
 * tables, which list the same 57 entries in the same order.
 */
package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  /**
   * Order is the lookup key: entry 0 is the closed InputStream text and entry 56 the negative
   * maximum-row text, so inserting or removing a line shifts every later message. Placeholders
   * such as {0} and {1} are numbered, so a translation may reorder them, as entry 5 does by
   * putting {1} before {0}. Entry 26 embeds newline characters between its two parts.
   */
  private static String[] messages = {
    "InputStream war dauernd geschlossen",
    "Unbekannter Spaltenname",
    "Funktion wird nicht unterstützt",
    "ResultSet wird vor der ersten Datenzeile eingefügt",
    "Numerischer Überlauf",
    "Es wurde versucht, {1} als {0} abzurufen",
    "Server-Fehler",
    "Keine Server für Failover verfügbar",
    "{0} ist eine unbekannte Mirror-Eigenschaft",
    "Diese Operation kann nicht abgeschlossen werden, da das ResultSet vom Typ TYPE_FORWARD_ONLY ist",
    "Fetch-Größe darf nicht negativ und nicht größer als die maximale Anzahl Zeilen der Anweisung sein",
    "Auf Parameter kann nicht über Ordinalzahl und Name zugegriffen werden",
    "Die Operation kann nicht abgeschlossen werden, da das ResultSet auf der Einfügezeile positioniert ist",
    "Ungültige URL-Syntax",
    "Exception-Kette:",
    "Blob auf Server geschlossen",
    "Unbekannter Parametername: {0}",
    "ResultSet wurde geschlossen",
    "Server fehlgeschlagen. Rufen Sie rollback() für Failover auf anderem Server auf",
    "Automatisches Failover ist erneut fehlgeschlagen",
    "Die Feldgröße darf nicht negativ sein",
    "{0} existiert bereits",
    "Laufzeitfehler: {0}",
    "Die Datenbank wird zurzeit im Nur-Lesen-Modus verwendet. Setzen Sie die erweiterte Eigenschaft 'readonly', um eine Verbindung zu öffnen",
    "{0} TDBXDataTypes-Datentyp wird nicht unterstützt",
    "Implizite Verbindung kann von einer gespeicherten Prozedur nicht beendet werden",
    "{0}\nServer-Exception:\n{1}",
    "Ungültige Fetch-Richtung angegeben",
    "Für die Abfrage wurde keine Ergebnismenge zurückgeliefert",
    "Nicht übereinstimmende Version: Server ist {0}, Client ist {1}",
    "Interner Treiberfehler",
    "Verbindung beenden",
    "Der Spaltenindex befindet sich außerhalb des gültigen Bereichs",
    "Numerischer Wert darf keine Nachkommastellen haben: {0}",
    "Auf dem Rechner {0} an Port {1} wurde kein Blackfish SQL-Server gefunden",
    "UnicodeStream",
    "Verbinden",
    "Syntaxfehler: {0}",
    "Allgemeiner Fehler",
    "Anweisung wurde geschlossen",
    "Das ResultSet wird nach der letzten Datenzeile eingefügt",
    "Verbindungsfehler",
    "Protokollfehler",
    "Der Datastore ist nicht transaktionsfähig. Versuchen Sie, ihn mit der Nur-Lesen-Treibereigenschaft zu öffnen",
    "AsciiStream",
    "Netzwerkfehler: {0}",
    "Die Operation kann nicht abgeschlossen werden, da das ResultSet nicht auf der Einfügezeile positioniert ist",
    "Ungültiger Versuch, den Server herunterzufahren von: {0}",
    "Für Eigenschaft {0} wurde kein Wert angegeben",
    "Kein derartiger Parameter",
    "Diese Anweisung kann nicht aktualisiert werden",
    "Unbekanntes Protokoll: {0} Verwenden Sie: TCP oder InProcess",
    "Übertragungsfehler. String ist zu lang: \"{0}\"",
    "Verwenden Sie executeQuery für Anweisungen, die ein resultSet erzeugen",
    "Die Verbindung wurde beendet.",
    "JDataStore kann nicht schreibgeschützt geöffnet werden. JDataStore wird zurzeit verwendet, aber nicht im Nur-Lesen-Modus.",
    "Die maximale Anzahl Zeilen darf nicht negativ sein",
  };

  /**
   * Assigns the static array itself rather than a copy, so every instance shares it and a change
   * to one element would show in all of them.
   */
  public ResTable_de() {
    strings = messages;
  }
}
