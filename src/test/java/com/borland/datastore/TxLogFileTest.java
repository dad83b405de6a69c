package com.borland.datastore;

import static org.junit.Assert.assertEquals;

import com.borland.datastore.driver.LDriverConnection;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log's blocks in its file, as the commits and the shared cache write them. */
public class TxLogFileTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * While a connection inserts rows, each in its own transaction, the cache evicts every log block
   * that the log went past and is not yet written (so writes it, as RowCache.acquireSlot does under
   * its lock): every such block reaches the file whole, under its own number.
   */
  @Test
  public void blocksThatTheCacheEvictsBesideCommits() throws Exception {
    File file = new File(dir.getRoot(), "evict.jds");
    try (Connection con = LocalDatabase.connect(file)) {
      DatabaseEngine engine = ((LDriverConnection) con).getCon().dataStore.accessor;
      Method current = DatabaseEngine.class.getDeclaredMethod("current");
      current.setAccessible(true);
      TxLogFile log = (TxLogFile) current.invoke(engine);
      RowCache pool = RowCache.getCache(0);
      AtomicBoolean done = new AtomicBoolean();
      Thread cache = new Thread(() -> {
        while (!done.get()) {
          synchronized (pool) {
            for (int block = log.blocksWritten; block < log.cursor.block; block++) {
              CacheEntry entry = pool.findSlot(block, log, log);
              if (entry != null && log.canEvict(entry)) {
                log.release(entry);
              }
            }
          }
          Thread.yield();
        }
      });
      cache.start();
      con.createStatement().executeUpdate("CREATE TABLE t (id INT, v VARCHAR(100))");
      PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?, ?)");
      for (int i = 0; i < 3000; i++) {
        insert.setInt(1, i);
        insert.setString(2, "row " + i + " of the table whose log blocks the cache writes beside the commits");
        insert.executeUpdate();
      }
      done.set(true);
      cache.join();
    }
    byte[] bytes = Files.readAllBytes(new File(file.getPath() + "_LOG_000000.jds").toPath());
    int last = 0;
    for (int block = 0; block < bytes.length / 4096; block++) {
      if (TxLogFile.readShort(bytes, block * 4096 + 7) > 9) {
        last = block;
      }
    }
    // the append block and the slot after it aside, each block is its own and full
    for (int block = 0; block < last - 1; block++) {
      assertEquals("block " + block, block, TxLogFile.readShort(bytes, block * 4096 + 5));
      assertEquals("block " + block, 4095, TxLogFile.readShort(bytes, block * 4096 + 7));
    }
  }
}
