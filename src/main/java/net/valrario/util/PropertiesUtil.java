package net.valrario.util;

/** System property helpers. */
public final class PropertiesUtil {

  private PropertiesUtil() {}

  /**
   * Set a system property from "name=value", split at the first '='.
   * Without '=' the property is set to "", as java's own -Dname does.
   */
  public static void setSystemProperty(String nameEqualsValue) {
    int eq=nameEqualsValue.indexOf('=');
    if (eq<0)
      System.setProperty(nameEqualsValue,"");
    else
      System.setProperty(nameEqualsValue.substring(0,eq),nameEqualsValue.substring(eq+1));
  }

}
