package com.borland.jb.util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Stand-in for an outside library that can't be had: a ResourceBundle whose messages sit in a
 * String[] that its subclass sets. A message is looked up by its index; its key as a string is
 * the index in decimal. An index the table lacks is looked up in the parent bundle.
 */
public class StringArrayResourceBundle extends ResourceBundle
{
  protected String[] strings;

  public String getString(int index) {
    if (strings != null && index >= 0 && index < strings.length && strings[index] != null)
      return strings[index];
    if (parent instanceof StringArrayResourceBundle)
      return ((StringArrayResourceBundle) parent).getString(index);
    throw new java.util.MissingResourceException("No message " + index, getClass().getName(), Integer.toString(index));
  }

  /** Formats message index with java.text.MessageFormat, {0} being the first argument. */
  public String format(int index, Object... args) {
    return MessageFormat.format(getString(index), args);
  }

  protected Object handleGetObject(String key) {
    try {
      int index = Integer.parseInt(key);
      return strings != null && index >= 0 && index < strings.length ? strings[index] : null;
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public Enumeration<String> getKeys() {
    java.util.Vector<String> keys = new java.util.Vector<String>();
    for (int i = 0; strings != null && i < strings.length; i++)
      keys.add(Integer.toString(i));
    if (parent != null)
      for (Enumeration<String> e = parent.getKeys(); e.hasMoreElements(); ) {
        String k = e.nextElement();
        if (!keys.contains(k))
          keys.add(k);
      }
    return keys.elements();
  }
}
