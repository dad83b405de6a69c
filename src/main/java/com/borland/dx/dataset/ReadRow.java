package com.borland.dx.dataset;

/**
 * A row of values read by column ordinal or name. Subclasses say where the values come from.
 */
public abstract class ReadRow {
  Column[] columns = new Column[0];

  /**
   * Copies the row's value at ordinal into value.
   */
  public abstract void getVariant(int ordinal, Variant value);

  public int getColumnCount() {
    return columns.length;
  }

  public Column getColumn(int ordinal) {
    return columns[ordinal];
  }

  /**
   * Raises an error when no column has the name.
   */
  public Column getColumn(String name) {
    return columns[findOrdinal(name)];
  }

  public Column[] getColumns() {
    return columns;
  }

  /**
   * The column of that name, ignoring case, or null.
   */
  public Column hasColumn(String name) {
    int ordinal = indexOf(name);
    return ordinal < 0 ? null : columns[ordinal];
  }

  public int findOrdinal(String name) {
    int ordinal = indexOf(name);
    if (ordinal < 0)
      DataSetException.unknownColumnName(name);
    return ordinal;
  }

  final int indexOf(String name) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getColumnName().equalsIgnoreCase(name))
        return i;
    }
    return -1;
  }

  /**
   * The names of the first count columns.
   */
  public String[] getColumnNames(int count) {
    count = Math.min(count, columns.length);
    String[] names = new String[count];
    for (int i = 0; i < count; i++)
      names[i] = columns[i].getColumnName();
    return names;
  }

  /**
   * The first ordinal from start whose value was set in the current edit, or -1.
   */
  public int findModified(int start) {
    for (int i = Math.max(start, 0); i < columns.length; i++) {
      if (MatrixData.getSetColumn(this, i) != null)
        return i;
    }
    return -1;
  }

  /**
   * True when every column here is also a column of row (matched by name, ignoring case).
   */
  public boolean isCompatibleList(ReadRow row) {
    for (int i = 0; i < columns.length; i++) {
      if (row.indexOf(columns[i].getColumnName()) < 0)
        return false;
    }
    return true;
  }

  final Variant value(int ordinal) {
    Variant v = new Variant();
    getVariant(ordinal, v);
    return v;
  }

  final Variant value(String name) {
    return value(findOrdinal(name));
  }

  public String getString(int ordinal) { return value(ordinal).getString(); }
  public String getString(String name) { return value(name).getString(); }
  public int getInt(String name) { return value(name).getInt(); }
  public short getShort(int ordinal) { return value(ordinal).getShort(); }
  public short getShort(String name) { return value(name).getShort(); }
  public long getLong(String name) { return value(name).getLong(); }
  public boolean getBoolean(String name) { return value(name).getBoolean(); }
  public boolean isNull(String name) { return value(name).isNull(); }

  /**
   * Copies the values of the columns that dest shares with this row, by name.
   */
  public void copyTo(ReadWriteRow dest) {
    Variant v = new Variant();
    for (int i = 0; i < columns.length; i++) {
      int ordinal = dest.indexOf(columns[i].getColumnName());
      if (ordinal >= 0) {
        getVariant(i, v);
        dest.setVariant(ordinal, v);
      }
    }
  }

  /**
   * Copies src's columns srcNames into dest's columns destNames, pair by pair.
   */
  public static void copyTo(String[] destNames, ReadRow src, String[] srcNames, ReadWriteRow dest) {
    Variant v = new Variant();
    for (int i = 0; i < destNames.length; i++) {
      src.getVariant(src.findOrdinal(srcNames[i]), v);
      dest.setVariant(dest.findOrdinal(destNames[i]), v);
    }
  }
}
