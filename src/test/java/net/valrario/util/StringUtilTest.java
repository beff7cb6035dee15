/*
 * Checks that mapFieldNamesToNumbers replaces {name} or {name,format} with the name's index in the
 * array, "where" becoming 1, and leaves unknown names and text in single quotes alone. Also checks
 * that toArray keeps empty tokens unless its flag asks to skip them.
 */
package net.valrario.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilTest {

  @Test
  public void fieldNamesBecomeIndexes() {
    String[] names={"condition","where","People.lastName"};
    assertEquals("SELECT x{1}{0} {2,number} {other} '{where}'",
      StringUtil.mapFieldNamesToNumbers(
        "SELECT x{where}{condition} {People.lastName,number} {other} '{where}'",names));
  }

  @Test
  public void toArrayKeepsOrSkipsEmptyTokens() {
    assertArrayEquals(new String[] {"","A","B"},StringUtil.toArray("|A|B",'|'));
    assertArrayEquals(new String[] {"3","5","7"},StringUtil.toArray("3  5 7 ",' ',true));
    assertEquals(0,StringUtil.toArray("",' ',true).length);
  }

}
