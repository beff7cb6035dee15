package net.valrario.racer.web;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.valrario.db.DatabaseHelper;
import net.valrario.racer.Person;
import net.valrario.racer.RacerApp;
import net.valrario.racer.Registration;
import net.valrario.util.StatusLogger;
import net.valrario.util.StringUtil;

/**
 * Information to be available through out our application
 * and which may need to be preserved in our HTTP session.
 */
public class RacerSessionInfo implements StatusLogger {
    /** The count of session objects that have been created. */
    private static int sessionNumberCount;

    /** The session number for this object. */
    private int sessionNumber;

    /** True to display the last name of people lastname-first, false otherwise. */
    private boolean lastNameFirst;

    /** The HTTP session. */
    private HttpSession httpSession;

    /** The sequence number for the HTTP session. This should match the
     * number in a hidden field in the browser, and if not we know that
     * the user pressed the Back button and we are seeing an old page. */
    private int sessionSequence;

    /** The time the last request returned a new sequence number. */
    private long lastGetSessionSequenceTime;

    /**
     * In milliseconds, 10*1000 = 10 seconds. Cached Person objects older than this are reloaded.
     */
    private static final long PERSON_CACHE_TIMEOUT = 10*1000;
    /** The cache for Person data. This is used to allow preloading of
     * person data. */
    private HashMap personCache;

    /**
     * In milliseconds, 10*1000 = 10 seconds, the same lifetime as the person cache.
     */
    private static final long REGISTRATION_CACHE_TIMEOUT = 10*1000;
    /** The cache for Registration data. This is used to allow preloading of
     * registration data. */
    private HashMap registrationCache;

    private RacerApp app;
    private String dbHost;
    private String loginPersonId;
    private String editEventId;
    private String editPersonId;
    private String debugEmail;

    private SimpleDateFormat dateFmt; //for debug data

    /** Get the next session number. */
    private synchronized static int getNextSessionNumber() {
        sessionNumberCount++;
        return sessionNumberCount;
    }

    public RacerSessionInfo(ServletContext servletContext) {
        sessionNumber=getNextSessionNumber();
        String dbHost=servletContext.getInitParameter("dbHost");
	RacerApp app=new RacerApp();
	// A failed init is only logged. The app is still installed, and later database calls go
	// through it.
	if (!app.initWeb(dbHost)) {
            println("Error initing app");
        }
        setApp(app);
    }

    /** Get the current RacerSessionInfo from the current HttpSession. */
    public static RacerSessionInfo getSessionInfo() {
	FacesContext facesContext=FacesContext.getCurrentInstance();
	if (facesContext==null) {
	    throw new RuntimeException("FacesContext is null!");
	}
	HttpSession httpSession=(HttpSession)facesContext.getExternalContext()
		.getSession(true);
	// One RacerSessionInfo is stored per HttpSession under this key and created on first use.
	RacerSessionInfo info=(RacerSessionInfo)
		httpSession.getAttribute("JRACEMAN_INFO");
	if (info==null) {
            ServletContext servletContext=httpSession.getServletContext();
	    info=new RacerSessionInfo(servletContext);
	    httpSession.setAttribute("JRACEMAN_INFO",info);
            info.println("session was null, created a new one");
	}
	// Refreshed on every lookup so the getters below always use the session of the current
	// request.
	info.setHttpSession(httpSession);
	return info;
    }

    /** Get the session number. */
    public int getSessionNumber() {
        return sessionNumber;
    }

    /** Get the current sequence number. */
    public int getSessionSequence() {
        return sessionSequence;
    }

    /** Advance the sequence number, mark the time, and return the new sequence. */
    public int getNextSessionSequence() {
        // This timestamp is what lets setRequestSequence accept the previous number for up to one
        // second.
        lastGetSessionSequenceTime=System.currentTimeMillis();
        return ++sessionSequence;
    }

    /** Get the HTTP request and return the sequence number found there. */
    public int getRequestSequence() {
	FacesContext facesContext=FacesContext.getCurrentInstance();
	if (facesContext==null) {
	    throw new RuntimeException("FacesContext is null!");
	}
	HttpServletRequest r=(HttpServletRequest)facesContext.getExternalContext()
		.getRequest();
        if (r==null) {
            //Not a real request, just rendering
            println("getRequestSequence: no request");
            // Returning 0 here, like the other failure cases below, makes the caller treat the
            // request as a mismatch unless the stored sequence is also 0.
            return 0;
        }
        println("getRequestSequence: URL is "+r.getRequestURL());
        Map pMap=r.getParameterMap();
        Iterator iMap=pMap.keySet().iterator();
        String[] sequenceValues=null;
        while (iMap.hasNext()) {
            String key=(String)iMap.next();
            // The field may carry a form-id prefix, so any key ending in ":sequence" is accepted.
            // Only the first such key in map iteration order and its first value are used.
            if (key.endsWith(":sequence")) { //sequence may be under a <form> namespace
                sequenceValues=r.getParameterValues(key);
                break;
            }
        }
        if (sequenceValues==null || sequenceValues.length<1) {
            println("No sequence value");
            return 0;
        }
        println("sequenceValues="+StringUtil.toString(sequenceValues,","));
        String seqStr=sequenceValues[0];
        int seq=0;
        try {
            seq=Integer.parseInt(seqStr);
        } catch (Exception e) {
            println("getRequestSequence: bad sequence parameter "+seqStr);
            return 0;
        }
        return seq;
    }

    /** Set the session sequence number. We usually expect that the passed
     * sequence number matches the current sequence number because if not,
     * the user pressed the Back button and it's an old page. But
     * we make one exception. If the passed seq is the sequence
     * number before a recent call to getNextSessionSequence() then we
     * backup to that number using the assumption that the page
     * did not actually use the sequence number.
     */
    public void setRequestSequence(int seq) {
        long now=System.currentTimeMillis();
        println("setRequestSequence seq="+seq+", sessionSequence="+sessionSequence);
        println("now-lastSeqTime="+(now-lastGetSessionSequenceTime));
        // Rolls back only one step, and only within 1000 ms of the last getNextSessionSequence
        // call. For example, if 6 became 7 at time t, a request carrying 6 before t+1000 resets
        // the sequence to 6; anything else leaves it unchanged.
        if (seq==sessionSequence-1 && now-lastGetSessionSequenceTime < 1000) {
            //The request matches a very recently used sequence number,
            //so back up to it and use it again
            println("Roll back sequence to "+seq);
            sessionSequence=seq;
        } else {
            println("seqSequence ignored");
        }
    }

    /** See if the sequence number from the HTTP request
     * matches the current sequence number in the HTTP session. */
    public boolean sequenceMismatch() {
        // A missing, unparsable or absent request gives 0, which is also the starting
        // sessionSequence, so a fresh session's first check with no hidden field counts as a
        // match.
        int rSeq=getRequestSequence();
        int sSeq=getSessionSequence();
        println("rSeq="+rSeq+", sSeq="+sSeq);
        // Every check moves the stored sequence on, even on a match, so a page resubmitted with
        // the same hidden value fails the next check. For example, with sSeq=5 and rSeq=5 this
        // returns false and leaves 8, so a second post carrying 5 is a mismatch.
        sessionSequence+=3; //make sure it changes for each request
        return (rSeq!=sSeq);
    }

    /** Set the flag that tells us whether the last name should be displayed first. */
    public void setLastNameFirst(boolean b) {
        lastNameFirst=b;
    }

    /** Get the flag that tells us whether the last name should be displayed first. */
    public boolean isLastNameFirst() {
        return lastNameFirst;
    }

    /** Set the HTTP session that we are associated with. */
    public void setHttpSession(HttpSession h) {
        httpSession=h;
    }

    /** Get the HTTP session that we are associated with. */
    public HttpSession getHttpSession() {
        return httpSession;
    }

    /** Get a list of the attribute names of the current session, sorted alphabetically. */
    public String[] getSessionAttributeNames() {
        Enumeration e=httpSession.getAttributeNames();
        Vector v=new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] names=new String[v.size()];
        v.copyInto(names);
        // Returns a sorted copy. A session with no attributes gives an empty array.
        Arrays.sort(names);
        return names;
    }

    /** Get the PersonBean attribute in our HTTPSession. */
    public PersonBean getSessionPersonBean() {
        return (PersonBean)httpSession.getAttribute("PersonBean");
    }

    /** Get the max inactive interval for the HTTP session in seconds. */
    public int getSessionMaxInactiveInterval() {
        return httpSession.getMaxInactiveInterval();
    }

    /** Get the servlet context name. */
    public String getContextName() {
	FacesContext facesContext=FacesContext.getCurrentInstance();
	if (facesContext==null) {
	    throw new RuntimeException("FacesContext is null!");
	}
	HttpServletRequest r=(HttpServletRequest)facesContext.getExternalContext()
		.getRequest();
        if (r==null) {
            // Unlike getRequestSequence, this has no fallback, because option lookups need a real
            // request.
            throw new RuntimeException("HttpServletRequest is null!");
        }
        String path=r.getContextPath();
        //strip out everything up to the last slash
        int n=path.lastIndexOf("/");
        if (n>=0) path=path.substring(n+1);
        return path;
    }

    /** Get the real filesystem path of the servlet root.
     */
    public String getServletRoot() {
	FacesContext facesContext=FacesContext.getCurrentInstance();
        ExternalContext external=facesContext.getExternalContext();
        ServletContext servletContext = (ServletContext)external.getContext();
        // getRealPath may return null when the container cannot map the path to a directory.
	return servletContext.getRealPath("/");
    }

    /** Get the value of an option, context dependent.
     * @param optName The base name of the option, something like "IsOpen"
     * @return The value of the option.
     */
    public String getWebOptionValue(String optName) {
        //Search for a context-specific option first
        String contextName=getContextName();
        String name="WebRegistration.context."+contextName+"."+optName;
        // An empty context-specific value counts as unset and falls through to the global option.
        // The global lookup may itself return null or "".
        String v=getOptionValue(name);
        if (v!=null && !v.equals("")) return v;
        //Look for a global option
        name="WebRegistration."+optName;
        return getOptionValue(name);
    }

    /** Get a value from the Options table or the default if not found.*/
    public boolean getWebOptionValueBoolean(String optName, boolean dflt, boolean ifBad) {
        String s=getWebOptionValue(optName);
        // Matching ignores case. An unset or empty option gives dflt, while any other text gives
        // ifBad.
        if (s!=null && !s.equals("")) {
            if (s.toLowerCase().equals("false")) {
                return false;
            }
            if (s.toLowerCase().equals("true")) {
                return true;
            }
            println("Bad value '"+s+"' for WebRegistration."+optName);
            return ifBad;
        }
        return dflt;
    }

    /** Get the value of a an option. */
    public String getOptionValue(String optionName) {
        RacerApp app=getApp();
        DatabaseHelper dbh=app.getDatabaseHelper();
        String where=dbh.toEq("name",optionName);
        return dbh.getString("Options","value",where);
    }

    /** Get the static meetId for the meet being processed on this context.
     * The meetId will be found in the Options table with a name something like
     * "WebRegistration.context.Web-demo.MeetId"
     * If it is not found, will return the value of
     * "WebRegistration.MeetId".
     */
    public String getMeetId() {
        return getWebOptionValue("MeetId");
    }

    public boolean isRegistrationLate() {
        return getWebOptionValueBoolean("IsLate",false,false);
    }

    public boolean isRegistrationOpen() {
        // Registration is open when the option is unset, but closed when its value is not true or
        // false.
        return getWebOptionValueBoolean("IsOpen",true,false);
    }

    public Person getLoginPerson() {
        return getPerson(loginPersonId);        
    }
    public Person getEditPerson() {
        // With no person being edited, this returns a new blank Person that is not loaded or
        // cached.
        if (editPersonId==null) {
            return new Person();
        } else {
            return getPerson(editPersonId);
        }
    }
    /** Get the Person record from the database and cache it. */
    public Person getPerson(String personId) {
        Person p=getCachedPerson(personId);
        if (p==null) {
            p=new Person();
            p.load(app,personId);
            putCachedPerson(personId,p);
        }
        return p;
    }
    public void savePerson(Person person) {
        person.save(getApp());
        // Dropping the cached copy after saving makes the next getPerson read the saved row back
        // from the database.
        clearCachedPerson(person.getId());
    }

    public Registration getEditRegistration() {
        return getRegistration(editPersonId);
    }
    /** Get the registration for the given person from the database and cache it. */
    public Registration getRegistration(String personId) {
        // The cache key is the person id alone, so the meet id from getMeetId is applied only when
        // the registration is loaded.
        Registration reg=getCachedRegistration(personId);
        if (reg==null) {
            reg=new Registration();
            reg.loadOrCreate(app,personId,getMeetId());
            putCachedRegistration(personId, reg);
        }
        return reg;
    }
    /** Update the registration for the given person to the database and uncache it. */
    public void saveRegistration(String personId, Registration reg) {
        reg.save(getApp());
        clearCachedRegistration(personId);
    }

    static class PersonItem {
        Person person;
        long createTime;
    }
    private Person getCachedPerson(String personId) {
        // The map is created lazily. A cache that was just created cannot hold the id, so this
        // returns null at once.
        if (personCache==null) {
            personCache=new HashMap();
            return null;
        }
        PersonItem item=(PersonItem)personCache.get(personId);
        if (item==null) return null;
        long now=System.currentTimeMillis();
        // Entries live at most PERSON_CACHE_TIMEOUT ms after they were put; a stale entry is
        // dropped on lookup, not in the background.
        if (now-item.createTime > PERSON_CACHE_TIMEOUT) {
            //timed out
            personCache.remove(personId);
            return null;
        }
        return item.person;
    }
    private void putCachedPerson(String personId, Person person) {
        if (personCache==null) {
            personCache=new HashMap();
        }
        PersonItem item=new PersonItem();
        item.person=person;
        item.createTime=System.currentTimeMillis();
        personCache.put(personId,item);
    }
    private void clearCachedPerson(String personId) {
        if (personCache!=null)
            personCache.remove(personId);
    }
    protected void preCachePeople(String[] peopleIds) {
        getMeetId();
        // Each id gets a fresh load and a new timestamp, replacing any cached entry. The entries
        // then serve getPerson and getRegistration for the next 10 seconds.
        for (int i=0; i<peopleIds.length; i++) {
            String personId=peopleIds[i];
            Person p=new Person();
            p.load(app,personId);
            putCachedPerson(personId,p);
            Registration reg=new Registration();
            reg.loadOrCreate(app, personId, getMeetId());
            putCachedRegistration(personId, reg);
        }
    }

    static class RegistrationItem {
        Registration registration;
        long createTime;
    }
    private Registration getCachedRegistration(String personId) {
        if (registrationCache==null) {
            registrationCache=new HashMap();
            return null;
        }
        RegistrationItem item=(RegistrationItem)registrationCache.get(personId);
        if (item==null) return null;
        long now=System.currentTimeMillis();
        if (now-item.createTime > REGISTRATION_CACHE_TIMEOUT) {
            //timed out
            registrationCache.remove(personId);
            return null;
        }
        return item.registration;
    }
    private void putCachedRegistration(String personId, Registration reg) {
        if (registrationCache==null) {
            registrationCache=new HashMap();
        }
        RegistrationItem item=new RegistrationItem();
        item.registration=reg;
        item.createTime=System.currentTimeMillis();
        registrationCache.put(personId,item);
    }
    private void clearCachedRegistration(String personId) {
        registrationCache.remove(personId);
    }

    public void setApp(RacerApp app) {
        this.app=app;
    }
    public RacerApp getApp() {
        return app;
    }
    public void setDbHost(String dbHost) {
        this.dbHost=dbHost;
    }
    public String getDbHost() {
        return dbHost;
    }
    public void setLoginPersonId(String loginPersonId) {
        this.loginPersonId=loginPersonId;
    }
    public String getLoginPersonId() {
        return loginPersonId;
    }
    public void setEditEventId(String editEventId) {
        this.editEventId=editEventId;
    }
    public String getEditEventId() {
        return editEventId;
    }
    public void setEditPersonId(String editPersonId) {
        this.editPersonId=editPersonId;
    }
    public String getEditPersonId() {
        return editPersonId;
    }
    public void setDebugEmail(String email) {
        this.debugEmail=email;
    }
    public String getDebugEmail() {
        return debugEmail;
    }

    public String getPersonLogSummary(Person p) {
        return "id="+p.getId()+", email="+p.getEmail()
            +", name='"+p.getFirstName()+" "+p.getLastName()+"'";
    }

    /** Print a status line to the log (stdout). */
    public void println(String msg) {
        // The formatter is created lazily, once per session object, and puts a trailing space
        // before the session tag.
        if (dateFmt==null) {
            dateFmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        }
        Date d=new Date();
        String dateStr=dateFmt.format(d);
        System.out.println(dateStr+toString()+" "+msg);
    }
    /** Print a status line to the log (stdout). */
    public void info(String msg) {
        println(msg);
    }

    public String toString() {
        String s=super.toString();
        // Keeps only the hex hash code after '@', giving for example "Session=1b6d3586", which
        // tags each log line with its session.
        int n=s.indexOf('@'); //skip the class name, keep only the hash code
        return "Session="+s.substring(n+1);
    }
}
