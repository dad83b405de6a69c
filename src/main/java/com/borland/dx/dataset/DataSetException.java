/*
 * Builds and throws the dataset layer's errors. Most static helpers pair a fixed numeric error
 * code with a message taken or formatted from Res.bundle by index, then throw a new
 * DataSetException through raiseError or raiseChained. Helpers that receive a caught exception go
 * through raiseChained, which rethrows an existing DataSetException unchanged and wraps anything
 * else as the nested cause. A few helpers return the exception instead of throwing it, leaving the
 * throw to the caller. Exception listeners live in the static multicaster field cb on DataSet,
 * which the add and remove methods replace with a new chain.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.EventMulticaster;
import com.borland.platform.system.PlatformException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * These are the DataSet-related exceptions
 *
 */
public class DataSetException extends PlatformException {

	/**
	 * The message and column are passed as one Object array to pattern 51; code 115 is shared with
	 * throwBadValue, so the code alone does not tell these two apart.
	 */
	public static final void throwFormatted(String message, String column) {
		raiseError(115, Res.bundle.format(51, new Object[] { message, column }));
	}

	/**
	 * Both column names fill pattern 66; getColumnName is called on each column, so a null column
	 * raises NullPointerException before any DataSetException is built.
	 */
	public static final void tooManyAutoInc(Column column1, Column column2) {
		raiseError(
			114,
			Res.bundle.format(
				66,
				column1.getColumnName(),
				column2.getColumnName()));
	}

	static final void throwBadValue(String s) {
		raiseError(115, Res.bundle.format(143, s));
	}

	static final void throwNotAllowed(String s) {
		raiseError(113, Res.bundle.format(56, s));
	}

	static final void throwNotPrepared() {
		raiseError(112, Res.bundle.getString(76));
	}

	static final void throwNotOpen() {
		raiseError(110, Res.bundle.getString(54));
	}

	static final void throwNotEditable() {
		raiseError(110, Res.bundle.getString(74));
	}

	static final void throwNoData() {
		raiseError(109, Res.bundle.getString(19));
	}

	/**
	 * This overload uses code 108, while invalidClass(Class) uses 106.
	 */
	public static final void invalidClass(String s, String s1) {
		raiseError(108, Res.bundle.format(128, s, s1));
	}

	public static final void needsRecalc(String s) {
		raiseError(107, Res.bundle.format(69, s));
	}

	public static final void invalidClass(Class class1) {
		raiseError(106, Res.bundle.format(60, class1.getName()));
	}

	public static final void deleteDuplicates() {
		raiseError(105, Res.bundle.getString(139));
	}

	public static final void invalidStoreName(String s) {
		raiseError(104, Res.bundle.format(0, s));
	}

	static final void throwNoProvider() {
		raiseError(102, Res.bundle.getString(148));
	}

	public static final void readOnlyStore(String table) {
		raiseError(101, Res.bundle.format(24, table));
	}

	static final void throwNotResolved() {
		raiseError(100, Res.bundle.getString(122));
	}

	/**
	 * Goes through throwException, so the message is the ClassNotFoundException's own message
	 * rather than a bundle string.
	 */
	public static final void classNotFoundException(
		ClassNotFoundException classnotfoundexception) {
			throwException(99, classnotfoundexception);
	}

	public static final void unknownDetailName(String detailName) {
		raiseError(98, Res.bundle.format(68, detailName));
	}

	public static final void noDatabaseOnResolver() {
		raiseError(97, Res.bundle.getString(26));
	}

	public static final void needProcedureProvider() {
		raiseError(96, Res.bundle.getString(57));
	}

	public static final void needQueryProvider() {
		raiseError(95, Res.bundle.getString(30));
	}

	public static final void procedureInProcess() {
		raiseError(94, Res.bundle.getString(133));
	}

	public static final void mismatchParamResult() {
		raiseError(93, Res.bundle.getString(138));
	}

	public static final void wrongDatabase() {
		raiseError(91, Res.bundle.getString(121));
	}

	static final void throwNoQuery() {
		raiseError(90, Res.bundle.getString(149));
	}

	public static final void badProcedureProperties() {
		raiseError(89, Res.bundle.getString(62));
	}

	/**
	 * @return a DataSetException with error code 88
	 */
	public static final DataSetException providerOwned() {
		// Only returns the exception; nothing is thrown unless the caller throws it.
		return new DataSetException(88, Res.bundle.getString(72));
	}

	public static final void providerFailed(Exception exception) {
		// When exception is already a DataSetException, raiseChained rethrows it with its own
		// code, so code 87 never appears in that case.
		raiseChained(87, Res.bundle.getString(115), exception);
	}

	public static final void procedureFailed(Exception exception) {
		raiseChained(103, Res.bundle.getString(46), exception);
	}

	public static final void queryFailed(Exception exception) {
		raiseChained(62, Res.bundle.getString(25), exception);
	}

	/**
	 * @param url - The URL that cannot be resolved.
	 * @param ioe - exception describing the failure
	 * @return - the exception, which is not thrown here
	 */
	public static final DataSetException mkUrlNotFoundInDesign(String url,
	                                                                  Exception ioe) {
		// Returned rather than thrown; the URL fills pattern 34 and ioe becomes the nested cause.
		return new DataSetException(85,
													 Res.bundle.format(34, url), ioe);
	}

	public static final DataSetException mkUrlNotFound(String s,
																								Exception exception) {
		// Same shape as mkUrlNotFoundInDesign, but with code 84 and pattern 84.
		return new DataSetException(84, Res.bundle.format(84, s),
																 exception);
	}

	public static final void driverNotLoadedAtRuntime(String driverName) {
		raiseError(83, Res.bundle.format(136, driverName));
	}

	public static final void driverNotLoadedInDesign(String driverName) {
		raiseError(82, Res.bundle.format(141, driverName));
	}

	static final void throwWrapped(Exception e) {
		raiseChained(81, Res.bundle.getString(83), e);
	}

	public static final void connectionNotClosed(Exception exception) {
		raiseChained(80, Res.bundle.getString(44), exception);
	}

	static final void throwColumnOnTable(DataSet dataset, Column column) {
		// The column name and then the table name fill the two slots of pattern 42.
		raiseError(13, Res.bundle.format(42, column.getColumnName(), dataset.getTableName()));
	}

	/**
	 * @param e - gets wrapped
	 */
	static final void throwColumnFailure(Exception e, int ordinal, Column column) {
		// The ordinal is turned into decimal text, so ordinal 3 gives the arguments {"3",
		// columnName} for pattern 12; code 71 is shared with throwFailureWithMessage.
		raiseChained(71,
			Res.bundle.format(12, new String[] { Integer.toString(ordinal), column.getColumnName()}), e);
	}

	static final void throwStorageTable(StorageDataSet storagedataset) {
		// A null table name is replaced by an empty string, so the format argument is never null.
		String s = storagedataset.getTableName();
		raiseError(77, Res.bundle
			.format(114, new String[] { s != null ? s : "" }));
	}

	static final void throwStorageTableState(StorageDataSet storagedataset) {
		// Same null-to-empty handling as throwStorageTable, here with code 76 and pattern 129.
		String s = storagedataset.getTableName();
		raiseError(76, Res.bundle
			.format(129, new String[] { s != null ? s : "" }));
	}

	static final void throwNoDataSource() {
		raiseError(75, Res.bundle.getString(1));
	}

	public static final void nonExistentRowId() {
		raiseError(74, Res.bundle.getString(101));
	}

	public static final void insufficientRowId() {
		raiseError(73, Res.bundle.getString(27));
	}

	public static final void onePassInputStream(Column column) {
		raiseError(72, Res.bundle.format(31, new String[] { column.getColumnName()}));
	}

	static final void throwTableRequired(DataSet dataset) {
		// The table name is passed as is, with no null substitution, unlike the storage-table
		// helpers.
		raiseError(41, Res.bundle.format(61, new String[] { dataset.getTableName()}));
	}

	public static final void noWhereClause(DataSet dataset) {
		raiseError(40, Res.bundle.format(53, new String[] { dataset.getTableName()}));
	}

	static final void throwFailureWithMessage(Exception e, String columnName) {
		// Shares code 71 with throwColumnFailure but uses pattern 43, with only the column name as
		// its argument.
		raiseChained(71, Res.bundle.format(43, new String[] { columnName }), e);
	}

	static final void throwUnsupportedOperation() {
		raiseError(70, Res.bundle.getString(126));
	}

	public static final void IOException(IOException ioexception) {
		// The message comes from the IOException itself and the IOException is chained as the
		// cause, under code 79.
		throwException(79, ioexception);
	}

	public static final void SQLException(SQLException sqlexception) {
		// Like IOException(...), but with code 66 for SQL failures.
		throwException(66, sqlexception);
	}

	static final void throwNoTable() {
		raiseError(68, Res.bundle.getString(3));
	}

	public static final void invalidSQLType(int i) {
		// The SQL type number is the only argument here, while invalidColumnType fills the same
		// pattern 151 with two arguments under the same code 49.
		raiseError(49, Res.bundle.format(151, new String[] { Integer.toString(i)}));
	}

	public static final void invalidColumnType(Column column) {
		// The type name comes from Variant.typeName applied to the column's data type, followed by
		// the column name.
		raiseError(49, Res.bundle.format(151,
			new String[] { Variant.typeName(column.getDataType()), column.getColumnName()}));
	}

	public static final void noResultSet() {
		raiseError(78, Res.bundle.getString(113));
	}

	public static final void missingMasterDataSet() {
		raiseError(65, Res.bundle.getString(64));
	}

	public static final void notDatabaseResolver() {
		raiseError(67, Res.bundle.getString(130));
	}

	static final void throwNoResult() {
		raiseError(64, Res.bundle.getString(52));
	}

	public static final void resolveFailed(Exception exception) {
		raiseChained(63, Res.bundle.getString(92), exception);
	}

	public static final void notSortable() {
		raiseError(48, Res.bundle.getString(71));
	}

	static final void throwNoIndexColumns() {
		raiseError(46, Res.bundle.getString(120));
	}

	public static final void connectionDescriptorNotSet() {
		raiseError(45, Res.bundle.getString(35));
	}

	static final void throwNoSourceSet() {
		raiseError(92, Res.bundle.getString(152));
	}

	static final void throwNoDescriptor() {
		raiseError(44, Res.bundle.getString(89));
	}

	static final void throwInvalidSort(String s) {
		raiseError(35, Res.bundle.format(67, s));
	}

	public static final void dataSetNotOpen() {
		raiseError(42, Res.bundle.getString(96));
	}

	static final void throwNoSort() {
		raiseError(39, Res.bundle.getString(47));
	}

	public static final void multipleRowsAffected(String s) {
		// Bundle string 78 and s are joined directly with no separator; this is concatenation, not
		// pattern formatting.
		raiseError(38, (new StringBuilder()).append(
			Res.bundle.getString(78)).append(s).toString());
	}

	public static final void noRowsAffected(String s) {
		// Same concatenation as multipleRowsAffected, but with string 145 and code 51.
		raiseError(51, (new StringBuilder()).append(
			Res.bundle.getString(145)).append(s).toString());
	}

	static final void throwNoCatalog() {
		raiseError(69, Res.bundle.getString(86));
	}

	static final void throwBadIdentifier(String s) {
		raiseError(37, Res.bundle.format(134, s));
	}

	static final void throwNoKey() {
		raiseError(36, Res.bundle.getString(4));
	}

	static final void throwNoMetaData() {
		raiseError(34, Res.bundle.getString(85));
	}

	static final void throwNoCursor() {
		raiseError(33, Res.bundle.getString(75));
	}

	static final void throwNoStatement() {
		raiseError(32, Res.bundle.getString(6));
	}

	static final void throwNoDriver() {
		raiseError(31, Res.bundle.getString(50));
	}

	static final void throwNoStore() {
		raiseError(30, Res.bundle.getString(13));
	}

	static final void throwNoTableName() {
		raiseError(29, Res.bundle.getString(123));
	}

	static final void throwNoPosition() {
		raiseError(28, Res.bundle.getString(146));
	}

	static final void throwBadName(String s) {
		raiseError(27, Res.bundle.format(5, s));
	}

	public static final void queryInProcess() {
		raiseError(26, Res.bundle.getString(109));
	}

	static final void throwNoRows() {
		raiseError(24, Res.bundle.getString(102));
	}

	static final void throwNoIndex() {
		raiseError(23, Res.bundle.getString(153));
	}

	public static final void transactionIsolationLevelNotSupported() {
		raiseError(22, Res.bundle.getString(124));
	}

	static final void throwNoRowCount() {
		raiseError(21, Res.bundle.getString(14));
	}

	static final void throwNoFields() {
		raiseError(20, Res.bundle.getString(39));
	}

	public static final void dataSetHasNoTable() {
		raiseError(18, Res.bundle.getString(142));
	}

	public static final void unrecognizedDataType() {
		raiseError(16, Res.bundle.getString(59));
	}

	static final void throwNoMaster() {
		raiseError(15, Res.bundle.getString(106));
	}

	static final void throwNoDetail() {
		raiseError(14, Res.bundle.getString(82));
	}

	static final void throwNoCallback() {
		raiseError(12, Res.bundle.getString(32));
	}

	static final void throwNoColumn() {
		raiseError(11, Res.bundle.getString(16));
	}

	public static final void unknownColumnName(String s) {
		// Pattern 118 is also used by unknownParamName; only the codes (10 here, 4 there)
		// distinguish the two errors.
		raiseError(10, Res.bundle.format(118, s));
	}

	static final void throwNoReadOnly() {
		raiseError(9, Res.bundle.getString(90));
	}

	public static final void noUpdatableColumns() {
		raiseError(8, Res.bundle.getString(116));
	}

	static final void throwNoUpdate() {
		raiseError(7, Res.bundle.getString(38));
	}

	public static final void parameterCountMismatch(int i, int j, int k) {
		// The three ints are converted to strings and fill pattern 2 in order i, j, k.
		raiseError(6, Res.bundle.format(2, Integer.toString(i), Integer.toString(j), Integer.toString(k)));
	}

	public static final void mismatchedParameterFormat() {
		raiseError(5, Res.bundle.getString(119));
	}

	public static final void unknownParamName(String s) {
		raiseError(4, Res.bundle.format(118, s));
	}

	public static final void unexpectedEndOfQuery() {
		raiseError(3, Res.bundle.getString(99));
	}

	public static final void notSelectQuery() {
		raiseError(2, Res.bundle.getString(28));
	}

	public static final void badQueryProperties() {
		raiseError(1, Res.bundle.getString(95));
	}

	public static final EventMulticaster getExceptionListeners() {
		// Returns the shared DataSet.cb chain itself, not a copy made here.
		return DataSet.cb;
	}

	public static final void removeExceptionListener(ExceptionListener exceptionlistener) {
		// EventMulticaster.remove returns the chain to keep, so the result must be stored back
		// into cb for the removal to take effect.
		DataSet.cb = EventMulticaster.remove(DataSet.cb, exceptionlistener);
	}

	public static final void addExceptionListener(ExceptionListener exceptionlistener) {
		// Because cb is a static field on DataSet, a listener added here is registered at class
		// level rather than on one dataset.
		DataSet.cb = EventMulticaster.add(DataSet.cb, exceptionlistener);
	}

	private static final void raiseError(int i, String s) {
		// Every path through this method throws, so a call to it never returns normally, even
		// though it is declared void.
		throw new DataSetException(i, s);
	  }

	  public DataSetException(int errorCode, String st) {
		// PlatformException takes the message first and then the code; a null cause marks an error
		// with no nested exception.
		super(st, errorCode, null);
	  }

	  public DataSetException(String st) {
		// The code is 0, which no helper in this class passes.
		super(st, 0, null);
	  }

	  public DataSetException(int errorCode, String st, Throwable nested) {
		super(st, errorCode, nested);
	  }

	  /**
	   * <pre>
	   * The exception 'nested' is chained to a new DataSetException,
	   * with the given error code and message
	   * </pre>
	   * @param errorCode int
	   * @param st String
	   * @param nested Throwable
	   */
	  static final void raiseChained(int errorCode, String st, Throwable nested) {
		// This stops a DataSetException from being wrapped twice: the inner one keeps its original
		// code and message, and the errorCode and st given here are dropped. A null nested value
		// fails the instanceof test and becomes a null cause.
		if (nested instanceof DataSetException) {
		  // an existing DataSetException is rethrown unchanged
		  throw (DataSetException)nested;
		}

		throw(new DataSetException(errorCode, st, nested));
	  }

	  /**
	   * @param exception Exception
	   */
	  public static final void throwException(int i, Exception exception) {
		// The message is taken from the exception itself, so it is null whenever getMessage() is
		// null; a null exception argument raises NullPointerException before any chaining happens.
		raiseChained(i, exception.getMessage(), exception);
	  }

	  public static final void throwExceptionChain(Throwable nested) {
		// A fixed code 47 and bundle string 112 are used for any non-DataSetException cause,
		// whatever its kind.
		raiseChained(47, Res.bundle.getString(112), nested);
	  }

}
