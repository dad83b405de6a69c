/*
 * Handles each error by throwing a DbxException that carries its code, message and cause.
 */
package com.borland.datastore.driver;

import com.borland.dbx.stream.DbxErrorHandler;

class ThrowingErrorHandler extends DbxErrorHandler
{
  public void handleError(int code, String msg, Exception e)
  {
    throw new DbxException(code, msg, e);
  }
}
