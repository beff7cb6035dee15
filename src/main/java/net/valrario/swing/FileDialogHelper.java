package net.valrario.swing;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/** A base class for helping do file dialogs and doing them. */
public abstract class FileDialogHelper {
  //Desired attributes for dialogs
  private JsFrame parent;
  private boolean saveP;
  private String prompt;
  private File lastFile;

  /** Initialize this FileDialogHelper.
   * @param aParent The component for the parent of any dialogs for this helper.
   * @param isSaveDialog True if we want a save dialog, false for an open dialog.
   * @param aPrompt The prompt for the dialog.
   */
  public FileDialogHelper(JsFrame aParent, boolean isSaveDialog,
        String aPrompt) {
    parent = aParent;
    saveP = isSaveDialog;
    setPrompt(aPrompt);
  }

  /** Set the prompt for this dialog. */
  public void setPrompt(String aPrompt) {
    prompt = aPrompt;
  }

  /** Do the dialog. */
  public boolean doDialog() {
    // True only when a file is chosen, a writer opens and action returns true.
    File f = showDialog();
    if (f==null)
      return false;
    PrintWriter pw = parent.getPrintWriterFor(f);
    if (pw==null)
      return false;
    boolean ok=false;
    try {
      ok = action(pw);
    } finally {
      // Closed even if action throws. A PrintWriter keeps its write and close errors to itself,
      // so checkError finds them; either returns false whatever action returned.
      try {
	pw.close();
	if (pw.checkError())
	  throw new IOException();
      } catch(Exception ex) {
	parent.errorDialog("Error closing output file "+f.toString());
	return false;
      }
    }
    return ok;
  }
  /** Show the file dialog which this helper manages. */
  public File showDialog() {
    File f = null;
    if (saveP)
      f = parent.fileSaveDialog(prompt,lastFile);
    else
      f = parent.fileOpenDialog(prompt,lastFile);
    // Stored even when null, so the next dialog starts without a previous file.
    lastFile = f;
    return f;
  }

  /** Carry out the action for this option. */
  public abstract boolean action(PrintWriter pw);

}
