/*
 * Holds a mirror connection's name, host, stamp and last SQL error.
 */
package com.borland.datastore;

import java.sql.SQLException;

public class MirrorCon {
  SQLException lastError;
  long stamp;
  String name;
  String host;
}
