/*
 * Answers JDBC parameter metadata by reading the parallel arrays of one PData (types, precision,
 * scales, modes, objectTypenames) at the 0-based position that toIndex derives from the caller's
 * 1-based number. Each per-parameter method checks the number before it reads an array. Type codes
 * are translated only when asked: JdbcTypeMap.map gives the JDBC type number, Variant.typeName the
 * name, and ConvertVariant the class name.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.JdbcTypeMap;
import com.borland.datastore.driver.SqlState;
import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.PData;
import com.borland.dx.dataset.Variant;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Parameter metadata of a local or remote statement, read from the parameter descriptions
 * (PData) the query engine gives. Types there are Variant type codes; modes are the JDBC
 * parameter modes.
 */
final class BParameterMetaData implements ParameterMetaData {
  private final PData data;
  /**
   * The parameter count is fixed at construction, so valid parameter numbers run from 1 to count.
   */
  private final int count;

  private BParameterMetaData(PData data) {
    this.data = data;
    // A statement without parameters comes with no PData.
    this.count = data == null ? 0 : data.types.length;
  }

  /**
   * data may be null, which yields a count of zero, so toIndex rejects every parameter number.
   */
  static ParameterMetaData create(PData data) {
    return new BParameterMetaData(data);
  }

  /**
   * Turns a 1-based parameter number into a 0-based index.
   */
  private int toIndex(int param) throws SQLException {
    // With three parameters, 1 maps to index 0 and 3 to index 2, while 0 or 4 goes to
    // SqlState.NoSuchParameter.
    if (param <= 0 || param > count)
      SqlState.NoSuchParameter(param);
    return param - 1;
  }

  public int getParameterCount() {
    return count;
  }

  public int isNullable(int param) throws SQLException {
    // The number is checked, but nothing about nullability is read, so every valid parameter
    // reports parameterNullableUnknown.
    toIndex(param);
    return parameterNullableUnknown;
  }

  public boolean isSigned(int param) throws SQLException {
    // Only these numeric Variant codes count as signed, and every other code falls through to
    // false.
    switch (data.types[toIndex(param)]) {
      case Variant.BYTE:
      case Variant.SHORT:
      case Variant.INT:
      case Variant.LONG:
      case Variant.FLOAT:
      case Variant.DOUBLE:
      case Variant.BIGDECIMAL:
        return true;
    }
    return false;
  }

  public int getPrecision(int param) throws SQLException {
    return data.precision[toIndex(param)];
  }

  public int getScale(int param) throws SQLException {
    return data.scales[toIndex(param)];
  }

  public int getParameterType(int param) throws SQLException {
    // The Variant code is used as the index into JdbcTypeMap.map.
    return JdbcTypeMap.map[data.types[toIndex(param)]];
  }

  public String getParameterTypeName(int param) throws SQLException {
    return Variant.typeName(data.types[toIndex(param)]);
  }

  public String getParameterClassName(int param) throws SQLException {
    int index = toIndex(param);
    // The Variant code and the object type name at the same index both go to ConvertVariant, which
    // picks the class name.
    return ConvertVariant.getColumnClassName(data.types[index], data.objectTypenames[index]);
  }

  public int getParameterMode(int param) throws SQLException {
    return data.modes[toIndex(param)];
  }

  /**
   * Only this object itself unwraps, and any other interface goes to SqlState.unsupported.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this))
      return iface.cast(this);
    SqlState.unsupported();
    return null;
  }

  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
