package com.borland.datastore;

/**
 * A daemon thread that runs while there are stores in its list of
 * TimerNodes, sleeping for the delay that the head node returns.
 */
class StoreShutdownDaemon extends Thread {
  /** the head of the list of TimerNodes */
  private volatile TimerNode head;
  /**
   * One static lock for all daemons guards changes to the head in addListener and removeListener.
   */
  private static Object lock = new Object();

/**
 * Display the list of open stores to the console
 */
  void reportOpenStores() {
    TimerNode node = head;
    while(node != null) {
      System.out.println("STORE STILL OPEN:  "+((Internals)node.listener).connection.getFileName());
      node = node.next;
    }
  }

  /**
 * Automatically shutdown the chain of TimerNodes.
 */
  void shutdownStores() {
    TimerNode node = head;
    while(node != null) {
      node.listener.autoShutdown();
      node = node.next;
    }
  }

  /**
   * Returns the owning listener of the first node that reports listener; a null daemon gives null.
   */
  static ChangeListener findOwner(StoreShutdownDaemon ShutdownDmn, ChangeListener listener) {
    TimerNode node;

    if (ShutdownDmn == null) return null;
    node = ShutdownDmn.head;
    while(node != null) {
      if (node.listener.findListener(listener)) {
        return node.listener;
      }
      node = node.next;
    }
    return null;
  }

  static StoreShutdownDaemon removeListener(StoreShutdownDaemon idler, ChangeListener listener) {
    synchronized(lock) {
      if (idler != null) {
        idler.head = TimerNode.removeListener(idler.head, listener);
        // Once the last node is removed, null is returned so the caller drops the daemon, and run
        // ends when head is null.
        if (idler.head == null) return null;
      }
      return idler;
    }
  }

/**
 * Adds a listener, creating and starting the daemon if needed
 * @param listener the listener to add
 * @param delay the time to wait
 */
  static StoreShutdownDaemon addListener(StoreShutdownDaemon idler, ChangeListener listener, long delay) {
    boolean started = true;

    synchronized(lock) {
      // A new daemon is started only after its first node is linked, so run does not find an empty
      // list and end at once.
      if (idler == null) {
        idler = new StoreShutdownDaemon();
        started = false;
      }
      idler.head = TimerNode.addListener(idler.head, new TimerNode(listener, delay));
      if (!started) idler.start();
      return idler;
    }
  }

/**
 * Runs until the list of TimerNodes is empty
 */
  public void run() {
    long sleep;
    TimerNode sleepNode;

    while (head != null) {
      sleepNode = head;
      if (sleepNode == null) return;
      try {
        sleep = sleepNode.getNextDelay();
        // A zero delay skips the sleep and loops again. Interrupts and other throwables are
        // ignored.
        if (sleep != 0) Thread.sleep(sleep);
      }
      catch (Throwable t) {}
    }
  }

/**
 * Construct an empty StoreShutdownDaemon as a daemon thread
 */
  StoreShutdownDaemon() {
    super("Daemon");
    // Daemon status must be set before start, and it lets the JVM exit while this thread runs.
    setDaemon(true);
  }
}
