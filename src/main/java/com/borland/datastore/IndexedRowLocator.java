/*
 * Locates rows through an index stream by key: search values are packed into lowerBound, and
 * store.search calls compareKey back to match each entry against them. Row status is read and
 * written through the same stream, and position lookups synchronize on the owning table.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class IndexedRowLocator extends StoreIndex
{
	PersistentStoreDataSet table;
	Object lock;

	int compareKey(PrefixPage key)
	{
		return super.lowerBound.matchKeyRow(key.data, key.recordOffset, ((PrefixPage) key).cursor);
	}

	public void close()
	{
		if (store != null)
			store.closeStream();
	}
	/**
	 * When the first locate column is clustered or auto-increment, its value is the row key, so
	 * findRow looks it up directly and -1 reports a miss. Otherwise the partial-match column, if
	 * any, is first mapped to the table's column index, then the search runs.
	 */
	public final long locate(long initialSegment, int record)
	{
		if (locateColumns[0].isClusteredOrAutoIncrement())
		{
			if (store.findRow(searchRows[0].getAsLong()))
				return store.position;
			else
				return -1l;
		}
		int origin = -1;
		if (locatePartialIndex > -1)
			origin = table.mapColumnIndex(locateColumns[locatePartialIndex].getOrdinal());
		super.lowerBound.setRowOffset(record, origin);
		return store.search(super.lowerBound, initialSegment, record, this);
	}
	final void resetLocateState()
	{
		locatePartialIndex = -1;
		locateCaseInsensitive = false;
	}

	public final void loadSearchValues(Column[] lookForCols, RowVariant[] searchVals)
	{

		if (((AbstractStore) table).view != null)
		{
			searchVals = table.mapVariants(searchVals);
		}
		super.loadSearchValues(lookForCols, searchVals);

		// All search values (order.length columns) are packed into lowerBound, which compareKey
		// matches entries against.
		super.lowerBound.packRowValues(order, null, searchRows, 0, order.length, false);
	}

	public final long findClosest(long row)
	{
		synchronized (lock)
		{
			findClosest(row, store.position);
			return store.position;
		}
	}
	public final long findClosest(long row,
																long lastSegment)
	{
		synchronized (lock)
		{
			store.seekRow(row, lastSegment);
			internalRow = store.cachedKey;
			return store.position;
		}
	}

	public final void setStatus(long row, int status)
	{
		store.writeRowStatus(row, status);
	}

	public int getStatus(long recNo)
	{
		synchronized (lock)
		{
			// An empty store has no row to load, so status 0 is returned.
			if (store.getTotalRows() < 1)
				return 0;
			store.loadRow(recNo);
			return upperBound.readRowShort();
		}
	}
	public final long getInternalRow(long row)
	{
		synchronized (lock)
		{
			store.moveTo(row);
			internalRow = store.cachedKey;
		}
		return internalRow;
	}
	IndexedRowLocator(PersistentStoreDataSet t, int options, int maxBits)
	{
		super(t, options, maxBits);
		// This locator and SortedRowCursor both use the table as their monitor.
		lock = t;
		table = t;
	}
}
