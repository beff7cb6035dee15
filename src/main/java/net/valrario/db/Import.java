package net.valrario.db;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import net.valrario.util.ArrayUtil;
import net.valrario.util.DateSpec;
import net.valrario.util.Items;
import net.valrario.util.MoreException;
import net.valrario.util.QuoteTokenizer;
import net.valrario.util.ResourceSource;
import net.valrario.util.StringUtil;

/** A class to read a file of table rows and import it into a database. */
public class Import {
    /**
     * These are the values returned by acceptInsert, acceptUpdate and importFields.
     */
    public static final int IMPORT_YES=1;
    public static final int IMPORT_YES_ALL=2;
    public static final int IMPORT_NO=0;
    public static final int IMPORT_CANCEL=-1;

    public static final String OPEN_BRACE_STR="{";
    public static final String CLOSE_BRACE_STR="}";

    /**
     * This bounds the nesting of !include lines, including a file that includes itself.
     */
    public static final int MAX_INCLUDE_LEVEL=50;

    //A pseudo-column type that we will use for DateSpec columns
    private static final int DATE_SPEC_TYPE=999911;

    protected DatabaseHelper dbh;
    protected ResourceSource resourceSource;
    protected QuoteTokenizer tokenizer;

    protected LineNumberReader in;  //import stream
 	protected boolean inIsOurs;     //true if we opened in and should close it
    protected String fileName;      //the filename corresponding to in
    protected File inFile;          //the file we are reading from
    private int includeLevel;       //level of includes we are in
    private File includeBaseDir;    //folder that included files must be in
    protected String exportVersion; //version of file from which exported
    protected String appInfo;       //application identifying info
    protected String type;          //the export type, which may be null
    protected String table;         //the table name, or null
    protected String[] columns;     //the columns names for this table
    protected String[] dateSpecColumns;     //columns that contain DateSpecs
    protected int[] columnTypes;    //the column types for this table
    protected boolean yesAll;       //don't prompt for acceptance on changes
    protected int inserted;         //number of rows inserted
    protected int notInserted;      //number of rows not inserted
    protected int updated;          //number of rows modified
    protected int notUpdated;       //number of rows not modified
    protected int unchanged;        //number of rows not changed

    /**
     * Off unless setSqlEnabled is called; it gates the sql, sqlexpect and sqlcheck commands.
     */
    boolean sqlEnabled;             //true if arbitrary SQL commands are OK

    /**
     * Set by sqlexpect and used by every later sqlcheck until replaced.
     */
    Object[] expectedValues;        //expected result for sqlcheck command

    public Import(DatabaseHelper dbh, ResourceSource resourceSource) {
        this.dbh=dbh;
        this.resourceSource=resourceSource;
        tokenizer=new QuoteTokenizer();
    }

    public void setSqlEnabled(boolean sqlOk) {
        sqlEnabled=sqlOk;
    }

    public boolean isSqlEnabled() {
        return sqlEnabled;
    }

    /** Open the named file for import. */
    public void open(String filename) {
        LineNumberReader reader;
        try {
            reader=new LineNumberReader(new FileReader(filename));
        } catch (IOException ex) {
            throw new MoreException(ex);
        }
        init(reader,true,filename);
    }

    /** Open the named file for import. */
    public void open(File file) {
        LineNumberReader reader;
        try {
            reader=new LineNumberReader(new FileReader(file));
        } catch (IOException ex) {
            throw new MoreException(ex);
        }
        init(reader,true,file.getPath());
    }

    /** Open the input stream for reading. */
    public void open(InputStream in,String inputName) {
        LineNumberReader reader=new LineNumberReader(new InputStreamReader(in));
        init(reader,true,inputName);
    }

    /** Use the supplied input stream for reading. */
    public void open(LineNumberReader in,String inputName) {
        init(in,false,inputName);
    }

    /** Use the supplied input stream for reading. */
    public void open(LineNumberReader in) {
        init(in,false,null);
    }

    protected void init(LineNumberReader in,boolean isOurs,String fileName) {
        this.in=in;
        inIsOurs=isOurs;
        this.fileName=fileName;
        inFile=(fileName==null)?null:new File(fileName);
        // All includes must stay within this folder, however deep they nest.
        includeBaseDir=(inFile==null)?null:inFile.getParentFile();
        setType(null);
        setTable(null);
        setColumns((String[])null);
        clearCounts();
    }

    /** Before importing, set a number of counts back to zero. */
    protected void clearCounts() {
        inserted=0;
        notInserted=0;
        updated=0;
        notUpdated=0;
        unchanged=0;
    }

    /** Close any resources opened by open. */
    public void close() {
        // Only readers this class created are closed, so a LineNumberReader passed to open stays
        // open for the caller. open(InputStream) counts as ours, so closing the reader also closes
        // that stream.
        if (inIsOurs) {
            try {
                in.close();
            } catch (IOException ex) {
                //can't do anything
            }
        }
    }

    /** Get information about the current position in the file,
     * for use in an error message.
     * @return Position in the file.
     */
    protected String getLineInfo() {
        return getLineInfo(null);
    }

    /** Get information about the current position in the file,
     * for use in an error message.
     * @param tokenizer The current tokenizer
     * @return Position in the file.
     */
    protected String getLineInfo(QuoteTokenizer tokenizer) {
        // Before open there is no file position to report.
        if (in==null)
            return resourceSource.getResourceString("import.error.LineInfoNoFile");
        String fn;
        if (fileName==null)
            fn=resourceSource.getResourceString("import.error.LineInfoNoFileName");
        else
            fn=resourceSource.getResourceFormatted("import.error.LineInfoFileName",fileName);

        String msg;
        if (tokenizer==null) {
            Object args[]=new Object[2];
            args[0]=fn;
            args[1]=new Integer(in.getLineNumber());
            msg=resourceSource.getResourceFormatted("import.error.LineInfoWithoutColumn",args);
        } else {
            Object[] args=new Object[3];
            args[0]=fn;
            args[1]=new Integer(in.getLineNumber());
            args[2]=new Integer(tokenizer.getPosition());
            msg=resourceSource.getResourceFormatted("import.error.LineInfoWithColumn",args);
        }
        return msg;
    }

    /** Import the contents of the input stream into the database. */
    public void importData() {
        String line;
        while ((line=readLine())!=null) {
            line=line.trim();
            if (line.equals("") || line.startsWith("#"))
                continue;
            if (line.startsWith("!")) {
                try {
                    processModeLine(line);
                } catch (Exception ex) {
                    String lineInfo=getLineInfo();
                    throw new MoreException(ex, lineInfo);
                }
                continue;
            }

            int accept;
            try {
                accept=processDataLine(line);
            } catch (Exception ex) {
                String lineInfo=getLineInfo();
                throw new MoreException(ex, lineInfo);
            }
            // Cancel ends only this loop. Inside an included file, reading then goes on in the
            // including file.
            if (accept==IMPORT_CANCEL)
                break;
            // Remembered so that later rows skip acceptInsert and acceptUpdate.
            if (accept==IMPORT_YES_ALL)
                yesAll=true;
        }
    }

    /** Read the next line from the import stream. */
    protected String readLine() {
        // If nothing has been opened, this returns null and importData does nothing.
        if (in==null)
            return null;
        try {
            return in.readLine();
        } catch (Exception ex) {
            String lineInfo=getLineInfo();
            throw new MoreException(ex, lineInfo);
        }
    }

    /** Process a line that started with an exclamation point. */
    protected void processModeLine(String line) {
        line=line.substring(1);
        line=line.trim();
        String[] words=StringUtil.toArray(line,' ',true);
        // A line holding only "!" is ignored.
        if (words.length==0) //silently ignore empty lines
            return;
        String cmd=words[0];
        // Every command needs an argument.
        if (words.length<2) {
            String msg=resourceSource.getResourceFormatted("import.error.NotEnoughArgs",cmd);
            throw new IllegalArgumentException(msg);
        }

        // Except for sql and sqlcheck, a command uses only words[1], so its argument cannot
        // contain spaces. "columns", "table" and "type" are case-sensitive; the other commands are
        // not.
        if (cmd.equals("columns")) {
            setColumns(words[1]);
        } else if (cmd.equals("table")) {
            setTable(words[1]);
        } else if (cmd.equals("type")) {
            setType(words[1]);
        } else if (cmd.equalsIgnoreCase("exportVersion")) {
            setExportVersion(words[1]);
        } else if (cmd.equalsIgnoreCase("appInfo")) {
            setAppInfo(words[1]);
        } else if (cmd.equalsIgnoreCase("include")) {
            importInclude(words[1]);
        } else if (cmd.equalsIgnoreCase("sql")) {
            if (!sqlEnabled) {
                String emsg=resourceSource.getResourceString("import.error.SqlNotEnabled");
                throw new IllegalArgumentException(emsg);
            }
            // The statement is taken from the trimmed line after the first space, not from words,
            // so it keeps its inner spaces.
            int sp=line.indexOf(" ");
            if (sp<0) {
                String emsg=resourceSource.getResourceString("import.error.SqlNoStatement");
                throw new IllegalArgumentException(emsg);
            }
            String sql=line.substring(sp+1);
            dbh.executeUpdate(sql);
        } else if (cmd.equalsIgnoreCase("sqlexpect")) {
            if (!sqlEnabled) {
                String emsg=resourceSource.getResourceString("import.error.SqlNotEnabled");
                throw new IllegalArgumentException(emsg);
            }
            expectedValues=parseLine(words[1]);
        } else if (cmd.equalsIgnoreCase("sqlcheck")) {
            if (!sqlEnabled) {
                String emsg=resourceSource.getResourceString("import.error.SqlNotEnabled");
                throw new IllegalArgumentException(emsg);
            }
            int sp=line.indexOf(" ");
            if (sp<0) {
                String emsg=resourceSource.getResourceString("import.error.SqlNoStatement");
                throw new IllegalArgumentException(emsg);
            }
            String sql=line.substring(sp+1);
            Object[][] dbData=dbh.getRows(sql);

            compareToExpected(dbData);
        } else {
            String emsg=resourceSource.getResourceFormatted("import.error.UnknownCommand",cmd);
            throw new IllegalArgumentException(emsg);
        }
    }

    /** Process a line that represents a row to be imported. */
    protected int processDataLine(String line) {
        Object[] fields=parseLine(line);
        return importFields(fields);
    }

    public void setExportVersion(String exportVersion) {
        this.exportVersion=exportVersion;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo=appInfo;
    }

    /**
     * Setting the type clears the table, and setting the table clears the columns. Mode lines must
     * therefore come in the order type, table, columns, and a later !table drops the column list.
     */
    public void setType(String type) {
        this.type=type;
        setTable(null);
    }

    public void setTable(String table) {
        if (table==null)
            this.table=null;
        else {
            Object[] tt=parseLine(table);
            // A table name must be one non-empty string token, quoted or not. A comma list or a
            // bare null, true or false is rejected.
            if (tt.length!=1 || !(tt[0] instanceof String) || tt[0].equals("")) {
                String msg=resourceSource.getResourceFormatted("import.error.BadTableName",table);
                throw new IllegalArgumentException(msg);
            }
            this.table=(String)tt[0];
        }
        setColumns((String[])null);
    }

    public void setColumns(String columns) {
        Object[] ocols=parseLine(columns);
        if (ocols==null) {
            setColumns((String[])null);
            return;
        }
        String[] cols=new String[ocols.length];
        // Copying into a String[] throws ArrayStoreException if a name parsed to a Boolean, so
        // column names must not be bare true or false.
        System.arraycopy(ocols,0,cols,0,cols.length);
        setColumns(cols);
    }

    /** Set the column names but do not cause the column type
     * array to be created. */
    public void setColumnNames(String columns) {
        Object[] ocols=parseLine(columns);
        if (ocols==null) {
            setColumnNames((String[])null);
            return;
        }
        String[] cols=new String[ocols.length];
        System.arraycopy(ocols,0,cols,0,cols.length);
        setColumnNames(cols);
    }

    public void setColumns(String[] columns) {
        setColumnNames(columns);
        setupColumnTypes();
    }

    public void setColumnNames(String[] columns) {
        this.columns=columns;
    }

    public String[] getColumnNames() {
        return columns;
    }

    /** Compare the database values to the expected values. */
    protected void compareToExpected(Object[][] dbData) {
        if (expectedValues==null) {
            String msg=resourceSource.getResourceString("import.error.NoSqlExpectedValues");
            throw new RuntimeException(msg);
        }
        if (dbData==null) {
            String msg=resourceSource.getResourceString("import.error.NoSqlCheckData");
            throw new RuntimeException(msg);
        }
        Object[] dbRow=ArrayUtil.arrayToList(dbData);
        // The lengths must match before any element is compared.
        if (expectedValues.length!=dbRow.length) {
            Object[] args=new Object[2];
            args[0]=new Integer(expectedValues.length);
            args[1]=new Integer(dbRow.length);
            String msg=resourceSource.getResourceFormatted("import.error.SqlCheckDataLengthMismatch",args);
            throw new RuntimeException(msg);
        }
        for (int i=0; i<expectedValues.length; i++) {
            // A null expected value matches only null. Otherwise equals decides, so a parsed
            // string "5" does not match an Integer 5 read from the database.
            boolean mismatch=(expectedValues[i]==null)?
                    (dbRow[i]!=null):!expectedValues[i].equals(dbRow[i]);
            if (mismatch) {
                Object[] args=new Object[3];
                args[0]=new Integer(i);
                args[1]=expectedValues[i];
                args[2]=dbRow[i];
                String msg=resourceSource.getResourceFormatted("import.error.SqlCheckDataMismatch",args);
                throw new RuntimeException(msg);
            }
        }
    }

    public void setDateSpecColumns(String[] columns) {
        dateSpecColumns=columns;
    }

    /** Set up the column type array for the current column names. */
    protected void setupColumnTypes() {
        if (columns==null) {
            setColumnTypes(null);
            return;
        }
        int[] colTypes=new int[columns.length];
        for (int c=0; c<columns.length; c++) {
            // DateSpec columns are matched as "table.column". The table and setDateSpecColumns
            // must both be set before the column names, because types are fixed only here.
            String tcName=table+"."+columns[c];
            if (ArrayUtil.contains(dateSpecColumns,tcName))
                colTypes[c]=DATE_SPEC_TYPE;
            else
                colTypes[c]=getColumnType(table,columns[c]);
        }
        setColumnTypes(colTypes);
    }

    /** Initialize the columnTypes array.
     * @param colTypes One type code per column.
     */
    public void setColumnTypes(int[] colTypes) {
        columnTypes=colTypes;
    }

    /** Get the SQL type code of the specified table/column pair. */
    protected int getColumnType(String table, String column) {
        return dbh.getColumnType(table,column);
    }

    /** Takes a line from the file and returns an array of
     * values for each field.  Unquoted strings are converted
     * to null, true, and false objects; quoted strings have
     * their quotes stripped.
     * Also handles JDBC escapes for timestamps.
     * If a line contains no fields, returns an empty array.
     * If a line is all commas, returns an array of all nulls.
     */
    public Object[] parseLine(String line) {
        tokenizer.setInput(line);
        Vector v=new Vector();
        Object f;
        // A comma where a value is expected stands for null: "a,,b" gives a, null, b, and ",,"
        // gives two nulls. A trailing comma adds no field, so "a," gives only a.
        while ((f=tokenizer.nextToken())!=null) {
            if (",".equals(f)) {
                v.addElement(null);
                continue;
            }
            if (OPEN_BRACE_STR.equals(f)) {
                f=parseJdbcEscape(tokenizer);
            } else if (!tokenizer.wasQuoted()) {
                if ("null".equals(f))
                    f=null;
                else if ("true".equals(f))
                    f=new Boolean(true);
                else if ("false".equals(f))
                    f=new Boolean(false);
            }
            v.addElement(f);
            // After each value the next token must be a comma or the end of the line, so two
            // values side by side are rejected.
            f=tokenizer.nextToken();
            if (f==null)
                break;
            if (!",".equals(f)) {
                String msg=resourceSource.getResourceString("import.error.MissingComma");
                String lineInfo=getLineInfo(tokenizer);
                throw new IllegalArgumentException(lineInfo+": "+msg);
            }
        }
        Object[] fields=new Object[v.size()];
        v.copyInto(fields);
        return fields;
    }

    protected Object parseJdbcEscape(QuoteTokenizer tokenizer) {
        Object type=tokenizer.nextToken();
        Object value=tokenizer.nextToken();
        // This checks the value token, the second one after the open brace, which must be quoted.
        // The valueOf calls below throw IllegalArgumentException on a badly formed string.
        if (!tokenizer.wasQuoted()) {
            String msg=resourceSource.getResourceString("import.error.JdbcEscapeArgUnquoted");
            String lineInfo=getLineInfo(tokenizer);
            throw new IllegalArgumentException(lineInfo+": "+msg);
        }
        Object cb=tokenizer.nextToken();
        if (!CLOSE_BRACE_STR.equals(cb)) {
            String msg=resourceSource.getResourceString("import.error.JdbcEscapeMissingCloseBrace");
            String lineInfo=getLineInfo(tokenizer);
            throw new IllegalArgumentException(lineInfo+": "+msg);
        }
        if ("dt".equals(type))
            return Timestamp.valueOf((String)value);
        if ("t".equals(type))
            return Time.valueOf((String)value);
        if ("d".equals(type))
            return Date.valueOf((String)value);
        String msg=resourceSource.getResourceFormatted("import.error.JdbcEscapeUnknownType",type);
        String lineInfo=getLineInfo(tokenizer);
        throw new IllegalArgumentException(lineInfo+": "+msg);
    }

    /** Import this line of data into the database.
     * @return IMPORT_NO if nothing was
     * written, IMPORT_YES if something was written, IMPORT_YES_ALL for
     * "Yes All", or IMPORT_CANCEL for "Cancel".
     */
    public int importFields(Object[] fields) {
        if (fields==null || fields.length==0)
            return IMPORT_NO;
        // A !columns line must come first; with no column names, columns is null and this throws
        // NullPointerException.
        if (fields.length!=columns.length) {
            Object[] args=new Object[2];
            args[0]=new Integer(fields.length);
            args[1]=new Integer(columns.length);
            String msg=resourceSource.getResourceFormatted("import.error.DataColumnLengthMismatch",args);
            String lineInfo=getLineInfo();
            throw new IllegalArgumentException(lineInfo+": "+msg);
        }

        // Fields are converted in place before the row status lookup, so the database compares
        // values of the column types.
        fixFieldTypes(fields);

        Items items=getFieldItems(fields);
        int rowStatus=dbh.getRowStatus(table,items);
        int accept=IMPORT_NO;
        // The case comments give the meaning of each status: 1 unchanged, 2 update, 3 insert, 4 no
        // keys. Any other value is an error.
        switch (rowStatus) {
            case 1:     //row unchanged
                accept=IMPORT_NO;
                unchanged++;
                break;
            case 2:     //row must be updated
                // With yesAll set, IMPORT_YES is returned rather than IMPORT_YES_ALL, and no
                // prompt is made.
                if (yesAll)
                    accept=IMPORT_YES;
                else
                    accept=acceptUpdate(table,items);
                switch (accept) {
                    case IMPORT_NO:
                        notUpdated++;
                        break;
                    // Cancel changes no count; importData stops reading on it.
                    case IMPORT_CANCEL:
                        //take no action
                        break;
                    case IMPORT_YES:
                    case IMPORT_YES_ALL:
                        dbh.update(table,items);
                        updated++;
                        break;
                }
                break;
            case 3:     //row must be inserted
                if (yesAll)
                    accept=IMPORT_YES;
                else
                    accept=acceptInsert(table,items);
                switch (accept) {
                    case IMPORT_NO:
                        notInserted++;
                        break;
                    case IMPORT_CANCEL:
                        //take no action
                        break;
                    case IMPORT_YES:
                    case IMPORT_YES_ALL:
                        dbh.insert(table,items);
                        inserted++;
                        break;
                }
                break;
            case 4:     //row has no keys
                {
                    String msg=resourceSource.getResourceString("import.error.RowNoKeys");
                    String lineInfo=getLineInfo();
                    throw new RuntimeException(lineInfo+": "+msg);
                }
            default:
                {
                    String msg=resourceSource.getResourceFormatted("import.error.BadRowStatus",new Integer(rowStatus));
                    String lineInfo=getLineInfo();
                    throw new RuntimeException(lineInfo+": "+msg);
                }
        }
        return accept;
    }

    /** Convert a Fields array to an Items object. */
    public Items getFieldItems(Object[] fields) {
        Items items=new Items();
        for (int i=0; i<fields.length; i++) {
            // Fields pair with column names by position.
            items.addItem(columns[i],fields[i]);
        }
        return items;
    }

    /** Convert the field values to match the JDBC column type. */
    protected void fixFieldTypes(Object[] fields) {
        for (int c=0; c<fields.length; c++) {
            // A null stays null whatever the column type.
            if (fields[c]==null)
                continue;
            try {
                fields[c]=fixFieldType(fields[c],columnTypes[c]);
            } catch (Exception ex) {
                Object[] args=new Object[2];
                // Column numbers in the message are 1-based.
                args[0]=new Integer(c+1);
                args[1]=columns[c];
                String msg=resourceSource.getResourceFormatted("import.error.ColumnInfo",args);
                throw new MoreException(ex,msg);
            }
        }
    }

    /** Convert the given Object to the specified JDBC type. */
    protected Object fixFieldType(Object f, int type) {
        // A value that cannot be converted is printed and returned unchanged, so the database
        // receives the original object.
        switch (type) {
            case Types.INTEGER:
                if (f instanceof Integer)
                    return f;
                // Integer.valueOf throws NumberFormatException on a non-number, and fixFieldTypes
                // wraps it with the column name.
                if (f instanceof String)
                    return Integer.valueOf((String)f);
System.out.println("Can't convert type "+f.getClass()+" to integer: "+f);
                break;
            case Types.VARCHAR:
                return f.toString();
            case Types.TIMESTAMP:
                if (f instanceof Timestamp)
                    return f;
                if (f instanceof String)
                    return Timestamp.valueOf((String)f);
                // The Timestamp keeps the same millisecond value as the Date.
                if (f instanceof java.sql.Date)
                    return new Timestamp(((java.sql.Date)f).getTime());
System.out.println("Can't convert type "+f.getClass()+" to timestamp: "+f);
                break;
            case Types.BOOLEAN:
                if (f instanceof Boolean)
                    return f;
                // Any nonzero Integer gives true.
                if (f instanceof Integer)
                    return new Boolean((Integer)f != 0);
                // new Boolean(String) is true only for "true" in any letter case; every other
                // string gives false with no error.
                if (f instanceof String)
                    return new Boolean((String)f);
System.out.println("Can't convert type "+f.getClass()+" to boolean: "+f);
                break;
            case Types.FLOAT:
                // JDBC FLOAT is double precision.
                if (f instanceof Double)
                    return f;
                if (f instanceof Number)
                    return new Double(((Number)f).doubleValue());
                if (f instanceof String)
                    return Double.valueOf((String)f);
System.out.println("Can't convert type "+f.getClass()+" to float: "+f);
                break;
            case DATE_SPEC_TYPE:
                // DateSpec columns are stored in their string form.
                if (f instanceof String)
                    return new DateSpec((String)f).toString();
                if (f instanceof java.util.Date)
                    return new DateSpec((java.util.Date)f).toString();
System.out.println("Can't convert type "+f.getClass()+" to timestamp: "+f);
                break;
            default:
System.out.println("Unknown field type "+type);
                break;
        }

        //Unknown types just get returned

        return f;
    }

    protected void importInclude(String filename) {
        if (includeLevel>=MAX_INCLUDE_LEVEL) {
            String lineInfo=getLineInfo();
            throw new RuntimeException(lineInfo+": Max include level "+MAX_INCLUDE_LEVEL+" exceeded");
        }

        //Figure out the filename to use
        File parent=(inFile==null)?null:inFile.getParentFile();
        // Relative names resolve against the folder of the file now being read, so a nested
        // include looks beside the file that includes it. checkIncludeFile still limits it to
        // includeBaseDir, which is set only by init and never changes during includes.
        File f=new File(parent,filename);
        checkIncludeFile(f,filename);

        LineNumberReader reader;
        try {
            reader=new LineNumberReader(new FileReader(f));
        } catch (IOException ex) {
            throw new MoreException(ex);
        }
        LineNumberReader oldReader=in;
        boolean oldInIsOurs=inIsOurs;
        String oldFilename=fileName;
        File oldInFile=inFile;
        // The outer reader's state is saved and then restored in finally. After the included file
        // ends or throws, reading resumes in the outer file with its own line info, file name and
        // closing rule.
        try {
            in=reader;
            inIsOurs=true;
            fileName=f.toString();
            inFile=f;
            // The level is counted before importData, so a file that includes itself fails at
            // MAX_INCLUDE_LEVEL instead of overflowing the stack.
            includeLevel++;
            importData();
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                System.out.println("Error closing import reader for file "+inFile.toString()+" (ignored)");
            }
            in=oldReader;
            inIsOurs=oldInIsOurs;
            fileName=oldFilename;
            inFile=oldInFile;
            includeLevel--;
        }
    }

    /** Make sure an included file lies within the folder of the
     * import file that was opened. */
    private void checkIncludeFile(File f, String filename) {
        // With no base folder, because the input had no file name, includes must lie under the
        // current working directory.
        File base=(includeBaseDir==null)?new File("."):includeBaseDir;
        String basePath;
        String path;
        try {
            // Canonical paths resolve ".." and symbolic links, so a name like "../x" is judged by
            // where it really points.
            basePath=base.getCanonicalPath();
            path=f.getCanonicalPath();
        } catch (IOException ex) {
            throw new MoreException(ex);
        }
        // The trailing separator keeps a sibling folder whose name only starts with the base name,
        // such as "imp2" next to "imp", from passing the prefix test.
        String prefix=basePath.endsWith(File.separator)?
                basePath:basePath+File.separator;
        if (!path.startsWith(prefix)) {
            String lineInfo=getLineInfo();
            throw new IllegalArgumentException(lineInfo+": Include file "+
                    filename+" is outside of folder "+basePath);
        }
    }

    /** Accept the insertion of a new row. */
    protected int acceptInsert(String table, Items items) {
        // By default every new row is accepted. An override may return any IMPORT_ constant;
        // IMPORT_YES_ALL stops later prompts.
        return IMPORT_YES;
    }

    /** Accept the updating of an existing row. */
    protected int acceptUpdate(String table, Items items) {
        // By default every changed row is accepted, with the same return rules as acceptInsert.
        return IMPORT_YES;
    }

}
