package com.borland.jb.util;

/**
 * Stand-in for an outside library that can't be had: an exception that keeps the exceptions
 * that caused it in an ExceptionChain.
 */
public interface ChainedException
{
  /** The chain of causes, or null when there is none. */
  ExceptionChain getExceptionChain();
}
