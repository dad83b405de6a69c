package com.borland.jb.util;

/**
 * Stand-in for an outside library that can't be had: the hexadecimal digits by value.
 */
public class Hex
{
  public static final char[] chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
