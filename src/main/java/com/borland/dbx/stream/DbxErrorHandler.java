/*
 * Callback type that takes a status code, a message and an exception for an error.
 */
package com.borland.dbx.stream;

public abstract class DbxErrorHandler
{
  public abstract void handleError(int status, String message, Exception e);

}
