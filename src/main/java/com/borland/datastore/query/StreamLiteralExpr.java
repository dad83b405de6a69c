/*
 * Holds a literal whose value is an InputStream. evaluate hands the stream to the current value,
 * and bind types it as code 12 with scale 0. writeSql renders the bytes as an X'…' hex literal,
 * while toSqlString raises an error.
 */
package com.borland.datastore.query;

import java.io.IOException;
import java.io.InputStream;

class StreamLiteralExpr extends Expr {
  private InputStream stream;

  StreamLiteralExpr(int position, InputStream strm) {
    super(position);
    stream = strm;
  }

  void evaluate(QueryContext bdg) {
    bdg.current.setInputStream(stream);
  }

  /**
   * Writes the stream content as a hex literal, two hex digits per byte.
   */
  void writeSql(SqlWriter sqlWriter, int minLevel) {
    StringBuffer sb = new StringBuffer();
    sb.append('X');
    sb.append('\'');
    try {
      // Resets the stream so the bytes are read from the start each time.
      stream.reset();
      for (int nxt = stream.read(); nxt >= 0; nxt = stream.read()) {
        // For example, byte 171 gives msd 10 and lsd 11, which are written as "AB".
        int msd = nxt >> 4, lsd = nxt & 0x0f;
        sb.append((msd > 9) ? (char) ('A' + msd - 10) : (char) ('0' + msd));
        sb.append((lsd > 9) ? (char) ('A' + lsd - 10) : (char) ('0' + lsd));
      }
    } catch (IOException ioe) {
      // A read failure writes a marker in place of the remaining bytes, and the literal is still
      // closed.
      sb.append("<IOException>");
    }
    sb.append('\'');
    sqlWriter.appendRaw(sb.toString());
  }

  String toSqlString() {
    QueryError.raiseError3041();
    return null;
  }

  Expr bind(PlanBuilder plan, int level) {
    plan.currentFrame().setType(12, 0);
    return this;
  }
}
