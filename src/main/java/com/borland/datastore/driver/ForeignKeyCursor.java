package com.borland.datastore.driver;

import com.borland.datastore.SqlHelp;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

/**
 * This Cursor implements SQL getCrossReferences() and getImported/ExportedKeys.
 */
class ForeignKeyCursor extends MetaCursor
{
	private PatternMatch nameMatcher;
	private String namePattern2;

	private ForeignKeyDescriptor[] keys2;
	private String tableName2;
	private String catalogName2;
	// the foreign table (and its schema) of a cross reference, type 19; null takes any
	private String foreignTable;
	private String foreignSchema;

	private int columnIndex;
	private int keyIndex;
	private int lastKeyIndex;
	private boolean exhausted;

	// Maps a foreign key action to its JDBC rule value.
	private short convertRule(int rule)
	{
		// Maps 1 to 0, 2 to 2 and 3 to 4; any other action, 0 included, gives 3.
		int result = 3;
		switch (rule)
		{
			case 1:
				result = 0;
				break;
			case 2:
				result = 2;
				break;
			case 3:
				result = 4;
				break;
		}
		return (short)result;
	}

	@Override
	public void calc(int col, Variant val)
	{
		ForeignKeyDescriptor key = keys2[keyIndex];
		// Type 16 fills only the four columns that loadRows creates for it.
		if (cursorType == 16)
		{
			switch (col)
			{
				case 1: // Catalog
					val.setString(catalogName2);
					break;
				case 2: // Schema
					val.setString(tableName2);
					break;
				case 3: // Name
					val.setString(key.name);
					break;
			}
		} else
		{
			// For types 18 and 19 the first eight columns rotate by four, so column 1 takes case
			// 5's value and column 5 takes case 1's, swapping the two table sides; columns 0 and 4
			// then match no case.
			if ((cursorType == 18 || cursorType == 19) && col < 8)
				col = (col + 4) % 8;

			switch (col)
			{
				case 1: // Schema
					val.setString(schemaOwner);
					break;
				case 2: // Name
					val.setString(tableName);
					break;
				case 3: // Referenced Column Name
					val.setString(key.referencedColumns[columnIndex]);
					break;
				case 5: // Foreign Catalog
					val.setString(catalogName2);
					break;
				case 6: // Foreign Schema
					val.setString(tableName2);
					break;
				case 7: // Referencing Column Name
					val.setString(key.referencingColumns[columnIndex]);
					break;
				case 8: // Key Sequence 1-based
					val.setShort((short)(columnIndex + 1));
					break;
				case 9: // Update Rule
					val.setShort(convertRule(key.updateAction));
					break;
				case 10: // Delete Rule
					val.setShort(convertRule(key.deleteAction));
					break;
				case 11: // Foreign Key Name
					val.setString(key.name);
					break;
				case 13: // Deferrability
					val.setShort((short)7);
					break;
			}
		}
	}

	private void resetReferencedTable()
	{
		// Recording the key index makes next() call this only once per key.
		lastKeyIndex = keyIndex;
		ForeignKeyDescriptor key = keys2[keyIndex];
		if (!splitSchema(key.referencedTableName))
		{
			schemaOwner = null;
			tableName = key.referencedTableName;
		}
	}

	/**
	 * Can we see this table.
	 */
	private final boolean canSeeTable()
	{
		// With schema access every referenced table is visible; otherwise each key's table is
		// checked on its own.
		if (hasSchemaAccess())
			return true;

		ForeignKeyDescriptor key = keys2[keyIndex];
		return SqlHelp.canSee(connection, -1L, key.referencedTableName);
	}

	private final boolean matchesKeyName()
	{
		// A null matcher means the pattern was absent or "%", so every key name passes.
		if (nameMatcher == null)
			return true;

		ForeignKeyDescriptor key = keys2[keyIndex];
		return nameMatcher.match(key.name);
	}

	/**
	 * A cross reference (type 19) takes only the keys of its foreign table.
	 */
	private final boolean matchesForeignTable()
	{
		return cursorType != 19 || (foreignTable == null || foreignTable.equals(tableName))
			&& (foreignSchema == null || schemaOwner == null || foreignSchema.equals(schemaOwner));
	}

	@Override
	public boolean next()
	{
		while (true)
		{
			// Have we run out of keys on current table or run out of tables?
			if (keys2 != null)
			{
				// Key changed: update the referenced table.
				if (lastKeyIndex != keyIndex)
					resetReferencedTable();
				// Check if we can see the table and matches name.
				if (canSeeTable() && matchesKeyName() && matchesForeignTable())
				{
					// Have we run out of columns?
					++columnIndex;
					// columnIndex starts at -1, so the first increment selects column 0 of the
					// key.
					if (columnIndex < keys2[keyIndex].referencedColumns.length)
					{
						switch (cursorType)
						{
							case 16:
								super.calc();
								// Jumping to the end of the columns makes type 16 return one row
								// per key instead of one per column.
								columnIndex = keys2[keyIndex].referencedColumns.length;
								return true;
							case 19:
								super.calc();
								return true;
							default:
								super.calc();
								return true;
						}
					}
				}
				// No more columns on this key; move to the next key.
				++keyIndex;
				// Have we run out of keys.
				if (keys2.length <= keyIndex)
				{
					// A null key list makes the loop fetch the next table row.
					keys2 = null;
					keyIndex = 0;
				} else
				{
					// The table's next key is read before the next table row.
					columnIndex = -1;
					continue;
				}
			}
			// A lastKeyIndex of -1 forces resetReferencedTable on the next key.
			columnIndex = -1;
			lastKeyIndex = -1;
			// exhausted is set only after the last row was read, so that table's keys are still
			// returned before false.
			if (exhausted)
				return false;
			if (nextMatch() && isActive())
			{
				if (isTableLike() && parseViewProperties() && matchesName(true))
				{
					tableName = dataSet.getString(2); // table name
					if (splitSchema(tableName))
						catalogName2 = schemaOwner;
					else
						catalogName2 = null;
					tableName2 = tableName;
					// Types 16 and 17 read the referenced foreign keys, types 18 and 19 the
					// referencing ones; any other type loads none.
					switch (cursorType)
					{
						case 16:
						case 17:
							keys2 = viewProperties.getReferencedForeignKeys();
							break;
						case 18:
						case 19:
							keys2 = viewProperties.getReferencingForeignKeys();
							break;
					}
				}
			}
			if (!dataSet.next())
				exhausted = true;
		}
	}

	@Override
	public boolean first()
	{
		// Dropping pending keys before rewinding keeps keys from an earlier pass out of the first
		// row, and a pass that reached the end is read again.
		keys2 = null;
		keyIndex = 0;
		exhausted = false;
		dataSet.first();
		return next();
	}

	@Override
	void loadRows()
	{
		switch (cursorType)
		{
			case 16:
				columns = new Column[4];
				addColumn("PKTABLE_CAT");
				addColumn("PKTABLE_SCHEM");
				addColumn("PKTABLE_NAME");
				addColumn("FK_NAME");
				break;
			default:
				columns = new Column[14];
				addColumn("PKTABLE_CAT");
				addColumn("PKTABLE_SCHEM");
				addColumn("PKTABLE_NAME");
				addColumn("PKCOLUMN_NAME");
				addColumn("FKTABLE_CAT");
				addColumn("FKTABLE_SCHEM");
				addColumn("FKTABLE_NAME");
				addColumn("FKCOLUMN_NAME");
				addColumnOfType("KEY_SEQ", 3);
				addColumnOfType("UPDATE_RULE", 3);
				addColumnOfType("DELETE_RULE", 3);
				addColumn("FK_NAME");
				addColumn("PK_NAME");
				addColumnOfType("DEFERRABILITY", 3);
				break;
		}

		viewProperties = SqlHelp.createStreamProperties();
		// "%" would match every name, so no matcher is built; "!" is the escape character in the
		// pattern.
		if (namePattern2 != null && !namePattern2.equals("%"))
		{
			char escapeChar = "!".charAt(0);
			nameMatcher = QueryEngine.createPatternMatch(0, namePattern2, escapeChar);
		}
		// Columns, view properties and matcher must all be set before open().
		open();
	}

	ForeignKeyCursor(DataStoreModel dsm, int type, String primSchema, String primCatalog, String primCatalog2, String primTbl2, String primName2)
	{
		this.storeModel = dsm;
		this.connection = dsm.con;
		this.cursorType = type;
		this.schemaName = primSchema;
		this.catalogName = primCatalog;
		this.foreignSchema = primCatalog2;
		this.foreignTable = primTbl2;
		this.namePattern2 = primName2;
	}
}
