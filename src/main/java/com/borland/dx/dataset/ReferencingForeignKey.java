package com.borland.dx.dataset;

import com.borland.jb.util.ErrorResponse;

/**
 * A ReferencingForeignKey object handles the referential integrity events
 * raised when rows of the referenced DataSet of a foreign key are deleted or
 * updated, and cascades those changes to the referencing DataSet.
 */
public class ReferencingForeignKey extends ForeignKeyEditListener {

  /**
   * A key containing the values of the referenced columns on some row of the
   * referenced DataSet of the ForeignKey corresponding to this ReferencingForeignKey.
   */
  DataRow keyRow;
  /**
   * The savepoint set before cascading changes to the referencing DataSet
   */
  Object savepoint;
  /**
   * A boolean indicating whether a savepoint has been set
   */
  boolean savepointSet;

  /**
   * Counts the number of rows in the referencing DataSet having
   * a key of referencing columns equal to the key of referenced columns of
   * a particular row of the referenced DataSet.
   *
   * @param referencedRow a row of the referenced DataSet
   * @return the number of rows in the referencing DataSet having a matching key
   */
  final int countMatchingRows(DataSet referencedSet, ReadRow referencedRow) {
    // The referencing DataSet's index counts rows whose referencing columns equal the key taken
    // from referencedRow. A result of 0 means nothing points at the row, so no cascade is started.
    return ((DataSet)referencingSet).index.countRows(referencingSet, referencedKey(referencedRow));
  }

  /**
   * Dispatch a cascading update or delete for rows that reference the row
   * corresponding to the current key value.
   * @param referencedRow a row of the referenced DataSet
   * @param delete true if the action corresponds to a DELETE_ event, or false if corresponds to an UPDATE_ event
   */
  private final void cascadeChange(ReadRow referencedRow, boolean delete){
    // This is set to true only after the switch finishes. Any exception thrown by locate,
    // deleteRow, post or a setter leaves it false, so the finally block rolls back everything
    // cascaded since the savepoint.
    boolean commit=false;
    int i;
    try {
      // Every branch loops until locate no longer finds keyRow. Each pass must therefore delete
      // the located row or overwrite its key columns so it stops matching; otherwise locate
      // returns the same row again. An action other than 1, 2 or 3 changes nothing here but
      // still counts as committed.
      switch (delete ? foreignKey.deleteAction : foreignKey.updateAction) {
        case 1:
          // Delete the referencing rows, or copy the new key into them.
          while (referencingSet.locate(keyRow, 160)) {
            if (delete)
              referencingSet.deleteRow();
            else {
              ReadRow.copyTo(foreignKey.referencingColumns, referencedRow, foreignKey.referencedColumns, referencingSet);
              referencingSet.post();
            }
          }
          break;
        case 2:
          // Set the referencing columns to null.
          while (referencingSet.locate(keyRow, 160)) {
            for (i=0; i < keyColumns.length; i++)
              referencingSet.setAssignedNull(keyColumns[i]);
            referencingSet.post();
          }
          break;
        case 3:
          // Set the referencing columns to their defaults.
          while (referencingSet.locate(keyRow, 160)) {
            for (i=0; i< keyColumns.length; i++)
              referencingSet.setDefault(keyColumns[i]);
            referencingSet.post();
          }
          break;
      }
      commit=true;
    }
    finally {
      if (!commit)
        rollbackToSavepoint();
      // The savepoint is cleared on success as well as failure. A later deleted() or updated()
      // then finds savepointSet false and does not cascade a second time for the same event.
      savepoint= null;
      savepointSet= false;
    }
  }

  public void deleted(DataSet referencedSet) {
    // savepointSet is true only if deleting() reached beginCascade with deleteAction 1, 2 or 3. In
    // every other case there is no saved key and nothing to cascade.
    if (savepointSet)
      cascadeChange(referencedSet, true);
  }

  public void deleteError(DataSet referencedSet, DataSetException e, ErrorResponse response) {
    // This undoes any cascaded work if the delete of the referenced row fails. It does nothing
    // when no savepoint was set.
    rollbackToSavepoint();
  }

  /**
   * Begin the process of handling a DELETE_ or UPDATE_ event.
   * @param referencedRow a row of the referenced DataSet
   * @param delete true for a DELETE_ event (the key's deleteAction), false for an UPDATE_ event (its updateAction)
   */
  private void beginCascade(ReadRow referencedRow, boolean delete) {
    // The key must be saved before the savepoint is created. saveReferencedKey copies only while
    // savepointSet is false, so calling it afterwards would leave keyRow holding a stale key.
    switch (delete ? foreignKey.deleteAction : foreignKey.updateAction) {
      case 1:
      case 2:
      case 3:
        // Store the key so that the referencing rows can be located later.
        saveReferencedKey(referencedRow);
        // Set a savepoint in case it is necessary to rollback all changes.
        createSavepoint();
        break;
      // Any action other than 1, 2 or 3 is handed to restrict().
      default:
        restrict();
        break;
    }
  }

  public void deleting(DataSet referencedSet) throws Exception {
    prepare();
    referencedSet.getInternalRow();
    // The referenced DataSet itself is passed as the row, so the key comes from its current row.
    int rows= countMatchingRows(referencedSet,referencedSet);
    if (rows > 0) {
      // A single matching row that is the row itself needs no cascading.
      if (rows == 1 && isSelfReference(referencedSet))
          return;

      beginCascade(referencedSet, true);
    }
  }

  public void updated(DataSet referencedSet) {
    if (savepointSet)
      cascadeChange(referencedSet, false);
  }

  public void updateError(DataSet referencedSet, ReadWriteRow r, DataSetException e, ErrorResponse response) {
    rollbackToSavepoint();
  }

  public void updating(DataSet referencedSet, ReadWriteRow r, ReadRow refetchedReferencedRow) throws Exception {
    prepare();
    // A cascade is needed only when the key columns changed. An update that leaves the key as it
    // was keeps every referencing row valid.
    if (keyChanged(r,refetchedReferencedRow,foreignKey.referencedColumns)) {
      int rows= countMatchingRows(referencedSet, refetchedReferencedRow);
      // No row references the old key, so there is nothing to cascade or restrict.
      if (rows == 0)
        return;
      // A single matching row that is the row itself needs no cascading.
      if (rows == 1 && ((DataSet)referencingSet).index == keyIndex && referencesItself(refetchedReferencedRow,foreignKey.referencingColumns))
          return;
      beginCascade(refetchedReferencedRow, false);
    }
  }

  /**
   * Perform a rollback to the last savepoint; that is, perform an automatic
   * rollback when an error occurs or the editing of referencing rows is
   * canceled as part of the cascading of updates or deletes to the referencing
   * DataSet.
   */
  private final void rollbackToSavepoint() {
    // This does nothing when no savepoint is set. The finally block clears the flag even if
    // rollback throws, so a later error callback does not roll back to the same savepoint twice.
    if (savepointSet) {
      try {
        store.getStoreInternals().rollback(savepoint);
      }
      finally {
        savepointSet= false;
        savepoint= null;
      }
    }
  }

  private final void saveReferencedKey(ReadRow row) {
    // While a cascade is pending, the key saved first is kept and is not overwritten by a later
    // row.
    if (!savepointSet) {
      // keyRow is reused across events. It is rebuilt only when it is missing or its column list
      // no longer fits referencingSet.
      if (keyRow == null || !keyRow.isCompatibleList(referencingSet)) {
        keyRow= new DataRow(this.referencingSet, foreignKey.referencingColumns);
      }
      // keyRow is the value that the locate loops in cascadeChange search for, so it has to hold
      // the key from before the change.
      ReadRow.copyTo(foreignKey.referencingColumns, row, foreignKey.referencedColumns, keyRow);
    }
  }

  /**
   * If no savepoint exists, a new savepoint is created, and a member variable indicating
   * that a savepoint has been set is updated appropriately.
   */
  private final void createSavepoint() {
    if (!savepointSet) {
      // The savepoint is named after the foreign key. Its handle is kept so rollbackToSavepoint
      // can return the store to this point.
      savepoint = store.getStoreInternals().setSavepoint(foreignKey.name);
      savepointSet = true;
    }
  }

}
