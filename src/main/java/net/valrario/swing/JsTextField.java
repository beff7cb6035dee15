package net.valrario.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * A text field that is an EditField. Its value is its text.
 * Like ButtonAction, pressing Enter in the field calls action(),
 * which subclasses override.
 * Subclasses hold typed values: they format the value in setValue and
 * parse the text in getValue, which throws on text that does not parse.
 */
public class JsTextField extends JTextField
  implements EditField, ActionListener {

  public JsTextField(int columns) {
    super(columns);
    addActionListener(this);		//activate when Enter is pressed
  }

  /** Called by the field when Enter is pressed. */
  public void actionPerformed(ActionEvent ev) {
    action();
  }

  /** Subclasses override this to do the work; by default Enter does nothing. */
  public void action() {}

  /** Show the text of the value; null clears the field. */
  public void setValue(Object value) {
    setText(value==null?"":value.toString());
  }

  /** The text as a String. */
  public Object getValue() {
    return getText();
  }

  public EditField cloneEditField() {
    JsTextField f=new JsTextField(getColumns());
    f.setText(getText());
    return f;
  }

  /** The text without surrounding spaces, or null if that is empty. */
  protected String trimmedText() {
    String s=getText().trim();
    return (s.length()==0)?null:s;
  }

}
