/*
 * Writes a statement built from flag bits and a name, and when run passes the flags and the name's
 * text to the context's applyTxFlags.
 */
package com.borland.datastore.query;

class NamedRef extends SqlStatement {
  Identifier name;
  int flags;
  void writeSql(SqlWriter out, int level) {
    out.appendToken(106);
    // Bits 0xC0 take a separate form in which bit 0x40 chooses the second token; otherwise bits
    // 0x30 and the low four bits each add an optional clause.
    if ((flags & 0xC0) != 0) {
      out.appendToken(159);
      out.appendToken(((flags & 0x40) != 0) ? 87 : 161);
    }
    else {
      out.appendToken(182);
      if ((flags & 0x30) != 0) {
        out.appendToken(185);
        out.appendToken(((flags & 0x20) != 0) ? 186 : 187);
      }
      if ((flags & 0xF) != 0) {
        // Token 11 is written between the two clauses only when both are present.
        if ((flags & 0x30) != 0) {
          out.appendToken(11);
        }
        // Only a single low bit (1, 2, 4 or 8) writes a clause; any other mix of low bits writes
        // nothing here.
        switch (flags & 0xF) {
          case 1:
            out.appendToken(185);
            out.appendToken(245);
            break;
          case 2:
            out.appendToken(185);
            out.appendToken(246);
            break;
          case 4:
            out.appendToken(247);
            out.appendToken(185);
            break;
          case 8:
            out.appendToken(248);
            break;
        }
      }
    }
  }
  void evaluate(QueryContext ctx) {
    ctx.applyTxFlags(flags, Identifier.toString(name));
  }
  NamedRef(int position, int flags, Identifier name) {
    super(position);
    this.flags = flags;
    this.name = name;
  }
}
