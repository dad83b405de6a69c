/*
 * SQLException that can carry a chained cause and a trailing text. When it is built with a
 * throwable, its stack traces print through the ExceptionChain instead of the default trace, and
 * any extraInfo set later is printed right after, with no line break.
 */
package com.borland.datastore.driver;

import com.borland.jb.util.ChainedException;
import com.borland.jb.util.ExceptionChain;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

public class DriverException extends SQLException implements ChainedException {

    private ExceptionChain exceptionChain;

    void setExtraInfo(String ex) {
        extraInfo = ex;
    }

    public void printStackTrace(PrintWriter pw) {
        if (exceptionChain == null)
            super.printStackTrace(pw);
        else
            exceptionChain.printStackTrace(pw);
        if (extraInfo != null)
            pw.print(extraInfo);
    }

    public void printStackTrace(PrintStream ps) {
        if (exceptionChain == null)
            super.printStackTrace(ps);
        else
            exceptionChain.printStackTrace(ps);
        if (extraInfo != null)
            ps.print(extraInfo);
    }

    /**
     * Routes through the PrintStream overload, so output to System.err also gets the chain and
     * extraInfo.
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public ExceptionChain getExceptionChain() {
        return exceptionChain;
    }

    public DriverException(String s, String sqlState, int vendorCode, Throwable t) {
        super(s, sqlState, vendorCode);
        if (t != null) {
            exceptionChain = new ExceptionChain();
            exceptionChain.append(t);
        }
    }

    private String extraInfo;

}
