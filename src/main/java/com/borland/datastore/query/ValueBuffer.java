/*
 * Append-only buffer of identifiers, strings or flags that all share one count, so a buffer holds
 * one kind of entry. The getters return copies of exactly count length, and the static helpers map
 * a null buffer to null.
 */
package com.borland.datastore.query;

/**
 * A growable list of identifiers, names or flags.
 *
 */
class ValueBuffer {
  /**
   * Entries in use, advanced alike by add, addName and addFlag.
   */
  int count;
  Identifier[] values;
  String[] names;
  boolean[] flags;

  final void appendAll(ValueBuffer other) {
    // Grows to exactly count plus the other's count, unlike the doubling of the single adds.
    if (values == null) values = new Identifier[other.count];
    else if (values.length < count+other.count) {
      Identifier[] temp = new Identifier[count+other.count];
      System.arraycopy(values, 0, temp, 0, count);
      values = temp;
    }
    System.arraycopy(other.values, 0, values, count, other.count);
    count += other.count;
  }

  final void add(Identifier i) {
    // Starts at 5 slots and doubles when full, so the sixth add grows the array to 10.
    if (values == null) values = new Identifier[5];
    else if (values.length == count) {
      Identifier[] temp = new Identifier[count*2];
      System.arraycopy(values, 0, temp, 0, count);
      values = temp;
    }
    values[count++] = i;
  }

  static final String[] namesOf(ValueBuffer vb) {
    return (vb == null) ? null : vb.getNames();
  }

  static final Identifier[] valuesOf(ValueBuffer vb) {
    return (vb == null) ? null : vb.getValues();
  }

  final Identifier[] getValues() {
    Identifier[] vals = new Identifier[count];
    if (values != null) System.arraycopy(values, 0, vals, 0, count);
    return vals;
  }

  final void addName(String s) {
    if (names == null) names = new String[5];
    else if (names.length == count) {
      String[] ss = new String[count*2];
      System.arraycopy(names, 0, ss, 0, count);
      names = ss;
    }
    names[count++] = s;
  }

  final String[] getNames() {
    String[] names2 = new String[count];
    if (names != null) System.arraycopy(names, 0, names2, 0, count);
    // Identifiers, when present, override the copied names, and a null identifier gives a null
    // name.
    if (values != null) {
      for (int i = 0; i < count; i++)
        names2[i] = (values[i] != null) ? values[i].toString() : null;
    }
    return names2;
  }

  final void addFlag(boolean f) {
    if (flags == null) flags = new boolean[5];
    else if (flags.length == count) {
      boolean[] ff = new boolean[count*2];
      System.arraycopy(flags, 0, ff, 0, count);
      flags = ff;
    }
    flags[count++] = f;
  }

  final boolean[] getFlags() {
    // With no flags the copy holds count false values.
    boolean[] flags2 = new boolean[count];
    if (flags != null) System.arraycopy(flags, 0, flags2, 0, count);
    return flags2;
  }

  final int size() { return count; }
}
