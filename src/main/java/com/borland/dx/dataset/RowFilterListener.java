package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Decides for each row whether an index shows it, through the response it is given.
 */
public interface RowFilterListener extends EventListener {
  void filterRow(ReadRow row, RowFilterResponse response);
}
