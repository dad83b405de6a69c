package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.io.FastBufferedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/** Sorts the key bytes of the rows of a cursor in a memory buffer. When the rows do not fit into the buffer,
    sorted runs are written to temporary files and merged afterwards.
    The active SortBuffers are linked into a queue so that they acquire sort memory in order. */
class SortBuffer implements LoadCancel {

  /**
   * Only sets the flag. loadRows and nextRow test it between rows and raise through
   * checkCancelled.
   */
  public final void cancelLoad() {
    cancelled = true;
  }

  /**
   * Makes the pinned block the head of the merge again and refills it. Returns false when no block
   * is pinned. A different current head is refilled first.
   */
  final boolean pinCurrentBlock() {
    if (pinnedBlock == null) {
      return false;
    }
    if ((blockHead != null) && (blockHead != pinnedBlock)) {
      blockHead.fillBuffer();
    }
    blockHead = pinnedBlock;
    return blockHead.fillBuffer();
  }

  /**
   * Deletes the files of the blocks between the pin and the current head, then drops the pin. The
   * head's own file is kept.
   */
  final void unpinBlocks() {
    if (pinnedBlock != null) {
      while (pinnedBlock != blockHead) {
        pinnedBlock.deleteFile();
        pinnedBlock = pinnedBlock.successor;
      }
      pinnedBlock = null;
    }
  }

  /**
   * Pins the current head. While a pin is set, nextRow refills exhausted blocks instead of
   * deleting their files.
   */
  final void repinBlocks() {
    unpinBlocks();
    pinnedBlock = blockHead;
    if (pinnedBlock != null) {
      pinnedBlock.syncPosition();
    }
  }

  /** Tests the high bit of the first byte of the last buffered row. */
  final boolean isLastRowMarked() {
    // Each row starts at offsets[i], just after its length prefix. With bufferedRows 0 the result
    // is false and data is not read.
    return (bufferedRows == 0) ? false
                               : ((data[offsets[bufferedRows - 1]] & 0x80) != 0);
  }

  /** return the number of rows currently buffered in memory */
  final int getBufferedRowCount() {
    return bufferedRows;
  }

  /** Return a clone collection of the Columns which define the sort keys. */
  final Column[] cloneColumns() {
    int[] indexes = sortColumnIndexes;
    Column[] columns = new Column[sortColumnCount];
    for (int inx = 0; inx < sortColumnCount; inx++) {
      columns[inx] = this.columns[indexes[inx]].cloneColumn();
    }
    return columns;
  }

  /** Returns the index of the following row if its first checkLength bytes equal those of the given row, else -1. */
  final int findNextDuplicate(int startOffset, int checkLength) {
    return (startOffset + 1) == offsets.length ? -1 :
        compareBytes(data, offsets[startOffset + 1], data, offsets[startOffset], checkLength) == 0 ? startOffset + 1 : -1;
  }

  /** Binary search of the buffered rows for the given key. Returns the row index, or a negative insertion point. */
  final int searchOffset(byte[] keyBuffer, int keyOffset, int keyLength) {
    int leftLimit = 0, rightLimit = bufferedRows;
    int leftCheck, middleCheck;
    boolean match = false;
    // Narrows [leftLimit, rightLimit) until at most one candidate is left. That candidate is
    // compared after the loop.
    while (rightLimit > leftLimit + 1) {
      middleCheck = (rightLimit + leftLimit) >> 1;
      int result = compareBytes(data, offsets[middleCheck], keyBuffer, keyOffset, keyLength);
      if (result > 0) {
        rightLimit = middleCheck;
      }
      else if (result < 0) {
        leftLimit = middleCheck + 1;
      }
      else if (!hasDuplicates) {
        return middleCheck;
      }
      else {
        // With duplicates, keep searching left so the first of the equal rows is found.
        rightLimit = middleCheck;
        match = true;
      }
    }
    if (leftLimit >= offsets.length) {
      return -(bufferedRows + 1);
    }
    else {
      int comparison = compareBytes(data, offsets[leftCheck = leftLimit], keyBuffer, keyOffset, keyLength);
      if (comparison == 0) {
        return leftCheck;
      } else if (match) {
        return rightLimit;
      } else {
        // Insertion points are encoded as -1 - index. The key goes before leftLimit when that row
        // is greater, and after it otherwise.
        return comparison > 0 ? -1 - leftLimit : -2 - leftLimit;
      }
    }
  }

  /** Returns -1 once merging from blocks has started, otherwise the size of the data buffer. */
  final int remainingCapacity(BufferCursor set) {
    // Once the merge has started the rows are no longer in the buffer, so there is no capacity to
    // report.
    if (blockHead != null) {
      return -1;
    }
    else {
      return data.length;
    }
  }

  /** Add a row to a separate store to capture duplicates when uniquing a sort.
      This moves the position of the cursor. */
  private final void addDuplicate(long offset) {
    // SQL refuses the index instead: the sort store is dropped and no row has moved yet.
    if (connection != null && connection.refuseDuplicates) {
      DataStoreException.raiseKeyboundError();
    }
    // Created on the first duplicate, named after the schema store plus $DUPS$, with the columns
    // of the data set. With a connection it is also enlisted and its table stream locked.
    if (duplicateStore == null) {
      String schemaStoreName = dataSet.getSchemaStoreName() + "$DUPS$";
      duplicateStore = owner.createStore(connection, schemaStoreName, dataSet.cloneColumns(), 0);

      if (connection != null) {
        connection.enlistStore(duplicateStore.dataSet, true);
        connection.lockTableStream(duplicateStore.dataSet.getSchemaStoreName());
      }
    }

    // copy row to the duplicates table.
    cursor.goToInternalRow(offset);
    duplicateStore.copyRow((DataStoreRowCursor) cursor, true);
    duplicateStore.add(false);
  }

  /** Called when the load has been cancelled. */
  private final void checkCancelled() {
    // A cancelled load surfaces as a lock error thrown out of the loading or merging loop.
    DataStoreException.raiseLockError();
  }

  /** Moves the head block back into its place in the list of blocks, which is kept ordered by the current row. */
  private final void insertBlockSorted() {
    BlockFileReader prevBlock, nextBlock, tmp, newHead;
    prevBlock = null;
    nextBlock = blockHead.successor;
    tmp = blockHead;
    // The comparison is strict, so the head stays in front of blocks whose current row is equal.
    // Among equal rows, the earlier block is read first.
    while ((nextBlock != null) && (compareBlocks(tmp, nextBlock) > 0)) {
      prevBlock = nextBlock;
      nextBlock = nextBlock.successor;
    }
    // No block is smaller than the head, so the list is already in order.
    if (prevBlock != null) {
      // unlink the head and place it before the first block that is not inferior
      newHead = blockHead.successor;
      prevBlock.successor = tmp;
      tmp.successor = nextBlock;
      blockHead = newHead;
    }
  }

  /**
   * Remembers the key of the head's current row. When sorting unique, nextRow skips following rows
   * whose key bytes equal it.
   */
  private final void loadCurrentMatch() {
    byte[] buffer;
    buffer = blockHead.buffer;
    matchOffset = blockHead.pos;
    matchLength = storeCursor.getKeyEnd(buffer, matchOffset, keyCount) - matchOffset;
    // a key holding a null is matched with its row id, so the rows after it are no repeats
    if (nullsRepeat && storeCursor.hasNullKey(buffer, matchOffset, keyCount)) {
      matchLength = blockHead.length;
    }
    matchBuffer = buffer;
  }

  /** Advances to the next row in sorted order across the blocks of the merge. The current block is at the head of a
      linked list; when it is exhausted, it is freed and its successor takes its place.
      When sorting unique, rows whose key equals the last returned key are skipped and, if dedupe is set,
      recorded in the table of duplicates. */
  final boolean nextRow() {
    while (true) {
      if (cancelled) {
        checkCancelled();
      }
      if (!blockHead.nextRecord()) {
        // A pinned merge keeps exhausted files. Otherwise a run file is deleted as soon as it is
        // read through.
        if (pinnedBlock == null) {
          blockHead.deleteFile();
        }
        else {
          blockHead.fillBuffer();
        }
        blockHead = blockHead.successor;
        // All blocks are exhausted. blockHead stays null, which lets loadBlocks start a new list.
        if (blockHead == null) {
          return false;
        }
        if (pinnedBlock != null) {
          blockHead.syncPosition();
        }
      }

      // Restores the order after the head advanced. A single remaining block needs no reordering.
      if (blockHead.successor != null) {
        insertBlockSorted();
      }

      if (!unique) {
        return true;
      }
      // Only the matchLength key bytes are compared, so rows that differ only after the key count
      // as duplicates.
      if (compareBytes(blockHead.buffer, blockHead.pos, matchBuffer, matchOffset, matchLength) != 0) {
        break;
      }
      // there is a dupe and the current is to be passed.
      if (dedupe) {
        addDuplicate(Packer.unpackTrailingLong(blockHead.buffer, (blockHead.pos + blockHead.length) - 1));
      }
    }
    loadCurrentMatch();
    return true;
  }

  private void loadBlocks(int offset, int blocks) {
    BlockFileReader newOne;
    // Opens run files offset .. offset + blocks - 1, last first. Each is pushed on the front and
    // moved to its place by its current row.
    while (--blocks >= 0) {
      newOne = new BlockFileReader(tempFilePath(offset + blocks), maxRecordWidth);
      newOne.reopen();
      if (blockHead == null) {
        blockHead = newOne;
      }
      else {
        // insert at the beginning of the list, then move it into its sorted place
        newOne.successor = blockHead;
        blockHead = newOne;
        insertBlockSorted();
      }
    }
    // A unique merge needs a key to compare against before the first nextRow.
    if (unique) {
      loadCurrentMatch();
    }
  }

  private static final int BLOCKS_PER_RUN = 10;

  /**
   * Merges BLOCKS_PER_RUN run files starting at offset into a new run file, appended as number
   * runCount.
   */
  private void spillRun(int offset) {
    FastBufferedOutputStream mergeFile = null;
    loadBlocks(offset, BLOCKS_PER_RUN);
    try {
      mergeFile = new FastBufferedOutputStream(new FileOutputStream(tempFilePath(runCount++)), WRITE_BUFFER_SIZE);
      // This is a do-while because the current row of the freshly loaded blocks must be written
      // before the first nextRow.
      do {
        // Writes the row together with the 2-byte length prefix just before pos, the same layout
        // writeRunFile uses.
        mergeFile.write(blockHead.buffer, blockHead.pos - 2, blockHead.length + 2);
      }
      while (nextRow());
      mergeFile.close();
    }
    catch (RuntimeException failure) {
      if (mergeFile != null) {
        try {
          mergeFile.close();
        }
        catch (IOException another) {
        }
      }
      throw failure;
    }
    catch (IOException stream) {
      if (mergeFile != null) {
        try {
          mergeFile.close();
        }
        catch (IOException another) {
          DataSetException.IOException(another);
        }
      }
      DataSetException.IOException(stream);
    }
  }

  /** Merges the run files in groups of BLOCKS_PER_RUN into new run files until the remaining ones can be
      loaded for the final merge. */
  private void spillAll() {
    int offset;

    // Each pass consumes ten runs and appends one merged run, until at most ten are left for the
    // final merge. With 25 runs, runs 0-9 become run 25 and runs 10-19 become run 26. Runs 20-26,
    // seven files, are then loaded.
    for (offset = 0; (runCount - offset) > BLOCKS_PER_RUN; offset += BLOCKS_PER_RUN) {
      spillRun(offset);
    }
    loadBlocks(offset, runCount - offset);
  }

  final static int LENGTH_PREFIX_SIZE = 2;
  final static int DEFAULT_BLOCK_SIZE = 16 * 1024;

  private void streamResults(BlockWriter fileMaster, int headers) throws IOException {
    int runsRead = 0;
    byte[] shadow = null;
    int shadowByte = 0;
    int shadowLength = 0;
    int sorted = 0;
    spillAll();
    dataSet.statusMessage(13, Res.bundle.format(78, Integer.toString(runsRead), Integer.toString(headers)));

    // The first row is already current after spillAll, so it is written before nextRow advances.
    do {
      // number of leading bytes shared with the previous row
      int shared = 0;
      // The previous row is read again from the block buffer kept in shadow. The scan stops at the
      // first differing byte or at the shorter length.
      if (shadow != null) {
        int shadowLim = blockHead.pos - 1;
        int latestSave = shadowByte - 1;
        int commonIndex = blockHead.length;
        if (commonIndex > shadowLength) {
          commonIndex = shadowLength;
        }
        final byte[] shl = blockHead.buffer;
        ++commonIndex;
        while (--commonIndex > 0) {
          shadowLim++;
          byte current = shl[shadowLim];
          latestSave++;
          if (current != shadow[latestSave]) {
            break;
          }
        }
        shared = latestSave - shadowByte;
      }

      shadow = blockHead.buffer;
      shadowByte = blockHead.pos;
      shadowLength = blockHead.length;
      ++sorted;
      fileMaster.write(blockHead.buffer, blockHead.pos, blockHead.length, shared);
    }
    while (nextRow());
  }

  private static int tempFileSeq;
  private int loadSeq;

  /** Return the path to locate a run file with the given ordinal number. runNumber is 0 based. */
  private String tempFilePath(int runNumber) {
    // The prefix is built once per SortBuffer and reused for all its run files.
    if (tempDirPath == null) {
      tempDirPath = owner.dataStore.getTempDirName();
      // Without a temp directory, run files go next to the store file. A file name with no
      // directory part gives a relative path.
      if (tempDirPath == null) {
        // the persistent store name might have a path attached
        tempDirPath = new File(owner.dataStore.getFileName()).getAbsolutePath();
        // trim the name off to get the path
        final int slashInx = tempDirPath.lastIndexOf(File.separatorChar);
        tempDirPath = slashInx > 0 ? tempDirPath.substring(0, slashInx) : "";
      }
      if (tempDirPath.length() > 0) {
        tempDirPath = tempDirPath + File.separator;
      }
      // Run files are named TEMP_<hex of the low 32 bits of the clock>_<loadSeq>_<run number>.
      // Every loadRows takes the next tempFileSeq as its loadSeq, so sorts started in the same
      // millisecond get different names.
      tempDirPath = tempDirPath + new StringBuffer("TEMP_").append(Integer.toHexString((int) System.currentTimeMillis())).append("_").append(loadSeq).append("_");
    }
    return tempDirPath + runNumber;
  }

  private static final int WRITE_BUFFER_SIZE = 64 * 1024;

  private void writeRunFile(int mergeCount, int bufferedRows, long totalRows) {
    FastBufferedOutputStream mergeFile = null;
    int row, length, offset;
    if (dedupe) {
      dataSet.statusMessage(13,
                      Res.bundle.format(60, Integer.toString(mergeCount), Integer.toString(bufferedRows), Long.toString(totalRows)));
    }
    tempFilePath(mergeCount); // initializes the temp path prefix
    try {
      mergeFile = new FastBufferedOutputStream(new FileOutputStream(tempFilePath(mergeCount)), WRITE_BUFFER_SIZE);
      // Rows are written in the order of offsets, so each run file is sorted, and each row keeps
      // its length prefix.
      for (row = 0; row < bufferedRows; row++) {
        offset = offsets[row];
        // The length prefix is a big-endian 16-bit value: bytes 0x01 0x2C give 300.
        length = ((data[offset - 2] & 0xff) << 8) | (data[offset - 1] & 0xff);
        mergeFile.write(data, offset - 2, length + 2);
      }
      mergeFile.close();
    }
    catch (IOException stream) {
      if (mergeFile != null) {
        try {
          mergeFile.close();
        }
        catch (IOException another) {
          DataSetException.IOException(another);
        }
      }
      DataSetException.IOException(stream);
    }
  }

  /** Completes the ordering of the rows left by quickSort with an insertion pass that compares only the keys.
      Rows with equal keys are recorded as duplicates if dedupe is set and removed if unique is set. */
  private final int dedupeRows(int byteRows) {
    int offset, element, lastCompare, dupes, next;
    long currentIntRowNum = 0L;
    dupes = 0;
    if (dedupe) {
      currentIntRowNum = cursor.getInternalRow(0L);
    }
    element = 0;
    // dupes is zero or negative and counts the rows dropped so far. element + dupes is where the
    // current row lands in the compacted offsets.
    while (++element < byteRows) {
      next = element + dupes;
      offset = offsets[element];
      lastCompare = 0;
      // The full row length, unlike keyLength, reaches the packed internal row at the end of the
      // row.
      int rowLength = ((data[offset - 2] & 0xff) << 8) | (data[offset - 1] & 0xff);
      // One more than the key bytes, to suit the pre-decrement loop below. Only the key is
      // compared, not the packed internal row that ends the row.
      int keyLength = 1 + storeCursor.getKeyEnd(data, offset, keyCount) - offset;
      // A key holding a null is compared with its row id, so it is never a repeat.
      if (nullsRepeat && storeCursor.hasNullKey(data, offset, keyCount)) {
        keyLength = 1 + rowLength;
      }

      // find the element to the left that is either a dupe or is inferior.
      while (--next > -1) {
        int referent = offsets[next];
        int current = offset;
        referent--;
        current--;
        int testLen = keyLength;
        while (--testLen > 0) {
          lastCompare = (data[++referent] & 0xff) - (data[++current] & 0xff);
          if (lastCompare != 0) {
            break;
          }
        }
        // testLen stays at one or more only when a differing byte ended the loop. A smaller row on
        // the left then ends the scan, and a greater one keeps it moving left.
        if (testLen >= 1) {
          if (lastCompare < 0) {
            break;
          }
          continue;
        }

        // duplicate key
        lastCompare = 0;
        if (dedupe) {
          // Equal keys are an error when fixedKeys is set together with dedupe.
          if (fixedKeys) {
            DataStoreException.raiseJoinError();
          }
          addDuplicate(Packer.unpackTrailingLong(data, (offset + rowLength) - 1));
        }
        if (fixedKeys) {
          hasDuplicates = true;
        }

        // Unique: the row is not reinserted, so the compacted array shrinks by one.
        if (unique) {
          dupes--;
          break; // the duplicate is dropped
        }
        // Non-unique: the equal row is treated as smaller, so the new row goes right after it.
        lastCompare = -1;
        break;
      }
      next++;

      // shift the offsets to make room at the insertion index
      if (lastCompare != 0) {
        // Shifts the rows from the insertion index one place right to make room.
        int moveInx = element + dupes;
        if (next < moveInx) {
          while (next < moveInx) {
            offsets[moveInx] = offsets[--moveInx];
          }
          if (lastCompare != 0) {
            offsets[moveInx] = offset;
          }
          continue;
        }
        // The row is already in order with its left neighbour, but earlier drops mean it still
        // moves down to the compacted index.
        if (dupes < 0) {
          offsets[moveInx] = offset;
        }
      }
    }
    if (dedupe) {
      cursor.goToInternalRow(currentIntRowNum);
    }
    // The number of rows kept. It equals byteRows when nothing was dropped.
    return byteRows + dupes;
  }

  /**
   * Finishes the small ranges quickSort leaves, comparing whole rows. The scan is strict, so equal
   * rows keep their order.
   */
  private final void insertionSort(int byteRows) {
    int e, left, temp, p;
    e = 0;

    while (++e < byteRows) {
      left = e;
      temp = offsets[e];
      while ((--left > -1) && (compareRowOffsets(offsets[left], temp) > 0)) {
        ;
      }
      if (++left < e) {
        p = e;
        while (left < p) {
          offsets[p] = offsets[--p];
        }
        offsets[p] = temp;
      }
    }
  }

  /** Median-of-three quicksort of offsets[first..last]. Ranges of five or fewer rows are left for the
      following insertion pass. */
  private final void quickSort(int first, int last) {
    // The loop stops for ranges of five rows or fewer.
    final int seqGap = 4;
    int i, j, middle, offset, pivot;
    while (last - first > seqGap) {
      middle = (first + last) / 2;
      // order the elements first, middle and last
      if (compareRowOffsets(offsets[first], offsets[middle]) > 0) {
        offset = offsets[first];
        offsets[first] = offsets[middle];
        offsets[middle] = offset;
      }
      if (compareRowOffsets(offsets[first], offsets[last]) > 0) {
        offset = offsets[first];
        offsets[first] = offsets[last];
        offsets[last] = offset;
      }
      if (compareRowOffsets(offsets[middle], offsets[last]) > 0) {
        offset = offsets[middle];
        offsets[middle] = offsets[last];
        offsets[last] = offset;
      }

      i = first;
      j = last - 1;
      // The median is parked at last - 1, so the partition runs over first + 1 .. last - 2.
      offset = offsets[middle];
      offsets[middle] = offsets[j];
      offsets[j] = offset;
      pivot = offsets[j];
      // Cached so that compareRows tests the first eight bytes without indexing the pivot. Eight
      // bytes are read even for shorter rows; bufferLimit keeps eight spare bytes past the last
      // row.
      pivotByte0 = data[pivot] & 0xff;
      pivotByte1 = data[pivot + 1] & 0xff;
      pivotByte2 = data[pivot + 2] & 0xff;
      pivotByte3 = data[pivot + 3] & 0xff;
      pivotByte4 = data[pivot + 4] & 0xff;
      pivotByte5 = data[pivot + 5] & 0xff;
      pivotByte6 = data[pivot + 6] & 0xff;
      pivotByte7 = data[pivot + 7] & 0xff;
      for (; ; ) {
        while (compareRows(offsets[++i], pivot) < 0) {
          ;
        }
        while (compareRows(offsets[--j], pivot) > 0) {
          ;
        }
        if (i >= j) {
          break;
        }
        offset = offsets[i];
        offsets[i] = offsets[j];
        offsets[j] = offset;
      }
      // Puts the pivot into its final slot, i.
      offset = offsets[i];
      offsets[i] = offsets[last - 1];
      offsets[last - 1] = offset;

      // recurse on the shorter side, loop on the longer side
      if ((i - first) > (last - i)) {
        quickSort(i + 1, last);
        last = i - 1;
      }
      else {
        quickSort(first, i - 1);
        first = i + 1;
      }
    }
  }

  /** The first eight bytes of the current quickSort pivot. */
  private int pivotByte7;
  private int pivotByte6;
  private int pivotByte5;
  private int pivotByte4;
  private int pivotByte3;
  private int pivotByte2;
  private int pivotByte1;
  private int pivotByte0;

  /** Compares the row at first with the pivot row at last, whose first eight bytes are held in the pivot fields. */
  private final int compareRows(int first, int last) {
    // A row compared with itself is equal. The dedupe loops rely on this, because they end only at
    // a differing byte.
    if (first == last) {
      return 0;
    }
    if (dedupe) {
      int expr;
      if ((expr = (data[first] & 0xff) - pivotByte0) != 0) {
        return expr;
      }

      if ((expr = (data[++first] & 0xff) - pivotByte1) != 0) {
        return expr;
      }

      if ((expr = (data[++first] & 0xff) - pivotByte2) != 0) {
        return expr;
      }

      if ((expr = (data[++first] & 0xff) - pivotByte3) != 0) {
        return expr;
      }

      if ((expr = (data[++first] & 0xff) - pivotByte4) != 0) {
        return expr;
      }

      if ((expr = (data[++first] & 0xff) - pivotByte5) != 0) {
        return expr;
      }

      if ((expr = (data[++first] & 0xff) - pivotByte6) != 0) {
        return expr;
      }

      if ((expr = (data[++first] & 0xff) - pivotByte7) != 0) {
        return expr;
      }
      // rowFirst starts at pivot byte 7 and first at row byte 7, so the loop resumes at byte 8.
      int rowFirst = last + 7;

      // There is no length bound: the loop stops only at a differing byte, so the two rows must
      // differ somewhere. Each row ends with its packed internal row, as dedupeRows reads it.
      while ((expr = (data[++first] & 0xff) - (data[++rowFirst] & 0xff)) == 0) {
        ;
      }
      return expr;
    }

    else {
      int columnCount;
      int expr, lengthA, lengthB;
      lengthA = ((data[first - 2] & 0xff) << 8) | (data[first - 1] & 0xff);
      lengthB = ((data[last - 2] & 0xff) << 8) | (data[last - 1] & 0xff);
      columnCount = lengthA > lengthB ? lengthB : lengthA;
      // The pivot cache is used only when both rows have eight bytes or more. Shorter rows are
      // compared byte by byte.
      if (columnCount >= 8) {
        if ((expr = (data[first] & 0xff) - pivotByte0) != 0) {
          return expr;
        }

        if ((expr = (data[++first] & 0xff) - pivotByte1) != 0) {
          return expr;
        }

        if ((expr = (data[++first] & 0xff) - pivotByte2) != 0) {
          return expr;
        }

        if ((expr = (data[++first] & 0xff) - pivotByte3) != 0) {
          return expr;
        }

        if ((expr = (data[++first] & 0xff) - pivotByte4) != 0) {
          return expr;
        }

        if ((expr = (data[++first] & 0xff) - pivotByte5) != 0) {
          return expr;
        }

        if ((expr = (data[++first] & 0xff) - pivotByte6) != 0) {
          return expr;
        }

        if ((expr = (data[++first] & 0xff) - pivotByte7) != 0) {
          return expr;
        }

        // Both pointers now sit on byte 7. A columnCount of 10 becomes 3, so the loop compares
        // bytes 8 and 9.
        last += 7;
        columnCount -= 7;
      }
      else {
        // Steps back one byte so the pre-increment loop starts at byte 0.
        first--;
        last--;
        columnCount++;
      }
      while (--columnCount > 0) {
        if ((expr = (data[++first] & 0xff) - (data[++last] & 0xff)) != 0) {
          return expr;
        }
      }
      // Equal up to the shorter length: the shorter row sorts first.
      return lengthA - lengthB;
    }
  }

  /**
   * Compares exactly columnCount unsigned bytes. Returns 0 when columnCount is 0 or all bytes are
   * equal.
   */
  private final int compareBytes(byte[] first, int firstOffset, byte[] last, int lastOffset, int columnCount) {
    int expr = 0;
    --firstOffset;
    --lastOffset;
    columnCount++;
    while (--columnCount > 0 && (expr = (first[++firstOffset] & 0xff) - (last[++lastOffset] & 0xff)) == 0) {
      ;
    }
    return expr;
  }

  private final int compareBlocks(BlockFileReader firstBlock, BlockFileReader lastBlock) {
    int firstOffset, lastOffset, columnCount;
    int expr;
    lastOffset = lastBlock.pos - 1;
    byte[] lastBuffer = lastBlock.buffer;
    firstOffset = firstBlock.pos - 1;
    byte[] firstBuffer = firstBlock.buffer;
    columnCount = firstBlock.length;
    if (columnCount > lastBlock.length) {
      columnCount = lastBlock.length;
    }
    columnCount++;
    while (--columnCount > 0) {
      if ((expr = (firstBuffer[++firstOffset] & 0xff) - (lastBuffer[++lastOffset] & 0xff)) != 0) {
        return expr;
      }
    }
    if (firstBlock.length == lastBlock.length) {
      return 0;
    }
    if (firstBlock.length > lastBlock.length) {
      return 1;
    }
    return -1;
  }

  private final int compareRowOffsets(int firstOffset, int lastOffset) {
    int expr, lengthA, lengthB, columnCount;
    if (firstOffset == lastOffset) {
      return 0;
    }
    // No length bound, as in compareRows: the loop ends at the first differing byte.
    if (dedupe) {
      firstOffset--;
      lastOffset--;
      do {
        expr = (data[++firstOffset] & 0xff) - (data[++lastOffset] & 0xff);
      }
      while (expr == 0);
      return expr;
    }
    firstOffset--;
    lengthA = (data[firstOffset - 1] & 0xff) << 8 | (data[firstOffset] & 0xff);
    lastOffset--;
    lengthB = (data[lastOffset - 1] & 0xff) << 8 | (data[lastOffset] & 0xff);
    // The +1 suits the pre-decrement loop: lengths 5 and 7 compare five bytes.
    columnCount = lengthA > lengthB ? lengthB + 1 : lengthA + 1;
    while (--columnCount > 0) {
      if ((expr = (data[++firstOffset] & 0xff) - (data[++lastOffset] & 0xff)) != 0) {
        return expr;
      }
    }
    // equal up to the shorter length: the longer row is greater
    return lengthA - lengthB;
  }

  /** Writes the buffered rows in order, each with the number of leading bytes it shares with the previous row. */
  private void emitRows(BlockWriter blockStore, int numRowsToEmit) {
    int lastPos = -1;
    int start = 0;
    int pos;
    int len;

    for (int i = 0; i < numRowsToEmit; i++) {
      len = ((data[(pos = offsets[i]) - 2] & 0xff) << 8) + (data[pos - 1] & 0xff);

      start = 0;
      if (i > 0) {
        // compute shared prefix between last row and this row
        int j = lastPos - 1;
        int k = pos - 1;

        // Stops at the first differing byte. start is the count of equal leading bytes, so 41 42
        // 43 after 41 42 50 gives 2.
        while (data[++j] == data[++k]) {
          ;
        }

        start = k - pos;
      }

      blockStore.write(data, pos, len, start);
      lastPos = pos;
    }
  }

  private int bufferedRows;
  private RowVariant[] rowVariants;
  private ReadRow filterRow;
  private RowFilterListener filterListener;
  private int sortBufferLimit;

  /** Reads rows from the cursor into the buffer until the buffer is full or the rows are exhausted, growing the
      buffers when possible, and sorts them. Returns the number of rows left in the buffer. */
  private int fillRows(long remainingRows) {
    byte[] oldData;
    int[] oldOffsets;
    int oldOffsetCapacity;
    int oldBufferCapacity;
    int oldBufferSize;
    boolean allowThis;
    int numRowsToEmit;
    int numBytesToEmit;
    bytesUsed = 0;
    numRowsToEmit = 0;
    allowThis = true;
    RowFilterResponse rfr = null;

    // Right after the first run file is written, the buffered rows are already on disk, so the
    // buffers can be dropped and reallocated a sixth larger if that stays under the limit. For
    // example, capacity 600000 with limit 1000000 gives 666666 < 1000000, so 700000 bytes are
    // requested.
    if (bufferedRows > 0 && runCount == 1) {
      oldBufferCapacity = bufferCapacity;
      oldOffsetCapacity = offsetCapacity;
      if (((bufferCapacity * 10) / 9) < sortBufferLimit) {
        releaseBuffers();
        offsetCapacity += offsetCapacity / 6;
        reserveBuffers(bufferCapacity + ((long) bufferCapacity) / 6);
      }
    }

    if (filterListener != null) {
      rfr = new RowFilterResponse();
    }
    moreRows = true;

    while (moreRows) {
      if (bufferLimit < bytesUsed) {
        // the data buffer is full: try to double it
        if (growthExhausted || (bufferSize * 3) >= sortBufferLimit) {
          break;
        }

        oldData = data;
        oldOffsets = offsets;
        oldOffsetCapacity = offsetCapacity;
        oldBufferCapacity = bufferCapacity;
        oldBufferSize = bufferSize;
        // reserveBuffers requeues this buffer and may wait for memory. Meanwhile the old arrays
        // are held in locals.
        releaseBuffers();
        offsetCapacity *= 2;
        reserveBuffers((long) bufferCapacity * 2);

        // The new pair is kept only when both arrays are strictly larger. Otherwise the old arrays
        // come back and growth is not tried again.
        if (bufferCapacity > oldBufferCapacity && offsetCapacity > oldOffsetCapacity) {
          System.arraycopy(oldOffsets, 0, offsets, 0, oldOffsetCapacity);
          System.arraycopy(oldData, 0, data, 0, bytesUsed);
          oldData = null;
          oldOffsets = null;
        }
        else {
          data = oldData;
          offsets = oldOffsets;
          offsetCapacity = oldOffsetCapacity;
          bufferCapacity = oldBufferCapacity;
          bufferSize = oldBufferSize;
          growthExhausted = true;
          break;
        }
      }

      // When the offsets are full they grow by half, for example from 1000 to 1500, capped at
      // remainingRows. An out of memory error is ignored and ends the fill at the current count.
      if (numRowsToEmit == offsetCapacity) {
        if (numRowsToEmit >= offsetCapacity) {
          // grow the offsets by half, but not beyond the remaining rows
          oldOffsetCapacity = offsetCapacity + (offsetCapacity >> 1);
          if (oldOffsetCapacity > remainingRows) {
            oldOffsetCapacity = (int) remainingRows;
          }
          try {
            int[] larger = new int[oldOffsetCapacity];
            System.arraycopy(offsets, 0, larger, 0, numRowsToEmit);
            offsets = larger;
            offsetCapacity = larger.length;
          }
          catch (OutOfMemoryError exhausted) {
          }
        }

        if (numRowsToEmit >= offsetCapacity) {
          break;
        }
      }

      if (filterListener != null) {
        rfr.ignore();
        filterListener.filterRow(filterRow, rfr);
        allowThis = rfr.canAdd();
      }

      if (allowThis) {
        // Row layout in data: a 2-byte big-endian length, then the key bytes from writeKeys.
        // offsets holds the index just past the length, and the length must fit in 16 bits.
        int startOffset = bytesUsed;
        bytesUsed += 2; // 2 bytes for length prefix
        offsets[numRowsToEmit] = bytesUsed;

        cursor.getRowOffsets(maxColumnOrdinal);
        bytesUsed = storeCursor.writeKeys(cursor, sortColumnIndexes, keyCount, sortColumnCount, keyed, data, bytesUsed);

        numBytesToEmit = (bytesUsed - startOffset) - 2;
        data[startOffset] = (byte) (numBytesToEmit >> 8); // save Hi byte first (big endian)
        data[startOffset + 1] = (byte) numBytesToEmit; // save Low byte

        numRowsToEmit++;
      }
      else {
        // Filtered rows lower the expected totals, so the rowsRead >= totalRows test in loadRows
        // still ends the load.
        remainingRows--;
        totalRows--;
      }

      // When moreRows is false, loadRows knows the cursor is exhausted.
      moreRows = cursor.next();
    }

    // Without a sort descriptor, the rows stay in cursor order.
    if (sortDescriptor != null && numRowsToEmit > 1) {
      quickSort(0, numRowsToEmit - 1);
      // Unique and fixedKeys sorts go through dedupeRows, which also finds equal keys.
      if (!unique && !fixedKeys) {
        insertionSort(numRowsToEmit);
      }
      else {
        numRowsToEmit = dedupeRows(numRowsToEmit);
      }
    }
    return numRowsToEmit;
  }

  private final Object getLock() {
    if (lockArray == null) {
      lockArray = new SortBuffer[0];
    }

    return lockArray;
  }

  /** Allocates the data and offset buffers for rowSpan bytes within the maximum sort buffer. Waits while the buffers
      queued ahead of this one hold too much of the sort memory. */
  private final void reserveBuffers(long rowSpan) {
    int totalInUse = 0, totalInUseBySnoozers = 0;

    // All queue changes and memory accounting happen under the shared lock.
    synchronized (getLock()) {
      // read the latest maximum sort buffer limit
      sortBufferLimit = owner.dataStore.getMaxSortBuffer();

      if (rowSpan > sortBufferLimit) {
        bufferCapacity = sortBufferLimit;
      }
      else {
        bufferCapacity = (int) rowSpan;
      }

      if (bufferCapacity <= 0 || bufferCapacity > sortBufferLimit) {
        bufferCapacity = sortBufferLimit;
      }

      // bufferSize counts the data bytes plus 4 bytes for each offset entry.
      bufferSize = bufferCapacity + offsetCapacity * 4;
      // Ten percent of the limit is kept for small buffers, and larger ones share the other
      // ninety. With a limit of 1000000, buffers under 100000 bytes count as small.
      final int smallBuf = sortBufferLimit / 10;
      final int maxBuf = sortBufferLimit - smallBuf;

      // The queue is first in, first out. Only the head goes ahead without checking the memory
      // held by buffers in front of it.
      enqueue();

      boolean sameCon = false;
      freeze:
      while (activeHead != this) {
        totalInUse = 0;
        totalInUseBySnoozers = 0;
        for (SortBuffer curr = activeHead; curr != this; curr = curr.nextBuffer) {
          if (curr.bufferSize < smallBuf) {
            totalInUseBySnoozers += curr.bufferSize;
          }
          else {
            totalInUse += curr.bufferSize;
          }

          if (curr.connection == this.connection && this.connection != null) {
            sameCon = true;
          }
        }

        // Proceeds when a buffer ahead belongs to the same connection, since waiting for it could
        // mean waiting for ourselves. It also proceeds when the request fits in its pool beside
        // the buffers ahead.
        if (sameCon
                || (this.bufferSize < smallBuf
                ? (smallBuf - totalInUseBySnoozers) > this.bufferSize
                : (maxBuf - totalInUse) > this.bufferSize)) {
          break freeze;
        }

        try {
          waiting = true;
          SortBuffer head = activeHead;
          // Woken by notifyAll from releaseBuffers or after five seconds. If the head is unchanged
          // after the wait, it is checked for stale buffers.
          getLock().wait(5000L);
          waiting = false;
          if (head == activeHead) {
            releaseStaleBuffers();
          }
        }
        catch (Exception exception) {
          DataSetException.throwExceptionChain(exception);
        }
      }

      // A large request that does not fit is shrunk to what is left, but never below the small
      // pool size. Offsets get two entries per maxRecordWidth + 2 + 16 bytes: a limit of 116000
      // with width 98 gives 2000 offsets taking 8000 bytes, leaving 108000 data bytes.
      if (bufferSize > smallBuf && bufferSize > (maxBuf - totalInUse)) {
        sortBufferLimit = maxBuf - totalInUse;
        if (sortBufferLimit < smallBuf) {
          sortBufferLimit = smallBuf;
        }
        bufferSize = sortBufferLimit;
        bufferCapacity = sortBufferLimit;
        offsetCapacity = (sortBufferLimit / ((maxRecordWidth + 2) + 16)) * 2;
        bufferCapacity -= offsetCapacity * 4;
      }

      // On out of memory, both arrays are halved and allocation is retried. The error is rethrown
      // once the data buffer could not hold two widest rows with their prefixes plus 8 bytes.
      while (this.data == null) {
        try {
          offsets = new int[offsetCapacity];
          data = new byte[bufferCapacity];
        }
        catch (OutOfMemoryError oom) {
          offsets = null;
          data = null;
          offsetCapacity /= 2;
          bufferCapacity /= 2;
          sortBufferLimit = bufferCapacity;
          if (bufferCapacity < 2 * (maxRecordWidth + 2) + 8) {
            throw oom;
          }
        }
      }
    }

    // A row is started only while bytesUsed <= bufferLimit. This leaves room for one more widest
    // row, its length prefix and the eight bytes the quickSort pivot read may go past.
    bufferLimit = bufferCapacity - (LENGTH_PREFIX_SIZE + maxRecordWidth + 8);
  }

  /** Releases the buffers of the head of the queue if its connection is closed or its transaction state shows
      that it should no longer hold them. */
  final private void releaseStaleBuffers() {
    SortBuffer curr = activeHead;
    synchronized (getLock()) {
      // The head loses its buffers in three cases: its connection is closed, it is in a read-only
      // transaction of another owner, or its write transaction differs from the one this buffer
      // recorded in init.
      if (curr != this) {
        DataStoreConnection con = curr.connection;

        if (con != null) {
          if (!con.opened) {
            curr.releaseBuffers();
          }
          else if (con.isTxLogActive()) {
            if (con.isReadOnlyTx()) {
              if (con.owner != this.owner && this.owner != null) {
                curr.releaseBuffers();
              }
            }
            else {
              if (this.txRevision != con.txSequence) {
                curr.releaseBuffers();
              }
            }
          }
        }
      }
    }
  }

  /** Returns the maximum sort buffer less the memory held by buffers that are not waiting. */
  static int freeSortMemory(DataStoreConnection origin) {
    // Buffers waiting in the queue do not count against the free memory.
    int avail = origin.dataStore.getMaxSortBuffer();
    for (SortBuffer buf = activeHead; buf != null; buf = buf.nextBuffer) {
      if (!buf.waiting) {
        avail -= buf.bufferSize;
      }
    }
    return avail;
  }

  final private void releaseBuffers() {
    synchronized (getLock()) {
      if (activeHead != null) {
        SortBuffer prev, curr;
        prev = null;
        // Find this in the queue noting the previous element.
        for (curr = activeHead; curr != null && curr != this; curr = curr.nextBuffer) {
          prev = curr;
        }
        if (curr != null) {
          if (prev == null) {
            activeHead = activeHead.nextBuffer;
          }
          else {
            if (curr.nextBuffer != null) {
              prev.nextBuffer = curr.nextBuffer;
            }
            else {
              prev.nextBuffer = null;
            }
          }
          // Removing a buffer can let a waiter proceed, so if any buffer is waiting, all waiters
          // are woken to recheck.
          for (curr = activeHead; curr != null; curr = curr.nextBuffer) {
            if (curr.waiting) {
              getLock().notifyAll();
              break;
            }
          }
        }
      }
    }
    data = null;
    offsets = null;
  }

  private final void enqueue() {
    nextBuffer = null;
    SortBuffer last = lastInQueue();
    if (last == null) {
      activeHead = this;
    }
    else {
      last.nextBuffer = this;
    }
  }

  private final SortBuffer lastInQueue() {
    SortBuffer prev;
    prev = null;
    for (SortBuffer curr = activeHead; curr != null; curr = curr.nextBuffer) {
      prev = curr;
    }
    return prev;
  }

  /** Reads all rows of the cursor into the buffer, writing a sorted run file each time the buffer is full. */
  private final void loadRows() {
    // Every load gets a new sequence number for its run file names.
    synchronized (SortBuffer.class) {
      loadSeq = ++tempFileSeq;
    }
    try {
      totalRows = cursor.getRowCount();
    }
    catch (DataSetException exception) {
      totalRows = -1L;
    }
    // When the row count is unknown, totalRows becomes an upper bound and the offsets are sized
    // from the estimate. That is 500 when there is no estimate, and never fewer than 20.
    if (totalRows < 0) {
      totalRows = Integer.MAX_VALUE;
      long estimatedRowCount = cursor.getEstimatedRowCount();
      if (estimatedRowCount < 0) {
        offsetCapacity = 500;
      }
      else if (estimatedRowCount < 20) {
        offsetCapacity = 20;
      }
      else if (estimatedRowCount > Integer.MAX_VALUE) {
        offsetCapacity = Integer.MAX_VALUE;
      }
      else {
        offsetCapacity = (int) estimatedRowCount;
      }
    }
    else if (totalRows > Integer.MAX_VALUE) {
      offsetCapacity = Integer.MAX_VALUE;
    }
    else {
      offsetCapacity = (int) totalRows;
    }
    long startRow = 0L;
    maxRecordWidth = storeCursor.getMaxRowLength();
    int averageLength = cursor.getAverageRowLength();
    // A known average shorter than the maximum sizes rows at average * 10 / 9; an average of 90
    // gives 100.
    if (averageLength > 0 && averageLength < maxRecordWidth) {
      maxRecordWidth = averageLength * 10 / 9;
    }
    // Room for every expected row plus one. For example, 1000 rows of width 98 ask for 1001 * 100
    // + 9 = 100109 bytes.
    reserveBuffers(((long) offsetCapacity + 1) * (maxRecordWidth + 2) + 8 + 1);
    // Turns the highest key ordinal into a count for getRowOffsets.
    maxColumnOrdinal++;
    long rowsRead = 0L;
    runCount = 0;
    if (cursor.first()) {
      while (true) {
        bufferedRows = fillRows(totalRows - rowsRead);
        rowsRead += bufferedRows;
        if (rowsRead >= totalRows || !moreRows) {
          break;
        }
        // A sort that may not spill fails once the rows outgrow the memory.
        if (!spillAllowed) {
          throw new OutOfMemoryError();
        }
        if (cancelled) {
          checkCancelled();
        }
        writeRunFile(runCount++, bufferedRows, totalRows);
      }
      // The last partial buffer goes to disk only when other runs exist. Otherwise the rows stay
      // in memory, and callers use them directly while runCount is 0.
      if (runCount > 0 && bufferedRows > 0) {
        writeRunFile(runCount++, bufferedRows, totalRows);
      }
      return;
    }
  }

  /** True when this buffer holds no memory and no buffer is queued. */
  final boolean isReleased() {
    synchronized (getLock()) {
      return (this.data == null && activeHead == null);
    }
  }

  private Column[] sourceColumns;
  private Column[] columns;
  private int[] keyOrdinals; // columns[] ordinals of columns to use in sorting
  private int[] sortKeyOrdinals;
  private SortDescriptor sortDescriptor;

  /** Lock used while SortBuffers get memory. */
  private static Object lockArray = new SortBuffer[0];
  static SortBuffer activeHead;
  SortBuffer nextBuffer;
  private boolean waiting;

  private boolean spillAllowed;

  private BlockFileReader spareBlock;
  private BlockFileReader pinnedBlock;
  BlockFileReader blockHead;

  private boolean growthExhausted;

  private boolean cancelled;

  private long spareLong;
  private int defaultMaxInline;
  private boolean keyInline;

  private int maxRecordWidth;
  private StoreOwner owner;
  private DataStoreConnection connection;
  private BlobDataStream storeOptions;
  private String tempDirPath;
  private StorageDataSet dataSet;

  /** Set when duplicate keys were found while fixedKeys is set. */
  boolean hasDuplicates;

  /** If dedupe, record the removed rows in the store of duplicates */
  private boolean dedupe;

  private int runCount;

  private boolean unique;
  /** A unique index that is not primary and has no required key column: keys holding nulls repeat (SortedRowCursor). */
  private boolean nullsRepeat;
  private boolean fixedKeys;
  private boolean keyed;

  private int sortColumnIndexes[];
  private int sortColumnCount;
  private int keyCount; // leading key columns of this sort

  private int matchOffset, matchLength;

  private byte[] matchBuffer; // the key of the last row returned by nextRow()

  private static final int FIXED_PREFIX_LENGTH = 8;

  private long totalRows;

  private byte[] data;

  private int[] offsets;
  private int maxColumnOrdinal;

  private StoreRowState sourceStore;
  private DataStoreRowCursor duplicateStore;
  private Cursor cursor;
  private Cursor storeCursor;

  private int[] columnMap;

  private int bufferSize;
  private int txRevision;
  /** Size of byte[]. */
  private int bufferCapacity;
  /** Maximum number of rows. */
  private int offsetCapacity;
  private int bytesUsed;
  private int bufferLimit;

  private boolean moreRows = true;
  private boolean ready;

  /**
   * Deletes every remaining run file and gives the memory back to the queue.
   */
  final void clearBlocks() {
    while (blockHead != null) {
      blockHead.deleteFile();
      blockHead = blockHead.successor;
    }
    releaseBuffers();
  }

  final private void closeStore() {
    // Only the createSortedStore path sets sourceStore, and that path always sets dedupe.
    if (sourceStore != null && dedupe) {
      owner.dropStore(connection, dataSet.getSchemaStoreName(), sourceStore);
    }

    sourceStore = null;
    clearBlocks();
  }

  StoreIndex createSortedStore(DataStoreConnection connect, StoreOwner owner, StorageDataSet dataSet, SortDescriptor sortDescriptor,
                                    RowFilterListener listener, DataRow row, RowVariant[] rowVariants, int lockCode, int lockTime) {
    SortedRowCursor result = null;

    spillAllowed = true;

    // The data set stays locked for the whole sort.
    synchronized (dataSet) {
      MatrixData.setConstraintName(dataSet, sortDescriptor);

      this.dataSet = dataSet;
      this.connection = connect;
      this.owner = owner;
      this.filterListener = listener;
      this.filterRow = row;
      this.rowVariants = rowVariants;
      this.sortDescriptor = sortDescriptor;

      unique = sortDescriptor != null && sortDescriptor.isUnique();
      nullsRepeat = unique && !sortDescriptor.isPrimary();
      // This path always sorts with keys and records duplicates.
      keyed = true;
      dedupe = true;
      String[] columnKeyNames = StoreOwner.getKeyNames(sortDescriptor);
      this.sortColumnCount = columnKeyNames.length;
      keyCount = this.sortColumnCount;
      this.sortColumnIndexes = new int[this.sortColumnCount];

      PersistentStoreDataSet pds = PersistentStoreDataSet.getDataOf(dataSet);
      DataStoreRowCursor cs = ((AbstractStore) pds).store.getKeyCursor();
      this.cursor = new DataStoreRowCursor(cs, cs.page);
      DbFilterRow cursorRow = new DbFilterRow(dataSet);
      cursorRow.source = (DataStoreRowCursor) this.cursor;
      this.filterRow = cursorRow;

      pds.setLoadCancel(dataSet, this);

      try {
        sourceStore = owner.createSortStore(
                connect != null ? connect
                : dataSet != null ? (DataStoreConnection) dataSet.getStore() : null,
                pds.storeDescriptor, sortDescriptor, listener, lockCode, lockTime, -16377, pds.context);

        storeCursor = sourceStore.getKeyCursor();

        maxColumnOrdinal = -1;
        for (int z = 0; z < columnKeyNames.length; ++z) {
          sortColumnIndexes[z] = pds.mapColumnIndex(dataSet.getColumn(columnKeyNames[z]).getOrdinal());
          if (dataSet.getColumn(columnKeyNames[z]).isRequired()) {
            nullsRepeat = false;
          }
          if (sortColumnIndexes[z] > maxColumnOrdinal) {
            maxColumnOrdinal = sortColumnIndexes[z];
          }
          // A key column the data set cannot map is an error.
          if (sortColumnIndexes[z] < 0) {
            DataStoreException.raiseColumnError(dataSet.getColumn(columnKeyNames[z]));
          }
        }

        if (cursor.getRowCount() != 0) {
          cursor.findPosition(0L);
          loadRows();
          BlockWriter fileMaster = new BlockWriter();
          fileMaster.begin(sourceStore, sourceStore.storeId);

          // No run files were written, so the sorted rows are still in memory and are written
          // straight from the buffer.
          if (runCount < 1) {
            emitRows(fileMaster, bufferedRows);
          }
          data = null;
          offsets = null;
          if (runCount > 0) {
            streamResults(fileMaster, runCount);
          }
          fileMaster.finish();
        }

        // For each row recorded as a duplicate, emptyRow is called with its internal row while
        // data set events are off.
        if (duplicateStore != null) {
          // insert the duplicate rows found into the duplicates table.
          duplicateStore.findPosition(0L);
          dataSet.enableDataSetEvents(false);
          do {
            pds.emptyRow(duplicateStore.getInternalRow(0L));
          }
          while (duplicateStore.next());

          dataSet.enableDataSetEvents(true);
        }
        String listenerName = null;
        if (listener != null) {
          listenerName = listener.getClass().getName();
        }
        result = new SortedRowCursor(pds.storeDescriptor, pds, sourceStore, listenerName, listener, sortDescriptor, lockCode, lockTime);
      }
      catch (IOException exception) {
        closeStore();
        DataSetException.IOException(exception);
      }
      finally {
        // Any failure, including the IOException above, drops the sort store and deletes the run
        // files. closeStore clears sourceStore, so a second call does no harm.
        if (result == null) {
          closeStore();
        }
      }
      // On success the run files and the memory are released as well.
      clearBlocks();
    }

    return result;
  }

  /** Returns the index of the sort key on the column at ordinal that can also supply the column's value,
      or -1 if there is none. */
  private final int inlineKeyIndex(Column column, int ordinal, Locale locale, ColumnCodec[] keyColumns) {
    for (int inx = 0; inx < sortColumnCount; inx++) {
      if (ordinal == sortColumnIndexes[inx]) {
        if (sortDescriptor.isDescending(inx)) {
          return -1;
        }
        // Keys that are not kept inline never supply values of data type 16.
        if (!keyInline && column.getDataType() == 16) {
          return -1;
        }
        // These types need a key wide enough for the column precision, and type 16 needs 2 *
        // precision + 1. With keyColumns null, as prepareKeys passes it, they never qualify.
        switch (column.getDataType()) {
          case 12:
          case 17:
          case 18:
            if (keyColumns != null && column.getPrecision() >= 1 && keyColumns[inx].getCapacity() >= column.getPrecision()) {
              break;
            }
            return -1;
          case 16:
            if (keyColumns != null && column.getPrecision() >= 1 && keyColumns[inx].getCapacity() >= column.getPrecision() * 2 + 1) {
              break;
            }
            return -1;
          default:
            break;
        }
        return inx;
      }
    }
    return -1;
  }

  /** Drops the extra key columns whose values can be taken from the sort keys and remaps columnMap. */
  private final ColumnCodec[] mergeInlineKeys(ColumnCodec[] keyColumns) {
    int merged = 0;
    for (int inx = 0; inx < sourceColumns.length; inx++) {
      if (columnMap[inx] >= keyCount) {
        Column column = sourceColumns[inx];
        int ordinal;
        for (ordinal = 0; ordinal < columns.length && columns[ordinal] != column; ordinal++) {
        }
        Locale locale = sortDescriptor.getLocale();
        if (locale == null && column.getLocale() != null) {
          locale = column.getLocale();
        }
        int keyIndex = inlineKeyIndex(column, ordinal, locale, keyColumns);
        // Only one of the leading sort keys can supply a value.
        if (keyIndex > -1 && keyIndex < keyCount) {
          keyColumns[columnMap[inx]] = null;
          columnMap[inx] = keyIndex;
          merged++;
        }
      }
    }
    if (merged > 0) {
      ColumnCodec[] remaining = new ColumnCodec[keyColumns.length - merged];
      int last = -1;
      int removed = 0;
      // Compacts keyColumns and sortColumnIndexes. Removed entries are all at or past keyCount, so
      // map entries redirected to keys never shift. Entries past a removed slot move down by one.
      for (int inx = 0; inx < keyColumns.length; inx++) {
        if (keyColumns[inx] != null) {
          last++;
          remaining[last] = keyColumns[inx];
          sortColumnIndexes[last] = sortColumnIndexes[inx];
        }
        else {
          for (int map = 0; map < columnMap.length; map++) {
            if (columnMap[map] > inx - removed) {
              columnMap[map]--;
            }
          }
          removed++;
        }
      }
      keyColumns = remaining;
      sortColumnCount -= merged;
    }
    return keyColumns;
  }

  /**
   * A second cursor over the rows sorted in memory, with a position of its own (as buildCursor
   * lays one out); null once the rows come from merged run files.
   */
  final IndexCursor buildSortedView(IndexCursor source) {
    if (data == null || runCount > 0) {
      return null;
    }
    ColumnCodec[] keyColumns = new ColumnCodec[source.keyElements.length];
    for (int key = 0; key < keyColumns.length; key++) {
      keyColumns[key] = (ColumnCodec) source.keyElements[key].clone();
    }
    IntArrayCursor view = new IntArrayCursor();
    IndexCursor result = new IndexCursor(keyCount, keyColumns, sourceColumns, this);
    result.initialize(source.keyLength, -1, keyColumns, view, source.headerSize, null, source.encoder,
            source.decoder, source.ordinals, 4096);
    view.initialize(data, 0, offsets, bufferedRows);
    result.blobStore = source.blobStore;
    result.loaded = true;
    return result;
  }

  final IndexCursor buildCursor(IndexCursor keyCursor) {
    int keyLength = 0;
    int inx = 0;
    ColumnCodec[] keyColumns = mergeInlineKeys(keyCursor.keyElements);
    // The first keyCount columns form the key; the rest are only carried in the row.
    for (; inx < keyCount; inx++) {
      keyLength += keyColumns[inx].getLength();
    }
    int rowLength = keyLength;
    for (; inx < keyColumns.length; inx++) {
      rowLength += keyColumns[inx].getLength();
    }
    IntArrayCursor bufferSource = new IntArrayCursor();
    keyCursor.initialize(keyLength, -1, keyColumns, bufferSource, rowLength, null, ((Cursor) cursor).encoder,
            ((Cursor) cursor).decoder, columnMap, 4096);
    keyCursor.blobStore = storeOptions;
    keyCursor.loaded = true;
    storeCursor = keyCursor;
    boolean built = false;
    try {
      loadRows();
      // Everything fit in memory, so the key cursor reads straight from data and offsets, which
      // must stay allocated.
      if (runCount < 1) {
        bufferSource.initialize(data, 0, offsets, bufferedRows);
        built = true;
        return keyCursor;
      }
      data = null;
      offsets = null;
      // Rows come from merging the run files; BlockReader reads them through this SortBuffer.
      spillAll();
      BlockReader mergeSource = new BlockReader(this);
      IndexCursor mergeCursor = new IndexCursor(keyCount, keyColumns, sourceColumns, this);
      mergeCursor.initialize(keyCursor.keyLength, -1, keyColumns, mergeSource, rowLength, null, ((Cursor) cursor).encoder,
              ((Cursor) cursor).decoder, columnMap, 4096);
      // The merge cursor gets fresh key columns, so the inverted flags are copied over.
      for (int key = 0; key < keyCount; key++) {
        if (keyCursor.keyElements[key].isInverted()) {
          ((ColumnCodec) mergeCursor.keyElements[key]).setInverted(true);
        }
      }
      mergeCursor.blobStore = storeOptions;
      mergeCursor.loaded = true;
      built = true;
      return mergeCursor;
    }
    finally {
      // A failed build deletes the run files and releases the memory. A successful one leaves both
      // to the returned cursor.
      if (!built) {
        clearBlocks();
      }
    }
  }

  /** Determines the sort keys and the extra columns to be carried with them and creates the key cursor. */
  final IndexCursor prepareKeys() {
    if (keyOrdinals == null) {
      String[] keys = sortDescriptor.getKeys();
      keyCount = keys.length;
      // Sized for every key plus every source column, since source columns may be appended as
      // carried columns.
      sortColumnIndexes = new int[keyCount + sourceColumns.length];
      int found = 0;
      maxColumnOrdinal = -1;
      search:
      for (int ordinal = 0; ordinal < columns.length; ordinal++) {
        for (int key = 0; key < keys.length; key++) {
          // Key names match without regard to case. Each key takes the slot of its position in the
          // sort descriptor.
          if (columns[ordinal].getColumnName().equalsIgnoreCase(keys[key])) {
            sortColumnCount++;
            sortColumnIndexes[key] = ordinal;
            if (ordinal > maxColumnOrdinal) {
              maxColumnOrdinal = ordinal;
            }
            found++;
            if (found == keys.length) {
              break search;
            }
          }
        }
      }
    }
    else {
      keyCount = keyOrdinals.length;
      sortColumnCount = keyCount;
      sortColumnIndexes = new int[keyCount + sourceColumns.length];
      maxColumnOrdinal = -1;
      for (int key = 0; key < keyCount; key++) {
        int ordinal = keyOrdinals[key];
        sortColumnIndexes[key] = ordinal;
        if (ordinal > maxColumnOrdinal) {
          maxColumnOrdinal = ordinal;
        }
      }
    }
    columnMap = new int[sourceColumns.length];
    boolean[] carried = new boolean[sortColumnIndexes.length];
    for (int inx = 0; inx < sourceColumns.length; inx++) {
      Column column = sourceColumns[inx];
      int ordinal;
      for (ordinal = 0; ordinal < columns.length && columns[ordinal] != column; ordinal++) {
      }
      Locale locale = sortDescriptor.getLocale();
      if (locale == null && column.getLocale() != null) {
        locale = column.getLocale();
      }
      int keyIndex = inlineKeyIndex(column, ordinal, locale, null);
      // A source column whose value a sort key can supply maps to that key. Otherwise it is
      // appended after the keys as a carried column.
      if (keyIndex > -1) {
        columnMap[inx] = keyIndex;
        carried[keyIndex] = true;
      }
      else {
        if (ordinal > maxColumnOrdinal) {
          maxColumnOrdinal = ordinal;
        }
        columnMap[inx] = sortColumnCount;
        carried[sortColumnCount] = true;
        sortColumnIndexes[sortColumnCount] = ordinal;
        sortColumnCount++;
      }
    }
    Column[] selected = new Column[sourceColumns.length];
    ColumnCodec[] keyColumns = new ColumnCodec[sortColumnCount];
    int last = -1;
    ColumnCodec[] outputKeys;
    // When every column is carried, one array serves both uses. Otherwise only the carried columns
    // are registered.
    if (sortColumnCount == sourceColumns.length) {
      outputKeys = keyColumns;
    }
    else {
      outputKeys = new ColumnCodec[sourceColumns.length];
    }
    for (int inx = 0; inx < sortColumnCount; inx++) {
      int ordinal = sortColumnIndexes[inx];
      Column column = columns[ordinal];
      keyColumns[inx] = StoreOwner.createKeyColumn(column, inx < keyCount, keyInline,
              carried[inx] ? column.getMaxInline() : defaultMaxInline, sortDescriptor.isCaseInsensitive(),
              inx < keyCount ? sortDescriptor.isDescending(inx) : false, sortDescriptor.getLocale(), null,
              cursor.getKeyElement(ordinal).kind, owner.dataStore.codecFlags, owner.dataStore.codecOptions, true, false);
      if (carried[inx]) {
        if (outputKeys != keyColumns) {
          last++;
          outputKeys[last] = keyColumns[inx];
          selected[last] = column;
        }
        else {
          selected[inx] = column;
        }
      }
    }
    owner.registerKeyColumns(4096, outputKeys, selected, null);
    IndexCursor keyCursor = new IndexCursor(keyCount, keyColumns, sourceColumns, this);
    keyCursor.blobStore = storeOptions;
    keyCursor.loaded = true;
    storeCursor = keyCursor;
    return keyCursor;
  }

  final IndexCursor createCursor() {
    return buildCursor(prepareKeys());
  }

  final void init(DataStoreConnection connection, StoreOwner owner, Cursor cursor, Column[] columns, Column[] sourceColumns,
                  SortDescriptor sortDescriptor, int[] keyOrdinals, int[] sortKeyOrdinals, RowFilterListener filterListener,
                  DataRow filterRow, RowVariant[] rowVariants, int lockCode, int lockTime, BlobDataStream storeOptions,
                  boolean keyInline, int defaultMaxInline, boolean fixedKeys, boolean spillAllowed) {
    this.connection = connection;
    // The transaction is refreshed first so that txRevision is current, because
    // releaseStaleBuffers compares against it.
    if (connection.isTxLogActive()) {
      connection.refreshTx();
    }
    txRevision = connection.txSequence;
    this.owner = owner;
    this.cursor = cursor;
    this.columns = columns;
    this.sourceColumns = sourceColumns;
    this.filterListener = filterListener;
    this.filterRow = filterRow;
    this.rowVariants = rowVariants;
    this.sortDescriptor = sortDescriptor;
    unique = sortDescriptor != null && sortDescriptor.isUnique();
    this.keyOrdinals = keyOrdinals;
    this.sortKeyOrdinals = sortKeyOrdinals;
    this.storeOptions = storeOptions;
    this.fixedKeys = false;
    hasDuplicates = false;
    this.keyInline = keyInline;
    this.defaultMaxInline = defaultMaxInline;
    this.fixedKeys = fixedKeys;
    this.spillAllowed = spillAllowed;
  }

  final void init(DataStoreConnection connection, StoreOwner owner, Cursor cursor, Column[] columns, Column[] sourceColumns,
                  SortDescriptor sortDescriptor, BlobDataStream storeOptions) {
    init(connection, owner, cursor, columns, sourceColumns, sortDescriptor, null, null, null, null, null, 14, 17, storeOptions,
            false, 64, false, true);
  }
}
