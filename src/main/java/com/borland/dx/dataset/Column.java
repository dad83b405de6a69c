package com.borland.dx.dataset;

import java.util.Locale;

/**
 * Describes one column of a data set: its name, Variant data type, size, constraints and
 * display properties. A data set binds a column to itself when the column is added (dataSet,
 * ordinal); clone() and cloneColumn() give an unbound copy.
 */
public class Column implements Cloneable {

  /** Converts a stored value into the value a data set shows (see Coercer). */
  public interface FromCoercer {
    void coerceFromColumn(StorageDataSet dataSet, Column column, Variant from, Variant to);
  }

  /** Converts a value a data set was given back into the value it stores (see Coercer). */
  public interface ToCoercer {
    void coerceToColumn(StorageDataSet dataSet, Column column, Variant from, Variant to);
  }

  String columnName;
  String caption;
  int dataType;
  int precision = -1;
  int scale = -1;
  boolean precisionSet;
  boolean scaleSet;
  boolean fixedPrecision;
  /** Bytes of a string, stream or object value kept in the row; -1 leaves it to the store. */
  int maxInline = -1;
  int width;
  boolean required;
  boolean autoIncrement;
  boolean clustered;
  boolean primaryKey;
  boolean hidden;
  boolean editable = true;
  String defaultString;
  Variant defaultValue;
  String javaClass;
  Locale locale;
  /** 0 for a column that is not calculated. */
  int calcType;
  PickListDescriptor pickList;
  /** Position the column asks for when its data set is restructured; -1 for none. */
  int preferredOrdinal = -1;
  /** Position in its data set, set by the data set when the column is added. */
  int ordinal = -1;
  StorageDataSet dataSet;
  FromCoercer fromColumnCoercer;
  ToCoercer toColumnCoercer;

  public Column() {
  }

  public Column(String columnName, String caption, int dataType) {
    this.columnName = columnName;
    this.caption = caption;
    this.dataType = dataType;
  }

  public final String getColumnName() {
    return columnName;
  }

  public final void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public final String getCaption() {
    return caption;
  }

  public final void setCaption(String caption) {
    this.caption = caption;
  }

  public final int getDataType() {
    return dataType;
  }

  public final void setDataType(int dataType) {
    this.dataType = dataType;
  }

  public final int getPrecision() {
    return precision;
  }

  public final void setPrecision(int precision) {
    this.precision = precision;
    precisionSet = true;
  }

  public final boolean isPrecisionSet() {
    return precisionSet;
  }

  public final int getScale() {
    return scale;
  }

  public final void setScale(int scale) {
    this.scale = scale;
    scaleSet = true;
  }

  public final boolean isScaleSet() {
    return scaleSet;
  }

  /** A fixed precision column holds values of exactly its precision. */
  public final void setFixedPrecision(boolean fixedPrecision) {
    this.fixedPrecision = fixedPrecision;
  }

  public final int getMaxInline() {
    return maxInline;
  }

  public final void setMaxInline(int maxInline) {
    this.maxInline = maxInline;
  }

  /**
   * Display width in characters: the width set, else the precision, else a width that fits any
   * value of the data type.
   */
  public final int getWidth() {
    if (width > 0)
      return width;
    if (precision > 0)
      return precision;
    switch (dataType) {
      case Variant.BYTE:         return 4;
      case Variant.SHORT:        return 6;
      case Variant.INT:          return 11;
      case Variant.LONG:         return 20;
      case Variant.FLOAT:        return 15;
      case Variant.DOUBLE:       return 24;
      case Variant.BIGDECIMAL:   return 20;
      case Variant.BOOLEAN:      return 5;
      case Variant.DATE:         return 10;
      case Variant.TIME:         return 8;
      case Variant.TIMESTAMP:    return 29;
      default:                   return 20;
    }
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  public final boolean isRequired() {
    return required;
  }

  public final void setRequired(boolean required) {
    this.required = required;
  }

  public final boolean isAutoIncrement() {
    return autoIncrement;
  }

  public final void setAutoIncrement(boolean autoIncrement) {
    this.autoIncrement = autoIncrement;
  }

  /** True when rows are stored in the order of this column's values, or it is autoincrement. */
  public final boolean isClusteredOrAutoIncrement() {
    return clustered || autoIncrement;
  }

  public final boolean isPrimaryKey() {
    return primaryKey;
  }

  public final boolean isHidden() {
    return hidden;
  }

  public final void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public final void setEditable(boolean editable) {
    this.editable = editable;
  }

  /** The default as text ("now" and "today" stand for the current time); null for none. */
  public final String getDefault() {
    return defaultString;
  }

  public final void setDefault(String defaultString) {
    this.defaultString = defaultString;
  }

  /**
   * The default as a value of the column's type: the typed default if one is set, else the default
   * text parsed ("now" and "today" give the current time on date and time columns). Null when
   * there is no default or its text does not parse.
   */
  public final Variant getDefaultValue() {
    if (defaultValue != null || defaultString == null)
      return defaultValue;
    Variant value = new Variant();
    boolean now = defaultString.equals("now") || defaultString.equals("today");
    long millis = System.currentTimeMillis();
    try {
      if (now && dataType == Variant.DATE)
        value.setDate(millis);
      else if (now && dataType == Variant.TIME)
        value.setTime(millis);
      else if (now && dataType == Variant.TIMESTAMP)
        value.setTimestamp(millis);
      else
        value.setFromString(dataType, defaultString);
    }
    catch (IllegalArgumentException ex) {
      return null;
    }
    return value;
  }

  /** Name of the Java class of an OBJECT column's values. */
  public final String getJavaClass() {
    return javaClass;
  }

  public final void setJavaClass(String javaClass) {
    this.javaClass = javaClass;
  }

  /** The locale that compares and formats this column's values, or null for the data set's. */
  public final Locale getLocale() {
    return locale;
  }

  public final int getCalcType() {
    return calcType;
  }

  public final void setPickList(PickListDescriptor pickList) {
    this.pickList = pickList;
  }

  public final void setPreferredOrdinal(int preferredOrdinal) {
    this.preferredOrdinal = preferredOrdinal;
  }

  public final int getOrdinal() {
    return ordinal;
  }

  /** The data set this column belongs to, or null while unbound. */
  public final StorageDataSet getDataSet() {
    return dataSet;
  }

  /** An unbound copy of this column. */
  public Object clone() {
    try {
      Column copy = (Column) super.clone();
      copy.dataSet = null;
      copy.ordinal = -1;
      return copy;
    }
    catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  public final Column cloneColumn() {
    return (Column) clone();
  }
}
