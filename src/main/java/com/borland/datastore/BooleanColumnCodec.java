/*
 * Packs a boolean column value into one flag byte and reads that byte back. When the codec's flags
 * ask for it, the value is instead written in a two-byte form: a marker byte 33 followed by a
 * code.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class BooleanColumnCodec extends ColumnCodec {
	int decodeInto(int offset, Variant value) {
		int flags = this.row.byteAt(offset);
		// Bit 128 marks a null, and with bit 64 also set (192) the null is an assigned null.
		// Otherwise bit 64 holds the boolean.
		if ((flags & 128) != 0) {
			if ((flags & 192) == 192) {
				value.setAssignedNull();
			} else {
				value.setUnassignedNull();
			}
		} else {
			value.setBoolean((flags & 64) != 0);
		}

		return 1;
	}

	int encodeFrom(byte[] target, int offset, Variant value) {
		if (value.isNull()) {
			target[offset] = (byte) Packer.getNullFlags(value);
		} else {
			target[offset] = (byte) (32 | (value.getBoolean() ? 64 : 0));
		}

		// Only when both low flag bits are set is the one byte just written rewritten in the
		// two-byte form.
		return (this.flags & 3) == 3 ? this.encodeFlags(target, offset, target[offset]) : 1;
	}

	int sizeOf(byte[] source, int offset) {
		return (this.flags & 2) != 0 ? 2 : 1;
	}

	int headerLength() {
		return (this.flags & 2) != 0 ? 2 : 1;
	}

	/**
	 * Rewrites a one-byte flag as 33 followed by a code: 0 for an assigned null, 1 for an
	 * unassigned null, 2 for true and 3 for false.
	 */
	private final int encodeFlags(byte[] target, int offset, byte flags) {
		target[offset] = 33;
		if ((flags & 128) == 128) {
			if ((flags & 192) == 192) {
				target[offset + 1] = 0;
			} else {
				target[offset + 1] = 1;
			}
		} else if ((flags & 64) != 0) {
			target[offset + 1] = 2;
		} else {
			target[offset + 1] = 3;
		}

		return 2;
	}

	int transcode(ColumnCodec from, byte[] source, int offset, boolean convert, byte[] target, int targetOffset) {
		byte flags = source[offset];
		// Flag bit 2 selects the two-byte form, as in sizeOf. For example, a true byte 96 becomes
		// 33 then 2.
		if ((this.flags & 2) != 0) {
			return this.encodeFlags(target, targetOffset, flags);
		} else {
			target[targetOffset] = flags;
			return 1;
		}
	}
}
