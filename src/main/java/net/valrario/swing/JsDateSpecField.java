package net.valrario.swing;

import net.valrario.util.DateSpec;

/**
 * A text field holding a DateSpec, a date of which only the leading
 * parts may be given. setValue takes a DateSpec or its String form;
 * getValue returns the String form, which is how the value is stored.
 */
public class JsDateSpecField extends JsTextField {

  public JsDateSpecField(int columns) {
    super(columns);
  }

  /**
   * The DateSpec String form of the text, or null when blank.
   * @throws IllegalArgumentException if the text is not a DateSpec.
   */
  public Object getValue() {
    String s=trimmedText();
    if (s==null)
      return null;
    return new DateSpec(s).toString();
  }

  public EditField cloneEditField() {
    JsDateSpecField f=new JsDateSpecField(getColumns());
    f.setText(getText());
    return f;
  }

}
