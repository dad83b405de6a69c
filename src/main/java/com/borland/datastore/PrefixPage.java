/*
 * Reads the entries of one record page in order, rebuilding each key from a shared prefix buffer
 * plus the suffix stored in the entry, and reads or updates numbers stored beside the keys.
 * Entries use one of three layouts: fixed strides of pageSize bytes, fixed slots of
 * RecordPage.fixedSlotSize bytes, or variable entries with a two-byte length and, when hasPrefix
 * is set, a byte counting the leading bytes shared with the previous key. attach, bind and open
 * position the reader, and advance and decodeInto move it forward. The byteAt, scanForTerminator
 * and expandPrefix overrides let byte readers treat the current key as one sequence. Position
 * fields persist between calls and can be resumed through stamp, setRange and restoreState.
 */
package com.borland.datastore;

class PrefixPage extends ColumnDescriptor {
	/**
	 * Stride between fixed-layout entries: blockSize plus headerSize.
	 */
	int pageSize;
	/**
	 * Bytes of stored numbers that precede a fixed-layout entry's key, sized by
	 * StoreRowState.countSize.
	 */
	int headerSize;
	private int blockSize;
	private int maxSize;
	/**
	 * Holds the first bufferPos bytes of the current key, rebuilt from earlier entries. Bytes past
	 * bufferPos are scratch that fillBuffer and scanForTerminator overwrite with the suffix.
	 */
	private byte[] buffer;
	/**
	 * Number of valid prefix bytes in buffer. Byte i of the logical key is buffer[i] below this
	 * value and data[recordOffset + i - bufferPos] at or above it.
	 */
	private int bufferPos;
	int recordLength;
	int recordOffset;
	RecordPage owner;
	/**
	 * End of the entries to scan; advance and decodeInto stop there.
	 */
	private int limit;
	byte[] data;
	/**
	 * Number of variable entries stepped over since the range was set. setRange steps back to
	 * previousOffset only when this is above 1.
	 */
	int count;
	/**
	 * Start of the entry before position. This is the only backward step kept for variable
	 * entries.
	 */
	private int previousOffset;
	private int spare2;

	// Key-prefix compression state
	int lastKeyByte;

	/**
	 * Start of the current entry, header included; cursor is the start of the next entry.
	 */
	int position;
	private boolean variableLength;
	/**
	 * Page id saved by setRange for variable pages. A value of 0 means no position is saved, so
	 * setRange starts over.
	 */
	int stamp;

	int getRecordOffset() {
		return this.recordOffset;
	}

	final int getCursor() {
		return this.cursor;
	}

	final void writeTo(DataStoreRowCursor row) {
		row.setOffset(0);
		// fillBuffer places the suffix right after the prefix, so the whole key is
		// buffer[0..getEndOffset()).
		row.setKey(this.variableLength, this.fillBuffer(), 0, this.getEndOffset());
	}

	final void writeWithValue(DataStoreRowCursor row) {
		// For fixed entries, reads the 4-byte int at the entry start and the value after it. On
		// variable pages both read as 0.
		row.setOffset(this.readCurrentInt());
		row.valueCount = this.readCurrentLong();
		row.setKey(this.variableLength, this.fillBuffer(), 0, this.getEndOffset());
	}

	final void writeCurrent(DataStoreRowCursor row) {
		this.writeAt(row, this.readCurrentInt(), this.readCurrentLong());
	}

	final void writeAt(DataStoreRowCursor row, int offset, long value) {
		row.setOffset(offset);
		row.valueCount = value;
		// Passes only the stored suffix; any prefix held in buffer is left out.
		row.setKey(this.variableLength, this.data, this.recordOffset, this.recordLength);
	}

	final int getEndOffset() {
		// Logical key length: prefix bytes plus suffix bytes.
		return this.bufferPos + this.recordLength;
	}

	final byte[] getBuffer() {
		return this.buffer;
	}

	final int getBufferPos() {
		return this.bufferPos;
	}

	final byte[] fillBuffer() {
		// Copies the suffix again on each call; the page bytes are not changed.
		System.arraycopy(this.data, this.recordOffset, this.buffer, this.bufferPos, this.recordLength);
		return this.buffer;
	}

	// Looks for the key terminator in the prefix buffer first; if it is not there,
	// the rest of the key is copied from the page into the buffer until it ends.
	final int scanForTerminator(int start, boolean twoByte, boolean escaped) {
		// When start falls inside the rebuilt prefix, the buffer is scanned first and the scan
		// then extends into the suffix. Example in two-byte mode: start 0, bufferPos 5, buffer
		// x,a,b,0,0 finds the 0,0 pair at indices 3 and 4 and returns 3.
		if (start < this.bufferPos) {
			this.source = this.buffer;
			byte[] buf = this.buffer;
			this.index = start;
			int pos = start;
			boolean pairMode = false;
			// Two-byte mode ends at a 0,0 pair. With escaped set, that pair counts only when the
			// byte before it is -1. Without escaped, a -1 switches the scan to aligned pairs.
			if (twoByte) {
				while (true) {
					pos++;
					if (pos < this.bufferPos) {
						byte value = buf[pos];
						if (value != -1 || escaped) {
							if (value == 0) {
								pos++;
								if (pos < this.bufferPos) {
									if (buf[pos] == 0 && (!escaped || pos - 2 != start && buf[pos - 2] == -1)) {
										return pos - 1 - start;
									}
									continue;
								}
								// The buffer ended on a lone 0, so the terminator's second 0 would
								// have to be the first suffix byte.
								if (this.data[this.recordOffset] == 0) {
									return pos - 1 - start;
								}
							}
							continue;
						}
						pairMode = true;
					}
					// In pair mode, only a 0,0 pair starting on a pair boundary ends the key.
					if (pairMode) {
						while (true) {
							pos++;
							if (pos >= this.bufferPos) {
								break;
							}
							byte low = buf[pos];
							pos++;
							if (pos < this.bufferPos) {
								if (low == 0 && buf[pos] == 0) {
									return pos - 1 - start;
								}
								continue;
							}
							if (low == 0 && this.data[this.recordOffset] == 0) {
								return pos - 1 - start;
							}
						}
					}
					break;
				}
			} else {
				// One-byte mode ends at three zero bytes.
				while (true) {
					pos++;
					if (pos >= this.bufferPos) {
						break;
					}
					if (buf[pos] == 0) {
						pos++;
						if (pos < this.bufferPos) {
							if (buf[pos] == 0) {
								pos++;
								if (pos < this.bufferPos) {
									if (buf[pos] == 0) {
										return pos - 3 - start;
									}
									continue;
								}
								// Two zeros end the buffer, so the third must be the first suffix
								// byte.
								if (this.data[this.recordOffset] == 0) {
									return pos - 3 - start;
								}
							}
							continue;
						}
						// One zero ends the buffer, so the other two zeros must open the suffix.
						if (this.data[this.recordOffset] == 0 && this.data[this.recordOffset + 1] == 0) {
							return pos - 2 - start;
						}
					}
				}
			}
			// No terminator was found in the prefix, so the suffix is copied into buffer after
			// bufferPos until the terminator appears. bufferPos stays unchanged, so these copied
			// bytes remain scratch while source keeps pointing at buffer.
			int dst = this.bufferPos - 1;
			int src = this.recordOffset - 1;
			if (twoByte) {
				copyPairs: {
					if (!pairMode) {
						byte value;
						do {
							value = this.data[++src];
							dst++;
							buf[dst] = value;
							if (value == -1) {
								break copyPairs;
							}
						} while (value != 0 || this.data[src + 1] != 0);
						return dst - start;
					}
				}
				while (true) {
					byte first = this.data[++src];
					dst++;
					buf[dst] = first;
					byte second = this.data[++src];
					if (first == 0 && second == 0) {
						return dst - start;
					}
					dst++;
					buf[dst] = second;
				}
			}
			while (true) {
				byte value = this.data[++src];
				dst++;
				buf[dst] = value;
				if (value == 0 && this.data[src + 1] == 0) {
					byte next = this.data[++src];
					dst++;
					buf[dst] = next;
					if (next == 0 && this.data[src + 1] == 0) {
						return dst - 2 - start;
					}
				}
			}
		}
		// A start at or past bufferPos lies wholly in the page, so the suffix is scanned in place.
		this.source = this.data;
		this.index = this.recordOffset + (start - this.bufferPos);
		return this.scanLength(twoByte, escaped);
	}

	static int countTerminatorBytes(byte[] bytes, int offset, boolean twoByte, boolean escaped) {
		// Applies the same terminator rules directly to one array. For example, two-byte mode on
		// a,b,0,0 returns 2.
		int start = offset--;
		if (twoByte) {
			byte value;
			do {
				offset++;
				value = bytes[offset];
				// An unescaped -1 switches to pairs: a pair starting with 0 ends the scan only as
				// 0,0, and every other pair is skipped whole.
				if (value == -1 && !escaped) {
					while (true) {
						offset++;
						if (bytes[offset] == 0) {
							offset++;
							if (bytes[offset] == 0) {
								return offset - start - 1;
							}
							continue;
						}
						offset++;
					}
				}
			} while (value != 0 || bytes[offset + 1] != 0 || escaped && (offset == start || bytes[offset - 1] != -1));
			return offset - start;
		}
		// One-byte mode stops at the first of three zeros. For example, a,b,0,0,0 returns 1.
		do {
			offset++;
		} while (bytes[offset] != 0 || bytes[offset + 1] != 0 || bytes[offset + 2] != 0);
		return offset - start - 1;
	}

	final void seekBack() {
		this.source = this.data;
		// Reads back from cursor, the end of the current entry, using the low five bits of its
		// last byte.
		this.index = this.findRecordStart(this.data, this.cursor);
	}

	final void seekForward() {
		this.source = this.data;
		this.index = this.cursor;
	}

	final int getHeaderLength() {
		this.source = this.data;
		this.index = this.recordOffset;
		// The low five bits of the first suffix byte give the header length minus one.
		return 1 + (this.source[this.index] & 31);
	}

	final void expandPrefix(int start, int length) {
		// Makes key bytes start..start+length readable from one array. A start inside the prefix
		// gets the suffix copied after it in buffer; any other start reads straight from the page.
		if (start < this.bufferPos) {
			this.source = this.buffer;
			this.index = start;
			byte[] from = this.data;
			byte[] to = this.buffer;
			// No more than the entry's suffix: a lookahead past it (ColumnCodec.seekTo asks for 14
			// bytes) would read the next entry, or past the page after the last one.
			int remaining = Math.min(length - (this.bufferPos - start), this.recordLength) + 1;
			int src = this.recordOffset - 1;
			int dst = this.bufferPos - 1;

			while (--remaining > 0) {
				to[++dst] = from[++src];
			}
		} else {
			this.source = this.data;
			this.index = this.recordOffset + start - this.bufferPos;
		}
	}

	final int byteAt(int offset) {
		return offset < this.bufferPos ? this.buffer[offset] & 255 : this.data[this.recordOffset + (offset - this.bufferPos)] & 255;
	}

	final int readPrevious() {
		// Returns 0 at the first entry; otherwise reads the leading int of the fixed entry one
		// stride back.
		return this.position <= this.owner.dataStart ? 0 : this.readInt4(this.position - this.pageSize);
	}

	final int readCurrentInt() {
		return this.readInt4(this.position);
	}

	final long readCurrentLong() {
		return this.readLong6(this.position);
	}

	final void addToValue(int offset, long delta) {
		byte[] data = this.data;
		// Offset 31 is used as given. Any other offset is an entry start, whose value sits after
		// the 4-byte leading int; readLong6 and writeValue apply the same rule.
		if (offset != 31) {
			offset += 4;
		}

		// The increment is logged before the bytes change, and only when the page space has a
		// connection context.
		ConnectionBinding binding = ((CacheListener) this.owner.pageSpace).context;
		if (binding != null) {
			binding.log.writeIncCoverCount(this.owner.page, offset, delta);
		}

		// For a six-byte value, if only the last byte changes, only that byte is written: 250 plus
		// 3 writes 253. A sum such as 254 plus 3 reaches 257 and takes the full 48-bit add, so the
		// carry moves into the upper bytes.
		if (this.wideKeys) {
			long low = (long) (data[offset + 5] & 255) + delta;
			if (low > 0L && low < 255L && delta > -100L) {
				data[offset + 5] = (byte) ((int) low);
			} else {
				long value = ((long) (data[offset] & 255) << 40 | (long) (data[offset + 1] & 255) << 32
						| ((long) ((data[offset + 2] & 255) << 24 | (data[offset + 3] & 255) << 16
								| (data[offset + 4] & 255) << 8 | data[offset + 5] & 255) & 0xffffffffL)) + delta;
				data[offset] = (byte) ((int) (value >> 40));
				data[offset + 1] = (byte) ((int) (value >> 32));
				data[offset + 2] = (byte) ((int) (value >> 24));
				data[offset + 3] = (byte) ((int) (value >> 16));
				data[offset + 4] = (byte) ((int) (value >> 8));
				data[offset + 5] = (byte) ((int) value);
			}
		} else {
			// For a four-byte value, performs a 32-bit add and keeps the low 32 bits of the sum.
			int value = (int) (((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8
					| data[offset + 3] & 255) + delta);
			data[offset] = (byte) (value >> 24);
			data[offset + 1] = (byte) (value >> 16);
			data[offset + 2] = (byte) (value >> 8);
			data[offset + 3] = (byte) value;
		}

	}

	final int getPosition() {
		return this.position;
	}

	final void writeValue(CacheEntry entry, byte[] target, int offset, long value, boolean logged) {
		if (offset != 31) {
			offset += 4;
		}

		ConnectionBinding binding = ((CacheListener) this.owner.pageSpace).context;
		// With logging on, a six-byte value is logged as a short holding bits 32 to 47 at offset,
		// then an int holding the low 32 bits at offset + 2. A four-byte value is logged as one
		// int.
		if (binding != null && logged) {
			if (this.wideKeys) {
				binding.log.writeUpdateShort(entry, offset, (short) ((int) (value >> 32)));
				binding.log.writeUpdateInt(entry, offset + 2, (int) value);
			} else {
				binding.log.writeUpdateInt(entry, offset, (int) value);
			}
		}

		if (this.wideKeys) {
			target[offset] = (byte) ((int) (value >> 40));
			target[offset + 1] = (byte) ((int) (value >> 32));
			target[offset + 2] = (byte) ((int) (value >> 24));
			target[offset + 3] = (byte) ((int) (value >> 16));
			target[offset + 4] = (byte) ((int) (value >> 8));
			target[offset + 5] = (byte) ((int) value);
		} else {
			target[offset] = (byte) ((int) (value >> 24));
			target[offset + 1] = (byte) ((int) (value >> 16));
			target[offset + 2] = (byte) ((int) (value >> 8));
			target[offset + 3] = (byte) ((int) value);
		}

	}

	final void writeLongAt(int offset, long value) {
		// Writes into data, which is the page's own array assigned in bind or attach, and logs
		// through the page's cache entry.
		this.writeValue(this.owner.page, this.data, offset, value, true);
	}

	final long readRootLong() {
		return this.readLong6(31);
	}

	final long readLong6(int offset) {
		// Variable pages always read as 0.
		if (this.variableLength) {
			return 0L;
		} else {
			byte[] data = this.data;
			if (offset != 31) {
				offset += 4;
			}

			// Six bytes combine into a 48-bit value. Four bytes are read as a signed int and
			// widened, so a top bit of 1 gives a negative long.
			return this.wideKeys
					? ((long) ((data[offset] & 255) << 8 | data[offset + 1] & 255) << 32
							| ((long) ((data[offset + 2] & 255) << 24 | (data[offset + 3] & 255) << 16
									| (data[offset + 4] & 255) << 8 | data[offset + 5] & 255) & 0xffffffffL))
					: ((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8
							| data[offset + 3] & 255);
		}
	}

	private final int readInt4(int offset) {
		return this.variableLength ? 0 : (this.data[offset] & 255) << 24 | (this.data[offset + 1] & 255) << 16 | (this.data[offset + 2] & 255) << 8 | this.data[offset + 3] & 255;
	}

	private final String describe() {
		return null;
	}

	final boolean advance() {
		if (this.cursor >= this.limit) {
			return false;
		} else {
			if (this.variableLength) {
				// Fixed slots have no header: the key starts at the slot and fills fixedSlotSize
				// bytes.
				if (RecordPage.fixedSlotSize > 0) {
					this.position = this.cursor;
					this.recordOffset = this.cursor;
					this.recordLength = RecordPage.fixedSlotSize;
					this.cursor += this.recordLength;
				} else {
					this.previousOffset = this.position;
					this.position = this.cursor;
					// Reads the two-byte big-endian suffix length.
					this.recordLength = (this.data[this.cursor++] & 255) << 8 | this.data[this.cursor++] & 255;
					if (this.hasPrefix) {
						int previousPrefix = this.lastKeyByte;
						this.lastKeyByte = this.data[this.cursor++] & 255;
						int src = this.recordOffset;
						// An equal or shorter shared prefix just truncates buffer. A longer one
						// copies the extra bytes from the previous entry's suffix, which
						// recordOffset still points at. Example: the previous key abcd is stored
						// whole, and the next entry has prefix 3 and suffix x. Then abc is copied,
						// bufferPos becomes 3, and the key reads abcx.
						if (previousPrefix >= this.lastKeyByte) {
							this.bufferPos = this.lastKeyByte;
						} else {
							byte[] from = this.data;
							byte[] to = this.buffer;
							int remaining = this.lastKeyByte - previousPrefix + 1;

							while (--remaining > 0) {
								to[this.bufferPos++] = from[src++];
							}
						}
					}

					this.recordOffset = this.cursor;
					this.cursor += this.recordLength;
					++this.count;
				}
			} else {
				// Fixed layout: entries step by pageSize, and each key follows headerSize bytes of
				// stored numbers.
				this.position = this.cursor;
				this.recordOffset = this.cursor + this.headerSize;
				this.cursor += this.pageSize;
			}

			return true;
		}
	}

	// Walks the entries from the current position and compares each key with the
	// row cursor's search key until the comparison stops the scan.
	final int decodeInto(DataStoreRowCursor row) {
		int limit = this.limit;
		int pos = this.position;
		// A result of 2 lets the scan go on, and any other comparison result stops it on that
		// entry. The method also returns 2 when the range is used up or empty.
		if (limit > pos) {
			int result = 2;
			byte[] data = this.data;
			int entryStart = pos;
			int length = this.recordLength;
			int offset = this.recordOffset;
			int previous = this.previousOffset;
			int count = this.count;
			byte[] key = ((Cursor) row).bytes;
			if (this.hasPrefix) {
				// When maxSize is at most 250, only the low byte of the two-byte length is read.
				boolean longLengths = this.maxSize > 250;
				byte[] buffer = this.buffer;
				// matched counts the leading search-key bytes known to agree. keyByte caches
				// key[prefix] and is reloaded only when prefix changes.
				int matched = 0;
				int keyByte = key[0] & 255;
				int prefix = this.lastKeyByte;

				while (limit > pos) {
					entryStart = pos;
					if (longLengths) {
						length = (data[pos++] & 255) << 8 | data[pos++] & 255;
					} else {
						++pos;
						length = data[pos] & 255;
						++pos;
					}

					++count;
					int previousPrefix = prefix;
					prefix = data[pos++] & 255;
					int src = offset;
					if (previousPrefix != prefix) {
						keyByte = key[prefix] & 255;
					}

					// Rebuilds the prefix the same way advance does, keeping buffer in step while
					// scanning.
					if (previousPrefix >= prefix) {
						this.bufferPos = prefix;
					} else {
						int remaining = prefix - previousPrefix + 1;
						while (--remaining > 0) {
							buffer[this.bufferPos++] = data[src++];
						}
					}

					offset = pos;
					pos += length;
					// When prefix exceeds matched, this entry repeats the previous key's bytes up
					// to prefix, including the byte at matched where the previous comparison went
					// on. The entry is therefore passed over without comparing.
					if (matched >= prefix) {
						// Compares the search byte at prefix with the first stored suffix byte. A
						// difference decides the result without calling compareRange: positive
						// continues with 2, negative stops with 257.
						int difference = keyByte - (data[offset] & 255);
						if (difference == 0) {
							result = row.compareRange(prefix + 1, data, offset + 1, length);
							matched = row.matchPos;
						} else {
							// Saves the old match length and records that only the first prefix
							// bytes agree.
							row.savedOffset = row.matchPos;
							matched = prefix;
							row.matchPos = matched;
							if (difference > 0) {
								result = 2;
							} else {
								result = 257;
							}
						}

						if (result != 2) {
							break;
						}
					}

					previous = entryStart;
				}

				// Keeps the last entry's prefix length in step with bufferPos.
				this.lastKeyByte = prefix;
			} else {
				// key[0..4] are read whatever bufferLimit is, so the search key array needs at
				// least 5 bytes.
				int keyLength = ((Cursor) row).bufferLimit;
				int key0 = key[0] & 255;
				int key1 = key[1] & 255;
				int key2 = key[2] & 255;
				int key3 = key[3] & 255;
				int key4 = key[4] & 255;

				while (limit > pos) {
					entryStart = pos;
					length = (data[pos++] & 255) << 8 | data[pos++] & 255;
					++count;
					offset = pos;
					pos += length;
					// Checks the first five bytes inline against the cached key bytes. If the
					// search key runs out while every byte so far matches, the result is 513.
					int compareAt = offset;
					int difference = (data[compareAt] & 255) - key0;
					if (difference == 0) {
						if (keyLength == 1) {
							result = 513;
							break;
						}

						compareAt++;
						difference = (data[compareAt] & 255) - key1;
						if (difference == 0) {
							if (keyLength == 2) {
								result = 513;
								break;
							}

							compareAt++;
							difference = (data[compareAt] & 255) - key2;
							if (difference == 0) {
								if (keyLength == 3) {
									result = 513;
									break;
								}

								compareAt++;
								difference = (data[compareAt] & 255) - key3;
								if (difference == 0) {
									if (keyLength == 4) {
										result = 513;
										break;
									}

									compareAt++;
									difference = (data[compareAt] & 255) - key4;
									if (difference == 0) {
										if (keyLength == 5) {
											result = 513;
											break;
										}

										compareAt++;
									}
								}
							}
						}
					}

					// Entries whose first differing byte is below the search key's are passed
					// over. Otherwise compareRange continues from that byte, or from byte 5.
					if (difference >= 0) {
						result = row.compareRange(compareAt - offset, data, compareAt, length);
						if (result != 2) {
							break;
						}
					}

					previous = entryStart;
				}
			}

			// Saves where the scan stopped: position holds the entry examined last, cursor the one
			// after it, and previousOffset the one before it.
			this.count = count;
			this.previousOffset = previous;
			this.recordOffset = offset;
			this.recordLength = length;
			this.position = entryStart;
			this.cursor = pos;
			return result;
		}
		return 2;
	}

	final void reset() {
		// Moves to the last entry. Fixed strides count back from dataEnd, but variable entries
		// must be walked from dataStart, because each key's prefix comes from the keys before it.
		if (this.variableLength) {
			if (RecordPage.fixedSlotSize > 0) {
				this.bufferPos = 0;
				this.limit = this.owner.dataEnd;
				this.cursor = this.limit;
				this.position = this.cursor - RecordPage.fixedSlotSize;
				this.recordOffset = this.position;
			} else {
				this.initRange(this.owner.dataStart, this.owner.dataEnd);

				while (this.advance()) {
				}
			}
		} else {
			this.bufferPos = 0;
			this.limit = this.owner.dataEnd;
			this.cursor = this.limit;
			this.position = this.cursor - this.pageSize;
			this.recordOffset = this.position + this.headerSize;
			this.recordLength = this.blockSize;
		}

	}

	final int getPreviousPosition() {
		// Variable entries keep only previousOffset, so just one step back is known without
		// rescanning.
		return this.variableLength ? (RecordPage.fixedSlotSize > 0 ? this.position - RecordPage.fixedSlotSize : this.previousOffset) : this.position - this.pageSize;
	}

	/**
	 * Clears the prefix buffer and takes blockSize as the entry length instead of reading it from
	 * the page. A variable entry's key starts past its length field and, with prefixes, the prefix
	 * byte.
	 */
	final void seekTo(int target) {
		this.bufferPos = 0;
		this.position = target;
		this.recordLength = this.blockSize;
		if (this.variableLength) {
			if (RecordPage.fixedSlotSize > 0) {
				this.cursor = target + RecordPage.fixedSlotSize;
				this.recordOffset = target;
			} else {
				this.recordOffset = target + (this.hasPrefix ? 3 : 2);
				this.cursor = this.recordOffset + this.blockSize;
			}
		} else {
			this.cursor = target + this.pageSize;
			this.recordOffset = target + this.headerSize;
		}

	}

	final void setRange(int start, int end) {
		// Reuses the saved position when a stamp is set and, for variable pages, the page id still
		// matches it; otherwise the range starts fresh.
		if (this.stamp != 0 && (!this.variableLength || this.owner.pageId == this.stamp)) {
			this.limit = end;
			if (this.variableLength) {
				// Steps back to previousOffset, re-reads its header from the page, and counts one
				// entry fewer. It then moves onto the next entry if that entry starts before end,
				// restoring bufferPos from lastKeyByte.
				if (this.count > 1) {
					--this.count;
					this.position = this.previousOffset;
					this.recordLength = (this.data[this.position] & 255) << 8 | this.data[this.position + 1] & 255;
					this.recordOffset = this.position + (this.hasPrefix ? 3 : 2);
					this.cursor = this.recordOffset + this.recordLength;
					if (this.cursor < end) {
						this.position = this.cursor;
						this.recordLength = (this.data[this.cursor] & 255) << 8 | this.data[this.cursor + 1] & 255;
						this.recordOffset = this.cursor + (this.hasPrefix ? 3 : 2);
						this.cursor = this.recordOffset + this.recordLength;
						this.bufferPos = this.lastKeyByte;
					}
				} else {
					// When at most one entry has been seen, restarts at start with every prefix
					// field zeroed.
					this.cursor = this.position = start;
					this.previousOffset = this.bufferPos = this.lastKeyByte = this.recordLength = this.recordOffset = this.count = 0;
				}
			} else {
				this.position = start;
				this.recordLength = this.blockSize;
				this.recordOffset = 0;
			}
		} else {
			// initRange zeroes stamp, so the page id has to be stored after it.
			this.initRange(start, end);
			if (this.variableLength) {
				this.stamp = this.owner.pageId;
			}
		}

	}

	final void open(int start, int end) {
		// Clearing stamp forces setRange to start fresh.
		this.stamp = 0;
		this.setRange(start, end);
	}

	final void initRange(int start, int end) {
		this.limit = end;
		this.cursor = this.position = start;
		this.bufferPos = 0;
		if (this.variableLength) {
			this.stamp = this.lastKeyByte = this.previousOffset = this.recordLength = this.recordOffset = this.count = 0;
		} else {
			this.recordLength = this.blockSize;
			this.recordOffset = 0;
		}

	}

	final void bind(RecordPage page, int start) {
		// Shares the page's byte array. bind may resume saved state through setRange, whereas
		// attach always starts over through initRange.
		this.data = page.data;
		this.variableLength = page.detached;
		this.owner = page;
		this.setRange(start, page.dataEnd);
	}

	final void attach(RecordPage page, int start) {
		this.data = page.data;
		this.variableLength = page.detached;
		this.owner = page;
		this.initRange(start, page.dataEnd);
	}

	final void restoreState(int stamp, int previousOffset, int position, int cursor, int count, int prefix) {
		this.stamp = stamp;
		this.previousOffset = previousOffset;
		this.position = position;
		this.cursor = cursor;
		this.count = count;
		this.lastKeyByte = prefix;
		// Takes the prefix length as bufferPos, so buffer must still hold that entry's prefix
		// bytes. The suffix offset and length are read from the variable header at position.
		this.bufferPos = prefix;
		this.recordOffset = position + (this.hasPrefix ? 3 : 2);
		this.recordLength = (this.data[position] & 255) << 8 | this.data[position + 1] & 255;
	}

	PrefixPage(int blockSize, int maxSize, boolean hasPrefix, boolean wideKeys) {
		this.blockSize = blockSize;
		this.headerSize = StoreRowState.countSize(wideKeys);
		this.pageSize = blockSize + this.headerSize;
		this.maxSize = maxSize;
		this.hasPrefix = hasPrefix;
		this.buffer = new byte[maxSize];
		this.wideKeys = wideKeys;
	}
}
