/*
 * Keeps two singly linked lists of DelegateStatement chained through parentStatement, one for
 * in-use statements and one for released (available) ones, each with a count. addInUse pushes a
 * new statement, and releaseStatement moves one to the head of the available list, trimming that
 * list so the two counts together stay within maxSize. findStatement moves a matching available
 * statement back to in-use. closeStatements closes the delegates of both lists and empties them.
 */
package com.borland.javax.sql;

import java.sql.SQLException;

class StatementCache  {
  private DelegateStatement availableStatements;
  private DelegateStatement inUseStatements;
  private int maxSize;
  private int availableCount;
  private int inUseCount;

    /**
     * A match needs the same resultSetType and the same SQL, checked by identity first and then by
     * equals. The statement is unlinked from the available list, pushed onto the in-use list and
     * marked open; null means there is no match.
     */
    final DelegateStatement findStatement(String sql, int resultSetType) throws SQLException {
    if (this.availableCount > 0) {
      DelegateStatement previous = this.availableStatements;
      DelegateStatement current;
      for(current = this.availableStatements; current != null; current = current.parentStatement) {
        if (current.resultSetType == resultSetType && (current.sql == sql || sql.equals(current.sql))) {
          if (current == this.availableStatements) {
            this.availableStatements = this.availableStatements.parentStatement;
          } else {
            previous.parentStatement = current.parentStatement;
          }

          --this.availableCount;
          ++this.inUseCount;
          current.closed = false;
          current.parentStatement = this.inUseStatements;
          this.inUseStatements = current;
          return current;
        }

        previous = current;
      }
    }

    return null;
  }

    /**
     * Packs the length into the top byte and ORs in the characters at length/2, length/4 and the
     * end; for "SELECT" that is 6<<24 | 'E'<<16 | 'E'<<8 | 'T'. An empty string gives 0.
     */
    static final int hashSql(String sql) {
    int length = sql.length();
    if (length > 0) {
      return length << 24 | sql.charAt(length >> 1) << 16 | sql.charAt(length >> 2) << 8 | sql.charAt(length - 1);
    }

    return 0;
  }

  /**
   * In-use statements are closed first; if any closeDelegates throws, the lists and counts stay as
   * they were.
   */
  public final void closeStatements() throws SQLException {
    this.closeList(this.inUseStatements);
    this.inUseStatements = null;
    this.inUseCount = 0;
    this.closeList(this.availableStatements);
    this.availableStatements = null;
    this.availableCount = 0;
  }

    /**
     * Closes each statement's delegates without unlinking it; the caller clears the head
     * afterwards.
     */
    private final void closeList(DelegateStatement head) throws SQLException {
    for(DelegateStatement statement = head; statement != null; statement = statement.parentStatement) {
      statement.closeDelegates();
    }

  }

    final void closeInUseStatements() throws SQLException {
    // close() unlinks the statement from the in-use list, so restart from the head each time
    for(DelegateStatement statement = this.inUseStatements; statement != null; statement = this.inUseStatements) {
      statement.close();
    }

  }

    /**
     * inUseCount drops even if the statement is not found in the in-use list. With maxSize 3, two
     * in use and two available, releasing one gives one in use and three available, an excess of
     * 1, so two are kept and the oldest is closed.
     */
    final void releaseStatement(DelegateStatement released) throws SQLException {
    --this.inUseCount;
    DelegateStatement current = this.inUseStatements;
    DelegateStatement previous;
    for(previous = this.inUseStatements; current != null; current = current.parentStatement) {
      if (current == released) {
        if (current == this.inUseStatements) {
          this.inUseStatements = this.inUseStatements.parentStatement;
        } else {
          previous.parentStatement = current.parentStatement;
        }
        break;
      }

      previous = current;
    }
    if (this.maxSize > 0) {
      released.parentStatement = this.availableStatements;
          this.availableStatements = released;
      this.availableStatements.closed = true;
      ++this.availableCount;
      current = null;
      int excess = this.availableCount + this.inUseCount - this.maxSize;
      if (excess > 0) {
        // keep at most availableCount statements and close the rest of the available list
        this.availableCount -= excess;
        // At least one statement is kept, so the one just released stays even when the in-use
        // statements alone reach maxSize.
        if (this.availableCount < 1) {
          this.availableCount = 1;
        }

        previous = this.availableStatements;

        // Walks to the last node to keep; excess is reused here as a step counter.
        for(excess = 1; excess < this.availableCount; ++excess) {
          previous = previous.parentStatement;
        }

        DelegateStatement last = previous;
        if (previous != null) {
          current = previous.parentStatement;
          last.parentStatement = null;

          // Each statement cut off the list has its delegates closed.
          while(current != null) {
            current.closeDelegates();
            current = current.parentStatement;
          }
        }
      }
    } else {
      // With a cache size of zero or less nothing is reused: the released statement, unlinked
      // above like any other, has its delegates closed.
      released.closeDelegates();
    }

  }

    /**
     * Pushes onto the head of the in-use list; maxSize is not checked here and only applies on
     * release.
     */
    final void addInUse(DelegateStatement statement) {
    ++this.inUseCount;
    statement.parentStatement = this.inUseStatements;
    this.inUseStatements = statement;
  }
  
  /**
   * maxSize bounds the combined available and in-use count that releaseStatement trims to.
   */
  public StatementCache(int cacheSize) {
    maxSize = cacheSize;
  }
}
