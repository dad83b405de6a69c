/*
 * A runtime exception carrying an integer error code and, when a non-null cause is given, an
 * ExceptionChain holding that cause. The PrintWriter and PrintStream printStackTrace overloads
 * print a localized header with the class name and the error code modulo 1000, then the normal
 * trace, then, if a cause exists, a localized separator line and the chain's own trace.
 */
package com.borland.platform.system;

import com.borland.jb.util.ChainedException;
import com.borland.jb.util.ExceptionChain;

import java.io.PrintStream;
import java.io.PrintWriter;

public class PlatformException extends RuntimeException implements ChainedException
{
  private int errorCode;

  private ExceptionChain chain;

  public PlatformException(String message, int errorCode, Throwable cause) {
    super(message);
    this.errorCode = errorCode;
    if (cause != null) {
      chain = new ExceptionChain();
      chain.append(cause);
    }
  }

  public void printStackTrace(PrintWriter w)
  {
    // Message 0 of the resource table takes the class name and the code remainder, so an error
    // code of 3042 prints as BASE+42.
    w.println(Res.bundle.format(0, getClass().getName(), Integer.toString(getErrorCode()%1000)));

    if (chain == null) {
      super.printStackTrace(w);
    }
    else {
      super.printStackTrace(w);
      w.println(Res.bundle.getString(1));
      chain.printStackTrace(w);
    }
  }

  public void printStackTrace(PrintStream s) {
    s.println(Res.bundle.format(0, getClass().getName(), Integer.toString(getErrorCode()%1000)));

    if (chain == null) {
      super.printStackTrace(s);
    }
    else {
      super.printStackTrace(s);
      s.println(Res.bundle.getString(1));
      chain.printStackTrace(s);
    }
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  public Throwable getInnerException() {
    return chain == null ? null : chain.getException();
  }
  public ExceptionChain getExceptionChain() {
    return chain;
  }

  public int getErrorCode() {
    return errorCode;
  }

}
