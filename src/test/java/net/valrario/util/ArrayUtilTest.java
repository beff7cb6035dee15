/*
 * Checks that cat and removeNulls return arrays of the input's runtime type, keeping order and the
 * same elements, and that contains finds nothing in a null array.
 */
package net.valrario.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArrayUtilTest {

  @Test
  public void resultsKeepTheRuntimeType() {
    Object[] cols=new String[] {"a"};
    String[] s=(String[])ArrayUtil.cat(cols,new String[] {"b"});
    assertArrayEquals(new String[] {"a","b"},s);
    Object[][] rows={{"1"},null,{"2"}};
    Object[][] r=(Object[][])ArrayUtil.removeNulls(rows);
    assertEquals(2,r.length);
    assertSame(rows[2],r[1]);
    assertFalse(ArrayUtil.contains(null,"t.c"));
  }

}
