package net.valrario.dbgui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs App as a user does, on a database in a temp folder with ThingsModule, and answers its
 * dialogs. Needs a display.
 */
public abstract class GuiTestBase {

  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();
  @Rule
  public Timeout timeout=Timeout.seconds(120);

  protected App app;
  protected Vector apps=new Vector();
  protected String resources;  //a file of user resources for the next start, or null
  private Thread runner;
  private boolean result;
  private Throwable error;

  @After
  public void tearDown() {
    Window[] w=Window.getWindows();
    for (int i=0; i<w.length; i++)
      w[i].dispose();
    for (int i=0; i<apps.size(); i++)
      ((App)apps.elementAt(i)).closeDatabase();
    System.clearProperty("VALRARIO_MODULES");
  }

  protected String dbDir() {
    return tmp.getRoot().getPath()+"/db";
  }

  /** Start App.doMainProcessing on the test database with the options; finish() ends it. */
  protected void start(String[] options) {
    final String[] args=new String[options.length+4];
    args[0]="-db";
    args[1]=dbDir();
    args[2]="-D";
    args[3]="VALRARIO_MODULES="+ThingsModule.class.getName();
    System.arraycopy(options,0,args,4,options.length);
    app=new App() {
      public String getInstallDirectory() {
        return tmp.getRoot().getPath();
      }
    };
    apps.addElement(app);
    if (resources!=null) {
      app.initResources();
      app.loadResourceProperties(resources);
    }
    run(new Runnable() {
      public void run() {
        result=app.doMainProcessing(args);
      }
    });
  }

  /** Run r on its own thread, so that the test can answer its dialogs; finish() ends it. */
  protected void run(final Runnable r) {
    error=null;
    runner=new Thread() {
      public void run() {
        try {
          r.run();
        } catch (Throwable th) {
          error=th;
        }
      }
    };
    runner.start();
  }

  /** Wait for the run, rethrow what it threw. @return What doMainProcessing returned. */
  protected boolean finish() throws Throwable {
    runner.join();
    if (error!=null)
      throw error;
    return result;
  }

  /** Open the main window on a new database, answering OK to the question to create it. */
  protected void openMainWindow() throws Throwable {
    start(new String[0]);
    click(dialog(),"OK");
    assertFalse(finish());
  }

  /** Wait for a dialog to show; fail if the run ends first. */
  protected JDialog dialog() throws Throwable {
    while (runner.isAlive()) {
      Window[] w=Window.getWindows();
      for (int i=0; i<w.length; i++) {
        if (w[i] instanceof JDialog && w[i].isShowing())
          return (JDialog)w[i];
      }
      Thread.sleep(50);
    }
    finish();
    fail("no dialog");
    return null;
  }

  /** Press the button with the label in the dialog, and wait for the dialog to close. */
  protected void click(final JDialog d, String label) throws Exception {
    final AbstractButton b=(AbstractButton)find(d,AbstractButton.class,label);
    assertNotNull(label+" in "+d.getTitle(),b);
    // A JOptionPane clears its value when its shown event comes: let that pass first.
    Thread.sleep(300);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
    while (d.isShowing())
      Thread.sleep(50);
  }

  /** The first component of the class in c, with the text if it is a button. */
  protected Component find(Container c, Class cl, String label) {
    for (int i=0; i<c.getComponentCount(); i++) {
      Component k=c.getComponent(i);
      if (cl.isInstance(k) && (label==null || label.equals(((AbstractButton)k).getText())))
        return k;
      if (k instanceof Container) {
        Component f=find((Container)k,cl,label);
        if (f!=null)
          return f;
      }
    }
    return null;
  }

  /** Run r on the event thread, as the buttons do, and wait for it; rethrow what it throws. */
  protected void onEdt(Runnable r) {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (InvocationTargetException ex) {
      if (ex.getCause() instanceof Error)
        throw (Error)ex.getCause();
      throw (RuntimeException)ex.getCause();
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }
}
