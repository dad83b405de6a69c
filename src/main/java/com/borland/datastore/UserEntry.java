package com.borland.datastore;

/**
 * A user or role of a database, as held in /SYS/USERS.
 */
class UserEntry {
  String name;
  int id;
  /** The digest of the password. */
  String password;
  int rights;
  /** The id of the user whose schema is the default; equal to id for a private schema. */
  int schemaId;
}
