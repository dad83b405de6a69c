package com.borland.datastore.driver;

import java.io.IOException;
import java.net.Socket;

/**
 * Contains and controls the server threads multiplexed over one socket.
 */
public class ServerSocketMultiplex extends SocketMultiplex
{
  boolean active;
  private int threadCount;
  ServerThread threadList;
  DataStoreServer server;

  /**
   * Static, so a shutdown of any multiplex is serialized with the shutdowns of all the others.
   */
  static Object lock = new Object();

  /**
   * Steps run in order: mark inactive, close the socket, then release every listed thread. The
   * thread list itself is left intact.
   */
  final void shutdown()
  {
    synchronized(lock)
    {
      active = false;
      close();
      ServerThread thr = threadList;
      Thread t = Thread.currentThread();

      while (thr != null)
      {
        if (!thr.equals(t))
          thr.release(); // the calling thread is skipped
        thr = thr.next;
      }
    }
  }

  /**
   * A useCount of zero or below counts as idle.
   */
  final void shutdownIfIdle()
  {
    if (super.useCount < 1)
      shutdown();
  }
  
  /**
   * Only clears the running flags. Unlike shutdown, it neither closes the socket nor releases any
   * thread.
   */
  void deactivateThreads()
  {
    ServerThread thr = threadList;
    for ( ; thr != null; thr = thr.next)
    {
      thr.running = false;
    }
  }


  /**
   * Pushes the new thread onto the head of the list, so threadList runs newest first.
   */
  synchronized ServerThread addThread()
  {
    ServerThread st = new ServerThread(this);

    StreamWriter writer = new StreamWriter(this);
    StreamReader reader = new StreamReader(writer);
    st.reader = reader;

    st.next = threadList;
    threadList = st;

    threadCount++;
    return st;
  }

/**
 * There is no special configuration for ServerSocketMultiplex.
 * So this is implemented here as an empty method.
 */
  final void configure(int readServerThreadCount, boolean isServer)
  {
  }

  /**
   * active keeps its default false until attach succeeds. If attach throws an IOException, no
   * instance is returned.
   */
  static ServerSocketMultiplex create(Socket s, DataStoreServer ts) throws IOException
  {
    ServerSocketMultiplex st = new ServerSocketMultiplex();
    st.attach(s);
    st.server = ts;
    st.active = true;
    return st;
  }
}
