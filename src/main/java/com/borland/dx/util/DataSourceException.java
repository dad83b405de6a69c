package com.borland.dx.util;

/**
 * Thrown when a data source repository cannot define, find or set up a data source. Unchecked, so
 * the repository methods need no throws clause.
 */
public class DataSourceException extends RuntimeException {

  public DataSourceException(String message) {
    super(message);
  }

  /** Wraps the exception that made the repository fail; its message becomes this one's. */
  public DataSourceException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
