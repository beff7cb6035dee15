/*
 * Checks that QuoteTokenizer returns commas and braces as tokens of their own, strips quotes and
 * undoes \" inside them, and reports through wasQuoted whether a token was quoted, so that ""
 * differs from nothing. It returns null at the end.
 */
package net.valrario.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuoteTokenizerTest {

  @Test
  public void quotedAndEmptyTokens() {
    QuoteTokenizer t=new QuoteTokenizer();
    t.setInput("null, \"a, b\",,\"\" {dt \"2001-02-03 04:05:06\"} \"x\\\"y\"");
    String[] tokens={"null",",","a, b",",",",","","{","dt","2001-02-03 04:05:06","}","x\"y"};
    boolean[] quoted={false,false,true,false,false,true,false,false,true,false,true};
    for (int i=0; i<tokens.length; i++) {
      assertEquals(tokens[i],t.nextToken());
      assertEquals(tokens[i],quoted[i],t.wasQuoted());
    }
    assertNull(t.nextToken());
  }

}
