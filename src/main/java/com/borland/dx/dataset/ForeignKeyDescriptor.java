package com.borland.dx.dataset;

/**
 * Describes a foreign key: the referencing columns of the table that holds it, the referenced
 * table and columns, and what happens to referencing rows when a referenced row is deleted or
 * its key updated (0 restricts, 1 cascades, 2 sets the referencing columns null, 3 sets them to
 * their defaults).
 */
public class ForeignKeyDescriptor implements Cloneable {
  /** Name of the constraint. */
  public String name;
  /** Store name of the referenced table. */
  public String referencedTableName;
  /** The referenced table when it is open in this process, else null. */
  public StorageDataSet referencedTable;
  public String[] referencedColumns;
  public String[] referencingColumns;
  public int deleteAction;
  public int updateAction;
  /** Whether existing rows are checked against the key when it is added. */
  public boolean check;

  public ForeignKeyDescriptor() {
  }

  /** A copy sharing the column name arrays. */
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }
}
