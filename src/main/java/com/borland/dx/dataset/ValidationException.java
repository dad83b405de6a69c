package com.borland.dx.dataset;

/**
 * Data set errors that reject a value or a row: a duplicate key, a broken foreign key. The codes lie
 * above 1000; the driver maps the constraint violations among them to SQLSTATE 23000.
 */
public class ValidationException extends DataSetException {

  public ValidationException(int errorCode, String message) {
    super(errorCode, message);
  }

  public static final void duplicateKey(String storeName, String keyName) {
    throw new ValidationException(1005, Res.bundle.format(110, storeName, keyName));
  }

  public static final void foreignKeyViolation(String name, String query) {
    throw new ValidationException(1017, Res.bundle.format(131, name, query));
  }

  /** A null in a column that requires a value. */
  public static final void requiredValue(String column) {
    throw new ValidationException(1020, Res.bundle.format(103, column));
  }

  /** A value outside its column's enforced pick list. */
  public static final void invalidColumnValue() {
    throw new ValidationException(1018, Res.bundle.getString(15));
  }

  public static final void foreignKeyColumnMismatch(String name) {
    throw new ValidationException(1019, Res.bundle.format(65, name));
  }

  /** A foreign key whose referenced columns are neither the primary key nor a unique key of table. */
  public static final void foreignKeyWithoutKey(String name, String table) {
    throw new ValidationException(1019, Res.bundle.format(8, name, table));
  }
}
