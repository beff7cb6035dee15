package net.valrario.swing;

/**
 * A text field holding a Float.
 * In multi mode it holds several values, and getValue returns the text
 * for the caller to parse.
 */
public class JsFloatField extends JsTextField {

  protected boolean multi;

  public JsFloatField(int columns) {
    super(columns);
  }

  public void setMulti(boolean multi) {
    this.multi=multi;
  }

  /**
   * A Float, or null when blank. In multi mode, the trimmed text.
   * @throws NumberFormatException if the text is not a number.
   */
  public Object getValue() {
    String s=trimmedText();
    if (s==null || multi)
      return s;
    return Float.valueOf(s);
  }

  public EditField cloneEditField() {
    JsFloatField f=new JsFloatField(getColumns());
    f.setMulti(multi);
    f.setText(getText());
    return f;
  }

}
