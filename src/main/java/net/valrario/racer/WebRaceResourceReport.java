/*
 * Builds a race report by selecting the ids of races that match the query filters and passing them
 * to an EventReports instance, along with the query's meetId.
 */
package net.valrario.racer;

import javax.swing.ProgressMonitor;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.util.Items;

public class WebRaceResourceReport implements ResourceReportCustom {

  /**
   * Set on each generate call and read by the anonymous EventReports through getMeetId, so it
   * holds the most recent query's meet.
   */
  protected String meetId;

  public void generate(StringBuffer buf, final App app,
      ResourceReport resReport, String reportName, Items queryItems,
      Items queryOps, ProgressMonitor pm, ReportOptions context) {
    DatabaseHelper dbh = app.getDatabaseHelper();

    String where = resReport.getWhere(queryItems,queryOps);
    // Left joins keep races that lack an event, meet or stage.
    String source = "Races LEFT JOIN Events on Races.eventId=Events.id\n"+
      "LEFT JOIN Meets on Events.meetId=Meets.id\n"+
      "LEFT JOIN Stages on Races.stageId=Stages.id";
    String[] raceids = dbh.getStrings(source,"Races.id",where);
    meetId = (String)queryItems.getValue("meetId");

    EventReports evReports = new EventReports(app) {
        public String getMeetId() {
          return meetId;
        }
        public String getSelectedEventId() {
          return null;
        }
      };
    evReports.generateReport(reportName,raceids,context,pm);
  }

}
