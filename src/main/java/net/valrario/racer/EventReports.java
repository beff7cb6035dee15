/*
 * Builds the event-report controls of a Swing panel and turns the chosen options into HTML
 * reports. Reports are either shown in the application window or written as web pages under a
 * meet's web reports directory. createEventReportsPanel must run first, because it creates the
 * combo boxes and the button that the other methods read. A subclass supplies the selected event
 * and calls updateEventInfo when the event or entrants change; that call rebuilds raceIdSets
 * together with the matching onRaceField items. Pressing Generate calls generateReport, which
 * reads the combos, builds ReportOptions and dispatches to the progress, entries or race report
 * paths. Each of those paths first offers itself to a Worker, does the work only when
 * runOutsideEventThread returns false, and reports progress through a ProgressMonitor.
 */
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

/** A module superclass for handling common event result reports. */
public abstract class EventReports {

    private static final int MAX_RECURSE = 20; //max recursion for resource formatting

    /**
     * Source of resource strings, the database helper and other modules; set once in the
     * constructor.
     */
    App app;
    /**
     * Parent window for progress monitors and the target of showReportHtml and of the finish
     * messages.
     */
    Top top;

    /** The set of raceIds that may be selected in onRaceField. */
    String[][] raceIdSets;

    /**
     * These widgets stay null until createEventReportsPanel runs, and updateEventInfo and
     * generateReport read them, so the panel must be built before either is called.
     */
    ComboBoxAction reportFormatField;
    ComboBoxAction onRaceField;
    ComboBoxAction pagingField;
    ComboBoxAction annotationField;
    ComboBoxAction styleSheetField;
    /**
     * Enabled by updateEventInfo only when an event is selected and that event has at least one
     * race.
     */
    ButtonAction generateReportButton;

    public EventReports(App app) {
        this.app = app;
        this.top = app.getTop(); //top-level application window
    }

    public DatabaseHelper getDatabaseHelper() {
        return app.getDatabaseHelper();
    }

    /** Get the selected event id, or return null. */
    public abstract String getSelectedEventId();

    /** Get the id of the meet whose data we're collecting. */
    public String getMeetId() {
        //We assume that the selected event belongs to a meet
        //that has its meetId field set to the meetId with the data
        //we want to look up.
        String eventId = getSelectedEventId();
        // An empty id counts as no selection, so callers get null without a database lookup.
        if (eventId==null || eventId.equals(""))
            return null;
        DatabaseHelper dbh = getDatabaseHelper();
        // Reads the meetId column of the selected event's Events row; the web report methods use
        // it to locate the output directory.
        return dbh.getStringById("Events","meetId",eventId);
    }


    /** Create the panel that holds the event result report commands. */
    public Component createEventReportsPanel() {
        JPanel p = new JPanel();
        GridBagger gb = new GridBagger(p);
        // The first grid row holds three label and combo pairs: report format, race choice and
        // paging.
        gb.add(new JLabel(
            app.getResourceString("EventReports.ReportFormat.label")));
        reportFormatField = new ComboBoxAction(app);

        //Generate a list of the report names and matching display strings.
        String formatNames = app.getResourceString("EventReports.ReportNames");
        // Format values are the space-separated names in EventReports.ReportNames, and each one
        // needs a matching EventReports.report.<name>.display resource for its shown text.
        String[] reportFormats =
            StringUtil.toArray(formatNames,' ',true);
        String[] reportDisplays = new String[reportFormats.length];
        for (int i=0; i<reportFormats.length; i++) {
            String f = "EventReports.report."+reportFormats[i]+".display";
            reportDisplays[i] =
                app.getResourceString(f);
        }
        reportFormatField.setChoices(reportFormats,reportDisplays);

        gb.add(reportFormatField);
        gb.add(new JLabel(app.getResourceString("EventReports.OnRace.label")));
        onRaceField = new ComboBoxAction(app);
        gb.add(onRaceField);
        gb.add(new JLabel(app.getResourceString("EventReports.Paging.label")));
        pagingField = new ComboBoxAction(app);
        // These four values must match the strings tested in getPagingStyle, which throws for
        // anything else.
        String[] pagingValues = { "single", "double", "paged", "packed" };
        String[] pagingDisplays = new String[pagingValues.length];
        for (int i=0; i<pagingValues.length; i++) {
            String f = "EventReports.paging."+pagingValues[i]+".display";
            pagingDisplays[i] = app.getResourceString(f);
        }
        pagingField.setChoices(pagingValues,pagingDisplays);
        gb.add(pagingField);

        // The second row puts the annotation, the style sheet and the Generate button into one
        // horizontal box.
        gb.nextRow();
        Box b = Box.createHorizontalBox();
        b.add(new JLabel(app.getResourceString("EventReports.label.Annotation")));
        annotationField = createAnnotationField();
        b.add(annotationField);

        b.add(new JLabel(app.getResourceString("EventReports.label.StyleSheet")));
        styleSheetField = createStyleSheetField();
        b.add(styleSheetField);

        generateReportButton = new ButtonAction(app,
                "EventReports.button.Generate",
                top) {
            // The button's action reads the current combo values through generateReport.
            public void action() {
                generateReport();
            }
        };
        b.add(generateReportButton);
        // The glue takes up spare width so the controls stay packed to the left.
        b.add(Box.createHorizontalGlue());

        // gridwidth is set on the shared constraints before the box is added, so the box spans two
        // grid cells.
        gb.gbc.gridwidth=2;
        gb.add(b);

        return p;
    }

    /** Create the widget to choose the annotation. */
    protected ComboBoxAction createAnnotationField() {
        String annotationValuesStr = app.getResourceString( "ResRepTab.Annotations" );
        // Values are split on '|'; an empty entry stays a choice but gets empty display text and
        // no resource lookup.
        String[] annotationValues = StringUtil.toArray( annotationValuesStr, '|', false );

        String[] annotationDisplays = new String[annotationValues.length];
        for (int i=0; i<annotationValues.length; i++) {
            if (annotationValues[i].length()>0) {
                annotationDisplays[i] =
                    app.getResourceString( 
                        "ResRepTab.Annotation."+annotationValues[i]+".display" );
            } else
                annotationDisplays[i] = "";
        }

        ComboBoxAction choice = new ComboBoxAction( app );
        choice.setChoices( annotationValues, annotationDisplays );
        return choice;
    }

    /** Create the widget to choose the report style sheet. */
    protected ComboBoxAction createStyleSheetField() {
        ReportStyle.getReportStyles(app);
        // The combo starts with no choices; updateStyleSheetField fills it on every
        // updateEventInfo call.
        ComboBoxAction choice = new ComboBoxAction( app );
        return choice;
    }

    /** Update the possible styleSheets based on the current file listings. */
    protected void updateStyleSheetField(ComboBoxAction choice) {
        String[][] styleSheets = ReportStyle.getReportStyles(app); //[0] names, [1] displays
        // The current value is saved before the choices are replaced and then set again, so the
        // user's pick carries over the refresh.
        Object v = choice.getValue();
        choice.setChoices(styleSheets[0], styleSheets[1]);
        choice.setValue(v);
    }

    /** Called by our subclass whenever the entrants list
     * or selected event changes. */
    public void updateEventInfo(String raceId) {
        String eventId = getSelectedEventId();
        // The race choices are rebuilt first, because the enable test below reads the new
        // raceIdSets.
        updateOnRaceField(eventId,raceId);
        boolean eventSelected = (eventId!=null && !eventId.equals(""));
        // raceIdSets always has at least one entry after updateOnRaceField. With no races, entry 0
        // is the empty no-races set; otherwise entry 0 holds one or more ids. This test therefore
        // tells whether the event has races.
        boolean hasRaces = (raceIdSets[0].length>0);
        generateReportButton.setEnabled(eventSelected && hasRaces);
        // Style sheets are listed again on each update, so files added after the panel was built
        // appear.
        updateStyleSheetField(styleSheetField);
    }

    /** Update the on-race choice to match this event. */
    protected void updateOnRaceField(String eventId,String raceId) {
        DatabaseHelper dbh = app.getDatabaseHelper();
        String table;
        String[] cols;
        String where;
        String orderBy;
        Object[][] raceRows;
        Object[][] stageRows;
        // With no event both row sets are empty, which leaves the single no-races choice.
        if (eventId==null || eventId.equals("")) {
            //no selected event
            raceRows = new Object[0][];
            stageRows = new Object[0][];
        } else {
            //lookup the races for this event
            table = "Races LEFT JOIN Stages on Races.stageId=Stages.id";
            // Each race row is its id plus a summary column whose SQL expression comes from
            // EventReports.OnRace.summary; rows are ordered by round, then section.
            String raceFmt = app.getResourceString(
                "EventReports.OnRace.summary");
            cols = new String[] { "Races.id", raceFmt };
            where = dbh.toEq("Races.eventId",eventId);
            orderBy = "Races.round,Races.section";
            raceRows = dbh.getRows(table,cols,where,orderBy);
            //Lookup all of the stage groups having at least two races
            String[] sCols = new String[] {
                "Stages.id",
                "Stages.name",
                "count(*) as SectionCount",
            };
            // The grouping clause is appended to the where text, so stageRows holds only this
            // event's stages that have more than one race. A stage with one race is already
            // covered by that race's own entry.
            String sWhere = where+" group by Races.eventId,Stages.id HAVING SectionCount>1";
            stageRows = dbh.getRows(table,sCols,sWhere,orderBy);
        }
        //When called during startup it is possible that raceId will be
        //a value set earlier from the database, even if the raceRows
        //data doesn't currently have that raceId as a choice.

        //Update our mapping of displayable string to raceId-set.
        boolean noRaces = raceRows.length==0;
        boolean multipleRaces = (raceRows.length>1);
        // raceIdSets and infos run parallel to the combo items in this order: no-races entry,
        // all-races entry, one entry per multi-race stage, then one entry per race. Example: 3
        // races, 2 of them in one stage, gives 0+1+1+3 = 5 entries. Index 0 holds all three ids,
        // index 1 the stage's two ids, and indexes 2 to 4 one id each.
        raceIdSets = new String[
            (noRaces?1:0) +
            (multipleRaces?1:0) +
            stageRows.length +
            raceRows.length][];
        String[] infos = new String[raceIdSets.length];
        int rx = 0;
        if (noRaces) {
            raceIdSets[rx] = new String[] {};
            infos[rx] = app.getResourceString("EventReports.NoRaces.label");
            rx++;
        }
        if (multipleRaces) {
            // All races of the event, in the same round and section order as raceRows.
            raceIdSets[rx] = dbh.getStrings("Races","id",
                dbh.toEq("eventId",eventId),"Races.round,Races.section");
            infos[rx] = app.getResourceString("EventReports.AllRaces.label");
            rx++;
        }
        for (int i=0; i<stageRows.length; i++) {
            String stageId = (String)stageRows[i][0];
            String stageName = (String)stageRows[i][1];
            raceIdSets[rx] = dbh.getStrings("Races","Races.id",
                dbh.toEq("Races.eventId",eventId)
                +" AND "+dbh.toEq("Races.stageId",stageId));
            infos[rx] = app.getResourceFormatted(
                "EventReports.AllInStage.label", stageName);
            rx++;
        }
        // Only a single-race entry can be preselected; if raceId is not among the rows, the
        // selection is left as setItems sets it.
        int selectedRaceIndex = -1;
        for (int i=0; i<raceRows.length; i++) {
            String rId = (String)raceRows[i][0];
            if (rId.equals(raceId))
                selectedRaceIndex = rx;
            raceIdSets[rx] = new String[] { rId };
            infos[rx] = (String)raceRows[i][1];
            rx++;
        }
        onRaceField.setItems(infos);
        if (selectedRaceIndex>=0)
            onRaceField.setSelectedIndex(selectedRaceIndex);
    }

    protected void generateReport() {
        String reportName = getReportFormat();
        String annotation = (String)annotationField.getValue();
        int pagingStyle = getPagingStyle();
        String styleSheet = (String)styleSheetField.getValue();

        ReportOptions opts = new ReportOptions(app,annotation,pagingStyle);
        opts.setStyleSheet(styleSheet);

        // Progress and Entries cover the whole event and ignore the race choice; every other
        // format needs at least one race id.
        if (reportName.equals("Progress")) {
            generateProgressReport(getSelectedEventId(),annotation,opts);
        } else if (reportName.equals("Entries")) {
            generateEntriesReport(getSelectedEventId(),annotation,opts);
        } else {
            String[] raceIds = getSelectedRaceIds();
            // The no-races entry maps to an empty set, so picking it ends here with a
            // UserException built from a resource message.
            if (raceIds.length==0) {
                String msg = app.getResourceString("module.Finish.error.NoRaceSelected");
                throw new UserException(msg);
            }
            generateReport(reportName, raceIds, opts);
        }
    }

    protected String getReportFormat() {
        return (String)reportFormatField.getValue();
    }

    protected int getPagingStyle() {
        // Turns the paging combo value into the matching RaceInfo report constant.
        String s = (String)pagingField.getValue();
        if (s.equals("single"))
            return RaceInfo.RACE_REPORT_SINGLE;
        if (s.equals("double"))
            return RaceInfo.RACE_REPORT_DOUBLE;
        if (s.equals("paged"))
            return RaceInfo.RACE_REPORT_PAGED;
        if (s.equals("packed"))
            return RaceInfo.RACE_REPORT_PACKED;
        throw new RuntimeException("Programming error: bad paging style");
    }

    protected String[] getSelectedRaceIds() {
        //get selected index, which table entry is that?
        int x = onRaceField.getSelectedIndex();
        return raceIdSets[x];
    }

    public void generateProgressReport(final String eventId,
            final String annotation, final ReportOptions opts) {
        Object[] args = new Object[] {eventId,annotation,opts};
        // The Worker's run re-enters this same method with the three arguments packed in args.
        Worker w = new Worker(app,args) {
            public void run(Object[] args) {
                generateProgressReport((String)args[0],(String)args[1],(ReportOptions)args[2]);
            }
        };
        // When this returns true, this call returns at once and the work is left to the Worker.
        // The monitor and the report are built only on a call where it returns false.
        if (w.runOutsideEventThread())
            return;

        String msg = app.getResourceString("module.Finish.progress.GeneratingReport");
        // The range is 0 to 1. With the delays below, Swing's ProgressMonitor decides after one
        // second whether to pop up, and shows only if the task looks to need two seconds or more.
        ProgressMonitor pm = new ProgressMonitor(top, msg, null, 0, 1);
        pm.setMillisToPopup(2000); //wait this long before showing
        pm.setMillisToDecideToPopup(1000);

        generateProgressReport(eventId,annotation,opts,pm);
        // Closed after generation so the popup, if it was shown, goes away.
        pm.close();
    }

    //Generate a progress report for this event.
    public void generateProgressReport(String eventId, String annotation,
            ReportOptions opts, ProgressMonitor pm) {
        EventInfo eventInfo = new EventInfo(app,eventId);

        StringBuffer sb = new StringBuffer();

        String[] headerInfo = new String[1];
        // The header gets one argument: a background built from the annotation image URL, or the
        // default background when getAnnotationImageUrl returns null.
        String annotationUrl = app.getAnnotationImageUrl( annotation );
        if (annotationUrl != null ) {
            headerInfo[0] = 
                app.getResourceFormatted( "module.Events.report.annotationBackground", annotationUrl );
        } else {
            headerInfo[0] = app.getResourceString( "module.Events.report.defaultBackground" );
        }
        // The header is formatted recursively with opts, limited to MAX_RECURSE levels. EventInfo
        // then appends the body, the footer resource follows, and the whole string is shown.
        sb.append( app.getResourceFormattedRecurse("module.Progress.ProgressReport.header",
                headerInfo, null, opts, MAX_RECURSE) );

        eventInfo.appendProgressReportBody(sb, opts, pm, true);
        sb.append( app.getResourceString( "module.Progress.ProgressReport.footer" ) );

        top.showReportHtml(sb.toString());
    }

    public void generateEntriesReport(final String eventId,
            final String annotation, final ReportOptions opts) {
        Object[] args = new Object[] {eventId,annotation,opts};
        Worker w = new Worker(app,args) {
            public void run(Object[] args) {
                generateEntriesReport((String)args[0],(String)args[1],(ReportOptions)args[2]);
            }
        };
        // Same Worker hand-off as generateProgressReport, re-entering with the same arguments.
        if (w.runOutsideEventThread())
            return;

        String msg = app.getResourceString("module.Finish.progress.GeneratingReport");
        ProgressMonitor pm = new ProgressMonitor(top, msg, null, 0, 1);
        pm.setMillisToPopup(2000); //wait this long before showing
        pm.setMillisToDecideToPopup(1000);

        generateEntriesReport(eventId,annotation,opts,pm);
        pm.close();
    }

    public void generateEntriesReport(String eventId, String annotation,
            ReportOptions opts, ProgressMonitor pm) {

        // Follows the same steps as generateProgressReport, but with the Entries header, body and
        // footer resources.
        EventInfo eventInfo = new EventInfo(app,eventId);

        StringBuffer sb = new StringBuffer();

        String[] headerInfo = new String[1];
        String annotationUrl = app.getAnnotationImageUrl( annotation );
        if (annotationUrl != null ) {
            headerInfo[0] = 
                app.getResourceFormatted( "module.Events.report.annotationBackground", annotationUrl );
        } else {
            headerInfo[0] = app.getResourceString( "module.Events.report.defaultBackground" );
        }
        sb.append( app.getResourceFormattedRecurse( "module.Events.EntriesReport.header",
                headerInfo, null, opts, MAX_RECURSE ) );

        eventInfo.appendEntriesReportBody(sb, opts, pm, true);
        sb.append( app.getResourceString( "module.Events.EntriesReport.footer" ) );

        top.showReportHtml(sb.toString());
    }

    //Generate and display a report of the selected race.
    protected void generateReport(final String reportName,
            final String[] raceIds, final ReportOptions opts) {
        Object[] args = new Object[] {reportName,raceIds,opts};
        Worker w = new Worker(app,args) {
            public void run(Object[] args) {
                generateReport((String)args[0],(String[])args[1],(ReportOptions)args[2]);
            }
        };
        if (w.runOutsideEventThread())
            return;

        String msg = app.getResourceString("module.Finish.progress.GeneratingReport");
        // Starts at a maximum of 1; the web report paths raise it to one step per race plus one
        // for the index stage.
        int size = 1;
        ProgressMonitor pm = new ProgressMonitor(top, msg, null, 0, size);
        pm.setMillisToPopup(2000); //wait this long before showing
        pm.setMillisToDecideToPopup(1000);

        generateReport(reportName, raceIds, opts, pm);
        pm.close();
    }

    //Generate a report for this race and display it.
    public void generateReport(String reportName, String[] raceIds,
            ReportOptions opts, ProgressMonitor pm) {
        // The five web formats write files, each passing the report name used for its per-race
        // pages. Any other name becomes one HTML report over all raceIds, shown in the window.
        if (reportName.equals("WebLanesByRace")) { //web/lanesByRace/...
            generateWebLanesByRace(raceIds, "Lanes", opts, pm);
        } else if (reportName.equals("WebLanesChallengeByRace")) {
            generateWebLanesByRace(raceIds, "ChallengeRaceLanes", opts, pm);
        } else if (reportName.equals("WebResultsByRace")) { //web/resultsByRace/...
            generateWebResultsByRace(raceIds, "Results", opts, pm);
        } else if (reportName.equals("WebResultsChallengeByRace")) {
            generateWebResultsByRace(raceIds, "ChallengeRaceResults", opts, pm);
        } else if (reportName.equals("WebResultsByLevel")) { //web/resultsByLevel/...
            generateWebResultsByLevel(raceIds, opts, pm);
        } else {
            // RaceInfo is built from the first id only, while getRaceReport receives the full
            // list.
            RaceInfo raceInfo = new RaceInfo(app,raceIds[0]);
            String report = raceInfo.getRaceReport(reportName,raceIds,opts,pm);
            String note = app.getResourceString("module.Finish.progress.DisplayingResults");
            pm.setNote(note);
            top.showReportHtml(report);
        }
    }

    //Generate the web lanes report for each race.
    private void generateWebLanesByRace(String[] raceIds, String reportName,
            ReportOptions opts, ProgressMonitor pm) {
            // Lanes and results differ only in subdirectory, resource key base and ph prefix;
            // generateWebReportsBy does the work.
            String subdir = "lanesByRace";
            String byName = "WebLanesByRace";
            String phPrefix = "B11";
            generateWebReportsBy(raceIds, subdir, reportName, byName, phPrefix, opts, pm);
    }

    //Generate the web results report for each race.
    private void generateWebResultsByRace(String[] raceIds, String reportName,
            ReportOptions opts, ProgressMonitor pm) {
        String subdir = "resultsByRace";
        String byName = "WebResultsByRace";
        String phPrefix = "B21";
        generateWebReportsBy(raceIds, subdir, reportName, byName, phPrefix, opts, pm);
    }

    //Generate the web report for each race.
    protected void generateWebReportsBy(String[] raceIds, String subdir,
            String reportName, String byName, String phPrefix,
            ReportOptions opts, ProgressMonitor pm) {
        String meetId = getMeetId();
        Meets meetsModule = (Meets)app.getModule(Meets.class);
        // Create web/[subdir]/*.html
        File dir = meetsModule.getWebReportsDirectory(meetId, subdir);
        // A null directory ends the run before any file is written or any progress is set.
        if (dir==null)
            return;

        // One progress step per race plus one for the index stage. The race at index i sets
        // progress i+1, and skipped races leave their step unset.
        pm.setMaximum(raceIds.length+1);

        //Generate a report for each race, skipping any races with no lanes
        DatabaseHelper dbh = app.getDatabaseHelper();
        for (int i=0; i<raceIds.length; i++) {
            String raceId = raceIds[i];
            // Cancelling stops between races; pages already written stay, but no index or ph files
            // are written.
            if (pm.isCanceled())
                return;
            String note = app.getResourceFormatted("module.Finish.progress.GeneratingRace",raceId);
            pm.setNote(note);
            RaceInfo raceInfo = new RaceInfo(app,raceId);
            String lWhere = dbh.toEq("Lanes.raceId", raceId);
            int laneCount = dbh.getInt("Lanes","count(*)", lWhere);
            // A race without lanes gets neither a page nor a ph entry.
            if (laneCount==0)
                continue;

            // Create web/[subdir]/[raceId].html
            String report = raceInfo.getRaceReport(reportName,opts);
            String fName = raceId+".html";
            File out = new File(dir,fName);
            PrintWriter pw = FileUtil.bakPrintWriterFor(out);
            pw.print(report);
            pw.close();

            String raceStr = raceInfo.getRaceSummaryLine();
            String raceStart = raceInfo.getRaceStartLine();
            Object[] args = {fName,raceStr,raceStart};
            // The fph entry is formatted from module.Finish.report.<byName>.fph with the page file
            // name, summary line and start line.
            String fphStr = app.getResourceFormatted("module.Finish.report." + byName + ".fph",args);
            Object raceNumber = dbh.getFieldById("Races","number",raceId);
            double raceNum;
            // A missing race number counts as 0 for choosing the prefix.
            if (raceNumber==null)
                raceNum = 0;
            else
                raceNum = ((Number)raceNumber).doubleValue();
            //Generate the leading digits for the output so that the files
            //sort in increasing order.
            String raceNumPrefix;
            // The zero prefix pads the race number so ph names sort by number. For example, race
            // 42 gets "000", giving B00042 followed by the raceId; a number of 0 or below gets
            // "00000".
            if (raceNum<=0)
                raceNumPrefix = "00000";
            else if (raceNum<10)
                raceNumPrefix = "0000";
            else if (raceNum<100)
                raceNumPrefix = "000";
            else if (raceNum<1000)
                raceNumPrefix = "00";
            else if (raceNum<10000)
                raceNumPrefix = "0";
            else
                raceNumPrefix = "";
            meetsModule.writePhFile(meetId, subdir, "B"+raceNumPrefix+raceNumber+raceId, fphStr);
            pm.setProgress(i+1);
        }
        String note = app.getResourceString("module.Finish.progress.GeneratingIndexes");
        pm.setNote(note);

        // Create the index in web/[subdir] listing all of the generated race pages
        meetsModule.createWebReportsIndex(meetId, subdir, "module.Finish.report."+byName, opts);

        //insert into web the .fph version
        String phStr = app.getResourceString("module.Finish.report." + byName + ".ph");
        meetsModule.writePhFile(meetId, null, phPrefix+subdir, phStr);

        //Create the main web reports index
        meetsModule.createMainWebReportsIndex(meetId, opts);

        String msg = app.getResourceFormatted("module.Finish.info.DoneWritingDirectory",dir);
        top.message("EventReports", msg);
    }


    //Generate web results report by level.
    //Create web/resultsByLevel/index.html listing all of the generated level pages.
    protected void generateWebResultsByLevel(String[] raceIds,
            ReportOptions opts, ProgressMonitor pm) {
        String subdir = "resultsByLevel";
        String meetId = getMeetId();
        Meets meetsModule = (Meets)app.getModule(Meets.class);

        // Create web/[subdir]/*.html
        File dir = meetsModule.getWebReportsDirectory(meetId, subdir);
        if (dir==null)
            return;

        DatabaseHelper dbh = app.getDatabaseHelper();
        String table = "Races JOIN Events on Races.eventId=Events.id LEFT JOIN Levels on Events.levelId=Levels.id";
        String[] columns = new String[] { "Races.id", "Races.eventId", "Events.levelId", "Levels.name" };
        String where = dbh.toIn("Races.id", raceIds);
        // Levels sort by minimum age ascending, then maximum age descending, treating missing ages
        // as 0 and 999, then by level id. Events and races follow by number, then id. Each level's
        // races therefore come together, which the level-file switching below depends on.
        String orderBy = "COALESCE(Levels.minAge,0), COALESCE(Levels.maxAge,999) desc, Levels.id asc"+
                ", Events.number, Events.id, Races.number, Races.id";
        Object[][] races = dbh.getRows(table, columns, where, orderBy);

        // One step per race plus one for the index stage, matching the i+1 progress below.
        pm.setMaximum(races.length+1);
        String lastLevelId = null;
        String reportName = "Results";
        String raceStr;
        String raceStart;

        //Have an array and Vector of levelNames, in the same order
        //as in races, but only one level name if repeated entries.
        //Pass this to the individual level creators.
        Vector vLevels = new Vector();
        // Only consecutive repeats are collapsed, in query order; for example A, A, B, B gives A,
        // B.
        String lastLevelName = null;
        for (int i=0; i<races.length; i++) {
            String levelName = (String)races[i][3];
            if (lastLevelName==null || !lastLevelName.equals(levelName)) {
                vLevels.addElement(levelName);
                lastLevelName = levelName;
            }
        }
        String[] levelNames = new String[vLevels.size()];
        vLevels.copyInto(levelNames);

        String[] meetTitleInfo = meetsModule.getMeetTitleInfo(meetId);

        // out is the open level file and body buffers its full race reports; startResultsFile and
        // finishResultsFile share both.
        PrintWriter out = null;
        StringBuffer body = new StringBuffer();
        String lastEventId = null;

        //Generate each race, skipping any races with no lanes
        for (int i=0; i<races.length; i++) {
            String raceId = (String)races[i][0];
            // Cancelling finishes the open level file with the races done so far.
            if (pm.isCanceled()) {
                if (out!=null)
                    finishResultsFile(out,body);
                return;
            }
            String note = app.getResourceFormatted("module.Finish.progress.GeneratingRace",raceId);
            pm.setNote(note);

            String lWhere = dbh.toEq("Lanes.raceId", raceId);
            int laneCount = dbh.getInt("Lanes","count(*)", lWhere);
            if (laneCount==0)
                continue;

            //Start a new level file? Finish the last one first.
            String eventId = (String)races[i][1];
            String levelId = (String)races[i][2]; //may be null
            // A new level id finishes the previous file with its buffered bodies, then opens
            // <levelName>.html in dir.
            if (lastLevelId==null || !lastLevelId.equals(levelId)) {
                if (out!=null) {
                    finishResultsFile(out,body);
                }
                String levelName = (String)races[i][3];
                lastLevelId = levelId;
                out = startResultsFile(dir, meetTitleInfo, levelName, levelNames, opts);
            }

            // Each race body starts with an anchor named by its raceId, which the raceReference
            // line, formatted with the same id, can point to.
            body.append("<a name=\"").append(raceId).append("\"></a>");
            RaceInfo raceInfo = new RaceInfo(app,raceId);

            //Put a line between events
            if (!eventId.equals(lastEventId)) {
                body.append("<hr>");
                lastEventId = eventId;
            }

            // The full report goes into body rather than out, because it must come after the
            // level's race index.
            raceInfo.getRaceReportBody(reportName, body, opts);

            raceStr = raceInfo.getRaceSummaryLine();
            raceStart = raceInfo.getRaceStartLine();
            Object[] args = {raceId,raceStr,raceStart};
            String s = app.getResourceFormatted("module.Finish.report.WebResultsByLevel.raceReference",args);
            // The reference line goes straight to out, inside the index section that
            // startResultsFile opened. The body waits until finishResultsFile writes it after the
            // index footer.
            out.println(s);

            pm.setProgress(i+1);
        }
        String note = app.getResourceString("module.Finish.progress.GeneratingIndexes");
        pm.setNote(note);
        // out is still null when no race had lanes, and then no level file is open.
        if (out!=null)
            finishResultsFile(out,body);

        // The index lists levels and teams for all requested raceIds, including races skipped for
        // having no lanes.
        writeResultsIndex(dir, meetTitleInfo, levelNames, raceIds);

        //insert into web the .fph version
        String phStr = app.getResourceString("module.Finish.report.WebResultsByLevel.ph");
        // Writes the top-level ph entry for this subdirectory, then the main index is rebuilt.
        meetsModule.writePhFile(meetId, null, "B22"+subdir, phStr);

        //Create the main web reports index
        meetsModule.createMainWebReportsIndex(meetId, opts);

        String msg = app.getResourceFormatted("module.Finish.info.DoneWritingDirectory",dir);
        top.message("EventReports", msg);
    }

    void writeResultsIndex(File dir, String[] meetTitleInfo, String[] levelNames, String[] races) {
        // Writes index.html in the results directory, replacing its content through
        // FileUtil.bakPrintWriterFor.
        File iFile = new File(dir,"index.html");
        PrintWriter indexFile = FileUtil.bakPrintWriterFor(iFile);
        String s = app.getResourceString("module.Finish.report.WebResultsByLevel.indexStart");
        indexFile.println(s);
        // The title line needs the array and its first value to be non-null; the body title below
        // needs only the array.
        if (meetTitleInfo != null && meetTitleInfo[0] != null) {
            s = app.getResourceFormatted("module.Finish.report.WebResultsByLevel.indexTitle",meetTitleInfo);
            indexFile.println(s);
        }
        s = app.getResourceString("module.Finish.report.WebResultsByLevel.indexBodyStart");
        indexFile.println(s);
        if (meetTitleInfo!=null) {
            s = app.getResourceFormatted("module.Finish.report.WebResultsByLevel.indexBodyTitle",meetTitleInfo);
            indexFile.println(s);
        }

        //Write the index of levels
        writeLevelIndex(indexFile, levelNames, null);

        //Write the team list table
        writeTeamList(indexFile, races);

        s = app.getResourceString("module.Finish.report.WebResultsByLevel.indexEnd");
        indexFile.println(s);
        indexFile.close();
    }

    PrintWriter startResultsFile(File dir, String[] meetTitleInfo,
            String levelName, String[] levelNames, ReportOptions opts) {
        // Each level gets a file named after its level name in the results directory.
        File lFile = new File(dir,levelName+".html");
        PrintWriter out = FileUtil.bakPrintWriterFor(lFile);
        // With no title info, an array of ten nulls is used, so levelName lands at index 10;
        // otherwise it lands at index n, right after the n title values.
        if (meetTitleInfo==null)
            meetTitleInfo = new String[10];
        Object[] args = new Object[meetTitleInfo.length+1];
            //We want to include all items in meetTitleInfo, plus levelName
        System.arraycopy(meetTitleInfo,0,args,0,meetTitleInfo.length);
        args[meetTitleInfo.length] = levelName;
        // The level start is formatted recursively with opts, up to MAX_RECURSE levels.
        String s = app.getResourceFormattedRecurse("module.Finish.report.WebResultsByLevel.levelStart",
                args,null,opts,MAX_RECURSE);
        out.println(s);

        //Write the level index for this level file
        writeLevelIndex(out, levelNames, levelName);

        //Write the top of our level.
        s = app.getResourceFormatted("module.Finish.report.WebResultsByLevel.levelIndexHeader",
                levelName);
        // This header opens the race index section, which per-race reference lines fill until
        // finishResultsFile writes the footer.
        out.println(s);
        return out;
    }

    /** Write the level index. */
    void writeLevelIndex(PrintWriter out, String[] levelNames, String levelName) {
        //Write the index of levels
        String s = app.getResourceString("module.Finish.report.WebResultsByLevel.levelIndexStart");
        out.println(s);
        for (int i=0; i<levelNames.length; i++) {
            String lName = levelNames[i];
            // The current level, matched by name, is written without a link; a null name never
            // matches and so becomes a link.
            if (lName!=null && lName.equals(levelName)) {
                //Our levelName, no links for this one
                s = app.getResourceFormatted("module.Finish.report.WebResultsByLevel.levelIndexPlain",lName);
                out.println(s);
            } else {
                //Not our levelName, create a link
                s = app.getResourceFormatted("module.Finish.report.WebResultsByLevel.levelIndexReference",lName);
                out.println(s);
            }
        }
        // Only level files get the link to the team listing; the main index gets none.
        if (levelName!=null) {
            //We are in a particular level file, add a link to our team listing
            s = app.getResourceString("module.Finish.report.WebResultsByLevel.levelTeamReference");
            out.println(s);
        }
        s = app.getResourceString("module.Finish.report.WebResultsByLevel.levelIndexEnd");
        out.println(s);
    }

    /** Write the team list to our out. */
    void writeTeamList(PrintWriter out, String[] raceIds) {
        DatabaseHelper dbh = app.getDatabaseHelper();
        String table =
            "Lanes"+
            " JOIN Races on Lanes.raceId=Races.id"+
            " JOIN Entries on Lanes.entryId=Entries.id"+
            " LEFT JOIN People on Entries.personId=People.id"+
            " LEFT JOIN Teams on People.teamId=Teams.id";
        // distinct applies to the short name and name pair, and each row's two values become the
        // format arguments of teamTableItem.
        String[] columns = { "distinct Teams.shortName", "Teams.name" };
        // Teams come from every lane in the given races, ordered by short name.
        String where = dbh.toIn("Races.id", raceIds);
        String orderBy = "Teams.shortName";
        Object[][] teamInfo = dbh.getRows(table, columns, where, orderBy);
        String s = app.getResourceString("module.Finish.report.WebResultsByLevel.teamListAnchor");
        out.println(s);
        s = app.getResourceString("module.Finish.report.WebResultsByLevel.teamTableStart");
        out.println(s);
        for (int i=0; i<teamInfo.length; i++) {
            s = app.getResourceFormatted("module.Finish.report.WebResultsByLevel.teamTableItem", teamInfo[i]);
            out.println(s);
        }
        s = app.getResourceString("module.Finish.report.WebResultsByLevel.teamTableEnd");
        out.println(s);
    }

    /** Complete and close the results file.
     * @param out The writer to this file, which we will close.
     * @param body The StringBuffer that holds all of the race listings.
     */
    void finishResultsFile(PrintWriter out, StringBuffer body) {
        String s;

        //Close off the head of our level file, and write the index listing races in this level
        s = app.getResourceString("module.Finish.report.WebResultsByLevel.levelIndexFooter");
        // The footer closes the race index section before the buffered race reports are written.
        out.println(s);

        //Output everything from our body
        out.print(body.toString());

        //Finish off our level file
        s = app.getResourceString("module.Finish.report.WebResultsByLevel.levelEnd");
        out.println(s);

        // The writer is closed here, so the caller must open a new file before writing more.
        out.close();
        // body is emptied so the next level file starts with no race reports.
        body.setLength(0);
    }
}
