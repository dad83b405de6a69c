package com.borland.datastore;

/**
 * A point in a connection's transaction to roll back to. DataStoreConnection.recordSavepoint fills
 * in the connection, its id, the transaction sequence, the log position and its number in the
 * transaction.
 */
public class Savepoint {
  String _name;
  DataStoreConnection _con;
  int _conId;
  int _sequence;
  long _lsn;
  int _number;

  public Savepoint() {
  }

  public Savepoint(String name) {
    _name = name;
  }

  /**
   * A savepoint recorded elsewhere (another process's connection), as the values it was sent as.
   */
  protected Savepoint(String name, int conId, int sequence, long lsn) {
    _name = name;
    _conId = conId;
    _sequence = sequence;
    _lsn = lsn;
  }

  public final String getName() {
    return _name;
  }

  public final int getConId() {
    return _conId;
  }

  public final int getSequence() {
    return _sequence;
  }

  public final long getLsn() {
    return _lsn;
  }
}
