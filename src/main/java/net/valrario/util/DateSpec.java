package net.valrario.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A date that may be partial: empty, "yyyy", "yyyy-mm" or "yyyy-mm-dd".
 * Public and Serializable with a public String constructor, because SQL
 * queries build DateSpec objects inside the database.
 */
public class DateSpec implements Serializable {

  private static ResourceSource res;

  /** The parts of the date; 0 when the part is not given. */
  private int year, month, day;

  /** Set the source of the bad-format message. */
  public static void initResources(ResourceSource rs) {
    res=rs;
  }

  /**
   * Parse a date specification. The empty string gives an empty DateSpec.
   * @throws IllegalArgumentException if s is not one of the allowed formats.
   */
  public DateSpec(String s) {
    int len=s.length();
    if (len==0)
      return;
    if (len!=4 && len!=7 && len!=10)
      throw badFormat(s);
    year=parsePart(s,0,4);
    if (year==0)
      throw badFormat(s);
    if (len>4) {
      if (s.charAt(4)!='-')
        throw badFormat(s);
      month=parsePart(s,5,7);
      if (month<1 || month>12)
        throw badFormat(s);
    }
    if (len>7) {
      if (s.charAt(7)!='-')
        throw badFormat(s);
      day=parsePart(s,8,10);
      Calendar cal=new GregorianCalendar(year,month-1,1);
      if (day<1 || day>cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        throw badFormat(s);
    }
  }

  /** A full year-month-day DateSpec for the given date. */
  public DateSpec(Date d) {
    Calendar cal=Calendar.getInstance();
    cal.setTime(d);
    year=cal.get(Calendar.YEAR);
    month=cal.get(Calendar.MONTH)+1;
    day=cal.get(Calendar.DAY_OF_MONTH);
  }

  /** Parse the digits from start up to end of s; anything else is a bad format. */
  private static int parsePart(String s, int start, int end) {
    int n=0;
    for (int i=start; i<end; i++) {
      char c=s.charAt(i);
      if (c<'0' || c>'9')
        throw badFormat(s);
      n=n*10+(c-'0');
    }
    return n;
  }

  private static IllegalArgumentException badFormat(String s) {
    String msg=(res==null)?"Bad date specification: "+s:
      res.getResourceFormatted("error.BadDateSpec",s);
    return new IllegalArgumentException(msg);
  }

  /** The stored form: "", "yyyy", "yyyy-mm" or "yyyy-mm-dd". */
  public String toString() {
    StringBuffer sb=new StringBuffer();
    if (year>0)
      pad(sb,year,4);
    if (month>0)
      pad(sb.append('-'),month,2);
    if (day>0)
      pad(sb.append('-'),day,2);
    return sb.toString();
  }

  private static void pad(StringBuffer sb, int n, int width) {
    String s=Integer.toString(n);
    for (int i=s.length(); i<width; i++)
      sb.append('0');
    sb.append(s);
  }

}
