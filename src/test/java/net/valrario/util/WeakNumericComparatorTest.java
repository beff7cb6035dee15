/*
 * Checks the order: null first, then numeric text and numbers by value ("2.5", 9, "10"), then
 * other strings by character, so "1a", "A", "b".
 */
package net.valrario.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class WeakNumericComparatorTest {

  @Test
  public void nullsThenNumbersByValueThenStrings() {
    Object[] a={"b","10",null,new Integer(9),"1a","2.5","A"};
    Arrays.sort(a,new WeakNumericComparator());
    assertEquals("[null, 2.5, 9, 10, 1a, A, b]",Arrays.asList(a).toString());
  }

}
