package com.borland.datastore.driver;

import com.borland.datastore.Savepoint;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The JDBC face of a transaction savepoint. A local one is filled in when the query engine records
 * it; a remote one carries the connection id, sequence and log position the server sent.
 */
public class BSavepoint extends Savepoint implements java.sql.Savepoint {
  private static final AtomicInteger lastId = new AtomicInteger();
  private final int id = lastId.incrementAndGet();

  public BSavepoint(String name, int conId, int sequence, long lsn) {
    super(name, conId, sequence, lsn);
  }

  private BSavepoint(String name) {
    super(name);
  }

  /**
   * A null name gives an unnamed savepoint, which JDBC identifies by number.
   */
  public static BSavepoint create(String name) {
    return new BSavepoint(name);
  }

  /**
   * A savepoint holds only a position in the log, so releasing it has nothing to free.
   */
  public void release() {
  }

  public int getSavepointId() throws SQLException {
    if (getName() != null)
      SqlState.invalidArgument();
    return id;
  }

  public String getSavepointName() throws SQLException {
    if (getName() == null)
      SqlState.invalidArgument();
    return getName();
  }
}
