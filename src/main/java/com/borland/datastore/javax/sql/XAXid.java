package com.borland.datastore.javax.sql;

import com.borland.datastore.Packer;
import com.borland.dbx.stream.DbxFieldPacker;

/**
 * Xid is an interface that specifies the identifier for an XA transaction
 */

public class XAXid implements javax.transaction.xa.Xid
{
  byte[] globalTransactionId;
  int formatId;
  byte[] branchQualifier;

  /**
   * Equality based on the actual bytes in the XID.
   * @param o Object to compare to this XAXid.
   * @return True if equal.
   */
  public boolean equals(Object o)
  {
    // Compares against any Xid implementation, not only XAXid: format id first, then branch
    // qualifier, then global id, all by content.
    if(o == this)
    {
      return true;
    }
    if (!(o instanceof javax.transaction.xa.Xid))
    {
      return false;
    }
    javax.transaction.xa.Xid xid = (javax.transaction.xa.Xid)o;
    if (formatId != xid.getFormatId())
    {
      return false;
    }
    if (!(arraysEqual(branchQualifier, xid.getBranchQualifier())))
    {
      return false;
    }
    if (!(arraysEqual(globalTransactionId, xid.getGlobalTransactionId())))
    {
      return false;
    }
    return true;
  }

  /**
   * Hash code based on the same content that equals compares.
   * @return Hash code for this XAXid.
   */
  public int hashCode()
  {
    return formatId ^ java.util.Arrays.hashCode(branchQualifier) ^ java.util.Arrays.hashCode(globalTransactionId);
  }

  /**
   * Compare two byte arrays.
   */
  private final boolean arraysEqual(byte[] a1, byte[] a2)
  {
    // Both arrays must be non-null; arrays of different lengths never compare equal.
    if (a1.length != a2.length)
    {
      return false;
    }
    int i = -1;
    int max = a1.length;
    while (++i < max)
    {
      if (a1[i] !=  a2[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Get the global transaction identifier (gtrid).
   * @return The global transaction identifier as a byte array.
   */
  public byte[] getGlobalTransactionId()
  {
    // Returns the internal array itself, so changing it changes this id.
    return globalTransactionId;
  }

  /**
   * Get the format identifier (formatId).
   * @return The formatId as an int.
   */
  public int getFormatId()
  {
    return formatId;
  }

  /**
   * Get the branch qualifier (bqual).
   * @return The branch qualifier as a byte array.
   */
  public byte[] getBranchQualifier()
  {
    return branchQualifier;
  }

  /**
   * Generate a checksum String for this id.
   * @param xid Xid whose checksum String we want.
   * @return String checksum.
   */
  final static String toChecksumString(javax.transaction.xa.Xid xid){
    // Packs the length into the top byte, the byte sum from bit 8, and the XOR into the low byte.
    // For example, 8 bytes with sum 3 and XOR 3 give 0x08000303, printed "8000303". A large sum or
    // length overlaps the other fields.
    StringBuffer sb = new StringBuffer();
    byte[] xaxidBuf = toByteArray(xid);
    int xor = 0;
    int add = 0;
    int len = xaxidBuf.length;
    for (int i = 0; i < len; i++) {
      int elem = (int)xaxidBuf[i] & 0xFF; //convert byte to int (0-255)
      add +=elem;
      xor ^=elem;
    }
    int tmp = (len << 24)|(add << 8)|(xor);
    sb.append(Integer.toHexString(tmp));
    return sb.toString();
  }
  /**
   * Serializes an Xid, e.g. for sending across the wire to a serverside XA Resource Manager.
   * @param xidArg The Xid to serialize.
   * @return A byte array.
   */
  public static byte[] toByteArray(javax.transaction.xa.Xid xidArg)
  {
    byte[] branchCopy = xidArg.getBranchQualifier();
    int format = xidArg.getFormatId();
    byte[] globalCopy = xidArg.getGlobalTransactionId();
    // Layout: 4-byte format id, 2-byte bqual length, bqual, 2-byte gtrid length, gtrid. The branch
    // qualifier comes first. With a 3-byte bqual and a 5-byte gtrid the array is 16 bytes, with
    // the gtrid length at offset 9 and the gtrid at offset 11.
    byte[] byteArray = new byte[4 + 2 + branchCopy.length + 2 + globalCopy.length];
    DbxFieldPacker.packInt(byteArray, 0, format);
    Packer.packShort(byteArray, 4, branchCopy.length);
    System.arraycopy(branchCopy, 0, byteArray, 4 +2, branchCopy.length);
    Packer.packShort(byteArray, 4 + 2 + branchCopy.length, globalCopy.length);
    System.arraycopy(globalCopy, 0, byteArray, 4 + 2 + branchCopy.length + 2 , globalCopy.length);
    return byteArray;
  }

  /**
   * For restoring Xids from the format created by toByteArray.
   * @param byteArray A byte array that comprises serialized XA ID.
   * @param offset Offset into byte array at which to begin parsing the ID.
   */
  public XAXid(byte[] byteArray, int offset)
  {
    // Reads back the toByteArray layout starting at offset. Lengths are signed shorts, so each
    // part holds at most Short.MAX_VALUE bytes, the same limit JXAServer.readByteArray enforces.
    this.formatId = DbxFieldPacker.unpackInt(byteArray, offset);
    short blen = Packer.unpackShort(byteArray, offset + 4);
    branchQualifier = new byte[blen];
    System.arraycopy(byteArray, offset + 4 + 2, branchQualifier, 0, blen);
    short glen = Packer.unpackShort(byteArray, offset + 4 + 2 + branchQualifier.length);
    globalTransactionId = new byte[glen];
    System.arraycopy(byteArray, offset + 4 + 2 + branchQualifier.length + 2, globalTransactionId, 0, glen);
  }

  /**
   * Stores the given arrays without copying them; callers must not change them afterwards.
   */
  public XAXid(int formatId, byte[] branchQual, byte[] globalTransactionId)
  {
    this.formatId = formatId;
    this.branchQualifier = branchQual;
    this.globalTransactionId = globalTransactionId;
  }
}
