package net.valrario.util;

/** Class loading helpers. */
public final class ClassUtil {

  private ClassUtil() {}

  /**
   * Create an object of the named class with its no-arg constructor.
   * @param required The class or interface the named class must extend or implement.
   */
  public static Object newInstance(String className, Class required) {
    try {
      Class c=Class.forName(className);
      if (required.isAssignableFrom(c))
        return c.newInstance();
    } catch (Exception ex) {
      throw new MoreException(ex,"Can't create "+className);
    }
    throw new ClassCastException(className+" is not a "+required.getName());
  }

}
