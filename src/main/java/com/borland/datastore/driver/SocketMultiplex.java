package com.borland.datastore.driver;

import com.borland.dbx.stream.DbxFieldPacker;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;

/**
 * One socket and the request streams carried over it. Every packet starts with a 9-byte header:
 * the marker 183, the packet length (header included) and the state, which names the stream (on
 * the server, the connection's slot) the packet belongs to. A packet read for another stream waits
 * in a queue until that stream asks for it.
 */
class SocketMultiplex {
  static final int BUFFER_SIZE = 4096;

  /** Connections using the socket. */
  int useCount;
  /** Client streams reading from the socket; a server socket has one reader thread. */
  int streamCount;
  boolean needsRecovery;
  RDriverConnection connection;
  final Object lock = new Object();

  private Socket socket;
  private InputStream in;
  private OutputStream out;
  private String host;
  private final Object readLock = new Object();
  private BufItem pending; // packets read for other streams, oldest first
  private boolean started;
  private byte[] unexpected;
  private StreamReader handshakeReader;

  /**
   * Opens a socket to the server and a stream on it whose writer has sent the protocol handshake.
   * Each connection gets a socket of its own, so a retry after an I/O failure (sockets set) never
   * lands on a broken one.
   */
  static StreamReader connect(int port, String host, boolean sockets) throws IOException {
    SocketMultiplex m = new SocketMultiplex();
    m.host = host;
    m.attach(new Socket(host, port));
    StreamReader reader = new StreamReader(new StreamWriter(m));
    m.useCount = 1;
    m.streamCount = 1;
    try {
      reader.writer.beginHandshake();
    }
    catch (SQLException ex) {
      m.close();
      throw new IOException(ex.getMessage());
    }
    return reader;
  }

  final void attach(Socket s) throws IOException {
    socket = s;
    s.setTcpNoDelay(true);
    in = new BufferedInputStream(s.getInputStream());
    out = s.getOutputStream();
  }

  /**
   * The first read on the socket will first take the handshake packet through reader.
   */
  final void ensureStarted(StreamReader reader) {
    handshakeReader = reader;
  }

  final synchronized void prepareConnect() {
    ++useCount;
  }

  final synchronized int decrementUsers() {
    return --useCount;
  }

  /**
   * A closed socket has no session left to end.
   */
  final boolean keepsSession() {
    return isClosed();
  }

  void shutdown() {
    close();
  }

  void close() {
    try {
      if (socket != null)
        socket.close();
    }
    catch (IOException ex) {
    }
  }

  final boolean isClosed() {
    return socket == null || socket.isClosed();
  }

  final Socket getSocket() {
    return socket;
  }

  final int getPort() {
    return socket.getPort();
  }

  final InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  /**
   * The host as the client named it, else the peer's address.
   */
  final String getAddress() {
    return host != null ? host : getInetAddress().getHostAddress();
  }

  /**
   * The bytes read from a socket whose data did not start as a packet, or null.
   */
  final byte[] getUnexpectedContents() {
    return unexpected;
  }

  final StreamBuf acquireBuffer() {
    StreamBuf b = new StreamBuf();
    b.data = new byte[BUFFER_SIZE];
    b.limit = BUFFER_SIZE;
    return b;
  }

  final void releaseBuffer(StreamBuf b) {
    b.data = null;
    b.limit = 0;
  }

  final StreamBuf acquireBuf() {
    return new StreamBuf();
  }

  final void releaseBuf(StreamBuf b) {
    releaseChain(b.head);
    b.head = null;
    b.data = null;
  }

  /**
   * Received packets are not reused, since a blob stream may still read from one; releasing only
   * unlinks them.
   */
  final void releaseChain(BufItem item) {
    while (item != null) {
      BufItem next = item.next;
      item.next = null;
      item = next;
    }
  }

  final void sendBuffer(StreamBuf b, int bytes) throws IOException {
    synchronized (out) {
      out.write(b.data, 0, bytes);
      out.flush();
    }
  }

  /**
   * Reads one packet straight from the socket into b at off; its length, as the header gives it,
   * must lie from min to len.
   */
  final void readBlock(byte[] b, int off, int len, int min) throws IOException {
    synchronized (readLock) {
      readHeader(b, off);
      int size = DbxFieldPacker.unpackInt(b, off + 1);
      if (size < min || size > len)
        throw new IOException("Bad packet length " + size);
      readFully(b, off + 9, size - 9);
    }
  }

  /**
   * Puts the next packet of b's stream into b: data, start past the header, count and limit at
   * its end. A buffer marked closed is between requests (a server's reader): it takes the next
   * packet of any stream and its capacity becomes that packet's state. Otherwise only a packet
   * whose state is b.capacity is taken.
   */
  final void fillBuf(StreamBuf b) throws IOException {
    synchronized (readLock) {
      if (handshakeReader != null) {
        StreamReader r = handshakeReader;
        handshakeReader = null;
        try {
          r.readHandshake();
        }
        catch (SQLException ex) {
          throw new IOException(ex.getMessage());
        }
      }
      BufItem item = takePending(b);
      while (item == null) {
        item = readPacket();
        if (!b.closed && stateOf(item) != b.capacity) {
          queue(item);
          item = null;
        }
      }
      releaseChain(b.head);
      b.head = item;
      b.data = item.buffer;
      b.start = 9;
      b.count = b.limit = item.length;
      if (b.closed)
        b.capacity = stateOf(item);
    }
  }

  private static int stateOf(BufItem item) {
    return DbxFieldPacker.unpackInt(item.buffer, 5);
  }

  private BufItem takePending(StreamBuf b) {
    BufItem prev = null;
    for (BufItem item = pending; item != null; prev = item, item = item.next) {
      if (b.closed || stateOf(item) == b.capacity) {
        if (prev == null)
          pending = item.next;
        else
          prev.next = item.next;
        item.next = null;
        return item;
      }
    }
    return null;
  }

  private void queue(BufItem item) {
    if (pending == null) {
      pending = item;
      return;
    }
    BufItem last = pending;
    while (last.next != null)
      last = last.next;
    last.next = item;
  }

  private BufItem readPacket() throws IOException {
    byte[] header = new byte[9];
    readHeader(header, 0);
    int size = DbxFieldPacker.unpackInt(header, 1);
    if (size < 9)
      throw new IOException("Bad packet length " + size);
    BufItem item = new BufItem(size);
    System.arraycopy(header, 0, item.buffer, 0, 9);
    readFully(item.buffer, 9, size - 9);
    item.length = size;
    return item;
  }

  /**
   * The first bytes on a socket that are no packet are kept, with all that already arrived after
   * them, for getUnexpectedContents.
   */
  private void readHeader(byte[] b, int off) throws IOException {
    int c = in.read();
    if (c < 0)
      throw new EOFException();
    if (c != 183) {
      if (!started) {
        byte[] rest = new byte[in.available()];
        readFully(rest, 0, rest.length);
        unexpected = new byte[rest.length + 1];
        unexpected[0] = (byte) c;
        System.arraycopy(rest, 0, unexpected, 1, rest.length);
      }
      throw new IOException("Unexpected data on the socket");
    }
    b[off] = (byte) c;
    readFully(b, off + 1, 8);
    started = true;
  }

  private void readFully(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = in.read(b, off, len);
      if (n < 0)
        throw new EOFException();
      off += n;
      len -= n;
    }
  }

  /**
   * Names the server end of the socket after the error's text.
   */
  static String describeError(SocketMultiplex m, Exception ex) {
    String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
    if (m == null || m.socket == null)
      return msg;
    return msg + " (" + m.getAddress() + ":" + m.getPort() + ")";
  }

  /**
   * The first text of a server's error reply reaches the client as sent.
   */
  static String mapSqlState(SocketMultiplex m, String text) {
    return text;
  }
}
