/*
 * Callback interface whose single method, serverStopped, takes no arguments and returns nothing.
 */
package com.borland.datastore.driver;

interface ServerListener
{
  void serverStopped();
}
