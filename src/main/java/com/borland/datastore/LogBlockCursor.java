package com.borland.datastore;

/**
 * Linked through next. block is the block's number in its log file, offset the bytes used in it.
 */
class LogBlockCursor {
	LogBlockCursor next;
	TxLogFile log;
	byte[] bytes;
	CacheEntry sink;
	int offset;
	int block;
	int marker;
}
