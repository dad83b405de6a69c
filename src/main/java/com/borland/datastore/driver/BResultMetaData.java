/*
 * Answers JDBC column metadata from a per-column bit mask in flags and from abstract accessors
 * that a subclass supplies. Public methods take 1-based column numbers, check them through toIndex
 * and pass the 0-based result to the accessors and to the flags array. Type names, JDBC types,
 * class names and display sizes are all derived from the internal type that getInternalType
 * returns.
 */
package com.borland.datastore.driver;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This is an abstract class for the metadata of the result that are connected
 * to a query result.
 */
public abstract class BResultMetaData {
  /**
   * One entry per column at its 0-based index; the bits tested here are 1 read-only, 2 searchable,
   * 4 currency, 8 nullable, 16 signed, 32 case-sensitive, 64 auto-increment and 128 internal row.
   */
  protected int[] flags;
  protected int columnCount;

  private boolean hasFlag(int columnIndex, int testFlag) throws SQLException {
    int flag = toIndex(columnIndex);
    return (flags[flag] & testFlag) != 0;
	}

  int toIndex(final int columnIndex) throws SQLException {
    // Accepts 1 through columnCount and raises a SqlState error otherwise; column 1 maps to index
    // 0.
    if (columnIndex <= 0 || columnIndex > columnCount) {
      SqlState.invalidTransactionState();
    }
    return columnIndex - 1;
  }
  int getColumnInternalType(final int columnIndex) throws SQLException {
    return getInternalType(toIndex(columnIndex));
  }
  public String getColumnClassName(final int columnIndex) throws SQLException {
    final int index = toIndex(columnIndex);
    return ConvertVariant.getColumnClassName(getInternalType(index),
                                             getClassName(index));
  }
	public boolean isDefinitelyWritable(final int column) throws SQLException {
		return !hasFlag(column, 1);
	}
	public boolean isWritable(final int column) throws SQLException {
		return !hasFlag(column, 1);
	}
	public boolean isReadOnly(final int column) throws SQLException {
		return hasFlag(column, 1);
	}
	public String getColumnTypeName(final int columnIndex)
																	throws SQLException {
    return com.borland.dx.dataset.Variant.typeName(
        getInternalType(toIndex(columnIndex)));
	}
	public int getColumnType(final int columnIndex) throws SQLException {
    // The internal type indexes JdbcTypeMap.map directly, so each internal type needs an entry
    // there.
    return JdbcTypeMap.map[getInternalType(toIndex(columnIndex))];

  }
	/**
	 * Catalog, table and schema names are reported as empty strings for every column.
	 */
	public String getCatalogName(final int columnIndex) throws SQLException {
		return "";
	}
	public String getTableName(final int columnIndex) throws SQLException {
		return "";
	}
	public int getScale(final int columnIndex) throws SQLException {
		return getScaleOf(toIndex(columnIndex));
	}
	public int getPrecision(final int columnIndex) throws SQLException {
		return getPrecisionOf(toIndex(columnIndex));
	}
	public String getSchemaName(final int columnIndex) throws SQLException {
		return "";
	}
	public String getColumnName(final int columnIndex) throws SQLException {
		return getName(toIndex(columnIndex));
	}
	public String getColumnLabel(final int columnIndex) throws SQLException {
		return getName(toIndex(columnIndex));
	}
	public int getColumnDisplaySize(final int columnIndex)
																	throws SQLException {
		final int index = toIndex(columnIndex);
    final int usedType = getInternalType(index);
		// BigDecimal and stream columns get two extra characters, so precision 10 gives 12; string
		// columns and types 17 and 18 use the precision as is; any other type takes its size from
		// BConnection.typeFlags.
		switch (usedType) {
  		case Variant.BIGDECIMAL:
  		case Variant.INPUTSTREAM:
	      return getPrecisionOf(index) + 2;
  		case Variant.STRING:
  		case 17:
  		case 18:
	      return getPrecisionOf(index);

  		default:
        return BConnection.typeFlags[usedType];
    }
  	}
	public boolean isSigned(final int column) throws SQLException {
    return hasFlag(column, 16);

  }
	public int isNullable(final int column) throws SQLException {
		// Without bit 8 the column is reported as columnNoNulls; columnNullableUnknown is never
		// returned.
		return hasFlag(column, 8) ?
				  ResultSetMetaData.columnNullable :
				  ResultSetMetaData.columnNoNulls;

	}
	public boolean isCurrency(final int column) throws SQLException {
    return hasFlag(column, 4);

  }
	public boolean isSearchable(final int column) throws SQLException {
    return hasFlag(column, 2);

  }
	public boolean isCaseSensitive(final int column) throws SQLException {
    return hasFlag(column, 32);

  }
	/**
	 * Checks whether this column is flagged as an internal row column.
	 */
	public boolean isInternalRow(final int column) throws SQLException {
    return hasFlag(column, 128);

  }

  /**
   * Delivers true if the column is auto incrementing for insertion.
   */
  public boolean isAutoIncrement(final int column) throws SQLException {
    return hasFlag(column, 64);
  }

	public int getColumnCount() throws SQLException {
		return columnCount;
	}

  /**
   * This is a non-JDBC method, which delivers the type name.
   *
   * @param columnIndex The column
   */
  abstract String getTypeName(int columnIndex) throws SQLException;
  /**
   * These accessors take the 0-based index that toIndex produced.
   */
  abstract String getClassName(int columnIndex);
  abstract String getName(int columnIndex);
  abstract int getPrecisionOf(int columnIndex);
  abstract int getScaleOf(int columnIndex);
  abstract int getInternalType(int columnIndex);
}
