/*
 * Carries a code, switch and termination flags, a wait time and a mirror name, and hands itself to
 * MirrorManager.processServerExecuteEvent together with a connection.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.MirrorManager;

import java.sql.SQLException;

/**
 * Contains data about server events caused by an execute query.
 */
public class ServerExecuteEvent
{
  public int code;
  public boolean forceSwitch;
  public boolean forceTxTermination;
  public long txTerminationWait;
  public String mirrorName;

  void processExecuteEvent(DataStoreConnection con) throws SQLException
  {
    MirrorManager.processServerExecuteEvent(con, this);
  }
}
