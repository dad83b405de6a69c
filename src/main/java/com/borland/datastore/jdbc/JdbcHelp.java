package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.driver.LDriverConnection;
import com.borland.datastore.driver.ServerConnection;
import com.borland.datastore.javax.sql.JXAServer;

import java.sql.SQLException;

/**
 * Gives the XA server handler access to the parts of a server connection it works on.
 */
public final class JdbcHelp {

  private JdbcHelp() {
  }

  /**
   * The store connection the driver connection works on, null once it is closed.
   */
  public static DataStoreConnection getCon(LDriverConnection connection) {
    return connection.getCon();
  }

  /**
   * Binds the XA handler to the server connection; null unbinds it.
   */
  public static void setJXAServer(ServerConnection connection, JXAServer xa) {
    connection.xaServer = xa;
  }

  public static JXAServer getJXAServer(ServerConnection connection) {
    return connection.xaServer;
  }

  /**
   * Reports e to the client the way the server connection reports a failed connect.
   */
  public static void connectionError(ServerConnection connection, Exception e) throws SQLException {
    connection.connectionError(e);
  }
}
