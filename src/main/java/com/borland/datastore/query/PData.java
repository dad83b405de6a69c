package com.borland.datastore.query;

/**
 * The parameters of a statement as a client sees them: per parameter its Variant type, its mode
 * (1 in, 2 in and out, 4 out), precision, scale and the class name of an object parameter.
 */
public class PData {
  public byte[] types;
  public byte[] modes;
  public int[] precision;
  public int[] scales;
  public String[] objectTypenames;

  public PData(int count) {
    types = new byte[count];
    modes = new byte[count];
    precision = new int[count];
    scales = new int[count];
    objectTypenames = new String[count];
  }
}
