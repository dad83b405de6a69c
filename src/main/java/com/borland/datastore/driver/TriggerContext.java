/*
 * Gives a trigger's target method the old row, the writable new row and the connection, each asked
 * of the owning TriggerMethod on every call.
 */
package com.borland.datastore.driver;

import java.sql.Connection;

public class TriggerContext
  {
  TriggerMethod triggerMethod;

  public TriggerReadRow getOldRow()
  {
    return triggerMethod.getOldRowAccess();
  }

  public TriggerReadWriteRow getNewRow()
  {
    return triggerMethod.getNewRowAccess();
  }

  public Connection getConnection() { return triggerMethod.getConnection(); }
  }
