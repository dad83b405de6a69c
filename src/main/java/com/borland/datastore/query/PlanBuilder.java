/*
 * Holds the binding state for one statement while its expression tree is bound. Nodes push and pop
 * ExprCode frames to check operand types. pushState and popState must be called in pairs; they
 * keep a stack of row sources, each with a head/tail pair of Cells that link nested scopes for
 * correlated column references. The builder also hands out tokens from a counter and records
 * pending access entries, which are collected afterwards by drainEntries. reset clears all of this
 * so the builder can be reused, and it reads the model's default schema.
 */
package com.borland.datastore.query;

import java.util.Hashtable;
import java.util.Vector;

class PlanBuilder {
  SqlStatement parent;
  Cell head;
  Cell tail;

  DataStoreModel model;
  Identifier defaultSchema;
  Environment factory;

  private long sequence;
  private int tokenCounter;
  private int depth;
  private Hashtable cache;
  private ObjectPool pool;
  private Vector pendingEntries;

  QueryContext context;

  private ExprCode[] frames;
  private int frameTop;
  private RowSource[] stack;
  private int stackTop;
  private Cell[] cells;
  private int cellTop;
  private FunctionExpr owner;
  boolean inSubquery;
  boolean hasOuter;
  boolean matched;
  boolean dirty;
  boolean locked;
  boolean ordered;
  State state;

  static final int NO_TOKEN = -1;
  private final static int SMALL_SIZE = 4;
  private final static int DEFAULT_SIZE = SMALL_SIZE * 4;

  /**
   * Copies the queued entries into a new array, or returns null when there are none. It clears the
   * matched and dirty flags but leaves the vector itself untouched; reset empties it.
   */
  final PendingEntry[] drainEntries() {
    PendingEntry[] pfs = null;
    if(pendingEntries.size() > 0) {
      pfs = new PendingEntry[pendingEntries.size()];
      for(int i = 0; i < pfs.length; i++) {
        pfs[i] = (PendingEntry)pendingEntries.elementAt(i);
      }
    }
    matched = false;
    dirty = false;
    return pfs;
  }

  final void addEntry(long id, String[] cols, int accessId) {
    // While locked, requests are silently not recorded.
    if(!locked) {
      pendingEntries.addElement(new PendingEntry(id, cols, accessId));
    }
  }

  final boolean hasDepth() {
    return depth >= 1;
  }

  /**
   * Raises depth to the deepest nesting level seen. While an owner function is set, the column is
   * handed to it instead. Otherwise the column is registered on its own table and, when that table
   * is not the current scope's, as an outer reference of the current scope.
   */
  final void process(ColumnRefExpr col) {
    if(col.nestingLevel > depth) {
      depth = col.nestingLevel;
    }
    if(owner != null) {
      owner.bindType(col);
    } else {
      RowSource table = col.tableExpr;
      table.addColumnRef(col);
      if(head != null && head.table != table) {
        head.table.addOuterRef(col);
        // a column two or more levels up is one level up for the query just inside the column's
        // own: noted there too, that query is read for each row of the column's table
        Cell scope = head;
        // For nestingLevel 2, the loop steps once, to head.parent. If that scope differs from head
        // and has a table, a level-1 copy of the column is noted on that table.
        for(int n = col.nestingLevel; n > 1 && scope != null; n--)
          scope = scope.parent;
        if(scope != head && scope != null && scope.table != null) {
          ColumnRefExpr up = new ColumnRefExpr(col.position, null, null, null, null, 0);
          up.column = col.column;
          up.nestingLevel = 1;
          scope.table.addOuterRef(up);
        }
      }
    }
  }

  final void release() {
    // Requires an owner installed by setOwner; the owner is detached from its source and cleared.
    owner.source.detach(owner);
    owner = null;
  }

  final void setOwner(FunctionExpr newOwner) {
    // Only one owner may be active at a time; a second setOwner before release raises error 3072.
    if(owner != null) {
      QueryError.raiseError3072(newOwner.getPosition(), newOwner.opCode);
    }
    owner = newOwner;
  }

  /**
   * Undoes pushState: pops the row source, returns the top two cells and restores head and tail
   * according to the join type.
   */
  final void popState(RowSource state, int joinType) {
    stack[--stackTop] = null;
    Cell t1 = head;
    Cell t2 = tail;
    head = null;
    tail = null;

    int currentLevel = depth;
    switch(joinType) {
      case -11:
      case -10:
      case -7:
        // For join types -7, -10 and -11, the enclosing pair is read back from the cells array at
        // cellTop-2, rather than through the parent links.
        cellTop -= 2;
        if(cellTop > 0) {
          int offset = cellTop - 2;
          head = cells[offset++];
          tail = cells[offset];
          if(!state.isUncorrelated()) {
            DataSetAccessor external = state.externalColumns();
            head.assign(external, true);
            tail.assign(external.source, true);
          } else {
            // no external correlation
            // so revert to the full forest
            head.assign(t1, false);
            tail.assign(t2, true);
          }
        }
        // Types -10 and -11 keep the current depth because pushState did not reset it for them.
        if(joinType != -10 && joinType != -11) {
          if(tail != null) {
            depth = tail.level;
          } else {
            depth = 0;
          }
        }
        break;

      default:
        cellTop -= 2;
        head = t1.parent;
        tail = t2.parent;
        // Depth becomes the greater of the parent's saved level and the current depth minus one.
        // For example, depth 2 inside a subquery whose parent saved level 0 restores depth 1.
        currentLevel--;
        if(tail != null) {
          depth = tail.level;
        } else {
          depth = 0;
        }
        if(currentLevel > depth) {
          depth = currentLevel;
        }
        break;
    }
    // Cleared so that the cell pair can be reused by the next pushState at this level.
    t1.assign((RowSource)null, false);
    t2.assign((RowSource)null, false);
  }

  final void pushState(RowSource state, int joinType) {
    // The stack and the cells grow together, because each stack level owns two cells.
    if(stack.length <= stackTop) {
      growStacks();
    }
    stack[stackTop++] = state;

    Cell t1 = head;
    Cell t2 = tail;
    // Stack level k uses the preallocated cells at 2k and 2k+1, built as Cell(4, 3) for head and
    // Cell(32, 31) for tail.
    head = cells[cellTop++];
    tail = cells[cellTop++];
    head.assign(state, false);
    tail.assign(state, false);
    if(t1 != null) {
      // The parent's depth is saved in its tail cell so that popState can restore it.
      t2.level = depth;
      switch(joinType) {
      // inherit parent refs
        case -11:
        case -10:
          head.parent = t1.parent;
          tail.parent = t2.parent;
          break;

      // use no parent refs
        case -7:
          head.parent = null;
          tail.parent = null;
          break;

      // link to the enclosing scope
        default:
          head.parent = t1;
          tail.parent = t2;
          break;
      }
    } else {
      // use no parent refs on top-level statement
      head.parent = null;
      tail.parent = null;
    }
    if(joinType != -10 && joinType != -11) {
      // start counting a new level
      depth = 0;
    }
  }

  final int nextToken() {
    tokenCounter++;
    return tokenCounter;
  }

  final int currentToken() {
    return tokenCounter;
  }

  final int setCounter(int token) {
    int old = tokenCounter;
    tokenCounter = token;
    return old;
  }

  final boolean hasMultipleStacked() {
    return stackTop > 1;
  }

  private final void growStacks() {
    // The stack doubles and the cells array becomes twice the new capacity. For example, growing
    // from 4 to 8 levels takes cells from 8 to 16 and creates four new pairs at indexes 8 to 15.
    int capacity = stack.length + stack.length;
    int range = capacity + capacity;
    RowSource[] arr = new RowSource[capacity];
    System.arraycopy(stack, 0, arr, 0, stack.length);
    Cell[] arr2 = new Cell[range];
    System.arraycopy(cells, 0, arr2, 0, cells.length);
    int cellOffset = cells.length - 1;
    for(int i = stack.length; i < capacity; i++) {
      cellOffset = initCells(arr2, cellOffset);
    }
    stack = arr;
    cells = arr2;
  }

  RowSource stateAt(int level) {
    return level >= 0 ? stack[level] : null;
  }

  int topIndex() {
    return stackTop - 1;
  }

  private final void growFrames() {
    int newLen = frames.length + frames.length;
    ExprCode[] arr = new ExprCode[newLen];
    System.arraycopy(frames, 0, arr, 0, frames.length);
    for(int i = frames.length; i < newLen; i++) {
      arr[i] = new ExprCode();
    }
    frames = arr;
  }

  /**
   * The operand bound first sits deepest, at frameTop-2, and the last one pushed is at frameTop.
   */
  final boolean matchesThree(int one, int two, int three) {
    if(!frames[frameTop - 2].accepts(one)) {
      return false;
    }
    if(!frames[frameTop - 1].accepts(two)) {
      return false;
    }
    return frames[frameTop].accepts(three);
  }

  final boolean matchesTwo(int one, int two) {
    if(!frames[frameTop - 1].accepts(one)) {
      return false;
    }
    return frames[frameTop].accepts(two);
  }

  final boolean matchesOne(int t) {
    return frames[frameTop].accepts(t);
  }

  final ExprCode currentFrame() {
    return frames[frameTop];
  }

  final ExprCode frameAt(int distance) {
    return frames[frameTop - distance];
  }

  /**
   * Drops delta frames and returns the frame that is now on top; the dropped ExprCode objects stay
   * allocated for reuse.
   */
  final ExprCode popFrames(int delta) {
    frameTop -= delta;
    return frames[frameTop];
  }

  /**
   * Frames are preallocated and reused; growth happens as soon as the new top index reaches the
   * array length.
   */
  final ExprCode pushFrame() {
    frameTop++;
    if(frameTop == frames.length) {
      growFrames();
    }
    return frames[frameTop];
  }

  /**
   * Must run before binding each statement, and model must already be set because the default
   * schema is read from it. The counter starts at -1, so the first nextToken returns 0.
   */
  final void reset() {
    head = null;
    tail = null;
    pool.clear();

    tokenCounter = NO_TOKEN;
    frameTop = 0;
    stackTop = 0;
    cellTop = 0;
    sequence = 0;
    depth = 0;
    inSubquery = false;
    hasOuter = false;
    matched = false;
    dirty = false;
    owner = null;
    defaultSchema = model.getDefaultSchema();
    pendingEntries.removeAllElements();
  }

  /**
   * A single table is reused and cleared on every call, so a table returned earlier loses its
   * contents.
   */
  final Hashtable getCache() {
    if(cache == null) {
      cache = new Hashtable();
    } else {
      cache.clear();
    }
    return cache;
  }

  private final void initStacks(int capacity) {
    stack = new RowSource[capacity];
    int range = capacity * 2;
    cells = new Cell[range];
    int cellOffset = -1;
    for(int i = 0; i < capacity; i++) {
      cellOffset = initCells(cells, cellOffset);
    }
  }

  private final int initCells(Cell[] arr2, int cellOffset) {
    cellOffset++;
    arr2[cellOffset] = new Cell(4, 3);
    cellOffset++;
    arr2[cellOffset] = new Cell(32, 31);
    return cellOffset;
  }

  private final void initFrames(int capacity) {
    frames = new ExprCode[capacity];
    for(int i = 0; i < capacity; i++) {
      frames[i] = new ExprCode();
    }
  }

  final void setOrdered(boolean value) {
    ordered = value;
  }

  /**
   * Initial capacity is 16 frames and 4 stack levels, which means 8 cells.
   */
  PlanBuilder(Environment f) {
    factory = f;
    pool = new ObjectPool(8);
    pendingEntries = new Vector();
    initFrames(DEFAULT_SIZE);
    initStacks(SMALL_SIZE);
  }
}
