/*
 * Lists a person's entries for the entries pages. The bean takes the current session's info when
 * it is built, and getPersonEntries uses that session's app and meet to build one EntryBean per
 * row.
 */
package net.valrario.racer.web;

import java.util.ArrayList;
import java.util.Collection;

import net.valrario.db.DatabaseHelper;
import net.valrario.racer.RacerApp;

/** The events of the session's meet, as the entries pages see them. */
public class EventsBean {
  private RacerSessionInfo sessionInfo;

  public EventsBean() {
    sessionInfo=RacerSessionInfo.getSessionInfo();
  }

  /** The unscratched entries of the person in the meet, by event number. */
  public Collection getPersonEntries(String personId) {
    RacerApp app=sessionInfo.getApp();
    DatabaseHelper dbh=app.getDatabaseHelper();
    // The event name column is an SQL expression read from a resource string, not a fixed column
    // name.
    String eventName=app.getResourceString("database.table.Events.eventName");
    String[] cols={"Events.number",eventName,"Competitions.groupSize",
      "Entries.group","Entries.alternate"};
    String table="Entries JOIN Events ON Entries.eventId=Events.id"+
      " LEFT JOIN Competitions ON Events.competitionId=Competitions.id"+
      " LEFT JOIN Levels ON Events.levelId=Levels.id"+
      " LEFT JOIN Genders ON Events.genderId=Genders.id";
    // COALESCE counts a null scratched flag as false, so an entry with no scratched value is still
    // listed.
    String where="Entries.personId=? AND Events.meetId=?"+
      " AND NOT COALESCE(Entries.scratched,false)";
    String sql=dbh.getQueryString(table,cols,where,"Events.number");
    Object[][] rows=dbh.getRows(sql,new Object[] {personId,sessionInfo.getMeetId()});
    ArrayList entries=new ArrayList();
    for (int i=0; i<rows.length; i++) {
      Object[] r=rows[i];
      // When the LEFT JOIN finds no competition, groupSize is null and becomes 0, which EntryBean
      // reads as an individual event.
      int groupSize=(r[2]==null) ? 0 : ((Number)r[2]).intValue();
      entries.add(new EntryBean(r[0],r[1],groupSize,(String)r[3],
        Boolean.TRUE.equals(r[4])));
    }
    return entries;
  }
}
