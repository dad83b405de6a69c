package com.borland.datastore.driver;

import com.borland.dx.dataset.Variant;

import java.sql.Types;

/**
 * A DataTypeInfo represents the information for a row of the type info resultset.
 */
class DataTypeInfo
{
	String typeName;
	/**
	 * The java.sql.Types value.
	 *
	 * @see java.sql.Types
	 */
	int sqlType;
	/**
	 * Max size, if applicable.
	 */
	int displaySize;
	/**
	 * Max precision, if applicable.
	 */
	int precision;
	/**
	 * A bitmask of attributes.
	 */
	int attributes;

	short searchable;
	// Maximum scale, if applicable.
	int maximumScale;

	/**
	 * Writes 3 for the three character types and 2 for every other type; the searchable field is
	 * not consulted here.
	 */
	final void setTypeCode(Variant variant)
	{
		switch (sqlType)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				variant.setShort((short)3);
				break;

			default:
				variant.setShort((short)2);
		}
	}

	/**
	 * Returns what to suffix a literal with.
	 * @return what to suffix a literal with, or null if literals are not supported.
	 */
	final String getLiteralSuffix()
	{
		// Every type that getLiteralPrefix gives a prefix closes with a single quote, so the two
		// switches must list the same types.
		switch (sqlType)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.TIMESTAMP:
			case Types.DATE:
			case Types.TIME:
				return "'";
			default:
				return null;
		}
	}

	/**
	 * Returns what to prefix a literal with.
	 * @return what to prefix a literal with, or null if literals are not supported.
	 */
	final String getLiteralPrefix()
	{
		switch (sqlType)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return "'";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return "X'";
			case Types.TIMESTAMP:
				return "TIMESTAMP '";
			case Types.DATE:
				return "DATE '";
			case Types.TIME:
				return "TIME '";
			default:
				return null;
		}
	}

	/**
	 * Returns what to specify to create this datatype.
	 */
	final String getCreateParams()
	{
		// Must name the parameters in the order createTypeName numbers them; LONGVARCHAR takes
		// none here.
		switch (sqlType)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return "Precision";
			case Types.DECIMAL:
			case Types.NUMERIC:
				return "Precision, Scale";
			case Types.FLOAT:
				return "Precision";

			default:
				return null;
		}
	}

	/**
	 * Returns the type name for creating, by adding parameters.
	 */
	final String createTypeName()
	{
		// Placeholders follow getCreateParams, e.g. a NUMERIC type named "NUMERIC" gives
		// "NUMERIC({0},{1})" with {0} the precision and {1} the scale.
		switch (sqlType)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return typeName + "({0})";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return typeName + "({0},{1})";
			case Types.FLOAT:
				return typeName + "({0})"; // precision
			default:
				return typeName;
		}
	}

	final boolean hasAttribute(int attr)
	{
		// True only when every bit of attr is set; an attr of 0 always matches.
		return ((attributes & attr) == attr);
	}

	/**
	 * Creates a new DataTypeInfo object.
	 */
	DataTypeInfo(String name, int sqltype, int displaysize, int precision, int attributes, int maxscale, int searchable)
	{
		this.typeName = name;
		this.sqlType = sqltype;
		this.displaySize = displaysize;
		this.precision = precision;
		this.attributes = attributes;
		this.maximumScale = maxscale;
		this.searchable = (short)searchable;
	}

}
