package net.valrario.util;

import java.util.Vector;

/**
 * Static String helpers.
 */
public final class StringUtil {

  private StringUtil() {}

  /** Split s at each sep, keeping empty tokens. */
  public static String[] toArray(String s, char sep) {
    return toArray(s,sep,false);
  }

  /**
   * Split s at each sep. Tokens are not trimmed.
   * @param skipEmpty True to drop empty tokens, so "" gives an empty array.
   */
  public static String[] toArray(String s, char sep, boolean skipEmpty) {
    Vector v=new Vector();
    int start=0;
    while (true) {
      int end=s.indexOf(sep,start);
      String t=(end<0)?s.substring(start):s.substring(start,end);
      if (!skipEmpty || t.length()>0)
        v.addElement(t);
      if (end<0)
        break;
      start=end+1;
    }
    String[] a=new String[v.size()];
    v.copyInto(a);
    return a;
  }

  /** Join the elements of a with sep between them. */
  public static String toString(Object[] a, String sep) {
    StringBuffer sb=new StringBuffer();
    for (int i=0; i<a.length; i++) {
      if (i>0)
        sb.append(sep);
      sb.append(a[i]);
    }
    return sb.toString();
  }

  /**
   * In a MessageFormat string, replace each field name, as in {name} or
   * {name,number}, by its index in names. Unknown names and quoted text
   * are left as they are.
   */
  public static String mapFieldNamesToNumbers(String fmt, String[] names) {
    StringBuffer sb=new StringBuffer();
    boolean quoted=false;
    int i=0;
    while (i<fmt.length()) {
      char c=fmt.charAt(i++);
      sb.append(c);
      if (c=='\'')
        quoted=!quoted;
      if (c!='{' || quoted)
        continue;
      int end=i;
      while (end<fmt.length() && fmt.charAt(end)!='}' && fmt.charAt(end)!=',')
        end++;
      String name=fmt.substring(i,end);
      for (int n=0; n<names.length; n++) {
        if (names[n].equals(name)) {
          sb.append(n);
          i=end;
          break;
        }
      }
    }
    return sb.toString();
  }

}
