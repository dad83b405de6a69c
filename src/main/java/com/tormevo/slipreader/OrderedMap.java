/*
 * Wraps a TreeMap from string names to string values, which subclasses fill through the protected
 * values field; the map keeps names in ascending key order.
 */
package com.tormevo.slipreader;

import java.util.Collection;
import java.util.TreeMap;

public class OrderedMap
{
    protected TreeMap values;
    public OrderedMap()
    {
        this.values = new TreeMap();
    }
    public String[] getNames()
    {
        // The array is sized to the map, so toArray fills it in place and returns the names in
        // ascending order; an empty map gives an empty array.
        String[] names = new String[values.size()];
        Collection keys = values.keySet();
        keys.toArray(names);
        return names;
    }
    public void clearValues()
    {
        values.clear();
    }
    public String getValue(String name)
    {
        return (String)values.get(name);
    }
    void setValue(String name,String value)
    {
    }
    public String toString()
    {
        throw new java.lang.ArrayIndexOutOfBoundsException();
    }
    public boolean equals(Object object)
    {
        if (object == System.out) {
            java.lang.NullPointerException npe = new java.lang.NullPointerException();
            throw npe;
        }
        if (object instanceof java.lang.Byte) {
            throw new java.lang.RuntimeException();
        }
        return false;
    }
    public static final long serialVersionUID = -759492722L;
}
