/*
 * Supplies French text for the mirror module's messages, such as attaching, detaching,
 * synchronizing, failover and primary-mirror changes, as one array of strings. A static
 * initializer builds the array once, and each instance hands that same array to its
 * StringArrayResourceBundle parent through the inherited strings field.
 */
package com.borland.datastore.mirror;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Declares no lookup logic of its own; all it contributes is the array it stores in the
 * superclass's strings field, so any retrieval behavior comes from StringArrayResourceBundle.
 */
public class ResTable_fr extends StringArrayResourceBundle {

    /**
     * Static, so a single array exists for the whole class no matter how many bundles are
     * constructed; it stays null until the static block below has run.
     */
    private static String []messages;

    static {
        // Entries are identified only by their position, and each inline number records that
        // position, so inserting, removing or reordering an entry shifts every later one and
        // changes which text a given index returns. The numbered placeholders such as {0}, {1} and
        // {2} stand for arguments by order, so a translation may move a placeholder within its
        // sentence but must keep its number. For example, entry 14 uses {0} for the mirror that
        // became ready, {1} for the count of ready MirrorSynchs and {2} for the number required.
        // Entries 3, 9, 47 and 63 end in a line break, so any text joined after them starts on its
        // own line. Entries 2 and 57 name DB_ADMIN procedures literally, so those names must stay
        // untranslated.
        messages = new String []{
            /* 0*/ "Mise à jour de {0} impossible pour le miroir {1}" ,
            /* 1*/ "{0} ne peut pas avoir un type défini à {1} et {2} défini à {3}" ,
            /* 2*/ "Utilisez DB_ADMIN.SET_PRIMARY_MIRROR() pour modifier le miroir primaire" ,
            /* 3*/ "Une erreur inattendue est survenue lors de la fermeture du miroir :\n" ,
            /* 4*/ "Impossible de détacher de {0} car il n'est attaché à aucun autre miroir" ,
            /* 5*/ "Echec pour rendre MirrorSynch prêt : {0}" ,
            /* 6*/ "Echec pour rendre le miroir primaire" ,
            /* 7*/ "Impossible de trouver un miroir avec une valeur de colonne {0} de {1}" ,
            /* 8*/ "Synchronisation impossible du miroir {0}" ,
            /* 9*/ "Il est nécessaire d'écrire sur au moins {0} miroirs. Il est impossible d'écrire sur un ou plusieurs :\n" ,
            /*10*/ "{0} est déjà le miroir primaire" ,
            /*11*/ "Elément de planification du miroir défini à nul pour le miroir {0}" ,
            /*12*/ "Impossible de rendre le miroir de synchronisation instantané {0} prêt car il est du type {1} alors qu'il doit être du type {2}" ,
            /*13*/ "La base de données {0} doit être ouverte avec une connexion distante afin d'effectuer cette opération" ,
            /*14*/ "MirrorSynch est maintenant attaché et prêt : {0}\n{1} MirrorSynchs prêts. {2} nécessaire." ,
            /*15*/ "Impossible de s'attacher à {0}\n\navec :\n{1}\n\nCar il est déjà attaché par :\n{2}\n\n" ,
            /*16*/ "Mise à jour de l'ancrage impossible pour le {0}" ,
            /*17*/ "Connexion impossible au miroir primaire" ,
            /*18*/ "{0} n'existe pas dans {1}" ,
            /*19*/ "{0} a un type de {1} incorrect. Utilisez {2}, {3} ou {4}" ,
            /*20*/ "{0} n'est plus attaché. Ce miroir est peut-être dans un processus d'arrêt ou d'une opération de basculement (failover)" ,
            /*21*/ "Délai d'attachement dépassé" ,
            /*22*/ "Réessayer..." ,
            /*23*/ "Un miroir du type {0} existe déjà" ,
            /*24*/ "Impossible de s'attacher pendant la tolérance aux pannes ou si le miroir primaire est en cours de modification" ,
            /*25*/ "Echec récent de la tolérance aux pannes pour ce miroir" ,
            /*26*/ "Le miroir {0} n'est pas issu de ce miroir primaire. Les marques de naissance ne correspondent pas : {1} != {2}" ,
            /*27*/ "{0} ne peut pas s'attacher à {1} car il a des fichiers historique plus récents" ,
            /*28*/ "L'accès à un ou plusieurs miroirs de tolérance aux pannes automatique n'est plus possible" ,
            /*29*/ "Le miroir suivant a été arrêté :\n{0}" ,
            /*30*/ "Echec inattendu pour lire : {0}" ,
            /*31*/ "Impossible de modifier le type de miroir de {0} en {1} pour un miroir existant" ,
            /*32*/ "Le système de tolérance aux pannes est désactivé car il n'y a aucun miroir primaire configuré" ,
            /*33*/ "Condition inattendue : les fichiers historiques de transaction sont désynchronisés entre ces deux miroirs :\n{0}\n{1}" ,
            /*34*/ "Impossible d'initialiser pendant la tolérance aux pannes" ,
            /*35*/ "Miroir {0} : trop peu de blocs écrits : x{1} < x{2}" ,
            /*36*/ "La base de données {0} n'est pas un miroir" ,
            /*37*/ "Erreur inattendue lors du détachement de {0}" ,
            /*38*/ "Impossible de synchroniser {0} avec {1}" ,
            /*39*/ "Synchronisation impossible depuis un miroir de répertoire vers le miroir {0}" ,
            /*40*/ "Impossible de définir {0} comme nouveau miroir primaire" ,
            /*41*/ "Impossible de vérifier la cohérence de la configuration du miroir avec le miroir {0}" ,
            /*42*/ "{0} est une propriété de miroir non reconnue" ,
            /*43*/ "Impossible de supprimer un miroir primaire alors que d'autres miroirs existent" ,
            /*44*/ "Valeur incorrecte pour {0} :\n{1}" ,
            /*45*/ "Synchronisation impossible du miroir primaire" ,
            /*46*/ "Les fichiers historiques sont incompatibles avec le miroir {0}.\nCela peut être dû au fait d'avoir plusieurs miroirs primaires." ,
            /*47*/ "Echec de synchronisation planifiée de {0}\ndu fait de l'erreur suivante :\n" ,
            /*48*/ "{0} ne peut pas s'attacher à {1} car il a une marque de naissance différente" ,
            /*49*/ "Impossible de détacher de {0}\ncar il est attaché à un autre miroir : {1}" ,
            /*50*/ "Tentative ignorée de basculement vers un autre miroir qui est déjà le miroir primaire : {0}" ,
            /*51*/ "La modification de la table {0} ne peut se faire qu'en utilisant le miroir primaire" ,
            /*52*/ "Un miroir de type {0} doit être ajouté à {1} en premier" ,
            /*53*/ "Impossible d'attacher à {0} car il est déjà le miroir primaire" ,
            /*54*/ "Le miroir {0} est plus récent que le miroir primaire" ,
            /*55*/ "Aucune valeur spécifiée pour la propriété {0}" ,
            /*56*/ "Echec de la tolérance aux pannes pour :  {0}" ,
            /*57*/ "Seuls {0} miroirs y sont attachés alors qu'au moins {1} miroirs doivent être attachés.  Utilisez DB_ADMIN.VALIDATE_PRIMARY_MIRROR() pour redéfinir cette restriction." ,
            /*58*/ "Impossible de mettre à jour le miroir {0} :  x{1} != x{2}" ,
            /*59*/ "L'ID du miroir {0} n'est pas l'ID pour le miroir {1}" ,
            /*60*/ "Le miroir primaire {0} doit être ouvert avec readOnly défini à true car le miroir {1} est plus d'actualité et a {2} comme son miroir primaire" ,
            /*61*/ "{0} est déjà attaché à {1}" ,
            /*62*/ "Heure de copie du fichier base de données pour la création du miroir : {0}" ,
            /*63*/ "Erreur pour rétrograder le primaire :\n" ,
            /*64*/ "{0} doit être défini pour les opérations de création de miroir" ,
            /*65*/ "Basculement automatique (fail over) sur {0} impossible\ncar seuls {1} miroirs peuvent être attachés alors que {2} sont nécessaires" ,
            /*66*/ "Attaché à {0} après {1} essais" ,
            /*67*/ "Le contenu du bloc doit être égal pour le bloc à : {0}" ,
            /*68*/ "Miroir {0} : écriture pour le bloc x{1} attendue pour être >= x{2}" ,
            /*69*/ "Impossible de s'attacher à {0}. L'opération sera tentée à nouveau" ,
            /*70*/ "{0} Synchronisation de {1} impossible car le miroir primaire ne s'y est pas attaché.\nVérifiez que le miroir {2} fonctionne" ,
            /*71*/ "Impossible de s'attacher à : {0}" ,
            /*72*/ "Le miroir est déjà attaché" ,
            /*73*/ "Impossible de lire le bloc de fichier historique : {0} pour :\n{1}" ,
            /*74*/ "Heure de copie du fichier historique de base de données pour la création du miroir : {0}" ,
            /*75*/ "Tolérance aux pannes terminée pour :  {0}" ,
            /*76*/ "Fin d'historique incorrect : {0}" ,
            /*77*/ "Une Licence pour serveur à haute disponibilité est nécessaire pour cette fonctionnalité" ,
            /*78*/ "Le système de tolérance aux pannes est désactivé car moins de trois miroirs ont leur propriété {0} définie à true" ,
            /*79*/ "Erreur lors de la tentative de synchronisation instantanée avec {0} :" ,
            /*80*/ "Impossible de s'attacher à {0}" ,
            /*81*/ "Condition inattendue : le miroir {0} est plus récent que le miroir primaire : {1}" ,
            /*82*/ "Echec de MirrorSynch : {0}"
        };
    }

    /**
     * Runs after the static block has filled messages, because class initialization always
     * completes before any constructor, so the array handed to the parent is never null.
     */
    public ResTable_fr() {
        // Stores a reference rather than a copy, so every instance shares the one static array,
        // and a change to an element through any bundle would be visible in all of them.
        this.strings = messages;
    }
}
