package com.borland.jb.util;

import java.io.PrintStream;

/**
 * Stand-in for an outside library that can't be had: the stream that diagnostic dumps go to.
 */
public class Diagnostic
{
  public static PrintStream out = System.err;
}
