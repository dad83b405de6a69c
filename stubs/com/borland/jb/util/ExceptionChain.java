package com.borland.jb.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Stand-in for an outside library that can't be had: the exceptions that caused a
 * ChainedException, in the order they were appended.
 */
public class ExceptionChain
{
  private final ArrayList<Throwable> chain = new ArrayList<Throwable>();

  public void append(Throwable t) {
    chain.add(t);
  }

  /** The first exception of the chain, or null. */
  public Throwable getException() {
    return chain.isEmpty() ? null : chain.get(0);
  }

  public void printStackTrace(PrintStream s) {
    for (Throwable t : chain)
      t.printStackTrace(s);
  }

  public void printStackTrace(PrintWriter w) {
    for (Throwable t : chain)
      t.printStackTrace(w);
  }

  /**
   * The message of the exception at the root of t's chain: following the first exception of each
   * ChainedException's chain. Falls back on t's own message, then on its class name.
   */
  public static String getOriginalMessage(Throwable t) {
    while (t instanceof ChainedException && ((ChainedException) t).getExceptionChain() != null
        && ((ChainedException) t).getExceptionChain().getException() != null)
      t = ((ChainedException) t).getExceptionChain().getException();
    return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
  }
}
