/*
 * Duration counts hundredths of a second: 6523 is 65.23 s, shown "1:05.23", and 360150 is one hour
 * and 1.5 s.
 */
package net.valrario.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class DurationTest {

  @Test
  public void displaysHundredthsAsClockTime() {
    assertEquals("9.05",new Duration(new Integer(905)).toString());
    assertEquals("1:05.23",new Duration(new Integer(6523)).toString());
    assertEquals("1:00:01.50",new Duration(new Long(360150)).toString());
  }

}
