package com.borland.datastore;

import java.util.Vector;

/**
 * Runs ScheduleItems on this thread when they fall due. The items array is never changed in place:
 * add and removeAt build a new array and swap it in, so readers copy the field to a local and
 * iterate that snapshot.
 */
public abstract class SchedulerBase extends Thread {
  ScheduleItem[] items;
  boolean stopRequested;
  private ScheduleItem currentItem;

  public SchedulerBase(String name) {
    super(name);
  }

  /**
   * Waits up to millis only while an item is running and owner is null or shares an owner with it;
   * otherwise returns at once. An interrupt ends the wait silently.
   */
  public final void waitForOwner(ScheduleItem owner, long millis) {
    synchronized (this) {
      ScheduleItem temp = currentItem;
      if (temp != null && (owner == null || owner.hasSameOwner(temp))) {
        try {
          this.wait(millis);
        } catch (InterruptedException ie) {}
      }
    }
  }

  /**
   * Returns the smallest wait in ms over all items, or Long.MAX_VALUE for an empty array. Items
   * with timestamp 0 get their absolute due time stamped here. A null array throws.
   */
  public long computeNextTime(long currTime) {
    long next = Long.MAX_VALUE;

    ScheduleItem[] items = this.items;
    if (items != null) {
      for (int i = 0; i < items.length; ++i) {
        ScheduleItem akt = items[i];
        long counter = getWaitTime(akt, currTime);
        long abs = currTime + counter;

        if (akt.timestamp == 0) { // new item or item that has just run
          akt.timestamp = abs;
        } else {
          if (akt.timestamp < abs) {
            //add diff to current and possibly schedule much earlier
            long missed = abs - akt.timestamp;
            // This equals akt.timestamp - currTime, the time left to the stored due time. Example:
            // currTime 1000, counter 500, timestamp 1200 gives 200; timestamp 900 gives -100. A
            // result of exactly 0 leaves counter unchanged.
            long rehome = abs - missed - currTime;
            if (rehome < 0) { // overrun when rehomed
              // 1, not 0, because wait(0) in run would block until notified.
              counter = 1; // run next chance
            } else if (rehome > 0 && rehome < counter) {
              counter = rehome;
            }
          }
        }

        if (counter < next) {
          next = counter;
        }
      }
      return next;
    } else {
      throw new RuntimeException("No more tasks to schedule");
    }
  }

  abstract long getWaitTime(ScheduleItem db, long currTime);

  public void run() {
    try {
      long waitUntil;
      ScheduleItem item = null;

      while (!stopRequested) {
        try {
          synchronized (this) {
            // Wakes waitForOwner callers on every cycle, before this thread sleeps.
            notifyAll();
            // With no items the thread waits (0: until notified) for add or close; both are looked
            // at under the lock, so the notify of an add or close that comes meanwhile is not missed.
            waitUntil = items == null ? 0 : computeNextTime(System.currentTimeMillis());
            if (!stopRequested)
              wait(waitUntil);
          }
          if (stopRequested) break;

          // 2) Now it is time to run the task.
          ScheduleItem[] myArray = items;
          long SlopCheck = System.currentTimeMillis();
          for (int ix = 0; myArray != null && ix < myArray.length; ++ix) {
            if (stopRequested) break;
            item = myArray[ix];
            // Items due within 100 ms of now run in this pass. Resetting timestamp to 0 afterwards
            // makes computeNextTime stamp a fresh due time.
            if ( (item.timestamp - 100) < SlopCheck) { // passed the finish line
              // 1) Let everyone know who is running
              synchronized (this) {
                // Set under the lock so waitForOwner sees which item is running.
                currentItem = item;
              }
              try {
                item.run();
              } catch (RuntimeException e) {
                // reported as an uncaught exception would be; the other items still run
                getUncaughtExceptionHandler().uncaughtException(this, e);
              }
              item.timestamp = 0;
              // 3) Let everyone know we're done running
              synchronized (this) {
                currentItem = null;
              }
            }
          }
        } catch (InterruptedException e) {
          // An interrupt only ends the loop when a stop was requested; otherwise the wait is
          // recomputed.
          if (stopRequested) break;
          // we got poked again
        }
      }

      ScheduleItem[] remaining = items;
      if (remaining != null)
        for (int i = 0; i < remaining.length; ++i) {
          remaining[i].close();
        }
      synchronized (this) {
        notifyAll();
      }
    } catch (Throwable thr) {
    }
  }

  /**
   * After each removal the scan restarts at 0, because removeAt builds a new array with shifted
   * indices.
   */
  public void removeByOwner(ScheduleItem item) {
    ScheduleItem[] myItems = items;
    if (myItems != null) {
      for (int i = 0; i < myItems.length; ++i) {
        ScheduleItem sched = myItems[i];
        if (sched.hasSameOwner(item)) {
          removeAt(i);
          i = -1; // restart the scan at index 0
          myItems = items; // update local var if removeAt changes items
          if (myItems == null) {
            break; // could happen
          }
        }
      }
    }
  }

  private void removeAt(int kill) {
    // Removing the last element leaves items null; run then waits for add or close.
    if (items == null || items.length <= 1) {
      if (items != null && items.length == 1) {
        items[kill].close();
      }
      items = null; // can be the case if removeAt is called iteratively.
    } else {
      items[kill].close();
      ScheduleItem[] newList = new ScheduleItem[items.length - 1];
      // Copies around the removed slot. Example: length 4, kill 1 copies [0], then [2..3] into new
      // slots 1..2.
      System.arraycopy(items, 0, newList, 0, kill);
      System.arraycopy(items, kill + 1, newList, kill, items.length - kill - 1);
      items = newList;
    }
  }

  // add an item
  public void add(ScheduleItem item) {
    if (items == null || items.length < 1) {
      items = new ScheduleItem[1];
      items[0] = item;
    } else {
      ScheduleItem[] temp = new ScheduleItem[items.length + 1];
      System.arraycopy(items, 0, temp, 0, items.length);
      temp[items.length] = item;
      items = temp;
    }
    // Wakes run so the wait is recomputed with the new item.
    synchronized (this) {
      notifyAll();
    }
  }

  /**
   * Replaces all items that share an owner with the first element, then appends every element. An
   * empty vector changes nothing.
   */
  public void add(Vector collection) {
    if (collection.size() > 0) {
      removeByOwner( (ScheduleItem)collection.elementAt(0));
    }
    for (int i = 0; i < collection.size(); ++i) {
      add( (ScheduleItem)collection.elementAt(i));
    }
  }

  public int size() {
    ScheduleItem[] myItems = items;
    if (myItems == null)
      return 0;
    return myItems.length;
  }

  /**
   * Wakes the run loop so it sees the stop flag.
   */
  public final void close() {
    synchronized (this) {
      stopRequested = true;
      notifyAll();
    }
  }

}
