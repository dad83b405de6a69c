/*
 * Serves database metadata as calculated result sets whose columns follow the JDBC
 * DatabaseMetaData layouts: schemas, tables, best row id, columns, procedures and their
 * parameters, primary keys, indexes, privileges, type info, table types and triggers, with
 * cursorType choosing which one. loadRows builds the column layout for the chosen type, sets up
 * its filters and counters, and opens the cursor. next and first then walk the wrapped dataSet of
 * system rows and call advanceTo. advanceTo filters each row and steps through lists it loads for
 * the current object, such as its columns, signatures, parameters, privileges or triggers.
 * Position inside those lists lives in fields shared with calc, mostly columns2 and pendingCount;
 * when advanceTo lands on a row of the cursor's own type it calls calc(), and calc(fieldNumber, v)
 * reads that state to fill each field. Type info and table types are fixed lists stepped by a
 * counter alone.
 */
package com.borland.datastore.driver;

import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlMethodsInfo;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.TriggerDescriptor;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

class DatabaseMetaCursor extends MetaCursor
{
  private int cursorKind;
  /**
   * Store data type of the column at pendingCount, captured by the column walk in advanceTo;
   * setOctetLength and the DECIMAL_DIGITS and NUM_PREC_RADIX fields of calc read it.
   */
  private int dataType;
  /**
   * Position in signatures for the procedure walk, or a state: -1 means the current dataset row is
   * unread or being expanded, -2 means that row has been served and the next call must step the
   * dataset itself; loadRows and first start it at 0, which behaves like -1.
   */
  private int entryIndex;
  /**
   * Limit for counter-driven lists: 1 for best row id, 3 for table types, typeInfos.length for
   * type info, and the number of kept triggers for the trigger cursor.
   */
  private int rowCount;
  /**
   * Counts index streams met without a name and numbers the placeholder constraint names; first
   * resets it to 0.
   */
  private int unnamedCount;
  /**
   * Bit flags: 0x1f filters table type codes, 0x20 and 0x80 keep only primary or unique index
   * streams, 0x100 asks for the extended columns, 0x200 reports nullability as booleans and 0x400
   * reports store type codes instead of JDBC ones.
   */
  private int options;
  private boolean closed;
  private boolean exhausted;
  /**
   * Name pattern for columns, indexes, parameters or triggers; loadRows compiles it into
   * patternMatch for those cursor types.
   */
  private String pattern;
  /**
   * Parameter list of the current procedure for the procedure column cursor, positioned by
   * nextParam.
   */
  private SqlMethodsInfo paramInfo;
  /**
   * Method signatures of the class row being expanded; null whenever no class is being expanded.
   */
  private Vector signatures;
  /**
   * Triggers of the current table that passed the name filter; rowCount holds how many.
   */
  private TriggerDescriptor[] triggers;

  // Columns of the current table or index.  Reused by the column, primary key, index and
  // column privilege cursors.
  private Column[] columns2;
  /**
   * Compiled from pattern; null means every name passes.
   */
  private PatternMatch patternMatch;

  /**
   * Four strings of the privilege being served, read by calc into the grantor, grantee, privilege
   * and grantable fields.
   */
  private String[] privilegeValues;
  /**
   * Open privilege enumeration for the current table or column; first and close hand it back to
   * sqlHelp before dropping it.
   */
  private Enumeration privileges;

  /**
   * Rows of the type info cursor, read by pendingCount; loadRows sets rowCount to the array
   * length, and with option 0x400 entries whose displaySize is negative are stepped over.
   */
  private static DataTypeInfo[] typeInfos = new DataTypeInfo[]
  {
      new DataTypeInfo("BOOLEAN", -7, 11, 1, 0, 1, 0),
      new DataTypeInfo("TINYINT", -6, 2, 3, 72, 3, 0),
      new DataTypeInfo("BIGINT", -5, 5, 19, 76, 19, 0),
      new DataTypeInfo("LONGVARBINARY", -4, -1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, 0),
      new DataTypeInfo("VARBINARY", -3, 12, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, 0),
      new DataTypeInfo("BINARY", -2, -1, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, 0),
      new DataTypeInfo("LONGVARCHAR", -1, -1, Integer.MAX_VALUE, 3, Integer.MAX_VALUE, 0),
      new DataTypeInfo("CHAR", 1, -1, Integer.MAX_VALUE, 3, Integer.MAX_VALUE, 0),
      new DataTypeInfo("NUMERIC", 2, -1, 72, 72, 28, 28),
      new DataTypeInfo("DECIMAL", 3, 10, 72, 72, 28, 28),
      new DataTypeInfo("INTEGER", 4, 4, 10, 76, 10, 0),
      new DataTypeInfo("SMALLINT", 5, 3, 5, 72, 5, 0),
      new DataTypeInfo("FLOAT", 6, -1, 15, 8, 15, 0),
      new DataTypeInfo("REAL", 7, 6, 7, 8, 7, 0),
      new DataTypeInfo("DOUBLE", 8, 7, 15, 8, 15, 0),
      new DataTypeInfo("VARCHAR", 12, 16, Integer.MAX_VALUE, 3, Integer.MAX_VALUE, 0),
      new DataTypeInfo("DATE", 91, 13, 10, 1, 10, 0),
      new DataTypeInfo("TIME", 92, 14, 10, 1, 10, 0),
      new DataTypeInfo("TIMESTAMP", 93, 15, 19, 1, 19, 0),
      new DataTypeInfo("OBJECT", 2000, 17, Integer.MAX_VALUE, 0, 0, 0)
  };

  /**
   * A default stored as either word becomes CURRENT_DATE, CURRENT_TIME or CURRENT_TIMESTAMP in
   * COLUMN_DEF for store types 13, 14 and 15.
   */
  static final String TODAY_LITERAL = "today";
  static final String NOW_LITERAL = "now";

  /**
   * Releases an open privilege enumeration through sqlHelp before the superclass closes, and
   * clears the field so a later close does not release it twice.
   */
  public void close()
  {
    if(privileges != null)
    {
      super.storeModel.sqlHelp.closePrivilegeEnumeration(privileges);
      this.privileges = null;
    }
    super.close();
  }

  //
  // Simple internal helper functions ------
  //

  private final String constraintName()
  {
    // The stream's primary constraint name wins when present; otherwise a placeholder is built
    // from unnamedCount, so after two unnamed streams the result is "<UNNAMED>[2]".
    String result = super.viewProperties.getPrimaryConstraintName();
    if(result == null)
    {
      result = "<UNNAMED>[" + unnamedCount + "]";
    }
    return result;
  }


  /**
   * Fills COLUMN_SIZE for the column at pendingCount: fixed byte sizes for fixed-width store types
   * and the column precision for types 10, 12 and 16, so it needs columns2 loaded. Example:
   * dataType 7 gives 8. Other types, and a precision of 0, leave the null that calc already set,
   * because only positive values are written.
   */
  private final void setOctetLength(final Variant v)
  {
    int value = 0;
    switch(dataType)
    {
      case 2:
        value = 1;
        break;

      case 3:
        value = 2;
        break;

      case 10:
      case 12:
      case 16:
        value = columns2[pendingCount].getPrecision();
        break;

      case 4:
        value = 4;
        break;

      case 6:
        value = 4;
        break;

      case 7:
        value = 8;
        break;

      case 5:
        value = 8;
        break;

      case 11:
        value = 4;
        break;
    }
    if(value > 0)
    {
      v.setInt(value);
    }
  }

  /**
   * Marks as required those columns of columns2 that belong to the table's primary key, so
   * NULLABLE and IS_NULLABLE report them as not null. It scans the rows after the current one
   * while their column 2 still equals currentName, looking for an active stream of type -16377
   * that parses as primary. Only the first such stream is used, and the dataset is put back
   * afterwards.
   */
  private final void markPrimaryKeyColumns()
  {
    // Saved so the dataset returns here; advanceTo(3) goes on serving the columns of this row.
    long currentRow = super.dataSet.getLongRow();
    int j;

    // properties is a spare buffer, created on first use.
    if(super.properties == null)
    {
      super.properties = SqlHelp.createStreamProperties();
    }

    {
      // Swaps the buffers so the table's parsed properties sit in properties while the scan reuses
      // viewProperties; the second swap below brings them back.
      StreamProperties tmp = super.viewProperties;
      super.viewProperties = super.properties;
      super.properties = tmp;
    }

    {
      Column[] cols=null;
      while(super.dataSet.next())
      {
        // Stops once the rows of this object end.
        if(!super.dataSet.getString(2).equals(super.currentName))
        {
          break;
        }

        if(isActive() && super.dataSet.getShort(3) == -16377 && parseViewProperties())
        {
          if(super.viewProperties.isPrimary())
          {
            Column[] srcList = super.viewProperties.getColumns();
            for(int i = 0; i < srcList.length; i++)
            {
              // The internal ordinal column is not matched against the table's columns.
              if(!srcList[i].getColumnName().equals("_OrDiNaL#_"))
              {
                for(j = 0; j < columns2.length; ++j)
                {
                  if(columns2[j].getColumnName().equals(srcList[i].getColumnName()))
                  {
                    columns2[j].setRequired(true);
                    break;
                  }
                }
              }
            }
            break;
          }
        }
      }
      // Returns to the saved row before restoring the buffers, so the caller sees the same
      // position and properties as before the call.
      super.dataSet.goToClosestRow(currentRow);
      StreamProperties tmp = super.viewProperties;
      super.viewProperties = super.properties;
      super.properties = tmp;
    }
  }

  /**
   * Gives the PARAMETER_TYPE text of the procedure column cursor; an unknown code gives an empty
   * string rather than null.
   */
  private final String paramModeName(int paramType)
  {
    switch(paramType)
    {
      case 1:
        return "IN";

      case 2:
        return "INOUT";

      case 4:
        return "OUT";

      case 5:
        return "RETURN";

      case 6:
        return "RESULT";

      default:
        return "";
    }
  }

  //
  // Calculated field implementation -----
  //

  public void calc(final int fieldNumber, final Variant v)
  {
    // Anything not specifically set shall be considered NULL
    v.setAssignedNull();

    // fieldNumber is the 0-based position in the layout loadRows built for the same cursorType;
    // fields with no case here, such as the catalog columns, stay null.
    switch(super.cursorType)
    {
      case 0:
        switch(fieldNumber)
        {
          case 0:
            // Schema rows take their name straight from the dataset row.
            v.setString(super.dataSet.getString("NAME"));
            break;
        }
        break;

      case 1:
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            v.setString(getTypeName());
            break;

          case 10:
            // Fields 10 to 12 exist only when opened is set.
            v.setString(super.viewProperties.getViewDefinition());
            break;

          case 11:
            v.setBoolean(super.viewProperties.isResolvable());
            break;

          case 12:
            v.setBoolean(MetaCursor.isSearchable(super.viewProperties));
            break;
        }
        break;

      case 2:
        // A single fixed row: the internal row id reported as a BIGINT of size 19, with
        // PSEUDO_COLUMN 2.
        switch(fieldNumber)
        {
          case 0:
            v.setShort((short) 0);
            break;

          case 1:
            // Prefer the row id name suggested by the store model, else INTERNALROW
            String defaultName = "INTERNALROW";
            String pseudoId = super.storeModel.findBestRowId(currentName, defaultName);
            if(pseudoId == null)
            {
              pseudoId = defaultName;
            }
            v.setString(pseudoId);
            break;

          case 2:
            v.setInt(-5);
            break;

          case 3:
            // typeInfos[2] is the BIGINT entry, matching DATA_TYPE -5 above.
            v.setString(typeInfos[2].typeName);
            break;

          case 4:
            v.setInt(19);
            break;

          case 7:
            v.setShort((short) 2);
            break;
        }
        break;

      case 3:
        // Column at pendingCount, positioned by advanceTo(3); the field numbers follow the
        // 28-column layout of loadRows case 3.
        Column col = columns2[pendingCount];
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            v.setString(col.getColumnName());
            break;

          case 4:
            v.setInt(toJdbcType(dataType));
            break;

          case 5:
            v.setString(SqlTypeNames.getTypeName(dataType));
            break;

          case 6:
            setOctetLength(v);
            break;

          case 8:
            // DECIMAL_DIGITS is given only for store type 10, from the column scale; other types
            // leave it null.
            if(dataType == 10)
            {
              v.setInt(col.getScale());
            }
            break;

          case 9:
            // NUM_PREC_RADIX is 10 for every store type up to 10 and null above.
            if(dataType <= 10)
            {
              v.setInt(10);
            }
            break;

          case 10:
            // Flag 0x200 reports nullability as a boolean
            if((options & 0x200) != 0)
            {
              // True only for a column that is neither required nor clustered/auto-increment;
              // primary key columns count as required after markPrimaryKeyColumns. Without the
              // flag the integer form is 0 for such columns and 1 otherwise.
              v.setBoolean(!col.isRequired() && !col.isClusteredOrAutoIncrement());
            }
            else if(col.isRequired() || col.isClusteredOrAutoIncrement())
            {
              v.setInt(0);
            }
            else
            {
              v.setInt(1);
            }
            break;

          case 11:
            v.setNull(1);
            break;

          case 12:
            // COLUMN_DEF gets the default as an SQL literal, while field 25, _DEFAULT, gets the
            // stored text.
            v.setString(defaultValueLiteral(col));
            break;

          case 15:
            // CHAR_OCTET_LENGTH reports the column width.
            v.setInt(col.getWidth());
            break;

          case 16:
            // pendingCount indexes the full column list, so columns filtered out by the pattern
            // keep their table positions: if only the third column matches, it reports 3.
            v.setInt(pendingCount + 1);
            break;

          case 17:
            // IS_NULLABLE reads isRequired alone.
            if(col.isRequired())
            {
              v.setString("NO");
            }
            else
            {
              v.setString("YES");
            }
            break;

          case 22:
            v.setInt(col.getMaxInline());
            break;

          case 23:
            v.setBoolean(col.isClusteredOrAutoIncrement());
            break;

          case 24:
            v.setBoolean(col.isHidden());
            break;

          case 25:
            v.setString(col.getDefault());
            break;

          case 26:
            Locale l = col.getLocale();
            v.setString(l == null ? null : l.toString());
            break;

          case 27:
            v.setString(col.getJavaClass());
            break;
        }
        break;

      case 4:
        // Procedure rows: names come from advanceTo(4), from either the dataset row or a split
        // signature, and field 10 carries the DEFINITION text kept in typeName.
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 7:
            v.setShort((short) 0);
            break;

          case 8:
            v.setString("PROCEDURE");
            break;

          case 10:
            v.setString(super.typeName);
            break;
        }
        break;

      case 5:
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            v.setString(columns2[pendingCount].getColumnName());
            break;

          case 4:
            v.setShort((short)(pendingCount + 1));
            break;

          case 5:
            // No placeholder is made here, so a primary key without a constraint name gives a null
            // PK_NAME.
            v.setString(super.viewProperties.getPrimaryConstraintName());
            break;
        }
        break;

      case 6:
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            // INDEX_NAME always has a value, a placeholder if needed, while CONSTRAINT_NAME is
            // filled only for unique streams.
            v.setString(constraintName());
            break;

          case 4:
            v.setString(isUniqueStream() ? constraintName() : null);
            break;

          case 5:
            // Stream type -32768 counts as both primary and unique.
            v.setBoolean(isPrimaryStream());
            break;

          case 6:
            v.setBoolean(isUniqueStream());
            break;

          case 7:
            v.setBoolean(true);
            break;
        }
        break;

      case 7:
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            // NON_UNIQUE is the negation of isUniqueStream, so the single key column taken from
            // the star stream is reported unique.
            v.setBoolean(!isUniqueStream());
            break;

          case 5:
            v.setString(constraintName());
            break;

          case 6:
            v.setShort((short) 3);
            break;

          case 7:
            v.setShort((short)(pendingCount + 1));
            break;

          case 8:
            v.setString(columns2[pendingCount].getColumnName());
            break;

          case 9:
            // Sort direction of the key column at pendingCount as D or A; field 16 gives the same
            // fact as a boolean.
            v.setString(super.viewProperties.isDescending(pendingCount) ? "D" : "A");
            break;

          case 13:
            v.setBoolean((super.viewProperties.getSortOptions() & 0x10) != 0);
            break;

          case 14:
            v.setBoolean(!super.viewProperties.isCaseInsensitive());
            break;

          case 15:
            Locale l = super.viewProperties.getSortLocale();
            v.setString(l == null ? null : l.toString());
            break;

          case 16:
            v.setBoolean(!super.viewProperties.isDescending(pendingCount));
            break;
        }
        break;

      case 8:
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            // paramInfo stands on the parameter chosen by nextParam in advanceTo(8).
            v.setString(paramInfo.getParamName());
            break;

          case 4:
            v.setShort((short)paramInfo.getParamType());
            break;

          case 5:
            v.setInt(toJdbcType(paramInfo.getParamDataType()));
            break;

          case 6:
            v.setString(SqlTypeNames.getTypeName(paramInfo.getParamDataType()));
            break;

          case 7:
          case 8:
            v.setInt(-1);
            break;

          case 9:
            v.setShort((short) -1);
            break;

          case 10:
            v.setShort((short) 10);
            break;

          case 11:
            // As for columns, flag 0x200 reports nullability as a boolean
            if((options & 0x200) != 0)
            {
              v.setBoolean(paramInfo.mayHaveNullValues());
            }
            else if(paramInfo.mayHaveNullValues())
            {
              v.setShort((short) 1);
            }
            else
            {
              v.setShort((short) 0);
            }
            break;

          case 13:
            // The stored ordinal counts from 0, so the first parameter reports 1.
            v.setShort((short)(paramInfo.getParamOrdinal() + 1));
            break;

          case 14:
            v.setString(paramModeName(paramInfo.getParamType()));
            break;
        }
        break;

      case 9:
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            // privilegeValues holds the element taken from the enumeration by advanceTo; indexes 0
            // to 3 feed GRANTOR, GRANTEE, PRIVILEGE and IS_GRANTABLE.
            v.setString(privilegeValues[0]);
            break;

          case 4:
            v.setString(privilegeValues[1]);
            break;

          case 5:
            v.setString(privilegeValues[2]);
            break;

          case 6:
            v.setString(privilegeValues[3]);
            break;
        }
        break;

      case 10:
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            // The column comes from the column walk that advanceTo(10) runs through advanceTo(3).
            v.setString(columns2[pendingCount].getColumnName());
            break;

          case 4:
            v.setString(privilegeValues[0]);
            break;

          case 5:
            v.setString(privilegeValues[1]);
            break;

          case 6:
            v.setString(privilegeValues[2]);
            break;

          case 7:
            v.setString(privilegeValues[3]);
            break;
        }
        break;

      case 11:
        // Entry of typeInfos at pendingCount; the field numbers follow the 31-column layout of
        // loadRows case 11, and the last 13 fields exist only when opened.
        final DataTypeInfo tinfo = typeInfos[pendingCount];
        switch(fieldNumber)
        {
          case 0:
            v.setString(tinfo.typeName);
            break;

          case 1:
            // Under 0x400 DATA_TYPE reports displaySize in place of sqlType, matching the way
            // toJdbcType treats the same flag.
            v.setInt((options & 0x400) != 0 ?
                tinfo.displaySize : tinfo.sqlType);
            break;

          case 2:
            v.setInt(tinfo.precision);
            break;

          case 3:
            v.setString(tinfo.getLiteralPrefix());
            break;

          case 4:
            v.setString(tinfo.getLiteralSuffix());
            break;

          case 5:
            v.setString(tinfo.getCreateParams());
            break;

          case 6:
            // Every type reports itself nullable, as a boolean under 0x200 or as the short 1.
            if((options & 0x200) != 0)
            {
              v.setBoolean(true);
            }
            else
            {
              v.setShort((short) 1);
            }
            break;

          case 7:
            v.setBoolean(tinfo.hasAttribute(2));
            break;

          case 8:
            tinfo.setTypeCode(v);
            break;

          case 9:
            v.setBoolean(!tinfo.hasAttribute(8));
            break;

          case 10:
            v.setBoolean(tinfo.hasAttribute(64));
            break;

          case 11:
            v.setBoolean(tinfo.hasAttribute(4));
            break;

          case 13:
            // MINIMUM_SCALE 0 and MAXIMUM_SCALE 127 go only to entries with attribute 64, the same
            // attribute that sets FIXED_PREC_SCALE; other entries leave both null.
            if(tinfo.hasAttribute(64))
            {
              v.setShort((short)0);
            }
            break;

          case 14:
            if(tinfo.hasAttribute(64))
            {
              v.setShort((short)127);
            }
            break;

          case 17:
            // NUM_PREC_RADIX 10 goes with attribute 8, the attribute that also makes
            // UNSIGNED_ATTRIBUTE false.
            if(tinfo.hasAttribute(8))
            {
              v.setInt(10);
            }
            break;

          case 18:
            v.setLong(tinfo.maximumScale);
            break;

          case 19:
            if(tinfo.hasAttribute(64))
            {
              v.setShort(tinfo.searchable);
            }
            break;

          case 20:
            v.setString(tinfo.createTypeName());
            break;

          case 21:
            v.setBoolean(tinfo.displaySize == 16);
            break;

          case 22:
            v.setBoolean(true);
            break;

          case 23:
            v.setBoolean(tinfo.displaySize == 11 || tinfo.displaySize == 2);
            break;

          case 24:
            v.setBoolean(false);
            break;

          case 25:
            v.setBoolean(false);
            break;

          case 26:
            v.setBoolean(tinfo.displaySize != 17);
            break;

          case 27:
            v.setAssignedNull();
            break;

          case 28:
            v.setAssignedNull();
            break;

          case 29:
            v.setBoolean(true);
            break;

          case 30:
            v.setBoolean(true);
            break;
        }
        break;

      case 12:
        // There is one column, so the row number pendingCount picks the value instead of
        // fieldNumber; rowCount 3 matches the three cases.
        switch(pendingCount)
        {
          case 0:
            v.setString("TABLE");
            break;

          case 1:
            v.setString("VIEW");
            break;

          case 2:
            v.setString("SYSTEM TABLE");
            break;
        }
        break;

      case 23:
        // TRIGGER_TYPE text; a trigger type code outside 1 to 6 gives null.
        String tmp;
        switch(fieldNumber)
        {
          case 1:
            v.setString(super.schemaOwner);
            break;

          case 2:
            v.setString(super.tableName);
            break;

          case 3:
            // triggers holds only the kept triggers, so pendingCount indexes it directly.
            v.setString(triggers[pendingCount].triggerName);
            break;

          case 4:
            switch(triggers[pendingCount].triggerType)
            {
              case 1:
                tmp = "BEFORE INSERT";
                break;
              case 2:
                tmp = "AFTER INSERT";
                break;
              case 3:
                tmp = "BEFORE UPDATE";
                break;
              case 4:
                tmp = "AFTER UPDATE";
                break;
              case 5:
                tmp = "BEFORE DELETE";
                break;
              case 6:
                tmp = "AFTER DELETE";
                break;
              default:
                tmp = null;
                break;
            }
            v.setString(tmp);
            break;

          case 5:
            v.setString(triggers[pendingCount].triggerMethod);
            break;
        }
        break;
    }
  }

  /**
   * Stream type -32768, the star stream, counts as primary whatever its properties say; other
   * streams use isPrimary.
   */
  private final boolean isPrimaryStream()
  {
    return(super.viewProperties.getStreamType() ==
        -32768 ? true : super.viewProperties.isPrimary());
  }

  /**
   * Same rule for uniqueness, which is why the star stream's key column shows NON_UNIQUE false and
   * gets a CONSTRAINT_NAME.
   */
  private final boolean isUniqueStream()
  {
    return(super.viewProperties.getStreamType() ==
        -32768 ? true : super.viewProperties.isUnique());
  }

  /**
   * Turns a column's stored default into the literal shown in COLUMN_DEF. A null default stays
   * null. "now" or "today" become CURRENT_DATE, CURRENT_TIME or CURRENT_TIMESTAMP on store types
   * 13, 14 and 15 and are returned as is on other types. Other defaults are wrapped by type:
   * "12:00:00" on type 14 gives TIME '12:00:00', "abc" on type 16 gives 'abc', and the rest pass
   * unchanged.
   */
  private final String defaultValueLiteral(final Column c)
  {
    int type = c.getDataType();
    String value = c.getDefault();

    if(value == null)
    {
      return value;
    }

    if(value.equals(NOW_LITERAL) || value.equals(TODAY_LITERAL))
    {
      switch(type)
      {
        case 13:
          return "CURRENT_DATE";
        case 14:
          return "CURRENT_TIME";
        case 15:
          return "CURRENT_TIMESTAMP";
      }
    }
    else
    {
      switch(type)
      {
        case 13:
          value = "DATE '" + value + "'";
          break;

        case 14:
          value = "TIME '" + value + "'";
          break;

        case 15:
          value = "TIMESTAMP '" + value + "'";
          break;

        case 16:
          value = "'" + value + "'";
          break;
      }
    }
    return value;
  }

  // Flag 0x400 reports the store's own type codes instead of the JDBC ones
  private final int toJdbcType(final int value)
  {
    if((options & 0x400) != 0)
    {
      return value;
    }
    // Used for both column and parameter data types, so both follow the 0x400 flag.
    return JdbcTypeMap.map[value];
  }

  //
  // Main navigation/control logic -----
  //

  private boolean advanceTo(final int searchType)
  {
    // Tries to position on the next row of searchType and returns false when the current dataset
    // row has nothing more to give, leaving the dataset step to next. Types 3 to 10 and 23 keep a
    // list for the current object and hand out one element per call; when that list runs out the
    // call returns false and the following call begins on the next object. Nested calls use other
    // types as steps, for example 3 uses 1 to accept the table and 8 uses 4 for each procedure.
    switch(searchType)
    {
      case 0:
        // A schema row passes when its ID is -4 or -3 or equals its SCHEMA_OWNER value; a false
        // return makes next move to the following row.
        int id = super.dataSet.getInt("ID");
        if(id != -4 && id != -3)
        {
          if(id != super.dataSet.getInt("SCHEMA_OWNER"))
          {
            return false;
          }
        }
        break;

      case 1:
        // With options 0 the type filter below is off, since (options & 0x1f) is then 0.
        if(!nextMatch() || !isActive() || !isTableLike())
        {
          return false;
        }

        if(!parseViewProperties())
        {
          return false;
        }

        if((options & 0x1f) != 0)
        {
          if((getTypeCode() & options) == 0)
          {
            return false;
          }
        }

        if(!matchesName(false))
        {
          return false;
        }
        break;

      case 2:
        if(!nextMatch() || !isActive() || (!isTableOnly() && !isSubtypeView()) ||
            !matchesName(false))
        {
          return false;
        }
        break;

      case 3:
        // A null columns2 means no table is loaded yet, either at the start or after the previous
        // table's list ran out.
        if(columns2 == null)
        {
          if(!advanceTo(1))
          {
            return false;
          }

          if(!parseViewProperties())
          {
            return false;
          }
          columns2 = super.viewProperties.getColumns();
          columnCount = columns2.length;

          // Mark the columns that belong to the table's primary key as required
          markPrimaryKeyColumns();

          // Start from the beginning
          pendingCount = -1;
        }

        // Steps pendingCount past columns whose names fail the pattern. Example: for columns A, B
        // and C where only B matches, this call serves index 1, and the next call reaches 3 and
        // ends the table.
        do
        {
          ++pendingCount;
        }
        while(pendingCount < columns2.length && patternMatch != null &&
            !patternMatch.match(columns2[pendingCount].getColumnName()));

        if(pendingCount == columns2.length)
        {
          // Cleared so the next call loads the columns of the next table.
          columns2 = null;
          return false;
        }
        // Captured here for calc and setOctetLength.
        dataType = columns2[pendingCount].getDataType();
        break;

      case 4:
        if(signatures == null)
        {
          // -2 means the last call served this row, so the dataset is stepped here; this lets case
          // 8 pull procedure after procedure without going through next.
          if(entryIndex < -1)
          {
            if(!super.dataSet.next())
            {
              return false;
            }
          }

          // The row is now being read; later code sets -2 once it has been served as a plain
          // procedure.
          entryIndex = -1;

          // The dataset may have no SCHEMA column, giving a null owner that skips schema filtering
          // and the class branch.
          super.schemaOwner = super.dataSet.hasColumn("SCHEMA") != null ?
                        super.dataSet.getString("SCHEMA") : null;
          super.tableName = super.dataSet.getString("NAME");

          // Schema filtering
          if(super.schemaPattern != null && super.schemaOwner != null &&
              !super.schemaPattern.match(super.schemaOwner))
          {
            return false;
          }

          if(!canSeeObject())
          {
            return false;
          }

          // Object visible, if class get signatures
          if(super.schemaOwner != null && super.dataSet.getBoolean("IS_CLASS"))
          {
            signatures = super.storeModel.sqlHelp.getClassSignatures(
                super.connection, super.schemaOwner, super.tableName);
            // A class with no signature list finishes the row with -2 and serves nothing.
            if(signatures == null)
            {
              entryIndex = -2;
              return false;
            }
          }
          else
          {
            // Plain procedures are filtered on their own name and served once; -2 makes the next
            // call move on.
            if(super.namePattern != null && !super.namePattern.match(super.tableName))
            {
              return false;
            }
            entryIndex = -2;
          }
          // Kept in typeName for the _PROCEDURE_EXT_DEFINITION field.
          super.typeName = super.dataSet.getString("DEFINITION");
        }

        if(signatures != null)
        {
          // Steps to the next signature. When the list runs out, signatures is cleared and the row
          // is left in the -1 state, since the caller moves the dataset before the next read. The
          // name filter tests tableName after splitSchema has been applied to the signature.
          do
          {
            if(++entryIndex >= signatures.size())
            {
              signatures = null;
              entryIndex = -1;
              return false;
            }
            super.currentName = signatures.elementAt(entryIndex).toString();
            super.splitSchema(super.currentName);
          }
          while(super.namePattern != null && !super.namePattern.match(super.tableName));
        }
        break;

      case 5:
      case 6:
      case 7:
        if(columns2 == null)
        {
          if(!nextMatch())
          {
            return false;
          }
          if(!matchesName(false))
          {
            return false;
          }

          if(!isActive())
          {
            return false;
          }

          // Only streams of type -32768 or -16377 can supply key columns.
          short streamType = super.dataSet.getShort(3);
          if(streamType != -32768 &&
              streamType != -16377)
          {
            return false;
          }

          if(!parseViewProperties())
          {
            return false;
          }

          // On the table's star stream, stand in a single clustered or auto-increment primary
          // key column as a unique index
          if(super.dataSet.getShort(3) == -32768)
          {
            Column[] columnList = super.viewProperties.getColumns();

            columns2 = null;
            for(int i = 0; i < columnList.length; ++i)
            {
              if(columnList[i].isClusteredOrAutoIncrement() && columnList[i].isPrimaryKey())
              {
                columns2 = new Column[1];
                columns2[0] = columnList[i];
                columnCount = columns2.length;
                pendingCount = -1;
                ++unnamedCount;
                break;
              }
            }
            // If no column is both clustered/auto-increment and primary key, the star stream
            // yields nothing.
            if(columns2 == null)
            {
              return false;
            }
          }
          else
          {
            // Apply the unique (0x80) and primary (0x20) filters from the options
            if((options & 0x80) != 0)
            {
              if(!super.viewProperties.isUnique())
              {
                return false;
              }
            }
            if((options & 0x20) != 0)
            {
              if(!super.viewProperties.isPrimary())
              {
                return false;
              }
            }
            columns2 = super.viewProperties.getColumns();
            // The last entry of the stream's column list is not served, so a stream listing three
            // columns gives two key rows.
            columnCount = columns2.length - 1;
            pendingCount = -1;

            // If we are on an unnamed secondary index, start generating a constraint name
            String indexName = super.viewProperties.getIndexName();
            // Bumped before any row of this stream is served, so its placeholder uses the new
            // count.
            if(indexName == null)
            {
              ++unnamedCount;
            }
          }
        }

        // Filter on the constraint name of the current index
        if(patternMatch != null && !patternMatch.match(constraintName()))
        {
          columns2 = null;
          return false;
        }

        // Example: with columnCount 2 the calls serve pendingCount 0 and 1; the third call reaches
        // 2, clears columns2 and returns false.
        if(++pendingCount >= columnCount)
        {
          columns2 = null;
          return false;
        }

        // Cursor type 6 yields a single row per index
        if(searchType == 6)
        {
          // Jumping to columnCount makes the next call end this index after a single row.
          pendingCount = columnCount;
        }
        break;

      case 8:
        // Loops until it finds a parameter whose name passes the pattern.
        boolean selected = false;
        while(!selected)
        {
          // Load the parameters of the next procedure once the current ones are used up
          if((paramInfo == null) || !paramInfo.hasMoreParams())
          {
            if(paramInfo == null)
            {
              // Created once, then passed to getMethodSignatures for each procedure.
              paramInfo = new SqlMethodsInfo();
            }

            DataStoreModel store;
            // Procedures without parameters are passed over; when advanceTo(4) runs out, the whole
            // call returns false.
            while(!paramInfo.hasMoreParams())
            {
              if(!advanceTo(4))
              {
                return false;
              }

              // Get info for current procedure
              store = super.storeModel;
              // Uses the schemaOwner and tableName that advanceTo(4) has just set.
              SqlHelp.getMethodSignatures(super.connection, super.schemaOwner, null,
                  super.tableName, paramInfo);
            }
          }

          // Advance to next parameter
          paramInfo.nextParam();

          // Skip parameters whose name does not match the pattern
          selected = true;
          if(patternMatch != null && !patternMatch.match(paramInfo.getParamName()))
          {
            selected = false;
          }
        }
        break;

      case 9:
        // Loops until an enumeration with elements is open, moving through the dataset as tables
        // run dry.
        while(privileges == null || !privileges.hasMoreElements())
        {
          // Privileges need a database of version 720896 or later
          if(super.connection.getVersion() < 720896)
          {
            return false;
          }

          // An enumeration that exists but is exhausted means this table is done, so the dataset
          // moves first.
          if(privileges != null)
          {
            if(!super.dataSet.next())
            {
              return false;
            }
          }

          // Advance to object to check, ignore columns
          if(advanceTo(1))
          {
            privileges = super.storeModel.sqlHelp.tablePrivilegeEnumeration(
                privileges, currentName, super.viewProperties.getObjectId());
          }
          else
          {
            // Before any enumeration exists, a row that is not a table is stepped past here; after
            // that the check above steps it on the next pass.
            if(privileges == null)
            {
              if(!super.dataSet.next())
              {
                return false;
              }
            }
          }
        }
        // Each element is a String array of four values read by calc.
        privilegeValues = (String[]) privileges.nextElement();
        break;

      case 10:
        while(privileges == null || !privileges.hasMoreElements())
        {
          // Privileges need a database of version 720896 or later
          if(super.connection.getVersion() < 720896)
          {
            return false;
          }
          // Picks the next column, loading the current row's table when no columns are held; false
          // ends the call so next moves the dataset.
          if(!advanceTo(3))
          {
            return false;
          }

          privileges = super.storeModel.sqlHelp.columnPrivilegeEnumeration(
                privileges, currentName, super.viewProperties.getObjectId(),
                columns2[pendingCount].getColumnName());
        }
        privilegeValues = (String[]) privileges.nextElement();
        break;

      case 11:
        // Counter walk over typeInfos; first resets pendingCount to -1.
        if(++pendingCount >= rowCount)
        {
          return false;
        }

        if((options & 0x400) != 0)
        {
          while(pendingCount < rowCount && typeInfos[pendingCount].displaySize < 0)
          {
            ++pendingCount;
          }
        }
        break;

      case 13:
        // The type 13 cursor never has rows.
        return false;

      case 23:
        // Load the triggers of the current table
        if(this.triggers == null)
        {
          if(!nextMatch())
          {
            return false;
          }
          if(!isActive() || !isTableLike())
          {
            return false;
          }

          if(!parseViewProperties())
          {
            return false;
          }

          TriggerDescriptor[] tmp = super.viewProperties.getTriggers();
          // A table without triggers gives nothing.
          if(tmp == null || tmp.length < 1)
          {
            return false;
          }

          // Keep all triggers, or only those whose name matches the pattern
          rowCount = 0;
          if(this.patternMatch != null)
          {
            // Two passes: the first counts the named triggers that match so the array can be
            // sized, the second copies them. Example: three triggers of which two match give
            // rowCount 2 and an array of two.
            for(int i = 0; i < tmp.length; ++i)
            {
              TriggerDescriptor down = tmp[i];
              if(down.triggerName != null && patternMatch.match(down.triggerName))
              {
                ++rowCount;
              }
            }

            // With no match triggers stays null, so the next call tries the next table.
            if(rowCount < 1)
            {
              return false;
            }

            this.triggers = new TriggerDescriptor[rowCount];
            rowCount = 0;
            for(int i = 0; i < tmp.length; ++i)
            {
              TriggerDescriptor down = tmp[i];
              if(down.triggerName != null && patternMatch.match(down.triggerName))
              {
                this.triggers[rowCount] = tmp[i];
                ++rowCount;
              }
            }
          }
          else
          {
            this.triggers = tmp;
            rowCount = triggers.length;
          }

          pendingCount = -1;
        }

        if(++pendingCount >= rowCount)
        {
          // Clearing triggers and rowCount makes the next call load the next table's triggers.
          this.triggers = null;
          rowCount = 0;
          return false;
        }
        break;


      default:
        // Table types step pendingCount from 0 to 2 against rowCount 3.
        if(++pendingCount >= rowCount)
        {
          return false;
        }
        break;
    }

    // Compute the row's values when positioned for the cursor's own type
    if(searchType == super.cursorType)
    {
      // Nested calls with other types, such as advanceTo(1) inside case 3, do not compute values.
      calc();
    }

    // The search completed on a valid value so return true
    return true;
  }

  /**
   * Runs advanceTo for the cursor's own type without moving the dataset, so it serves only what
   * the current row or loaded list still holds.
   */
  boolean advanceCurrent()
  {
    return advanceTo(super.cursorType);
  }

  public boolean next()
  {
    // Types 13 and above give no rows here, but for the trigger cursor 23, which walks the
    // dataset as types 3 to 10 do; advanceCurrent does not apply this limit.
    if(super.cursorType >= 13 && super.cursorType != 23)
    {
      return false;
    }

    if(super.cursorType <= 10 || super.cursorType == 23)
    {
      // Types 0 to 2 hold no list and only test each new row; the others first use up the list of
      // the current object.
      for(;;)
      {
        // See if we are within the locus of an already loaded set of metaobjects
        if(super.cursorType >= 3 && advanceTo(super.cursorType))
        {
          return true;
        }

        // See if our wrapped dataset navigation finds us at a matching object
        if(!super.dataSet.next())
        {
          return false;
        }

        if(advanceTo(super.cursorType))
        {
          return true;
        }
      }
    }

    // Types 11 and 12 step their fixed list without the dataset.
    return advanceTo(super.cursorType);
  }

  public boolean first()
  {
    if(super.cursorType >= 13 && super.cursorType != 23)
    {
      return false;
    }

    // In the case of object meta, check wrapped cursor first
    if(super.cursorType <= 10 || super.cursorType == 23)
    {
      if(super.dataSet.getLongRowCount() == 0)
      {
        return false;
      }
      super.dataSet.first();
      // the walk starts again as after loadRows: on the first row, with no list loaded
      entryIndex = 0;
      signatures = null;
      unnamedCount = 0;
      columns2 = null;
      paramInfo = null;
      triggers = null;
      // An open enumeration is released before being dropped, as close does.
      if(privileges != null)
      {
        super.storeModel.sqlHelp.closePrivilegeEnumeration(privileges);
        this.privileges = null;
      }

      // The first row is tested as it stands; if it yields nothing, next carries on from it.
      if(advanceTo(super.cursorType))
      {
        return true;
      }

      return next();
    }

    // Counter types restart from before their first entry.
    pendingCount = -1;
    return advanceTo(super.cursorType);
  }

  /**
   * Builds the result column layout for cursorType once, then sets up per-type state such as
   * viewProperties buffers, name patterns and rowCount, and calls open. Each array is sized to the
   * number of columns added after it, for example 13 or 10 for tables depending on opened. An
   * unknown cursor type throws.
   */
  void loadRows()
  {
    // '!' is the escape character for the name patterns compiled below.
    char escape = "!".charAt(0);

    // A layout that already exists is kept, so only open runs again.
    if(super.columns == null)
    {
      switch(super.cursorType)
      {
        case 0:
          super.columns = new Column[2];
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_CATALOG");
          break;

        case 1:
          super.columns = new Column[super.opened ? 13 : 10];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumn("TABLE_TYPE");
          addColumn("REMARKS");
          addColumn("TYPE_CAT");
          addColumn("TYPE_SCHEM");
          addColumn("TYPE_NAME");
          addColumn("SELF_REFERENCING_COL_NAME");
          addColumn("REF_GENERATION");
          if(super.opened)
          {
            addColumn("_VIEW_SOURCE");
            addColumnOfType("_RESOLVABLE", 11);
            addColumnOfType("_VALID", 11);
          }
          super.viewProperties = SqlHelp.createStreamProperties();
          break;

        case 2:
          super.columns = new Column[8];
          addColumnOfType("SCOPE", 3);
          addColumn("COLUMN_NAME");
          addColumnOfType("DATA_TYPE", 4);
          addColumn("TYPE_NAME");
          addColumnOfType("COLUMN_SIZE", 4);
          addColumnOfType("BUFFER_LENGTH", 4);
          addColumnOfType("DECIMAL_DIGITS", 3);
          addColumnOfType("PSEUDO_COLUMN", 3);
          super.viewProperties = SqlHelp.createStreamProperties();
          // The best row id cursor has one fixed row.
          rowCount = 1;
          break;

        case 3:
          super.columns = new Column[super.opened ? 28 : 22];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumn("COLUMN_NAME");
          addColumnOfType("DATA_TYPE", 4);
          addColumn("TYPE_NAME");
          addColumnOfType("COLUMN_SIZE", 4);
          addColumnOfType("BUFFER_LENGTH", 4);
          addColumnOfType("DECIMAL_DIGITS", 4);
          addColumnOfType("NUM_PREC_RADIX", 4);
          // The column type follows option 0x200 so it matches the boolean or integer that calc
          // writes.
          addColumnOfType("NULLABLE", (options & 0x200) != 0 ?
              11 : 4);
          addColumn("REMARKS");
          addColumn("COLUMN_DEF");
          addColumnOfType("SQL_DATA_TYPE", 4);
          addColumnOfType("SQL_DATETIME_SUB", 4);
          addColumnOfType("CHAR_OCTET_LENGTH", 4);
          addColumnOfType("ORDINAL_POSITION", 4);
          addColumn("IS_NULLABLE");
          addColumn("SCOPE_CATLOG");
          addColumn("SCOPE_SCHEMA");
          addColumn("SCOPE_TABLE");
          addColumn("SOURCE_DATA_TYPE");
          if(super.opened)
          {
            addColumnOfType("_MAX_INLINE", 4);
            addColumnOfType("_AUTOINCREMENT", 11);
            addColumnOfType("_HIDDEN", 11);
            addColumn("_DEFAULT");
            addColumn("_LOCALE");
            addColumn("_OBJECT_TYPE");
          }
          super.viewProperties = SqlHelp.createStreamProperties();
          // '%' would match every name, so no filter is compiled and patternMatch stays null.
          if(pattern != null && !pattern.equals("%"))
          {
            patternMatch = QueryEngine.createPatternMatch(0, pattern, escape);
          }
          break;

        case 4:
          super.columns = new Column[super.opened ? 11 : 8];
          addColumn("PROCEDURE_CAT");
          addColumn("PROCEDURE_SCHEM");
          addColumn("PROCEDURE_NAME");
          addColumnOfType("RESERVED1", 4);
          addColumnOfType("RESERVED2", 4);
          addColumnOfType("RESERVED3", 4);
          addColumn("REMARKS");
          addColumnOfType("PROCEDURE_TYPE", 3);
          if(super.opened)
          {
            addColumn("_PROCEDURE_TYPE");
            addColumn("_PROCEDURE_DEFINITION");
            addColumn("_PROCEDURE_EXT_DEFINITION");
          }
          // The procedure walk starts on the current row with no signature list.
          entryIndex = 0;
          signatures = null;
          break;

        case 5:
          super.columns = new Column[6];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumn("COLUMN_NAME");
          addColumnOfType("KEY_SEQ", 3);
          addColumn("PK_NAME");
          // Forces both the unique and the primary filter, so only primary, unique streams, plus
          // the star stream's single key column, are listed.
          options |= 0x80 | 0x20;
          super.viewProperties = SqlHelp.createStreamProperties();
          rowCount = 0;
          break;

        case 6:
          super.columns = new Column[8];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumn("INDEX_NAME");
          addColumn("CONSTRAINT_NAME");
          addColumnOfType("PRIMARY", 11);
          addColumnOfType("UNIQUE", 11);
          addColumnOfType("_ASCENDING", 11);
          super.viewProperties = SqlHelp.createStreamProperties();
          break;

        case 7:
          super.columns = new Column[super.opened ? 17 : 13];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumnOfType("NON_UNIQUE", 11);
          addColumn("INDEX_QUALIFIER");
          addColumn("INDEX_NAME");
          addColumnOfType("TYPE", 3);
          addColumnOfType("ORDINAL_POSITION", 3);
          addColumn("COLUMN_NAME");
          addColumn("ASC_OR_DESC");
          addColumnOfType("CARDINALITY", 4);
          addColumnOfType("PAGES", 4);
          addColumnOfType("FILTER_CONDITION", 4);
          if(super.opened)
          {
            addColumnOfType("_SORT_AS_INSERTED", 11);
            addColumnOfType("_CASE_SENSITIVE", 11);
            addColumn("_LOCALE");
            addColumnOfType("_ASCENDING", 11);
          }
          super.viewProperties = SqlHelp.createStreamProperties();
          if(pattern != null && !pattern.equals("%"))
          {
            patternMatch = QueryEngine.createPatternMatch(0, pattern, escape);
          }
          break;

        case 8:
          super.columns = new Column[super.opened ? 15 : 13];
          addColumn("PROCEDURE_CAT");
          addColumn("PROCEDURE_SCHEM");
          addColumn("PROCEDURE_NAME");
          addColumn("COLUMN_NAME");
          addColumnOfType("COLUMN_TYPE", 3);
          addColumnOfType("DATA_TYPE", 4);
          addColumn("TYPE_NAME");
          addColumnOfType("PRECISION", 4);
          addColumnOfType("LENGTH", 4);
          addColumnOfType("SCALE", 3);
          addColumnOfType("RADIX", 3);
          addColumnOfType("NULLABLE", (options & 0x200) != 0 ?
            11 : 3);
          addColumn("REMARKS");
          if(super.opened)
          {
            addColumnOfType("ORDINAL_POSITION", 3);
            addColumn("PARAMETER_TYPE");
          }
          if(pattern != null && !pattern.equals("%"))
          {
            patternMatch = QueryEngine.createPatternMatch(0, pattern, escape);
          }
          entryIndex = 0;
          signatures = null;
          break;

        case 9:
          super.columns = new Column[7];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumn("GRANTOR");
          addColumn("GRANTEE");
          addColumn("PRIVILEGE");
          addColumn("IS_GRANTABLE");
          super.viewProperties = SqlHelp.createStreamProperties();
          break;

        case 10:
          super.columns = new Column[8];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumn("COLUMN_NAME");
          addColumn("GRANTOR");
          addColumn("GRANTEE");
          addColumn("PRIVILEGE");
          addColumn("IS_GRANTABLE");
          super.viewProperties = SqlHelp.createStreamProperties();
          break;

        case 11:
          super.columns = new Column[super.opened ? 31 : 18];
          addColumn("TYPE_NAME");
          addColumnOfType("DATA_TYPE", 4);
          addColumnOfType("PRECISION", 4);
          addColumn("LITERAL_PREFIX");
          addColumn("LITERAL_SUFFIX");
          addColumn("CREATE_PARAMS");
          addColumnOfType("NULLABLE", (options & 0x200) != 0 ?
                11 : 3);
          addColumnOfType("CASE_SENSITIVE", 11);
          addColumnOfType("SEARCHABLE", 3);
          addColumnOfType("UNSIGNED_ATTRIBUTE", 11);
          addColumnOfType("FIXED_PREC_SCALE", 11);
          addColumnOfType("AUTO_INCREMENT", 11);
          addColumn("LOCAL_TYPE_NAME");
          addColumnOfType("MINIMUM_SCALE", 3);
          addColumnOfType("MAXIMUM_SCALE", 3);
          addColumnOfType("SQL_DATA_TYPE", 4);
          addColumnOfType("SQL_DATETIME_SUB", 4);
          addColumnOfType("NUM_PREC_RADIX", 4);

          if(super.opened)
          {
            addColumnOfType("_MAX_PRECISION", 5);
            addColumnOfType("_MAX_SCALE", 3);
            addColumn("_CREATE_FORMAT");
            addColumnOfType("_SEARCHABLE_WITH_LIKE", 11);
            addColumnOfType("_BEST_MATCH", 11);
            addColumnOfType("_FIXED_LENGTH", 11);
            addColumnOfType("_LONG", 11);
            addColumnOfType("_CONCURRENCY", 11);
            addColumnOfType("_LITERAL_SUPPORTED", 11);
            addColumn("_MINIMUM_VERSION");
            addColumn("_MAXIMUM_VERSION");
            addColumnOfType("_SEARCHABLE", 11);
            addColumnOfType("IS_UNICODE", 11);
          }
          // Type info rows come from the static typeInfos table.
          rowCount = typeInfos.length;
          break;

        case 12:
          super.columns = new Column[1];
          addColumn("TABLE_TYPE");
          // rowCount matches the three values calc writes.
          rowCount = 3;
          break;

        case 23:
          super.columns = new Column[6];
          addColumn("TRIGGER_CAT");
          addColumn("TRIGGER_SCHEM");
          addColumn("TRIGGER_TABLE");
          addColumn("TRIGGER_NAME");
          addColumn("TRIGGER_TYPE");
          addColumn("TRIGGER_METHOD");
          super.viewProperties = SqlHelp.createStreamProperties();
          if(pattern != null && !pattern.equals("%"))
          {
            patternMatch = QueryEngine.createPatternMatch(0, pattern, escape);
          }
          break;

        // Types 13 and above, apart from 23, only get a layout; next and first give them no rows.
        case 13:
          super.columns = new Column[7];
          addColumn("TYPE_CAT");
          addColumn("TYPE_SCHEM");
          addColumn("TYPE_NAME");
          addColumn("CLASS_NAME");
          addColumnOfType("DATA_TYPE", 4);
          addColumn("REMARKS");
          addColumnOfType("BASE_TYPE", 3);
          break;

        case 14:
          super.columns = new Column[1];
          addColumn("TABLE_CAT");
          break;

        case 15:
          super.columns = new Column[8];
          addColumnOfType("SCOPE", 3);
          addColumn("COLUMN_NAME");
          addColumnOfType("DATA_TYPE", 4);
          addColumn("TYPE_NAME");
          addColumnOfType("COLUMN_SIZE", 4);
          addColumnOfType("BUFFER_LENGTH", 4);
          addColumnOfType("DECIMAL_DIGITS", 3);
          addColumnOfType("PSEUDO_COLUMN", 3);
          break;

        case 20:
          super.columns = new Column[6];
          addColumn("TYPE_CAT");
          addColumn("TYPE_SCHEM");
          addColumn("TYPE_NAME");
          addColumn("SUPERTYPE_CAT");
          addColumn("SUPERTYPE_SCHEM");
          addColumn("SUPERTYPE_NAME");
          break;

        case 21:
          super.columns = new Column[4];
          addColumn("TABLE_CAT");
          addColumn("TABLE_SCHEM");
          addColumn("TABLE_NAME");
          addColumn("SUPERTABLE_NAME");
          break;

        case 22:
          super.columns = new Column[21];
          addColumn("TYPE_CAT");
          addColumn("TYPE_SCHEM");
          addColumn("TYPE_NAME");
          addColumn("ATTR_NAME");
          addColumnOfType("DATA_TYPE", 4);
          addColumn("ATTR_TYPE_NAME");
          addColumnOfType("ATTR_SIZE", 4);
          addColumnOfType("DECIMAL_DIGITS", 4);
          addColumnOfType("NUM_PREC_RADIX", 4);
          addColumnOfType("NULLABLE", 4);
          addColumn("REMARKS");
          addColumn("ATTR_DEF");
          addColumnOfType("SQL_DATA_TYPE", 4);
          addColumnOfType("SQL_DATETIME_SUB", 4);
          addColumnOfType("CHAR_OCTET_LENGTH", 4);
          addColumnOfType("ORDINAL_POSITION", 4);
          addColumn("IS_NULLABLE");
          addColumn("SCOPE_CATALOG");
          addColumn("SCOPE_SCHEMA");
          addColumn("SCOPE_TABLE");
          addColumnOfType("SOURCE_DATA_TYPE", 3);
          break;

        default:
          throw new RuntimeException("Internal Error");
      }
    }
    open();
  }

  /**
   * opened adds the underscore-prefixed extended columns in loadRows and their calc fields. It is
   * set when the connection reports extended metadata or option 0x100 is given. column becomes
   * pattern, which loadRows turns into a name filter for types 3, 7, 8 and 23.
   */
  DatabaseMetaCursor(final DataStoreModel storeModel, final int cursorType,
      final int options, final String schemaPattern, final String namePattern, final String column)
  {
    // The connection is set before opened is computed, since isExtendedMetaData reads it.
    super.connection = storeModel.con;
    super.cursorType = cursorType;
    this.pattern = column;
    // Stored before loadRows, which reads it to shape layouts and adds bits for the primary key
    // cursor.
    this.options = options;
    super.storeModel = storeModel;
    super.schemaName = schemaPattern;
    super.catalogName = namePattern;
    super.opened = SqlHelp.isExtendedMetaData(super.connection) ||
             (options & 0x100) != 0;
  }
}
