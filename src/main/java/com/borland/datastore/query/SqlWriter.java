/*
 * Builds SQL text in a buffer, one token at a time, for the expressions' writeSql methods. Each
 * append records the token's kind and whether it was a keyword. maybeSpace then uses the previous
 * and current kinds to decide whether a space goes before the text. appendToken uses the symbol's
 * keyword spelling when KeywordTable has one, and the fixed text from tokenText otherwise. reset
 * empties the buffer so the writer can be reused.
 */
package com.borland.datastore.query;

class SqlWriter {

  /**
   * Spacing state carried between appends. kind is the latest token's kind and prevKind the one
   * before it.
   */
  private boolean spaceBefore, lastWasKeyword;
  private int kind, prevKind;

  private StringBuffer buffer = new StringBuffer();

  public /* override */ String toString () {
    return buffer.toString();
  }

  //--------------------------------------------------------------------

  final void reset () {
    buffer.delete(0, buffer.length());
    kind = prevKind = 1;
  }

  //--------------------------------------------------------------------
  // Add a token to the query text: its keyword if the symbol has one,
  // otherwise its punctuation text.

  final void appendToken (int symbol) {
    Identifier key = KeywordTable.lookup(symbol);
    if (key != null) {
      appendName(key, symbol);
    } else
      appendText(tokenText(symbol), symbol);
  }

  //--------------------------------------------------------------------

  final void appendKeyword (Identifier id) {
    // Names use kind 1, which isSpacedToken does not list, so two names in a row are separated by
    // a space.
    appendName(id, 1);
  }

  //--------------------------------------------------------------------

  final void appendRaw (String unquotedText) {
    // Raw text uses kind 8. Quoted text uses kind 2, which appendText wraps in single quotes.
    appendText(unquotedText, 8);
  }

  //--------------------------------------------------------------------

  final void appendQuoted (String quotedSymbol) {
    appendText(quotedSymbol, 2);
  }

  //--------------------------------------------------------------------

  private static final boolean isSpacedToken (int kind) {
    // Lists the kinds that cancel the default space: maybeSpace adds its default space only when
    // neither neighbour is listed here.
    switch (kind) {
    case 10:
    case 11:
    case 13:
    case 14:
    case 17:
    case 18:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
      return true;
    }

    return false;
  }

  //--------------------------------------------------------------------

  private static final String tokenText (int kind) {
    switch (kind) {
    case 10:
      return ".";
    case 11:
      return ",";
    case 13:
      return "(";
    case 14:
      return ")";
    case 18:
      return "?";
    case 30:
      return "+";
    case 31:
      return "-";
    case 32:
      return "*";
    case 33:
      return "/";
    case 34:
      return "||";
    }

    // A symbol with neither a keyword nor text here raises an internal error.
    QueryError.raiseError3041();   // internal error
    return null;
  }

  //--------------------------------------------------------------------

  private final void maybeSpace () {
    // A space is added unless the buffer is empty, or all of these hold: the previous token was
    // not a keyword, it was not a comma, and either side is a listed kind. So COALESCE then "("
    // gets no space, while a name after "," gets one. Two "-" tokens also get a space so they
    // never read as "--".
    if (buffer.length() > 0 && (spaceBefore || lastWasKeyword
        || prevKind == 11
        || (prevKind == 31 && kind == 31)
        || (!isSpacedToken(prevKind) && !isSpacedToken(kind))))
      buffer.append(' ');
  }

  //--------------------------------------------------------------------

  private final void appendName (Identifier id, int kind_) {
    prevKind = kind;
    kind = kind_;
    // spaceBefore takes the previous token's keyword flag. Non-function keywords therefore force a
    // space after them, while a function keyword can touch its "(".
    spaceBefore = lastWasKeyword;
    lastWasKeyword = id.isNonFunctionKeyword();
    maybeSpace();
    buffer.append(Identifier.charData, id.offset, id.length);
  }

  //--------------------------------------------------------------------

  private final void appendText (String text, int kind_) {
    prevKind = kind;
    kind = kind_;
    spaceBefore = lastWasKeyword;
    lastWasKeyword = false;
    maybeSpace();

    if (kind_ == 2)
      buffer.append('\'');

    buffer.append(text);

    if (kind_ == 2)
      buffer.append('\'');
  }
}
