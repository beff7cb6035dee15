package net.valrario.util;

import java.util.Vector;

/**
 * An ordered list of name/value pairs, readable by index or by name.
 * The text form is name=value pairs separated by commas, as in
 * "a=1,b,c=\"x,y\"". A name with no value parses to the value "".
 */
public class Items {

  protected Vector items=new Vector();

  public Items() {}

  /** Parse the text form written by toStringNoBraces. All values are Strings. */
  public static Items parseItems(String s) {
    Items items=new Items();
    int[] pos={0};
    int n=s.length();
    while (skipSpaces(s,pos)<n) {
      String name=readToken(s,pos,"=,");
      String value="";
      if (skipSpaces(s,pos)<n && s.charAt(pos[0])=='=') {
        pos[0]++;
        skipSpaces(s,pos);
        value=readToken(s,pos,",");
      }
      if (skipSpaces(s,pos)<n && s.charAt(pos[0])==',')
        pos[0]++;
      items.addItem(name,value);
    }
    return items;
  }

  private static int skipSpaces(String s, int[] pos) {
    while (pos[0]<s.length() && Character.isWhitespace(s.charAt(pos[0])))
      pos[0]++;
    return pos[0];
  }

  /** Read a quoted token, or a bare one ending before a char in stops. */
  private static String readToken(String s, int[] pos, String stops) {
    StringBuffer sb=new StringBuffer();
    int i=pos[0];
    if (i<s.length() && s.charAt(i)=='"') {
      // A backslash takes the next char as it is; the token ends at the closing quote.
      for (i++; i<s.length() && s.charAt(i)!='"'; i++) {
        if (s.charAt(i)=='\\' && i+1<s.length())
          i++;
        sb.append(s.charAt(i));
      }
      pos[0]=i+1;
      return sb.toString();
    }
    while (i<s.length() && stops.indexOf(s.charAt(i))<0)
      sb.append(s.charAt(i++));
    pos[0]=i;
    return sb.toString().trim();
  }

  /** Append an item, even if one with the same name exists. */
  public void addItem(String name, Object value) {
    items.addElement(new Item(name,value));
  }

  public int size() {
    return items.size();
  }

  public Item getItem(int n) {
    return (Item)items.elementAt(n);
  }

  public String getName(int n) {
    return getItem(n).name;
  }

  public Object getValue(int n) {
    return getItem(n).value;
  }

  /** The index of the named item, or -1. */
  protected int indexOf(String name) {
    for (int i=0; i<items.size(); i++) {
      if (getItem(i).name.equals(name))
        return i;
    }
    return -1;
  }

  /** The value of the named item, or null if there is none. */
  public Object getValue(String name) {
    int i=indexOf(name);
    return (i<0)?null:getItem(i).value;
  }

  public String[] getNames() {
    String[] names=new String[items.size()];
    for (int i=0; i<names.length; i++)
      names[i]=getName(i);
    return names;
  }

  public Object[] getValues() {
    Object[] values=new Object[items.size()];
    for (int i=0; i<values.length; i++)
      values[i]=getValue(i);
    return values;
  }

  /** Replace the value of the named item, or add the item if it is absent. */
  public void setValue(String name, Object value) {
    int i=indexOf(name);
    if (i<0)
      addItem(name,value);
    else
      getItem(i).value=value;
  }

  /** Set each item of more into this list; null does nothing. */
  public void setValues(Items more) {
    if (more==null)
      return;
    for (int i=0; i<more.size(); i++)
      setValue(more.getName(i),more.getValue(i));
  }

  public void removeItem(String name) {
    int i=indexOf(name);
    if (i>=0)
      items.removeElementAt(i);
  }

  /** The text form that parseItems reads; a null value is written as the bare name. */
  public String toStringNoBraces() {
    StringBuffer sb=new StringBuffer();
    for (int i=0; i<items.size(); i++) {
      if (i>0)
        sb.append(',');
      appendToken(sb,getName(i));
      Object v=getValue(i);
      if (v!=null) {
        sb.append('=');
        appendToken(sb,v.toString());
      }
    }
    return sb.toString();
  }

  /** Append s, quoted if it has a separator, a leading quote or edge spaces. */
  private static void appendToken(StringBuffer sb, String s) {
    boolean quote=s.length()>0 && (!s.trim().equals(s) || s.charAt(0)=='"');
    for (int i=0; i<s.length() && !quote; i++)
      quote=",=".indexOf(s.charAt(i))>=0;
    if (!quote) {
      sb.append(s);
      return;
    }
    sb.append('"');
    for (int i=0; i<s.length(); i++) {
      char c=s.charAt(i);
      if (c=='"' || c=='\\')
        sb.append('\\');
      sb.append(c);
    }
    sb.append('"');
  }

  public String toString() {
    return "{"+toStringNoBraces()+"}";
  }

}
