/*
 * Keeps one sorted index stream (store) in step with the rows of a table whose own stream is
 * indexTree, and locates rows through it. upperBound, the index stream's row cursor, serves both
 * as the key being built and as the reader of index entries, while rowBuffer reads column values
 * of the table row. An update runs markForUpdate, then prepareUpdate to remove the old entry, then
 * updateStore to add the new one. prepareInsert and prepareDelete fill upperBound with the row's
 * key for addStore, loadStore or deleteStore. For a descending index, the positions used by
 * locate, findClosest and getInternalRow are mirrored as totalRows-1-position.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

class SortedRowCursor extends StoreIndex
{
	/**
	 * Position in a sort-as-inserted index at which addStore places the next entry; -1 means after
	 * the last row.
	 */
	private long insertPos = -1;
	/**
	 * Row id that compareKey matches directly while findClosest searches a sort-as-inserted index;
	 * -1 turns that matching off.
	 */
	private long pendingRow;
	private boolean sortAsInserted;
	private boolean newRowInsert;
	private boolean fullKeyMatch;
	private RowVariant[] deleteVariants;
	private boolean indexMaintained;
	private boolean inverted;

	private RowFilterResponse filterResponse;
	private boolean caseInsensitive;
	private boolean rowChanged;

	private int partialIndexOrdinal;
	/**
	 * Result of the last range compare in compareKey, kept between calls because compareKey
	 * recomputes it only for some entries.
	 */
	private int lastStatus;
	/**
	 * Index of the last leading search column that lies in key order and can be binary searched;
	 * -1 when none can.
	 */
	private int matchedColumnCount;
	private int searchColumnCount;
	private RowVariant[] searchValues;

	private int keyColumns[];

	DataStoreRowCursor rowBuffer;

	/**
	 * Set for a unique, non-primary index none of whose key columns is required; entries with a
	 * null key may then repeat.
	 */
	private boolean failOnDuplicate;

	private StoreRowState indexTree;

	private PersistentStoreDataSet table;
	Object lock;//we lock on this key for synchronization

	/**
	 * Moves the entry at srcRow by newOrder places and returns the offset applied, or 0 when
	 * nothing moved. newOrder is first clamped so the target stays within 0..totalRows-1: with 8
	 * rows, srcRow 5 and newOrder 10 give newOrder 2 and destRow 7.
	 */
	public long moveRow(long srcRow, long newOrder)
	{
		long destRow = srcRow + newOrder;
		if (destRow >= super.store.getTotalRows())
			newOrder = super.store.getTotalRows()-srcRow-1;
		if (destRow<0)
			newOrder = -srcRow;
		destRow = srcRow + newOrder;

		super.store.moveTo(srcRow);

		// With key columns, seekEnd finds the boundary of the run of entries sharing the key, in
		// the direction of the move, and newOrder is recomputed from it when destRow lies past
		// that boundary.
		if (keyColumns.length>0) {
			super.upperBound.copyStateFrom(super.upperBound);
			if (destRow<srcRow) {
				seekEnd(true);
				if (destRow<super.store.position)
					newOrder = srcRow-super.store.position;
			} else {
				seekEnd(false);
				if (destRow>super.store.position)
					newOrder = srcRow-super.store.position;
			}
		}

		if (newOrder != 0) {

			super.store.moveTo(srcRow);
			long otherRow = super.store.cachedKey;

			// The entry is copied into upperBound and its key bytes are saved, because deleteStore
			// reuses upperBound. After the delete they are restored, and addStore reinserts the
			// row at srcRow+newOrder through insertPos. insertPos is then reset to -1 so later
			// inserts go after the last row.
			super.upperBound.readRowInt();
			super.store.entryReader.writeTo(super.upperBound);

			byte[] oldKey = new byte[((Cursor) super.upperBound).length];
			System.arraycopy(((Cursor) super.upperBound).data, 0, oldKey, 0, oldKey.length);
			deleteStore(super.store.cachedKey);
			super.upperBound.loadRowBytes(oldKey);
			insertPos = srcRow+newOrder;
			addStore(otherRow);
			insertPos = -1;

			return newOrder;
		}
		return 0;
	}

	public void setInsertPos(long pos) {
		insertPos = pos;
	}

	/**
	 * Reports a duplicate when the new key values of a unique index match another row's entry. It
	 * returns at once when the index is not unique or no key column changed.
	 */
	public final void uniqueCheck(long row, RowVariant[] newRow, boolean forInsert)
	{
		if (descriptor == null || !descriptor.isUnique())
			return;

		int i;
		for (i = 0; i < keyColumns.length; i++)
		{
			if (newRow[keyColumns[i]].changed)
				break;
		}
		if (i == keyColumns.length)
			return;

		// If some key column is unchanged and holds no assigned value, newRow lacks part of the
		// key. A copy of the array is then made, and each unchanged key column is filled from the
		// stored row, leaving the caller's array as it was.
		for (i = 0; i < keyColumns.length; i++)
		{
			RowVariant rv = newRow[keyColumns[i]];
			if (!rv.changed &&
					(rv.getSetType() == 0 ||
					 (!rv.isSet() && rv.isUnassignedNull())))
				break;
		}

		if (i<keyColumns.length)
		{
			table.positionAt(row);
			RowVariant[] xtmp = new RowVariant[newRow.length];
			System.arraycopy(newRow, 0, xtmp, 0, xtmp.length);
			newRow = xtmp;
			for (i=0; i<keyColumns.length; i++)
			{
				int colIndex = keyColumns[i];
				if (!newRow[colIndex].changed)
				{
					Variant tmp = rowBuffer.getValue(colIndex);
					RowVariant rv = new RowVariant(tmp.getType());
					rv.setVariant(tmp);
					newRow[colIndex] = rv;
				}
			}
		}
		super.upperBound.setRowValues(keyColumns, newRow);
		// Status 513 is an exact match. Matching the row itself means its key is unchanged, so
		// rowChanged is cleared and table.decrementIndexUpdate is called instead of rewriting the
		// entry.
		int status = super.store.locate(false);
		if (status == 513)
		{
			if (super.store.cachedKey == row)
			{
				rowChanged = false;
				table.decrementIndexUpdate();
				return;
			}
			// An index that allows repeated null keys accepts a match on a key holding a null.
			if (failOnDuplicate && super.upperBound.hasNullKey())
				return;
			ValidationException.duplicateKey(DataStoreException.qualifiedNameOf(((PersistentStoreDataSet) table).storeDescriptor.getDataSet()),
					descriptor.getIndexName());
		}
	}

	/**
	 * A null filter matches only a cursor with neither a listener key nor a listener. Otherwise a
	 * filter matches when its class name equals keyName, and it then becomes this cursor's
	 * listener.
	 */
	public final boolean hasRowFilterListener(RowFilterListener filter)
	{
		if (filter==null)
			return super.keyName==null && rowFilterListener==null;
		else if (super.keyName!=null &&
						 filter.getClass().getName().equals(super.keyName))
		{

			rowFilterListener = filter;
			return true;
		} else
			return false;
	}
	public final void dropIndex()
	{
		if (super.store != null && indexMaintained)
		{
			((StoreRowState) super.store).owner.removeIndex(table.connection, ((PersistentStoreDataSet) table).storeDescriptor.storeName, super.store);
		}
	}
	/**
	 * Callback from store.search comparing the current index entry with the search key. 0 is a
	 * match, -2 reports that the leading key bytes differ, and other values come from matchKeyRow
	 * or the table's row compare; with no search columns the result stays -1.
	 */
	int compareKey(PrefixPage key)
	{
		int status = -1;
		// In a sort-as-inserted search started by findClosest, only the entry whose row id equals
		// pendingRow matches.
		if (sortAsInserted && pendingRow > -1)
		{
			if (pendingRow == super.upperBound.readRowInt())
				return 0;
			else
				return -1;
		}
		if (searchColumnCount > 0)
		{
			if (matchedColumnCount>=0)
			{
				// At matchPos 0 the whole leading key is compared. Otherwise the compare is redone
				// only when matchPos reaches the entry's lastKeyByte, and lastStatus from an
				// earlier entry stands.
				if (super.upperBound.matchPos == 0)
				{
					lastStatus = super.upperBound.compareRange(0,
																					key.fillBuffer(), 0, key.getEndOffset());
				}
				else
				{
					if (super.upperBound.matchPos >= key.lastKeyByte)
					{
						lastStatus = super.upperBound.compareRange(key.lastKeyByte, key.data, key.recordOffset, key.recordLength);
					}
				}

				// A match is status 513 or any status with both 0x300 bits set.
				if (lastStatus!=513 &&
						(lastStatus & 0x300) != 0x300)
				{
					return -2;
				}

				// matchedColumnCount is an index, so equality here means the binary-matched
				// columns are all the locate columns; without a full key match the entry is
				// accepted.
				if (!fullKeyMatch &&
						matchedColumnCount ==
						locateColumnCount - 1)
				{
					return 0;
				}
			}

			// Key columns after the binary-matched ones are compared one by one, and the first
			// nonzero result is returned.
			if (!fullKeyMatch &&
					matchedColumnCount < searchColumnCount - 1)
			{
				status = super.upperBound.matchKeyRow(key.fillBuffer(), 0, ((PrefixPage) key).cursor);
				if (status != 0)
					return status;
			}
		}
		// If every locate column is a key column, the index entry decides. Otherwise the table row
		// whose id the entry holds is compared on the rest.
		if (!fullKeyMatch &&
				searchColumnCount == locateColumnCount)
			return status;

		return indexTree.compareRow(super.upperBound.readRowInt());
	}

	public void prepareInsert()
	{
		if (indexMaintained)
		{
			super.upperBound.copyColumnsFrom(rowBuffer, keyColumns);
		}
	}
	public final void prepareDelete()
	{
		if (indexMaintained)
		{
			super.upperBound.copyColumnsPacked(rowBuffer, keyColumns);
		}
	}

  /**
   * Removes the row's old entry, keyed by its current values in rowBuffer, before the new values
   * are stored. A sort-as-inserted index redoes its entry in updateStore instead.
   */
  public final void prepareUpdate()
  {
    if (rowChanged && !sortAsInserted)
    {
      long i = 0;
      super.upperBound.copyColumnsPacked(rowBuffer, keyColumns);
      super.store.removeRow();
    }
  }

	/**
	 * Decides whether an update must touch this index and sets rowChanged for updateStore. With a
	 * row filter every update counts; otherwise a change in any key column does. forceIndexUpdate
	 * returns true but leaves rowChanged as it was.
	 */
	public boolean markForUpdate(RowVariant[] xtmp)
	{
		if (indexMaintained)
		{
			if (rowFilterListener!=null)
			{
				rowChanged=true;
				return true;
			}
			else if (table.writeState.forceIndexUpdate)
			{
				return true;
			}
			else
			{
				for (int i=0; i<keyColumns.length; i++)
				{
					if (xtmp[keyColumns[i]].changed)
					{
						rowChanged=true;
						return true;
					}
				}
			}
		}
		rowChanged=false;
		return false;
	}
	/**
	 * A sort-as-inserted entry is deleted and added again through loadStore. Other indexes only
	 * insert the new key here, prepareUpdate having removed the old one, and skip it when the row
	 * filter rejects the stored row.
	 */
	public void updateStore(long row)
	{
		if (rowChanged)
		{
			rowChanged = false;
			if (sortAsInserted)
			{
				deleteStore(row);
				super.upperBound.copyColumnsFrom(rowBuffer, keyColumns);
				loadStore(row);
			}
			else
			{
				super.upperBound.copyColumnsFrom(rowBuffer, keyColumns);
				if (rowFilterListener==null || checkRowFilter(row))
				{
					if (failOnDuplicate)
					{
						// Comparing the whole entry, row id included, lets null keys repeat.
						if (super.upperBound.hasNullKey())
							((Cursor) super.upperBound).bufferLimit = ((Cursor) super.upperBound).bufferEnd;
					}
					super.store.insertRow(super.upperBound, false);
				}
			}
		}
	}
	/**
	 * Filters a row already stored, read by number through the table's internal read row;
	 * checkCurrentRowFilter filters the table's pending row instead.
	 */
	private final boolean checkRowFilter(long rowNumber)
	{
		InternalRow tmp = table.getInternalReadRow(((PersistentStoreDataSet) table).storeDescriptor.storeName);
		tmp.setInternalRow(rowNumber);
		rowFilterListener.filterRow(tmp, filterResponse);

		return filterResponse.canAdd();
	}
	private final boolean checkCurrentRowFilter()
	{
		rowFilterListener.filterRow(table.pendingRow, filterResponse);

		return filterResponse.canAdd();
	}
	/**
	 * For a sort-as-inserted index the order value written is the current row count, so the entry
	 * comes after all others.
	 */
	public void loadStore(long row)
	{
		if (indexMaintained && (rowFilterListener==null || checkCurrentRowFilter()))
		{
			if (sortAsInserted)
				super.upperBound.writeRowInt(super.store.getTotalRows());
			super.store.insertRow(super.upperBound, false);
		}
	}
	/**
	 * Finds the run of entries sharing upperBound's key, with the row id stripped, between
	 * locateMarked(false) and locateMarked(true); without key columns the span is rowOffset to
	 * totalRows+1. That range is passed with the target offset to copyRows. With append the
	 * current entry is removed first and Long.MAX_VALUE is the target. Returns insertPos
	 * unchanged.
	 */
	private long positionForInsert(long rowOffset, boolean append)
	{
		long selected = insertPos;
		long lowOffset;
		long highOffset;
		if (keyColumns.length > 0)
		{
			int origPos = ((Cursor) super.upperBound).position;
			super.upperBound.stripRowId();
			int status = super.store.locateMarked(false);
			lowOffset = super.store.position;
			super.store.locateMarked(true);
			highOffset = super.store.position;
			((Cursor) super.upperBound).position = origPos;
			// When the key is not found, rowOffset is made relative to lowOffset and clamped. With
			// lowOffset 10, highOffset 14 (15 after the increment) and rowOffset 30, the relative
			// value 20 becomes 15.
			if (status != 0 && !append)
			{
				highOffset += 1;
				rowOffset -= lowOffset;
				if (rowOffset < 0 || rowOffset > highOffset)
					rowOffset = highOffset;
				if (rowOffset > highOffset)
					highOffset = lowOffset;
			}
		}
		else
		{
			highOffset = super.store.getTotalRows() + 1;
			super.store.moveTo(rowOffset);
			lowOffset = rowOffset;
		}

		if (append)
			super.store.removeRow();
		if (lowOffset != highOffset || append)
		{
			if (append)
				super.store.copyRows(lowOffset, highOffset, Long.MAX_VALUE);
			else
				super.store.copyRows(lowOffset, highOffset, rowOffset);
		}
		return selected;
	}
	/**
	 * Returns whether the entry was inserted. It also returns false when the index is not
	 * maintained or the row filter rejects the pending row.
	 */
	public boolean addStore(long row)
	{
		if (indexMaintained && (rowFilterListener==null || checkCurrentRowFilter()))
		{
			if (sortAsInserted)
			{
				// An insertPos within 0..totalRows places the entry there; otherwise the entry is
				// numbered after the last row.
				if (insertPos >-1 && insertPos<=super.store.getTotalRows())
					super.upperBound.writeRowInt(positionForInsert(insertPos, false));
				else
					super.upperBound.writeRowInt(super.store.getTotalRows());
			}
			// the insert stream appends a new row's id unsought only when it is the table's highest:
			// a key that is the row id (autoIncColumn) may come in any order, and is sought, as the
			// table's own row is (PersistentStoreDataSet.insertRow)
			boolean append = newRowInsert && (indexTree.autoIncColumn < 0 || row == indexTree.maxRowId);
			boolean status = super.store.insertRow(super.upperBound, append);

			// When a key with a null fails to insert, the insert is retried with the row id in the
			// compare, so only a true duplicate entry fails.
			if (failOnDuplicate && !status)
			{
				if (super.upperBound.hasNullKey())
				{
					((Cursor) super.upperBound).bufferLimit = ((Cursor) super.upperBound).bufferEnd;
					status = super.store.insertRow(super.upperBound, newRowInsert);
				}
			}
			return status;
		}
		else
			return false;
	}
	/**
	 * Removes the entry keyed by the row id alone. The one-element key array is made once and
	 * reused.
	 */
	public void delete(long row) {
		if (deleteVariants==null) {
			deleteVariants = new RowVariant[1];
			deleteVariants[0] = new RowVariant(5);
		}
		deleteVariants[0].setLong(row);
		super.upperBound.setKey(deleteVariants, 0, 1);
		super.store.removeRow();
	}
	/**
	 * A sort-as-inserted index first positions on the row with findClosest. Only when the row is
	 * found does it read the entry's order value and let positionForInsert remove it and pass the
	 * range to copyRows. Other indexes remove the entry keyed by upperBound as prepareDelete
	 * filled it.
	 */
	public void deleteStore(long row)
	{
		if (indexMaintained)
		{
			if (sortAsInserted)
			{
				findClosest(row, super.store.position);
				if (super.store.cachedKey == row)
				{
					super.store.entryReader.writeTo(super.upperBound);
					positionForInsert(super.upperBound.readRowInt(), true);
				}
			}
			else
			{
				// a null key of a failOnDuplicate index was added with its row id (addStore): the
				// entry of the row prepared is taken out, not another row's with the same nulls
				if (failOnDuplicate && super.upperBound.hasNullKey())
					((Cursor) super.upperBound).bufferLimit = ((Cursor) super.upperBound).bufferEnd;
				super.store.removeRow();
			}
		}
	}
	public final boolean isInverted()
	{
		return inverted;
	}
	public final boolean isIndexMaintained()
	{
		return indexMaintained;
	}
	public boolean isMaintained()
	{
		return true;
	}

	/**
	 * The stream is closed and dropped under the table lock; dropIndex then does nothing.
	 */
	public void close()
	{
		synchronized (lock)
		{
			super.store.closeStream();
			super.store = null;
		}
	}

	/**
	 * Searches with all search values packed into upperBound. If every locate column is a key
	 * column and no full key match is needed, the index alone decides. Otherwise the locate values
	 * and partial column are also loaded into the table's memoryIndex before the same search.
	 */
	private final long locateWithIndex(long initialSegment, int record,
																		 int searchColumnCount, int matchedColumnCount)
	{
		super.upperBound.clearBuffer();

		if (searchColumnCount > (matchedColumnCount + 1))
		{
			int start = -1;
		}

		super.upperBound.packRowValues(super.order, null, super.searchRows, 0,
						 super.order.length, false);

		if (!fullKeyMatch && searchColumnCount == locateColumnCount)
			return super.store.search(super.upperBound, initialSegment, record, this);

		// the remaining columns are matched through the memory index
		((PersistentStoreDataSet) table).memoryIndex.loadSearchValues(locateColumns, searchValues);
		((StoreIndex) ((PersistentStoreDataSet) table).memoryIndex).lowerBound.setRowOffset(record, partialIndexOrdinal);

		return store.search(super.upperBound, initialSegment, record, this);
	}

	/**
	 * end true calls locateMarked(false), and end false calls locateMarked(true).
	 */
	private final int seekEnd(boolean end)
	{
		return super.store.locateMarked(!end);
	}

	/**
	 * Returns the position of a row matching the loaded search values from firstRow on, or -1.
	 * Bits 2 and 4 go straight to locateWithIndex; 0x20 and 0x40 choose which end of a matching
	 * run seekEnd seeks; bit 8 sets case handling; bit 1 asks for a full match on a partial last
	 * column.
	 */
	public long locate(long firstRow, int record)
	{
		int status, start;
		boolean last, caseInsensitive;
		long result = -1;

		if (firstRow > store.getTotalRows())
			return -1;

		// A descending index mirrors the start row and swaps the paired bits 0x20/0x40 and 2/4:
		// with 10 rows, firstRow 2 becomes 7.
		if (inverted)
		{
			// convert user values to internal values
			firstRow = super.store.getTotalRows()-1-firstRow;
			if ((record & 0x40) != 0)
				record = (record & ~0x40) | 0x20;
			else if ((record & 0x20) != 0)
				record =(record&~0x20) | 0x40;
			if ((record & 2) != 0)
				record = (record & ~2) | 4;
			else if ((record & 4) != 0)
					record =(record&~4) | 2;
		}
		// True when the request's bit 8 agrees with the field caseInsensitive.
		caseInsensitive = ((record & 8) != 0 == this.caseInsensitive);
		lastStatus = 0;
		// matchedColumnCount becomes the index of the last search column in an unbroken leading
		// run in key order. A column out of place ends the run, as does one of type 16 when
		// caseInsensitive is false. With order {0, 1, 3} it is 1; with order {1} it is -1.
		for (start = 0, matchedColumnCount = super.order.length-1; start<super.order.length; start++)
		{
			if (super.order[start] != start ||
				(!caseInsensitive && super.searchRows[start].getType() == 16))
			{
				matchedColumnCount = start-1;
				break;
			}
		}

		//set default
		partialIndexOrdinal = -1;
		if (locatePartialIndex>-1)
		{
			partialIndexOrdinal =
					locateColumns[locatePartialIndex].getOrdinal();
		}

		// A partial-match column rules out binary search unless the run covers every locate
		// column.
		if (locatePartialIndex!=-1 && locateColumnCount!=(matchedColumnCount+1))
		{
			matchedColumnCount = -1; // cannot do any binary searches
		}

		super.upperBound.setRowOffset(record, partialIndexOrdinal);

		// fullKeyMatch needs bit 1 and a partial last key column; compareKey and locateWithIndex
		// then go on comparing past the leading run.
		fullKeyMatch = ((record&1)!=0 && (super.order.length>0 && super.upperBound.isPartialColumn(super.order[super.order.length-1])));

		if ((record & 2) != 0)
		{
			result = locateWithIndex(firstRow,record, searchColumnCount, matchedColumnCount);
		}
		else if ((record & 4)!=0)
		{
			result = locateWithIndex(firstRow,record, searchColumnCount, matchedColumnCount);
		}
		else
		{
			// last is false only when 0x40 is set and 0x20 is not. It is passed to seekEnd and,
			// negated, to packRowValues.
			last = ((record & 0x40) == 0);
			if ((record & 0x20)!=0)
				last = true;

			if (matchedColumnCount==-1)
			{
				result = locateWithIndex(firstRow,record, searchColumnCount, matchedColumnCount);
			}
			else
			{
				super.upperBound.packRowValues(super.order, null, super.searchRows, 0,
						matchedColumnCount + 1, !last);
				status = seekEnd(last);

				// When the run covers all locate columns, a match status gives the position at
				// once, refined by locateWithIndex for a full key match. Otherwise a match hands
				// the remaining columns to locateWithIndex, starting from that position.
				if (locateColumnCount == (matchedColumnCount + 1))
				{
					if (status == 513 ||
							(status & 0x300) == 0x300)
					{
						result =
								super.store.position;
					}

					if (fullKeyMatch)
					{
						result =
								locateWithIndex(super.store.
																position, record,
																searchColumnCount, matchedColumnCount);
					}
				}
				else if (status == 513
						 ||	(status & 0x300) == 0x300)
				{
					result = locateWithIndex(super.store.
																			 position,
																			 record,
																			 searchColumnCount,
																			 matchedColumnCount);
				}
			}
		}

		if (inverted && result>-1)
			return super.store.getTotalRows()-1-result;

		return result;
	}
	/**
	 * Picks the locate columns that are index keys: order[i] holds the key position and
	 * searchRows[i] the value of the ith such column, taken from searchVals by ordinal. With key
	 * ordinals {4, 2} and locate columns of ordinals {2, 7}, searchColumnCount is 1, order is {1}
	 * and searchRows holds column 2's value.
	 */
	public final void loadSearchValues(Column[] lookForCols, RowVariant[] searchVals)
	{
		if (((AbstractStore) table).view != null)
		{
			searchVals = table.mapVariants(searchVals);
		}
		if (sortAsInserted)
			pendingRow = -1;

		searchValues = searchVals;
		searchColumnCount = 0;

		int i, index;
		for (i=0; i<locateColumnCount; i++)
		{
			int ordinal = lookForCols[i].getOrdinal();
			for (int k = 0; k < keyColumns.length; k++)
			{
				if (keyColumns[k] == ordinal)
				{
					searchColumnCount++;
					break;
				}
			}
		}

		// The arrays are reallocated only when their size changes.
		if (super.order==null || super.order.length!=searchColumnCount)
		{
			super.order = new int[searchColumnCount];
			searchRows = new RowVariant[searchColumnCount];
		}

		for (i=0, index=0; i<locateColumnCount; i++)
		{
			int ordinal = lookForCols[i].getOrdinal();
			for (int k = 0; k < keyColumns.length; k++)
			{
				if (keyColumns[k] == ordinal)
				{
					super.order[index]=k;
					super.searchRows[index] = searchVals[ordinal];
					index++;
					break;
				}
			}
		}
		sortSearchValues();
	}
	public long findClosest(long row)
	{
		synchronized (lock)
		{
			findClosest(row, super.store.position);
			if (inverted)
				return super.store.getTotalRows()-1-super.store.position;
			else
				return super.store.position;
		}
	}
	/**
	 * seekRow moves near lastSegment. When the entry found is not row's, a second lookup is tried;
	 * on failure the saved cursor state is put back, so the seekRow position is returned. An empty
	 * index returns 0.
	 */
	public long findClosest(long row, long lastSegment)
	{
		synchronized (lock)
		{
			if (inverted)
				lastSegment = super.store.getTotalRows()-1-lastSegment;

			if (super.store.getTotalRows() < 1)
			{
				return internalRow = 0;
			}
			super.store.seekRow(row, lastSegment);
			lastSegment = super.store.position;
			internalRow = super.store.cachedKey;
			if (internalRow != row)
			{
				int savedEntryIndex = super.store.segmentIndex;
				long savedPageNumber = super.store.segmentStart;
				// pendingRow makes compareKey match by row id. A sort-as-inserted index is never
				// inverted, so its position needs no mirroring.
				if (sortAsInserted)
				{
					pendingRow = row;
					super.store.search(super.upperBound, 0l, 32, this);
					((AbstractStore) table).store.seekRow(row, 0l);
					if (super.store.cachedKey == row)
					{
						internalRow = super.store.cachedKey;
						return super.store.position;
					}
				}
				else
				{
					((AbstractStore) table).store.seekRow(row, 0l);
					// If the table holds row, its key is loaded from the stored row and located
					// exactly. The match counts only when the entry found is row's own, since
					// equal keys may belong to other rows.
					if (((AbstractStore) table).store.cachedKey == row)
					{
						table.positionAt(row);
						super.upperBound.copyColumnsPacked(rowBuffer, keyColumns);
						if (super.store.locate(false) == 513
								&& super.store.cachedKey ==
								row)
						{
							internalRow = super.store.cachedKey;
							if (inverted)
								return super.store.getTotalRows()-1-super.store.position;
							else
								return super.store.position;
						}
					}
				}
				super.store.cachedKey = internalRow;
				super.store.position = lastSegment;
				super.store.segmentIndex = savedEntryIndex;
				super.store.segmentStart = savedPageNumber;
			}
			if (inverted)
				return super.store.getTotalRows()-1-lastSegment;
			else
				return lastSegment;
		}
	}

	/**
	 * Mirrors a descending position, moves there, and returns the table row id held by that entry.
	 */
	public final long getInternalRow(long row)
	{
		synchronized (lock)
	{
			if (inverted)
			row = super.store.getTotalRows()-1-row;
			store.moveTo(row);
			internalRow = store.cachedKey;
		}
		return internalRow;
	}

	SortedRowCursor(DataSetChain chain, PersistentStoreDataSet table, StoreRowState st,
									String filterListenerKey, RowFilterListener filter,
									SortDescriptor order, int options, int maxBits)
	{
		super(table, options, maxBits);

		this.table = table;
		lock = table;

		super.store = st;
		// the key an index stream searches by is its row cursor (StoreRowState.locate, removeRow)
		super.upperBound = st.getRowCursor();
		// rowBuffer reads column values from the table's own store: its row cursor holds the row
		// being written (StoreRowState.assignRowId, PersistentStoreDataSet.writeRow).
		indexTree = ((AbstractStore)table).store;

		rowBuffer = indexTree.getRowCursor();
		descriptor = order;

		// For a stream of storeType -16381, addStore may append entries without a search.
		newRowInsert = ( st.storeType == -16381 );
		sortAsInserted = (order!=null && order.isSortAsInserted());

		String[] indexColumns;
		if (order==null)
			indexColumns = new String[0];
		else
			indexColumns = order.getKeys();

		keyColumns = new int[indexColumns.length];
		Column[] cols = chain.getColumns();

		int i;
		for (i=0; i<indexColumns.length; i++) {
			keyColumns[i] = chain.getColumn(indexColumns[i]).getOrdinal();
		}

		keyName = filterListenerKey;
		rowFilterListener = filter;

		// A descending sort-as-inserted index is not inverted. An inverted index without an index
		// name, or one whose stream is the table's own, is not maintained here.
		inverted = (order!=null && order.isDescending() &&	!sortAsInserted);
		indexMaintained = (st!=indexTree && (!inverted || order.getIndexName()!=null));

		// Any unique index turns on the table's unique checks. A non-primary one allows repeated
		// null keys only when none of its key columns is required.
		if (order!=null && order.isUnique())
		{
			table.uniqueChecks=true;
			if (!order.isPrimary())
			{
				failOnDuplicate = true;
				for (i=0; i<keyColumns.length; i++)
				{
					if (cols[keyColumns[i]].isRequired())
						failOnDuplicate = false;
				}
			}
		}

		// The filter response is made only when there is a listener or a listener key.
		if (rowFilterListener!=null || keyName != null)
			filterResponse = new RowFilterResponse();

		fullKeyMatch = false;
	}
}
