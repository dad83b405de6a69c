package com.borland.datastore;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Instances hold no state of their own beyond what the base class keeps, and the constructor's
 * single assignment is the only work done. Creating several instances therefore allocates only the
 * objects, never another copy of the text.
 */
public class ResTable_fr extends StringArrayResourceBundle {

  /**
   * The position of an entry is its identity: the markers run from 00 to 170 with no gaps.
   * Inserting, deleting or reordering a line shifts every later index, so each later entry would
   * then show the wrong text. Add new text only at the end and keep the markers in step.
   * Placeholder numbers name arguments by position, not by the order they appear in, so a
   * translation may use them in any order. Entry 08, for example, uses {0}, {3}, {1} and {2}, and
   * entry 106 puts {1} before {0}. Each number must still refer to the argument passed in that
   * slot.
   */
  private static final String messages[] = {
      "Nom de table", /* 00 */
      "Le sch\u00E9ma existe d\u00E9j\u00E0", /* 01 */
      "Impossible de cr\u00E9er : {0}", /* 02 */
      "La m\u00E9thode {0} a 2 impl\u00E9mentations qui sont en conflit : \n   {1}\n   {2}", /* 03 */
      "Op\u00E9ration annul\u00E9e.", /* 04 */
      "Le propri\u00E9t\u00E9 StoreName du composant DataSet n'est pas d\u00E9finie.", /* 05 */
      "accord\u00E9", /* 06 */
      "L'op\u00E9ration a \u00E9chou\u00E9 car la transaction a d\u00E9j\u00E0 d\u00E9marr\u00E9. Fichier :  {0}  Utilisateur :  {1}", /* 07 */
      "Verrouillage pour d\u00E9lai d\u00E9pass\u00E9 de la connexion {0} en ligne {3} de la table {1}. Verrou maintenu par la connexion {2}", /* 08 */
      "La transaction pr\u00E9par\u00E9e XA a besoin d'\u00EAtre valid\u00E9e ou annul\u00E9e", /* 09 */
      "en attente", /* 10 */
      "{2} est attendu mais {0} est en fait un {1}", /* 11 */
      "Aucune m\u00E9thode Java portant le nom : ''{1}'' n'a \u00E9t\u00E9 trouv\u00E9e dans le fichier classe pour la m\u00E9thode SQL : {0}", /* 12 */
      "Connexion", /* 13 */
      "{0} : verrou {1} pour {2} en mode {3}", /* 14 */
      "L&squote;op\u00E9ration d&squote;\u00E9criture a \u00E9chou\u00E9. Fichier : La base de donn\u00E9es {0} est en lecture seule car la licence en cours ne permet pas \u00E0 la base de donn\u00E9es de d\u00E9passer la taille de {1} m\u00E9ga-octet(s).", /* 15 */
      "Impossible de cr\u00E9er un index unique, car la table a des valeurs de lignes dupliqu\u00E9es pour la combinaison de colonnes donn\u00E9e.", /* 16 */
      "Echec de l'ajout dans le fichier historique.  Cela peut provenir d'un manque d'espace m\u00E9moire ou disque.  Arr\u00EAtez et red\u00E9marrez la base de donn\u00E9es.", /* 17 */
      "Voulez-vous valider la connexion {0} ?", /* 18 */
      "URL", /* 19 */
      "Le mot de passe utilisateur est n\u00E9cessaire pour ajouter un privil\u00E8ge STARTUP", /* 20 */
      "SCHEMA", /* 21 */
      "L'administrateur doit avoir les droits STARTUP pour accorder ce droit \u00E0 un autre utilisateur", /* 22 */
      "Le point de sauvegarde {0} est obsol\u00E8te ou cr\u00E9\u00E9 pour une connexion diff\u00E9rente.", /* 23 */
      "Tentative d'ouverture de {0} avec un StorageDataSet qui a un ensemble de colonnes diff\u00E9rent", /* 24 */
      "Un verrouillage pour d\u00E9passement de temps a eu lieu lors de la connexion {0} pour le flux {1}. Verrou maintenu par la connexion {2}", /* 25 */
      "Le fichier d'ancrage {0} ne peut pas \u00EAtre lu ou son contenu est incorrect.", /* 26 */
      "La table ou la vue {0} ne peut pas \u00EAtre supprim\u00E9e car une vue d\u00E9pendante existe : {1}", /* 27 */
      "Verrou mortel rencontr\u00E9", /* 28 */
      "Le nombre maximum de connexions autoris\u00E9 ({0}) pour cette licence est atteint. Plus aucune connexion n'est autoris\u00E9e.", /* 29 */
      "Base de donn\u00E9es {0} introuvable ou propri\u00E9t\u00E9 fileName d\u00E9finie \u00E0 null.", /* 30 */
      "{0} : verrou {1} {2} pour la ligne {3} dans la table {4}", /* 31 */
      "L'op\u00E9ration ne peut pas \u00EAtre termin\u00E9e car un privil\u00E8ge {0} d\u00E9pendant de {1} accord\u00E9 par {2} existe.", /* 32 */
      "La base de donn\u00E9es {0} n'est pas ouverte (le nom d'utilisateur est {1}).", /* 33 */
      "Impossible de cr\u00E9er de nouveaux fichiers historiques pour la base de donn\u00E9es car un fichier portant le nom de {0} existe d\u00E9j\u00E0.", /* 34 */
      "Copyright (c) 1996-2004 Exemple Data Corp.  Tous droits r\u00E9serv\u00E9s.", /* 35 */
      "Op\u00E9ration Annuler n\u00E9cessaire. Essayez de param\u00E9trer d'abord DataStoreConnection.setTableLockTables(\"*\")", /* 36 */
      "Aucun sch\u00E9ma portant le nom {0} n'a \u00E9t\u00E9 trouv\u00E9", /* 37 */
      "La cha\u00EEne \"{0}\" dans la colonne {1} n'a pu \u00EAtre analys\u00E9e avec Column.exportFormatter.\nErreur d'analyse : {2}", /* 38 */
      "Option de chargement", /* 39 */
      "Le fichier historique {0} semble plus ancien (lsn : {1}) que la base de donn\u00E9es (lsn : {2}) avec laquelle il est associ\u00E9", /* 40 */
      "Une m\u00E9thode portant le nom : {0} n'existe pas", /* 41 */
      "R\u00E9pertoire", /* 42 */
      "JDataStore non d\u00E9fini.", /* 43 */
      "Le fichier historique {0} est manquant.", /* 44 */
      "La connexion \u00E0 la base de donn\u00E9es {0} ne peut pas \u00EAtre ouverte parce que les propri\u00E9t\u00E9s DataStore.TxManager ou DataStore.ReadOnly doivent \u00EAtre d\u00E9finies", /* 45 */
      "Ligne interne {0} introuvable.", /* 46 */
      "S\u00E9quence d'\u00E9chappement incorrecte dans le mod\u00E8le \"{0}\" au caract\u00E8re {1}", /* 47 */
      "Nom du pilote JDBC", /* 48 */
      "Flux {1} introuvable dans la base de donn\u00E9es {0}.", /* 49 */
      "exclusif", /* 50 */
      "L'utilisateur existe d\u00E9j\u00E0", /* 51 */
      "Op\u00E9ration sur le stockage non autoris\u00E9e.", /* 52 */
      "Impossible d'ouvrir la base de donn\u00E9es {0} car elle a \u00E9t\u00E9 cr\u00E9\u00E9e avec une version plus r\u00E9cente de JDataStore.", /* 53 */
      "Le fichier historique {0} avec le dernier point de v\u00E9rification connu est manquant.", /* 54 */
      "La base de donn\u00E9es {0} est d\u00E9j\u00E0 ouverte.", /* 55 */
      "SQL non d\u00E9fini.", /* 56 */
      "L'op\u00E9ration ne peut pas \u00EAtre termin\u00E9e car un r\u00F4le d\u00E9pendant {0} a \u00E9t\u00E9 accord\u00E9 \u00E0 {1} par {2}", /* 57 */
      "Marque de naissance {0} : {1} ne correspond pas \u00E0 la marque de naissance de sa ressource {2} associ\u00E9e : {3}", /* 58 */
      "D\u00E9j\u00E0 crypt\u00E9", /* 59 */
      "Cr\u00E9ation du fichier de fusion num\u00E9ro {0} pour le tri.  {1} lignes sur {2} tri\u00E9es.", /* 60 */
      "La licence bureau ne peut pas \u00EAtre connect\u00E9e \u00E0 l&squote;h\u00F4te {0}. Utilisez localhost ou 127.0.0.1 comme nom d&squote;h\u00F4te", /* 61 */
      "Impossible de copier le datastore car le nom {0} fait r\u00E9f\u00E9rence \u00E0 un {1} dans une base de donn\u00E9es et un {2} dans l'autre base de donn\u00E9es", /* 62 */
      "Impossible d'effectuer l'op\u00E9ration sur la base de donn\u00E9es {0} car c'est une version plus r\u00E9cente de JDataStore. V\u00E9rifiez la documentation pour trouver une alternative.", /* 63 */
      "partag\u00E9", /* 64 */
      "La colonne {0} est nouvelle ou son type de donn\u00E9es a chang\u00E9.  Restructurez l'ensemble de donn\u00E9es.", /* 65 */
      "La classe AggOperator {0} n'a pu \u00EAtre charg\u00E9e.  Elle n'est probablement pas dans le ClassPath.", /* 66 */
      "Activer l'option Enregistrer dans le menu Outils", /* 67 */
      "Aucune table portant le nom {0} n'existe", /* 68 */
      "Mode mise \u00E0 jour", /* 69 */
      "Impossible de supprimer : {0}", /* 70 */
      "Copie de {0} en {1}", /* 71 */
      "Impossible d'ouvrir l'ensemble de donn\u00E9es {0} car les attributs de son r\u00E9pertoire sont incorrects.", /* 72 */
      "Impossible de copier dans un datastore crypt\u00E9", /* 73 */
      "Le sch\u00E9ma {0} existe dans les deux bases de donn\u00E9es et poss\u00E8de diff\u00E9rents propri\u00E9taires", /* 74 */
      "Impossible d'abolir un privil\u00E8ge ou un r\u00F4le qui n'a pas \u00E9t\u00E9 accord\u00E9 pr\u00E9c\u00E9demment", /* 75 */
      "V\u00E9rification : {0}", /* 76 */
      "Vous n'avez pas les droits STARTUP pour cette base de donn\u00E9es", /* 77 */
      "Fusion de {0} fichiers sur {1} pour le tri.", /* 78 */
      "Impossible de cr\u00E9er la base de donn\u00E9es car un fichier nomm\u00E9 {0} existe d\u00E9j\u00E0. Il est peut-\u00EAtre ouvert par un autre processus", /* 79 */
      "Une m\u00E9thode portant le nom : {0} existe d\u00E9j\u00E0", /* 80 */
      "impossible de cr\u00E9er ou supprimer : {0} car le syst\u00E8me a r\u00E9serv\u00E9 ce nom", /* 81 */
      "R\u00E9ouverture de la base de donn\u00E9es {0}", /* 82 */
      "Erreur de lecture de la base de donn\u00E9es {0}. Contenu de bloc inattendu.", /* 83 */
      "L'op\u00E9ration ne peut pas \u00EAtre termin\u00E9e car un privil\u00E8ge {0} d\u00E9pendant sur {1} \u00E0 {2} accord\u00E9 par {3} existe.", /* 84 */
      "V\u00E9rification de la fermeture correcte de la base de donn\u00E9es {0}", /* 85 */
      "Base de donn\u00E9es non d\u00E9finie.", /* 86 */
      "Condition inattendue : le flux est ouvert deux fois dans le cache. Fermez la base de donn\u00E9es et red\u00E9marrez", /* 87 */
      "Privil\u00E8ges insuffisants", /* 88 */
      "R\u00E9pertoires d'historiques \"A\" et \"B\" sp\u00E9cifi\u00E9s pour la base de donn\u00E9es {0}, mais l'un d'entre eux n'existe pas.", /* 89 */
      "Utilisateur ou mot de passe incorrect", /* 90 */
      "Le param\u00E8tre de propri\u00E9t\u00E9 Column.MaxInline pour {0} est {1}. Il doit \u00EAtre au moins {2}.", /* 91 */
      "Impossible de cr\u00E9er un r\u00E9pertoire verrou pour le fichier base de donn\u00E9es {0}. V\u00E9rifiez que le fichier base de donn\u00E9es existe et que vous avez le droit de cr\u00E9er un sous-r\u00E9pertoire", /* 92 */
      "Le cryptage ne peut \u00EAtre activ\u00E9 que sur une base de donn\u00E9es vide", /* 93 */
      "La classe : &squote;&squote;{1}&squote;&squote; pour la m\u00E9thode/classe SQL : {0} est introuvable sur le serveur.\nLa recherche s&squote;est effectu\u00E9e dans les chemins suivants en plus du GAC et du r\u00E9pertoire ex\u00E9cutable :\n{2}", /* 94 */
      "Vous avez les droits de STARTUP, mais vous devez vous connecter pendant que quelqu'un d'autre ouvre la base de donn\u00E9es, pour activer vos droits de STARTUP.", /* 95 */
      "Nom d'utilisateur", /* 96 */
      "UTILISATEUR", /* 97 */
      "Propri\u00E9t\u00E9s avanc\u00E9es", /* 98 */
      "Impossible de cr\u00E9er ou d'\u00E9crire dans la table syst\u00E8me {0}", /* 99 */
      "La mise \u00E0 jour pr\u00E9c\u00E9dente pour {0} a \u00E9chou\u00E9. Ceci est peut-\u00EAtre d\u00FB \u00E0 un manque de m\u00E9moire ou d'espace disque. Arr\u00EAtez et rouvrez la base de donn\u00E9es", /* 100 */
      "LSN incorrect (0x{1}) utilis\u00E9 pour le fichier historique {0}.", /* 101 */
      "Les valeurs de la colonne {0} peuvent subir une perte de pr\u00E9cision lors de la conversion du type de donn\u00E9es colonne de {1} en {2}", /* 102 */
      "La classe Java : ''{1}'' pour la m\u00E9thode/classe SQL : {0} est introuvable dans le chemin de classes", /* 103 */
      "Activer l'option Actualiser dans le menu Outils", /* 104 */
      "Impossible de modifier le r\u00E9pertoire historique de la base de donn\u00E9es {0} avec le param\u00E8tre TxManager de ({2}) parce que le param\u00E8tre r\u00E9pertoire historique ({1}) persistant a encore des fichiers historiques.", /* 105 */
      "Le num\u00E9ro de s\u00E9quence de l'historique d'ancrage dans {1} n'est pas synchronis\u00E9 (plus ancien) avec la s\u00E9quence de l'historique de sa ressource associ\u00E9e ({0}", /* 106 */
      "Tentative d'utilisation d'une instance du composant TxManager() pour la base de donn\u00E9es {0} alors qu'elle est utilis\u00E9e par une autre base de donn\u00E9es", /* 107 */
      "Impossible de cr\u00E9er le flux {0} parce qu'un flux du m\u00EAme nom existe d\u00E9j\u00E0", /* 108 */
      "Impossible d'effectuer d'op\u00E9ration sur la base de donn\u00E9es {0} car elle a \u00E9t\u00E9 cr\u00E9\u00E9e avec une ancienne version de JDataStore.  Pour mettre \u00E0 jour la base de donn\u00E9es, utilisez DataStoreConnection.copyStreams().", /* 109 */
      "Licence pour serveur \u00E0 haute disponibilit\u00E9", /* 110 */
      "Impossible de cr\u00E9er {0} car un flux de table portant le m\u00EAme nom existe", /* 111 */
      "R\u00E9cup\u00E9ration de la base de donn\u00E9es {0} refus\u00E9e par le gestionnaire d'\u00E9v\u00E9nement ResponseListener", /* 112 */
      "La base de donn\u00E9es miroir {0} doit \u00EAtre ouverte en mode lecture seule", /* 113 */
      "Tentative de r\u00E9ouverture de la base de donn\u00E9es {0} qui est toujours indiqu\u00E9e comme ouverte par un autre processus", /* 114 */
      "L'op\u00E9ration n\u00E9cessite des privil\u00E8ges ADMINISTRATOR", /* 115 */
      "Les fichiers base de donn\u00E9es {0} et {1} doivent avoir le m\u00EAme param\u00E8tre de propri\u00E9t\u00E9 DataStore.BlockSize pour cette op\u00E9ration", /* 116 */
      "La table {0} ne peut pas \u00EAtre supprim\u00E9e car la table {1} a une cl\u00E9 \u00E9trang\u00E8re dans la table {2}", /* 117 */
      "Les droits pour CREATE, DROP, WRITE et RENAME doivent \u00EAtre pr\u00E9cis\u00E9s quand les droits ADMINISTRATOR sont sp\u00E9cifi\u00E9s", /* 118 */
      "Tentative d'ajout d'une cl\u00E9 dupliqu\u00E9e.", /* 119 */
      "Erreur lors de la copie de {0}", /* 120 */
      "{0} (limite de connexion : {1})", /* 121 */
      "Trop de fichiers historiques ouverts pour {0}", /* 122 */
      "R\u00E9pertoire d'historique \"B\" sp\u00E9cifi\u00E9 pour la base de donn\u00E9es {0}, sans sp\u00E9cification du r\u00E9pertoire d'historique \"A\".", /* 123 */
      "Erreur d'\u00E9criture dans la base de donn\u00E9es {0}. Contenu de bloc de cache inattendu.", /* 124 */
      "Impossible de renommer : {0}", /* 125 */
      "InputStream a \u00E9t\u00E9 ferm\u00E9 et n'est plus accessible.", /* 126 */
      "Base de donn\u00E9es ferm\u00E9e.", /* 127 */
      "L'utilisateur {0} ne peut pas \u00EAtre supprim\u00E9 tant qu'une connexion active existe", /* 128 */
      "Au moins un utilisateur avec des droits ADMINISTRATOR et STARTUP est n\u00E9cessaire", /* 129 */
      "v\u00E9rification du flux de blob", /* 130 */
      "Un cycle de privil\u00E8ges de r\u00F4le impliquant le r\u00F4le {0} a \u00E9t\u00E9 trouv\u00E9", /* 131 */
      "Impossible de retirer les droits STARTUP ou ADMINISTRATOR pour l'administrateur actuel", /* 132 */
      "Le serveur n'a pas pu d\u00E9marrer. Le serveur fonctionne peut-\u00EAtre d\u00E9j\u00E0. Le port est peut-\u00EAtre utilis\u00E9 par un autre processus.", /* 133 */
      "{0} (pas de limite de connexion)", /* 134 */
      "D\u00E9finition ALTER VIEW incorrecte : la vue {0} ne peut pas d\u00E9pendre d'elle-m\u00EAme directement ou indirectement", /* 135 */
      "Le nom du fichier ou ensemble de donn\u00E9es de stockage {0} ajout\u00E9 ou renomm\u00E9 n'est pas unique.", /* 136 */
      "L'op\u00E9ration DROP ne peut pas \u00EAtre termin\u00E9e car un objet d\u00E9pendant existe : {0}", /* 137 */
      "{0} est un nom d'utilisateur incorrect pour DataStoreConnection", /* 138 */
      "Aucun r\u00F4le portant le nom {0} n'a \u00E9t\u00E9 trouv\u00E9", /* 139 */
      "Le fichier d'ancrage {0} a une longueur de {1} octets incorrecte. Il est probablement incorrect.", /* 140 */
      "{1} a tent\u00E9 une op\u00E9ration transactionnelle sur {0} alors que sa propri\u00E9t\u00E9 associ\u00E9e DataStore.TxManager est nulle", /* 141 */
      "Les droits WRITE doivent \u00EAtre pr\u00E9cis\u00E9s quand les droits CREATE sont sp\u00E9cifi\u00E9s", /* 142 */
      "Les privil\u00E8ges REFERENCES ne peuvent pas \u00EAtre abolis sur {0} car la table {1} a une cl\u00E9 \u00E9trang\u00E8re sur la table {2}", /* 143 */
      "La largeur de toutes les colonnes de la ligne est trop grande.  Utilisez une valeur sup\u00E9rieure pour la propri\u00E9t\u00E9 DataStore.BlockSize ou utilisez moins de colonnes", /* 144 */
      "Colonnes en majuscules", /* 145 */
      "Les privil\u00E8ges SELECT ne peuvent pas \u00EAtre abolis sur {0} car une vue d\u00E9pendante existe : {1}", /* 146 */
      "Aucune utilisateur portant le nom {0} n'a \u00E9t\u00E9 trouv\u00E9", /* 147 */
      "ROLE", /* 148 */
      "Mot de passe", /* 149 */
      "L'op\u00E9ration d'\u00E9criture a \u00E9chou\u00E9.  La base de donn\u00E9es {0} est en lecture seule.", /* 150 */
      "La pr\u00E9cision {0} de BigDecimal est d\u00E9pass\u00E9e.", /* 151 */
      "Impossible de trouver un fichier licence *.slip ou reg*.txt dans un de ces emplacements :\n{0}", /* 152 */
      "{0} erreurs d'analyse lors du changement de type des donn\u00E9es des valeurs de la colonne String.  Si vous continuez, ces valeurs auront la valeur nulle.", /* 153 */
      "Impossible de rendre la base de donn\u00E9es {0} transactionnelle car elle est d'un format de fichier plus ancien", /* 154 */
      "V\u00E9rification : {0}{1} Type {2} Longueur: {3} Date modification : {4}", /* 155 */
      "JDataStore 7.0", /* 156 */
      "L'op\u00E9ration n\u00E9cessite des privil\u00E8ges ADMINISTRATOR et STARTUP", /* 157 */
      "Requ\u00EAte SQL", /* 158 */
      "Impossible de cr\u00E9er le flux {0} car un fichier du m\u00EAme nom existe d\u00E9j\u00E0", /* 159 */
      "{0} ne semble pas \u00EAtre un fichier base de donn\u00E9es correct.  Signature de fichier ou taille incorrecte.", /* 160 */
      "Trop d'erreurs d\u00E9tect\u00E9es dans le flux :  {0}, type :  {1}", /* 161 */
      "La base de donn\u00E9es {0} n'est pas transactionnelle", /* 162 */
      "La licence du fichier slip d&squote;\u00E9valuation Blackfish SQL du r\u00E9pertoire {0} a expir\u00E9", /* 163 */
      "Ajouter des utilisateurs avant d'ajouter des privil\u00E8ges et des r\u00F4les", /* 164 */
      "La table doit \u00EAtre restructur\u00E9e mais cette op\u00E9ration est impossible si elle est ouverte plus d'une fois ou si elle est acc\u00E9d\u00E9e par JDBC", /* 165 */
      "Impossible de cr\u00E9er ou supprimer le fichier {0} car il est encore ouvert.", /* 166 */
      "{0} est en conflit avec {1}", /* 167 */
      "Le r\u00F4le existe d\u00E9j\u00E0", /* 168 */
      "Les valeurs de la colonne {0} seront perdues lors de la conversion du type de donn\u00E9es colonne de {1} en {2}", /* 169 */
      "{1} a tent\u00E9 de valider DatastoreConnection {0} alors qu'une validation est en cours" /* 170 */
  };

  /**
   * A public constructor with no arguments. Its only job is to attach this table to the inherited
   * field, and until it runs that field does not hold the French text.
   */
  public ResTable_fr() {
    // This assigns a reference, not a copy. Every instance's strings field points at the same
    // static array, so nothing is allocated per instance, and a change made to an element through
    // strings would be seen by all instances.
    strings = messages;
  }
}
