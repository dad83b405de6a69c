/*
 * Plain holder describing one data-source property: its name, type name, default, description and
 * editor class, all public fields set directly or through the constructors.
 */
package com.borland.dx.util;

public class DataSourcePropertyType {
  public String name;
  public String valueType;
  public Object valueDefault;
  public String description;
  public Class editorClass;

  /**
   * valueDefault arrives as a String but is stored in an Object field.
   */
  public DataSourcePropertyType(String name,
                                String valueType,
                                String valueDefault,
                                String description,
                                Class editorClass) {
    this.name = name;
    this.valueType = valueType;
    this.valueDefault = valueDefault;
    this.description = description;
    this.editorClass = editorClass;
  }

  /**
   * Leaves every field except name null.
   */
  public DataSourcePropertyType(String name) {
    this.name = name;
  }
}
