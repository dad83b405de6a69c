package com.borland.datastore.query;

import com.borland.dx.dataset.DataSetException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A binary literal (X'...'). The bytes are read from the stream once, so the literal can be
 * evaluated any number of times.
 */
class BinaryLiteralExpr extends Expr {

  private byte[] bytes;

  void writeSql(SqlWriter writer, int flags) {
    StringBuffer hex = new StringBuffer(bytes.length * 2 + 3);
    hex.append("X'");
    for (int i = 0; i < bytes.length; ++i) {
      hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
      hex.append(Character.forDigit(bytes[i] & 0xf, 16));
    }
    writer.appendRaw(hex.append('\'').toString());
  }

  /** A fresh stream each time, since a reader consumes it. */
  void evaluate(QueryContext ctx) {
    ctx.current.setInputStream(new ByteArrayInputStream(bytes));
  }

  Expr bind(PlanBuilder pb, int want) {
    pb.currentFrame().setType(12, bytes.length, 0);
    return this;
  }

  BinaryLiteralExpr(int position, InputStream in) {
    super(position);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    try {
      for (int n = in.read(buf); n >= 0; n = in.read(buf))
        out.write(buf, 0, n);
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
    }
    bytes = out.toByteArray();
  }
}
