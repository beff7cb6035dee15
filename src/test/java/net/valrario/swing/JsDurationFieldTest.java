/*
 * Checks that JsDurationField.parse reads each string Duration prints back to the same count of
 * hundredths. It also accepts shorter forms, such as "9.5" for 950 and "1:05" for 65 seconds, or
 * 6500. Negative, out-of-range, too precise or malformed text throws NumberFormatException.
 */
package net.valrario.swing;

import static org.junit.Assert.*;

import org.junit.Test;

import net.valrario.util.Duration;

public class JsDurationFieldTest {

  @Test
  public void parsesWhatDurationShows() {
    int[] values={905,6523,360000};
    for (int i=0; i<values.length; i++) {
      String s=new Duration(new Integer(values[i])).toString();
      assertEquals(s,new Integer(values[i]),JsDurationField.parse(s));
    }
    assertEquals(new Integer(950),JsDurationField.parse("9.5"));
    assertEquals(new Integer(6500),JsDurationField.parse("1:05"));
  }

  @Test
  public void rejectsBadText() {
    String[] bad={"-5.00","1:60.00","9.123","1:2:3:4","1:.5"};
    for (int i=0; i<bad.length; i++) {
      try {
        JsDurationField.parse(bad[i]);
        fail(bad[i]);
      } catch (NumberFormatException ex) {
      }
    }
  }

}
