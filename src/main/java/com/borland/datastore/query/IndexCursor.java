/*
 * An SqlIndexCursor that also carries an IndexInfo for query code to read.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlIndexCursor;

class IndexCursor extends SqlIndexCursor {
  IndexInfo indexInfo;
}
