/*
 * Checks the text form of Items. Output of toStringNoBraces parses back to the same names and
 * values, even with commas, equals signs, quotes, backslashes or empty strings, and the Integer
 * comes back as "2". A bare name reads as "" and a missing one as null. setValue replaces a value
 * in place or appends a new name.
 */
package net.valrario.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest {

  @Test
  public void textFormRoundTrips() {
    Items items=new Items();
    items.addItem("plan","a,b=c");
    items.addItem("round",new Integer(2));
    items.addItem("note"," \"q\" \\ ");
    items.addItem("empty","");
    Items back=Items.parseItems(items.toStringNoBraces());
    assertArrayEquals(items.getNames(),back.getNames());
    assertArrayEquals(new Object[] {"a,b=c","2"," \"q\" \\ ",""},back.getValues());
  }

  @Test
  public void bareNameParsesToEmptyValue() {
    Items items=Items.parseItems("multipleFinals, nsProgMode=after");
    assertEquals("",items.getValue("multipleFinals"));
    assertEquals("after",items.getValue("nsProgMode"));
    assertNull(items.getValue("useExtraLanes"));
    assertEquals(0,Items.parseItems("").size());
  }

  @Test
  public void setValueReplacesOrAppends() {
    Items items=Items.parseItems("plan=A,round=1");
    items.setValue("plan","B");
    items.setValue("id","7");
    // A null array leaves the items as they were, as the expected string shows.
    items.setValues(null);
    assertEquals("plan=B,round=1,id=7",items.toStringNoBraces());
  }

}
