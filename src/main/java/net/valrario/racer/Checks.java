package net.valrario.racer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JPanel;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.dbgui.EditModule;
import net.valrario.dbgui.EditPanel;
import net.valrario.dbgui.EditTab;
import net.valrario.dbgui.Field;
import net.valrario.dbgui.FieldString;
import net.valrario.dbgui.Top;
import net.valrario.dbgui.Worker;
import net.valrario.swing.ButtonAction;
import net.valrario.swing.FileDialogHelper;
import net.valrario.swing.GridBagger;
import net.valrario.swing.JsIntegerField;
import net.valrario.swing.MenuAction;
import net.valrario.util.ArrayExport;
import net.valrario.util.ArrayUtil;
import net.valrario.util.Items;
import net.valrario.util.StringUtil;

/** Run some checks. */
public class Checks extends EditModule {
	protected String currentTable; //The last table used in the current check
	protected EditTab currentTab; //The tab for the last table used in the current check
	protected JsIntegerField maxCountField;
		//The entry field listing the maximum count of entries to show
		//in a check on entry counts.
	protected JsIntegerField maxAltCountField;
		//The entry field listing the maximum count of alternate entries to show
		//in a check on alternate entry counts.

	private Vector actionButtons=new Vector();
	private EventIdFields eventIdFields;
	private JMenu checksMenu;
	private MenuAction allChecksOneTeamMenuAction;
	private FileDialogHelper allChecksFileDialogHelper;
	private PrintWriter resultWriter; //if non-null, write results here, not top.showResultData
	private String fieldsWhereClause; //if non-null, use this in place of getFieldsWhere

	public Checks() {
	}

	/** Create an instance of this class with the information
	 * necessary to print a single teamChecksCsv.
	 * @param app The application object we are running under.
	 * @param top The top object.
	 * @param fieldsWhere The where clause to use for fields.
	 */
	public Checks(App app,Top top,String fieldsWhere) {
		this.app=app;
		this.top=top;
		fieldsWhereClause=fieldsWhere;
	}

	public void initTab(Top top) {
		super.initTab(top);
		checksMenu=createMenu();
		// The menu starts hidden; the tab's select and deselect handlers show and hide it.
		checksMenu.setVisible(false); //we will make this visible on our tab panel
		top.addMenu(checksMenu);
	}

	public String getTableName() {
		return currentTable;
	}

	public String getEditTabName() {
		return "Database.Checks";
	}

	protected EditTab createQueryTab() {
		//This module has no query tab.
		return null;
	}

	protected void addFields() {
		fields.setSkipUpgrade(true);

		eventIdFields=new EventIdFields(this);
		eventIdFields.addIdField();
		eventIdFields.addMeetIdField();
		eventIdFields.addNumberField();
		eventIdFields.numberField.addQueryOperator("IN");

		Field teamIdField=new FieldString(fields,null,"teamId",10) {
			public String getLabel() {
				return Checks.this.app.getResourceString(
					"module.Checks.select.Team.label");
			}
		};
		teamIdField.setForeignKey("Teams","id");
		teamIdField.setRequired(true);
		addField(teamIdField);
	}

	protected EditTab newEditTab() {
		return new EditTab(this) {
			protected void init() {
				initChecksTab(this);
			}
			public void tabSelected() {
				//Refresh the foreign key choices each time this tab is selected.
				Checks.this.fields.updateForeignKeyChoices();
				eventIdFields.updateForeignKeyChoices();
				super.tabSelected();
				checksMenu.setVisible(true);
			}
			public void tabDeselected() {
				checksMenu.setVisible(false); 
			}
		};
	}

	protected void initChecksTab(EditTab tab) {
		EditPanel editPanel;
		editPanel=new EditPanel(this) {
			//Lay out the field panel, which also holds the button panel
			//to the right of the fields.
			public void initLayout() {
				GridBagger gb=new GridBagger(this);
				gb.gbc.anchor=GridBagConstraints.WEST;
				gb.gbc.fill=GridBagConstraints.BOTH;
				gb.gbc.weightx=1;
				gb.gbc.weighty=1;
				gb.add(createFieldPanel());
			}
			protected void createFieldPanel(GridBagger gb) {
				super.createFieldPanel(gb);

				// The buttons go in column 3 from row 0 with REMAINDER height, so the panel takes
				// one tall cell beside the field rows.
				gb.gbc.gridx=3;
				gb.gbc.gridy=0;
				gb.gbc.gridwidth=1;
				gb.gbc.gridheight=GridBagConstraints.REMAINDER;
				gb.gbc.anchor=GridBagConstraints.NORTHWEST;
				gb.gbc.weightx=1;
				gb.add(Checks.this.createButtonPanel());
			}
		};
		editPanel.init();
		tab.setLayout(new BorderLayout());
		tab.add(editPanel,BorderLayout.CENTER);
	}

	protected JMenu createMenu() {
		JMenu menu=new JMenu("Checks");
		MenuAction mi;
		mi=new MenuAction(app,"menu.Checks.AllChecksCsv",top) {
			public void action() {
				allChecksCsv();
			}
		};
		menu.add(mi);
		return menu;
	}

	protected void addActionButton(Box box,ButtonAction button) {
		box.add(button);
		// Every button is also recorded here so allChecksCsv can replay them in order.
		actionButtons.addElement(button);
	}

	protected JPanel createButtonPanel() {
		JPanel p=new JPanel();
		GridBagger gb=new GridBagger(p);
		Box row;
		Box rowReg;

		rowReg=Box.createHorizontalBox();
		addActionButton(rowReg,createRegistrationsButton());
		addResourceButtons(rowReg,"reg");
		gb.add(rowReg);
		gb.nextRow();

		row=Box.createHorizontalBox();
		addActionButton(row,createGendersButton());
		addActionButton(row,createLevelsButton());
		addActionButton(row,createGroupsButton());
		addResourceButtons(row,"ent");
		gb.add(row);
		gb.nextRow();

		row=Box.createHorizontalBox();
		addActionButton(row,createEntriesLanesButton());
		addActionButton(row,createConcurrentRaceLanesButton());
		addResourceButtons(row,"lane");
		gb.add(row);
		gb.nextRow();

		Box rowMaxEnt;
		rowMaxEnt=Box.createHorizontalBox();
		addActionButton(rowMaxEnt,createEntryCountsButton());
		// The limit fields exist only once this panel is built, so the checks must allow them to
		// be null.
		rowMaxEnt.add(maxCountField=new JsIntegerField(3));
		addResourceButtons(rowMaxEnt,"maxEnt");
		gb.add(rowMaxEnt);
		gb.nextRow();

		Box rowAltEnt;
		rowAltEnt=Box.createHorizontalBox();
		addActionButton(rowAltEnt,createAltEntryCountsButton());
		rowAltEnt.add(maxAltCountField=new JsIntegerField(3));
		addResourceButtons(rowAltEnt,"alt");
		gb.add(rowAltEnt);
		gb.nextRow();

		Box rowLaneRes;
		rowLaneRes=Box.createHorizontalBox();
		addResourceButtons(rowLaneRes,"laneResults");
		gb.add(rowLaneRes);
		return p;
	}

	private void addResourceButtons(Box row,String rowName) {
		String r="module.Checks.buttonRow."+rowName+".checks";
		String s=getResourceString(r);
		// A missing resource may come back as null or as its own key; either way the row gets no
		// extra buttons. Check names are separated by spaces.
		if(s==null || s.equals(r))  //missing resource
			return;
		String[] checkNames=StringUtil.toArray(s,' ');
		for(int i=0;i<checkNames.length;i++)
			addActionButton(row,createResourceCheckButton(checkNames[i]));
	}

	protected ButtonAction createRegistrationsButton() {
		return new ButtonAction(app,
				"module.Checks.button.Registrations",top) {
			public void action() {
				checkRegistrations();
			}
		};
	}

	/** Create a button to run a check that is specified in the resources
	 * and is run by doResourceBasedCheck().
	 * @param checkName The name of the check to be run
	 * @return The ButtonAction that will run this check
	 */
	protected ButtonAction createResourceCheckButton(String checkName) {
		return new ResourceCheckButtonAction(checkName);
	}

	/** An Action to run a check based on the specified resource file. */
	 class ResourceCheckButtonAction extends ButtonAction {
		String checkName;
		public ResourceCheckButtonAction(String checkName) {
			super(Checks.this.app,"module.Checks.check."+checkName+".button",Checks.this.top);
			this.checkName=checkName;
		}
		public void action() {
			doResourceBasedCheck(checkName);
		}
	}

	protected void allChecksCsv() {
		Worker w=new Worker(app) {
			public void run() {
				allChecksCsv();
			}
		};
		// A true result means the worker has taken over. Its run() calls this method again, so
		// this call stops here.
		if(w.runOutsideEventThread())
			return;
		// The dialog helper is built once and reused for later runs.
		if(allChecksFileDialogHelper==null) {
			String prompt=getResourceString(
				"module.Checks.prompt.AllChecksCsv");
			allChecksFileDialogHelper=new FileDialogHelper(top,true,prompt) {
				public boolean action(PrintWriter pw) {
					return allChecksCsv(pw);
				}
			};
		}
		allChecksFileDialogHelper.doDialog();
	}

	public boolean allChecksCsv(PrintWriter pw) {
		try {
			// While resultWriter is set, every check's displayResults writes CSV instead of
			// showing the results. The finally block resets it so later button presses display on
			// screen again.
			resultWriter=pw;
			int numActionButtons=actionButtons.size();
			// Buttons run in the order createButtonPanel added them, resource-defined buttons
			// included. Each action calls its check directly, so the CSV sections appear in that
			// order.
			for(int i=0;i<numActionButtons;i++) {
				ButtonAction b=(ButtonAction)actionButtons.elementAt(i);
				String buttonLabel=b.getText();
				String bMsg=getResourceFormatted(
					"module.Checks.message.AllChecksButton",buttonLabel);
				if(top!=null)
					top.message(this,bMsg);
				pw.println("\"\"");
				pw.println("\"Check: "+buttonLabel+'"');
				b.action();
			}
			String msg=getResourceString(
				"module.Checks.message.AllChecksDone");
			if(top!=null)
				top.message(this,msg);
			return true;
		} finally {
			resultWriter=null;
		}
	}

	/** Do the type of check that we do on All Checks, but do it only
	 * for the specified team.
	 * PROBLEM: Do we want the progress messages for this one?
	 * @param teamId The id of the team to check.
	 * @param pw The PrintWriter into which the results should be output,
	 *  as CSV.
	 */
	public void teamChecksCsv(String teamId,PrintWriter pw) {
		DatabaseHelper dbh=getDatabaseHelper();
		String oldFieldsWhereClause=fieldsWhereClause;
		// The team filter replaces the on-screen selectors for every check in this run. The
		// finally block restores the old clause and clears the writer even if a check throws, so
		// later interactive checks display on screen with the GUI selectors.
		fieldsWhereClause=dbh.toEq("Teams.id",teamId);
		resultWriter=pw;
		try {
			String checkNamesStr=getResourceString(
				"module.Checks.teamChecksCsv.checks");
			String[] checkNames=StringUtil.toArray(checkNamesStr,' ');
			for(int i=0;i<checkNames.length;i++) {
				String checkName=checkNames[i];
				// A leading "+" marks a built-in check run by method name; any other name is a
				// resource-based check. Labels come from the same resource keys the matching
				// buttons use.
				boolean isBuiltIn=checkName.startsWith("+");
				String checkLabel;
				if(isBuiltIn) {
					checkName=checkName.substring(1);
					checkLabel=getResourceString("module.Checks.button."+
						checkName+".label");
				} else
					checkLabel=getResourceString(
						"module.Checks.check."+checkName+".button.label");
				// Separator lines go only between checks, unlike allChecksCsv, which writes one
				// before each check.
				if(i>0)
					pw.println("\"\"");
				pw.println("\"Check: "+checkLabel+'"');
				if(isBuiltIn) {
					//The following should match the code in the
					//createXxxButton() methods
					if(checkName.equalsIgnoreCase("Genders"))
						checkGenders();
					else if(checkName.equalsIgnoreCase("Groups"))
						checkGroups();
					else if(checkName.equalsIgnoreCase("Levels"))
						checkLevels();
					else if(checkName.equalsIgnoreCase("EntryCounts"))
						checkEntryCounts();
					else if(checkName.equalsIgnoreCase("AltEntryCounts"))
						checkAltEntryCounts();
					else if(checkName.equalsIgnoreCase("Registrations"))
						checkRegistrations();
					else
						pw.println("Error: unknown check '"+checkName+"'");
				} else
					doResourceBasedCheck(checkName);
			}
		} finally {
			fieldsWhereClause=oldFieldsWhereClause;
			resultWriter=null;
		}
	}

	protected ButtonAction createGendersButton() {
		return new ButtonAction(app,"module.Checks.button.Genders",top) {
			public void action() {
				checkGenders();
			}
		};
	}

	protected ButtonAction createLevelsButton() {
		return new ButtonAction(app,"module.Checks.button.Levels",top) {
			public void action() {
				checkLevels();
			}
		};
	}

	protected ButtonAction createEntryCountsButton() {
		return new ButtonAction(app,"module.Checks.button.EntryCounts",top) {
			public void action() {
				checkEntryCounts();
			}
		};
	}

	protected ButtonAction createAltEntryCountsButton() {
		return new ButtonAction(app,"module.Checks.button.AltEntryCounts",top) {
			public void action() {
				checkAltEntryCounts();
			}
		};
	}

	protected ButtonAction createGroupsButton() {
		return new ButtonAction(app,"module.Checks.button.Groups",top) {
			public void action() {
				checkGroups();
			}
		};
	}

	protected ButtonAction createEntriesLanesButton() {
		return new ButtonAction(app,"module.Checks.button.EntriesLanes",top) {
			public void action() {
				checkEntriesLanes();
			}
		};
	}

	protected ButtonAction createConcurrentRaceLanesButton() {
		return new ButtonAction(app,
				"module.Checks.button.ConcurrentRaceLanes",top) {
			public void action() {
				checkConcurrentRaceLanes();
			}
		};
	}

	/** Run a check specified in the resources as "module.Checks.check.NAME."
	 * @param checkName The NAME in the above.
	 */
	protected void doResourceBasedCheck(String checkName) {
		String prefix="module.Checks.check."+checkName+".";

		currentTable=
			app.getResourceStringRecurse(prefix+"currentTable");

		String tabName=app.getResourceStringRecurse(prefix+"currentTab");
		// An unqualified tab name gets the package of the runtime class. For this class, Entries
		// becomes net.valrario.racer.Entries, because the substring keeps the trailing dot.
		if(tabName.indexOf(".")<0) {
			//name not qualified, prefix with this package name
			String pkg=this.getClass().getName();
			int x=pkg.lastIndexOf(".");
			pkg=pkg.substring(0,x+1);
			tabName=pkg+tabName;
		}
		currentTab=getTab(tabName);

		String colsStr=app.getResourceStringRecurse(prefix+"columns");
		String[] columns=StringUtil.toArray(colsStr,'|');
		String colLabelsStr=
			app.getResourceStringRecurse(prefix+"columnLabels");
		String[] columnNames=StringUtil.toArray(colLabelsStr,' ');
		String[] columnLabels=localizeLabels(columnNames);
		// The id rename happens only when the first column name ends in "Id". It comes after
		// localizeLabels, so the shown label still comes from the original name.
		if(columnNames[0].endsWith("Id"))
			columnNames[0]="id"; //A bit of a cheat, but we will need this
			//at the top level for rollup and refresh on the resulting display
		String title=
			app.getResourceStringRecurse(prefix+"title");

		String rName=prefix+"orderBy";
		String orderBy=app.getResourceStringRecurse(rName);
		// A missing resource comes back as its own key. That and a blank value both mean the check
		// has no overall order.
		if(orderBy!=null && (orderBy.trim().equals("") || orderBy.equals(rName)))
			orderBy=null;

		//Simple case is one part with columns, orderBy and where.
		//Complex case is multiple parts with reasons.
		String partsStr=app.getResourceStringRecurse(prefix+"parts");
		// Part names are split on single spaces. Each part becomes one query, and its rows are
		// appended in this order.
		String[] partNames=partsStr.split(" ");
		PartInfo[] tableWhereReason=new PartInfo[partNames.length];
		MessageFormat partFmt=new MessageFormat(
			getResourceString("module.Checks.message.RunningPart"));
		for(int p=0; p<partNames.length; ++p) {
			// Progress reads as part p+1 of the total, for example 2 of 5.
			Object[] msgArgs={ new Integer(p+1), new Integer(partNames.length) };
			String msg=partFmt.format(msgArgs);
			if(top!=null)
				top.message(this,msg);
			String partName=partNames[p];
			String partPrefix=prefix+"part."+partName+".";
			PartInfo partParams=new PartInfo(
				app.getResourceStringRecurse(partPrefix+"table"),
				app.getResourceStringRecurse(partPrefix+"where"),
				localizeReason(app.getResourceStringRecurse(partPrefix+"reason")));
			String partColsStr=
				app.getResourceStringRecurse(partPrefix+"columns");
			// Part columns and order-by override the check's values only when their resource
			// exists. An absent part order-by inherits the check's order, while a blank one later
			// means this part has no ordering.
			if(partColsStr!=null && !partColsStr.equals(partPrefix+"columns")) {
				String[] partColumns=StringUtil.toArray(partColsStr,'|');
				partParams.setColumns(partColumns);
			}
			String partOrderBy=
				app.getResourceStringRecurse(partPrefix+"orderBy");
			if(partOrderBy!=null && !partOrderBy.equals(partPrefix+"orderBy"))
				partParams.setOrderBy(partOrderBy);
			tableWhereReason[p]=partParams;
		}

		displayResults(title,columns,columnNames,columnLabels,tableWhereReason,
			orderBy,null);
		if(top!=null) {
			String msg=getResourceFormatted("module.Checks.message.AllPartsDone", checkName);
			top.message(this,msg);
		}
	}

	protected void checkRegistrations() {
		currentTable="Registrations";
		currentTab=getTab(Registrations.class);
		String meetInfo="Meets.shortName as Meet";
		String personName="CONCAT(People.lastName,', ',People.firstName) as Person";
		String[] columns={
			"Registrations.id as RegistrationId",meetInfo,"Teams.shortName",
			personName
		};
		String[] columnNames={
			"RegistrationId","Meet","Team","Person"
		};
		String[] columnLabels=localizeLabels(columnNames);
		columnNames[0]="id"; //A bit of a cheat, but we will need this
			//at the top level for rollup and refresh on the resulting display
		PartInfo[] tableWhereReason=
			getRegistrationsCheckTableWhereReason();
		String orderBy="Meet,Person";
		String title=app.getResourceString("module.Checks.Registrations.title");
		displayResults(title,columns,columnNames,columnLabels,tableWhereReason,
			orderBy,null);
	}

	/** Get the parts for checking registrations.
	 * @return The parts for checking registrations.
	 */
	public PartInfo[] getRegistrationsCheckTableWhereReason() {
		String regPlusTable=
			  "Registrations\n"
			+ "LEFT JOIN People on Registrations.personId=People.id\n"
			+ "LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ "LEFT JOIN Meets on Registrations.meetId=Meets.id\n"
			;
		String entriesCountTable=
			//Count the entries per person and meet, skipping
			//scratched events and scratched entries
			"SELECT Entries.personId as personId, Events.meetId as meetId,\n"
			+ "  count(*) as entriesCount\n"
			+ "FROM Entries\n"
			+ "  LEFT JOIN Events on Entries.eventId=Events.id\n"
			+ "WHERE NOT COALESCE(Events.scratched,false)"
				+ " AND NOT COALESCE(Entries.scratched,false)\n"
			+ "GROUP BY personId,meetId\n"
			;
		//Registrations joined with their entry counts
		String regFirstTable=regPlusTable
			+ "LEFT JOIN (" + entriesCountTable + ") as EntryCounts\n"
			+ "ON Registrations.personId=EntryCounts.personId AND\n"
			+ "   Registrations.meetId=EntryCounts.meetId\n";
		//Entry counts joined with their registrations
		String entFirstTable=
			  "(" + entriesCountTable + ") as EntryCounts\n"
			+ "LEFT JOIN Registrations\n"
			+ "ON EntryCounts.personId=Registrations.personId AND\n"
			+ "   EntryCounts.meetId=Registrations.meetId\n"
			+ "LEFT JOIN People on EntryCounts.personId=People.id\n"
			+ "LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ "LEFT JOIN Meets on EntryCounts.meetId=Meets.id\n"
			;
		// A one-row join on true adds an EntryCounts name with null fields, without changing the
		// number of registration rows.
		String nullJoinTable=regPlusTable
			+ "LEFT JOIN (select null as personId, null as meetId) "
			+ "as EntryCounts on true";
		// This is an inner self-join on the same person and meet with a different id. Each
		// duplicated registration is listed once per other copy, so three copies give six rows.
		String selfJoinTable=regPlusTable
			+ "JOIN Registrations as R2 on "
			+ "(Registrations.personId=R2.personId AND "
				+ "Registrations.meetId=R2.meetId AND "
				+ "Registrations.id!=R2.id)"
			;

		// Entered-but-not-registered starts from EntryCounts, so people with entries but no
		// registration row still produce a row. Registered-but-not-entered starts from
		// Registrations and counts a missing entry count as 0. Payment compares paid+discount with
		// charged+surcharge, with nulls as 0: paid 40, discount 10, charged 45, surcharge 10 gives
		// 50<55, not fully paid. Expiration is compared as stored text, and a null on either side
		// matches no row.
		PartInfo[] rr={
			// Entered but not registered
			new PartInfo(entFirstTable,
				  "Registrations.personId is null"
					+ " and EntryCounts.entriesCount>0",
				localizeReason("EnteredButNotRegistered")),

			// Registered but not entered
			new PartInfo(regFirstTable,
				  "Registrations.personId is not null"
					+ " and COALESCE(EntryCounts.entriesCount,0)=0",
				localizeReason("RegisteredButNotEntered")),

			// Not fully paid
			new PartInfo(nullJoinTable,
				  "COALESCE(Registrations.amountPaid,0)+"
					+ "COALESCE(Registrations.discount,0)<"
					+ "COALESCE(Registrations.amountCharged,0)+"
					+ "COALESCE(Registrations.surcharge,0)",
				localizeReason("NotFullyPaid")),

			// Overpaid
			new PartInfo(nullJoinTable,
				  "COALESCE(Registrations.amountPaid,0)+"
					+ "COALESCE(Registrations.discount,0)>"
					+ "COALESCE(Registrations.amountCharged,0)+"
					+ "COALESCE(Registrations.surcharge,0)",
				localizeReason("Overpaid")),

			// Waiver not signed
			new PartInfo(nullJoinTable,
				  "NOT COALESCE(Registrations.waiverSigned,false)",
				localizeReason("WaiverNotSigned")),

			// Missing membership
			new PartInfo(nullJoinTable,
				  "COALESCE(People.membership,'')=''",
				localizeReason("NoMembership")),

			// Missing membership expiration
			new PartInfo(nullJoinTable,
				  "COALESCE(People.membershipExpiration,'')=''",
				localizeReason("NoMembershipExpiration")),

			// Expired membership
			new PartInfo(nullJoinTable,
				  "People.membershipExpiration < Meets.endDate",
				localizeReason("MembershipExpired")),

			// Duplicate registration
			new PartInfo(selfJoinTable,
				  "Registrations.id is not null",
				localizeReason("DuplicateRegistration"))
			};
		return rr;
	}

	/** Produce a report of those entries whose gender doesn't match the
	 * event gender requirement. */
	protected void checkGenders() {
		currentTable="Entries";
		currentTab=getTab(Entries.class);
		// Genders is the event's gender and PeopleGenders is the person's. The where clause below
		// leaves out event gender id 'X' as well as scratched events and entries.
		String table=
			  "Entries LEFT JOIN People on Entries.personId=People.id\n"
			+ " LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ " LEFT JOIN Events on Entries.eventId=Events.id\n"
			+ " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"
			+ " LEFT JOIN Levels on Events.levelId=Levels.id\n"
			+ " LEFT JOIN Genders on Events.genderId=Genders.id\n"
			+ " LEFT JOIN Meets on Events.meetId=Meets.id\n"
			+ " LEFT JOIN Genders as PeopleGenders on People.genderId=PeopleGenders.id\n"
			;
		String eventInfo=app.getResourceString("database.table.Events.eventInfo")+
			" as Event";
		String personName="CONCAT(People.lastName,', ',People.firstName) as Person";
		String[] columns={
			"Entries.id as EntriesId",
			"Meets.shortName as Meet",
			eventInfo,
			"Teams.shortName as Team",
			personName,
			"PeopleGenders.name as PersonGender",
			"Genders.name as EventGender"
		};
		String[] columnNames={
			"EntriesId","Meet","Event","Team","Person","PersonGender",
			"EventGender"
		};
		String[] columnLabels=localizeLabels(columnNames);
		columnNames[0]="id"; //A bit of a cheat, but we will need this
			//at the top level for rollup and refresh on the resulting display
		String baseWhere=
			  "(PeopleGenders.id!=Genders.id"
			+ " AND Genders.id!='X'"
			+ " AND NOT COALESCE(Events.scratched,false) AND NOT COALESCE(Entries.scratched,false)"
			+ ")"
			;
		String orderBy="Meet,Event,Team,Person";
		String title=app.getResourceString("module.Checks.Genders.title");
		String reason=app.getResourceString("module.Checks.Genders.reason");
		displayResults(title,table,columns,columnNames,columnLabels,
			baseWhere,orderBy,null,reason);
	}

	/** Produce a report of those entries whose levels don't match the
	 * age requirements from the level. */
	protected void checkLevels() {
		currentTable="Entries";
		currentTab=getTab(Entries.class);
		String table=
			  "Entries LEFT JOIN People on Entries.personId=People.id\n"
			+ " LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ " LEFT JOIN Events on Entries.eventId=Events.id\n"
			+ " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"
			+ " LEFT JOIN Levels on Events.levelId=Levels.id\n"
			+ " LEFT JOIN Genders on Events.genderId=Genders.id\n"
			+ " LEFT JOIN Meets on Events.meetId=Meets.id\n"
			;
		// The non-average parts join a one-row GroupAges whose age is null. This lets all five
		// parts share the GroupAges.age column in the same column list without changing the row
		// count.
		String stdTable=table+
			"LEFT JOIN (select null as age) as GroupAges "+
				"ON true";
		// The sub-select is followed directly by stdTable's leading "Entries", so it takes the
		// name Entries. It gives one row per person, with null id and eventId, so a missing
		// birthday is reported once per person rather than once per entry.
		String noBdTable=
			"(select distinct personId, null id, null eventId from Entries) "+
			stdTable;
		String eventInfo=app.getResourceString("database.table.Events.eventInfo")+
			" as Event";
		String personName="CONCAT(People.lastName,', ',People.firstName) as Person";
		//(Year of meet age date)-(year of birthdate)
		//  -1 if (birthdate month > age date month OR (birthdate month == age date month AND birthdate day >= age date day))
		String yearDiff=
			"(TONUMBER(SUBSTRING(COALESCE(Meets.ageDate,Meets.startDate),1,4))"+
			" - TONUMBER(SUBSTRING(COALESCE(People.birthday,''),1,4)))";
		String birthMonthAfterAgeMonth=
			"(TONUMBER(SUBSTRING(COALESCE(People.birthday,''),6,2))"+
			">TONUMBER(COALESCE(SUBSTRING(COALESCE(Meets.ageDate,Meets.startDate),6,2),'0'))"+
			")";
		String birthMonthAndDayAfterAgeMonthAndDay=
			"((TONUMBER(SUBSTRING(COALESCE(People.birthday,''),6,2))"+
			  "=TONUMBER(COALESCE(SUBSTRING(COALESCE(Meets.ageDate,Meets.startDate),6,2),'1')))"+
			" AND (TONUMBER(SUBSTRING(COALESCE(People.birthday,''),9,2))"+
			  ">=TONUMBER(COALESCE(SUBSTRING(COALESCE(Meets.ageDate,Meets.startDate),9,2),'1'))))";
		String birthDayAfterAgeDay=
			"("+birthMonthAfterAgeMonth
			+" OR "+birthMonthAndDayAfterAgeMonthAndDay+")";
		String ageDef=yearDiff+" - IF("+birthDayAfterAgeDay+",1,0)";
		String age=ageDef+" as Age";
		String[] columns={
			"Entries.id as EntriesId",
			"Meets.shortName as Meet",
			eventInfo,
			"Teams.shortName as Team",
			personName,
			age,
			"GroupAges.age as groupAverageAge",
			"Levels.name as Level"
		};
		String[] columnNames={
			"EntriesId","Meet","Event","Team","Person","Age","GroupAverageAge","Level"
		};
		String[] columnLabels=localizeLabels(columnNames);
		columnNames[0]="id"; //A bit of a cheat, but we will need this
			//at the top level for rollup and refresh on the resulting display
		String groupAverageAgeTable=
			  "(SELECT Entries.eventId as eventId "
			+ ",Entries.group as group,ROUND(AVG(" + ageDef + "),2) as age, "
			+ "count(People.birthday) as birthdayCount, "
			+ "count(*) as peopleCount "
			+ "FROM Entries LEFT JOIN People on Entries.personId=People.id "
			+ "LEFT JOIN Events on Entries.eventId=Events.id "
			+ "LEFT JOIN Meets on Events.meetId=Meets.id "
			+ "WHERE NOT COALESCE(Entries.alternate,false) "
			+ " AND NOT COALESCE(Entries.scratched,false) "
			+ "GROUP BY Entries.eventId,COALESCE(Entries.group,Entries.id)) "
			+ "as GroupAges"
			;
		String avgAgeTable=table
			+ " LEFT JOIN " + groupAverageAgeTable
			+ " ON Entries.eventId=GroupAges.eventId AND "
			+ "Entries.group=GroupAges.group"
			;
		// Individual age limits apply only when the competition has a groupSize that is null, 0 or
		// 1, or when the level does not use group averages. Otherwise the average parts below take
		// over.
		String whereTooYoung=
			"(People.birthday is not null AND (Meets.ageDate is not null or Meets.startDate is not null)"
			+" AND (Levels.minEntryAge is not null"
			+" AND (COALESCE(Competitions.groupSize,0)<=1 OR NOT COALESCE(Levels.useGroupAverage,false))"
			+" AND "+ageDef+"<Levels.minEntryAge)"
			+" AND NOT COALESCE(Events.scratched,false)"
			+" AND NOT COALESCE(Entries.scratched,false))"
			;
		String whereTooOld=
			"(People.birthday is not null AND (Meets.ageDate is not null or Meets.startDate is not null)"
			+" AND (Levels.maxEntryAge is not null"
			+" AND (COALESCE(Competitions.groupSize,0)<=1 OR NOT COALESCE(Levels.useGroupAverage,false))"
			+" AND "+ageDef+">Levels.maxEntryAge)"
			+" AND NOT COALESCE(Events.scratched,false)"
			+" AND NOT COALESCE(Entries.scratched,false))"
			;
		// The average parts apply only when the level uses group averages and every counted member
		// has a birthday. The two-place average is cast to integer before it is compared with the
		// level limit.
		String whereTooYoungAvg=
			"(People.birthday is not null AND (Meets.ageDate is not null or Meets.startDate is not null)"
			+ " AND GroupAges.birthdayCount=GroupAges.peopleCount"
			+ " AND (Levels.minEntryAge is not null"
				+ " AND COALESCE(Levels.useGroupAverage,false)"
				+ " AND cast(GroupAges.age as integer)"
					+ "<Levels.minEntryAge)"
			+ " AND NOT COALESCE(Events.scratched,false)"
			+ " AND NOT COALESCE(Entries.scratched,false))"
			;
		String whereTooOldAvg=
			"(People.birthday is not null AND (Meets.ageDate is not null or Meets.startDate is not null)"
			+ " AND GroupAges.birthdayCount=GroupAges.peopleCount"
			+ " AND (Levels.maxEntryAge is not null"
				+ " AND COALESCE(Levels.useGroupAverage,false)"
				+ " AND cast(GroupAges.age as integer)"
					+ ">Levels.maxEntryAge)"
			+ " AND NOT COALESCE(Events.scratched,false)"
			+ " AND NOT COALESCE(Entries.scratched,false))"
			;
		String whereNoBirthday=
			"COALESCE(People.birthday,'')=''"
			;
		PartInfo[] tableWhereReason={
			new PartInfo(stdTable,whereTooYoung,
				localizeReason("TooYoung")),
			new PartInfo(stdTable,whereTooOld,
				localizeReason("TooOld")),
			new PartInfo(avgAgeTable,whereTooYoungAvg,
				localizeReason("TooYoungAvg")),
			new PartInfo(avgAgeTable,whereTooOldAvg,
				localizeReason("TooOldAvg")),
			new PartInfo(noBdTable,whereNoBirthday,
				localizeReason("NoBirthday")),
		};
		String orderBy="Meet,Event,Team,Person";
		String title=app.getResourceString("module.Checks.Levels.title");
		displayResults(title,columns,columnNames,columnLabels,tableWhereReason,
			orderBy,null);
	}

	/** Produce a report of those entries whose entry count exceeds the max. */
	protected void checkEntryCounts() {
		// Rows are totals per meet and person, so there is no single record, table or tab to link
		// back to, and no column is renamed to id.
		currentTable=null;
		currentTab=null;
		String table=
			  "Entries LEFT JOIN People on Entries.personId=People.id\n"
			+ " LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ " LEFT JOIN Events on Entries.eventId=Events.id\n"
			+ " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"
			+ " LEFT JOIN Levels on Events.levelId=Levels.id\n"
			+ " LEFT JOIN Genders on Events.genderId=Genders.id\n"
			+ " LEFT JOIN Meets on Events.meetId=Meets.id\n"
			+ " LEFT JOIN Lanes on Entries.id=Lanes.entryId\n"
			+ " LEFT JOIN Races on Lanes.raceId=Races.id\n"
			+ " LEFT JOIN Exceptions on Lanes.exceptionId=Exceptions.id\n"
			;
		String personName="CONCAT(People.lastName,', ',People.firstName) as Person";
		String[] columns={
			"Meets.shortName as Meet",
			"Teams.shortName as Team",
			personName,
			"count(Entries.eventId) as EntryCount"
		};
		String[] columnNames={
			"Meet","Team","Person","EntryCount"
		};
		String[] columnLabels=localizeLabels(columnNames);
		// Lane rows can repeat an entry. Only entries with no lane, or with a first-round lane not
		// marked SCR, are counted.
		String baseWhere=
			  "(NOT COALESCE(Events.scratched,false)"
			+ " AND NOT COALESCE(Races.scratched,false)"
			+ " AND NOT COALESCE(Entries.scratched,false)"
			+ " AND NOT COALESCE(Entries.alternate,false)"
			+ " AND ("
			+ "Lanes.id is null OR (Races.round==1 AND (Exceptions.shortName is null OR Exceptions.shortName!='SCR'))"
			+ ")"
			+ ")"
			;
		// The limit comes from the entry field if it has text, then from the RacerApp option
		// Checks.maxEntryCount, then defaults to 8. A negative value at any stage falls through to
		// the next source. A non-numeric option makes Integer.parseInt throw.
		int maxEntryCount=-1; //not yet set; try the data field value first
		if(maxCountField!=null) {
			String s=maxCountField.getText();
			if(s!=null && !s.equals(""))
				maxEntryCount=maxCountField.getIntValue(0);
		}
		if(maxEntryCount<0) {
			//use RacerApp option
			if(app instanceof RacerApp) {
				String s=((RacerApp)app).getOption("Checks.maxEntryCount");
				if(s!=null && !s.equals(""))
					maxEntryCount=Integer.parseInt(s);
			}
		}
		if(maxEntryCount<0) {
			maxEntryCount=8;
		}
		// The HAVING clause rides inside the group-by text, so it lands right after whatever GROUP
		// BY getQueryString writes. With the default the text reads
		// "Events.meetId,Entries.personId HAVING EntryCount>8", which refers to the EntryCount
		// alias in the column list.
		String groupBy="Events.meetId,Entries.personId HAVING EntryCount>"+
			maxEntryCount;
		String orderBy="Meet,Team,Person";
		String title=app.getResourceFormatted("module.Checks.EntryCounts.title",
			new Integer(maxEntryCount));
		String reason=localizeReason("TooManyEntries");
		displayResults(title,table,columns,columnNames,columnLabels,
			baseWhere,orderBy,groupBy,reason);
	}

	/** Produce a report of those entries whose alternate entry count exceeds the max. */
	protected void checkAltEntryCounts() {
		currentTable=null;
		currentTab=null;
		String table=
			  "Entries LEFT JOIN People on Entries.personId=People.id\n"
			+ " LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ " LEFT JOIN Events on Entries.eventId=Events.id\n"
			+ " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"
			+ " LEFT JOIN Levels on Events.levelId=Levels.id\n"
			+ " LEFT JOIN Genders on Events.genderId=Genders.id\n"
			+ " LEFT JOIN Meets on Events.meetId=Meets.id\n"
			+ " LEFT JOIN Lanes on Entries.id=Lanes.entryId\n"
			+ " LEFT JOIN Races on Lanes.raceId=Races.id\n"
			+ " LEFT JOIN Exceptions on Lanes.exceptionId=Exceptions.id\n"
			;
		String personName="CONCAT(People.lastName,', ',People.firstName) as Person";
		String[] columns={
			"Meets.shortName as Meet",
			"Teams.shortName as Team",
			personName,
			"count(Entries.eventId) as AltEntryCount"
		};
		String[] columnNames={
			"Meet","Team","Person","AltEntryCount"
		};
		String[] columnLabels=localizeLabels(columnNames);
		// Only alternates with a non-blank group name are counted.
		String baseWhere=
			  "("
			+ "(Entries.group!='' AND Entries.alternate)"
			+ " AND NOT COALESCE(Events.scratched,false)"
			+ " AND NOT COALESCE(Races.scratched,false)"
			+ " AND NOT COALESCE(Entries.scratched,false)"
			+ " AND ("
			+ "Lanes.id is null OR (Races.round==1 AND (Exceptions.shortName is null OR Exceptions.shortName!='SCR'))"
			+ ")"
			+ ")"
			;
		// The same precedence applies as for entry counts, using the Checks.maxAltEntryCount
		// option and a default of 2.
		int maxAltEntryCount=-1; //not yet set; try the data field value first
		if(maxAltCountField!=null) {
			String s=maxAltCountField.getText();
			if(s!=null && !s.equals(""))
				maxAltEntryCount=maxAltCountField.getIntValue(0);
		}
		if(maxAltEntryCount<0) {
			//use RacerApp option
			if(app instanceof RacerApp) {
				String s=((RacerApp)app).getOption("Checks.maxAltEntryCount");
				if(s!=null && !s.equals(""))
					maxAltEntryCount=Integer.parseInt(s);
			}
		}
		if(maxAltEntryCount<0) {
			maxAltEntryCount=2;
		}
		String groupBy="Events.meetId,Entries.personId HAVING AltEntryCount>"+
			maxAltEntryCount;
		String orderBy="Meet,Team,Person";
		String title=app.getResourceFormatted("module.Checks.AltEntryCounts.title",
			new Integer(maxAltEntryCount));
		String reason=localizeReason("TooManyAltEntries");
		displayResults(title,table,columns,columnNames,columnLabels,
			baseWhere,orderBy,groupBy,reason);
	}


	/** Produce a report of groups/alternates which are not correct for their event. */
	protected void checkGroups() {
		currentTable="Entries";
		currentTab=getTab(Entries.class);
		String eventInfo=app.getResourceString("database.table.Events.eventInfo")+
			" as Event";
		String personName="CONCAT(People.lastName,', ',People.firstName) as Person";
		String[] columns={
			"distinct(Entries.id) as EntriesId",
			"Meets.shortName as Meet",
			eventInfo,
			"Entries.group as Group",
			"Entries.alternate as Alternate",
			personName,
			"Teams.shortName as Team"
		};
		String[] columnNames={
			"EntriesId","Meet","Event","Group","Alternate","Person","Team"
		};
		String[] columnLabels=localizeLabels(columnNames);
		columnNames[0]="id"; //A bit of a cheat, but we will need this
			//at the top level for rollup and refresh on the resulting display
		PartInfo[] tableWhereReason=getGroupCheckTableWhereReason();
		String orderBy="Meet,Event,Group,Alternate,Team,Person";
		String title=app.getResourceString("module.Checks.Groups.title");
		displayResults(title,columns,columnNames,columnLabels,tableWhereReason,
			orderBy,null);
	}

	/** Get the table that will be used to check group entries.
	 * @return The table for checking group entries.
	 */
	public String getGroupCheckTable() {
		return getGroupCheckTable(null);
	}

	/** Get the table that will be used to check group entries, restricted
	 * to a specific event.
	 * @param eventId The ID of the event to check, or null for all events.
	 * @return The table for checking group entries.
	 */
	public String getGroupCheckTable(String eventId) {
		String subEntries="Entries";
		String subEvents="Events";
		// With an event id, Entries and Events are replaced by sub-selects limited to that event.
		// The joins below still refer to Entries and Events by name, so the sub-selects must
		// answer to those names.
		if(eventId!=null) {
			DatabaseHelper dbh=getDatabaseHelper();
			String entriesWhere=dbh.toEq("Entries.eventId",eventId);
			subEntries=dbh.getSubSelect("Entries",entriesWhere);
			String eventsWhere=dbh.toEq("Events.id",eventId);
			subEvents=dbh.getSubSelect("Events",eventsWhere);
		}
		// GroupCount counts per event and non-blank group, skipping scratched entries.
		// numPositions counts non-alternates and numAlternates counts alternates. Entries with a
		// null or blank group find no GroupCount row, so those counts are null for them.
		String table=
			  subEntries+" LEFT JOIN People on Entries.personId=People.id\n"
			+ " LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ " LEFT JOIN "+subEvents+" on Entries.eventId=Events.id\n"
			+ " LEFT JOIN Competitions on "
				+ "Events.competitionId=Competitions.id\n"
			+ " LEFT JOIN Levels on Events.levelId=Levels.id\n"
			+ " LEFT JOIN Genders on Events.genderId=Genders.id\n"
			+ " LEFT JOIN Meets on Events.meetId=Meets.id\n"
			+ " LEFT JOIN (Select eventId,group,\n"
			+ "  sum(if(coalesce(alternate,false),0,1)) as numPositions,\n"
			+ "  sum(if(coalesce(alternate,false),1,0)) as numAlternates\n"
			+ "  from Entries as GroupEntries\n"
			+ "  where GroupEntries.group!=''\n"
			+ "  and NOT COALESCE(GroupEntries.scratched,false)\n"
			+ "  group by GroupEntries.eventId,GroupEntries.group) as GroupCount\n"
			+ "  on Entries.eventId=GroupCount.eventId AND \n"
			+ "  Entries.group=GroupCount.group\n"
			;
		return table;
	}

	/** Get the qualified where clause that will be used to check group entries.
	 * @return The qualified where clause for checking group entries.
	 */
	public String getGroupCheckWhere() {
		// Every part's where clause is wrapped in parentheses and joined with OR, as "(w1) OR (w2)
		// ...". This is valid as one where clause because every part uses the same table from
		// getGroupCheckTable(). The per-part reasons are dropped.
		PartInfo[] rr=getGroupCheckTableWhereReason();
		StringBuffer sb=new StringBuffer();
		for(int i=0; i<rr.length; ++i) {
			if(i>0)
				sb.append(" OR ");
			sb.append("(");
			sb.append(rr[i].getWhere());
			sb.append(")");
		}
		return sb.toString();
	}

	/** Get the parts for checking group entries.
	 * @return The parts for checking group entries.
	 */
	public PartInfo[] getGroupCheckTableWhereReason() {
		String notScratched=
			" AND NOT COALESCE(Entries.scratched,false)"
			+ " AND NOT COALESCE(Events.scratched,false)";
		String table=getGroupCheckTable();
		// A groupSize that is null or 0 forbids a group name, and a groupSize above 0 requires
		// one. The count comparisons only match rows that found a GroupCount row. The
		// untrimmed-name part has no scratch filter, so it also reports scratched entries.
		PartInfo[] rr={
			// group name specified but group not allowed
			new PartInfo(table,
				  "(Entries.group!='' AND (Competitions.groupSize is null OR Competitions.groupSize==0))\n"
				+ notScratched,
				localizeReason("GroupNotAllowed")),

			// group name blank but group required
			new PartInfo(table,
				  "((Entries.group is null OR Entries.group='') AND Competitions.groupSize is not null AND Competitions.groupSize>0)\n"
				+ notScratched,
				localizeReason("GroupRequired")),

			// alternate set without a group name
			new PartInfo(table,
				  "((Entries.group is null OR Entries.group='') AND Entries.alternate)\n"
				+ notScratched,
				localizeReason("AltWithNoGroup")),

			// too many entries for group size
			new PartInfo(table,
				  "(Competitions.groupSize is not null AND GroupCount.numPositions>Competitions.groupSize)\n"
				+ notScratched,
				localizeReason("TooManyGroupEntries")),

			// too few entries for group size
			new PartInfo(table,
				  "(Competitions.groupSize is not null AND GroupCount.numPositions<Competitions.groupSize)\n"
				+ notScratched,
				localizeReason("TooFewGroupEntries")),

			// too many alternates
			new PartInfo(table,
				  "(Competitions.maxAlternates is not null AND GroupCount.numAlternates>Competitions.maxAlternates)\n"
				+ notScratched,
				localizeReason("TooManyGroupAlternates")),

			// group name contains leading or trailing blanks
			new PartInfo(table,
				  "Entries.group!=trim(Entries.group)",
				localizeReason("GroupNotTrimmed")),
			};
		return rr;
	}

	/** Produce a report of those entries which lack lane assignments
	 * or have lane asignments even though they are alternates.
	 * PROBLEM: Should we report on other lane assignment errors such as
	 * entry in the same event assigned to more than one lane in the same race?
	 */
	protected void checkEntriesLanes() {
		currentTable="Entries";
		currentTab=getTab(Entries.class);
		// Entries2 joins every entry of the same event, including the entry itself. Each entry is
		// therefore repeated once per entry in its event, and the group parts below compare these
		// pairs, so a reported row can appear more than once.
		String table=
			  "Entries LEFT JOIN People on Entries.personId=People.id\n"
			+ " LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ " LEFT JOIN Events on Entries.eventId=Events.id\n"
			+ " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"
			+ " LEFT JOIN Levels on Events.levelId=Levels.id\n"
			+ " LEFT JOIN Genders on Events.genderId=Genders.id\n"
			+ " LEFT JOIN Meets on Events.meetId=Meets.id\n"
			+ " LEFT JOIN Lanes on Entries.id=Lanes.entryId\n"
			+ " LEFT JOIN Races on Lanes.raceId=Races.id\n"
			+ " LEFT JOIN Entries as Entries2 on Entries.eventId=Entries2.eventId\n"
			+ " LEFT JOIN Lanes as Lanes2 on Entries2.id=Lanes2.entryId\n"
			+ " LEFT JOIN Races as Races2 on Lanes2.raceId=Races2.id\n"
			;
		String eventInfo=app.getResourceString("database.table.Events.eventInfo")+
			" as Event";
		String personName="CONCAT(People.lastName,', ',People.firstName) as Person";
		String[] columns={
			"Entries.id as EntriesId",
			"Meets.shortName as Meet",
			eventInfo,
			"Events.number as EventNumber",
			"Teams.shortName as Team",
			personName,
			"Entries.group as Group",
			"Entries.alternate as Alternate",
			"Lanes.lane as Lane",
			"Entries2.id as Entries2Id",
			"Entries2.group as Group2",
			"Entries2.alternate as Alternate2",
			"Lanes2.lane as Lane2"
		};
		String[] columnNames={
			"EntriesId","Meet","Event","EventNumber","Team","Person","Group","Alternate","Lane","Entries2Id","Group2","Alternate2","Lane2"
		};
		String[] columnLabels=localizeLabels(columnNames);
		columnNames[0]="id"; //A bit of a cheat, but we will need this
			//at the top level for rollup and refresh on the resulting display
		String notScratched=
			" AND NOT COALESCE(Events.scratched,false)"
			+ " AND NOT COALESCE(Races.scratched,false)"
			+ " AND NOT COALESCE(Entries.scratched,false)"
			+ " AND NOT COALESCE(Entries2.scratched,false)"
			;
		PartInfo[] tableWhereReason={
			//Entry that ought to be in a race is not listed for the same race
			//as an entry with the same group, or has no lane row while an
			//entry with the same group has a lane.
			new PartInfo(
				table,
				"((NOT coalesce(Entries.alternate,false)) AND Lanes.lane is null AND "
					+ "Lanes2.lane is not null AND (Races.id=Races2.id OR "
					+ "(Lanes.id is null AND Entries.group=Entries2.group)))"
					+ notScratched,
				localizeReason("NoLaneAssignment")
				),
			//Alternate who has a lane assignment
			new PartInfo(
				table,
				"(Entries.alternate AND Lanes.lane is not null)"
					+ notScratched,
				localizeReason("AltLaneAssigned")
				),
			//Entry whose event does not match the event of its lane's race
			new PartInfo(
				table,
				"Entries.eventId!=Races.eventId",
				localizeReason("EventIdMismatch")
				),
			//Same group is in same race using different lanes.
			new PartInfo(
				table,
				"(Entries.group=Entries2.group AND Races.id=Races2.id AND "
					+ "(NOT coalesce(Entries.alternate,false)) AND "
					+ "Lanes2.lane!=Lanes.lane)"
					+ notScratched,
				localizeReason("GroupMultiLanes")
				),
			//Some but not all group entries scratched, checked by race
			new PartInfo(
				table,
				"Entries.group=Entries2.group"
					+ " AND Races.id=Races2.id"
					+ " AND COALESCE(Entries.scratched,false)!=COALESCE(Entries2.scratched,false)",
				localizeReason("GroupSomeScratched")
				),
			//Some but not all group entries with exceptions, checked by race
			new PartInfo(
				table,
				"Entries.group=Entries2.group"
					+ " AND Races.id=Races2.id"
					+ " AND (NOT coalesce(Entries.alternate,false))"
					+ " AND (NOT coalesce(Entries2.alternate,false))"
					+ " AND COALESCE(Lanes.exceptionId,'')!=COALESCE(Lanes2.exceptionId,'')",
				localizeReason("GroupSomeExceptions")
				),
			//Some but not all group entries with scores.
			new PartInfo(
				table,
				"Entries.group=Entries2.group"
					+ " AND Races.id=Races2.id"
					+ " AND (NOT coalesce(Entries.alternate,false))"
					+ " AND (NOT coalesce(Entries2.alternate,false))"
					+ " AND COALESCE(Lanes.score,0)!=COALESCE(Lanes2.score,0)",
				localizeReason("GroupSomeScores")
				),
			};
		String orderBy="Meets.id,Events.id,Entries.group,Lanes.lane";
		String title=app.getResourceString("module.Checks.EntriesLanes.title");
		displayResults(title,columns,columnNames,columnLabels,tableWhereReason,
			orderBy,null);
	}

	/** Produce a report of lanes that are used in two races with the
	 * same scheduled start in the same area. */
	protected void checkConcurrentRaceLanes() {
		currentTable="Lanes";
		currentTab=getTab(Entries.class);
		// Races2 and Lanes2 are inner joins. Only lanes whose race shares start time and area with
		// another race survive, each paired with every lane of those other races.
		String table=
			"Lanes\n"
			+ " LEFT JOIN Races on Lanes.raceId=Races.id\n"
			+ " LEFT JOIN Stages on Races.stageId=Stages.id\n"
			+ " LEFT JOIN Entries on Lanes.entryId=Entries.id\n"
			+ " LEFT JOIN People on Entries.personId=People.id\n"
			+ " LEFT JOIN Teams on People.teamId=Teams.id\n"
			+ " LEFT JOIN Events on Entries.eventId=Events.id\n"
			+ " LEFT JOIN Competitions on Events.competitionId=Competitions.id\n"
			+ " LEFT JOIN Levels on Events.levelId=Levels.id\n"
			+ " LEFT JOIN Genders on Events.genderId=Genders.id\n"
			+ " LEFT JOIN Meets on Events.meetId=Meets.id\n"
			+ " JOIN Races as Races2 on "
				+ "Races.scheduledStart=Races2.scheduledStart AND "
				+ "Races.areaId=Races2.areaId AND "
				+ "Races.id!=Races2.id\n"
			+ " LEFT JOIN Stages as Stages2 on Races2.stageId=Stages2.id\n"
			+ " JOIN Lanes as Lanes2 on Races2.id=Lanes2.raceId\n"
			+ " LEFT JOIN Entries as Entries2 on Lanes2.entryId=Entries2.id\n"
			+ " LEFT JOIN Events as Events2 on Races2.eventId=Events2.id\n"
			+ " LEFT JOIN Competitions as Competitions2 "
				+ "on Events2.competitionId=Competitions2.id\n"
			+ " LEFT JOIN Levels as Levels2 on Events2.levelId=Levels2.id\n"
			+ " LEFT JOIN Genders as Genders2 on Events2.genderId=Genders2.id\n";
		String eventName=app.getResourceString("database.table.Events.eventName");
		String raceInfo="CONCAT("+eventName+",' ',Stages.name,' ',Races.section)"+
			" as EventAndRace";
		String event2Name=app.getResourceString("database.table.Events2.eventName");
		String raceInfo2="CONCAT("+event2Name+",' ',Stages2.name,' ',Races2.section)"+
			" as EventAndRace2";
		String[] columns={
			"Lanes.lane as Lane",
			"Races.scheduledStart as StartTime",
			"Meets.shortName as Meet",
			raceInfo,
			"Events.number as EventNumber",
			"Races.number as RaceNumber",
			raceInfo2,
			"Events2.number as Event2Number",
			"Races2.number as Race2Number"
		};
		String[] columnNames={
			"Lane","StartTime","Meet","EventAndRace","EventNumber","RaceNumber",
			"EventAndRace2","Event2Number","Race2Number"
		};
		String[] columnLabels=localizeLabels(columnNames);
		// Races2 matches both orders of a conflicting pair. Keeping only the pair with the lower
		// event number, or the lower race number within one event, reports each clash once. The
		// embedded GROUP BY Lanes.id is split off by displayResults and collapses repeats to one
		// row per lane.
		String baseWhere=
			  "Lanes.lane=Lanes2.lane"
			+ " AND NOT COALESCE(Events.scratched,false)"
			+ " AND NOT COALESCE(Entries.scratched,false)"
			+ " AND NOT COALESCE(Entries2.scratched,false)"
			+ " AND NOT COALESCE(Races.scratched,false)"
			+ " AND NOT COALESCE(Races2.scratched,false) "
			+ "\nAND (Events.number<Events2.number "
				+ "OR (Events.number=Events2.number "
					+ "AND Races.number<Races2.number))"
			+ "\nGROUP BY Lanes.id"
			;
		String orderBy="Meets.id,Events.id,Entries.group,Lanes.lane";
		String title=app.getResourceString(
			"module.Checks.ConcurrentRaceLanes.title");
		String reason=localizeReason("LaneInConcurrentRaces");
		displayResults(title,table,columns,columnNames,columnLabels,
			baseWhere,orderBy,null,reason);
	}


	/* ************ support utilities follow ************ */

	protected EditTab getTab(Class cl) {
		// Returns null when the app has no such module.
		EditModule module=(EditModule)app.getModule(cl);
		if(module==null)
			return null;
		return module.getEditTab();
	}

	protected EditTab getTab(String className) {
		EditModule module=(EditModule)app.getModule(className);
		if(module==null)
			return null;
		return module.getEditTab();
	}

	protected String[] localizeLabels(String[] labels) {
		String[] locs=new String[labels.length];
		for(int i=0; i<labels.length; ++i)
			locs[i]=getResourceString("module.Checks.label."+labels[i]);
		return locs;
	}

	protected String localizeReason(String tag) {
		return getResourceString("module.Checks.reason."+tag);
	}

	/**
	 * Runs one query per part and merges their rows into one report. columns, columnNames and
	 * columnLabels are parallel arrays.
	 */
	protected void displayResults(String title,String[] columns,String[] columnNames,
			String[] columnLabels,
			PartInfo[] tableWhereReason,String orderBy,String groupBy) {
		DatabaseHelper dbh=getDatabaseHelper();
		Object[][] data=null;

		String reasonColLabel=null;
		// A reason column is added only when the first part has a reason, so all parts of one call
		// should either all carry reasons or all lack them. The rows from every part are appended
		// into one table, so each part must also give the same number of columns.
		if(tableWhereReason[0].getReason()!=null) {
			//Add a reason column, labelled with the localized reason label.
			reasonColLabel=app.getResourceString("module.Checks.label.Reason");
			columnNames=ArrayUtil.cat(columnNames,new String[] {"reason"});
			columnLabels=ArrayUtil.cat(columnLabels,new String[] {reasonColLabel});
			columns=ArrayUtil.cat(columns,new String[] {""});
		}
		for(int i=0; i<tableWhereReason.length; ++i) {
			StringBuffer sbWhere=new StringBuffer();

			String table=tableWhereReason[i].getTable();
			String fieldsWhere=getFieldsWhere(title,table);
			sbWhere.append(fieldsWhere);

			String baseWhere=tableWhereReason[i].getWhere();
			String whereGroupBy=null;
			//Scan the where part to see if there is an embedded GROUP BY clause
			int groupByIndex=baseWhere.toLowerCase().indexOf("group by ");
			if(groupByIndex>=0) {
				if(groupBy!=null && !groupBy.equals(""))
					throw new RuntimeException("multiple GROUP BY clauses: ("+
						groupBy+"),("+baseWhere.substring(groupByIndex)+")");
				whereGroupBy=baseWhere.substring(groupByIndex+"group by ".length());
				baseWhere=baseWhere.substring(0,groupByIndex);
			}
			if(whereGroupBy==null)
				whereGroupBy=groupBy;
			if(baseWhere!=null && !baseWhere.equals("")) {
				if(sbWhere.length()>0)
					sbWhere.append(" AND ");
				sbWhere.append("(");
				sbWhere.append(baseWhere);
				sbWhere.append(")");
			}

			String[] partColumns=tableWhereReason[i].getColumns();
			if(partColumns==null)
				partColumns=columns;
			else {
				if(reasonColLabel!=null)
					partColumns=ArrayUtil.cat(partColumns,new String[] {""});
			}
			String reason=tableWhereReason[i].getReason();
			if(reason!=null) {
				//Fill the last column with the reason text as a literal
				String reasonSql=dbh.toSql(reason)+" as "+dbh.toColumn(reasonColLabel);
				// When a part has no columns of its own, partColumns is the shared columns array,
				// so this overwrites the same last slot for every part. That works only because
				// each part's query string is built just below, before the next part writes its
				// own reason.
				partColumns[partColumns.length-1]=reasonSql;
			}

			String where=sbWhere.toString();
			// An empty where becomes null, so the query has no WHERE clause at all.
			if(where!=null && where.equals(""))
				where=null;
			String partOrderBy=tableWhereReason[i].getOrderBy();
			// Null inherits the check's order; a blank override leaves this part with no ORDER BY.
			if(partOrderBy==null)
				partOrderBy=orderBy;
			else if(partOrderBy.trim().equals(""))
				partOrderBy=null;
			String sql=dbh.getQueryString(table,partColumns,where,partOrderBy,whereGroupBy);
			Object[][] moreData=dbh.getRows(sql);
			// The first part's rows start the result and later parts are appended, so at least one
			// part is required; index 0 is also read above.
			if(i==0)
				data=moreData;
			else
				data=(Object[][])ArrayUtil.cat(data,moreData);
		}
		// With a writer set, during an all-checks or team run, the rows go out as CSV under the
		// localized labels. Otherwise they go to the result view under currentTab, which each
		// check sets before calling here.
		if(resultWriter!=null) {
			ArrayExport ax=new ArrayExport(app,data,columnLabels);
			ax.exportCsv(resultWriter);
		} else {
			top.showResultData(currentTab,data,columnNames,columnLabels);
			top.setQueryResultsPrintableTitle(title);
		}
	}

	/** Get the display results using a single table and reason. */
	protected void displayResults(String title,String table,String[] columns,String[] columnNames,
			String[] columnLabels,String baseWhere,String orderBy,String groupBy,String reason) {
		// Single-part form. A null reason means no reason column is added.
		PartInfo[] tableWhereReason={new PartInfo(table,baseWhere,reason)};
		displayResults(title,columns,columnNames,columnLabels,tableWhereReason,
			orderBy,groupBy);
	}

	/** Get the where clause for the currently specified fields. */
	protected String getFieldsWhere(String title,String table) {
		// A preset clause, from teamChecksCsv or the three-argument constructor, replaces the
		// on-screen selectors entirely.
		if(fieldsWhereClause!=null)
			return fieldsWhereClause; //if specified, ignore fields in app
		DatabaseHelper dbh=getDatabaseHelper();
		Items queryItems=fields.getQueryItems();
		Items queryOps=fields.getQueryOps();
		StringBuffer sbWhere=new StringBuffer();
		// meetId and number are read from the event fields under the Events_eventId prefix; teamId
		// is read under its own name. Each one maps to a column of the check's table.
		String[] qNames={"meetId","number","teamId"};
		for(int i=0; i<qNames.length; ++i) {
			String requiredTableName=null;
			String qName=qNames[i];
			String wName=qName;
			boolean useInts=false;
			if(qName.equals("meetId")) {
				qName="Events_eventId.meetId";
				wName="Meets.id";
				requiredTableName="Meets";
			} else if(qName.equals("number")) {
				qName="Events_eventId.number";
				wName="Events.number";
				useInts=true;
				requiredTableName="Events";
			} else if(qName.equals("teamId")) {
				wName="Teams.id";
				requiredTableName="Teams";
			}
			Object value=queryItems.getValue(qName);
			if(value!=null) { 
				// The table test is a plain substring search of the SQL text, so the selector
				// applies whenever the table name appears anywhere, for example inside a longer
				// alias. A selector whose table is absent is reported and dropped instead of
				// naming an unknown column.
				if((requiredTableName!=null) && 
				  (table.indexOf(requiredTableName)<0)) {
					//Required table is missing
					Object[] iArgs={title,requiredTableName};
					String ignoreMsg=getResourceFormatted(
						"module.Checks.info.SelectorIgnored",iArgs);
					top.message(this,ignoreMsg);
				} else {
					if(sbWhere.length()>0)
						sbWhere.append(" AND ");
					String op=(String)queryOps.getValue(qName);
					sbWhere.append(wName).append(" ");
					sbWhere.append(op).append(" ");
					String sValue;
					if(useInts) {
						if(value instanceof String) {
							// IN accepts integers separated by commas and/or spaces: "3, 5,7"
							// becomes "(3,5,7)". Each value is parsed only so that a non-integer
							// throws NumberFormatException before it reaches the SQL.
							if(op.equals("IN")) {
								//must be digits with spaces and/or commas
								String s=((String)value).replace(',',' ');
								String vals[]=StringUtil.toArray(s,' ',true);
								for(int n=0;n<vals.length;++n)
									Integer.parseInt(vals[n]); //check for illegal
									//is not very efficient, but the number
									//of values is not expected to be large
								sValue="("+StringUtil.toString(vals,",")+")";
							} else {
								// A single number is parsed with Integer.valueOf, which throws on
								// a non-integer. Non-numeric selectors go through dbh.toSql
								// instead.
								value=Integer.valueOf((String)value);
								sValue=value.toString();
							}
						} else
							sValue=value.toString();
					} else {
						sValue=dbh.toSql(value);
					}
					sbWhere.append(sValue);
				}
			}
		}
		return sbWhere.toString();
	}

	/**
	 * One query of a check: its table, where clause and reason text. columns and orderBy are
	 * optional overrides, and null means the check's own values are used.
	 */
	class PartInfo {
		private String table=null;
		private String where=null;
		private String reason=null;
		private String[] columns=null;
		private String orderBy=null;

		PartInfo(String table,String where,String reason) {
			this.table=table;
			this.where=where;
			this.reason=reason;
		}

		String getTable() { return table; }
		String getWhere() { return where; }
		String getReason() { return reason; }

		void setColumns(String[] columns) { this.columns=columns; }
		String[] getColumns() { return columns; }

		void setOrderBy(String orderBy) { this.orderBy=orderBy; }
		String getOrderBy() { return orderBy; }
	}
}
