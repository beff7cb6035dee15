package net.valrario.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** File helpers. */
public final class FileUtil {

  private FileUtil() {}

  /**
   * Open a writer on a new file. An existing file is first renamed to the
   * same name plus ".bak", replacing any older backup.
   */
  public static PrintWriter bakPrintWriterFor(File f) {
    if (f.exists()) {
      File bak=new File(f.getPath()+".bak");
      bak.delete();
      f.renameTo(bak);
    }
    try {
      return new PrintWriter(new FileWriter(f));
    } catch (IOException ex) {
      throw new MoreException(ex);
    }
  }

}
