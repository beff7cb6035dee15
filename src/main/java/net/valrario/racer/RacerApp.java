package net.valrario.racer;

import net.valrario.dbgui.App;
import net.valrario.util.Items;

/** The meet program: App with the racer modules and options kept in the Options table. */
public class RacerApp extends App {

  public static void main(String[] args) {
    (new RacerApp()).doMain(args);
  }

  /** @return The value of the named row of the Options table, or null if there is none. */
  public String getOption(String name) {
    Items where=new Items();
    where.addItem("name",name);
    Object[][] rows=getDatabaseHelper().getRows("Options",new String[] {"value"},where);
    return (rows.length==0) ? null : (String)rows[0][0];
  }

  /** A meet option is the Options row named "Meet.(meetId).(optionName)".
   * @return Its value, or null if there is none. */
  public String getMeetOption(String meetId, String optionName) {
    return getOption("Meet."+meetId+"."+optionName);
  }
}
