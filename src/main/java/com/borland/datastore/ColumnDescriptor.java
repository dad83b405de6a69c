package com.borland.datastore;

/**
 * Base for byte-level readers over the records of a page; {@code source} and
 * {@code index} point at the bytes currently being read.
 */
abstract class ColumnDescriptor {
	int spare;
	boolean hasPrefix;
	int cursor;
	int index;
	byte[] source;
	boolean wideKeys;

	/**
	 * The record's last byte gives the header length (low 5 bits plus one), and the trailer comes
	 * before it. For example, last byte 2 with trailer t gives end - 4 - t.
	 */
	final int findRecordStart(byte[] bytes, int end) {
		int start = end - 1 - ((bytes[end - 1] & 31) + 1) - StoreRowState.pointerSize(this.wideKeys);
		return start;
	}

	/**
	 * The count starts after the byte at index.
	 */
	final int scanLength(boolean twoByte, boolean escaped) {
		return PrefixPage.countTerminatorBytes(this.source, this.index + 1, twoByte, escaped) + 1;
	}

	abstract int getEndOffset();

	abstract int scanForTerminator(int start, boolean twoByte, boolean escaped);

	abstract int byteAt(int offset);

	int getRecordOffset() {
		return 0;
	}

	void seekBack() {
	}

	void seekForward() {
	}

	int getHeaderLength() {
		return 0;
	}

	abstract void expandPrefix(int start, int length);

	abstract int getCursor();
}
