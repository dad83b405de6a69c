package com.borland.dbtools.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Stand-in for an outside library that can't be had: a text field's document that takes digits
 * only. An insert holding any other character is refused as a whole.
 */
public class NumericFilterDocument extends PlainDocument
{
  public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
    if (s == null)
      return;
    for (int i = 0; i < s.length(); i++)
      if (!Character.isDigit(s.charAt(i)))
        return;
    super.insertString(offset, s, a);
  }
}
