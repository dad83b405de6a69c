package com.borland.jb.util;

/**
 * Stand-in for an outside library that can't be had: a growing character buffer that hands its
 * work on to java.lang.StringBuilder.
 */
public class FastStringBuffer
{
  private final StringBuilder sb;

  public FastStringBuffer() {
    sb = new StringBuilder();
  }

  public FastStringBuffer(int capacity) {
    sb = new StringBuilder(capacity);
  }

  public FastStringBuffer(String s) {
    sb = new StringBuilder(s);
  }

  /** A buffer holding count copies of c. */
  public FastStringBuffer(char c, int count) {
    sb = new StringBuilder(count);
    for (int i = 0; i < count; i++)
      sb.append(c);
  }

  public FastStringBuffer append(String s) {
    sb.append(s);
    return this;
  }

  public FastStringBuffer append(char c) {
    sb.append(c);
    return this;
  }

  public FastStringBuffer append(char[] chars, int offset, int len) {
    sb.append(chars, offset, len);
    return this;
  }

  public int length() {
    return sb.length();
  }

  public char charAt(int index) {
    return sb.charAt(index);
  }

  /** The characters from start up to end, as a new buffer. */
  public FastStringBuffer substring(int start, int end) {
    return new FastStringBuffer(sb.substring(start, end));
  }

  /** Index of the first s at or after from, or -1. */
  public int indexOf(FastStringBuffer s, int from) {
    return sb.indexOf(s.toString(), from);
  }

  /** Index of the last s starting at or before from, or -1. */
  public int lastIndexOf(FastStringBuffer s, int from) {
    return sb.lastIndexOf(s.toString(), from);
  }

  /** The characters, in an array at least length() long. */
  public char[] getValue() {
    char[] value = new char[sb.length()];
    sb.getChars(0, sb.length(), value, 0);
    return value;
  }

  public String toString() {
    return sb.toString();
  }
}
