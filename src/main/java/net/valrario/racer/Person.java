/*
 * Holds one row of the People table as string fields, plus helpers that read and rewrite single
 * fields of date text shaped like "yyyy-mm-dd" for the birthday and the membership expiration.
 * load fetches the row by id and sets the fields in column order. save gathers the fields into
 * Items, lets the People module apply defaults and generate a missing id, then updates or inserts
 * according to inDatabase. deletePerson removes a person's records for one meet and drops the
 * People row only when no other Entries or Registrations row still names them.
 */
package net.valrario.racer;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.util.Items;
import net.valrario.util.StatusLogger;

/** A single person logged into our database, along with all their stuff. */
public class Person implements Cloneable {
    /** Whether this has been saved into the database.  If not then we
     * need to insert rather than update when we do a save. */
    private boolean inDatabase;

    private String id;
    private String firstName;
    private String lastName;
    private String gender;
    private String teamId;
    private String birthday;
    private String phone;
    private String membership;
    private String membershipExpiration;
    /**
     * Starts as FALSE rather than null; load replaces it with whatever the row holds.
     */
    private Boolean teamEdit=Boolean.FALSE;
    private String email;
    private String webPassword;

    /**
     * Object.clone copies every field, inDatabase and id included, so saving the copy updates the
     * same row rather than inserting a new one.
     */
    public Person clonePerson() {
	try {
	    return (Person)clone();
	} catch (CloneNotSupportedException ex) {
	    throw new RuntimeException("Cloneable error");
	}
    }

    public void setId(String id) {
	// The id may be set only once: a second set throws while the id is non-null. Because load
	// calls this, loading into a Person that already has an id throws.
	if (this.id!=null)
	    throw new RuntimeException("Can't set id after it is already set");
	this.id=id;
    }
    public String getId() {
	return id;
    }
    public void setFirstName(String firstName) {
	this.firstName=firstName;
    }
    public String getFirstName() {
	return firstName;
    }
    public void setLastName(String lastName) {
	this.lastName=lastName;
    }
    public String getLastName() {
	return lastName;
    }
    public void setGender(String gender) {
	this.gender=gender;
    }
    public String getGender() {
	return gender;
    }
    public void setTeamId(String teamId) {
	this.teamId=teamId;
    }
    public String getTeamId() {
	return teamId;
    }
    /** If not null, format is "yyyy-mm-dd" or some leading substring.
     * Might also just contain a valid four-digit year with no "-". */
    public void setBirthday(String birthday) {
	this.birthday=birthday;
    }
    public String getBirthday() {
	return birthday;
    }
    /** Set the year field in the birthdate without affecting the other fields. */
    public void setBirthdayYear(int year) {
	// Clamping keeps the year exactly four characters, which the fixed substring offsets in every
	// date accessor depend on.
	if (year<1000) {
	    year=1000;
	} else if (year>9999) {
	    year=9999;
	}
	String yearStr=Integer.toString(year);
	// A value of at most five characters holds no more than a year and separator, so it is
	// replaced outright. Example: "1985-07-14" with year 1990 becomes "1990-" + "07-14" =
	// "1990-07-14", while "1985" becomes "1990".
	if (birthday==null || birthday.length()<=5) { //allow for separator
	    birthday=yearStr;
	} else {
	    birthday=yearStr+"-"+birthday.substring(5);
	}
    }
    public int getBirthdayYear() {
	// A missing, short or unparseable year reads as 1900; "1985-07" yields 1985.
	if (birthday==null)
	    return 1900;
	if (birthday.length()<4)
	    return 1900;
	String y=birthday.substring(0,4);
	try {
	    return Integer.parseInt(y);
	} catch (NumberFormatException ex) {
	    System.out.println("Bad year '"+y+"' in birthday");
	    return 1900;
	}
    }
    /** Set the month field in the birthdate without affecting the other fields. */
    public void setBirthdayMonth(int month) {
	// Clamping to 0..99 plus zero padding keeps the month two characters, e.g. 7 becomes "07".
	if (month<0) {
	    month=0;
	} else if (month>99) {
	    month=99;
	}
	String monthStr=Integer.toString(month);
	if (monthStr.length()==1) {
	    monthStr="0"+monthStr;
	}
	// With no year the value becomes "1900-MM". With a day present the day is kept from index 8,
	// so "1985-07-14" with month 3 becomes "1985-03-14". Otherwise "1985" or "1985-07" becomes
	// "1985-03".
	if (birthday==null || birthday.length()<4) {
	    birthday="1900-"+monthStr;
	} else if (birthday.length()>7) {
	    birthday=birthday.substring(0,4) + "-" + monthStr +
		    "-" + birthday.substring(8);
	} else {
	    birthday=birthday.substring(0,4) + "-" + monthStr;
	}
    }
    public int getBirthdayMonth() {
	if (birthday==null)
	    return 1;
	// A month needs at least "yyyy-mm", seven characters.
	if (birthday.length()<7)
	    return 1;
	String m=birthday.substring(5,7);
	try {
	    return Integer.parseInt(m);
	} catch (NumberFormatException ex) {
	    System.out.println("Bad month '"+m+"' in birthday");
	    return 1;
	}
    }
    /** Set the day field in the birthdate without affecting the other fields. */
    public void setBirthdayDay(int day) {
	if (day<0) {
	    day=0;
	} else if (day>99) {
	    day=99;
	}
	String dayStr=Integer.toString(day);
	if (dayStr.length()==1) {
	    dayStr="0"+dayStr;
	}
	// Rebuilds the whole date, filling a missing year with 1900 and a missing month with "01":
	// birthday "1985" with day 4 becomes "1985-01-04".
	String yearStr=(birthday==null || birthday.length()<4)?"1900":
		birthday.substring(0,4);
	String monthStr=(birthday==null || birthday.length()<7)?"01":
		birthday.substring(5,7);
	birthday=yearStr+"-"+monthStr+"-"+dayStr;
    }
    public int getBirthdayDay() {
	if (birthday==null)
	    return 1;
	// A day needs the full ten-character "yyyy-mm-dd".
	if (birthday.length()<10)
	    return 1;
	String dayText = birthday.substring(8,10);
	try {
	    return Integer.parseInt(dayText);
	} catch (NumberFormatException ex) {
	    return 1;
	}
    }
    public void setPhone(String phone) {
	this.phone=phone;
    }
    public String getPhone() {
	return phone;
    }
    public void setMembership(String membership) {
	this.membership=membership;
    }
    public String getMembership() {
	return membership;
    }
    public void setMembershipExpiration(String membershipExpiration) {
	this.membershipExpiration=membershipExpiration;
    }
    public String getMembershipExpiration() {
	return membershipExpiration;
    }
    /** Set the year field in the membershipExpiration without affecting the other fields. */
    public void setMembershipExpirationYear(int year) {
	if (year<1000) {
	    year=1000;
	} else if (year>9999) {
	    year=9999;
	}
	String yearStr=Integer.toString(year);
	// Example: "2024-06-30" with year 2025 becomes "2025-06-30"; null or a bare year becomes
	// "2025".
	if (membershipExpiration==null || membershipExpiration.length()<=4) { //allow for separator
	    membershipExpiration=yearStr;
	} else {
	    membershipExpiration=yearStr+"-"+membershipExpiration.substring(5);
	}
    }
    public int getMembershipExpirationYear() {
	if (membershipExpiration==null)
	    return 1900;
	if (membershipExpiration.length()<4)
	    return 1900;
	String y=membershipExpiration.substring(0,4);
	try {
	    return Integer.parseInt(y);
	} catch (NumberFormatException ex) {
	    System.out.println("Bad year '"+y+"' in membershipExpiration");
	    return 1900;
	}
    }
    /** Set the month field in the membershipExpiration without affecting the other fields. */
    public void setMembershipExpirationMonth(int month) {
	// The month is zero padded to two characters; a month of 100 or more gives three digits and
	// shifts the fields that follow.
	String monthStr=Integer.toString(month);
	if (monthStr.length()==1) {
	    monthStr="0"+monthStr;
	}
	if (membershipExpiration==null || membershipExpiration.length()<4) {
	    membershipExpiration="1900-"+monthStr;
	} else if (membershipExpiration.length()>7) {
	    // The tail from index 7 includes its own separator, so "2024-06-30" with month 9 becomes
	    // "2024-09-30".
	    membershipExpiration=membershipExpiration.substring(0,4) + "-" + monthStr +
		    membershipExpiration.substring(7);
	} else {
	    membershipExpiration=membershipExpiration.substring(0,4) + "-" + monthStr;
	}
    }
    public int getMembershipExpirationMonth() {
	if (membershipExpiration==null)
	    return 1;
	if (membershipExpiration.length()<7)
	    return 1;
	String m=membershipExpiration.substring(5,7);
	try {
	    return Integer.parseInt(m);
	} catch (NumberFormatException ex) {
	    return 1;
	}
    }
    /** Set the day field in the membershipExpiration without affecting the other fields. */
    public void setMembershipExpirationDay(int day) {
	if (day<0) {
	    day=0;
	} else if (day>99) {
	    day=99;
	}
	String dayStr=Integer.toString(day);
	if (dayStr.length()==1) {
	    dayStr="0"+dayStr;
	}
	// As with the birthday, a missing year or month is filled with 1900 or "01" before the day is
	// appended.
	String yearStr=(membershipExpiration==null || membershipExpiration.length()<4)?"1900":
		membershipExpiration.substring(0,4);
	String monthStr=(membershipExpiration==null || membershipExpiration.length()<7)?"01":
		membershipExpiration.substring(5,7);
	membershipExpiration=yearStr+"-"+monthStr+"-"+dayStr;
    }
    public int getMembershipExpirationDay() {
	if (membershipExpiration==null)
	    return 1;
	if (membershipExpiration.length()<10)
	    return 1;
	String dayText = membershipExpiration.substring(8,10);
	try {
	    return Integer.parseInt(dayText);
	} catch (NumberFormatException ex) {
	    return 1;
	}
    }
    public void setTeamEdit(Boolean teamEdit) {
	this.teamEdit=teamEdit;
    }
    public Boolean getTeamEdit() {
	return teamEdit;
    }
    public void setEmail(String email) {
	this.email=email;
    }
    public String getEmail() {
	return email;
    }
    public void setWebPassword(String password) {
	this.webPassword=password;
    }
    public String getWebPassword() {
	return webPassword;
    }
    /** Load our values from the database. */
    public void load(App app,String personId) {
	// Delegates with the application's own database helper.
	DatabaseHelper dbh = app.getDatabaseHelper();
	load(app,dbh,personId);
    }
    /** Load our values from the database. */
    public void load(App app,DatabaseHelper dbh,String personId) {
	// The setters below read the row by position, so this column order must match their order
	// exactly. The genderId column feeds the gender field.
	String cols[] = new String[] {
	    "firstName",
	    "lastName",
	    "teamId",
	    "genderId",
	    "birthday",
	    "phone",
	    "membership",
	    "membershipExpiration",
	    "teamEdit",
	    "email",
	    "webPassword"
	};
	Object[] row = dbh.getRowById("People",cols,personId);
	// Set before the fields so a Person loaded into an object that already has an id fails before
	// any field changes.
	setId(personId);
	int c=0;
	setFirstName((String)row[c++]);
	setLastName((String)row[c++]);
	setTeamId((String)row[c++]);
	setGender((String)row[c++]);
	setBirthday((String)row[c++]);
	setPhone((String)row[c++]);
	setMembership((String)row[c++]);
	setMembershipExpiration((String)row[c++]);
	// Only teamEdit is read as a Boolean; every other column is cast to String.
	setTeamEdit((Boolean)row[c++]);
	setEmail((String)row[c++]);
	setWebPassword((String)row[c++]);
	// Marks the row as present so the next save updates rather than inserts.
	inDatabase=true;
    }

    /** Save our values in the database. */
    public void save(App app) {
	DatabaseHelper dbh = app.getDatabaseHelper();
	save(app,dbh);
    }

    /** Save our values in the database. */
    public void save(App app,DatabaseHelper dbh) {
	// The People module supplies both the default values and the id generator used below.
	People people=(People)app.getModule(People.class);
	Items items = new Items();
	items.addItem("firstName",getFirstName());
	items.addItem("lastName",getLastName());
	items.addItem("teamId",getTeamId());
	items.addItem("genderId",getGender());
	items.addItem("birthday",getBirthday());
	items.addItem("phone",getPhone());
	items.addItem("membership",getMembership());
	items.addItem("membershipExpiration",getMembershipExpiration());
	items.addItem("teamEdit",getTeamEdit());
	items.addItem("email",getEmail());
	items.addItem("webPassword",getWebPassword());
	// Defaults are applied before the id is generated, so the generator sees the filled-in values.
	Items defaultItems = people.generateDefaults(items);
	items.setValues(defaultItems);
	// A null or empty id is replaced by a generated one built from the items.
	if (id==null||id.equals("")) {
	    id=people.generateUniqueId(items);
System.out.println("Generated personId="+id);
	}
	// An update keys on id, so only the insert needs the id column added explicitly. Setting
	// inDatabase afterwards makes a second save an update.
	if (inDatabase)
	    dbh.updateById("People",items,id);
	else {
	    items.setValue("id",id);
	    dbh.insert("People",items);
	    inDatabase=true;
	}
    }
    /** Delete the person's entries and registration for the meet, and the
     * person too unless another meet's records still name them. */
    public static void deletePerson(DatabaseHelper dbh,StatusLogger logger,
	    String personId,String meetId) {
	// Both statements take personId then meetId in that order, so they share one parameter array.
	Object[] ids={personId,meetId};
	// Entries carry no meetId, so they are matched to the meet through the Events table.
	dbh.executeUpdate("DELETE FROM Entries WHERE personId=?"+
		" AND eventId IN (SELECT id FROM Events WHERE meetId=?)",ids);
	dbh.executeUpdate("DELETE FROM Registrations WHERE personId=? AND meetId=?",ids);
	// After this meet's rows are gone, any remaining Entries or Registrations row for the person
	// belongs to another meet, so the People row is kept.
	Items who=new Items();
	who.addItem("personId",personId);
	String[] idCol={"id"};
	if (dbh.getRows("Entries",idCol,who).length>0 ||
		dbh.getRows("Registrations",idCol,who).length>0) {
	    logger.println("Deleted meet "+meetId+" records of person "+personId);
	    return;
	}
	// Reached only when neither table names the person any more.
	dbh.executeUpdate("DELETE FROM People WHERE id=?",new Object[] {personId});
	logger.println("Deleted person "+personId);
    }
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("{");
	sb.append("Person:");
	sb.append(getFirstName());
	sb.append(" ");
	sb.append(getLastName());
	sb.append(",gender="); sb.append(getGender());
	sb.append(",teamId="); sb.append(getTeamId());
	sb.append(",birthday="); sb.append(getBirthday());
	sb.append(",phone="); sb.append(getPhone());
	sb.append(",membership="); sb.append(getMembership());
	sb.append(",membershipExpiration="); sb.append(getMembershipExpiration());
	sb.append(",teamEdit="); sb.append(getTeamEdit());
	sb.append(",email="); sb.append(getEmail());
	// A set password prints as "****"; an unset one prints as null.
	sb.append(",webPassword="); sb.append(getWebPassword()==null?null:"****");
	sb.append("}");
	return sb.toString();
    }
}
