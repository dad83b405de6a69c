/*
 * Supplies French message texts to the StringArrayResourceBundle base class as one fixed array of
 * strings. The only constructor hands the static messages array to the inherited strings field, so
 * nothing is built or computed per instance. Each text is identified only by its position in that
 * array. Moving, inserting or removing an entry shifts which text every later position returns, so
 * the order of entries has to stay matched to whatever reads them by index.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Keeps no state of its own beyond the static array. An entry that spans several source lines
 * joined with + is a single constant expression and takes up only one position, and that includes
 * the texts with embedded carriage return and line feed escapes. Accented letters are written as
 * Unicode escape sequences, which the Java compiler turns into the real characters, so the source
 * stays plain ASCII. Several texts carry numbered placeholders such as {0} and {1}, and these do
 * not always appear in numeric order within a text: the format error names column {1} before row
 * {0}.
 */
public class ResTable_fr extends StringArrayResourceBundle {

  // French message texts, looked up by their position in the array.
  private static String messages[] = {
      "{0} est une propri\u00e9t\u00e9 StoreName incorrecte pour l'ensemble de donn\u00e9es. StoreName doit avoir une longueur d'au moins 1 caract\u00e8re.",
      "L'ensemble de donn\u00e9es en cours ne supporte pas refetchRow.",
      "Le nombre de param\u00e8tres ne correspond pas. La requ\u00eate a {0} marqueurs de param\u00e8tres, mais il y a seulement {1} colonnes de param\u00e8tres possibles pass\u00e9es.",
      "Les noms de colonnes ne peuvent pas \u00eatre d\u00e9finis \u00e0 nul.",
      "Tentative d'ajout d'une colonne avec un nom de colonne dupliqu\u00e9",
      "Veuillez patienter. Une op\u00e9ration de restructuration de {0} est en cours.",
      "Tentative de chargement ou de sauvegarde d'un ensemble de donn\u00e9es avec un param\u00e8tre de propri\u00e9t\u00e9 DataFileFormat incorrect.",
      "Suppression de ligne non autoris\u00e9e",
      "Impossible d'ajouter la contrainte de cl\u00e9 \u00e9trang\u00e8re {0} car il n'y a pas de cl\u00e9 primaire pour {1}",
      "Les colonnes en lecture seule ne peuvent pas \u00eatre mises \u00e0 jour",
      "Format de fichier de sch\u00e9ma incorrect.",
      "Commit",
      "Format incorrect pour la colonne {1} \u00e0 la ligne {0}.",
      "Impossible de modifier les \u00e9l\u00e9ments de la colonne dans une ligne de donn\u00e9es d\u00e9limit\u00e9e",
      "L'op\u00e9ration ne peut pas \u00eatre termin\u00e9e. L'ensemble de donn\u00e9es n'a pas de colonnes non-blob.",
      "Valeur de colonne incorrecte.",
      "Tentative d'ajouter une colonne portant le m\u00eame nom, mais avec un type de donn\u00e9es diff\u00e9rent comme colonne de donn\u00e9es.",
      "La colonne est dans l'ensemble de donn\u00e9es, mais elle a \u00e9t\u00e9 exclue de la ligne.",
      "Tentative de rendre les lignes d\u00e9tail de {0} orphelines.  Les lignes ma\u00eetre ayant des lignes d\u00e9tail li\u00e9es ne peuvent \u00eatre supprim\u00e9es ou leurs colonnes de liaisons modifi\u00e9es lorsque les suppressions et/ou mises \u00e0 jour en cascade sont d\u00e9sactiv\u00e9es",
      "Op\u00e9ration Iterator non autoris\u00e9e sur cette ligne",
      "Edition de ligne non autoris\u00e9e",
      "Pr\u00e9parer",
      "Les valeurs pour la colonne {0} ne peuvent pas d\u00e9passer {1} caract\u00e8res.",
      "Caract\u00e8res incorrects ou manquants dans le champ",
      "La propri\u00e9t\u00e9 Store {0} est en lecture seule.",
      "L'ex\u00e9cution de la requ\u00eate a \u00e9chou\u00e9.",
      "Impossible de r\u00e9soudre les donn\u00e9es, car la propri\u00e9t\u00e9 Database n'est pas d\u00e9finie comme Resolver.",
      "DataSet.refetchRow a \u00e9t\u00e9 appel\u00e9 avec un identificateur de ligne insuffisant.",
      "Il ne s'agit pas d'une requ\u00eate SELECT ; elle ne peut pas \u00eatre analys\u00e9e",
      "Le d\u00e9clencheur {0} n&squote;existe pas",
      "Un QueryProvider est obligatoire.",
      "La colonne {0} a \u00e9t\u00e9 d\u00e9finie pour un flux d'entr\u00e9e ne pouvant \u00eatre r\u00e9initialis\u00e9 avec InputStream.reset(). Une tentative a \u00e9t\u00e9 faite de le lire plusieurs fois.",
      "La position de colonne est hors limites.",
      "index",
      "L'URL {0} est introuvable. V\u00e9rifiez l'orthographe et que le pilote ad\u00e9quat est pr\u00e9sent dans le chemin de classes.",
      "La propri\u00e9t\u00e9 Database Connection n'a pas \u00e9t\u00e9 d\u00e9finie",
      "{0} lignes charg\u00e9es",
      "Appuyez sur Entr\u00e9e pour commencer la recherche.",
      "Impossible de d\u00e9terminer le nom de la table dans la propri\u00e9t\u00e9 query.",
      "La liste des colonnes est nulle ou vide",
      "Edition de ligne en cours",
      "L'index {0} ne peut pas \u00eatre cr\u00e9\u00e9 avec les options de tri SORT_AS_INSERTED et UNIQUE",
      "La colonne {0} est d\u00e9j\u00e0 li\u00e9e \u00e0 l'ensemble de donn\u00e9es {1}.  Utilisez (Colonne)Column.clone() pour ajouter cette colonne.",
      "Erreur de formatage de la colonne {0} pour les valeurs par d\u00e9faut, minimum, maximum et les valeurs utilisant le format d'affichage en colonne.",
      "La connexion n'a pas pu \u00eatre ferm\u00e9e.",
      "Le chargement du DataFile a \u00e9chou\u00e9.",
      "L'ex\u00e9cution de la proc\u00e9dure a \u00e9chou\u00e9.",
      "L'op\u00e9ration ne peut pas \u00eatre effectu\u00e9e sur un ensemble de donn\u00e9es ouvert. Fermez d'abord l'ensemble de donn\u00e9es.",
      "Ligne valid\u00e9e",
      "Tentative d'obtenir une valeur {1} depuis une valeur {0}.",
      "Tentative d'utilisation d'une ligne de donn\u00e9es avec un ensemble de donn\u00e9es qui est d\u00e9synchronis\u00e9.",
      "La contrainte {0} ne peut pas \u00eatre supprim\u00e9e car la cl\u00e9 \u00e9trang\u00e8re {1} d\u00e9pend d'elle",
      "Un objet Resolver manque dans l'ensemble de donn\u00e9es.",
      "L'ensemble de donn\u00e9es {0} est une partie d\u00e9tail qui utilise l'extraction d\u00e9tail retard\u00e9e. La propri\u00e9t\u00e9 Query doit avoir une clause where param\u00e9tr\u00e9e.",
      "Tentative de sp\u00e9cifier un tri primaire sans sp\u00e9cifier de colonnes sortKey",
      "Impossible de trouver une valeur de colonne correspondante.",
      "L'index {0} n'existe pas et aucune cl\u00e9 n'est sp\u00e9cifi\u00e9e pour cr\u00e9er l'index",
      "Un ProcedureProvider est obligatoire.",
      "{0} Column ViewManager doit impl\u00e9menter l'interface Cloneable.",
      "Type de donn\u00e9es variant inconnu :",
      "Seuls {0} objets peuvent \u00eatre assign\u00e9s \u00e0 cette colonne",
      "Op\u00e9ration non autoris\u00e9e sur un ensemble de donn\u00e9es vide {0}.",
      "Param\u00e8tres de propri\u00e9t\u00e9 de proc\u00e9dure ou de base de donn\u00e9es manquants ou incorrects. Ex\u00e9cution de la proc\u00e9dure impossible.",
      "Insertion de ligne non autoris\u00e9e",
      "Tentative de r\u00e9solution d'un ensemble de donn\u00e9es d\u00e9tail sans fournir d'ensemble de donn\u00e9es ma\u00eetre.",
      "Impossible d'ajouter la contrainte de cl\u00e9 \u00e9trang\u00e8re {0} car le nombre, le type, la pr\u00e9cision ou l'\u00e9chelle des colonnes de r\u00e9f\u00e9rence ne correspondent pas",
      "Seule une colonne  Incr\u00e9mentationAuto est autoris\u00e9e.  Les colonnes {0} et {1} ont toutes les deux leur propri\u00e9t\u00e9 AutoIncrement d\u00e9finie \u00e0 vraie",
      "Les modifications de structure pr\u00e9c\u00e9dentes sur  l'ensemble de donn\u00e9es {0} ont \u00e9chou\u00e9",
      "Nom de d\u00e9tail inconnu : {0}",
      "CalcFieldsListener ou CalcAggFieldsListener manquant pour {0}",
      "Tentative de cr\u00e9er un d\u00e9clencheur {0} avec une m\u00e9thode ou un nom dupliqu\u00e9",
      "L'op\u00e9ration a \u00e9chou\u00e9.  Tentative de tri sur une colonne non adapt\u00e9e, par exemple de type INPUTSTREAM ou OBJECT.",
      "Le Provider appartient d\u00e9j\u00e0 \u00e0 un autre ensemble de donn\u00e9es.",
      "Impossible d'ajouter la contrainte {0} car une contrainte unique ou de cl\u00e9 \u00e9trang\u00e8re portant ce nom existe d\u00e9j\u00e0",
      "Tentative de sp\u00e9cifier une cl\u00e9 primaire diff\u00e9rente alors qu'il en existe d\u00e9j\u00e0 une",
      "Le nombre et le type de donn\u00e9es des colonnes dans le MasterLinkColumns et le DetailLinkColumns de l'ensemble de donn\u00e9es doivent correspondre",
      "Le tri dans l'ordre d'insertion n'est pas support\u00e9 dans les ordres de tri d\u00e9croissants.",
      "Ligne supprim\u00e9e",
      "Plusieurs lignes ont \u00e9t\u00e9 affect\u00e9es par la r\u00e9solution de la requ\u00eate :",
      "L'op\u00e9ration a \u00e9chou\u00e9 \u00e0 cause d'une erreur d'E/S.",
      "Une valeur de colonne qui correspond a \u00e9t\u00e9 trouv\u00e9e. Appuyez sur fl\u00e8che Haut/fl\u00e8che Bas pour trouver d'autres correspondances.",
      "Aucune ligne \u00e0 supprimer dans l'ensemble de donn\u00e9es  :  {0}",
      "Impossible de modifier le type de donn\u00e9es de la colonne car la colonne est d\u00e9j\u00e0 associ\u00e9e \u00e0 un ensemble de donn\u00e9es",
      "Impossible de valider la ligne en cours.  Le contr\u00f4le orient\u00e9 donn\u00e9es a \u00e9chou\u00e9 lors de la validation de la valeur de champ.",
      "L'URL {0} est introuvable. V\u00e9rifiez l'orthographe et que le pilote ad\u00e9quat est pr\u00e9sent dans le chemin de classes.",
      "La d\u00e9finition de propri\u00e9t\u00e9 SortDescriptor Keys n'est pas compatible avec la propri\u00e9t\u00e9 MasterDetail LinkColumns",
      "Les modifications sur l'ensemble de donn\u00e9es sont en cours de sauvegarde. Renouvelez l'op\u00e9ration plus tard.",
      "Tentative d'affecter une valeur {1} \u00e0 une valeur {0}.",
      "Indiquez une valeur et appuyez sur Entr\u00e9e pour commencer la recherche.",
      "L'op\u00e9ration a \u00e9chou\u00e9. Il y a un CalcFieldsListener, mais aucune colonne avec la propri\u00e9t\u00e9 CalcType d\u00e9finie \u00e0 CALC.",
      "Impossible d'importer dans un ensemble de donn\u00e9es qui n'a pas de colonne",
      "La table {0} n'existe pas",
      "Echec lors de la r\u00e9solution de l'ensemble de donn\u00e9es.",
      "Edition de ligne annul\u00e9e",
      "Exception cha\u00een\u00e9e :",
      "Param\u00e8tres de propri\u00e9t\u00e9 de requ\u00eate ou de base de donn\u00e9es incorrects ou manquants. Impossible d'ex\u00e9cuter la requ\u00eate",
      "L'op\u00e9ration a \u00e9chou\u00e9. L'ensemble de donn\u00e9es n'est pas ouvert.",
      "La ligne ne peut pas \u00eatre supprim\u00e9e.",
      "Ligne ajout\u00e9e",
      "Fin de requ\u00eate inattendue. Analyse impossible.",
      ":NoColumns",
      "DataSet.refetchRow a \u00e9t\u00e9 appel\u00e9 avec un identificateur de ligne inexistant.",
      "Un des param\u00e8tres de LocateOptions : First, Last, Next, Prior doit \u00eatre pr\u00e9cis\u00e9 pour les op\u00e9rations de recherche.",
      "La valeur pour la colonne requise {0} n'est pas d\u00e9finie",
      "La ligne ne peut pas \u00eatre valid\u00e9e \u00e0 cause de valeurs de champ incorrectes ou manquantes.",
      "Indiquez une valeur. Utilisez un m\u00e9lange de majuscules et de minuscules pour une recherche sensible \u00e0 la casse des caract\u00e8res.",
      "calcType incorrect ou tentative de d\u00e9finir la propri\u00e9t\u00e9 calculated pour une colonne qui contient d\u00e9j\u00e0 des donn\u00e9es",
      "Nom de Variant incorrect : {0}",
      ":NoRows",
      "Une requ\u00eate est d\u00e9j\u00e0 en cours pour cet ensemble de donn\u00e9es",
      "Valeur de cl\u00e9 dupliqu\u00e9e pour l'ordre de tri {1} dans {0}.",
      "Echec de la notification de composants d\u00e9pendants d'un ensemble de donn\u00e9es r\u00e9ouvert.",
      "Une cha\u00eene de 2 ou plusieurs exceptions s'est produite",
      "Execution of query did not return a result set.\r\nUse Database.executeQuery() for these queries.",
      "L'ensemble de donn\u00e9es {0} a besoin d'un Provider pour supporter l'actualisation",
      "Echec de l'ex\u00e9cution du Provider.",
      "L'op\u00e9ration a \u00e9chou\u00e9 parce qu'il n'y a pas de colonnes \u00e0 mettre \u00e0 jour ou les valeurs de colonnes sont nulles.",
      "Type Variant incorrect : {0}",
      "Nom de colonne inconnu : {0}",
      "Impossible de m\u00e9langer les param\u00e8tres nomm\u00e9s et les marqueurs de param\u00e8tre '?'",
      "L'op\u00e9ration a \u00e9chou\u00e9. AggDescriptor n'a aucun groupColumns ou certains groupColumns n'existent pas dans l'ensemble de donn\u00e9es",
      "La propri\u00e9t\u00e9 database de ProcedureDescriptors ne correspond pas \u00e0 la base de donn\u00e9es en cours de r\u00e9solution.",
      "Aucune ligne originale pr\u00e9c\u00e9dente n'a \u00e9t\u00e9 trouv\u00e9e. Lorsqu'une ligne mise \u00e0 jour est charg\u00e9e par StorageDataSet.loadRow(int status), la ligne originale doit \u00eatre charg\u00e9e imm\u00e9diatement avant la ligne mise \u00e0 jour.",
      "Impossible de charger l'ensemble de donn\u00e9es. L'ensemble de donn\u00e9es n'est pas en mode chargement",
      "Le pilote ne supporte pas ce niveau (ou un niveau sup\u00e9rieur) d'isolation de transaction.",
      "{0} n'a pas pu reconna\u00eetre un nom de param\u00e8tre.",
      "Utilisez Column.clone() avant d'appliquer les changements.",
      "Voir le code erreur {0} :  BASE+{1}",
      "Impossible d'ouvrir la table avec la classe {0}. Elle doit \u00eatre ouverte avec une classe {1}",
      "L'ensemble de donn\u00e9es {0} a besoin d'un r\u00e9solveur pour supporter la sauvegarde des changements.",
      "La tentative d'utilisation d'un Database pour r\u00e9soudre un ensemble de donn\u00e9es avec un non-DatabaseResolver a d\u00e9riv\u00e9 en Resolver.",
      "Impossible d'ajouter une contrainte de cl\u00e9 \u00e9trang\u00e8re {0} car des lignes utilisant cette requ\u00eate ont \u00e9t\u00e9 trouv\u00e9es :  {1}",
      "Impossible de r\u00e9p\u00e9ter une ligne existante.",
      "Une proc\u00e9dure est d\u00e9j\u00e0 en cours pour cet ensemble de donn\u00e9es",
      "{0} has no unique row identifiers. \r\nNote: For QueryDataSets you need to disable metaDataUpdate.ROWID in the MetaDataUpdate property, in addition to setting the RowId property on a column.",
      "Une colonne dans le DetailLinkColumns ne doit pas \u00eatre incluse dans le parameterRow. Colonne : {0}",
      "Le pilote : {0} n'a pas pu \u00eatre charg\u00e9. Ce probl\u00e8me vient peut-\u00eatre du pilote lui-m\u00eame ou le pilote est introuvable dans le chemin de classes.",
      "L'ensemble de donn\u00e9es est en lecture seule",
      "Les param\u00e8tres de sortie de cette proc\u00e9dure ne correspondaient pas \u00e0 la sp\u00e9cification.",
      "Supprimer les doublons existants avant de cr\u00e9er un nouveau tri unique.",
      "La valeur saisie pour {0} est inf\u00e9rieure au minimum autoris\u00e9.  {1} est inf\u00e9rieur \u00e0 {2}.",
      "Le pilote : {0} n'a pas pu \u00eatre charg\u00e9. Ce probl\u00e8me vient peut-\u00eatre du pilote lui-m\u00eame ou le pilote est introuvable dans le chemin de classes.",
      "Cannot be saved.  Specify TableName property on DataSet.\r\n" +
      "Note: For QueryDataSets you need to disable metaDataUpdate.TABLENAME in the MetaDataUpdate property, in addition to setting the Tablename property.",
      "La contrainte {0} n'existe pas",
      "La contrainte de cl\u00e9 \u00e9trang\u00e8re {0} a \u00e9t\u00e9 viol\u00e9e",
      "The row specified by the resolution query was not found.\r\n" +
      "Typical reasons are:\r\n" +
      "     Somebody deleted or changed this row.\r\n" +
      "     A floating point comparison failed to match.\r\n" +
      "     A CHAR field needs space padding (see Database.setUseSpacePadding).\r\n" +
      "Query:\r\n" +
      "  ",
      "L'ensemble de donn\u00e9es est d\u00e9j\u00e0 en cours de chargement",
      "La requ\u00eate n'a pas encore \u00e9t\u00e9 ex\u00e9cut\u00e9e",
      "Erreur interne inattendue : il manque une m\u00e9thode replaceStoreRow du Datastore.",
      "FetchAsNeeded ne peut pas \u00eatre d\u00e9fini dans MasterLinkDescriptor sur un DataSetView.",
      "La valeur saisie pour {0} est sup\u00e9rieure au maximum autoris\u00e9.  {1} est sup\u00e9rieur \u00e0 {2}.",
      "{0} est un param\u00e8tre de propri\u00e9t\u00e9 Column.DataType incorrect pour la colonne {1}.",
      "L'op\u00e9ration a \u00e9chou\u00e9. Il y a un CalcAggFieldsListener, mais aucune colonne avec la propri\u00e9t\u00e9 CalcType d\u00e9finie \u00e0 AGGREGATE.",
      "L'option de recherche partielle ne peut \u00eatre utilis\u00e9e que si la derni\u00e8re colonne de recherche est du type String"
  };

  /**
   * Takes no arguments and copies nothing, so every instance ends up with exactly the same texts
   * in the same order.
   */
  public ResTable_fr() {
    // Assigns the array reference rather than a copy, so all instances share one array, and a
    // write through strings on any of them would change the text every instance returns at that
    // position. The static array is filled when the class is initialised, which always happens
    // before this constructor can run, so strings is never left pointing at an unfilled array.
    strings = messages;
  }
}
