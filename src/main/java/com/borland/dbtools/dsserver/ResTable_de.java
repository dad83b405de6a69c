/*
 * Provides the German interface text in the same 75 positions, 0 to 74, as ResTable, and hands the
 * array to the superclass the same way. Slot 5 holds the Close caption, 54 the show-locks caption
 * and 74 Refresh, matching the numbers the panels pass to Res.bundle. Entries 7, 30, 33, 34, 37
 * and 48 each keep one {0}, which formatting fills, for example with the file name in 48 and the
 * snapshot Date in 34. Some entries, such as 41 and 43, carry exactly the English text.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * A class derived from StringArrayResourcebundle that only defines the resource
 * strings.
 */
public class ResTable_de extends StringArrayResourceBundle
{
  private static String[] messages =
  {
    
    
    /*   0 */ "H"                                                           ,
    /*   1 */ "Info"                                                        ,
    /*   2 */ ""                                                            ,
    /*   3 */ "Auswahl des temporären Verzeichnisses für Blackfish SQL-Server" ,
    /*   4 */ "Der Blackfish SQL-Server wurde heruntergefahren"             ,
    /*   5 */ "Schließen"                                                   ,
    /*   6 */ "Syntax: java com.borland.dbtools.dsserver.Server [optionen]" ,
    /*   7 */ "Die Port-Nummer ist jetzt {0}"                               ,
    /*   8 */ "-temp=<dirname> gibt das Verzeichnis für alle temporären Dateien an." ,
    /*   9 */ "Blackfish SQL-Server 4"                                      ,
    /*  10 */ "wobei none überhaupt keine UI bedeutet"                      ,
    /*  11 */ "Datenbank"                                                   ,
    /*  12 */ "Verbunden seit"                                              ,
    /*  13 */ "P"                                                           ,
    /*  14 */ "-? -help        gibt diese Hilfemeldung aus."                ,
    /*  15 */ ""                                                            ,
    /*  16 */ "Blackfish SQL-Server"                                        ,
    /*  17 */ "Datenbanken"                                                 ,
    /*  18 */ "Blackfish SQL-Server, Version 4"                             ,
    /*  19 */ "wobei optionen bedeutet:"                                    ,
    /*  20 */ "Anwender"                                                    ,
    /*  21 */ "Benutzername"                                                ,
    /*  22 */ "windows | motif | metal | none | LookAndFeel-Klassenname"    ,
    /*  23 */ "Alle Rechte vorbehalten."                                    ,
    /*  24 */ "-port=<number>  gibt den zu überwachenden Port an."          ,
    /*  25 */ "Beenden"                                                     ,
    /*  26 */ "-ui=<uiType>    legt das Aussehen der Ui fest."              ,
    /*  27 */ "Host-Name"                                                   ,
    /*  28 */ "Start"                                                       ,
    /*  29 */ ""                                                            ,
    /*  30 */ "Seriennummer: {0}\n"                                         ,
    /*  31 */ "Programmende"                                                ,
    /*  32 */ ""                                                            ,
    /*  33 */ "Option nicht erkannt: {0}"                                   ,
    /*  34 */ "Snapshot-Zeit: {0}"                                          ,
    /*  35 */ "Abbrechen"                                                   ,
    /*  36 */ "und uiType sein kann:"                                       ,
    /*  37 */ "Der Blackfish SQL-Server läuft seit: {0}"                    ,
    /*  38 */ "-bootclass<bootClassName>  Name der nach dem Serverstart zu instanziierenden Java-Klasse",
    /*  39 */ "S"                                                           ,
    /*  40 */ "Product is not licensed."                                    ,
    /*  41 */ "Port:"                                                       ,
    /*  42 */ "Sperren:"                                                    ,
    /*  43 */ "OK"                                                          ,
    /*  44 */ "a"                                                           ,
    /*  45 */ "Registrierungsinformation:"                                  ,
    /*  46 */ "IP-Adresse"                                                  ,
    /*  47 */ "Datum und Zeit"                                              ,
    /*  48 */ "Datenbank. {0}"                                              ,
    /*  49 */ "Auswahl des Verzeichnisses für Statusprotokoll des Blackfish SQL-Server" ,
    /*  50 */ "Optionen"                                                    ,
    /*  51 */ "Datei"                                                       ,
    /*  52 */ "Sperren-Snapshot"                                            ,
    /*  53 */ "Der Blackfish SQL-Server wird jetzt ohne UI gestartet."                                   ,
    /*  54 */ "Sperren anzeigen..."                                         ,
    /*  55 */ "Fehler beim Aufruf des Blackfish SQL-Server"                 ,
    /*  56 */ "I"                                                           ,
    /*  57 */ "D"                                                           ,
    /*  58 */ "\"Copyright (c) 1996-2008 Example Vendor Ltd.\""             ,
    /*  59 */ "Ereignisse"                                                  ,
    /*  60 */ "B"                                                           ,
    /*  61 */ "Zum Anhalten des Prozesses verwenden Sie das Betriebssystem.",
    /*  62 */ "Temp. Verzeichnis:"                                          ,
    /*  63 */ "Blackfish SQL-Server"                                        ,
    /*  64 */ "n"                                                           ,
    /*  65 */ "Hilfe"                                                       ,
    /*  66 */ "Inhalt"                                                      ,
    /*  67 */ "Blackfish SQL-Explorer"                                      ,
    /*  68 */ "-doc=<helpDir>  gibt das Verzeichnis für alle Dateien der Dokumentation an.",
    /*  69 */ "Externer Port"                                               ,
    /*  70 */ "Benutzerzähler"                                              ,
    /*  71 */ "Ungültige Port-Nummer!"                                      ,
    /*  72 */ "Verzeichnis für Statusprotokoll:"                            ,
    /*  73 */ "Info"                                                        ,
    /*  74 */ "Aktualisieren"                                               ,
  };

  /**
   * Every instance shares this one static German array by reference through the inherited strings
   * field, rather than a copy of it.
   */
  public ResTable_de()
  {
    // Writing an element through strings would therefore alter messages for all instances at once,
    // since no copy is made here.
    strings = messages;
  }
}
