package net.valrario.racer;

import java.text.MessageFormat;
import java.util.Date;

import javax.swing.ProgressMonitor;

import net.valrario.db.DatabaseHelper;
import net.valrario.dbgui.App;
import net.valrario.util.ClassUtil;
import net.valrario.util.Duration;
import net.valrario.util.Items;
import net.valrario.util.StringUtil;
import net.valrario.util.UserException;

/** Generate a report from the database using resources.
 * This class runs a query against the database to get a set
 * of rows and then formats those rows according to resources
 * in the resource file.
 * A ResourceReportCustom class can be named to perform custom generation.
 */
public class ResourceReport {

    /** The application. */
    App app;

    /** The database helper. */
    DatabaseHelper dbh;

    /** The progress monitor. */
    ProgressMonitor pm;

    /** The current report section. */
    String currentReportSection;

    /** The report context, to resolve multiple values. */
    ReportOptions reportContext;

    /**
     * Upper bound on how many inheritFrom links are followed before lookup gives up with an
     * exception, so an inheritFrom cycle cannot loop forever.
     */
    private static final int MAX_INHERITS = 20; // avoid infinite recursion
    /**
     * Upper bound passed to the app's recursive ${name} substitution so self-referencing resources
     * stop.
     */
    private static final int MAX_REPLACES = 20; // avoid infinite recursion

    /** Construct a ResourceReport. */
    public ResourceReport(App app, DatabaseHelper dbh) {
	this.app=app;
	this.dbh=dbh;
    }

    /** Construct a ResourceReport with a report name. */
    public ResourceReport(App app, DatabaseHelper dbh, String reportName) {
	this(app,dbh);
	currentReportSection=reportName;
    }

    /** Generate a report into a StringBuffer using the resource strings.
     * @param pm an optional ProgressMonitor instance
     * @param reportName is the name of this report as defined with the
     * name Report.name in the resources.
     * @param queryItems are the item names and values used to build the
     * SQL query where string. For example, if queryItems had a name "eventId"
     * with value "2" and the associated queryOps had name "eventId" with value
     * "=", then the where item would become "eventId=2".
     * @param queryOps are the operators to be used with the matching queryItems.
     * @param reportContext are the report options, used to resolve muliple values.
     * @return the report generated.
     */
    public String generate(ProgressMonitor pm, String reportName,
			   Items queryItems, Items queryOps,
			   ReportOptions reportContext)
    {
	this.pm=pm;
	this.reportContext=reportContext;
	StringBuffer sb = new StringBuffer();
	generate(sb,reportName,queryItems,queryOps);
	return sb.toString();
    }

    /** Generate a report into a StringBuffer using the resource strings.
     * @param reportName is the name of this report as defined with the
     * name Report.name in the resources.
     * @param queryItems are the item names and values used to build the
     * SQL query where string. For example, if queryItems had a name "eventId"
     * with value "2" and the associated queryOps had name "eventId" with value
     * "=", then the where item would become "eventId=2".
     * @param queryOps are the operators to be used with the matching queryItems.
     */
    protected void generate(StringBuffer sb,String reportName,
				Items queryItems,Items queryOps)
    {
	// Every resource lookup is keyed on currentReportSection. Recursive calls for subs and
	// sections overwrite it, which is why it is restored after each of those calls.
	currentReportSection=reportName;
	//Check for the generatorClass property, and if it exists,
	//instantiate that class, call its generate method, and then
	//we are finished. We do not need the default implementation.
	String className = getReportResource("generatorClass");
	// A custom generator replaces all default processing for this section, including header, rows,
	// sections, footer and page break.
	if (className != null) {
	    ResourceReportCustom rrc = (ResourceReportCustom)
		ClassUtil.newInstance(className,ResourceReportCustom.class);
	    rrc.generate(sb,app,this,reportName,queryItems,queryOps,pm,reportContext);
	    return; //we are done
	}

	//Get a list of the query items
	String[] itemNames = queryItems.getNames();
	Object[] itemValues = queryItems.getValues();

	String where = getWhere(queryItems,queryOps);
	// Named {condition}, {where} and {and} for the sql template. With no condition all three are
	// empty, so a template such as "SELECT ...{where}{condition}" works either way. For a
	// condition "eventId=2", {where}{condition} gives "\nWHERE eventId=2".
	Object[] sqlArgs={
	    (where==null)?"":where,
	    (where==null)?"":"\nWHERE ",
	    (where==null)?"":" AND ", //the "AND" operator
	};
	String[] sqlArgNames={"condition","where","and"};

	//Make the query
	Object[][] rows;
	String[] headers;
	String sql = getReportResource("sql",sqlArgs,sqlArgNames);
	// With no sql resource the section has zero rows, but header, sections, footer and page break
	// are still produced.
	if (sql!=null) {
	    Object[] rowsAndHeaders = dbh.getRowsAndHeaders(sql);
	    rows = (Object[][])rowsAndHeaders[0];
	    headers = (String[])rowsAndHeaders[1];
	} else {
	    rows = new Object[0][];
	    headers = new String[0];
	}

	boolean doProgress=false;
	if (pm!=null) {
	    if (getReportResource("countProgress")!=null)
		doProgress=true;
	}
	if (doProgress) {
	    // Progress runs from 0 to rows.length-1, so with a maximum of rows.length+1 the monitor
	    // never reaches its maximum inside the loop.
	    pm.setMaximum(rows.length+1);
	}

	//Handle header
	String header = getReportResource("header",itemValues,itemNames);
	if (header!=null)
	    sb.append(header);

	//Get other needed values here, before our outer loop
	String subsStr = getReportResource("subs");
	String[] subs;
	if (subsStr!=null)
	    subs=StringUtil.toArray(subsStr,' ');
	else
	    subs=null;

	// Configured column values are zero-based indexes into each row; -1 means not configured.
	int durationColumn=-1;
	String durColSpec = getReportResource("durationColumn");
	if (durColSpec!=null)
	    durationColumn = Integer.parseInt(durColSpec);

	int currentDateColumn=-1;
	String dateColSpec = getReportResource("currentDateColumn");
	if (dateColSpec!=null)
	    currentDateColumn = Integer.parseInt(dateColSpec);

	// The spec is "N" or "N,M". For example, "3,5" writes places into column 3 and treats rows
	// with equal column 5 values as tied.
	int placeNumberColumn=-1,placeCompareColumn=-1;
	String placeColSpec = getReportResource("placeNumberColumn");
	if (placeColSpec!=null) {
	    String[] ss = StringUtil.toArray(placeColSpec,',');
	    placeNumberColumn = Integer.parseInt(ss[0]);
	    if (ss.length>1)
		placeCompareColumn=Integer.parseInt(ss[1]);
	}

	// Columns headed rowNumber or rowParity have their query values overwritten below. If a header
	// repeats, the last occurrence wins.
	int rowNumberColumn=-1,rowParityColumn=-1;
	for (int i=0; i<headers.length; i++) {
	   if (headers[i].equals("rowNumber")) rowNumberColumn=i;
	   else if (headers[i].equals("rowParity")) rowParityColumn=i;
	}

	//Format the rows
	if (rows!=null) {
	  for (int i=0; i<rows.length; i++) {
	    if (pm!=null && pm.isCanceled()) {
		throw new UserException("Canceled");
	    }
	    if (doProgress) {
		pm.setProgress(i);
		pm.setNote(Integer.toString(i)+"/"+Integer.toString(rows.length));
	    }
	    // Rows are modified in place, so later rows (and the tie check) see the already-converted
	    // values of earlier rows.
	    Object[] row = rows[i];
	    if (durationColumn>=0) {
		if (row[durationColumn] instanceof Number) {
		    Duration d = new Duration((Number)row[durationColumn]);
		    row[durationColumn] = d.toString();
		}
	    }
	    if (currentDateColumn>=0) {
		row[currentDateColumn] = new Date();
	    }
	    // Places count from 1 and skip after ties. For compare values 10, 10, 12, the places are
	    // 1, 1, 3.
	    if (placeNumberColumn>=0) {
		//A tie with the previous row gets the same place number
		if (placeCompareColumn>=0 && i>0 &&
			(row[placeCompareColumn]==rows[i-1][placeCompareColumn] ||
			 (row[placeCompareColumn]!=null && row[placeCompareColumn].equals(rows[i-1][placeCompareColumn]))))
		    row[placeNumberColumn]=rows[i-1][placeNumberColumn];
		else
		    row[placeNumberColumn] = new Integer(i+1);
	    }
	    if (rowNumberColumn>=0) {
		// The row number is zero-based, unlike the place number.
		row[rowNumberColumn] = new Integer(i);
	    }
	    if (rowParityColumn>=0) {
		// Parity is 0 for the first row, then alternates 1, 0, 1, ...
		row[rowParityColumn] = new Integer(i%2);
	    }
	    // MessageFormat prints a null argument as "null"; blanking nulls makes empty columns print
	    // as nothing.
	    for (int f=0; f<row.length; f++) {
		if (row[f]==null) row[f]="";
	    }
	    String rowStr = getReportResource("row",row,headers);
	    if (rowStr!=null)
		sb.append(rowStr);
	    // Each sub-report is queried with this row's columns as "=" items. Only columns that have
	    // a where.<name> resource in the sub-report add to its condition.
	    if (subs!=null) {
	      for (int s=0; s<subs.length; s++) {
		Items subItems = rowToItems(headers,row);
		Items subOps = getEqOpItems(headers);
		generate(sb,subs[s],subItems,subOps);
		//Fix current report section that might have been trashed
		currentReportSection = reportName;
	      }
	    }
	  }
	}
	//Handle any sub-sections, before the footer
	String sectionsStr = getReportResource("sections");
	// Sections reuse this section's query items. Progress is restarted against the section count.
	if (sectionsStr!=null) {
	    String[] sections = StringUtil.toArray(sectionsStr,' ');
	    if (pm!=null) {
		if (getReportResource("countProgress")!=null)
		    doProgress=true;
	    }
	    if (doProgress) {
		pm.setMaximum(sections.length+1);
	    }

	    for (int s=0; s<sections.length; s++) {
		if (pm!=null && pm.isCanceled()) {
		    throw new UserException("Canceled");
		}
		if (doProgress) {
		    pm.setProgress(s);
		    pm.setNote(Integer.toString(s)+"/"+Integer.toString(sections.length));
		}
		generate(sb,sections[s],queryItems,queryOps);
		//Fix current report section that might have been trashed
		currentReportSection = reportName;
	    }
	}
	//Handle footer
	String footer = getReportResource("footer",itemValues,itemNames);
	if (footer!=null)
	    sb.append(footer);
	//Handle any page break
	String pageBreak = getReportResource("pageBreak");
	// A page break is appended only when the paging option is exactly 1. A missing option counts
	// as -1.
	Integer pp = ((Integer)reportContext.getValue("paging"));
	int paging = (pp==null)?-1:pp.intValue();
	if (pageBreak!=null && paging==RaceInfo.RACE_REPORT_SINGLE)
	    sb.append(pageBreak);
    }

    /** Get the where part of the select.
     * @param queryItems are the item names and values used to build the
     * SQL query where string. For example, if queryItems had a name "eventId"
     * with value "2" and the associated queryOps had name "eventId" with value
     * "=", then the where item would become "eventId=2".
     * @param queryOps are the operators to be used with the matching queryItems.
     */
    protected String getWhere(Items queryItems,Items queryOps) {
	// Returns null when there is no base where and no item has a where resource, so no
	// WHERE is made without a condition.
	String baseWhere = getReportResource("where");
	if (queryItems.size()==0 && baseWhere==null)
	    return null;
	String[] itemNames = queryItems.getNames();
	StringBuffer sb = new StringBuffer();
	if (baseWhere!=null)
	    sb.append(baseWhere);
	int i;
	for (i=0; i<itemNames.length; i++) {
	    String iName = itemNames[i];
	    String wherePart = getWherePart(iName,queryItems.getValue(iName),
				(String)queryOps.getValue(iName));
//TODO-handle a where part which is just a bare test,
//including things like "exists (select ...)".
	    if (wherePart!=null) {
		// Parts are joined with " AND ", e.g. base "x>0" plus one item gives "x>0 AND eventId=2".
		if (sb.length()>0) {
		    sb.append(" AND ");
		}
		sb.append(wherePart);
	    }
	}
	return (sb.length()==0)?null:sb.toString();
    }

    /** Get the where part for the indicated field name and value. */
    protected String getWherePart(String fieldName,Object fieldValue,String op) {
	// Numbers are passed as Number objects. MessageFormat then formats them with locale grouping
	// (1234 becomes "1,234") unless the pattern gives a number format.
	if (fieldValue instanceof Number) {
	    //numbers need no conversion
	} else {
	    fieldValue = dbh.toSql(fieldValue);
	}
	//First check for a where.<op>.<fieldName> setting for just this field
	Object[] args0 = { fieldValue };
	// A field-and-operator resource wins and receives only {0}=value. Otherwise where.<field>
	// receives {0}=value and {1}=op. A field with neither gives null and is left out of the
	// condition.
	String fieldOpStr = getReportResource("where."+op+"."+fieldName,args0);
	if (fieldOpStr!=null)
	    return fieldOpStr;
	//Next check for a where.<fieldName> setting for this field
	Object[] args = { fieldValue, op };
	String fieldStr = getReportResource("where."+fieldName,args);

	return fieldStr;
    }

    /** Convert a single headers/row pair into an Items. */
    protected Items rowToItems(String[] headers,Object[] row) {
	Items items = new Items();
	for (int i=0; i<headers.length; i++) {
	    items.addItem(headers[i],row[i]);
	}
	return items;
    }

    /** Get an Items with the "=" operator applied to each item. */
    protected Items getEqOpItems(String[] headers) {
	Items items = new Items();
	for (int i=0; i<headers.length; i++) {
	    items.addItem(headers[i],"=");
	}
	return items;
    }

    /** Get a report resource. Look first for a resource with
     * the name Report.<reportName>.<itemName>. If not found, then
     * also look for Report.<reportName>.inheritFrom and try to find
     * an item name by that resource? */
    /* Also replace any instances (recursively) of
     * ${<name>} with the value given for the same resource name.
     * If that value is itself of the form $<name>, then use the
     * item with the name Report.<reportName>.<that name>
     * If no resource exists, then leave as is.
     */
    protected String getReportResource(String itemName) {
	// Inheritance is resolved first, then ${name} substitution is applied to the found string.
	String s =getReportResourceInherit(itemName);
	return app.replaceResourceRecurse(s,reportContext,MAX_REPLACES);
    }

    /** Get a report resource. Look first for a resource with
     * the name Report.<reportName>.<itemName>. If not found, then
     * also look for Report.<reportName>.inheritFrom and try to find
     * an item name by that resource? Continue recursively. If we
     * get to the top and still nothing, return null. */
    protected String getReportResourceInherit(String itemName) {
	String rep = currentReportSection;
	for (int i=0; i<MAX_INHERITS; i++) {
	    String resName = "Report."+rep+"."+itemName;
	    // A result equal to the key itself is treated as "no such resource".
	    String s = app.getResourceString(resName);
	    if (!resName.equals(s))
		return s;
	    rep = getInheritFromReport(rep);
	    if (rep==null)
		return null;
	}
	throw new RuntimeException("Exceeded MAX_INHERITS on Report."+currentReportSection+"."+itemName);
    }

    /** Get a report resource, and do a MessageFormat.format using the
     * value of one param. */
    protected String getReportResource(String itemName,Object arg) {
	String fmt=getReportResource(itemName);
	if (fmt==null)
	    return null;
	return formatMessage(fmt,new Object[] {arg});
    }

    /** Get a report resource, and do a MessageFormat.format using the
     * given set of arguments. */
    protected String getReportResource(String itemName,Object[] args) {
	String fmt=getReportResource(itemName);
	if (fmt==null)
	    return null;
	return formatMessage(fmt,args);
    }

    /** Get a report resource, and do a MessageFormat.format using the
     * given set of arguments, converting named parameters to numbered parameters.
     * @param itemName is the name of the item in the resource string.
     * @param args is the set of values for the fields.
     * @param names is the set of names for the fields.
     */
    protected String getReportResource(String itemName,Object[] args,String[] names) {
	String fmt=getReportResource(itemName);
	if (fmt==null)
	    return null;
	// Named fields are renumbered by their position in names, so args must be in the same order as
	// names.
	fmt=StringUtil.mapFieldNamesToNumbers(fmt,names);
	return formatMessage(fmt,args);
    }

    /**
     * Returns null when the report has no inheritFrom resource, which ends the inheritance walk.
     */
    protected String getInheritFromReport(String repName) {
	String resName = "Report."+repName+".inheritFrom";
	String val = app.getResourceString(resName);
	if (resName.equals(val)) {
	    return null;
	} else {
	    return val;
	}
    }

    private String formatMessage(String fmt,Object[] args) {
	try {
	    return MessageFormat.format(fmt,args);
	} catch (RuntimeException ex) {
	    // The rethrown message carries the format and every argument so a bad resource string can
	    // be found.
	    StringBuffer sb = new StringBuffer();
	    sb.append("Error formatting report: ").append(ex.getMessage()).append("\n");
	    sb.append("Format: ").append(fmt).append("\n");
	    for (int i=0; i<args.length; i++) {
		sb.append("Args[").append(i).append("]=").append(args[i]).append("\n");
	    }
	    String msg = sb.toString();
	    throw new RuntimeException(msg,ex);
	}
    }
}
