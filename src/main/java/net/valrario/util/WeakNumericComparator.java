package net.valrario.util;

import java.util.Comparator;

/**
 * Orders null first, then numbers and numeric strings by value, then
 * everything else by its string form. So "2" comes before "10".
 */
public class WeakNumericComparator implements Comparator {

  public int compare(Object a, Object b) {
    if (a==null || b==null)
      return (a==null?0:1)-(b==null?0:1);
    Double da=toNumber(a);
    Double db=toNumber(b);
    if (da!=null && db!=null)
      return da.compareTo(db);
    if (da!=null || db!=null)
      return (da==null)?1:-1;
    return a.toString().compareTo(b.toString());
  }

  /** The numeric value of o, or null if it is not a number. */
  private static Double toNumber(Object o) {
    if (o instanceof Number)
      return new Double(((Number)o).doubleValue());
    try {
      return Double.valueOf(o.toString());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

}
