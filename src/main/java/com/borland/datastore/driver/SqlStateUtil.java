/*
 * Supplies the error code and SQLSTATE for SqlState's raise helpers: a DataSetException
 * contributes its own error code and a mapped state, and any other throwable keeps the values the
 * caller passed.
 */
package com.borland.datastore.driver;

import com.borland.dx.dataset.DataSetException;

public class SqlStateUtil {

  static String sqlStateFor(Throwable th, int errorCode, String sqlState)
  {
    if(th instanceof DataSetException) {
      return sqlStateForCode(errorCode, sqlState);
    }

    return sqlState;
  }


  static int errorCodeFor(Throwable th, int errorCode)
  {
    if(th instanceof DataSetException) {
      return ((DataSetException)th).getErrorCode();
    }

    return errorCode;
  }


  /**
   * Example: code 1009 gives "22001"; any code not listed falls back to the caller's sqlState.
   */
  static String sqlStateForCode(int code, String sqlState)
  {
    switch(code) {

      case 3085: case 2029: case 3086: return "22003";
      case 2061: case 2051: case 2062: case 2063: return "42000";
      case 1009: return "22001";
      case 1018: case 1005: case 1017: return "23000";
      case 3060: return "22007";
      case 3071: return "22011";
      case 3068: return "21000";
      case 3026: return "22012";
      case 3048: return "22019";
      case 3051: return "22025";
      case 3054: return "22027";
      case 3106: return "44000";
      default: return sqlState;
    }

  }

}
