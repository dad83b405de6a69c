/*
 * Thread that closes a RowCache. With restart set, it does the close on a second thread without
 * restart and waits at most 5000 ms for it; exceptions are dropped.
 */
package com.borland.datastore;

class ShutdownThread extends Thread {
  RowCache target;
  boolean restart;

  public final void run() {
    if(this.target != null) {
      try {
        if(this.restart) {
          Thread worker = new ShutdownThread(this.target, false);
          worker.start();
          worker.join(5000L);
        } else {
          this.target.close();
        }
      } catch (Exception e) {
        ;
      }

    }
  }

  ShutdownThread(RowCache target, boolean restart) {
    super("JdsShutdown");
    this.target = target;
    this.restart = restart;
  }
}
