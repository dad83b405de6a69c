/*
 * Typed setters wrap their argument in a new Variant and hand it to the abstract setVariant(int,
 * Variant). Each name form first resolves the name through findOrdinal, which matches names
 * ignoring case and raises an error for an unknown name. setDefaultValues and clearValues loop
 * over every column with the same single-column methods.
 */
package com.borland.dx.dataset;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A row whose values can also be set. Every setter goes through setVariant, which converts the
 * value to the column's type.
 */
public abstract class ReadWriteRow extends ReadRow {

  /**
   * Subclasses store the value at ordinal; every other setter here ends in this call.
   */
  public abstract void setVariant(int ordinal, Variant value);

  /**
   * The name is resolved first, so an unknown name fails before any value changes.
   */
  public void setVariant(String name, Variant value) {
    setVariant(findOrdinal(name), value);
  }

  /**
   * Gives every column its default value, or unassigned null when it has none.
   */
  public void setDefaultValues() {
    // Columns are set in ordinal order, one setVariant call each.
    for (int i = 0; i < columns.length; i++)
      setDefault(i);
  }

  /**
   * Sets every column to unassigned null.
   */
  public void clearValues() {
    for (int i = 0; i < columns.length; i++)
      setUnassignedNull(i);
  }

  /**
   * A column's default Variant is passed as it is; with no default, an unassigned null takes its
   * place, the same value clearValues sets.
   */
  public void setDefault(int ordinal) {
    Variant def = columns[ordinal].getDefaultValue();
    if (def == null) {
      def = new Variant();
      def.setUnassignedNull();
    }
    setVariant(ordinal, def);
  }

  public void setDefault(String name) { setDefault(findOrdinal(name)); }

  /**
   * Sets a null made by setAssignedNull, the other of the two null kinds this class sets; the
   * column's default is not used.
   */
  public void setAssignedNull(int ordinal) {
    Variant v = new Variant();
    v.setAssignedNull();
    setVariant(ordinal, v);
  }

  public void setAssignedNull(String name) { setAssignedNull(findOrdinal(name)); }

  /**
   * clearValues, and setDefault on a column with no default, give this same value.
   */
  public void setUnassignedNull(int ordinal) {
    Variant v = new Variant();
    v.setUnassignedNull();
    setVariant(ordinal, v);
  }

  public void setUnassignedNull(String name) { setUnassignedNull(findOrdinal(name)); }

  /**
   * Each ordinal form puts the argument in a new Variant; each name form only looks up the
   * ordinal, e.g. setInt("Qty", 5) becomes setInt(findOrdinal("Qty"), 5).
   */
  public void setString(int ordinal, String value) { Variant v = new Variant(); v.setString(value); setVariant(ordinal, v); }
  public void setString(String name, String value) { setString(findOrdinal(name), value); }
  public void setInt(int ordinal, int value) { Variant v = new Variant(); v.setInt(value); setVariant(ordinal, v); }
  public void setInt(String name, int value) { setInt(findOrdinal(name), value); }
  public void setShort(int ordinal, short value) { Variant v = new Variant(); v.setShort(value); setVariant(ordinal, v); }
  public void setShort(String name, short value) { setShort(findOrdinal(name), value); }
  public void setLong(int ordinal, long value) { Variant v = new Variant(); v.setLong(value); setVariant(ordinal, v); }
  public void setLong(String name, long value) { setLong(findOrdinal(name), value); }
  public void setByte(int ordinal, byte value) { Variant v = new Variant(); v.setByte(value); setVariant(ordinal, v); }
  public void setByte(String name, byte value) { setByte(findOrdinal(name), value); }
  public void setBoolean(int ordinal, boolean value) { Variant v = new Variant(); v.setBoolean(value); setVariant(ordinal, v); }
  public void setBoolean(String name, boolean value) { setBoolean(findOrdinal(name), value); }
  public void setFloat(int ordinal, float value) { Variant v = new Variant(); v.setFloat(value); setVariant(ordinal, v); }
  public void setFloat(String name, float value) { setFloat(findOrdinal(name), value); }
  public void setDouble(int ordinal, double value) { Variant v = new Variant(); v.setDouble(value); setVariant(ordinal, v); }
  public void setDouble(String name, double value) { setDouble(findOrdinal(name), value); }
  public void setBigDecimal(int ordinal, BigDecimal value) { Variant v = new Variant(); v.setBigDecimal(value); setVariant(ordinal, v); }
  public void setBigDecimal(String name, BigDecimal value) { setBigDecimal(findOrdinal(name), value); }
  public void setDate(int ordinal, Date value) { Variant v = new Variant(); v.setDate(value); setVariant(ordinal, v); }
  public void setDate(String name, Date value) { setDate(findOrdinal(name), value); }
  public void setTime(int ordinal, Time value) { Variant v = new Variant(); v.setTime(value); setVariant(ordinal, v); }
  public void setTime(String name, Time value) { setTime(findOrdinal(name), value); }
  public void setTimestamp(int ordinal, Timestamp value) { Variant v = new Variant(); v.setTimestamp(value); setVariant(ordinal, v); }
  public void setTimestamp(String name, Timestamp value) { setTimestamp(findOrdinal(name), value); }
  public void setObject(int ordinal, Object value) { Variant v = new Variant(); v.setObject(value); setVariant(ordinal, v); }
  public void setObject(String name, Object value) { setObject(findOrdinal(name), value); }
  public void setInputStream(int ordinal, InputStream value) { Variant v = new Variant(); v.setInputStream(value); setVariant(ordinal, v); }
  public void setInputStream(String name, InputStream value) { setInputStream(findOrdinal(name), value); }

  /**
   * Takes the first length bytes of value.
   */
  public void setByteArray(int ordinal, byte[] value, int length) {
    // The array and length go to Variant.setByteArray together, so a caller can pass a buffer
    // larger than the data it holds.
    Variant v = new Variant();
    v.setByteArray(value, length);
    setVariant(ordinal, v);
  }

  public void setByteArray(String name, byte[] value, int length) { setByteArray(findOrdinal(name), value, length); }
}
