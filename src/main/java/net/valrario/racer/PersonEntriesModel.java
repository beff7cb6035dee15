package net.valrario.racer;

import java.util.Vector;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.dbgui.UniqueIdHelper;
import net.valrario.util.Items;
import net.valrario.util.MoreException;

/**
 * One person's entries in the events of one meet: a row per event, in event
 * number order, with whether the person is entered, as an alternate, in which group.
 * saveChanges writes the differences from an earlier copy to the Entries table.
 */
public class PersonEntriesModel implements Cloneable {

  /** Columns of events: the event, then what the filter and the labels show. */
  static final int ID=0, NUMBER=1, NAME=2, COMPETITION=3, LEVEL=4, GENDER=5, GROUP_SIZE=6;

  protected App app;
  protected String meetId;
  protected String personId;
  protected Object[][] events;
  protected String[] entryIds;  //the Entries.id of each row, null if none
  protected boolean[] entered;
  protected boolean[] alternates;
  protected String[] groups;
  protected Vector listeners=new Vector();

  /** Load the events of the meet and the person's entries in them. */
  public PersonEntriesModel(App app, String meetId, String personId) {
    this.app=app;
    this.meetId=meetId;
    this.personId=personId;
    DatabaseHelper dbh=app.getDatabaseHelper();
    events=dbh.getRows("SELECT Events.id,Events.number,Events.name,Competitions.name,Levels.name,"+
        "Genders.name,Competitions.groupSize FROM Events"+
        " LEFT JOIN Competitions ON Events.competitionId=Competitions.id"+
        " LEFT JOIN Levels ON Events.levelId=Levels.id"+
        " LEFT JOIN Genders ON Events.genderId=Genders.id"+
        " WHERE Events.meetId=? ORDER BY Events.number",new Object[] {meetId});
    int n=events.length;
    entryIds=new String[n];
    entered=new boolean[n];
    alternates=new boolean[n];
    groups=new String[n];
    Object[][] entries=dbh.getRows(
        "SELECT eventId,id,alternate,group FROM Entries WHERE personId=?",new Object[] {personId});
    for (int i=0; i<entries.length; i++) {
      for (int r=0; r<n; r++) {
        if (events[r][ID].equals(entries[i][0])) {
          entryIds[r]=(String)entries[i][1];
          entered[r]=true;
          alternates[r]=Boolean.TRUE.equals(entries[i][2]);
          groups[r]=(String)entries[i][3];
        }
      }
    }
  }

  /** A copy of the rows, with no listeners; changes to one do not reach the other. */
  public PersonEntriesModel cloneModel() {
    PersonEntriesModel m;
    try {
      m=(PersonEntriesModel)clone();
    } catch (CloneNotSupportedException ex) {
      throw new MoreException(ex);
    }
    m.entryIds=(String[])entryIds.clone();
    m.entered=(boolean[])entered.clone();
    m.alternates=(boolean[])alternates.clone();
    m.groups=(String[])groups.clone();
    m.listeners=new Vector();
    return m;
  }

  public int getRowCount() {
    return events.length;
  }

  public Object getEventNumberObj(int row) {
    return events[row][NUMBER];
  }

  /** Events.name, or if that is empty the level, gender and competition. */
  public Object getEventNameObj(int row) {
    Object name=events[row][NAME];
    if (name!=null && !name.equals(""))
      return name;
    StringBuffer sb=new StringBuffer();
    int[] cols={LEVEL,GENDER,COMPETITION};
    for (int i=0; i<cols.length; i++) {
      if (events[row][cols[i]]!=null)
        sb.append(sb.length()>0?" ":"").append(events[row][cols[i]]);
    }
    return sb.toString();
  }

  /** The value of a column of events, such as COMPETITION. */
  public Object getEventValue(int row, int col) {
    return events[row][col];
  }

  /** True if the competition is run in groups (groupSize above 0). */
  public boolean isGroupEvent(int row) {
    Number size=(Number)events[row][GROUP_SIZE];
    return size!=null && size.intValue()>0;
  }

  public boolean isEntered(int row) {
    return entered[row];
  }

  public void setEntered(int row, boolean isEntered) {
    entered[row]=isEntered;
    fireChanged(row);
  }

  public boolean isAlternate(int row) {
    return alternates[row];
  }

  public void setAlternate(int row, boolean alternate) {
    alternates[row]=alternate;
    fireChanged(row);
  }

  public String getGroup(int row) {
    return groups[row];
  }

  /** Blanks around the group are dropped; an empty group is none. */
  public void setGroup(int row, String group) {
    group=(group==null)?"":group.trim();
    groups[row]=group.equals("")?null:group;
    fireChanged(row);
  }

  /** @return The count of entries that are not alternates. */
  public int getEnteredCount() {
    int n=0;
    for (int r=0; r<entered.length; r++) {
      if (entered[r] && !alternates[r])
        n++;
    }
    return n;
  }

  public int getAlternateCount() {
    int n=0;
    for (int r=0; r<entered.length; r++) {
      if (entered[r] && alternates[r])
        n++;
    }
    return n;
  }

  public void addPersonEntriesListener(PersonEntriesListener l) {
    listeners.addElement(l);
  }

  protected void fireChanged(int row) {
    PersonEntriesEvent ev=new PersonEntriesEvent(this,row);
    for (int i=0; i<listeners.size(); i++)
      ((PersonEntriesListener)listeners.elementAt(i)).personEntriesChanged(ev);
  }

  /**
   * Write to Entries what differs from original, a copy of this model taken
   * before the changes: add the new entries, delete the dropped ones, update
   * the alternate flag and group of the others. If a lane holds an entry to
   * be deleted, nothing is written.
   * @return A message with the counts of entries added, removed and changed,
   * or one naming the events whose entries lanes hold.
   */
  public String saveChanges(PersonEntriesModel original) {
    DatabaseHelper dbh=app.getDatabaseHelper();
    StringBuffer held=new StringBuffer();
    for (int r=0; r<events.length; r++) {
      if (!entered[r] && original.entered[r] && dbh.getRows("SELECT id FROM Lanes WHERE entryId=?",
          new Object[] {original.entryIds[r]}).length>0)
        held.append(held.length()>0?", ":"").append(events[r][NUMBER]).append(' ')
          .append(getEventNameObj(r));
    }
    if (held.length()>0)
      return app.getResourceFormatted("module.PersonEntries.message.HeldByLanes",held.toString());
    UniqueIdHelper idHelper=new UniqueIdHelper(dbh,"Entries");
    String lastId="ID0";
    int added=0, removed=0, changed=0;
    for (int r=0; r<events.length; r++) {
      Items items=new Items();
      if (entered[r] && !original.entered[r]) {
        lastId=idHelper.uniqueId(lastId);
        entryIds[r]=lastId;
        items.addItem("id",lastId);
        items.addItem("personId",personId);
        items.addItem("eventId",events[r][ID]);
        items.addItem("alternate",Boolean.valueOf(alternates[r]));
        items.addItem("group",groups[r]);
        dbh.insert("Entries",items);
        added++;
      } else if (!entered[r] && original.entered[r]) {
        dbh.executeUpdate("DELETE FROM Entries WHERE id=?",new Object[] {original.entryIds[r]});
        removed++;
      } else if (entered[r] && (alternates[r]!=original.alternates[r] ||
          (groups[r]==null?original.groups[r]!=null:!groups[r].equals(original.groups[r])))) {
        items.addItem("alternate",Boolean.valueOf(alternates[r]));
        items.addItem("group",groups[r]);
        dbh.updateById("Entries",items,entryIds[r]);
        changed++;
      }
    }
    Object[] args={new Integer(added),new Integer(removed),new Integer(changed)};
    return app.getResourceFormatted("module.PersonEntries.message.Saved",args);
  }

}
