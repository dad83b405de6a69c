/*
 * Formats driver log lines and sends them to a PrintLogContext, tagging each with a numeric level
 * that matches one of the filter bits named here. Most public entry points first call
 * logHeaderOnce, then build a prefix from the hash codes of the current thread, connection and
 * statement. The last-hash fields and headerLogged are static, so prefix shortening and the
 * one-time header are shared by every caller. setDriverLogFilters turns a number or a list of
 * filter names into the bit mask handed to the context.
 */
package com.borland.datastore.query;

import com.borland.datastore.PrintLogContext;
import com.borland.dx.dataset.Variant;

import java.io.PrintWriter;
import java.util.StringTokenizer;

public class SqlLog {
  /**
   * Set once and never cleared, so the header prints at most once, on the first call made while
   * logInit is true.
   */
  private static boolean headerLogged;
  private static String[] filterNames;
  private static int[] filterValues;
  // Printed instead of a hash code that is the same as on the previous log line.
  private static String unchangedPrefix = "   \"    :";
  /**
   * Hash codes from the previous prefix; a repeat prints unchangedPrefix instead of the hex value.
   */
  private static int lastStatementHash;
  private static int lastConnectionHash;
  private static int lastThreadHash;

  static {
    // Indexed in parallel with filterNames; ERRORS is 192, which is 128 plus 64, so it also covers
    // the LOCK_ERRORS bit.
    filterValues = new int[]{1, 2, 4, 8, 16, 32, 192, 128, 256, 1024, 512};
    filterNames = new String[]{"INIT", "CONNECT", "PREPARE", "SET_PARAMETER", "EXECUTE", "TRANSACTIONS", "ERRORS", "LOCK_ERRORS", "XA", "SYSTEM", "MIRROR"};
  }

  public static final void prop(PrintLogContext printLog, String prop, String val) {
    String str = prop + " property set to: " + (val == null ? "NULL" : val);
    printLog.println(1, str);
  }

  /**
   * Writes to out when one is given, and always to printLog at the given level.
   */
  public static final void println(int level, PrintLogContext printLog, PrintWriter out, String str) {
    if (out != null) {
      out.println(str);
    }

    printLog.println(level, str);
  }

  public static final void println(int level, PrintLogContext printLog, PrintWriter out, Object connection, String str) {
    str = threadPrefix() + connectionPrefix(connection) + str;
    println(level, printLog, out, str);
  }

  /**
   * Same as the overload above but skips the extra PrintWriter.
   */
  public static final void println(int level, PrintLogContext printLog, Object connection, String str) {
    str = threadPrefix() + connectionPrefix(connection) + str;
    printLog.println(level, str);
  }

  public static final void xaOpen(PrintLogContext printLog, Object connection) {
    logHeaderOnce(printLog);
    println(256, printLog, connection, "XA open");
  }

  public static final void rollback(PrintLogContext printLog, Object connection) {
    logHeaderOnce(printLog);
    println(32, printLog, connection, "ROLLBACK");
  }

  public static final void commit(PrintLogContext printLog, Object connection) {
    logHeaderOnce(printLog);
    println(32, printLog, connection, "COMMIT");
  }

  public static final void close(PrintLogContext printLog, Object connection, String str) {
    logHeaderOnce(printLog);
    str = threadPrefix() + connectionPrefix(connection) + "DisConnect: " + str;
    printLog.println(2, str);
  }

  public static final void connect(PrintLogContext printLog, Object connection, String str) {
    logHeaderOnce(printLog);
    str = threadPrefix() + connectionPrefix(connection) + "Connect: " + str;
    printLog.println(2, str);
  }

  public static final void ex(PrintLogContext printLog, Throwable ex) {
    logHeaderOnce(printLog);
    // Some throwables carry no message, so their toString is logged instead.
    String msg = ex.getMessage();
    if (msg == null) {
      msg = ex.toString();
    }

    // Other code that locks the same multiplex object cannot write between the message and its
    // stack trace.
    synchronized (printLog.getPrintLogMultiplex()) {
      printLog.println(64, threadPrefix() + "Exception: " + msg);
      printLog.printStackTraceEx(64, ex);
    }

  }

  public static final void execDone(PrintLogContext printLog, Object connection, Object stmt, long modifiedRows, long resultRows) {
    logHeaderOnce(printLog);
    printLog.println(16, prefixFor(connection, stmt) + "Execute updateCount:  " + resultRows + " rowCount:  " + modifiedRows);
  }

  public static final void prepare(PrintLogContext printLog, Object connection, Object stmt, String sql) {
    logHeaderOnce(printLog);
    printLog.println(4, prefixFor(connection, stmt) + "Prepare:  " + sql);
  }

  public static final void exec(PrintLogContext printLog, Object connection, Object stmt, String sql) {
    logHeaderOnce(printLog);
    printLog.println(16, prefixFor(connection, stmt) + "Execute:  " + sql);
  }

  public static final void param(PrintLogContext printLog, Object connection, Object stmt, String name, String value) {
    logHeaderOnce(printLog);
    printLog.println(8, prefixFor(connection, stmt) + "Set:  " + name + " value:  " + value);
  }

  public static final void param(PrintLogContext printLog, Object connection, Object stmt, int paramIndex, String value) {
    logHeaderOnce(printLog);
    printLog.println(8, prefixFor(connection, stmt) + "Set:  " + paramIndex + " value:  " + value);
  }

  static final void logParam(PrintLogContext printLog, Object connection, Object stmt, int paramIndex, Variant v) {
    param(printLog, connection, stmt, paramIndex, v == null ? null : v.toString());
  }

  /**
   * Empty input is not numeric and yields no tokens, so the mask becomes 0.
   */
  public static final void setDriverLogFilters(PrintLogContext printLog, String optionsValue) {
    int value = 0;
    // A leading digit sends the whole string to parseInt as a decimal mask, for example "20".
    if (isNumeric(optionsValue)) {
      value = Integer.parseInt(optionsValue);
    } else {
      // Names are split on commas or semicolons and ORed, so "PREPARE,EXECUTE" gives 4|16 = 20;
      // matching is case-sensitive and a repeated name changes nothing.
      StringTokenizer optionTokens = new StringTokenizer(optionsValue, ",;");
      while (optionTokens.hasMoreTokens()) {
        String token = optionTokens.nextToken().toString();
        int fv = filterValueOf(token);
        value |= fv;
        // An unknown name adds 0 to the mask and is reported at level 64 only when logErrors is
        // set.
        if (fv == 0 && printLog.logErrors) {
          printLog.println(64, "Unknown logFilter option:  " + token);
        }
      }
    }

    printLog.setDriverLogFilter(value);
  }

  /**
   * Looks at the first character only; an empty string is not numeric.
   */
  private static final boolean isNumeric(String val) {
    boolean isNum = false;
    if (val.length() > 0) {
      isNum = val.charAt(0) >= 48 && val.charAt(0) <= '9';
    }

    return isNum;
  }

  /**
   * Linear search; a name not in filterNames gives 0.
   */
  private static int filterValueOf(String filterName) {
    for (int i = 0; i < filterNames.length; ++i) {
      if (filterNames[i].equals(filterName)) {
        return filterValues[i];
      }
    }

    return 0;
  }

  private static final void logHeaderOnce(PrintLogContext printLog) {
    if (!headerLogged && printLog.logInit) {
      headerLogged = true;
      printLog.println(1, "Prefix format: <thread.hashCode()>:[<connection.hashCode()>[:<statement.hashCode():>]]");
      printLog.println(1, "");
      printLog.println(1, "Set logFilters extended property to filter log output.");
      printLog.println(1, "Concatenate one or more of the following string values with \',\' as a separator:");
      String msg = "";

      // Joins the names with commas and no trailing comma, listing exactly the accepted tokens.
      for (int i = 0; i < filterNames.length; ++i) {
        msg = msg + filterNames[i];
        if (i < filterNames.length - 1) {
          msg = msg + ',';
        }
      }

      printLog.println(1, msg);
      printLog.println(1, "");
      printLog.println(1, "Product Version:  008.003.018.000 Java" + "");
      printLog.println(1, "");
    }
  }

  private static final String prefixFor(Object connection, Object stmt) {
    return threadPrefix() + connectionPrefix(connection) + statementPrefix(stmt);
  }

  /**
   * Two lines in a row for the same statement print its hex hash, for example "ff:" for 255, then
   * unchangedPrefix; the stored hash changes only when a different one arrives.
   */
  private static final String statementPrefix(Object stmt) {
    int hash = stmt.hashCode();
    if (hash == lastStatementHash) {
      return unchangedPrefix;
    } else {
      lastStatementHash = hash;
      return Integer.toHexString(hash) + ":";
    }
  }

  /**
   * The connection must be non-null, since its hashCode is called directly.
   */
  private static final String connectionPrefix(Object connection) {
    int hash = connection.hashCode();
    if (hash == lastConnectionHash) {
      return unchangedPrefix;
    } else {
      lastConnectionHash = hash;
      return Integer.toHexString(hash) + ":";
    }
  }

  private static final String threadPrefix() {
    Thread.currentThread();
    int hash = Thread.currentThread().hashCode();
    if (hash == lastThreadHash) {
      return unchangedPrefix;
    } else {
      lastThreadHash = hash;
      return Integer.toHexString(hash) + ":";
    }
  }
}
