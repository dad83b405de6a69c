package com.borland.datastore.driver;

import com.borland.datastore.Internals;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.PrintStreamLog;
import com.borland.datastore.PrintWriterLog;
import com.borland.dx.dataset.DataSetException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * Connects the driver's print log to DriverManager logging.
 */

public class LogController {

  private static int logMode; // 0 - not initialized, 1 - log stream, 2 - log writer

  /**
   * logMode is set to 1 before the probe, so a failure leaves stream mode. Throwable is caught
   * because a missing method fails with an Error, not an Exception.
   */
  private final static void detectLogMode() {
    try { // falls back to the log stream when getLogWriter is not available
      logMode = 1;
      DriverManager.getLogWriter();
      logMode = 2;
    } catch (Throwable tt) {
      logMode = 1;
    }
  }

  /**
   * Points the context's global driver print log at the current
   * DriverManager log, detecting the log mode first if needed.
   */

  public final static void isLogging(PrintLogContext lc) {
    if (logMode == 1) {
      // A new log is installed only when the DriverManager target differs by identity from the
      // current one.
      if (DriverManager.getLogStream() != lc.driverPrintLogObject) {
        lc.setGlobalDriverPrintLog(new PrintStreamLog(DriverManager.
            getLogStream(), null));
      }
    } else if (logMode == 2) {
      if (DriverManager.getLogWriter() != lc.driverPrintLogObject) {
        lc.setGlobalDriverPrintLog(new PrintWriterLog(DriverManager.getLogWriter()));
      }
    } else {
      // Detection always leaves logMode at 1 or 2, so the recursion happens only once.
      detectLogMode();
      isLogging(lc);
    }
  }

  /**
   * Installs a log writer named by the logFile system property
   * ("con" for standard output), unless the DriverManager already has one.
   */

  public final static void initSystemLog() {
    PrintWriter pw = null;
    if (logMode == 0) {
    }
    // Detection runs again on every call.
    detectLogMode();
    if (logMode == 2) {
      String logFile = Internals.getSystemStringProperty("logFile");
      if (logFile != null && logFile.length() > 0 && DriverManager.getLogWriter() == null) {
        try {
          // "con" matches in any case. Files are opened in append mode with autoflush.
          if (logFile.toLowerCase().equals("con"))
            pw = new PrintWriter(System.out, true);
          else
            pw = new PrintWriter(new FileOutputStream(logFile, true), true);
        } catch (IOException ie) {
          DataSetException.IOException(ie);
        }
      }
      if (pw != null)
        DriverManager.setLogWriter(pw);
    }
  }

}
