package com.borland.datastore.query;

/**
 * Collects the keys used by the tables of a statement, each once.
 */
class KeyCollector {
  KeyInfo[] keys = new KeyInfo[4];
  int count;

  final void add(KeyInfo key) {
    for (int i = 0; i < count; i++)
      if (keys[i] == key)
        return;
    if (count == keys.length) {
      KeyInfo[] grown = new KeyInfo[count * 2];
      System.arraycopy(keys, 0, grown, 0, count);
      keys = grown;
    }
    keys[count++] = key;
  }
}
