package net.valrario.swing;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.valrario.util.ResourceSource;

/**
 * A text field holding a Timestamp. setValue also takes the other Date
 * types (java.sql.Date and Time). The text format is the
 * SimpleDateFormat pattern in resource "field.format.Timestamp",
 * or "yyyy-MM-dd HH:mm:ss" when that resource is missing.
 */
public class JsTimestampField extends JsTextField {

  protected ResourceSource resourceSource;
  protected SimpleDateFormat format;

  public JsTimestampField(ResourceSource resourceSource, int columns) {
    super(columns);
    this.resourceSource=resourceSource;
    final String formatName="field.format.Timestamp";
    String pattern=resourceSource.getResourceString(formatName);
    if (pattern==null || pattern.equals(formatName))
      pattern="yyyy-MM-dd HH:mm:ss";
    format=new SimpleDateFormat(pattern);
    format.setLenient(false);
  }

  /** Show a Date in our format; null clears the field. */
  public void setValue(Object value) {
    if (value instanceof Date)
      setText(format.format((Date)value));
    else
      super.setValue(value);
  }

  /**
   * The Timestamp for the text, or null when blank.
   * @throws IllegalArgumentException if the text does not match our format.
   */
  public Object getValue() {
    String s=trimmedText();
    if (s==null)
      return null;
    ParsePosition pos=new ParsePosition(0);
    Date d=format.parse(s,pos);
    if (d==null || pos.getIndex()<s.length())
      throw new IllegalArgumentException("Bad timestamp, expected "
        +format.toPattern()+": "+s);
    return new Timestamp(d.getTime());
  }

  public EditField cloneEditField() {
    JsTimestampField f=new JsTimestampField(resourceSource,getColumns());
    f.setText(getText());
    return f;
  }

}
