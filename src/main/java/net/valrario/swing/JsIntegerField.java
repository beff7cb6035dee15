package net.valrario.swing;

/**
 * A text field holding an Integer.
 * In multi mode it holds several values, such as "3, 5, 7" for an IN
 * query, and getValue returns the text for the caller to parse.
 */
public class JsIntegerField extends JsTextField {

  protected boolean multi;

  public JsIntegerField(int columns) {
    super(columns);
  }

  public void setMulti(boolean multi) {
    this.multi=multi;
  }

  /**
   * An Integer, or null when blank. In multi mode, the trimmed text.
   * @throws NumberFormatException if the text is not an integer.
   */
  public Object getValue() {
    String s=trimmedText();
    if (s==null || multi)
      return s;
    return Integer.valueOf(s);
  }

  /** The value as an int, or dflt when blank. */
  public int getIntValue(int dflt) {
    String s=trimmedText();
    return (s==null)?dflt:Integer.parseInt(s);
  }

  public EditField cloneEditField() {
    JsIntegerField f=new JsIntegerField(getColumns());
    f.setMulti(multi);
    f.setText(getText());
    return f;
  }

}
