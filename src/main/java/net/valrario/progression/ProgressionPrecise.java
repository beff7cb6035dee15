package net.valrario.progression;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import net.valrario.db.DatabaseHelper;
import net.valrario.racer.EventInfo;
import net.valrario.util.ArrayUtil;
import net.valrario.util.Items;
import net.valrario.util.UserException;

/** Provide fixed progression based on finish place. */
public abstract class ProgressionPrecise extends Progression {
  private static final int PLAN_INDEX_TO_ROUND = 0;
  private static final int PLAN_INDEX_TO_SECTION= 1;
  private static final int PLAN_INDEX_TO_LANE = 2;

  private static final int FINAL_STAGE = 3;

  //A fictitious result for an entry without a result, so that those
  //entries always sort after actual race results.
  private static final double SORT_DOUBLE_AFTER_RESULTS = 1.0e15;
  
  /**
   * A plan destination round of 0 or less is normalised to this value and means "best-time pool".
   * BT-2 marks an entry as out.
   */
  protected static final int BT = -1; //for moving lane to best-time pred

  /** Do we have multiple finals? */
  protected boolean optionMultipleFinals;

  /** Treat extra lanes as regular lanes? */
  protected boolean optionUseExtraLanes;

  /** How do we treat non-scoring entries. */
  private int optionNsProgMode;
  private static final int NS_PROG_MODE_WITH = 0;
  private static final int NS_PROG_MODE_AFTER = 1;

  //Column indexes for getLanesToProgress()
  static final int columnIndexSection = 0;
  static final int columnIndexPlace = 1;
  static final int columnIndexEntryId = 2;
  static final int columnIndexLane = 3;
  static final int columnIndexResult = 4;
  static final int columnIndexGroup = 5;
  static final int columnIndexNonScoring = 6; //Teams.nonScoring
  static final int columnIndexScorePlace = 7; //filled in at runtime

  protected void addParameterNames(List names) {
    names.add("multipleFinals");
    names.add("nsProgMode");
    names.add("useExtraLanes");
  }

  public Object [] getParameterChoices(String name) {
    if(name.equals("multipleFinals")) {
      return new Object[] {Boolean.FALSE, Boolean.TRUE};
    } else if(name.equals("nsProgMode")) {
      return new Object[] {"with", "after"};
    } else if(name.equals("useExtraLanes")) {
      return new Object[] {Boolean.FALSE, Boolean.TRUE};
    } else {
      return super.getParameterChoices(name);
    }
  }

  public void setParameters (String parameters) {
    Items items = Items.parseItems(parameters);
    setParameters(items);
  }

  public void setParameters (Items items) {
    String name,value;
    for (int i=0; i<items.size(); ++i) {
      name=items.getName(i);
      value = (String) items.getValue(i);
      // Option names match case-insensitively; unknown names are rejected.
      if (name.equalsIgnoreCase("multipleFinals")) {
	optionMultipleFinals=parameterToBoolean(name,value);
      } else if (name.equalsIgnoreCase("nsProgMode")) {
	setNsProgMode(value);
      } else if (name.equalsIgnoreCase("useExtraLanes")) {
	optionUseExtraLanes=parameterToBoolean(name,value);
      } else {
	String msg=getResourceFormatted("progression.Precise.error.UnknownOption", name);
	throw new IllegalArgumentException(msg);
      }
    }
  }

  /** Convert a parameter string to a boolean. */
  protected boolean parameterToBoolean(String name,String value) {
    // The empty string counts as true, so an option given with no value is enabled.
    String[] trueValues = {"true","on","yes",""};
    String[] falseValues = {"false","off", "no"};
    int i;
    for (i=0; i<trueValues.length; ++i) {
      if (value.equalsIgnoreCase(trueValues[i])) return true;
    }
    for (i=0; i<falseValues.length; ++i) {
      if (value.equalsIgnoreCase(falseValues[i])) return false;
    }
    String msg = getResourceFormatted("progression.Precise.error.UnknownBooleanValue", new Object[] {name,value});
    throw new IllegalArgumentException(msg);
  }

  void setNsProgMode(String value) {
    if (value.equalsIgnoreCase("with")) {
      optionNsProgMode=NS_PROG_MODE_WITH;
    } else if (value.equalsIgnoreCase("after")) {
      optionNsProgMode=NS_PROG_MODE_AFTER;
    } else {
      String msg=getResourceString("progression.Precise.error.BadNsProgMode");
      throw new IllegalArgumentException(msg);
    }
  }

  /** Get a description of the progression. */
  public abstract String getDescription(String eventId, int round);

  /** Create the list of rounds and sections for the event. */
  public Round[] createRoundList(String eventId, int entryLanes) {
    // No entries yield no rounds, and the stored plan is left unchanged.
    if (entryLanes==0) return new Round[0];

    Round[] rounds;
    String finalId = getIdForStage(FINAL_STAGE);
    EventInfo eventInfo = createEventInfo(app,eventId);
    int areaLanes = eventInfo.getEventAreaLaneCount();
    int requiredAreaLanes = getRequiredAreaLanes();
    // This progression needs exactly the required lane count.
    if (areaLanes!=requiredAreaLanes) {
      DatabaseHelper dbh = getDatabaseHelper();
      String eventSummary = dbh.getRowInfo("Events","standardSummary",eventId);
      String msg = getResourceFormatted("progression.Precise.error.RequiresPreciseLanes",new Object[] {eventSummary,new Integer(requiredAreaLanes)});
      throw new UserException(msg);
    }
    int areaExtraLanes = eventInfo.getEventAreaExtraLaneCount();

    boolean directFinal = false;
    // Entries that fit only with extra lanes race a direct final only when useExtraLanes is set.
    if (entryLanes<=areaLanes) {
      directFinal = true;
    } else
    if (entryLanes<=areaLanes+areaExtraLanes) {
      if (optionUseExtraLanes) directFinal = true;
    }

    int maxHeats = getMaxHeats();
    String progressionPlanName;
    if (directFinal) {
      rounds = new Round[1];
      rounds[0] = new Round(eventId, finalId, 1,1);
      // A direct final asks for the plan with 0 entry lanes.
      progressionPlanName = getPlanName(eventId, 0);
    } else {
      // Entries beyond the heat capacity are rejected, for example more than 24 with 8 lanes and 3
      // heats.
      if (entryLanes>areaLanes*maxHeats) {
	String msg = getResourceString("progression.Precise.error.TooManyLanes");
	throw new RuntimeException(msg);
      }
      progressionPlanName = getPlanName(eventId, entryLanes);
      // Ceiling division: 20 entry lanes with 8 area lanes give (20+7)/8 = 3 heats.
      int heatCount = (entryLanes+(areaLanes-1))/areaLanes;
      
      int i;
      int roundCount = getRoundCount(progressionPlanName);

      rounds = new Round[roundCount];
      for (i=1; i<=roundCount; ++i) {
	int sectionCount;
	// Round 1 sections come from the heat count, not the plan. The last round has one section
	// unless multiple finals are enabled.
	if (i==1) {
	  sectionCount = heatCount;
	} else if (i==roundCount && !optionMultipleFinals) {
	  sectionCount = 1;
	} else {
	  sectionCount = getSectionCount(progressionPlanName, i);
	}
	String stageId = getRoundStageId(progressionPlanName, i);
	rounds[i-1] = new Round(eventId, stageId,i,sectionCount);
      }
    }
    // The plan name is stored in the event state, because progressEventFromRound reads it back.
    String oldPlanName = eventInfo.getProgressionStateItem("plan");
    if (!progressionPlanName.equals(oldPlanName)) {
      eventInfo.setProgressionStateItem("plan",progressionPlanName);
    }

    return rounds;
  }

  /** Return the number of lanes required by this progression. */
  protected abstract int getRequiredAreaLanes();

  /** Return the maximum number of heats allowed. */
  protected abstract int getMaxHeats();

  /** Return the name of the plan for this number of entry lanes. */
  protected abstract String getPlanName(String eventId, int entryLanes);

  /** Return the stage-id for this round in this plan. */
  protected abstract String getRoundStageId(String planName, int round);

  /** Return the number of rounds (heats plus finals) in this plan. */
  protected abstract int getRoundCount(String planName);

  /** Return the number of sections for this round in this plan. */
  protected abstract int getSectionCount(String planName, int round);

  /** Get the area lane numbers as a 1-origin array. */
  protected abstract int[] getAreaLaneNumbers(EventInfo eventInfo);

  /** Progress this event from one round (fromRound) to the next round.
   * All lanes of the round are progressed together rather than
   * race by race.
   * This includes any progression involving non-scoring racers,
   * who are promoted to the best available lane.
   */
  public void progressEventFromRound(String eventId, int fromRound) {
    //We get here when we just played round fromRound.
    int[][] roundStageMap = createRoundStageMap(eventId);
    EventInfo eventInfo = createEventInfo(app,eventId);
    String planName = eventInfo.getProgressionStateItem("plan");
    // A missing plan name becomes the string "null", so getPlan gets a non-null argument.
    if (planName==null) planName="null";
    int[][][][] plan = getPlan(planName);
    if (plan==null) {
      String msg = getResourceFormatted("progression.Precise.error.BadProgressionPlanName",new Object[]{planName,eventId});
      throw new RuntimeException(msg);
    }
    String planMsg=getResourceFormatted("progression.Precise.info.UsingPlan",planName);
    message(planMsg); //show plan used
    // There is one pool per plan[0] entry. Pools stay null until a lane is added.
    Vector[] btPools = new Vector[plan[0].length];
    Object[][] lanes = getLanesToProgress(eventId, fromRound);
    // This must run before progression so that each group advances only once.
    lanes = removeGroupLaneDuplicates(lanes);
    progressMainLanes(eventId,fromRound,roundStageMap,planName,plan,lanes,btPools);
    // Best-time lanes run after the main lanes, because the main pass is what fills btPools.
    progressBestTimeLanes(eventId,fromRound,roundStageMap,planName,plan,btPools);

    // Non-scoring entries are placed last, so they only take lanes the plan left free.
    if (isNsProgModeAfter()) {
      progressNonScoringLanes(eventId,fromRound,roundStageMap,planName,plan,lanes);
    }
    progressGroupLanes(eventId);

    // This records the last round progressed.
    eventInfo.setProgressionStateItem("round", Integer.toString(fromRound));
  }

  /** Remove the duplicate extra group lanes from the lanes array.
   * Since we know that the extra group lanes will sort after the
   * normal lanes for each section, we simply step through the list
   * and look for two successive lanes with the same group, and if
   * we find such, we remove the latter lane of the pair.
   */
  private Object[][] removeGroupLaneDuplicates(Object[][] lanes) {
    // Only consecutive rows are compared, and a null group never counts as a duplicate.
    Object lastGroup = null;
    for (int laneIndex=0; laneIndex<lanes.length; ++laneIndex) {
      Object group = lanes[laneIndex][columnIndexGroup];
      if (group!=null && group.equals(lastGroup)) {
	//Remove the latter of two successive group lanes
	lanes[laneIndex] = null;
      } else {
	lastGroup = group;
      }
    }
    //Now compress the array to remove the nulls
    lanes = (Object[][])ArrayUtil.removeNulls(lanes);
    return lanes;
  }
    
  /** Progress the regular lanes for a round.
   * Fills in the btPools vector.
   */
  private void progressMainLanes(String eventId,int fromRound,
      int[][] roundStageMap,
      String planName,int[][][][] plan,Object[][] lanes,Vector[] btPools) {
    int lastSection = -1;
    int lastNextRound = -1;
    int lastPlace=-1;	    //for tie problems
    int nWayTie=1;		//for tie problems
    for (int laneIndex=0; laneIndex<lanes.length; ++laneIndex) {
      Object[] lane=lanes[laneIndex];
      int laneNum = getInt(lane[columnIndexLane]);
      // Lane -2 marks a non-scoring member of a relay team, which never progresses alone.
      if (laneNum==-2) continue;	//non-scoring member of relay team
      int section = getInt(lane[columnIndexSection]);
      int place = getInt(lane[columnIndexPlace]);
      if (isNsProgModeAfter()) {
	// In "after" mode, non-scoring finishers use no plan slots. The scoring place replaces the raw
	// place, so a second-place finisher behind a non-scoring winner takes slot 0.
	if (getBool(lane[columnIndexNonScoring])) continue;
	place=getInt(lane[columnIndexScorePlace]);
      }
      String entryId = (String)lane[columnIndexEntryId];
      // A null place reads as -1 and also goes out. Resetting the tie state here stops it from
      // pairing with the next row.
      if (place<=0) {
	//This would be for <FALL> or <LAPPED>, and should go to round n+1
	lastSection = section;
	lastPlace=place;
	lastNextRound = -1;
	nWayTie=1;
	createLaneOut(eventId, entryId, fromRound+1);
	continue;
      }
      // A tie is only detected between adjacent rows. This relies on getLanesToProgress ordering
      // rows by section, then place.
      boolean isTie = (section==lastSection && place==lastPlace);
      if (isTie) {
	++nWayTie;
      } else {
	nWayTie=1;
      }
      //We have a (possibly tied) result from placing <place> in <fromRound> section <section>
      int p=place-1+nWayTie-1;	//index into plan for multiple tie entries
      int[][] sNext = plan[fromRound][section-1];	//series of possible next rounds for this section
      // Places beyond the plan's list for this section, including tie overflow, are eliminated.
      if (p>=sNext.length) {	//tie problem probably, place>length of array
	//This entry is eliminated at this point
	createLaneOut(eventId, entryId, fromRound+1);
	continue;
      }
      //note: if rounds are not equivalent, indicates a trouble spot
      //presuming that this could only be a tie problem
      int [] next = sNext[p];
      int nextRound = next[PLAN_INDEX_TO_ROUND];
      if (nextRound<=0) {
	//Next round is best-time
	nextRound=BT;
      }
      int nextSection = next[PLAN_INDEX_TO_SECTION];
      // The plan may omit the lane, in which case 0 is passed.
      int nextLane = (next.length>PLAN_INDEX_TO_LANE ? next[PLAN_INDEX_TO_LANE] : 0);
      // The tie only needs confirming when tied entries would go to different next rounds. A
      // best-time destination counts as round -1 here.
      if (isTie && nextRound!=lastNextRound) {
	confirmMainTie(lanes,laneIndex,fromRound,section,place,
	    nextRound,lastNextRound,nWayTie,planName);
      }

      if (nextRound==BT) {	//next round is best-time
	addToBestTimePool(btPools,nextSection,lane,planName,fromRound);
      } else {
	createLane(eventId,entryId,fromRound,nextRound,nextSection,nextLane);
      }
      lastSection = section;
      lastPlace=place;
      lastNextRound = nextRound;
    }
  }
  /** Add to the best-time pool. */
  private void addToBestTimePool(Vector[] btPools,
      int nextSection, Object[] lane, String planName, int fromRound) {
    // The pool index is 0-origin into plan[0].
    if (nextSection>=btPools.length) {
      throw new IllegalArgumentException("Bad best-time next-section index "+
	nextSection+" in plan "+planName+" round "+fromRound);
    }
    if (btPools[nextSection]==null) {
      btPools[nextSection]=new Vector();
    }
    btPools[nextSection].addElement(lane);
  }

  /** Return a set of best-time pools for the results of the given round,
   * each pool sorted by result.
   */
  Object[][][] getBestTimePools(String eventId,int[][] roundStageMap,
      int fromRound, String planName, int[][][][] plan,Object[][]lanes) {
    Vector[] btPools = new Vector[plan[0].length];
    for (int laneIndex=0; laneIndex<lanes.length; ++laneIndex) {
      Object[] lane=lanes[laneIndex];
      int laneNum = getInt(lane[columnIndexLane]);
      if (laneNum==-2) continue;	//non-scoring member of relay team
      int place = getInt(lane[columnIndexPlace]);
      if (place<=0) continue;
      int p=place-1;
      String entryId = (String)lane[columnIndexEntryId];
      int section = getInt(lane[columnIndexSection]);
      int[][] sNext = plan[fromRound][section-1];
      if (p>=sNext.length) continue; //ignore the odd tie problem
      int [] next = sNext[p];
      int nextRound = next[PLAN_INDEX_TO_ROUND];
      if (nextRound<=0) {
	//Next round is best-time
	nextRound = BT;
      }
      if (nextRound==BT) {	//next round is best-time
	int nextSection = next[PLAN_INDEX_TO_SECTION];
	if (nextSection>=btPools.length) {
	  throw new IllegalArgumentException("Bad best-time next-section index "+nextSection+" in plan "+planName+" round "+fromRound);
	}
	if (btPools[nextSection]==null) {
	  btPools[nextSection]=new Vector();
	}
	btPools[nextSection].addElement(lane);
      }
    }
    //Move the btPools Vector of Vectors into an array of arrays
    Object[][][] btPoolsArray=new Object[btPools.length][][];
    for (int p=0; p<btPools.length; ++p) {
      Vector btPool = btPools[p];
      if (btPool!=null) {
	Object[][] btLanes = new Object[btPool.size()][];
	btPool.copyInto(btLanes);
	Comparator laneComp = new LaneResultComparator();
	Arrays.sort(btLanes,laneComp);
	btPoolsArray[p]=btLanes;
      }
    }
    return btPoolsArray;
  }

  /** Present a message about a tie to the user and then
   * make sure they want to proceed.
   */
  private void confirmMainTie(Object[][] lanes,int laneIndex,
      int fromRound,int section,int place,int nextRound,int lastNextRound,
      int nWayTie,String planName) {
    StringBuffer laneStrSb = new StringBuffer();
    //Print the other lanes of the tie group
    for (int t=0; t<nWayTie; ++t) {
      if (t>0) laneStrSb.append(",");
      // The tie group ends at laneIndex, so its first row is nWayTie-1 rows back. With nWayTie 3
      // and laneIndex 7, this lists rows 5, 6 and 7.
      int ln = getInt(lanes[laneIndex-nWayTie+t+1][columnIndexLane]);
      laneStrSb.append(Integer.toString(ln));
    }
    Object nextRoundArg;
    if (nextRound<0) {
      nextRoundArg = "<"+getResourceString("module.EventInfo.EntriesReport.entryOut")+">";
    } else {
      nextRoundArg = new Integer(nextRound);
    }
    // place+nWayTie-2 and place+nWayTie-1 are the 1-origin plan places of the previous and current
    // tied entry. For place 2 and nWayTie 2 they are 2 and 3.
    Object[] tieArgs = new Object[] {
	new Integer(fromRound),
	new Integer(section),
	laneStrSb.toString(),
	new Integer(place),
	new Integer(place+nWayTie-2),
	new Integer(lastNextRound),
	new Integer(place+nWayTie-1),
	nextRoundArg,
	planName,
    };
    String tieMsg=getResourceFormatted("progression.Precise.error.TieProblem",tieArgs);
    // Declining cancels the progression with a UserException.
    if (!confirmDialog(tieMsg)) {
      String eMsg = getResourceString("progression.error.ProgressionCanceled");
      throw new UserException(eMsg);
    }
    tieMsg=getResourceFormatted("progression.Precise.error.TieMessage",tieArgs);
    message(tieMsg);
  }

  /** Progress the best-time lanes for a round. */
  private void progressBestTimeLanes(String eventId,int fromRound,
      int[][] roundStageMap,String planName,int[][][][] plan,Vector[] btPools) {
    for (int p=0; p<btPools.length; ++p) {
      Vector btPool = btPools[p];
      if (btPool!=null) {
	//Move the Vector into an array
	Object[][] btLanes = new Object[btPool.size()][];
	btPool.copyInto(btLanes);
	Comparator laneComp = new LaneResultComparator();
	Arrays.sort(btLanes,laneComp);
	// The q-th fastest lane in pool p goes to plan[0][p][q].
	int[][] btNext = plan[0][p];
	int q;
	for (q=0; q<btLanes.length && q<btNext.length; ++q) {
	  Object[] lane = btLanes[q];
	  String entryId = (String)lane[columnIndexEntryId];
	  int[] next = btNext[q];
	  int nextRound = next[PLAN_INDEX_TO_ROUND];
	  int nextSection = next[PLAN_INDEX_TO_SECTION];
	  int nextLane = (next.length>PLAN_INDEX_TO_LANE?next[PLAN_INDEX_TO_LANE]:0);
	  // A pool may only feed a pool with a higher index. The outer loop walks pools upward, so a
	  // lane added to an earlier pool would never be processed.
	  if (nextRound<=0) {
	    if (nextSection<=p) {
	      throw new IllegalArgumentException("Can't assign a lane from a best-time pool ("+p+") to a previous best-time pool ("+nextSection+")");
	    }
	    addToBestTimePool(btPools,nextSection,lane,planName,fromRound);
	  } else {
	    createLane(eventId,entryId,fromRound,nextRound,nextSection,nextLane);
	    confirmBestTimeTies(btLanes,lane,q,btNext,roundStageMap,eventId,nextRound,p,fromRound,planName);
	  }
	}
	// Lanes ranked past the pool's destinations are eliminated.
	for (; q<btLanes.length; ++q) { //ones that don't have a forward pointer
	  //eliminate them
	  Object[] lane = btLanes[q];
	  String entryId = (String)lane[columnIndexEntryId];
	  createLaneOut(eventId,entryId,fromRound+1);
	}
      }
    }
  }

  /** Confirm that best-time ties are handled.
   * The message parameters are:
   *   #0 pool-index  #1 round #2 sec/pl/ln-list  #3 nr-list  #4 plan name
   */
  private void confirmBestTimeTies(Object[][] btLanes, Object[] lane,
      int q,int[][] btNext,int[][] roundStageMap,
      String eventId,int nextRound,int poolIndex,int fromRound,
      String planName) {
    //check for a tie situation where we put some of the tied lanes in
    //one round and some in another.
    //
    //Note that by now we've added this lane to nextRound, but not yet
    //added the rest of the ties.  We test if there are more than one
    //unsorted lane with this lane's time, and then for each of those
    //ties calculate nextRound and compare to see if there are any
    //now unsorted lanes with different next rounds.

    //First see if there is another unsorted lane in this pool with
    //the same time
    if (q>0 && btLanes[q-1][columnIndexResult].equals(
	lane[columnIndexResult])) {
      //We did this lane's time before, bail out since we must
      //have detected a tie for this pool when doing the earlier lane
      return;
    }
    
    // Advance qq to the first lane whose result differs from this lane's. Results are compared
    // with equals, not numerically.
    int qq;
    for (qq=q+1;
	qq<btLanes.length &&
	  (btLanes[qq][columnIndexResult].equals(
					       lane[columnIndexResult]));
	++qq) {
      //Don't need anything here, all the work is in testing the
      //loop termination
    }
    // qq equal to q+1 means no other lane shares this time.
    if (qq<=q+1) return; //No ties for this time, so no problem
    
    //We have a tie.
    int tieCount=qq-q;	//number of tie competitors
    boolean differentNextRounds=false;
    StringBuffer fromLaneInfo = new StringBuffer(); //list of sec/place/lane
    StringBuffer toRoundInfo=new StringBuffer();    //list of next-round values
    for (int tx = 0; tx<tieCount; ++tx) {
      if (tx>0) {
	fromLaneInfo.append(","); toRoundInfo.append(",");
      }
      Object[] txLane = btLanes[q+tx];
      fromLaneInfo.append(txLane[columnIndexSection]);
      fromLaneInfo.append("/");
      fromLaneInfo.append(txLane[columnIndexPlace]);
      fromLaneInfo.append("/");
      fromLaneInfo.append(txLane[columnIndexLane]);
      int txNextRound;
      // A tied lane beyond the pool's destinations is out. It is recorded as BT-2 (-3), which
      // never equals a real round.
      if (q+tx>=btNext.length) {
	String outStr=getResourceString("progression.Precise.info.Out"); 
	toRoundInfo.append("<"+outStr+">");
	txNextRound=BT-2; //That is, OUT
      } else {
	int[] txNext = btNext[q+tx];
	txNextRound=txNext[PLAN_INDEX_TO_ROUND];
	toRoundInfo.append(txNextRound);
      }
      if (txNextRound!=nextRound) differentNextRounds=true;
    }
    if (!differentNextRounds) return;

    //We have a tie situation that needs to be resolved.
    Object[] btTieArgs = new Object[] {
      new Integer(poolIndex), new Integer(fromRound),
      fromLaneInfo.toString(), toRoundInfo.toString(), planName
    };
    String btTieMsg=getResourceFormatted("progression.Precise.error.BestTimeTieProblem",btTieArgs);
    if (!confirmDialog(btTieMsg)) {
      String eMsg = getResourceString("progression.error.ProgressionCanceled");
      throw new UserException(eMsg);
    }
    btTieMsg=getResourceFormatted("progression.Precise.error.BestTimeTieMessage",btTieArgs);
    message(btTieMsg);
  }

  /** Progress the non-scoring lanes on the best-available-lane model. */
  private void progressNonScoringLanes(String eventId,int fromRound,
      int[][] roundStageMap, String planName, int[][][][] plan,
      Object[][] lanes) {
    //Get the non-scoring lanes
    Object[][] nonScoringLanes = getNonScoringLanes(lanes);

    //Get the races for the next round
    EventInfo eventInfo = createEventInfo(app,eventId);
    Race[] races = getCurrentRaceListAfter(eventId, fromRound);
    setupAssignedRaceLanes(races,eventInfo);
    Race[][] racesByRound = splitRacesByRound(races);
    // Index 0 of racesByRound is unused, so length-1 is the highest round present.
    if (racesByRound.length-1<fromRound+1) {	//race[0] unused
      String msg="Too few Race rounds: have "+(racesByRound.length-1)+", need "+(fromRound+1);
      throw new IllegalArgumentException(msg);
    }

    int[] laneNumbers = getAreaLaneNumbers(eventInfo);
    int regularLaneCount = eventInfo.getEventAreaLaneCount();
    // Pools are rebuilt here because the main pass skipped non-scoring lanes in "after" mode. This
    // pass keeps them, so findLaneInPool can rank a non-scoring lane among the times. It uses the
    // raw place without any tie offset.
    Object[][][] btPools = getBestTimePools(eventId,roundStageMap,fromRound,
	planName,plan,lanes);

    //Move all the occupied "extra" lane entries of the next round
    //into the best available lanes of that round
    moveExtraLanesToBestAvailable(racesByRound[fromRound+1],eventInfo);

    // getNonScoringLanes returns the best places first, so better finishers get better lanes.
    for (int laneIndex=0; laneIndex<nonScoringLanes.length; ++laneIndex) {
      Object[] lane = nonScoringLanes[laneIndex];
      assignToBestAvailableLane(eventId,fromRound,roundStageMap,racesByRound,
	  planName,plan,lane,laneNumbers,regularLaneCount,
	  btPools);
    }
  }

  private void assignToBestAvailableLane(String eventId,int fromRound,
      int[][] roundStageMap,
      Race[][] racesByRound,String planName,int[][][][] plan,
      Object[] lane, int[] laneNumbers, int regularLaneCount,
      Object[][][] btPools) {
    int place = getInt(lane[columnIndexPlace]);
    if (place<=0) {
      //This would be for <FALL> or <LAPPED>, and should go to round n+1
      String entryId = (String)lane[columnIndexEntryId];
      createLaneOut(eventId, entryId, fromRound+1);
      return;
    }
    int section = getInt(lane[columnIndexSection]);
    String entryId = (String)lane[columnIndexEntryId];
    int p=place-1;	    //our plan pool index
    int[][] sNext = plan[fromRound][section-1];
    if (p>=sNext.length) {
      //This entry is eliminated at this point
      createLaneOut(eventId, entryId, fromRound+1);
      return;
    }
    int [] next = sNext[p];
    int nextRound = next[PLAN_INDEX_TO_ROUND];
    if (nextRound<=0) {
      nextRound=BT;		//translate 0 to -1 for (upcoming) BT round
    }
    if (nextRound==BT) {
      //Next round is best-times, advance to there and continue processing there
      int poolIndex = next[PLAN_INDEX_TO_SECTION];
      Object[][] pool = btPools[poolIndex];
      int poolPlace = findLaneInPool(lane, pool);
      if (poolPlace<0) throw new RuntimeException("Lane not found in pool");
      int[][] btNext = plan[0][poolIndex];
      // A rank beyond the pool's destinations is out.
      if (poolPlace>=btNext.length) {
	createLaneOut(eventId, entryId, fromRound+1);
	return;
      }
      next = btNext[poolPlace];
      nextRound = next[PLAN_INDEX_TO_ROUND];
    }
    // A pool destination that points to a further pool has round 0 or less and is rejected here.
    // Best-available assignment is never applied to such a destination.
    if (nextRound<fromRound) {
      Object[] args = new Object[] {
	new Integer(nextRound),
	new Integer(fromRound)
      };
      String msg=getResourceFormatted("progression.error.BadNextRound",args);
      throw new IllegalArgumentException(msg);
    }
    // The search may fall back to an earlier round than the plan's nextRound, down to fromRound+1.
    LaneValues newLaneValues =
      calculateBestAvailableLane(racesByRound,fromRound,nextRound,laneNumbers,regularLaneCount);
    if (newLaneValues==null) {
      //No lane available, the entry is out
      confirmNonScoringDown(lane,fromRound,section,place,nextRound,planName,0);
      createLaneOut(eventId, entryId, fromRound+1);
    } else {
      int toRound = newLaneValues.getRound();
      if (toRound!=nextRound) {
	//Before we change it, check to make sure this is ok
	confirmNonScoringDown(lane,fromRound,section,place,nextRound, planName, toRound);
      }
      int toSection = newLaneValues.getSection();
      int toLane = newLaneValues.getLane();
      String laneId = createLane(eventId,entryId,fromRound,toRound,toSection,toLane);
      // Record the assignment on the in-memory race, so later non-scoring entries see this lane as
      // taken.
      Race race = racesByRound[toRound][toSection-1];
      String raceId = race.getId();
      race.addAssignedLane(toLane, new Lane(laneId, raceId, toLane, entryId));
    }
  }

  /** Return the index of the lane in the pool, -1 if not there. */
  int findLaneInPool(Object[] lane, Object[][] pool) {
    String entryId = (String)lane[columnIndexEntryId];
    for (int i=0; i<pool.length; ++i) {
      Object[] pLane = pool[i];
      String pEntryId = (String)pLane[columnIndexEntryId];
      if (entryId.equals(pEntryId)) return i;
    }
    return -1;
  }

  /** Find an available lane to place this lane.
   * Returns null if no lane is found between the nextRound (inclusive)
   * and fromRound (not inclusive). If found, returns a LaneValue
   * with the assigned round (may be same or less than nextRound),
   * 1-origin raceSection, and lane.
   * Note racesByRound is indexed by round,
   * and has the 0-origin races within each round.
   */
  LaneValues calculateBestAvailableLane(Race[][] racesByRound,
      int fromRound, int nextRound, int[] laneNumbers, int regularLaneCount) {
    for (int actualNextRound=nextRound;
	actualNextRound>fromRound;
	--actualNextRound) {
      int openLaneIndex;
      // Only the round right after fromRound offers every lane, starting at index 0. Later rounds
      // offer only the extra lanes, at indexes from regularLaneCount up. With nextRound =
      // fromRound+2, the extra lanes of that round are tried first, then any lane of fromRound+1.
      if (actualNextRound==fromRound+1) {
	openLaneIndex=0;
      } else {
	openLaneIndex=regularLaneCount;
      }
      Race[] roundSections = racesByRound[actualNextRound];
      LaneValues bestLaneValues =
	findBestAvailableLane(roundSections,laneNumbers,openLaneIndex);
      if (bestLaneValues!=null) {
	return bestLaneValues;
      }
    }
    return null;
  }

  /** Find the best available lane in the given set of sections.
   * The laneNumbers gives the translation from 0-origin open-lane-index
   * to 1-origin lane number.
   */
  LaneValues findBestAvailableLane(Race[] roundSections,
      int[] laneNumbers, int openLaneIndex) {
    // The outer loop over lane index makes "best" mean position in laneNumbers. The first lane is
    // tried in every section before the second lane is tried anywhere.
    for ( ; openLaneIndex<laneNumbers.length; ++openLaneIndex) { 
      int laneNumber = laneNumbers[openLaneIndex];
      for (int sectionIndex=0; sectionIndex<roundSections.length;
	  ++sectionIndex) {
	Race race = roundSections[sectionIndex];
	if (race.getAssignedLane(laneNumber)==null) {
	  //Yeah, this lane is free, use it.
	  int sectionNum = sectionIndex+1;
	  return new LaneValues(race.getRound(),sectionNum,laneNumber);
	}
      }
    }
    //Hey, no lanes left to assign!
    return null;
  }

  /** Confirm advancement of nonscoring teams with offset lanes. */
  private void confirmNonScoringDown(Object[] lane,
      int fromRound,int section,int place,int nextRound,
      String planName,int actualToRound) {
    StringBuffer msg = new StringBuffer();
    Object nextRoundArg;
    if (actualToRound<=0) {
      nextRoundArg = "<"+getResourceString("module.EventInfo.EntriesReport.entryOut")+">";
    } else {
      nextRoundArg = new Integer(actualToRound);
    }
    Object[] args = new Object[] {
      new Integer(fromRound),
      new Integer(section),
      new Integer(place),
      lane[columnIndexLane],
      new Integer(nextRound),
      nextRoundArg,
      planName,
    };
    String tieMsg=getResourceFormatted("progression.Precise.error.NonScoringRoundProblem",args);
    if (!confirmDialog(tieMsg)) {
      String eMsg = getResourceString("progression.error.ProgressionCanceled");
      throw new UserException(eMsg);
    }
    tieMsg=getResourceFormatted("progression.Precise.error.NonScoringRoundMessage",args);
    message(tieMsg);
  }

  /** Split an array of races into groups by round.
   * races must be in ascending round,section order.
   */
  Race[][] splitRacesByRound(Race[] races) {
    if (races.length==0) {
      return new Race[0][];
    }
    // The races are sorted, so the last race has the highest round.
    int maxRound = races[races.length-1].getRound();
    //We use round as an index in the return array, so we need room for round 0
    Race[][] racesByRound = new Race[maxRound+1][];
    int currentRound = 0;	//we increment this at the end of the outer loop
    int raceIndex=0;
    // Each pass collects the races for currentRound; a round with no races gets an empty array.
    // Rounds 1 and 3 give [[], [r1], [], [r3]].
    while (raceIndex<races.length) {
      int nextRoundIndex;
      for (nextRoundIndex=raceIndex;
	  nextRoundIndex<races.length &&
	    (races[nextRoundIndex].getRound()<=currentRound);
	  ++nextRoundIndex) {
	//Nothing to do here.
      }
      int raceCountThisRound = nextRoundIndex-raceIndex;
      Race[] racesThisRound = new Race[raceCountThisRound];
      System.arraycopy(races,raceIndex,racesThisRound,0,raceCountThisRound);
      racesByRound[currentRound]=racesThisRound;
      raceIndex = nextRoundIndex;
      ++currentRound;
    }
    return racesByRound;
  }

  /** Move lanes in "extra" lanes to the best available lane in this round,
   * including the "extra" lanes.
   */
  private void moveExtraLanesToBestAvailable(Race[] races,EventInfo eventInfo) {
    int areaLanes = eventInfo.getEventAreaLaneCount();
    int areaExtraLanes = eventInfo.getEventAreaExtraLaneCount();
    int[] laneNumbers = getAreaLaneNumbers(eventInfo);
    // Extra lanes occupy indexes areaLanes through areaLanes+areaExtraLanes-1 of laneNumbers.
    for (int laneIndex=areaLanes; laneIndex<areaLanes+areaExtraLanes; ++laneIndex) {
      for (int raceIndex=0; raceIndex<races.length; ++raceIndex) {
	Race race = races[raceIndex];
	int laneNumber = laneNumbers[laneIndex];
	if (race.getAssignedLane(laneNumber)!=null) {
	  //We have a lane in this extra area
	  LaneValues bestLane = findBestAvailableLane(races,laneNumbers,0);
	  // With no free lane left, no further moves are possible in this round.
	  if (bestLane==null) return;
	  if (bestLane.getRound()!=race.getRound()) {
	    //we should never see a different round
	    throw new RuntimeException("bad round");
	  }
	  if (bestLane.getSection()!=race.getSection() ||
	      bestLane.getLane()!=laneNumber) {
	    //This race is not in the best lane default
	    LaneValues currentLane = new LaneValues(race.getRound(),race.getSection(),laneNumber);
	    moveLane(races,currentLane,bestLane);
	  }
	}
      }
    }
  }

  /** Move the lane from one lane position to another. */
  private void moveLane(Race[] races,LaneValues from,LaneValues to) {
    Race fromRace = races[from.getSection()-1];
    Race toRace = races[to.getSection()-1];
    // Several lane records can share one lane number, so all of them are moved and each is
    // updated.
    Lane[] lanes = fromRace.extractAssignedLane(from.getLane());
    toRace.addAssignedLane(to.getLane(),lanes);
    for (int i=0; i<lanes.length; ++i) {
      updateLane(lanes[i].getId(),toRace,to.getLane());
    }
  }

  /** Handle the group lanes.
   * For each race for the event, create and assign the group lanes.
   */
  /*package*/ void progressGroupLanes(String eventId) {
    DatabaseHelper dbh=getDatabaseHelper();
    String rWhere = dbh.toEq("eventId",eventId);
    String[] raceIds = dbh.getStrings("Races","id",rWhere);
    for (int r=0; r<raceIds.length; ++r) {
      createAndAssignGroupLanes(raceIds[r]);
    }
  }

  /** Return the set of lanes to be progressed. */
  Object[][] getLanesToProgress(String eventId,int fromRound) {
    DatabaseHelper dbh = getDatabaseHelper();
    String table = "Lanes LEFT JOIN Races on Lanes.raceId=Races.id LEFT JOIN Entries on Lanes.entryId=Entries.id";
    String[] columns = new String[] {
      "Races.section",	//index 0 -- columnIndexSection
      "Lanes.place",	//index 1 -- columnIndexPlace
      "Lanes.entryId",	//index 2 -- columnIndexEntryId
      "Lanes.lane",	//index 3 -- columnIndexLane
      "Lanes.result",	//index 4 -- columnIndexResult
      "Entries.group"	//index 5 -- columnIndexGroup
    };
    String where = dbh.toEq("Races.eventId",eventId)+
      " AND "+dbh.toEq("Races.round",fromRound)+
      " AND "+ "NOT coalesce(alternate,false)";
    // Group must sort last within a place so removeGroupLaneDuplicates can drop adjacent
    // duplicates. Section, place order is also required for tie detection and calculateScorePlace.
    String orderBy = "Races.section,Lanes.place,Entries.group"; //sort group lanes last
    if (isNsProgModeAfter()) {
      table += (" LEFT JOIN People on Entries.personId=People.id "+
	  "LEFT JOIN Teams on People.teamId=Teams.id");//add join
      String[] newColumns = new String[columns.length+2];
      System.arraycopy(columns,0,newColumns,0,columns.length);
      newColumns[columns.length] = "Teams.nonScoring"; //values is index 6 -- columnIndexNonScoring
      // A literal null column reserves index 7 for calculateScorePlace to fill in.
      newColumns[columns.length+1]="null"; //placeholder for score placing
      columns = newColumns;
    }
    Object[][] lanes = dbh.getRows(table,columns,where,orderBy);
    if (isNsProgModeAfter()) {
      calculateScorePlace(lanes);
    }
    return lanes;
  }

  /** From the given lane array, return only those lanes that are marked as
   * non-scoring.
   * Note that this only looks at non-scoring teams, not non-scoring individuals.
   * Lanes are sorted by place,result,section.
   */
  Object[][] getNonScoringLanes(Object[][] lanes) {
    Vector v = new Vector();
    for (int laneIndex=0; laneIndex<lanes.length; ++laneIndex) {
      Object[] lane = lanes[laneIndex];
      int laneNum = getInt(lane[columnIndexLane]);
      if (laneNum==-2) continue;	//non-scoring member of relay team
      if (getBool(lane[columnIndexNonScoring])) {
	v.addElement(lane);
      }
    }
    Object[][] nsLanes = new Object[v.size()][];
    v.copyInto(nsLanes);
    Arrays.sort(nsLanes,new LanePlaceResultSectionComparator());
    return nsLanes;
  }

  boolean isNsProgModeAfter() {
    return optionNsProgMode==NS_PROG_MODE_AFTER;
  }

  /** Look at the lanes array and fill in columnIndexScorePlace for
   * each lane based on whether or not the team is listed as nonScoring.
   * This must be called after lanes is sorted by (section,place).
   * This sets the scoring place for the scoring lanes, and leaves the
   * scoring place unset for the non-scoring lanes.
   */
  void calculateScorePlace(Object[][] lanes) {
    // Sections are 1-origin, so the first row always resets the counters.
    int lastSectionSeen=0;
    int lastPlaceSeen=0;
    int scorePlace=0;
    int scoringCount=0;
    for (int laneIndex=0; laneIndex<lanes.length; ++laneIndex) {
      Object[] lane = lanes[laneIndex];
      int section = getInt(lane[columnIndexSection]);
      if (section!=lastSectionSeen) {
	//We moved to a new section
	lastSectionSeen=section;
	lastPlaceSeen=0;
	scorePlace=0;
	scoringCount=0;
      }
      boolean nonScoring = getBool(lane[columnIndexNonScoring]);
      // A lane with a null place keeps a null scoring place. getInt then yields -1, so
      // progressMainLanes sends it out.
      if (!nonScoring && lane[columnIndexPlace]!=null) {
	int place = getInt(lane[columnIndexPlace]);
	if (place<=0) { //lap-out or <FALL>, don't have a scoring place
	  lane[columnIndexScorePlace]=new Integer(place);
	} else {
	  // Ties share a scoring place and the next one skips past them, as raw places do, so
	  // each scoring lane has its own plan slot. Places 1 (non-scoring), 2, 2, 4 give scoring
	  // places unset, 1, 1, 3.
	  ++scoringCount;
	  if (place>lastPlaceSeen) {
	    //We move to a new scoring place
	    lastPlaceSeen=place;
	    scorePlace=scoringCount;
	  }
	  lane[columnIndexScorePlace] = new Integer(scorePlace);
	}
      }
    }
  }

  /** Create a lane for an entry leaving this event. */
  private String createLaneOut(String eventId,String entryId,int round) {
    // An out lane goes to section 1 of the given round with lane number BT-2 (-3).
    return createLane(eventId,entryId,round,1,BT-2);
  }

  /** Create a lane information for this round, section and lane for the
   * given entry.
   */
  protected String createLane(String eventId,
      String entryId, int round, int section, int lane) {
    DatabaseHelper dbh = getDatabaseHelper();
    String rWhere = dbh.toEq("eventId",eventId)+
      " AND "+"round="+round+" AND section="+section;
    String raceId = dbh.getString("Races","id",rWhere);
    if (raceId==null) {
      rWhere = dbh.toEq("eventId",eventId)+
	" AND "+"round="+round+" AND section=1";
      String roundType = dbh.getString("Races","stageId",rWhere);
      String finalId = getIdForStage(FINAL_STAGE);
      // With a single final, a missing higher section of the final sends the entry out in that
      // round. Any other missing race is an error.
      if (section>1 && finalId.equals(roundType)) {
	if (!optionMultipleFinals) {
	  return createLaneOut(eventId, entryId, round);
	}
      }
	String msg = getResourceFormatted("progression.error.NoSuchRace",new Object[]{eventId,new Integer(round),new Integer(section)});
	throw new RuntimeException(msg);
    }
    return createLane(entryId,raceId,lane);
  }
  

  /** Display a dialog asking the question and returning a yes-no answer. */
  boolean confirmDialog(String msg) {
    // Without a top window every confirmation is answered yes, so progression never stops on a
    // tie.
    if (getTop()!=null) {
      return getTop().confirmDialog(msg);
    } else {
      System.out.println("Assuming 'yes' as answer for: "+msg);
      return true;
    }
  }

  /** Return the double value passed in, or dflt for a null or non-number. */
  protected double getDouble(Object obj,double dflt) {
    if (!(obj instanceof Number)) return dflt;
    return ((Number)obj).doubleValue();
  }
  //Return the int value passed in, or -1 for a null or non-number.
  protected int getInt(Object obj) {
    // -1 lets a null place fall into the place<=0 handling.
    if (!(obj instanceof Number)) return -1;
    return ((Number)obj).intValue();
  }
  //Return the boolean value passed in, or false for a null or non-Boolean.
  protected boolean getBool(Object obj) {
    if (!(obj instanceof Boolean)) return false;
    return ((Boolean)obj).booleanValue();
  }

  /** Return the plan for the given planName.
   * plan[round][section-1][place-1] holds {nextRound, nextSection, nextLane};
   * plan[0] holds the best-time pools.
   */
  protected abstract int[][][][] getPlan(String planName);

  /** A Comparator for a lane array comparing the result field as a number.
   * A lane without a numeric result sorts after all actual results.
   */
  class LaneResultComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Object[] lane1 = (Object[])o1;
      Object[] lane2 = (Object[])o2;
      // A missing or non-numeric result becomes 1.0e15 and sorts after real results.
      double d1 = getDouble(lane1[columnIndexResult],
			    SORT_DOUBLE_AFTER_RESULTS);
      double d2 = getDouble(lane2[columnIndexResult],
			    SORT_DOUBLE_AFTER_RESULTS);
      // Comparing the sign of the difference keeps fractional gaps. Casting 0.3 to an int would
      // give 0.
      double diff = d1-d2;
      if (diff==0) return 0;
      return (diff>0)?1:-1;
    }
    public boolean equals(Object o1,Object o2) {
      Object[] lane1 = (Object[])o1;
      Object[] lane2 = (Object[])o2;
      return Arrays.equals(lane1,lane2);
    }
  }

  /** A Comparator for a lane array comparing the place field.
   * If a lane has a null or non-numeric place value, treat that as -1.
   * Equal places are sorted by the result field, then by section.
   */
  class LanePlaceResultSectionComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Object[] lane1 = (Object[])o1;
      Object[] lane2 = (Object[])o2;
      int place1 = getInt(lane1[columnIndexPlace]);
      int place2 = getInt(lane2[columnIndexPlace]);
      if (place1!=place2) {
	// A null place reads as -1 and sorts first.
	return place1-place2;
      }
      double d1 = getDouble(lane1[columnIndexResult],
			    SORT_DOUBLE_AFTER_RESULTS);
      double d2 = getDouble(lane2[columnIndexResult],
			    SORT_DOUBLE_AFTER_RESULTS);
      double diff = d1-d2;
      if (diff!=0) return (diff>0)?1:-1;
      //If same time, sort by section
      int section1 = getInt(lane1[columnIndexSection]);
      int section2 = getInt(lane2[columnIndexSection]);
      return section1-section2;
    }
  }
  /** A class to hold lane values. */
  public class LaneValues {
    private int round;   //1-origin
    private int section; //1-origin
    private int lane;    //lane number

    public LaneValues(int round, int section, int lane) {
      this.round = round;
      this.section = section;                  
      this.lane = lane;
    }
    public int getRound() {
      return round;
    }
    public int getSection() {
      return section;
    }
    public int getLane() {
      return lane;
    }
  }
}
