package net.valrario.racer.web;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.faces.model.SelectItem;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.ImportCsvStatus;
import net.valrario.racer.Person;
import net.valrario.racer.RacerApp;
import net.valrario.racer.Registration;
import net.valrario.util.StringUtil;

import org.apache.commons.fileupload.FileItem;

/** A bean containing the name and date-of-birth for one person. */
public class PersonBean {
  private RacerSessionInfo sessionInfo;
  /** The Person to be saved, if any fields have been edited. */
  private Person personToSave;
  /** The Person for use when a user record has not yet been created. */
  private Person newUserPerson;
  /** The id of the person to be edited using our member-edit screens. */
  String memberId;
  /** The list of members for the team edit screens. */
  private ArrayList memberList;
  /** The file to be uploaded. */
  private FileItem uploadFile;
  private Collection genders; //the list of entries for our Genders select
  private boolean deleteRequested;  //used during team edit to mark deleted rows
  private ImportExport importExport;
  
  public PersonBean() {
    // The session info is fetched once, when the bean is built, and every later lookup goes
    // through it.
    sessionInfo = RacerSessionInfo.getSessionInfo();
  }

  public PersonBean(String id) {
    // A bean built with an id reads and edits that member rather than the session's edit person.
    this();
    memberId = id;
  }

  /** Get the personId value for the person we are currently editing.
   * Uses the member id if set, otherwise the edit person id of the session.
   */
  public String getPersonId() {
    // memberId takes precedence, the same as in getPerson, so ids and field values come from the
    // same person.
    if (memberId != null) {
      return memberId;
    } else {
      return sessionInfo.getEditPersonId();
    }
  }

  /** Get the personId value for the person currently logged in */
  public String getLoginPersonId() {
    return sessionInfo.getLoginPersonId();
  }

  private Person getPerson() {
    // The person comes from one of three sources, in this order of precedence. memberId wins, so
    // member beans in the team list always read their own row. With no login, it is a per-bean
    // blank Person. Otherwise it is the session's edit person.
    if (memberId != null) {
      //Use the member id
      return sessionInfo.getPerson(memberId);
    } else if (sessionInfo.getLoginPersonId() == null) {
      //No one is logged in, this is a new-user
      if (newUserPerson == null)
        newUserPerson = new Person();
      // The same blank Person is returned for the life of this bean, so edits made by a new user
      // accumulate in it.
      return newUserPerson;
    } else {
      //Return the person we are currently editing
      return sessionInfo.getEditPerson();
    }
  }

  /** Get the registration record for this person. */
  private Registration getRegistration() {
    if (memberId != null) {
      return sessionInfo.getRegistration(memberId);
    } else {
      return sessionInfo.getEditRegistration();
    }
  }

  /** Return the Person object that we are saving.
   * This is the Person for the person currently being edited,
   * not the person currently logged in.
   * An existing personToSave for a different person is discarded.
   */
  protected Person getPersonToSave() {
    // A pending personToSave is kept only while its id matches the session's edit person id,
    // either as the same reference or as equal strings. If it was loaded for someone else it is
    // dropped and a fresh one is built below. When both ids are null the references are equal, so
    // the pending edits are kept.
    if (personToSave != null) {
      String saveId = personToSave.getId();
      String editId = sessionInfo.getEditPersonId();
      if (saveId == editId) {
        return personToSave;
      } else if (saveId == null || !saveId.equals(editId)) {
        sessionInfo.println("Existing personToSave(personId="+
          personToSave.getId()+" does not match personId="+
          sessionInfo.getEditPersonId()+", discarding it.");
      } else {
        return personToSave;
      }
    }
    Person person = getPerson();
    // A new user has no stored record to protect, so edits go straight into newUserPerson and
    // getPerson sees them at once. Any other person is edited through the object returned by
    // clonePerson, and nothing is written until submitPersonInfo calls savePerson.
    if (person == newUserPerson) {
      sessionInfo.println("Using personToSave=newUserPerson");
      personToSave = newUserPerson;
    } else {
      sessionInfo.println("Loading new personToSave, personId="+person.getId());
      personToSave = person.clonePerson();
    }
    return personToSave;
  }

  /** Get the full name of the person currently logged in, or a prompt
   * message if there is no such name.
   */
  public String getLoginFullNameOrPrompt() {
    String name = null;
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String personId = sessionInfo.getLoginPersonId();
    if (personId != null)
      name = dbh.getStringById("People","CONCAT(firstName,' ',lastName)",personId);
    if (name == null) {
      name = app.getResourceString("Web.PersonSummary.Welcome.noname");
    }
    return name;
  }

  /** Get the full name of the person currently being edited, or a prompt
   * message if there is no such name.
   */
  public String getEditFullNameOrPrompt() {
    String name = null;
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String personId = sessionInfo.getEditPersonId();
    if (personId != null)
      name = dbh.getStringById("People","CONCAT(firstName,' ',lastName)",personId);
    if (name == null) {
      name = app.getResourceString("Web.PersonSummary.EditingPerson.noname");
    }
    return name;
  }

  public String getFirstName() {
    Person person = getPerson();
    return person.getFirstName();
  }
  public void setFirstName(String firstName) {
    Person person = getPerson();
    // personToSave is created only when a value really changes. A submit with no edits therefore
    // finds personToSave null and saves nothing.
    if (fieldChanged(firstName,person.getFirstName())) {
      Person personToSave = getPersonToSave();
      personToSave.setFirstName(firstName);
    }
  }
  public String getLastName() {
    Person person = getPerson();
    return person.getLastName();
  }
  public void setLastName(String lastName) {
    Person person = getPerson();
    if (fieldChanged(lastName,person.getLastName())) {
      Person personToSave = getPersonToSave();
      personToSave.setLastName(lastName);
    }
  }
  /** Get the full name as a single string. */
  public String getFullName() {
    // The order follows the session's last-name-first setting, for example "Smith, Ann" rather
    // than "Ann Smith".
    if (isLastNameFirst())
      return getLastName()+", "+getFirstName();
    else
      return getFirstName()+" "+getLastName();
  }
  /** Toggle whether the last name or the first name is first. */
  public void toggleLastNameFirst() {
    setLastNameFirst(!isLastNameFirst());
  }
  /** Set whether the last name or the first name is first. */
  public void setLastNameFirst(boolean lastNameFirst) {
    sessionInfo.setLastNameFirst(lastNameFirst);
  }
  /** Return true if last name is to be displayed first */
  public boolean isLastNameFirst() {
    return sessionInfo.isLastNameFirst();
  }

  public String getGender() {
    Person person = getPerson();
    return person.getGender();
  }
  public void setGender(String gender) {
    Person person = getPerson();
    if (fieldChanged(gender,person.getGender())) {
      Person personToSave = getPersonToSave();
      personToSave.setGender(gender);
    }
  }

  public Collection getGenders() {
    // The list is built once per bean and then reused. Each SelectItem holds only a code.
    if (genders != null)
      return genders;
    String[] genderCodes = new String[] {"M","F"};
    ArrayList genderItems = new ArrayList();
    for (int i=0; i<genderCodes.length; i++) {
      genderItems.add(new SelectItem(genderCodes[i]));
    }
    genders = genderItems;
    return genderItems;
  }

  /** Get the team for this person. */
  public String getTeamId() {
    Person person = getPerson();
    return person.getTeamId();
  }

  public void setTeamId(String teamId) {
    if (teamId != null && teamId.equals(""))
      teamId = null; //the blank choice: no team
    Person person = getPerson();
    if (fieldChanged(teamId,person.getTeamId())) {
      Person personToSave = getPersonToSave();
      personToSave.setTeamId(teamId);
    }
  }

  /** Get the name of the team this person is associated with, or the empty
   * string if not affiliated with a team.
   */
  public String getTeamName() {
    Person person = getPerson();
    String teamId = person.getTeamId();
    // Both null and "" mean no team, and the database is not queried in that case.
    if (teamId == null || teamId.equals("")) {
      return "";
    }
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    return dbh.getStringById("Teams","name",teamId);
  }

  /** Get the list of teams to choose from.
   * @return An ArrayList of SelectItems, with those items being the
   * team id and the team name.
   */
  public Collection getTeamInfo() {
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String where = null;
    String[] teamCols = new String[] { "id", "name" };
    String orderBy = "name";
    Object[][] teamInfo = dbh.getRows("Teams", teamCols,
      where, orderBy);
    ArrayList items = new ArrayList();
    // The blank entry has value "" and lets a person have no team: setTeamId stores it as NULL.
    // getTeamName treats "" as no team.
    items.add(new SelectItem("","")); //add a blank option
    for (int i=0; i<teamInfo.length; i++) {
      String id = (String)teamInfo[i][0];
      String name = (String)teamInfo[i][1];
      items.add(new SelectItem(id,name));
    }
    return items;
  }

  public Collection getMonths() {
    ArrayList items = new ArrayList();
    RacerApp app = sessionInfo.getApp();
    String monthNames = app.getResourceString("Web.PersonEdit.Months");
    String[] months = StringUtil.toArray(monthNames,'|');
    for (int i=0; i<months.length; i++) {
      // Values are 1-based Integers, so they line up with the month numbers used by the birthday
      // and expiration getters.
      items.add(new SelectItem(new Integer(i+1),months[i]));
    }
    return items;
  }
  public Collection getDays() {
    ArrayList items = new ArrayList();
    // All 31 days are offered whatever the chosen month.
    for (int day=1; day<=31; day++) {
      items.add(new SelectItem(new Integer(day)));
    }
    return items;
  }

  /** Get the person birthday. */
  public String getBirthday() {
    Person person = getPerson();
    return person.getBirthday();
  }
  /** Get the person birthday in "Month D, YYYY" format. */
  public String getBirthdayFormatted() {
    int year = getBirthdayYear();
    int month = getBirthdayMonth();
    int day = getBirthdayDay();
    RacerApp app = sessionInfo.getApp();
    String monthNames = app.getResourceString("Web.PersonEdit.Months");
    String[] months = StringUtil.toArray(monthNames,'|');
    // month must be 1 through the number of names in the resource, or the array index fails. For
    // month 3, day 5, year 1990 the result is the third name followed by " 5, 1990".
    String monthStr = months[month-1];
    return monthStr+" "+day+", "+year;
  }
  /** Set the person birthday. */
  public void setBirthday(String birthday) {
    Person person = getPerson();
    if (fieldChanged(birthday,person.getBirthday())) {
      Person personToSave = getPersonToSave();
      personToSave.setBirthday(birthday);
    }
  }

  public int getBirthdayYear() {
    Person person = getPerson();
    return person.getBirthdayYear();
  }
  public void setBirthdayYear(int birthdayYear) {
    Person person = getPerson();
    if (fieldChanged(birthdayYear,person.getBirthdayYear())) {
      Person personToSave = getPersonToSave();
      personToSave.setBirthdayYear(birthdayYear);
    }
  }
  public int getBirthdayMonth() {
    Person person = getPerson();
    return person.getBirthdayMonth();
  }
  public void setBirthdayMonth(int birthdayMonth) {
    Person person = getPerson();
    if (fieldChanged(birthdayMonth,person.getBirthdayMonth())) {
      Person personToSave = getPersonToSave();
      personToSave.setBirthdayMonth(birthdayMonth);
    }
  }
  public int getBirthdayDay() {
    Person person = getPerson();
    return person.getBirthdayDay();
  }
  public void setBirthdayDay(int birthdayDay) {
    Person person = getPerson();
    if (fieldChanged(birthdayDay,person.getBirthdayDay())) {
      Person personToSave = getPersonToSave();
      personToSave.setBirthdayDay(birthdayDay);
    }
  }

  public String getPhone() {
    Person person = getPerson();
    return person.getPhone();
  }
  public void setPhone(String phone) {
    Person person = getPerson();
    if (fieldChanged(phone,person.getPhone())) {
      Person personToSave = getPersonToSave();
      personToSave.setPhone(phone);
    }
  }
  /** Get the membership string for this person. */
  public String getMembership() {
    Person person = getPerson();
    return person.getMembership();
  }
  /** Set the membership string for this person. */
  public void setMembership(String membership) {
    Person person = getPerson();
    if (fieldChanged(membership,person.getMembership())) {
      Person personToSave = getPersonToSave();
      personToSave.setMembership(membership);
    }
  }

  /** Get the membership expiration date. */
  public String getMembershipExpiration() {
    Person person = getPerson();
    return person.getMembershipExpiration();
  }
  /** Get the membership expiration date in "Month D, YYYY" format. */
  public String getMembershipExpirationFormatted() {
    int year = getMembershipExpirationYear();
    int month = getMembershipExpirationMonth();
    int day = getMembershipExpirationDay();
    RacerApp app = sessionInfo.getApp();
    String monthNames = app.getResourceString("Web.PersonEdit.Months");
    String[] months = StringUtil.toArray(monthNames,'|');
    // The same rule applies here: month must be 1 or more and no greater than the number of month
    // names.
    String monthStr = months[month-1];
    return monthStr+" "+day+", "+year;
  }
  /** Set the membership expiration date. */
  public void setMembershipExpiration(String membershipExpiration) {
    Person person = getPerson();
    if (fieldChanged(membershipExpiration,person.getMembershipExpiration())) {
      Person personToSave = getPersonToSave();
      personToSave.setMembershipExpiration(membershipExpiration);
    }
  }

  public int getMembershipExpirationYear() {
    Person person = getPerson();
    return person.getMembershipExpirationYear();
  }
  public void setMembershipExpirationYear(int membershipExpirationYear) {
    Person person = getPerson();
    if (fieldChanged(membershipExpirationYear,person.getMembershipExpirationYear())) {
      Person personToSave = getPersonToSave();
      personToSave.setMembershipExpirationYear(membershipExpirationYear);
    }
  }
  public int getMembershipExpirationMonth() {
    Person person = getPerson();
    return person.getMembershipExpirationMonth();
  }
  public void setMembershipExpirationMonth(int membershipExpirationMonth) {
    Person person = getPerson();
    if (fieldChanged(membershipExpirationMonth,person.getMembershipExpirationMonth())) {
      Person personToSave = getPersonToSave();
      personToSave.setMembershipExpirationMonth(membershipExpirationMonth);
    }
  }
  public int getMembershipExpirationDay() {
    Person person = getPerson();
    return person.getMembershipExpirationDay();
  }
  public void setMembershipExpirationDay(int membershipExpirationDay) {
    Person person = getPerson();
    if (fieldChanged(membershipExpirationDay,person.getMembershipExpirationDay())) {
      Person personToSave = getPersonToSave();
      personToSave.setMembershipExpirationDay(membershipExpirationDay);
    }
  }

  /** Return true if this Person row is allowed to edit team entries */
  public boolean isTeamEdit() {
    Person person = getPerson();
    Boolean teamEdit = person.getTeamEdit();
    // A missing flag is treated as no permission to edit the team.
    if (teamEdit == null)
      return false;
    return teamEdit.booleanValue();
  }

  public String getEmail() {
    Person person = getPerson();
    return person.getEmail();
  }
  public void setEmail(String email) {
    Person person = getPerson();
    sessionInfo.println("setEmail person="+person);
    if (fieldChanged(email,person.getEmail())) {
      Person personToSave = getPersonToSave();
      personToSave.setEmail(email);
      sessionInfo.println("setEmail personToSave="+personToSave);
    }
  }

  /** Get the E-mail address that we are to send our debug messages to. */
  public String getDebugEmail() {
    return sessionInfo.getDebugEmail();
  }

  /** Get the number of unscratched entries for this person. */
  public int getEntryCount() {
    //handle only the single person at this time
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String personId = getPersonId();
    // Scratched entries are excluded from the count.
    String where = dbh.toEq("personId",personId)+" AND NOT scratched";
    return dbh.getInt("Entries","count(*)",where);
  }

  // delete support
  public void setDeleteRequested(boolean requested) {
    sessionInfo.println("setDeleteRequest("+requested+") on "+getFullName());
    deleteRequested = requested;
  }
  public boolean isDeleteRequested() {
    return deleteRequested;
  }

  public String editTeam() {
    // A null outcome keeps the current JSF view, so someone without team-edit rights stays where
    // they are.
    if (!isTeamEdit()) //not allowed to edit
      return null;
    return "teamedit";
  }
  public String editTeamByEvent() {
    if (!isTeamEdit()) //not allowed to edit
      return null;
    return "teameditbyevent";
  }
  public String editPersonInfo() {
    // The sequence check runs before anything else, so a stale request changes no state.
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    String personId = getPersonId();
    if (personId == null || personId.equals(""))
      return "login";
    return "personedit";
  }
  public String submitPersonInfo() {
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    if (personToSave == null) {
      sessionInfo.println("No person changes to save");
    } else {
      sessionInfo.println("Saving person changes to "+
        sessionInfo.getPersonLogSummary(personToSave));
      sessionInfo.savePerson(personToSave);
    }
    return "personsummary";
  }
  public String cancelPersonInfo() {
    return "personsummary";
  }
  public String cancelNewUser() {
    String loginId = sessionInfo.getLoginPersonId();
    // Pending edits are dropped and editing returns to the login user. With no login there is
    // nothing to return to, so the outcome is login.
    personToSave = null;
    sessionInfo.setEditPersonId(loginId);
    if (loginId == null)
      return "login";
    return "teamedit";
  }
  public String importExport() {
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    String personId = sessionInfo.getEditPersonId();
    if (personId == null || personId.equals(""))
      return "login";
    return "importExport";
  }
  public String checkout() {
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    String personId = sessionInfo.getEditPersonId();
    if (personId == null || personId.equals(""))
      return "login";
    return "checkout";
  }
  public String checkoutSummary() {
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    String personId = sessionInfo.getEditPersonId();
    if (personId == null || personId.equals(""))
      return "login";
    return "checkoutSummary";
  }
  public String checkoutTeamSummary() {
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    String personId = sessionInfo.getEditPersonId();
    if (personId == null || personId.equals(""))
      return "login";
    return "checkoutTeamSummary";
  }

  public String logout() {
    // The person is looked up before the ids are cleared, so the log names who logged out.
    Person person = getPerson(); 
    sessionInfo.println("logout "+
      sessionInfo.getPersonLogSummary(person));
    // The pending edits, the new-user person and both ids are cleared, so the next user of the
    // session starts clean.
    personToSave = null;
    newUserPerson = null;
    sessionInfo.setEditPersonId(null);
    sessionInfo.setLoginPersonId(null);
    return "logout";
  }

  // team edit support
  public int getTeamMembersCount() {
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    Person person = getPerson();
    String teamId = person.getTeamId();
    String where = dbh.toEq("teamId",teamId);
    return dbh.getInt("People", "count(*)",where);
  }
  public Collection getTeamMembers() {
    // The list is rebuilt on every call. Each member bean carries its memberId, and its
    // deleteRequested flag lives on that bean, so flags set on an earlier list are lost.
    memberList = new ArrayList();
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    Person person = getPerson();
    String teamId = person.getTeamId();
    String col = "id";
    String table = "People";
    String where = dbh.toEq("teamId",teamId);
    // Members are sorted in the same name order that getFullName displays.
    String orderBy = isLastNameFirst() ?
      "People.lastName, People.firstName" :
      "People.firstName, People.lastName";
    String[] members = dbh.getStrings(table, col, where, orderBy);

    //load all the team members into the session cache at once
    sessionInfo.preCachePeople(members);
    for (int i=0; i<members.length; i++) {
      String personId = members[i];
      PersonBean member = new PersonBean(personId);
      memberList.add(member);
    }
    return memberList;
  }
  public Collection getTeamMembersForDelete() {
    ArrayList deleteList = new ArrayList();
    // memberList is filled only by getTeamMembers. That method must have run on this bean before
    // this call and before deleteMembersConfirmed.
    for (int i=0; i<memberList.size(); i++) {
      PersonBean member = (PersonBean)memberList.get(i);
      if (member.isDeleteRequested()) {
        deleteList.add(member);
      }
    }
    return deleteList;
  }
  public String editMember() {
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    sessionInfo.println("editMember id="+memberId);
    // Pending edits for the previous person are discarded before switching to this member.
    personToSave = null;
    sessionInfo.setEditPersonId(memberId);
    sessionInfo.println("editing "+sessionInfo.getPersonLogSummary(
      sessionInfo.getEditPerson()));
    return "personsummary";
  }
  public String doneMember() {
    sessionInfo.println("done editing "+sessionInfo.getPersonLogSummary(
      sessionInfo.getEditPerson()));
    String loginId = sessionInfo.getLoginPersonId();
    // Any unsaved edits to the member are dropped when editing returns to the login user.
    personToSave = null;
    sessionInfo.setEditPersonId(loginId);
    return "teamedit";
  }
  public boolean isEditingMember() {
    String loginId = sessionInfo.getLoginPersonId();
    String editId = sessionInfo.getEditPersonId();
    //compare the values, not the references
    return !loginId.equals(editId);
  }
  public String deleteMember() {
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    deletePerson(memberId);
    return "";
  }
  private void deletePerson(String deletePersonId) {
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    deletePerson(dbh,deletePersonId);
  }
  protected void deletePerson(DatabaseHelper dbh,String deletePersonId) {
    if (deletePersonId == null) {
      sessionInfo.println("No person to delete");
      return;
    }
    // Deleting the logged-in user is refused. equals is called on the requested id, which is known
    // to be non-null here, so a null login id simply never matches.
    if (deletePersonId.equals(sessionInfo.getLoginPersonId())) {
      sessionInfo.println("Can't delete login user");
      return;
    }
    String meetId = sessionInfo.getMeetId();
    Person.deletePerson(dbh,sessionInfo,deletePersonId,meetId);
  }
  public String addMember() {
    Person person = new Person();
    person.setTeamId(getTeamId());
    // The new person is saved first, and its id is read after saving so that the edit id can be
    // taken from it.
    sessionInfo.savePerson(person);
    personToSave = null;
    sessionInfo.setEditPersonId(person.getId());
    sessionInfo.println("addMember id="+person.getId());
    return "personsummary";
  }
  public String deleteMembersConfirmed() {
    sessionInfo.println("deleteMembersConfirmed");
    // The mismatch check runs after the log line but before any deletion.
    if (sessionInfo.sequenceMismatch())
      return "sequenceMismatch";
    // Each member bean keeps its own delete flag, set through setDeleteRequested, and it is read
    // back here. Each deletion goes through deletePerson, which refuses the login user.
    for (int i=0; i<memberList.size(); i++) {
      PersonBean member = (PersonBean)memberList.get(i);
      if (member.isDeleteRequested()) {
        sessionInfo.println("Delete records for "+member.getFullName());
        deletePerson(member.memberId);
      }
    }
    return "teamedit";
  }

  public String teamEditDone() {
    String loginId = sessionInfo.getLoginPersonId();
    // Editing returns to the login user with no pending edits. Without a login the outcome is the
    // login page.
    personToSave = null;
    sessionInfo.setEditPersonId(loginId);
    if (loginId != null) {
      return "personsummary";
    } else {
      return "login";
    }
  }

  public String getEntriesSummaryHtml() {
    EventsBean eventsBean = new EventsBean();
    String personId = getPersonId();
    Collection entries = eventsBean.getPersonEntries(personId);
    RacerApp app = sessionInfo.getApp();
    String htmlPre = app.getResourceString("Web.PersonEntriesHtml.pre");
    String htmlPost = app.getResourceString("Web.PersonEntriesHtml.post");
    String htmlInter = app.getResourceString("Web.PersonEntriesHtml.inter");
    String htmlEnt = app.getResourceString("Web.PersonEntriesHtml.entry");
    MessageFormat entFmt = new MessageFormat(htmlEnt);
    StringBuffer hBuf = new StringBuffer();
    hBuf.append(htmlPre);
    Iterator iter = entries.iterator();
    int entryCount = 0;
    while (iter.hasNext()) {
      // The separator goes only between entries. Three entries give pre, e1, inter, e2, inter, e3,
      // post. No entries give pre followed by post.
      if (entryCount > 0)
        hBuf.append(htmlInter);
      EntryBean entry = (EntryBean)iter.next();
      String group = entry.getGroup();
      // A null group is replaced with "" so the pattern never prints the word null.
      if (group == null)
        group = "";
      // The pattern receives {0} event number, {1} event name, {2} group size, {3} group, and {4}
      // alternate as 1 or 0, so the pattern can choose text on it.
      Object[] entryArgs = new Object[] {
        entry.getEventNumber(), entry.getEventName(),
        new Integer(entry.getGroupSize()), group,
        new Integer(entry.isAlternate()?1:0)
      };
      hBuf.append(entFmt.format(entryArgs));
      entryCount++;
    }
    hBuf.append(htmlPost);
    return hBuf.toString();
  }
  /** Get the total amount charged for the current registrant. */
  public int getAmountCharged() {
    Registration reg = getRegistration();
    return reg.getAmountCharged();
  }
  /** Get the total amount paid for the current registrant. */
  public int getAmountPaid() {
    Registration reg = getRegistration();
    return reg.getAmountPaid();
  }
  /** Get the total amount due for the current registrant. */
  public int getAmountDue() {
    Registration reg = getRegistration();
    return reg.getAmountDue();
  }
  /** Get the flag indicating whether the current registrant has signed the waiver. */
  public boolean isWaiverSigned() {
    Registration reg = getRegistration();
    return reg.isWaiverSigned();
  }
  /** Get the flag indicating if the membership of the current registrant is
   * valid for the current meet.
   */
  public boolean isMembershipOk() {
    Person person = getPerson();
    String membership = person.getMembership();
    if (membership == null || membership.trim().equals(""))
      return false;
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String meetId = sessionInfo.getMeetId();
    String meetWhere = dbh.toEq("id",meetId);
    String meetEndDate = dbh.getString("Meets","endDate",meetWhere);
    if (meetEndDate == null || meetEndDate.trim().equals(""))
      return true; //no date to check against
    String membershipExpiration = person.getMembershipExpiration();
    if (membershipExpiration == null || membershipExpiration.trim().equals(""))
      return false; //no expiration date
    // This is a string comparison. It orders correctly only for fixed-width, year-first dates. A
    // membership that expires on the meet's end date itself still counts as valid.
    return membershipExpiration.compareTo(meetEndDate) >= 0;
  }

  /** Get the total amount charged for the current team. */
  public int getTeamAmountCharged() {
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String teamId = getTeamId();
    String meetId = sessionInfo.getMeetId();
    String table = "Registrations LEFT JOIN People on Registrations.personId=People.id";
    String where = dbh.toEq("People.teamId",teamId)+
      " AND "+dbh.toEq("Registrations.meetId",meetId);
    String col = "sum(amountCharged)";
    int n = dbh.getInt(table, col, where);
    if (n<0)  //no values matched, return zero instead of negative value
      n = 0;
    return n;
  }

  /** Get the total amount paid for the current team. */
  public int getTeamAmountPaid() {
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String teamId = getTeamId();
    String meetId = sessionInfo.getMeetId();
    String table = "Registrations LEFT JOIN People on Registrations.personId=People.id";
    String where = dbh.toEq("People.teamId",teamId)+
      " AND "+dbh.toEq("Registrations.meetId",meetId);
    String col = "sum(amountPaid)";
    int n = dbh.getInt(table, col, where);
    if (n<0)  //no values matched, return zero instead of negative value
      n = 0;
    return n;
  }

  /** Get the total amount due for the current team. */
  public int getTeamAmountDue() {
    // Each total is already clamped at zero. For example, 120 charged and 80 paid gives 40 due. No
    // registrations gives 0 - 0 = 0.
    return getTeamAmountCharged() - getTeamAmountPaid();
  }

  /** Get the flag indicating that all team members with entries have
   * signed the waiver.
   */
  public boolean isTeamWaiverSigned() {
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String teamId = getTeamId();
    String meetId = sessionInfo.getMeetId();
    String entriesSubSelect = "(select distinct personId from Entries "+
      "LEFT JOIN Events ON Entries.eventId=Events.id "+
      "where "+dbh.toEq("Events.meetId",meetId)+")";
    String table = "Registrations LEFT JOIN People on Registrations.personId=People.id "+
      "JOIN "+entriesSubSelect+" as Entries "+
      " ON People.id=Entries.personId";
    // This counts members who have a registration for this meet, at least one entry in it, and no
    // signed waiver. A team with no such members yields 0, so the result is true.
    String where = dbh.toEq("People.teamId",teamId)+
      " AND "+dbh.toEq("Registrations.meetId",meetId)+
      " AND NOT "+dbh.toColumn("waiverSigned");
    String col = "count(*)";
    int numUnsigned = dbh.getInt(table, col, where);
    return numUnsigned == 0; //all were signed
  }

  /** Get the flag indicating if the membership of all team members with entries
   * is valid for the current meet.
   */
  public boolean isTeamMembershipOk() {
    RacerApp app = sessionInfo.getApp();
    DatabaseHelper dbh = app.getDatabaseHelper();
    String teamId = getTeamId();
    String meetId = sessionInfo.getMeetId();
    String entriesSubSelect = "(select distinct personId from Entries "+
      "LEFT JOIN Events ON Entries.eventId=Events.id "+
      "where "+dbh.toEq("Events.meetId",meetId)+")";
    String table = "People JOIN "+entriesSubSelect+" as Entries "+
      " ON People.id=Entries.personId";
    String where = dbh.toEq("teamId",teamId)+
      " AND COALESCE("+dbh.toColumn("membership")+",'')=''";
    String count = "count(*)";
    int numBlank = dbh.getInt(table, count, where);
    if (numBlank > 0) //at least one membership was blank
      return false;
    String meetWhere = dbh.toEq("id",meetId);
    String meetEndDate = dbh.getString("Meets","endDate",meetWhere);
    if (meetEndDate == null || meetEndDate.trim().equals(""))
      return true; //no date to check against
    where = dbh.toEq("teamId",teamId)+
      " AND COALESCE("+dbh.toColumn("membershipExpiration")+",'')"+
      "<"+dbh.toSql(meetEndDate);
    int numExpired = dbh.getInt(table, count, where);
    return numExpired == 0; //all were ok
  }

  //import/export support

  private ImportExport getImportExport() {
    // The ImportExport is created lazily, once per bean, and reused for every download and upload.
    if (importExport == null)
      importExport = new ImportExport(this,sessionInfo);
    return importExport;
  }

  public void downloadTeamRoster() {
    ImportExport ix = getImportExport();
    ix.downloadTeamRoster();
  }

  public void uploadTeamRoster() {
    //clear any previous upload status before this upload
    rosterUploadSequence = -1;
    entriesUploadSequence = -1;
    ImportExport ix = getImportExport();
    String target = getUploadRosterTarget();
    // The sequence is recorded before the upload runs, so the status set below belongs to this
    // request.
    rosterUploadSequence = sessionInfo.getSessionSequence();
    importStatus = ix.uploadTeamRoster(target);
    if (importStatus.errors == null)
      uploadStatus = "Upload complete";
    else
      uploadStatus = "Error uploading file";
  }

  public void downloadTeamEntries() {
    ImportExport ix = getImportExport();
    ix.downloadTeamEntries();
  }

  public void uploadTeamEntries() {
    //clear any previous upload status before this upload
    rosterUploadSequence = -1;
    entriesUploadSequence = -1;
    ImportExport ix = getImportExport();
    String target = getUploadEntriesTarget();
    entriesUploadSequence = sessionInfo.getSessionSequence();
    importStatus = ix.uploadTeamEntries(target);
    if (importStatus.errors == null)
      uploadStatus = "Upload complete";
    else
      uploadStatus = "Error uploading file";
  }

  public void downloadTeamChecks() {
    ImportExport ix = getImportExport();
    ix.downloadTeamChecks();
  }

  public String getUploadRosterTarget() {
    return getUploadTarget("roster");
  }

  public String getUploadEntriesTarget() {
    return getUploadTarget("entries");
  }

  public String getUploadTarget(String type) {
    sessionInfo.println("getUploadTarget called for "+type);
    //The name includes the session number so that it is unique
    //for each session.
    int num = sessionInfo.getSessionNumber();
    // For session 42 and type roster, the target is "/WEB-INF/upload/session-42-roster.tmp".
    String target = "/WEB-INF/upload/session-"+num+"-"+type+".tmp";
    sessionInfo.println("getUploadTarget called, target is "+target);
    return target;
  }

  //Status of the last upload; it is shown only for the request
  //following the upload.
  private int rosterUploadSequence = -1; //sequence number of last roster upload
  private int entriesUploadSequence = -1;  //sequence number of last entry upload
  private String uploadStatus = "";
  private ImportCsvStatus importStatus = null;

  /** Get the upload errors from the last roster upload. */
  public String getRosterErrors() {
    if (importStatus == null || importStatus.errors == null)
      return null;
    // A status is shown only for the request that did the upload and the next one. For an upload
    // at sequence 7, at sequence 8 the test is 7 < 7 and the status shows; at sequence 9 it is 7 <
    // 8 and the status is hidden. A sequence of -1 always hides it.
    if (rosterUploadSequence < sessionInfo.getSessionSequence()-1)
      return null;
    return importStatus.errors;
  }

  /** Get the last roster status. */
  public String getRosterStatus() {
    if (rosterUploadSequence < sessionInfo.getSessionSequence()-1)
      return null;
    return uploadStatus;
  }

  /** Get the upload information from the last roster upload. */
  public String getRosterInfo() {
    if (importStatus == null)
      return null;
    if (rosterUploadSequence < sessionInfo.getSessionSequence()-1)
      return null;
    return statusToInfo();
  }

  private String statusToInfo() {
    StringBuffer sb = new StringBuffer();
    String sep = "<br>\n";
    sb.append("Deleted: ").append(importStatus.deleteCount);
    sb.append(sep);
    sb.append("Inserted: ").append(importStatus.insertCount);
    sb.append(sep);
    sb.append("Updated: ").append(importStatus.updateCount);
    sb.append(sep);
    sb.append("Unchanged: ").append(importStatus.unchangedCount);
    sb.append(sep);
    // For example, 1 deleted, 3 inserted, 2 updated and 4 unchanged give "Total rows: 10".
    // importStatus must be non-null, and every caller checks this first.
    int totalCount =
      importStatus.deleteCount +
      importStatus.insertCount +
      importStatus.updateCount +
      importStatus.unchangedCount;
    sb.append("Total rows: ").append(totalCount);
    return sb.toString();
  }

  /** Get the upload errors from the last entries upload. */
  public String getEntriesErrors() {
    if (importStatus == null || importStatus.errors == null)
      return null;
    if (entriesUploadSequence < sessionInfo.getSessionSequence()-1)
      return null;
    return importStatus.errors;
  }

  /** Get the last entries status. */
  public String getEntriesStatus() {
    if (entriesUploadSequence < sessionInfo.getSessionSequence()-1)
      return null;
    return uploadStatus;
  }

  /** Get the upload information from the last entries upload. */
  public String getEntriesInfo() {
    if (importStatus == null)
      return null;
    if (entriesUploadSequence < sessionInfo.getSessionSequence()-1)
      return null;
    return statusToInfo();
  }

  //End import/export support

  private boolean fieldChanged(String newValue,String oldValue) {
    // This is a null-safe comparison. The same reference, or both null, counts as unchanged.
    // Exactly one null counts as changed.
    if (newValue == oldValue)
      return false;
    if (newValue == null || oldValue == null)
      return true;
    return !newValue.equals(oldValue);
  }

  private boolean fieldChanged(int newValue,int oldValue) {
    return (newValue != oldValue);
  }
}
