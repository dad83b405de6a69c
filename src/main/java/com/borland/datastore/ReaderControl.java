package com.borland.datastore;

/**
 * A reader's hold on the transaction log's cached blocks; released when the reader closes.
 */
class ReaderControl {
  DatabaseEngine log;
}
