/*
 * Base for metadata cursors that walk the store's directory, user table or method table and filter
 * rows by name and schema. open() registers the cursor with the model, picks the data set by
 * cursorType, builds the name pattern and row range, and initializes the inherited cursor with the
 * columns a subclass adds through addColumn; subclasses produce rows in loadRows. While iterating,
 * nextMatch keeps to the range found by buildPattern, matches the store name and splits it into
 * schemaOwner and tableName, after which canSeeObject or matchesName decide visibility.
 * currentName, objectSchema and viewProperties are fields that one call sets and a later call
 * reads, so call order matters.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.jb.util.FastStringBuffer;
import com.borland.jb.util.PatternMatch;

public abstract class MetaCursor extends SqlCalcCursor {
  /**
   * Number of columns added so far; addColumnOfType writes at this index, and open() sizes the
   * column map from it.
   */
  int columnCount;
  int pendingCount;
  abstract void loadRows();

  /**
   * A subclass must allocate this array with room for every column before it calls addColumn; an
   * array that is too small throws ArrayIndexOutOfBoundsException.
   */
  Column[] columns;

  DataStoreModel storeModel;
  boolean opened;

  PatternMatch namePattern, schemaPattern;

  DataSet dataSet;

  DataStoreConnection connection;
  StreamProperties properties, viewProperties;
  int cursorType; // selects the directory table and filtering in open()
  int matchColumn;
  String catalogName, schemaName;
  String extraName;

  // column 3 of a directory row holds the type: -32760 is a view, -32768 a table
  final int getTypeCode() {
    // A view gives 2, a name starting "/SYS/" gives 4 and any other name gives 1. currentName is
    // set only on the non-view path.
    if (dataSet.getShort(3) == -32760)
      return 2;
    else {
      currentName = dataSet.getString(2);
      if (currentName.startsWith("/SYS/"))
        return 4;
      else
        return 1;
    }
  }

  final String getTypeName() {
    if (dataSet.getShort(3) == -32760)
      return "VIEW";
    else {
      currentName = dataSet.getString(2);
      if (currentName.startsWith("/SYS/"))
        return "SYSTEM TABLE";
      else
        return "TABLE";
    }
  }

  final boolean isSubtypeView() {
    // Only view rows parse their properties, into a fresh viewProperties; subtypes 4 and 2 count
    // as true.
    if (dataSet.getShort("Type") != -32760)
      return false;
    else {
      parseViewProperties();
      return viewProperties.getViewSubType() == 4
          || viewProperties.getViewSubType() == 2;
    }
  }

  final boolean isTableLike() {
    return dataSet.getShort(3) == -32768
        || dataSet.getShort("Type") == -32760;
  }

  final boolean isTableOnly() {
    return dataSet.getShort(3) == -32768;
  }

  final boolean isActive() {
    return dataSet.getShort(0) == 1;
  }

  final static boolean isSearchable(StreamProperties properties) {
    switch (properties.getViewSubType()) {
      case 1:
      case 6:
        return false;
    }
    return true;
  }

  final boolean parseViewProperties() {
    // each row's properties are read into an object of their own: loadProperties keeps an object's
    // columns once loaded
    viewProperties = SqlHelp.createStreamProperties();
    return SqlHelp.parseProperties(connection, viewProperties,
                                   dataSet.getString(2),
                                   dataSet.getString(5),
                                   dataSet.getShort(3));
  }

  /**
   * Undoes open(): closes the data set, then the blob, then removes the registration made by
   * addNonTableCursor.
   */
  public void close() {
    if (dataSet != null)
      dataSet.close();
    closeBlob();
    storeModel.removeNonTableCursor(this);
  }

  public Column[] getColumns() {
    return columns;
  }

  //============= data loading

  /**
   * Open the data set for the cursor type, set up name filtering and
   * initialize the cursor with the declared columns.
   */

  void open() {
    int[] map;

    storeModel.addNonTableCursor(this);
    // '!' is the escape character for every pattern that open() builds.
    char escapeChar = "!".charAt(0);
    switch (cursorType) {
      case 0:
        dataSet = SqlHelp.openUserTable(storeModel.con);
        break;
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 9:
      case 10:
      case 16:
      case 17:
      case 18:
      case 19:
      case 23: {
        // The directory rows are read through a view, and name matching uses column 2.
        // buildPattern also sets firstRow and lastRow for these types.
        DataSetView view = new DataSetView();
        view.setStorageDataSet(connection.openDirectory());
        view.open();
        dataSet = view;
        buildPattern(schemaName, catalogName);
        matchColumn = 2;
        break;
      }

      // Method-table patterns come straight from catalogName and schemaName, with no row-range
      // narrowing.
      case 4:
      case 8:
        dataSet = SqlHelp.openMethodTable(storeModel.con);
        namePattern = (catalogName == null) ? null :
            QueryEngine.createPatternMatch
            (0, catalogName, escapeChar);
        schemaPattern = (schemaName == null) ? null :
            QueryEngine.createPatternMatch
            (0, schemaName, escapeChar);
        break;

      // Any other cursor type leaves dataSet unset.
      default:
        break;
    }

    // Every column is mapped to -1 before the inherited init call.
    map = new int[columnCount];
    for (int i = 0; i < map.length; i++)
      map[i] = -1;

    init(connection, storeModel.sqlHelp, null, map, columnCount,
         columns, false);
    // Pairs with closeBlob() in close().
    storeModel.sqlHelp.setBlobOwner(this);
  }

  /**
   * "/SCOTT/EMP" yields "/SCOTT/". For "/ABCD", indexOf returns -1, so the substring is (0, 0) and
   * the result is "".
   */
  String getSchemaPrefix(String storeName) {
    if (!connection.isSchemaUsed())
      return null;

    if (storeName == null ||
        storeName.length() < 4 ||
        storeName.charAt(0) != '/')
      return null;
    else {
      return storeName.
          substring(0, storeName.indexOf('/', 1) + 1);
    }
  }

  private final void buildPattern(String schemaName, String catalogName) {

    FastStringBuffer fb = new FastStringBuffer();
    int stringIndex = 0;

    // Without schemas, the pattern is just the catalog name, or "%" when it is null.
    if (!connection.isSchemaUsed()) {
      if (catalogName == null) {
        namePattern = null;
        fb.append('%');
      } else
        fb.append(catalogName);
    } else {
      if (schemaName == null && catalogName == null)
        namePattern = null;

      int maxLength = 2 +
          (schemaName == null ? 1 : schemaName.length()) +
          (catalogName == null ? 1 : catalogName.length());

      // With schemas, the pattern is "/schema/catalog". A null schema becomes "%" and an empty one
      // "DEFAULT_SCHEMA", so a null schema with catalog "EMP" gives "/%/EMP".
      fb.append('/');
      if (schemaName == null)
        fb.append('%');
      else if (schemaName.length() == 0)
        fb.append("DEFAULT_SCHEMA");
      else
        fb.append(schemaName);
      fb.append('/');

      if (catalogName == null || catalogName.length() == 0)
        fb.append('%');
      else
        fb.append(catalogName);
    }

    // copy the pattern, dropping single escape characters, and remember
    // the position of the first unescaped '%' or '_'

    int length = fb.length();
    char escapeChar = "!".charAt(0);
    boolean escaped = false;
    FastStringBuffer newName = new FastStringBuffer(fb.length());
    int index = -1;

    // "A!_B%" becomes "A_B%" with index 3. The escaped '_' is not counted, and '%' lands at
    // newName length 3. "!!" becomes "!", and "!x" keeps the '!'.
    for (int i = 0; i < length; i++) {
      char c = fb.charAt(i);
      if (c == escapeChar) {
        if (escaped)
          newName.append(c); // append escaped escape character
        else
          escaped = true;
      } else {
        if (c == '_' || c == '%') {
          if (!escaped && index == -1)
            index = newName.length(); // first unescaped wildcard
        } else if (escaped)
          newName.append(escapeChar); // put it back

        escaped = false;

        newName.append(c);
      }
    }

    String patternString = newName.toString();

    // the text before the first wildcard narrows the range of rows to search

    if (index == -1)
      index = patternString.length(); // no wildcard: the whole pattern is the key

    firstRow = -1;
    lastRow = -1;

    // The range lookup runs only when more than two characters come before the first wildcard.
    // "/%/EMP" has index 1, so every row is scanned; "/SCOTT/E%" has index 8 and searches with the
    // prefix "/SCOTT/E".
    if (index > 2) {

      dataSet.first(); // start the search from the first row

      String str = patternString.substring(0, index);
      final String[] keyColumns = new String[]{"State", "DelTime", "StoreName"};
      ReadWriteRow key = new DataRow(dataSet, keyColumns);
      // The key looks for active rows (State 1, DelTime 0) whose name starts the range. lastRow is
      // searched only when the first locate succeeds.
      key.setShort(keyColumns[0], (short) 1);
      key.setLong(keyColumns[1], 0L);
      key.setString(keyColumns[2], str);

      if (dataSet.locate(key, 33)) {
        firstRow = dataSet.getRow();
        if (dataSet.locate(key, 65))
          lastRow = dataSet.getRow();
      }
    } else
      fb = null;

    // The full pattern is still built and used, so rows inside the narrowed range are also checked
    // one by one.
    namePattern = QueryEngine.createPatternMatch(0,
        patternString, escapeChar);
  }

  //===== inner loop utilities

  final boolean splitSchema(String fullName) {
    if (!connection.isSchemaUsed()) {
      tableName = fullName;
      schemaOwner = null;
      return true;
    }

    if (fullName != null && fullName.length() >= 4
        && fullName.charAt(0) == '/') {
      // "/SCOTT/EMP" splits into schemaOwner "SCOTT" and tableName "EMP". A name with no second
      // '/' gets end 0, and one ending in '/' gets end equal to its length; both return false.
      int start = "/".length();
      int end = fullName.indexOf('/', start) + "/".length();
      int length;
      if (end <= 0 || end == (length = fullName.length()))
        return false;

      tableName = fullName.substring(end, length);
      schemaOwner = fullName.substring(start, end - "/".length());
      return true;
    } else
      return false;
  }

  /**
   * A value of -1 means that side of the range is unbounded.
   */
  int firstRow, lastRow; // search criteria is known to be in
  // the range of rows from first to last.

  String tableName;
  String schemaOwner;

  String currentName;

  final boolean canSeeObject() {
    if (hasSchemaAccess())
      return true; // don't waste time looking up row

    // An OBJECT_ID of -1 means the row is never visible without schema access.
    long id = dataSet.getLong("OBJECT_ID");
    if (id == -1)
      return false;

    return SqlHelp.canSee(connection, id, null);
  }

  String objectSchema;

  final boolean matchesName(boolean published) {
    // A row that is not table-like matches only when its name equals objectSchema as recorded by
    // an earlier table-like row.
    if (!isTableLike()) {
      return currentName.equals(objectSchema);
    }

    objectSchema = currentName;
    if (hasSchemaAccess())
      return true; // don't need to look at row if schema access
    // Cleared so that a rejected row does not leave the previous row's schema behind.
    objectSchema = null;

    // The else binds to the inner if. An unpublished row needs "\npo=" in column 5 and parseable
    // properties; a published row skips both and reads the current viewProperties.
    if (!published)
      if (dataSet.getString(5).indexOf("\npo=") < 0)
        return false;
      else if (!parseViewProperties())
        return false; // can't parse the properties string

    long id = viewProperties.getObjectId();
    if (id != -1 && SqlHelp.canSee(connection, id, null)) {
      objectSchema = currentName;
      return true;
    }

    return false;
  }

  final boolean hasSchemaAccess() {
    // Rights bit 2 grants access to every schema.
    if ( (connection.getRights() & 2)
        != 0)
      return true;

    // A null owner (schemas not in use), the user's private default schema, DEFAULT_SCHEMA and SYS
    // all count as accessible.
    if (schemaOwner == null)
      return true;
    else // user manages all tables under his schema
    if (SqlHelp.isPrivateDefaultSchema(connection, schemaOwner))
      return true;
    else if (schemaOwner.equals("DEFAULT_SCHEMA")
        || schemaOwner.equals("SYS")
        )
      return true;
    else
      return false;
  }

  /**
   * Look for next row that matches the name pattern and fills
   * in the fields related to schema
   * @return false if no match
   */

  final boolean nextMatch() {

    // Before the range, the cursor jumps to firstRow; past lastRow it returns false. A pattern
    // mismatch also returns false, so false does not mean the end was reached.
    if (firstRow > -1) {
      int row = dataSet.getRow();
      if (row < firstRow)
        dataSet.goToRow(firstRow);
      else if (lastRow > -1 && row > lastRow)
        return false;
    }

    currentName = dataSet.getString(matchColumn);

    if (namePattern != null && !namePattern.match(currentName))
      return false;

    return splitSchema(currentName);
  }

  final void addColumn(String name) {
    // Columns added this way get type code 16.
    addColumnOfType(name, 16);
  }

  final void addColumnOfType(String name, int type) {
    columns[columnCount] = new Column(name, null, type);
    ++columnCount;
  }

}
