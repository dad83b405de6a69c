/*
 * A node in a linked list of byte buffers, tracking offset, length and capacity.
 */
package com.borland.datastore.driver;

public class BufItem {
  BufItem next;
  byte[] buffer;
  int offset;
  int length;
  int capacity;
  BufItem(int length) {
    buffer = new byte[length];
    capacity = length;
  }
}
