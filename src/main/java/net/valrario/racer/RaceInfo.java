package net.valrario.racer;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.ProgressMonitor;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseNoMatchException;
import net.valrario.dbgui.App;
import net.valrario.progression.Progression;
import net.valrario.util.ArrayUtil;
import net.valrario.util.Duration;
import net.valrario.util.StringUtil;
import net.valrario.util.UserException;

/** Information about a particular race.
 */
public class RaceInfo {
  protected App app;
  private ReportHelper reportHelper;
  protected DatabaseHelper dbh;
  protected String[] raceIds;	//the races we are looking at
  private String meetId;	//the meet of the first race, cached

  private int laneInfoRaceNumberIndex;
  private int laneInfoEventNumberIndex;
  private int laneInfoLaneIndex;
  private int laneInfoNameIndex;
  private int laneInfoGroupIndex;
  private int laneInfoAltIndex;
  private int laneInfoTeamIndex;
  private int laneInfoResultIndex;
  private int laneInfoExceptionIndex;
  private int laneInfoPlaceIndex;
  private int laneInfoScorePlaceIndex;
  private int laneInfoScoreIndex;
  private int laneInfoRowParityIndex;
  private int laneInfoRowNumberIndex;

  //Used for localized messages
  private ReportOptions reportOptions;	//parameters for report being generated

  //Supported report styles
  public static final int RACE_REPORT_SINGLE=1;	//one race per page
  public static final int RACE_REPORT_DOUBLE=2;	//two races per page
  public static final int RACE_REPORT_PAGED=3;	//races packed onto pages of up to 60 lines
  public static final int RACE_REPORT_PACKED=4;	//races packed without page breaks

  private static final int MAX_REPLACES=20; //how many times to do {...} replaces

  //Use firstRaceId() for anything that does not support multiple
  //races in the underlying module.

  public RaceInfo(App app, String raceId) {
    this(app,new String[] {raceId});
  }

  public RaceInfo(App app, String[] raceIds) {
    this.app=app;
    dbh=app.getDatabaseHelper();
    reportHelper=new ReportHelper(app);
    // Every method relies on there being at least one race id.
    if (raceIds==null || raceIds.length==0)
      throw new RuntimeException("No races specified");
    this.raceIds=raceIds;
  }

  /** Return the one and only race id in the array.
   * Any function that does not yet support multiple races
   * should use this method to get the race id and make sure that there aren't
   * multiple races in the array.
   */
  protected String getSingleRaceId() {
    // Throws when more than one race is held.
    if (raceIds.length>1)
      throw new RuntimeException("Sorry, not all functions are supported "+
	"with multiple races");
    return firstRaceId();
  }

  /** Return the first (and usually the only) entry in the raceIds array.
   */
  protected String firstRaceId() {
    return raceIds[0];
  }

  public String getMeetId() {
    // The meet is taken from the first race only and cached once found. A null result is not
    // cached, so it is looked up again on the next call.
    if (meetId!=null)
      return meetId;
    String racesWhere=dbh.toEq("Races.id",firstRaceId());
    String subRaces=dbh.getSubSelect("Races",racesWhere);
    String table=subRaces+" "+
      "JOIN Events on Races.eventId=Events.id";
    meetId=dbh.getString(table,"Events.meetId",racesWhere);
    return meetId;
  }

  public String getRaceInfo() {
    StringBuffer sb=new StringBuffer();
    sb.append(getRaceSummary());
    return sb.toString();
  }

  /** Get a summary of information about a single race,
   * including the event, time, and round,
   */
  public String getRaceSummary() {
    String raceId=getSingleRaceId();
    String eventInfo=app.getResourceString(
      "module.RaceInfo.eventInfo");
    String raceWhere="Races.id="+dbh.toSql(raceId);
    String subRaces=dbh.getSubSelect("Races",raceWhere);
    String table=subRaces+" JOIN Events on Races.eventId=Events.id"+
      " LEFT JOIN Meets on Events.meetId=Meets.id"+
      " LEFT JOIN Competitions on Events.competitionId=Competitions.id"+
      " LEFT JOIN Levels on Events.levelId=Levels.id"+
      " LEFT JOIN Genders on Events.genderId=Genders.id"+
      " LEFT JOIN Stages on Races.stageId=Stages.id";
    String[] columns=new String[] {
      "Races.id", "Races.eventId", "Meets.name",
      eventInfo,
      "Stages.name", "Races.round", "Races.section",
      "Races.scheduledStart","Races.actualStart",
      "Races.number",
    };
    // These index into columns above. Both start times are replaced by formatted text, or by the
    // unspecified text when null.
    final int scheduledStartCol=7;
    final int actualStartCol=8;
    Object[] row=dbh.getRow(table,columns,raceWhere);
    if (row[scheduledStartCol]==null)
      row[scheduledStartCol]=app.getResourceString(
        "module.RaceInfo.dateTimeUnspecified");
    else
      row[scheduledStartCol]=getRaceResourceFormatted(
        "module.RaceInfo.dateTimeFormat",row[scheduledStartCol]);
    if (row[actualStartCol]==null)
      row[actualStartCol]=app.getResourceString(
        "module.RaceInfo.dateTimeUnspecified");
    else
      row[actualStartCol]=getRaceResourceFormatted(
        "module.RaceInfo.dateTimeFormat",row[actualStartCol]);
    return getRaceResourceFormatted("module.RaceInfo.race",row);
  }

  /** Get a single line summary of the race, including the event, round, and section.
   */
  public String getRaceSummaryLine() {
    String raceId=getSingleRaceId();
    // Counts races per event and round. The inner join leaves out races that have no stage.
    String stageCountSubTable=
      "SELECT Races.eventId AS eventId, Races.round AS round, count(*) AS sectionCount\n"+
      "FROM Races JOIN Stages on Races.stageId=Stages.id\n"+
      "GROUP BY Races.eventId,Races.round";
    // When the round has more than one section, a final gets a letter (section 2 gives 'B') and
    // other stages get the number. A single section gives an empty suffix.
    String sectionSuffix="IF(SectionsPerRound.sectionCount>1,\n"
      +"IF(Stages.isFinal,substring('ABCDEFGHIJK',Races.section,1),Races.section),'')";
    String eventInfo=app.getResourceString(
      "module.RaceInfo.eventInfo");
    String raceWhere="Races.id="+dbh.toSql(raceId);
    String subRaces=dbh.getSubSelect("Races",raceWhere);
    String table=subRaces+" JOIN Events on Races.eventId=Events.id\n"+
      " LEFT JOIN Meets on Events.meetId=Meets.id\n"+
      " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"+
      " LEFT JOIN Levels on Events.levelId=Levels.id\n"+
      " LEFT JOIN Genders on Events.genderId=Genders.id\n"+
      " LEFT JOIN Stages on Races.stageId=Stages.id\n"+
      " LEFT JOIN ("+stageCountSubTable+") as SectionsPerRound\n"+
      "on (Races.round=SectionsPerRound.round and Races.eventId=SectionsPerRound.eventId)\n";
    String[] columns=new String[] {
      eventInfo,
      "Races.number","Stages.name","Races.round","Races.section",
      "Races.eventId", "SectionsPerRound.sectionCount", sectionSuffix,
    };
    final int raceNumberCol=1;
    final int roundCol=3;
    final int eventIdCol=5;
    final int sectionCountCol=6;
    Object[] row=dbh.getRow(table,columns,raceWhere);
    if (row[raceNumberCol]==null)
      row[raceNumberCol]=app.getResourceString("module.RaceInfo.NoRaceNumber");
    String eventId=(String)row[eventIdCol];
    Number roundObj=(Number)row[roundCol];
    // A null round is treated as round 0.
    int round=(roundObj==null ? 0 : roundObj.intValue());
    String cWhere=dbh.toEq("eventId",eventId) +
        " AND " + dbh.toEq("round",round);
    return getRaceResourceFormatted("module.RaceInfo.raceLine",row);
  }

  /** Get a single line summary of the scheduled start of the race,
   * or return an empty line if the race has no scheduled start.
   */
  public String getRaceStartLine() {
    String raceId=getSingleRaceId();
    String eventInfo=app.getResourceString(
      "module.RaceInfo.eventInfo");
    String table="Races";
    String[] columns=new String[] {"Races.scheduledStart"};
    String where="Races.id="+dbh.toSql(raceId);
    Object[] row=dbh.getRow(table,columns,where);
    // With no scheduled start the line is an empty string rather than formatted text.
    if (row[0]==null)
      return "";
    return getRaceResourceFormatted("module.RaceInfo.raceStart",row);
  }

  /** Get a list of entries in this race.
   * Excludes practice lanes (negative numbers).
   */
  public String[] getAssignedEntryIds() {
    String table="Lanes";
    String column="Lanes.entryId";
    //include null lanes but not negative ones
    String where=dbh.toIn("Lanes.raceId",raceIds) +
      " AND (lane is null OR lane>=0)";
    String orderBy=column;
    return dbh.getStrings(table,column,where,orderBy);
  }

  /** Return true if we need to show score places as well as the usual places.
   * This is needed if any lane has a place and score place, and the score place
   * doesn't match that place.
   */
  protected boolean needScorePlaces() {
    String table="Lanes";
    String column="count(*)";
    // A lane whose place or score place is zero or null never triggers this.
    String where=dbh.toIn("raceId",raceIds) +
      " AND place>0 AND scorePlace>0 AND place!=scorePlace";
    int n=dbh.getInt(table,column,where);
    return (n>0);
  }

  /** Return the number of non-practice lanes.
   */
  public int getLaneCount() {
    String table="Lanes";
    // Counts distinct, non-null lane numbers, so a lane with several entries counts once.
    String column="count(distinct Lanes.lane)";
    //only count the lanes that are not null or negative (practice)
    String where=dbh.toIn("raceId",raceIds) +
	" AND (Lanes.lane is not null AND Lanes.lane>=0)";
    return dbh.getInt(table,column,where);
  }

  /** Get the lane info as an array.
   * @param doShort true to get the short form of the info
   */
  public Object[][] getLaneInfo(boolean doShort) {
    return getLaneInfoWhere(null,doShort,false,"lane,alternate",false);
  }

  /** Get the lane info as an array.
   * @param doShort true to get the short form of the info
   * @param useStrike true to show person/team info with strike-through
   * @param orderBy sort order
   */
  protected Object[][] getLaneInfo(boolean doShort, boolean useStrike, String orderBy) {
    return getLaneInfoWhere(null,doShort,useStrike,orderBy,false);
  }

  /** Get the lane info, adding a where clause.
   * @param moreWhere a where clause to add, or null if no need for one
   * @param doShort true to get the short form of the info
   * @param useStrike true if the person/team info is shown with strike-through,
   * false if shown with hash
   * @param useGroupLanes true to get laneInfo for all lanes in the group
   * @param orderBy sort order for report
   */
  protected Object[][] getLaneInfoWhere(String moreWhere,
        boolean doShort, boolean useStrike, String orderBy,
        boolean useGroupLanes) {
    //Set up the sub-select to get our races
    String racesWhere=dbh.toIn("Races.id",raceIds);
    String subRaces=dbh.getSubSelect("Races",racesWhere);

    //Set up the complete where clause
    String where=dbh.toIn("raceId",raceIds)+
      " AND (Lanes.lane is null OR Lanes.lane>=0)";
    // The extra condition is wrapped in parentheses so that an OR inside it cannot escape the race
    // and lane filter.
    if (moreWhere!=null)
      where+=" AND ("+moreWhere+")";

    //Set up table references, including any extra tables, and use
    //a sub-select to limit it just to our race.
    //Also, if we want the lanes in the group, change from the
    //Lanes table to the Entries table, using the
    //the distinct keyword to eliminate duplicates.
    String table=getLaneInfoTables(useGroupLanes,subRaces);

    //Set up the summary format fields
    String exceptionInfo;
    String teamInfo;
    String personInfo;
    String challengeInfo;
    if (doShort) {
	exceptionInfo=
	  dbh.getRowSummaryFields("Exceptions","short");
	String format=(useStrike ? "shortStrike" : "shortHash");
	personInfo=
	  dbh.getRowSummaryFields("People",format);
	teamInfo=
	  dbh.getRowSummaryFields("Teams",format);
    } else {
	exceptionInfo=
	  dbh.getRowSummaryFields("Exceptions");
	String format=(useStrike ? "strike" : "hash");
	personInfo=
	  dbh.getRowSummaryFields("People",format);
	teamInfo=
	  dbh.getRowSummaryFields("Teams",format);
    }
    challengeInfo=
	dbh.getRowSummaryFields("Challenges","summary");

    //Set up the list of columns, and also the column indexes
    String[] columns=getLaneInfoColumns(personInfo,teamInfo,
      exceptionInfo,challengeInfo);

    //Do the query
    Object[][] rows=dbh.getRows(table,columns,where,orderBy);
    // Numeric results are wrapped as Duration for display, and null results stay null. The result
    // index is valid here only because getLaneInfoColumns ran above.
    for (int r=0; r<rows.length; r++) {
      Object[] row=rows[r];
      if (row[laneInfoResultIndex]!=null)
	row[laneInfoResultIndex]=new Duration(
	    (Number)row[laneInfoResultIndex]);
    }
    return rows;
  }

  private String getLaneInfoTables(boolean useGroupLanes, String subRaces) {
    String moreTables0="LEFT JOIN Events on Races.eventId=Events.id\n"+
	"LEFT JOIN Exceptions on Lanes.exceptionId=Exceptions.id\n"+
	"LEFT JOIN People on Entries.personId=People.id\n"+
	"LEFT JOIN Teams on People.teamId=Teams.id\n"+
	"LEFT JOIN Challenges on Teams.challengeId=Challenges.id "
	;
    String table;
    if (useGroupLanes) {
      // COALESCE gives an entry without a group its own id as its group, so it still joins to its
      // own lane row. The sub-select yields 'n/a' as id, so Lanes.id holds no real lane id in this
      // mode.
      table="Entries\n"+ //the 'alternates' are just entries in the same group
	" JOIN (select distinct Entries.eventId, raceId,exceptionId,"+
	//  need to have the database generate the group id for those
	//  without one by using COALESCE
	"\nCOALESCE(Entries.group,Entries.id) as group, "+
	"lane, result, place, score, scorePlace,"+
	"'n/a' as id from Lanes JOIN Entries on Lanes.entryId=Entries.id) Lanes\n"+
	"on Entries.eventId=Lanes.eventId and COALESCE(Entries.group,Entries.id)=Lanes.group\n"+
	"LEFT JOIN "+subRaces+" on Lanes.raceId=Races.id\n"+
	moreTables0;
    } else {
      table="Lanes\n"+
        " JOIN "+subRaces+" on Lanes.raceId=Races.id\n"+
        " JOIN Entries on Lanes.entryId=Entries.id\n"+
	moreTables0;
    }
    //Hook for module to plug in more tables
    String key="module.RaceInfo.extraTables";
    // The first race is used even for multi-race queries, so the hook sees a single race id.
    String moreTables=getRaceResourceFormatted(key,firstRaceId());
	//passing firstRaceId here (there may not be any race id in report opts)
    if (moreTables!=null && moreTables.length()>0 && !moreTables.equals(key)) {
	  table += " "+moreTables;
    }
    return table;
  }

  /** Get the array of column expressions for the laneInfo query.
   * @param personInfo Row summary fields for Person.
   * @param teamInfo Row summary fields for Team.
   * @param exceptionInfo Row summary fields for Exception.
   * @param challengeInfo Row summary fields for Challenge.
   */
  private String[] getLaneInfoColumns(String personInfo,String teamInfo,
                String exceptionInfo, String challengeInfo) {
    String altField="alternate";
    // This order must match the index assignments below and the names in getLaneInfoFieldNames,
    // because lane format resources refer to fields by position. The two nulls reserve the
    // rowParity and rowNumber slots, which getRaceReportLanes fills in.
    String[] columns=new String[] {
      "Races.number","Events.number","Lanes.lane",
      personInfo,"Entries.group",
      altField,
      teamInfo,
      "Lanes.result", exceptionInfo,
      "Lanes.place","Lanes.scorePlace","Lanes.score", "Lanes.id",
      null, null,
      "Teams.number", "Teams.name",
      challengeInfo
    };
    // The index fields are set as a side effect, so this must run before any laneInfo index is
    // read. getLaneInfoWhere calls it before its result loop.
    int col=0;
    laneInfoRaceNumberIndex=col++;
    laneInfoEventNumberIndex=col++;
    laneInfoLaneIndex=col++;
    laneInfoNameIndex=col++;
    laneInfoGroupIndex=col++;
    laneInfoAltIndex=col++;
    laneInfoTeamIndex=col++;
    laneInfoResultIndex=col++;
    laneInfoExceptionIndex=col++;
    laneInfoPlaceIndex=col++;
    laneInfoScorePlaceIndex=col++;
    laneInfoScoreIndex=col++;
      col++; //laneId
    laneInfoRowParityIndex=col++;
    laneInfoRowNumberIndex=col++;

    //Hook for module to plug in more report fields
    String key="module.RaceInfo.extraColumns";
    String moreColumns=getRaceResourceFormatted(key,firstRaceId());
	//passing firstRaceId here (there may not be any race id in report opts)
    if (moreColumns!=null && moreColumns.length()>0 && !moreColumns.equals(key)) {
	// An extra column from the resource hook goes after challenge, lining up with any names the
	// hook appends in getLaneInfoFieldNames.
	String[] aa=new String[] {"+"+moreColumns};
	columns=ArrayUtil.cat(columns,aa);
    }

    return columns;
  }

  private String[] getLaneInfoFieldNames() {
    // There is one name per column of getLaneInfoColumns, in the same order. Extra names from the
    // hook are split on commas and appended.
    String[] fields = new String[] {
	"raceNumber", "eventNumber", "lane",
	"person", "group", "alternate", "team",
	"result", "exception", "place", "scorePlace",
	"score", "laneId", "rowParity", "rowNumber", "teamNumber",
	"teamName", "challenge"
    };
    //Hook for module to plug in more report field names
    String key="module.RaceInfo.extraFieldNames";
    String moreFields=getRaceResourceFormatted(key,firstRaceId());
	//passing firstRaceId here (there may not be any race id in report opts)
    if (moreFields!=null && moreFields.length()>0 && !moreFields.equals(key)) {
	String[] ff=StringUtil.toArray(moreFields,',');
	fields = ArrayUtil.cat(fields,ff);
    }
    return fields;
  }

  /** Compress laneInfo entries for lanes in a group.
   * Sort order is by lane number.
   * @param rows The array of lane info rows.
   */
  protected void compressGroupLanes(Object[][] rows) {
    int g=1;			//group block length
    String nameSep=app.getResourceString("module.RaceInfo.AnyReport.groupSeparator");
    String[] altFieldNames=new String[] {"name"};
    String altNameFmtStr=app.getResourceFormat("module.RaceInfo.AnyReport.altNameFormat",altFieldNames);
    MessageFormat altNameFormat = new MessageFormat(altNameFmtStr);

    String teamSep=nameSep; //separator for multiple team names
    for (int r=0; r<rows.length; r+=g) {
      g=1;
      Object[] row=rows[r];
      Number laneNum=(Number)row[laneInfoLaneIndex];
      // Rows with no lane number are never merged into, and this also covers rows marked by an
      // earlier merge.
      if (laneNum==null)
	continue;
      // Only adjacent rows with the same lane number are merged. The rows must already be sorted
      // by lane for every entry of a lane to fold into its first row.
      for (; r+g<rows.length; ++g) {
	Object[] row2=rows[r+g];
	if (!laneNum.equals(row2[laneInfoLaneIndex]))
	  break;
	// Name, team and score are re-read from the first row on every pass, so they accumulate. Three
	// rows in lane 2 with scores 3, 4 and 5 leave 12 on the first row, along with the three names
	// joined by the separator.
	String name=(String)row[laneInfoNameIndex];
	String team=(String)row[laneInfoTeamIndex];
	Number score=(Number)row[laneInfoScoreIndex];
	String name2=(String)row2[laneInfoNameIndex];
	String team2=(String)row2[laneInfoTeamIndex];
	Boolean isAltNum=(Boolean)row2[laneInfoAltIndex];
	boolean alt=(isAltNum!=null && isAltNum.booleanValue());
	if (alt) { //alternate
	      Object[] altNameArgs=new Object[] {name2};
	      name2 = altNameFormat.format(altNameArgs);
	}
	Number score2=(Number)row2[laneInfoScoreIndex];
	row[laneInfoNameIndex]=name + nameSep + name2;
	row[laneInfoTeamIndex]=team + teamSep + team2;
	double s1=(score==null ? 0 : score.doubleValue());
	double s2=(score2==null ? 0 : score2.doubleValue());
	row[laneInfoScoreIndex]=new Double(s1+s2);
	// A null lane marks the row as merged. The outer loop steps past it by g, and
	// getRaceReportLanes skips it when printing.
	row2[laneInfoLaneIndex]=null; //delete this line from global array
      }
    }
  }

  /** Get race summary data for the current race.
   * @return An array with the following elements:
   * Total number of lanes, number of null or zero lanes, number of lanes
   * without a result or exception.
   */
  public Object[] getLaneSummaryData() {
    // Three counts, in order: all non-practice lanes including null ones, null or zero lanes, and
    // lanes with neither a result nor an exception.
    Object[] ret=new Object[3];
    int l=0;

    //Count the total number of entries
    String lTable="Lanes";
    String lColumn="count(*)";
    String lWhere=
	dbh.toIn("raceId",raceIds) +
        " AND (lane is null OR lane>=0)";
    ret[l++]=dbh.getField(lTable,lColumn,lWhere);

    //Count the number of null or zero lanes
    String lWhere2=lWhere + " AND (lane is null OR lane=0)";
    ret[l++]=dbh.getField(lTable,lColumn,lWhere2);

    //Count the number of lanes with no result and no exception
    String lWhere3=lWhere +
        " AND " +
	"(result is null OR result=0) AND "+
	"(lane is null OR lane>=0) AND "+
        "(exceptionId is null OR exceptionId='')";
    ret[l++]=dbh.getField(lTable,lColumn,lWhere3);

    return ret;
  }

  /** Calculate the result ranks for our race.
   */
  public void updatePlaces() {
    //set place to null
    String lanesWhere=dbh.toIn("Lanes.raceId",raceIds);
    String subLanes=dbh.getSubSelect("Lanes",lanesWhere);
    // Places are cleared first for lanes with no usable time or with an exception, because the
    // ranking pass below only touches rows that have a time and no exception.
    String sql="UPDATE Lanes set place = null where "+
	dbh.toIn("raceId",raceIds) + " and " +
	"(place is not null) and " +
	//OK to change if undefined
	"((result is null or result=0.0) or " +
	//... or scratched
	"(exceptionId is not null and exceptionId!='') )";
    dbh.executeUpdate(sql);
    //calculate places for rows with positive non-zero times and no exception
    String table=subLanes+" JOIN Entries on Lanes.entryId=Entries.id";
    String[] columns={
	"Lanes.id","result","place","group","alternate"};
    final int laneIdCol=0;
    final int resultCol=1;
    final int placeCol=2;
    final int groupCol=3;
    String where=dbh.toIn("raceId",raceIds)+" and "+
      "(result is not null and result!=0.0) and "+
      "(exceptionId is null or exceptionId='')";
    // Result gives the ranking; group as the second key keeps tied members of one group next to
    // each other.
    String orderBy="result,group";
    Object[][] rows=dbh.getRows(table,columns,where,orderBy);
    int numRows=rows.length;
    String lastGroup=null;	//group tied with
    int iPlace=0;		//current place
    int lastPlace=-1;		//the last place we assigned
    for (int i=0; i<numRows; ++i) {
      Object[] row=rows[i];
      String group=(String)row[groupCol];
      Number pNum=(Number)row[placeCol];
      int oldPlace=(pNum==null ? 0 : pNum.intValue());
      // Without this, an ungrouped row with an empty group would match a previous empty group and
      // share its place.
      if (group!=null && group.equals("")) // convert empty, which sorts first, to null
	group=null;
      int newPlace;
      // Consecutive rows of the same non-null group take the previous row's place without
      // advancing iPlace, so the group ranks as one finisher. Only members that come out next to
      // each other in result order are joined this way.
      if (group!=null && group.equals(lastGroup))
	newPlace=lastPlace;
      else {
	// Equal results share the place already stored on the previous row, while iPlace still counts
	// this row. So results 10, 10 and 12 get places 1, 1 and 3.
	if (i>0 && row[resultCol].equals(rows[i-1][resultCol])) {
	  newPlace=((Number)rows[i-1][placeCol]).intValue();
	} else {
	  newPlace=iPlace+1;
	}
	++iPlace;
      }
      if (newPlace!=oldPlace) {
	pNum=new Integer(newPlace);
	String laneId=(String)row[laneIdCol];
	// The in-memory copy must change too, because the tie check on the next row reads
	// rows[i-1][placeCol]. When the place is unchanged, that value already equals newPlace.
	row[placeCol]=pNum; //update our in-memory copy
	dbh.updateById("Lanes","place",pNum,laneId);
      }
      lastPlace=newPlace;
      lastGroup=group;
    }
  }

  /** Update the scoring places.
   */
  public void updateScorePlaces() {
    //set scorePlace to null if not final1
    String rWhere=dbh.toIn("raceId",raceIds);
    // Score places exist only for the first section of the final stage. Every other race has them
    // all cleared.
    if (!isFinal1()) {
      dbh.update("Lanes","scorePlace",null,rWhere);
      return;
    }

    //Get a list of non-scoring lanes
    String subLanes=dbh.getSubSelect("Lanes",rWhere);
    String table=subLanes+" "+
      "JOIN Entries on Lanes.entryId=Entries.id "+
      "LEFT JOIN People on Entries.personId=People.id "+
      "LEFT JOIN Teams on People.teamId=Teams.id";
    String col="distinct lane";
    String where=rWhere+" AND Teams.nonScoring=true";
    String orderBy="lane";
    // Ordered by lane because the Arrays.binarySearch below requires a sorted array.
    int[] nonScoringLanes=dbh.getInts(table,col,where,orderBy);

    //Get the list of places and lanes, in place order
    String[] cols={"distinct place","lane"};
    orderBy="place, lane";
    final int plPlaceCol=0;
    final int plLaneCol=1;
    where=rWhere+" AND lane>=0 AND place is not null";
        //negative lanes are practice lanes, do not count for scoring
    Object[][] placesAndLanes=dbh.getRows("Lanes",cols,where,orderBy);

    //Remove non-scoring entries from the list of places and lanes
    int palCount=placesAndLanes.length;
    // Compacts the array in place. palCount is the number of live rows, and entries beyond it are
    // stale copies.
    for (int i=0; i<palCount; ) {
      int laneNum=((Number)placesAndLanes[i][plLaneCol]).intValue();
      if (Arrays.binarySearch(nonScoringLanes,laneNum)>=0) {
	--palCount;
	System.arraycopy(placesAndLanes,i+1,
	  placesAndLanes,i,palCount-i);
      } else {
	++i;
      }
    }

    //Assign score places to lanes for each place
    int oldPlaceCount=0;
    // Rows that share an old place are handled as one block, and the block's position in the
    // compacted list becomes the new place. Ties therefore share a place and the next place is
    // skipped. Example: places 1, 2, 2, 4, where the place-1 lane is non-scoring, become score
    // places 1, 1, 3.
    for (int i=0; i<palCount; i+=oldPlaceCount) {
      int oldPlace=((Number)placesAndLanes[i][plPlaceCol]).intValue();
      int j;
      for (j=i+1; j<palCount; ++j) {
	int oldPlace2=((Number)placesAndLanes[j][plPlaceCol]).intValue();
	if (oldPlace2!=oldPlace)
	  break;
      }
      oldPlaceCount=j-i;
      int newPlace=i+1;	//new place gets sequence number starting at 1
      //update every lane that shares this place
      for (int x=0; x<oldPlaceCount; ++x) {
	int laneNum=((Number)placesAndLanes[i+x][plLaneCol]).intValue();
	// Updates by lane across all listed races, so every entry in that lane gets the same score
	// place.
	String pWhere=rWhere+" AND "+dbh.toEq("lane",laneNum);
	dbh.update("Lanes","scorePlace",new Integer(newPlace),pWhere);
      }
    }
    //Put null into scores for non-scoring lanes
    String nsIn;
    if (nonScoringLanes.length>0)
      nsIn=" OR "+dbh.toIn("lane", nonScoringLanes);
    else
      nsIn="";
    // Clears score places for lanes that are unplaced, have no lane number, are practice lanes or
    // are non-scoring.
    String xWhere=rWhere+" AND "+
      "( place is null OR lane is null OR lane<0"+nsIn+")";
    // The update raises DatabaseNoMatchException when no row matches. Here that only means nothing
    // needed clearing.
    try {
      dbh.update("Lanes","scorePlace",null,xWhere);
    } catch (DatabaseNoMatchException ex) {
      //It's OK, just means that there were no matching rows.
    }
  }

  /** Calculate the scores for our race.
   */
  public void updateScores() {
    String raceId=getSingleRaceId();
    ScoringRules scoringModule=
      (ScoringRules)app.getModule(ScoringRules.class);
    scoringModule.updateRaceScores(raceId);
  }

  public Progression getProgressionForRace(String raceid) {
    String raceId=getSingleRaceId();
    String eventId=dbh.getStringById("Races","eventId",raceId);
    if (eventId==null || eventId.equals(""))
      throw new RuntimeException("No event id");
    String progId=dbh.getStringById("Events","progressionId",eventId);
    if (progId==null || progId.equals("")) {
      String msg=app.getResourceString(
	"module.RaceInfo.error.NoProgressionForRace");
      throw new UserException(msg);
    }
    return Progression.getProgression(app,progId);
  }

  /** See if this race is in the final stage.
   * @return True if this is the first section of the final stage of the
   * event.
   */
  public boolean isFinal1() {
    String raceId=getSingleRaceId();
    String where=dbh.toEq("Races.id",raceId);
    String subRaces=dbh.getSubSelect("Races",where);
    String table=subRaces+" "+
      "LEFT JOIN Stages on Races.stageId=Stages.id";
    boolean isFinal=dbh.getBool(table,"Stages.isFinal",where);
    int sectionNum=dbh.getInt("Races","section",where);
    // True only for section 1 of a final stage.
    return isFinal && sectionNum==1;
  }

  /** Returns the report for the given races, given a report type.
   */
  public String getRaceReport(String reportName, String[] raceIds, ReportOptions opts,
	    ProgressMonitor pm) {
    StringBuffer sb=new StringBuffer();
    getRaceReport(sb,reportName,raceIds,opts,pm);
    return sb.toString();
  }

  /** Appends the report for the given races, given a report type.
   */
  public void getRaceReport(StringBuffer sb, String reportName, String[] raceIds, ReportOptions opts,
	    ProgressMonitor pm) {
    reportOptions=opts;
    String annotation=opts.getAnnotation();
    int pagingStyle=opts.getPagingStyle();
    // A single race takes the plain report path and never updates the progress monitor.
    if (raceIds.length==1) { //just one race, fast
      getRaceReport(sb,reportName,opts);
      return;
    }

    //The array has more than one race in it, do a multi-race report.
    String prefix="module.RaceInfo.report."+reportName+".";
    getRaceReportHeader(reportName,opts,sb);
    String raceIntra=getRaceResourceString(prefix+"raceIntra");
    String pageBreak=getRaceResourceString(prefix+"racePageBreak");

    final int pageMaxLines=60;  //typical maximum printable lines per page
    int pageLinesUsed=0;  //number of lines used so far in the current page

    // One step per race plus one.
    pm.setMaximum(raceIds.length+1);

    for (int r=0; r<raceIds.length; ++r) {
      String raceId=raceIds[r];
      RaceInfo ri=new RaceInfo(app,raceId);
        //yes, this does repeatedly hit the database
      if (pm.isCanceled()) {
        String msg="Report Canceled";
        throw new UserException(msg);
      }
      String note=getRaceResourceFormatted(
                  "module.Finish.progress.GeneratingRace", raceId);
      pm.setNote(note);
      String body=ri.getRaceReportBody(reportName,opts); //the expensive call
      // An empty body adds no separator and nothing else. The r>0 and r%2 tests still use the race
      // index, so skipped races still count toward page pairing.
      if (body==null || body.length()==0) {
        pm.setProgress(r+1);
	continue;
      }
      //Now append it to the report according to the 'page' style
      switch (pagingStyle) {
        case RACE_REPORT_SINGLE:
	  //Put it all on a page by itself, break every page
	  if (r>0)
	    sb.append(pageBreak);
	  break;

        case RACE_REPORT_DOUBLE:
	  if (r>0) {
	    // Odd-index races follow their partner on the same page; even-index races from 2 on start
	    // a new page.
	    if (r%2==0) {
	      sb.append(pageBreak);// need a page break every Nth race
	    } else {
	      sb.append(raceIntra);//just divide this race from next
	    }
	  }
	  break;

        case RACE_REPORT_PAGED:
	{
	  //Count the lines for this race, and pack it onto the current page
	  String raceWhere=dbh.toEq("raceId",raceIds[r]);
	  String subLanes=dbh.getSubSelect("Lanes",raceWhere);
	  int numLanes=dbh.getInt("Lanes","count(distinct lane)",raceWhere);
	  int numEntries=dbh.getInt(
	      subLanes+" JOIN Entries on Lanes.entryId=Entries.id",
	      "count(Entries.id)", raceWhere);
	  // Estimated printed lines are one per entry, one per lane, plus 8 for headers. Example: 6
	  // lanes with 8 entries give 22 lines. Two such races fill 44, and a third would reach 66,
	  // past 60, so it starts a new page.
	  int raceLines=numEntries+numLanes+8;
	  // A race taller than a page still goes onto an empty page rather than forcing a break first.
	  // The first race gets raceIntra because pageLinesUsed is 0.
	  if (pageLinesUsed>0 && (pageLinesUsed+raceLines)>pageMaxLines) {
	    // it won't all fit - begin a new page
	    sb.append(pageBreak);
	    pageLinesUsed=0;
	  } else {
	    sb.append(raceIntra);
	  }
	  pageLinesUsed+=raceLines;
	}
	  break;

        case RACE_REPORT_PACKED:
	  if (r>0) {
	    sb.append(raceIntra);
	  }
	  break;
      }
      sb.append(body);
      pm.setProgress(r+1);
    }

    getRaceReportFooter(reportName,sb);
  }

  protected String getRaceReport(String reportName, ReportOptions opts) {
    StringBuffer sb=new StringBuffer();
    getRaceReport(sb,reportName,opts);
    return sb.toString();
  }

  protected void getRaceReport(StringBuffer sb, String reportName, ReportOptions opts) {
    getRaceReportHeader(reportName,opts,sb);
    getRaceReportBody(reportName,sb,opts);
    getRaceReportFooter(reportName,sb);
  }

  protected String getRaceReportBody(String reportName, ReportOptions opts) {
    StringBuffer sb=new StringBuffer();
    getRaceReportBody(reportName,sb,opts);
    return sb.toString();
  }

  protected void getRaceReportHeader(String reportName, ReportOptions opts, StringBuffer sb) {
    reportOptions=opts; //so resource variables show up
    String annotation=opts.getAnnotation();
    Object[] raceHeaderInfo=getHeaderInfo(annotation);
    String[] raceHeaderInfoNames=getHeaderInfoNames(annotation);
    String resName="module.RaceInfo.report."+reportName+".reportHeader";
    String reportHeader=getRaceResourceFormatted(resName,raceHeaderInfo,raceHeaderInfoNames);
    sb.append(reportHeader);
  }

  protected void getRaceReportFooter(String reportName, StringBuffer sb) {
    String footer=getRaceResourceString(
      "module.RaceInfo.report."+reportName+".reportFooter");
    sb.append(footer);
  }

  /** Generate a report for a race.
   * @param reportName the name of the report to generate for that race.
   * @param sb StringBuffer to append the report to.
   * @param opts parameters for the report.
   */
  protected void getRaceReportBody(String reportName, StringBuffer sb,
				ReportOptions opts) {
    String raceId=getSingleRaceId();
    reportOptions=opts; //so resource variables show up
    if (reportName.equals("Awards") && !isFinal1())
      return;	//the Awards report only shows on the first final section
    String prefix="module.RaceInfo.report."+reportName+".";
    String orderBy=getRaceResourceString(prefix+"orderBy");

    String includeEmptyLanesValue=getRaceResourceString(
      prefix+"includeEmptyLanes");
    boolean includeEmptyLanes=(includeEmptyLanesValue.equals("true"));

    String annotation=opts.getAnnotation();
    Object[] raceHeaderInfo=getHeaderInfo(annotation);
    String[] raceHeaderInfoNames=getHeaderInfoNames(annotation);
    String raceHeader=getRaceResourceFormatted(prefix+"raceHeader",raceHeaderInfo,raceHeaderInfoNames);
    sb.append(raceHeader);

    if (reportName.equals("Awards")) {
      getAwardsReportLanes(reportName,prefix,sb);
    } else {
      //get race results table
      String xReportName; //report name after substituting "BothPlaces"
      String xPrefix; //same as above for prefix
      // When any place differs from its score place, the BothPlaces resources are used for this
      // race.
      if (needScorePlaces()) {
	//show both race place and score place
	xReportName=reportName+"BothPlaces";
	xPrefix="module.RaceInfo.report."+reportName+"BothPlaces.";
      } else {
	xReportName=reportName;
	xPrefix=prefix;
      }
      sb.append(getRaceResourceFormatted(xPrefix+"raceHeader1",raceHeaderInfo));

      getRaceReportLanes(xReportName,xPrefix,orderBy,sb);
    }
    Date d=reportHelper.getDatePrinted();
    String datePrintedLine=reportHelper.getDatePrintedLine(annotation);
    String raceEventCommentInfo=app.getResourceString(
      "module.RaceInfo.raceEventCommentInfo");
    final String[] pCols={"eventId","Races.round",raceEventCommentInfo};
    final int eventIdCol=0;
    final int roundCol=1;
    final int commentCol=2;
    String raceWhere=dbh.toEq("Races.id",raceId);
    String subRaces=dbh.getSubSelect("Races",raceWhere);
    String footerTable=subRaces+" "+
      "JOIN Events on Races.eventId=Events.id";
    Object[] row=dbh.getRow(footerTable,pCols,raceWhere);
    String raceEventComment=((String)row[commentCol]);
    //Get the progression info
    Progression progression=getProgressionForRace(raceId);
    String progInfo="";
    if (progression!=null) {
       String eventId=(String)row[eventIdCol];
       int round=((Number)row[roundCol]).intValue();
       boolean showDescription=false;
       // Setting JR_USE_PROG_DESC to any value turns descriptions on regardless of the meet
       // option.
       if (System.getProperty("JR_USE_PROG_DESC")!=null) { //always show
	  showDescription=true;
       } else { //get the meet property on whether to show
	  if (app instanceof RacerApp && "true".equalsIgnoreCase(
	      ((RacerApp)app).getMeetOption(getMeetId(),"Reports.ShowProgressionDescriptions")))
	    showDescription=true;
       }
       if (showDescription)
	  progInfo=progression.getDescription(eventId,round);
       // Newlines become <br> so the description keeps its line breaks in HTML output.
       if (progInfo!=null)
	  progInfo=progInfo.replaceAll("\n","<br>\n");
    }

    Object[] footerArgs={d, progInfo, datePrintedLine, raceEventComment};
    String[] footerArgNames={
      "editDate","progressionInfo","datePrintedLine","raceEventComment"
    };
    String raceFooter=getRaceResourceFormatted(prefix+"raceFooter",footerArgs, footerArgNames);
    sb.append(raceFooter);

    //Some reports have multiple styles, use the reportName2 format.
    String reportName2=app.getResourceStringOrNull(prefix+"reportName2");
    if (reportName2!=null) {
      String prefix2="module.RaceInfo.report."+reportName2+".";
      sb.append(getRaceResourceString(prefix2+"raceHeader"));

      int laneCount=getLaneCount();
      String[] fieldNames2={"lane","rowParity"};
      String fmt2=app.getResourceFormat(prefix2+"lane",fieldNames2);
      MessageFormat laneFmt = new MessageFormat(fmt2);
      // Writes blank rows for lanes 1 through laneCount; lane 1 gets parity 0.
      for (int i=0; i<laneCount; ++i) {
	Object[] args=new Object[] {
	  new Integer((i+1)), new Integer(i%2)
	};
	sb.append(laneFmt.format(args));
      }

      Object[] args2={d,datePrintedLine};
      String[] argNames2={"editDate","datePrintedLine"};
      sb.append(getRaceResourceFormatted(prefix2+"raceFooter",args2,argNames2));
    }
  }

  /** Get the Awards report contents.
   * This is split off from getRaceReportBody() because the Awards report
   * needs a slightly different treatment than the other reports.
   * There may be some people with places that don't exactly match their
   * scoring place.
   * <p>If no place among the top score places differs from its score place,
   * we simply print the results by score place just like the other
   * reports.
   * <p>Otherwise we print two separate tables, first the people with a
   * score place, then the people with a place but no score place.
   */
  protected void getAwardsReportLanes(String reportName,String prefix,StringBuffer sb) {
    String raceId=getSingleRaceId();
    // Only the top three score places appear in the Awards report.
    String sWhere="scorePlace>0 AND scorePlace<=3";
    //If there are score places, they beat all other places
    String sOrderBy="scorePlace,lane,alternate";
    Object[][] sLaneInfo=
	getLaneInfoWhere(sWhere,true,true,sOrderBy,false);
    String[] laneFieldNames=getLaneInfoFieldNames();

    //See if there are any where both the place and the scorePlace (among top 3) are
    //filled in and differ
    String cWhere=dbh.toEq("raceId",raceId) +
	" AND place is not null AND scorePlace is not null" +
	" AND place!=scorePlace" +
	" AND scorePlace>0 AND scorePlace<=3";
    // Compares place with scorePlace for this race only. Any difference among the top three
    // switches to two tables.
    int cCount=dbh.getInt("Lanes","count(*)",cWhere);
    if (cCount==0) { //single table, in scorePlace order
      //Print as for other reports, but before doing so, output the
      //general header for a single general table
      String raceHeader1=getRaceResourceString(prefix+"raceHeader1");
      sb.append(raceHeader1);
      getRaceReportLanes(sLaneInfo,laneFieldNames,reportName,prefix,sOrderBy,sb);
    } else { //two tables, split by who was assigned their scorePlace
      String sReportName=reportName+"Scoring";
      String nsReportName=reportName+"NonScoring";
      String sPrefix="module.RaceInfo.report."+sReportName+".";
      String nsPrefix="module.RaceInfo.report."+nsReportName+".";
      String sRaceHeader1=getRaceResourceString(sPrefix+"raceHeader1");
      sb.append(sRaceHeader1);
      getRaceReportLanes(sLaneInfo,laneFieldNames,sReportName,sPrefix,sOrderBy,sb);

      // These are places 1 to 3 that have no score place.
      String nsWhere="place>0 AND place<=3 AND scorePlace is null";
        //Rows that have a place but no scorePlace.
      String nsOrderBy="place,lane,alternate";
      Object[][] nsLaneInfo=
        getLaneInfoWhere(nsWhere,true,true,nsOrderBy,false);
      String nsRaceHeader1=getRaceResourceString(nsPrefix+"raceHeader1");
      sb.append(nsRaceHeader1);
      getRaceReportLanes(nsLaneInfo,laneFieldNames,nsReportName,nsPrefix,nsOrderBy,sb);
    }
  }

  /** Get the body of the lanetable for the report. */
  protected void getRaceReportLanes(String reportName,String prefix,String orderBy,StringBuffer sb){
    boolean useGroupLanes=reportName.endsWith("WithAlternates");
    Object[][] laneInfo=getLaneInfoWhere(null,true,true,orderBy,useGroupLanes);
    String[] laneFieldNames=getLaneInfoFieldNames();
    getRaceReportLanes(laneInfo,laneFieldNames,reportName,prefix,orderBy,sb);
  }

  /** Get the actual lines of the lanetable for the report. */
  protected void getRaceReportLanes(Object[][] laneInfo, String[] fieldNames,
    String reportName,String prefix,String orderBy,StringBuffer sb){
    //get race results table
    String fmt=app.getResourceFormatRecurse(prefix+"lane",fieldNames);
    //the laneFormat gets recreated for each race here.
    MessageFormat laneFormat = new MessageFormat(fmt);

    // Merges rows in place, so the caller's laneInfo array is changed.
    compressGroupLanes(laneInfo);
    // r counts printed rows only, so merged rows leave no gaps in the parity stripes or the row
    // numbers; both start at 0.
    int r=0;
    for (int i=0; i<laneInfo.length; ++i) {
      Object[] lane=laneInfo[i];
      if (lane[laneInfoLaneIndex]==null)
	continue; //null lane (usually merged alternate lane)
      //Some columns we display either the result, or the
      //exception, depending which one is set.  Copy that
      //exception value over the place values.
      if (lane[laneInfoExceptionIndex]!=null) {
	// When an exception is set, the place columns show the exception instead of a place.
	lane[laneInfoPlaceIndex]=lane[laneInfoExceptionIndex];
	lane[laneInfoScorePlaceIndex]=lane[laneInfoExceptionIndex];
      }
      //MessageFormat doesn't do the right thing with nulls, so
      //replace them up front with empty strings.  We make one
      //exception, scores are replaced with 0 rather than blanks.
      for (int f=0; f<lane.length; ++f) {
	if (lane[f]==null) {
	  if (f==laneInfoScoreIndex)
	    lane[f]=new Double(0);
	  else
	    lane[f]="";
	}
      }
      //Include a parity flag for each row so it can be formatted in
      //stripes
      lane[laneInfoRowParityIndex]=new Integer(r%2);
      //Also include the row number, so we can handle breaks nicely
      lane[laneInfoRowNumberIndex]=new Integer(r);
      String laneStr=laneFormat.format(lane);
      sb.append(laneStr);
      ++r;
    }
  }

  protected String[] getHeaderInfoNames(String annotation) {
    return new String[] {
      "Meets.name","Areas.name","Races.scheduledStart",
      "EventInfo","Stages.name","Races.section",
      "RaceNumberInfo","Races.eventId","Races.round",
      "SectionCount","bgInfo","datePrintedLine",
      "EventTitleInfo","RaceNumberTitleInfo"};
  }

  protected Object[] getHeaderInfo(String annotation) {
    String raceId=getSingleRaceId();
    String eventInfo=app.getResourceString(
      "module.RaceInfo.eventInfo");
    String eventTitleInfo=app.getResourceString(
      "module.RaceInfo.eventTitleInfo");
    String raceNumberInfo=app.getResourceString(
      "module.RaceInfo.raceNumberInfo");
    String raceNumberTitleInfo=app.getResourceString(
      "module.RaceInfo.raceNumberTitleInfo");
    //Aggregate the header info for the race as a single row
    final int scheduledStartCol=2;
    final int sectionCol=5;
    final int eventIdCol=7;
    final int roundCol=8;
    final int sectionCountCol=9;
    final int bgInfoCol=10;
    final int datePrintedCol=11;
    final int isFinalCol=14;
    final int sectionLetterCol=15;
    final int sectionSuffixCol=16;

    String racesWhere="Races.id="+dbh.toSql(raceId);
    String subRaces=dbh.getSubSelect("Races",racesWhere);
    String sql="SELECT Meets.name,Areas.name,Races.scheduledStart,\n "+
      eventInfo+","+
      "Stages.name,Races.section,"+raceNumberInfo+",\n "+
      "Races.eventId,COALESCE(Races.round,0),"+ //Must catch null rounds
      //Fields we need to fill in after this
      "null,"+ //sectionCount
      "null,"+ //bgInfo
      "null,"+ //datePrintedLine
      eventTitleInfo+","+
      raceNumberTitleInfo+",\n"+
      "if(Stages.isFinal,1,0),"+ //is final
      "null,"+ //section letter, see below
      "null\n"+ //section suffix value
      "FROM "+subRaces+"\n"+
      " JOIN Events on Races.eventId=Events.id\n"+
      " LEFT JOIN Areas on Events.areaId=Areas.id\n"+
      " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"+
      " LEFT JOIN Meets on Events.meetId=Meets.id\n"+
      " LEFT JOIN Levels on Events.levelId=Levels.id\n"+
      " LEFT JOIN Genders on Events.genderId=Genders.id\n"+
      " LEFT JOIN Stages on Races.stageId=Stages.id\n"+
      "WHERE "+racesWhere;
    Object[] row=dbh.getRow(sql);
    if (row[scheduledStartCol]!=null)
      row[scheduledStartCol]=getRaceResourceFormatted(
        "module.RaceInfo.dateTimeFormat",row[scheduledStartCol]);
    //Ensure that no null values exist in the array
    for (int f=0; f<row.length; ++f) {
      // After this loop, unset slots hold "", so later checks use instanceof Number rather than
      // null.
      if (row[f]==null)
	row[f]="";
    }
    //get section count
    String eventId=(String)row[eventIdCol];
    // round is never null here, because the query maps a null round to 0.
    int round=((Number)row[roundCol]).intValue();
    String cWhere=dbh.toEq("eventId",eventId) +
        " AND " + 
        dbh.toEq("round",round);
    // Counting every race of the same event and round gives the number of sections.
    int sectionCount=dbh.getInt("Races","count(*)",cWhere);
    row[sectionCountCol]=new Integer(sectionCount);

    //Look for backgrounds we can use for the header
    String annotationUrl=app.getAnnotationImageUrl(annotation);
    if (annotationUrl!=null)
      row[bgInfoCol]=getRaceResourceFormatted("module.RaceInfo.report.annotationBackground",annotationUrl);
    else
      row[bgInfoCol]=app.getResourceString("module.RaceInfo.report.defaultBackground");

    //Set up the sectionLetter and sectionSuffix.
    //If isFinal, sectionSuffix is the same as sectionLetter,
    //else simply a copy of the section number.
    int section=(row[sectionCol] instanceof Number ?
	((Number)row[sectionCol]).intValue() : 0);
    row[datePrintedCol]=reportHelper.getDatePrintedLine(annotation);
    if (section>0) {
      // Section 1 becomes "A" and section 3 becomes "C".
      row[sectionLetterCol]=new Character((char)('A'+section-1)).toString();
    }
    int isFinal=(row[isFinalCol] instanceof Number ?
      ((Number)row[isFinalCol]).intValue() : 0);
    // Without a positive section number, or with only one section, the suffix stays "".
    if (section>0 && sectionCount>1) {
      if (isFinal>0) {
	row[sectionSuffixCol]=row[sectionLetterCol];
      } else {
	//Non-final has just the section number, not any letter suffix
	row[sectionSuffixCol]=row[sectionCol];
      }
    }
    return row;
  }

  /** Find the first time for which results are not ordered.
   * Searches the table for the given race(s).
   * @return A row that contains place and result from the
   * row before the first one where the race results were out of order,
   * or null if all were ok.
   */
  public Object[] getFirstUnorderedTime() {
    String table="Lanes";
    String[] columns={"place","result"};
    final int placeCol=0; //index of place column in access array
    final int resultCol=1; //... of result column
    String select=dbh.toIn("raceId",raceIds)+" AND place is not null and place>0"+
      " AND result is not null";
    String orderBy="place";
    Object[][] rows=dbh.getRows(table,columns,select,orderBy);
    if (rows.length==0)
      return null;
    Number lastResult=(Number)rows[0][resultCol];
    // Results are compared as floats. The first row whose result is smaller than the previous
    // row's causes that previous row to be returned. At r=0 the row is compared with itself.
    // Example: places 1, 2, 3 with results 50.1, 52.0, 51.5 return the place-2 row.
    for (int r=0; r<rows.length; ++r) {
      Number thisResult=(Number)rows[r][resultCol];
      if (thisResult.floatValue() < lastResult.floatValue()) {
        return rows[r-1];
      }
      lastResult=thisResult;
    }
    return null;
  }


  /** Get a raw resource string for the current race.
   * @param resName the resource name.
   * @return the object.
   */
  private String getRaceResourceString(String resName) {
    // Some resources might have embedded resources, use the
    // recursive resource lookup function.
    Object[] args=new Object[0];
    return app.getResourceFormattedRecurse(resName,args,null,reportOptions,MAX_REPLACES);
  }

  /** Get a formatted resource for the current race, substituting for {} args.
   * @param resName the resource name
   * @param arg for the one and only argument {0} in the resource string
   * @return the formatted object
   */
  private String getRaceResourceFormatted(String resName,Object arg) {
    Object[] args={arg};
    return app.getResourceFormattedRecurse(resName,args,null,reportOptions,MAX_REPLACES);
  }

  /** Get a formatted resource for a race report, substituting for {} args,
   * in the order of the args array.
   * @param resName the resource name
   * @param args the arguments for the object
   * @return the formatted object
   */
  private String getRaceResourceFormatted(String resName,Object[] args) {
    return app.getResourceFormattedRecurse(resName,args,null,reportOptions,MAX_REPLACES);
  }

  /** Get a formatted resource for a race report, substituting for {} args,
   * in the order of the args array.
   * @param resName the resource name
   * @param args the arguments for the object
   * @param argNames the names for the arguments
   * @return the formatted object
   */
  private String getRaceResourceFormatted(String resName,Object[] args,String[] argNames) {
    return app.getResourceFormattedRecurse(resName,args,argNames,reportOptions,MAX_REPLACES);
  }
}
