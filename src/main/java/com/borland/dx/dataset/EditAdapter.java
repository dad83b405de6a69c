package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Listener to the edits of a data set's rows, told before (-ing) and after (-ed) each add,
 * update and delete; an exception from an -ing call stops the edit. Each call does nothing here.
 */
public class EditAdapter implements EventListener {

  public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
  }

  public void added(DataSet dataSet) {
  }

  public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
  }

  public void updated(DataSet dataSet) {
  }

  public void deleting(DataSet dataSet) throws Exception {
  }

  public void deleted(DataSet dataSet) {
  }
}
