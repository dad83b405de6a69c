package com.borland.datastore;

/**
 * Plain holder pairing a connection with its transaction log.
 */
class ConnectionBinding
{
    DataStoreConnection connection;
    LogReader log;
}
