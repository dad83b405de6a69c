/*
 * Unchecked exception that carries a numeric error code and an optional nested Exception beside
 * its message; the constructor sets both, and they are only read afterwards.
 */
package com.borland.datastore.driver;

public class DbxException extends RuntimeException {
  public Exception getNestedEx() {
    return nestedEx;
  }

  public int getErrorCode() {
    return errorCode;
  }

  private Exception nestedEx;
  private int errorCode;

  private static final long serialVersionUID = 1;

  public DbxException(int errCode, String message, Exception ex) {
    super(message);
    this.nestedEx = ex;
    this.errorCode = errCode;
  }
}
