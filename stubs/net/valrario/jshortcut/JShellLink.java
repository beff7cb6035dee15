// Stand-in for JShortcut's net.valrario.jshortcut.JShellLink: the Windows special folders,
// here only "personal", which is the Documents folder in the user's home.
package net.valrario.jshortcut;

import java.io.File;

/** Finds the user's special folders. */
public class JShellLink {

  /** The path of the named special folder; only "personal" is known. */
  public static String getDirectory(String folderName) {
    if (!folderName.equals("personal"))
      throw new IllegalArgumentException("Unknown folder "+folderName);
    return System.getProperty("user.home")+File.separator+"Documents";
  }

}
