/*
 * Collects offset and value pairs in two parallel long lists.
 */
package com.borland.datastore;

/**
 * Pairs two {@link LongChunkList} instances that collect start and end values.
 */
class BoundsPair {
	LongChunkList startBound;
	LongChunkList endBound;

	/**
	 * Appends to both lists together, so index i of one list pairs with index i of the other.
	 */
	void setBounds(long offset, long value) {
		this.startBound.append(offset);
		this.endBound.append(value);
	}

	/**
	 * Creates the pair when given null, so callers can start from no pair.
	 */
	static BoundsPair withOffset(BoundsPair existing, int value) {
		if (existing == null) {
			existing = new BoundsPair();
		}

		existing.offsetBy(value);
		return existing;
	}

	private void offsetBy(int offset) {
		this.startBound = LongChunkList.ensureCapacity(this.startBound, offset);
		this.endBound = LongChunkList.ensureCapacity(this.endBound, offset);
	}
}
