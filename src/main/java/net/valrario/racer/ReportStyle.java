package net.valrario.racer;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import net.valrario.dbgui.App;

/** The style sheets reports may link: the .css files in the styles folder of the html directory. */
public class ReportStyle {

  /**
   * Scan the styles folder now.
   * @return [0] the style sheet URLs, [1] their displays; the first choice is "", no style sheet.
   */
  public static String[][] getReportStyles(App app) {
    File dir=new File(app.getHtmlBaseDirectory(),"styles");
    String[] files=dir.list();
    if (files==null)
      files=new String[0];
    Arrays.sort(files);
    Vector names=new Vector();
    Vector displays=new Vector();
    names.addElement("");
    displays.addElement("");
    for (int i=0; i<files.length; i++) {
      if (files[i].endsWith(".css")) {
        names.addElement(new File(dir,files[i]).toURI().toString());
        displays.addElement(files[i].substring(0,files[i].length()-4));
      }
    }
    String[][] styles=new String[2][names.size()];
    names.copyInto(styles[0]);
    displays.copyInto(styles[1]);
    return styles;
  }

}
