package net.valrario.dbgui;

import javax.swing.SwingUtilities;

/**
 * Runs a job in its own thread when asked from the event thread.
 * Subclasses override run() or run(Object[]); run() calls run(args).
 */
public class Worker implements Runnable {

  protected App app;
  protected Object[] args;

  public Worker(App app) {
    this(app,null);
  }

  public Worker(App app, Object[] args) {
    this.app=app;
    this.args=args;
  }

  /**
   * On the event thread, start a thread that calls run() and return true. Elsewhere return
   * false, and the caller does the work itself.
   */
  public boolean runOutsideEventThread() {
    if (!SwingUtilities.isEventDispatchThread())
      return false;
    new Thread() {
      public void run() {
        try {
          Worker.this.run();
        } catch (Throwable th) {
          // Nothing else catches in this thread, so the error goes to the main window.
          Top top=app.getTop();
          if (top!=null)
            top.exceptionDialog(th);
          else
            th.printStackTrace();
        }
      }
    }.start();
    return true;
  }

  public void run() {
    run(args);
  }

  /** Do the work with the arguments given to the constructor. */
  public void run(Object[] args) {}

}
