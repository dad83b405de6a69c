/*
 * Enumerates the keyword table's words, keeping the index of the next word and getting the
 * following one from KeywordTable.nextIndex; a negative index ends the walk.
 */
package com.borland.datastore.query;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ReservedWordEnumerator implements Enumeration {
  private int position = 0;

  public Object nextElement() {
    int i = position;
    // Advancing before the return keeps position pointing at the word after the returned one.
    position = KeywordTable.nextIndex(position);
    if (i >= 0)
      return KeywordTable.wordAt(i);
    else
      throw new NoSuchElementException();
  }

  public boolean hasMoreElements() {
    return position >= 0;
  }

  public ReservedWordEnumerator() {
    // Advance to the first reserved word
    position = KeywordTable.nextIndex(position);
  }
}
