/*
 * Checks that OptionParser passes each option the number of following arguments set in its Option
 * constructor, taking them even when they look like options. An unknown option raises
 * UserException with its text built from the ResourceSource, after the options before it have
 * already run.
 */
package net.valrario.util;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class OptionParserTest {

  /** Returns the resource name followed by its arguments. */
  static class Res implements ResourceSource {
    /**
     * Echoes the resource name and first argument, so expected messages can be written as plain
     * text.
     */
    public String getResourceString(String name) {
      return name;
    }
    public String getResourceFormatted(String name, Object arg) {
      return name+" "+arg;
    }
    public String getResourceFormatted(String name, Object[] args) {
      return name+" "+args[0];
    }
  }

  /**
   * JUnit makes a new instance for each test, so the record of actions starts empty each time.
   */
  final Vector calls=new Vector();

  OptionParser newParser() {
    OptionParser p=new OptionParser(new Res());
    p.addOption(new Option("-debug") {
      public void action(String[] args) {
        calls.addElement("debug "+args.length);
      }
    });
    p.addOption(new Option("-db",1) {
      public void action(String[] args) {
        calls.addElement("db "+args[0]);
      }
    });
    return p;
  }

  @Test
  public void optionArgumentsAreConsumed() {
    // "-db" takes the first "-debug" as its argument, so only the second runs as an option, with 0
    // arguments.
    newParser().parseOptions(new String[] {"-db","-debug","-debug"});
    assertEquals("[db -debug, debug 0]",calls.toString());
  }

  @Test
  public void unknownOptionIsRejected() {
    try {
      newParser().parseOptions(new String[] {"-debug","-setDefaultDB","x"});
      fail();
    } catch (UserException ex) {
      assertEquals("error.UnknownOption -setDefaultDB",ex.getMessage());
    }
    assertEquals("[debug 0]",calls.toString());
  }

}
