/*
 * Builds page entries in a byte buffer. writeKey lays out a fixed entry as a 4-byte id, a 4- or
 * 6-byte value and the key bytes. appendRecord writes a prefix-compressed variable entry as a
 * two-byte suffix length, a shared-prefix byte and the suffix, with writePos marking the next free
 * byte.
 */
package com.borland.datastore;

class RecordEncoder {
	boolean compact;
	private int prefixLength;
	private int writePos;
	private byte[] buffer;
	private int keyLength;
	int totalLength;

	final void writeKey(byte[] key, int id, long value, byte[] target, int offset, boolean wide) {
		int pos = offset - 1;
		++pos;
		target[pos] = (byte) (id >> 24);
		++pos;
		target[pos] = (byte) (id >> 16);
		++pos;
		target[pos] = (byte) (id >> 8);
		++pos;
		target[pos] = (byte) id;
		if (wide) {
			++pos;
			target[pos] = (byte) ((int) (value >> 40));
			++pos;
			target[pos] = (byte) ((int) (value >> 32));
		}

		++pos;
		target[pos] = (byte) ((int) (value >> 24));
		++pos;
		target[pos] = (byte) ((int) (value >> 16));
		++pos;
		target[pos] = (byte) ((int) (value >> 8));
		++pos;
		target[pos] = (byte) ((int) value);
		// Copies exactly keyLength key bytes after the header, whatever the key array's length.
		int remaining = this.keyLength + 1;
		int src = -1;

		while (--remaining > 0) {
			++pos;
			target[pos] = key[++src];
		}

	}

	static final void writeLengthPrefixed(byte[] source, int from, int to, int length, byte[] target, int offset) {
		target[offset] = (byte) (length >> 8);
		++offset;
		target[offset] = (byte) length;
		if (length > 0) {
			++offset;
			System.arraycopy(source, from, target, from + offset, to - from);
		}
	}

	static final void writeOptionalPrefixed(int mode, byte[] source, int from, int length, byte[] target, int offset) {
		--offset;
		// Mode 0 writes a two-byte length before the data; any other mode writes only the data at
		// offset.
		if (mode == 0) {
			++offset;
			target[offset] = (byte) (length >> 8);
			++offset;
			target[offset] = (byte) length;
		}

		if (length > 0) {
			System.arraycopy(source, from, target, offset + 1, length);
		}

	}

	final int appendRecord(byte[] source, int offset, int length, int shared) {
		this.writePos--;
		// The shared count fits in one byte, so it is capped at 255. With a prefix it must also
		// leave the reserved tail bytes: the low five bits of the last byte plus prefixLength.
		// Example: length 20, low bits 3 and prefixLength 2 cap shared at 15.
		if (shared > 255) {
			shared = 255;
		}

		if (this.prefixLength != 0) {
			int reserved = (source[offset + length - 1] & 31) + this.prefixLength;
			if (shared > length - reserved) {
				shared = length - reserved;
			}
		} else if (shared > length) {
			shared = length;
		}

		int rest = length - shared;
		this.buffer[++this.writePos] = (byte) (rest >> 8);
		this.buffer[++this.writePos] = (byte) rest;
		this.buffer[++this.writePos] = (byte) shared;
		// Returns the next free position: one past the suffix, or one past the shared byte when
		// length is 0.
		if (length > 0) {
			System.arraycopy(source, offset + shared, this.buffer, ++this.writePos, rest);
			this.writePos += rest;
		} else {
			++this.writePos;
		}

		return this.writePos;
	}

	int getWritePos() {
		return this.writePos;
	}

	byte[] getBuffer() {
		return this.buffer;
	}

	final void reset(byte[] buffer, int writePos) {
		this.buffer = buffer;
		this.writePos = writePos;
	}

	final void setWritePos(int writePos) {
		this.writePos = writePos;
	}

	RecordEncoder(byte[] buffer, RecordEncoder template, boolean wide) {
		// Takes the key, prefix and compact settings from template but writes into the given
		// buffer from position 0.
		this.init(buffer, template.keyLength, template.prefixLength, template.compact, wide);
	}

	RecordEncoder(int keyLength, int capacity, boolean withPrefix, boolean withTrailer, boolean compact, boolean wide) {
		this(new byte[(capacity + 3) * 2], keyLength, withPrefix, withTrailer, compact, wide);
	}

	private RecordEncoder(byte[] buffer, int keyLength, boolean withPrefix, boolean withTrailer, boolean compact, boolean wide) {
		// prefixLength is 2, plus the pointer size when there is a trailer, and stays 0 without a
		// prefix.
		if (withPrefix) {
			this.prefixLength = 2;
			if (withTrailer) {
				this.prefixLength += StoreRowState.pointerSize(wide);
			}
		}

		this.init(buffer, keyLength, this.prefixLength, compact, wide);
	}

	private void init(byte[] buffer, int keyLength, int prefixLength, boolean compact, boolean wide) {
		this.buffer = buffer;
		this.setWritePos(0);
		this.totalLength = keyLength + StoreRowState.countSize(wide);
		this.keyLength = keyLength;
		this.compact = compact;
		this.prefixLength = prefixLength;
	}
}
