package net.valrario.racer;

import net.valrario.dbgui.App;
import net.valrario.util.Items;

/**
 * The options of a report being generated. Its String items, annotation
 * and styleSheet, are the context of the report resources; the paging
 * style is the Integer item paging.
 */
public class ReportOptions extends Items {

  public ReportOptions(App app, String annotation, int pagingStyle) {
    setValue("annotation",annotation);
    setValue("paging",new Integer(pagingStyle));
  }

  /** Set the style sheet, a name from ReportStyle.getReportStyles. */
  public void setStyleSheet(String styleSheetName) {
    setValue("styleSheet",styleSheetName);
  }

  public String getAnnotation() {
    return (String)getValue("annotation");
  }

  /** One of RaceInfo.RACE_REPORT_SINGLE, DOUBLE, PAGED or PACKED. */
  public int getPagingStyle() {
    return ((Integer)getValue("paging")).intValue();
  }

}
