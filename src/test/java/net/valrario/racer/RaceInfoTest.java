/*
 * Tests the scoring steps on MeetTestBase's meet by scoring single races and reading lane columns
 * back as space-separated text, where a null column reads as null. It also checks EventInfo's
 * counts and summaries for event V1 after adding an entry and clearing one lane.
 */
package net.valrario.racer;

import static org.junit.Assert.*;

import org.junit.Test;

/** The place and score rules of RaceInfo and ScoringRules, and EventInfo's summaries. */
public class RaceInfoTest extends MeetTestBase {

  private String places(String[] laneIds, String col) {
    StringBuffer sb=new StringBuffer();
    for (int i=0; i<laneIds.length; i++)
      sb.append(lane(laneIds[i],col)).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void tiesShareAPlaceAndAGroupIsOneFinisher() {
    score("R1");
    // R1's results 5123, 5200, 5200 and 5300 give 1 2 2 4: the tie shares place 2, and the next
    // place skips to 4.
    assertEquals("1 2 2 4",places(new String[] {"L11","L12","L13","L14"},"place"));
    score("R2");
    assertEquals("null",lane("L21","place"));  //the exception clears the place
    score("R4");
    // Group A's lanes share 6000 and group B's share 6100, so each group takes one place: 1 1 2 2.
    assertEquals("1 1 2 2",places(new String[] {"L41","L42","L43","L44"},"place"));
  }

  @Test
  public void scorePlacesSkipNonScoringTeamsOnlyInTheFirstFinal() {
    // Score places set beforehand are cleared when the heat R1 is scored.
    dbh.executeUpdate("UPDATE Lanes SET scorePlace=5 WHERE raceId='R1'");
    score("R1");
    assertEquals("null null null null",places(new String[] {"L11","L12","L13","L14"},"scorePlace"));
    score("R3");
    String[] r3={"L31","L32","L33","L34"};
    // Cy Poe is fastest but on the non-scoring Hawks, so he gets no score place and the others
    // move up: places 2 1 3 3 become score places 1, none, 2, 2, worth 10 and 8 points.
    assertEquals("2 1 3 3",places(r3,"place"));
    assertEquals("1 null 2 2",places(r3,"scorePlace"));
    assertEquals("10.0 null 8.0 8.0",places(r3,"score"));
  }

  @Test
  public void firstUnorderedTimeIsTheRowBeforeTheFirstFasterTime() {
    score("R1");
    RaceInfo ri=new RaceInfo(app,"R1");
    assertNull(ri.getFirstUnorderedTime());
    // Ann Lee's 5123 now carries place 3, below the 5200 at place 2, so that row is reported.
    dbh.executeUpdate("UPDATE Lanes SET place=3 WHERE id='L11'");
    Object[] row=ri.getFirstUnorderedTime();
    assertEquals("2 5200",row[0]+" "+row[1]);
  }

  @Test
  public void eventInfoSummarisesEntriesRacesAndLanes() {
    // A sixth entry without a lane, and lane L14 with no lane number or result, give one undrawn
    // lane and one lane without a result in round 1.
    dbh.executeUpdate("INSERT INTO Entries (id,personId,eventId) VALUES ('N6','P4','V1')");
    dbh.executeUpdate("UPDATE Lanes SET lane=NULL,result=NULL WHERE id='L14'");
    EventInfo ei=new EventInfo(app,"V1");
    assertEquals(6,ei.getEntriesCount());
    assertEquals(3,ei.getRacesCount());
    assertEquals(1,ei.getNeedDrawCount());
    assertEquals(1,ei.getNeedLaneAssignmentCount());
    assertEquals(4,ei.getFirstRoundLaneAssignmentCount());
    assertEquals(4,ei.getFirstRoundResultsCount());
    assertEquals("1 Girls Junior 100 m: 3 races (2 Heat, 1 Final) for 6 lanes",
      ei.getEventScheduleSummary());
    String status=ei.getEventStatus();
    assertTrue(status,status.startsWith("Event 1 Girls Junior 100 m of Spring Meet\n"+
      "6 individual entries; 0 entries in 0 groups\nRaces:\n"+
      "round 1 Heat 1: 4 lanes, 1 not drawn, 1 without result"));
    assertEquals(1,ei.getRoundSummary(1).getNeedResultCount());
  }
}
