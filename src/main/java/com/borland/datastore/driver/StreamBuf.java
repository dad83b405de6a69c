package com.borland.datastore.driver;

/**
 * ServerThread passes capacity to getServerConnection and sets closed around each request.
 */
public class StreamBuf {


  StreamBuf next;
  BufItem head;
  int offset;
  boolean closed;
  int capacity;
  int count;
  int marker;
  int start;
  int limit;
  byte[] data;

}
