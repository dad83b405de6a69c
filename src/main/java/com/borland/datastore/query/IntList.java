/*
 * Growable list of ints that starts with five slots and doubles when full, so the sixth add moves
 * it to ten.
 */
package com.borland.datastore.query;

class IntList
{
  int size;
  int[] values = new int[5];

  final void add(int index)
  {
    if (values.length == size)
    {
      int[] ns = new int[size * 2];
      copyTo(ns);
      values = ns;
    }
    values[size++] = index;
  }

  final void copyTo(int[] dest)
  {
    System.arraycopy(values, 0, dest, 0, size);
  }

  final int size()
  {
    return size;
  }
}
