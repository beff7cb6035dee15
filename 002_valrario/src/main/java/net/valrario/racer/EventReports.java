package net.valrario.racer;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.dbgui.Top;
import net.valrario.dbgui.Worker;
import net.valrario.swing.ButtonAction;
import net.valrario.swing.ComboBoxAction;
import net.valrario.swing.GridBagger;
import net.valrario.util.FileUtil;
import net.valrario.util.StringUtil;
import net.valrario.util.UserException;

/** Common code for selecting and generating event reports.
 */
public abstract class EventReports {
    /**
     * The recursion limit passed to getResourceFormattedRecurse for report headers and level
     * starts.
     */
    private static final int MAX_RECURSE = 20;

    App app;
    Top top;
    /**
     * Parallel to the items of onRaceField: entry i holds the race ids for choice i, so the two
     * must always be rebuilt together.
     */
    String[][] raceIdSets;
    //The interface components that we keep track of, in the order they appear
    ComboBoxAction reportFormatField;
    ComboBoxAction onRaceField;
    ComboBoxAction pagingField;
    ComboBoxAction annotationField;
    ComboBoxAction styleSheetField;
    ButtonAction generateReportButton;

    /** Create the handler. */
    public EventReports(App app) {
        this.app=app;
        top = app.getTop();
    }

    public DatabaseHelper getDatabaseHelper() {
	return app.getDatabaseHelper();
    }

    /** Return the currently selected event id. */
    public abstract String getSelectedEventId();

    /** Return the meet id of the selected event, or null if no event is selected. */
    public String getMeetId() {
	String eventId=getSelectedEventId();
	// A null or empty event id yields a null meet id without touching the database.
	if (eventId==null || eventId.equals("")) return null;
	DatabaseHelper dbh=getDatabaseHelper();
	return dbh.getStringById("Events","meetId",eventId);
    }

    /** Create the component containing this panel. */
    public Component createEventReportsPanel() {
        JPanel p=new JPanel();
        GridBagger gb=new GridBagger(p);
	gb.add(new JLabel(app.getResourceString("EventReports.ReportFormat.label")));
	reportFormatField = new ComboBoxAction(app);
	String formatNames = app.getResourceString("EventReports.ReportNames");
	// Space-separated format names; each one needs a matching "EventReports.report.<name>.display"
	// resource.
	String[] reportFormats=StringUtil.toArray(formatNames,' ',true);
	String[] reportDisplays=new String[reportFormats.length];
	for (int i=0; i<reportFormats.length; i++) {
	    String f="EventReports.report."+reportFormats[i]+".display";
	    reportDisplays[i]=app.getResourceString(f);
	}
	reportFormatField.setChoices(reportFormats,reportDisplays);
	gb.add(reportFormatField);

	gb.add(new JLabel(app.getResourceString("EventReports.OnRace.label")));
	onRaceField = new ComboBoxAction(app);
	gb.add(onRaceField);

	gb.add(new JLabel(app.getResourceString("EventReports.Paging.label")));
	pagingField = new ComboBoxAction(app);
        // These values are also the keys tested in getPagingStyle and part of the display resource
        // names.
        String[] pagingValues={"single","double","paged","packed"};
        String[] pagingDisplays=new String[pagingValues.length];
	for (int i=0; i<pagingValues.length; i++) {
	    String f="EventReports.paging."+pagingValues[i]+".display";
	    pagingDisplays[i]=app.getResourceString(f);
	}
	pagingField.setChoices(pagingValues,pagingDisplays);
	gb.add(pagingField);
	gb.nextRow();

	Box b=Box.createHorizontalBox();
	b.add(new JLabel(
		app.getResourceString("EventReports.label.Annotation")));
	annotationField = createAnnotationField();
	b.add(annotationField);
	b.add(new JLabel(
		app.getResourceString("EventReports.label.StyleSheet")));
	styleSheetField = createStyleSheetField();
	b.add(styleSheetField);
	generateReportButton = new ButtonAction(app,
		"EventReports.button.Generate",top) {
	    public void action() {
		generateReport();
	    }
	};
	b.add(generateReportButton);
	b.add(Box.createHorizontalGlue());
	gb.gbc.gridwidth=2;
	gb.add(b);
        return p;
    }

    protected ComboBoxAction createAnnotationField() {
	String annotationValuesStr=
	    app.getResourceString("ResRepTab.Annotations");
	String[] annotationValues=
	    StringUtil.toArray(annotationValuesStr,'|',false);
	String[] annotationDisplays=new String[annotationValues.length];
	for (int i=0; i<annotationValues.length; i++) {
	    // An empty annotation value gets an empty display string with no resource lookup.
	    if (annotationValues[i].length()>0) { 
		annotationDisplays[i]=
		    app.getResourceString("ResRepTab.Annotation."+
			annotationValues[i]+".display");
	    } else {
		annotationDisplays[i]="";
	    }
	}
	ComboBoxAction choice = new ComboBoxAction(app);
	choice.setChoices(annotationValues,annotationDisplays);
	return choice;
    }
    protected ComboBoxAction createStyleSheetField() {
	// Loads the styles now; the choices are filled later by updateStyleSheetField.
	ReportStyle.getReportStyles(app); //preload the styles
	ComboBoxAction choice = new ComboBoxAction(app);
	return choice;
    }
    protected void updateStyleSheetField(ComboBoxAction choice) {
	String[][] styleSheets = ReportStyle.getReportStyles(app);
	Object v=choice.getValue();
	choice.setChoices(styleSheets[0],styleSheets[1]);
	// Refreshing the list would drop the current choice, so it is restored when it still exists.
	choice.setValue(v); //reset the original choice if we can
    }


    /**
     * Update information for the event selection.
     * May be called when the internal event is changed to update the
     * list of races.
     * @param raceId the id of a race to select, or null.
     */
    public void updateEventInfo(String raceId) {
	String eventId = getSelectedEventId();
	updateOnRaceField(eventId,raceId);

	//Set the active state for the components
	boolean eventSelected = eventId!=null && !eventId.equals("");
	//find out if there are any races
	boolean hasRaces = raceIdSets[0].length>0;

	// Generating needs both a selected event and at least one race.
	generateReportButton.setEnabled(eventSelected && hasRaces);
	updateStyleSheetField(styleSheetField); //update the style sheet list
    }

    /**
     * Update the 'Generate On Race' selector.
     * @param raceId the id of a race to select, or null.
     */
    protected void updateOnRaceField(String eventId, String raceId) {
	DatabaseHelper dbh=app.getDatabaseHelper();

	// A LEFT JOIN keeps races that have no stage in the race list.
	final String table = // join stages to races to get the stage info
	    "Races LEFT JOIN Stages on Races.stageId=Stages.id"; 
	Object[][] raceRows;
	Object[][] stageRows;
	if (eventId!=null && !eventId.equals("")) {
	    String raceFmt = app.getResourceString("EventReports.OnRace.summary");
	    String[] cols={"Races.id",raceFmt};
	    String where = dbh.toEq("Races.eventId",eventId);
	    final String orderBy="Races.round,Races.section";
	    raceRows = dbh.getRows(table,cols,where,orderBy);
	    String[] sCols={"Stages.id","Stages.name","count(*) as SectionCount"};
	    // Appended after the event filter: it groups the race rows by stage and keeps only stages
	    // with more than one race in this event, so a single-section stage gets no separate "all
	    // in stage" choice.
	    String sWhere = where + " group by Races.eventId,Stages.id "+
	        "HAVING SectionCount>1";
	    stageRows = dbh.getRows(table,sCols,sWhere,orderBy);
	} else {
	    raceRows=new Object[0][];
	    stageRows=new Object[0][];
	}
	//Make raceIdSets the right length for all the choices
	boolean noRaces = raceRows.length==0;
	boolean multipleRaces = raceRows.length>1;
	// One slot per choice, in display order: an optional "no races" entry, an optional "all races"
	// entry, one per multi-section stage, then one per race. Three races with one two-section
	// stage gives 0+1+1+3 = 5 slots.
	raceIdSets = new String[(noRaces?1:0)+(multipleRaces?1:0)+
		stageRows.length+raceRows.length][];
	//Make an array of the choices: the summary choices, one per
	//  multi-section stage, then one line per race
	String[] infos = new String[raceIdSets.length];
	int rx=0;
	// Choosing this empty set makes generateReport raise the NoRaceSelected user error for
	// race-based reports.
	if (noRaces) { //add an empty race id to fetch no races
	    raceIdSets[rx]=new String[0];
	    infos[rx]=app.getResourceString("EventReports.NoRaces.label");
	    rx++;
	}
	if (multipleRaces) {
	    final String orderBy="Races.round,Races.section";
	    final String where=dbh.toEq("eventId",eventId);
            // Uses the same ordering as the race rows, so "all races" lists them in round and
            // section order.
            raceIdSets[rx]=dbh.getStrings("Races","id",where,orderBy);
	    infos[rx]=app.getResourceString("EventReports.AllRaces.label");
	    rx++;
	}
	for (int i=0; i<stageRows.length; i++) {
	    String stageId=(String)stageRows[i][0];
	    String stageName=(String)stageRows[i][1];
	    raceIdSets[rx]=dbh.getStrings("Races","Races.id",
		dbh.toEq("Races.eventId",eventId)+
		" AND "+dbh.toEq("Races.stageId",stageId)
	    );
	    infos[rx]=app.getResourceFormatted("EventReports.AllInStage.label",
		stageName);
	    rx++;
	}
	int selectedRaceIndex=-1;
	for (int i=0; i<raceRows.length; i++) {
	    String rId=(String)raceRows[i][0];
	    // rx here is already past the summary and stage slots, so the saved index matches the
	    // combo item. A null raceId matches nothing and leaves the selection untouched.
	    if (rId.equals(raceId)) selectedRaceIndex=rx;
            raceIdSets[rx]=new String[] {rId};
	    infos[rx]=(String)raceRows[i][1];
	    rx++;
	}
	onRaceField.setItems(infos);
	if (selectedRaceIndex >= 0) {
	    onRaceField.setSelectedIndex(selectedRaceIndex);
	}
    }

    /** Generate a report. */
    protected void generateReport() {
	String reportName=getReportFormat();
	String annotation=(String)annotationField.getValue();
	int pagingStyle=getPagingStyle();
	String styleSheet=(String)styleSheetField.getValue();
	ReportOptions opts = new ReportOptions(app,annotation,pagingStyle);
	opts.setStyleSheet(styleSheet);
        // Progress and Entries cover the whole event and ignore the race selector.
        if (reportName.equals("Progress")) {
	    generateProgressReport(getSelectedEventId(),annotation,opts);
	} else if (reportName.equals("Entries")) {
	    generateEntriesReport(getSelectedEventId(),annotation,opts);
	} else {
	    String[] raceIds = getSelectedRaceIds();
	    // An empty set comes from the "no races" choice.
	    if (raceIds.length==0) {
		String msg =
		    app.getResourceString("module.Finish.error.NoRaceSelected");
		throw new UserException(msg);
	    }
	    generateReport(reportName,raceIds,opts);
	}
    }

    protected String getReportFormat() {
	String s=(String)reportFormatField.getValue();
        return s;
    }

    /**
     * The strings must match the pagingValues in createEventReportsPanel; they map to styles 1 to
     * 4.
     */
    protected int getPagingStyle() {
        String s=(String)pagingField.getValue();
        if (s.equals("single")) return RaceInfo.RACE_REPORT_SINGLE;
        else if (s.equals("double")) return RaceInfo.RACE_REPORT_DOUBLE;
        else if (s.equals("paged")) return RaceInfo.RACE_REPORT_PAGED;
        else if (s.equals("packed")) return RaceInfo.RACE_REPORT_PACKED;
        else throw new RuntimeException("Programming error: bad paging style");
    }

    protected String[] getSelectedRaceIds() {
	int index = onRaceField.getSelectedIndex();
	// The combo index selects the matching slot of raceIdSets, built in updateOnRaceField.
	return raceIdSets[index];
    }

    public void generateProgressReport(final String eventId,
	    final String annotation, final ReportOptions opts) {
	Object[] args={eventId,annotation,opts};
	Worker w=new Worker(app,args) {
	    public void run(Object[] args) {
		generateProgressReport(
		    (String)args[0],(String)args[1],
		    (ReportOptions)args[2]);
	    }
	};
	// The worker's run calls this same method again with the same arguments. When the call has
	// been handed off, return here; otherwise continue on the current thread.
	if (w.runOutsideEventThread()) return;
	String msg =
	    app.getResourceString("module.Finish.progress.GeneratingReport");
        // Swing waits 1 second before deciding whether to show the monitor, and shows it only if
        // the work looks likely to take 2 seconds or more.
        ProgressMonitor pm = new ProgressMonitor(top,msg,null,0,1);
	pm.setMillisToPopup(2000);
	pm.setMillisToDecideToPopup(1000);

	generateProgressReport(eventId,annotation,opts,pm);
	pm.close();
    }

    /**
     * Generate a progress report for all races in the event.
     * @param eventId The identifier of the event for which to
     * create a progress report.
     * @param annotation The annotation to use for the report
     * header (from the ResRepTab.Annotations list), or null for
     * the default background.
     * @param opts A ReportOptions object
     */
    public void generateProgressReport(String eventId, String annotation,
	ReportOptions opts, ProgressMonitor pm) {

	EventInfo eventInfo = new EventInfo(app,eventId);

        StringBuffer sb=new StringBuffer();

	String[] headerInfo = new String[1];
	String annotationUrl = app.getAnnotationImageUrl(annotation);
	if (annotationUrl!=null) {
	    Object a=annotationUrl;
	    headerInfo[0] = app.getResourceFormatted(
		"module.Events.report.annotationBackground",a);
	} else { //no annotation: use the default background
	    headerInfo[0] =
		app.getResourceString("module.Events.report.defaultBackground");
	}
	String header =
	    app.getResourceFormattedRecurse(
		    "module.Progress.ProgressReport.header",
		    headerInfo,null,opts,
		    MAX_RECURSE
	    );
	sb.append(header);
	eventInfo.appendProgressReportBody(sb,opts,pm,true);
	//Page footer
	String footer=
	    app.getResourceString("module.Progress.ProgressReport.footer");
        sb.append(footer);
        top.showReportHtml(sb.toString());
    }

    public void generateEntriesReport(final String eventId,
	    final String annotation, final ReportOptions opts) {
	Object[] args={eventId,annotation,opts};
	Worker w=new Worker(app,args) {
	    public void run(Object[] args) {
		generateEntriesReport(
		    (String)args[0],(String)args[1],
		    (ReportOptions)args[2]);
	    }
	};
	if (w.runOutsideEventThread()) return;
	String msg =
	    app.getResourceString("module.Finish.progress.GeneratingReport");
        ProgressMonitor pm = new ProgressMonitor(top,msg,null,0,1);
	pm.setMillisToPopup(2000);
	pm.setMillisToDecideToPopup(1000);

	generateEntriesReport(eventId,annotation,opts,pm);
	pm.close();
    }

    /**
     * Generate an entries report for all races in the event.
     * @param eventId The identifier of the event for which to
     * create an entries report.
     * @param annotation The annotation to use for the report
     * header (from the ResRepTab.Annotations list), or null for
     * the default background.
     * @param opts A ReportOptions object
     */
    public void generateEntriesReport(String eventId, String annotation,
	    ReportOptions opts, ProgressMonitor pm) {

	EventInfo eventInfo = new EventInfo(app,eventId);

        StringBuffer sb=new StringBuffer();

	String[] headerInfo = new String[1];
	String annotationUrl = app.getAnnotationImageUrl(annotation);
	if (annotationUrl!=null) {
	    Object a=annotationUrl;
	    headerInfo[0] = app.getResourceFormatted(
		"module.Events.report.annotationBackground",a);
	} else { //no annotation: use the default background
	    headerInfo[0] =
		app.getResourceString("module.Events.report.defaultBackground");
	}
	String header =
	    app.getResourceFormattedRecurse(
		    "module.Events.EntriesReport.header",
		    headerInfo,null,opts,
		    MAX_RECURSE
	    );
	sb.append(header);

	eventInfo.appendEntriesReportBody(sb,opts,pm,true);

	//Page footer
	String footer=
	    app.getResourceString("module.Events.EntriesReport.footer");
        sb.append(footer);
        top.showReportHtml(sb.toString());
    }

    public void generateReport(final String reportName,
	    final String[] raceIds, final ReportOptions opts) {
	Object[] args={reportName,raceIds,opts};
	Worker w=new Worker(app,args) {
	    public void run(Object[] args) {
		generateReport(
		    (String)args[0],(String[])args[1],
		    (ReportOptions)args[2]);
	    }
	};
	if (w.runOutsideEventThread()) return;
	String msg =
	    app.getResourceString("module.Finish.progress.GeneratingReport");
	int size=1;
        ProgressMonitor pm = new ProgressMonitor(top,msg,null,0,size);
	pm.setMillisToPopup(2000);
	pm.setMillisToDecideToPopup(1000);

	generateReport(reportName,raceIds,opts,pm);
	pm.close();
    }

    public void generateReport(String reportName, String[] raceIds,
	    ReportOptions opts, ProgressMonitor pm) {
        // The Web* reports write files under the meet's web directory; any other name is rendered
        // and shown in the report window.
        if (reportName.equals("WebLanesByRace")) {
            generateWebLanesByRace(raceIds,"Lanes",opts,pm);
        }
        else if (reportName.equals("WebLanesChallengeByRace")) {
            generateWebLanesByRace(raceIds,"ChallengeRaceLanes",opts,pm);
        }
        else if (reportName.equals("WebResultsByRace")) {
            generateWebResultsByRace(raceIds,"Results",opts,pm);
        }
        else if (reportName.equals("WebResultsChallengeByRace")) {
            generateWebResultsByRace(raceIds,"ChallengeRaceResults",opts,pm);
        }
        else if (reportName.equals("WebResultsByLevel")) {
            generateWebResultsByLevel(raceIds,opts,pm);
        }
        else {
	    // Requires at least one race id; the first one builds the RaceInfo that renders the whole
	    // set. The UI path checks this before calling.
	    RaceInfo raceInfo = new RaceInfo(app,raceIds[0]);
	    String report = raceInfo.getRaceReport(reportName,raceIds,opts,pm);
	    String note=app.getResourceString("module.Finish.progress.DisplayingResults");
	    pm.setNote(note);
	    top.showReportHtml(report);
        }
    }

    /**
    * Generate one web lanes report per race into the lanesByRace directory.
    * @param raceIds the array of races to include
    * @param reportName the name of the report
    * @param opts the ReportOptions
    * @param pm the ProgressMonitor
    */
    private void generateWebLanesByRace(String[] raceIds, String reportName,
            final ReportOptions opts, ProgressMonitor pm) {
	String subdir = "lanesByRace";
        String byName = "WebLanesByRace";
        generateWebReportsBy(raceIds,subdir,reportName,byName,"B11",opts,pm);
    }

    /**
    * Generate one web results report per race into the resultsByRace directory.
    * @param raceIds the array of races to include
    * @param reportName the name of the report
    * @param opts the ReportOptions
    * @param pm the ProgressMonitor
    */
    private void generateWebResultsByRace(String[] raceIds, String reportName,
            final ReportOptions opts, ProgressMonitor pm) {
	String subdir = "resultsByRace";
        String byName = "WebResultsByRace";
        generateWebReportsBy(raceIds,subdir,reportName,byName,"B21",opts,pm);
    }

    /**
    * Generate reports for one set of races.
    * This does all the real work for generateWebLanesByRace and
    * generateWebResultsByRace, above.
    * @param raceIds the array of races to include
    * @param subdir the subdirectory to place the reports
    * @param reportName the name of the report
    * @param byName, the name of the web report subset containing this report:
    *     module.Finish.report.byName
    * @param phPrefix prefix for the ph file (e.g. B11)
    * @param opts the ReportOptions
    * @param pm the ProgressMonitor
    */
    protected void generateWebReportsBy(String[] raceIds, String subdir,
            String reportName, String byName, String phPrefix,
            final ReportOptions opts, ProgressMonitor pm) {

	String meetId=getMeetId();
	Meets meetsModule = (Meets)app.getModule(Meets.class);
	File dir = meetsModule.getWebReportsDirectory(meetId,subdir);
	// Without a reports directory, nothing is written and no message is shown.
	if (dir==null) return;

        // One step per race plus one for the index step. Progress advances only for races that
        // have lanes.
        pm.setMaximum(raceIds.length+1);
        DatabaseHelper dbh = app.getDatabaseHelper();
        for (int i=0; i<raceIds.length; i++) {
            String raceId=raceIds[i];

	    // Cancelling returns at once, so the index and ph files are not rewritten.
	    if (pm.isCanceled()) return;

            String note=app.getResourceFormatted("module.Finish.progress.GeneratingRace",raceId);
            pm.setNote(note);

            RaceInfo raceInfo = new RaceInfo(app,raceId);

	    String lWhere = dbh.toEq("Lanes.raceId",raceId);
	    int laneCount = dbh.getInt("Lanes","count(*)",lWhere);
	    // Races without lanes get no report file, no ph entry and no progress step.
	    if (laneCount != 0) {
                String report=raceInfo.getRaceReport(reportName,opts);
                String fName=raceId+".html";
                File out=new File(dir,fName);
                PrintWriter pw = FileUtil.bakPrintWriterFor(out);
                pw.print(report);
                pw.close();

                String raceStr = raceInfo.getRaceSummaryLine();
                String raceStart = raceInfo.getRaceStartLine();
                Object[] args={fName,raceStr,raceStart};
                String fphStr=app.getResourceFormatted("module.Finish.report."+byName+".fph",args);
                Object raceNumber = dbh.getFieldById("Races","number",raceId);
                double raceNum;
                if (raceNumber == null)
                    raceNum = 0;
                else
                    raceNum = ((Number)raceNumber).doubleValue();
                String raceNumPrefix;
                // Pads so the ph names sort by race number. Integer number 42 gives
                // "B"+"000"+"42"+raceId = "B00042"+raceId. Numbers of zero or less, or a missing
                // number, get "00000".
                if (raceNum <= 0)
                    raceNumPrefix = "00000";
                else if (raceNum < 10)
                    raceNumPrefix = "0000";
                else if (raceNum < 100)
                    raceNumPrefix = "000";
                else if (raceNum < 1000)
                    raceNumPrefix = "00";
                else if (raceNum < 10000)
                    raceNumPrefix = "0";
                else
                    raceNumPrefix = "";
                meetsModule.writePhFile(meetId,subdir,"B"+raceNumPrefix+raceNumber+raceId,fphStr);
            
                pm.setProgress(i+1);
            }
        }

        String note=app.getResourceString("module.Finish.progress.GeneratingIndexes");
        pm.setNote(note);

        // The index for this subdir is rebuilt after every race file is written, then the main
        // index after the ph entry.
        meetsModule.createWebReportsIndex(meetId,subdir,"module.Finish.report."+byName,opts);

        String phStr=app.getResourceString("module.Finish.report."+byName+".ph");
        // The meet-level ph entry is named prefix plus subdir, for example "B11lanesByRace".
        meetsModule.writePhFile(meetId,null,phPrefix+subdir,phStr);
        meetsModule.createMainWebReportsIndex(meetId,opts);

	//Generation complete
	String msg=app.getResourceFormatted("module.Finish.info.DoneWritingDirectory",dir);
	top.message("EventReports",msg);
    }


    protected void generateWebResultsByLevel(String[] raceIds,
            final ReportOptions opts, ProgressMonitor pm) {
	String subdir = "resultsByLevel";

	String meetId=getMeetId();
	Meets meetsModule = (Meets)app.getModule(Meets.class);
	File dir = meetsModule.getWebReportsDirectory(meetId,subdir);
	if (dir==null) return;

	DatabaseHelper dbh = app.getDatabaseHelper();
	final String table = "Races LEFT JOIN Events on Races.eventId=Events.id "+
	    "LEFT JOIN Levels on Events.levelId=Levels.id";
	String[] columns={"Races.id","Races.eventId","Events.levelId",
	    "Levels.name"};
	String where=dbh.toIn("Races.id",raceIds);
	// Orders races by level so that each level's races are consecutive. A missing minAge sorts as
	// 0 and a missing maxAge as 999 (descending), and level id breaks ties between levels with
	// equal ages.
	final String orderBy="COALESCE(Levels.minAge,0), "+
	    "COALESCE(Levels.maxAge,999) desc, "+
	    "Levels.id asc, "+
	    "Events.number, Events.id, Races.number, Races.id";
	Object[][] races = dbh.getRows(table,columns,where,orderBy);

        pm.setMaximum(races.length+1);
	String lastLevelId=null;
        String reportName="Results";
        Vector vLevels=new Vector(); //of String
	String lastLevelName=null;
	// Collapses consecutive duplicate names into the list of all levels. Races without lanes still
	// count, so the index may link to a level file that is never written.
	for (int i=0; i<races.length; i++) {
	    String levelName=(String)races[i][3];
	    if (lastLevelName==null || !lastLevelName.equals(levelName)) {
		vLevels.addElement(levelName);
		lastLevelName=levelName;
	    }
	}
	String[] levelNames=new String[vLevels.size()];
	vLevels.copyInto(levelNames);

	String[] meetTitleInfo = meetsModule.getMeetTitleInfo(meetId);

	//For each race, figure out the level and set up the correct file
	PrintWriter out=null; //current open level file
	StringBuffer body=new StringBuffer(); //Body of level file
	String lastEventId=null;
        for (int i=0; i<races.length; i++) {
            String raceId=(String)races[i][0];

	    // Cancelling finishes the open level file with the races done so far.
	    if (pm.isCanceled()) {
		if (out!=null)
		    finishResultsFile(out,body);
		return;
	    }

            String note=app.getResourceFormatted("module.Finish.progress.GeneratingRace",raceId);
            pm.setNote(note);

	    String lWhere = dbh.toEq("Lanes.raceId",raceId);
	    int laneCount = dbh.getInt("Lanes","count(*)",lWhere);
	    if (laneCount != 0) {

		String eventId=(String)races[i][1];
		String levelId=(String)races[i][2];

		// Check if we need to generate a new level file
		if (lastLevelId==null || !lastLevelId.equals(levelId)) {
		    if (out!=null) {
			// The race bodies are held in the buffer while reference lines go straight to the
			// file, so the file gets its list of races first and the bodies after the footer line.
			finishResultsFile(out,body);
		    }
		    String levelName=(String)races[i][3];
		    lastLevelId=levelId;
		    out = startResultsFile(dir,meetTitleInfo,levelName,levelNames,opts);
		}

		//Add the race report to the level's file
		body.append("<a name=\"");
		body.append(raceId);
		body.append("\"></a>");
		RaceInfo raceInfo = new RaceInfo(app,raceId);
		// Place a horizontal line if we're on a different event
		if (!eventId.equals(lastEventId)) {
		    body.append("<hr>");
		    lastEventId=eventId;
		}
		raceInfo.getRaceReportBody("Results",body,opts);
		String raceTitle = raceInfo.getRaceSummaryLine();
		String raceStart = raceInfo.getRaceStartLine();
		Object[] args={raceId,raceTitle,raceStart};
		String s=app.getResourceFormatted("module.Finish.report.WebResultsByLevel.raceReference",args);
		// The reference goes directly to the level file now, ahead of the buffered bodies written
		// by finishResultsFile.
		out.println(s);
		
		pm.setProgress(i+1);
	    }
	}

        String note=app.getResourceString("module.Finish.progress.GeneratingIndexes");
        pm.setNote(note);

	// Closes the last level file, which the loop leaves open. out stays null when no race had any
	// lanes.
	if (out!=null) {
	    finishResultsFile(out,body); //clean up
	}
	writeResultsIndex(dir,meetTitleInfo,levelNames,raceIds);

        String phStr=app.getResourceString("module.Finish.report.WebResultsByLevel.ph");
        // The meet-level ph entry here is "B22resultsByLevel".
        meetsModule.writePhFile(meetId,null,"B22"+subdir,phStr);
        meetsModule.createMainWebReportsIndex(meetId,opts);
	//Generation complete
	String msg=app.getResourceFormatted("module.Finish.info.DoneWritingDirectory",dir);
	top.message("EventReports",msg);
    }



    /**
     * Write the index file for the WebResultsByLevel report.
     * @param dir the directory location.
     * @param meetTitleInfo info describing the meet, or null.
     * @param levelNames an array of all the level names.
     *        These may or may not have report for this level in this dir.
     * @param races an array of all the races included in this dir.
     */
    void writeResultsIndex(File dir, String[] meetTitleInfo,
	    String[] levelNames, String[] races) {
	File iFile = new File(dir,"index.html");
	PrintWriter indexFile = FileUtil.bakPrintWriterFor(iFile);

	String s=app.getResourceString("module.Finish.report.WebResultsByLevel.indexStart");
	indexFile.println(s);

	// Meet title, if known
	if (meetTitleInfo!=null && meetTitleInfo[0]!=null) {
	    s=app.getResourceFormatted("module.Finish.report.WebResultsByLevel.indexTitle",meetTitleInfo);
	    indexFile.println(s);
	}

	s=app.getResourceString("module.Finish.report.WebResultsByLevel.indexBodyStart");
	indexFile.println(s);

	if (meetTitleInfo!=null) {
	    s=app.getResourceFormatted("module.Finish.report.WebResultsByLevel.indexBodyTitle",meetTitleInfo);
	    indexFile.println(s);
	}

	writeLevelIndex(indexFile,levelNames,null);
	writeTeamList(indexFile,races);

	s=app.getResourceString("module.Finish.report.WebResultsByLevel.indexEnd");
	indexFile.println(s);
	indexFile.close();
    }

    /**
     * Create and initialize a progressive results file for a level.
     * @param dir the directory to hold the file
     * @param meetTitleInfo info describing the meet, or null.
     * @param levelName the name of this level
     * @param levelNames an array of all the level names.
     *        These may or may not have report for this level in this dir.
     * @param opts report options
     * @return a PrintWriter for the file
     */
    PrintWriter startResultsFile(File dir, String[] meetTitleInfo,
	    String levelName, String[] levelNames, ReportOptions opts) {
	File lFile = new File(dir,levelName+".html");
	PrintWriter out = FileUtil.bakPrintWriterFor(lFile);

	// With no meet info, ten null arguments stand in, so the level name is always the last
	// argument: index 10 in that case, index meetTitleInfo.length otherwise.
	if (meetTitleInfo==null) meetTitleInfo=new String[10];
	Object[] args = new Object[meetTitleInfo.length+1];
	System.arraycopy(meetTitleInfo,0,args,0,meetTitleInfo.length);
	args[meetTitleInfo.length]=levelName;

	String s=
	    app.getResourceFormattedRecurse(
		    "module.Finish.report.WebResultsByLevel.levelStart",
		    args,null,opts,MAX_RECURSE
	    );
	out.println(s);

	// Table of contents
	writeLevelIndex(out,levelNames,levelName);
	s=app.getResourceFormatted("module.Finish.report.WebResultsByLevel.levelIndexHeader",levelName);
	out.println(s);
	return out;
    }

    /**
     * Write the level index information.
     * Results menu and referenced level files.
     * This version is for both index.html and the level files.
     * @param out The PrintWriter to write to.
     * @param levelName the name of this level, or null for the main index.
     * @param levelNames an array of all the level names.
     *        These may or may not have report for this level in this dir.
     */
    void writeLevelIndex(PrintWriter out,
	    String[] levelNames, String levelName) {
	String s=app.getResourceString("module.Finish.report.WebResultsByLevel.levelIndexStart");
	out.println(s);
	for (int i=0; i<levelNames.length; i++) {
	    String lName=levelNames[i];
	    // The current level appears as plain text and the others as links. The main index passes
	    // null, so every level becomes a link there.
	    if (lName != null && lName.equals(levelName)) {
		s=app.getResourceFormatted("module.Finish.report.WebResultsByLevel.levelIndexPlain",lName);
		out.println(s);
	    } else {
		s=app.getResourceFormatted("module.Finish.report.WebResultsByLevel.levelIndexReference",lName);
		out.println(s);
	    }
	}
	// The link to the team list appears only in level files; the main index holds the team list
	// itself.
	if (levelName!=null) {
	    s=app.getResourceString("module.Finish.report.WebResultsByLevel.levelTeamReference");
	    out.println(s);
	}
	s=app.getResourceString("module.Finish.report.WebResultsByLevel.levelIndexEnd");
	out.println(s);
    }

    /**
     * Write the team list in tabular form
     * @param out The PrintWriter to write to.
     * @param raceIds an array of the race ids to include
     */
    void writeTeamList(PrintWriter out, String[] raceIds) {
	DatabaseHelper dbh = app.getDatabaseHelper();
	final String table = "Lanes LEFT JOIN Races on Lanes.raceId=Races.id "+
	    "LEFT JOIN Entries on Lanes.entryId=Entries.id "+
	    "LEFT JOIN People on Entries.personId=People.id "+
	    "LEFT JOIN Teams on People.teamId=Teams.id";
	// One row per distinct short name and name pair among teams with lanes in the given races.
	String[] columns={"distinct Teams.shortName","Teams.name"};
	String where=dbh.toIn("Races.id",raceIds);
	final String orderBy="Teams.shortName";
	Object[][] teamInfo = dbh.getRows(table,columns,where,orderBy);
	String s=app.getResourceString("module.Finish.report.WebResultsByLevel.teamListAnchor");
	out.println(s);
	s=app.getResourceString("module.Finish.report.WebResultsByLevel.teamTableStart");
	out.println(s);
	for (int i=0; i<teamInfo.length; i++) {
	    s=app.getResourceFormatted("module.Finish.report.WebResultsByLevel.teamTableItem",teamInfo[i]);
	    out.println(s);
	}
	s=app.getResourceString("module.Finish.report.WebResultsByLevel.teamTableEnd");
	out.println(s);
    }

    /**
     * Finish a progressive results file and reset the stringbuffer for
     * the next level.
     * @param out the PrintWriter for the file
     * @param body the StringBuffer for the body of the file
     */
    void finishResultsFile(PrintWriter out, StringBuffer body) {
	String s=app.getResourceString("module.Finish.report.WebResultsByLevel.levelIndexFooter");
	out.println(s);
	out.print(body.toString());
	s=app.getResourceString("module.Finish.report.WebResultsByLevel.levelEnd");
	out.println(s);
	out.close();
	// The same buffer is reused for every level; clearing it keeps one level's races out of the
	// next file.
	body.setLength(0);
    }

}
