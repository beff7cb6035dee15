package net.valrario.racer;

import net.valrario.db.DatabaseHelper;

/** The summary of information for a round, for which entries' lanes
 * are complete. */
public class RoundSummary {

    private String eventId;
    private int round;
    private int entriesCount; // number of entries for the round
    private int needCreatedCount; // number of lanes needing to be created
    private int needLaneAssignmentCount;
    private int needResultCount;
    private int roundLanes; //number of lanes for this round
    private int progressingLanes; // number of lanes for the previous round


    /** Construct a RoundSummary for a particular event and round. */
    public RoundSummary(DatabaseHelper dbh, String eventId, int round) {
	// All counts are taken once here and are not refreshed if the database changes later.
	this.eventId=eventId;
	this.round=round;
	//Do a count to get the maximum number needed
	// select count(*) from Entries
	//   where eventId=5 and alternate is not true and scratched is not true
	String eTable = "Entries";
	String eColumn = "count(*)";
	// Alternates and scratched entries are not counted. A null flag counts as false.
	String eWhere = dbh.toEq("Entries.eventId",eventId)+
	    " AND NOT coalesce(alternate,false)"+
	    " AND NOT coalesce(scratched,false)";
	int entryLanes = dbh.getInt(eTable,eColumn,eWhere);
	entriesCount = entryLanes;

	//Do a count to get the actual lanes in our round, not counting scratched
	// select count(*) from Lanes
	//   JOIN (select * from Races WHERE round=3 AND eventId=5) Races
	//     on Lanes.raceId=Races.id
	//   JOIN Entries on Lanes.entryId=Entries.id
	//   where Races.round=3 AND Races.eventId=5
	//     AND scratched is not true
	String racesWhere = "Races.round="+round+" AND "+
			dbh.toEq("Races.eventId",eventId);
	String subRaces = dbh.getSubSelect("Races",racesWhere);
	String lTable = "Lanes\n"+
	    " JOIN "+subRaces+" on Lanes.raceId=Races.id\n"+
	    " JOIN Entries on Lanes.entryId=Entries.id";
	String lColumn = "count(*)";
	String lWhere = racesWhere+"\n"+
	    " AND NOT coalesce(Entries.scratched,false)";
	// Counts lanes already created in this round for non-scratched entries. The same table and
	// where are reused for the later counts.
	int roundLanes = dbh.getInt(lTable,lColumn,lWhere);
	this.roundLanes=roundLanes;

	//If this is the first round, then anybody who doesn't have a lane
	//assigned needs to get created. Otherwise, we need to base it
	//on the number of entries from the prior round.
	if (round<=1) {
	    //Assume the minimum number needed for the qualification round
	    //is the number of uncreated lanes
	    needCreatedCount = entryLanes-roundLanes;
	} else {
	    //Minimum number of lanes for next round is the number of lanes for
	    //the previous round that have not been assigned an exception
	    String racesWhere1a = "Races.round="+(round-1)+" AND "+
			dbh.toEq("Races.eventId",eventId);
	    String lWhere1a = racesWhere1a+"\n"+
		" AND NOT coalesce(Entries.scratched,false)"+
		" AND Lanes.exceptionId is null";
	    String subRaces1a = dbh.getSubSelect("Races",racesWhere1a);
	    String lTable1a = "Lanes\n"+
		" JOIN "+subRaces1a+" on Lanes.raceId=Races.id\n"+
		" JOIN Entries on Lanes.entryId=Entries.id";
	    // Lanes in the previous round that carry no exception are the ones expected to advance.
	    // This is only set for rounds above 1 and stays 0 otherwise.
	    progressingLanes =
		dbh.getInt(lTable1a,lColumn,lWhere1a);
	    // Can be negative when the round already has more lanes than expected. For example, 8
	    // progressing lanes and 10 round lanes give -2. In round 1, 12 entries and 9 lanes give 3.
	    needCreatedCount = progressingLanes-roundLanes;
	}

	// select count(*) from Lanes
	//   JOIN (select * from Races WHERE round=3 AND eventId=5) Races
	//     on Lanes.raceId=Races.id
	//   JOIN Entries on Lanes.entryId=Entries.id
	//   where Races.round=3 AND Races.eventId=5
	//     AND scratched is not true
	//     AND lane is null
	String lWhere2 = lWhere+" AND (lane is null)";
	// A created lane with a null lane number still needs assignment.
	needLaneAssignmentCount = dbh.getInt(lTable,lColumn,lWhere2);

	// select count(*) from Lanes
	//   JOIN (select * from Races WHERE round=3 AND eventId=5) Races
	//     on Lanes.raceId=Races.id
	//   JOIN Entries on Lanes.entryId=Entries.id
	//   where Races.round=3 AND Races.eventId=5
	//     AND scratched is not true
	//     AND (result is null OR result=0)
	//     AND (lane is null OR lane>=0)
	//     AND (exceptionId is null OR exceptionId='')
	String lWhere3 = lWhere+" AND "+
		    "(result is null OR result=0) AND "+
		    "(lane is null OR lane>=0) AND "+
		    "(exceptionId is null OR exceptionId='')";
	// A result of null or 0 counts as missing. Lanes with a negative lane number or a non-empty
	// exceptionId are not counted as needing a result.
	needResultCount = dbh.getInt(lTable,lColumn,lWhere3);
    }

    /** Get the number of entries. */
    public int getEntriesCount() {
	return entriesCount;
    }

    /** Get the number of lanes needing to be created. */
    public int getNeedCreatedCount() {
	return needCreatedCount;
    }

    /** Get the number of lanes that need a lane assignment. */
    public int getNeedLaneAssignmentCount() {
	return needLaneAssignmentCount;
    }

    /** Get the number of lanes that need a result. */
    public int getNeedResultCount() {
	return needResultCount;
    }

    public String toString() {
	StringBuffer sb=new StringBuffer();
	sb.append("{");
	sb.append("eventId="+eventId);
	sb.append(",round="+round);
	sb.append(",entries="+entriesCount);
	sb.append(",needCreated="+needCreatedCount);
	sb.append(",needLaneAssignment="+needLaneAssignmentCount);
	sb.append(",needResult="+needResultCount);
	sb.append(",roundLanes="+roundLanes);
	sb.append(",progressingLanes="+progressingLanes);
	sb.append("}");
	return sb.toString();
    }
}
