package net.valrario.util;

import java.lang.reflect.Array;

/**
 * Static array helpers. New arrays have the runtime component type of
 * the array given, so a result may be cast back to that type.
 */
public final class ArrayUtil {

  private ArrayUtil() {}

  /** The elements of a followed by those of b. */
  public static String[] cat(String[] a, String[] b) {
    return (String[])cat((Object[])a,(Object[])b);
  }

  /** The elements of a followed by those of b, in an array of a's type. */
  public static Object[] cat(Object[] a, Object[] b) {
    Object[] r=(Object[])Array.newInstance(a.getClass().getComponentType(),
        a.length+b.length);
    System.arraycopy(a,0,r,0,a.length);
    System.arraycopy(b,0,r,a.length,b.length);
    return r;
  }

  /** All elements of the rows of aa, row by row. */
  public static Object[] arrayToList(Object[][] aa) {
    int n=0;
    for (int i=0; i<aa.length; i++)
      n+=aa[i].length;
    Object[] r=new Object[n];
    n=0;
    for (int i=0; i<aa.length; i++) {
      System.arraycopy(aa[i],0,r,n,aa[i].length);
      n+=aa[i].length;
    }
    return r;
  }

  /** True if a holds an element equal to o; false for a null array. */
  public static boolean contains(Object[] a, Object o) {
    if (a==null)
      return false;
    for (int i=0; i<a.length; i++) {
      if (o.equals(a[i]))
        return true;
    }
    return false;
  }

  /** The non-null elements of a, in order, in an array of a's type. */
  public static Object[] removeNulls(Object[] a) {
    int n=0;
    for (int i=0; i<a.length; i++) {
      if (a[i]!=null)
        n++;
    }
    Object[] r=(Object[])Array.newInstance(a.getClass().getComponentType(),n);
    n=0;
    for (int i=0; i<a.length; i++) {
      if (a[i]!=null)
        r[n++]=a[i];
    }
    return r;
  }

}
