package net.valrario.swing;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import net.valrario.util.ResourceSource;

/**
 * A choice box that is an EditField. Each entry has a value and a display:
 * the box shows the displays, and getValue returns the value of the
 * selected entry. setItems makes each item both value and display.
 * When editable, typed text that matches no display is itself the value.
 */
public class ComboBoxAction extends JComboBox implements EditField {

  protected ResourceSource resourceSource;

  public ComboBoxAction(ResourceSource resourceSource) {
    this.resourceSource=resourceSource;
  }

  /** Replace the entries by the items; the first one is selected. */
  public void setItems(Object[] items) {
    setChoices(items,items);
  }

  /** Replace the entries; entry i shows displays[i] and has value values[i].
   *  The first entry is selected. */
  public void setChoices(Object[] values, Object[] displays) {
    Choice[] choices=new Choice[values.length];
    for (int i=0; i<values.length; i++)
      choices[i]=new Choice(values[i],displays[i]);
    setModel(new DefaultComboBoxModel(choices));
  }

  /** The value of the selected entry, or null if none is selected. */
  public Object getValue() {
    Object item=isEditable()?getEditor().getItem():getSelectedItem();
    if (item instanceof String) {	//typed text: the entry that shows it
      for (int i=0; i<getItemCount(); i++)
        if (item.equals(getItemAt(i).toString()))
          return ((Choice)getItemAt(i)).value;
    }
    return (item instanceof Choice)?((Choice)item).value:item;
  }

  /**
   * Select the entry with this value. null selects the entry with value ""
   * if there is one, else nothing. Another value that no entry has is shown
   * as it is when editable, and otherwise leaves the selection unchanged.
   */
  public void setValue(Object value) {
    int i=indexOfValue(value);
    if (i<0 && value==null)
      i=indexOfValue("");
    if (i>=0 || value==null)
      setSelectedIndex(i);
    else if (isEditable())
      setSelectedItem(value);
    if (isEditable())
      getEditor().setItem(getSelectedItem());
  }

  /** If exactly one entry has a value that is not null or "", select it. */
  public void autoSelectSingle() {
    int found=-1;
    for (int i=0; i<getItemCount(); i++) {
      Object v=((Choice)getItemAt(i)).value;
      if (v!=null && !v.equals("")) {
        if (found>=0)
          return;
        found=i;
      }
    }
    if (found>=0)
      setSelectedIndex(found);
  }

  public EditField cloneEditField() {
    ComboBoxAction cb=new ComboBoxAction(resourceSource);
    Object[] choices=new Object[getItemCount()];
    for (int i=0; i<choices.length; i++)
      choices[i]=getItemAt(i);
    cb.setModel(new DefaultComboBoxModel(choices));
    cb.setEditable(isEditable());
    cb.setValue(getValue());
    return cb;
  }

  /** The index of the entry with this value, or -1. */
  protected int indexOfValue(Object value) {
    for (int i=0; i<getItemCount(); i++) {
      Object v=((Choice)getItemAt(i)).value;
      if (value==null?v==null:value.equals(v))
        return i;
    }
    return -1;
  }

  /** One entry: its value and what is shown for it. */
  static class Choice {
    Object value;
    Object display;

    Choice(Object value, Object display) {
      this.value=value;
      this.display=display;
    }

    public String toString() {
      return (display==null)?"":display.toString();
    }
  }

}
