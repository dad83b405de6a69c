/*
 * Writes tagged status and error lines about block files to the status print log of a
 * PrintLogContext. open or create installs a FileOutputStream that appends to fileName as that log
 * and turns enabled on. Each event method writes a tag and a "file:" line only while enabled, and
 * close turns it off and closes the log. Every low-level writer also checks logContext.logSystem,
 * so an enabled log whose context has logSystem off writes nothing. open and create both read
 * fileName, so setFileName comes before them.
 */
package com.borland.datastore;

import java.io.FileOutputStream;

class FileStatusLog {
    private String fileName;
    private boolean enabled;
    PrintLogContext logContext;

    public void truncatLog(String string, int i, int lastBlock) {
        if (enabled) {
            // Tag and details make one output line: logText prints without a newline, and logLine
            // ends the line.
            logText("TRUNCATE_LOG ");
            logLine("" + "file:  " + string + " start block:  " + i + " last block:  " + lastBlock);
        }
    }

    public void clearBlocks(String string, int i, int blockCount) {
        if (enabled) {
            logText("CLEAR_LOG_BLOCKS ");
            logLine("" + "file:  " + string + " start block:  " + i + " block count:  " + blockCount);
        }
    }

    public void operationFailed(String string, Exception exception) {
        if (enabled) {
            // Error events print "ERROR " before the tag, and the stack trace follows the detail
            // line.
            logErrorPrefix();
            logText("OPERATION_FAILED ");
            logLine("" + "file:  " + string);
            logException(exception);
        }
    }

    public void repairedDuplexLog(String string) {
        logPrefixedFile("REPAIRED_DUPLEX_LOG", string);
    }

    public void repairingDuplexLog(String string, String destination, int i, int endBlock) {
        logPrefixedFile("REPAIRING_DUPLEX_LOG", "source:  " + string + " destination:  " + destination + " start block: " + i + " endBlock:  " + endBlock);
    }

    public void pingPongRewrite(String string, int i) {
        logPrefixedFile("REWRITING_PING_PONG", "" + string + " target block:  " + i);
    }

    public void pingPongRepair(String string, int i) {
        logPrefixedFile("REPAIRING_PING_PONG", "" + string + " target block:  " + i);
    }

    public void shutDownEnd(String string) {
        logPrefixedFile("SHUTDOWN", string);
    }

    public void shutDownBegin(String string) {
        logPrefixedFile("SHUTTING_DOWN", string);
    }

    public void restartEnd(String string) {
        logPrefixedFile("RESTARTED", string);
    }

    public void restartBegin(String string) {
        logPrefixedFile("RESTARTING", string);
    }

    public void errorRetry(String string, Exception exception) {
        if (enabled) {
            logText("RETRYING");
            logLine("" + "file:  " + string + " Exception:  " + exception);
        }
    }

    public void fileLengthError(String string, Exception exception) {
        if (enabled) {
            logErrorPrefix();
            logText("FILE_LENGTH ");
            logLine("" + "file:  " + string);
            logException(exception);
        }
    }

    public void fileExistsError(String string) {
        if (enabled) {
            logErrorPrefix();
            logText("FILE_EXISTS ");
            logLine("" + "file:  " + string);
        }
    }

    public void readError(String string, long l, int i, int length,
            Exception exception) {
        if (enabled) {
            logErrorPrefix();
            logText("READ ");
            logLine("" + "file:  " + string + " pos: " + l + " off: " + i + " length: " + length);
            logException(exception);
        }
    }

    public void writeError(String string, long l, int i, int length,
            boolean bool, Exception exception) {
        if (enabled) {
            // bool picks the tag: true logs a retried write and false a write error. Neither case
            // gets the ERROR prefix.
            if (bool) {
                logText("RETRIED_WRITE");
            } else {
                logText("WRITE_ERROR ");
            }
            logLine("" + "file:  " + string + " pos: " + l + " off: " + i + " length: " + length);
            logException(exception);
        }
    }

    /**
     * Used by the events that log a tag and a single text. The text lands after "file:  " even
     * when it holds other fields, such as source and destination.
     */
    private final void logPrefixedFile(String string, String file) {
        if (enabled) {
            logText(string + " ");
            logLine("" + "file:  " + file);
        }
    }

    private final void logException(Exception exception) {
        // Each writer uses channel 1024 of the context and writes only while logSystem is on.
        if (logContext.logSystem) {
            logContext.printStackTraceEx(1024, exception);
        }
    }

    private final void logNewline() {
        if (logContext.logSystem) {
            logContext.println(1024);
        }
    }

    private final void logLine(String string) {
        if (logContext.logSystem) {
            logContext.println(1024, string);
        }
    }

    private final void logErrorPrefix() {
        if (logContext.logSystem) {
            logContext.print(1024, "ERROR ");
        }
    }

    private final void logText(String string) {
        if (logContext.logSystem) {
            logContext.print(1024, string);
        }
    }

    public void close() {
        if (enabled) {
            // enabled goes off before the log is closed, so events after close write nothing even
            // if closing the log throws.
            enabled = false;
            logContext.getPrintLogMultiplex().closeStatusPrintLog();
        }
    }

    public void create() {
        // The stream opens in append mode, so earlier entries in the file are kept. Any failure is
        // swallowed and leaves enabled false, so every event method stays silent.
        try {
            logContext
                    .getPrintLogMultiplex()
                    .setStatusPrintLog(
                            new PrintStreamLog(new FileOutputStream(fileName,
                                    true), fileName));
            enabled = true;
        } catch (Exception exception) {
        }
    }

    public void open() {
        // Both branches install the same appending stream; a missing file goes through create,
        // which does the same work.
        if (!BlockStream.getAbsoluteFile(fileName).exists()) {
            create();
        } else {
            try {
                logContext
                        .getPrintLogMultiplex()
                        .setStatusPrintLog(
                                new PrintStreamLog(new FileOutputStream(
                                        fileName, true), fileName));
                enabled = true;
            } catch (Exception exception) {
            }
        }
    }

    public void setFileName(String string) {
        fileName = string;
    }

    public FileStatusLog() {
    }
}
