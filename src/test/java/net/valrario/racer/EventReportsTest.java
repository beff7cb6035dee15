/*
 * Tests report generation on the meet built by MeetTestBase. Before each test, the setup scores
 * the three races of event V1 and routes shown report HTML into the inherited reports list. It
 * then builds an EventReports panel whose selected event is fixed to V1. Each test either drives
 * the panel's fields and generate call through generate, reading back the newest shown HTML or the
 * files written under the web folder, or calls ResourceReport directly with Items of filter values
 * and operators. Results are checked by substring and by counting markers.
 */
package net.valrario.racer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.swing.ProgressMonitor;

import net.valrario.progression.Progression;
import net.valrario.util.Items;

import org.junit.Before;
import org.junit.Test;

/** The reports of EventReports' panel, the web reports and resource reports. Needs a display. */
public class EventReportsTest extends MeetTestBase {

  /**
   * Panel under test, built anew by openPanel before each test.
   */
  private EventReports er;

  /** The progression of event V1, named D in the test resources. */
  public static class Described extends Progression {
    /**
     * Returns two lines split by a newline; the Lanes check expects the report to print it as a br
     * tag followed by the newline, for example Round 1 of V1 and then the first two go on.
     */
    public String getDescription(String eventId, int round) {
      return "Round "+round+" of "+eventId+":\nthe first two go on";
    }
  }

  @Before
  public void openPanel() throws Exception {
    // Scoring first stores the places, score places and scores that the Progress, Results and
    // Awards checks read.
    score("R1");
    score("R2");
    score("R3");
    // Replaces the main window so every HTML passed to showReportHtml is appended to reports,
    // which report reads back.
    app.showReportsInList();
    // Creates an empty styles/plain.css under the HTML base directory; generate picks the second
    // style sheet entry, and the Progress check expects a link ending in styles/plain.css.
    new File(app.getHtmlBaseDirectory(),"styles").mkdirs();
    new FileWriter(new File(app.getHtmlBaseDirectory(),"styles/plain.css")).close();
    // The anonymous subclass pins the selected event to V1, so no list selection is needed.
    er=new EventReports(app) {
      public String getSelectedEventId() {
        return "V1";
      }
    };
    er.createEventReportsPanel();
    er.updateEventInfo(null);
  }

  /** Generate the report on the races of choice races, as the Generate button does. */
  private void generate(String report, int races, String paging, String annotation) {
    er.reportFormatField.setValue(report);
    // Indexes follow the five entries checked in the first test: 0 all races, 1 all heats, 2 R1, 3
    // R2, 4 R3.
    er.onRaceField.setSelectedIndex(races);
    er.pagingField.setValue(paging);
    er.annotationField.setValue(annotation);
    // Always the second style sheet entry.
    er.styleSheetField.setSelectedIndex(1);
    er.generateReport();
  }

  /**
   * Returns the last element of reports, so it assumes the report just generated was shown through
   * showReportHtml.
   */
  private String report(String report, int races, String paging, String annotation) {
    generate(report,races,paging,annotation);
    return (String)reports.lastElement();
  }

  /**
   * Counts matches of the regex part; limit -1 keeps trailing empty strings, so a match at the end
   * still counts: aba split on a gives three pieces, count 2.
   */
  private int count(String s, String part) {
    return s.split(part,-1).length-1;
  }

  /**
   * Reads a file under the meet's web folder site/ as text in the platform default charset.
   */
  private String read(String path) throws Exception {
    return new String(java.nio.file.Files.readAllBytes(new File(web(),path).toPath()));
  }

  @Test
  public void generateMakesEventAndRaceReports() throws Exception {
    // Registers progression D as the Described class through an extra resource file, then points
    // V1 at D and turns on the meet option that prints progression descriptions, which the Lanes
    // check relies on.
    File res=tmp.newFile("more.properties");
    FileWriter w=new FileWriter(res);
    w.write("progression.D.class="+Described.class.getName()+"\n");
    w.close();
    app.loadResourceProperties(res.getPath());
    dbh.executeUpdate("UPDATE Events SET progressionId='D' WHERE id='V1'");
    dbh.executeUpdate("INSERT INTO Options (name,value) VALUES"+
      " ('Meet.M1.Reports.ShowProgressionDescriptions','true')");

    assertEquals(5,er.onRaceField.getItemCount());  //all, all heats, R1, R2, R3
    // Results stored as 5123 and 5000 print as 51.23 and 50.00 in Ann Lee's R1 and R3 cells.
    String h=report("Progress",0,"single","");
    assertTrue(h,h.contains(
      "<td>Lee, Ann</td><td>OWL</td><td>1/1 51.23 (1)</td><td>1/1 50.00 (2)</td>"));
    assertTrue(h.contains("styles/plain.css\">"));
    // Cy Poe of the non-scoring Hawks is still listed among the entries.
    h=report("Entries",0,"single","Official");
    assertTrue(h,h.contains("<td>Poe, Cy</td><td>HWK</td></tr>"));
    // Lanes of R1: Cy Poe in lane 3, with V1's description and the Preliminary annotation printed.
    h=report("Lanes",2,"single","Preliminary");
    assertTrue(h,h.contains("<td>3</td><td>Cy Poe</td><td>HWK</td>"));
    assertTrue(h.contains("Round 1 of V1:<br>\nthe first two go on"));
    assertTrue(h.contains("Preliminary printed"));
    // Results over all races: Bo Kim ties at 5200 in R1 and shows place 2; R2's only lane shows
    // DQ; R3 shows Ann Lee with place 2 and score place 1.
    h=report("Results",0,"single","");
    assertTrue(h,h.contains("<tr><td>2</td><td>2</td><td>Bo Kim</td><td>OWL</td><td>52.00</td>"));
    assertTrue(h.contains("<tr><td>DQ</td><td>1</td><td>Di Ray</td>"));  //R2
    assertTrue(h.contains("<tr><td>2</td><td>1</td><td>1</td><td>Ann Lee</td>"));  //R3: both places
    // Single paging gives two page breaks for three races, packed gives none and double gives one.
    assertEquals(2,count(h,"page-break"));
    assertEquals(0,count(report("Results",0,"packed",""),"page-break"));
    assertEquals(1,count(report("Results",0,"double",""),"page-break"));
    // All heats means R1 and R2 only, so two rules appear and nothing from the final.
    h=report("Results",1,"paged","");
    assertEquals(2,count(h,"<hr>"));
    assertFalse(h.contains("Final"));
    // Awards for R3 list both Ann Lee and Cy Poe, whose team is non-scoring, at 1.
    h=report("Awards",4,"single","");
    assertTrue(h,h.contains("<td>1</td><td>Ann Lee</td><td>OWL</td><td>50.00</td>"));
    assertTrue(h.contains("<td>1</td><td>Cy Poe</td><td>HWK</td><td>49.00</td>"));  //non-scoring
    // With R3 moved to the Heat stage, the Progress report is expected to carry two Heat headers.
    dbh.executeUpdate("UPDATE Races SET stageId='S1' WHERE id='R3'");
    assertEquals(2,count(report("Progress",0,"single",""),"<th>Heat</th>"));
  }

  @Test
  public void webReportsWriteRacePagesPhFilesAndIndexes() throws Exception {
    generate("WebLanesByRace",0,"single","");
    // Index 3 is R2, so the level page holds R2's anchor and its DQ row.
    generate("WebResultsByLevel",3,"single","");
    // Each race yields a page named by its race id and a .ph file whose name ends in the race id;
    // sorting makes the listing order fixed for the comparison.
    String[] files=new File(web(),"lanesByRace").list();
    Arrays.sort(files);
    assertEquals("[B00001R1.ph, B00002R2.ph, B00003R3.ph, R1.html, R2.html, R3.html, index.html]",
      Arrays.asList(files).toString());
    assertTrue(read("lanesByRace/R3.html").contains("<td>4</td><td>Di Ray</td>"));
    String h=read("lanesByRace/index.html");
    assertTrue(h,h.contains("<a href=\"R2.html\">Event 1 Girls Junior 100 m, Heat 2, race 2</a>"));
    // The race index lists R1, R2 and R3 in race order.
    assertTrue(h.indexOf("R1.html")<h.indexOf("R2.html"));
    assertTrue(h.indexOf("R2.html")<h.indexOf("R3.html"));
    // The top-level index of the web folder links each report folder's own index.
    h=read("index.html");
    assertTrue(h,h.contains("<h1>Spring Meet</h1><ul>\n<li><a href=\"lanesByRace/index.html\">"+
      "Lanes by race</a></li>\n<li><a href=\"resultsByLevel/index.html\">"));
    h=read("resultsByLevel/Junior.html");
    assertTrue(h,h.contains("<a name=\"R2\"></a>"));
    assertTrue(h.contains("<tr><td>DQ</td><td>1</td><td>Di Ray</td>"));
    h=read("resultsByLevel/index.html");
    assertTrue(h,h.contains("<a href=\"Junior.html\">Junior</a>"));
    assertTrue(h.contains("<tr><td>OWL</td><td>Owls</td></tr>"));
  }

  @Test
  public void resourceReportsFollowTheirResources() throws Exception {
    // A parentless monitor with range 0 to 1, passed to generate for progress.
    ProgressMonitor pm=new ProgressMonitor(null,"",null,0,1);
    Items items=new Items();
    // items holds the field values and ops the operators under the same keys; eventId = V2 keeps
    // only the relay's four entries, giving four rows.
    items.addItem("eventId","V2");
    Items ops=new Items();
    ops.addItem("eventId","=");
    String h=new ResourceReport(app,dbh).generate(pm,"EventEntries",items,ops,
      new ReportOptions(app,"",RaceInfo.RACE_REPORT_SINGLE));
    assertTrue(h,h.contains("<tr class=\"row0\"><td>2</td><td>Fox, Ed</td><td>OWL</td></tr>"+
      "<tr class=\"row1\"><td>2</td><td>Kim, Bo</td><td>OWL</td></tr>"));
    assertEquals(4,count(h,"<tr"));
    // Single paging ends the report with a page break after the closing html tag.
    assertTrue(h.endsWith("</html><div style=\"page-break-before: always\"></div>"));
    items=new Items();
    items.addItem("teamId","T1");  //no where.teamId resource: no condition
    ops=new Items();
    ops.addItem("teamId","=");
    h=new ResourceReport(app,dbh).generate(pm,"EventEntries",items,ops,
      new ReportOptions(app,"",RaceInfo.RACE_REPORT_SINGLE));
    // Without a condition, all nine entries, five of V1 and four of V2, give nine rows.
    assertEquals(9,count(h,"<tr"));

    items=new Items();
    items.addItem("meetId","M1");
    ops=new Items();
    ops.addItem("meetId","=");
    // Packed web report by race; R4 is the relay, so both members of group A share one cell, and
    // the top index gains a link to the new folder.
    new ResourceReport(app,dbh).generate(pm,"WebResultsByRace",items,ops,
      new ReportOptions(app,"",RaceInfo.RACE_REPORT_PACKED));
    assertTrue(read("resultsByRace/R4.html").contains("<td>Ann Lee<br>Bo Kim</td>"));
    assertTrue(read("index.html").contains("resultsByRace/index.html"));
  }
}
