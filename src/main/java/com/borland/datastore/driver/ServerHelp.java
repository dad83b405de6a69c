/*
 * Exposes static wrappers that forward to package-scoped server methods for closing connections
 * and for adding or removing schedule items by owner.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.ScheduleItem;
import com.borland.datastore.ScheduleTimer;

import java.util.Vector;

/**
 * This class provides public access to package scoped
 * members of the database server system.
 */
public class ServerHelp
{
  public static void closeConnections(ServerConnection connection, DataStoreConnection con)
  {
    // Passes null as the first argument, followed by the server connection's own con and then the
    // caller's con.
    connection.server.closeConnectionsMatching(null,
      connection.getCon(), con);
  }

  public static void addScheduleItems(DataStoreServer server, Vector items)
  {
    server.scheduleItems(items);
  }

  public static ScheduleTimer removeScheduleItemsByOwner(DataStoreServer server,
    ScheduleItem owner)
  {
    return server.removeScheduleItem(owner);
  }
}
