package com.borland.datastore;

/**
 * Plain holder pairing a connection with its transport session.
 */
class ConnectionBinding
{
    DataStoreConnection connection;
    TransportChannel session;
}
