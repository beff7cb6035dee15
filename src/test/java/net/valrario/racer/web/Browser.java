/*
 * Drives the web app for the tests the way a browser would. get and the form posts all go through
 * send. send sends the stored cookies, saves new ones from Set-Cookie, keeps the response in body
 * and contentType, and throws on a status of 400 or more. press and upload rebuild the current
 * values of the form "f" with fields, add the pressed button as "x" and the caller's changes, and
 * post them to that form's action. text and heading read results out of page with regular
 * expressions.
 */
package net.valrario.racer.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small browser for the tests: it keeps the session cookie and posts the
 * form "f" of the last page as a browser does, with the pressed button.
 */
class Browser {
  /**
   * Only name="value" pairs in double quotes match, so a bare attribute such as checked with no
   * value is not seen. Names may hold colons and hyphens, as in "f:personId".
   */
  private static final Pattern ATTR=Pattern.compile("([\\w:-]+)=\"([^\"]*)\"");

  private final String base;
  /**
   * Maps each cookie name to its value. A repeated name replaces the value but keeps its place in
   * the Cookie header.
   */
  private Map cookies=new LinkedHashMap();
  /** The last HTML page, whose form the next press posts. */
  String page;
  /** The body and content type of the last response. */
  String body;
  String contentType;

  Browser(String base) {
    // base must end in "/", because get appends the path to it and action resolves the form's
    // action against it.
    this.base=base;
  }

  String get(String path) throws Exception {
    return send(new URL(base+path),null,null);
  }

  /** Post the form with the button and changed fields (name, value, name, value ...). */
  String press(String button, String[] changes) throws Exception {
    Map form=fields();
    // fields leaves out every submit input, so the pressed button is the only one posted, as when
    // a browser sends just the button clicked.
    form.put(button,"x");
    // changes is read as name, value pairs, so an odd length throws. A name the form lacks is
    // added at the end, and a null value drops the field from the post.
    for (int i=0; i<changes.length; i+=2)
      form.put(changes[i],changes[i+1]);
    StringBuffer sb=new StringBuffer();
    for (Iterator i=form.keySet().iterator(); i.hasNext(); ) {
      String name=(String)i.next();
      String value=(String)form.get(name);
      if (value!=null)
        sb.append(sb.length()>0 ? "&" : "").append(URLEncoder.encode(name,"UTF-8"))
          .append('=').append(URLEncoder.encode(value,"UTF-8"));
    }
    return send(action(),"application/x-www-form-urlencoded",sb.toString().getBytes("UTF-8"));
  }

  /** Post the form as multipart with the button and a file "file" holding csv, or none if null. */
  String upload(String button, String csv) throws Exception {
    Map form=fields();
    form.put(button,"x");
    String b="----b0undary";
    StringBuffer sb=new StringBuffer();
    for (Iterator i=form.keySet().iterator(); i.hasNext(); ) {
      String name=(String)i.next();
      if (form.get(name)!=null)
        sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"")
          .append(name).append("\"\r\n\r\n").append(form.get(name)).append("\r\n");
    }
    // The file part is sent even when csv is null, with an empty filename and body, as a browser
    // posts a file input left empty.
    sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\";")
      .append(" filename=\"").append(csv==null ? "" : "up.csv")
      .append("\"\r\nContent-Type: text/csv\r\n\r\n").append(csv==null ? "" : csv)
      .append("\r\n--").append(b).append("--\r\n");
    return send(action(),"multipart/form-data; boundary="+b,sb.toString().getBytes("UTF-8"));
  }

  /** The text of the element with the id, tags removed and spaces collapsed. */
  String text(String id) {
    // The lazy match stops at the first closing span, ul or td. So <span id="f:due">17</span>
    // yields "17", but an inner element of the same kind ends the match early.
    Matcher m=Pattern.compile("id=\"" + Pattern.quote(id)+"\"[^>]*>(.*?)</(span|ul|td)>",
      Pattern.DOTALL).matcher(page);
    // Tags become spaces before spaces collapse, so "<li>1</li><li>2</li>" gives "1 2" and not
    // "12". A null result means the id is not on page.
    return m.find() ? m.group(1).replaceAll("<[^>]*>"," ").replaceAll("\\s+"," ").trim() : null;
  }

  /** The text of the page's h1 heading. */
  String heading() {
    Matcher m=Pattern.compile("<h1>(.*?)</h1>").matcher(page);
    return m.find() ? m.group(1) : null;
  }

  private URL action() throws Exception {
    Matcher m=Pattern.compile("<form id=\"f\"[^>]*action=\"([^\"]*)\"").matcher(page);
    // The result of find is not checked, so a page without form "f" makes group throw
    // IllegalStateException.
    m.find();
    return new URL(new URL(base),m.group(1).replaceAll("&amp;","&"));
  }

  /** The values the form would send: inputs, checked boxes and selected options. */
  private Map fields() {
    Map form=new LinkedHashMap();
    // Only the text from the form's start tag to the next "</form>" is searched. With no such
    // form, indexOf gives -1 and substring throws.
    int start=page.indexOf("<form id=\"f\"");
    String html=page.substring(start,page.indexOf("</form>",start));
    Matcher m=Pattern.compile("<input[^>]*>").matcher(html);
    while (m.find()) {
      Map a=attrs(m.group());
      String type=(String)a.get("type");
      // The caller adds the pressed button, upload adds the file part, and unchecked boxes are not
      // sent, as in a browser.
      if ("submit".equals(type) || "file".equals(type) ||
          ("checkbox".equals(type) && !a.containsKey("checked")))
        continue;
      form.put(a.get("name"),a.containsKey("value") ? a.get("value") : "on");
    }
    m=Pattern.compile("<select([^>]*)>(.*?)</select>",Pattern.DOTALL).matcher(html);
    while (m.find()) {
      Matcher o=Pattern.compile("<option([^>]*)>").matcher(m.group(2));
      String value=null;
      while (o.find()) {
        Map a=attrs(o.group(1));
        // Keeps the first option's value unless an option is marked selected, in which case the
        // last such option wins: options A, B (selected), C give B.
        if (value==null || a.containsKey("selected"))
          value=(String)a.get("value");
      }
      form.put(attrs(m.group(1)).get("name"),value);
    }
    return form;
  }

  private static Map attrs(String tag) {
    Map a=new LinkedHashMap();
    Matcher m=ATTR.matcher(tag);
    while (m.find())
      a.put(m.group(1),m.group(2).replaceAll("&quot;","\"").replaceAll("&lt;","<")
        .replaceAll("&gt;",">").replaceAll("&amp;","&"));
    return a;
  }

  private String send(URL url, String type, byte[] data) throws Exception {
    HttpURLConnection c=(HttpURLConnection)url.openConnection();
    StringBuffer cookie=new StringBuffer();
    for (Iterator i=cookies.keySet().iterator(); i.hasNext(); ) {
      String name=(String)i.next();
      cookie.append(cookie.length()>0 ? "; " : "").append(name).append('=').append(cookies.get(name));
    }
    c.setRequestProperty("Cookie",cookie.toString());
    if (data!=null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type",type);
      OutputStream out=c.getOutputStream();
      out.write(data);
      out.close();
    }
    // getHeaderFields completes the request. Each Set-Cookie keeps only the name=value before the
    // first ";", split once so that a value may contain "=".
    List setCookies=(List)c.getHeaderFields().get("Set-Cookie");
    for (int i=0; setCookies!=null && i<setCookies.size(); i++) {
      String[] nv=((String)setCookies.get(i)).split(";")[0].split("=",2);
      cookies.put(nv[0],nv[1]);
    }
    // For an error status getInputStream throws, so the error stream is read instead.
    InputStream in=c.getResponseCode()<400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    byte[] buf=new byte[4096];
    for (int n; (n=in.read(buf))>0; )
      bytes.write(buf,0,n);
    body=bytes.toString("UTF-8");
    contentType=c.getContentType();
    if (c.getResponseCode()>=400)
      throw new IllegalStateException(c.getResponseCode()+": "+body);
    // Only an HTML response replaces page, so after a CSV download the same form can be pressed
    // again.
    if (contentType.startsWith("text/html"))
      page=body;
    return body;
  }
}
