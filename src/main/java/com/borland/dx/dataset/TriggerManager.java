/*
 * Runs trigger methods when rows in a StorageDataSet are added, updated or deleted, grouped by
 * edit event. setTriggers and addTrigger attach a manager to the dataset and register it as an
 * edit listener. init builds six per-event arrays of TriggerMethods, made by the factory from the
 * descriptors. Each edit callback fires its array in order, giving every method the dataset, its
 * internal row position and the new and old rows. The deleting and updating callbacks also copy
 * the old row into oldRowCopy, which deleted and updated then pass as their old row.
 */
package com.borland.dx.dataset;

/**
  Edit listener that invokes the TriggerMethods registered for a StorageDataSet.
  @see {@link com.borland.dx.dataset.TriggerMethod TriggerMethod},
       {@link com.borland.dx.dataset.TriggerFactory TriggerFactory}
 */
public class TriggerManager extends EditAdapter {
  /**
   * Created by init only when updated or deleted triggers exist; while it is null, deleting and
   * updating skip the copy.
   */
  private DataRow oldRowCopy;
  private TriggerMethod[] deletedTriggers;
  private TriggerMethod[] deletingTriggers;
  private TriggerMethod[] addedTriggers;
  private TriggerMethod[] addingTriggers;
  private TriggerMethod[] updatedTriggers;
  private TriggerMethod[] updatingTriggers;
  TriggerDescriptor[] descriptors;

  public void deleted(DataSet dataSet) {
    if (deletedTriggers != null) {
      // Deleted triggers get a null current row, so they see the removed row only through
      // oldRowCopy, filled in deleting.
      fireTriggers(deletedTriggers, dataSet, null, oldRowCopy);
    }
  }

  public void deleting(DataSet dataSet) throws Exception {
    if (deletingTriggers != null) {
    // The dataset itself serves as the row, since a delete has no separate new row; any exception
    // from a trigger propagates out of deleting.
    fireTriggersChecked(deletingTriggers, dataSet, dataSet, null);
    }
    if (oldRowCopy != null) {
      // Captured here, after the deleting triggers run, because deleted receives no row of its
      // own.
      dataSet.copyTo(this.oldRowCopy);
    }
  }

  public void added(DataSet dataSet) {
    if (addedTriggers != null) {
    fireTriggers(addedTriggers, dataSet, dataSet, null);
    }
  }

  public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
        if (addingTriggers != null) {
    fireTriggersChecked(addingTriggers, dataSet, row, null);
        }
  }

  public void updated(DataSet dataSet) {
    if (updatedTriggers != null) {
    // The new values come from the dataset, and the old values from the copy made in updating.
    fireTriggers(updatedTriggers, dataSet, dataSet, oldRowCopy);
    }
  }

  public void updating(DataSet dataset, ReadWriteRow newRow, ReadRow oldRow) throws
      Exception {
    if (updatingTriggers != null) {
    fireTriggersChecked(updatingTriggers, dataset, newRow, oldRow);
    }
    if (oldRowCopy != null) {
      // The old row is copied rather than kept as a reference, so updated can still hand it on
      // after this callback returns.
      oldRow.copyTo(this.oldRowCopy);
    }
  }

  /**
   * Any Throwable is rethrown through DataSetException.throwExceptionChain, because the
   * after-event callbacks declare no checked exceptions. Triggers after a failing one are not run.
   */
  private final void fireTriggers(TriggerMethod[] methods, DataSet dataSet,
                                  ReadWriteRow row, ReadRow oldRow) {
    try {
      for (int i = 0; i < methods.length; i++) {
        TriggerMethod tm = methods[i];
        // A method that is already running, for example one whose own edit fires the same event
        // again, is cloned. The nested call then sets its own row fields and running flag, and the
        // outer invocation's fields stay intact.
        if (tm.running) {
          tm = tm.cloneMethod();
        }
        if (dataSet != null) {
          // The position is recorded so TriggerMethod's row getters can go back to this row if the
          // trigger moves the dataset.
          tm.internalRow = dataSet.getInternalRow();
          tm.table = dataSet;
        }
        tm.row = row;
        tm.oldRow = oldRow;
        this.invokeTrigger(tm);
      }
    } catch (Throwable t) {
      DataSetException.throwExceptionChain(t);
    }
  }

  private final void fireTriggersChecked(TriggerMethod[] m, DataSet t,
                                         ReadWriteRow n, ReadRow o) throws
      Exception {
    for (int i = 0; i < m.length; i++) {
      TriggerMethod tm = m[i];
      if (tm.running) {
        tm = tm.cloneMethod();
      }
      if (t != null) {
        tm.internalRow = t.getInternalRow();
        tm.table = t;
      }
      tm.row = n;
      tm.oldRow = o;
      invokeTrigger(tm);
    }
  }

  private final void invokeTrigger(TriggerMethod t) throws Exception {
    // The finally block resets the flag even when invoke throws, so later events do not clone
    // needlessly.
    t.running = true;
    try {
      t.invoke();
    } finally {
      t.running = false;
    }
  }

  public TriggerManager() {
  }

  /**
   * Descriptors whose type is outside 1 to 6 still get a TriggerMethod created and initialized,
   * but it joins no array. Example: types 1, 1, 4 give addingTriggers two entries in descriptor
   * order, updatedTriggers one entry, and an oldRowCopy.
   */
  public void init(TriggerFactory fact, StorageDataSet sds) {
    //flush any previous state:
    deletedTriggers = deletingTriggers = addedTriggers =
        addingTriggers = updatedTriggers = updatingTriggers = null;

    if (descriptors != null) {
      for (int i = 0; i < descriptors.length; i++) {
        TriggerDescriptor desc = descriptors[i];
        TriggerMethod tm = fact.createTriggerMethod();
        tm.init(desc.triggerMethod);
        tm.desc = desc;
        switch (desc.triggerType) {
          case 1: // adding
            addingTriggers = appendTrigger(addingTriggers, tm);
            break;
          case 2: // added
            addedTriggers = appendTrigger(addedTriggers, tm);
            break;
          case 3: // updating
            updatingTriggers = appendTrigger(updatingTriggers, tm);
            break;
          case 4: // updated
            updatedTriggers = appendTrigger(updatedTriggers, tm);
            break;
          case 5: // deleting
            deletingTriggers = appendTrigger(deletingTriggers, tm);
            break;
          case 6: // deleted
            deletedTriggers = appendTrigger(deletedTriggers, tm);
            break;
          default:
            break;
        }
      }
    }
    if (updatedTriggers != null || deletedTriggers != null) {
      //after-update and after-delete triggers need a copy of the old row
      oldRowCopy = new DataRow(sds);
    }
  }

  /**
   * Builds a new array one slot longer each time, so order follows the descriptors.
   */
  private TriggerMethod[] appendTrigger(TriggerMethod[] src, TriggerMethod n) {
    TriggerMethod[] out;
    if (src == null) {
    out = new TriggerMethod[] {
          n};
    } else {
      out = new TriggerMethod[src.length + 1];
      System.arraycopy(src, 0, out, 0, src.length);
      out[src.length] = n;
    }
    return out;
  }

  /**
   * Returns the manager's own array, or null when no manager is attached.
   */
  public static final TriggerDescriptor[] getTriggers(StorageDataSet sds) {
        if (sds.a != null) {
          return ( ( (TriggerManager)sds.a).descriptors);
        }
        else {
          return null;
        }
  }

  public static final void setTriggers(TriggerFactory af, StorageDataSet sds,
                                       TriggerDescriptor[] triggers) {
        // A null array leaves any existing manager and its triggers unchanged.
        if (triggers != null) {
          if (sds.a == null) {
            sds.a = new TriggerManager();
            sds.addEditListener(sds.a);
          }
          TriggerManager tm = (TriggerManager) sds.a;
          tm.descriptors = triggers;
          tm.init(af, sds);
        }
  }

  public static void removeTrigger(StorageDataSet sds, TriggerDescriptor trig) {
        boolean found = false;
        // The value from sds.i is passed to sds.c after the descriptors change; here that happens
        // only when a manager exists.
        int result = sds.i(false);
        TriggerManager mgr = (TriggerManager) sds.a;
        if (mgr != null) {
          TriggerDescriptor[] descriptors = mgr.descriptors;
          if (descriptors != null) {
            for (int i = 0; i < descriptors.length; i++) {
              if (MatrixData.identifierEquals(descriptors[i].triggerName,
                                              trig.triggerName)) {
                found = true;
                if (descriptors.length < 1) {
                  mgr.descriptors = null;
                }
                else {
                  // Example: with three descriptors and a match at i = 1, n has two slots; index 0
                  // is copied, then descriptors[2] goes to n[1], since n.length - i is 1.
                  TriggerDescriptor[] n = new TriggerDescriptor[descriptors.
                      length - 1];
                  System.arraycopy(descriptors, 0, n, 0, i);
                  if (i + 1 < descriptors.length) {
                    System.arraycopy(descriptors, i + 1, n, i, n.length - i);
                  }
                  if (n.length > 0) {
                    mgr.descriptors = n;
                  }
                  else {
                    mgr.descriptors = null;
                  }
                }
                break;
              }
            }
          }
          sds.c(result);
          if (mgr.descriptors == null) {
            // The listener is dropped once the last descriptor is removed.
            sds.removeEditListener(mgr);
          }
        }
        // Thrown whenever no name matched, including when no manager is attached.
        if (!found) {
          throw new DataSetException(0,
              Res.bundle.format(29,trig.triggerName));
        }
  }

  public static void addTrigger(StorageDataSet sds, TriggerDescriptor newTrigger) {
        int result = sds.i(false);
        TriggerManager mgr = (TriggerManager) sds.a;
        if (mgr == null) {
          mgr = new TriggerManager();
        }
        if (mgr.descriptors == null) {
          mgr.descriptors = new TriggerDescriptor[] {
              newTrigger};
        }
        else {
          TriggerDescriptor[] oldTriggers = mgr.descriptors;
          for (int i = 0; i < oldTriggers.length; i++) {
            // A new trigger is rejected if its name matches, or if its type and method name match;
            // see sameTrigger.
            if (sameTrigger(oldTriggers[i], newTrigger)) {
              throw new DataSetException(0,
                  Res.bundle.format(70, newTrigger.triggerName));
            }
          }
          TriggerDescriptor[] newTriggers = new TriggerDescriptor[
              oldTriggers.length + 1];
          System.arraycopy(oldTriggers, 0, newTriggers, 0, oldTriggers.length);
          newTriggers[oldTriggers.length] = newTrigger;
          mgr.descriptors = newTriggers;
        }
        // Only a newly created manager is attached and registered, so the listener is never added
        // twice.
        if (sds.a == null) {
          sds.a = mgr;
          sds.addEditListener(mgr);
        }
        sds.c(result);
  }

  private static boolean sameTrigger(TriggerDescriptor a,
                                     TriggerDescriptor b) {
    // Example: T1 (type 3, "audit") and T2 (type 3, "AUDIT") match through the second test. With
    // type 4 instead, they match only if identifierEquals accepts the names.
    if (MatrixData.identifierEquals(a.triggerName, b.triggerName)) {
      return true;
    }
    else if (a.triggerType == b.triggerType &&
             a.triggerMethod.equalsIgnoreCase(b.triggerMethod)) {
      return true;
    }
    else {
      return false;
    }
  }

}
