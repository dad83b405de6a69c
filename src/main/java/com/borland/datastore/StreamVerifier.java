/*
 * Checks the block tree of a data-store stream and reports each inconsistency to a print stream.
 * It fails with a named error when the flags or the error limit call for it. The public verify
 * entry points pick a stream (one directory row, a whole connection, or a data set) and build a
 * verifier over its row-state handle. Work then passes through runVerifier, runVerify and
 * verifyWithLocks to verifyStore, which walks the tree from the root with verifyNode, walks the
 * leaf chain both ways with verifyLeafChain, then checks the blob stream with a nested verifier.
 * The verifier inherits StoreRowState, so pageStream, entryReader and keyCursor are its own
 * cursor; the checks move it, and callers reload a block with verifyBlockHeader before reading it
 * again.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;

public class StreamVerifier extends StoreRowState {
  private StoreMatrixData matrixData;
  /**
   * Set on a verifier that verifyStore creates for a blob stream.
   */
  private boolean nested;
  /** Set while this verifier checks a stream. */
  boolean verifyMode;

  // Block tree checking variables
  int depth;
  /**
   * The forward sibling id of the last leaf verifyNode met; the next leaf in tree order must have
   * this id.
   */
  int expectedLeafBlock;
  /**
   * The id of the last leaf verifyNode met, 0 before the first, so the first leaf's backward id
   * must be 0.
   */
  int lastLeafBlock;

  /**
   * The view whose stream is checked; verifyStore closes it for the run and reopens it in its
   * finally block.
   */
  StoreRowState storeView;
  StreamProperties properties;
  /**
   * True when the next print starts a line and so takes the indent prefix.
   */
  boolean needsIndent;
  /**
   * The number of errors allowed before failOnError; the constructor raises values below 1 to 1.
   */
  int errorLimit;
  int errorCount;
  /**
   * Bit 1 dumps the tree, 2 prints stream header lines, 4 fails after a run that found errors, 8
   * fails on the first error and silences output, and 16 is passed to describeRow.
   */
  int flags;
  PrintStream out;
  /**
   * The count of spaces after the depth in the indent; adjustIndent takes them from a 36-space
   * literal, so it must stay within 0..36.
   */
  private int indentLevel;
  private String indent = "";

  private static void checkBlock(RecordPage page, DataStoreRowCursor cursor, boolean flag) {
  }

  static void checkRoot(RecordPage page, DataStoreRowCursor cursor) {
  }

  static void checkLeaf(RecordPage page, DataStoreRowCursor cursor) {
  }

  /**
   * Checks the tree from a copy of the cursor on the same page, then seeks the page back to its
   * own id; a DataSetException ends the check without a report.
   */
  static void verifyTree(RecordPage page, DataStoreRowCursor cursor) {
    try {
      DataStoreRowCursor childCursor = new DataStoreRowCursor(cursor, cursor.page);
      checkBlock(page, childCursor, false);
      page.seekTo(page.pageId);
    } catch (DataSetException e) {
      return;
    }
  }

  /**
   * Rebuilds the indent as depth, "| " and indentLevel spaces, only while the tree dump (flag 1)
   * is on; depth 1 with level 4 gives "1| " followed by four spaces.
   */
  private void adjustIndent(int change) {
    if (this.hasFlag(1) && change != 0) {
      this.indentLevel += change;
      this.indent = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.depth)))).append("| ").append("                                    ".substring(0, this.indentLevel))));
    }
  }

  /**
   * Brings indentLevel to 0 through adjustIndent so the prefix is rebuilt from the current depth;
   * with flag 1 off the level stays -1.
   */
  private void resetIndent() {
    this.indentLevel = -1;
    this.adjustIndent(1);
  }

  /**
   * Checks one block and, for an index block, each child below it, depth first. expectedRows is
   * the cover count the parent holds for this block; the sibling ids are the neighbouring child
   * blocks in the parent and are passed down to the children. On return the page stream sits on
   * this block, not the caller's, so each caller reloads its own.
   */
  void verifyNode(int block, long expectedRows, int leftSibling, int rightSibling) {
    // The block is loaded and its header checked before anything reads it; depth rises afterwards,
    // so the root sits at depth 0 because verifyStore starts depth at -1.
    this.verifyBlockHeader(this.pageStream, block);
    ++this.depth;
    this.adjustIndent(2);
    this.println(1, "");
    if (this.pageStream.detached) {
      this.print(1, "Leaf ");
    }

    if (this.hasFlag(1)) {
      this.print(1, String.valueOf(String.valueOf((new StringBuffer("Block:  ")).append(this.pageStream.pageId))));
      this.print(1, String.valueOf(String.valueOf((new StringBuffer(" NodeEnd: ")).append(this.pageStream.getLength()))));
      this.print(1, String.valueOf(String.valueOf((new StringBuffer(" LeftChild: ")).append(this.pageStream.getPageRef()))));
      this.print(1, String.valueOf(String.valueOf((new StringBuffer(" LeftSib: ")).append(this.pageStream.getBackwardPageId()))));
      this.print(1, String.valueOf(String.valueOf((new StringBuffer(" RightSib: ")).append(this.pageStream.getForwardPageId()))));
      this.println(1, String.valueOf(String.valueOf((new StringBuffer(" LeftChildCoverCount: ")).append(this.pageStream.getRowCount()))));
    }

    // The entry reader spans this block's entries, and the key cursor reads row values through it.
    this.entryReader.setRange(this.pageStream.dataStart, this.pageStream.dataEnd);
    this.keyCursor.setCursor((ColumnDescriptor)this.entryReader);
    // An inner block's entry is a partial row: a key (a table's, the row id of its child's first
    // row, with that row cut after it), so describeRow reads no column of it past the key's.
    this.keyCursor.partial = !this.pageStream.detached;

    if (this.hasFlag(1)) {
      while (this.entryReader.advance()) {
        this.printNodeEntry();
      }
    }

    // The total counted from this block must match the cover count passed in; for the root that is
    // the stream's total rows.
    long rowTotal = this.pageStream.countRowsFrom(this.pageStream.pageId);
    if (rowTotal != expectedRows) {
      this.reportError(String.valueOf(String.valueOf((new StringBuffer("Expecting:  ")).append(expectedRows).append(" rows in ").append(this.pageStream.pageId).append(" Not:  ").append(rowTotal))));
    }

    if (this.hasFlag(1) && !this.pageStream.detached) {
      this.println(1, String.valueOf(String.valueOf((new StringBuffer("Total CoverCounts:  ")).append(rowTotal).append("  (").append(expectedRows).append(")"))));
    }

    if (this.pageStream.detached) {
      // rowCount, copied from the view in verifyStore, is the depth every leaf must sit at, so a
      // leaf at any other depth means the tree is unbalanced.
      if (this.rowCount != this.depth) {
        this.reportError(String.valueOf(String.valueOf((new StringBuffer("Unbalanced tree.  Expecting depth of:  ")).append(this.rowCount).append(".  Not:  ").append(this.depth))));
      }

      // A root that is itself the only leaf has no siblings, so the chain checks skip it.
      if (this.pageStream.pageId != this.storeId) {
        if (this.pageStream.getBackwardPageId() != this.lastLeafBlock) {
          this.reportError(String.valueOf(String.valueOf((new StringBuffer("Block ")).append(this.pageStream.pageId).append(" Expecting left sib leaf to be:  ").append(this.lastLeafBlock).append(" not:  ").append(this.pageStream.getBackwardPageId()))));
        }

        // The first leaf is exempt because no earlier leaf has set expectedLeafBlock.
        if (this.pageStream.pageId != this.expectedLeafBlock && this.lastLeafBlock != 0) {
          this.reportError(String.valueOf(String.valueOf((new StringBuffer("Expecting this leaf block to be:  ")).append(this.expectedLeafBlock).append(" not:  ").append(this.pageStream.pageId))));
        }

        // Leaves are met left to right, so the next leaf must link back to this one and must be
        // this one's forward block.
        this.lastLeafBlock = this.pageStream.pageId;
        this.expectedLeafBlock = this.pageStream.getForwardPageId();
      }
    } else {
      int childCount = 0;
      // A page ref of 0 means the index block has no left child, which is reported.
      if (this.pageStream.getPageRef() != 0) {
        this.println(1, "Left child block");
        // The left child's cover count is the header's (getRowCount); the reader is rewound so the
        // first entry can supply its right neighbour (block).
        this.entryReader.setRange(this.pageStream.dataStart, this.pageStream.dataEnd);
        // The first entry's block is the left child's right neighbour.
        int childRight = this.entryReader.readCurrentInt();
        long childRowCount = this.pageStream.getRowCount();
        int parentBlock = this.pageStream.pageId;
        // The left child is checked first, and the parent is reloaded afterwards because the
        // recursion moved the page stream.
        this.verifyNode(this.pageStream.getPageRef(), childRowCount, 0, childRight);
        this.verifyBlockHeader(this.pageStream, parentBlock);
      } else {
        this.reportError("No left child node.");
      }

      this.entryReader.setRange(this.pageStream.dataStart, this.pageStream.dataEnd);
      // Slot 0 holds the left child, entry i fills slot i with its child block and cover count,
      // and one more slot takes the right sibling; with capacity / 7 slots, at most capacity / 7 -
      // 2 entries fit.
      long[] childRows = new long[this.pageStream.capacity / 7];
      int[] childBlocks = new int[this.pageStream.capacity / 7];
      childBlocks[0] = this.pageStream.getPageRef();
      childRows[0] = this.pageStream.getRowCount();

      int last;
      // Each pass steps last to the new entry and stores its child block, then the loop update
      // stores its cover count in the same slot; with three entries, last ends at 3.
      for(last = 0; this.entryReader.advance(); childRows[last] = this.entryReader.readCurrentLong()) {
        ++last;
        childBlocks[last] = this.entryReader.readCurrentInt();
        // A child id of 0 names no block, so it is reported.
        if (childBlocks[last] == 0) {
          this.reportError("0 block");
        }
      }

      // An index block with no entries is allowed only as the rightmost block on its level.
      if (last < 1 && this.pageStream.getForwardPageId() != 0) {
        this.reportError("Unbalanced index block:  " + this.pageStream.pageId);
      }

      // The slot after the last entry takes this block's right sibling with 0 rows, so the last
      // child gets it as its right neighbour; with three entries it goes in slot 4 and children 1
      // to 3 are checked.
      ++last;
      childBlocks[last] = rightSibling;
      childRows[last] = 0L;
      this.entryReader.setRange(this.pageStream.dataStart, this.pageStream.dataEnd);

      // Each entry's child gets the blocks on either side as its siblings, and the parent is
      // reloaded after each one.
      for(int child = 1; child < last; ++child) {
        int parentBlock = this.pageStream.pageId;
        this.verifyNode(childBlocks[child], childRows[child], childBlocks[child - 1], childBlocks[child + 1]);
        this.verifyBlockHeader(this.pageStream, parentBlock);
      }
    }

    // The indent drops before depth, which reverses the steps at the start.
    this.adjustIndent(-2);
    --this.depth;
  }

  // Walks the leaf blocks backwards from the last leaf, then forwards from the first leaf,
  // and compares both directions of the doubly linked list.
  void verifyLeafChain(int rootBlock) {
    // The walk starts at the last leaf, which must have no forward link.
    int lastBlock = this.lastLeaf();
    this.verifyBlockHeader(this.pageStream, lastBlock);
    if (this.pageStream.getForwardPageId() != 0) {
      this.reportError("Expecting this last leaf right sibling to be 0, found:  " + this.pageStream.getForwardPageId());
    }

    // The count and id sum of the backward walk, which the forward walk must match; leaves 3, 5
    // and 9 give count 3 and sum 17 in both directions.
    int backwardCount = 0;
    int backwardSum = 0;
    while (true) {
      ++backwardCount;
      backwardSum += this.pageStream.pageId;
      int block = this.pageStream.pageId;
      this.resetPosition();
      // With no backward block this is the first leaf, and moving to row 0 must land on it.
      if (!this.pageStream.seekToBackward()) {
        // Counts rows as the forward walk reads them, for use in error messages.
        long row = 0L;
        this.moveTo(row);
        // An empty stream's moveTo loads no block: its root is its only leaf.
        if (this.getTotalRows() < 1) this.pageStream.seekTo(this.storeId);
        if (this.pageStream.pageId != block) {
          this.reportError(String.valueOf(String.valueOf((new StringBuffer("Expected first block to be:  ")).append(block).append(" not:  ").append(this.pageStream.pageId))));
        }

        int forwardCount = 0;
        int forwardSum = 0;
        while (true) {
          this.entryReader.setRange(this.pageStream.dataStart, this.pageStream.dataEnd);
          int entries = 0;
          // For these two store types the entries are only counted. For the others each entry is
          // decoded into the key cursor's row variants, and a failure is reported with its row
          // number while the walk goes on.
          if (this.storeType != -16382 && this.storeType != -16380) {
            while(this.entryReader.advance()) {
              ++entries;

              try {
                this.keyCursor.getRow(((Cursor)this.keyCursor).rowVariants);
              } catch (Exception e) {
                e.printStackTrace(this.out);
                this.reportError("Unexpected error reading values at row:  " + row);
              }

              ++row;
            }
          } else {
            while(this.entryReader.advance()) {
              ++entries;
              ++row;
            }
          }

          // As with index blocks, an empty leaf is allowed only at the end of the chain.
          if (entries < 1 && this.pageStream.getForwardPageId() != 0) {
            this.reportError(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.pageStream.getForwardPageId())))).append(" Unbalanced leaf block:  ").append(this.pageStream.pageId))));
          }

          ++forwardCount;
          forwardSum += this.pageStream.pageId;
          int previous = this.pageStream.pageId;
          this.resetPosition();
          // At the end of the forward walk, the last block must be the one the backward walk
          // started from, and both walks must agree on count and id sum.
          if (!this.pageStream.seekToForward()) {
            if (previous != lastBlock) {
              this.reportError(String.valueOf(String.valueOf((new StringBuffer("Expected last block to be:  ")).append(lastBlock).append(" not:  ").append(previous))));
            }

            if (forwardCount != backwardCount) {
              this.reportError(String.valueOf(String.valueOf((new StringBuffer("Doubly linked list for Leaf blocks is inconsistent.  Left list count:  ")).append(forwardCount).append(" Right list count:  ").append(backwardCount))));
            }

            if (forwardSum != backwardSum) {
              this.reportError(String.valueOf(String.valueOf((new StringBuffer("Doubly linked list for Leaf blocks is inconsistent.  Left list block sum:  ")).append(forwardSum).append(" Right list block sum:  ").append(backwardSum))));
            }

            return;
          }

          // A self link is reported on each pass, so the error repeats until the error limit
          // raises failOnError.
          if (previous == this.pageStream.pageId) {
            this.reportError("Block linked to itself:  " + previous);
          }
        }
      }

      // The same self-link check is made on the backward walk.
      if (block == this.pageStream.pageId) {
        this.reportError("Block linked to itself:  " + block);
      }
    }
  }

  /**
   * Prints one entry of the current block: its offset, then for an index block its cover count and
   * child block, then its key on one line.
   */
  void printNodeEntry() {
    this.needsIndent = true;
    this.print(1, "Node off " + this.entryReader.position);
    if (!this.pageStream.detached) {
      this.print(1, " count " + this.entryReader.readCurrentLong());
      this.print(1, " block " + this.entryReader.readCurrentInt());
    }

    this.print(1, " keyValue ");

    try {
      // Newlines in the description become spaces so the entry stays on one line; flag 16 is
      // passed through.
      this.println(1, this.keyCursor.describeRow(this.pageStream.detached, this.hasFlag(16)).replace('\n', ' '));
    } catch (Exception e) {
      e.printStackTrace(this.out);
      this.reportError("Error displaying values at:  " + this.keyCursor.getCurrentPosition());
    }

  }

  /**
   * Seeks page to block and checks the header's size and root flag, plus, for a non-root block,
   * the file slot and revision that verifyStore gave the stream through setLink. Callers also use
   * it to reload a block after a recursion or a walk.
   */
  final void verifyBlockHeader(RecordPage page, int block) {
    this.resetPosition();
    page.seekTo(block);
    // Bit 4 of header byte 9 marks a root block, and only storeId may carry it.
    byte blockFlags = page.data[9];
    // An empty block is accepted only as the root: a leaf of a stream whose data length is 0, or
    // an index block whose header ref holds every row (a row too long for the root's header).
    if (page.dataEnd <= page.dataStart && (block != this.storeId || (page.detached ? this.getTotalRows() != 0 : page.getPageRef() == 0))) {
      // The raw header is logged before the error so the report shows the block; for example, an
      // empty root leaf while getTotalRows is 5 lands here.
      BlockLog.verifyBlockHeader("dump NodeBlock:", page.data, this.owner.connection.isNewFormatStore());
      this.reportError(String.valueOf(String.valueOf((new StringBuffer("Block is empty or has invalid size:  ")).append(page.dataEnd).append(".  Expecting size > ").append(page.dataStart))));
    }

    if ((blockFlags & 4) != 0) {
      if (block != this.storeId) {
        this.reportError(String.valueOf(String.valueOf((new StringBuffer("Multiple root blocks:  ")).append(block).append(" and ").append(this.storeId))));
      }
    } else {
      // A non-root block must carry this stream's slot and revision, read from header offsets 11
      // and 15 of pageStream.
      if (page.linkId != this.fileSlot()) {
        BlockLog.verifyBlockHeader("Wrong fileSlot", page.data, this.owner.connection.isNewFormatStore());
        this.reportError(String.valueOf(String.valueOf((new StringBuffer("File slot mismatch for block:  ")).append(page.pageId).append("  Found:  ").append(this.fileSlot()).append(" expected:  ").append(this.properties.sizeHint))));
      }

      if (page.linkSlot != this.fileRevision()) {
        this.reportError(String.valueOf(String.valueOf((new StringBuffer("File revision mismatch for block:  ")).append(block).append(".  Found:  ").append(this.fileRevision()).append(" expected:  ").append(page.linkSlot))));
      }
    }

  }

  /**
   * Reads a short at offset 15 of the page stream's buffer; every caller of verifyBlockHeader
   * passes pageStream, so that buffer holds the block being checked.
   */
  final int fileRevision() {
    return Packer.unpackShort(this.pageStream.data, 15);
  }

  /**
   * Reads an int at offset 11 of the page stream's buffer.
   */
  final int fileSlot() {
    return DbxFieldPacker.unpackInt(this.pageStream.data, 11);
  }

  /**
   * Writes text when the level's flag is on; the indent goes first only at the start of a line,
   * and the line stays open.
   */
  final void print(int level, String text) {
    if (this.hasFlag(level)) {
      text = this.needsIndent ? String.valueOf(String.valueOf(this.indent)).concat(String.valueOf(String.valueOf(text))) : text;
      this.out.print(text);
      this.needsIndent = false;
    }
  }

  /**
   * Works like print but ends the line, so the next output is indented.
   */
  final void println(int level, String text) {
    if (this.hasFlag(level)) {
      text = this.needsIndent ? String.valueOf(String.valueOf(this.indent)).concat(String.valueOf(String.valueOf(text))) : text;
      this.out.println(text);
      this.needsIndent = true;
    }
  }

  /**
   * With flag 8 the first error fails at once, before printing. Otherwise the message is printed
   * and counted, and the error that reaches errorLimit fails; with a limit of 3, the third error
   * raises.
   */
  final void reportError(String message) {
    if ((8 & this.flags) != 0) {
      this.failOnError();
    }

    this.out.println(message);
    ++this.errorCount;
    if (this.errorCount >= this.errorLimit) {
      this.failOnError();
    }

  }

  /**
   * Runs both tree checks over the stream in properties and returns the error count, including the
   * blob stream's count. uniqueFlag is set on the stream and its field handler first. The view is
   * closed during the run; the finally block closes this verifier's stream, flushes pending writes
   * and reopens the view.
   */
  private final int verifyStore(int verifyFlags) {
    this.flags = verifyFlags;

    int result;
    try {
      this.println(1, "DataStore Block Size:  " + ((StoreRowState)this.storeView).owner.getBlockSize());
      this.properties.uniqueFlag = true;
      if (this.properties.fieldHandler != null) {
        ((StoreStream)this.properties.fieldHandler).properties.uniqueFlag = true;
      }

      // The view is suspended while this verifier reads the same blocks, so both may hold them.
      this.storeView.setOpen(false);
      // init and setLink make this verifier's own page stream over the same stream, with the slot
      // and revision its blocks must hold.
      this.init(this.properties, null);
      // the stream's pages carry its slot and revision, as create gave them (verifyBlockHeader)
      this.pageStream.setLink(this.properties.sizeHint, this.properties.fieldOffset);
      // Total rows and rowCount come from the view, so the root must cover the view's rows and
      // every leaf must sit at depth rowCount.
      this.setTotalRows(this.storeView.getTotalRows());
      this.rowCount = ((StoreRowState)this.storeView).rowCount;
      this.errorCount = 0;
      this.lastLeafBlock = 0;
      this.expectedLeafBlock = 0;
      // Starts at -1 so the root is at depth 0 once verifyNode raises it.
      this.depth = -1;
      this.needsIndent = true;
      this.resetIndent();
      ((Cursor)this.keyCursor).rowVariants = new RowVariant[this.keyCursor.columns.length - (((Cursor)this.keyCursor).hasHidden ? 2 : 0)];

      // There is one RowVariant per column, two fewer when the key cursor has hidden columns;
      // verifyLeafChain reads rows into them.
      for(int column = 0; column < ((Cursor)this.keyCursor).rowVariants.length; ++column) {
        ((Cursor)this.keyCursor).rowVariants[column] = new RowVariant();
      }

      try {
        // The root is checked against the stream's total rows and has no siblings.
        this.verifyNode(this.storeId, this.getTotalRows(), 0, 0);
        this.verifyLeafChain(this.storeId);
      } catch (Exception e) {
        e.printStackTrace(this.out);
        this.reportError("Unexpected Exception:  " + e.getMessage());
      }

      // The blob stream is checked only while the limit is not yet reached and the view's key
      // cursor has a blob store.
      if (this.errorCount < this.errorLimit && ((StoreRowState)this.storeView).keyCursor != null && ((Cursor)((StoreRowState)this.storeView).keyCursor).blobStore != null) {
        // This verifier's own blob store is closed first, if it is initialized, so only the view's
        // blob store stays open.
        if (((Cursor)this.keyCursor).blobStore != null && ((StoreStream)((Cursor)this.keyCursor).blobStore).initialized) {
          ((Cursor)this.keyCursor).blobStore.close(false);
        }

        this.storeView.setOpen(false);
        ((StoreStream)((Cursor)((StoreRowState)this.storeView).keyCursor).blobStore).properties.uniqueFlag = true;
        ((Cursor)((StoreRowState)this.storeView).keyCursor).blobStore.ensureOpen();
        this.println(3, Res.bundle.getString(130));

        try {
          if (this.errorCount < this.errorLimit && ((StoreStream)((Cursor)((StoreRowState)this.storeView).keyCursor).blobStore).handle != null) {
            // The nested verifier works on the blob store's handle with the same flags and limit,
            // and its count is added to this one.
            StreamVerifier verifier = new StreamVerifier(((StoreStream)((Cursor)((StoreRowState)this.storeView).keyCursor).blobStore).handle, this.out, this.flags, this.errorLimit);
            verifier.nested = true;
            this.errorCount += verifier.verifyStore(this.flags);
          }
        } finally {
          ((Cursor)((StoreRowState)this.storeView).keyCursor).blobStore.close(false);
        }
      }

      result = this.errorCount;
    } finally {
      this.closeStream();
      this.storeView.flushPending();
      this.storeView.setOpen(true);
      // After the view reopens, the connection's current transaction is reset when there is one.
      if (((CacheListener)this.storeView).context != null && ((CacheListener)this.storeView).context.connection != null) {
        ((CacheListener)this.storeView).context.connection.resetCurrentTx();
      }

    }

    return result;
  }

  /**
   * When the owner is its own ConnectionState owner, the check runs under three nested locks taken
   * as owner, base transaction, then lockState; otherwise it runs without them. Under the locks,
   * the owner's streams are closed when the view's current transaction is the base one.
   */
  private final int verifyWithLocks(int verifyFlags) {
    if (this.properties.owner == ((ConnectionState)this.properties.owner).owner) {
      synchronized(this.properties.owner) {
        if (((CacheListener)this.storeView).context != null && ((CacheListener)this.storeView).context.connection != null) {
          ((CacheListener)this.storeView).context.connection.resetCurrentTx();
        }

        synchronized(this.properties.owner.connection.baseTx) {
          if (((StoreRowState)this.storeView).owner.connection.currentTx == this.properties.owner.connection.baseTx) {
            this.properties.owner.closeOwnerStreams();
          }

          synchronized(this.properties.owner.lockState) {
            this.errorCount = this.verifyStore(verifyFlags);
          }
        }
      }
    } else {
      this.errorCount = this.verifyStore(verifyFlags);
    }

    if (this.errorCount > 0) {
      ;
    }

    return this.errorCount;
  }

  /**
   * Flag 8 combined with other flags makes up to two passes. The first pass fails fast with output
   * off; if it raises or counts errors, a second pass with bit 8 cleared prints the full report.
   * For example, flags 15 run first as 15, then as 7, which dumps the tree, prints headers and,
   * through bit 4, fails at the end. The count is not returned on this path.
   */
  final int runVerify() {
    int errors;
    if ((this.flags & 8) != 0 && this.flags != 8) {
      errors = 0;

      try {
        errors = this.verifyWithLocks(this.flags);
      } catch (Exception e) {
        errors = this.verifyWithLocks(this.flags & -9);
      }

      if (errors > 0) {
        errors = this.verifyWithLocks(this.flags & -9);
      }

      if (errors > 0 && (this.flags & 4) != 0) {
        this.failOnError();
      }

      errors = 0;
    } else {
      // Without the fail-fast bit, or with flags exactly 8, a single pass returns the count.
      errors = this.verifyWithLocks(this.flags);
    }

    return errors;
  }

  private final int runVerifier() {
    // A data set's verifier holding StoreMatrixData hands itself to that object; other verifiers
    // run the tree checks directly.
    return this.matrixData != null ? this.matrixData.verifyStream(this) : this.runVerify();
  }

  static final int verifyProperties(StoreRowState handle, StreamProperties properties, PrintStream stream, int flags, int errorLimit) {
    // Verifies the handle against the given properties rather than those of its page stream.
    StreamVerifier verifier = new StreamVerifier(handle, properties, stream, flags, errorLimit);
    return verifier.runVerifier();
  }

  private static final int verifyStream(StoreRowState handle, PrintStream stream, int flags, int errorLimit) {
    StreamVerifier verifier = new StreamVerifier(handle, stream, flags, errorLimit);
    return verifier.runVerifier();
  }

  private static final int verifyDefault(StoreRowState handle, int flags, int errorLimit) {
    StreamVerifier verifier = new StreamVerifier(handle, null, flags, errorLimit);
    return verifier.runVerifier();
  }

  private static final void verifyAll(StoreRowState handle) {
    // Flags 15 turn on output bits 1 and 2, the end failure bit 4 and the fail-fast bit 8, with a
    // limit of 10 and output to System.err.
    verifyStream(handle, null, 15, 10);
  }

  /**
   * Verifies the stream of one directory row and returns its error count. Rows with a nonzero
   * DelTime, and view streams (-32760), are skipped and give 0. An exception while building or
   * verifying the handle counts as one error.
   */
  public static final int verify(DataStoreConnection connection, ReadRow row, PrintStream stream, int flags, int errorLimit) {
    int errors = 0;
    if (stream == null) {
      stream = System.err;
    }

    if (row.getLong("DelTime") == 0L) {
      synchronized(connection) {
        // File streams (type 8192) are opened with access mode 8 and others with mode 1; the
        // stream is closed again by name before it is verified.
        connection.openStreamAccess(row.getString("StoreName"), null, row.getShort("Type") == 8192 ? 8 : 1, 572670016, row.getInt("Id"));
      }

      if ((flags & 10) == 2) {
        // The header line prints when bit 2 is set and bit 8 is clear; its length adds data and
        // blob lengths, and for a store below versionLevel 327680 the time zone offset is added to
        // ModTime.
        long length = row.getLong("Length") + row.getLong("BlobLength");
        Timestamp modified = new Timestamp(row.getLong("ModTime") + (connection.getDataStore().versionLevel < 327680 ? Variant.getTimeZoneOffset() : 0L));
        stream.println(Res.bundle.format(155, new String[]{row.getString("StoreName"), row.getShort("State") == 1 ? "" : " <DELETED> ", typeName(row.getShort("Type")), Long.toString(length), modified.toString()}));
      }

      connection.closeStream(row.getString("StoreName"));
      StreamProperties streamProperties;
      synchronized(connection) {
        streamProperties = connection.getStreamProperties(row);
      }

      // verifyWithLocks closes the owner's streams, which stops the deleter thread; that thread takes
      // its connection before the owner, so it is stopped before the owner is taken, until the
      // stream is verified
      if (streamProperties.owner.directory != null) {
        streamProperties.owner.directory.setClosing(true);
      }
      synchronized(streamProperties.owner) {
        if (streamProperties != null && row.getShort("Type") != -32760 && streamProperties != null) {
          streamProperties.uniqueFlag = true;

          try {
            // A new handle over the row's properties, closed on both the normal and the exception
            // path.
            StoreRowState handle = new StoreRowState(streamProperties, null);

            try {
              errors = verifyStream(handle, stream, flags, errorLimit);
              handle.closeStream();
            } catch (Exception e) {
              handle.closeStream();
              e.printStackTrace(stream);
              errors = 1;
            }
          } catch (Exception e) {
            e.printStackTrace(stream);
            errors = 1;
          }
        }
      }
      // once the stream is verified, dropped streams are purged again
      if (streamProperties.owner.directory != null) {
        streamProperties.owner.directory.setClosing(false);
      }
    }

    return errors;
  }

  /**
   * Verifies the directory stream, then each non-view row of the directory, and returns the total
   * count. Once the total reaches errorLimit, reportFailure raises for the current row and the
   * view is closed. After the loop, flag 4 raises when any errors were found.
   */
  public static final int verify(DataStoreConnection connection, PrintStream stream, int flags, int errorLimit) {
    connection.open();
    if (stream == null) {
      stream = System.err;
    }

    if ((flags & 10) == 2) {
      stream.println(Res.bundle.format(76, Res.bundle.getString(42)));
    }

    Directory directory = connection.owner.directory;
    int directoryErrors = verifyStream(directory, stream, flags, errorLimit);
    DataSetView view = new DataSetView();
    view.setStorageDataSet(connection.openDirectory());
    view.open();

    int errors = directoryErrors;
    while (view.inBounds()) {
      if (view.getShort("Type") != -32760) {
        errors += verify(connection, view, stream, flags, errorLimit);
      }

      if (errors > 0 && errors >= errorLimit) {
        try {
          reportFailure(view);
        } finally {
          view.close();
        }
      }

      view.next();
    }

    try {
      if (errors > 0 && (flags & 4) != 0) {
        reportFailure(view);
      }
    } finally {
      view.close();
    }

    // Outside the default locale, the store's flushed mark is set when no errors were found and
    // cleared otherwise.
    if (!connection.owner.isDefaultLocale()) {
      if (errors < 1) {
        connection.dataStore.setFlushed(true);
      } else {
        connection.dataStore.setFlushed(false);
      }
    }

    return errors;
  }

  private static final void reportFailure(DataSet set) {
    // Raises a named error built from the row's StoreName and Type.
    DataStoreException.raiseNamedHexError(set.getString("StoreName"), set.getShort("Type"));
  }

  private final void failOnError() {
    // Raises a named error built from this stream's name and store type.
    DataStoreException.raiseNamedHexError(((CacheListener)this).name, this.storeType);
  }

  /**
   * Verifies the stream behind a data set. It opens the set, then under the store's lock opens
   * stream access and runs a verifier that may hand off to the set's StoreMatrixData; in every
   * case it closes and reopens the set.
   */
  public static final int verify(DataSet set, PrintStream stream, int flags, int errorLimit) {
    StorageDataSet storageDataSet = set.getStorageDataSet();
    DataStoreConnection store = (DataStoreConnection)storageDataSet.getStore();
    if (stream == null) {
      stream = System.err;
    }

    if ((flags & 10) == 2) {
      stream.println(Res.bundle.format(76, storageDataSet.getSchemaStoreName()));
    }

    int errors;
    try {
      storageDataSet.open();
      synchronized(store) {
        store.openStreamAccess(storageDataSet.getSchemaStoreName(), null, 1, 572670016, 0);
        StreamVerifier verifier = new StreamVerifier(storageDataSet, stream, flags, errorLimit);
        errors = verifier.runVerifier();
      }
    } finally {
      storageDataSet.close();
      storageDataSet.open();
    }

    return errors;
  }

  /**
   * Maps a stream type code to a name followed by its unsigned 16-bit value in hex: -32768 gives
   * "TABLE_STREAM(8000)", 8192 gives "FILE_STREAM(2000)", and an unknown 5 gives "(5)".
   */
  public static final String typeName(short type) {
    String name = "";
    switch(type) {
      case -32768:
        name = "TABLE_STREAM";
        break;
      case -32760:
        name = "VIEW_STREAM";
        break;
      case -16383:
        name = "TABLE_FILE_STREAM";
        break;
      case -16382:
        name = "DELETED_STREAM";
        break;
      case -16381:
        name = "INSERTED_STREAM";
        break;
      case -16380:
        name = "ORIGINALS_STREAM";
        break;
      case -16379:
        name = "AGG_STREAM";
        break;
      case -16378:
        name = "FETCH_STREAM";
        break;
      case -16377:
        name = "SECOND_INDEX_STREAM";
        break;
      case 8192:
        name = "FILE_STREAM";
    }

    return String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(name)))).append("(").append(Integer.toHexString(type & '\uffff')).append(")")));
  }

  // Output flags are ignored when flag 8 (fail on first error) is set.
  private final boolean hasFlag(int flag) {
    // For example, flags 9 make hasFlag(1) false, because bit 8 mutes every output level.
    return (this.flags & flag) != 0 && (this.flags & 8) == 0;
  }

  /**
   * Holds the view, properties and output target; a null stream falls back to System.err.
   */
  private StreamVerifier(StoreRowState storeView, StreamProperties properties, PrintStream out, int flags, int errorLimit) {
    this.verifyMode = true;
    this.out = out;
    this.storeView = storeView;
    this.properties = properties;
    this.errorLimit = errorLimit;
    this.flags = flags;
    if (this.errorLimit < 1) {
      this.errorLimit = 1;
    }

    if (out == null) {
      this.out = System.err;
    }

  }

  private StreamVerifier(StoreRowState storeView, PrintStream out, int flags, int errorLimit) {
    // Takes the properties from the handle's page stream.
    this(storeView, storeView.pageStream.properties, out, flags, errorLimit);
  }

  /**
   * Verifies the set's persistent store handle and keeps the set's matrix data when it is
   * StoreMatrixData, which runVerifier then uses.
   */
  private StreamVerifier(StorageDataSet set, PrintStream out, int flags, int errorLimit) {
    this(PersistentStoreDataSet.getDataOf(set).store, out, flags, errorLimit);
    MatrixData data = MatrixData.getData(set);
    if (data instanceof StoreMatrixData) {
      this.matrixData = (StoreMatrixData)data;
    }

  }
}
