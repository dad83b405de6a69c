package com.borland.datastore;

/**
 * Carries out the requests of an XA branch on the connection that runs its transaction.
 */
interface ConXADispatch {
  void dispatch(DataStoreConnection con, int action);

  void commitOnResponse(DataStoreConnection con);
}
