/*
 * Supplies the French wording of the SQL error messages and labels that ResTable gives in English,
 * in a private string array that each instance assigns to the inherited strings field.
 * Translations are paired with their English originals only through the index they share. This
 * array therefore follows ResTable's order entry for entry, including the two identical "Caractère
 * d'échappement incorrect" lines. The accented letters in the literals, such as é, è, à, ç and î,
 * come out right only when the compiler reads the file in the encoding it is stored in.
 */
package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * The class is named with the fr suffix in the Java resource-bundle manner, a locale code added to
 * the base name ResTable. Only the array it installs sets it apart from ResTable and ResTable_de,
 * so the three arrays have to grow together. A message appended to ResTable needs its French entry
 * appended at the same index here. Dropping or inserting an entry out of step would make every
 * later index return French text for some other message.
 */
public class ResTable_fr extends StringArrayResourceBundle
{
  /**
   * Placeholder numbers keep their meaning wherever they sit in a French sentence. In "Impossible
   * d'affecter \"{1}\" à \"{0}\"", the value in {1} is still the one being assigned, as in English
   * "Cannot assign a \"{1}\" to a \"{0}\"". Every bracketed label is translated except "<double>"
   * and "<long>", so "<short>" becomes "<court>" and "<integer>" becomes "<entier>"; these labels
   * and the bare words "Fonction" and "Opérateur" take no arguments. Entries follow French
   * typography with a space before each colon, as in "Nom de colonne ambigu : \"{0}\"", and edits
   * should keep that spacing.
   */
  private static String []messages = {
                       "L'ID d'autorisation \"{0}\" doit être identique au nom d'utilisateur en cours \"{1}\""
                      ,"Le nombre de colonne de INSERT ne correspond pas au nombre de colonnes de \"{0}\""
                      ,"<court>"
                      ,"Débordement numérique"
                      ,"Littéral chaîne non fermé"
                      ,"<double>"
                      ,"Index inconnu \"{0}\" sur la table {1}"
                      ,"Impossible d'utiliser AUTOINCREMENT dans ce contexte"
                      ,"Les jointures ne peuvent pas inclure plus d'un mot-clé NATURAL, ON ou USING"
                      ,"Order by doit être un ordinal ou un nom d'une colonne de sortie"
                      ,"Cette colonne : {0} n'apparaît pas dans la table de référence de droite"
                      ,"Le nom de schéma \"{0}\" doit être identique au nom de schéma \"{1}\" de CREATE SCHEMA."
                      ,"La vue {0} ne peut pas être utilisée dans ce contexte"
                      ,"Formatage incorrect du nombre décimal"
                      ,"Fin de requête attendue"
                      ,"Impossible d'accéder à la méthode : {0}"
                      ,"Valeur de paramètre non définie"
                      ,"Fonction"
                      ,"Ordinal incorrect : \"{0}\" dans {1}"
                      ,"Opération d'extraction incorrecte"
                      ,"Valeur date ou temps mal formée, veuillez utiliser le format : {0}"
                      ,"Référence de table incorrecte"
                      ,"La colonne ne peut être spécifiée qu'une fois dans la liste INSERT"
                      ,"Cette expression de sous-requête ou de table doit avoir exactement une colonne"
                      ,"Nom de colonne dupliqué \"{0}\""
                      ,"Commentaire non fermé"
                      ,"La précision binaire flottante dépasse 52"
                      ,"Les catalogues ne sont pas supportés"
                      ,"Nom de colonne inconnu : \"{0}\""
                      ,"Ce paramètre n'est pas à une position de sortie dans la requête"
                      ,"La colonne \"{0}\" n'est pas unique dans le groupe"
                      ,"L'opération d'agrégation ne peut pas prendre des colonnes depuis des expressions SELECT différentes"
                      ,"Aucun opérateur d'agrégation ne doit apparaître dans le contexte en cours"
                      ,"Impossible de passer une valeur NULL dans une procédure stockée avec un type primitif"
                      ,"Le nombre de colonnes de {0} ne correspond pas au paramètre count de {1}"
                      ,"La méthode {0} est introuvable. Vérifiez que la classe est dans le chemin de classes du serveur et que la classe contient une méthode statique avec le nombre correct de paramètres"
                      ,"Référence de colonne incorrecte"
                      ,"Caractère incorrect"
                      ,"Sqrt ne peut pas être calculé à partir d'une valeur négative"
                      ,"<identificateur>"
                      ,"Les jointures doivent inclure un mot-clé NATURAL, ON ou USING"
                      ,"Impossible de transtyper l'expression \"{0}\" en type \"{1}\""
                      ,"La vue {0} a été invalidée par les modifications d'une table parent, provoquant l'erreur chaînée"
                      ,"Une colonne binaire ne peut pas avoir une valeur par défaut"
                      ,"La méthode : {0} ne peut pas être appelée avec des paramètres nommés car elle a été surchargée avec différents noms de paramètres"
                      ,"<octet>"
                      ,"{0} est un {1}, non un {2}"
                      ,"Une sous-requête scalaire a produit plus d'une seule ligne"
                      ,"L'index \"{0}\" existe déjà sur la table {1}"
                      ,"Impossible de mélanger les privilèges système et objet"
                      ,"<fin d'entrée>"
                      ,"Violation WITH CHECK OPTION rencontrée pour la vue : {0}"
                      ,"Le nombre de colonnes de \"{0}\" ne correspond pas au nombre de la liste colonne"
                      ,"Nom de colonne ambigu : \"{0}\""
                      ,"Une division par zéro s'est produite"
                      ,"Une seule ligne SELECT a produit plus d'une ligne"
                      ,"La vue : {0} ne peut pas être mise à jour"
                      ,"{1} {0} existe déjà"
                      ,"Séquence d'échappement non reconnue"
                      ,"La colonne {1} pour cet opérateur {0} est de type incompatible : {2} et {3}"
                      ,"<chaîne>"
                      ,"Une longueur de sous-chaîne ne peut pas être négative"
                      ,"{0} {1} ne s'applique pas au <{2}>"
                      ,"Un des paramètres objet java ne correspondait pas à la méthode appelée : {0}"
                      ,"Cette colonne : {0} n'apparaît pas dans la table de référence de gauche"
                      ,"La colonne \"{0}\" est en lecture seule"
                      ,"La colonne nommée : \"{0}\" n'a pas été trouvée dans la table : {1}"
                      ,"<nombre>"
                      ,"Erreur d'analyseur de requête interne"
                      ,"Opérateurs d'agrégation imbriqués trouvés près de : {0}"
                      ,"Début d'expression incorrect, trouvé près de {0}"
                      ,"{0} {1} ne s'applique pas aux types <{2}> et <{3}>"
                      ,"Nom de {1} inconnu : {0}"
                      ,"La colonne \"{0}\" a été renommée deux fois dans la même instruction ALTER TABLE."
                      ,"Opérateur"
                      ,"<long>"
                      ,"L'opérateur {0} ne peut pas comparer les types : {1} et {2}"
                      ,"Modèle incorrect dans l'expression LIKE"
                      ,"Caractère d'échappement incorrect"
                      ,"{0} {1} ne s'applique pas aux types <{2}> et <{3}> et <{4}>"
                      ,"{0} {1} attend un type <{2}>, mais un type <{3}> a été trouvé"
                      ,"Caractère d'échappement incorrect"
                      ,"<entier>"
                      ,"<flottant>"
                      ,"Impossible d'utiliser INTERNALROW dans ce contexte"
                      ,"Cet argument doit prendre un paramètre de sortie"
                      ,"Les arguments pour cet opérateur {0} possèdent un nombre de colonnes différent"
                      ,"Formatage incorrect du nombre à virgule flottante"
                      ,"Impossible de se connecter au JDataStore"
                      ,"Impossible d'affecter \"{1}\" à \"{0}\""
                      ,"Identificateur délimité non fermé"
                      ,"<symbole incorrect>"
                      ,"Un tel paramètre n'existe pas"
                      ,"Type ambigu issu de setObject"
                      ,"Caractère de coupure incorrect"
                      ,"Caractère binaire incorrect"
                      ,"{0} attendu, mais {1} trouvé"
                      ,"Type de données attendu, mais {0} trouvé"
                      ,"Débordement négatif numérique"
  };

  {
    // This instance initializer runs for each construction once the StringArrayResourceBundle
    // constructor has finished, so code in that constructor executes before strings holds this
    // table. Only the array reference is stored: the static messages field and strings in every
    // ResTable_fr instance all name one array. A write to one of its elements would therefore
    // alter the French text for every instance at once. If the line were removed, strings would
    // keep whatever value the parent left there, and none of these translations would be in it.
    strings = messages; // strings is declared by our parent class
  }
}
