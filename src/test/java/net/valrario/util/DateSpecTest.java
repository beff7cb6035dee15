/*
 * Checks that DateSpec keeps empty, year-only, year-month and full dates unchanged through parse
 * and toString. Unpadded or out-of-range months, impossible leap days, other separators and
 * non-digits throw IllegalArgumentException.
 */
package net.valrario.util;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

public class DateSpecTest {

  @Test
  public void partialDatesRoundTrip() {
    String[] specs={"","1987","1987-04","2004-02-29"};
    for (int i=0; i<specs.length; i++)
      assertEquals(specs[i],new DateSpec(specs[i]).toString());
    // GregorianCalendar months count from 0, so 6 is July.
    assertEquals("2003-07-05",
      new DateSpec(new GregorianCalendar(2003,6,5).getTime()).toString());
  }

  @Test
  public void badSpecsThrow() {
    String[] bad={"1987-4","1987-13","2003-02-29","1987/04","198x"};
    for (int i=0; i<bad.length; i++) {
      try {
        new DateSpec(bad[i]);
        fail(bad[i]);
      } catch (IllegalArgumentException ex) {
      }
    }
  }

}
