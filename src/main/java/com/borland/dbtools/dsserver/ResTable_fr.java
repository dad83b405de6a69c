/*
 * Provides the French interface text in the same 75 positions as ResTable and hands the array to
 * the superclass through the inherited strings field. The numbers used with Res.bundle in this
 * package land on French captions here, such as 54 for the show-locks button, 74 for Refresh, 5
 * for Close and 52 for the lock dialog title. Entries 7, 30, 33, 34, 37 and 48 each keep a single
 * {0} that formatting fills; the lock dialog passes the file name to 48 and the snapshot Date to
 * 34. Entry 30 keeps the trailing newline of its English counterpart.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * A class derived from StringArrayResourcebundle that only defines the resource
 * strings.
 */
public class ResTable_fr extends StringArrayResourceBundle
{
  private static String[] messages =
  {
    
    
    /*   0 */ "A"                                                           ,
    /*   1 */ "A propos"                                                    ,
    /*   2 */ ""                                                            ,
    /*   3 */ "Sélection du répertoire temporaire du serveur Blackfish SQL"  ,
    /*   4 */ "Le serveur Blackfish SQL est arrêté"                        ,
    /*   5 */ "Fermer"                                                      ,
    /*   6 */ "Usage : java com.borland.dbtools.dsserver.Server [options]"   ,
    /*   7 */ "Le numéro de port est maintenant : {0}"                      ,
    /*   8 */ "-temp=<nomrep> Spécifie un répertoire à utiliser pour tous les fichiers temporaires."    ,
    /*   9 */ "Serveur Blackfish SQL 4"                                      ,
    /*  10 */ "où none signifie pas d'Interface Utilisateur du tout"          ,
    /*  11 */ "Base de données"                                              ,
    /*  12 */ "Connecté depuis"                                             ,
    /*  13 */ "A"                                                           ,
    /*  14 */ "-? -help        Imprime ce message d'aide."                   ,
    /*  15 */ ""                                                            ,
    /*  16 */ "Serveur Blackfish SQL"                                       ,
    /*  17 */ "Bases de données"                                                   ,
    /*  18 */ "Serveur Blackfish SQL, version 4"                            ,
    /*  19 */ "où les options peuvent être :"                                   ,
    /*  20 */ "Utilisateurs"                                                    ,
    /*  21 */ "Nom d'utilisateur"                                                   ,
    /*  22 */ "windows | motif | metal | none |"   ,
    /*  23 */ "Tous droits réservés."                                        ,
    /*  24 */ "-port=<numéro>  Spécifie le port à écouter."          ,
    /*  25 */ "Quitter"                                                        ,
    /*  26 */ "-ui=<uiType>    Spécifie l'apparence de l'interface utilisateur."     ,
    /*  27 */ "Nom d'hôte"                                                   ,
    /*  28 */ "Démarrer"                                                     ,
    /*  29 */ ""                                                            ,
    /*  30 */ "Numéro de série : {0}\n"                                        ,
    /*  31 */ "Arrêter"                                                      ,
    /*  32 */ ""                                                            ,
    /*  33 */ "Option non reconnue : {0}"                                     ,
    /*  34 */ "Temps de l'aperçu : {0}"                                             ,
    /*  35 */ "Annuler"                                                     ,
    /*  36 */ "et uiType peut être l'un des noms de classe LookAndFeel suivants :"                                       ,
    /*  37 */ "Le serveur Blackfish SQL fonctionne depuis : {0}"                      ,
    /*  38 */ "-bootclass<bootClassName>  Nom de la classe Java à instancier après le démarrage du serveur"  ,
    /*  39 */ "D"                                                           ,
    /*  40 */ "Product is not licensed."                                    ,
    /*  41 */ "Port :"                                                      ,
    /*  42 */ "Verrous :"                                                   ,
    /*  43 */ "OK"                                                          ,
    /*  44 */ "x"                                                           ,
    /*  45 */ "Informations d'enregistrement :"                                  ,
    /*  46 */ "Adresse IP"                                                  ,
    /*  47 */ "Date et heure"                                               ,
    /*  48 */ "Base de données : {0}"                                               ,
    /*  49 */ "Sélection du répertoire de consignation du statut du serveur Blackfish SQL"                                   ,
    /*  50 */ "Options"                                                     ,
    /*  51 */ "Fichier"                                                     ,
    /*  52 */ "Aperçu des verrous"                                         ,
    /*  53 */ "Le serveur Blackfish SQL est maintenant démarré sans interface utilisateur."                                   ,
    /*  54 */ "Afficher les verrous..."                                          ,
    /*  55 */ "Erreur lors de l'appel du serveur Blackfish SQL"                             ,
    /*  56 */ "S"                                                           ,
    /*  57 */ "F"                                                           ,
    /*  58 */ "\"Copyright (c) 1996-2008 Example Vendor Ltd.\""             ,
    /*  59 */ "Evénements"                                                  ,
    /*  60 */ "Q"                                                           ,
    /*  61 */ "Utilisez le système d'exploitation pour arrêter ce processus.",
    /*  62 */ "Répertoire temporaire :"                                            ,
    /*  63 */ "Serveur Blackfish SQL"                                             ,
    /*  64 */ "A"                                                           ,
    /*  65 */ "Aide"                                                        ,
    /*  66 */ "Sommaire"                                                     ,
    /*  67 */ "Explorateur Blackfish SQL"                                    ,
    /*  68 */ "-doc=<repaide>  Spécifie un répertoire contenant les fichiers de documentation en ligne.",
    /*  69 */ "Port distant"                                                ,
    /*  70 */ "Nombre d'utilisateurs"                                       ,
    /*  71 */ "Numéro de port incorrect"                                    ,
    /*  72 */ "Répertoire d'historique de statut :"                         ,
    /*  73 */ "A propos"                                                         ,
    /*  74 */ "Actualiser"                                                 ,
  };

  /**
   * Every instance shares this one static array by reference rather than a copy.
   */
  public ResTable_fr()
  {
    // An element changed through strings would therefore change for all French instances at once;
    // the trailing comma after entry 74 is legal and adds no element.
    strings = messages;
  }
}
