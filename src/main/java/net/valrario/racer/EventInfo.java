package net.valrario.racer;

import java.text.MessageFormat;
import java.util.Date;

import javax.swing.ProgressMonitor;

import net.valrario.db.DatabaseHelper;
import net.valrario.db.DatabaseNoMatchException;
import net.valrario.dbgui.App;
import net.valrario.util.ArrayUtil;
import net.valrario.util.Duration;
import net.valrario.util.Items;
import net.valrario.util.UserException;

/**
 * Handle information for displaying with respect to one event.
 */
public class EventInfo {
    protected App app;
    protected DatabaseHelper dbh;
    /** The id of the event we are displaying. */
    protected String eventId;
    /** Number of rounds for this event. */
    protected int roundCount;

    /** Column number for group name in entries info array. */
    int entriesInfoGroupIndex;
    /** Column number for team shortname in entries info array. */
    int entriesInfoTeamIndex;
    /** Column number for team longname in entries info array. */
    int entriesInfoTeamNameIndex;
    /** Column number for contestant name in entries info array. */
    int entriesInfoNameIndex;
    /** Column number for alternate in entries info array. */
    int entriesInfoAlternateIndex;
    /** Column number for entry id in entries info array. */
    int entriesInfoEntryIdIndex;
    /** Column number for progress in entries info array. */
    int entriesInfoProgressIndex;

    MessageFormat progressFormat;
    MessageFormat noProgressFormat;
    String progressByeString;
    String progressOutString;

    /** Create an EventInfo for the specified event. */
    public EventInfo(App app,String eventId) {
        this.app=app;
        this.dbh=app.getDatabaseHelper();
        this.eventId=eventId;
    }

    /** Get the event id we are working with. */
    public String getEventId() {
        return eventId;
    }

    /** Get a multi-line string describing the status of the given event. */
    public String getEventStatus() {
        StringBuffer sb=new StringBuffer();
        sb.append(app.getResourceString("module.EventInfo.header"));
        sb.append(getEventFkeySummary());
        sb.append("\n");
        sb.append(getEventEntriesSummary());
        sb.append("\n");
        sb.append(getEventRacesSummary());
        sb.append(app.getResourceString("module.EventInfo.footer"));
        return sb.toString();
    }

    /** Get a multi-line string describing the key foreign fields for the
     * given event. */
    public String getEventFkeySummary() {
        String eventInfo=app.getResourceString("database.table.Events.eventInfo");
        String eventsWhere=dbh.toEq("Events.id",eventId);
        String subEvents=dbh.getSubSelect("Events",eventsWhere);
        String table=subEvents+" "+
            "LEFT JOIN Meets on Events.meetId=Meets.id "+
            "LEFT JOIN Competitions "+
                "on Events.competitionId=Competitions.id "+
            "LEFT JOIN Levels on Events.levelId=Levels.id "+
            "LEFT JOIN Genders on Events.genderId=Genders.id";
        String[] cols={eventInfo,"Meets.name"};
        String where=dbh.toEq("Events.id",eventId);
        Object[] row=dbh.getRow(table,cols,where);
        // cols is reused as the field-name list for the formatter, so its first name is replaced
        // only after the query has used the configured expression.
        cols[0]="EventInfo";
        return app.getResourceFormatted("module.EventInfo.event",row,cols);
    }

    /** Get a string describing the main entry data for the given event. */
    public String getEventEntriesSummary() {
        int[] rr=getEventEntriesLaneInfo();
        // Argument order for the entries format is individual entries, groups, grouped entries,
        // matching getEventEntriesLaneInfo.
        Object[] entryCounts={new Integer(rr[0]),new Integer(rr[1]),
            new Integer(rr[2])};
        return app.getResourceFormatted("module.EventInfo.entries",entryCounts);
    }

    /** Get a short string describing the race data for the event. */
    public String getEventScheduleSummary() {
        String eventsWhere=dbh.toEq("Events.id",eventId);
        String subEvents=dbh.getSubSelect("Events",eventsWhere);
        String table=subEvents+" "+
            "LEFT JOIN Areas on Events.areaId=Areas.id "+
            "LEFT JOIN Competitions on "+
                "Events.competitionId=Competitions.id "+
            "LEFT JOIN Meets on Events.meetId=Meets.id "+
            "LEFT JOIN Levels on Events.levelId=Levels.id "+
            "LEFT JOIN Genders on Events.genderId=Genders.id ";
        String eventInfo=app.getResourceString("database.table.Events.eventInfo");
        String[] columns={eventInfo};
        String where=dbh.toEq("Events.id",eventId);
        Object[] row=dbh.getRow(table,columns,where);

        //Get a count of the races in each stage
        String rWhere=dbh.toEq("Races.eventId",eventId);
        String subRaces=dbh.getSubSelect("Races",rWhere);
        String rTable=subRaces+" "+
            "LEFT JOIN Stages on Races.stageId=Stages.id";
        String[] rColumns={"count(*)","Stages.name"};
        String orderBy="Races.round";
        String groupBy="Races.stageId";
        String query=dbh.getQueryString(rTable,rColumns,rWhere,orderBy,groupBy);
        // One row per stage, each holding [count, stage name], which is passed as-is to the
        // stageCount format.
        Object[][] raceCounts=dbh.getRows(query);
        int racesCount=0;
        StringBuffer rb=new StringBuffer();
        for (int i=0; i<raceCounts.length; i++) {
            int stageCount=((Number)raceCounts[i][0]).intValue();
            if (i>0)
                rb.append(", ");
            rb.append(app.getResourceFormatted("module.EventInfo.ScheduleSummary.stageCount",raceCounts[i]));
            racesCount+=stageCount;
        }
        int laneCount=getEventEntriesLaneCount();
        int groupSize=getGroupSize();

        //Build the full set of event information
        Object[] args=new Object[row.length+4];
        System.arraycopy(row,0,args,0,row.length);
        int n=row.length;
        args[n++]=new Integer(racesCount);
        args[n++]=rb.toString();
        args[n++]=new Integer(laneCount);
        args[n++]=new Integer(groupSize);
        return app.getResourceFormatted("module.EventInfo.ScheduleSummary.format",
            args);
    }

    /** Returns the standard group size for this event. */
    public int getGroupSize() {
        String where=dbh.toEq("Events.id",eventId);
        String subEvents=dbh.getSubSelect("Events",where);
        String table=subEvents+" "+
            "LEFT JOIN Competitions "+
            "on Events.competitionId=Competitions.id";
        return dbh.getInt(table,"groupSize",where);
    }

    /** Get the entries count for this event. */
    public int getEntriesCount() {
        String where=dbh.toEq("eventId",eventId);
        return dbh.getInt("Entries","count(*)",where);
    }

    /** Get the races count for this event. */
    public int getRacesCount() {
        //Might want to switch this to just counting Round=1 races.
        String where=dbh.toEq("eventId",eventId);
        return dbh.getInt("Races","count(*)",where);
    }

    /** Get the races count for this round. */
    public int getRoundCount(int round) {
        String where=dbh.toEq("eventId",eventId)+" AND round="+round;
        return dbh.getInt("Races","count(*)",where);
    }

    /** Get the count of entries for this event that still need to be
     * drawn into lanes.
     */
    public int getNeedDrawCount() {
        String entriesWhere="Entries.eventId="+dbh.toSql(eventId);
        String subEntries=dbh.getSubSelect("Entries",entriesWhere);
        //Return count of entries that are not scratched and do not
        //have a lane assignment
        String sql="SELECT count(*) from"+subEntries+
            " LEFT OUTER JOIN Lanes"+
            " on Lanes.entryId=Entries.id"+
            " where "+entriesWhere+
            " AND Lanes.id is null"+
            " AND NOT coalesce(scratched,false)"+
            " AND (group is null OR group='' OR NOT coalesce(alternate,false))";
        return dbh.getInt(sql);
    }

    /** Get the count of entries that still need transition lane assignments
     * in their first race.
     */
    public int getNeedLaneAssignmentCount() {
        //Lookup all round 1 lanes
        String racesWhere=dbh.toEq("Races.eventId",eventId)+" AND Races.round=1";
        String subRaces=dbh.getSubSelect("Races",racesWhere);
        String table="Lanes JOIN "+subRaces+" on Lanes.raceId=Races.id"+
            " JOIN Entries on Lanes.entryId=Entries.id";
        String column="count(*)";
        // A round 1 lane that is null or -1 still needs a transition lane.
        String where=racesWhere+" AND (Lanes.lane is null OR Lanes.lane=-1)"+
            " AND (group is null OR group='' OR NOT coalesce(alternate,false))";
        return dbh.getInt(table,column,where);
    }

    /** Get the count of entries that have lane assignments in their
     * first round. Scratched entries that have lane assignments
     * are counted, but entries scratched before the first round
     * have a lane number of -1 and are not counted.
     */
    public int getFirstRoundLaneAssignmentCount() {
        //Lookup all round 1 lanes
        String racesWhere=dbh.toEq("Races.eventId",eventId)+" AND Races.round=1";
        String subRaces=dbh.getSubSelect("Races",racesWhere);
        String table="Lanes JOIN "+subRaces+" on Lanes.raceId=Races.id"+
            " JOIN Entries on Lanes.entryId=Entries.id";
        String column="count(*)";
        // lane >= 0 excludes all negative marker values, including -1 for entries scratched before
        // round 1.
        String where=racesWhere+" AND (Lanes.lane >= 0)"+
            " AND (group is null OR group='' OR NOT coalesce(alternate,false))";
        return dbh.getInt(table,column,where);
    }

    /** Get the count of entries that have lanes in their first race
     * and whose lanes have a result.
     */
    public int getFirstRoundResultsCount() {
        //Lookup all round 1 lanes
        String racesWhere=dbh.toEq("Races.eventId",eventId)+" AND Races.round=1";
        String subRaces=dbh.getSubSelect("Races",racesWhere);
        String table="Lanes JOIN "+subRaces+" on Lanes.raceId=Races.id"+
            " JOIN Entries on Lanes.entryId=Entries.id";
        String column="count(*)";
        // A null result does not satisfy != 0, so only lanes with a stored nonzero result are
        // counted.
        String where=racesWhere+" AND (Lanes.result != 0)"+
            " AND (group is null OR group='' OR NOT coalesce(alternate,false))";
        return dbh.getInt(table,column,where);
    }

    /** Get a summary of the races (and lanes) for the given event. */
    public String getEventRacesSummary() {
        String table="Races";
        String column="id";
        String where=dbh.toEq("eventId",eventId);
        String orderBy="round,section";
        // Races are listed by round, then section.
        String[] raceIds=dbh.getStrings(table,column,where,orderBy);
        if (raceIds.length==0) {
            return app.getResourceString("module.EventInfo.races.none");
        } else {
            StringBuffer sb=new StringBuffer();
            sb.append(app.getResourceString("module.EventInfo.races.prefix"));
            for (int i=0; i<raceIds.length; i++) {
                String raceId=raceIds[i];
                //Display the race
                //First get the race data
                String[] columns={"Races.round","Stages.name","Races.section"};
                String rWhere=dbh.toEq("Races.id",raceId);
                String subRaces=dbh.getSubSelect("Races",rWhere);
                String rTable=subRaces+" "+
                    "JOIN Events on Races.eventId=Events.id "+
                    "LEFT JOIN Stages on Races.stageId=Stages.id";
                // The race's round, stage and section become format arguments 0..2, and the lane
                // summary data follows from index 3.
                Object[] row=dbh.getRow(rTable,columns,rWhere);
                //Then get the lane summary data
                RaceInfo raceInfo=new RaceInfo(app,raceId);
                Object[] laneData=raceInfo.getLaneSummaryData();
                //build a new row containing all the data for this race
                Object[] rr=ArrayUtil.cat(row,laneData);
                //render the string for the race
                String raceStr=app.getResourceFormatted("module.EventInfo.races.race",rr);
                sb.append(raceStr);
            }
            return sb.toString();
        }
    }

    /** Get the count of entries and lane groups for the given event. */
    public int getEventEntriesLaneCount() {
        String table="Entries";
        String column="count(*)";
        String evWhere=dbh.toEq("eventId",eventId)+" and ";
        //get count of all non-grouped entries
        String where=evWhere+"(group is null or group='')"+
            " AND NOT COALESCE(Entries.scratched,false)";
        // Each ungrouped entry takes one lane and each distinct group takes one lane, with
        // scratched entries excluded. For example, 5 individuals plus groups A (3 entries) and B
        // (2 entries) gives 7.
        int iCount=dbh.getInt(table,column,where);
        // Negative counts from the helper are treated as 0.
        if (iCount<0)
            iCount=0;
        //get count of all grouped entries
        column="count(distinct group)";
        where=evWhere+"(group is not null and group!='')"+
            " AND NOT COALESCE(Entries.scratched,false)";
        int gCount=dbh.getInt(table,column,where);
        if (gCount<0)
            gCount=0;
        return iCount+gCount;
    }

    /** Get the count of entries and lane groups for the given event.
     * Returns an array consisting of
     * The first count is all of the individual non-grouped entries,
     * The second count is all of the groups for individual grouped entries, and
     * The third count is all of the individually-grouped entries.
     */
    public int[] getEventEntriesLaneInfo() {
        String table="Entries";
        String column="count(*)";
        String evWhere=dbh.toEq("eventId",eventId)+" and ";
        //get count of all non-grouped entries
        String where=evWhere+"(group is null or group='')";
        int iCount=dbh.getInt(table,column,where);
        if (iCount<0)
            iCount=0;
        //get count of all grouped entries
        where=evWhere+"(group is not null and group!='')";
        int geCount=dbh.getInt(table,column,where);
        if (geCount<0)
            geCount=0;
        //get count of all unique groups
        column="count(distinct group)";
        int gCount=dbh.getInt(table,column,where);
        if (gCount<0)
            gCount=0;
        int[] rr={iCount,gCount,geCount};
        return rr;
    }

    /**
     * Return an array of field names that can be used with getEventEntriesInfo.
     */
    public String[] getEventEntriesInfoFieldNames() {
        String[] fieldNames={"Entries.group","Entries.alternate",
            "Teams.shortName","Teams.name","People.fullName","Entries.id",
            "progress","rowParity"
        };
        return fieldNames;
    }

    /** Returns an array of Object arrays containing string data for the
     * entries on this event.
     * If doGroups is true, returns only the grouped entries,
     * otherwise returns only the individual entries.
     * The entries are sorted by group name, alternate, last name,
     * first name, then team name.
     * Each entry is described by the field names in
     * getEventEntriesInfoFieldNames().
     */
    public Object[][] getEventEntriesInfo(final boolean doGroups) {
        String groupCondition=(doGroups?
            "(group is not null AND group!='')":
            "(group is null OR group='')");
        String entriesWhere="Entries.eventId="+dbh.toSql(eventId);
        String subEntries=dbh.getSubSelect("Entries",entriesWhere);
        String sql="SELECT Entries.group, coalesce(Entries.alternate,false),"+
            " Teams.shortName, Teams.name,"+
            " CONCAT(People.lastName,', ',People.firstName) as pname,"+
            " Entries.id,"+
            " '', null as rowParity"+ //placeholder for progress
                 " from "+subEntries+" "+
            "JOIN Events on Entries.eventId=Events.id "+
            "JOIN People on Entries.personId=People.id "+
            "LEFT JOIN Teams on People.teamId=Teams.id "+
            "where "+entriesWhere+
                " AND "+groupCondition+
            " ORDER BY group,"+
                "COALESCE(Entries.alternate,false),"+
                "People.lastName,People.firstName,"+
                "Teams.shortName";
        Object[][] rows=dbh.getRows(sql);

        //Convert null values to empty strings, we get them for grouped entries
        entriesInfoGroupIndex=0;
        entriesInfoAlternateIndex=1;
        entriesInfoTeamIndex=2;
        entriesInfoTeamNameIndex=3;
        entriesInfoNameIndex=4;
        entriesInfoEntryIdIndex=5;
        entriesInfoProgressIndex=6;
        int entriesInfoRowParityIndex=7;
        // Nulls become "" so the formats never see null. This also means the group, a Boolean
        // alternate, or any later cast never meets null here.
        for (int r=0; r<rows.length; r++) {
            Object[] row=rows[r];
            for (int f=0; f<row.length; f++) {
                if (row[f]==null)
                    row[f]="";
            }
            // rowParity alternates 0,1,0,... by position in the sorted result, which the format
            // can use for row shading.
            row[entriesInfoRowParityIndex]=new Integer(r%2);
        }

        return rows;
    }

    /** Get the number of lanes in this event's area. */
    public int getEventAreaLaneCount() {
        return getEventAreaIntValue("lanes");
    }

    /** Get the number of extra lanes in this event's area. */
    public int getEventAreaExtraLaneCount() {
        return getEventAreaIntValue("extraLanes");
    }

    /** Get an int value from this event's area. */
    public int getEventAreaIntValue(String areaField) {
        String areaId=dbh.getStringById("Events","areaId",eventId);
        // An event with no area is a user error rather than a zero count.
        if (areaId==null) {
            Object[] args={eventId};
            String msg=app.getResourceFormatted("progression.error.NoAreaForEvent",args);
            throw new UserException(msg);
        }
        Object iObj=dbh.getFieldById("Areas",areaField,areaId);
        int ival;
        // A null area field counts as 0.
        if (iObj!=null)
            ival=((Number)iObj).intValue();
        else
            ival=0;
        return ival;
    }

    /** Return the areaId for the area of the event. */
    public String getAreaId() {
        return dbh.getStringById("Events","areaId",eventId);
    }

    /** Return an array of lane numbers for this event. */
    public int[] getAreaLaneNumbers(final boolean includeExtra) {
        return getAreaLaneNumbers(includeExtra,null);
    }

    /** Return an array of lane numbers for this event.
     * @param includeExtra true to include extra lanes.
     * @param dfltLanes The lanes to return if this area doesn't have a lane
     * ordering entry. If this is null, defaults to just assuming consecutive
     * numbered lanes.
     */
    public int[] getAreaLaneNumbers(final boolean includeExtra,
                                    final int[] dfltLanes) {
        // Throws UserException when the event has no area.
        int laneCount=getEventAreaLaneCount();
        String areaId=dbh.getStringById("Events","areaId",eventId);
        if (areaId!=null) {
            //Look for a lanes from this area ordering
            String table="LaneOrder";
            String col="lane";
            String where=dbh.toEq("areaId",areaId);
            String orderBy="order";

            // LaneOrder rows for the area, in their "order" column, give the physical lane
            // sequence and take priority over any default.
            int[] laneMap=dbh.getInts(table,col,where,orderBy);
            if (laneMap.length>0) {
                // Entries beyond the regular lane count are extra lanes and are dropped unless
                // includeExtra is set. A LaneOrder list shorter than the lane count is returned as
                // is.
                if ((laneMap.length>laneCount) && !includeExtra) {
                    //Return the first laneCount entries
                    int[] shorterLaneMap=new int[laneCount];
                    System.arraycopy(laneMap,0,shorterLaneMap,0,laneCount);
                    return shorterLaneMap;
                } else
                    return laneMap;
            }
        }
        if (dfltLanes!=null && dfltLanes.length>0)
            return dfltLanes;
        // Without a lane ordering or default, lanes are numbered 1..n. For example, 6 lanes plus 2
        // extra gives {1..8} with includeExtra, or {1..6} without it.
        if (includeExtra)
            laneCount+=getEventAreaExtraLaneCount();
        int[] allLanes=new int[laneCount];
        for (int n=0; n<laneCount; n++) {
            allLanes[n]=n+1;
        }
        return allLanes;
    }

    /** Return the summary data for the given round. */
    public RoundSummary getRoundSummary(int round) {
        // Returns null when no races exist for that round.
        if (getRoundCount(round)==0)
            return null;  //this round hasn't been set up yet
        return new RoundSummary(dbh,eventId,round);
    }

    /** Set an item in the progressionState string for this event. */
    public void setProgressionStateItem(String name,String value) {
        // The whole progressionState string is reparsed and rewritten, so items other than name
        // are kept.
        Items items=getProgressionStateItems();
        items.setValue(name,value);
        String s=items.toStringNoBraces();
        dbh.updateById("Events","progressionState",s,eventId);
    }

    /** Clear an item in the progressionState string for this event. */
    public void clearProgressionStateItem(String name) {
        Items items=getProgressionStateItems();
        items.removeItem(name);
        String s=items.toStringNoBraces();
        dbh.updateById("Events","progressionState",s,eventId);
    }

    /** Return the Items from the progressionState string for this event.
     * The returned Items may be updated, but the updates are not
     * stored in the progressionState field. */
    public Items getProgressionStateItems() {
        String s=dbh.getStringById("Events","progressionState",eventId);
        // A null progressionState is treated as having no items.
        if (s==null)
            s="";
        return Items.parseItems(s);
    }

    /** Return the specified item from the progressionState string of this event.
     */
    public String getProgressionStateItem(String name) {
        Items items=getProgressionStateItems();
        return (String)items.getValue(name);
    }

    /** Append the body of the progress report (the listing for all the entries
     * for this event) to the supplied string buffer. */
    public void appendProgressReportBody(StringBuffer sb,ReportOptions opts,
                                         ProgressMonitor pm,boolean oneEvent) {

        appendEntriesReportBody(sb,opts,true,pm,oneEvent);
    }

    /** Append the body of the event entries report (the listing for all the
     * entries for this event) to the supplied string buffer.
     * Same as appendProgressReportBody but without the progress.
     */
    public void appendEntriesReportBody(StringBuffer sb,ReportOptions opts,
                                        ProgressMonitor pm,boolean oneEvent) {

        appendEntriesReportBody(sb,opts,false,pm,oneEvent);
    }

    /** Append the body of the event entries report (the listing for all the
     * entries for this event) to the supplied string buffer.
     * If includeProgress is true, this produces a progress listing,
     * otherwise an entries listing without the progress fields.
     */
    protected void appendEntriesReportBody(StringBuffer sb,ReportOptions opts,
                                           boolean includeProgress,
                                           ProgressMonitor pm,boolean oneEvent) {

        Object[] headerInfo0=getHeaderInfo();
        // Three values are appended after the header row for the header format. These are the
        // includeProgress flag (1/0), the round headers string, and a 1/0 flag for whether the
        // event has a name.
        Object[] headerInfo=new Object[headerInfo0.length+3];
        System.arraycopy(headerInfo0,0,
            headerInfo,0,headerInfo0.length);
        headerInfo[headerInfo0.length]=new Integer(includeProgress?1:0);
        // getRoundHeadersString must run before any addProgressInfo call, because it sets
        // roundCount. For an entries-only report roundCount is not refreshed.
        if (includeProgress)
            headerInfo[headerInfo0.length+1]=getRoundHeadersString();
        else
            headerInfo[headerInfo0.length+1]="";
        // Index 3 is Events.name, following the column order in getHeaderInfo.
        String eventName=(String)headerInfo[3];
        int n=((eventName!=null) && !eventName.equals(""))?1:0;
        headerInfo[headerInfo0.length+2]=new Integer(n);

        String[] entriesFieldNames=getEventEntriesInfoFieldNames();
        //Get all the individual entries
        Object[][] iEntriesInfo=getEventEntriesInfo(false);
        //Get all the group entries
        Object[][] gEntriesInfo=getEventEntriesInfo(true);

        int numNonGroupEntries=iEntriesInfo.length;
        int numGroupEntries=gEntriesInfo.length;

        //Format the header
        String hFormatName=(numGroupEntries==0?
            "module.EventInfo.EntriesReport.iHeader": //individual header
            "module.EventInfo.EntriesReport.header");
        String iFormatName=(numGroupEntries==0?
            "module.EventInfo.EntriesReport.individualEntry":
            "module.EventInfo.EntriesReport.nonGroupEntry");
        sb.append(app.getResourceFormatted(hFormatName,headerInfo));

        //Format the individual entries
        MessageFormat entryFormat=new MessageFormat(
                app.getResourceFormat(iFormatName,entriesFieldNames));
        // The progress formats and the bye/out strings are loaded once per EventInfo and reused on
        // later reports.
        if (progressFormat==null) {
            progressFormat=new MessageFormat(
                    app.getResourceString("module.EventInfo.EntriesReport.entryProgress"));
            noProgressFormat=new MessageFormat(
                    app.getResourceString("module.EventInfo.EntriesReport.entryNoProgress"));
            progressByeString=app.getResourceString("module.EventInfo.EntriesReport.entryBye");
            progressOutString=app.getResourceString("module.EventInfo.EntriesReport.entryOut");
        }
        // When several events share one monitor, the caller sets its maximum. pm is used for
        // cancel checks in either case, so it must not be null.
        if (oneEvent)
            pm.setMaximum(iEntriesInfo.length+gEntriesInfo.length);
        for (int i=0; i<iEntriesInfo.length; i++) {
            // Cancelling throws after part of the report may already have been appended to sb.
            if (pm.isCanceled()) {
                String msg="Report cancelled";
                throw new UserException(msg);
            }
            Object[] entryInfo=iEntriesInfo[i];
            if (includeProgress)
                addProgressInfo(entryInfo);
            sb.append(entryFormat.format(entryInfo));
            if (oneEvent)
                pm.setProgress(i);
        }
        //Compress the group entry array by combining entries in the same group
        compressGroupEntries(gEntriesInfo);

        //Format the group entries
        entryFormat=new MessageFormat(
                app.getResourceFormat("module.EventInfo.EntriesReport.groupEntry",
                        entriesFieldNames));
        int numGroups=0;
        for (int i=0; i<gEntriesInfo.length; i++) {
            if (pm.isCanceled()) {
                String msg="Report cancelled";
                throw new UserException(msg);
            }
            // A null group marks a row already merged into an earlier row of the same group.
            if (gEntriesInfo[i][entriesInfoGroupIndex]!=null) {
                numGroups++;
                Object[] entryInfo=gEntriesInfo[i];
                if (includeProgress)
                    addProgressInfo(entryInfo);
                sb.append(entryFormat.format(entryInfo));
                // Group rows continue the progress count after the individual rows.
                if (oneEvent)
                    pm.setProgress(i+iEntriesInfo.length);
            }
        }
        if (numGroupEntries==0)
            numGroups=0; //don't count any groups if there are no group entries

        //Format the footer
        Object[] counts={
            new Integer(numNonGroupEntries),
            new Integer(numGroupEntries),
            new Integer(numNonGroupEntries+numGroupEntries),
            new Integer(numGroups),
            new Date(),
        };
        sb.append(app.getResourceFormatted("module.EventInfo.EntriesReport.footer",
            counts));
    }

    /** Get the header information for an event entries report. */
    protected Object[] getHeaderInfo() {
        String eventsWhere="Events.id="+dbh.toSql(eventId);
        String subEvents=dbh.getSubSelect("Events",eventsWhere);
        String sql="SELECT Meets.name,Areas.name,"+
            "Events.number,Events.name,"+
            "Competitions.name,Levels.name,Genders.name from "+subEvents+" "+
            "LEFT JOIN Areas on Events.areaId=Areas.id "+
            "LEFT JOIN Competitions on "+
                "Events.competitionId=Competitions.id "+
            "LEFT JOIN Meets on Events.meetId=Meets.id "+
            "LEFT JOIN Levels on Events.levelId=Levels.id "+
            "LEFT JOIN Genders on Events.genderId=Genders.id "+
            "where "+eventsWhere;
        Object[] row=dbh.getRow(sql);
        for (int f=0; f<row.length; f++) {
            if (row[f]==null)
                row[f]="";
        }
        return row;
    }

    /** Get the string of formatted round headers for an event entries report. */
    protected String getRoundHeadersString() {
        String col="MAX(round)";
        String racesWhere=dbh.toEq("Races.eventId",eventId);
        // Rounds are taken as running 1..MAX(round) with no gaps.
        roundCount=dbh.getInt("Races",col,racesWhere);
        MessageFormat headerFormat=new MessageFormat(
                app.getResourceString("module.EventInfo.EntriesReport.roundHeader"));
        StringBuffer sb=new StringBuffer();

        //Add the round headers
        String subRaces=dbh.getSubSelect("Races",racesWhere);
        String table=subRaces+" "+
            "LEFT JOIN Stages on Races.stageId=Stages.id";
        col="distinct Stages.name,Races.round";
        String orderBy="Races.round";
        String[] roundNames=dbh.getStrings(table,col,racesWhere,orderBy);
        // Distinct on the round too, so rounds that share a stage name, or have none, each keep
        // their own entry, in round order. This assumes each round's races share one stage.
        for (int r=0; r<roundCount; r++) {
            //assume here that round numbers start at 1 and run consecutively
            Object[] args={roundNames[r]};
            sb.append(headerFormat.format(args));
        }

        return sb.toString();
    }

    /** Add progress info to an entries report info array. */
    protected void addProgressInfo(Object[] entryInfo) {
        // Depends on roundCount having been set by getRoundHeadersString. Also depends on
        // entriesInfoEntryIdIndex and entriesInfoProgressIndex having been set by
        // getEventEntriesInfo.
        String entryId=(String)entryInfo[entriesInfoEntryIdIndex];
        StringBuffer sb=new StringBuffer();
        String lanesWhere=dbh.toEq("Lanes.entryId",entryId);
        String subLanes=dbh.getSubSelect("Lanes",lanesWhere);
        String table=subLanes+" "+
            "JOIN Races on Lanes.raceId=Races.id "+
            "LEFT JOIN Exceptions on Lanes.exceptionId=Exceptions.id";
        // pInfo indexes follow this column order: 0 section, 1 lane, 2 result, 3 place, 4
        // exception short name.
        String[] cols={"Races.section","lane","result","place","Exceptions.shortName"};
        String[] blank={"&nbsp;"};
        // One progress cell is built per round, numbered 1..roundCount.
        for (int r=0; r<roundCount; r++) {
            String where=lanesWhere+" AND Races.round="+(r+1);
            Object[] pInfo;
            try {
                pInfo=dbh.getRow(table,cols,where);
            } catch (DatabaseNoMatchException ex) {
                pInfo=new Object[cols.length]; //all nulls
            }
            // A result is shown as a Duration. With no result, the exception short name takes the
            // result's place.
            if (pInfo[2]!=null)   //if result is present...
                pInfo[2]=new Duration((Number)pInfo[2]);
            else if (pInfo[2]==null && pInfo[4]!=null)
                pInfo[2]=pInfo[4]; //... else use exception
            if (pInfo[1]==null) {
                sb.append(noProgressFormat.format(blank)); //&nbsp;
            } else if (((Number)pInfo[1]).intValue()<0) {
                int l=((Number)pInfo[1]).intValue();
                String s;
                if (l==-2)
                    s=progressByeString;
                else if (l==-3)
                    s=progressOutString;
                else
                    s="?"+l+"?";
                Object[] ss={s};
                sb.append(noProgressFormat.format(ss));
            } else {
                //convert null data fields to "-"
                for (int f=0; f<pInfo.length; f++) {
                    if (pInfo[f]==null)
                        pInfo[f]="-";
                }
                //Note: we should probably somehow deal with swimoffs here,
                //that will come out as multiple entries
                sb.append(progressFormat.format(pInfo));
            }
        }
        entryInfo[entriesInfoProgressIndex]=sb.toString();
    }

    /** Combine group entries that are in the same group into a single entry. */
    protected void compressGroupEntries(Object[][] rows) {
        // Merges each run of same-group rows into the first row of that run. This relies on rows
        // sharing a group being adjacent, which the ORDER BY group in getEventEntriesInfo
        // provides. Each merged-away row has its group cleared to null so the report loop skips
        // it. For example, group A with rows Smith and Jones leaves the first row's name as
        // groupPrefix+"A"+sep+"Smith"+sep+"Jones".
        int g=0;
        String groupPrefix=app.getResourceString("module.EventInfo.EntriesReport.groupPrefix");
        String nameSep=app.getResourceString("module.EventInfo.EntriesReport.groupSeparator");
        String teamSep=nameSep;
        String posSep=teamSep;
        // The loop steps r by g, the size of the run just merged, so it jumps straight to the next
        // group. Every row reached must have a non-null group, or g would keep its old value. Rows
        // from getEventEntriesInfo(true) always have a non-empty group.
        for (int r=0; r<rows.length; r+=g) {
            Object[] row=rows[r];
            String group=(String)row[entriesInfoGroupIndex];
            if (group!=null) {
                // At the first row of a group, the group label is prepended as its own leading
                // item. The team and alternate columns get a matching blank item, which keeps the
                // separated lists lined up.
                if (r==0 || !group.equals(rows[r-1][entriesInfoGroupIndex])) {
                    //We are at the first entry of the group.
                    String name=(String)row[entriesInfoNameIndex];
                    String team=(String)row[entriesInfoTeamIndex];
                    String alternate=row[entriesInfoAlternateIndex].toString();
                    //Merge the group number before each first item
                    String name2=(String)row[entriesInfoGroupIndex];
                    String team2="";
                    String alternate2="&nbsp;"; //non-breaking space
                    row[entriesInfoNameIndex]=groupPrefix+name2+nameSep+name;
                    row[entriesInfoTeamIndex]=team2+teamSep+team;
                    row[entriesInfoAlternateIndex]=alternate2+posSep+alternate;
                }
                // Appends each following row of the same group to the first row's name, team and
                // alternate lists. Stops at the first row of a different group.
                for (g=1; (r+g)<rows.length; g++) {
                    Object[] row2=rows[r+g];
                    if (group.equals(row2[entriesInfoGroupIndex])) {
                        String name=(String)row[entriesInfoNameIndex];
                        String team=(String)row[entriesInfoTeamIndex];
                        String alternate=row[entriesInfoAlternateIndex].toString();
                        String name2=(String)row2[entriesInfoNameIndex];
                        String team2=(String)row2[entriesInfoTeamIndex];
                        String alternate2=row2[entriesInfoAlternateIndex].toString();
                        //merge name2 into name
                        //merge team2 into team
                        row[entriesInfoNameIndex]=name+nameSep+name2;
                        row[entriesInfoTeamIndex]=team+teamSep+team2;
                        row[entriesInfoAlternateIndex]=alternate+posSep+alternate2;
                        //And then clear this row
                        row2[entriesInfoGroupIndex]=null;
                    } else
                        break;
                }
            }
        }
    }
}
