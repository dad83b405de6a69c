/*
 * Constants for the packed field format read by DbxBinaryStream and DbxFieldPacker: header lengths
 * and the bit flags of the header byte. The low five bits hold a tiny field's payload length, 0x40
 * (Positive) marks a non-negative number, and 0x80 marks null.
 */
package com.borland.dbx.stream;

public class DbxFieldHeader
{
  public static final int MaxHeaderLength = 14;
  public static final int SmallBlobHeaderLength = 5;
  public static final int BigHeaderLength = 3;
  public static final int TinyHeaderLengthMask = 0x1F;
  public static final int OldNullTermOverHead = 3;
  public static final int NullTermOverHead = 5;
  public static final int OldNullTermLength = 2;
  public static final int NullTermLength = 4;
  public static final int TinyHeaderLength = 1;

  public static final byte BlobMask = (byte) 0x78;
  public static final byte BlobRefHeader = (byte) 0x0C;
  public static final byte BlobHeader = (byte) 0x08; // Actual Blob data follows
  public static final byte BigField = (byte) 0x10;
  public static final byte TinyField = (byte) 0x20;
  public static final byte NullTermStringField = (byte) 0;

  public static final byte Positive = (byte) 0x0040;
  /**
   * AssignedNull sets both the null bit and the Positive bit.
   */
  public static final int NullMask = 0x00C0;
  public static final int AssignedNull = 0x00C0;
  public static final int NullValue = 0x0080;

}
