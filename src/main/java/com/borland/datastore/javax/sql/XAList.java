package com.borland.datastore.javax.sql;

import com.borland.datastore.XATx;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * The XA transaction branches of one store, chained through XATx.next. The store holds one list
 * that all its connections share, so every method locks the list.
 */
public class XAList
{
  private XATx first;

  public synchronized void add(XATx tx)
  {
    tx.next = first;
    first = tx;
  }

  /**
   * Unlinks tx; a branch not in the list is ignored.
   */
  public synchronized void remove(XATx tx)
  {
    XATx prior = null;
    for (XATx t = first; t != null; prior = t, t = t.next)
    {
      if (t == tx)
      {
        if (prior == null)
          first = t.next;
        else
          prior.next = t.next;
        t.next = null;
        return;
      }
    }
  }

  /**
   * The branch with the given id, or null. Only the list is searched: last, the branch found
   * before, may have been released since.
   */
  public synchronized XATx find(XATx last, Xid xid)
  {
    for (XATx t = first; t != null; t = t.next)
    {
      if (sameXid(t.xid, xid))
        return t;
    }
    return null;
  }

  /**
   * The lowest minLsn of the branches that hold logged work, or lsn when it is lower.
   */
  public synchronized long minLsn(long lsn)
  {
    for (XATx t = first; t != null; t = t.next)
    {
      if (t.hasWork() && t.minLsn != 0L && t.minLsn < lsn)
        lsn = t.minLsn;
    }
    return lsn;
  }

  /**
   * The number of prepared branches (state 8), at most max.
   */
  public synchronized int countXids(int max)
  {
    int count = 0;
    for (XATx t = first; t != null && count < max; t = t.next)
    {
      if (t.is(8))
        count++;
    }
    return count;
  }

  /**
   * Fills xids with the ids of the prepared branches, at most max and at most xids.length.
   */
  public synchronized void getXids(Xid[] xids, int max)
  {
    int count = 0;
    int limit = Math.min(max, xids.length);
    for (XATx t = first; t != null && count < limit; t = t.next)
    {
      if (t.is(8))
        xids[count++] = t.getXid();
    }
  }

  /**
   * Ids match by content (format id, global id and branch qualifier), whatever their class.
   */
  private static boolean sameXid(Xid a, Xid b)
  {
    if (a == b)
      return true;
    if (a == null || b == null)
      return false;
    return a.getFormatId() == b.getFormatId()
      && Arrays.equals(a.getGlobalTransactionId(), b.getGlobalTransactionId())
      && Arrays.equals(a.getBranchQualifier(), b.getBranchQualifier());
  }
}
