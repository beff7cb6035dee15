package net.valrario.util;

/**
 * A race result held as a whole number of hundredths of a second.
 * It displays as "s.hh", "m:ss.hh" or "h:mm:ss.hh", such as "9.05",
 * "1:05.23" or "1:00:00.00".
 */
public class Duration {

  protected long hundredths;

  public Duration(Number n) {
    hundredths=n.longValue();
  }

  public String toString() {
    long secs=hundredths/100;
    String s="."+pad(hundredths%100);
    if (secs<60)
      return secs+s;
    s=":"+pad(secs%60)+s;
    if (secs<3600)
      return secs/60+s;
    return secs/3600+":"+pad(secs/60%60)+s;
  }

  /** Two digits, with a leading zero if needed. */
  private static String pad(long n) {
    return (n<10)?"0"+n:""+n;
  }

}
