package com.borland.jb.util;

/**
 * Stand-in for an outside library that can't be had: matches strings against a pattern in the
 * manner of SQL LIKE. The multi character ('%' unless set) matches any run of characters, the
 * single character ('_' unless set) exactly one; the escape character, when set, makes the
 * character after it literal. Matching is case sensitive.
 */
public class PatternMatch
{
  private String pattern = "";
  private char multiChar = '%';
  private char singleChar = '_';
  private char escapeChar;
  private boolean hasEscape;

  public void setPattern(String pattern) {
    this.pattern = pattern == null ? "" : pattern;
  }

  public void setMultiChar(char c) {
    multiChar = c;
  }

  public void setSingleChar(char c) {
    singleChar = c;
  }

  public void setEscapeChar(char c) {
    escapeChar = c;
    hasEscape = true;
  }

  /**
   * Returns the offset of the first bad character of the pattern, or -1 when it is good. An escape
   * character must be followed by a wildcard or by another escape character.
   */
  public int validate() {
    if (!hasEscape)
      return -1;
    for (int i = 0; i < pattern.length(); i++) {
      if (pattern.charAt(i) == escapeChar) {
        if (i + 1 >= pattern.length())
          return i;
        char c = pattern.charAt(++i);
        if (c != escapeChar && c != multiChar && c != singleChar)
          return i;
      }
    }
    return -1;
  }

  public boolean match(String s) {
    if (s == null)
      return false;
    // kinds: 0 literal, 1 single, 2 multi
    int n = pattern.length();
    char[] chars = new char[n];
    byte[] kinds = new byte[n];
    int len = 0;
    for (int i = 0; i < n; i++) {
      char c = pattern.charAt(i);
      if (hasEscape && c == escapeChar && i + 1 < n) {
        chars[len] = pattern.charAt(++i);
        kinds[len++] = 0;
      }
      else {
        chars[len] = c;
        kinds[len++] = (byte) (c == multiChar ? 2 : c == singleChar ? 1 : 0);
      }
    }
    int p = 0, t = 0, star = -1, mark = 0;
    while (t < s.length()) {
      if (p < len && kinds[p] != 2 && (kinds[p] == 1 || chars[p] == s.charAt(t))) {
        p++;
        t++;
      }
      else if (p < len && kinds[p] == 2) {
        star = p++;
        mark = t;
      }
      else if (star >= 0) {
        p = star + 1;
        t = ++mark;
      }
      else
        return false;
    }
    while (p < len && kinds[p] == 2)
      p++;
    return p == len;
  }
}
