/*
 * Gives a trigger read access to one row's values, by ordinal or by column name. Every getter asks
 * the owning TriggerMethod for the column's Variant, passing isOldRow so one class serves both the
 * old and the new row, and converts it with the matching Variant getter. The name-based getters
 * first turn the name into an ordinal through findOrdinal.
 */
package com.borland.datastore.driver;

import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class TriggerReadRow
  {
  TriggerMethod method;
  boolean isOldRow; // are we backed by the old row?

  /**
   * Names come from the method's row, whichever side this view reads.
   */
  public final String[] getColumnNames(int bitMask)
  {
    return method.getRow().getColumnNames(bitMask);
  }

  /**
   * Formats the old or new values as isOldRow selects.
   */
  public final String toString()
  {
    return method.toRowString(isOldRow);
  }

  /**
   * Searches the values row for this view's side with the given mask.
   */
  public final int findModified(int bitMask)
  {
    return method.getValueRow(bitMask, isOldRow).findModified(bitMask);
  }

  /**
   * Returns true when the column's value is an unassigned null, the same test isUnassignedNull
   * makes.
   */
  public boolean isModified(String colName)
  {
    return getVariantByName(colName).isUnassignedNull();
  }

  public final boolean isModified(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).isUnassignedNull();
  }

  /**
   * Ordinals always come from the method's row, so old and new views agree on them.
   */
  public final int findOrdinal(String colName)
  {
    return method.getRow().findOrdinal(colName);
  }

  public final int getColumnCount()
  {
    return method.getColumnCount();
  }

  public final boolean isUnassignedNull(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).isUnassignedNull();
  }

  public final boolean isAssignedNull(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).isAssignedNull();
  }

  public final boolean isNull(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).isNull();
  }

  /**
   * Each typed getter hands back what the Variant's getter of that type returns for the stored
   * value.
   */
  public final Object getObject(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getObject();
  }

  public final byte[] getByteArray(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getByteArray();
  }

  public final InputStream getInputStream(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getInputStream();
  }

  public final Timestamp getTimestamp(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getTimestamp();
  }

  public final Time getTime(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getTime();
  }

  public final Date getDate(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getDate();
  }

  public final BigDecimal getBigDecimal(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getBigDecimal();
  }

  public final String getString(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getString();
  }

  public final double getDouble(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getDouble();
  }

  public final float getFloat(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getFloat();
  }

  public final boolean getBoolean(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getBoolean();
  }

  public final long getLong(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getLong();
  }

  public final int getInt(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getInt();
  }

  public final short getShort(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getShort();
  }

  public final byte getByte(int ordinal)
  {
    return method.getValue(ordinal, isOldRow).getByte();
  }

  public final boolean isUnassignedNull(String colName)
  {
    return getVariantByName(colName).isUnassignedNull();
  }

  public final boolean isAssignedNull(String colName)
  {
    return getVariantByName(colName).isAssignedNull();
  }

  public final boolean isNull(String colName)
  {
    return getVariantByName(colName).isNull();
  }

  public final Object getObject(String colName)
  {
    return getVariantByName(colName).getObject();
  }

  public final int getArrayLength(String colName)
  {
    return getVariantByName(colName).getArrayLength();
  }

  public final byte[] getByteArray(String colName)
  {
    return getVariantByName(colName).getByteArray();
  }

  public final InputStream getInputStream(String colName)
  {
    return getVariantByName(colName).getInputStream();
  }

  public final Timestamp getTimestamp(String colName)
  {
    return getVariantByName(colName).getTimestamp();
  }

  public final Time getTime(String colName)
  {
    return getVariantByName(colName).getTime();
  }

  public final Date getDate(String colName)
  {
    return getVariantByName(colName).getDate();
  }

  public final BigDecimal getBigDecimal(String colName)
  {
    return getVariantByName(colName).getBigDecimal();
  }

  public final String getString(String colName)
  {
    return getVariantByName(colName).getString();
  }

  public final float getFloat(String colName)
  {
    return getVariantByName(colName).getFloat();
  }

  public final double getDouble(String colName)
  {
    return getVariantByName(colName).getDouble();
  }

  public final boolean getBoolean(String colName)
  {
    return getVariantByName(colName).getBoolean();
  }

  public final long getLong(String colName)
  {
    return getVariantByName(colName).getLong();
  }

  public final int getInt(String colName)
  {
    return getVariantByName(colName).getInt();
  }

  public final short getShort(String colName)
  {
    return getVariantByName(colName).getShort();
  }

  public final byte getByte(String colName)
  {
    return getVariantByName(colName).getByte();
  }

  /**
   * Resolves the name again on every call. A caller reading many values can look ordinals up once
   * with findOrdinal and then use the ordinal getters.
   */
  private final Variant getVariantByName(String colName)
  {
    return method.getValue(findOrdinal(colName), isOldRow);
  }
}
