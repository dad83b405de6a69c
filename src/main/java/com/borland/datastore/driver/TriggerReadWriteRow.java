/*
 * Adds setters to the trigger row view for the row a trigger may change. Each setter, by ordinal
 * or by column name, passes its arguments unchanged to the ReadWriteRow that the owning
 * TriggerMethod returns from getWritableRow, fetched again on every call. Reads still go through
 * the inherited getters and getValue.
 */
package com.borland.datastore.driver;

import com.borland.dx.dataset.ReadWriteRow;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class TriggerReadWriteRow extends TriggerReadRow
{
  /**
   * Applies defaults to every column of the writable row; setDefault does one column.
   */
  public void setDefaultValues()
  {
    writableRow().setDefaultValues();
  }

  public final void setDefault(int ordinal)
  {
    writableRow().setDefault(ordinal);
  }

  public final void setDefault(String colName)
  {
    writableRow().setDefault(colName);
  }

  /**
   * The unassigned and assigned null setters are separate, matching the two null tests on the read
   * side.
   */
  public final void setUnassignedNull(int ordinal)
  {
    writableRow().setUnassignedNull(ordinal);
  }

  public final void setAssignedNull(int ordinal)
  {
    writableRow().setAssignedNull(ordinal);
  }

  public final void setObject(int ordinal, Object value)
  {
    writableRow().setObject(ordinal, value);
  }

  /**
   * srcOffset is passed through unchanged to ReadWriteRow.
   */
  public final void setByteArray(int ordinal, byte[] value, int srcOffset)
  {
    writableRow().setByteArray(ordinal, value, srcOffset);
  }

  /**
   * The stream is handed over as it is and is not read here.
   */
  public final void setInputStream(int ordinal, InputStream strm)
  {
    writableRow().setInputStream(ordinal, strm);
  }

  public final void setTimestamp(int ordinal, Timestamp value)
  {
    writableRow().setTimestamp(ordinal, value);
  }

  public final void setTime(int ordinal, Time value)
  {
    writableRow().setTime(ordinal, value);
  }

  public final void setDate(int ordinal, Date value)
  {
    writableRow().setDate(ordinal, value);
  }

  public final void setBigDecimal(int ordinal, BigDecimal value)
  {
    writableRow().setBigDecimal(ordinal, value);
  }

  public final void setString(int ordinal, String value)
  {
    writableRow().setString(ordinal, value);
  }

  public final void setFloat(int ordinal, float value)
  {
    writableRow().setFloat(ordinal, value);
  }

  public final void setDouble(int ordinal, double value)
  {
    writableRow().setDouble(ordinal, value);
  }

  public final void setBoolean(int ordinal, boolean value)
  {
    writableRow().setBoolean(ordinal, value);
  }

  public final void setLong(int ordinal, long value)
  {
    writableRow().setLong(ordinal, value);
  }

  public final void setInt(int ordinal, int value)
  {
    writableRow().setInt(ordinal, value);
  }

  public final void setShort(int ordinal, short value)
  {
    writableRow().setShort(ordinal, value);
  }

  public final void setByte(int ordinal, byte value)
  {
    writableRow().setByte(ordinal, value);
  }

  /**
   * Name-based setters pass the name on; unlike the getters, they do no findOrdinal lookup here.
   */
  public final void setUnassignedNull(String colName)
  {
    writableRow().setUnassignedNull(colName);
  }

  public final void setAssignedNull(String colName)
  {
    writableRow().setAssignedNull(colName);
  }

  public final void setObject(String colName, Object value)
  {
    writableRow().setObject(colName, value);
  }

  public final void setByteArray(String colName, byte[] value, int srcOffset)
  {
    writableRow().setByteArray(colName, value, srcOffset);
  }

  public final void setInputStream(String colName, InputStream strm)
  {
    writableRow().setInputStream(colName, strm);
  }

  public final void setTimestamp(String colName, Timestamp value)
  {
    writableRow().setTimestamp(colName, value);
  }

  public final void setTime(String colName, Time value)
  {
    writableRow().setTime(colName, value);
  }

  public final void setDate(String colName, Date value)
  {
    writableRow().setDate(colName, value);
  }

  public final void setBigDecimal(String colName, BigDecimal value)
  {
    writableRow().setBigDecimal(colName, value);
  }

  public final void setString(String colName, String value)
  {
    writableRow().setString(colName, value);
  }

  public final void setFloat(String colName, float value)
  {
    writableRow().setFloat(colName, value);
  }

  public final void setDouble(String colName, double value)
  {
    writableRow().setDouble(colName, value);
  }

  public final void setBoolean(String colName, boolean value)
  {
    writableRow().setBoolean(colName, value);
  }

  public final void setLong(String colName, long value)
  {
    writableRow().setLong(colName, value);
  }

  public final void setInt(String colName, int value)
  {
    writableRow().setInt(colName, value);
  }

  public final void setShort(String colName, short value)
  {
    writableRow().setShort(colName, value);
  }

  public final void setByte(String colName, byte value)
  {
    writableRow().setByte(colName, value);
  }

  /**
   * Clears the values through ReadWriteRow.clearValues on the writable row.
   */
  public final void clearValues()
  {
    writableRow().clearValues();
  }

  /**
   * Setters ignore isOldRow and always write to this row.
   */
  private final ReadWriteRow writableRow()
  {
    return method.getWritableRow();
  }
}
