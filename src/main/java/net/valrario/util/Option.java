package net.valrario.util;

/**
 * A command-line option for OptionParser. Subclasses implement action,
 * which the parser calls with the option's arguments.
 */
public abstract class Option {

  private String name;
  private int argCount;

  /** An option with no arguments. The name includes its dash, like "-help". */
  public Option(String name) {
    this(name,0);
  }

  public Option(String name, int argCount) {
    this.name=name;
    this.argCount=argCount;
  }

  public String getName() {
    return name;
  }

  public int getArgCount() {
    return argCount;
  }

  /** Called during parsing with the argCount words that follow the option. */
  public abstract void action(String[] args);

}
