/*
 * Checks how Variant converts values between types, refuses text that does not parse, orders nulls
 * and numbers of different types, and how a Coercer applies overrides only to the columns in its
 * range.
 */
package com.borland.dx.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

/** The conversion and comparison rules that every stored and read value goes through. */
public class VariantTest {

  private static Variant of(Object value, int type) {
    Variant v = new Variant();
    // setAsObject converts the given value to the target type, so "42" as INT reads back as 42.
    v.setAsObject(value, type);
    return v;
  }

  @Test
  public void conversionsBetweenTypes() {
    assertEquals(42, of("42", Variant.INT).getInt());
    assertEquals("42", of(Integer.valueOf(42), Variant.STRING).getString());
    assertEquals(new BigDecimal("2.5"), of(Double.valueOf(2.5), Variant.BIGDECIMAL).getBigDecimal());
    assertEquals(7L, of(Short.valueOf((short) 7), Variant.LONG).getLong());
    assertTrue(of("true", Variant.BOOLEAN).getBoolean());
    Variant target = new Variant();
    target.setInt(0);
    Variant source = new Variant();
    source.setString("17");
    // The target keeps its INT type, and the source's text "17" is converted into it.
    target.setAsVariant(source);
    assertEquals(Variant.INT, target.getType());
    assertEquals(17, target.getInt());
  }

  @Test
  public void badTextIsRefused() {
    try {
      new Variant().setFromString(Variant.INT, "forty");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void nullsAndMixedTypes() {
    Variant nul = of(null, Variant.INT);
    assertTrue(nul.isAssignedNull());
    // An assigned null sorts before any value, even -5.
    assertTrue(nul.compareTo(of(Integer.valueOf(-5), Variant.INT)) < 0);
    // An assigned null compares equal to a Variant that has never been set.
    assertEquals(0, nul.compareTo(new Variant()));
    // The comparison works across numeric types, so INT 3 equals DOUBLE 3.0.
    assertEquals(0, of(Integer.valueOf(3), Variant.INT).compareTo(of(Double.valueOf(3.0), Variant.DOUBLE)));
    assertTrue(of(Long.valueOf(10), Variant.LONG).compareTo(of(new BigDecimal("9.99"), Variant.BIGDECIMAL)) > 0);
    assertNotEquals(of("a", Variant.STRING), of("b", Variant.STRING));
  }

  @Test
  public void coercerWritesOnlyItsRange() {
    Column[] columns = {new Column("A", "A", Variant.INT), new Column("B", "B", Variant.INT)};
    columns[0].ordinal = 0;
    columns[1].ordinal = 1;
    Variant[] overrides = {new Variant(), new Variant()};
    overrides[0].setString("5");
    overrides[1].setString("6");
    Variant[] row = {new Variant(), new Variant()};
    row[0].setInt(1);
    row[1].setInt(2);
    // With arguments 0 and 1, only row[0] takes its override value 5, while row[1] keeps its 2.
    new Coercer(null, overrides, 0, 1).coerceToColumn(columns, row);
    assertEquals(5, row[0].getInt());
    assertEquals(2, row[1].getInt());
  }
}
