package net.valrario.swing;

import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.valrario.util.ExceptionHandler;
import net.valrario.util.ResourceSource;
import net.valrario.util.UserException;

/**
 * A JFrame with file and error dialogs. As the ExceptionHandler of its
 * actions it shows a wait cursor while an action runs and reports its
 * exceptions in a dialog.
 */
public class JsFrame extends JFrame implements ExceptionHandler {

  private ResourceSource res;
  private boolean debugUserExceptions;

  public JsFrame() {
  }

  public JsFrame(String title) {
    super(title);
  }

  /** Set the source of the dialog texts; without one they are in English. */
  public void setResourceSource(ResourceSource res) {
    this.res=res;
  }

  /** Make closing the window call processClose instead of hiding it. */
  protected void addWindowListener() {
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent ev) {
	processClose();
      }
    });
  }

  /** Called when the user closes the window. The default disposes of it. */
  protected void processClose() {
    dispose();
  }

  /** Show full traces for UserExceptions too, not only their messages. */
  public void setDebugUserExceptions(boolean debug) {
    debugUserExceptions=debug;
  }

  /** Ask for a directory, starting at dir. Returns its path, or null when cancelled. */
  public String selectDirectory(String dir, String title, String approveText) {
    File f=choose(title,new File(dir),JFileChooser.DIRECTORIES_ONLY,
		  JFileChooser.OPEN_DIALOG,approveText);
    return f==null ? null : f.toString();
  }

  /** Ask for a file to write. Returns null when cancelled. */
  public File fileSaveDialog(String prompt, File dflt) {
    return choose(prompt,dflt,JFileChooser.FILES_ONLY,JFileChooser.SAVE_DIALOG,null);
  }

  /** Ask for a file to write, starting from the path dflt, which may be null. */
  public File fileSaveDialog(String prompt, String dflt) {
    return fileSaveDialog(prompt,dflt==null ? null : new File(dflt));
  }

  /** Ask for a file to read. Returns null when cancelled. */
  public File fileOpenDialog(String prompt, File dflt) {
    return choose(prompt,dflt,JFileChooser.FILES_ONLY,JFileChooser.OPEN_DIALOG,null);
  }

  /** Ask for a directory to write into, starting from the path dflt, which may be null. */
  public File directorySaveDialog(String prompt, String dflt) {
    return choose(prompt,dflt==null ? null : new File(dflt),
		  JFileChooser.DIRECTORIES_ONLY,JFileChooser.SAVE_DIALOG,null);
  }

  private File choose(String title, File dflt, int selectionMode, int type,
			String approveText) {
    JFileChooser fc=new JFileChooser();
    fc.setDialogTitle(title);
    fc.setFileSelectionMode(selectionMode);
    fc.setDialogType(type);
    if (dflt!=null)
      fc.setSelectedFile(dflt);
    // A null approveText keeps the button text of the dialog type.
    if (fc.showDialog(this,approveText)!=JFileChooser.APPROVE_OPTION)
      return null;
    return fc.getSelectedFile();
  }

  /** Open a writer on the file, or show the error and return null. */
  public PrintWriter getPrintWriterFor(File f) {
    try {
      return new PrintWriter(new FileWriter(f));
    } catch (IOException ex) {
      errorDialog(ex.getMessage());
      return null;
    }
  }

  public void errorDialog(String msg) {
    showError(msg);
  }

  /** Show a UserException's message, or the stack trace of anything else. */
  public void exceptionDialog(Throwable th) {
    if (th instanceof UserException && !debugUserExceptions) {
      showError(th.getMessage());
      return;
    }
    StringWriter sw=new StringWriter();
    th.printStackTrace(new PrintWriter(sw));
    JTextArea text=new JTextArea(sw.toString(),15,70);
    text.setEditable(false);
    text.setCaretPosition(0);
    showError(new JScrollPane(text));
  }

  private void showError(Object message) {
    String title=res==null ? "Error" : res.getResourceString("dialog.Error.title");
    JOptionPane.showMessageDialog(this,message,title,JOptionPane.ERROR_MESSAGE);
  }

  //ExceptionHandler interface
  public void beforeAction(Object source) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public void afterAction(Object source) {
    setCursor(Cursor.getDefaultCursor());
  }

  public void handleException(Object source, Exception ex) {
    afterAction(source);
    exceptionDialog(ex);
  }

}
