package net.valrario.progression;

import net.valrario.dbgui.App;
import net.valrario.util.ClassUtil;

/** How the entries of an event move on from round to round. */
public abstract class Progression {

  protected App app;

  /**
   * The progression an event names by its progressionId: an instance of the class
   * that resource progression.&lt;progressionId&gt;.class names, or null if none is named.
   */
  public static Progression getProgression(App app, String progressionId) {
    String className=app.getResourceStringOrNull("progression."+progressionId+".class");
    if (className==null)
      return null;
    Progression p=(Progression)ClassUtil.newInstance(className,Progression.class);
    p.app=app;
    return p;
  }

  /** Describe how the given round of the event progresses, for race reports. */
  public abstract String getDescription(String eventId, int round);

}
