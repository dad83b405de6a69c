/*
 * Gives the German wording of the same SQL error messages and token labels that ResTable holds in
 * English, as a private string array that every instance installs in the inherited strings field.
 * No entry has a key, so German text is matched to its English counterpart only by sharing its
 * index, and this array must keep exactly the order of ResTable's. The umlauts and ß in the
 * literals compile to the intended characters only when the compiler reads the source in the
 * encoding the file is saved in.
 */
package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * The _de suffix follows the Java resource-bundle convention of appending a locale code, here the
 * German language code, to the base name ResTable. The class differs from ResTable only in the
 * array it installs, so any message added to ResTable needs a German entry at the same index here.
 * Leaving one out would shift every later index and hand a caller the German text of a different
 * message.
 */
public class ResTable_de extends StringArrayResourceBundle
{
  /**
   * A translation may move placeholders within its sentence, because each number names a fixed
   * argument. English "Index \"{0}\" already exists on table {1}" becomes "Für Tabelle {1} gibt es
   * bereits einen Index \"{0}\"", with the index name still in {0} and the table in {1}. Some
   * labels stay English, such as "<short>", "<string>" and "<number>", while "<bezeichner>" and
   * "<Ende der Eingabe>" are translated. The doubled quotes in "''{0}'' wurde erwartet" use the
   * same convention as doesn''t in ResTable, each pair standing for one literal apostrophe around
   * the value. Both "Ungültiges Escape-Zeichen" entries stay, each holding its own index.
   */
  private static String []messages = {
                   "Die Autorisierungs-ID \"{0}\" muss mit dem aktuellen Benutzernamen \"{1}\" identisch sein"
                  ,"Spaltenanzahl von INSERT stimmt nicht mit der Spaltenanzahl von \"{0}\" überein"
                  ,"<short>"
                  ,"Numerischer Überlauf"
                  ,"Nicht abgeschlossenes Zeichenliteral"
                  ,"<double>"
                  ,"Unbekannter Index \"{0}\" auf Tabelle {1}"
                  ,"AUTOINKREMENT kann in diesem Kontext nicht verwendet werden"
                  ,"Joins dürfen nicht mehr als eines der Schlüsselwörter NATURAL, ON oder USING enthalten"
                  ,"\"Order by\" muss ein Ordinalwert oder ein Name einer Ausgabespalte sein"
                  ,"Die Spalte {0} erscheint nicht in der rechten Tabellenreferenz"
                  ,"Der Schemaname \"{0}\" muss mit dem Schemanamen \"{1}\" aus CREATE SCHEMA identisch sein."
                  ,"Die Ansicht {0} kann in diesem Kontext nicht verwendet werden"
                  ,"Falsches Format für Dezimalzahl"
                  ,"Ende der Abfrage erwartet"
                  ,"Auf Methode {0} kann nicht zugegriffen werden"
                  ,"Parameterwert nicht gesetzt"
                  ,"Funktion"
                  ,"Falsche Ordinalzahl: \"{0}\" in {1}"
                  ,"Ungültige Extrahierungsoperation"
                  ,"Ungültiger Datums- oder Zeitwert; verwenden Sie bitte das Format {0}"
                  ,"Ungültiger Tabellenverweis"
                  ,"Eine Spalte kann nur einmal in der INSERT-Liste aufgeführt werden"
                  ,"Diese Unterabfrage bzw. dieser Tabellenausdruck darf nur eine Spalte haben"
                  ,"Doppelter Spaltenname \"{0}\""
                  ,"Nicht abgeschlossener Kommentar"
                  ,"Die Genauigkeit bei Fließkommazahl darf 52 nicht überschreiten"
                  ,"Kataloge werden nicht unterstützt"
                  ,"Unbekannter Spaltenname \"{0}\""
                  ,"Dieser Parameter befindet sich in der Abfrage nicht an einer Ausgabeposition"
                  ,"Spalte \"{0}\" ist in der Gruppe nicht eindeutig"
                  ,"Bei Aggregatfunktionen dürfen keine Spalten aus unterschiedlichen SELECT-Ausdrücken verwendet werden"
                  ,"Im aktuellen Kontext erscheinen wahrscheinlich keine Aggregatoren"
                  ,"An eine gespeicherte Prozedur darf für einen primitiven Typ kein null-Wert übergeben werden"
                  ,"Die Spaltenanzahl {0} stimmt nicht mit der Parameteranzahl von {1} überein"
                  ,"Die Methode {0} wurde nicht gefunden. Befindet sich die Klasse im Klassenpfad des Servers und besitzt sie eine statische Methode mit der korrekten Anzahl Parameter?"
                  ,"Ungültiger Spaltenverweis"
                  ,"Ungültiges Zeichen"
                  ,"Die Wurzel aus einer negativen Zahl kann nicht berechnet werden"
                  ,"<bezeichner>"
                  ,"Joins müssen eines der Schlüsselwörter NATURAL, ON oder USING enthalten"
                  ,"Der Ausdruck \"{0}\" kann nicht in den Typ \"{1}\" umgewandelt werden"
                  ,"Die Ansicht {0} wurde durch Änderungen an einer übergeordneten Tabelle ungültig, wodurch diese Fehlerkette verursacht wurde"
                  ,"Eine Binärspalte darf keine Vorgabewert besitzen"
                  ,"Die Methode: {0} kann nicht mit benannten Parametern aufgerufen werden, weil sie mit verschiedenen Parameternamen überladen ist"
                  ,"<Byte>"
                  ,"{0} ist {1}, nicht {2}"
                  ,"Eine skalare Unterabfrage ergab mehr als eine Ergebniszeile"
                  ,"Für Tabelle {1} gibt es bereits einen Index \"{0}\""
                  ,"System- und Objektrechte können nicht zusammen verwendet werden"
                  ,"<Ende der Eingabe>"
                  ,"WITH CHECK OPTION-Missachtung entdeckt für Ansicht: {0}"
                  ,"Spaltenanzahl von \"{0}\" stimmt nicht mit der Anzahl in der Spaltenliste überein"
                  ,"Doppeldeutiger Spaltenname: \"{0}\""
                  ,"Division durch 0"
                  ,"Ein Einzeilen-SELECT ergab mehr als eine Ergebniszeile"
                  ,"Die Ansicht: {0} ist nicht aktualisierbar"
                  ,"{1} {0} existiert bereits"
                  ,"Unbekannte Escape-Sequenz"
                  ,"Spalte {1} und {0}-Operator sind inkompatibel: {2} und {3}"
                  ,"<string>"
                  ,"Die Länge eines Substrings darf nicht negativ sein"
                  ,"{0} {1} passt nicht zu Typ <{2}>"
                  ,"Einer der java-Objektparameter stimmt nicht nicht mit der aufgerufenen Methoden überein: {0}"
                  ,"Die Spalte {0} erscheint nicht in der linken Tabellenreferenz"
                  ,"Die Spalte \"{0}\" ist schreibgeschützt"
                  ,"Der Spaltenname \"{0}\" wurde in Tabelle {1} nicht gefunden"
                  ,"<number>"
                  ,"Interner Fehler bei der Analyse der Abfrage"
                  ,"Verschachtelte Aggregatoren bei {0} gefunden"
                  ,"Ungültiger Beginn eines Ausdrucks, gefunden bei {0}"
                  ,"{0} {1} passt nicht zu den Typen <{2}> und <{3}>"
                  ,"Unbekannter {1}-Name: {0}"
                  ,"Die Spalte \"{0}\" wurde in derselben ALTER TABLE-Anweisung zweimal umbenannt."
                  ,"Operator"
                  ,"<long>"
                  ,"{0}-Operator kann folgende Typen nicht vergleichen: {1} und {2}"
                  ,"Ungültiges Suchmuster im LIKE-Ausdruck"
                  ,"Ungültiges Escape-Zeichen"
                  ,"{0} {1} passt nicht zu den Typen <{2}> und <{3}> und <{4}>"
                  ,"{0} {1} erwartet Typ <{2}>, aber es wurde Typ <{3}>"
                  ,"Ungültiges Escape-Zeichen"
                  ,"<integer>"
                  ,"<float>"
                  ,"INTERNALROW kann in diesem Zusammenhang nicht verwendet werden"
                  ,"Für dieses Argument ist ein Ausgabeparameter erforderlich"
                  ,"Die Argumente für diesen {0}-Operator haben eine unterschiedliche Spaltenanzahl"
                  ,"Ungültige Fließkommazahl"
                  ,"Verbindung zu JDataStore kann nicht hergestellt werden"
                  ,"\"{1}\" kann nicht zu \"{0}\" zugewiesen werden"
                  ,"Nicht abgeschlossener begrenzter Bezeichner"
                  ,"<falsches Symbol>"
                  ,"Es gibt keinen solchen Parameter"
                  ,"Doppeldeutiger Typ von setObject"
                  ,"Ungültiges Begrenzungszeichen"
                  ,"Ungültiges Binärzeichen"
                  ,"''{0}'' wurde erwartet, aber {1} gefunden"
                  ,"Datentyp erwartet, aber {0} gefunden"
                  ,"Numerischer Unterlauf"
  };

  {
    // This runs once per new instance, after the parent constructor has returned, and makes
    // strings refer to the shared static array rather than a copy of it. All instances of
    // ResTable_de therefore read the same German entries, and a change to any element through
    // strings would be seen by each of them. Without this line, strings would keep whatever value
    // the parent constructor left in it, and the entries above would never reach the parent class.
    strings = messages; // strings is declared by our parent class
  }

}
