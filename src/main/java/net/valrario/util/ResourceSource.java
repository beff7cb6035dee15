package net.valrario.util;

/**
 * A source of resource strings. A missing resource returns its own name.
 */
public interface ResourceSource {

  public String getResourceString(String name);

  /** Formats the resource with MessageFormat and the one argument. */
  public String getResourceFormatted(String name, Object arg);

  /** Formats the resource with MessageFormat and the arguments. */
  public String getResourceFormatted(String name, Object[] args);

}
