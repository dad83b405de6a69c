/*
 * Trace handler that discards every message and always reports that tracing is off.
 */
package com.borland.datastore.driver;

import com.borland.dbx.stream.DbxTraceHandler;

class NullTraceHandler extends DbxTraceHandler
{
  
  public void trace(String message)
  {
  }
  
  public boolean isTracing()
  {
    return false;
  }
}
