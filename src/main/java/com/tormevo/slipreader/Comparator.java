/*
 * Holds a product id, SKU id and version as a key that can be sorted and hashed, and whose fields
 * can be reset in place through set. Every constructor and the two-argument set go through the
 * three-argument set, which recomputes the cached hash so that hashCode, equals and compareTo
 * match the current fields.
 */
package com.tormevo.slipreader;

public final class Comparator implements Comparable
{
    private int productId;
    private int skuId;
    private int version;
    /**
     * Written only by set, together with the three fields, so the cached value and the fields stay
     * in step.
     */
    private int  hashCode;
    public Comparator()
    {
        this(0,0,0);
    }
    public Comparator(int productId,int skuId)
    {
        this(productId,skuId,0);
    }
    public Comparator(int productId,int skuId,int version)
    {
        set(productId,skuId,version);
    }
    public Comparator set(int productId,int skuId,int version)
    {
        this.productId = productId;
        this.skuId = skuId;
        this.version = version;
        // For productId 5, skuId 1 and version 2 this gives 5 ^ 65536 ^ 8192 = 73733, because no
        // two of these terms share a bit.
        this.hashCode = this.productId ^ (this.skuId << 16) ^ (version << 12);
        return this;
    }
    public Comparator set(int productId,int skuId)
    {
        return set(productId,skuId,0);
    }
    public int getProductId()
    {
        return this.productId;
    }
    public int getSkuId()
    {
        return this.skuId;
    }
    public int getVersion()
    {
        return this.version;
    }
    public int hashCode()
    {
        return this.hashCode;
    }
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other instanceof Comparator)
        {
            Comparator otherKey = (Comparator)other;
            // The cached hash is compared first as a cheap early exit; equal fields always give
            // equal hashes, so this check never rejects a matching key.
            return otherKey.hashCode == this.hashCode &&  otherKey.productId == this.productId && 
                    otherKey.skuId == this.skuId && otherKey.version == this.version;
        }
        return false;
    }
    public int compareTo(Object other)
    {
        Comparator otherKey = (Comparator)other;
        // Ordering is by productId, then skuId, then version, and the sign of the first nonzero
        // difference decides; any argument that is not a Comparator causes a ClassCastException at
        // the cast.
        int diff = this.productId - otherKey.productId;
        if(diff == 0)
        {
            diff = this.skuId - otherKey.skuId;
            if(diff == 0)
            {
                diff = this.version - otherKey.version;
            }
        }
        return diff ;
    }

}
