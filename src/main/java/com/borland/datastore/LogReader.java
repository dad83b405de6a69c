/*
 * Reads, writes and replays transaction log records. Each record is five header columns (length,
 * connection id, sequence, timestamp, prior LSN) followed by a body of packed ops, and each op
 * starts with an opcode byte. The write methods reserve room and then append ops to the inherited
 * buffer; flushRecord and finishRecordBlock frame the body, pass it to the DatabaseEngine and
 * release the cached rows the record dirtied. The read methods move position with next, prior or
 * seekNextRecord, after which getColumn and the op parsers read the current record from heapEntry.
 * recoverFrom redoes records forward and gathers their transactions in redoTxs; commitTxs and
 * completeTxs then undo unfinished ones backwards along each PriorLSN chain, writing compensating
 * ops, and fetchRow replays ops into one cached copy of a block for the range setRange gives.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Vector;

class LogReader extends Cursor
{
  /**
   * True only while rollbackAndFlush runs; its finally block clears it.
   */
  boolean preserveLock;
  /**
   * Set to the start LSN by recoverFrom, then moved to the position where the replay reached
   * stopLsn.
   */
  long recoveryStart;
  /**
   * Transactions fetchRow passes to its replays; setRange sets it under the log lock, and
   * completeTxs commits after each entry only while it is null.
   */
  BlockChain activeTxs;
  /**
   * Lower bound of the snapshot range set by setRange; fetchRow prefers cached versions at or
   * above it.
   */
  long lowLsn;
  /**
   * Upper bound of the snapshot range; a value of 0 also makes rollbackAndFlush flush and append
   * COMMIT after an undo by keys.
   */
  long hiLowLsn;
  /**
   * Chooses the wide layouts: six-byte count fields in addToField, ASCII-packed counts in op 7
   * (which changes its record length), and a high count word at byte 19 in addToRowField.
   */
  private boolean longOffsets;
  /**
   * The LOG_UPDATE (op 32) that rewindRecord is rebuilding; its flag bits are cleared as the
   * matching page ops supply its parts, and it is passed to streamLog.undoUpdate once the flags
   * reach 0.
   */
  private PendingWrite pendingWrite;
  boolean committed;
  boolean open;
  /**
   * Length of the blob name bytes that readBlob keeps at the start of scratch, ahead of the data
   * an INSERT appends.
   */
  private int nameLength;
  /**
   * Byte count a LOG_PREFIX_DELETE saved at the start of scratch for the LOG_PREFIX that
   * rewindRecord handles next.
   */
  private int pendingLength;
  /**
   * The LSN offset read from a LOG_FILE_WRITE (op 38), later passed to streamLog.undoWrite.
   */
  private int lsnOffset;
  /**
   * Block number read from a LOG_FILE_WRITE (op 38), later passed to streamLog.undoWrite.
   */
  private int blockId;
  /**
   * Work buffer for stream undo; ensureScratch grows it while keeping its bytes, and
   * rollbackToSavepoint drops it when done.
   */
  private byte[] scratch;
  /**
   * The file id last read by readFileId.
   */
  private int fileId;
  /**
   * The stream opcode (30, 31, 33, 34, 38 or 39) that rewindRecord last handled and the next page
   * op it meets completes; 0 means none.
   */
  private int pendingOp;
  private long stopLsn;
  boolean replaying;
  long restartLsn;
  LogReader nextReader;
  /**
   * Long.MAX_VALUE except while dumpLog runs; it is read and written under the log's lock.
   */
  private long dumpLimit = Long.MAX_VALUE;
  /**
   * Transactions seen during redo, keyed by connection id (tableId) and sequence (rowId);
   * LogEntry.savedLsn holds the latest record LSN of each.
   */
  private BlockChain redoTxs = new BlockChain();
  /**
   * Set while flushDirtyRows writes a block image through writeRecord, whose own flush would
   * otherwise enter the same block write again.
   */
  private boolean protect;
  /**
   * LSN from a BACKLINK (op 21) for redoRow's block, met while replayRowUpdates undoes a record; 0
   * when none was met.
   */
  private long backlinkLsn;
  /**
   * Set when an op of the current record touched redoRow's block, which tells the replays whether
   * to advance the copy's page LSN.
   */
  private boolean partialReplay;
  /**
   * When not null, ops act only on this private block copy: findRow returns only it, isLogging is
   * false and releaseRow does not give it back to the listener.
   */
  private CacheEntry redoRow;
  int readerSlot;
  /**
   * Log position of the current record; next sets it to the position read from and prior sets it
   * to the record it steps back to.
   */
  long lsn;
  long txLastLsn;
  /**
   * Value packed into the PriorLSN column by writeHeader, which links each record to the previous
   * one of its transaction; 0 starts a new chain.
   */
  long prevLsn;
  /**
   * First LSN of the current transaction; rollbackToSavepoint stops before reaching it when no
   * savepoint gives a later stop.
   */
  long txLsn;
  LogReader prevReader;
  /**
   * Attaches and releases the cached rows that ops refer to; each redo or rollback pass creates
   * one and closes it in a finally block.
   */
  private TxListener listener;
  LogBlockCursor cacheHolder = new LogBlockCursor();
  /**
   * Rows dirtied by the record being built, linked through CacheEntry.prev; flag 0x10 marks a row
   * as already in the list.
   */
  CacheEntry cursorHead;
  /**
   * Encoded connection name, at most 64 characters, copied into the NAME op of every transaction
   * header.
   */
  private byte[] connectionName;
  /**
   * Codec of column 0 (the record length); finishRecordBlock writes the total length with
   * encodeInt, and every read takes recordEnd from it with readInt.
   */
  private IntKeyElement adapter;
  /**
   * Log column definitions shared by all readers and rebuilt by getColumns when the body's
   * maxInline differs.
   */
  private static Column[] logColumns;
  DatabaseEngine log;
  /**
   * True only while rewindRecord runs during a physical rollback.
   */
  private boolean undoPass;
  /**
   * Set for the length of commitTxs; until resolveComplete is set, an ACTION_COMPLETE met during
   * undo throws error 6023.
   */
  private boolean resolvingTx;
  /**
   * True while recoverFrom replays; trackLsn and the naming of checkpoint transactions work only
   * then.
   */
  private boolean inRedo;
  /**
   * Set during redo and transaction resolution; it also lets rowAt find rows for ops 19 and 22.
   */
  private boolean recovering;
  boolean inRollback;
  /**
   * Set when a store write was left half done (StoreRowState.markFailed).
   */
  boolean failed;
  boolean skipPhysUndo;
  /**
   * -1 until initLogMode decides it; 1 means finishRecordBlock passes records to the log, 0 means
   * it writes nothing.
   */
  int recordMode = -1;
  StoreOwner owner;
  DataStoreConnection connection;
  int txId;
  /**
   * Position of the next record to read; 0 or below means no record.
   */
  private long position;
  /**
   * Offset of the 3-byte body length prefix that follows the packed header columns.
   */
  private int headerOffset;
  int pendingUndo;
  /**
   * Offset where ops begin, just after the header (and after NAME and LOG_PHYS_UNDO in a
   * transaction header); rowEntry equal to it means no op is pending.
   */
  private int ownerOid;
  boolean skipCheck;
  private boolean ignoreBlockOps;
  /**
   * Set by the first ACTION_COMPLETE met while undoing; after that, undoRecord finds
   * FIXED_UPDATEKEY targets by key lookup rather than by stored offset.
   */
  private boolean pendingRollback;
  /**
   * Set between the two passes of commitTxs; once set, ACTION_COMPLETE no longer stops the undo.
   */
  private boolean resolveComplete;
  /**
   * Record length read from column 0; op parsers stop when the next op would start at or past it.
   */
  int recordEnd;
  /**
   * Record bytes that the op parsers read, sized like the write buffer.
   */
  byte[] heapEntry;
  ReaderControl control = new ReaderControl();
  /**
   * Usual limit for writing ops: rowLength less the 3 bytes kept for the trailing BACKLENGTH op.
   */
  private int limit;
  /**
   * Current write limit; writeTxHeader lowers it to ownerOid so that the next write first flushes
   * the header as a record of its own.
   */
  private int bufferLimit;
  /**
   * Lowest block number marked since the bitmap was last taken.
   */
  private int changedRowPosition;
  /**
   * Bitmap of marked blocks in groups of 1024 blocks, 128 bytes per group, with groups created as
   * needed.
   */
  private byte[][] changedBlocks;
  /**
   * Blocks per bitmap group (128 bytes of 8 bits).
   */
  private static final int BLOCK_GROUP_SIZE = 1024;
  private static final int GROUP_BYTES = 128;

  /**
   * Builds the header and body codecs from the shared log columns, sizes the buffers from their
   * header lengths and encodes the connection name once for all transaction headers.
   */
  public LogReader(DataStoreConnection connection, StoreOwner owner, DatabaseEngine log, Locale locale, int maxInline, String name, boolean skipPhysUndo, boolean longOffsets)
  {
    this.log = log;
    this.connection = connection;
    this.owner = owner;
    this.position = 0L;
    this.skipPhysUndo = skipPhysUndo;
    this.longOffsets = longOffsets;
    Column[] definitions = getColumns(maxInline);
    // columnCodecs and columns share one array, so a codec set here is seen through both names.
    this.columnCodecs = this.columns = new ColumnCodec[definitions.length];
    this.rowVariants = new RowVariant[definitions.length];
    this.adapter = new IntKeyElement();
    // Column 0 gets an IntKeyElement because the record length is read back with readInt and
    // written with encodeInt at offset 0.
    this.columns[0] = this.adapter;
    this.rowVariants[0] = new RowVariant(4);
    for (int index = 1; index < definitions.length; index++)
    {
      this.columns[index] = StoreOwner.createCodec(definitions[index], false, false, 64, false, false, null, locale, null, 786432, 3, false, false);
      this.rowVariants[index] = new RowVariant(definitions[index].getDataType());
      // Each body and header codec adds its header length to rowLength, which sets the buffer size
      // and the limits below.
      this.rowLength += this.columns[index].headerLength();
    }
    // Three bytes stay free for the BACKLENGTH op (opcode and 2-byte length) that
    // finishRecordBlock appends to every record.
    this.limit = this.rowLength - 3;
    this.bufferLimit = this.limit;
    allocateBuffers();
    this.encoder = new StringEncoder();
    this.decoder = new StringDecoder(false);
    // heapEntry matches the write buffer, so any record this reader wrote fits when read back.
    this.heapEntry = new byte[this.buffer.length];
    setCursor(new ByteBufferCursor(log, this));
    StringEncoder nameEncoder = new StringEncoder();
    // The name is cut to 64 characters; encoding into the 130-byte array then yields the bytes
    // kept in connectionName.
    if (name.length() > 64)
      name = name.substring(0, 64);
    byte[] encoded = new byte[130];
    nameEncoder.encode(name, encoded, 0, 130, false);
    // available() gives the byte count encode produced, so connectionName holds only the encoded
    // bytes.
    this.connectionName = new byte[nameEncoder.available()];
    System.arraycopy(encoded, 0, this.connectionName, 0, this.connectionName.length);
  }

  final boolean isRecovering()
  {
    return this.recovering;
  }

  /**
   * Connections of kind 1 are treated as unlogged, in line with collectActiveTxs skipping them.
   */
  final boolean isLogged()
  {
    DataStoreConnection current = this.connection;
    return (current != null) && (current.connectionKind != 1);
  }

  /**
   * Prints each op of a record body from offset to end on the stream and returns the offset of the
   * last op. It steps by recordLength and ends only when an op ends exactly at end; a COMMIT
   * clears entry.savedLsn so dumpTxs does not report that transaction as incomplete.
   */
  int dumpRecords(PrintStream out, byte[] data, int offset, int end, LogEntry entry)
  {
    while (true)
    {
      int length = recordLength(data, offset);
      out.print(" " + opNameAt(data, offset) + " length:  " + length);
      // Ops without a block id give -1 and are printed by the second switch.
      int block = blockNumberAt(data, offset);
      if (block != -1)
      {
        out.print(" block:  " + block);
        out.print(".");
        switch (data[offset])
        {
        case 1:
        {
          // Ops 1 to 4 hold op, block (4), data length (2), page offset (2), then data from byte
          // 9; a 20-byte INSERT is 29 bytes long.
          int dataLength = length - 9;
          out.println(" off:  " + readOffset(data, offset));
          break;
        }
        case 2:
          out.println(" off:  " + readOffset(data, offset));
          break;
        case 3:
        {
          int dataLength = length - 9;
          out.println();
          break;
        }
        case 4:
          out.println(" off:  " + readOffset(data, offset));
          break;
        case 7:
          // UPDATE ops hold the page field offset at byte 5, followed by old and new values;
          // INC_COVER_COUNT has its count at byte 7.
          out.print(" off:  " + Packer.unpackShort(data, offset + 1 + 4));
          out.println(" count:  " + readCount(data, offset));
          break;
        case 8:
          out.print(" off:  " + Packer.unpackShort(data, offset + 1 + 4));
          // UPDATE_BYTE: old byte at +7, new byte at +8.
          out.println(" new byte:  0x" + Integer.toHexString(data[offset + 1 + 4 + 2 + 1] & 0xFF));
          break;
        case 9:
          out.print(" off:  " + Packer.unpackShort(data, offset + 1 + 4));
          // UPDATE_SHORT: old short at +7, new short at +9.
          out.println(" new short:  0x" + Integer.toHexString(Packer.unpackShort(data, offset + 1 + 4 + 2 + 2)));
          break;
        case 10:
        case 45:
          out.print("  off:  " + Packer.unpackShort(data, offset + 1 + 4));
          // UPDATE_INT and LOG_UPDATE_INT: old int at +7, new int at +11, 15 bytes in all.
          out.println(" new int:  0x" + Integer.toHexString(DbxFieldPacker.unpackInt(data, offset + 1 + 4 + 2 + 4)));
          break;
        case 11:
          out.print(" off:  " + Packer.unpackShort(data, offset + 1 + 4));
          // LOG_UPDATE_LONG: old long at +7, new long at +15, 23 bytes in all.
          out.println(" new long:  0x" + Long.toHexString(Packer.unpackLong(data, offset + 1 + 4 + 2 + 8)));
          break;
        case 13:
        case 14:
        case 15:
        case 16:
        case 22:
          out.println();
          break;
        case 19:
          // FIXED_UPDATEKEY has a layout of its own that BlockLog prints.
          BlockLog.dump(out, null, data, offset, length);
          break;
        default:
          break;
        }
      }
      else
      {
        switch (data[offset] & 0xFF)
        {
        case 5:
        case 6:
          // ALLOC_BLOCK and DELETE_BLOCK carry only a block number after the opcode.
          out.print(" block:  " + DbxFieldPacker.unpackInt(data, offset + 1));
          out.println(".");
          break;
        case 12:
        case 17:
        case 18:
        case 24:
        case 25:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
          out.println();
          break;
        case 21:
          // BACKLINK holds the block number and the page LSN that block had; no line ending
          // follows.
          out.print(" block:  " + DbxFieldPacker.unpackInt(data, offset + 1) + ". lsn:  " + Long.toHexString(Packer.unpackLong(data, offset + 1 + 4)));
          break;
        case 23:
          if (entry != null)
            entry.savedLsn = 0L;
          out.println();
          break;
        default:
          break;
        }
      }
      if (offset + length == end)
        return offset;
      offset += length;
    }
  }

  /**
   * Prints the current record's header and ops and keeps txs up to date, keyed by connection id
   * and sequence, so that dumpLog can later report transactions that never committed.
   */
  private final void dumpTxs(BlockChain txs, PrintStream out)
  {
    LogEntry entry = null;
    int length = getColumn(0).getInt();
    int conId = getColumn(1).getInt();
    int sequence = getColumn(2).getInt();
    // A PriorLSN of 0 marks the first record of a transaction.
    long priorLsn = getColumn(4).getLong();
    Variant timeVariant = getColumn(3);
    long timestamp;
    if (timeVariant.isNull())
      timestamp = 0L;
    else
      timestamp = timeVariant.getLong();
    if (txs != null)
    {
      entry = txs.find(conId, sequence);
      // When a new transaction starts on a key that is still tracked, the old one is reported as
      // incomplete (if no COMMIT cleared it) and replaced.
      if (entry != null)
        if (priorLsn == 0L)
        {
          dumpIncompleteTx(out, entry);
          txs.removeByKey(conId, sequence);
          entry = null;
        }
        else
        {
          // A later record of a tracked transaction stores its LSN; a nonzero savedLsn means no
          // COMMIT has been seen since.
          entry.savedLsn = this.lsn;
        }
    }
    if (entry == null)
    {
      // New entries reuse LogEntry fields: tableId for the connection id, rowId for the sequence,
      // offset for the start timestamp and lsn for the first record.
      entry = new LogEntry();
      entry.tableId = conId;
      entry.rowId = sequence;
      entry.offset = timestamp;
      entry.lsn = this.lsn;
      txs.addFirst(entry);
    }
    out.print("LSN:  0x" + Long.toHexString(this.lsn));
    out.print(" Length:  " + length);
    out.print(" con:" + conId + " tx:" + sequence);
    if (timestamp != 0L)
      out.print(" Timestamp:  " + DateTimeUtil.formatTimestamp(timestamp));
    out.print(" Prior record:  0x" + Long.toHexString(getColumn(4).getLong()));
    // The body starts 3 bytes past column 5's position, after the length prefix that
    // finishRecordBlock writes.
    int body = ((ColumnCodec) this.columns[5]).position + 3;
    // A transaction header begins with a NAME op (20) from writeTxHeader; its text is kept for
    // later reports.
    if (((this.heapEntry[body] & 0xFF) == 20) && (entry.name == null))
      entry.name = readName(this.heapEntry, body);
    if (entry.name != null)
      out.println(" name:" + entry.name);
    else
      out.println();
    dumpRecords(out, this.heapEntry, body, this.recordEnd, entry);
  }

  private final void dumpIncompleteTx(PrintStream out, LogEntry entry)
  {
    // Only entries whose savedLsn is still nonzero (no COMMIT seen) are printed.
    if (entry.savedLsn != 0L)
    {
      out.println();
      out.println("Transaction did not complete.  con:" + entry.tableId + " tx: " + entry.rowId + " name:" + entry.name + " LSN:" + Long.toHexString(entry.lsn) + " " + DateTimeUtil.formatTimestamp(entry.offset));
      out.println();
    }
  }

  /**
   * Prints every record from the first at or after limitLsn to the log's last LSN, then reports
   * transactions left without a COMMIT, and finally restores the read position.
   */
  final void dumpLog(PrintStream out, long limitLsn)
  {
    long savedPosition = this.position;
    BlockChain txs = new BlockChain();
    try
    {
      // dumpLimit is written under the log lock, the same lock getDumpLimit reads it under.
      synchronized (this.log)
      {
        this.dumpLimit = limitLsn;
      }
      long lastLsn = this.log.getLastLsn();
      // findLsn gives a record start to read from; the loop then skips records below limitLsn.
      goToLsn(this.log.findLsn(limitLsn));
      next();
      while ((this.position < limitLsn) && (this.position < lastLsn))
        next();
      dumpTxs(txs, out);
      while (this.position < lastLsn)
      {
        next();
        dumpTxs(txs, out);
      }
      // Entries still in the chain after the last record never saw a COMMIT.
      for (LogEntry entry = txs.head; entry != null; entry = entry.next)
        dumpIncompleteTx(out, entry);
    }
    finally
    {
      // Only position is put back; lsn and the decoded header stay those of the last record
      // dumped.
      this.position = savedPosition;
      this.dumpLimit = Long.MAX_VALUE;
    }
  }

  final long getDumpLimit()
  {
    synchronized (this.log)
    {
      return this.dumpLimit;
    }
  }

  /**
   * Collects one entry for each connection in the parent chain that is attached, logged (kind
   * other than 1) and inside a transaction (txLog.lsn nonzero); lsn is the transaction's first
   * record and savedLsn its last.
   */
  static final BlockChain collectActiveTxs(DataStoreConnection connection)
  {
    BlockChain txs = new BlockChain();
    for (; connection != null; connection = connection.parentConnection)
    {
      if ((!connection.isDetached()) && (connection.txLog.lsn != 0L) && (connection.connectionKind != 1))
      {
        LogEntry entry = new LogEntry();
        entry.deleted = true;
        entry.tableId = connection.connectionId;
        entry.rowId = connection.txSequence;
        entry.lsn = connection.txLog.lsn;
        entry.savedLsn = connection.txLog.prevLsn;
        txs.addFirst(entry);
      }
    }
    return txs;
  }

  static final long maxCommittedLsn(BlockChain txs)
  {
    // Returns 0 for a null or empty chain.
    if (txs == null)
      return 0L;
    long result = 0L;
    for (LogEntry entry = txs.head; entry != null; entry = entry.next)
      if (entry.savedLsn > result)
        result = entry.lsn;
    return result;
  }

  /**
   * Returns the smallest start LSN among entries that still have a savedLsn, or 0 when there are
   * none. With entries (lsn 100, saved 0), (300, 350) and (200, 250) it returns 200.
   */
  static final long minActiveLsn(BlockChain txs)
  {
    if (txs == null)
      return 0L;
    long result = Long.MAX_VALUE;
    for (LogEntry entry = txs.head; entry != null; entry = entry.next)
      if ((entry.savedLsn != 0L) && (entry.lsn < result))
        result = entry.lsn;
    if (result == Long.MAX_VALUE)
      return 0L;
    return result;
  }

  /**
   * Empties the chain. For each entry it opens the transaction's connection; heuristic commit or
   * rollback (28, 29) and prepare (41) entries are passed to XATx.recover, and all others are
   * dropped unrecovered.
   */
  final void completeTxs(BlockChain txs, DataStore store)
  {
    if (txs != null)
    {
      while (txs.head != null)
      {
        LogEntry entry = txs.head;
        // The entry is removed before the switch, so the continue in the default case still drops
        // it.
        txs.removeByKey(entry.tableId, entry.rowId);
        DataStoreConnection txConnection = store.getConnection(store.getUserName(), ((DataStoreConnection) store).getPassword(), entry.tableId, entry.rowId);
        Vector operations = null;
        switch (entry.opcode)
        {
        case 28:
        case 29:
          break;
        case 41:
          txConnection.beginTransaction();
          // Only a prepared branch passes the directory and row-lock operations that redoRecord
          // gathered from its STREAMLOCK and ROWLOCK ops.
          operations = entry.operations;
          // Undone later, after other work may have moved its records on the pages: by its logged
          // operations, as in its own process (prepareTxRecord), not by page offsets (op 37 of its
          // header marked it compressed, as for the open's undo of unfinished transactions).
          for (LogEntry branch = entry; branch != null; branch = branch.previous)
            branch.compressed = !txConnection.usesExtendedLocks();
          break;
        default:
          continue;
        }
        // The entry's ids and LSNs become the header fields of the connection's own log reader.
        txConnection.txLog.loadTx(entry);
        writeHeader();
        XATx.recover(txConnection, entry, operations);
      }
      txs.head = null;
    }
  }

  /**
   * Loads the entry's transaction as the current header: rowId is the sequence, tableId the
   * connection id, undoLsn the prior LSN and savedLsn the last LSN; the timestamp stays null.
   */
  private final void loadTx(LogEntry entry)
  {
    this.txId = entry.rowId;
    this.txLsn = entry.lsn;
    this.prevLsn = entry.undoLsn;
    this.txLastLsn = entry.savedLsn;
    this.rowVariants[3].setUnassignedNull();
    this.rowVariants[1].setInt(entry.tableId);
    this.rowVariants[2].setInt(this.txId);
    writeHeader();
  }

  /**
   * Undoes one transaction from its last record (savedLsn) back along its PriorLSN chain. With
   * txLsn set to 0 the walk runs to the start of the chain, and its compensation records go under
   * a new header with the same ids.
   */
  private void applyTx(LogEntry entry, boolean physical)
  {
    this.connection.connectionId = entry.tableId;
    writeTxHeader(entry.rowId, entry.tableId);
    this.prevLsn = entry.savedLsn;
    this.txLsn = 0L;
    rollbackAndFlush(null, entry.savedLsn, physical, false);
  }

  /**
   * Undoes a prepared transaction and each earlier branch linked through LogEntry.previous. Each
   * branch gets its own header, and the undo stops at the branch's first record; afterwards the
   * connection's ids and a header for them are restored.
   */
  void rollbackChain(LogEntry first)
  {
    int savedConnectionId = this.connection.connectionId;
    int savedTxSequence = this.connection.txSequence;
    try
    {
      for (LogEntry entry = first; entry != null; entry = entry.previous)
      {
        this.connection.connectionId = entry.tableId;
        writeTxHeader(entry.rowId, entry.tableId);
        this.prevLsn = entry.undoLsn;
        this.txLsn = entry.lsn;
        // A branch whose header carried no LOG_PHYS_UNDO marker (not compressed) is undone
        // physically with rewindRecord; the others are undone by keys.
        rollbackAndFlush(null, entry.undoLsn, !entry.compressed, true);
        // A physical undo writes no COMMIT of its own (a plain rollback gets one from Tx.end2):
        // its last records would stay unflushed, dropped by the header below, and the open would
        // undo the rest as an unfinished transaction.
        if (!entry.compressed)
          writeCommit();
      }
    }
    finally
    {
      this.connection.connectionId = savedConnectionId;
      this.connection.txSequence = savedTxSequence;
      writeTxHeader(savedTxSequence, savedConnectionId);
    }
  }

  /**
   * Undoes the entry only when its last record lies after its first (lsn < savedLsn); the entry
   * leaves the chain either way.
   */
  private final void finishTx(BlockChain txs, LogEntry entry, boolean physical)
  {
    if (entry.lsn < entry.savedLsn)
      applyTx(entry, physical);
    txs.removeByKey(entry.tableId, entry.rowId);
  }

  /**
   * Replaces target's contents with clones from cloneActive of source's entries; addFirst reverses
   * their order, and a null source leaves target empty.
   */
  private final void copyTxs(BlockChain source, BlockChain target)
  {
    target.head = null;
    target.lastFound = null;
    if (source != null)
    {
      for (LogEntry entry = source.head; entry != null; entry = entry.next)
        target.addFirst(entry.cloneActive());
    }
  }

  private final BlockChain copyTxs(BlockChain source)
  {
    BlockChain copy = new BlockChain();
    copyTxs(source, copy);
    return copy;
  }

  /**
   * Fills txs with copies of the entries gathered by the last redo.
   */
  final void restoreTxs(BlockChain txs)
  {
    copyTxs(this.redoTxs, txs);
  }

  final BlockChain snapshotTxs()
  {
    return copyTxs(this.redoTxs);
  }

  final BlockChain snapshotActiveTxs()
  {
    return copyTxs(this.activeTxs);
  }

  /**
   * Physically undoes every entry that still has a savedLsn and is not active, inside a
   * transaction on this reader's connection. Each entry is committed at once only when no
   * activeTxs is set. Stream handles and the directory are closed even when an undo fails.
   */
  final void completeTxs(BlockChain txs)
  {
    try
    {
      for (LogEntry entry = txs.head; entry != null; entry = entry.next)
      {
        if ((entry.savedLsn != 0L) && (!entry.isActive()))
        {
          if (!this.connection.transactionActive)
            this.connection.startTransaction();
          finishTx(txs, entry, true);
          if (this.activeTxs == null)
            this.connection.commit();
        }
      }
    }
    finally
    {
      this.connection.closeStreamHandles();
      this.connection.dataStore.closeDirectory();
    }
  }

  final boolean hasTxs()
  {
    return this.redoTxs.head != null;
  }

  /**
   * Resolves transactions in two passes, by page offsets. An entry stopped by error 6023 keeps
   * lastLsn at the stop point. After the state change and with resolveComplete set, the second pass
   * finishes what is left. The first takes every entry back to its last ACTION_COMPLETE (the
   * action a halt cut off, whose table no other work had); the second takes only compressed entries
   * (op 37: undone by offsets in their own process too) or all when physical undo is not skipped;
   * the others, whose pages other work may have changed since, are left to completeTxs once the
   * store is open.
   */
  final void commitTxs(BlockChain txs)
  {
    // The connection id is changed by each undo, so it is saved here and restored in the finally
    // block.
    int savedConnectionId = this.connection.connectionId;
    try
    {
      // A listener left from earlier work is closed first; each rollback creates a fresh one.
      closeListener();
      this.recovering = true;
      this.resolvingTx = true;
      this.resolveComplete = false;
      for (LogEntry entry = txs.head; entry != null; entry = entry.next)
      {
        try
        {
          if (!entry.isActive())
          {
            finishTx(txs, entry, false);
            // A savedLsn of 0 marks the entry as done, so the second pass skips it.
            entry.savedLsn = 0L;
          }
        }
        catch (TxException exception)
        {
          // Only 6023, thrown by undoRecord at an ACTION_COMPLETE, is expected; any other error
          // ends resolution.
          if (exception.getErrorCode() != 6023)
            throw exception;
          // Lowering savedLsn to the stop position lets the second pass resume there;
          // writeActionComplete closes the compensating ops already written for this step.
          if (this.position <= entry.savedLsn)
            entry.savedLsn = this.position;
          writeActionComplete();
        }
      }
      // Owners are notified with code 4 between the passes and again after the finally block.
      this.connection.owner.notifyTx(this.connection, 4);
      this.resolveComplete = true;
      // The second pass runs with resolveComplete set, so ACTION_COMPLETE no longer stops it.
      for (LogEntry entry = txs.head; entry != null; entry = entry.next)
        if ((entry.savedLsn != 0L) && ((entry.compressed) || (!this.skipPhysUndo)) && (!entry.isActive()))
          finishTx(txs, entry, false);
    }
    finally
    {
      this.replaying = false;
      closeListener();
      this.resolveComplete = false;
      this.recovering = false;
      this.resolvingTx = false;
      this.connection.connectionId = savedConnectionId;
    }
    this.connection.owner.notifyTx(this.connection, 4);
  }

  /**
   * Drops every entry named sys.CheckPoint (named by redoRecord on a CHECK op). The scan restarts
   * at the head after each removal because removeByKey may change the links.
   */
  private final void removeCheckpoints()
  {
    if (this.redoTxs != null)
    {
      LogEntry entry = this.redoTxs.head;
      while (entry != null)
      {
        if ((entry.name != null) && (entry.name.equals("sys.CheckPoint")))
        {
          this.redoTxs.removeByKey(entry.tableId, entry.rowId);
          entry = this.redoTxs.head;
          continue;
        }
        entry = entry.next;
      }
    }
  }

  /**
   * Redoes the log from startLsn until position reaches stopLsn. It takes over txs' chain, clears
   * txs, records each record's transaction in redoTxs and releases the rows each record dirtied
   * with that record's LSN. The finally block leaves the reader at the point a later pass should
   * start from.
   */
  final void recoverFrom(BlockChain txs, long startLsn, long stopLsn)
  {
    this.redoRow = null;
    if ((txs != null) && (txs.head != null))
    {
      // The chain is moved, not copied; txs.clear() leaves the caller's chain empty.
      this.redoTxs.head = txs.head;
      this.redoTxs.lastFound = txs.lastFound;
      txs.clear();
    }
    else
    {
      this.redoTxs.head = null;
      this.redoTxs.lastFound = null;
    }
    ((StoreOwner) this.owner).redoLsn = 0L;
    this.recoveryStart = startLsn;
    goToLsn(startLsn);
    next();
    int savedConnectionId = this.connection.connectionId;
    this.replaying = false;
    this.stopLsn = stopLsn;
    try
    {
      this.listener = new TxListener(this.owner);
      this.inRedo = true;
      this.recovering = true;
      if ((this.position > 0L) && (this.position <= stopLsn))
      {
        while (true)
        {
          int conId = getColumn(1).getInt();
          int sequence = getColumn(2).getInt();
          LogEntry entry;
          if ((this.redoTxs == null) || ((entry = this.redoTxs.find(conId, sequence)) == null))
          {
            entry = new LogEntry();
            entry.tableId = conId;
            entry.rowId = sequence;
            entry.lsn = this.lsn;
            this.redoTxs.addFirst(entry);
          }
          // savedLsn always holds the last record seen for the transaction; COMMIT and XA ops may
          // remove the entry again.
          entry.savedLsn = this.lsn;
          redoRecord(((ColumnCodec) this.columns[5]).position + 3);
          // Rows are released with the record's own LSN, so their page LSN tells a later redo that
          // the record is already applied.
          flushDirtyRows(this.lsn, false);
          // Only reaching stopLsn ends the replay normally; checkpoint transactions are dropped,
          // and recoveryStart marks where it stopped.
          if (this.position >= stopLsn)
          {
            removeCheckpoints();
            this.recoveryStart = this.position;
            return;
          }
          next();
        }
      }
    }
    finally
    {
      long checkpointLsn = this.log.header.checkpoint;
      // When no redone row has a page LSN at or past the checkpoint, redoLsn becomes the first
      // record at or after the checkpoint.
      if (((StoreOwner) this.owner).redoLsn < checkpointLsn)
      {
        goToLsn(checkpointLsn);
        seekNextRecord();
        ((StoreOwner) this.owner).redoLsn = getLsn();
      }
      // The reader is left after reading the record at redoLsn.
      if (((StoreOwner) this.owner).redoLsn >= checkpointLsn)
      {
        goToLsn(((StoreOwner) this.owner).redoLsn);
        next();
      }
      this.replaying = false;
      closeListener();
      this.inRedo = false;
      this.recovering = false;
      this.connection.connectionId = savedConnectionId;
    }
  }

  /**
   * A null chain keeps the current one.
   */
  final void setTxList(BlockChain txs)
  {
    if (txs != null)
      this.redoTxs = txs;
  }

  private final void closeListener()
  {
    if (this.listener != null)
    {
      this.listener.markClosed();
      this.listener = null;
    }
  }

  final long getTxLsn()
  {
    synchronized (this.log)
    {
      return this.txLsn;
    }
  }

  // Finds the best cached version of a block for this owner and brings it up to date from the log.
  private final CacheEntry fetchRow(int cacheId, StoreOwner owner, VersionedNode node)
  {
    // The loop below scans the cache bucket for this block, picks a candidate by LSN distance to
    // lowLsn, copies it, waits for the copy to be ready, then replays log ops into the copy.
    RowCache blocks = owner.blocks;
    StoreOwner baseOwner = ((StoreOwner) owner).baseOwner;
    CacheEntry best = null;
    CacheEntry own = null;
    CacheEntry copy = null;
    long maxLsn = 0L;
    long bestLsn = 0L;
    long bestDistance = Long.MAX_VALUE;
    boolean found = false;
    ConnectionState source = null;
    boolean fresh = false;
    long endLsn = this.log.header.endOffset;
    synchronized (blocks)
    {
      for (CacheEntry entry = blocks.bucketHead(cacheId); entry != null; entry = entry.next)
      {
        // Candidates must pass isOwnRow for the base owner, which accepts only its own entries
        // without flag 0x200.
        if ((entry.cacheId == cacheId) && (isOwnRow(baseOwner, entry)))
        {
          if (entry.owner == baseOwner)
            own = entry;
          long entryLsn;
          // A visible entry offers its page LSN (bytes 1 to 8 of its data); an invisible one
          // counts as 0 and cannot be chosen.
          if (isVisible(baseOwner, entry))
            entryLsn = Packer.unpackLong(entry.data, 1);
          else
            entryLsn = 0L;
          if (entryLsn > maxLsn)
            maxLsn = entryLsn;
          boolean usable;
          // Entries of another owner are refused when the upper 32 bits of their LSN are below
          // those of lowLsn.
          if ((entry.owner != baseOwner) && (entryLsn >> 32 < this.lowLsn >> 32))
            usable = false;
          else
            usable = true;
          if ((usable) && (entryLsn > 0L))
          {
            // inRange means the entry's LSN lies within [lowLsn, hiLowLsn].
            boolean inRange = (entryLsn >= this.lowLsn) && (entryLsn <= this.hiLowLsn);
            long distance;
            if (entryLsn < this.lowLsn)
            {
              if ((entry.owner != baseOwner) && (this.lowLsn - entryLsn >= (endLsn - entryLsn) / 4))
              {
                usable = false;
                distance = Long.MAX_VALUE;
              }
              else
              {
                // Below lowLsn, the distance takes the upper 32 bits with a quarter of the lower
                // 32 added; 0x0000000500001000 gives 0x0000000500000400.
                long adjusted = (entryLsn & ~0xFFFFFFFFL) + (int) entryLsn / 4;
                distance = this.lowLsn - adjusted;
              }
            }
            else
              distance = entryLsn - this.lowLsn;
            boolean better;
            if (!usable)
              better = false;
            else if (bestLsn == 0L)
              better = true;
            else if (inRange)
            {
              // The first usable entry is taken; after that, only an in-range entry with a higher
              // LSN replaces it.
              if (found)
                better = entryLsn > bestLsn;
              else
                better = true;
            }
            else if (found)
              better = false;
            else
              better = distance < bestDistance;
            // An entry whose byte 9 has bit 0x10 set is taken only when its LSN is above hiLowLsn
            // or it belongs to the base owner.
            if ((better) && (((entry.data[9] & 0x10) == 0) || (entryLsn > this.hiLowLsn) || (entry.owner == baseOwner)))
            {
              bestLsn = entryLsn;
              best = entry;
              bestDistance = distance;
              found = true;
              source = entry.owner;
            }
          }
        }
      }
      // With no candidate, the base owner's own entry is copied even if it is not visible.
      if ((best == null) && (own != null))
      {
        best = own;
        source = baseOwner;
      }
      if (best != null)
      {
        // Status bit 0x10 is set on the source only while copyBlock runs.
        best.status |= 0x10;
        copy = blocks.copyBlock(cacheId, baseOwner.storeFile.rootNode, owner, node);
        best.status &= ~0x10;
        // Status bit 4 marks the copy as not yet filled; the wait loop below runs until it clears
        // or the source can be claimed.
        copy.flags |= 8;
        copy.status |= 4;
        ((StoreOwner) owner).lastSource = best.owner;
        best.status |= 1;
        if (blocks.testAndSet(best, 268435456))
          Packer.unpackLong(copy.data, 1);
      }
    }
    long copyLsn;
    if (copy != null)
    {
      int spins = 0;
      int sleeps = 0;
      String reason = null;
      while (true)
      {
        // Every 10th spin sleeps 10 ms and the rest yield. Once the sleep count reaches a multiple
        // of 3000 (about 30 s of sleeping), the reason (D1 no state, D2 owner changed, D3 claim
        // refused) and the cache slots are logged if errors are logged.
        boolean report = (sleeps > 0) && (sleeps % 3000 == 0);
        boolean ready = false;
        synchronized (blocks)
        {
          if ((copy.status & 4) == 0)
            ready = true;
          else
          {
            if (best.state == null)
            {
              if (report)
                reason = "D1";
            }
            else if (best.owner != source)
            {
              if (report)
                reason = "D2";
            }
            else if (blocks.testAndSet(best, 536870912))
              ready = true;
            else if (report)
              reason = "D3";
            if ((!ready) && (report) && (this.connection.logContext.logErrors))
            {
              this.connection.logContext.println(64, reason + ": " + FakeOwner.describeRequest(best));
              blocks.dumpSlots(this.connection.logContext);
            }
          }
        }
        if (ready)
        {
          copyLsn = Packer.unpackLong(copy.data, 1);
          break;
        }
        spins++;
        if (spins % 10 == 0)
        {
          try
          {
            Thread.sleep(10L);
            sleeps++;
          }
          catch (Exception exception)
          {
          }
          continue;
        }
        Thread.yield();
      }
    }
    else
    {
      // No cached version: the block is read from the store, and its own page LSN is the only one
      // known.
      copy = owner.readBlock(cacheId, node);
      copy.flags |= 0x200008;
      copyLsn = Packer.unpackLong(copy.data, 1);
      maxLsn = copyLsn;
      fresh = true;
    }
    boolean pinned = false;
    try
    {
      if (copyLsn > maxLsn)
        maxLsn = copyLsn;
      // A copy that is the newest known version, lies below lowLsn and came from the base owner
      // needs no replay.
      if (!((copyLsn == maxLsn) && (copyLsn < this.lowLsn) && (source == baseOwner)))
      {
        // A copy at or above hiLowLsn is rolled back: replayRowUpdates undoes ops until the
        // position falls below hiLowLsn.
        if (copyLsn >= this.hiLowLsn)
        {
          boolean replay = true;
          if (copyLsn < this.hiLowLsn)
          {
            goToLsn(copyLsn);
            next();
            if (this.activeTxs.find(getColumn(1).getInt(), getColumn(2).getInt()) == null)
              replay = false;
          }
          if (replay)
            replayRowUpdates(copy, copyLsn, this.activeTxs, this.lowLsn, this.hiLowLsn);
        }
        else if (((copyLsn >= this.lowLsn) && ((!fresh) || (own != null))) || ((source != baseOwner) && ((!fresh) || (own != null))))
        {
          replayRowsTail(copy, copyLsn, this.activeTxs, this.lowLsn, this.hiLowLsn);
        }
      }
      pinned = true;
      return copy;
    }
    catch (Exception exception)
    {
      DataSetException.throwExceptionChain(exception);
      return null;
    }
    finally
    {
      // Flags 0x48 are always cleared. A failed copy is registered with the cache; a returned one
      // gets 0x1000, which isVisible needs before other owners can see it.
      copy.flags &= ~0x48;
      if (!pinned)
      {
        synchronized (blocks)
        {
          blocks.register(copy.size, owner, copy);
        }
      }
      else
        copy.flags |= 0x1000;
    }
  }

  /**
   * True only for the owner's own entries without flag 0x200; entries of other owners give false.
   */
  final boolean isOwnRow(StoreOwner owner, CacheEntry entry)
  {
    if (entry.owner == owner)
      return (entry.flags & 0x200) == 0;
    // Evaluated for no effect; rows of other owners are never treated as own.
    if (entry.owner.owner != null && entry.owner.owner.baseOwner == owner)
    {
    }
    return false;
  }

  /**
   * The owner sees its own entries unless flag 0x40 or 0x02 is set; other owners see an entry only
   * once flag 0x1000 is set.
   */
  final boolean isVisible(StoreOwner owner, CacheEntry entry)
  {
    if (entry.owner == owner)
      return (entry.flags & 0x42) == 0;
    return (entry.flags & 0x1000) != 0;
  }

  /**
   * Runs fetchRow under this reader's lock and then puts back redoRow, position and the current
   * record, since fetchRow moves the cursor and changes heapEntry.
   */
  final synchronized CacheEntry fetchRowLocked(int cacheId, StoreOwner owner, VersionedNode node)
  {
    CacheEntry savedRow = this.redoRow;
    long savedPosition = this.position;
    long savedLsn = this.lsn;
    this.redoRow = null;
    try
    {
      return fetchRow(cacheId, owner, node);
    }
    finally
    {
      this.redoRow = savedRow;
      // When a record was current, it is read again so that the header columns and heapEntry hold
      // it once more. This is skipped when it sits at the log's end or in a file (upper 32 bits)
      // before the first file still present, and a failed read keeps only lsn. position is then
      // restored.
      if (savedLsn != 0L)
      {
        this.position = savedLsn;
        if ((savedPosition == savedLsn) && (savedPosition == this.log.header.endOffset))
          this.lsn = savedLsn;
        else if (this.log.getFirstFile() <= (int) (savedLsn >> 32))
          try
          {
            next();
          }
          catch (Exception exception)
          {
            this.lsn = savedLsn;
          }
        this.position = savedPosition;
      }
    }
  }

  /**
   * Undoes log ops against the private copy row, from startLsn until the position falls below
   * high, then stores the last position reached as the copy's page LSN. A BACKLINK for the block
   * lets the walk jump to an older record.
   */
  private final void replayRowUpdates(CacheEntry row, long startLsn, BlockChain txs, long low, long high)
  {
    long lastLsn = 0L;
    if (startLsn >= high)
    {
      try
      {
        this.redoRow = row;
        // next loads the record into heapEntry; goToLsn then puts position back on it, since next
        // moved it to the following record.
        goToLsn(startLsn);
        next();
        goToLsn(startLsn);
        int sequence = getColumn(2).getInt();
        this.backlinkLsn = 0L;
        do
        {
          int previousSequence = sequence;
          sequence = getColumn(2).getInt();
          // Cleared for each record; undoRecord sets it when an op touches the copy and clears it
          // at a BACKLINK for this block.
          this.partialReplay = false;
          undoRecord(((ColumnCodec) this.columns[5]).position + 3);
          seekNextRecord();
          if (this.position > 0L)
            lastLsn = this.position;
          else
            row.flags |= 0x800;
          if ((this.backlinkLsn != 0L) && (this.partialReplay))
          {
            // A backlink below high means the older ops are outside the range, so the walk stops.
            if (this.backlinkLsn < high)
              break;
            goToLsn(this.backlinkLsn);
            next();
            goToLsn(this.backlinkLsn);
            this.backlinkLsn = 0L;
          }
        }
        while (this.position >= high);
        // The copy's page LSN (bytes 1 to 8) becomes the last position reached.
        if (lastLsn > 0L)
          Packer.packLong(row.data, 1, lastLsn);
        return;
      }
      catch (Throwable exception)
      {
        DataSetException.throwExceptionChain(exception);
      }
      finally
      {
        this.redoRow = null;
      }
    }
  }

  /**
   * Decodes the column from the current record into its shared RowVariant; the result is
   * overwritten by the next call for the same column.
   */
  final Variant getColumn(int index)
  {
    this.columns[index].decodeInto(((ColumnCodec) this.columns[index]).position, this.rowVariants[index]);
    return this.rowVariants[index];
  }

  /**
   * Redoes log ops into the private copy row, from the record after startLsn up to high. The
   * copy's page LSN becomes the LSN of the last record that touched it.
   */
  private final void replayRowsTail(CacheEntry row, long startLsn, BlockChain txs, long low, long high)
  {
    long lastLsn = 0L;
    try
    {
      this.redoRow = row;
      goToLsn(startLsn);
      // The record at startLsn is already in the copy; the second next moves to the first record
      // to redo.
      next();
      int count = 0;
      if ((this.position < high) && (next()) && (this.position <= high))
      {
        boolean more;
        do
        {
          redoRecord(((ColumnCodec) this.columns[5]).position + 3);
          if (this.partialReplay)
            lastLsn = this.lsn;
          if (this.position < high)
            more = next();
          else
            more = false;
        }
        while (more);
      }
      if (lastLsn != 0L)
        Packer.packLong(row.data, 1, lastLsn);
    }
    finally
    {
      this.redoRow = null;
    }
  }

  /**
   * Written under the log lock, so fetchRow and other readers see a consistent range and
   * transaction set.
   */
  final void setRange(BlockChain txs, long low, long high)
  {
    synchronized (this.log)
    {
      this.lowLsn = low;
      this.hiLowLsn = high;
      this.activeTxs = txs;
    }
  }

  /**
   * Returns the lowest marked block and drops the whole bitmap, or -1 when nothing is marked;
   * blocks 70 and 12 marked give 12.
   */
  final int takeChangedBlock()
  {
    if (this.changedBlocks != null)
    {
      this.changedBlocks = null;
      return this.changedRowPosition;
    }
    return -1;
  }

  /**
   * Block 2051 is in group 2, bit 3 of byte 0 (mask 0x08); a missing group means not set.
   */
  final boolean isBlockSet(int block)
  {
    if (this.changedBlocks != null)
    {
      int group = block / 1024;
      if ((this.changedBlocks.length > group) && (this.changedBlocks[group] != null))
      {
        int bit = block - group * 1024;
        int index = bit / 8;
        return (this.changedBlocks[group][index] & 1 << bit % 8) != 0;
      }
    }
    return false;
  }

  /**
   * Marks a block in the bitmap; only readers of a top owner (no parentOwner) record changes.
   */
  final void markBlock(int block)
  {
    if (this.owner.parentOwner == null)
    {
      // Block 5000 gives group 4, bit 904, byte 113 and mask 0x01.
      int group = block / 1024;
      int bit = block - group * 1024;
      int index = bit / 8;
      if (this.changedBlocks == null)
        this.changedRowPosition = block;
      else if (block < this.changedRowPosition)
        this.changedRowPosition = block;
      if ((this.changedBlocks == null) || (this.changedBlocks.length <= group))
      {
        byte[][] groups = new byte[group + 1][];
        if (this.changedBlocks == null)
        {
          // The first mark registers this reader with the stream log; later growth copies the
          // existing group references into a longer array.
          this.connection.dataStore.streamLog.addReader(this);
        }
        else
        {
          System.arraycopy(this.changedBlocks, 0, groups, 0, this.changedBlocks.length);
        }
        this.changedBlocks = groups;
      }
      if (this.changedBlocks[group] == null)
        this.changedBlocks[group] = new byte[128];
      this.changedBlocks[group][index] |= 1 << bit % 8;
    }
  }

  /**
   * Undoes this transaction's records from startLsn back along the PriorLSN chain until the
   * position reaches the savepoint's LSN (or txLsn without one); the record at that stop is not
   * undone. Each undo writes compensating ops through a fresh listener.
   */
  final void rollbackToSavepoint(Savepoint savepoint, long startLsn, boolean physical)
  {
    if (this.listener != null)
      closeListener();
    this.listener = new TxListener(this.owner);
    this.pendingRollback = false;
    try
    {
      // next loads the start record into heapEntry, and goToLsn puts position back so that the
      // loop test and prior start from it.
      goToLsn(startLsn);
      next();
      goToLsn(startLsn);
      this.inRollback = true;
      long stop = this.txLsn;
      if ((savepoint != null) && (savepoint._lsn != 0L))
        stop = savepoint._lsn;
      while ((stop < this.position) && (this.position != 0L))
      {
        int body = ((ColumnCodec) this.columns[5]).position + 3;
        // Physical undo replays stream and page ops backwards in rewindRecord; otherwise
        // undoRecord restores pages and logs compensating ops.
        if (physical)
        {
          this.undoPass = true;
          rewindRecord(body);
          this.undoPass = false;
        }
        else
        {
          undoRecord(body);
        }
        // prior follows the PriorLSN column of the current record; at 0 the chain has ended and
        // the loop stops.
        prior();
      }
    }
    finally
    {
      this.undoPass = false;
      this.scratch = null;
      closeListener();
      this.inRollback = false;
    }
  }

  final boolean isUndoPass()
  {
    return this.undoPass;
  }

  /**
   * Rolls back to the savepoint with preserveLock set for the duration, then decides what to
   * flush.
   */
  final void rollbackAndFlush(Savepoint savepoint, long startLsn, boolean physical, boolean preserveLock)
  {
    try
    {
      this.preserveLock = preserveLock;
      rollbackToSavepoint(savepoint, startLsn, physical);
      // An undo by keys with no snapshot range ends the transaction: its compensation records are
      // flushed and COMMIT is appended.
      if ((!physical) && (this.hiLowLsn == 0L))
      {
        flush();
        writeCommit();
      }
      else if (savepoint != null)
      {
        // An undo by keys to a savepoint leaves the transaction going: the records it wrote are
        // flushed, so that a later rollback, which starts at the last flushed record, undoes them
        // all, not the first ops of an entry's undo (its prefix, op 35) without the rest.
        flush();
      }
    }
    finally
    {
      this.preserveLock = false;
    }
  }

  final boolean checkRecord()
  {
    // The condition has no effect; the result is always true.
    if ((this.rowEntry != this.ownerOid) && (this.buffer[this.ownerOid] == 21) && (this.rowEntry != this.ownerOid + 13 + 3))
    {
    }
    return true;
  }

  /**
   * Names used by the dumps; codes without a name (26 and any outside 1 to 45) give null.
   */
  private static String opName(int op)
  {
    switch (op)
    {
    case 1:
      return "INSERT";
    case 2:
      return "DELETE";
    case 3:
      return "SET";
    case 4:
      return "CLEAR";
    case 5:
      return "ALLOC_BLOCK";
    case 6:
      return "DELETE_BLOCK";
    case 7:
      return "INC_COVER_COUNT";
    case 8:
      return "UPDATE_BYTE";
    case 9:
      return "UPDATE_SHORT";
    case 10:
      return "UPDATE_INT";
    case 11:
      return "LOG_UPDATE_LONG";
    case 12:
      return "ACTION_COMPLETE";
    case 13:
      return "INC_ROWCOUNT";
    case 14:
      return "DEC_ROWCOUNT";
    case 15:
      return "INC_NEXTROW";
    case 16:
      return "DEC_NEXTROW";
    case 17:
      return "ADDKEY";
    case 18:
      return "DELETEKEY";
    case 19:
      return "FIXED_UPDATEKEY";
    case 20:
      return "NAME";
    case 21:
      return "BACKLINK";
    case 22:
      return "CHECK";
    case 23:
      return "COMMIT";
    case 24:
      return "BACKLENGTH";
    case 25:
      return "STREAMLOCK";
    case 27:
      return "XA_FORGET";
    case 28:
      return "XA_HEURISTIC_COMMIT";
    case 29:
      return "XA_HEURISTIC_ROLLBACK";
    case 30:
      return "LOG_INSERT";
    case 31:
      return "LOG_DELETE";
    case 32:
      return "LOG_UPDATE";
    case 33:
      return "LOG_PREFIX_INSERT";
    case 34:
      return "LOG_PREFIX_DELETE";
    case 35:
      return "LOG_PREFIX";
    case 36:
      return "LOG_APPEND_BLOCK";
    case 37:
      return "LOG_PHYS_UNDO";
    case 38:
      return "LOG_FILE_WRITE";
    case 39:
      return "LOG_NEW_STREAM";
    case 40:
      return "XA_END";
    case 41:
      return "XA_PREPARE";
    case 42:
      return "XA_COMMIT";
    case 43:
      return "XA_ROLLBACK";
    case 44:
      return "ROWLOCK";
    case 45:
      return "LOG_UPDATE_INT";
    default:
      return null;
    }
  }

  private static String opNameAt(byte[] data, int offset)
  {
    return opName(data[offset] & 0xFF);
  }

  /**
   * Returns the byte length of the op at offset. ASCII-packed numbers take (first byte & 0x1F) + 1
   * bytes, so an op 30 whose first packed byte is 0x02 is 1 + 3 = 4 bytes long. An op code not
   * listed gives 0.
   */
  private final int recordLength(byte[] data, int offset)
  {
    switch (data[offset] & 0xFF)
    {
    case 1:
    case 2:
    case 3:
    case 4:
      // Ops 1 to 4: 9 header bytes plus the data length stored at +5.
      return Packer.unpackShort(data, offset + 1 + 4) + 9;
    case 5:
    case 6:
      return 5;
    case 7:
      if (this.longOffsets)
        return 7 + (data[offset + 7] & 0x1F) + 1;
      return 11;
    case 8:
      return 9;
    case 9:
      return 11;
    case 10:
    case 45:
      return 15;
    case 11:
      return 23;
    case 12:
      return 1;
    case 13:
    case 14:
    case 15:
    case 16:
      return 5;
    case 17:
    case 18:
      // ADDKEY and DELETEKEY: op, block, 2-byte key length, key.
      return Packer.unpackShort(data, offset + 1 + 4) + 7;
    case 19:
      // FIXED_UPDATEKEY: 13 header bytes, the key, and both data halves, whose total is stored at
      // +7.
      return 13 + Packer.unpackShort(data, offset + 1 + 4) + Packer.unpackShort(data, offset + 1 + 4 + 2);
    case 20:
      // NAME: op, 2-byte length, encoded text.
      return Packer.unpackShort(data, offset + 1) + 3;
    case 21:
      return 13;
    case 22:
      return 7 + Packer.unpackShort(data, offset + 1 + 4);
    case 23:
      return 1;
    case 24:
      return 3;
    case 25:
    {
      // STREAMLOCK: three packed ints, a mark byte, then a 2-byte text length and the text, as
      // writeNamedRecord lays it out.
      int pos = 1;
      pos += (data[offset + pos] & 0x1F) + 1;
      pos += (data[offset + pos] & 0x1F) + 1;
      pos += (data[offset + pos] & 0x1F) + 1;
      pos++;
      return pos + Packer.unpackShort(data, offset + pos) + 2;
    }
    case 27:
    case 28:
    case 29:
    case 40:
    case 42:
    case 43:
      // XA records: op, 2-byte xid length, xid bytes.
      return 3 + Packer.unpackShort(data, offset + 3 - 2);
    case 30:
      return 1 + (data[offset + 1] & 0x1F) + 1;
    case 31:
    case 34:
      return 1 + (data[offset + 1] & 0x1F) + 1;
    case 32:
    {
      int pos = 1;
      pos += (data[offset + pos] & 0x1F) + 1;
      pos += (data[offset + pos] & 0x1F) + 1;
      pos++;
      return pos + ((data[offset + pos] & 0x1F) + 1);
    }
    case 33:
    {
      int start = offset;
      offset++;
      int pos = offset + ((data[offset] & 0x1F) + 1);
      return pos + ((data[pos] & 0xFF) + 1) - start;
    }
    case 35:
      // LOG_PREFIX: op, length byte, prefix bytes.
      return 2 + (data[offset + 1] & 0xFF);
    case 36:
    {
      int start = offset;
      offset++;
      int pos = offset + ((data[offset] & 0x1F) + 1);
      return pos + ((data[pos] & 0x1F) + 1) - start;
    }
    case 37:
      return 1;
    case 38:
    {
      int pos = 1;
      pos += (data[offset + pos] & 0x1F) + 1;
      pos += (data[offset + pos] & 0x1F) + 1;
      return pos + ((data[offset + pos] & 0x1F) + 1);
    }
    case 39:
      return 1;
    case 41:
      // XA_PREPARE carries one extra byte after the xid: the session state written by
      // writeAuxRecord.
      return 4 + Packer.unpackShort(data, offset + 3 - 2);
    case 44:
      return 1 + ((data[offset + 1] & 0x1F) + 1) + 1;
    default:
      return 0;
    }
  }

  /**
   * Returns the cached row for a block: with redoRow set only that copy can match, and other
   * blocks give null so their ops are skipped.
   */
  private final CacheEntry findRow(int cacheId)
  {
    if (this.redoRow != null)
    {
      if (cacheId == this.redoRow.cacheId)
        return this.redoRow;
      return null;
    }
    CacheEntry row;
    synchronized (this.listener)
    {
      // With a connection and a store version above 66, the block is touched before the listener
      // attaches it.
      if ((this.connection != null) && (this.owner.storeFile.getVersion() > 66))
        this.owner.touchBlock(cacheId);
      row = this.listener.attach(this.owner, cacheId);
    }
    return row;
  }

  /**
   * Returns the block number at +1 for ops that carry one, or -1.
   */
  private static final int blockNumberAt(byte[] data, int offset)
  {
    switch (data[offset] & 0xFF)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 13:
    case 14:
    case 15:
    case 16:
    case 19:
    case 22:
    case 45:
      return DbxFieldPacker.unpackInt(data, offset + 1);
    default:
      return -1;
    }
  }

  /**
   * Returns the row that the op at offset changes, or null for ops without a page target.
   */
  private final CacheEntry rowAt(byte[] data, int offset)
  {
    switch (data[offset] & 0xFF)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 13:
    case 14:
    case 15:
    case 16:
    case 45:
      break;
    case 19:
    case 22:
      // FIXED_UPDATEKEY and CHECK get a row only during recovery; outside it undoRecord finds
      // FIXED_UPDATEKEY targets itself.
      if (!this.recovering)
        return null;
      break;
    default:
      return null;
    }
    return findRow(DbxFieldPacker.unpackInt(data, offset + 1));
  }

  /**
   * Only rows from the listener are given back; a private redoRow copy stays with the replay that
   * set it.
   */
  private final void releaseRow(CacheEntry row)
  {
    if ((row != null) && (this.redoRow == null))
      this.listener.release(row, this.owner);
  }

  /**
   * Applies a FIXED_UPDATEKEY: op, block (4), key length, doubled data length, key slot and page
   * offset (2 bytes each), the key, then old and new data. Redo copies the new half and undo the
   * old. With key 6 and length field 8, old data starts at +19 and new data at +23.
   */
  private final void applyBlockUpdate(CacheEntry row, int offset, boolean locate, boolean redo)
  {
    short keyLength = Packer.unpackShort(this.heapEntry, offset + 1 + 4);
    int dataLength = Packer.unpackShort(this.heapEntry, offset + 1 + 4 + 2) / 2;
    short keySlot = Packer.unpackShort(this.heapEntry, offset + 1 + 4 + 2 + 2);
    short storedOffset = Packer.unpackShort(this.heapEntry, offset + 1 + 4 + 2 + 2 + 2);
    int source = offset + 13 + keyLength;
    int keyStart = offset + 13;
    if (redo)
      source += dataLength;
    ConnectionBinding workspace;
    // Undo during normal logging first writes a compensating FIXED_UPDATEKEY through the
    // connection's workspace log.
    if ((isLogging()) && (!redo))
      workspace = this.connection.workspaceLink;
    else
      workspace = null;
    synchronized (this.owner.keyIndex)
    {
      int target;
      if (locate)
      {
        StoreRowState index = this.owner.keyIndex;
        DataStoreRowCursor cursor = index.keyCursor;
        // The undo by page offsets may have changed the key index's pages under it: it reads them
        // anew (page end, entry position, row count) before it is searched.
        index.reload(0);
        cursor.clearBuffer();
        cursor.setKey(true, this.heapEntry, keyStart, keyLength);
        // Only a find result of 513 goes on to update a page; any other result runs find again and
        // returns without changing anything.
        if (index.find(cursor) != 513)
        {
          index.find(cursor);
          return;
        }
        ((Cursor) cursor).accessor.expandPrefix(keySlot, 0);
        // The target offset and the page come from the key cursor after its prefix is expanded at
        // the key slot.
        target = ((ColumnDescriptor) ((Cursor) cursor).accessor).index;
        row = index.pageStream.page;
      }
      else
      {
        target = storedOffset;
      }
      if (workspace != null)
      {
        row.markOwnerFlags();
        // The compensation carries the current bytes at the target as its old half and the bytes
        // about to be copied as its new half.
        writeBlockCopy(this.heapEntry, keyStart, keyLength, row, target, keySlot, dataLength);
        writeRawBytes(row.data, target, dataLength);
        writeRawBytes(this.heapEntry, source, dataLength);
        workspace.log.flush();
      }
      System.arraycopy(this.heapEntry, source, row.data, target, dataLength);
    }
  }

  /**
   * Redoes the ops of the current record body from offset to recordEnd, first to last, recursing
   * after each op. Page ops run only when the page is older than the record; transaction and XA
   * ops update redoTxs.
   */
  private final void redoRecord(int offset)
  {
    byte[] data = this.heapEntry;
    int length = recordLength(data, offset);
    CacheEntry row = rowAt(data, offset);
    int op = data[offset] & 0xFF;
    try
    {
      if (row != null)
      {
        int rowId = row.cacheId;
        long rowLsn = Packer.unpackLong(row.data, 1);
        // During recovery the highest page LSN seen is tracked so that recoverFrom can reposition
        // afterwards.
        if (this.inRedo)
          trackLsn(rowLsn, row);
        LogEntry entry;
        // A CHECK (op 22) during redo names its transaction sys.CheckPoint, and removeCheckpoints
        // drops it once redo ends.
        if ((op == 22) && (this.inRedo) && (this.redoTxs != null) && ((entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt())) != null))
          entry.name = "sys.CheckPoint";
        // A page LSN at or above the record's LSN means the page already holds this op; a page at
        // 0x500 skips a record at 0x480.
        if ((this.redoRow != null) || (rowLsn < this.lsn))
        {
          this.partialReplay = true;
          switch (op)
          {
          case 1:
          {
            int dataLength = length - 9;
            int target = readOffset(data, offset);
            short used = Packer.unpackShort(row.data, 17);
            // INSERT shifts the bytes from the target right by the data length (the page's last
            // byte stays put), copies the data in and raises the used count stored at byte 17.
            System.arraycopy(row.data, target, row.data, target + dataLength, row.data.length - 1 - target - dataLength);
            System.arraycopy(data, offset + 9, row.data, target, dataLength);
            Packer.packShort(row.data, 17, used + dataLength);
            break;
          }
          case 2:
          {
            int dataLength = length - 9;
            int target = readOffset(data, offset);
            short used = Packer.unpackShort(row.data, 17);
            // DELETE shifts the bytes after the removed range left and lowers the used count at
            // byte 17.
            System.arraycopy(row.data, target + dataLength, row.data, target, row.data.length - 1 - target - dataLength);
            Packer.packShort(row.data, 17, used - dataLength);
            break;
          }
          case 3:
          {
            int dataLength = length - 9;
            int target = readOffset(data, offset);
            System.arraycopy(data, offset + 9, row.data, target, dataLength);
            break;
          }
          case 7:
          {
            short field = Packer.unpackShort(data, offset + 1 + 4);
            long count = readCount(data, offset);
            addToField(row.data, field, count);
            break;
          }
          case 8:
          {
            short field = Packer.unpackShort(data, offset + 1 + 4);
            byte value = data[offset + 1 + 4 + 2 + 1];
            // UPDATE ops apply the new value, the second of each old/new pair.
            row.data[field] = value;
            break;
          }
          case 9:
          {
            short field = Packer.unpackShort(data, offset + 1 + 4);
            short value = Packer.unpackShort(data, offset + 1 + 4 + 2 + 2);
            Packer.packShort(row.data, field, value);
            break;
          }
          case 10:
          case 45:
          {
            short field = Packer.unpackShort(data, offset + 1 + 4);
            int value = DbxFieldPacker.unpackInt(data, offset + 1 + 4 + 2 + 4);
            DbxFieldPacker.packInt(row.data, field, value);
            break;
          }
          case 11:
          {
            short field = Packer.unpackShort(data, offset + 1 + 4);
            long value = Packer.unpackLong(data, offset + 1 + 4 + 2 + 8);
            Packer.packLong(row.data, field, value);
            break;
          }
          case 13:
            addToRowField(row, 1);
            break;
          case 14:
            addToRowField(row, -1);
            break;
          case 15:
          {
            long nextRow = Packer.unpackLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets));
            Packer.packLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets), nextRow + 1L);
            break;
          }
          case 16:
          {
            long nextRow = Packer.unpackLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets));
            Packer.packLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets), nextRow - 1L);
            break;
          }
          case 19:
            applyBlockUpdate(row, offset, false, true);
            break;
          case 22:
            if ((!this.inRedo) && (this.redoRow == null))
              break;
            // CHECK holds a page image from byte 1 on; it is applied only during redo or to a
            // private copy.
            System.arraycopy(data, offset + 7, row.data, 1, length - 7);
            break;
          default:
            break;
          }
          if ((this.redoRow == null) && (row != null))
          {
            // The row joins cursorHead, so flushDirtyRows releases it with this record's LSN.
            row.markOwnerFlags();
            markRowDirty(row);
          }
        }
      }
      else
      {
        switch (op)
        {
        case 5:
        {
          int block = DbxFieldPacker.unpackInt(data, offset + 1);
          // Block allocation is redone only for the store itself, not for a private copy.
          if (this.redoRow == null)
            this.owner.redoBlockAlloc(this, block, this.lsn, true);
          break;
        }
        case 6:
        {
          int block = DbxFieldPacker.unpackInt(data, offset + 1);
          if (this.redoRow == null)
            this.owner.redoBlockAlloc(this, block, this.lsn, false);
          break;
        }
        case 20:
        {
          LogEntry entry;
          if ((this.redoTxs != null) && ((entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt())) != null))
            entry.name = readName(data, offset);
          break;
        }
        case 23:
          if ((this.redoRow == null) && (this.redoTxs != null))
          {
            LogEntry entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt());
            // COMMIT drops a plain transaction; an entry holding an XA opcode stays for
            // completeTxs.
            if ((entry != null) && (entry.opcode == 0))
              this.redoTxs.removeByKey(getColumn(1).getInt(), getColumn(2).getInt());
          }
          break;
        case 25:
        case 44:
        {
          LogEntry entry;
          if ((this.redoTxs != null) && ((entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt())) != null))
          {
            int pos = offset + 1;
            if (op == 44)
            {
              RowLocator locator = new RowLocator();
              locator.rowId = DbxFieldPacker.unpackAsciiInt(data, pos);
              int flagPos = pos + ((data[pos] & 0x1F) + 1);
              locator.outcome = (data[flagPos] & 1) == 1;
              flagPos++;
              entry.operations.addElement(locator);
              break;
            }
            // STREAMLOCK is decoded in the order writeNamedRecord wrote it, and its DirEntry is
            // added to the entry's operations.
            if (entry.operations == null)
              entry.operations = new Vector<>();
            int type = DbxFieldPacker.unpackAsciiInt(data, pos);
            int flagsPos = pos + ((data[pos] & 0x1F) + 1);
            int flags = DbxFieldPacker.unpackAsciiInt(data, flagsPos);
            int refsPos = flagsPos + ((data[flagsPos] & 0x1F) + 1);
            int refs = DbxFieldPacker.unpackAsciiInt(data, refsPos);
            int markPos = refsPos + ((data[refsPos] & 0x1F) + 1);
            boolean marked = (data[markPos] & 1) == 1;
            markPos++;
            short textLength = Packer.unpackShort(data, markPos);
            markPos += 2;
            this.decoder.decode(data, markPos, textLength);
            DirEntry dirEntry = new DirEntry(this.decoder.getDecodedString(), type);
            dirEntry.marked = marked;
            dirEntry.flags = flags;
            dirEntry.refs = refs;
            entry.operations.addElement(dirEntry);
          }
          break;
        }
        case 27:
        case 42:
        case 43:
        {
          LogEntry entry;
          if ((this.redoTxs != null) && ((entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt())) != null))
          {
            // XA forget, commit or rollback ends the branch, so both the entry and any duplicate
            // of it leave the chain.
            readXaRecord(entry, offset);
            LogEntry branch = this.redoTxs.findDuplicate(entry);
            if (branch != null)
              this.redoTxs.removeNode(branch);
            this.redoTxs.removeNode(entry);
          }
          break;
        }
        case 28:
        case 29:
        case 41:
        {
          LogEntry entry;
          if ((this.redoTxs != null) && ((entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt())) != null))
          {
            int pos = readXaRecord(entry, offset);
            LogEntry branch = this.redoTxs.findDuplicate(entry);
            // A prepare or heuristic outcome takes its branch out of the list and keeps it linked
            // through entry.previous. rollbackChain follows that link later.
            if (branch != null)
              this.redoTxs.removeNode(branch);
            if (op == 41)
            {
              // A prepare keeps the session state byte that writeAuxRecord placed after the xid.
              entry.outcome = data[pos];
              pos++;
            }
            entry.previous = branch;
          }
          break;
        }
        case 37:
        {
          LogEntry entry;
          if ((this.redoTxs != null) && ((entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt())) != null))
            entry.compressed = true;
          break;
        }
        case 40:
        {
          // XA_END keeps the entry and links a duplicate branch behind it through previous.
          LogEntry entry;
          if ((this.redoTxs != null) && ((entry = this.redoTxs.find(getColumn(1).getInt(), getColumn(2).getInt())) != null))
          {
            readXaRecord(entry, offset);
            LogEntry branch = this.redoTxs.findDuplicate(entry);
            if (branch != null)
            {
              this.redoTxs.removeNode(branch);
              entry.previous = branch;
            }
          }
          break;
        }
        default:
          break;
        }
      }
    }
    finally
    {
      // Each row is released before the next op is handled.
      releaseRow(row);
    }
    int nextOffset = offset + length;
    if (nextOffset < this.recordEnd)
      redoRecord(nextOffset);
  }

  /**
   * Raises the owner's redoLsn to the row's page LSN during redo, except for rows with flag 0x200
   * or 0x004.
   */
  final void trackLsn(long rowLsn, CacheEntry row)
  {
    if ((this.inRedo) && (rowLsn > ((StoreOwner) this.owner).redoLsn) && ((row.flags & 0x204) == 0))
      ((StoreOwner) this.owner).redoLsn = rowLsn;
  }

  /**
   * Reads an XA op into the entry: opcode, PriorLSN as undoLsn and the xid bytes. Returns the
   * offset after the xid, where a prepare's outcome byte sits.
   */
  private final int readXaRecord(LogEntry entry, int offset)
  {
    byte[] data = this.heapEntry;
    int start = offset;
    entry.opcode = data[offset] & 0xFF;
    int pos = offset + 1;
    entry.undoLsn = getColumn(4).getLong();
    short length = Packer.unpackShort(data, pos);
    pos += 2;
    byte[] xaData = new byte[length];
    System.arraycopy(data, pos, xaData, 0, length);
    entry.xidBytes = xaData;
    return pos + length;
  }

  /**
   * NAME text: 2-byte length at +1, encoded bytes from +3.
   */
  private final String readName(byte[] data, int offset)
  {
    short length = Packer.unpackShort(data, offset + 1);
    this.decoder.decode(data, offset + 1 + 2, length);
    return this.decoder.getDecodedString();
  }

  /**
   * Undoes the ops of the current record body from offset to recordEnd. The recursion comes first,
   * so the last op is undone first. Each page op also logs its compensation when isLogging holds.
   */
  private final void undoRecord(int offset)
  {
    byte[] data = this.heapEntry;
    int length = recordLength(data, offset);
    if (offset + length < this.recordEnd)
      undoRecord(offset + length);
    CacheEntry row = rowAt(data, offset);
    int op = data[offset] & 0xFF;
    // ACTION_COMPLETE marks an action boundary: during resolution before the second pass, or when
    // physical undo is skipped, undoing stops there with error 6023; otherwise the boundary is
    // logged again.
    if ((op == 12) && (this.redoRow == null))
    {
      this.pendingRollback = true;
      this.ignoreBlockOps = false;
      if ((!this.resolveComplete) && ((this.resolvingTx) || (this.skipPhysUndo)))
        throw new TxException(6023, null);
      writeActionComplete();
    }
    try
    {
      if ((this.redoRow != null) && (row != null))
        this.partialReplay = true;
      // After a boundary has been crossed, a FIXED_UPDATEKEY target is found by key, so the
      // attached row is released first.
      if ((op == 19) && (this.pendingRollback))
      {
        if (row != null)
        {
          releaseRow(row);
          row = null;
        }
        applyBlockUpdate(row, offset, true, false);
      }
      else if (row != null)
      {
        switch (op)
        {
        case 1:
        {
          row.markOwnerFlags();
          int dataLength = length - 9;
          int target = readOffset(data, offset);
          // Undoing an INSERT logs a DELETE of the bytes still on the page before removing them;
          // used 200, target 100 and 20 bytes move bytes 120 to 199 down to 100 and leave used at
          // 180.
          if (isLogging())
            writeDelete(row, target, dataLength);
          short used = Packer.unpackShort(row.data, 17);
          if (target + dataLength > used)
            this.log.reportCorruption();
          System.arraycopy(row.data, target + dataLength, row.data, target, used - (target + dataLength));
          Packer.packShort(row.data, 17, used - dataLength);
          break;
        }
        case 2:
        {
          row.markOwnerFlags();
          int dataLength = length - 9;
          int target = readOffset(data, offset);
          short used = Packer.unpackShort(row.data, 17);
          // The condition has no effect.
          if ((used >= target) && (row.data.length <= dataLength + used))
          {
          }
          // Undoing a DELETE reopens the gap, copies the saved bytes back from the record and then
          // logs an INSERT of them.
          System.arraycopy(row.data, target, row.data, target + dataLength, used - target);
          System.arraycopy(data, offset + 9, row.data, target, dataLength);
          Packer.packShort(row.data, 17, used + dataLength);
          if (isLogging())
            writeInsert(row, target, dataLength);
          break;
        }
        case 3:
          // A SET is only answered with a CLEAR of the current bytes; the page stays as it is.
          saveUndoImage(row, offset, length, isLogging());
          break;
        case 4:
          // A CLEAR carries old bytes, which are copied back and logged as a SET.
          applyImage(row, offset, length, isLogging());
          break;
        case 7:
        {
          row.markOwnerFlags();
          short field = Packer.unpackShort(data, offset + 1 + 4);
          // The count is subtracted, and the compensation logs it as a negative increment.
          long count = readCount(data, offset);
          if (isLogging())
            writeIncCoverCount(row, field, -count);
          addToField(row.data, field, -count);
          break;
        }
        case 8:
        {
          row.markOwnerFlags();
          short field = Packer.unpackShort(data, offset + 1 + 4);
          // The old byte sits at +7; the current byte goes into the compensation as its old value.
          byte value = data[offset + 1 + 4 + 2];
          if (isLogging())
            writeUpdateByte(row, field, value);
          row.data[field] = value;
          break;
        }
        case 9:
        {
          row.markOwnerFlags();
          short field = Packer.unpackShort(data, offset + 1 + 4);
          short value = Packer.unpackShort(data, offset + 1 + 4 + 2);
          if (isLogging())
            writeUpdateShort(row, field, value);
          Packer.packShort(row.data, field, value);
          break;
        }
        case 10:
        case 45:
        {
          row.markOwnerFlags();
          short field = Packer.unpackShort(data, offset + 1 + 4);
          int value = DbxFieldPacker.unpackInt(data, offset + 1 + 4 + 2);
          if (isLogging())
          {
            // LOG_UPDATE_INT is compensated with both the current and the restored value.
            if (op == 45)
              writeLogUpdateInt(row, field, DbxFieldPacker.unpackInt(row.data, field), value);
            else
              writeUpdateInt(row, field, value);
          }
          DbxFieldPacker.packInt(row.data, field, value);
          break;
        }
        case 11:
        {
          row.markOwnerFlags();
          short field = Packer.unpackShort(data, offset + 1 + 4);
          long value = Packer.unpackLong(data, offset + 1 + 4 + 2);
          if (isLogging())
            writeUpdateLong(row, field, value);
          Packer.packLong(row.data, field, value);
          break;
        }
        case 13:
          row.markOwnerFlags();
          // Row count and next-row ops are undone by their opposite op, logged before the page
          // changes.
          if (isLogging())
            writeDecRowCount(row);
          addToRowField(row, -1);
          break;
        case 14:
          row.markOwnerFlags();
          if (isLogging())
            writeIncRowCount(row);
          addToRowField(row, 1);
          break;
        case 15:
        {
          row.markOwnerFlags();
          if (isLogging())
            writeDecNextRow(row);
          long nextRow = Packer.unpackLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets));
          Packer.packLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets), nextRow - 1L);
          break;
        }
        case 16:
        {
          row.markOwnerFlags();
          if (isLogging())
            writeIncNextRow(row);
          long nextRow = Packer.unpackLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets));
          Packer.packLong(row.data, StoreRowState.baseRowIdOffset(this.longOffsets), nextRow + 1L);
          break;
        }
        case 19:
          applyBlockUpdate(row, offset, false, false);
          break;
        default:
          break;
        }
      }
      else if (!this.ignoreBlockOps)
      {
        switch (op)
        {
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
          break;
        default:
        {
          // The block is read only for the ops that use it, as the redo does: a full record ends
          // at heapEntry's last byte, after a shorter op (the BACKLENGTH every record ends with).
          int block = (op == 5) || (op == 6) || (op == 21) ? DbxFieldPacker.unpackInt(data, offset + 1) : -1;
          // For replay-only owners the block ops change nothing; they only steer replayRowUpdates
          // through partialReplay and backlinkLsn.
          if (this.owner.replayOnly)
          {
            switch (op)
            {
            case 5:
            case 6:
              if ((this.redoRow != null) && (this.owner.blockIdFor(block) == this.redoRow.cacheId))
                this.partialReplay = true;
              break;
            case 21:
              if ((this.redoRow != null) && (this.redoRow.cacheId == block))
              {
                // The BACKLINK gives the older LSN of this block, so the backwards walk can jump
                // there.
                this.backlinkLsn = Packer.unpackLong(data, offset + 1 + 4);
                this.partialReplay = false;
              }
              break;
            default:
              break;
            }
            break;
          }
          switch (op)
          {
          case 5:
            // Allocation changes are undone in the owner, logged through the workspace link when
            // logging.
            this.owner.undoAllocBlock(block, isLogging() ? this.connection.workspaceLink : null);
            break;
          case 6:
            this.owner.undoDeleteBlock(block, isLogging() ? this.connection.workspaceLink : null);
            if (this.redoRow == null)
            {
              // After a delete is undone, the block's cached row is attached and marked clean; the
              // finally block releases it.
              row = findRow(block);
              row.markClean();
            }
            break;
          default:
            break;
          }
          break;
        }
        }
      }
    }
    finally
    {
      releaseRow(row);
    }
  }

  /**
   * Adds delta to a count field: six bytes with long offsets, otherwise a 4-byte int.
   */
  private final void addToField(byte[] data, int field, long delta)
  {
    if (this.longOffsets)
      Packer.packSixByteLong(data, field, Packer.unpackSixByteLong(data, field) + delta);
    else
      DbxFieldPacker.packInt(data, field, DbxFieldPacker.unpackInt(data, field) + (int) delta);
  }

  private long readCount(byte[] data, int offset)
  {
    if (this.longOffsets)
      return DbxFieldPacker.unpackAsciiLong(data, offset + 1 + 4 + 2);
    return DbxFieldPacker.unpackInt(data, offset + 1 + 4 + 2);
  }

  /**
   * Row count: low 32 bits at countOffset and, with long offsets, high 32 bits at byte 19; low
   * 0xFFFFFFFF plus 1 gives low 0 and high 1.
   */
  private final void addToRowField(CacheEntry row, int delta)
  {
    long count = DbxFieldPacker.unpackInt(row.data, StoreRowState.countOffset(this.longOffsets)) & 0xFFFFFFFFL;
    if (this.longOffsets)
      count |= (long) DbxFieldPacker.unpackInt(row.data, 19) << 32;
    long updated = count + delta;
    DbxFieldPacker.packInt(row.data, StoreRowState.countOffset(this.longOffsets), (int) updated);
    if (this.longOffsets)
      DbxFieldPacker.packInt(row.data, 19, (int) (updated >> 32));
  }

  /**
   * Logs a CLEAR holding the page's current bytes at the op's offset; the page itself is not
   * changed.
   */
  private final void saveUndoImage(CacheEntry row, int offset, int length, boolean logging)
  {
    row.markOwnerFlags();
    int dataLength = length - 9;
    int target = readOffset(this.heapEntry, offset);
    if (logging)
      writeClear(row, target, dataLength);
  }

  /**
   * Copies the record's bytes into the page and, when logging, logs a SET of them.
   */
  private final void applyImage(CacheEntry row, int offset, int length, boolean logging)
  {
    row.markOwnerFlags();
    int dataLength = length - 9;
    int target = readOffset(this.heapEntry, offset);
    System.arraycopy(this.heapEntry, offset + 9, row.data, target, dataLength);
    if (logging)
      writeSet(row, target, dataLength);
  }

  /**
   * Physically undoes the ops of the current record body, last to first. A stream op handled
   * earlier in this walk leaves pendingOp or pendingWrite, and the next page op handled feeds its
   * bytes to the matching stream log undo.
   */
  private final void rewindRecord(int offset)
  {
    int length = recordLength(this.heapEntry, offset);
    if (offset + length < this.recordEnd)
      rewindRecord(offset + length);
    int op = this.heapEntry[offset] & 0xFF;
    switch (op)
    {
    case 1:
      if (this.pendingOp == 30)
      {
        int dataLength = length - 9;
        this.pendingOp = 0;
        // After a LOG_INSERT, the inserted bytes minus their 2-byte prefix are handed to
        // undoInsert.
        this.connection.dataStore.streamLog.undoInsert(this.connection, this.fileId, this.heapEntry, offset + 9 + 2, dataLength - 2);
        break;
      }
      if (this.pendingOp == 33)
      {
        this.pendingOp = 0;
        short dataLength = Packer.unpackShort(this.heapEntry, offset + 9);
        // After a LOG_PREFIX_INSERT, the data is appended behind the blob name bytes already in
        // scratch and undone as one insert.
        ensureScratch(dataLength + this.nameLength);
        System.arraycopy(this.heapEntry, offset + 9 + 3, this.scratch, this.nameLength, dataLength);
        this.connection.dataStore.streamLog.undoInsert(this.connection, this.fileId, this.scratch, 0, this.nameLength + dataLength);
        break;
      }
      if (this.pendingWrite != null)
        this.pendingWrite.length += length - 9;
      break;
    case 2:
      if (this.pendingOp == 31)
      {
        this.pendingOp = 0;
        // After a LOG_DELETE, the deleted bytes, with their 2-byte length at +9, are handed to
        // undoDelete.
        this.connection.dataStore.streamLog.undoDelete(this.connection, this.fileId, this.heapEntry, offset + 9 + 2, Packer.unpackShort(this.heapEntry, offset + 9));
        break;
      }
      if (this.pendingOp == 34)
      {
        this.pendingOp = 0;
        // After a LOG_PREFIX_DELETE, the bytes are kept at the start of scratch for the LOG_PREFIX
        // handled next.
        this.pendingLength = Packer.unpackShort(this.heapEntry, offset + 9);
        ensureScratch(this.pendingLength);
        System.arraycopy(this.heapEntry, offset + 9 + 3, this.scratch, 0, this.pendingLength);
        break;
      }
      if (this.pendingWrite != null)
      {
        int dataLength = length - 9;
        offset += 9;
        this.pendingWrite.length -= dataLength;
        // For a pending LOG_UPDATE, flag 2 takes the first DELETE as its new data and flag 1 the
        // next as its old data; once all flags are clear the update is undone.
        if ((this.pendingWrite.flags & 2) != 0)
        {
          this.pendingWrite.newData = new byte[dataLength];
          System.arraycopy(this.heapEntry, offset, this.pendingWrite.newData, 0, dataLength);
          this.pendingWrite.flags &= ~2;
        }
        else if ((this.pendingWrite.flags & 1) != 0)
        {
          this.pendingWrite.oldData = new byte[dataLength];
          System.arraycopy(this.heapEntry, offset, this.pendingWrite.oldData, 0, dataLength);
          this.pendingWrite.flags &= ~1;
        }
        if (this.pendingWrite.flags == 0)
        {
          PendingWrite write = this.pendingWrite;
          this.pendingWrite = null;
          this.connection.dataStore.streamLog.undoUpdate(this.connection, write);
        }
      }
      break;
    case 3:
    case 4:
      if (this.pendingOp == 38)
      {
        int dataLength = length - 9;
        this.pendingOp = 0;
        // After a LOG_FILE_WRITE, a SET passes no bytes and a CLEAR passes its old bytes to
        // undoWrite.
        this.connection.dataStore.streamLog.undoWrite(this.connection, this.fileId, op == 3 ? null : this.heapEntry, offset + 9, dataLength, this.blockId, this.lsnOffset);
      }
      break;
    case 5:
      if (this.pendingOp == 39)
      {
        this.pendingOp = 0;
        ConnectionBinding workspace;
        if (this.owner.parentOwner == null)
          workspace = this.connection.workspaceLink;
        else
          workspace = null;
        // After a LOG_NEW_STREAM, ALLOC_BLOCK gives the block of the new stream; the workspace
        // link is used only for a top owner.
        this.owner.redoNewStream(workspace, DbxFieldPacker.unpackInt(this.heapEntry, offset + 1));
      }
      break;
    case 9:
      if (this.pendingWrite != null)
      {
        // For a pending LOG_UPDATE, flag 4 skips one UPDATE_SHORT and flag 8 takes its old value
        // (+7) as the update's offset.
        if ((this.pendingWrite.flags & 4) != 0)
        {
          this.pendingWrite.flags &= ~4;
          break;
        }
        if ((this.pendingWrite.flags & 8) != 0)
        {
          offset += 7;
          this.pendingWrite.offset = Packer.unpackShort(this.heapEntry, offset);
          this.pendingWrite.flags &= ~8;
        }
      }
      break;
    // Op 11, a table's next row id, is not set back: the blob chunks the undone work took ids from
    // it for stay in the table's blob stream (nothing takes a chunk out), and blobs given those ids
    // again would be appended after them, out of key order.
    case 19:
      applyBlockUpdate((CacheEntry) null, offset, true, false);
      break;
    case 30:
      this.pendingOp = 30;
      readFileId(offset);
      break;
    case 31:
    case 34:
      this.pendingOp = op;
      readFileId(offset);
      break;
    case 32:
    {
      offset++;
      this.pendingWrite = new PendingWrite();
      this.pendingWrite.fileId = DbxFieldPacker.unpackAsciiInt(this.heapEntry, offset);
      int streamPos = offset + ((this.heapEntry[offset] & 0x1F) + 1);
      this.pendingWrite.streamId = DbxFieldPacker.unpackAsciiInt(this.heapEntry, streamPos);
      int modePos = streamPos + ((this.heapEntry[streamPos] & 0x1F) + 1);
      this.pendingWrite.mode = this.heapEntry[modePos];
      // The mode byte also seeds the flags that the later page ops clear one by one.
      this.pendingWrite.flags = this.pendingWrite.mode;
      modePos++;
      this.pendingWrite.position = DbxFieldPacker.unpackAsciiLong(this.heapEntry, modePos);
      break;
    }
    case 33:
      this.pendingOp = 33;
      readBlob(offset);
      break;
    case 35:
    {
      this.pendingOp = 0;
      // LOG_PREFIX: the prefix goes in front of the bytes LOG_PREFIX_DELETE saved; prefix 4 with
      // 10 saved bytes gives 14 bytes at the start of scratch.
      int prefixLength = length - 1 - 1;
      ensureScratch(prefixLength + this.pendingLength);
      System.arraycopy(this.scratch, 0, this.scratch, prefixLength, this.pendingLength);
      System.arraycopy(this.heapEntry, offset + 1 + 1, this.scratch, 0, prefixLength);
      this.connection.dataStore.streamLog.undoDelete(this.connection, this.fileId, this.scratch, 0, this.pendingLength + prefixLength);
      break;
    }
    case 36:
    {
      int pos = readFileId(offset);
      int file = this.fileId;
      // fileId is reset once LOG_APPEND_BLOCK has used it.
      this.fileId = 0;
      int blocks = DbxFieldPacker.unpackAsciiInt(this.heapEntry, pos);
      this.connection.dataStore.streamLog.undoAppend(this.connection, file, blocks);
      break;
    }
    case 38:
    {
      int pos = readFileId(offset);
      this.blockId = DbxFieldPacker.unpackAsciiInt(this.heapEntry, pos);
      int lsnPos = pos + ((this.heapEntry[pos] & 0x1F) + 1);
      this.lsnOffset = DbxFieldPacker.unpackAsciiInt(this.heapEntry, lsnPos);
      int endPos = lsnPos + ((this.heapEntry[lsnPos] & 0x1F) + 1);
      this.pendingOp = op;
      break;
    }
    case 39:
      this.pendingOp = op;
      break;
    case 45:
    {
      // LOG_UPDATE_INT is restored directly on the page and logged like the by-keys undo.
      CacheEntry row = rowAt(this.heapEntry, offset);
      try
      {
        row.markOwnerFlags();
        short field = Packer.unpackShort(this.heapEntry, offset + 1 + 4);
        int value = DbxFieldPacker.unpackInt(this.heapEntry, offset + 1 + 4 + 2);
        if (isLogging())
          writeLogUpdateInt(row, field, DbxFieldPacker.unpackInt(row.data, field), value);
        DbxFieldPacker.packInt(row.data, field, value);
      }
      finally
      {
        releaseRow(row);
      }
      break;
    }
    default:
      break;
    }
  }

  private final boolean isLogging()
  {
    // Compensation ops are written only when not replaying into a private copy and only for a top
    // owner.
    return (this.redoRow == null) && (this.owner.parentOwner == null);
  }

  private final void readBlob(int offset)
  {
    int pos = readFileId(offset);
    // After the file id comes a length byte and then the blob name bytes, kept at the start of
    // scratch.
    this.nameLength = this.heapEntry[pos] & 0xFF;
    pos++;
    ensureScratch(this.nameLength);
    System.arraycopy(this.heapEntry, pos, this.scratch, 0, this.nameLength);
  }

  /**
   * Reads an ASCII-packed file id after the opcode and returns the offset after it; a first byte
   * of 0x02 means 3 bytes.
   */
  private final int readFileId(int offset)
  {
    offset++;
    this.fileId = DbxFieldPacker.unpackAsciiInt(this.heapEntry, offset);
    return offset + (this.heapEntry[offset] & 0x1F) + 1;
  }

  private final void ensureScratch(int size)
  {
    // Growing copies the old bytes, since LOG_PREFIX relies on bytes that LOG_PREFIX_DELETE saved;
    // 64 spare bytes cut down on regrowth.
    if (this.scratch == null)
      this.scratch = new byte[size + 64];
    else if (this.scratch.length < size)
    {
      byte[] old = this.scratch;
      this.scratch = new byte[size + 64];
      System.arraycopy(old, 0, this.scratch, 0, old.length);
    }
  }

  /**
   * Ops 1 to 4 keep the page offset at +7.
   */
  private static final int readOffset(byte[] data, int offset)
  {
    return Packer.unpackShort(data, offset + 1 + 4 + 2);
  }

  /**
   * Writes a CHECK op holding page bytes 1 to length as a record of its own; a pending transaction
   * header is flushed first.
   */
  final void writeRecord(int cacheId, byte[] data, int length)
  {
    if (this.bufferLimit != this.limit)
      flush();
    this.buffer[this.rowEntry] = 22;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, length);
    this.rowEntry += 2;
    System.arraycopy(data, 1, this.buffer, this.rowEntry, length);
    this.rowEntry += length;
    // The PriorLSN chain is put back as it stood before this record, so the check record stays out
    // of the transaction's undo chain.
    long savedPrevLsn = this.prevLsn;
    flush();
    this.prevLsn = savedPrevLsn;
  }

  /**
   * Returns how many page bytes a CHECK copies: used - 1 from the used count at byte 17, or the
   * whole page less 2 when byte 9 is odd or a kind-0 page has a used count out of range. used 300
   * gives 299.
   */
  static final int computeLimit(byte[] data, boolean longOffsets)
  {
    int kind = data[9] & 0xFF;
    short used = Packer.unpackShort(data, 17);
    if (((kind == 0) && ((used < StoreRowState.dataOffset(longOffsets)) || (used > data.length))) || ((kind & 1) != 0))
      return data.length - 2;
    return used - 1;
  }

  final boolean atEnd()
  {
    // True when no op follows the header.
    return this.rowEntry == this.ownerOid;
  }

  /**
   * Appends a 5-byte op (opcode and block) for ops that need no other data.
   */
  private final void writeRowRef(CacheEntry row, int op)
  {
    reserveAndMark(5, row);
    this.buffer[this.rowEntry] = (byte) op;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
  }

  final void writeDecNextRow(CacheEntry row)
  {
    writeRowRef(row, 16);
  }

  final void writeIncNextRow(CacheEntry row)
  {
    writeRowRef(row, 15);
  }

  final void writeDecRowCount(CacheEntry row)
  {
    writeRowRef(row, 14);
  }

  final void writeIncRowCount(CacheEntry row)
  {
    writeRowRef(row, 13);
  }

  /**
   * Ends the current action with ACTION_COMPLETE and flushes, but only when ops are pending.
   */
  final void writeActionComplete()
  {
    if (this.rowEntry > this.ownerOid)
    {
      if (this.rowEntry + 1 > this.bufferLimit)
        flush();
      this.buffer[this.rowEntry] = 12;
      this.rowEntry++;
      flushRecord(false);
    }
  }

  /**
   * Block allocation ops are flushed at once, each in its own record.
   */
  final void writeBlockRecord(int op, CacheEntry row, int block)
  {
    reserveAndMark(5, row);
    this.buffer[this.rowEntry] = (byte) op;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, block);
    this.rowEntry += 4;
    flush();
  }

  final void writeDeleteBlock(CacheEntry row, int block)
  {
    writeBlockRecord(6, row, block);
  }

  final void writeAllocBlock(CacheEntry row, int block)
  {
    writeBlockRecord(5, row, block);
  }

  final void writeUpdateLong(CacheEntry row, int field, long value)
  {
    // LOG_UPDATE_LONG keeps the current 8 bytes as the old value ahead of the new one, 23 bytes in
    // all.
    reserveAndMark(23, row);
    this.buffer[this.rowEntry] = 11;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, field);
    this.rowEntry += 2;
    System.arraycopy(row.data, field, this.buffer, this.rowEntry, 8);
    this.rowEntry += 8;
    Packer.packLong(this.buffer, this.rowEntry, value);
    this.rowEntry += 8;
  }

  /**
   * Writes a 15-byte op with explicit old and new ints, used for LOG_UPDATE_INT.
   */
  final void writeIndexOp(CacheEntry row, int field, int oldValue, int newValue, int op)
  {
    reserveAndMark(15, row);
    this.buffer[this.rowEntry] = (byte) op;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, field);
    this.rowEntry += 2;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, oldValue);
    this.rowEntry += 4;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, newValue);
    this.rowEntry += 4;
  }

  final void writeLogUpdateInt(CacheEntry row, int field, int oldValue, int newValue)
  {
    writeIndexOp(row, field, oldValue, newValue, 45);
  }

  final void writeUpdateByte(CacheEntry row, int field, byte value)
  {
    // The old byte is read from the page before the new one is stored.
    reserveAndMark(9, row);
    this.buffer[this.rowEntry] = 8;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, field);
    this.rowEntry += 2;
    this.buffer[this.rowEntry] = row.data[field];
    this.rowEntry++;
    this.buffer[this.rowEntry] = value;
    this.rowEntry++;
  }

  final void writeUpdateShort(CacheEntry row, int field, short value)
  {
    reserveAndMark(11, row);
    this.buffer[this.rowEntry] = 9;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, field);
    this.rowEntry += 2;
    System.arraycopy(row.data, field, this.buffer, this.rowEntry, 2);
    this.rowEntry += 2;
    Packer.packShort(this.buffer, this.rowEntry, value);
    this.rowEntry += 2;
  }

  final void writeUpdateInt(CacheEntry row, int field, int value)
  {
    reserveAndMark(15, row);
    this.buffer[this.rowEntry] = 10;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, field);
    this.rowEntry += 2;
    System.arraycopy(row.data, field, this.buffer, this.rowEntry, 4);
    this.rowEntry += 4;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, value);
    this.rowEntry += 4;
  }

  /**
   * Appends bytes without a room check; callers such as writeBlockCopy reserve the space first.
   */
  final void writeRawBytes(byte[] data, int offset, int length)
  {
    System.arraycopy(data, offset, this.buffer, this.rowEntry, length);
    this.rowEntry += length;
  }

  final void writeBlockCopy(byte[] key, int keyOffset, int keyLength, CacheEntry row, int target, int keySlot, int dataLength)
  {
    // Room is reserved for the key and both data halves, but only the header and key are written
    // here; callers add old then new data with writeRawBytes.
    reserveAndMark(13 + keyLength + dataLength * 2, row);
    this.buffer[this.rowEntry] = 19;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, keyLength);
    this.rowEntry += 2;
    // The length field holds both halves together, and applyBlockUpdate halves it back.
    Packer.packShort(this.buffer, this.rowEntry, dataLength * 2);
    this.rowEntry += 2;
    Packer.packShort(this.buffer, this.rowEntry, keySlot);
    this.rowEntry += 2;
    Packer.packShort(this.buffer, this.rowEntry, target);
    this.rowEntry += 2;
    System.arraycopy(key, keyOffset, this.buffer, this.rowEntry, keyLength);
    this.rowEntry += keyLength;
  }

  final void writeOpBytes(int op, int id, byte[] data, int length)
  {
    // A 7-byte header (op, id, length) precedes the data.
    if (7 + length + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = (byte) op;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, id);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, length);
    this.rowEntry += 2;
    System.arraycopy(data, 0, this.buffer, this.rowEntry, length);
    this.rowEntry += length;
  }

  final void writeRowOp(int op, CacheEntry row, int field, int length)
  {
    // The bytes logged are the page's current bytes at field, so writeDelete is called before
    // removing them and writeInsert after inserting them.
    reserveAndMark(9 + length, row);
    this.buffer[this.rowEntry] = (byte) op;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, length);
    this.rowEntry += 2;
    Packer.packShort(this.buffer, this.rowEntry, field);
    this.rowEntry += 2;
    System.arraycopy(row.data, field, this.buffer, this.rowEntry, length);
    this.rowEntry += length;
  }

  final void writeClear(CacheEntry row, int field, int length)
  {
    writeRowOp(4, row, field, length);
  }

  final void writeSet(CacheEntry row, int field, int length)
  {
    writeRowOp(3, row, field, length);
  }

  final void writeLogUpdate(int fileId, int streamId, boolean flagFour, boolean flagOne, boolean flagEight, byte[] position)
  {
    if (12 + ((position[0] & 0x1F) + 1) + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 32;
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, fileId, true);
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, streamId, true);
    // The flag byte always has bit 2 set (new data expected) and sets bits 8, 4 and 1 from the
    // arguments; rewindRecord clears them as it finds the parts.
    this.buffer[this.rowEntry] = (byte) ((flagEight ? 8 : 0) | (flagFour ? 4 : 0) | 2 | (flagOne ? 1 : 0));
    this.rowEntry++;
    // position is already ASCII-packed; its first byte gives its length.
    int length = (position[0] & 0x1F) + 1;
    System.arraycopy(position, 0, this.buffer, this.rowEntry, length);
    this.rowEntry += length;
  }

  final void writeLogAppendBlock(int fileId, int blocks)
  {
    if (11 + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 36;
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, fileId, true);
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, blocks, true);
  }

  final void writeLogPrefixInsert(int fileId, byte[] prefix, int length)
  {
    if (7 + length + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 33;
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, fileId, true);
    // The prefix length takes one byte.
    this.buffer[this.rowEntry] = (byte) length;
    this.rowEntry++;
    if (length > 0)
    {
      System.arraycopy(prefix, 0, this.buffer, this.rowEntry, length);
      this.rowEntry += length;
    }
  }

  final void writePrefix(byte[] prefix, int length)
  {
    if (2 + length + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 35;
    this.rowEntry++;
    this.buffer[this.rowEntry] = (byte) length;
    this.rowEntry++;
    System.arraycopy(prefix, 0, this.buffer, this.rowEntry, length);
    this.rowEntry += length;
  }

  final void writeLogDelete(boolean prefixed, int fileId)
  {
    if (6 + this.rowEntry > this.bufferLimit)
      flush();
    // LOG_PREFIX_DELETE (34) or LOG_DELETE (31), each followed by the file id.
    this.buffer[this.rowEntry] = (byte) (prefixed ? 34 : 31);
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, fileId, true);
  }

  final void writeLogInsert(int fileId)
  {
    if (6 + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 30;
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, fileId, true);
  }

  final void writeLogFileWrite(int fileId, int block, int lsnOffset)
  {
    if (16 + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 38;
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, fileId, true);
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, block, true);
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, lsnOffset, true);
  }

  final void writeLogNewStream()
  {
    if (this.rowEntry + 1 > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 39;
    this.rowEntry++;
  }

  final void writeInsert(CacheEntry row, int field, int length)
  {
    writeRowOp(1, row, field, length);
  }

  final void writeDelete(CacheEntry row, int field, int length)
  {
    writeRowOp(2, row, field, length);
  }

  final void writeIncCoverCount(CacheEntry row, int field, long count)
  {
    // 16 bytes are reserved, enough for the packed count with long offsets.
    reserveAndMark(16, row);
    this.buffer[this.rowEntry] = 7;
    this.rowEntry++;
    DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
    this.rowEntry += 4;
    Packer.packShort(this.buffer, this.rowEntry, field);
    this.rowEntry += 2;
    if (this.longOffsets)
    {
      this.rowEntry += DbxFieldPacker.packAsciiLong(this.buffer, this.rowEntry, count, true);
    }
    else
    {
      DbxFieldPacker.packInt(this.buffer, this.rowEntry, (int) count);
      this.rowEntry += 4;
    }
  }

  /**
   * Adds the row to the current record's dirty list. Rows with flag 0x200 are skipped unless the
   * owner's priority has bit 8; flags 0x4 and 0x8 are set, and 0x10 keeps a row from being linked
   * twice.
   */
  final void markRowDirty(CacheEntry row)
  {
    if (((row.flags & 0x200) == 0) || ((((StoreOwner) this.owner).priority & 8) != 0))
    {
      row.flags |= 0xC;
      if ((row.flags & 0x10) == 0)
      {
        row.flags |= 0x10;
        row.prev = this.cursorHead;
        this.cursorHead = row;
      }
    }
  }

  private final void reserveAndMark(int length, CacheEntry row)
  {
    // The flush comes before marking, so the row is released with the record that holds this op
    // and not the previous one.
    if (length + this.rowEntry > this.bufferLimit)
      flush();
    markRowDirty(row);
  }

  /**
   * True when the block is in the current record's dirty list.
   */
  final boolean hasRowWithId(int cacheId)
  {
    for (CacheEntry row = this.cursorHead; row != null; row = row.prev)
      if (row.cacheId == cacheId)
        return true;
    return false;
  }

  final void registerReader()
  {
    this.log.register(this);
  }

  final void flushUpTo(long limitLsn, boolean force)
  {
    this.log.flushTo(this, limitLsn, force);
  }

  public final void close()
  {
    releaseCache(false);
  }

  final void releaseCache(boolean openState)
  {
    // The cache is given back only when openState matches whether this reader is open.
    if ((openState == this.open) && (this.control.log != null))
      this.control.log.release(this.control);
  }

  public final long getLsn()
  {
    return this.position;
  }

  public final void goToLsn(long lsn)
  {
    this.position = lsn;
  }

  /**
   * Moves to the record the log finds from position; lsn is set equal to it, and the header and
   * recordEnd are loaded when one exists.
   */
  final boolean seekNextRecord()
  {
    if (this.position > 0L)
    {
      this.position = this.log.seekRecord(this, this.position);
      this.lsn = this.position;
      if (this.position > 0L)
      {
        getRowOffsets(this.columns.length);
        this.recordEnd = this.adapter.readInt(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Steps back to the record named by the current record's PriorLSN and reads it; false at the
   * start of the chain (0) or with no current record.
   */
  public final boolean prior()
  {
    if (this.position > 0L)
    {
      getRowOffsets(this.columns.length);
      this.columns[4].decodeInto(((ColumnCodec) this.columns[4]).position, this.rowVariants[4]);
      this.position = this.rowVariants[4].getLong();
      if (this.position > 0L)
      {
        this.lsn = this.position;
        this.log.readRecord(this, this.position);
        getRowOffsets(this.columns.length);
        this.recordEnd = this.adapter.readInt(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the record at position; lsn keeps that position and position becomes the next record's,
   * or 0 or below at the end.
   */
  public final boolean next()
  {
    this.lsn = this.position;
    if ((this.position = this.log.readRecord(this, this.position)) > 0L)
    {
      getRowOffsets(this.columns.length);
      this.recordEnd = this.adapter.readInt(0);
      return true;
    }
    return false;
  }

  /**
   * Packs the five header columns with PriorLSN from prevLsn, leaves 3 bytes for the body length
   * prefix, and then clears the timestamp so that only a transaction's first record carries one.
   */
  final void writeHeader()
  {
    this.rowVariants[4].setLong(this.prevLsn);
    this.rowEntry = packValues(this.rowVariants, 0, 5);
    this.headerOffset = this.rowEntry;
    this.rowEntry = this.headerOffset + 3;
    this.ownerOid = this.rowEntry;
    this.rowVariants[3].setUnassignedNull();
  }

  /**
   * Before releasing the dirty rows, and only when a backup log exists, writes a BACKLINK with the
   * current page LSN for each non-temporary row whose page LSN is older than txLsn - 4096. It then
   * releases each row with flushLsn and, when asked, writes changed blocks (status 8) as CHECK
   * records and block writes.
   */
  private final void flushDirtyRows(long flushLsn, boolean writeBlocks)
  {
    boolean wroteBacklinks = false;
    for (CacheEntry row = this.cursorHead; row != null; row = row.prev)
    {
      if ((this.owner.storeFile.backupLog != null) && (!this.owner.isTempBlock(row.cacheId)) && (Packer.unpackLong(row.data, 1) < this.txLsn - 4096L))
      {
        wroteBacklinks = true;
        if (13 + this.rowEntry > this.bufferLimit)
        {
          // A full buffer is written out and a fresh header begun before the next 13-byte
          // BACKLINK.
          finishRecordBlock();
          writeHeader();
        }
        this.buffer[this.rowEntry] = 21;
        this.rowEntry++;
        DbxFieldPacker.packInt(this.buffer, this.rowEntry, row.cacheId);
        this.rowEntry += 4;
        System.arraycopy(row.data, 1, this.buffer, this.rowEntry, 8);
        this.rowEntry += 8;
      }
    }
    if (wroteBacklinks)
    {
      finishRecordBlock();
      // Once backlinks were written, rows are released with prevLsn as it stands after that
      // record.
      flushLsn = this.prevLsn;
      writeHeader();
    }
    while (this.cursorHead != null)
    {
      CacheEntry row = this.cursorHead;
      this.cursorHead = this.cursorHead.prev;
      row.prev = null;
      this.owner.releaseDirty(row, flushLsn);
      // protect keeps the nested flush inside writeRecord from writing blocks again.
      if ((writeBlocks) && ((row.status & 8) != 0) && (!this.protect))
      {
        try
        {
          this.protect = true;
          writeRecord(row.cacheId, row.data, computeLimit(row.data, this.longOffsets));
          this.owner.storeFile.blockWriter.writeBlock(row);
        }
        finally
        {
          this.protect = false;
        }
      }
    }
    this.cursorHead = null;
  }

  /**
   * Decides once whether records reach the log: no connection or an unknown magic gives 1; magic
   * 67 gives 0; magic 65 gives 1 for a top owner and 0 otherwise.
   */
  private final void initLogMode()
  {
    if (this.recordMode == -1)
    {
      if (this.connection == null)
      {
        this.recordMode = 1;
      }
      else
      {
        switch (this.log.header.magic)
        {
        case 65:
          if (this.owner.parentOwner == null)
          {
            this.recordMode = 1;
            break;
          }
          this.recordMode = 0;
          break;
        case 67:
          this.recordMode = 0;
          break;
        default:
          this.recordMode = 1;
          break;
        }
      }
    }
  }

  final void resetLogMode()
  {
    this.recordMode = -1;
    initLogMode();
  }

  /**
   * Frames the record when recordMode is 1: the prefix byte 16 with the 2-byte body length, then
   * BACKLENGTH (24) with the total length. Column 0 gets the total before the log writes it. With
   * headerOffset 20 and rowEntry 50, the body length is 27 and the total 53.
   */
  private final void finishRecordBlock()
  {
    if (this.recordMode == -1)
      initLogMode();
    if (this.recordMode == 1)
    {
      int length = this.rowEntry - this.headerOffset - 3;
      this.buffer[this.headerOffset] = 16;
      this.buffer[this.headerOffset + 1] = (byte) (length >> 8);
      this.buffer[this.headerOffset + 2] = (byte) length;
      this.rowEntry += 3;
      this.adapter.encodeInt(this.buffer, 0, this.rowEntry);
      this.buffer[this.rowEntry - 3] = 24;
      Packer.packShort(this.buffer, this.rowEntry - 2, this.rowEntry);
      this.log.writeRecord(this, this.buffer, this.rowEntry);
    }
  }

  final void writeAuxRecord(byte[] data, int op)
  {
    switch (op)
    {
    case 27:
    case 28:
    case 29:
    case 40:
    case 42:
    case 43:
      // XA records are op, 2-byte length and data; a prepare adds the session state byte, which
      // redoRecord reads as the outcome. Each is flushed as a record of its own.
      if (3 + data.length + this.rowEntry > this.bufferLimit)
        flush();
      writeTagged(op, data);
      break;
    case 41:
      if (4 + data.length + this.rowEntry > this.bufferLimit)
        flush();
      writeTagged(op, data);
      this.buffer[this.rowEntry] = (byte) this.connection.sessionState;
      this.rowEntry++;
      break;
    default:
      break;
    }
    flush();
  }

  private final void writeTagged(int op, byte[] data)
  {
    this.buffer[this.rowEntry] = (byte) op;
    this.rowEntry++;
    Packer.packShort(this.buffer, this.rowEntry, data.length);
    this.rowEntry += 2;
    System.arraycopy(data, 0, this.buffer, this.rowEntry, data.length);
    this.rowEntry += data.length;
  }

  /**
   * Writes a STREAMLOCK in the order redoRecord reads it: type, flags and refs ASCII-packed, a
   * mark byte, then the encoded name with a 2-byte length.
   */
  final void writeNamedRecord(DirEntry entry)
  {
    String name = ((ConnectionRef) entry).name;
    byte[] encoded = new byte[name.length() * 2];
    this.encoder.encode(name, encoded, 0, 128, false);
    int available = this.encoder.available();
    if (19 + available + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 25;
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, entry.type, true);
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, entry.flags, true);
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, entry.refs, true);
    this.buffer[this.rowEntry] = (byte) (entry.marked ? 1 : 0);
    this.rowEntry++;
    Packer.packShort(this.buffer, this.rowEntry, available);
    this.rowEntry += 2;
    System.arraycopy(encoded, 0, this.buffer, this.rowEntry, available);
    this.rowEntry += available;
  }

  /**
   * Writes a ROWLOCK: ASCII-packed row id and an outcome byte.
   */
  final void writeRowLock(RowLocator locator)
  {
    if (7 + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 44;
    this.rowEntry++;
    this.rowEntry += DbxFieldPacker.packAsciiInt(this.buffer, this.rowEntry, locator.rowId, true);
    this.buffer[this.rowEntry] = (byte) (locator.outcome ? 1 : 0);
    this.rowEntry++;
  }

  /**
   * COMMIT goes last and is flushed at once with the ops before it.
   */
  final void writeCommit()
  {
    if (1 + this.rowEntry > this.bufferLimit)
      flush();
    this.buffer[this.rowEntry] = 23;
    this.rowEntry++;
    flush();
  }

  /**
   * Writes the record when ops are pending or a transaction header is waiting (bufferLimit
   * lowered), restores the usual limit, begins the next header and releases the dirty rows.
   */
  private final void flushRecord(boolean writeBlocks)
  {
    if ((this.rowEntry > this.ownerOid) || (this.bufferLimit != this.limit))
    {
      finishRecordBlock();
      this.bufferLimit = this.limit;
      long savedPrevLsn = this.prevLsn;
      writeHeader();
      flushDirtyRows(savedPrevLsn, writeBlocks);
    }
  }

  final int getBodyOffset()
  {
    return ((ColumnCodec) this.columns[5]).position + 3;
  }

  final void flush()
  {
    flushRecord(false);
  }

  /**
   * Ends an action (a table's access, an undo's): its ops get ACTION_COMPLETE, so that the open
   * undoes by page offsets only an action that a halt cut off (commitTxs), and the record goes to
   * the log as flush writes it.
   */
  final void flushPending()
  {
    writeActionComplete();
    flush();
  }

  /**
   * Begins a transaction's first record: current timestamp, ids, PriorLSN 0, a NAME op with the
   * connection name and, unless physical undo is skipped, LOG_PHYS_UNDO, which redo reads as
   * compressed.
   */
  final void writeTxHeader(int txId, int conId)
  {
    this.txId = txId;
    this.rowVariants[3].setLong(System.currentTimeMillis());
    this.rowVariants[1].setInt(conId);
    this.rowVariants[2].setInt(txId);
    this.prevLsn = 0L;
    writeHeader();
    this.buffer[this.rowEntry] = 20;
    this.rowEntry++;
    int lengthOffset = this.rowEntry;
    this.rowEntry += 2;
    System.arraycopy(this.connectionName, 0, this.buffer, this.rowEntry, this.connectionName.length);
    this.rowEntry += this.connectionName.length;
    Packer.packShort(this.buffer, lengthOffset, this.connectionName.length);
    if (!this.skipPhysUndo)
    {
      this.buffer[this.rowEntry] = 37;
      this.rowEntry++;
    }
    this.ownerOid = this.rowEntry;
    // With the limit at ownerOid, the next write or flush emits this header as a record of its
    // own.
    this.bufferLimit = this.ownerOid;
  }

  /**
   * Builds the six log columns once and rebuilds them when the body's maxInline changes; the
   * method is synchronized because the array is static and shared by all readers.
   */
  private static synchronized Column[] getColumns(int maxInline)
  {
    if ((logColumns == null) || (logColumns[5].getMaxInline() != maxInline))
    {
      logColumns = new Column[6];
      logColumns[0] = newColumn("Length", 4);
      logColumns[1] = newColumn("ConId", 4);
      logColumns[2] = newColumn("Sequence", 4);
      logColumns[3] = newColumn("TimeStamp", 5);
      logColumns[4] = newColumn("PriorLSN", 5);
      logColumns[5] = newColumn("Body", 18);
      logColumns[5].setFixedPrecision(true);
      logColumns[5].setMaxInline(maxInline);
    }
    return logColumns;
  }

  private static final Column newColumn(String name, int dataType)
  {
    return new Column(name, name, dataType);
  }
}
