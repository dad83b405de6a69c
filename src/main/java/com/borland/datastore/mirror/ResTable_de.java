package com.borland.datastore.mirror;

import com.borland.jb.util.StringArrayResourceBundle;

//$(locale=de)

public class ResTable_de extends StringArrayResourceBundle {

	/**
	 * This table must have the same length and order as the default mirror table: index n here is
	 * the German form of entry n there. Entries split across lines with + are compile-time
	 * concatenations and still count as one element each. A comma in place of a + would split one
	 * entry into two and move every later message to the wrong index. Translations may move
	 * markers within a sentence without renumbering them. For example, entry 13 places {0} in the
	 * middle of the sentence, yet {0} still receives the same first argument as in English. Each
	 * entry must keep every marker that its English counterpart uses, including the literal x in
	 * entries 35, 58 and 68, and the trailing line breaks of entries 3, 9, 47 and 63.
	 */
	private static String[] germanStrings = {
/*00000*/  "{0} für Spiegelung {1} kann nicht aktualisiert werden",
             // %00000: cannot update {0} for {1} mirror
/*00001*/  "Bei {0}kann der Typ nicht auf  {1} und bei {2} nicht auf {3} gesetzt werden",
             // %00001: {0} cannot have type set to {1} and {2} set to {3}
/*00002*/  "Verwenden Sie DB_ADMIN.SET_PRIMARY_MIRROR(), um die Primärspiegelung zu ändern",
             // %00002: use DB_ADMIN.SET_PRIMARY_MIRROR() to change the primary mirror
/*00003*/  "Ein unerwarteter Fehler ist beim Schließen einer SPiegelung aufgetreten:\n",
             // %00003: unexpected error occurred closing mirror:\n
/*00004*/  "Lösen der Verbindung zu {0} nicht möglich," +
           "nda es nicht mit einer anderen Spiegelung verbunden ist", // %00004: cannot detach from {0} because it is not attached to any other mirror
/*00005*/  "Fehlschlag bei der Vorbereitung von MirrorSynch: {0}",
/*00006*/  "Setzen der Primärspiegelung fehlgeschlagen",
             // %00006: set primary mirror failed
/*00007*/  "Eine Spiegelung mit dem {0}-Spaltenwert von {1} kann nicht gefunden werden",
             // %00007: cannot find mirror with {0} column value of {1}
/*00008*/  "{0}-Spiegelung kann nicht synchronisiert werden",   // %00008: cannot synchronize {0} mirror
/*00009*/  "In mindestens {0} Spiegelungen muss geschrieben werden. " +
           "Es kann in eine oder mehrere nicht geschrieben werden:\n",
             // %00009: need to write to at least {0} mirrors.  One or more cannot be written to:\n
/*00010*/  "{0} ist bereits die Primärspiegelung",
             // %00010: {0} already is the primary mirror
/*00011*/  "Eintrag für Spiegelungszeitplanist null für {0}-Spiegelung",
/*00012*/  "{0} kann nicht zur Sofortsynchronisierungsspiegelung gemacht werden, da sie vom Typ {1}, " +
           "aber Typ {2} benötigt wird",
/*00013*/  "Um diese Operation durchzuführen, muss Datenbank {0} mit einer Remote-Verbindung geöffnet werden",
/*00014*/  "MirrorSynch ist nun verbunden und bereit: {0}\n" +
           "{1} einsatzbereite MirrorSynchs. {2} werden benötigt.",
/*00015*/  "Verbindung mit {0}\n\n" +
           "mit {1}\n\nicht möglich, da es bereits eine Verbindung besteht mit\n{2}\n\n",
/*00016*/  "Anker für {0} kann nicht aktualisiert werden",
/*00017*/  "Verbindung mit Primärspiegelung nicht möglich",
/*00018*/  "{0} ist in {1} nicht vorhanden",
/*00019*/  "{0} besitzt ungültigen Typen {1}.  Verwenden Sie {2}, {3} oder {4}",
/*00020*/  "{0} ist nicht mehr verbunden. Diese Spiegelung ist möglicherweise " +
           "im Stadium des Herunterfahrens oder Fail-Overs",
/*00021*/  "Zeitüberschreitung beim Verbinden",
             // %00021: attach timeout
/*00022*/  "Erneuter Versuch...",   // %00022: retrying...
/*00023*/  "Eine Spiegelung von Typ {0} existiert bereits",
/*00024*/  "Verbindung kann während eines Failover oder beim Wechsel der Primärspiegelung nicht hergestellt werden", // %00024: cannot attach during fail over or when the primary mirror is being changed
/*00025*/  "Das Failover ist kürzlich für diese Spiegelung fehlgeschlagen",
             // %00025: fail over recently failed for this mirror
/*00026*/  "{0}-Spiegelung entspringt nicht dieser Primärspiegelung. " +
           "Erstellungsdaten passen nicht: {1} != {2}", // %00026: birth stamp mismatch between primary and another mirror
/*00027*/  "{0} kann nicht mit {1} verbunden werden, da sie neuere " +
           "Protokolldateien besitzt",
/*00028*/  "Auf eine oder mehrere Spiegelungen für automatisches Fail-Over " +
           "kann nicht mehr zugegriffen werden",
             // %00028: one or more failover mirrors can no longer be accessed
/*00029*/  "Folgende Spiegelung wurde heruntergefahren:\n{0}",
/*00030*/  "Unerwarteter Fehler beim Lesen: {0}",   // %00030: unexpected failure to read
/*00031*/  "Für die bestehende Spiegelung kann der Spiegelungstyp nicht von {0} zu {1} gändert werden",
/*00032*/  "Fail-Over ist deaktiviert, da keine Primärspiegelung konfiguriert wurde",
             // %00032: fail over is disabled because there is no primary mirror configured
/*00033*/  "Unerwartete Bedingung: Transaktionsprotokolle zwischen " +
           "den beiden Spiegelung sind nicht synchron: \n{0}\n{1}",
/*00034*/  "Während Failovers keine Initialisierung möglich",
             // %00034: cannot initialize during fail over
/*00035*/  "Spiegelung {0}: Zu wenige Blöcke geschrieben: x{1} < x{2}",
             // %00035: mirror {0}: too few blocks written: x{1} < x{2}
/*00036*/  "Datenbank {0} ist keine Spiegelung", // %00036: {0} database is not a mirror
/*00037*/  "Unerwarteter Fehler beim Lösen der Verbindung von {0}",
             // %00037: unexpected error while detaching from {0}
/*00038*/  "{0} kann nicht mit {1} synchronisiert werden",
             // %00038: cannot synchronize {0} with {1}
/*00039*/  "Synchronisieren der {0}-Spiegelung mit der Verzeichnisspiegelung nicht möglich", // %00039: cannot synch from a directory mirror to the {0} mirror
/*00040*/  "{0} kann nicht als Primärspiegelung eingesetzt werden",
             // %00040: cannot set {0} as new primary mirror
/*00041*/  "Konsistente Spiegelungskonfiguration für Spiegelung {0}" +
           " kann nicht verifiziert werden", // %00041: cannot verify consistent mirror configuration with {0} mirror
/*00042*/  "{0} ist eine unbekannte Mirror-Eigenschaft",
             // %00042: {0} is an unrecognized mirror property
/*00043*/  "Primärspiegelung kann nicht entfernt werden, da andere Spiegelungen existieren",
             // %00043: mirror cannot be dropped while other mirrors exist
/*00044*/  "Ungültiger Wert für {0}:\n{1}",  // %00044: invalid value for
/*00045*/  "Synchronisierung der Primärspiegelung nicht möglich",  // %00045: cannot synch the primary mirror
/*00046*/  "Protokolldateien sind nicht kompatibel mit der {0}-Spiegelung.\nEs sind " +
           "möglicherweise mehrere Primärspiegelungen vorhanden.",
/*00047*/  "Geplante Synchronisierung von {0}\n" +
           "fehlgeschlagen wegen folgenden Fehlers:\n",
/*00048*/  "{0} kann nicht mit {1} verbunden werden, da es ein anderes " +
           "Erstellungsdatum besitzt",
/*00049*/  "Lösen der Verbindung zu {0} nicht möglich,\n" +
           "da es mit einer anderen Spiegelung verbunden ist: {1}",
/*00050*/  "Versuch eines Failovers zu einer Spiegelung, die bereits die prim" +
           "äre ist, wird ignoriert:  {0}",
/*00051*/  "Tabelle {0} kann nur mit der Primärspiegelung geändert werden",
             // %00051: can only alter {0} table using the primary mirror
/*00052*/  "Es muss zuerst eine Spiegelung vom Typ {0} zu {1} hinzugefügt werden",
/*00053*/  "Verbindung mit {0} kann nicht hergestellt werden, da es bereits die Primärspiegelung ist",
             // %00053: cannot attach to {0} because it is already the primary mirror
/*00054*/  "{0}-Spiegelungen ist neuer als die Primärspiegelung",
/*00055*/  "Für Eigenschaft {0} wurde kein Wert angegeben",
             // %00055: no value specified for {0} property
/*00056*/  "Failover fehlgeschlagen nach: {0}",
/*00057*/  "Es bestehen Verbindungen nur zu  {0} Spiegelungen; es sollten aber mindestens {1} Verbindungen" +
           " bestehen.  Verwenden Sie DB_ADMIN.VALIDATE_PRIMARY_MIRROR(), um diese Beschränkung aufzuheben.",
/*00058*/  "{0}-Spiegelung kann nicht aktualisiert werden: x{1} != x{2}",
/*00059*/  "{0}-Spiegelungs-ID ist nicht die ID für {1}-Spiegelung",
/*00060*/  "{0}-Primärspiegelung muss mit readOnly true geöffnet werden, da " +
           " die {1}-Spiegelung aktueller ist und {2} als Primärspiegelung hat",
/*00061*/  "{0} ist bereits verbunden mit {1}",
/*00062*/  "Datenbankkopierzeit für Anlegen der Spiegelung: {0}",
/*00063*/  "Zurückstufen der Primärspiegelung:\n",  // error demoting primary
/*00064*/  "{0} muss bei Operationen zum Anlegen einer Spiegelung gesetzt sein",
/*00065*/  "Fail-Over nicht möglich wegen {0}\n" +
           "da nur eine Verbindung zu {1} Spiegelungen besteht, es aber {2} sein müssen",
/*00066*/  "Mit {0} verbunden nach {1} Versuchen",
/*00067*/  "Der Inhalt des Blocks muss gleich sein für Block bei: {0}",
/*00068*/  "Spiegelung {0}: Schreibvorgang für x{1} sollte sein >= x{2}",
             // mirror x: Write for block x#... expected to be >= x#...
/*00069*/  "Verbindung mit {0} nicht möglich. Operation wird erneut verucht",
/*00070*/  "{0} Synchronisieren von {1} nicht möglich, da die Primärspiegelung nicht verbunden ist.\nÜberprüfen Sie, " +
           "ob die {2}-Spiegelung läuft",
/*00071*/  "Keine Verbindung zu {0} möglich",  // cannot attach to
/*00072*/  "Verbindung mit Spiegelung wurde bereits hergestellt"	,   // mirror is already attached
/*00073*/  "Block der Protokolldatei kann nicht gelesen werden: {0} für: \n{1}",
/*00074*/  "Kopierzeit des Datenbankprotokolls zum Anlegen der Spiegelung: {0}",
/*00075*/  "Failover vollständig nach: {0}",
/*00076*/  "Ungültiges Ende der Protokolldatei: {0}",  // invalid end of log
/*00077*/  "Für dieses Feature wird die Höchstverfügbarkeitslizenz benötigt", // high availability license required for this feature
/*00078*/  "Fail-Over ist deaktiviert, da es weniger als 3 Spiegelungen gibt," +
" bei denen die Eigenschaft {0} auf true gesetzt ist.",
/*00079*/  "Fejler beim versuch einer Sofortsynchronisierung mit {0}:", // error attempting to instant synch with {0} mirror
/*00080*/  "Keine Verbindung zu {0} möglich",
/*00081*/  "Unerwartete Bedingung: {0}-Spiegelung ist jünger als die Primärspiegelung: {1}", // %00081: {0} mirror is more recent than the primary mirror: {1}
/*00082*/  "MirrorSynch fehlgeschlagen: {0}",
	};
	
	public ResTable_de() {
		// The static array is shared by every instance and is never copied, so editing it changes
		// the German text everywhere.
		strings = germanStrings;
	}

}
