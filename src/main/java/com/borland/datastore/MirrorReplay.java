/*
 * Background thread named "MRT:" plus nickname, host and id; run waits in 10-second spans until
 * requestStop is called.
 */
package com.borland.datastore;

public class MirrorReplay extends Thread {
  private boolean wakeRequested;
  boolean stopRequested;
  MirrorManager manager;

  synchronized void requestStop() {
    this.stopRequested = true;
    // notify ends run's wait early, so the stop flag is seen at once.
    this.notify();
  }

  synchronized void wakeUp() {
    this.wakeRequested = true;
    this.notify();
  }

  public void run() {
    while (!this.stopRequested) {
      this.wakeRequested = false;
      synchronized (this) {
        try {
          wait(10 * 1000);
        } catch (Exception ex) {
        }
      }
    }
  }

  MirrorReplay(String dbNick, String host, int id) {
    super("MRT:" + dbNick + ":" + host + ":" + id);
  }
}
