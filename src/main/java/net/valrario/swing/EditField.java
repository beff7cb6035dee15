package net.valrario.swing;

/**
 * An edit field displays a single value and provides
 * a user interface to change that value.
 */
public interface EditField {

	/** Display the given value. The Object must be correct for the EditField. */
	void setValue(Object value);

	/** Get the value currently displayed. The Object must be correct for the
	 *  EditField. */
	Object getValue();

	/** Clone this EditField. */
	EditField cloneEditField();
}
