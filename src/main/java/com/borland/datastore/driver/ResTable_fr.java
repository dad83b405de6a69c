/*
 * Supplies French texts for the driver's error and status messages and installs them as the
 * bundle's strings on construction. The trailing comments number each entry from 0 to 56, and that
 * number is the index at which the same message sits in the German and Japanese tables.
 */
package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Extends the string-array bundle; its only state is the inherited field that the constructor
 * points at the French array.
 */
public class ResTable_fr extends StringArrayResourceBundle {
  /**
   * Entry 5 keeps its argument numbers while the French sentence order puts {1} first. Entry 52
   * escapes its quotes with a backslash, so the substituted text appears between literal quotation
   * marks. Entries 35 and 44 keep the stream type names untranslated because they name types
   * rather than describe errors.
   */
  private static String[] messages = {
    "InputStream a été fermé de façon permanente", // 0
    "Nom de colonne inconnu",                      // 1
    "Fonctionnalité non supportée",                // 2
    "ResultSet est positionné avant la première ligne de données",      // 3
    "Débordement numérique",                                            // 4
    "Tentative d'obtenir un {1} comme un {0}",       				 // 5
    "Erreur du serveur",                                // 6
    "Aucun serveur disponible pour tenter d'y basculer",//7
    "{0} est une propriété miroir non reconnue",        //8
    "L'opération ne peut pas être terminée parce que le ResultSet est TYPE_FORWARD_ONLY", // 9
    "La taille d'extraction ne doit pas être négative et ne doit pas être supérieure à la taille maximum de l'instruction",//10
    "Impossible d&squote;accéder aux paramètres à la fois par le nom et l&squote;ordinal", //11
    "Impossible de terminer l'opération car le  ResultSet est positionné sur la ligne d'insertion",//12
    "Vérification de syntaxe URL incorrecte",                                       //13
    "Exception chaînée :",                                                          //14
    "Blob fermé sur le serveur",                                                    //15
    "Nom de paramètre inconnu : {0}",	  										 	//16
    "ResultSet a été fermé",							    					    //17
    "Echec du serveur. Appel de rollback() pour tenter de basculer vers un autre serveur.",//18
    "Le basculement automatique a encore échoué",								   //19
    "La taille maximum du champ ne doit pas être négative", //20
    "{0} existe déjà",							    					     //21
    "Erreur d'exécution : {0}", 												   //22
    "a base de données est actuellement utilisée en mode lecture seule.  Définissez la propriété avancée 'readonly' pour ouvrir une connexion", // 23
    "{0} Le type de données TDBXDataTypes n&squote;est pas supporté", // 24
    "Impossible de fermer une connexion implicite depuis une procédure stockée", // 25
    "{0}\nException du serveur :\n{1}",        //26
    "Direction d'extraction spécifiée incorrecte", // 27
    "La requête n'a pas produit d'ensemble de résultat", // 28
    "Correspondance de version incorrecte : le serveur est {0}, le client est {1}", // 29
    "Erreur de pilote interne", //30
    "Déconnecter",   //31
    "La colonne index est hors limite",   //32
    "Un numérique doit avoir zéro décimale : {0}", //33
    "Un Serveur Blackfish SQL n'a pas été trouvé sur la machine : {0} et le port : {1}", //34
	"UnicodeStream",		//35
	"Connecter",			 //36
	"Erreur de syntaxe : {0}", //37
	"Erreur générale", //38
	"L'instruction a été fermée", //39
	"ResultSet est positionné après la dernière ligne de données",//40
    "Erreur de connexion", //41
    "Erreur de protocole", //42
	"Le Datastore n'est pas transactionnel, essayez d'ouvrir avec la propriété driver en lecture seule", //43
	"AsciiStream", // 44
	"Erreur réseau :  {0}",  //45
    "Impossible de terminer l'opération car le ResultSet n'est pas positionné sur la ligne d'insertion", //46
    "Tentative incorrecte d'arrêt du serveur depuis : {0}", //47
    "Aucune valeur spécifiée pour la propriété {0}",    // 48
    "Il n'existe pas un tel paramètre",	//49
    "Cette instruction ne peut pas être mise à jour", //50
    "Protocole inconnu : {0}. Utiliser : TCP ou InProcess", //51
    "Erreur de transmission, la chaîne était trop longue : \"{0}\"", // 52
    "Utiliser executeQuery pour les instructions, cela génère un resultSet", // 53
    "La connexion a été fermée",																// 54
    "Impossible d'ouvrir le JDataStore en lecture seule. Actuellement, le JDataStore n'est pas utilisé en mode lecture seule.", // 55
    "Le maximum de ligne ne doit pas être négatif", // 56
  };

  /**
   * Points the inherited strings field at the shared static array without copying it, so all
   * instances see the same 57 entries. The field is set as each instance is built, before any
   * lookup through that instance can run.
   */
  public ResTable_fr() {
    strings = messages;
  }
}
