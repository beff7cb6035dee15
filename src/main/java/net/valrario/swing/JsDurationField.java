package net.valrario.swing;

import net.valrario.util.Duration;

/**
 * A text field holding a duration, stored as an Integer number of
 * hundredths of a second. It shows the value as Duration does, such as
 * "9.05", "1:05.23" or "1:00:00.00", and reads back the same forms.
 */
public class JsDurationField extends JsTextField {

  public JsDurationField(int columns) {
    super(columns);
  }

  /** Show the Number value as a Duration; null clears the field. */
  public void setValue(Object value) {
    setText(value==null?"":new Duration((Number)value).toString());
  }

  /**
   * The Integer number of hundredths, or null when blank.
   * @throws NumberFormatException if the text is not a duration.
   */
  public Object getValue() {
    String s=trimmedText();
    return (s==null)?null:parse(s);
  }

  /**
   * Parse "[[h:]m:]s[.f]" into hundredths of a second. The fraction
   * has one or two digits ("9.5" is 9.50), and minutes and seconds after
   * a colon are below 60.
   */
  static Integer parse(String text) {
    String s=text;
    int hundredths=0;
    int dot=s.indexOf('.');
    if (dot>=0) {
      String f=s.substring(dot+1);
      if (f.length()>2)
        throw badFormat(text);
      hundredths=digits(f,text)*(f.length()==1?10:1);
      s=s.substring(0,dot);
    }
    int secs=0;
    int start=0;
    for (int n=0; ; n++) {
      int colon=s.indexOf(':',start);
      int v=digits(colon<0?s.substring(start):s.substring(start,colon),text);
      if (n>2 || (n>0 && v>=60))
        throw badFormat(text);
      secs=secs*60+v;
      if (colon<0)
        break;
      start=colon+1;
    }
    return new Integer(secs*100+hundredths);
  }

  /** The value of a non-empty string of digits. */
  private static int digits(String s, String text) {
    if (s.length()==0)
      throw badFormat(text);
    for (int i=0; i<s.length(); i++)
      if (!Character.isDigit(s.charAt(i)))
        throw badFormat(text);
    return Integer.parseInt(s);
  }

  private static NumberFormatException badFormat(String text) {
    return new NumberFormatException("Bad duration: "+text);
  }

  public EditField cloneEditField() {
    JsDurationField f=new JsDurationField(getColumns());
    f.setText(getText());
    return f;
  }

}
