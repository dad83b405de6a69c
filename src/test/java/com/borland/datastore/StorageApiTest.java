package com.borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The storage API, DataStore and DataStoreConnection, as a Java caller uses it. */
public class StorageApiTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** Runs Dump on the file in a new JVM with the names given; returns what it printed. */
  private static String reopen(File file, String... names) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), Dump.class.getName(), file.getPath()));
    cmd.addAll(Arrays.asList(names));
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = p.getInputStream()) {
      in.transferTo(out);
    }
    assertEquals(0, p.waitFor());
    return out.toString();
  }

  /** A line of Dump for a file stream of the bytes. */
  private static String line(String name, byte[] bytes) {
    return name + " " + bytes.length + " " + Arrays.hashCode(bytes) + "\n";
  }

  /**
   * Run in a child process: opens the store as sa and prints, for each name, the file stream's length and the
   * hash of the bytes read from it, or for a name "object:NAME" the object readObject gives.
   */
  public static class Dump {
    public static void main(String[] args) throws Exception {
      DataStore store = new DataStore();
      store.setFileName(args[0]);
      store.setUserName("sa");
      store.open();
      for (String name : Arrays.asList(args).subList(1, args.length)) {
        if (name.startsWith("object:")) {
          System.out.println(name + " " + store.readObject(name.substring(7)));
          continue;
        }
        FileStream in = store.openFileStream(name);
        byte[] back = new byte[in.getLength()];
        in.read(back, 0, back.length);
        System.out.print(line(name, back));
      }
      store.shutdown();
    }
  }

  private static byte[] bytes(int length, int value) {
    byte[] bytes = new byte[length];
    Arrays.fill(bytes, (byte) value);
    return bytes;
  }

  /**
   * A file stream written and closed keeps its bytes, read again at once and, once
   * committed, in a new process, as does an object writeObject stored (its stream left open).
   */
  @Test
  public void fileStreamReadBackAfterReopening() throws Exception {
    File file = new File(dir.getRoot(), "notes.jds");
    byte[] bytes = bytes(5000, 7);

    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("sa");
    store.setTxManager(new TxManager());
    store.create();
    store.writeObject("greeting", "hello");
    FileStream out = store.createFileStream("note");
    out.write(bytes, 0, bytes.length);
    out.close();
    assertEquals(5000, store.openFileStream("note").getLength());
    store.commit();
    store.shutdown();

    assertEquals(line("note", bytes) + "object:greeting hello\n", reopen(file, "note", "object:greeting"));
  }

  /** A store with a TxManager, new in the temporary folder. */
  private DataStore create(String name) {
    DataStore store = new DataStore();
    store.setFileName(new File(dir.getRoot(), name).getPath());
    store.setUserName("sa");
    store.setTxManager(new TxManager());
    store.create();
    return store;
  }

  /** A file stream of the bytes, closed. */
  private static void write(DataStoreConnection store, String name, byte[] bytes) throws Exception {
    FileStream out = store.createFileStream(name);
    out.write(bytes, 0, bytes.length);
    out.close();
  }

  /** The bytes of the file stream. */
  private static byte[] read(DataStoreConnection store, String name) throws Exception {
    FileStream in = store.openFileStream(name);
    byte[] back = new byte[in.getLength()];
    in.read(back, 0, back.length);
    in.close();
    return back;
  }

  /** undeleteStream of a deleted file stream's directory row brings the stream back, bytes and all. */
  @Test
  public void undeleteBringsAFileStreamBack() throws Exception {
    DataStore store = create("undelete.jds");
    write(store, "s3", bytes(3000, 5));
    store.commit();
    store.deleteStream("s3");
    store.commit();
    assertFalse(store.fileExists("s3"));
    StorageDataSet directory = store.openDirectory();
    DataRow key = new DataRow(directory, "StoreName");
    key.setString("StoreName", "/DEFAULT_SCHEMA/s3");
    assertTrue(directory.locate(key, 32));
    assertEquals(4, directory.getShort("State"));
    assertTrue(store.undeleteStream(directory));
    store.commit();
    assertTrue(store.fileExists("s3"));
    assertArrayEquals(bytes(3000, 5), read(store, "s3"));
    directory = store.openDirectory();
    assertTrue(directory.locate(key, 32));
    assertEquals(1, directory.getShort("State"));
    store.shutdown();
  }

  /** A second file stream under a name in use is refused, and the first keeps the name and its bytes. */
  @Test
  public void fileStreamNameInUseIsRefused() throws Exception {
    DataStore store = create("twice.jds");
    write(store, "w", bytes(100, 1));
    try {
      store.createFileStream("w");
      fail("a second stream w is refused");
    } catch (DataStoreException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("/DEFAULT_SCHEMA/w stream because a stream with the same name exists"));
    }
    store.commit();
    StorageDataSet directory = store.openDirectory();
    int live = 0;
    for (directory.first(); directory.inBounds(); directory.next()) {
      if (directory.getString("StoreName").equals("/DEFAULT_SCHEMA/w") && directory.getShort("State") == 1) {
        live++;
      }
    }
    assertEquals(1, live);
    assertArrayEquals(bytes(100, 1), read(store, "w"));
    store.shutdown();
  }

  /**
   * A rollback gives a file stream its committed bytes and length back, after writes over its first bytes,
   * over a block's end and past its end (the stream closed before the rollback too), and an append after it lands
   * whole.
   */
  @Test
  public void rollbackRestoresCommittedBytes() throws Exception {
    DataStore store = create("rollback.jds");
    write(store, "s", bytes(6000, 7));
    store.commit();
    for (boolean close : new boolean[] { false, true }) {
      FileStream s = store.openFileStream("s");
      s.seek(0);
      s.write(new byte[50], 0, 50);
      s.seek(4000);
      s.write(new byte[1000], 0, 1000);
      s.seek(6000);
      s.write(new byte[9000], 0, 9000);
      if (close) {
        s.close();
      }
      store.rollback();
      assertArrayEquals(bytes(6000, 7), read(store, "s"));
    }
    FileStream s = store.openFileStream("s");
    s.seek(6000);
    s.write(bytes(9000, 9), 0, 9000);
    s.close();
    store.commit();
    byte[] expected = Arrays.copyOf(bytes(6000, 7), 15000);
    Arrays.fill(expected, 6000, 15000, (byte) 9);
    assertArrayEquals(expected, read(store, "s"));
    store.shutdown();
  }

  /** File streams copied by copyStreams into a new store read back there, and after it is opened again. */
  @Test
  public void copiedFileStreamsReadBack() throws Exception {
    DataStore source = create("source.jds");
    source.writeObject("obj", "hello");
    byte[] bytes = new byte[20000];
    new java.util.Random(6).nextBytes(bytes);
    write(source, "big", bytes);
    source.commit();
    DataStore copy = create("copy.jds");
    source.copyStreams("", "", copy, null, 0, null);
    assertEquals("hello", copy.readObject("obj"));
    assertArrayEquals(bytes, read(copy, "big"));
    copy.commit();
    copy.shutdown();
    source.shutdown();
    assertEquals("object:obj hello\n" + line("big", bytes), reopen(new File(dir.getRoot(), "copy.jds"), "object:obj", "big"));
  }

  /**
   * A store without a TxManager is made at create, takes file streams and objects, and keeps them once shut
   * down, for a new process to read.
   */
  @Test
  public void storeWithoutTxManager() throws Exception {
    File file = new File(dir.getRoot(), "plain.jds");
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("sa");
    store.create();
    assertTrue(file.exists());
    store.writeObject("obj", "hello");
    byte[] bytes = bytes(9000, 3);
    write(store, "s", bytes);
    assertArrayEquals(bytes, read(store, "s"));
    store.shutdown();
    assertEquals(line("s", bytes) + "object:obj hello\n", reopen(file, "s", "object:obj"));
  }

  /**
   * Two connections take a stream's lock in turn, each removing the emptied handle after its
   * release, as a closed stream does: never do both hold it at once.
   */
  @Test
  public void streamLockExcludesWhileHandlesComeAndGo() throws Exception {
    File file = new File(dir.getRoot(), "locks.jds");
    java.sql.Connection[] cons = {LocalDatabase.connect(file), LocalDatabase.connect(file)};
    LockTable locks = ((com.borland.datastore.driver.LDriverConnection) cons[0]).getCon().dataStore.lockManager;
    java.util.concurrent.atomic.AtomicInteger holders = new java.util.concurrent.atomic.AtomicInteger(), both = new java.util.concurrent.atomic.AtomicInteger();
    long end = System.currentTimeMillis() + 1500;
    LocalDatabase.withoutDeadlock(2, thread -> {
      DataStoreConnection dc = ((com.borland.datastore.driver.LDriverConnection) cons[thread]).getCon();
      while (System.currentTimeMillis() < end) {
        locks.acquire(dc, new DirEntry("S", 1), 572670016);
        if (holders.incrementAndGet() > 1)
          both.incrementAndGet();
        Thread.yield();
        holders.decrementAndGet();
        locks.release(dc, "S", 1, 0);
        locks.removeLockManager(dc, "S", 1, 0);
      }
    });
    for (java.sql.Connection con : cons)
      con.close();
    assertEquals(0, both.get());
  }
}
