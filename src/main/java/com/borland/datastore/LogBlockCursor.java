package com.borland.datastore;

/**
 * Linked through next. offset and size select a slice of bytes.
 */
class LogBlockCursor {
	LogBlockCursor next;
	TxLogFile log;
	byte[] bytes;
	CacheEntry sink;
	int offset;
	int size;
	int marker;
}
