/*
 * Maps internal type codes to SQL type names; 12 and 18 both give VARBINARY, and any other
 * unlisted code gives OBJECT.
 */
package com.borland.datastore.driver;

public class SqlTypeNames {

  public static final String getTypeName(int typeCode)
  {
    switch(typeCode) {

      case 2: return "TINYINT";
      case 5: return "BIGINT";
      case 7: return "DOUBLE";
      case 10: return "DECIMAL";
      case 12: case 18: return "VARBINARY";
      case 15: return "TIMESTAMP";
      case 13: return "DATE";
      case 3: return "SMALLINT";
      case 11: return "BOOLEAN";
      case 4: return "INTEGER";
      case 6: return "REAL";
      case 16: return "VARCHAR";
      case 14: return "TIME";
      default: return "OBJECT";
    }

  }


}
