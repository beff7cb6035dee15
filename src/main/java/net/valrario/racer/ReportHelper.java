package net.valrario.racer;

import java.util.Date;

import net.valrario.dbgui.App;

/** The printed-on line of a report. */
public class ReportHelper {

  protected App app;
  protected Date datePrinted=new Date();

  public ReportHelper(App app) {
    this.app=app;
  }

  /** The time the report is made. */
  public Date getDatePrinted() {
    return datePrinted;
  }

  /** The printed-on line, led by the display of the annotation, if any. */
  public String getDatePrintedLine(String annotation) {
    String a="";
    if (annotation!=null && annotation.length()>0)
      a=app.getResourceString("ResRepTab.Annotation."+annotation+".display");
    return app.getResourceFormatted("module.RaceInfo.report.datePrintedLine",
      new Object[] {datePrinted,a});
  }

}
